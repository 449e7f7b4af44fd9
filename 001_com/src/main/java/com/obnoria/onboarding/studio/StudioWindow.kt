package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.toolkit.AbstractToolkit

import java.awt.Color
import java.awt.Component
import java.awt.Frame
import java.awt.IllegalComponentStateException
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage

import javax.swing.JWindow
import javax.swing.Timer

/**
 * The studio chrome as its own top-level window, laid over the game canvas rather than placed
 * inside it.
 *
 * Being a top-level window, it has to do explicitly what a child component would get for free:
 *
 * - it follows the canvas's on-screen position and size;
 * - it hides while the game frame is iconified and is disposed when the frame closes;
 * - it never takes the keyboard focus.
 *
 * It has no owning component to paint it, so it is driven by its own timer every [TICK_MS].
 */
class StudioWindow(private val gameWindow: Window, private val canvas: Component) : JWindow(gameWindow), StudioControls {
    private val surface = StudioSurface()
    private var wanted = false
    private var closed = false

    /** Keeps the window over the canvas as the canvas or the frame moves, resizes, shows or hides. */
    private val follow = object : ComponentAdapter() {
        override fun componentMoved(e: ComponentEvent) = align()
        override fun componentResized(e: ComponentEvent) = align()
        override fun componentShown(e: ComponentEvent) = align()
        override fun componentHidden(e: ComponentEvent) { isVisible = false }
    }

    /**
     * Follows the game frame's own window state: hidden while it is iconified, realigned when it is
     * restored or changes state, and disposed when it closes.
     */
    private val ownerState = object : WindowAdapter() {
        override fun windowIconified(e: WindowEvent) { isVisible = false }
        override fun windowDeiconified(e: WindowEvent) = align()
        override fun windowClosing(e: WindowEvent) = disposeOverlay()
        override fun windowStateChanged(e: WindowEvent) = align()
    }

    /**
     * Runs on the event dispatch thread, so it shares the thread with the listeners and needs no
     * locking on wanted or closed.
     */
    private val timer = Timer(TICK_MS) {
        if (wanted) align()
        if (isVisible && surface.animate()) surface.repaint()

        // Recording needs a laid-out surface; at zero width or height the offscreen image could
        // not be made.
        if (recording && isVisible && System.nanoTime() - overlayPainted > RECORD_MS * 1_000_000L && surface.width > 0 && surface.height > 0) {
            // The studio is redrawn offscreen and kept as its own set of pixels for the recording.
            overlayPainted = System.nanoTime()
            // Replaced with a fresh image each time rather than redrawn in place, so a reader
            // holding the previous one never sees a half-painted frame.
            recentOverlay = BufferedImage(surface.width, surface.height, BufferedImage.TYPE_INT_ARGB).also(::paintOverlay)
        }
    }

    /** Whether QA records frames; fixed at construction for the life of the window. */
    private val recording = StudioQa.recordsFrames

    /**
     * Written on the timer thread and read by the recorder, so the reference is published across
     * threads.
     */
    @Volatile
    override var recentOverlay: BufferedImage? = null
        private set
    private var overlayPainted = 0L

    override var onCanvas = false
        private set

    init {
        name = "NS99 Character Studio"
        // A window that cannot take focus leaves keys going to the game frame.
        focusableWindowState = false
        isAutoRequestFocus = false
        // A fully transparent background lets the canvas show through wherever the surface does
        // not paint.
        background = Color(0, 0, 0, 0)
        contentPane = surface
        gameWindow.addComponentListener(follow)
        canvas.addComponentListener(follow)
        // The state listeners cover what the component listeners cannot: the frame being
        // iconified, restored or closed.
        gameWindow.addWindowListener(ownerState)
        gameWindow.addWindowStateListener(ownerState)
        timer.start()
    }

    override fun update(snapshot: StudioSnapshot) {
        if (!closed) surface.snapshot(snapshot)
    }

    override fun reveal(value: Float) = surface.reveal(value)

    override fun outro() = surface.outro()

    override fun showOverlay(show: Boolean) {
        // Repeating the current request is a no-op, so callers may call this every frame.
        if (closed || wanted == show) return
        wanted = show
        if (show) align() else isVisible = false
    }

    override fun disposeOverlay() {
        // Closing can arrive both from the owner's close and from a direct call; the guard makes
        // the second a no-op.
        if (closed) return
        closed = true
        wanted = false
        // The timer is stopped before the window is disposed so a late tick cannot realign or
        // repaint a disposed window.
        timer.stop()
        gameWindow.removeComponentListener(follow)
        canvas.removeComponentListener(follow)
        gameWindow.removeWindowListener(ownerState)
        gameWindow.removeWindowStateListener(ownerState)
        dispose()
    }

    /** Draws the studio into [image], scaled from the surface's size to the image's. */
    override fun paintOverlay(image: BufferedImage) {
        // A surface with no size has no scale to draw at; the image is left untouched.
        if (surface.width <= 0 || surface.height <= 0) return
        val g = image.createGraphics()
        try {
            // The surface lays itself out at its own size; only its picture is scaled to fit.
            g.scale(
                image.width.toDouble() / surface.width,
                image.height.toDouble() / surface.height,
            )
            surface.paintStudio(g, true)
        } finally {
            g.dispose()
        }
    }

    private fun align() {
        if (!closed && wanted && gameWindow.isShowing && canvas.isShowing) {
            // A minimised game frame keeps the overlay down as well; ask the frame itself.
            val minimised = gameWindow is Frame && (gameWindow.extendedState and Frame.ICONIFIED) != 0
            if (!minimised) {
            try {
                val bounds = Rectangle(canvas.locationOnScreen, canvas.size)
                // An empty rectangle would show a zero-sized window, so the current state is kept
                // until the canvas has a real size.
                if (bounds.width <= 0 || bounds.height <= 0) return
                // Only touch the window when the geometry actually changed.
                if (this.bounds != bounds) {
                    this.bounds = bounds
                    validate()
                    surface.repaint()
                }
                if (!isVisible) isVisible = true
            } catch (ignored: IllegalComponentStateException) {
                // The canvas left the screen hierarchy between the check and the read.
                isVisible = false
            }
            // Every path that reached the screen checks ends here, so the hide below runs only
            // when a precondition failed.
            return
            }
        }
        // Closed, unwanted, off screen or minimised: take the window down.
        isVisible = false
    }

    companion object {
        /** One frame of motion per tick. */
        private const val TICK_MS = 16

        /** How often the recording's copy of the studio is refreshed. */
        private const val RECORD_MS = 100
    }

    override fun draw(toolkit: AbstractToolkit, width: Int, height: Int) = super.draw(toolkit, width, height)
}
