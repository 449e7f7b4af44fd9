package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.powers.PowerPlayer
import java.util.WeakHashMap

/**
 * Keeps emotes from replacing a player's animation while combat is playing an action
 * on them. Switched by the `obnoria.combat.coveremotes` system property.
 */
object CombatEmoteCover {
    /** The sequence each covered player was last admitted at. */
    private val covered = WeakHashMap<PlayerEntity, Int>()

    /**
     * Whether an emote at [sequence] is held back on [player]: true while combat acts
     * on it. A sequence once covered stays covered while it is the one requested.
     */
    @JvmStatic
    fun covers(player: PlayerEntity, sequence: Int): Boolean {
        if (sequence < 0 || !enabled) {
            // Dropping the entry here means a later valid sequence must pass the acting check
            // again.
            if (covered.isNotEmpty()) covered.remove(player)
            return false
        }
        val held = covered[player]
        // Holding a sequence already admitted keeps it covered even after the combat action ends,
        // until another sequence is asked for.
        if (held != null && held == sequence) return true
        // The death animation is never covered.
        if (sequence == DEATH || !acting(player)) {
            covered.remove(player)
            return false
        }
        covered[player] = sequence
        return true
    }

    /** The death animation's sequence, never covered. */
    private const val DEATH = 836

    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.combat.coveremotes", "true").toBoolean()

    /**
     * Whether combat is playing a forward action on [player]: a power, the local
     * player's own combat attack, roll or entry, or a remote player's combat action.
     */
    private fun acting(player: PlayerEntity): Boolean {
        val playback = player.motion.action
        // A playback that is stopping no longer counts, so emotes may start as it winds down.
        if (!playback.active || playback.stopping) return false
        if (PowerPlayer.acting(player)) return true
        // The local player is judged by the controller state; other players go through
        // RemoteCombat.
        if (player === PlayerUpdate.MY_PLAYER) {
            // Only playback driven by the combat controller in an acting state counts.
            if (playback.driver !== CombatController) return false
            return when (CombatController.state) {
                CombatController.State.ATTACK, CombatController.State.ROLL,
                CombatController.State.ENTER -> true
                else -> false
            }
        }
        return RemoteCombat.acting(player)
    }
}
