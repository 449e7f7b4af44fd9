package com.allabex.game.runetek5.graphics.gl

/**
 * The OpenGL toolkit under the name the scene targets, filters and ground layers use for it.
 */
typealias GlToolkit = com.allabex.game.runetek5.toolkit.OpenGlToolkit
