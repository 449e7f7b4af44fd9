/*
 * Gates player jumps: start calls jump only when canStart finds an appearance, no morph, a free
 * sequence and the motion's own canJump.
 */
package com.allabex.game.runetek5.movement

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.combat.CombatEmoteCover

object Jump {

    @JvmStatic
    fun canStart(player: PlayerEntity): Boolean {
        val appearance = player.playerAppearance ?: return false
        val sequence = player.currentSequence
        // A sequence counts as free when it has no type, has a speed, or CombatEmoteCover covers
        // its id.
        val free = !sequence.hasType() || sequence.hasSpeed() || CombatEmoteCover.covers(player, sequence.getId())
        return appearance.morphism == NOT_MORPHED && free && player.motion.canJump()
    }

    @JvmStatic
    fun start(player: PlayerEntity) {
        if (canStart(player)) {
            player.motion.jump()
        }
    }

    @JvmStatic
    fun airborne(player: PlayerEntity): Boolean = player.motion.airborne()

    private const val NOT_MORPHED = -1
}
