package com.allabex.game.runetek5.plugin

/**
 * Staged quest tracking.
 *
 * A quest is a set of steps, each with a current value and the values at which it counts as started
 * and finished. Mapping a quest onto those values is the caller's data, so this never names a quest.
 */
object QuestProgress {

    /**
     * The quest's state.
     *
     * @return 0 not started, 1 in progress, 2 finished
     */
    @JvmStatic
    fun state(values: IntArray, starts: IntArray, ends: IntArray): Int {
        // An empty step set counts as not started rather than finished.
        if (values.isEmpty()) return 0
        var finished = 0
        var started = 0
        for (i in values.indices) {
            // The end value is checked first, so a step past both thresholds counts only as
            // finished. starts and ends must be at least as long as values.
            if (values[i] >= ends[i]) finished++ else if (values[i] >= starts[i]) started++
        }
        return when {
            finished == values.size -> 2
            finished == 0 && started == 0 -> 0
            else -> 1
        }
    }
}
