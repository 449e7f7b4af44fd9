package com.allabex.game.runetek5.client.input.mouse

import java.awt.Point

/** What kind of window a panel target is. */
enum class PanelKind {
    /** A side panel (tab) of the game frame. */
    PANEL,

    /** The codex menu window. */
    MENU,

    /** The world map. */
    MAP,

    /** The dialogue in the chatbox. */
    DIALOGUE,
}

/** A window the cursor can be moved to: its kind and its component (interface shl 16 or child). */
data class PanelTarget(val kind: PanelKind, val id: Int)

/** A rectangle in frame (or screen) coordinates. */
data class PanelBox(val x: Int, val y: Int, val width: Int, val height: Int) {
    /**
     * Only the position moves; width and height stay the same.
     */
    fun shifted(dx: Int, dy: Int): PanelBox = PanelBox(x + dx, y + dy, width, height)

    /**
     * Shared edges count as inside, so a box the same size as this one is contained.
     */
    fun contains(box: PanelBox): Boolean =
        box.x >= x && box.y >= y && box.x + box.width <= x + width && box.y + box.height <= y + height

    /**
     * Integer halves round down: a box at x 10 of width 5 has its centre x at 12.
     */
    val centre: Point
        get() = Point(x + width / 2, y + height / 2)
}

/**
 * The panel layout of one component pass: the open windows by target, the inventory grid if it is
 * showing, and the targets that stand in for a window not seen yet ([provisional]).
 */
data class PanelView(
    val targets: Map<PanelTarget, PanelBox>,
    val inventoryGrid: PanelBox?,
    val provisional: Set<PanelTarget>,
) {
    companion object {
        @JvmField
        val EMPTY: PanelView = PanelView(emptyMap(), null, emptySet())
    }
}

/**
 * Watches for the window a key opens: armed with the layout before the key, it reports the spot
 * (frame coordinates) of the first window that appears after it, once. While armed under
 * mouse-look it keeps the cursor hidden, up to [HOLD_MS] after mouse-look lets go.
 */
class PanelCursorTracker {

    /** Whether a key armed the tracker and no spot has been reported for it yet. */
    var armed: Boolean = false
        private set

    private var armedAt = 0L
    private var before: Set<PanelTarget> = emptySet()
    private var hideCursor = false
    private var wanted: PanelKind? = null

    /** When mouse-look let the cursor go after arming (0: not yet, or the cursor was free). */
    private var releasedAt = 0L

    /** The target and box of the last spot reported. */
    var lastTarget: PanelTarget? = null
        private set

    var lastBox: PanelBox? = null
        private set

    /** How long the cursor was kept hidden after mouse-look let go, for the last spot; -1 when it was free. */
    var lastHiddenMs: Long = -1L
        private set

    /** Arms for the windows that open after now; [kind] limits it to one kind of window. */
    fun arm(now: Long, view: PanelView, cursorHidden: Boolean, kind: PanelKind? = null) {
        armed = true
        armedAt = now
        // A set of the keys as they are at arming; only targets absent from it count as opened
        // later.
        before = view.targets.keys.toSet()
        hideCursor = cursorHidden
        wanted = kind
        // Each arm starts the hold again, dropping the release time of an earlier key.
        releasedAt = 0L
    }

    fun cancel() {
        armed = false
        hideCursor = false
        releasedAt = 0L
    }

    /** Whether the mouse was pressed after the tracker was armed. */
    fun pressedSinceArm(pressedAt: Long): Boolean = armed && pressedAt >= armedAt

    /** Whether the cursor is to stay hidden now. */
    fun hidesCursor(now: Long): Boolean = armed && hideCursor && (releasedAt == 0L || now - releasedAt < HOLD_MS)

    /** Whether the hold ran out with no window found. */
    fun holdExpired(now: Long): Boolean {
        if (!armed) {
            return false
        }
        // With the cursor hidden, the hold counts from the release, so it does not run while
        // mouse-look still has the cursor. From 0 (not released yet) it never expires.
        val from = if (hideCursor) releasedAt else armedAt
        return from != 0L && now - from >= HOLD_MS
    }

    /**
     * Looks for a window that opened since arming. [cursorFree] is false while mouse-look holds the
     * cursor (no move then); [canMove] is false while the canvas can't take the cursor. Returns the
     * spot to move to, once, or null.
     */
    fun update(now: Long, view: PanelView, cursorFree: Boolean, canMove: Boolean): Point? {
        if (!armed) {
            return null
        }
        // The first pulse with the cursor free marks the release; later pulses keep that first
        // time.
        if (hideCursor && cursorFree && releasedAt == 0L) {
            releasedAt = now
        }
        // The release is recorded before this check, so the hold keeps running while no move is
        // possible.
        if (!cursorFree || !canMove) {
            return null
        }
        // Only new targets of the wanted kind count. False sorts before true, so a seen window
        // wins over a provisional one, then the lower kind ordinal (PANEL first).
        val opened = view.targets.entries
            .filter { it.key !in before && (wanted == null || it.key.kind == wanted) }
            .sortedWith(compareBy({ it.key in view.provisional }, { it.key.kind.ordinal }))
            .firstOrNull() ?: return null
        val box = opened.value
        val grid = view.inventoryGrid
        // A side panel that holds the inventory grid sends the cursor to the grid's centre, not
        // the panel's.
        val spot = if (opened.key.kind == PanelKind.PANEL && grid != null && box.contains(grid)) grid.centre else box.centre
        lastTarget = opened.key
        lastBox = box
        // Released at 1000 and found at 1120 gives 120.
        lastHiddenMs = if (hideCursor && releasedAt != 0L) now - releasedAt else -1L
        // Disarming makes the spot reported once; hidesCursor is false from here on too.
        armed = false
        return spot
    }

    companion object {
        /** How long a key's window may take to appear (after mouse-look lets go). */
        const val HOLD_MS: Long = 250L
    }
}

/** Turns frame coordinates into screen coordinates. */
object PanelCursorMath {
    /**
     * The screen point of [spot] (in a frame of [frameWidth] x [frameHeight], drawn into [canvas] on
     * screen), kept inside [screen] when given; null when the frame has no size.
     */
    @JvmStatic
    fun toScreen(spot: Point, frameWidth: Int, frameHeight: Int, canvas: PanelBox, screen: PanelBox?): Point? {
        // A zero or negative size would divide by zero or place the point off the canvas.
        if (frameWidth <= 0 || frameHeight <= 0 || canvas.width <= 0 || canvas.height <= 0) {
            return null
        }
        // Frame to canvas: with an 800-wide frame drawn 1600 wide at x 100, spot x 200 gives 100 +
        // 200 * 1600 / 800 = 500. The multiplication comes first so the division loses less; it
        // rounds down.
        var x = canvas.x + spot.x * canvas.width / frameWidth
        var y = canvas.y + spot.y * canvas.height / frameHeight
        if (screen != null) {
            // The last pixel inside the screen is x + width - 1.
            x = x.coerceIn(screen.x, screen.x + screen.width - 1)
            y = y.coerceIn(screen.y, screen.y + screen.height - 1)
        }
        return Point(x, y)
    }
}
