package com.allabex.game.runetek5.graphics.texture.sampler

/**
 * A texture a native toolkit can bind for sampling.
 */
interface TextureSampler {
    /** Binds the texture to the toolkit's current texture slot. */
    fun bindTexture()

    /**
     * Selects the filtering used when this texture is sampled.
     */
    fun setSamplerMode(mode: SampleMode)

    /** Releases the texture. */
    fun deallocate()
}
