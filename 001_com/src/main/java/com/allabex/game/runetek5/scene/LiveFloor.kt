package com.allabex.game.runetek5.scene

/**
 * Fixed-size ring of recently measured build capacities, each stamped with the time it was offered.
 *
 * [floor] returns the smallest capacity offered within [maxAgeNs], never above the newest one.
 *
 * Thread-safe; all access is synchronized.
 */
class LiveFloor(private val capacity: Int = 4, private val maxAgeNs: Long = 30_000_000_000L) {

    /**
     * Parallel arrays; slot i of bytes and at belong to the same offer.
     */
    private val bytes = LongArray(capacity)
    private val at = LongArray(capacity)
    private var head = 0
    private var count = 0

    /** Record a finished build's measured capacity at [nowNs]. Non-positive values are ignored. */
    @Synchronized
    fun offer(value: Long, nowNs: Long) {
        if (value <= 0) return
        bytes[head] = value
        at[head] = nowNs
        head = (head + 1) % capacity
        if (count < capacity) count++
    }

    /**
     * Lowest of the newest capacity and those offered within the window, or -1 if nothing has been offered.
     */
    @Synchronized
    fun floor(nowNs: Long): Long {
        if (count == 0) return -1L
        // The newest entry always takes part, even when older than maxAgeNs, so the result is
        // never above it.
        var min = bytes[(head - 1 + capacity) % capacity] // start from the newest entry
        for (i in 0 until count) {
            // Only slots below count are scanned; once the ring wraps that covers every slot.
            if (nowNs - at[i] <= maxAgeNs && bytes[i] < min) min = bytes[i]
        }
        return min
    }

    /** Most recently offered capacity, or -1 if none. */
    @Synchronized
    fun newest(): Long = if (count == 0) -1L else bytes[(head - 1 + capacity) % capacity]

    @Synchronized
    fun size(): Int = count

    @Synchronized
    fun clear() {
        // Stale slot data stays in place but is unreachable, because count bounds every read.
        head = 0
        count = 0
    }
}
