package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SoundResourceManagerTest {
    /** One track, 96 ticks a quarter note: key 69 on at tick 0, off at tick 96 (0.5 s). */
    private val song = byteArrayOf(
        0, 1, 7,    // opcodes: note on, note off, end of track
        0, 96, 0,   // their delta times
        69, 0,      // keys, as deltas
        100,        // note-on velocity
        64,         // note-off velocity
        1, 0, 96)   // one track; 96 ticks a quarter note

    /** Patch 0: every key plays synth effect 0 at its recorded pitch when the key is 69. */
    private fun patch(): ByteArray {
        val p = Packet(ByteArray(300))
        p.writeByte(0); p.writeByte(0)           // loop-mode runs: none; value 0 (one-shot)
        p.writeByte(0); p.writeByte(0)           // pan runs: none; value 0 (centre)
        p.writeByte(0)                           // patch-info runs: none (one info)
        p.writeByte(0); p.writeByte(0)           // the info has no volume or release envelope
        p.writeByte(0); p.writeByte(0)           // no volume or pan curve
        p.writeByte(0)                           // key runs: one for all keys
        repeat(128) { p.writeByte(0) }           // root pitch low bytes (deltas)
        p.writeByte(69); repeat(127) { p.writeByte(0) } // high bytes: root key 69 for all
        p.writeByte(1)                           // sample 1 - 1 = 0: effect (bit 0 clear), id 0
        p.writeByte(127); p.writeByte(255)       // key volume 128/128, base velocity 256/256
        p.writeByte(0); p.writeByte(0)           // decay, release
        return p.buffer.copyOf(p.currentPosition)
    }

    /** The sound tick as the client loop runs it. */
    private fun tick() {
        StaticMethods.updateSoundSystems()
        SoundResourceManager.loadPendingSong()
    }

    /** Starts audio and plays the song as the server's play-song message does (archive 0, no fade). */
    private fun startSong(): PcmPlayer {
        SoundFiles.startAudio(listOf(SoundFiles.sineEffect(441, 200)), patch())
        Resource.MUSIC = SoundFiles.archive(song)
        SongPlayer.playSong(0, 255, 0)
        // A tick fades the (silent) old song out, the next loads the new one.
        StaticMethods.updateSoundSystems()
        assertEquals(2, SoundResourceManager.songLoadState)
        assertTrue(SoundResourceManager.loadPendingSong())
        assertEquals(0, SoundResourceManager.songLoadState)
        return SoundEffectPlayer.jinglePlayer!!
    }

    @Test
    fun `a song is loaded through its patches, played through the synth instrument and mixed`() {
        val player = startSong()
        val music = SoundResourceManager.midiPcmStream!!
        assertSame(music, player.currentPcmStream)

        val out = SoundFiles.mix(player, 86) // one second
        // The note sounds the 441 Hz effect for its 200 ms (4410 samples), then silence.
        val crossings = SoundFiles.crossings(out, 0, 4410)
        assertTrue(crossings in 172..178, "crossings $crossings")
        assertTrue(out.copyOfRange(0, 4410).maxOrNull()!! > 100)
        assertTrue(out.copyOfRange(4500, out.size).all { it == 0 })
        // Past its end (0.5 s) the song is over, and the next area tick tells the server so, once.
        assertFalse(music.isPlaying())
        assertEquals(0, AreaSoundPlayer.currentMusicArchive)
        AreaSoundPlayer.updateAreaSounds()
        assertEquals(-1, AreaSoundPlayer.currentMusicArchive)
    }

    @Test
    fun `a music volume multiplier below full quietens the song instead of muting it`() {
        val player = startSong()
        AreaSoundPlayer.setVolumeMultiplier(128)
        val half = SoundFiles.mix(player, 8).maxOrNull()!!
        AreaSoundPlayer.setVolumeMultiplier(256)
        val full = SoundFiles.mix(player, 8).maxOrNull()!!
        assertTrue(half in 1 until full, "half $half full $full")
    }

    @Test
    fun `a jingle pauses the song, which goes on where it was once the jingle has ended`() {
        val player = startSong()
        val music = SoundResourceManager.midiPcmStream!!
        SoundFiles.mix(player, 4)
        Resource.JINGLE = SoundFiles.archive(song)
        SoundEffectPlayer.playSoundJingle(0, 255)
        repeat(2) { tick() }
        assertNotSame(music, player.currentPcmStream)
        SoundFiles.mix(player, 86) // the jingle plays out
        AreaSoundPlayer.updateAreaSounds()
        repeat(3) { tick() }
        assertSame(music, player.currentPcmStream)
        // About 150 ms of the song's tone were left.
        assertTrue(SoundFiles.mix(player, 8).count { it != 0 } > 1500)
    }
}
