/*
 * Schedules fixed pulses against System.nanoTime apart from the frame rate, and never sleeps
 * because idleDurationMs is 0. Its loopcycle override replaces the base sleep-then-count path and
 * returns how many pulses are due this frame, at most pulseLimit clamped to 1..2. When the
 * schedule falls more than a pulse behind, the skipped pulses are kept as debt (up to 10) and the
 * schedule restarts from now. Debt is then repaid one pulse at a time on frames that come faster
 * than a pulse.
 */
package com.allabex.game.runetek5.client.cycle

class DecoupledCycleManager : AbstractCycleManager() {

    @JvmField
    var nextPulseAt: Long = System.nanoTime()
    private var pulseDuration: Long = 20_000_000L
    private var debt: Int = 0
    private var lastLoopAt: Long = 0L

    @JvmField
    var pulseLimit: Int = 2

    override fun loopcycle(preferedDuration: Long): Int {
        pulseDuration = preferedDuration
        val now = System.nanoTime()

        // Long.MAX_VALUE makes sure the first frame never counts as fast, so it cannot repay debt.
        val sinceLast = if (lastLoopAt == 0L) Long.MAX_VALUE else now - lastLoopAt
        lastLoopAt = now

        var pulses = 0
        val limit = pulseLimit.coerceIn(1, MAX_PULSES_PER_FRAME)

        if (now >= nextPulseAt) {
            while (now >= nextPulseAt && pulses < limit) {
                nextPulseAt += preferedDuration
                pulses++
            }

            // Too far behind: remember the skipped pulses as debt and resync
            if (now - nextPulseAt > preferedDuration) {
                if (REPAY) {
                    // With a 20 ms pulse, 70 ms late, and a limit of 2: two pulses bring it to 30
                    // ms behind, which adds 1 to debt, and nextPulseAt becomes now+20 ms.
                    val behind = (now - nextPulseAt) / preferedDuration
                    debt = (debt + behind).coerceAtMost(MAX_DEBT.toLong()).toInt()
                }
                nextPulseAt = now + preferedDuration
            }
        }

        // Repay one owed pulse on fast frames that have spare room
        if (REPAY && debt > 0 && pulses < limit && sinceLast < preferedDuration) {
            debt--
            pulses++
        }

        return pulses
    }

    override fun pulseFraction(preferedDuration: Long): Float {
        // With 5 ms left of a 20 ms pulse, sincePulse is 15 ms and the result is 0.75. The result
        // is clamped to 0..1.
        val sincePulse = preferedDuration - (nextPulseAt - System.nanoTime())
        return when {
            sincePulse <= 0L -> 0f
            sincePulse >= preferedDuration -> 1f
            else -> sincePulse.toFloat() / preferedDuration
        }
    }

    override val idleDurationMs: Long
        get() = 0L

    override fun loopsInCycle(preferedDuration: Long): Int {
        val now = System.nanoTime()
        if (now < nextPulseAt) return 0
        // This is a read-only estimate: 45 ms past with a 20 ms pulse gives 3, capped to 2.
        val due = (now - nextPulseAt) / preferedDuration + 1
        return due.coerceAtMost(MAX_PULSES_PER_FRAME.toLong()).toInt()
    }

    override val currentCycle: Long
        get() = System.nanoTime()

    override fun reset() {
        // This only pushes the next pulse later, never earlier. It uses the duration last passed
        // to loopcycle, which is 20 ms before the first call.
        nextPulseAt = maxOf(nextPulseAt, System.nanoTime() + pulseDuration)
        debt = 0
    }

    companion object {
        const val MAX_PULSES_PER_FRAME: Int = 2
        private const val MAX_DEBT: Int = 10

        /**
         * Debt is kept and repaid unless perf.pulsedebt is "drop", ignoring case.
         */
        private val REPAY: Boolean =
            System.getProperty("perf.pulsedebt")?.equals("drop", ignoreCase = true) != true
    }
}
