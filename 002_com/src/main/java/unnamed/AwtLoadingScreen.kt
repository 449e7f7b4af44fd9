package unnamed

import com.allabex.game.runetek5.client.Client
import java.awt.Color
import kotlin.jvm.JvmStatic

/**
 * The colours of the plain (AWT) loading bar, by colour scheme; they are [Client]'s debug
 * colours. The outline is drawn in the bar's colour.
 */
public object AwtLoadingScreen {
    /**
     * Reads go straight to Client's array on every access, so a scheme change in Client shows here
     * at once.
     */
    @JvmStatic
    public val DEBUG_LOAD_COLOR: Array<Color?>
        get() = Client.DEBUG_LOAD_COLOR

    /**
     * Returns the bar's array, so changing a bar colour also changes its outline.
     */
    @JvmStatic
    public val DEBUG_LOAD_OUTLINE_COLOR: Array<Color?>
        get() = Client.DEBUG_LOAD_COLOR

    @JvmStatic
    public val DEBUG_LOAD_TEXT_COLOR: Array<Color?>
        get() = Client.DEBUG_TEXT_COLOR

    /**
     * The index picks the scheme in each array, and this object keeps no state of its own.
     */
    @JvmStatic
    public var DEBUG_DISPLAY_COLOR_INDEX: Int
        get() = Client.DEBUG_DISPLAY_COLOR_INDEX
        set(value) {
            Client.DEBUG_DISPLAY_COLOR_INDEX = value
        }
}
