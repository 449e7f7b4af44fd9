package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable

/**
 * Walks the nodes of an [IterableHashTable] (the open sub-interfaces) on a copy taken by [first],
 * apart from the table's own cursor, so a walk survives lookups and nested walks of the same table
 * and the closing of the node just returned.
 */
internal class HashTableWalk(private val table: IterableHashTable) {
    /**
     * Empty until first is called, so calling next before first returns null.
     */
    private var nodes: Iterator<Node<*>> = emptyList<Node<*>>().iterator()

    fun first(): Node<*>? {
        // Every call to first starts a fresh iterator and drops the walk in progress.
        nodes = table.iterator()
        return next()
    }

    fun next(): Node<*>? = if (nodes.hasNext()) nodes.next() else null
}
