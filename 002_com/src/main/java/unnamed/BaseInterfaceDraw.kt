/*
 * Draws ClientState.BASE_WINDOW_ID through InterfaceRootDraw.drawInterface, sized by the screen
 * canvas's current width and height, with the other arguments fixed at 0 or -1.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import kotlin.jvm.JvmStatic

/** Draws the root interface over the whole canvas. */
public object BaseInterfaceDraw {
    @JvmStatic
    public fun drawBaseInterface() {
        InterfaceRootDraw.drawInterface(
            0,
            ClientState.BASE_WINDOW_ID,
            0,
            -1,
            0,
            GameShell.screenCanvasWidth,
            GameShell.screenCanvasHeight,
            0,
        )
    }
}
