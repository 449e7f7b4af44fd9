package com.allabex.game.runetek5.graphics.gl

/**
 * A source of the OpenGL toolkit's environment cube texture.
 */
typealias GlEnvironmentSampler = com.allabex.game.runetek5.graphics.texture.AbstractOpenGlCubeTextureGenerator
