/*
 * Six primitive draw kinds, each tagged with a fixed code 0 to 5 in mode.
 */
package com.allabex.game.runetek5.toolkit.companion

enum class PrimitiveDrawMode {
    LINE_STRIP(0),
    LINES(1),
    TRIANGLE_STRIP(2),
    TRIANGLE_FAN(3),
    TRIANGLES(4),
    GL_POINTS(5);
    @JvmField
    val mode: Int

    constructor(mode: Int) {
        this.mode = mode
    }
}
