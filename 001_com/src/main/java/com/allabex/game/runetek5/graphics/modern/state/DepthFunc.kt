/*
 * Depth comparison functions, each with the GL enum value passed to depthFunc.
 */
package com.allabex.game.runetek5.graphics.modern.state

enum class DepthFunc(
    val glValue: Int,
) {
    LESS(513), // GL_LESS
    LEQUAL(515), // GL_LEQUAL
    GREATER(516), // GL_GREATER
    ALWAYS(519), // GL_ALWAYS
}
