package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.AlphaComposite
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicReference
import javax.swing.Timer

/**
 * [StudioControls] that renders the studio over the game canvas.
 *
 * A [StudioSurface] is re-rendered on a 16 ms Swing timer whenever it is dirty
 * or animating, into a recycled frame that [draw] later uploads as a native
 * sprite and draws over the game view; an [AtomicReference] slot and a small
 * free queue hand frames between the threads. A still studio is not re-rendered.
 */
internal class StudioCanvasControls(private val canvas: Component) : StudioControls {

    private val surface = StudioSurface()

    /**
     * wanted, closed and dirty are read from both the AWT listeners and the Swing timer; both run
     * on the event dispatch thread.
     */
    private var wanted = false
    @Volatile
    private var visible = false
    private var closed = false
    private var dirty = true
    /** Always on the canvas. */
    override val onCanvas = true

    override var recentOverlay: BufferedImage? = null
        private set

    private val ready = AtomicReference<Frame?>(null)
    private val free = ConcurrentLinkedQueue<Frame>()
    private var sprite: NativeSprite? = null
    private var spriteToolkit: AbstractToolkit? = null
    private var spriteWidth = 0
    private var spriteHeight = 0
    private var shown: Frame? = null

    /** Forwards input to the surface only while the overlay is open and wanted. */
    private inline fun forward(action: () -> Unit) {
        if (!closed && wanted) {
            action()
            // Any accepted input marks the surface dirty, so the next timer tick re-renders it.
            dirty = true
        }
    }

    private val mouse = object : MouseAdapter() {

        override fun mouseMoved(e: MouseEvent) = forward { surface.input.mouseMoved(e) }

        override fun mouseDragged(e: MouseEvent) = forward { surface.input.mouseDragged(e) }

        override fun mousePressed(e: MouseEvent) {
            if (closed || !wanted) {
                return
            }
            surface.input.mousePressed(e)
            dirty = true
        }

        override fun mouseReleased(e: MouseEvent) {
            if (closed || !wanted) {
                return
            }
            surface.input.mouseReleased(e)
            dirty = true
        }

        override fun mouseExited(e: MouseEvent) {
            if (closed || !wanted) {
                return
            }
            surface.input.mouseExited(e)
            dirty = true
        }

        override fun mouseWheelMoved(e: MouseWheelEvent) {
            if (closed || !wanted) {
                return
            }
            surface.input.mouseWheelMoved(e)
            dirty = true
        }
    }

    init {
        canvas.addMouseListener(mouse)
        canvas.addMouseMotionListener(mouse)
        canvas.addMouseWheelListener(mouse)
    }

    /**
     * The timer fires on the event dispatch thread about 60 times a second; paint returns early
     * when nothing changed.
     */
    private val timer = Timer(16) { paint() }.apply { start() }

    override fun update(snapshot: StudioSnapshot) {
        if (closed) {
            return
        }
        surface.snapshot(snapshot)
        dirty = true
    }

    override fun reveal(value: Float) {
        surface.reveal(value)
        dirty = true
    }

    override fun outro() {
        surface.outro()
        dirty = true
    }

    override fun showOverlay(show: Boolean) {
        if (closed || wanted == show) {
            return
        }
        wanted = show
        dirty = true
        if (!show) {
            // Hiding stops draw at once. Showing waits until paint has produced a frame and sets
            // visible itself.
            visible = false
        }
    }

    override fun disposeOverlay() {
        if (closed) {
            return
        }
        closed = true
        wanted = false
        visible = false
        // Stopping the timer and removing the listeners leaves nothing driving the surface once
        // the overlay is closed.
        timer.stop()
        canvas.removeMouseListener(mouse)
        canvas.removeMouseMotionListener(mouse)
        canvas.removeMouseWheelListener(mouse)
    }

    override fun paintOverlay(image: BufferedImage) {
        if (surface.width <= 0 || surface.height <= 0) {
            return
        }
        val g = image.createGraphics()
        try {
            // Scales surface coordinates to the image size.
            g.scale(image.width.toDouble() / surface.width, image.height.toDouble() / surface.height)
            surface.paintStudio(g, forCapture = true)
        } finally {
            g.dispose()
        }
    }

    /** Timer tick: renders the studio into a frame when it is dirty or animating. */
    private fun paint() {
        if (closed || !wanted) {
            return
        }
        val w = canvas.width
        val h = canvas.height
        if (w <= 0 || h <= 0) {
            return
        }
        if (surface.width != w || surface.height != h) {
            surface.setSize(w, h)
            dirty = true
        }
        // animate() is called before dirty is checked, so animation state still advances on ticks
        // that also have input.
        if (!surface.animate() && !dirty) {
            return
        }
        dirty = false
        val frame = take(w, h)
        val g = frame.image.createGraphics()
        try {
            // Frames are reused, so the old content is cleared to transparent before painting;
            // SrcOver is then restored for normal blending.
            g.composite = AlphaComposite.Clear
            g.fillRect(0, 0, w, h)
            g.composite = AlphaComposite.SrcOver
            surface.paintStudio(g, forCapture = true)
        } finally {
            g.dispose()
        }
        // Only the newest frame is kept. A frame that draw never picked up goes back to the free
        // list.
        ready.getAndSet(frame)?.let(::recycle)
        visible = true
    }

    /**
     * A frame of exactly [w]×[h]: a recycled one when its size matches,
     * otherwise a new one. Recycled frames of another size are dropped.
     */
    private fun take(w: Int, h: Int): Frame {
        while (true) {
            // Frames of a stale size are polled and dropped until one fits or the queue is empty.
            val frame = free.poll() ?: return Frame(BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB))
            if (frame.width == w && frame.height == h) {
                return frame
            }
        }
    }

    private fun recycle(frame: Frame) {
        // The free list is capped at two frames. Beyond that, frames are left to the GC, which
        // bounds memory after a resize.
        if (free.size < 2) {
            free.add(frame)
        }
    }

    /** Uploads the newest frame, if there is one, and draws the sprite at the origin. */
    override fun draw(toolkit: AbstractToolkit, width: Int, height: Int) {
        if (!visible || closed) {
            return
        }
        // Taking the slot by getAndSet hands the frame over to the render thread. The paint thread
        // only writes to frames taken from the free list.
        val next = ready.getAndSet(null)
        if (next != null) {
            upload(toolkit, next)
            // The frame shown before is recycled only after a newer one has been uploaded.
            shown?.let(::recycle)
            shown = next
        }
        val current = sprite ?: return
        // Only a sprite made by this toolkit at this size is drawn.
        if (spriteToolkit != toolkit || spriteWidth != width || spriteHeight != height) {
            return
        }
        current.draw(0, 0, 0, -1, BLEND_ALPHA)
    }

    private fun upload(toolkit: AbstractToolkit, frame: Frame) {
        // The old texture is disposed only when it belongs to the same toolkit.
        val old = sprite as? SpriteGL
        // A texture made by a different toolkit is not disposed through this one.
        if (spriteToolkit == toolkit && old != null) {
            old.texture2d?.dispose()
        }
        // frame.pixels is the frame's own raster array, so nothing is copied before the upload
        // call.
        sprite = toolkit.createNativeSprite(frame.pixels, 0, frame.width, frame.width, frame.height, true)
        spriteToolkit = toolkit
        spriteWidth = frame.width
        spriteHeight = frame.height
    }

    /** Disposes the sprite's texture if it belongs to [toolkit], and forgets the sprite. */
    fun release(toolkit: AbstractToolkit?) {
        val old = sprite as? SpriteGL
        if (old != null && toolkit != null && spriteToolkit == toolkit) {
            old.texture2d.dispose()
        }
        sprite = null
        spriteToolkit = null
    }

    /** A reusable render target whose pixels back an INT_ARGB raster directly. */
    private class Frame(val image: BufferedImage) {
        /**
         * The pixels are the image's backing array, not a copy, so drawing into the image updates
         * them directly.
         */
        val pixels: IntArray = (image.raster.dataBuffer as DataBufferInt).data
        val width get() = image.width
        val height get() = image.height
    }

    private companion object {
        const val BLEND_ALPHA = 1
    }
}
