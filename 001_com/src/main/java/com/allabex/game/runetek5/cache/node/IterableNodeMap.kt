package com.allabex.game.runetek5.cache.node

/**
 * Hash table of nodes keyed by long, with a power-of-two bucket count; each bucket is a circular
 * list around a sentinel. first()/next() walk every node, get()/nextInBucket() walk the nodes
 * filed under one key.
 */
public class IterableNodeMap<T : Node<*>>(size: Int) : Iterable<T> {
    @JvmField
    public val bucketCount: Int = size

    @JvmField
    public val buckets: Array<Node<Any>> = Array(size) {
        val sentinel = Node<Any>()
        sentinel.next = sentinel
        sentinel.previous = sentinel
        sentinel
    }

    private var searchKey: Long = 0L
    private var bucketCursor: Node<*>? = null
    private var iterBucket: Int = 0
    private var iterCursor: Node<*>? = null

    /**
     * Masking needs a power-of-two bucket count. With 8 buckets, key 13 goes to bucket 5, and
     * negative keys stay in range too.
     */
    private fun bucketOf(key: Long): Node<Any> = buckets[(key and (bucketCount - 1).toLong()).toInt()]

    @Suppress("UNCHECKED_CAST")
    public operator fun get(key: Long): T? {
        // The key and the position after the match are kept for nextInBucket. Any later get()
        // restarts the search.
        searchKey = key
        val sentinel = bucketOf(key)
        var node = sentinel.next
        while (node !== sentinel) {
            if (node!!.key == key) {
                // put never replaces, so several nodes can share a key; nextInBucket finds the
                // rest.
                bucketCursor = node.next
                return node as T
            }
            node = node.next
        }
        bucketCursor = null
        return null
    }

    /**
     * The int key is sign-extended, so -1 and -1L find the same nodes.
     */
    public operator fun get(key: Int): T? = get(key.toLong())

    /** Continues the get() lookup: the next node filed under the same key, or null. */
    @Suppress("UNCHECKED_CAST")
    public fun nextInBucket(): T? {
        var node = bucketCursor ?: return null
        val sentinel = bucketOf(searchKey)
        while (node !== sentinel) {
            if (node.key == searchKey) {
                bucketCursor = node.next
                return node as T
            }
            node = node.next!!
        }
        bucketCursor = null
        return null
    }

    /** Files the node under the key at the end of its bucket, unlinking it from any list first. */
    public fun put(node: T, key: Long) {
        // A node still in another list or bucket is unlinked first, so it is never in two at once.
        if (node.previous != null) {
            node.unlink()
        }
        val sentinel = bucketOf(key)
        node.previous = sentinel.previous
        node.next = sentinel
        node.previous!!.next = node
        node.next!!.previous = node
        node.key = key
    }

    public fun put(node: T, key: Int) {
        put(node, key.toLong())
    }

    public fun remove(key: Long): T? {
        // Only the first node filed under the key is removed.
        val node = get(key)
        node?.unlink()
        return node
    }

    /** Starts a walk over every node, bucket by bucket; next() continues it. */
    public fun first(): T? {
        iterBucket = 0
        iterCursor = null
        return next()
    }

    @Suppress("UNCHECKED_CAST")
    public operator fun next(): T? {
        // Same walk as HashTableIterator. A cursor back at the previous bucket's sentinel means
        // that bucket is done.
        if (iterBucket > 0 && iterCursor != null && iterCursor !== buckets[iterBucket - 1]) {
            val node = iterCursor!!
            iterCursor = node.next
            return node as T
        }
        while (iterBucket < bucketCount) {
            val sentinel = buckets[iterBucket++]
            val node = sentinel.next
            if (node !== sentinel) {
                iterCursor = node!!.next
                return node as T
            }
        }
        iterCursor = null
        return null
    }

    /**
     * Counts by walking every bucket, so it costs the bucket count plus the node count on each
     * call.
     */
    public fun size(): Int {
        var count = 0
        for (sentinel in buckets) {
            var node = sentinel.next
            while (node !== sentinel) {
                count++
                node = node!!.next
            }
        }
        return count
    }

    public fun isEmpty(): Boolean = size() == 0

    public fun clear() {
        for (sentinel in buckets) {
            // Each node is unlinked and left free to be filed again elsewhere.
            while (sentinel.next !== sentinel) {
                sentinel.next!!.unlink()
            }
        }
        bucketCursor = null
        iterCursor = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun iterator(): Iterator<T> {
        // Works over a snapshot, so it leaves the first()/next() cursors alone, and unlinking
        // during the loop is harmless.
        val nodes = ArrayList<T>()
        for (sentinel in buckets) {
            var node = sentinel.next
            while (node !== sentinel) {
                nodes.add(node as T)
                node = node.next
            }
        }
        return nodes.iterator()
    }
}
