/*
 * Plays one local cinematic from shots.json and audio.json, written to a temp directory named by
 * the cinematic.dir property. The scene region holds one door leaf, and CinematicDirector is
 * stepped frame by frame until it is idle or 5 s pass. While it plays, the test records each
 * shot's field of view, the camera's height and x, the overlay pixels and the door's turn.
 * Afterwards it checks these against the timeline, checks the cue's loudness, and checks that the
 * camera mode and lens limits were restored.
 */
package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.gameobject.StationaryWall
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.sound.SoundFiles
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.tools.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.Out
import java.awt.Canvas
import java.nio.file.Files
import kotlin.math.abs
import kotlin.math.atan2

class CinematicDirectorTest {
    /**
     * S0 runs 0 to 0.3 s at 35 mm, moving 2 tiles east while looking one tile ahead, with a shake
     * cue at 0.1 s. S1 holds at 70 mm until 0.6 s. The overlay fades in from 0 to 0.1 s and out
     * from 0.5 to 0.6 s. The leaf slams at 0.05 s and swings to 80° between 0.2 and 0.4 s.
     */
    private val shots = """{"shots": [
        {"id": "S0", "t0": 0, "t1": 0.3, "lens_mm": 35, "handheld": 0, "shake": [{"t": 0.1, "amp": 10}],
         "keys": [{"t": 0, "pos": [3200, 3200, 2], "look": [3201, 3200, 2]}, {"t": 0.3, "pos": [3202, 3200, 2], "look": [3203, 3200, 2]}]},
        {"id": "S1", "t0": 0.3, "t1": 0.6, "lens_mm": 70, "handheld": 0,
         "keys": [{"t": 0.3, "pos": [3202, 3200, 2], "look": [3203, 3200, 2]}]}],
        "overlay": {"fade_in": [0, 0.1], "fade_out": [0.5, 0.6], "end_fade_in": 0.1},
        "doors": {"swing": [0.2, 0.4], "open_deg": 80, "slams": [0.05], "leaves": [{"tile": [3205, 3206]}],
                  "doorway_centre": [3205, 3212], "outward": [1, 0]}}"""

    /** A synth cue (effect 0) at 0.05 s. */
    private val audio = """{"runtime": 0.6, "cues": [{"t": 0.05, "id": 0, "type": "synth"}]}"""

    @Test
    fun `a local run plays its shots with their lenses, its cued sound and its door swing, ends, and gives the camera back`() {
        val dir = Files.createTempDirectory("cinematic")
        Files.createDirectories(dir.resolve("lumbridge_intro"))
        Files.writeString(dir.resolve("lumbridge_intro/shots.json"), shots)
        Files.writeString(dir.resolve("lumbridge_intro/audio.json"), audio)
        System.setProperty("cinematic.dir", dir.toString())
        SoundFiles.startAudio(listOf(SoundFiles.sineEffect(441, 300)))
        // The region around (3200, 3200) built from the stand-in's flat maps (base 3152), and a door
        // leaf on its tile (3205, 3206): a wall loc whose art is a 512-unit panel along z.
        val toolkit = SafeModeToolkit(Canvas(), null, 64, 64).also { Renderers.activeToolkit = it }
        val configs = ServedArchive.provider(2)
        TypeLists.FLO = FloTypeList(configs)
        TypeLists.FLU = FluTypeList(configs)
        Resource.MAPS = ServedArchive.provider(5)
        val region = MapRegion(false).also { Resource.mapRegion = it }
        region.loctypeList = ObjectTypeList(Game.RUNESCAPE, Language.ENGLISH, configs, configs)
        val rebuild = Out().p1(0).p2(400).p2(400).p1(0).bytes(ByteArray(64)).toByteArray()
        region.initialize(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(rebuild.size).also { rebuild.copyInto(it.buffer) }))
        assertTrue(region.loadRegion())
        val scene = region.scene!!
        // The leaf sits at local tile (53, 54), since 3205 − 3152 = 53 and 3206 − 3152 = 54. Each
        // coordinate is the tile centre in 512-unit tiles, for example 53 × 512 + 256 = 27392.
        val door = StationaryWall(scene, toolkit, region.loctypeList!!, region.loctypeList!!.list(0), 0, 0, 53 * 512 + 256, 0, 54 * 512 + 256, false, 0, 0, false)
        door.model = toolkit.createModel(Mesh(3, 1, 0).apply {
            numVertices = 3; numFaces = 1
            // A triangle spans z from −256 to 256, with its third corner 400 units along −y. The
            // hinge end is therefore at z −256 and the free end 512 units away.
            verticesZ!![0] = -256; verticesZ!![1] = 256; verticesY!![2] = -400
            facesA!![0] = 0; facesB!![0] = 1; facesC!![0] = 2
        }, 0, 0, 64, 768)
        scene.addWall(0, 53, 54, door, null)
        // Known camera mode and lens limits, so the end of the test can tell they were restored.
        Camera.cameraCalculationType = 2
        Client.aspectFovMin = 100
        Client.aspectFovMax = 200

        val pixels = toolkit.colourBuffer!!
        /** The viewport overlay drawn over a white picture: the top row and centre pixel. */
        fun overlay(): Pair<Int, Int> {
            // The picture is filled white first, so a pixel the overlay leaves alone reads
            // 0xFFFFFF. The alpha byte is masked off.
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
        var doorTurn = 0.0
        var doorSwing = 0.0
        var freeEndX = 0f
        val block = IntArray(512)
        val started = System.nanoTime()
        // The loop ends at IDLE; the 5 s cap only keeps a stuck run from hanging, and the
        // assertions after the loop catch that case.
        while (CinematicDirector.state != CinematicDirector.State.IDLE && System.nanoTime() - started < 5_000_000_000L) {
            CinematicDirector.frame()
            if (CinematicDirector.state == CinematicDirector.State.PLAYING) {
                seen[CinematicDirector.currentShot!!.id] = Client.aspectFovMin
                assertEquals(6, Camera.cameraCalculationType)
                // The frame's camera, as the scene draw places it for type 6: 2 tiles up, looking east.
                CinematicCamera.place()
                val t = CinematicDirector.time
                // Distance from an absolute Z of −2 × 512, the keyed height. It must stay 0 before
                // the shake cue at 0.1 s and become nonzero from 0.1 to 0.3 s.
                val lift = abs(Camera.cameraPositionAbsoluteZ + 2 * 512)
                if (t < 0.1) calm = maxOf(calm, lift) else if (t < 0.3) shaken = maxOf(shaken, lift)
                if (t < 0.1) assertEquals(12288, Camera.cameraRoll)
                // The first playing frame gives the opening sample. Later frames between 0.2 and
                // 0.45 s overwrite the middle one, so the last such frame is the one kept.
                if (opening == null) opening = overlay() else if (t in 0.2..0.45) middle = overlay()
                // S0 moves x linearly by 2 tiles over 0.3 s, offset by the base 3152 and scaled by
                // 512. At t = 0.06 that gives (3200.4 − 3152) × 512 = 24780.8, within 40.
                if (t < 0.1) assertEquals(((3200 + 2 * t / 0.3 - 3152) * 512).toDouble(), Camera.cameraPositionAbsoluteX.toDouble(), 40.0)
                // The door's turn about its hinge as its draw applies it (over an identity pose).
                val m = CinematicDoors.matrixFor(door, Matrix43().apply { updateIdentitiyMatrix() })
                // Only frames where matrixFor returns a matrix update the door values, so the
                // values kept come from the last such frame.
                if (m != null) {
                    // For a turn about the vertical axis, xA is the cosine and xC the sine, so
                    // atan2 gives the turn in degrees.
                    doorTurn = Math.toDegrees(atan2(m.xC.toDouble(), m.xA.toDouble()))
                    doorSwing = CinematicDoors.angleAt(CinematicDirector.timeline!!.doors!!, t)
                    // The hinge end (z -256) stays put; the free end (z 256) swings.
                    assertEquals(0f, -256 * m.xC + m.xD, 0.01f)
                    assertEquals(-256f, -256 * m.zC + m.zD, 0.01f)
                    // The free end is 512 units from the hinge, so its x is 512 × sin(angle). That
                    // is about 504 at 80°, and above 450 only past about 61.5°.
                    freeEndX = 256 * m.xC + m.xD
                }
            }
            // Each pass pulls a 512-sample block from the effect player and keeps the peak of its
            // first 256 samples, so the 0.05 s cue registers as loudness.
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
        // The door leaf was claimed and turned outward (+x) by the swing's angle; now it is let go.
        assertEquals(doorSwing, doorTurn, 0.01)
        assertTrue(doorSwing > 70 && freeEndX > 450, "door at $doorSwing, free end at $freeEndX")
        assertFalse(CinematicDoors.claims(door))
        // The doors flex at the slam, swing open from 0.2 s to 0.4 s and then hold open.
        val doors = tl.doors!!
        // Just after the slam the angle is small but not zero. Mid-swing it lies strictly between
        // closed and open, and well after the swing it is exactly open_deg.
        assertTrue(abs(CinematicDoors.angleAt(doors, 0.1)) in 0.01..2.0)
        assertTrue(CinematicDoors.angleAt(doors, 0.3) in 1.0..79.0)
        assertEquals(80.0, CinematicDoors.angleAt(doors, 1.2))
        // The camera and the lens limits are handed back.
        assertEquals(2, Camera.cameraCalculationType)
        assertEquals(100, Client.aspectFovMin.toInt())
        assertEquals(200, Client.aspectFovMax.toInt())
    }
}
