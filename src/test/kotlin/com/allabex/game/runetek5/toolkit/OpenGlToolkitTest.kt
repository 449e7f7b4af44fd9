package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.graphics.hd.HdArbProgram
import com.allabex.game.runetek5.graphics.hd.HdCubeTextureGenerator
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.opengl.ProgramGL
import com.allabex.game.runetek5.graphics.shader.OpenGLShaderManager
import com.allabex.game.runetek5.graphics.shader.OpenGlShader
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.js5.library.NativeLibraryLoader
import com.allabex.game.runetek5.scene.ground.Ground
import java.awt.Canvas
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.File
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import org.lwjgl.opengl.ARBVertexProgram
import prinevio.OpenGL
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The OpenGL and HD toolkits on a window of their own: they need a display and an OpenGL driver
 * (the build's tests run under Xvfb with Mesa's software GL, which render.allowsoftgl lets in).
 */
class OpenGlToolkitTest {
    /** Draws a filled rectangle and a sprite with the toolkit of [renderMode] and reads the frame back. */
    private fun drawAndReadBack(renderMode: Int, type: Class<*>) {
        System.setProperty("render.allowsoftgl", "true")
        // --smaa --render-scale 2 as RuneTek5.main sets them, before ClientFeatures first loads.
        System.setProperty("client.smaa", "true")
        System.setProperty("client.renderScale", "2.0")
        // The native libraries the toolkit loads, from the stand-in server's native library archive (the
        // build compiles them to stubs/native), as the client's start hands the loader on.
        if (AbstractToolkit.nativeLibraryLoader == null) AbstractToolkit.setNativeLibraryLoader(NativeLibraryLoader(ServedArchive.provider(30)))
        val frame = Frame()
        val canvas = Canvas().apply { setSize(64, 48) }
        frame.add(canvas)
        frame.pack()
        frame.isVisible = true
        try {
            val toolkit = AbstractToolkit.create(renderMode, canvas, BlankMaterials, null, 0)
            assertTrue(type.isInstance(toolkit), "mode $renderMode made ${toolkit.javaClass.simpleName}")
            try {
                toolkit.applyClearFlags(3, 0)
                toolkit.drawFilledRectangle(4, 6, 10, 8, 0xff00ff00.toInt(), 0)
                // A 2x2 palette sprite: index 0 is transparent, index 1 red.
                val sprite = SpriteType().apply {
                    width = 2; height = 2
                    pallete = intArrayOf(0, 0xff0000)
                    pixels = byteArrayOf(1, 0, 1, 1)
                }
                toolkit.generateSprite(sprite, true).draw(30, 20, 1, -1, 1)
                val pixels = toolkit.copyPixelRectangle(0, 0, 64, 48).map { it and 0xffffff }
                assertEquals(80, pixels.count { it == 0x00ff00 }, "mode $renderMode rectangle")
                assertEquals(0xff0000, pixels[20 * 64 + 30], "mode $renderMode sprite")
                assertEquals(0, pixels[20 * 64 + 31], "mode $renderMode sprite's transparent pixel")
                assertEquals(3, pixels.count { it == 0xff0000 }, "mode $renderMode sprite")
                if (renderMode == 1) shadersThatFail(toolkit as OpenGlToolkit)
                val ground = drawGround(toolkit)
                if (toolkit is HdToolkit) {
                    assertEquals(0xffff0000.toInt(), toolkit.materialProvider!!.getPixels(10000, 1f, 2, 2, false)[0], "the pack's material")
                    drawScene(toolkit, ground)
                    arbPrograms(toolkit)
                }
            } finally {
                toolkit.cleanupAndShutdown()
            }
        } finally {
            frame.dispose()
        }
    }

    /** A shader that does not compile gives no shader, and shaders that do not link give no program. */
    private fun shadersThatFail(toolkit: OpenGlToolkit) {
        assertNull(OpenGlShader.createShader(toolkit, OpenGL.GL_FRAGMENT_SHADER, "void main() { gl_FragColor = 1; }"), "a shader with a type error")
        val vertex = OpenGlShader.createShader(toolkit, OpenGL.GL_VERTEX_SHADER, "void main() { gl_Position = vec4(0.0); }")
        val fragment = OpenGlShader.createShader(toolkit, OpenGL.GL_FRAGMENT_SHADER, "vec4 colour() { return vec4(1.0); }")
        assertNull(OpenGLShaderManager.link(toolkit, vertex, fragment), "a fragment shader without main")
    }

    /** ARB vertex programs with parameter arrays bound in braces load, and a fragment program loads with no error. */
    private fun arbPrograms(toolkit: HdToolkit) {
        val end = "MOV result.color, vertex.color;\nEND"
        assertNotNull(HdArbProgram.create(toolkit, "!!ARBvp1.0\nPARAM m[4] = { state.matrix.mvp };\nDP4 result.position.x, m[1], vertex.position;\n$end"), "a matrix array")
        assertNotNull(HdArbProgram.create(toolkit, "!!ARBvp1.0\nPARAM c[4] = { program.local[4..7] };\nMOV result.position, c[1];\n$end"), "a local parameter array")
        HdGl.glProgramStringARB(HdGl.GL_FRAGMENT_PROGRAM_ARB, ARBVertexProgram.GL_PROGRAM_FORMAT_ASCII_ARB, "!!ARBfp1.0\nEND")
        HdGl.glGetIntegerv(HdGl.GL_PROGRAM_ERROR_POSITION_ARB, ProgramGL.HANDLE, 0)
        assertEquals(-1, ProgramGL.HANDLE[0], "a fragment program's error position")
    }

    /**
     * A 4x4 ground of whole floor tiles as the map build adds them, drawn under the fog the
     * environment sets and seen from above as ClientState sets its camera: the floor shows, not the fog.
     */
    private fun drawGround(toolkit: AbstractToolkit): Ground {
        // The native heap the ground's buffers come from, as Renderers gives it to a new toolkit (smaller).
        toolkit.setNativeHeap(toolkit.getNativeMemory(4 shl 20)!!)
        val heights = Array(5) { IntArray(5) }
        val ground = toolkit.createGround(4, 4, heights, heights, 512, 0, 0)
        val colour = intArrayOf(0x57c0, 0x57c0) // green: hue 21, saturation 7, lightness 64
        for (x in 0 until 4) for (y in 0 until 4) {
            ground.calculateBlockTiles(x, y, intArrayOf(0, 512, 512, 0), null, intArrayOf(0, 0, 512, 512), null, intArrayOf(0, 2), intArrayOf(1, 3), intArrayOf(3, 1), colour, null, intArrayOf(-1, -1), intArrayOf(512, 512), null)
        }
        // The sun and fog as EnvironmentManager sets them (its default colours), before the tiles are lit.
        toolkit.xa(1.1f)
        toolkit.ZA(0xffffff, 0.75f, 1.2f, -200f, -240f, -200f)
        toolkit.L(0xc8c0a8, 1024, 0)
        toolkit.applyClearFlags(3, 0xc8c0a8)
        val projection = toolkit.getScratchMatrix()
        projection.setPerspective(32f, 24f, 64f, 64f, 50f, 10000f, 64f, 48f)
        toolkit.setModelMatrix(projection)
        toolkit.setCamera(toolkit.createMatrix().apply { createCamera(1024, -2000, 1024, 0, -4096 and 0x3fff, 0) })
        ground.renderFloor(2, 2, 2, Array(5) { BooleanArray(5) { true } }, false)
        val centre = toolkit.copyPixelRectangle(32, 24, 1, 1)[0] and 0xffffff
        assertTrue(centre != 0xc8c0a8 && centre shr 8 and 0xff > centre shr 16 and 0xff, "ground ${centre.toString(16)}")
        return ground
    }

    /**
     * The HD toolkit's scene as the client draws its game area (ClientState): with --render-scale 2 the
     * scene's viewport is the target's, twice the window's, and endScene runs it through SMAA (--smaa) and
     * copies it back to the window.
     */
    private fun drawScene(toolkit: HdToolkit, ground: Ground) {
        // The HD frame reads the map region the scene is drawn from.
        Resource.mapRegion = MapRegion(false)
        toolkit.KA(0, 0, 64, 48)
        ClientFeatures.beginScene(toolkit, 0, 0, 64, 48)
        toolkit.ya()
        toolkit.GA(0x0000ff)
        val viewport = IntArray(4)
        OpenGL.glGetIntegerv(2978, viewport, 0)
        assertEquals(listOf(0, 0, 128, 96), viewport.toList(), "scene viewport at render scale 2")
        toolkit.drawFilledRectangle(4, 6, 10, 8, 0xff00ff00.toInt(), 0)
        // --smaa: endScene makes the SMAA filter (its shaders and lookups from the build's resources) and runs
        // the scene through its three passes before the copy.
        val out = System.out
        val printed = ByteArrayOutputStream()
        System.setOut(PrintStream(printed, true))
        try {
            ClientFeatures.endScene(toolkit)
        } finally {
            System.setOut(out)
        }
        assertTrue("SMAA 1x on" in printed.toString(), "SMAA filter: $printed")
        val pixels = toolkit.copyPixelRectangle(0, 0, 64, 48).map { it and 0xffffff }
        assertEquals(0x00ff00, pixels[10 * 64 + 8], "scene rectangle in the window")
        assertEquals(0x0000ff, pixels[2 * 64 + 2], "scene's clear colour in the window")
        // The rectangle's left edge (drawn 0.35 px in, 0.7 px at twice the size) is filtered down to a mix.
        val edge = pixels[10 * 64 + 4]
        assertTrue(edge and 0xff00 in 1..0xfe00 && edge and 0xff in 1..0xfe, "edge ${edge.toString(16)} is a mix")
        // The next frame's ground, drawn after SMAA's passes, still comes through them.
        ClientFeatures.beginScene(toolkit, 0, 0, 64, 48)
        toolkit.applyClearFlags(3, 0xc8c0a8)
        ground.renderFloor(2, 2, 2, Array(5) { BooleanArray(5) { true } }, false)
        ClientFeatures.endScene(toolkit)
        val centre = toolkit.copyPixelRectangle(32, 24, 1, 1)[0] and 0xffffff
        assertTrue(centre != 0xc8c0a8 && centre shr 8 and 0xff > centre shr 16 and 0xff, "ground after SMAA ${centre.toString(16)}")
        drawHdFrame(toolkit, ground)
    }

    /** One game frame as ClientState draws it, the ground seen level from 5000 units off: its sky (top row) and ground pixels. */
    private fun hdFrame(toolkit: HdToolkit, ground: Ground, settings: String): List<Int> {
        for (setting in settings.split(',')) HdSettings.set(setting.substringBefore('='), setting.substringAfter('='))
        // The second frame's fog is the one the first frame's HD features prepared.
        for (frame in 0 until 2) {
            ClientFeatures.beginScene(toolkit, 0, 0, 64, 48)
            toolkit.ya()
            toolkit.GA(0xc8c0a8)
            toolkit.setCamera(toolkit.createMatrix().apply { createCamera(1024, -600, -5000, 0, 0, 0) })
            toolkit.setModelMatrix(toolkit.getScratchMatrix().apply { setPerspective(32f, 24f, 64f, 64f, 50f, 10000f, 64f, 48f) })
            ground.renderFloor(2, 2, 2, Array(5) { BooleanArray(5) { true } }, false)
            ClientFeatures.endScene(toolkit)
        }
        return toolkit.copyPixelRectangle(0, 0, 64, 48).let { listOf(it[32] and 0xffffff, it[30 * 64 + 32] and 0xffffff) }
    }

    /**
     * The HD frame over the scene: the sky fills what the ground leaves at the far plane, the HD fog (6.5 tiles deep
     * for every 10 tiles of its end) reaches the ground that the game's 2-tile band leaves clear, and the tone map of
     * the post chain changes both. The environment's sun cube, made from the pack's material, is an HD cube map that
     * the reflecting materials sample, and two of them blend into one.
     */
    private fun drawHdFrame(toolkit: HdToolkit, ground: Ground) {
        val (clear, floor) = hdFrame(toolkit, ground, "sky=off,fog=off,tonemap=off")
        assertEquals(0xc8c0a8, clear, "the clear colour above the ground")
        val (sky, floorUnderSky) = hdFrame(toolkit, ground, "sky=on")
        assertTrue(sky and 0xff > sky shr 16 and 0xff, "sky ${sky.toString(16)} blue at the top")
        assertEquals(floor, floorUnderSky, "the ground in front of the sky")
        val fogged = hdFrame(toolkit, ground, "sky=off,fog=on")[1]
        assertTrue(fogged shr 16 and 0xff > (floor shr 16 and 0xff) + 32, "fog ${fogged.toString(16)} over the ground ${floor.toString(16)}")
        val toned = hdFrame(toolkit, ground, "fog=off,tonemap=aces")
        assertTrue(toned[0] != clear && toned[1] != floor, "tone mapped ${toned.map { it.toString(16) }}")
        HdSettings.set("tonemap", "off")
        val sun = toolkit.createCubeTexture(10000, 10000, 10000, 10000, 10000, 10000)
        toolkit.setSunCubeTexture(sun)
        assertEquals(128, toolkit.environmentSampler!!.cubeTexture!!.size, "the pack's material as a large texture")
        assertTrue(toolkit.drawQuad(sun, toolkit.createCubeTexture(10000, 10000, 10000, 10000, 10000, 10000), 0.5f, null) is HdCubeTextureGenerator)
    }

    /** An HD pack with one material of its own (id 10000, a red file), which the HD toolkit's materials serve. */
    private fun hdPack() {
        val pack = createTempDirectory("hdpack").toFile()
        File(pack, "data").mkdirs()
        File(pack, "data/materials.json").writeText("""{ "materials": [ { "texture": 10000, "albedo": "albedo.png" } ] }""")
        File(pack, "materials/10000").mkdirs()
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 2, 2, IntArray(4) { 0xff0000 }, 0, 2) }, "png", File(pack, "materials/10000/albedo.png"))
        System.setProperty("client.hd.dataDir", File(pack, "data").path)
    }

    @Test
    fun `the OpenGL and HD toolkits draw shapes and sprites into their frame`() {
        drawAndReadBack(1, OpenGlToolkit::class.java)
        hdPack()
        drawAndReadBack(6, HdToolkit::class.java)
    }
}
