package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.js5.library.NativeLibraryLoader
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.BlankMaterials
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import java.awt.Canvas
import java.awt.Dimension
import java.awt.Frame
import java.awt.Graphics
import java.awt.GraphicsEnvironment
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import org.junit.jupiter.api.Assumptions.assumeFalse
import prinevio.OpenGL
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * `--scale 2` (client.scale) with the software toolkit: the game's canvas is twice the game's size
 * on screen, the toolkit draws the game's pixels and shows them doubled, and the mouse is read in
 * game pixels; the HD toolkit's scene and 2D fill the canvas likewise. In a JVM of its own, as the
 * scale is read once.
 */
class ClientScaleTest {
    /**
     * Set before any test builds a canvas or toolkit, since the scale is read only once per JVM.
     */
    init {
        System.setProperty("client.scale", "2")
        // --render-scale 1: the HD scene goes through its target, the game's size.
        System.setProperty("client.renderScale", "1.0")
    }

    @Test
    fun `at scale 2 the canvas, the software toolkit's picture and the mouse follow the scale`() {
        // A size of 20×15 game pixels makes a 40×30 component at scale 2.
        assertEquals(Dimension(40, 30), GameCanvas(Canvas()).apply { setSize(20, 15) }.size)

        // A canvas of 40x30 screen pixels, its picture kept in an image.
        val screen = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        val canvas = object : Canvas() { override fun getGraphics(): Graphics = screen.createGraphics() }.apply { setSize(40, 30) }
        val toolkit = AbstractToolkit.create(0, canvas, null, null, 0)
        Renderers.activeToolkit = toolkit
        // The toolkit draws at game size, half the canvas each way.
        assertEquals(20 to 15, toolkit.display!!.getWidth() to toolkit.display!!.getHeight())
        // One white game pixel at (5, 5) covers screen pixels (10..11, 10..11).
        toolkit.drawFilledRectangle(5, 5, 1, 1, -1, 0)
        toolkit.render()
        // Game pixel (5, 5) fills screen pixels 10..11; (12, 12) belongs to game pixel (6, 6),
        // which stays black.
        assertEquals(listOf(0xffffff, 0xffffff, 0), listOf(10 to 10, 11 to 11, 12 to 12).map { (x, y) -> screen.getRGB(x, y) and 0xffffff })

        // The mouse at screen pixel (21, 11) is on game pixel (10, 5).
        val mouse = MouseManager(canvas)
        // 21 / 2 and 11 / 2 round down to (10, 5).
        mouse.mouseMoved(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0L, 0, 21, 11, 0, false))
        // The event only reaches getMouseX and getMouseY after this sync.
        mouse.syncMouseState()
        assertEquals(10 to 5, mouse.getMouseX() to mouse.getMouseY())
    }

    @Test
    fun `at scale 2 the HD toolkit's scene and 2D fill the canvas`() {
        // Needs a real window, so the test is skipped on a headless JVM.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the toolkit opens a window")
        System.setProperty("render.allowsoftgl", "true")
        // The native library loader is set only once per JVM.
        if (AbstractToolkit.nativeLibraryLoader == null) AbstractToolkit.setNativeLibraryLoader(NativeLibraryLoader(ServedArchive.provider(30)))
        val frame = Frame()
        val canvas = Canvas().apply { setSize(40, 30) }
        frame.add(canvas)
        frame.pack()
        // Shown before the toolkit is made, so the canvas is displayable when the HD toolkit is
        // created on it.
        frame.isVisible = true
        val toolkit = AbstractToolkit.create(6, canvas, BlankMaterials, null, 0) as OpenGlToolkit
        Renderers.activeToolkit = toolkit
        try {
            assertEquals(20 to 15, toolkit.display!!.getWidth() to toolkit.display!!.getHeight())
            // The game area's scene (blue), drawn into the target and copied to the window, and a
            // white game pixel at (5, 5) over it. The HD frame reads the map region the scene is drawn from.
            Resource.mapRegion = MapRegion(false)
            toolkit.KA(0, 0, 20, 15)
            ClientFeatures.beginScene(toolkit, 0, 0, 20, 15)
            toolkit.GA(0x0000ff)
            ClientFeatures.endScene(toolkit)
            toolkit.drawFilledRectangle(5, 5, 1, 1, -1, 0)
            // The window's rows, bottom-up: the scene in its corners, the game pixel as 2x2 screen
            // pixels (GL's 2D is drawn 0.35 px in, here 0.7 screen pixels) at (11, 11).
            val window = IntArray(40 * 30).also { OpenGL.glReadPixelsi(0, 0, 40, 30, 32993, toolkit.pixelType, it, 0) }.map { it and 0xffffff }
            // glReadPixels fills rows from the bottom, so (29 - y) turns y back into a top-down
            // row.
            assertEquals(listOf(0x0000ff, 0x0000ff, 0xffffff), listOf(0 to 0, 39 to 29, 11 to 11).map { (x, y) -> window[(29 - y) * 40 + x] })
            // Exactly 4 white pixels: the one game pixel doubled to 2×2, and nothing else.
            assertEquals(4, window.count { it == 0xffffff })
        } finally {
            // Runs even when an assertion fails, so the toolkit is shut down and the window
            // closed.
            toolkit.cleanupAndShutdown()
            frame.dispose()
        }
    }
}
