/*
 * A Sequence bound to a pathing entity that plays frame sounds only when a check on hasType and
 * the entity's current sequence passes.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.sound.player.sequence.SequenceSoundPlayer

class MovingSequence(@JvmField val pathingEntity: PathingEntity) : Sequence(false) {
    @JvmField
    var hasType = false

    override fun playSound(seqtype: SeqType, soundIndex: Int) {
        // The sound is skipped only when hasType is set and the current sequence has a type but no
        // speed.
        if (!hasType || !pathingEntity.currentSequence.hasType() || pathingEntity.currentSequence.hasSpeed()) {
            SequenceSoundPlayer.playSequenceSound(seqtype, soundIndex, pathingEntity)
        }
    }
}
