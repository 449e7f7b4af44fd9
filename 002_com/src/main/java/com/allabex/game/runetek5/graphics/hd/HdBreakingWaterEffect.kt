package com.allabex.game.runetek5.graphics.hd

/**
 * The breaking water effect (the HD form of toolkit.opengl.effect.BreakingWaterEffect). The program it draws
 * with is not in the tree, so it reports itself unsupported and HdEffectManager puts its fallback
 * in its place.
 */
public class HdBreakingWaterEffect(glToolkit: HdToolkit?, private val textureContainer: HdTextureContainer?) : HdMaterialEffect(glToolkit) {
    override fun isSupported(): Boolean = false

    override fun enable(lit: Boolean) = Unit

    override fun disable() = Unit

    override fun applyTextureCombine(lit: Boolean) = Unit

    override fun setEffectParams(effectParam1: Int, effectParam2: Int) = Unit

    override fun bindTexture(texture: HdTexture?, combineMode: Int) {
        toolkit!!.setActiveTexture(texture)
        toolkit.setColourOp(combineMode)
    }
}
