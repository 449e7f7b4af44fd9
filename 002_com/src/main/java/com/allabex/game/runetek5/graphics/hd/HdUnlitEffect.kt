package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture

public class HdUnlitEffect(
    glToolkit: HdToolkit?
) : HdMaterialEffect(glToolkit) {
    override fun isSupported(): Boolean {
        return true
    }

    /**
     * Enables the effect.
     */
    override fun enable(hasBlend: Boolean) {
        // Lighting is hidden while enabled and must be restored by disable.
        toolkit!!.setHideLights(true)
    }

    /**
     * Disables the effect.
     */
    override fun disable() {
        toolkit!!.setHideLights(false)
    }

    /**
     * Applies a texture combine.
     */
    override fun applyTextureCombine(hasBlend: Boolean) {}

    /**
     * Binds the specified texture with the texture combiner function.
     * @param texture The texture (or null to disable any).
     */
    override fun bindTexture(texture: OpenGlTexture?, colourOp: Int) {
        // The colour op is set after binding so it applies to the new texture.
        toolkit!!.setActiveTexture(texture)
        toolkit!!.setColourOp(colourOp)
    }

    /**
     * Unlit materials take no parameters.
     */
    override fun setEffectParams(effectParam1: Int, effectParam2: Int) {
        // intentionally blank
    }
}
