/*
 * Follows the same fixed-step scheme as the QueryPerformanceCounter manager, reading
 * System.nanoTime. create() builds it when that manager's constructor throws. The base loopcycle
 * reads idleDurationMs, sleeps, then calls loopsInCycle. The getter adds the latest execution
 * delta to currentCycleAt, and loopsInCycle steps nextCycleAt against it.
 */
package com.allabex.game.runetek5.client.cycle

class SystemCycleManager : AbstractCycleManager() {
    @JvmField
    var lastNanotime = 0L
    @JvmField
    var currentCycleAt = System.nanoTime()
    /**
     * This is read by a separate nanoTime call, so it starts at or just after currentCycleAt.
     */
    @JvmField
    var nextCycleAt = System.nanoTime()
    @JvmField
    var cachePos = 0
    @JvmField
    var entryCount = 1
    @JvmField
    val timeCache = LongArray(10)

    override val currentCycle: Long
        get() = currentCycleAt

    /**
     * Same scheme as BelrebexCycleManager but on System.nanoTime, with no zero check at
     * construction.
     */
    override val idleDurationMs: Long
        get() {
            currentCycleAt += averageExecutionTime()
            return if (nextCycleAt > currentCycleAt) (nextCycleAt - currentCycleAt) / 1000000L else 0L
        }

    /**
     * If ahead, currentCycleAt jumps to nextCycleAt and one loop is returned. If behind,
     * nextCycleAt steps by preferedDuration up to 10 times: 50 ms behind with 20 ms steps returns
     * 3.
     */
    override fun loopsInCycle(preferedDuration: Long): Int {
        if (nextCycleAt > currentCycleAt) {
            lastNanotime += (nextCycleAt - currentCycleAt)
            currentCycleAt += (nextCycleAt - currentCycleAt)
            nextCycleAt += preferedDuration
            return 1
        } else {
            var loops = 0
            do {
                loops++
                nextCycleAt += preferedDuration
            } while (loops < 10 && nextCycleAt < currentCycleAt)
            // After 10 steps, a schedule still behind is pulled up to currentCycleAt.
            if (nextCycleAt < currentCycleAt) nextCycleAt = currentCycleAt
            return loops
        }
    }

    override fun reset() {
        // The next delta then equals the raw clock value, which the 5 s filter drops whenever that
        // value exceeds 5 s.
        lastNanotime = 0L
        if (nextCycleAt > currentCycleAt) {
            currentCycleAt += (nextCycleAt - currentCycleAt)
        }
    }

    fun averageExecutionTime(): Long {
        val currentNanotime = System.nanoTime()
        val timedelta = currentNanotime - lastNanotime
        lastNanotime = currentNanotime
        // Deltas outside ±5 s are not stored, so the last stored slot is returned, which is zero
        // before any store.
        if (timedelta > -5000000000L && timedelta < 5000000000L) {
            timeCache[cachePos] = timedelta
            cachePos = (cachePos + 1) % 10
            if (entryCount < 1) entryCount++
        }
        var total = 0L
        // entryCount stays 1, so this returns the most recently stored delta.
        for (index in 1..entryCount) total += timeCache[(cachePos - index + 10) % 10]
        return total / entryCount
    }
}
