package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.client.Client
import kotlin.jvm.JvmField
import kotlin.math.pow

import org.openrs2.deob.annotation.OriginalMember

/**
 * Skill level tables: base levels per skill (the client's own, [Client.SKILL_LEVEL_ACTUAL], which
 * the stat packet sets), the maximum level per skill and the cumulative XP required for each level.
 */
object StatBaseLevels {
    @OriginalMember(owner = "client!uca", name = "b", descriptor = "[I")
    val statBaseLevels: IntArray get() = Client.SKILL_LEVEL_ACTUAL

    /**
     * All 24 skills cap at 99 except the last, which caps at 120.
     */
    @OriginalMember(owner = "client!sc", name = "i", descriptor = "[I")
    @JvmField
    val SKILL_MAX_LEVEL: IntArray =
        intArrayOf(
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 120,
        )

    /**
     * Entry i is the XP for level i + 2; for example entry 0 is (1 + 300 * 2^(1/7)) / 4,
     * truncated, which is 83.
     */
    @OriginalMember(owner = "client!sv", name = "S", descriptor = "[I")
    @JvmField
    val SKILL_XP_FOR_LEVEL =
        IntArray(120).also {
            var total = 0
            // Sum the integer terms first and divide only at the end, so truncation does not
            // accumulate.
            for (i in 0 until 120) {
                val level = i + 1
                total += (level + 300.0 * 2.0.pow(level / 7.0)).toInt()
                it[i] = total / 4
            }
        }
}
