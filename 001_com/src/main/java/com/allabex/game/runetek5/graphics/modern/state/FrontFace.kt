/*
 * Triangle winding orders, each with the GL enum value passed to frontFace.
 */
package com.allabex.game.runetek5.graphics.modern.state

enum class FrontFace(
    val glValue: Int,
) {
    CCW(2305), // GL_CCW
    CW(2304), // GL_CW
}
