/*
 * Holds MiniMenuEntry rows in a queue kept in priority order, tracking how many it holds; the head
 * row supplies clickType. addEntry and removeEntry report whether the head changed, and the last
 * removal detaches this group and stores it in MiniMenu's cache.
 */
package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.lru.CacheableNode

class ColoredMiniMenuEntry(@JvmField val tagStart: String?) : CacheableNode() {
    @JvmField
    val nodeQueue = Queue<CacheableNode>()
    @JvmField
    var queueSize = 0

    /**
     * Minus one when the sentinel links to itself, meaning the queue is empty.
     */
    val clickType: Int
        get() = if (nodeQueue.current.nextCache != nodeQueue.current) {
            (nodeQueue.current.nextCache as MiniMenuEntry).clickType
        } else {
            -1
        }

    fun getAction(): Int = clickType

    fun removeEntry(entry: MiniMenuEntry): Boolean {
        val initialType = clickType
        entry.unlinkSub()
        queueSize--
        if (queueSize == 0) {
            unlink()
            unlinkSub()
            MiniMenu.coloredEntryCount--
            MiniMenu.coloredEntryCache.put(this, entry.bitpacked)
            return false
        }
        // True only when removing this row changed the head's click type.
        return initialType != clickType
    }

    fun addEntry(baseEntry: MiniMenuEntry): Boolean {
        var isFirst = true
        baseEntry.unlinkSub()
        var subEntry = nodeQueue.next as MiniMenuEntry?
        while (subEntry != null) {
            // Inserts ahead of the first row it outranks; isFirst stays true only when that is the
            // head.
            if (MiniMenu.hasHigherPriority(baseEntry.clickType, subEntry.clickType)) {
                push(baseEntry, subEntry)
                queueSize++
                return isFirst
            }

            isFirst = false
            subEntry = nodeQueue.getDirectNext() as MiniMenuEntry?
        }
        nodeQueue.insert(baseEntry)
        queueSize++
        return isFirst
    }

    companion object {
        @JvmStatic
        fun push(nodeA: CacheableNode, nodeB: CacheableNode) {
            // Splices nodeA between nodeB.current and nodeB, unlinking it first if it is already
            // linked.
            if (nodeA.current != null) {
                nodeA.unlinkSub()
            }
            nodeA.current = nodeB.current
            nodeA.nextCache = nodeB
            nodeA.current!!.nextCache = nodeA
            nodeA.nextCache!!.current = nodeA
        }
    }
}
