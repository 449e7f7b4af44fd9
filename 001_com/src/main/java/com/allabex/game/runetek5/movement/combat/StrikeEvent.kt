package com.allabex.game.runetek5.movement.combat

import kotlin.jvm.JvmStatic

/**
 * One landing strike (or recorded miss), decoded once from a
 * {@link FreeCombatNet.Incoming} message. Consumers read the named facts;
 * nothing outside this class should know the bit layout.
 */
data class StrikeEvent(
    val attacker: Int,
    val npc: Int,
    val mark: Int,
    val flags: Int,
    val damage: Int,
    val revealMs: Int,
    val sequence: Int,
    val hpAfter: Int,
    val hpBefore: Int,
    val spotanim: Int,
    val sound: Int,
    val ageMs: Int,
    val seq: Int,
    val index: Int,
    val last: Boolean,
    val verdict: Boolean,
    val power: Boolean,
) {
    /**
     * Each flag is one bit of the flags byte and can combine freely with the others.
     */
    val crit get() = flags and FLAG_CRIT != 0
    val kill get() = flags and FLAG_KILL != 0
    val blocked get() = flags and FLAG_BLOCKED != 0
    val heavy get() = flags and FLAG_HEAVY != 0
    val ranged get() = flags and FLAG_RANGED != 0
    /** Struck by a spell. */
    val magic get() = flags and FLAG_MAGIC != 0
    val whiff get() = flags and FLAG_WHIFF != 0
    val refused get() = flags and FLAG_REFUSED != 0
    val hasMark get() = mark != NO_MARK

    companion object {
        /** Mark value meaning the strike carries no mark. */
        const val NO_MARK = 255
        const val FLAG_CRIT = 0x01
        const val FLAG_KILL = 0x02
        const val FLAG_BLOCKED = 0x04
        const val FLAG_HEAVY = 0x08
        const val FLAG_RANGED = 0x10
        const val FLAG_MAGIC = 0x20
        const val FLAG_WHIFF = 0x40
        const val FLAG_REFUSED = 0x80
        /** The extras word: swing sequence (low 8 bits)... */
        const val EXTRA_SEQ_MASK = 0xFF
        /** ...the part's position in the exchange (4 bits)... */
        const val EXTRA_INDEX_SHIFT = 8
        const val EXTRA_INDEX_MASK = 0x0F
        /** ...the last part of the exchange... */
        const val EXTRA_LAST = 0x1000
        /** ...the exchange's verdict... */
        const val EXTRA_VERDICT = 0x2000
        /** ...a power strike. */
        const val EXTRA_POWER = 0x4000
        private const val BYTE_MASK = 0xFF
        private const val FLAGS_SHIFT = 8

        /** Unpack a decoded message's fields and extras bits into its {@link StrikeEvent}. */
        @JvmStatic
        fun of(message: FreeCombatNet.Incoming) = StrikeEvent(
            attacker = message.playerIndex,
            npc = message.action,
            mark = message.yaw and BYTE_MASK,
            flags = message.yaw ushr FLAGS_SHIFT and BYTE_MASK,
            damage = message.target,
            revealMs = message.tileX,
            sequence = message.tileY - 1,
            hpAfter = message.dx,
            hpBefore = message.dy,
            spotanim = message.endDx - 1,
            sound = message.endDy,
            ageMs = message.ageMs,
            seq = message.extra and EXTRA_SEQ_MASK,
            index = message.extra ushr EXTRA_INDEX_SHIFT and EXTRA_INDEX_MASK,
            last = message.extra and EXTRA_LAST != 0,
            verdict = message.extra and EXTRA_VERDICT != 0,
            power = message.extra and EXTRA_POWER != 0,
        )
    }
}
