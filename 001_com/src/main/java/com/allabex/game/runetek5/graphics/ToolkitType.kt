package com.allabex.game.runetek5.graphics

/**
 * The toolkit modes of the toolkit preference (see AbstractToolkit.toolkitForType): 0 is the
 * software (safe mode) toolkit; the others (1 OpenGL, 3 modern OpenGL, 5 native OpenGL) draw
 * through graphics hardware.
 */
object ToolkitType {
    /**
     * Mode 0 is the only software mode. Every other value, unknown ones included, counts as
     * hardware.
     */
    const val SOFTWARE = 0

    /** Whether [mode] draws through graphics hardware, that is anything but the software toolkit. */
    @JvmStatic
    fun isHardwareToolkit(mode: Int): Boolean = mode != SOFTWARE
}
