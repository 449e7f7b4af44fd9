/*
 * Cutscene action that reads a jingle id and an unsigned-byte volume. When performed, it hands
 * both to SoundEffectPlayer.playSoundJingle.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer

class CutscenePlayJingle(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val jingleId = buffer.readUShort()
    @JvmField
    val volume = buffer.readUByte()

    override fun perform() {
        SoundEffectPlayer.playSoundJingle(jingleId, volume)
    }
}
