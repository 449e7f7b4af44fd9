package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler

/**
 * Cube generator whose result is a toolkit-native sampler.
 */
public abstract class AbstractNativeCubeTextureGenerator : AbstractCubeTextureGenerator() {

    /** The cube texture, or null while its materials are not all cached yet. */
    public abstract fun getNativeCubeTexture(): CubeTextureSampler?

}
