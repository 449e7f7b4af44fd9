package com.allabex.game.runetek5.graphics.shadow

/** The shadow footprint, also imported under this package. */
typealias Shadow = com.allabex.game.runetek5.cache.node.lru.Shadow
