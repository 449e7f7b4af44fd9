/*
 * With room for two nodes, reading key 1 leaves key 2 as the least recently used. Putting a third
 * node therefore evicts 2 and keeps 1 and 3.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CacheableNodeQueueTest {
    @Test
    fun fullQueueEvictsTheLeastRecentlyUsed() {
        val queue = CacheableNodeQueue(2)
        queue.put(CacheableNode(), 1L)
        queue.put(CacheableNode(), 2L)
        assertNotNull(queue[1L]) // 1 is now the most recent
        queue.put(CacheableNode(), 3L)
        assertNull(queue[2L])
        assertNotNull(queue[1L])
        assertNotNull(queue[3L])
    }
}
