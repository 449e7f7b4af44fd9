/*
 * Walks a ConcurrentQueue's array in slot order, which is heap order rather than sorted order. It
 * fails fast when the queue's change counter differs from the value captured at construction.
 */
package com.allabex.game.runetek5.cache.node

import java.util.ConcurrentModificationException
import java.util.NoSuchElementException

class ConcurrentQueueIterator(@JvmField val concurrentQueue: ConcurrentQueue) : MutableIterator<Any> {
    @JvmField
    val accessingThreadId: Int = concurrentQueue.accessingThreadId
    @JvmField
    var currentPosition = 0

    override fun hasNext(): Boolean {
        // Compares against the live count and does not check the change counter; only next does.
        return currentPosition < concurrentQueue.currentPosition
    }

    override fun remove() {
        // Removing through the iterator is not supported.
        throw UnsupportedOperationException()
    }

    override fun next(): Any {
        if (concurrentQueue.accessingThreadId != accessingThreadId) {
            throw ConcurrentModificationException()
        }
        return if (currentPosition < concurrentQueue.currentPosition) {
            val nodeObject = concurrentQueue.queuedObjectNodes[currentPosition]!!.`object`
            currentPosition++
            nodeObject
        } else {
            throw NoSuchElementException();
        }
    }

}
