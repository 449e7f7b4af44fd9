package com.allabex.game.runetek5.cache.node

/**
 * Walks every node of a hash table bucket by bucket, independently of the table's own cursor, so
 * a walk can run while other code does lookups. Unlinking the node just returned is safe.
 */
public class HashTableIterator(@JvmField public val table: IterableNodeMap<*>) {
    private var bucket: Int = 0
    private var cursor: Node<*>? = null

    public fun first(): Node<*>? {
        bucket = 0
        cursor = null
        return next()
    }

    public operator fun next(): Node<*>? {
        val buckets = table.buckets
        // bucket has already moved past the current bucket. A cursor back at that bucket's
        // sentinel means the bucket is finished.
        if (bucket > 0 && cursor != null && cursor !== buckets[bucket - 1]) {
            val node = cursor!!
            cursor = node.next
            return node
        }
        while (bucket < buckets.size) {
            val sentinel = buckets[bucket++]
            val node = sentinel.next
            if (node !== sentinel) {
                // The cursor moves on before the node is returned, so the caller may unlink that
                // node.
                cursor = node!!.next
                return node
            }
        }
        cursor = null
        return null
    }
}
