package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

import java.awt.Canvas
import java.awt.Cursor
import java.awt.Point
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.image.BufferedImage

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

//Plugin-set mouse cursor. When the platform offers fewer than 256 cursor colours, the
//image is drawn by the client as a sprite instead.
@Suppress("NAME_SHADOWING")
object PluginCursor {
    //CursorManager.currentCursor value while a plugin cursor is applied
    private const val PLUGIN_CURSOR = -3

    private var cursor: Cursor? = null
    private var canvas: Canvas? = null

    private var software: PluginImage? = null
    private var softwareHotX = 0
    private var softwareHotY = 0

    @JvmField var softwareFrames = 0
    @JvmField var softwareX = -1
    @JvmField var softwareY = -1

    //Whether the mouse is over the canvas, tracked by a listener on it; assumed inside when
    //the listener is first attached.
    private var mouseInside = true
    private val presence = object : MouseListener {
        override fun mouseClicked(e: MouseEvent) {}
        override fun mousePressed(e: MouseEvent) {}
        override fun mouseReleased(e: MouseEvent) {}
        override fun mouseEntered(e: MouseEvent) {
            mouseInside = true
        }
        override fun mouseExited(e: MouseEvent) {
            mouseInside = false
        }
    }
    private const val FULL_COLOUR = 256

    @JvmStatic
    fun isSoftware(): Boolean = software != null

    @JvmStatic
    fun set(image: PluginImage, hotX: Int, hotY: Int) {
        val canvas = GameShell.gameCanvas ?: return
        val width = image.width
        val height = image.height
        // Keeps the hotspot inside the image, e.g. hotX 40 on a 32-wide image becomes 31.
        val hotX = hotX.coerceIn(0, width - 1)
        val hotY = hotY.coerceIn(0, height - 1)
        val pixels = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        // In software mode the cursor image stays transparent so the platform cursor hides and
        // drawSoftware() draws the real one.
        if (maximumCursorColours() < FULL_COLOUR) {
            software = image
            softwareHotX = hotX
            softwareHotY = hotY
        } else {
            software = null
            pixels.setRGB(0, 0, width, height, image.pixels, 0, width)
        }
        cursor = canvas.toolkit.createCustomCursor(pixels, Point(hotX, hotY), "plugin")
        // Clearing the stored canvas makes apply() treat the canvas as new and reattach the
        // presence listener.
        this.canvas = null
        CursorManager.currentCursor = PLUGIN_CURSOR
        apply()
    }

    @JvmStatic
    fun isSet(): Boolean = cursor != null

    @JvmStatic
    fun reset() {
        if (cursor == null) return
        cursor = null
        software = null
        // Clearing the canvas cursor restores the default pointer; -2 hands cursor choice back to
        // CursorManager.
        canvas?.cursor = null
        canvas?.removeMouseListener(presence)
        canvas = null
        CursorManager.currentCursor = -2
    }

    //Reapplies the plugin cursor when another cursor was set or the game canvas changed.
    //Returns false when no plugin cursor is set.
    @JvmStatic
    fun override(): Boolean {
        if (cursor == null) return false
        // Runs each time it is called, so a cursor set elsewhere or a recreated canvas is
        // overridden again.
        if (CursorManager.currentCursor != PLUGIN_CURSOR || canvas !== GameShell.gameCanvas) apply()
        return true
    }

    private fun apply() {
        val canvas = GameShell.gameCanvas ?: return
        canvas.cursor = cursor
        // The listener is moved, not added twice, when the canvas changes; mouseInside is reset
        // since no enter event may come.
        if (this.canvas !== canvas) {
            this.canvas?.removeMouseListener(presence)
            canvas.addMouseListener(presence)
            mouseInside = true
        }
        this.canvas = canvas
        CursorManager.currentCursor = PLUGIN_CURSOR
    }

    //Draws the software cursor at the mouse position, while the mouse is over the canvas the
    //cursor was applied to.
    @JvmStatic
    fun drawSoftware() {
        val image = software ?: return
        val mouse = MouseRecord.mouseRecorder ?: return
        // Nothing is drawn after the mouse leaves or once the canvas has changed without a
        // reapply.
        if (!mouseInside || this.canvas !== GameShell.gameCanvas) return
        // The hotspot is subtracted so the hotspot pixel, not the top-left corner, sits under the
        // mouse.
        softwareX = mouse.mouseX - softwareHotX
        softwareY = mouse.mouseY - softwareHotY
        image.sprite()?.render(softwareX, softwareY)
        softwareFrames++
    }
}
