package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.graphics.texture.OpenGl1DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

/**
 * Tints what lies below the toolkit's water level with the water tile's colour, as the ground's
 * vertex colours do: the tint rises from none at the water level to full at the tile's scale in
 * depth. Texture unit 1 samples an alpha ramp along a height plane and interpolates the colour
 * from unit 0 toward the tile colour by it. The tile's intensity is not applied.
 */
class StillWaterEffect(toolkit: OpenGlToolkit) : MaterialEffectGL(toolkit) {
    val ramp: OpenGl1DTexture

    init {
        // A two-texel ramp from transparent to opaque alpha, clamped at both ends.
        ramp = OpenGl1DTexture(glToolkit, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, byteArrayOf(0, 0xFF.toByte()), GLFormat.ALPHA)
        ramp.setActive()
    }

    override fun isInitialized() = true

    override fun toggle(enabled: Boolean) {
        glToolkit.activateTexture(1)
        glToolkit.setActiveTexture(ramp)
        // rgb = interpolate(constant, previous, texture alpha); alpha = previous alpha
        glToolkit.loadTextureCombineMode(34165, 7681)
        glToolkit.setTexture(0, 34166, 768)
        glToolkit.setTexture(2, 5890, 770)
        glToolkit.setTextureTransparency(0, 34168)
        OpenGL.glTexGeni(8192, 9472, 9216)
        OpenGL.glEnable(3168)
        glToolkit.activateTexture(0)
        // Loads the plane and colour once; call enable and activate again when the water depth or
        // tile changes.
        enable()
        activate()
    }

    /**
     * Undoes toggle's setup on unit 1 and unbinds the ramp, ending with unit 0 active.
     */
    override fun disable() {
        glToolkit.activateTexture(1)
        OpenGL.glDisable(3168)
        glToolkit.setTexture(0, 5890, 768)
        glToolkit.setTexture(2, 34166, 770)
        glToolkit.setTextureTransparency(0, 5890)
        glToolkit.loadTextureCombineMode(8448, 8448)
        glToolkit.setActiveTexture(null)
        glToolkit.activateTexture(0)
    }

    /**
     * Sets the height plane from the water depth and tile scale. The plane is given in world
     * space, so this runs after the view matrix is loaded.
     */
    fun enable() {
        val tile = glToolkit.waterTile
        // A missing tile counts as scale 0, giving no tint.
        val scale = tile?.scale ?: 0
        if (scale == 0) {
            // A scale of 0 gives no tint, as on the ground.
            PLANE[1] = 0.0f
            PLANE[3] = 0.0f
        } else {
            // s = 0.25 at the water level and 0.75 one scale deeper: the ramp's two texel centres.
            PLANE[1] = 0.5f / scale
            PLANE[3] = 0.25f - 0.5f * glToolkit.waterDepth / scale
        }
        glToolkit.activateTexture(1)
        // Unit 1 must be active here so the plane reaches the ramp's unit.
        OpenGL.glTexGenfv(8192, 9474, PLANE, 0)
        glToolkit.activateTexture(0)
    }

    /**
     * Loads the tile colour as the constant the ramp interpolates toward.
     */
    fun activate() {
        glToolkit.activateTexture(1)
        // Without a tile the constant is colour 0.
        glToolkit.setTextureEnvColor(glToolkit.waterTile?.color ?: 0)
        glToolkit.activateTexture(0)
    }

    override fun applyEffectParams(effectParam1: Int, effectParam2: Int) = Unit

    override fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(combiner)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    override fun loadCombineMode() = Unit

    companion object {
        /**
         * Shared by every instance. This class writes only indices 1 and 3, so the ramp follows
         * height alone.
         */
        @JvmField
        val PLANE = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    }
}
