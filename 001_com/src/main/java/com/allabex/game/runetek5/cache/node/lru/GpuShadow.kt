package com.allabex.game.runetek5.cache.node.lru

/** A shadow footprint made by the GPU toolkits for their floor shadow map. */
class GpuShadow(sizeX: Int, sizeZ: Int) : Shadow(sizeX, sizeZ)
