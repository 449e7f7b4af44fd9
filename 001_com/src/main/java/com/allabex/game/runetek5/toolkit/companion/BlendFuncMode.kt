/*
 * Four blend modes, each carrying a fixed code 0 to 3 in mode.
 */
package com.allabex.game.runetek5.toolkit.companion

enum class BlendFuncMode {
    OPAQUE_BLENDING(0),
    ALPHA_BLENDING(1),
    OPAQUE(2),
    COLOR_BLENDING(3);
    @JvmField
    val mode: Int

    constructor(mode: Int) {
        this.mode = mode
    }
}
