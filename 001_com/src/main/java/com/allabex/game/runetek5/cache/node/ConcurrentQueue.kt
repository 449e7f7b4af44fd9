/*
 * Priority queue kept as a binary min-heap in queuedObjectNodes. It is ordered by
 * queuedObjectComparator, or by the elements' own Comparable order when that is null. Each element
 * is wrapped in a QueuedObjectNode that records its slot, and referenceMap maps each element to
 * its node, so contains and remove find an element without scanning. offer appends and sifts up
 * with shiftBackwards. poll and remove fill the emptied slot with the last node and sift it. Every
 * change increments accessingThreadId so that an open ConcurrentQueueIterator can detect it.
 */
package com.allabex.game.runetek5.cache.node

import java.util.AbstractQueue
import java.util.Arrays
import java.util.Comparator

class ConcurrentQueue(capacity: Int) : AbstractQueue<Any>() {
    var queuedObjectNodes = arrayOfNulls<QueuedObjectNode>(capacity)
    val queuedObjectComparator: Comparator<Any>? = null
    /**
     * Number of elements, which is also the next free slot.
     */
    var currentPosition = 0
    /**
     * A change counter, not a thread id. offer, poll and any successful remove increment it.
     */
    var accessingThreadId = 0
    val referenceMap: MutableMap<Any, QueuedObjectNode> = HashMap()
    /**
     * Grows to twice the size plus one, so 0 becomes 1 and 10 becomes 21. Existing nodes keep
     * their slots.
     */
    fun expand() {
        val newSize = (queuedObjectNodes.size shl 1) + 1
        queuedObjectNodes = queuedObjectNodes.copyOf(newSize)
    }

    /**
     * Sift-up. The parent of slot s is (s - 1) / 2, so slot 5 is compared with slot 2, and slot 2
     * with slot 0. Each larger parent moves down a level and has its slot field updated. The held
     * node is written once, at the slot where the climb stops.
     */
    fun shiftBackwards(slot: Int) {
        var slot = slot
        val queuedObjectNode = queuedObjectNodes[slot]!!
        var isSorted: Boolean
        do {
            if (slot <= 0) {
                break
            }
            val backward = (slot - 1).ushr(1)
            val queuedObjectNode1 = queuedObjectNodes[backward]!!
            isSorted = if (queuedObjectComparator != null) {
                queuedObjectComparator.compare(queuedObjectNode.`object`, queuedObjectNode1.`object`) < 0
            } else {
                (queuedObjectNode.`object` as Comparable<Any>) < queuedObjectNode1.`object`
            }
            if (isSorted) {
                queuedObjectNodes[slot] = queuedObjectNode1
                queuedObjectNodes[slot]!!.slot = slot
                slot = backward
                continue
            }
            break
        } while (true)
        queuedObjectNodes[slot] = queuedObjectNode
        queuedObjectNodes[slot]!!.slot = slot
    }

    fun shiftForward(slot: Int) {
        var slot = slot
        var queuedObjectNode: QueuedObjectNode?
        val queuedObjectNode1 = queuedObjectNodes[slot]!!
        // Only slots below half the count have a left child; with 5 elements, that is slots 0 and
        // 1.
        val j = currentPosition.ushr(1)
        while (slot < j) {
            var forward = (slot shl 1) + 1
            queuedObjectNode = queuedObjectNodes[forward]!!
            val forward2 = (slot shl 1) + 2
            val queuedObjectNode2 = queuedObjectNodes[forward2]
            if (queuedObjectComparator != null) {
                // The right child is considered only when it exists, and forward becomes the
                // smaller of the two children.
                if (forward2 < currentPosition) {
                    if (queuedObjectComparator.compare(queuedObjectNode.`object`, queuedObjectNode2!!.`object`) > 0) {
                        forward = forward2
                    }
                }
            } else if (forward2 < currentPosition) {
                if (queuedObjectNode.`object` as Comparable<Any> > queuedObjectNode2!!.`object`) {
                    forward = forward2
                }
            }
            // In both branches the held node moves down only while it is larger than the chosen
            // child, which keeps the heap order.
            if (queuedObjectComparator != null) {
                val voByNode = queuedObjectNodes[forward]!!
                if (queuedObjectComparator.compare(queuedObjectNode1.`object`, voByNode.`object`) > 0) {
                    queuedObjectNodes[slot] = queuedObjectNodes[forward]
                    queuedObjectNodes[slot]!!.slot = slot
                    slot = forward
                    continue
                }
                break
            } else {
                val voByNode = queuedObjectNodes[forward]!!
                if (queuedObjectNode1.`object` as Comparable<Any> > voByNode.`object`) {
                    queuedObjectNodes[slot] = queuedObjectNodes[forward]
                    queuedObjectNodes[slot]!!.slot = slot
                    slot = forward
                } else {
                    break
                }
            }
        }
        queuedObjectNodes[slot] = queuedObjectNode1
        queuedObjectNodes[slot]!!.slot = slot
    }

    override fun peek(): Any? {
        return if (currentPosition == 0) {
            null
        } else queuedObjectNodes[0]?.`object`
    }

    /**
     * Returns false for null, or for an element that is not in the queue.
     */
    override fun remove(element: Any?): Boolean {
        if (element == null) {
            return false
        }
        val node = referenceMap.remove(element) ?: return false
        accessingThreadId++
        --currentPosition
        if (node.slot == currentPosition) {
            queuedObjectNodes[currentPosition] = null
        } else {
            val nodeAtCurrentPosition = queuedObjectNodes[currentPosition]!!
            queuedObjectNodes[currentPosition] = null
            queuedObjectNodes[node.slot] = nodeAtCurrentPosition
            queuedObjectNodes[node.slot]!!.slot = node.slot
            // The last node moved into the hole may belong lower or higher. If shiftForward leaves
            // it in place, it is sifted up instead.
            shiftForward(node.slot)
            if (nodeAtCurrentPosition === queuedObjectNodes[node.slot]) {
                shiftBackwards(node.slot)
            }
        }
        return true
    }

    override fun contains(element: Any?): Boolean {
        return if (element == null) {
            false
        } else referenceMap.containsKey(element)
    }

    override fun toArray(): Array<Any?> {
        // super.toArray walks the iterator in heap order, so the copy is sorted before it is
        // returned.
        val objects = super.toArray()
        if (queuedObjectComparator != null) {
            Arrays.sort(objects, queuedObjectComparator)
        } else {
            Arrays.sort(objects)
        }
        return objects
    }

    override val size: Int
        get() = currentPosition

    override fun iterator(): MutableIterator<Any> {
        return ConcurrentQueueIterator(this)
    }

    override fun offer(element: Any?): Boolean {
        if (element == null) {
            return false
        }
        // Duplicates are refused with an exception, because referenceMap can hold only one node
        // per element.
        if (referenceMap.containsKey(element)) {
            throw IllegalArgumentException("")
        }
        accessingThreadId++
        val position = currentPosition
        if (position >= queuedObjectNodes.size) {
            expand()
        }
        currentPosition++
        if (position == 0) {
            queuedObjectNodes[0] = QueuedObjectNode(element, 0)
            referenceMap[element] = queuedObjectNodes[0]!!
        } else {
            queuedObjectNodes[position] = QueuedObjectNode(element, position)
            referenceMap[element] = queuedObjectNodes[position]!!
            shiftBackwards(position)
        }
        return true
    }

    override fun poll(): Any? {
        if (currentPosition == 0) {
            return null
        }
        accessingThreadId++
        val o = queuedObjectNodes[0]!!
        val ret = o.`object`
        referenceMap.remove(ret)
        // If the root was the only element, its slot is simply cleared. Otherwise the last node
        // moves to the root and is sifted down.
        if (--currentPosition == 0) {
            queuedObjectNodes[currentPosition] = null
            return ret
        }
        queuedObjectNodes[0] = queuedObjectNodes[currentPosition]
        queuedObjectNodes[0]!!.slot = 0
        queuedObjectNodes[currentPosition] = null
        shiftForward(0)
        return ret
    }
}
