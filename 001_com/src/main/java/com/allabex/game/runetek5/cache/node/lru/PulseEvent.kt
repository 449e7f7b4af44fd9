package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.cache.node.CacheableNodeQueue
import com.allabex.game.runetek5.client.periodic.PulseEventHandler
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.utils.Utils

/**
 * A pending interface or client state change, keyed by type shl 32 | id. The secondary key
 * (indexReference) holds the time a delayed event falls due in its low 63 bits, and its sign bit
 * marks an event that has a value to apply.
 */
class PulseEvent(@JvmField val type: Int, @JvmField val id: Int) : CacheableNode() {
    @JvmField
    var primary: Int = 0

    @JvmField
    var secondary: Int = 0

    @JvmField
    var tertiary: Int = 0

    @JvmField
    var string: String? = null

    init {
        // The id is masked so a negative id cannot sign-extend into the type bits. For example,
        // type 3 with id -1 gives 0x00000003FFFFFFFF.
        key = (id.toLong() and 0xffffffffL) or (type.toLong() shl 32)
    }

    /** The time the event falls due. */
    fun executeAfter(): Long = indexReference and Long.MAX_VALUE

    /** Queues (or re-queues) the event to fall due 500 ms from now. */
    fun queueLowPriority() {
        // This keeps the sign bit (the value flag) and replaces only the due time. Calling it
        // again pushes the deadline back 500 ms.
        indexReference = (indexReference and Long.MIN_VALUE) or (Utils.currentTimeMillis() + 500L)
        PulseEventHandler.LOW_PRIORITY.insert(this)
    }

    /** Marks the event as carrying a value and queues it for the next poll. */
    fun queueHighPriority() {
        indexReference = indexReference or Long.MIN_VALUE
        // The event goes on the high-priority queue only when no due time has been set. An event
        // that already carries a due time is not inserted here.
        if (executeAfter() == 0L) {
            PulseEventHandler.HIGH_PRIORITY.insert(this)
        }
    }

    companion object {
        /** Events by key, so a second change to the same thing reuses the queued event. */
        @JvmField
        val eventsByKey: CacheableNodeQueue = CacheableNodeQueue(64)

        @JvmStatic
        fun delayedMinimapFlagUpdate() {
            PulseEventQueue.delayedClearMinimapFlagUpdate()
        }
    }
}
