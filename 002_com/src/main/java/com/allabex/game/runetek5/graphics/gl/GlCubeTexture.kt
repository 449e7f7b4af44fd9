package com.allabex.game.runetek5.graphics.gl

/**
 * A cube map texture of the OpenGL toolkit.
 */
typealias GlCubeTexture = com.allabex.game.runetek5.graphics.texture.OpenGlArbCubeMapTexture
