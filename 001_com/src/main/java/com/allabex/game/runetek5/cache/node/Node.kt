package com.allabex.game.runetek5.cache.node

/**
 * Base of every intrusive collection: a node is linked into at most one primary list or hash
 * bucket through [next]/[previous], and carries the long [key] it is filed under.
 */
public open class Node<T> {
    @JvmField
    public var key: Long = 0L

    /** The key under its other name: handle nodes and caches call it the pointer. */
    public var pointer: Long
        get() = key
        set(value) {
            key = value
        }

    @JvmField
    public var next: Node<*>? = null

    @JvmField
    public var previous: Node<*>? = null

    /**
     * Splices the node out of whatever list holds it; harmless when it is in none.
     */
    public fun unlink() {
        if (previous != null) {
            previous!!.next = next
            next!!.previous = previous
            next = null
            previous = null
        }
    }

    public fun isLinked(): Boolean = previous != null

    public fun linked(): Boolean = isLinked()
}
