package com.allabex.game.runetek5.sound.combat

/**
 * Plays a queue of sound sets one at a time: the next one [STEP_MS] after
 * the last, or [LOOP_MS] after a looping set.
 *
 * [next] is asked by the tick that owns the queue; it hands out one step
 * whenever the clock has been reached.
 */
class DemoQueue {
    sealed class Step {
        /** Play this set. */
        class Play(@JvmField val set: String, @JvmField val loop: Boolean) : Step()
        /** The last set has sounded. */
        object Done : Step()
    }

    private val sets = ArrayDeque<String>()
    private var nextMs = 0L
    var active = false
        private set

    /** Replaces any queue playing. */
    fun start(list: Collection<String>, now: Long) {
        sets.clear()
        sets.addAll(list)
        // The clock starts at now, so the first set plays on the next call.
        nextMs = now
        // An empty list leaves the queue inactive, so no Done step is ever handed out for it.
        active = list.isNotEmpty()
    }

    /** Drops the queue. */
    fun cancel() {
        sets.clear()
        active = false
    }

    /**
     * The next step once [now] reaches the clock, or null before then or
     * when no queue is active. [loops] answers per set so a looping set can
     * hold the clock longer.
     */
    fun next(now: Long, loops: (String) -> Boolean): Step? {
        // Null both before the clock and when idle, so a caller cannot tell waiting from inactive
        // without reading [active].
        if (!active || now < nextMs) return null
        // An empty deque here means the previous call played the last set; Done comes one gap
        // after that set, not at once.
        val set = sets.removeFirstOrNull()
        if (set == null) {
            active = false
            return Step.Done
        }
        val loop = loops(set)
        // Example: a looping set played at now=1000 holds the clock until 3500; a plain one until
        // 1900.
        nextMs = now + if (loop) LOOP_MS else STEP_MS
        return Step.Play(set, loop)
    }

    companion object {
        // Gap after a set that does not loop.
        const val STEP_MS = 900L

        // Gap after a looping set.
        const val LOOP_MS = 2500L
    }
}
