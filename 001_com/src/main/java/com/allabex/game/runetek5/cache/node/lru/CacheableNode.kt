/*
 * Adds a second doubly linked ring to Node: current is the previous link, nextCache the next, and
 * indexReference holds a Long stamp.
 */
package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.cache.node.Node

open class CacheableNode : Node<CacheableNode>() {
    @JvmField
    var indexReference: Long = 0
    @JvmField
    var nextCache: CacheableNode? = null
    @JvmField
    var current: CacheableNode? = null

    fun unlinkSub() {
        if (current != null) {
            current!!.nextCache = nextCache
            nextCache!!.current = current
            nextCache = null
            current = null
        }
    }

    fun unlinkSecondary() {
        unlinkSub()
    }

    companion object {
        @JvmStatic
        fun rebuild(currentNode: CacheableNode, nextNode: CacheableNode) {
            if (currentNode.current != null) {
                currentNode.unlinkSub()
            }
            currentNode.current = nextNode
            currentNode.nextCache = nextNode.nextCache
            currentNode.current!!.nextCache = currentNode
            currentNode.nextCache!!.current = currentNode
        }
    }
}
