/*
 * A Sequence built with true whose frame sounds use the interface sound call, which takes no
 * entity.
 */
package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.sound.player.sequence.SequenceSoundPlayer

class InterfaceSequence : Sequence(true) {
    override fun playSound(seqType: SeqType, frameId: Int) {
        SequenceSoundPlayer.playInterfaceSequenceSound(seqType, frameId)
    }
}
