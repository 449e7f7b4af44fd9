/*
 * Shared codes and lookups for power messages. clipId hashes a clip name, bodyName reverses it
 * over CombatClips.names, and reason turns refusal codes into text.
 */
package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.movement.combat.CombatClips

import java.util.HashMap

object PowerNet {

    const val PLAYER_TARGET = 0x8000

    const val KIND_POWER = 3

    /**
     * Folds the hash's high bits into the low 15, giving 0..32767. On a collision bodyName keeps
     * the first name.
     */
    fun clipId(name: String): Int { val h = name.hashCode(); return (h xor (h ushr 15) xor (h ushr 30)) and 0x7FFF }

    private val names: HashMap<Int, String> = HashMap()

    fun bodyName(action: Int): String? {
        if (names.isEmpty()) for (n in CombatClips.names) names.putIfAbsent(clipId(n), n)
        return names[action]
    }

    const val POWER_REFUSED = 32766

    fun reason(code: Int): String = when (code) {
        1 -> "not enough special attack energy"
        2 -> "still on cooldown"
        3 -> "rank too low"
        4 -> "Devotion too low"
        5 -> "wrong weapon style"
        6 -> "not allowed here"
        7 -> "out of reach"
        8 -> "too fast"
        9 -> "free combat is off"
        10 -> "god powers are off"
        11 -> "no ammunition"
        12 -> "no target"
        else -> "refused ($code)"
    }
}
