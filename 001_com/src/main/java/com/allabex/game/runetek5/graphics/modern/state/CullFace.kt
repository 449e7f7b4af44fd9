/*
 * Face-culling choices, each with the GL enum value passed to cullFace.
 */
package com.allabex.game.runetek5.graphics.modern.state

enum class CullFace(
    val glValue: Int,
) {
    NONE(0),
    FRONT(1028), // GL_FRONT
    BACK(1029), // GL_BACK
    FRONT_AND_BACK(1032), // GL_FRONT_AND_BACK
}
