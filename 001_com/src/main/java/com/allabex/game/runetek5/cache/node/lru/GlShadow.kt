package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.graphics.gl.GlToolkit

/** A shadow footprint made by the OpenGL toolkit for its ground shadow map. */
class GlShadow(@JvmField val glToolkit: GlToolkit, sizeX: Int, sizeZ: Int) : Shadow(sizeX, sizeZ)
