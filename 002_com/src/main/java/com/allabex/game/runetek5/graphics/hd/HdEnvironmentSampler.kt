/*
 * Requires each concrete cube texture generator to expose the cube texture it owns.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator

public abstract class HdEnvironmentSampler : AbstractCubeTextureGenerator() {

    public abstract val cubeTexture: HdCubeTexture?
}
