package unnamed

import kotlin.jvm.JvmStatic

public object MenuScreenBaseInterfaceDraw {
    /** Draws the root interface of the login screen and lobby; it is [BaseInterfaceDraw.drawBaseInterface]. */
    @JvmStatic
    public fun drawBaseInterface() {
        // Draws whatever BASE_WINDOW_ID holds, with no separate path for the menu screens.
        BaseInterfaceDraw.drawBaseInterface()
    }
}
