/*
 * Uses two recorded lists to set up a two-texel ramp on unit 1, driven by fog, and the ripple
 * coordinates on unit 0. A wave texture is then picked per material. Each material's order is
 * enable(), then setEffectParams(), then disable(). enable() pushes a matrix under mode 5890 that
 * disable() pops, so the two must stay paired. Both return early when MATERIAL_EFFECTS_DISABLED[4]
 * is set, which keeps the push and pop balanced. With 3D textures the volume wave texture is
 * sliced by a generated r coordinate; otherwise one of 16 2D wave textures is chosen.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.hd.gl.HdGl

/**
 * The HD form of toolkit.opengl.effect.RipplingWaterEffect. Lists 0 and 1 are built once here and
 * replayed by enable() and disable(), so the state one sets the other undoes.
 */
public class HdRipplingWaterEffect(glToolkit: HdToolkit?, private val textureContainer: HdTextureContainer?) : HdMaterialEffect(glToolkit) {
    /**
     * Created for every instance, with no support check, unlike the lists of the cube map effects.
     */
    private val lists = HdRenderList(glToolkit, 2)

    /**
     * Two texels with alpha 0 and 255, bound on unit 1 only while fog is on.
     */
    private val ramp = Hd2DTexture(glToolkit, 3553, 6406, 2, 1, false, byteArrayOf(0, 0xFF.toByte()), 6406, false)

    init {
        val toolkit = toolkit!!
        lists.newList(0)
        toolkit.activateTexture(1)
        toolkit.loadTextureCombineMode(7681, 260)
        toolkit.setTexture(0, 34168, 768)
        HdGl.glTexGeni(8192, 9472, 9216)
        HdGl.glEnable(3168)
        toolkit.activateTexture(0)
        HdGl.glTexEnvf(8960, 0x8573, 2.0f) // GL_RGB_SCALE_ARB
        if (textureContainer!!.texture3dSupported) {
            HdGl.glTexGeni(8194, 9472, 9217)
            HdGl.glTexGeni(8195, 9472, 9217)
            HdGl.glTexGenfv(8195, 9473, floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f), 0)
            HdGl.glEnable(3170)
            HdGl.glEnable(3171)
        }
        lists.endList()
        lists.newList(1)
        toolkit.activateTexture(1)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setTexture(0, 5890, 768)
        HdGl.glDisable(3168)
        toolkit.activateTexture(0)
        HdGl.glTexEnvf(8960, 0x8573, 1.0f)
        if (textureContainer.texture3dSupported) {
            HdGl.glDisable(3170)
            HdGl.glDisable(3171)
        }
        lists.endList()
    }

    override fun isSupported(): Boolean = true

    /**
     * Deliberately empty: setEffectParams() binds the wave texture on the active unit.
     */
    override fun bindTexture(texture: OpenGlTexture?, combineMode: Int) = Unit

    override fun applyTextureCombine(lit: Boolean) {
        toolkit!!.loadTextureCombineMode(260, 8448)
    }

    override fun enable(lit: Boolean) {
        if (Loader.MATERIAL_EFFECTS_DISABLED[4]) return
        val toolkit = toolkit!!
        if (toolkit.fogDensity > 0) {
            // Example: fogDensity 2000 and fogStartPosition 3000 give a density of -0.00025 and a
            // plane w of -0.75 + 0.25 = -0.5.
            val density = -0.5f / toolkit.fogDensity
            toolkit.activateTexture(1)
            PLANE[0] = 0.0f
            PLANE[1] = 0.0f
            PLANE[2] = density
            PLANE[3] = density * toolkit.fogStartPosition + 0.25f
            // An identity modelview makes the eye plane be taken in eye space as given.
            HdGl.glPushMatrix()
            HdGl.glLoadIdentity()
            HdGl.glTexGenfv(8192, 9474, PLANE, 0)
            HdGl.glPopMatrix()
            // disable() restores the fog with 1.0 and 0.0 under the same fogDensity check, so
            // fogDensity must not change between enable() and disable().
            toolkit.configureFog(0.5f, toolkit.fogDensity.toFloat())
            toolkit.setActiveTexture(ramp)
            toolkit.activateTexture(0)
        }
        lists.callList(0)
        HdGl.glMatrixMode(5890)
        HdGl.glPushMatrix()
        // The ripple texture repeats four times less often; disable() pops this matrix.
        HdGl.glScalef(0.25f, 0.25f, 1.0f)
        HdGl.glMatrixMode(5888)
    }

    override fun disable() {
        if (Loader.MATERIAL_EFFECTS_DISABLED[4]) return
        val toolkit = toolkit!!
        lists.callList(1)
        if (toolkit.fogDensity > 0) {
            toolkit.activateTexture(1)
            toolkit.setActiveTexture(null as HdTexture?)
            toolkit.configureFog(1.0f, 0.0f)
            toolkit.activateTexture(0)
        }
        toolkit.loadTextureCombineMode(8448, 8448)
        HdGl.glMatrixMode(5890)
        HdGl.glPopMatrix()
        HdGl.glMatrixMode(5888)
    }

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) {
        val toolkit = toolkit!!
        val container = textureContainer!!
        // Bit 0 animates over a 4000-tick cycle: the volume's r coordinate, or one of 16 slices.
        val animated = effectParam1 and 1 == 1
        if (container.texture3dSupported) {
            toolkit.setActiveTexture(container.waveTexture3d)
            PLANE[0] = 0.0f
            PLANE[1] = 0.0f
            PLANE[2] = 0.0f
            // Example: when animated, a progression of 5000 gives 1000 / 4000 = 0.25 as the r
            // offset.
            PLANE[3] = if (animated) toolkit.textureAnimatingProgression % 4000 / 4000.0f else 0.0f
            HdGl.glTexGenfv(8194, 9473, PLANE, 0)
        } else {
            // Example: a progression of 5000 gives 1000 * 16 / 4000 = 4, selecting
            // waveTextures2d[4]. For a non-negative progression the step stays in 0..15.
            val step = if (animated) (toolkit.textureAnimatingProgression % 4000 * 16) / 4000 else 0
            toolkit.setActiveTexture(container.waveTextures2d!![step])
        }
    }

    private companion object {
        /**
         * One array shared by all instances and rewritten before each glTexGenfv call, so its
         * contents are only meaningful right after they are set.
         */
        val PLANE = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    }
}
