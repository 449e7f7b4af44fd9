package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.OverlayOrigin
import com.allabex.game.runetek5.plugin.api.OverlayOriginX
import com.allabex.game.runetek5.plugin.api.OverlayOriginY
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import kotlin.math.max
import kotlin.math.min

/**
 * One anchor that overlays can snap against.
 *
 * Two halves. The set forms an implicit stack per corner: an overlay can push its edge outward so
 * the next one sits beyond it, and [shift] is what an overlay calls when it does that.
 *
 * The [overlay] half draws the box a user can see and drag. Dragged positions are saved and loaded
 * through the plugin config.
 */
class SnapCorner(
    @JvmField val position: OverlayPosition,
    private val mode: Int,
    @JvmField val originX: OverlayOriginX,
    @JvmField val originY: OverlayOriginY,
    private val offX: Int,
    private val offY: Int,
) {

    @JvmField
    var curX = offX
    @JvmField
    var curY = offY
    @JvmField
    var inDragMode = false

    /** The stacked size measured on the previous pass, used to size the box. */
    @JvmField
    var lastWidth = 0
    @JvmField
    var lastHeight = 0

    /**
     * cx/cy are the anchor point for this pass, px/py the edge that moves as items stack, and
     * sx/sy the stack size gathered on this pass.
     */
    private var cx = 0
    private var cy = 0
    private var px = 0
    private var py = 0
    private var sx = 0
    private var sy = 0

    /** Created on first use. */
    private var cornerOverlay: CornerOverlay? = null
    private val box = IntArray(4)

    /** Whether the anchor has been moved away from its default position. */
    fun isRepositioned(): Boolean = curX != offX || curY != offY

    fun reset() {
        curX = offX
        curY = offY
    }

    /**
     * Moves the anchor to the given point and starts a new stack there.
     *
     * @param x the starting X point of the anchor
     * @param y the starting Y point of the anchor
     */
    fun setPosition(x: Int, y: Int) {
        cx = x; cy = y
        px = x; py = y
        // The size gathered on the pass that just ended becomes lastWidth/lastHeight, which size
        // the drag box one pass late.
        lastWidth = sx; lastHeight = sy
        sx = 0; sy = 0
    }

    /**
     * Pushes the edge this anchor grows from so a further item of the given size lands beyond it.
     *
     * @param x the starting X point of the item
     * @param y the starting Y point of the item
     * @param width the width of the item
     * @param height the height of the item
     * @param padding the gap to leave after the item
     */
    fun shift(x: Int, y: Int, width: Int, height: Int, padding: Int) {
        // Only the expand bits of mode are read here; alignment lives in the low bits.
        when (mode and 0xf0) {
            // min/max rather than plain assignment, so items reported out of order cannot pull the
            // edge back.
            EXPAND_LEFT -> px = min(px, x - padding)
            EXPAND_RIGHT -> px = max(px, x + width + padding)
        }
        when (mode and 0xf0) {
            EXPAND_UP -> py = min(py, y - padding)
            EXPAND_DOWN -> py = max(py, y + height + padding)
        }
        when (mode and 0xf0) {
            EXPAND_LEFT, EXPAND_RIGHT -> {
                // Horizontal stacks add widths plus padding and keep the tallest height, e.g.
                // items 50 and 30 wide with padding 2 give sx 84.
                sx += width + padding
                sy = max(sy, height)
            }
        }
        when (mode and 0xf0) {
            EXPAND_UP, EXPAND_DOWN -> {
                sx = max(sx, width)
                sy += height + padding
            }
        }
    }

    /** Top-left to use when drawing an item of the given size here. */
    fun nextDrawPosition(width: Int, height: Int, out: IntArray) {
        out[0] = px
        out[1] = py
        // Horizontal centring takes priority over right alignment when both bits are set.
        if (mode and ALIGNMENT_CENTER_HORIZONTAL != 0) out[0] -= width / 2
        else if (mode and ALIGNMENT_RIGHT != 0) out[0] -= width
        if (mode and ALIGNMENT_BOTTOM != 0) out[1] -= height
    }

    /**
     * The box never gets smaller than SIZE, so an empty corner can still be seen and dragged.
     */
    private fun boxWidth(): Int = max(lastWidth, SIZE) + BOX_PADDING

    private fun boxHeight(): Int = max(lastHeight, SIZE) + BOX_PADDING

    /** Shifts a top-left point so the box hangs the right way from the corner. */
    fun alignOffset(point: IntArray) {
        if (mode and ALIGNMENT_CENTER_HORIZONTAL != 0) point[0] -= boxWidth() / 2
        else if (mode and ALIGNMENT_RIGHT != 0) point[0] -= boxWidth()
        if (mode and ALIGNMENT_BOTTOM != 0) point[1] -= boxHeight()
    }

    fun cornerBox(out: IntArray) {
        out[0] = cx
        out[1] = cy
        out[2] = boxWidth()
        out[3] = boxHeight()
        alignOffset(out)
    }

    /**
     * Bounds are inclusive at the top-left and exclusive at the bottom-right.
     */
    fun cornerContains(x: Int, y: Int): Boolean {
        cornerBox(box)
        return x >= box[0] && y >= box[1] && x < box[0] + box[2] && y < box[1] + box[3]
    }

    fun overlay(): CornerOverlay {
        // The overlay is created lazily and then reused, with its place refreshed from curX/curY
        // on every call.
        val overlay = cornerOverlay ?: CornerOverlay().also { cornerOverlay = it }
        overlay.place()
        return overlay
    }

    /** The draggable box that shows where this anchor sits. */
    inner class CornerOverlay : PanelOverlay("SnapCorner_${position.name}") {

        private var mouseOver = false
        private val size = Size()

        init {
            snappable = false
            origin = OverlayOrigin.MANUAL
            this.originX = this@SnapCorner.originX
            this.originY = this@SnapCorner.originY
        }

        fun place() {
            hasPreferredLocation = true
            val p = IntArray(2)
            p[0] = curX
            p[1] = curY
            alignOffset(p)
            preferredX = p[0]
            preferredY = p[1]
        }

        /**
         * This undoes alignOffset, turning the box's top-left back into the anchor point.
         */
        override fun onMoved() {
            var x = preferredX
            var y = preferredY
            if (mode and ALIGNMENT_CENTER_HORIZONTAL != 0) x += boxWidth() / 2
            else if (mode and ALIGNMENT_RIGHT != 0) x += boxWidth()
            if (mode and ALIGNMENT_BOTTOM != 0) y += boxHeight()
            curX = x
            curY = y
        }

        /**
         * Resetting also puts back the manual origin and the axis origins.
         */
        override fun onReset() {
            curX = offX
            curY = offY
            place()
            origin = OverlayOrigin.MANUAL
            this.originX = this@SnapCorner.originX
            this.originY = this@SnapCorner.originY
        }

        override fun onMouseOver() {
            mouseOver = true
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            place()
            // The box is only filled while hovered or in drag mode; the hover flag is cleared
            // after each render, so it stays set only while onMouseOver keeps firing.
            if (mouseOver || inDragMode) g.fillRect(0, 0, boxWidth(), boxHeight(), if (mouseOver) ACTIVE_COLOUR else COLOUR)
            mouseOver = false
            return size.set(boxWidth(), boxHeight())
        }
    }

    /** Loads a saved anchor position as `x:y`. */
    fun load(config: PluginConfigImpl) {
        val raw = config.get("$KEY_PREFIX${position.name}$KEY_SUFFIX", "")
        val colon = raw.indexOf(':')
        // A missing key, an empty value or a value with no x before the colon leaves the current
        // position unchanged.
        if (colon <= 0) return
        // The position is only applied when both halves parse as integers.
        raw.substring(0, colon).toIntOrNull()?.let { x ->
            raw.substring(colon + 1).toIntOrNull()?.let { y ->
                curX = x
                curY = y
            }
        }
    }

    /** Stores the anchor position as `x:y`, or removes it when the anchor is at its default. */
    fun save(config: PluginConfigImpl) {
        // Positions still at the default are removed, so stored config only ever holds moved
        // anchors.
        if (isRepositioned()) config.set("$KEY_PREFIX${position.name}$KEY_SUFFIX", "$curX:$curY")
        else config.remove("$KEY_PREFIX${position.name}$KEY_SUFFIX")
    }

    /**
     * The low nibble holds alignment flags and the high nibble holds expand directions; shift()
     * reads mode and 0xf0 against single EXPAND values, so a mode is expected to set only one
     * expand bit.
     */
    companion object {
        const val ALIGNMENT_RIGHT = 1
        const val ALIGNMENT_BOTTOM = 2
        const val ALIGNMENT_CENTER_HORIZONTAL = 4
        const val EXPAND_LEFT = 16
        const val EXPAND_RIGHT = 32
        const val EXPAND_UP = 64
        const val EXPAND_DOWN = 128

        private const val SIZE = 80
        private const val BOX_PADDING = 10
        /**
         * Colours are ARGB; the alpha byte makes the box translucent, and ACTIVE_COLOUR has a
         * higher alpha than COLOUR.
         */
        private const val COLOUR = 0x3200FFFF
        private const val ACTIVE_COLOUR = 0x6400FF00
        private const val BORDER = 5
        private const val TOP_LEFT_Y = 34
        private const val TOP_LEFT_X = 4

        private const val KEY_PREFIX = "snapcorner_"
        private const val KEY_SUFFIX = "_location"

        /** The full registry of anchors. */
        @JvmStatic
        fun all(): Array<SnapCorner> = arrayOf(
            // Grows down.
            SnapCorner(
                OverlayPosition.TOP_LEFT,
                EXPAND_DOWN,
                OverlayOriginX.HUD_CONTAINER_LEFT,
                OverlayOriginY.HUD_CONTAINER_TOP,
                TOP_LEFT_X,
                TOP_LEFT_Y,
            ),
            // Centred horizontally, grows down.
            SnapCorner(
                OverlayPosition.TOP_CENTER,
                ALIGNMENT_CENTER_HORIZONTAL or EXPAND_DOWN,
                OverlayOriginX.HUD_CONTAINER_CENTER,
                OverlayOriginY.TOP,
                0,
                BORDER,
            ),
            SnapCorner(
                OverlayPosition.TOP_RIGHT,
                ALIGNMENT_RIGHT or EXPAND_DOWN,
                OverlayOriginX.HUD_CONTAINER_RIGHT,
                OverlayOriginY.TOP,
                -BORDER,
                BORDER
            ),
            SnapCorner(
                OverlayPosition.BOTTOM_LEFT,
                ALIGNMENT_BOTTOM or EXPAND_RIGHT,
                OverlayOriginX.CHATBOX_LEFT,
                OverlayOriginY.CHATBOX_TOP,
                BORDER,
                -BORDER
            ),
            SnapCorner(
                OverlayPosition.BOTTOM_RIGHT,
                ALIGNMENT_BOTTOM or ALIGNMENT_RIGHT or EXPAND_LEFT,
                OverlayOriginX.HUD_CONTAINER_RIGHT,
                OverlayOriginY.HUD_CONTAINER_BOTTOM,
                -BORDER,
                -BORDER
            ),
            // Anchored to the top edge of the chatbox, right-aligned, growing up.
            SnapCorner(
                OverlayPosition.ABOVE_CHATBOX_RIGHT,
                ALIGNMENT_BOTTOM or ALIGNMENT_RIGHT or EXPAND_UP,
                OverlayOriginX.CHATBOX_RIGHT,
                OverlayOriginY.CHATBOX_TOP,
                -BORDER,
                -BORDER
            ),
            // Absolute canvas position rather than anchored to the HUD.
            SnapCorner(
                OverlayPosition.CANVAS_TOP_RIGHT,
                ALIGNMENT_RIGHT or EXPAND_DOWN,
                OverlayOriginX.RIGHT,
                OverlayOriginY.TOP,
                0,
                0
            ),
        )
    }
}
