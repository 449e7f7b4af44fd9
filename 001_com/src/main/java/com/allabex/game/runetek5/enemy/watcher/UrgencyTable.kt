package com.allabex.game.runetek5.enemy.watcher

import kotlin.math.max

/**
 * Per-index urgency holds: an index stays urgent through the latest cycle a [faced] or [hit] signal extended it
 * to. Signals only ever extend a hold, never shorten it.
 */
class UrgencyTable(size: Int) {
    /**
     * NEVER = Int.MIN_VALUE, so now <= until holds for no realistic cycle until a signal lands.
     */
    private val until = IntArray(size) { NEVER }
    /**
     * Indices that have a live or lapsed hold, unique, in the order they were first marked. Lapsed
     * ones are pruned only in forEachUrgent.
     */
    private val marked = ArrayList<Int>()

    /** Holds [index] urgent for [HOLD_CYCLES] from [now]. */
    fun faced(
        index: Int,
        now: Int,
    ) = extend(index, now + HOLD_CYCLES)

    /** Holds [index] urgent for [HOLD_CYCLES] past the later of [now] and [drawFrom]. */
    fun hit(
        index: Int,
        now: Int,
        drawFrom: Int,
    ) = extend(index, max(now, drawFrom) + HOLD_CYCLES)

    /** True while the cycle sits inside the index's hold; out-of-range indices are never urgent. */
    fun urgent(
        index: Int,
        now: Int,
    ): Boolean = index in until.indices && now <= until[index]

    /** Drops lapsed indices, then visits the urgent ones in the order they were first marked. */
    fun forEachUrgent(
        now: Int,
        action: (Int) -> Unit,
    ) {
        // Pruning must come first, so the action only ever sees indices still urgent at now.
        marked.removeAll { now > until[it] }
        marked.forEach(action)
    }

    private fun extend(
        slot: Int,
        cycle: Int,
    ) {
        // Out-of-range indices and earlier end cycles are ignored, which is how a hold can only
        // grow.
        if (slot !in until.indices || cycle <= until[slot]) return
        // This is a linear check on a small list. It keeps each index in marked once, so
        // forEachUrgent never visits an index twice.
        if (slot !in marked) marked.add(slot)
        until[slot] = cycle
    }

    companion object {
        /** Cycles a signal keeps its index urgent. */
        const val HOLD_CYCLES = 100

        /**
         * Range in tiles, matching the 16 tiles in EnemyWatcher.near.
         */
        const val NEAR_TILES = 16

        private const val NEVER = Int.MIN_VALUE

        // faceEntity values at or above this point at a player index.
        private const val PLAYER_TARGET = 1 shl 15

        /** Player index a faceEntity value points at, or -1 when it does not point at a player. */
        fun facedPlayer(faceEntity: Int): Int = if (faceEntity >= PLAYER_TARGET) faceEntity - PLAYER_TARGET else -1
    }
}
