package com.allabex.game.runetek5

/** A toolkit's cube texture (environment map), as the toolkits create and blend them. */
typealias EnvironmentSampler = com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
