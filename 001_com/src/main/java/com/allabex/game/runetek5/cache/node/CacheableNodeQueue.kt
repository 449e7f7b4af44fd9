/*
 * Bounded cache of CacheableNode entries keyed by long. nodeMap finds entries by key, and queue
 * supplies the entry that put evicts. capacityLeft counts free slots and drops on each put until
 * it reaches zero. After that, each put first evicts queue.first(), so the count stays at zero.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.cache.node.lru.CacheableNode

class CacheableNodeQueue(size: Int) {
    @JvmField
    var capacityLeft: Int = size
    @JvmField
    val initialCapacity: Int
    @JvmField
    val nodeMap: IterableNodeMap<CacheableNode>
    @JvmField
    val queue: Queue<CacheableNode>
    @JvmField
    var head: CacheableNode

    /**
     * A hit is passed to queue.insert again, the same call put makes, so reads also affect which
     * entry is first.
     */
    operator fun get(key: Long): CacheableNode? {
        val node = nodeMap[key]
        if (node != null) {
            queue.insert(node)
        }
        return node
    }

    fun put(value: CacheableNode, key: Long) {
        var first: CacheableNode?
        if (this.capacityLeft == 0) {
            first = queue.first()
            first!!.unlink()
            first.unlinkSub()
            // The head node is never the one evicted; the next first entry is taken instead.
            if (first === head) {
                first = queue.first()
                first!!.unlink()
                first.unlinkSub()
            }
        } else {
            capacityLeft--
        }

        nodeMap.put(value, key)
        queue.insert(value)
    }

    fun put(key: Long, value: CacheableNode) {
        put(value, key)
    }

    /** Drops the entry under the key, if any, and frees its slot. */
    fun remove(key: Long) {
        val node = nodeMap[key]
        if (node != null) {
            node.unlink()
            node.unlinkSub()
            capacityLeft++
        }
    }

    fun clear() {
        reset()
    }

    /**
     * Restores the capacity given at construction and replaces head with a new node.
     */
    fun reset() {
        queue.reset()
        nodeMap.clear()
        head = CacheableNode()
        capacityLeft = initialCapacity
    }

    init {
        initialCapacity = size
        head = CacheableNode()
        queue = Queue()
        var capacity = 1
        // The bucket count is the smallest power of two whose double reaches size. For size 10 it
        // goes 1, 2, 4, 8 and stops at 8, because 16 is not below 10.
        while (capacity + capacity < size) {
            capacity += capacity
        }
        nodeMap = IterableNodeMap(capacity)
    }
}
