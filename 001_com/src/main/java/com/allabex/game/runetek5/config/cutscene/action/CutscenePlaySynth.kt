/*
 * Cutscene action that reads a synth sound's id, volume, sample rate and repeat count from the
 * packet. On perform it starts the sound through AreaSoundPlayer and keeps the returned handle, so
 * stopAction can reset it. The constructor's read order must match the encoded data.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.midi.AreaSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import kotlin.jvm.JvmField

public class CutscenePlaySynth : CutsceneAction {
    @JvmField
    val soundId: Int

    @JvmField
    val volume: Int

    @JvmField
    val sampleRate: Int

    @JvmField
    val timesRepeated: Int

    /**
     * Null before perform and after stopAction, so a second stopAction does nothing.
     */
    @JvmField
    var areaSound: AreaSound? = null

    public constructor(buffer: Packet) : super(buffer) {
        this.soundId = buffer.readUShort()
        this.volume = buffer.readUByte()
        this.sampleRate = buffer.readUByte()
        this.timesRepeated = buffer.readUByte()
    }

    override fun perform() {
        // The arguments go in repeat count, 0, volume, sample rate order, which differs from the
        // read order.
        areaSound =
            AreaSoundPlayer.playSoundSynth(soundId, timesRepeated, 0, volume, sampleRate)
    }

    override fun stopAction() {
        if (areaSound != null) {
            areaSound?.let { AreaSoundPlayer.resetAreaSound(it) }
            areaSound = null
        }
    }
}
