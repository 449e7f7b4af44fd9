package com.allabex.game.runetek5.core.datastruct.key

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection

/**
 * Walks a linked list ([Deque] or [NodeCollection]) from the front without touching the list's
 * own cursor, so two walks of one list can run at once.
 */
public class DequeIterator() {

    /**
     * Both stay null until reinitialize; first() and next() return null until then.
     */
    private var sentinel: Node<*>? = null
    private var cursor: Node<*>? = null

    public constructor(deque: Deque) : this() {
        reinitialize(deque)
    }

    public constructor(list: NodeCollection) : this() {
        reinitialize(list)
    }

    /** Walks [deque] from its front. */
    public fun reinitialize(deque: Deque) {
        sentinel = deque.sentinel
        cursor = deque.sentinel.next
    }

    /** Walks [list] from its front. */
    public fun reinitialize(list: NodeCollection) {
        // The list's tail plays the sentinel here, as Deque.tail does for a Deque.
        sentinel = list.tail
        cursor = list.tail.next
    }

    /** The front node, or null when the list is empty. */
    public fun first(): Node<*>? {
        // Always restarts from the front, whatever the cursor held.
        cursor = sentinel?.next
        return next()
    }

    /** The next node, or null at the end. */
    public fun next(): Node<*>? {
        val node = cursor
        if (node == null || node === sentinel) {
            cursor = null
            return null
        }
        cursor = node.next
        return node
    }

    /** Starts the walk again and gives the front node. */
    public fun nextAndReset(): Node<*>? = first()
}
