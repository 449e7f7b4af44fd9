package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.cache.node.lru.Shadow

/**
 * A shadow footprint made by the HD toolkit for its ground shadow maps. hdWaterFaces, when set,
 * is the footprint the same caster leaves on the water surface, added to the water shadow map.
 */
class HdShadow(@JvmField val glToolkit: HdToolkit, sizeX: Int, sizeZ: Int) : Shadow(sizeX, sizeZ) {

    /**
     * Null until set from outside, because this class never assigns it.
     */
    @JvmField
    var hdWaterFaces: HdShadow? = null
}
