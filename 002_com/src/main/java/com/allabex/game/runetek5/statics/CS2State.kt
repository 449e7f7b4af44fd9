package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.cache.node.lru.LRUCache

/** State of the client script engine kept between runs. */
object CS2State {
    /** Decoded client scripts by id. */
    @JvmField
    val CACHE_33: LRUCache = LRUCache(128)
}
