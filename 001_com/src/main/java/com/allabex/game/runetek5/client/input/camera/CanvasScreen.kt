package com.allabex.game.runetek5.client.input.camera

import java.awt.Canvas
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.awt.IllegalComponentStateException
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.HierarchyBoundsAdapter
import java.awt.event.HierarchyEvent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Where the game canvas sits on the screen, in user and device pixels, together with the live
 * monitor layout it is checked against.
 */
object CanvasScreen {
    /** Location of the game canvas's top-left corner in user space. */
    @Volatile @JvmStatic var userX = 0
        private set
    @Volatile @JvmStatic var userY = 0
        private set

    /** The same corner in device pixels, scaled from the origin of the canvas's monitor. */
    @Volatile @JvmStatic var deviceX = 0
        private set
    @Volatile @JvmStatic var deviceY = 0
        private set

    /** Scale of the canvas's monitor; 1.0 when it can't be read. */
    @Volatile @JvmStatic var scale = 1.0
        private set

    @Volatile @JvmStatic var width = 0
        private set
    @Volatile @JvmStatic var height = 0
        private set

    /**
     * False until [compute] has measured the canvas; cleared again when the canvas is hidden or
     * can't be measured.
     */
    @Volatile @JvmStatic var valid = false
        private set

    /** Union of all monitor rectangles; effectively unbounded when no monitors are known. */
    @Volatile private var desktop = intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)

    /** Rectangle of every monitor, refreshed together with the canvas. */
    @Volatile private var monitors: List<IntArray> = emptyList()

    /** How far inside the on-screen part of the canvas a parked pointer is put. */
    private const val PARK_MARGIN = 100

    /**
     * Writes into [out] (index 0..1) where the pointer at ([x], [y]) should be parked: unchanged when
     * it is already on a monitor, otherwise moved inside the part of the canvas on the monitor it
     * overlaps most. Left unchanged when nothing is known or the canvas is off every monitor.
     */
    @JvmStatic
    fun parkPoint(x: Int, y: Int, out: IntArray) {
        out[0] = x; out[1] = y
        val screens = monitors
        if (screens.isEmpty() || !valid) return
        // Already genuinely on a monitor: leave it exactly where it is.
        for (m in screens) if (x >= m[0] && y >= m[1] && x < m[2] && y < m[3]) return
        val s = scale
        val cx = deviceX; val cy = deviceY
        // The canvas's far corner in device pixels: with deviceX 200, width 800 and scale 1.5, ex
        // is 200 + 1200 = 1400.
        val ex = cx + (width * s).roundToInt(); val ey = cy + (height * s).roundToInt()
        // The monitor the view occupies most.
        var best: IntArray? = null; var bestArea = 0L
        for (m in screens) {
            val ix = maxOf(cx, m[0]); val iy = maxOf(cy, m[1])
            val ux = minOf(ex, m[2]); val uy = minOf(ey, m[3])
            if (ux <= ix || uy <= iy) continue
            // Multiplied as Long so a very large overlap cannot overflow Int.
            val area = (ux - ix).toLong() * (uy - iy)
            // The intersection itself is kept, not the monitor, so parking lands on a part of the
            // canvas that is actually visible.
            if (area > bestArea) { bestArea = area; best = intArrayOf(ix, iy, ux, uy) }
        }
        val v = best ?: return
        // [v] is the on-screen part of the canvas; park inside it, away from its edges.
        out[0] = inset(x, v[0], v[2])
        out[1] = inset(y, v[1], v[3])
    }

    /** True when device point ([x], [y]) is inside the canvas and on one of the live monitors. */
    @JvmStatic
    fun reachable(x: Int, y: Int): Boolean {
        val screens = monitors
        if (screens.isEmpty() || !valid) return false
        val s = scale
        // Outside the canvas counts as unreachable even if the point is on a screen.
        if (x < deviceX || y < deviceY
            || x >= deviceX + (width * s).roundToInt()
            || y >= deviceY + (height * s).roundToInt()
        ) return false
        for (m in screens) if (x >= m[0] && y >= m[1] && x < m[2] && y < m[3]) return true
        return false
    }

    private fun inset(value: Int, low: Int, high: Int): Int {
        // Never invert the range on a narrow rectangle.
        val margin = min(PARK_MARGIN, (high - low) / 2)
        // The inner max covers a width of 0 or 1, where high - 1 - margin would fall below low +
        // margin and coerceIn would throw.
        return value.coerceIn(low + margin, max(low + margin, high - 1 - margin))
    }

    /** Self-test: declare a known layout without touching the live desktop. */
    @JvmStatic
    fun setForTest(screens: List<IntArray>, x: Int, y: Int, w: Int, h: Int, s: Double) {
        monitors = screens
        deviceX = x; deviceY = y; userX = x; userY = y
        width = w; height = h; scale = s; valid = true
    }

    /** Self-test: return to the empty state the production default starts from. */
    @JvmStatic
    fun resetForTest() {
        monitors = emptyList(); scale = 1.0; valid = false
    }

    /** Next time the geometry is re-measured ([track]); 0 measures it on the first frame. */
    private var nextRefreshAt = 0L

    /** The canvas the listeners are attached to. */
    @Volatile private var attached: Canvas? = null

    /**
     * Call once per rendered frame: attaches the listeners to a new canvas and re-measures it on the
     * event thread at most once a second.
     */
    @JvmStatic
    fun track(canvas: Canvas, nowMillis: Long) {
        // A new canvas gets its own listeners; the old canvas keeps its listeners, but compute
        // ignores them because they no longer match attached.
        if (canvas !== attached) attach(canvas)
        if (nowMillis >= nextRefreshAt) {
            nextRefreshAt = nowMillis + 1000
            // Measuring runs on the event thread, since Swing and AWT component state is read
            // there; frames only schedule it.
            EventQueue.invokeLater { compute(canvas) }
        }
    }

    /** True when ([x], [y]) is at or beyond an edge of the desktop. */
    @JvmStatic
    fun atDesktopEdge(x: Int, y: Int): Boolean {
        val d = desktop
        // Monitor right and bottom are exclusive, so the last usable pixel is one less. With no
        // monitors known the bounds are the Int extremes, so only those extreme values count as an
        // edge.
        return x <= d[0] || y <= d[1] || x >= d[2] - 1 || y >= d[3] - 1
    }

    private fun attach(canvas: Canvas) {
        attached = canvas
        canvas.addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent)   = compute(canvas)
            override fun componentResized(e: ComponentEvent) = compute(canvas)
            override fun componentShown(e: ComponentEvent)   = compute(canvas)
            override fun componentHidden(e: ComponentEvent) { valid = false }
        })
        // Moving or resizing the window changes the ancestors, not the canvas itself.
        canvas.addHierarchyBoundsListener(object : HierarchyBoundsAdapter() {
            override fun ancestorMoved(e: HierarchyEvent) = compute(canvas)
            override fun ancestorResized(e: HierarchyEvent) = compute(canvas)
        })
        // Losing focus stops raw input and frees the pointer.
        canvas.addFocusListener(object : FocusAdapter() {
            override fun focusLost(e: FocusEvent) {
                RawMouseInput.accepting = false
                CursorLock.release()
            }
        })
        compute(canvas)
    }

    private fun compute(canvas: Canvas) {
        // Drops late events and queued refreshes for a canvas that has since been replaced.
        if (canvas !== attached) return
        try {
            if (!canvas.isShowing) { valid = false; return }
            val p = canvas.locationOnScreen
            val config = canvas.graphicsConfiguration
            val transform = config?.defaultTransform
            // Only the horizontal scale is read, and the same factor is used for both axes.
            val t = if (config == null || transform == null) 1.0 else transform.scaleX
            val bounds = config?.bounds
            userX = p.x
            userY = p.y
            // Offsets within the monitor are scaled from the monitor's own origin, which stays
            // unscaled. A monitor at x 1920 with scale 2 puts user x 2020 at device x 1920 + 200 =
            // 2120.
            deviceX = if (bounds == null) p.x else bounds.x + ((p.x - bounds.x) * t).roundToInt()
            deviceY = if (bounds == null) p.y else bounds.y + ((p.y - bounds.y) * t).roundToInt()
            scale = if (t > 0) t else 1.0
            width = canvas.width
            height = canvas.height
            // valid is set before monitors are refreshed, so readers may briefly pair new canvas
            // geometry with the previous monitor list.
            valid = true
            monitors = monitorRects()
            desktop = desktopBounds(monitors)
        } catch (e: IllegalComponentStateException) {
            valid = false
        } catch (t: Throwable) {
            // Any failed read means "not measurable yet".
            valid = false
        }
    }

    /** Every monitor as a device rectangle `[left, top, right, bottom]`. */
    private fun monitorRects(): List<IntArray> = try {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.map { device ->
            val config = device.defaultConfiguration
            val b = config.bounds
            val t = config.defaultTransform.scaleX
            // Only width and height are scaled; the origin stays as reported, matching how compute
            // maps canvas points.
            intArrayOf(b.x, b.y, b.x + (b.width * t).roundToInt(), b.y + (b.height * t).roundToInt())
        }
    } catch (t: Throwable) {
        emptyList()
    }

    private fun desktopBounds(screens: List<IntArray>): IntArray {
        if (screens.isEmpty()) return intArrayOf(Int.MIN_VALUE, Int.MIN_VALUE, Int.MAX_VALUE, Int.MAX_VALUE)
        return intArrayOf(
            screens.minOf { it[0] }, screens.minOf { it[1] },
            screens.maxOf { it[2] }, screens.maxOf { it[3] },
        )
    }
}
