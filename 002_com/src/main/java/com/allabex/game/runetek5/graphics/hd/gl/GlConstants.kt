/*
 * Gathers, under their GL names, the fixed-function enum values the emulation compares incoming
 * arguments against. Each value is taken from LWJGL's GL11 or GL13 class. Being a const val, each
 * value is inlined wherever it is used.
 */
package com.allabex.game.runetek5.graphics.hd.gl

/** The fixed-function GL enum values the emulation layer compares against. */
object GlConstants {
    const val GL_ALPHA_SCALE: Int = org.lwjgl.opengl.GL11.GL_ALPHA_SCALE
    /**
     * The combine, operand, source and RGB scale entries come from GL13 and belong to
     * texture-environment combine state. GL_ALPHA_SCALE is read from GL11.
     */
    const val GL_COMBINE_ALPHA: Int = org.lwjgl.opengl.GL13.GL_COMBINE_ALPHA
    const val GL_COMBINE_RGB: Int = org.lwjgl.opengl.GL13.GL_COMBINE_RGB
    const val GL_OBJECT_PLANE: Int = org.lwjgl.opengl.GL11.GL_OBJECT_PLANE
    const val GL_OPERAND0_ALPHA: Int = org.lwjgl.opengl.GL13.GL_OPERAND0_ALPHA
    const val GL_OPERAND0_RGB: Int = org.lwjgl.opengl.GL13.GL_OPERAND0_RGB
    const val GL_OPERAND1_ALPHA: Int = org.lwjgl.opengl.GL13.GL_OPERAND1_ALPHA
    const val GL_OPERAND1_RGB: Int = org.lwjgl.opengl.GL13.GL_OPERAND1_RGB
    const val GL_OPERAND2_ALPHA: Int = org.lwjgl.opengl.GL13.GL_OPERAND2_ALPHA
    const val GL_OPERAND2_RGB: Int = org.lwjgl.opengl.GL13.GL_OPERAND2_RGB
    const val GL_RGB_SCALE: Int = org.lwjgl.opengl.GL13.GL_RGB_SCALE
    const val GL_SOURCE0_ALPHA: Int = org.lwjgl.opengl.GL13.GL_SOURCE0_ALPHA
    const val GL_SOURCE0_RGB: Int = org.lwjgl.opengl.GL13.GL_SOURCE0_RGB
    const val GL_SOURCE1_ALPHA: Int = org.lwjgl.opengl.GL13.GL_SOURCE1_ALPHA
    const val GL_SOURCE1_RGB: Int = org.lwjgl.opengl.GL13.GL_SOURCE1_RGB
    const val GL_SOURCE2_ALPHA: Int = org.lwjgl.opengl.GL13.GL_SOURCE2_ALPHA
    const val GL_SOURCE2_RGB: Int = org.lwjgl.opengl.GL13.GL_SOURCE2_RGB
    const val GL_TEXTURE_2D: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_2D
    const val GL_TEXTURE_ENV: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_ENV
    /**
     * The texture-coordinate generation names, from GL11.
     */
    const val GL_TEXTURE_GEN_MODE: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_MODE
    const val GL_TEXTURE_GEN_Q: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_Q
    const val GL_TEXTURE_GEN_S: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_S
}
