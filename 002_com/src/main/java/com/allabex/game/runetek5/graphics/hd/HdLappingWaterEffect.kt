package com.allabex.game.runetek5.graphics.hd

/**
 * Map translation (the HD form of toolkit.opengl.effect.LappingWaterEffect): slides the material's
 * texture by the two parameters, taken as u and v speeds in the units of a material's own texture
 * speeds. The next material's load resets the texture matrix, so disable has nothing to undo.
 */
public class HdLappingWaterEffect(glToolkit: HdToolkit?, private val textureContainer: HdTextureContainer?) : HdMaterialEffect(glToolkit) {
    override fun isSupported(): Boolean = true

    override fun enable(lit: Boolean) = Unit

    override fun disable() = Unit

    override fun applyTextureCombine(lit: Boolean) = Unit

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) {
        val units = (toolkit!!.textureAnimatingProgression % 128000) / 1000.0f
        toolkit.renderAnimatedTexture(units * effectParam1 / 64.0f % 1.0f, units * effectParam2 / 64.0f % 1.0f)
    }

    override fun bindTexture(texture: HdTexture?, combineMode: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit.setColourOp(combineMode)
    }
}
