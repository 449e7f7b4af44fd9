package com.allabex.game.runetek5.core.datastruct.key

import com.allabex.game.runetek5.cache.node.Node

/**
 * A doubly linked list of [Node]s around a sentinel. A node sits in at most one list: adding it
 * takes it out of the list it was in. [first]/[next] walk from the front with a cursor, [last]/
 * [previous] from the back.
 */
public class Deque : Iterable<Node<*>> {

    /**
     * When the list is empty the sentinel links to itself. Walks and removals never return it.
     */
    @JvmField
    public val sentinel: Node<Any> = Node()

    private var cursor: Node<*>? = null

    init {
        sentinel.next = sentinel
        sentinel.previous = sentinel
    }

    /** The sentinel, as the list code beside this names it. */
    public val tail: Node<Any>
        get() = sentinel

    /** Puts [node] at the front. */
    public fun addFirst(node: Node<*>) {
        if (node.previous != null) {
            node.unlink()
        }
        node.next = sentinel.next
        node.previous = sentinel
        node.previous!!.next = node
        node.next!!.previous = node
    }

    /** Puts [node] at the back. */
    public fun addLast(node: Node<*>) {
        if (node.previous != null) {
            node.unlink()
        }
        node.previous = sentinel.previous
        node.next = sentinel
        node.previous!!.next = node
        node.next!!.previous = node
    }

    /** Puts [node] at the back. */
    public fun add(node: Node<*>): Boolean {
        addLast(node)
        return true
    }

    /** Puts [node] at the back. */
    public fun offer(node: Node<*>): Boolean = add(node)

    /** Takes the front node out and returns it, or null when empty. */
    public fun removeFirst(): Node<*>? {
        val node = sentinel.next
        if (node === sentinel) {
            return null
        }
        node!!.unlink()
        return node
    }

    public fun popHead(): Node<*>? = removeFirst()

    /** Takes the back node out and returns it, or null when empty. */
    public fun removeLast(): Node<*>? {
        val node = sentinel.previous
        if (node === sentinel) {
            return null
        }
        node!!.unlink()
        return node
    }

    /** The front node, with the cursor put on the one after it; null when empty. */
    public fun first(): Node<*>? {
        val node = sentinel.next
        if (node === sentinel) {
            cursor = null
            return null
        }
        // The cursor holds the node after the one returned, and next() returns that. One cursor
        // serves both directions, so first() and last() each replace it.
        cursor = node!!.next
        return node
    }

    public fun getFirst(): Node<*>? = first()

    /**
     * Reading this property moves the cursor, exactly as first() does.
     */
    @get:JvmName("peekFirst")
    public val first: Node<*>?
        get() = first()

    /** The node at the cursor, moving the cursor on; null at the end. */
    public fun next(): Node<*>? {
        val node = cursor
        // Without a prior first() or last() the cursor is null, so next() returns null.
        if (node == null || node === sentinel) {
            cursor = null
            return null
        }
        cursor = node.next
        return node
    }

    public fun getNext(): Node<*>? = next()

    /**
     * Reading this property moves the cursor, exactly as next() does.
     */
    @get:JvmName("peekNext")
    public val next: Node<*>?
        get() = next()

    /** The back node, with the cursor put on the one before it; null when empty. */
    public fun last(): Node<*>? {
        val node = sentinel.previous
        if (node === sentinel) {
            cursor = null
            return null
        }
        cursor = node!!.previous
        return node
    }

    /** The node at the cursor, moving the cursor back; null at the front. */
    public fun previous(): Node<*>? {
        val node = cursor
        if (node == null || node === sentinel) {
            cursor = null
            return null
        }
        cursor = node.previous
        return node
    }

    public fun isEmpty(): Boolean = sentinel.next === sentinel

    /**
     * Counts by walking the list, so it is linear in the number of nodes.
     */
    public fun size(): Int {
        var count = 0
        var node = sentinel.next
        while (node !== sentinel && node != null) {
            count++
            node = node.next
        }
        return count
    }

    public val size: Int
        get() = size()

    /** Takes every node out. */
    public fun clear() {
        // Takes the front node out until only the sentinel is left.
        while (true) {
            val node = sentinel.next
            if (node === sentinel || node == null) {
                break
            }
            node.unlink()
        }
        // The cursor is cleared so a later next() cannot return a node taken out here.
        cursor = null
    }

    public fun remove_all() {
        clear()
    }

    /**
     * This walk is separate from the cursor. It reads ahead before returning a node, so remove()
     * on that node does not stop the walk.
     */
    override fun iterator(): MutableIterator<Node<*>> = object : MutableIterator<Node<*>> {
        private var nextNode: Node<*>? = sentinel.next
        private var lastReturned: Node<*>? = null

        override fun hasNext(): Boolean = nextNode != null && nextNode !== sentinel

        override fun next(): Node<*> {
            val node = nextNode
            if (node == null || node === sentinel) {
                throw NoSuchElementException()
            }
            lastReturned = node
            nextNode = node.next
            return node
        }

        override fun remove() {
            val node = lastReturned ?: throw IllegalStateException()
            node.unlink()
            lastReturned = null
        }
    }
}
