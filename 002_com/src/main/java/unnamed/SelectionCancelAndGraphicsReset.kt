package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import kotlin.jvm.JvmStatic

/**
 * Two static forwarders that each add no logic to the call they wrap.
 */
public object SelectionCancelAndGraphicsReset {
    /** Cancels the item or spell waiting for its target; it is [InterfaceComponentRenderer.cancelInterfaceSelection]. */
    @JvmStatic
    public fun cancelInterfaceSelection() {
        InterfaceComponentRenderer.cancelInterfaceSelection()
    }

    /** Drops the sprites made for the old toolkit before a toolkit change. */
    @JvmStatic
    public fun resetGraphicsCaches() {
        // The flag passed is always true from here.
        Client.resetGraphicsState(true)
    }
}
