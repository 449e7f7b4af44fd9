/*
 * Checks LinkedList from its tail: getTail and getPrevious walk back from the last inserted node
 * to null past the head. popTail removes b, then a, then gives null on the empty list.
 */
package com.allabex.game.runetek5.cache.node

import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LinkedListTest {
    @Test
    fun tailWalkAndPopGoFromTheLastInserted() {
        val list = LinkedList()
        val a = IntNode(1)
        val b = IntNode(2)
        list.insertTail(a)
        list.insertTail(b)
        assertSame(b, list.getTail())
        assertSame(a, list.getPrevious())
        assertNull(list.getPrevious())
        assertSame(b, list.popTail())
        assertSame(a, list.popTail())
        assertNull(list.popTail())
        assertTrue(list.isEmpty())
    }
}
