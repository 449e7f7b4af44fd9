package com.allabex.game.runetek5.graphics.modern

import com.allabex.game.runetek5.MapBuildStep
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.js5.library.NativeLibraryLoader
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.MapRegionTest
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.BlankMaterials
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.utils.ColorUtil
import java.awt.Canvas
import java.awt.Frame
import org.lwjgl.opengl.GL11
import stubs.server.Out
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The modern GL toolkit (render mode 3) draws a region's ground through its modern ground renderer,
 * and a scene's sky, grass, effects and sun shadow map.
 * Needs a display and an OpenGL driver (the build's tests run under Xvfb with Mesa's software GL).
 */
class ModernGroundTest {
    /** One frame as the client draws it: clear, camera [height] units above the ground's centre looking down, the ground. */
    private fun drawFrame(toolkit: ModernGLToolkit, ground: Ground, height: Int): Pair<List<Int>, Float> {
        // The blue clear lets the assertions spot any pixel the ground leaves uncovered.
        toolkit.applyClearFlags(3, 0x0000ff)
        // The ground spans 8 tiles of 512, so 2048, 2048 is its centre. The mask wraps -4096 into
        // the 0..16383 angle range, giving 12288.
        toolkit.setCamera(Matrix43().apply { createCamera(2048, -height, 2048, 0, -4096 and 0x3fff, 0) })
        // Every tile of the 9x9 visibility grid is marked visible, so none is culled.
        ground.renderFloor(4, 4, 4, Array(9) { BooleanArray(9) { true } }, false)
        toolkit.flushAllPendingDraws()
        val depth = FloatArray(1)
        // Reads the depth under the view's centre pixel (32, 24) after the flush, when the ground
        // has been written.
        GL11.glReadPixels(32, 24, 1, 1, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, depth)
        // Only RGB is kept, so alpha never affects the comparisons.
        return toolkit.copyPixelRectangle(0, 0, 64, 48).map { it and 0xffffff } to depth[0]
    }

    /** One scene as the client draws it: its atmosphere, the scene opened, a clear, the camera 300 units up at the plane's edge looking along it, the ground, then [models]. */
    private fun drawScene(toolkit: ModernGLToolkit, ground: Ground, models: () -> Unit = {}): List<Int> {
        toolkit.setSceneAtmosphere(0xc8c0a8, 0, 0xffffff, 0f, 0f, 0f, 8, 8, false, false)
        toolkit.beginScene(0, 0, 64, 48)
        toolkit.applyClearFlags(3, 0x0000ff)
        toolkit.setCamera(Matrix43().apply { createCamera(2048, -300, 0, 0, -256 and 0x3fff, 0) })
        ground.renderFloor(4, 4, 4, Array(9) { BooleanArray(9) { true } }, false)
        models()
        toolkit.endScene()
        return toolkit.copyPixelRectangle(0, 0, 64, 48).map { it and 0xffffff }
    }

    /** Runs [test] on a modern toolkit over a 64x48 canvas, with an 8x8-tile plane of flat green floor. */
    private fun withGround(test: (ModernGLToolkit, Ground) -> Unit) {
        // Without this the toolkit is not made on a software GL driver such as Mesa's.
        System.setProperty("render.allowsoftgl", "true")
        // The loader is installed once and shared by every test in the run.
        if (AbstractToolkit.nativeLibraryLoader == null) AbstractToolkit.setNativeLibraryLoader(NativeLibraryLoader(ServedArchive.provider(30)))
        val frame = Frame()
        val canvas = Canvas().apply { setSize(64, 48) }
        frame.add(canvas)
        frame.pack()
        // The canvas sits in a packed, visible frame, so it is displayable when the GL toolkit is
        // made on it.
        frame.isVisible = true
        try {
            val toolkit = AbstractToolkit.create(3, canvas, BlankMaterials, null, 0) as ModernGLToolkit
            try {
                // Its native heap, as Renderers hands one to the toolkit it makes.
                toolkit.setNativeHeap(toolkit.getNativeMemory(1 shl 20))
                // Each tile added as MapLoader.addGroundTiles adds it.
                val heights = Array(9) { IntArray(9) }
                val ground = toolkit.createGround(8, 8, heights, heights, 512, 0, 0)
                val green = ColorUtil.rgbToHsl24(0x4a7a2e)
                for (x in 0 until 8) for (z in 0 until 8) {
                    // Each 512-unit quad is split into the triangles (0, 1, 3) and (2, 3, 1) of
                    // its corners.
                    ground.calculateBlockTiles(
                        x, z, intArrayOf(0, 512, 512, 0), null, intArrayOf(0, 0, 512, 512), null, intArrayOf(0, 2), intArrayOf(1, 3), intArrayOf(3, 1),
                        intArrayOf(green, green), null, intArrayOf(-1, -1), intArrayOf(512, 512), WaterTile(),
                    )
                }
                // Light is uploaded once, after every tile has been added.
                ground.uploadLight()
                toolkit.setModelMatrix(Matrix44().apply { setPerspective(32f, 24f, 64f, 64f, 50f, 8000f, 64f, 48f) })
                test(toolkit, ground)
            } finally {
                // The toolkit is shut down before the frame is disposed, so the GL context goes
                // before its canvas.
                toolkit.cleanupAndShutdown()
            }
        } finally {
            frame.dispose()
        }
    }

    @Test
    fun `the modern toolkit draws the region's ground`() = withGround { toolkit, ground ->
        val (near, nearDepth) = drawFrame(toolkit, ground, 1000)
        assertTrue(toolkit.groundRendererForShadows()!!.getFrameStats().drawCalls > 0, "ground layers drawn by the modern renderer")
        // 24 * 64 + 32 is the centre pixel of the 64x48 read-back.
        val centre = near[24 * 64 + 32]
        assertTrue(centre != 0x0000ff && (centre shr 8 and 0xff) > (centre shr 16 and 0xff) && (centre shr 8 and 0xff) > (centre and 0xff), "green ground, got ${centre.toString(16)}")
        assertEquals(0, near.count { it == 0x0000ff }, "the ground covers the view from above")

        // The interface's 2D batch between frames turns depth off; the next frame's clear and
        // ground still write depth: the farther ground lies deeper.
        toolkit.drawFilledRectangle(0, 0, 8, 8, 0xffffffff.toInt(), 0)
        toolkit.flushAllPendingDraws()
        assertEquals(64, toolkit.copyPixelRectangle(0, 0, 64, 48).count { it and 0xffffff == 0xffffff }, "2D batch over the ground")
        val (far, farDepth) = drawFrame(toolkit, ground, 2000)
        assertEquals(centre, far[24 * 64 + 32], "ground drawn again after the 2D pass")
        // Below 1 means the ground wrote depth there rather than the clear's far value remaining.
        assertTrue(farDepth > nearDepth && farDepth < 1f, "depth $nearDepth then $farDepth")
    }

    @Test
    fun `the minimap's floor baked on the modern toolkit shows through its mask`() = withGround { toolkit, ground ->
        // As ComponentMinimap bakes a block: a blank image (not a power of two on a side), the
        // floor drawn at 4 pixels a tile, the block's clear-colour rectangle over it, copied into
        // it; a second block after the first's batch; then drawn through the minimap's mask.
        val image = toolkit.createNativeSprite(IntArray(40 * 40), 40, 40, 40)
        // The second pass checks that a capture made after a finished batch still takes the floor.
        repeat(2) {
            toolkit.applyClearFlags(3, 0)
            ground.renderMinimapFloor(0, 0, 0, 0, 8, 8, Array(9) { BooleanArray(9) { true } })
            toolkit.drawFilledRectangle(0, 0, 32, 32, 0x050505, 2)
            // Copies the 32x32 block into the image 4 pixels in from its top-left corner.
            image.captureScreenRegion(4, 4, 32, 32, 0, 0)
        }
        toolkit.applyClearFlags(3, 0)
        // The image's centre (20, 20) is drawn at (32, 24). The full 24x24 mask at (20, 12) covers
        // x 20..43 and y 12..35, including that pixel.
        image.rotate(32f, 24f, 20, 20, 4096, 0, toolkit.createComponentSurface(24, 24, IntArray(24), IntArray(24) { 24 }), 20, 12)
        toolkit.flushAllPendingDraws()
        val centre = toolkit.copyPixelRectangle(0, 0, 64, 48)[24 * 64 + 32]
        assertTrue((centre shr 8 and 0xff) > (centre shr 16 and 0xff) && (centre shr 8 and 0xff) > (centre and 0xff), "green floor, got ${centre.toString(16)}")
    }

    @Test
    fun `a model drawn in the modern toolkit's scene shows over its ground and sky`() = withGround { toolkit, ground ->
        SceneEffectSettings.sky = true
        SceneEffectSettings.fog = true
        SceneEffectSettings.grade = true
        // A white triangle standing on the ground 1500 units ahead of the camera, facing it.
        val mesh = Mesh(3, 1, 0).apply {
            numVertices = 3; numFaces = 1
            // The base runs from x = -300 to 300 at height 0; the apex is 600 units up, since
            // negative y is up.
            verticesX!![0] = 300; verticesX!![1] = -300; verticesY!![2] = -600
            facesA!![0] = 0; facesB!![0] = 1; facesC!![0] = 2
            facesColor!![0] = 127
        }
        val model = toolkit.createModel(mesh, 0, 0, 64, 768)
        val bare = drawScene(toolkit, ground)
        // 1500 units ahead along the camera's view, at the plane's middle x of 2048.
        val scene = drawScene(toolkit, ground) { model.drawMatrixThreaded(Matrix43().apply { translate(2048f, 0f, 1500f) }, null, 0) }
        assertTrue(scene[24 * 64 + 32] != bare[24 * 64 + 32], "the model over the view's centre, got ${scene[24 * 64 + 32].toString(16)}")
        // The pick test (the mini menu's, the outlines' mask) finds the model on the rows it is drawn
        // on (below the sky's top rows, whose clouds move between the two scenes).
        val drawn = (8 until 48).filter { scene[it * 64 + 32] != bare[it * 64 + 32] }
        assertEquals(drawn, (8 until 48).filter { model.calculateProjection(32, it, Matrix43().apply { translate(2048f, 0f, 1500f) }, false, 0) })

        // The 2D after the scene (the open mini menu: its box, and clear sprites whose filter the
        // toolkit sets on its first unit, batched on two) shows over it; the next scene's model
        // still draws untextured.
        val sprites = List(2) { toolkit.createNativeSprite(IntArray(16), 0, 4, 4, 4, true) }
        toolkit.drawFilledRectangle(8, 8, 16, 16, 0xff00ff, 0)
        repeat(2) { sprites.forEach { it.draw(0, 0, 0, -1, 1) } }
        // Flushes the 2D before the box is read back.
        toolkit.render()
        assertEquals(0xff00ff, toolkit.copyPixelRectangle(0, 0, 64, 48)[16 * 64 + 16] and 0xffffff, "the box over the scene")
        val again = drawScene(toolkit, ground) { model.drawMatrixThreaded(Matrix43().apply { translate(2048f, 0f, 1500f) }, null, 0) }
        assertEquals(scene[24 * 64 + 32], again[24 * 64 + 32], "the model in the scene after the 2D")
    }

    @Test
    fun `the modern toolkit's scene gets its sky, grass, effects and sun shadows`() = withGround { toolkit, ground ->
        SceneEffectSettings.cloudCover = 0f
        SceneEffectSettings.ambientOcclusion = false
        SceneEffectSettings.sunRays = false
        SceneEffectSettings.sunAzimuth = 0f
        fun switches(on: Boolean) {
            SceneEffectSettings.sky = on
            SceneEffectSettings.fog = on
            SceneEffectSettings.grade = on
            SceneEffectSettings.grass = on
            SceneEffectSettings.shadows = on
        }
        switches(false)
        val plain = drawScene(toolkit, ground)
        // Pixel 0 is the top-left corner, above the horizon.
        assertEquals(0x0000ff, plain[0], "the clear colour above the horizon")
        assertTrue(toolkit.groundRendererForShadows()!!.sunShadow?.replacesBlobShadows() != true, "no sun shadow map with render.shadows off")

        // Sky above the horizon, the map's edge fog and the grade on the ground; and the sun's map.
        switches(true)
        val effects = drawScene(toolkit, ground)
        assertTrue(effects[0] != 0x0000ff, "sky, got ${effects[0].toString(16)}")
        assertTrue(effects[47 * 64 + 32] != plain[47 * 64 + 32], "fogged and graded ground, got ${effects[47 * 64 + 32].toString(16)}")
        // The sun's map is checked only after a further scene with the effects on.
        drawScene(toolkit, ground)
        assertTrue(toolkit.groundRendererForShadows()!!.sunShadow!!.replacesBlobShadows(), "the sun's map handed to the ground")

        // The sun (render.sunazimuth) swings round behind the camera: its glow leaves the sky once eased.
        SceneEffectSettings.sunAzimuth = 180f
        // Straight after the change the sky is unchanged, since the sun moves towards its new
        // azimuth gradually.
        assertEquals(effects[0], drawScene(toolkit, ground)[0], "the sun eased from where it was")
        // Long enough for the easing to finish.
        Thread.sleep(1600)
        assertTrue(drawScene(toolkit, ground)[0] != effects[0], "the sky without the sun ahead, got ${effects[0].toString(16)}")

        // Grass tufts (locs named Grass, as ground decorations) on every tile of the plane, in the
        // square at the region's south-west corner: the map build step builds the region on the
        // modern toolkit, which grows blades over the ground from its marks and heights.
        Renderers.activeToolkit = toolkit
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        val configs = ServedArchive.provider(2)
        TypeLists.FLO = FloTypeList(configs)
        TypeLists.FLU = FluTypeList(configs)
        // Loc 0 is named Grass, so the tiles' decorations count as grass tufts.
        TypeLists.LOC = ObjectTypeList(Game.RUNESCAPE, Language.ENGLISH, configs, configs).also { it.list(0).name = "Grass" }
        val locs = Out().p1(1)
        for (x in 0 until 8) for (z in 0 until 8) locs.p1(if (x == 0 && z == 0) 1 else if (z == 0) 57 else 1).p1(22 shl 2)
        Resource.MAPS = ServedArchive.provider(5, MapRegionTest.Maps(listOf("l49_49" to locs.p1(0).p1(0).toByteArray()), emptyMap()))
        // 398 is the region's chunk coordinate; (398 − 6) × 8 = 3136 is the base x asserted below,
        // and 3136 / 64 = 49 is the l49_49 square.
        val rebuild = Out().p1(0).p2(398).p2(398).p1(0).apply { repeat(16) { p4(0) } }.toByteArray()
        // The loader is set before the region is initialised from the rebuild packet.
        Resource.mapRegionLoaderTask = AsyncMapLoader()
        Resource.mapRegion = MapRegion(false).apply {
            loctypeList = TypeLists.LOC!!
            initialize(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(rebuild.size).also { rebuild.copyInto(it.buffer) }))
        }
        MapBuildStep.tick(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
        assertEquals(3136, Resource.mapRegion!!.baseCoordinates.x)
        val lawn = drawScene(toolkit, ground)
        // The same ground drawn without grass; any differing pixel is a blade.
        SceneEffectSettings.grass = false
        val bare = drawScene(toolkit, ground)
        assertTrue(lawn.indices.count { lawn[it] != bare[it] } > 0, "grass blades")
    }
}
