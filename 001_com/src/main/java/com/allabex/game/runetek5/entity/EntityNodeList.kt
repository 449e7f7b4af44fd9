/*
 * Circular doubly linked list around a sentinel head, empty when head links to itself. getPrevious
 * adds at the front, offer adds at the back, and get removes from the front. Each insert first
 * unlinks the node from any list it is in. getFirst and getNext share the pointer cursor, so
 * getFirst must start a walk, while the iterator keeps its own cursor.
 */
package com.allabex.game.runetek5.entity

import java.util.NoSuchElementException

import kotlin.jvm.JvmField

class EntityNodeList<N : EntityNode> : Iterable<N> {

    @JvmField val head: EntityNode = EntityNode()
    @JvmField var pointer: EntityNode? = null

    init {
        head.next = head
        head.previous = head
    }

    fun getPrevious(node: N) {
        if (node.previous != null)
            node.unlinkNode()

        node.previous = head
        node.next = head.next
        node.previous!!.next = node
        node.next!!.previous = node
    }

    fun get(): N? {
        val node = head.next

        if (node == head)
            return null

        node!!.unlinkNode()
        return node as N
    }

    fun offer(node: N) {
        if (node.previous != null)
            node.unlinkNode()

        node.previous = head.previous
        node.next = head
        node.previous!!.next = node
        node.next!!.previous = node
    }

    fun getNext(): N? {
        val node = pointer

        // Stops at the sentinel and clears pointer, so further calls also return null.
        return if (node == null || node === head) {
            pointer = null
            null
        } else {
            pointer = node.next
            node as N
        }

    }

    /**
     * Unlinks nodes one at a time so each removed node's own links are cleared too, then resets
     * the cursor.
     */
    fun unlink() {
        while (true) {
            val node = head.next

            if (node == head) {
                pointer = null
                return
            }

            node!!.unlinkNode()
        }
    }

    /** [getFirst] and [getNext] in property form, as the list's callers read them. */
    val first: N?
        @JvmName("firstNode") get() = getFirst()

    val next: N?
        @JvmName("nextNode") get() = getNext()

    fun getFirst(): N? {
        val node = head.next

        if (node === head) {
            pointer = null
            return null
        }

        // The cursor moves past the returned node, so unlinking that node does not break a
        // following getNext.
        pointer = node!!.next
        return node as N
    }

    fun isEmpty(): Boolean {
        return head.next === head
    }

    override fun iterator(): Iterator<N> {
        return EntityNodeIterator()
    }

    private inner class EntityNodeIterator : Iterator<N> {
        private var current: EntityNode? = head.next


        override fun hasNext(): Boolean {
            return current != head
        }

        override fun next(): N {
            if (!hasNext()) {
                throw NoSuchElementException()
            } else {
                val current = current!!
                val node = current
                // The iterator advances before returning, so the caller may unlink the returned
                // node.
                this@EntityNodeIterator.current = node.next
                return node as N
            }
        }
    }
}
