package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Queue

class LRUCache @JvmOverloads constructor(
    big: Int,
    small: Int = big,
) {
    @JvmField
    val queue: Queue<AbstractLRUNode>
    @JvmField
    val capacity: Int
    @JvmField
    var capacityLeft: Int
    @JvmField
    val nodeMap: IterableNodeMap<AbstractLRUNode>
    @JvmField
    var keepStrong: Boolean = false

    private var epoch = 0L
    private var cleanCursor: CacheableNode? = null

    init {
        queue = Queue<AbstractLRUNode>()
        this.capacity = big
        capacityLeft = big

        var size = 1
        // Picks the largest power of two below big, limited by small; for big=100, small=100 the
        // table gets 64 buckets.
        while (size + size < big && size < small) {
            size += size
        }

        nodeMap = IterableNodeMap(size)
    }

    fun put(obj: Any?, uid: Long) = put(obj, uid, 1)

    fun put(obj: Any?, uid: Long, capacityTaken: Int) {
        // A single entry larger than the whole cache could never fit, so eviction would empty the
        // queue without ever bringing capacityLeft back to zero or above.
        if (capacityTaken > capacity) {
            throw IllegalStateException()
        }

        // Removing any earlier entry for this uid first refunds its capacity, so replacing an
        // entry is never counted twice.
        removeByUid(uid)
        capacityLeft -= capacityTaken

        // prune old refs
        while (capacityLeft < 0) {
            val cacheableNode = queue.getFirst() as AbstractLRUNode
            remove(cacheableNode)
        }

        val replacingNode = LRUNode(obj, capacityTaken)
        nodeMap.put(replacingNode, uid)
        queue.insert(replacingNode)
        // In large mode the stamp is the current epoch, so age is measured in cleanIncremental
        // calls; in legacy mode it restarts at zero and clean counts upward.
        replacingNode.indexReference = touchStamp()
    }

    private fun touchStamp(): Long = if (TypeCacheMode.LARGE) epoch else 0L

    fun clean(max: Int) {
        if (TypeCacheMode.LARGE) {
            cleanIncremental(max)
            return
        }

        var node = queue.getNext() as? AbstractLRUNode

        while (node != null) {
            if (node.isReusable()) {
                // clean unreachable weak/soft node references
                if (node.getValue() == null) {
                    node.unlink()
                    node.unlinkSub()
                    capacityLeft += node.capacityRequirement
                }
            } else {
                // downgrade to soft reference if not touched recently
                node.indexReference += 1

                if (node.indexReference > max) {
                    val softReference = LRUSoftReference(node.getValue(), node.capacityRequirement)
                    nodeMap.put(softReference, node.pointer)
                    // The soft reference takes the strong node's queue position, so its age order
                    // is preserved.
                    CacheableNode.rebuild(softReference, node)
                    node.unlink()
                    node.unlinkSub()
                }
            }

            node = queue.getDirectNext() as? AbstractLRUNode
        }
    }

    private fun cleanIncremental(max: Int) {
        epoch += 1L

        // The queue's sentinel marks the end of the walk; reaching it means a full pass is
        // complete.
        val sentinel = queue.current

        var node = this.cleanCursor

        // A cursor whose node has since been unlinked (current is null) is discarded and the walk
        // restarts from the head.
        if (node == null || node.current == null || node === sentinel) {
            node = sentinel.nextCache
        }

        var visited = 0
        // With keepStrong set, strong entries are only downgraded once less than half the capacity
        // is free.
        val halfFull = capacityLeft < capacity / 2

        // At most CLEAN_BUDGET nodes are visited per call; the rest of the queue resumes from
        // cleanCursor next time.
        while (node != null && node !== sentinel && visited < TypeCacheMode.CLEAN_BUDGET) {
            // The next link is read before the node may be unlinked, since unlinkSub clears it.
            val next = node.nextCache
            val lru = node as AbstractLRUNode

            if (lru.isReusable()) {
                if (lru.getValue() == null) {
                    lru.unlink()
                    lru.unlinkSub()
                    capacityLeft += lru.capacityRequirement
                }
            } else if ((epoch - lru.indexReference) > max && (!keepStrong || halfFull)) {
                val softReference = LRUSoftReference(lru.getValue(), lru.capacityRequirement)
                nodeMap.put(softReference, lru.pointer)
                CacheableNode.rebuild(softReference, lru)
                lru.unlink()
                lru.unlinkSub()
            }

            node = next
            visited++
        }

        this.cleanCursor = if (node != null && node !== sentinel) node else null
    }

    fun reset() {
        this.cleanCursor = null
        queue.reset()
        nodeMap.clear()
        capacityLeft = capacity
    }

    fun getCapacity(): Int = capacity

    fun getCapacityLeft(): Int = capacityLeft

    fun count(): Int {
        var count = 0
        var node = queue.getNext() as? AbstractLRUNode

        while (node != null) {
            if (!node.isReusable()) {
                count++
            }

            node = queue.getDirectNext() as? AbstractLRUNode
        }

        return count
    }

    fun resize() {
        var cacheableNode = queue.getNext() as? AbstractLRUNode

        while (cacheableNode != null) {
            if (cacheableNode.isReusable()) {
                cacheableNode.unlink()
                cacheableNode.unlinkSub()
                capacityLeft += cacheableNode.capacityRequirement
            }

            cacheableNode = queue.getDirectNext() as? AbstractLRUNode
        }
    }

    /** Drops every entry already downgraded to a soft reference, as resize(). */
    fun removeSoftReferences() {
        resize()
    }

    fun remove(cacheableNode: AbstractLRUNode?) {
        if (cacheableNode != null) {
            cacheableNode.unlink()
            cacheableNode.unlinkSub()
            capacityLeft += cacheableNode.capacityRequirement
        }
    }

    operator fun get(uid: Long): Any? {
        val cachedNode = nodeMap.get(uid) as? AbstractLRUNode ?: return null
        val obj = cachedNode.getValue()

        if (obj == null) {
            cachedNode.unlink()
            cachedNode.unlinkSub()
            capacityLeft += cachedNode.capacityRequirement
            return null
        }

        // A soft entry that is hit is promoted back to a strong node at the most recently used
        // end.
        if (cachedNode.isReusable()) {
            val newNode = LRUNode(obj, cachedNode.capacityRequirement)
            nodeMap.put(newNode, cachedNode.pointer)
            queue.insert(newNode)
            newNode.indexReference = touchStamp()
            cachedNode.unlink()
            cachedNode.unlinkSub()
        } else {
            // Reinserting moves a strong node to the most recently used end.
            queue.insert(cachedNode)
            cachedNode.indexReference = touchStamp()
        }

        return obj
    }

    fun getFirst(): Any? {
        var cachedNode = nodeMap.first() as? AbstractLRUNode

        while (cachedNode != null) {
            val obj = cachedNode.getValue()

            if (obj != null) {
                return obj
            }

            // The next node is fetched before unlinking the dead one so iteration of nodeMap is
            // not broken.
            val lastNode = cachedNode
            cachedNode = nodeMap.next() as? AbstractLRUNode
            lastNode.unlink()
            lastNode.unlinkSub()
            capacityLeft += lastNode.capacityRequirement
        }

        return null
    }

    fun getNext(): Any? {
        var node = nodeMap.next() as? AbstractLRUNode

        while (node != null) {
            val obj = node.getValue()

            if (obj != null) {
                return obj
            }

            val lastNode = node
            node = nodeMap.next() as? AbstractLRUNode
            lastNode.unlink()
            lastNode.unlinkSub()
            capacityLeft += lastNode.capacityRequirement
        }

        return null
    }

    fun removeByUid(uid: Long) {
        val cacheableNode = nodeMap.get(uid) as? AbstractLRUNode
        remove(cacheableNode)
    }
}
