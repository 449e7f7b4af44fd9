package com.allabex.game.runetek5.cache.node

/** A hash table of nodes keyed by long: the iterable node map under its other name. */
typealias HashTable = IterableNodeMap<Node<*>>
