package com.allabex.game.runetek5.cache.node.lru

/** The struct config type, also imported under this package. */
typealias StructType = com.allabex.game.runetek5.config.struct.StructType
