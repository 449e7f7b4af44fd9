/*
 * Checks IterableNodeMap's lookup of several nodes under one key, its whole-map walk and clear,
 * and moving a node that is put again under a new key.
 */
package com.allabex.game.runetek5.cache.node

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class IterableNodeMapTest {
    @Test
    fun getFindsEveryNodeFiledUnderAKey() {
        val map = IterableNodeMap<IntNode>(4)
        val first = IntNode(1)
        val second = IntNode(2)
        map.put(first, 7L)
        map.put(IntNode(3), 3L) // same bucket as 7, other key
        map.put(second, 7L)
        // get returns the first node put under 7, and nextInBucket goes on to later nodes with the
        // same key. It passes over key 3 and ends with null.
        assertSame(first, map.get(7L))
        assertSame(second, map.nextInBucket())
        assertNull(map.nextInBucket())
        // 11 is absent, although like 3 and 7 it is 3 mod 4.
        assertNull(map.get(11L))
    }

    @Test
    fun firstAndNextWalkAllNodesAndClearEmpties() {
        val map = IterableNodeMap<IntNode>(8)
        // Keys 0, 3, 6, 9 and 12 hold values 0 to 4, so a walk that visits each node exactly once
        // sums to 10.
        for (i in 0 until 5) map.put(IntNode(i), i * 3L)
        var sum = 0
        var node = map.first()
        while (node != null) {
            sum += node.value
            node = map.next()
        }
        assertEquals(10, sum)
        assertEquals(5, map.size())
        map.clear()
        assertNull(map.first())
    }

    @Test
    fun puttingALinkedNodeMovesIt() {
        val map = IterableNodeMap<IntNode>(4)
        val node = IntNode(1)
        map.put(node, 1L)
        map.put(node, 2L)
        assertNull(map.get(1L))
        assertSame(node, map.get(2L))
        assertEquals(1, map.size())
    }
}
