/*
 * Sets up and tears down fixed-function OpenGL state for rippling water on texture units 0 and 1.
 * The constructor records two display lists through initializeGLLists. List 0 turns on coordinate
 * generation and a doubled colour scale, and list 1 undoes both. toggle replays list 0, adds a
 * fog-driven plane and the 1D texture on unit 1 when fog is on, and pushes a scaled matrix that
 * disable pops, so each toggle must be followed by one disable. applyEffectParams picks the
 * animation frame, either as an offset into a 3D texture or as a 2D texture at an index from 0 to
 * 15.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.texture.OpenGl1DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.water.TextureContainerGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.GlListUtils

import prinevio.OpenGL

import kotlin.jvm.JvmField

class RipplingWaterEffect(toolkit: OpenGlToolkit, val textureContainer: TextureContainerGL) : MaterialEffectGL(toolkit) {
    val texture1d: OpenGl1DTexture
    /**
     * Assigned only by initializeGLLists; index 0 holds the enable list and index 1 the restore
     * list.
     */
    lateinit var glLists: GlListUtils

    init {
        // Runs first so glLists is set before toggle or disable can replay it.
        initializeGLLists()
        val bs = byteArrayOf(0, 0xFF.toByte())
        // Two-texel texture built from bs, bound on unit 1 by toggle only while fog density is
        // positive.
        texture1d = OpenGl1DTexture(glToolkit, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, bs, GLFormat.ALPHA)
        texture1d.setActive()
    }

    override fun isInitialized() = true

    override fun loadCombiner(combiner: OpenGlTexture?, combineMode: Int) {}

    override fun loadCombineMode() {
        glToolkit.loadTextureCombineMode(260, 8448)
    }

    override fun disable() {
        // Uses the same flag index as toggle, so when the effect is switched off, neither the list
        // replay nor the matrix push and pop happen.
        if (Loader.MATERIAL_EFFECTS_DISABLED[4]) return
        glLists.callList(1)
        if (glToolkit.fogDensity > 0) {
            glToolkit.activateTexture(1)
            glToolkit.setActiveTexture(null)
            glToolkit.configureFog(1.0f, 0.0f)
            glToolkit.activateTexture(0)
        }
        glToolkit.loadTextureCombineMode(8448, 8448)
        // Pops the matrix that toggle pushed in this same mode, then returns to the mode toggle
        // left active.
        OpenGL.glMatrixMode(5890)
        OpenGL.glPopMatrix()
        OpenGL.glMatrixMode(5888)
    }

    override fun toggle(enabled: Boolean) {
        if (Loader.MATERIAL_EFFECTS_DISABLED[4]) return
        if (glToolkit.fogDensity > 0) {
            // The plane yields density*z + density*fogStart + 0.25; for fogDensity 4 and
            // fogStartPosition 8, density is -0.125 and the constant term is -0.75.
            val density = -0.5f / glToolkit.fogDensity
            glToolkit.activateTexture(1)
            PLANE_PARAMETERS[0] = 0.0f
            PLANE_PARAMETERS[1] = 0.0f
            PLANE_PARAMETERS[2] = density
            PLANE_PARAMETERS[3] = density * glToolkit.fogStartPosition + 0.25f
            // Identity is loaded only while the plane is set, and the pop restores the caller's
            // matrix.
            OpenGL.glPushMatrix()
            OpenGL.glLoadIdentity()
            OpenGL.glTexGenfv(8192, 9474, PLANE_PARAMETERS, 0)
            OpenGL.glPopMatrix()
            glToolkit.configureFog(0.5f, glToolkit.fogDensity.toFloat())
            glToolkit.setActiveTexture(texture1d)
            glToolkit.activateTexture(0)
        }
        glLists.callList(0)
        OpenGL.glMatrixMode(5890)
        OpenGL.glPushMatrix()
        // Scales the matrix of the mode just selected by a quarter on its first two axes; disable
        // pops this push.
        OpenGL.glScalef(0.25f, 0.25f, 1.0f)
        OpenGL.glMatrixMode(5888)
    }

    fun initializeGLLists() {
        glLists = GlListUtils(2)
        glLists.newList(0)
        glToolkit.activateTexture(1)
        glToolkit.loadTextureCombineMode(7681, 260)
        glToolkit.setTexture(0, 34168, 768)
        OpenGL.glTexGeni(8192, 9472, 9216)
        OpenGL.glEnable(3168)
        glToolkit.activateTexture(0)
        OpenGL.glTexEnvf(8960, 0x8573, 2.0f) // GL_RGB_SCALE_ARB = 0x8573
        // The same flag is tested when list 1 is recorded, so the extra coordinates enabled here
        // are exactly the ones disabled there.
        if (textureContainer.texture3dSupported) {
            OpenGL.glTexGeni(8194, 9472, 9217)
            OpenGL.glTexGeni(8195, 9472, 9217)
            OpenGL.glTexGenfv(8195, 9473, floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f), 0)
            OpenGL.glEnable(3170)
            OpenGL.glEnable(3171)
        }
        glLists.endList()
        glLists.newList(1)
        glToolkit.activateTexture(1)
        glToolkit.loadTextureCombineMode(8448, 8448)
        glToolkit.setTexture(0, 5890, 768)
        OpenGL.glDisable(3168)
        glToolkit.activateTexture(0)
        OpenGL.glTexEnvf(8960, 0x8573, 1.0f) // GL_RGB_SCALE_ARB = 0x8573
        if (textureContainer.texture3dSupported) {
            OpenGL.glDisable(3170)
            OpenGL.glDisable(3171)
        }
        glLists.endList()
    }

    override fun applyEffectParams(param1: Int, param2: Int) {
        // Bit 0 of param1 selects the animated frame; when it is clear, frame 0 or a zero offset
        // is used.
        if (param1 and 1 == 1) {
            if (textureContainer.texture3dSupported) {
                glToolkit.setActiveTexture(textureContainer.texture3d)
                PLANE_PARAMETERS[0] = 0.0f
                PLANE_PARAMETERS[1] = 0.0f
                PLANE_PARAMETERS[2] = 0.0f
                // Progression cycles every 4000 units; at 2500 the offset is 2500 / 4000 = 0.625.
                PLANE_PARAMETERS[3] = glToolkit.textureAnimatingProgression % 4000 / 4000.0f
                OpenGL.glTexGenfv(8194, 9473, PLANE_PARAMETERS, 0)
            } else {
                // Maps the 4000-unit cycle to 16 steps: progression 2500 gives 2500*16/4000 = 10.
                val step = (glToolkit.textureAnimatingProgression % 4000 * 16) / 4000
                glToolkit.setActiveTexture(textureContainer.textures2d!![step])
            }
        } else {
            if (textureContainer.texture3dSupported) {
                glToolkit.setActiveTexture(textureContainer.texture3d)
                PLANE_PARAMETERS[0] = 0.0f
                PLANE_PARAMETERS[1] = 0.0f
                PLANE_PARAMETERS[2] = 0.0f
                PLANE_PARAMETERS[3] = 0.0f
                OpenGL.glTexGenfv(8194, 9473, PLANE_PARAMETERS, 0)
            } else {
                glToolkit.setActiveTexture(textureContainer.textures2d!![0])
            }
        }
    }

    companion object {
        /**
         * Shared by every instance and rewritten in full before each glTexGenfv call.
         */
        @JvmField
        val PLANE_PARAMETERS = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)
    }
}
