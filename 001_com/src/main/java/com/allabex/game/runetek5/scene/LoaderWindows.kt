package com.allabex.game.runetek5.scene

/**
 * Ring of recent decode windows, used to tell whether a cycle falls inside one.
 *
 * Nested begins coalesce into one logical window, which stays [OPEN] until the matching end.
 *
 * Thread-safe: all access is synchronized.
 */
class LoaderWindows(private val capacity: Int = 8) {
    private val begins = LongArray(capacity)
    private val ends = LongArray(capacity) // OPEN until the window is closed
    private var head = 0
    private var count = 0
    /**
     * Only the outermost begin and end touch the ring; inner calls just adjust depth.
     */
    private var depth = 0 // nesting depth of open windows

    /** Open a decode window at [cycles]. Nested opens coalesce to one logical open window. */
    @Synchronized
    fun begin(cycles: Long) {
        depth++
        if (depth > 1) return
        begins[head] = cycles
        ends[head] = OPEN
        head = (head + 1) % capacity
        if (count < capacity) count++
    }

    /** Close the shared logical decode window at [cycles]. */
    @Synchronized
    fun end(cycles: Long) {
        // An unmatched end is ignored, so depth never goes negative.
        if (depth == 0) return
        depth--
        if (depth > 0) return
        // The outermost window is always the newest slot, since nested begins allocate none.
        ends[(head - 1 + capacity) % capacity] = cycles
    }

    @Synchronized
    fun open(): Boolean = depth > 0

    /** True if [cycle] falls inside any retained decode window (open windows match). */
    @Synchronized
    fun overlaps(cycle: Long): Boolean {
        for (i in 0 until count) {
            // Begin is exclusive and end is inclusive plus one cycle.
            if (cycle > begins[i] && cycle <= ends[i] + 1) return true // also matches the cycle right after the close
        }
        return false
    }

    @Synchronized
    fun clear() { head = 0; count = 0; depth = 0 }

    private companion object {
        const val OPEN = java.lang.Long.MAX_VALUE - 1 // one below MAX so that OPEN + 1 cannot overflow
    }
}
