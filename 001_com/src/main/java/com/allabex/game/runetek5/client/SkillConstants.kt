package com.allabex.game.runetek5.client

import kotlin.math.pow

/**
 * Contains useful values for the 25 skills in the client.
 *
 * Skill XP required per level has been generated algorithmically to 120.
 */
class SkillConstants {

    companion object {

        @JvmField
        val SKILL_MAX_LEVEL = intArrayOf(99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 120)

        /**
         * Entry i holds the total XP needed to reach level i + 2; there is no entry for level 1.
         */
        @JvmField
        val SKILL_XP_FOR_LEVEL = IntArray(120)

        init {
            var sum = 0
            for (i in 0..119) {
                val index = i + 1
                // Truncated to an Int before summing, so each step drops its fraction. For index 1
                // this gives (1 + 300 * 2^(1/7)).toInt() = 331.
                val xp = (index + (300 * (2.0.pow(index.toDouble() / 7)))).toInt()
                sum += xp
                // Integer division of the running sum; level 2 is therefore 331 / 4 = 82.
                SKILL_XP_FOR_LEVEL[i] = sum / 4
            }
        }
    }
}
