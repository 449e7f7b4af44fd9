package com.allabex.game.runetek5.enemy.npc

/** A row of [EnemySeqTiming]: the sequence length and its impact offsets, in client cycles. */
class SeqTiming(val id: Int, val attack: Boolean, val lengthCycles: Int, val impactCycles: IntArray) {
    /** Cycle of the first impact from frame 0, or half the length when no impact is listed. */
    val firstImpact: Int get() = impactCycles.firstOrNull() ?: (lengthCycles / 2)
}
