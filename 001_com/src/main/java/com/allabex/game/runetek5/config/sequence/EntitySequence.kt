/*
 * A Sequence built with false and bound to one scene-graph entity. Its frame sounds go through
 * SequenceSoundPlayer with that entity passed along.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.sound.player.sequence.SequenceSoundPlayer

open class EntitySequence(@JvmField val graphEntity: SceneGraphEntity) : Sequence(false) {
    override fun playSound(seqtype: SeqType, frameId: Int) {
        SequenceSoundPlayer.playSequenceSound(seqtype, frameId, graphEntity)
    }
}
