/*
 * Walks a Queue from its oldest node to its newest with its own cursor, separate from the queue's
 * cursor. next() returns the cursor and moves it along nextCache, giving null at the sentinel.
 * remove() calls unlinkSub() on the node returned last.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.cache.node.lru.CacheableNode

public class QueueIterator public constructor(@JvmField public val queue: Queue<*>) : MutableIterator<CacheableNode?> {

    @JvmField
    public var current: CacheableNode? = null
    @JvmField
    public var lastReturned: CacheableNode? = null

    init {
        current = queue.current.nextCache
    }

    public fun nextAndReset(): CacheableNode? {
        reset()
        return next()
    }

    override operator fun next(): CacheableNode? {
        var n: CacheableNode? = current
        if (n === queue.current) {
            n = null
            current = null
        } else {
            current = n?.nextCache
        }

        lastReturned = n
        return n
    }

    override fun hasNext(): Boolean = queue.current != current

    /**
     * The cursor has already moved past lastReturned, so the walk continues; calling remove()
     * twice without next() throws.
     */
    override fun remove() {
        if (lastReturned == null) throw IllegalStateException()
        lastReturned!!.unlinkSub()
        lastReturned = null
    }

    /** Restarts at the oldest node and returns it, as nextAndReset(). */
    public fun first(): CacheableNode? = nextAndReset()

    public fun reset() {
        current = queue.current.nextCache
        lastReturned = null
    }

    public companion object {
        @JvmField
        public var LOYALTY_ENABLED: Boolean = false
    }
}
