package com.allabex.game.runetek5.core.datastruct.key

import com.allabex.game.runetek5.cache.node.Node

/**
 * A hash table of [Node]s by their [Node.key], chained in [bucketCount] buckets (a power of two)
 * of sentinel-linked lists. A node sits in at most one table: putting it takes it out of the one
 * it was in. [first]/[next] walk every node; [get] then [nextWithKey] walk the nodes of one key.
 */
public class IterableHashTable(private val bucketCount: Int) : Iterable<Node<*>> {

    /**
     * Each bucket head is its own sentinel and links to itself while the bucket is empty.
     */
    private val buckets: Array<Node<Any>> = Array(bucketCount) { Node<Any>().also { it.next = it; it.previous = it } }

    private var searchKey: Long = 0L
    private var searchCursor: Node<*>? = null

    private var iterBucket: Int = 0
    private var iterCursor: Node<*>? = null

    /**
     * The key is masked with bucketCount - 1: with 16 buckets, key 37 goes to bucket 5. A negative
     * key such as -1 goes to bucket 15, which is still in range.
     */
    private fun bucketOf(key: Long): Node<Any> = buckets[(key and (bucketCount - 1).toLong()).toInt()]

    /** Puts [node] under [key]. */
    public fun put(node: Node<*>, key: Long) {
        if (node.previous != null) {
            node.unlink()
        }
        // New nodes go to the back of their bucket, so a key with several nodes is found in the
        // order they were put.
        val head = bucketOf(key)
        node.previous = head.previous
        node.next = head
        node.previous!!.next = node
        node.next!!.previous = node
        node.key = key
    }

    public fun put(node: Node<*>, key: Int) {
        put(node, key.toLong())
    }

    /**
     * Same as put(node, key), with the arguments the other way round.
     */
    public fun put(key: Long, node: Node<*>) {
        put(node, key)
    }

    public fun put(key: Int, node: Node<*>) {
        put(node, key.toLong())
    }

    /** The first node under [key], or null; [nextWithKey] then gives the others. */
    public operator fun get(key: Long): Node<*>? {
        searchKey = key
        val head = bucketOf(key)
        searchCursor = head.next
        // The cursor is moved past a match before it is returned, so nextWithKey resumes after it.
        while (searchCursor !== head) {
            val node = searchCursor!!
            searchCursor = node.next
            if (node.key == key) {
                return node
            }
        }
        // After a miss, nextWithKey returns null.
        searchCursor = null
        return null
    }

    public operator fun get(key: Int): Node<*>? = get(key.toLong())

    /** The next node under the key of the last [get], or null. */
    public fun nextWithKey(): Node<*>? {
        val cursor = searchCursor ?: return null
        // Uses the key of the last get, so a get of another key in between starts a new search.
        val head = bucketOf(searchKey)
        var node: Node<*>? = cursor
        while (node !== head && node != null) {
            val current: Node<*> = node
            node = current.next
            if (current.key == searchKey) {
                searchCursor = node
                return current
            }
        }
        searchCursor = null
        return null
    }

    /** The first node of the table, starting a walk over all of them; null when empty. */
    public fun first(): Node<*>? {
        iterBucket = 0
        // The table walk keeps its own state, apart from the key search, so get() during a walk
        // does not disturb it.
        iterCursor = buckets[0].next
        return next()
    }

    /** The next node of the walk [first] started, or null at the end. */
    public fun next(): Node<*>? {
        while (true) {
            if (iterBucket >= bucketCount) {
                return null
            }
            val head = buckets[iterBucket]
            val node = iterCursor
            // A null cursor or the bucket head ends this bucket, and the walk moves to the next
            // one.
            if (node == null || node === head) {
                iterBucket++
                if (iterBucket < bucketCount) {
                    iterCursor = buckets[iterBucket].next
                }
                continue
            }
            iterCursor = node.next
            return node
        }
    }

    public fun size(): Int {
        var count = 0
        for (head in buckets) {
            var node = head.next
            while (node !== head && node != null) {
                count++
                node = node.next
            }
        }
        return count
    }

    /** Takes every node out. */
    public fun clear() {
        for (head in buckets) {
            while (true) {
                val node = head.next
                if (node === head || node == null) {
                    break
                }
                node.unlink()
            }
        }
        // Both cursors are dropped so neither walk can return a node taken out here.
        searchCursor = null
        iterCursor = null
    }

    /** Every node, in bucket order, into [array] (which must be big enough); returns it. */
    public fun toArray(array: Array<Node<*>?>): Array<Node<*>?> {
        // The array must have at least size() slots, or the write throws
        // ArrayIndexOutOfBoundsException. Slots after the last node are left untouched.
        var index = 0
        for (head in buckets) {
            var node = head.next
            while (node !== head && node != null) {
                array[index++] = node
                node = node.next
            }
        }
        return array
    }

    override fun iterator(): Iterator<Node<*>> {
        // The nodes are copied into a list first, so later puts or removals do not change a walk
        // already started.
        val nodes = ArrayList<Node<*>>()
        for (head in buckets) {
            var node = head.next
            while (node !== head && node != null) {
                nodes.add(node)
                node = node.next
            }
        }
        return nodes.iterator()
    }
}
