package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.Canvas
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertEquals

/**
 * `--scale 2` (client.scale) with the software toolkit: the game's canvas is twice the game's size
 * on screen, the toolkit draws the game's pixels and shows them doubled, and the mouse is read in
 * game pixels. In a JVM of its own, as the scale is read once.
 */
class ClientScaleTest {
    @Test
    fun `at scale 2 the canvas, the software toolkit's picture and the mouse follow the scale`() {
        System.setProperty("client.scale", "2")
        assertEquals(Dimension(40, 30), GameCanvas(Canvas()).apply { setSize(20, 15) }.size)

        // A canvas of 40x30 screen pixels, its picture kept in an image.
        val screen = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        val canvas = object : Canvas() { override fun getGraphics(): Graphics = screen.createGraphics() }.apply { setSize(40, 30) }
        val toolkit = AbstractToolkit.create(0, canvas, null, null, 0)
        Renderers.activeToolkit = toolkit
        assertEquals(20 to 15, toolkit.display!!.getWidth() to toolkit.display!!.getHeight())
        // One white game pixel at (5, 5) covers screen pixels (10..11, 10..11).
        toolkit.drawFilledRectangle(5, 5, 1, 1, -1, 0)
        toolkit.render()
        assertEquals(listOf(0xffffff, 0xffffff, 0), listOf(10 to 10, 11 to 11, 12 to 12).map { (x, y) -> screen.getRGB(x, y) and 0xffffff })

        // The mouse at screen pixel (21, 11) is on game pixel (10, 5).
        val mouse = MouseManager(canvas)
        mouse.mouseMoved(MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0L, 0, 21, 11, 0, false))
        mouse.syncMouseState()
        assertEquals(10 to 5, mouse.getMouseX() to mouse.getMouseY())
    }
}
