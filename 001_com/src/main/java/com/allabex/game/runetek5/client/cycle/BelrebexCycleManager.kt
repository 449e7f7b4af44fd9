/*
 * Paces a fixed-step loop on QueryPerformanceCounter.nanoTime. The base loopcycle reads
 * idleDurationMs first, sleeps that long, then calls loopsInCycle, and the two depend on that
 * order: the getter moves currentCycleAt forward by the measured execution delta, and loopsInCycle
 * compares it with nextCycleAt. The constructor throws when the counter reads zero, and create()
 * catches that and builds a SystemCycleManager instead.
 */
package com.allabex.game.runetek5.client.cycle

import belrebex.nanotime.QueryPerformanceCounter

class BelrebexCycleManager : AbstractCycleManager() {
    @JvmField
    var lastNanotime = 0L
    @JvmField
    var currentCycleAt = QueryPerformanceCounter.nanoTime()
    @JvmField
    var nextCycleAt = currentCycleAt
    @JvmField
    var cachePos = 0
    @JvmField
    var entryCount = 1
    @JvmField
    val timeCache = LongArray(10)

    init {
        // A zero reading is treated as the counter not answering.
        if (currentCycleAt == 0L) throw RuntimeException()
    }

    override val idleDurationMs: Long
        get() {
            currentCycleAt += averageExecutionTime()
            // Integer division truncates, so 15,500,000 ns left gives 15 ms.
            return if (nextCycleAt > currentCycleAt) (nextCycleAt - currentCycleAt) / 1000000L else 0L
        }

    fun averageExecutionTime(): Long {
        val currentNanotime = QueryPerformanceCounter.nanoTime()
        val timedelta = currentNanotime - lastNanotime
        lastNanotime = currentNanotime
        // Deltas of 5 s or more either way are not stored, and the average then falls back to
        // slots already held, which are zero until the first store.
        if (timedelta > -5000000000L && timedelta < 5000000000L) {
            timeCache[cachePos] = timedelta
            cachePos = (cachePos + 1) % 10
            if (entryCount < 1) entryCount++
        }
        var total = 0L
        // entryCount starts at 1 and the guard only raises it below 1, so this reads just the most
        // recently stored delta.
        for (index in 1..entryCount) total += timeCache[(cachePos - index + 10) % 10]
        return total / entryCount
    }

    override fun loopsInCycle(preferedDuration: Long): Int {
        if (nextCycleAt > currentCycleAt) {
            // Moving lastNanotime by the same gap keeps the wait up to nextCycleAt out of the next
            // measured delta.
            lastNanotime += (nextCycleAt - currentCycleAt)
            currentCycleAt += (nextCycleAt - currentCycleAt)
            nextCycleAt += preferedDuration
            return 1
        } else {
            var loops = 0
            // Behind schedule, with preferedDuration 20 ms and nextCycleAt 50 ms behind: the steps
            // leave it 30 ms behind, then 10 ms behind, then 10 ms ahead, so this returns 3. At
            // most 10 steps are taken.
            do {
                loops++
                nextCycleAt += preferedDuration
            } while (loops < 10 && nextCycleAt < currentCycleAt)
            if (nextCycleAt < currentCycleAt) nextCycleAt = currentCycleAt
            return loops
        }
    }

    override fun reset() {
        // With lastNanotime at zero, the next delta is the raw counter value, and the 5 s filter
        // drops it whenever that value exceeds 5 s.
        lastNanotime = 0L
        if (nextCycleAt > currentCycleAt) {
            currentCycleAt += (nextCycleAt - currentCycleAt)
        }
    }

    override val currentCycle: Long
        get() = currentCycleAt
}
