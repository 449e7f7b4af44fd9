/*
 * Plays area sounds through audio set up once for the class: two synth effects at 441 Hz lasting
 * 200 ms, the second starting with 100 ms of silence, and an Ogg file of Vorbis samples. Each test
 * calls initialize, starts sounds, runs updateAreaSounds ticks and mixes blocks of the effect
 * player's output to check what was heard, reading AREA_SOUND_CACHE_SIZE to see sounds dropped.
 * Sounds whose streams stay attached are taken out of gameSounds by hand so they do not sound into
 * later mixes.
 */
package com.allabex.game.runetek5.sound.player.area

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.sound.SoundFiles
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.utils.Utils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class AreaSoundPlayerTest {
    companion object {
        /**
         * With JUnit's default per-method lifecycle a BeforeAll method must be static, hence the
         * companion and JvmStatic.
         */
        @BeforeAll
        @JvmStatic
        fun audio() {
            SoundFiles.startAudio(listOf(SoundFiles.sineEffect(441, 200), SoundFiles.sineEffect(441, 200, 100)),
                samples = SoundFiles.oggFile(SoundFiles.vorbisPackets(20)))
        }

        fun mix(blocks: Int) = SoundFiles.mix(SoundEffectPlayer.soundEffectPlayer!!, blocks)
    }

    @Test
    fun `a synth effect is decoded, synthesised, mixed, and dropped once played`() {
        AreaSoundPlayer.initialize()
        assertNotNull(AreaSoundPlayer.playSoundSynth(0, 1, 0, 255, 256))
        AreaSoundPlayer.updateAreaSounds()
        // At 86 blocks a second, nine blocks are about 2304 samples, roughly 46 cycles or 92 sign
        // changes, which is why the count must fall in 88..94.
        val pcm = mix(9)
        // 441 Hz at 22050 Hz: one cycle every 50 samples, two sign changes a cycle.
        assertTrue(SoundFiles.crossings(pcm) in 88..94, "crossings ${SoundFiles.crossings(pcm)}")
        assertTrue(pcm.maxOrNull()!! > 1000)
        mix(9) // the 200 ms effect ends within these
        AreaSoundPlayer.updateAreaSounds()
        // Eighteen blocks, about 4600 samples, pass the effect's 4410, so this tick finds it ended
        // and drops it.
        assertEquals(0, AreaSoundPlayer.AREA_SOUND_CACHE_SIZE)
        // A muted preference refuses new sounds.
        PreferenceManager.preferences!!.soundEffectVolume!!.value = 0
        assertNull(AreaSoundPlayer.playSoundSynth(0, 1, 0, 255, 256))
        // Put back at once, as the preferences are shared with the tests that follow.
        PreferenceManager.preferences!!.soundEffectVolume!!.value = 127
        // Effect 1 starts with 100 ms of silence, cut off and waited out as 5 cycles of 20 ms.
        AreaSoundPlayer.initialize()
        val late = AreaSoundPlayer.playSoundSynth(1, 1, 0, 255, 256)!!
        var cycles = 0
        // Counts ticks until the effect has a stream, capped at 200 so the loop cannot hang; five
        // ticks pass with no stream and the sixth attaches it.
        while (late.areaSoundStream == null && cycles < 200) { AreaSoundPlayer.updateAreaSounds(); cycles++ }
        assertEquals(6, cycles)
        AmbientSound.gameSounds!!.removeSubStream(late.areaSoundStream!!)
    }

    @Test
    fun `a Vorbis sound is decoded from its Ogg pages and mixed`() {
        AreaSoundPlayer.initialize()
        val sound = AreaSoundPlayer.playSoundVorbis(0, 1, 0, 255, false, 256)!!
        AreaSoundPlayer.updateAreaSounds()
        // 19 blocks of 128 samples at 11025 Hz, played at 22050 Hz.
        assertEquals(19 * 128, (sound.buffer as AudioBuffer).totalSamples)
        assertTrue(mix(4).count { it != 0 } > 100)
        AmbientSound.gameSounds!!.removeSubStream(sound.areaSoundStream!!)
    }

    @Test
    fun `a voice-over reset before it starts is dropped on the next tick`() {
        AreaSoundPlayer.initialize()
        AreaSoundPlayer.playSoundVorbis(0, 1, 5, 255, true, 256)!!
        AreaSoundPlayer.resetSounds()
        // The reset comes before any tick has started the sound, and the single tick after it
        // leaves the cache empty.
        AreaSoundPlayer.updateAreaSounds()
        assertEquals(0, AreaSoundPlayer.AREA_SOUND_CACHE_SIZE)
    }

    @Test
    fun `with no sound line the effect player still plays sounds out, 5 s behind`() {
        val player = SoundEffectPlayer.soundEffectPlayer!!
        // Skipped when a sound line is open, as the lag is only seen without one.
        assumeTrue(player.bitpackedSoundData == null, "a sound line is open")
        AreaSoundPlayer.initialize()
        AreaSoundPlayer.playSoundSynth(0, 1, 0, 255, 256)
        // With the last cycle set to now, no time has passed, so after these ticks the effect is
        // still cached.
        player.timeLastCycle = Utils.time()
        AreaSoundPlayer.updateAreaSounds()
        SoundEffectPlayer.updatePlayers()
        AreaSoundPlayer.updateAreaSounds()
        assertEquals(1, AreaSoundPlayer.AREA_SOUND_CACHE_SIZE)
        // 300 ms past the lag: the 200 ms effect has been skipped through.
        player.timeLastCycle = Utils.time() - 5300
        SoundEffectPlayer.updatePlayers()
        AreaSoundPlayer.updateAreaSounds()
        assertEquals(0, AreaSoundPlayer.AREA_SOUND_CACHE_SIZE)
    }

    @Test
    fun `a placed sound is louder near the player and panned to its side`() {
        // Set from one-byte archives before the PlayerEntity is created.
        Client.ENTITY_DEFAULTS = EntityDefaults(SoundFiles.archive(ByteArray(1)))
        TypeLists.EQUIPMENT_DEFAULTS = EquipmentDefaultsType(SoundFiles.archive(ByteArray(1)))
        val me = PlayerEntity(null)
        // Both the base and absolute positions go to tile 20, 20, given as tile shl 9 units.
        for (space in listOf(me.basePosition, me.absolutePosition)) {
            space.coords.x = (20 shl 9).toFloat()
            space.coords.z = (20 shl 9).toFloat()
        }
        PlayerUpdate.MY_PLAYER = me
        fun heard(tileX: Int, tileZ: Int, plane: Int = 0): IntArray? {
            AreaSoundPlayer.initialize()
            // Packs plane, tile x and tile z at bits 24, 16 and 8, with 6 in the low byte.
            val coord = (plane shl 24) or (tileX shl 16) or (tileZ shl 8) or 6
            val sound = AreaSoundPlayer.playSoundSynth(0, 1, 0, 255, coord, 256)!!
            AreaSoundPlayer.updateAreaSounds()
            // No stream means the sound was never started; an attached stream is removed so it
            // does not play on.
            val stream = sound.areaSoundStream ?: return null
            AmbientSound.gameSounds!!.removeSubStream(stream)
            return intArrayOf(stream.targetVolume, stream.panPosition)
        }
        val here = heard(20, 20)!!
        val east = heard(23, 20)!!
        val west = heard(17, 20)!!
        // Three tiles east or west is quieter than the player's own tile but still heard.
        assertTrue(east[0] in 1 until here[0] && west[0] in 1 until here[0], "${here.toList()} ${east.toList()} ${west.toList()}")
        // Pan values above 8192 are expected for the east sound and below it for the west.
        assertTrue(east[1] > 8192 && west[1] < 8192, "pan east ${east[1]} west ${west[1]}")
        // Past the radius: never started and dropped on the next tick; another plane: silent.
        assertNull(heard(28, 20))
        // Eight tiles out, the sound got no stream; this extra tick is the one that drops it.
        AreaSoundPlayer.updateAreaSounds()
        assertEquals(0, AreaSoundPlayer.AREA_SOUND_CACHE_SIZE)
        assertNull(heard(20, 20, plane = 1))
    }
}
