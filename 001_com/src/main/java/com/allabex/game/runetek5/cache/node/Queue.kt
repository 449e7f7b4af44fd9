/*
 * Keeps CacheableNode objects first in, first out on a circular list closed by the sentinel
 * current. On each node, nextCache is the forward link and current is the backward link. insert()
 * adds at the back and getFirst() removes from the front. getCurrentNext() and getDirectNext()
 * walk front to back without removing anything, keeping their place in cursor.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.cache.node.lru.CacheableNode

public class Queue<T> : Iterable<T> {

    @JvmField
    public val current: CacheableNode = CacheableNode()
    /** Cursor of a walk started by getCurrentNext(). */
    private var cursor: CacheableNode? = null

    /** The sentinel under its other name. */
    public val sentinel: CacheableNode
        get() = current

    /** Starts a walk, as getNext(). */
    @get:JvmName("nextNode")
    public val next: CacheableNode?
        get() = getNext()

    /** Continues a walk, as getDirectNext(). */
    @get:JvmName("directNextNode")
    public val directNext: CacheableNode?
        get() = getDirectNext()

    init {
        current.nextCache = current
        current.current = current
    }

    public fun reset() {
        while (current.nextCache !== current) {
            current.nextCache!!.unlinkSub()
        }
    }

    public fun insert(next: CacheableNode) {
        // A node whose current link is set is passed to unlinkSub() before being relinked.
        if (next.current != null) {
            next.unlinkSub()
        }

        // Links the node between the newest node (current.current) and the sentinel; e.g. A, B
        // plus insert(C) gives A, B, C, and getFirst() then returns A.
        next.current = current.current
        next.nextCache = current
        next.current!!.nextCache = next
        next.nextCache!!.current = next
    }

    public fun getFirst(): CacheableNode? {
        val n = current.nextCache
        return if (n === current) null else {
            n!!.unlinkSub()
            n
        }
    }

    /** Peeks at the oldest node and starts a walk from it; the node stays queued. */
    public fun first(): CacheableNode? = getCurrentNext()

    public operator fun next(): CacheableNode? = getDirectNext()

    public fun clear() {
        reset()
    }

    public fun size(): Int {
        var l = 0

        var n = current.nextCache
        while (n !== current) {
            n = n!!.nextCache
            l++
        }

        return l
    }

    public fun getNext(): CacheableNode? = getCurrentNext()

    public fun getCurrentNext(): CacheableNode? {
        val n = current.nextCache
        return if (n === current) {
            cursor = null
            null
        } else {
            cursor = n!!.nextCache
            n
        }
    }

    /**
     * Needs a walk begun by getCurrentNext(); once cursor is null, the !! throws
     * NullPointerException.
     */
    public fun getDirectNext(): CacheableNode? {
        val n = cursor
        return if (n === current) {
            cursor = null
            null
        } else {
            cursor = n!!.nextCache
            n
        }
    }

    /**
     * The cast is unchecked, so the elements are CacheableNode objects whatever T is.
     */
    public override fun iterator(): MutableIterator<T> = QueueIterator(this) as MutableIterator<T>
}
