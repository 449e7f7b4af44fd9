package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.hd.gl.HdGl

/**
 * The HD form of toolkit.opengl.effect.StillWaterEffect: tints what lies below the water level
 * with the water tile's colour, rising from none at the water level to full one tile scale deeper.
 * Texture unit 1 samples a two-texel alpha ramp along a height plane and interpolates the colour
 * from unit 0 toward the tile colour by it.
 */
public class HdStillWaterEffect(glToolkit: HdToolkit?) : HdMaterialEffect(glToolkit) {
    // 3553 = GL_TEXTURE_2D, 6406 = GL_ALPHA: transparent to opaque along s.
    private val ramp = Hd2DTexture(glToolkit, 3553, 6406, 2, 1, false, byteArrayOf(0, 0xFF.toByte()), 6406, false)

    override fun isSupported(): Boolean = true

    override fun enable(lit: Boolean) {
        val toolkit = toolkit!!
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(ramp)
        // rgb = interpolate(constant, previous, texture alpha); alpha = previous alpha
        toolkit.loadTextureCombineMode(34165, 7681)
        toolkit.setTexture(0, 34166, 768)
        toolkit.setTexture(2, 5890, 770)
        toolkit.setTextureTransparency(0, 34168)
        HdGl.glTexGeni(8192, 9472, 9216)
        HdGl.glEnable(3168)
        toolkit.activateTexture(0)
        setPlane()
        setColour()
    }

    override fun disable() {
        val toolkit = toolkit!!
        toolkit.activateTexture(1)
        HdGl.glDisable(3168)
        toolkit.setTexture(0, 5890, 768)
        toolkit.setTexture(2, 34166, 770)
        toolkit.setTextureTransparency(0, 5890)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setActiveTexture(null as HdTexture?)
        toolkit.activateTexture(0)
    }

    /** The height plane from the water depth and tile scale, in world space (after the view matrix). */
    public fun setPlane() {
        val toolkit = toolkit!!
        val scale = toolkit.waterTile?.scale ?: 0
        if (scale == 0) {
            PLANE[1] = 0.0f
            PLANE[3] = 0.0f
        } else {
            // s = 0.25 at the water level and 0.75 one scale deeper: the ramp's two texel centres.
            PLANE[1] = 0.5f / scale
            PLANE[3] = 0.25f - 0.5f * toolkit.waterDepth / scale
        }
        toolkit.activateTexture(1)
        HdGl.glTexGenfv(8192, 9474, PLANE, 0)
        toolkit.activateTexture(0)
    }

    /** Loads the tile colour as the constant the ramp interpolates toward. */
    public fun setColour() {
        val toolkit = toolkit!!
        toolkit.activateTexture(1)
        toolkit.setTextureEnvColor(toolkit.waterTile?.color ?: 0)
        toolkit.activateTexture(0)
    }

    override fun applyTextureCombine(lit: Boolean) = Unit

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) = Unit

    override fun bindTexture(texture: HdTexture?, combineMode: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit.setColourOp(combineMode)
    }

    private companion object {
        val PLANE = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    }
}
