/*
 * Cutscene action that reads a Vorbis sound's id, volume, sample rate and repeat count, and plays
 * it through AreaSoundPlayer on perform. It holds the returned AreaSound until stopAction resets
 * and clears it.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.midi.AreaSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import kotlin.jvm.JvmField

public class CutscenePlayVorbis : CutsceneAction {
    @JvmField
    val sampleRate: Int

    @JvmField
    val soundId: Int

    @JvmField
    val volume: Int

    @JvmField
    val timesRepeated: Int

    @JvmField
    var vorbisSound: AreaSound? = null

    /**
     * The read order is soundId, volume, sampleRate, timesRepeated, not the order the fields are
     * declared in.
     */
    public constructor(buffer: Packet) : super(buffer) {
        this.soundId = buffer.readUShort()
        this.volume = buffer.readUByte()
        this.sampleRate = buffer.readUByte()
        this.timesRepeated = buffer.readUByte()
    }

    override fun perform() {
        // The fifth argument is always false here, and the sample rate comes last.
        vorbisSound =
            AreaSoundPlayer.playSoundVorbis(soundId, timesRepeated, 0, volume, false, sampleRate)
    }

    override fun stopAction() {
        if (vorbisSound != null) {
            vorbisSound?.let { AreaSoundPlayer.resetAreaSound(it) }
            vorbisSound = null
        }
    }
}
