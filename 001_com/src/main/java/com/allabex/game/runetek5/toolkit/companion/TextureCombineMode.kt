/*
 * Five texture combine operations, each tagged with a fixed code 0 to 4.
 */
package com.allabex.game.runetek5.toolkit.companion

enum class TextureCombineMode {
    ADD(0),
    SUBTRACT(1),
    REPLACE(2),
    INTERPOLATE(3),
    MODULATE(4);
    @JvmField
    val mode: Int

    constructor(mode: Int) {
        this.mode = mode
    }
}
