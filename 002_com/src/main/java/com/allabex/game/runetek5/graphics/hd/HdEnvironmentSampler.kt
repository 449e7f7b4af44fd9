package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.EnvironmentSampler

public abstract class HdEnvironmentSampler : EnvironmentSampler() {

    /**
     * The cube map that environment lookups sample from.
     */
    public abstract val cubeTexture: HdCubeTexture?
}
