/*
 * Sets up OpenGL coordinate generation on texture unit 1 for a waterfall, using planes that scroll
 * a billow texture over time. The constructor records two lists. List 0 enables generation of the
 * first two coordinates, plus the third with 3D textures, and list 1 disables the same ones.
 * toggle replays list 0 and binds the 3D billow texture, and disable replays list 1 and unbinds
 * unit 1. applyEffectParams reads speed, scale and orientation from the bits of param1 and writes
 * the planes, choosing a 2D frame instead of a third plane when 3D textures are absent.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.water.TextureContainerGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GlListUtils

import prinevio.OpenGL

import kotlin.jvm.JvmField

class WaterfallEffect(openglToolkit: OpenGlToolkit, @JvmField val textureContainer: TextureContainerGL) : MaterialEffectGL(openglToolkit) {
    @JvmField
    val listUtils: GlListUtils

    init {
        listUtils = GlListUtils(2)
        listUtils.newList(0)
        glToolkit.activateTexture(1)
        // The third coordinate is set up only with 3D textures, matching the check when list 1 is
        // recorded.
        if (textureContainer.texture3dSupported) {
            OpenGL.glTexGeni(0x2002, 0x2500, 0x2401)
            OpenGL.glEnable(0xc62)
        }
        OpenGL.glTexGeni(0x2000, 0x2500, 0x2400)
        OpenGL.glTexGeni(0x2001, 0x2500, 0x2400)
        OpenGL.glEnable(0xc60)
        OpenGL.glEnable(0xc61)
        glToolkit.activateTexture(0)
        listUtils.endList()
        listUtils.newList(1)
        glToolkit.activateTexture(1)
        if (textureContainer.texture3dSupported) {
            OpenGL.glDisable(0xc62)
        }
        OpenGL.glDisable(0xc60)
        OpenGL.glDisable(0xc61)
        glToolkit.activateTexture(0)
        listUtils.endList()
    }

    override fun isInitialized() = true

    override fun loadCombineMode() {}

    override fun toggle(enabled: Boolean) {
        if (Loader.MATERIAL_EFFECTS_DISABLED[5]) return
        listUtils.callList(0)
        // The billow texture is bound here only in 3D mode; in 2D mode applyEffectParams binds a
        // frame instead.
        if (textureContainer.texture3dSupported) {
            glToolkit.activateTexture(1)
            glToolkit.setActiveTexture(textureContainer.billowTexture3d)
            glToolkit.activateTexture(0)
        }
    }

    override fun disable() {
        // Unbinding unit 1 clears the billow texture bound by toggle or applyEffectParams.
        listUtils.callList(1)
        glToolkit.activateTexture(1)
        glToolkit.setActiveTexture(null)
        glToolkit.activateTexture(0)
    }

    override fun applyEffectParams(param1: Int, param2: Int) {
        // Bits 0-1 set the scroll speed, so a value of 2 yields -0.0005*3 = -0.0015; bits 3-4 set
        // wPos the same way.
        val wNeg = -0.0005f * ((param1 and 3) + 1)
        val wPos = 0.0005f * (((param1 shr 3) and 3) + 1)
        // Bit 6 doubles the plane scale, and bit 7 makes the first plane use x instead of z.
        val position = if ((param1 and 64) == 0) 0.00048828125f else 9.765625E-4f
        val flipped = (param1 and 128) != 0
        glToolkit.activateTexture(1)
        if (flipped) {
            PLANE_PARAMETERS[0] = position
            PLANE_PARAMETERS[1] = 0.0f
            PLANE_PARAMETERS[2] = 0.0f
        } else {
            PLANE_PARAMETERS[0] = 0.0f
            PLANE_PARAMETERS[1] = 0.0f
            PLANE_PARAMETERS[2] = position
        }
        PLANE_PARAMETERS[3] = 0.0f
        OpenGL.glTexGenfv(0x2000, 0x2502, PLANE_PARAMETERS, 0)
        PLANE_PARAMETERS[0] = 0.0f
        PLANE_PARAMETERS[1] = position
        PLANE_PARAMETERS[2] = 0.0f
        // Kotlin % keeps the dividend's sign, so progression 1000 with wNeg -0.0015 gives -1.5 % 1
        // = -0.5.
        PLANE_PARAMETERS[3] = glToolkit.textureAnimatingProgression * wNeg % 1.0f
        OpenGL.glTexGenfv(0x2001, 0x2502, PLANE_PARAMETERS, 0)
        if (!textureContainer.texture3dSupported) {
            // Frame index: wPos 0.001 and progression 500 give 0.001*500*16 = 8, and % 16 wraps
            // larger values into 0-15.
            val texture = (wPos * glToolkit.textureAnimatingProgression * 16.0f).toInt()
            glToolkit.setActiveTexture(textureContainer.billowTextures2d!![texture % 16])
        } else {
            PLANE_PARAMETERS[0] = 0.0f
            PLANE_PARAMETERS[1] = 0.0f
            PLANE_PARAMETERS[2] = 0.0f
            PLANE_PARAMETERS[3] = glToolkit.textureAnimatingProgression * wPos % 1.0f
            OpenGL.glTexGenfv(0x2002, 0x2501, PLANE_PARAMETERS, 0)
        }
        glToolkit.activateTexture(0)
    }

    override fun loadCombiner(texture: OpenGlTexture?, combineMode: Int) {
        // Binds on whichever unit is currently active, then sets the combine mode that was passed
        // in.
        glToolkit.setActiveTexture(texture)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    companion object {
        /**
         * One array shared by all instances; each use rewrites all four entries before glTexGenfv.
         */
        @JvmField
        val PLANE_PARAMETERS = FloatArray(4)
    }
}
