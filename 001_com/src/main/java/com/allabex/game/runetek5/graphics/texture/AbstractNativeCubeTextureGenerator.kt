package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler

/**
 * Cube generator whose result is a toolkit-native sampler.
 */
public abstract class AbstractNativeCubeTextureGenerator : AbstractCubeTextureGenerator() {

    public abstract fun getNativeCubeTexture(): CubeTextureSampler

}
