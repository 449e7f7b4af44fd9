package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.GameSoundsPcmPlayer
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.SoundEffect
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.pridalix.MidiPcmStream
import com.allabex.game.runetek5.sound.player.PcmPlayer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public object SoundEffectPlayer {
    @JvmStatic
    public fun setMusicVolume(volume: Int) {
        // With load state 0 the volume goes straight to the live MIDI stream, which must then be
        // non-null; in any other state only SOUND_LEVEL is stored.
        if (SoundResourceManager.songLoadState == 0) {
            SoundResourceManager.midiPcmStream!!.setVolume(volume)
            return
        }

        SoundResourceManager.SOUND_LEVEL = volume
    }

    @JvmStatic
    public fun updatePlayers() {
        if (jinglePlayer != null) {
            jinglePlayer!!.cycle()
        }

        if (GameSoundsPcmPlayer.aClass33_31 != null) {
            GameSoundsPcmPlayer.aClass33_31!!.cycle()
        }
    }

    @JvmStatic
    public fun getSoundEffectId(playerEntity: PlayerEntity?): Int {
        var soundId = playerEntity!!.defaultSoundEffectId
        val basType = playerEntity.getBasType()
        // The walking sound applies when no sequence is set (-1) or hasType is true. A sequence
        // matching neither the run nor teleport entries keeps the default sound.
        if (playerEntity.movingSequence.sequenceId != -1 && !playerEntity.movingSequence.hasType) {
            // basType must be non-null once a moving sequence is set, or this throws.
            if (playerEntity.movingSequence.sequenceId == basType!!.runningSequence ||
                basType.runDir3 == playerEntity.movingSequence.sequenceId ||
                basType.runDir1 == playerEntity.movingSequence.sequenceId ||
                basType.runDir2 == playerEntity.movingSequence.sequenceId
            ) {
                soundId = playerEntity.runningSoundEffectId
            } else if (playerEntity.movingSequence.sequenceId == basType.teleportSequence ||
                playerEntity.movingSequence.sequenceId == basType.teleDir3 ||
                basType.teleDir1 == playerEntity.movingSequence.sequenceId ||
                basType.teleDir2 == playerEntity.movingSequence.sequenceId
            ) {
                soundId = playerEntity.teleportingSoundEffectId
            }
        } else {
            soundId = playerEntity.walkingSoundEffectId
        }

        return soundId
    }

    @JvmStatic
    public fun shutdownPlayers() {
        if (jinglePlayer != null) {
            jinglePlayer!!.shutdown()
        }

        if (GameSoundsPcmPlayer.aClass33_31 != null) {
            GameSoundsPcmPlayer.aClass33_31!!.shutdown()
        }
    }

    @JvmStatic
    public fun setJingleStream(mixBuss: MidiPcmStream?) {
        // jinglePlayer must be assigned first; the stream is attached to it before the resources
        // are set up.
        jinglePlayer!!.setCurrentPcmStream(mixBuss)
        SoundResourceManager.initializePcmResources(
            Resource.SOUND_EFFECT,
            mixBuss,
            Resource.MIDI_INSTRUMENT,
            jinglePlayer,
            Resource.SOUND_MIDI,
        )
    }

    @JvmField
    public var soundJinglePlaying: Boolean = false

    @JvmField
    public var resampler: Resampler? = null

    @JvmStatic
    public fun getSoundEffect(resource: Js5ResourceProvider?, archiveId: Int, fileId: Int): SoundEffect? {
        // resource must be non-null; a missing file gives null rather than an empty effect.
        val data = resource!!.getFile(archiveId, fileId)
        return if (data == null) {
            null
        } else {
            SoundEffect(Packet(data))
        }
    }

    @JvmField
    public var jinglePlayer: PcmPlayer? = null
}
