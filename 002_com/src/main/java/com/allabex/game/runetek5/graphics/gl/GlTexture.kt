package com.allabex.game.runetek5.graphics.gl

/**
 * The OpenGL toolkit's texture.
 */
typealias GlTexture = com.allabex.game.runetek5.graphics.texture.OpenGlTexture
