/*
 * Checks that NodeCollection walks the same three nodes forward and back. After addFirst of 1, 2
 * and 3, both first and popHead give 1.
 */
package com.allabex.game.runetek5.cache.node

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NodeCollectionTest {
    /**
     * Collects values from start, calling step after each node until it returns null; every node
     * must be an IntNode.
     */
    private fun walk(start: Node<*>?, step: () -> Node<*>?): List<Int> {
        val values = ArrayList<Int>()
        var node = start
        while (node != null) {
            values.add((node as IntNode).value)
            node = step()
        }
        return values
    }

    @Test
    fun walksVisitEveryNodeOnceInEachDirection() {
        val collection = NodeCollection()
        for (i in 1..3) collection.addFirst(IntNode(i))
        assertEquals(listOf(1, 2, 3), walk(collection.first()) { collection.next() })
        assertEquals(listOf(3, 2, 1), walk(collection.last()) { collection.previous() })
        assertEquals(1, (collection.popHead() as IntNode).value)
        assertEquals(2, collection.size())
    }
}
