package com.obnoria.window

import com.allabex.game.runetek5.graphics.modern.debug.AutoLogin
import java.awt.Component
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsConfiguration
import java.awt.Rectangle
import java.awt.Toolkit
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JFrame

/**
 * Keeps the game window from being resized below the client's size of
 * [CLIENT_WIDTH] × [CLIENT_HEIGHT]. On a screen too small for that, the minimum is capped to
 * what the screen allows, and the window is kept on-screen.
 */
object MinimumWindow {
    const val CLIENT_WIDTH = 1519
    const val CLIENT_HEIGHT = 906

    /**
     * `ns99.minwindow` forces it on or off; otherwise it is enforced unless AutoLogin or
     * `ns99.qa` is enabled.
     */
    fun isEnforced(): Boolean = when (System.getProperty("ns99.minwindow")?.lowercase()) {
        "on", "true" -> true
        "off", "false" -> false
        else -> !AutoLogin.isEnabled() && !java.lang.Boolean.getBoolean("ns99.qa")
    }

    /**
     * The smallest frame size for a window with [chrome] px (title bar, borders — window size minus
     * content area), capped to its [workArea].
     */
    fun minimumFrame(chrome: Size, workArea: Size): Size = Size(
        minOf(CLIENT_WIDTH + chrome.width, workArea.width).coerceAtLeast(1),
        minOf(CLIENT_HEIGHT + chrome.height, workArea.height).coerceAtLeast(1),
    )

    /**
     * The content size a fresh window starts at: [requested], raised to the client size and
     * capped to what fits in [workArea] next to the [chrome].
     */
    fun startClient(requested: Size, chrome: Size, workArea: Size): Size {
        // Floors at 1 so a work area smaller than the chrome still gives a positive cap; the cap
        // wins over the client-size floor, e.g. 1366 wide minus 16 chrome gives 1350, not 1519.
        val maxFrameW = (workArea.width - chrome.width).coerceAtLeast(1)
        val maxFrameH = (workArea.height - chrome.height).coerceAtLeast(1)
        return Size(
            requested.width.coerceAtLeast(CLIENT_WIDTH).coerceAtMost(maxFrameW),
            requested.height.coerceAtLeast(CLIENT_HEIGHT).coerceAtMost(maxFrameH),
        )
    }

    /** Shrinks [window] to fit inside [workArea] and translates it back on-screen if it overhangs. */
    fun fitInto(window: Bounds, workArea: Bounds): Bounds {
        val w = minOf(window.width, workArea.width)
        val h = minOf(window.height, workArea.height)
        // The upper bound can't fall below workArea.x, since w was capped to workArea.width above,
        // so coerceIn never gets an empty range.
        val x = window.x.coerceIn(workArea.x, workArea.x + workArea.width - w)
        val y = window.y.coerceIn(workArea.y, workArea.y + workArea.height - h)
        return Bounds(x, y, w, h)
    }

    /** Enforces the minimum on [frame] (holding [game]) and re-clamps when it lands on another display. */
    fun install(frame: JFrame, game: Component) {
        if (!isEnforced()) return
        applyMinimumSize(frame, game)
        // Records the display at install time so that later moves can tell a change of screen.
        var screen: GraphicsConfiguration? = frame.graphicsConfiguration
        frame.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) {
                val now = frame.graphicsConfiguration ?: return
                // Only a change of display re-clamps, since a move within one screen leaves the
                // work area unchanged; this also avoids re-entry from the setBounds call it may
                // make.
                if (now.device != screen?.device) {
                    screen = now
                    applyMinimumSize(frame, game)
                }
            }
        })
    }

    /** The area a window may occupy: the display minus its taskbar / dock / menu bar. */
    fun workArea(config: GraphicsConfiguration): Bounds {
        val screen = config.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)
        return Bounds(
            screen.x + insets.left,
            screen.y + insets.top,
            screen.width - insets.left - insets.right,
            screen.height - insets.top - insets.bottom,
        )
    }

    private fun applyMinimumSize(frame: JFrame, game: Component) {
        // A frame not yet on a display has no configuration, so nothing is applied until it has
        // one.
        val config = frame.graphicsConfiguration ?: return
        val work = workArea(config)
        // Measured from the real frame/content pair, so the title bar and borders are covered.
        val chrome = Size(
            (frame.width - game.width).coerceAtLeast(0),
            (frame.height - game.height).coerceAtLeast(0),
        )
        // For example, chrome 16 × 39 on a 1920 × 1040 work area gives 1535 × 945; on 1366 × 728
        // it gives 1366 × 728.
        val minimum = minimumFrame(chrome, Size(work.width, work.height))
        frame.minimumSize = Dimension(minimum.width, minimum.height)

        // Maximized frames are left to the window manager; only a normal window is shrunk or moved
        // back on-screen.
        if (frame.extendedState and (Frame.MAXIMIZED_VERT or Frame.MAXIMIZED_HORIZ) == 0) {
            val current = Bounds(frame.x, frame.y, frame.width, frame.height)
            val fitted = fitInto(current, work)
            if (fitted != current) {
                frame.setBounds(Rectangle(fitted.x, fitted.y, fitted.width, fitted.height))
            }
        }
    }

    data class Size(val width: Int, val height: Int)

    data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)
}
