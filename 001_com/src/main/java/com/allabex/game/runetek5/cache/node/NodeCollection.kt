package com.allabex.game.runetek5.cache.node

/**
 * Circular doubly linked list whose sentinel `tail` links to itself when empty; tail.next is the
 * head and tail.previous the last node.
 */
public class NodeCollection public constructor() {
    @JvmField
    public val tail: Node<Any> = Node()

    @JvmField
    public var current: Node<*>? = null

    /**
     * Self-linking the sentinel means no node link is ever null while a node is inside the list.
     */
    init {
        tail.next = tail
        tail.previous = tail
    }

    public fun addFirst(node: Node<*>) {
        // A node with a non-null previous is assumed to sit in some list, so it is unlinked first
        // to avoid corrupting that list.
        if (node.previous != null) {
            node.unlink()
        }
        // Inserts just before the sentinel, so despite the name the node goes to the end of the
        // list.
        node.previous = tail.previous!!
        node.next = tail
        node.previous!!.next = node
        node.next!!.previous = node
    }

    public fun popHead(): Node<*>? {
        val current = tail.next
        if (current === tail) return null
        current!!.unlink()
        return current
    }

    // Cuts the run from `from` up to the tail out of this collection and appends it to `destination`.
    public fun spliceInto(destination: NodeCollection, from: Node<*>?) {
        val last = tail.previous
        // Closes this list at `from`; if `from` is the tail itself this leaves the list unchanged
        // and nothing moves.
        tail.previous = from!!.previous
        from.previous!!.next = tail

        if (from !== tail) {
            // Links `from` after the destination's last node, and `last` becomes the destination's
            // new last node.
            from.previous = destination.tail.previous!!
            from.previous!!.next = from
            last!!.next = destination.tail
            destination.tail.previous = last
        }
    }

    public fun transferAllTo(destination: NodeCollection) {
        if (tail.next !== tail) spliceInto(destination, tail.next)
    }

    public operator fun iterator(): MutableIterator<Node<*>?> = NodeIterator(this)

    /**
     * Starts a forward walk from the head node; `current` then feeds next().
     */
    public fun first(): Node<*>? = getFirstNode()

    /** The head node, starting a forward walk as first(). */
    @get:JvmName("firstNode")
    public val first: Node<*>?
        get() = getFirstNode()

    /**
     * Starts a backward walk from the last node; `current` then feeds previous().
     */
    public fun last(): Node<*>? = getLast()

    public fun previous(): Node<*>? = getNext()

    /** Continues a forward walk, as next(). */
    @get:JvmName("nextNode")
    public val next: Node<*>?
        get() = next()

    public fun getLast(): Node<*>? {
        val node = tail.previous
        return if (node === tail) {
            current = null
            null
        } else {
            current = node!!.previous
            node
        }
    }

    /**
     * Walks forward from `current`; call getFirstNode() first or `current` may be null and this
     * throws.
     */
    public operator fun next(): Node<*>? {
        val node = current
        return if (node === tail) {
            current = null
            null
        } else {
            current = node!!.next
            node
        }
    }

    public fun getNext(): Node<*>? {
        val node = current
        return if (node === tail) {
            current = null
            null
        } else {
            current = node!!.previous
            node
        }
    }

    public fun size(): Int {
        var count = 0
        var node = tail.next
        while (node !== tail) {
            count++
            node = node!!.next
        }
        return count
    }

    public fun add(element: Node<*>): Boolean {
        addFirst(element)
        return true
    }

    public fun toNodeArray(): Array<Node<*>?> {
        val nodes = arrayOfNulls<Node<*>>(size())
        var i = 0
        var node = tail.next
        while (node !== tail) {
            nodes[i++] = node
            node = node!!.next
        }
        return nodes
    }

    public fun clear() {
        remove_all()
    }

    /**
     * hasNext() is true when empty, so this returns true for an empty collection.
     */
    public fun isEmpty(): Boolean = hasNext()

    public operator fun contains(element: Node<*>): Boolean = throw RuntimeException()

    public fun toArray(): Array<out Any?> = toNodeArray()

    /**
     * The array must hold at least size() slots and accept Node values, otherwise this throws.
     */
    public fun <T> toArray(array: Array<T>): Array<T> {
        var i = 0
        var node = tail.next
        while (node !== tail) {
            (array as Array<Node<*>?>)[i++] = node
            node = node!!.next
        }
        return array
    }

    public fun containsAll(elements: Collection<Node<*>>): Boolean = throw RuntimeException()

    public fun addAll(elements: Collection<Node<*>>): Boolean = throw RuntimeException()

    public fun removeAll(elements: Collection<Node<*>>): Boolean = throw RuntimeException()

    public fun retainAll(elements: Collection<Node<*>>): Boolean = throw RuntimeException()

    override fun equals(other: Any?): Boolean = super.equals(other)

    override fun hashCode(): Int = super.hashCode()

    public fun getFirstNode(): Node<*>? {
        val node = tail.next
        return if (node === tail) {
            current = null
            null
        } else {
            current = node!!.next
            node
        }
    }

    // True when the collection holds no nodes.
    public fun hasNext(): Boolean = tail.next === tail

    public fun getFirst(): Node<*>? = getFirstNode()

    /**
     * Inserts right after the sentinel, making the node the head despite the name.
     */
    public fun addLast(node: Node<*>) {
        if (node.previous != null) {
            node.unlink()
        }
        node.previous = tail
        node.next = tail.next!!
        node.previous!!.next = node
        node.next!!.previous = node
    }

    /**
     * Each unlink detaches the current head, so the loop ends once tail.next is the sentinel
     * again.
     */
    public fun remove_all() {
        while (tail.next !== tail) {
            val node = tail.next
            node!!.unlink()
        }
    }

    public fun remove(element: Node<*>): Boolean = throw RuntimeException()
}
