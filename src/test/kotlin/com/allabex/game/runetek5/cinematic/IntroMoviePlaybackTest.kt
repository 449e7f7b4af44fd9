/*
 * Tests intro playback when no movie can be shown. A file that is not a decodable movie makes
 * RecordedMovie report a failure and stay unready at time 0. With no movie file at all,
 * IntroMoviePlayback mutes both sound players and holds a black screen that covers the world and
 * locks input. On the reveal it fades out and sets both gains back to 1.
 */
package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.defaults.EquipmentDefaultsType
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.sound.SoundFiles
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import java.nio.file.Files

class IntroMoviePlaybackTest {
    /**
     * Reads the private state field by reflection and compares its toString, so renaming the field
     * or its states breaks these tests.
     */
    private fun state() = IntroMoviePlayback::class.java.getDeclaredField("state")
        .apply { isAccessible = true }.get(IntroMoviePlayback).toString()

    /**
     * Polls every 10 ms for up to 10 s and returns either way; the assertions after each call
     * catch a timeout.
     */
    private fun waitFor(what: () -> Boolean) {
        val until = System.nanoTime() + 10_000_000_000L
        while (!what() && System.nanoTime() < until) Thread.sleep(10)
    }

    @Test
    fun `a movie that cannot be decoded here fails without opening a line`() {
        val dir = Files.createTempDirectory("movie")
        Files.createDirectories(dir.resolve("lumbridge_intro"))
        // The movie's file name holds 64 bytes of 0 to 63, so the file is present but is not a
        // movie that can be decoded.
        Files.write(dir.resolve("lumbridge_intro/intro.mp4"), ByteArray(64) { it.toByte() })
        System.setProperty("cinematic.dir", dir.toString())
        val movie = RecordedMovie.intro()
        movie.prepare()
        waitFor { movie.failure != null }
        assertNotNull(movie.failure)
        assertFalse(movie.ready)
        assertEquals(0.0, movie.time())
        movie.close()
    }

    @Test
    fun `with no movie to show the intro holds black with the game muted until the reveal fades it out`() {
        // An empty directory, so no lumbridge_intro/intro.mp4 exists.
        System.setProperty("cinematic.dir", Files.createTempDirectory("none").toString())
        val effects = PcmPlayer()
        val jingle = PcmPlayer()
        SoundEffectPlayer.soundEffectPlayer = effects
        SoundEffectPlayer.jinglePlayer = jingle
        IntroMoviePlayback.onServer(0, 0, 0, 0)
        // The first server call mutes both players at once, before any frame runs.
        assertEquals(0f, effects.outputGain)
        assertEquals(0f, jingle.outputGain)
        // Frames are stepped until the state leaves PREPARING; with the file missing, it must end
        // in HOLDING.
        waitFor { IntroMoviePlayback.frame(); state() != "PREPARING" }
        // The packaged movie is missing: the failure holds the black screen.
        assertEquals("HOLDING", state())
        assertTrue(IntroMoviePlayback.coversWorld() && IntroMoviePlayback.locksInput())
        IntroMoviePlayback.onServer(1, 0, 0, 0) // a start is ignored unless the movie is ready
        assertEquals("HOLDING", state())

        // The reveal waits for the player's region, then fades the black out and gives the sound back.
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        Client.gameState = GameState.LOGGED_INGAME
        Client.MAP_LOADING_STAGE = 1
        Resource.mapRegion = MapRegion(false).apply { scene = Scene(SafeModeToolkit(Canvas(), null, 64, 64), 104, 104, 25, false, false) }
        Client.ENTITY_DEFAULTS = EntityDefaults(SoundFiles.archive(ByteArray(1)))
        TypeLists.EQUIPMENT_DEFAULTS = EquipmentDefaultsType(SoundFiles.archive(ByteArray(1)))
        PlayerUpdate.MY_PLAYER = PlayerEntity(null)
        IntroMoviePlayback.onServer(2, 0, 0, 0)
        // The world is uncovered as soon as the reveal arrives. The fade keeps playback active
        // over later frames until it ends, and then the gains are back at 1.
        assertFalse(IntroMoviePlayback.coversWorld())
        waitFor { IntroMoviePlayback.frame(); !IntroMoviePlayback.active() }
        assertFalse(IntroMoviePlayback.active())
        assertEquals(1f, effects.outputGain)
        assertEquals(1f, jingle.outputGain)
    }
}
