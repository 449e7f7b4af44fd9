package com.allabex.game.runetek5.toolkit.opengl

/**
 * The OpenGL enumerant values the OpenGL programs and texture cache pass by name.
 */
object GLConstants {
    const val GL_TEXTURE_2D = 0x0DE1
    const val GL_PROGRAM_FORMAT_ASCII_ARB = 0x8875
    /**
     * ARB program error offset; the standard reports -1 when loading succeeded.
     */
    const val GL_PROGRAM_ERROR_POSITION_ARB = 0x864B
}
