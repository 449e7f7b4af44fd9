package com.allabex.game.runetek5.graphics.texture.sampler

/**
 * Specifies the contract for cube textures.
 *
 */
interface CubeTextureSampler : TextureSampler
