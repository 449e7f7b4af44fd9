/*
 * Strong holder: keeps its value reachable and reports itself not reusable.
 */
package com.allabex.game.runetek5.cache.node.lru

class LRUNode(
    @JvmField val value: Any?,
    capacity: Int,
) : AbstractLRUNode(capacity) {

    override fun getValue(): Any? = value
    override fun isReusable(): Boolean = false
}
