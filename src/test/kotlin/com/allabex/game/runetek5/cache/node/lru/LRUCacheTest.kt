/*
 * Checks LRUCache weights. Three default puts fill capacity 3, and reading 1 refreshes it. A
 * weight-2 put then evicts the two least recently used, 2 and 3, leaving none free. A single
 * weight above capacity throws.
 */
package com.allabex.game.runetek5.cache.node.lru

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class LRUCacheTest {
    @Test
    fun overCapacityDropsOldestEntries() {
        val cache = LRUCache(3)
        cache.put("a", 1L)
        cache.put("b", 2L)
        cache.put("c", 3L)
        assertEquals("a", cache[1L]) // refreshes 1
        cache.put("d", 4L, 2)
        assertNull(cache[2L])
        assertNull(cache[3L])
        assertEquals("a", cache[1L])
        assertEquals("d", cache[4L])
        assertEquals(0, cache.getCapacityLeft())
    }

    @Test
    fun entryLargerThanTheCacheIsRefused() {
        assertThrows(IllegalStateException::class.java) { LRUCache(2).put("x", 1L, 3) }
    }
}
