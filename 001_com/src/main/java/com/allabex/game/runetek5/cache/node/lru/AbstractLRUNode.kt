/*
 * Cache entry base: a fixed capacity cost, a value, and a soft-or-strong flag.
 */
package com.allabex.game.runetek5.cache.node.lru

abstract class AbstractLRUNode(
    @JvmField val capacityRequirement: Int,
) : CacheableNode() {
    abstract fun getValue(): Any?

    abstract fun isReusable(): Boolean
}
