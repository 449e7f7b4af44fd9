package com.allabex.game.runetek5.graphics.shadow

/** The GL ground's hard-shadow map, which builds the ShadowTileGLs; it is graphics.gl.GlShadowMap. */
typealias ShadowMapperGL = com.allabex.game.runetek5.graphics.gl.GlShadowMap
