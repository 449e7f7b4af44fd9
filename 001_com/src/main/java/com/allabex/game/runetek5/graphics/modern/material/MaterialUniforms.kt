package com.allabex.game.runetek5.graphics.modern.material

import com.allabex.game.runetek5.graphics.modern.state.BlendMode

/**
 * Configuration for applying material properties to shaders.
 *
 * This class holds the shader uniform values of a material.
 */
data class MaterialUniforms(
    // Color and alpha
    val colorR: Float = 1f,
    val colorG: Float = 1f,
    val colorB: Float = 1f,
    val alpha: Float = 1f,
    val brightness: Float = 1f,

    // Blend state
    val blendMode: BlendMode = BlendMode.NONE,

    // Texture settings
    val hasTexture: Boolean = false,
    val textureScrollU: Float = 0f,
    val textureScrollV: Float = 0f,
    val repeatS: Boolean = true,
    val repeatT: Boolean = true,

    // Effect settings
    val effectType: EffectType = EffectType.NONE,
    val effectParam1: Int = 0,
    val effectParam2: Int = 0,

    // Combine mode for multi-pass
    val combineMode: CombineMode = CombineMode.MODULATE,

    // Mipmap settings
    val useMipmaps: Boolean = true,

    // HDR flag
    val isHdr: Boolean = false,

    // Visibility
    val shouldRender: Boolean = true
) {
    /**
     * DEFAULT is built once and shared; as every property is a val, callers derive variants with
     * copy() rather than changing it.
     */
    companion object {
        /** Uniforms with all default values */
        val DEFAULT = MaterialUniforms()
    }
}
