/*
 * Animates waterfall materials by generating texture coordinates on texture unit 1. The
 * constructor records one list that turns generation on and one that turns it off, and enable and
 * disable replay them. setEffectParams unpacks speed, scale and orientation bits from its first
 * argument. It writes the coordinate planes through a shared scratch array and scrolls them with
 * lastTickMillis. With 3D support the billow volume scrolls through a third coordinate; otherwise
 * one of sixteen 2D billow slices is bound per frame.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.hd.gl.HdGl

import kotlin.jvm.JvmField

public class HdWaterfallEffect(glToolkit: HdToolkit?, private val textureContainer: HdTextureContainer?) : HdMaterialEffect(glToolkit) {
    /**
     * Holds the two recorded lists: index 0 is replayed by enable, index 1 by disable.
     */
    private val listUtils = HdRenderList(glToolkit, 2)
    public companion object {
        // Scratch array shared by all instances and overwritten before each glTexGenfv call, which
        // reads it at call time.
        @JvmField
        public val PLANE_PARAMETERS: FloatArray = FloatArray(4)
    }

    init {
        // list 0 enables the texture coordinate generation, list 1 disables it
        listUtils.newList(0)
        toolkit!!.activateTexture(1)
        // The third generated coordinate exists only with 3D support, because only the volume
        // billow texture uses it.
        if (textureContainer!!.texture3dSupported) {
            HdGl.glTexGeni(8194, 9472, 9217)
            HdGl.glEnable(3170)
        }
        HdGl.glTexGeni(8192, 9472, 9216)
        HdGl.glTexGeni(8193, 9472, 9216)
        HdGl.glEnable(3168)
        HdGl.glEnable(3169)
        // Texture state changes go to unit 1, so each recorded list switches back to unit 0 before
        // it ends.
        toolkit!!.activateTexture(0)
        listUtils.endList()
        listUtils.newList(1)
        toolkit!!.activateTexture(1)
        if (textureContainer.texture3dSupported) {
            HdGl.glDisable(3170)
        }
        HdGl.glDisable(3168)
        HdGl.glDisable(3169)
        toolkit!!.activateTexture(0)
        listUtils.endList()
    }

    override fun isSupported(): Boolean {
        return true
    }

    public override fun enable(hasBlend: Boolean) {
        listUtils.callList(0)
        // Without 3D support nothing is bound here; setEffectParams binds a 2D slice instead.
        if (textureContainer!!.texture3dSupported) {
            toolkit!!.activateTexture(1)
            toolkit!!.setActiveTexture(textureContainer.texture3d)
            toolkit!!.activateTexture(0)
        }
    }

    public override fun disable() {
        listUtils.callList(1)
        toolkit!!.activateTexture(1)
        // Unbinds unit 1 so the billow texture does not leak into the next material.
        toolkit!!.setActiveTexture(null as HdTexture?)
        toolkit!!.activateTexture(0)
    }

    override fun applyTextureCombine(hasBlend: Boolean) {}
    override fun bindTexture(texture: OpenGlTexture?, rgb: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit!!.setColourOp(rgb)
    }

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) {
        // For effectParam1 = 154: bits 0-1 give 2 and speed -0.0015. Bits 3-4 give 3 and speed_2
        // 0.002. Bit 6 is clear, so the scale is 0.00048828125. Bit 7 is set, so altStraight is
        // true.
        val speed = -0.0005f * ((effectParam1 and 3) + 1)
        val speed_2 = 0.0005f * ((effectParam1 shr 3 and 3) + 1)
        val textureScale = if ((effectParam1 and 64) == 0) 0.00048828125f else 0.0009765625f
        val altStraight = (effectParam1 and 128) != 0
        toolkit!!.activateTexture(1)
        // altStraight puts the scale on the first plane component, otherwise on the third, which
        // changes the axis the first coordinate follows.
        if (altStraight) {
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[1] = 0.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[0] = textureScale
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[3] = 0.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[2] = 0.0f
        } else {
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[1] = 0.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[0] = 0.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[2] = textureScale
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[3] = 0.0f
        }
        HdGl.glTexGenfv(8192, 9474, HdWaterfallEffect.Companion.PLANE_PARAMETERS, 0)
        HdWaterfallEffect.Companion.PLANE_PARAMETERS[0] = 0.0f
        HdWaterfallEffect.Companion.PLANE_PARAMETERS[1] = textureScale
        // Offset scrolls with time; the modulo keeps its magnitude below one.
        HdWaterfallEffect.Companion.PLANE_PARAMETERS[3] = speed * toolkit!!.lastTickMillis % 1.0f
        HdWaterfallEffect.Companion.PLANE_PARAMETERS[2] = 0.0f
        HdGl.glTexGenfv(8193, 9474, HdWaterfallEffect.Companion.PLANE_PARAMETERS, 0)
        if (textureContainer!!.texture3dSupported) {
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[0] = 0.0f
            // Scrolls the billow volume through its depth at speed_2.
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[3] = toolkit!!.lastTickMillis * speed_2 % 1.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[2] = 0.0f
            HdWaterfallEffect.Companion.PLANE_PARAMETERS[1] = 0.0f
            HdGl.glTexGenfv(8194, 9473, HdWaterfallEffect.Companion.PLANE_PARAMETERS, 0)
        } else {
            // With lastTickMillis 1000 and speed_2 0.002, this gives 32, and 32 % 16 selects slice
            // 0.
            val frame = (16.0f * toolkit!!.lastTickMillis * speed_2).toInt()
            toolkit!!.setActiveTexture(textureContainer.billowTextures2d!![frame % 16])
        }
        // Leaves unit 0 active, as the other texture calls here expect.
        toolkit!!.activateTexture(0)
    }

}
