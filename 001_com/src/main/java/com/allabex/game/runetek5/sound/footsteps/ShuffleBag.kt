package com.allabex.game.runetek5.sound.footsteps

import kotlin.random.Random

/**
 * Shuffle bag over the indices below [size], refilled when exhausted so every index is drawn once
 * per cycle and the next cycle never starts on the index just played.
 */
class ShuffleBag(private val size: Int, private val random: Random) {
    private val order = IntArray(size) { it }
    private var next = size
    var last = -1
        private set

    /** The next index in this bag's shuffled cycle. */
    fun draw(): Int {
        // A bag of one or zero always returns 0 and never consults the random source.
        if (size <= 1) {
            last = 0
            return last
        }
        if (next >= size) {
            // Fisher-Yates shuffle of the whole order before each new cycle.
            for (i in size - 1 downTo 1) {
                val j = random.nextInt(i + 1)
                val t = order[i]; order[i] = order[j]; order[j] = t
            }
            // Don't reopen a cycle on the index we just played.
            if (order[0] == last) {
                // Swaps with a random later slot (1 until size), so the repeat moves elsewhere in
                // the cycle instead of being dropped.
                val j = 1 + random.nextInt(size - 1)
                val t = order[0]; order[0] = order[j]; order[j] = t
            }
            next = 0
        }
        last = order[next++]
        return last
    }
}
