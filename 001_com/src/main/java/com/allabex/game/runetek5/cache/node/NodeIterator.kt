/*
 * Walks a NodeCollection forward from its head with its own cursor, leaving the collection's
 * current untouched. next() returns the cursor and advances it, giving null at the sentinel.
 * remove() unlinks the node that was returned last. reset() restarts the walk, and reinitialize()
 * restarts it on another collection.
 */
package com.allabex.game.runetek5.cache.node

public class NodeIterator public constructor(collection: NodeCollection) : MutableIterator<Node<*>?> {
    @JvmField
    public var collection: NodeCollection = collection
    @JvmField
    public var current: Node<*>? = null
    @JvmField
    public var lastReturned: Node<*>? = null

    init {
        current = collection.tail.next
    }

    public fun nextAndReset(): Node<*>? {
        reset()
        return next()
    }

    override operator fun next(): Node<*>? {
        var node: Node<*>? = current
        if (node === collection.tail) {
            node = null
            current = null
        } else {
            current = node?.next
        }
        lastReturned = node
        return node
    }

    override fun hasNext(): Boolean = collection.tail !== current

    public fun reinitialize(collection: NodeCollection) {
        this.collection = collection
        current = collection.tail.next
        lastReturned = null
    }

    /**
     * The cursor already points past lastReturned, so the walk goes on after removal; a second
     * remove() without next() throws.
     */
    override fun remove() {
        if (lastReturned == null) throw IllegalStateException()
        lastReturned!!.unlink()
        lastReturned = null
    }

    public fun reset() {
        current = collection.tail.next
        lastReturned = null
    }
}
