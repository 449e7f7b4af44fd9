package com.allabex.game.runetek5.cache.node

/**
 * Circular doubly linked list of nodes around the self-linked [sentinel] ([head]). New nodes go
 * in at the tail; the cursor walks either way from first()/getTail().
 */
public class LinkedList {
    @JvmField
    public val sentinel: Node<Any> = Node()

    /**
     * The same object as sentinel.
     */
    @JvmField
    public val head: Node<Any> = sentinel

    private var cursor: Node<*>? = null

    init {
        sentinel.next = sentinel
        sentinel.previous = sentinel
    }

    public fun insertTail(node: Node<*>) {
        // A node still in another list is unlinked first, so it is never in two at once.
        if (node.previous != null) {
            node.unlink()
        }
        node.previous = sentinel.previous
        node.next = sentinel
        node.previous!!.next = node
        node.next!!.previous = node
    }

    public fun addLast(node: Node<*>) {
        insertTail(node)
    }

    /** Removes and returns the last node, or null when empty. */
    public fun popTail(): Node<*>? {
        val node = sentinel.previous
        if (node === sentinel) return null
        node!!.unlink()
        return node
    }

    public fun isEmpty(): Boolean = sentinel.next === sentinel

    /** Starts a forward walk at the first node; next() continues it. */
    public fun first(): Node<*>? {
        val node = sentinel.next
        if (node === sentinel) {
            cursor = null
            return null
        }
        // The cursor is already past the returned node, so the caller may unlink that node.
        cursor = node!!.next
        return node
    }

    public operator fun next(): Node<*>? {
        val node = cursor
        // The walk ends back at the sentinel. The cursor then stays null, so further calls keep
        // returning null.
        if (node == null || node === sentinel) {
            cursor = null
            return null
        }
        cursor = node.next
        return node
    }

    /** Starts a backward walk at the last node; getPrevious() continues it. */
    public fun getTail(): Node<*>? {
        val node = sentinel.previous
        if (node === sentinel) {
            cursor = null
            return null
        }
        cursor = node!!.previous
        return node
    }

    public fun getPrevious(): Node<*>? {
        val node = cursor
        if (node == null || node === sentinel) {
            cursor = null
            return null
        }
        cursor = node.previous
        return node
    }

    /**
     * Renamed on the JVM, because the getter would clash with getTail(). Reading it restarts the
     * walk.
     */
    @get:JvmName("tailNode")
    public val tail: Node<*>?
        get() = getTail()

    /**
     * Renamed for the same clash with getPrevious(). Reading it moves the cursor.
     */
    @get:JvmName("previousNode")
    public val previous: Node<*>?
        get() = getPrevious()
}
