package unnamed

import com.allabex.game.runetek5.client.LoadingStage
import kotlin.jvm.JvmStatic

/** Stops the loading screen's renderer thread; it is [LoadingStage.killLoginscreenThread]. */
public object LoadingScreenThreadStop {
    /**
     * All effects, repeated calls included, are those of LoadingStage.
     */
    @JvmStatic
    public fun killLoginscreenThread() {
        LoadingStage.killLoginscreenThread()
    }
}
