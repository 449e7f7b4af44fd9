package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.SoundFiles
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Canvas
import java.nio.file.Files
import kotlin.math.abs

class CinematicDirectorTest {
    private val shots = """{"shots": [
        {"id": "S0", "t0": 0, "t1": 0.3, "lens_mm": 35, "handheld": 0, "shake": [{"t": 0.1, "amp": 10}],
         "keys": [{"t": 0, "pos": [3200, 3200, 2], "look": [3201, 3200, 2]}, {"t": 0.3, "pos": [3202, 3200, 2], "look": [3203, 3200, 2]}]},
        {"id": "S1", "t0": 0.3, "t1": 0.6, "lens_mm": 70, "handheld": 0,
         "keys": [{"t": 0.3, "pos": [3202, 3200, 2], "look": [3203, 3200, 2]}]}],
        "overlay": {"fade_in": [0, 0.1], "fade_out": [0.5, 0.6], "end_fade_in": 0.1},
        "doors": {"swing": [0.2, 0.4], "open_deg": 80, "slams": [0.05]}}"""

    /** A synth cue (effect 0) at 0.05 s. */
    private val audio = """{"runtime": 0.6, "cues": [{"t": 0.05, "id": 0, "type": "synth"}]}"""

    @Test
    fun `a local run plays its shots with their lenses and its cued sound, ends, and gives the camera back`() {
        val dir = Files.createTempDirectory("cinematic")
        Files.createDirectories(dir.resolve("lumbridge_intro"))
        Files.writeString(dir.resolve("lumbridge_intro/shots.json"), shots)
        Files.writeString(dir.resolve("lumbridge_intro/audio.json"), audio)
        System.setProperty("cinematic.dir", dir.toString())
        SoundFiles.startAudio(listOf(SoundFiles.sineEffect(441, 300)))
        Resource.mapRegion = MapRegion(false).apply { baseCoordinates = CoordGrid(0, 3150, 3150) }
        Camera.cameraCalculationType = 2
        Client.aspectFovMin = 100
        Client.aspectFovMax = 200

        val pixels = SafeModeToolkit(Canvas(), null, 64, 64).also { Renderers.activeToolkit = it }.colourBuffer!!
        /** The viewport overlay drawn over a white picture: the top row and centre pixel. */
        fun overlay(): Pair<Int, Int> {
            pixels.fill(0xFFFFFF)
            CinematicDirector.drawViewportOverlay(0, 0, 64, 64)
            return Pair(pixels[0] and 0xFFFFFF, pixels[32 * 64 + 32] and 0xFFFFFF)
        }
        assertTrue(CinematicDirector.playLocal(null).startsWith("playing"))
        var opening: Pair<Int, Int>? = null
        var middle: Pair<Int, Int>? = null
        val seen = LinkedHashMap<String, Short>()
        var loudest = 0
        var calm = 0
        var shaken = 0
        val block = IntArray(512)
        val started = System.nanoTime()
        while (CinematicDirector.state != CinematicDirector.State.IDLE && System.nanoTime() - started < 5_000_000_000L) {
            CinematicDirector.frame()
            if (CinematicDirector.state == CinematicDirector.State.PLAYING) {
                seen[CinematicDirector.currentShot!!.id] = Client.aspectFovMin
                assertEquals(6, Camera.cameraCalculationType)
                // The frame's camera, as the scene draw places it for type 6: 2 tiles up, looking east.
                CinematicCamera.place()
                val t = CinematicDirector.time
                val lift = abs(Camera.cameraPositionAbsoluteZ + 2 * 512)
                if (t < 0.1) calm = maxOf(calm, lift) else if (t < 0.3) shaken = maxOf(shaken, lift)
                if (t < 0.1) assertEquals(12288, Camera.cameraRoll)
                if (opening == null) opening = overlay() else if (t in 0.2..0.45) middle = overlay()
                if (t < 0.1) assertEquals(((3200 + 2 * t / 0.3 - 3150) * 512).toDouble(), Camera.cameraPositionAbsoluteX.toDouble(), 40.0)
            }
            SoundEffectPlayer.soundEffectPlayer!!.fillSoundBuffer(block)
            loudest = maxOf(loudest, block.take(256).maxOf { abs(it) })
            Thread.sleep(5)
        }
        assertEquals(CinematicDirector.State.IDLE, CinematicDirector.state)
        val tl = CinematicDirector.timeline!!
        assertEquals(listOf("S0", "S1"), seen.keys.toList())
        assertEquals(CinematicCamera.aspectFovFor(35.0, tl.sensorMm).toShort(), seen["S0"])
        assertEquals(CinematicCamera.aspectFovFor(70.0, tl.sensorMm).toShort(), seen["S1"])
        assertTrue(loudest > 10000, "cue not heard: $loudest")
        assertEquals(0, calm)
        // Letterboxed (2.39:1) throughout; black at the start of the fade-in, clear mid-movie.
        assertEquals(Pair(0, 0), opening)
        assertEquals(Pair(0, 0xFFFFFF), middle)
        assertTrue(shaken > 0, "no shake")
        // The doors flex at the slam, swing open from 0.2 s to 0.4 s and then hold open.
        val doors = tl.doors!!
        assertTrue(abs(CinematicDoors.angleAt(doors, 0.1)) in 0.01..2.0)
        assertTrue(CinematicDoors.angleAt(doors, 0.3) in 1.0..79.0)
        assertEquals(80.0, CinematicDoors.angleAt(doors, 1.2))
        // The camera and the lens limits are handed back.
        assertEquals(2, Camera.cameraCalculationType)
        assertEquals(100, Client.aspectFovMin.toInt())
        assertEquals(200, Client.aspectFovMax.toInt())
    }
}
