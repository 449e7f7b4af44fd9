package com.allabex.game.runetek5.graphics.texture.sampler

/**
 * How a texture is filtered when sampled: nearest texel or linear between texels.
 */
enum class SampleMode {
    /**
     * NEAREST gives hard texel edges when magnified; LINEAR blends neighbouring texels.
     */
    NEAREST,
    LINEAR,
}
