/*
 * Keeps at most size nodes under long keys. nodeMap finds a node by key, and queue orders nodes
 * for eviction. get re-inserts each hit into queue. Once capacityLeft is 0, put removes the front
 * of queue and unlinks it through both of its links before adding the new node. clear restores the
 * full capacity and a fresh head.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!wu")
class CacheableNodeQueue(
    @OriginalArg(0) size: Int,
) {

    @OriginalMember(owner = "client!wu", name = "i", descriptor = "Lclient!vl;")
    private var head = CacheableNode()

    @OriginalMember(owner = "client!wu", name = "k", descriptor = "Lclient!mn;")
    private val queue = Queue()

    @OriginalMember(owner = "client!wu", name = "m", descriptor = "I")
    private var capacityLeft = size

    @OriginalMember(owner = "client!wu", name = "l", descriptor = "I")
    private val initialCapacity = size

    /**
     * The bucket count is the smallest power of two that is at least half of size: size 100 gives
     * 64, and a size of 2 or less gives 1.
     */
    @OriginalMember(owner = "client!wu", name = "j", descriptor = "Lclient!eq;")
    private val nodeMap = run {
        var bucketCount = 1
        while (bucketCount + bucketCount < size) {
            bucketCount += bucketCount
        }
        IterableHashTable(bucketCount)
    }

    @OriginalMember(owner = "client!wu", name = "a", descriptor = "(JB)Lclient!vl;")
    operator fun get(@OriginalArg(0) searchKey: Long): CacheableNode? {
        return (nodeMap[searchKey] as CacheableNode?)?.also {
            queue.insert(it)
        }
    }

    @OriginalMember(owner = "client!wu", name = "a", descriptor = "(Z)V")
    fun clear() {
        queue.clear()
        nodeMap.clear()
        head = CacheableNode()
        capacityLeft = initialCapacity
    }

    @OriginalMember(owner = "client!wu", name = "a", descriptor = "(IJ)V")
    fun remove(@OriginalArg(1) key: Long) {
        (nodeMap[key] as CacheableNode?)?.let {
            it.unlink()
            it.unlinkSecondary()
            // A slot is given back only when the key was found.
            capacityLeft++
        }
    }

    @OriginalMember(owner = "client!wu", name = "a", descriptor = "(JLclient!vl;I)V")
    fun put(@OriginalArg(0) pointer: Long, @OriginalArg(1) node2: CacheableNode?) {
        if (capacityLeft == 0) {
            var node22 = queue.removeFirst() as CacheableNode
            node22.unlink()
            node22.unlinkSecondary()
            // If the node taken is head, the next node in queue is taken as well.
            if (node22 === head) {
                node22 = queue.removeFirst() as CacheableNode
                node22.unlink()
                node22.unlinkSecondary()
            }
        } else {
            capacityLeft--
        }
        nodeMap.put(pointer, node2)
        queue.insert(node2)
    }

}
