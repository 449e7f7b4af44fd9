/*
 * Builds interface pages by appending FIGURE, TEXT and SPRITE child components to a caller-owned
 * list. Each child takes the list's current size as its slot, so slot numbers and list positions
 * stay equal. The composite builders (bevel box, button, tick box, dropdown, scrollbar) return
 * components or slot indices. Later calls such as paint, placeScrollbar, setSprite and setColour
 * use those slots to find the live children again through Interface.getComponent and the parent's
 * slotChildren. Scripted pieces get argument arrays that start with the caller's sentinel and an
 * action id. Popup keeps its own open state, takes over the root component's onClick while open
 * and gives it back in close.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.FontMetricsLoader
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * Helpers that build client-side interface pages out of slot child
 * components, plus the fonts, colours and sprites they share.
 */
object ClientPage {

    // Event placeholders passed in hook arguments: the component and its sub-id.
    const val EV_COM = -2147483645
    const val EV_COMSUBID = -2147483643

    // Font ids.
    const val FONT_SMALL = 494
    const val FONT_LABEL = 495
    const val FONT_TITLE = 4040
    const val FONT_BUTTON = 3793

    // Colours.
    const val TEXT = 0xEBE0BC
    const val BOX_FILL = 0x2E2B26
    const val BOX_LINE = 0x5F5B52
    const val BOX_LINE_HOVER = 0x80786D
    const val BOX_LINE_OPEN = 0xB2AA9F
    const val ITEM_HOVER = 0x26527B
    const val TEXT_TOP = 0xB1E1
    const val BEVEL_FILL = 0x383530

    // Dropdown arrow, row pitch and tick-box art.
    const val ARROW = 2554
    const val ARROW_OPEN = 2556
    const val ROW_PITCH = 20
    const val TICK_SIZE = 14
    const val TICK_OFF = 3745
    const val TICK_ON = 3746

    // Scrollbar geometry: 16px wide, 16px arrows, 5px thumb caps and a thumb
    // no shorter than 12px.
    const val SCROLLBAR_WIDTH = 16
    const val SCROLL_ARROW = 16
    const val SCROLL_THUMB_CAP = 5
    const val SCROLL_THUMB_MIN = 12
    const val SCROLL_TRACK = 792
    const val SCROLL_THUMB_TOP = 789
    const val SCROLL_THUMB_MIDDLE = 790
    const val SCROLL_THUMB_BOTTOM = 791
    const val SCROLL_UP = 773
    const val SCROLL_DOWN = 788
    const val DRAG_GAP = 5
    const val SCROLLBAR_PIECES = 9
    /**
     * Height of one popup row in pixels: Popup places row i at i * ITEM_HEIGHT, and scrollBy moves
     * 2 * ITEM_HEIGHT per turn.
     */
    const val ITEM_HEIGHT = 15

    // Dropdown popup geometry.
    const val POPUP_SCROLLBAR = 8
    /**
     * Smallest popup thumb height, applied when Popup.open sizes its drawn thumb.
     */
    const val THUMB_MIN = 12
    const val POPUP_TITLE = 29
    const val POPUP_MARGIN = 4
    const val POPUP_MIN_ROWS = 4
    const val POPUP_WHEEL_ROWS = 2

    /**
     * Each triple is indexed the way button() uses it: [0] is the tiled middle strip, [1] the left
     * 26px cap and [2] the right 26px cap; paint() swaps sets by the same indices.
     */
    @JvmField val BUTTON_NORMAL = intArrayOf(4037, 4031, 4034)
    @JvmField val BUTTON_HOVER = intArrayOf(4038, 4032, 4035)
    @JvmField val BUTTON_SELECTED = intArrayOf(4039, 4033, 4036)

    /** Creates a bare child component of [type] in [slot] of [parentHash]. */
    @JvmStatic
    fun child(parentHash: Int, slot: Int, type: ComponentType): Component {
        // Both idHash and parentId get parentHash, so siblings built here differ only in slotId,
        // which the builders set to the list position the child is about to take.
        val c = Component()
        c.type = type
        c.idHash = parentHash
        c.parentId = parentHash
        c.slotId = slot
        return c
    }

    @JvmStatic
    fun place(c: Component, x: Int, y: Int, width: Int, height: Int) {
        // Sets base position and size and resets all four aspect types to 0, overwriting any
        // earlier mode; Popup.open also applies it to an existing component.
        c.basePositionX = x
        c.basePositionY = y
        c.aspectXType = 0
        c.aspectYType = 0
        c.baseWidth = width
        c.baseHeight = height
        c.aspectWidthType = 0
        c.aspectHeightType = 0
    }

    @JvmStatic
    fun rect(parentHash: Int, slot: Int, x: Int, y: Int, width: Int, height: Int, colour: Int, filled: Boolean): Component {
        // Outline only when filled is false; dropdown() draws the same box twice, filled with
        // BOX_FILL and then as a BOX_LINE outline.
        val c = child(parentHash, slot, ComponentType.FIGURE)
        place(c, x, y, width, height)
        c.color = colour
        c.filled = filled
        return c
    }

    @JvmStatic
    fun text(
        parentHash: Int,
        slot: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        font: Int,
        text: String,
        colour: Int,
        halign: Int,
        valign: Int,
        shadow: Boolean,
    ): Component {
        // halign, valign and shadow are copied straight through; every caller in this object
        // passes 1, 1 and false.
        val c = child(parentHash, slot, ComponentType.TEXT)
        place(c, x, y, width, height)
        c.fontId = font
        c.text = text
        c.color = colour
        c.textHorizontalAli = halign
        c.textVerticalAli = valign
        c.shadow = shadow
        return c
    }

    @JvmStatic
    fun sprite(
        parentHash: Int,
        slot: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        spriteId: Int,
        tiling: Boolean,
        hflip: Boolean,
        vflip: Boolean,
    ): Component {
        // bevelBox sets tiling only for the stretched edges and uses the flip flags so one corner
        // sprite and one edge sprite serve opposite sides.
        val c = child(parentHash, slot, ComponentType.SPRITE)
        place(c, x, y, width, height)
        c.spriteId = spriteId
        c.tiling = tiling
        c.flipHorizontal = hflip
        c.flipVertical = vflip
        return c
    }

    /**
     * Bevelled box: interior fill + four 8px corners + two tiled horizontal
     * edges + two tiled vertical edges = 9 components.
     */
    @JvmStatic
    fun bevelBox(
        parentHash: Int,
        children: ArrayList<Component>,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ) {
        // Appends exactly nine children in this order, each slot read from children.size just
        // before its add. The fill and edges get width - 16 and height - 16, so the box needs at
        // least 16px each way. Example: x=0, width=100 puts the right corners at x=92 and the top
        // edge across 8..91.
        children.add(rect(parentHash, children.size, x + 8, y + 8, width - 16, height - 16, BEVEL_FILL, true))
        // The four corners reuse one sprite, mirrored with hflip for the right side and vflip for
        // the bottom.
        children.add(sprite(parentHash, children.size, x, y, 8, 8, 2642, tiling = false, hflip = false, vflip = false))
        children.add(sprite(parentHash, children.size, x + width - 8, y, 8, 8, 2642, tiling = false, hflip = true, vflip = false))
        children.add(sprite(parentHash, children.size, x, y + height - 8, 8, 8, 2642, tiling = false, hflip = false, vflip = true))
        children.add(sprite(parentHash, children.size, x + width - 8, y + height - 8, 8, 8, 2642, tiling = false, hflip = true, vflip = true))
        // Top and bottom edges share one tiled sprite, the bottom one flipped vertically; the next
        // two lines do the same for left and right with hflip.
        children.add(sprite(parentHash, children.size, x + 8, y, width - 16, 8, 2643, tiling = true, hflip = false, vflip = false))
        children.add(sprite(parentHash, children.size, x + 8, y + height - 8, width - 16, 8, 2643, tiling = true, hflip = false, vflip = true))
        children.add(sprite(parentHash, children.size, x, y + 8, 8, height - 16, 2644, tiling = true, hflip = false, vflip = false))
        children.add(sprite(parentHash, children.size, x + width - 8, y + 8, 8, height - 16, 2644, tiling = true, hflip = true, vflip = false))
    }

    /** Button parts: the label that carries the scripts and the slots of its three sprite pieces. */
    class Button(@JvmField val label: Component, @JvmField val parentHash: Int, @JvmField val slots: IntArray, @JvmField val selected: Boolean)

    /**
     * Append a three-piece sprite button whose label carries the click and
     * hover scripts. Hover/selection sprite swaps run through [paint].
     */
    @JvmStatic
    fun button(
        parentHash: Int,
        children: ArrayList<Component>,
        label: String,
        selected: Boolean,
        sentinel: Int,
        action: Int,
        index: Int,
        hoverAction: Int,
        leaveAction: Int,
        hoverIndex: Int,
        x: Int,
        y: Int,
        width: Int,
    ): Button {
        /**
         * The starting art follows selected; Button keeps that flag so paint() can return to it
         * when hover ends.
         */
        val sprites = if (selected) BUTTON_SELECTED else BUTTON_NORMAL
        /**
         * The three sprite slots are fixed before they are added: if the list already holds 4
         * children, the slots are 4, 5 and 6 and the label lands in 7.
         */
        val slots = IntArray(3) { children.size + it }
        /**
         * The middle strip is inset 3px each side and tiled under the two 26px end caps, which
         * overlap when width is under 52.
         */
        children.add(sprite(parentHash, children.size, x + 3, y, width - 6, 26, sprites[0], tiling = true, hflip = false, vflip = false))
        children.add(sprite(parentHash, children.size, x, y, 26, 26, sprites[1], tiling = false, hflip = false, vflip = false))
        children.add(sprite(parentHash, children.size, x + width - 26, y, 26, 26, sprites[2], tiling = false, hflip = false, vflip = false))
        /**
         * The label spans the whole button width, 3px higher and 27px tall over the 26px sprites,
         * and is the only scripted piece.
         */
        val t = text(parentHash, children.size, x, y - 3, width, 27, FONT_BUTTON, label, TEXT, 1, 1, false)
        t.hasScript = true
        t.addOptionName(0, label)
        t.opBase = ""
        /**
         * Click, hover and leave all get the same sentinel; click uses index, while hover and
         * leave share hoverIndex.
         */
        t.params = arrayOf<Any?>(sentinel, action, index)
        t.onMouseOver = arrayOf<Any?>(sentinel, hoverAction, hoverIndex)
        t.onMouseLeaveScript = arrayOf<Any?>(sentinel, leaveAction, hoverIndex)
        children.add(t)
        return Button(t, parentHash, slots, selected)
    }

    /** Tick box: the unchecked/checked sprite plus a hit layer. */
    @JvmStatic
    fun tickbox(
        parentHash: Int,
        children: ArrayList<Component>,
        on: Boolean,
        sentinel: Int,
        action: Int,
        index: Int,
        x: Int,
        y: Int,
        optionName: String,
    ): Component {
        // Adds two children: the state sprite, then a hit layer over the same 14x14 box; the hit
        // layer is what gets returned, not the sprite.
        children.add(sprite(parentHash, children.size, x, y, TICK_SIZE, TICK_SIZE, if (on) TICK_ON else TICK_OFF, false, false, false))
        return hit(parentHash, children, x, y, TICK_SIZE, TICK_SIZE, sentinel, action, index, optionName)
    }

    /** Invisible click target: an empty text component with one option. */
    @JvmStatic
    fun hit(
        parentHash: Int,
        children: ArrayList<Component>,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        sentinel: Int,
        action: Int,
        index: Int,
        optionName: String,
    ): Component {
        // Empty FONT_SMALL text draws nothing, so the component only supplies option 0 named
        // optionName, an empty opBase and the click params [sentinel, action, index].
        val hit = text(parentHash, children.size, x, y, width, height, FONT_SMALL, "", TEXT, 1, 1, false)
        hit.hasScript = true
        hit.addOptionName(0, optionName)
        hit.opBase = ""
        hit.params = arrayOf<Any?>(sentinel, action, index)
        // hit() adds the component itself, so callers must not add the returned value again;
        // scrollbar() relies on this for its two arrow hit layers.
        children.add(hit)
        return hit
    }

    /**
     * Scrollbar of nine components: track, three thumb pieces, up/down arrows
     * with their hit layers, and a drag grip. `thumbY` is relative to the
     * track top (just below the up arrow); `thumbHeight` includes the thumb's
     * caps. Returns the first slot index, for later thumb moves via
     * [placeScrollbar].
     */
    @JvmStatic
    fun scrollbar(
        parentHash: Int,
        children: ArrayList<Component>,
        x: Int,
        y: Int,
        height: Int,
        thumbY: Int,
        thumbHeight: Int,
        sentinel: Int,
        upAction: Int,
        downAction: Int,
        thumbAction: Int,
    ): Int {
        // first is the track's slot; the nine pieces occupy first..first+8 in the order
        // layoutScrollbar indexes them.
        val first = children.size
        // Static pieces: track, thumb pieces, and up/down arrows.
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, 0, SCROLL_TRACK, true, false, false))
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, SCROLL_THUMB_CAP, SCROLL_THUMB_TOP, false, false, false))
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, 0, SCROLL_THUMB_MIDDLE, true, false, false))
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, SCROLL_THUMB_CAP, SCROLL_THUMB_BOTTOM, false, false, false))
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, SCROLL_ARROW, SCROLL_UP, false, false, false))
        // Each arrow sprite is followed by its hit layer, which hit() adds; both arrows pass index
        // 0.
        hit(parentHash, children, x, 0, SCROLLBAR_WIDTH, SCROLL_ARROW, sentinel, upAction, 0, "Scroll up")
        children.add(sprite(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, SCROLL_ARROW, SCROLL_DOWN, false, false, false))
        hit(parentHash, children, x, 0, SCROLLBAR_WIDTH, SCROLL_ARROW, sentinel, downAction, 0, "Scroll down")
        // On-click drag grip, transparent over the thumb.
        val grip = text(parentHash, children.size, x, 0, SCROLLBAR_WIDTH, 0, FONT_SMALL, "", TEXT, 1, 1, false)
        grip.hasScript = true
        grip.onClick = arrayOf<Any?>(sentinel, thumbAction, 0)
        children.add(grip)
        // subList is a view over exactly the nine pieces just appended, so layoutScrollbar writes
        // straight into them.
        layoutScrollbar(children.subList(first, children.size), y, height, thumbY, thumbHeight)
        return first
    }

    /** Reposition an existing bar's moving pieces for a new thumb position. */
    @JvmStatic
    fun placeScrollbar(parentHash: Int, first: Int, y: Int, height: Int, thumbY: Int, thumbHeight: Int) {
        // Looks up the nine pieces on the live parent; if any slot is missing it returns before
        // touching a piece, so a bar is not half-moved.
        val pieces = ArrayList<Component>(SCROLLBAR_PIECES)
        for (k in 0 until SCROLLBAR_PIECES) {
            pieces.add(childOf(parentHash, first + k) ?: return)
        }
        layoutScrollbar(pieces, y, height, thumbY, thumbHeight)
    }

    /** Positions the nine scrollbar pieces for a bar at [y] of [height]. */
    private fun layoutScrollbar(pieces: List<Component>, y: Int, height: Int, thumbY: Int, thumbHeight: Int) {
        // Example: y=0, height=200, thumbY=42, thumbHeight=84 gives track top 16 and height 168,
        // thumb top 58, a 74px middle at 63, the bottom cap at 137 and the down arrow at 184.
        val top = y + SCROLL_ARROW
        val thumb = top + thumbY
        // A thumb shorter than its two caps gets a zero-height middle, and the bottom cap then
        // still sits 5px below the top, past the thumb's own height.
        val middle = max(0, thumbHeight - 2 * SCROLL_THUMB_CAP)
        // Index 0 is the track; 1 to 3 are the thumb's top cap, middle and bottom cap.
        pieces[0].basePositionY = top
        pieces[0].baseHeight = scrollTrack(height)
        pieces[1].basePositionY = thumb
        pieces[2].basePositionY = thumb + SCROLL_THUMB_CAP
        pieces[2].baseHeight = middle
        pieces[3].basePositionY = thumb + SCROLL_THUMB_CAP + middle
        // Pieces 4 and 5 are the up arrow and its hit layer, 6 and 7 the down arrow and its hit
        // layer; only piece 8, the grip, spans the whole thumb.
        pieces[4].basePositionY = y
        pieces[5].basePositionY = y
        pieces[6].basePositionY = y + height - SCROLL_ARROW
        pieces[7].basePositionY = y + height - SCROLL_ARROW
        pieces[8].basePositionY = thumb
        pieces[8].baseHeight = thumbHeight
    }

    /** Convert content [scrollY] into a thumb top, tracking [scrollFromThumb]. */
    @JvmStatic
    fun placePageScrollbar(parentHash: Int, first: Int, scrollY: Int, visible: Int, content: Int) {
        // Returns when first is negative or the content fits in visible, which also keeps most and
        // content above zero for the divisions below.
        val most = content - visible
        if (first < 0 || most <= 0) return
        val thumbHeight = pageThumb(visible, content)
        // The bar's own y is set to scrollY, so it moves with the scrolled content. Example:
        // visible=200, content=400 gives most=200, track 168 and thumb 84; at scrollY=100 the
        // thumb top is (168-84)*100/200 = 42.
        placeScrollbar(parentHash, first, scrollY, visible, (scrollTrack(visible) - thumbHeight) * scrollY / most, thumbHeight)
    }

    /** Track height between the up/down arrow buttons. */
    @JvmStatic
    fun scrollTrack(height: Int) = height - 2 * SCROLL_ARROW

    /** Scroll position implied by dragging the thumb so its grip sits at [pointerY]. */
    @JvmStatic
    fun scrollFromThumb(pointerY: Int, grab: Int, height: Int, thumbHeight: Int, most: Int): Int {
        // room is how far the thumb top can travel; a thumb that fills the track, or nothing to
        // scroll, yields 0.
        val room = scrollTrack(height) - thumbHeight
        if (room <= 0 || most <= 0) return 0
        // pointerY is relative to the bar top, so subtracting the up arrow and the grab offset
        // gives the thumb top, clamped to 0..room.
        val thumbY = (pointerY - SCROLL_ARROW - grab).coerceIn(0, room)
        // Adding room/2 rounds to the nearest value. Example: height 200 and thumb 84 give room
        // 84; pointerY 100, grab 10 and most 200 give thumbY 74 and (74*200+42)/84 = 176.
        return (thumbY * most + room / 2) / room
    }

    /** A thumb drag; it ends if more than five cycles pass between holds. */
    class ThumbDrag {
        /**
         * Offset of the pointer inside the thumb at press time; -1 means no drag is running.
         */
        private var grab = -1
        /**
         * ClientState.clientCycle at the last press or hold, used for the timeout.
         */
        private var cycle = 0

        fun press(grabY: Int) { grab = grabY; cycle = ClientState.clientCycle }
        fun end() { grab = -1 }

        /** New scroll position, or -1 while not dragging or once the grab timed out. */
        fun hold(pointerY: Int, barY: Int, height: Int, thumbHeight: Int, most: Int): Int {
            if (grab < 0) return -1
            val now = ClientState.clientCycle
            // A gap over five cycles drops the drag: after a press at 100, a hold at 106 ends it,
            // while a hold at 105 still counts and refreshes cycle.
            if (now - cycle > 5) {
                grab = -1
                return -1
            }
            cycle = now
            // Subtracting barY turns the screen pointer into a bar-relative Y before the shared
            // mapping in scrollFromThumb.
            return scrollFromThumb(pointerY - barY, grab, height, thumbHeight, most)
        }
    }

    /** Thumb height for a page scroll pane, at least [SCROLL_THUMB_MIN]. */
    @JvmStatic
    fun pageThumb(visible: Int, content: Int) = max(SCROLL_THUMB_MIN, scrollTrack(visible) * visible / content)

    /** Swap a button's three sprite pieces to the hover, selected or normal art. */
    @JvmStatic
    fun paint(button: Button, hover: Boolean) {
        // Hover wins over selected, which wins over normal; the selection flag is the one fixed
        // when the button was built.
        val sprites = if (hover) BUTTON_HOVER else if (button.selected) BUTTON_SELECTED else BUTTON_NORMAL
        // Pieces are fetched by slot from the live parent rather than held as references, and the
        // method stops quietly if the parent or its slotChildren are gone.
        val parent = Interface.getComponent(button.parentHash) ?: return
        val parts = parent.slotChildren ?: return
        for (i in 0 until 3) {
            val part = (if (button.slots[i] < parts.size) parts[button.slots[i]] else null) ?: return
            part.spriteId = sprites[i]
            // Each changed piece is redrawn on its own.
            Component.redrawComponent(part)
        }
    }

    /**
     * Dropdown box right-aligned at [right]: fill, outline, value text, arrow
     * and a hit layer. [slots] receives the outline (0), arrow (1) and value
     * text (2) slot indices.
     */
    @JvmStatic
    fun dropdown(
        parentHash: Int,
        children: ArrayList<Component>,
        label: String,
        value: String,
        valueColour: Int,
        sentinel: Int,
        action: Int,
        index: Int,
        right: Int,
        y: Int,
        boxWidth: Int,
        slots: IntArray,
    ): Component {
        // The box is boxWidth wide, ends at right and is always 16px tall; slots needs room for at
        // least three entries.
        val x = right - boxWidth
        children.add(rect(parentHash, children.size, x, y, boxWidth, 16, BOX_FILL, true))
        // The slots are written in the order outline, value text, arrow, each just before its add,
        // so they match the children's positions.
        slots[0] = children.size
        children.add(rect(parentHash, children.size, x, y, boxWidth, 16, BOX_LINE, false))
        slots[2] = children.size
        // The value text starts 2px in and stops 21px short of the box's right edge, leaving space
        // for the 16px arrow drawn at right - 17.
        children.add(text(parentHash, children.size, x + 2, y, boxWidth - 21, 16, FONT_SMALL, value, valueColour, 1, 1, false))
        slots[1] = children.size
        children.add(sprite(parentHash, children.size, right - 17, y, 16, 16, ARROW, false, false, false))
        val hit = text(parentHash, children.size, x, y, boxWidth, 16, FONT_SMALL, "", TEXT, 1, 1, false)
        hit.hasScript = true
        hit.addOptionName(0, "Select")
        // opBase carries the label here, unlike the other hit layers, which leave it empty.
        hit.opBase = label
        hit.params = arrayOf<Any?>(sentinel, action, index)
        // Hover and leave pass the same arguments to script 2691 except for the flag (1 or 0) and
        // the outline colour: BOX_LINE_HOVER versus the resting BOX_LINE.
        hit.onMouseOver = arrayOf<Any?>(2691, EV_COM, slots[1], 1, slots[0], BOX_LINE_HOVER, 1)
        hit.onMouseLeaveScript = arrayOf<Any?>(2691, EV_COM, slots[1], 0, slots[0], BOX_LINE, 1)
        children.add(hit)
        return hit
    }

    /** The child in [slot] of [parentHash], or null if there is none. */
    @JvmStatic
    fun childOf(parentHash: Int, slot: Int): Component? {
        // A negative slot, an unknown parent, a parent without slotChildren and an index past the
        // end all give null.
        if (slot < 0) return null
        val parent = Interface.getComponent(parentHash) ?: return null
        val children = parent.slotChildren ?: return null
        return if (slot < children.size) children[slot] else null
    }

    @JvmStatic
    fun setSprite(parentHash: Int, slot: Int, spriteId: Int) {
        // Both setters do nothing when the slot cannot be found; otherwise they change one field
        // and redraw only that child.
        val c = childOf(parentHash, slot) ?: return
        c.spriteId = spriteId
        Component.redrawComponent(c)
    }

    @JvmStatic
    fun setColour(parentHash: Int, slot: Int, colour: Int) {
        val c = childOf(parentHash, slot) ?: return
        c.color = colour
        Component.redrawComponent(c)
    }

    /**
     * Dropdown popup: lists values as clickable text rows below (or above)
     * the hit component, scrolls when they don't fit, and closes on a click
     * on the root.
     */
    class Popup(
        private val root: Int,
        private val body: Int,
        private val popup: Int,
        private val items: Int,
        private val scroll: Int,
        private val sentinel: Int,
        private val itemAction: Int,
        private val closeAction: Int,
        private val wheelAction: Int = -1,
    ) {
        /**
         * The values passed to the last open; each row's click params carry its index into this
         * array.
         */
        @JvmField var values: Array<String> = emptyArray()
        /**
         * True between a completed open and the next close; close does nothing while it is false.
         */
        @JvmField var open = false
        /**
         * The root's onClick as saved by open, so close can put it back.
         */
        private var rootClickBefore: Array<Any?>? = null
        /**
         * Set by open when fewer rows fit than there are values; scrollBy does nothing without it.
         */
        @JvmField var scrolls = false

        fun open(hit: Component, values: Array<String>, shown: Array<String>, colours: IntArray) {
            // Closing first restores any earlier root onClick, so the value saved below is the
            // root's own handler rather than a previous open's close hook.
            close()
            // If any of the four components is missing, the popup stays closed and values is left
            // unchanged.
            val rootComponent = Interface.getComponent(root) ?: return
            val bodyComponent = Interface.getComponent(body) ?: return
            val popupComponent = Interface.getComponent(popup) ?: return
            val itemsComponent = Interface.getComponent(items) ?: return
            this.values = values
            // hitTop is the hit's top in outer coordinates: the root and body positions are added
            // and the body's vertical scroll subtracted.
            val hitTop = rootComponent.y + bodyComponent.y - bodyComponent.scrollY + hit.y
            // below is the space from the hit's last row to the root's bottom; above is the space
            // from under the root's 29px title to the hit's top. Each is reduced by a 4px margin.
            val below = rootComponent.y + rootComponent.height - (hitTop + hit.height - 1) - POPUP_MARGIN
            val above = hitTop + 1 - (rootComponent.y + POPUP_TITLE) - POPUP_MARGIN
            // Without a wheel action the room is unlimited, so every value gets a row and the
            // popup does not scroll.
            val room = if (wheelAction >= 0) maxOf(below, above) else Int.MAX_VALUE
            // At least four rows are kept even when less room exists. Example: room 100 gives
            // (100-2)/15 = 6 rows; with 10 values scrolls becomes true and height is 6*15+2 = 92.
            val rows = minOf(values.size, maxOf(POPUP_MIN_ROWS, (room - 2) / ITEM_HEIGHT))
            scrolls = rows < values.size
            val height = ITEM_HEIGHT * rows + 2
            // Opens downward, overlapping the hit's last row by one pixel, and flips upward to end
            // on hitTop when it would pass the root's bottom.
            var y = hitTop + hit.height - 1
            if (y + height > rootComponent.y + rootComponent.height) {
                y = hitTop - height + 1
            }
            // x mirrors the hitTop sum using the body's horizontal scroll, and the popup takes the
            // hit's width.
            place(popupComponent, rootComponent.x + bodyComponent.x - bodyComponent.scrollX + hit.x, y, hit.width, height)
            popupComponent.hidden = false
            InterfaceManager.relayoutAgainstParent(popupComponent)
            // The items area and the rows use aspect width type 1; the items base width is 2, or
            // POPUP_SCROLLBAR + 2 when scrolling.
            itemsComponent.baseWidth = if (scrolls) POPUP_SCROLLBAR + 2 else 2
            itemsComponent.aspectWidthType = 1
            // Builds one row per value at slot it and y = it * 15; shown and colours must be at
            // least values.size long, and each row's click params carry its index.
            itemsComponent.slotChildren = Array(values.size) {
                text(items, it, 0, it * ITEM_HEIGHT, 2, ITEM_HEIGHT, FONT_SMALL, shown[it], colours[it], 1, 1, false).apply {
                    aspectXType = 1
                    aspectWidthType = 1
                    hasScript = true
                    addOptionName(0, "Select")
                    opBase = shown[it]
                    params = arrayOf<Any?>(sentinel, itemAction, it)
                    // The two middle arguments equal EV_COM and EV_COMSUBID; hover paints the row
                    // ITEM_HOVER, and leave restores the row's own colour from colours.
                    onMouseOver = arrayOf<Any?>(1356, -2147483645, -2147483643, ITEM_HOVER)
                    onMouseLeaveScript = arrayOf<Any?>(1356, -2147483645, -2147483643, colours[it])
                }
            }
            itemsComponent.scrollWidth = 0
            // scrollHeight is the full list height only when scrolling, so a popup that fits has
            // no scroll range.
            itemsComponent.scrollHeight = if (scrolls) values.size * ITEM_HEIGHT else 0
            itemsComponent.scrollY = 0
            itemsComponent.hasScript = scrolls
            // The wheel hook sits on onMouseMove and is set only while scrolling; close clears it.
            itemsComponent.onMouseMove = if (scrolls) arrayOf<Any?>(sentinel, wheelAction, 0) else null
            // The separate scroll component is hidden on every open, whether or not this popup
            // scrolls.
            Interface.getComponent(scroll)?.hidden = true
            // When scrolling, the popup draws its own track and thumb.
            popupComponent.slotChildren = if (scrolls) {
                // The track is POPUP_SCROLLBAR - 1 wide inside the 1px border. The thumb height
                // scales with rows/values, e.g. 90*6/10 = 54, and is never below THUMB_MIN.
                arrayOf(
                    rect(popup, 0, hit.width - POPUP_SCROLLBAR, 1, POPUP_SCROLLBAR - 1, height - 2, BOX_FILL, true),
                    rect(popup, 1, hit.width - POPUP_SCROLLBAR, 1, POPUP_SCROLLBAR - 1, max(THUMB_MIN, (height - 2) * rows / values.size), TEXT_TOP, true),
                )
            } else {
                null
            }
            // Layout runs after both the placement and the new slotChildren are set, so the track
            // and thumb follow the new height.
            Component.layoutChildren(false, popupComponent)
            Component.redrawComponent(popupComponent)
            // The root's previous onClick is saved before it is overwritten and comes back in
            // close; a click on the root now fires [sentinel, closeAction, 0].
            rootClickBefore = rootComponent.onClick
            rootComponent.onClick = arrayOf<Any?>(sentinel, closeAction, 0)
            rootComponent.hasScript = true
            // open is set last, so an early return above leaves the popup closed.
            open = true
        }

        fun scrollBy(turns: Int) {
            // Each turn moves two rows (30px), clamped to 0..most, where most is the list height
            // minus the items area's height.
            if (!open || !scrolls) return
            val popupComponent = Interface.getComponent(popup) ?: return
            val itemsComponent = Interface.getComponent(items) ?: return
            val visible = itemsComponent.height
            val most = max(0, itemsComponent.scrollHeight - visible)
            itemsComponent.scrollY = (itemsComponent.scrollY + turns * ITEM_HEIGHT * 2).coerceIn(0, most)
            (popupComponent.slotChildren?.getOrNull(1))?.let { thumb ->
                if (most > 0) {
                    // The thumb travels the popup height less its two 1px borders. Example: track
                    // 90, thumb 54, most 60 and scrollY 30 give 1 + 36*30/60 = 19.
                    val track = popupComponent.height - 2
                    thumb.basePositionY = 1 + (track - thumb.baseHeight) * itemsComponent.scrollY / most
                    Component.layoutChildren(false, popupComponent)
                }
            }
            // The redraw happens even when the offset did not change.
            Component.redrawComponent(popupComponent)
        }

        /** Current scroll offset of the rows and the furthest it can go. */
        fun scrollPosition(): IntArray {
            // Returns [scrollY, most], or both 0 when the items component is missing.
            val itemsComponent = Interface.getComponent(items) ?: return intArrayOf(0, 0)
            return intArrayOf(itemsComponent.scrollY, max(0, itemsComponent.scrollHeight - itemsComponent.height))
        }

        fun close() {
            // A second close, or one before any open, does nothing, so open can call it every
            // time.
            if (!open) return
            open = false
            scrolls = false
            // The popup's children and rows are dropped, so the next open rebuilds them from
            // scratch.
            Interface.getComponent(popup)?.let { component ->
                component.hidden = true
                component.slotChildren = null
                Component.redrawComponent(component)
            }
            Interface.getComponent(items)?.let { component ->
                component.slotChildren = null
                component.scrollY = 0
                component.scrollHeight = 0
                component.hasScript = false
                component.onMouseMove = null
            }
            // Puts back the handler saved in open, even if it is null, and forgets it.
            Interface.getComponent(root)?.onClick = rootClickBefore
            rootClickBefore = null
        }
    }

    /** First letter upper-cased. */
    @JvmStatic
    fun capital(text: String): String {
        // Only the first UTF-16 char is upper-cased, using Locale.ROOT so the result does not
        // depend on the default locale; "volume" becomes "Volume", and an empty string comes back
        // unchanged.
        return if (text.isEmpty()) text else text.substring(0, 1).uppercase(Locale.ROOT) + text.substring(1)
    }

    /** Measured text width in [fontId], falling back to a flat per-char estimate. */
    @JvmStatic
    fun textWidth(fontId: Int, text: String): Int {
        // StaticMedia.nameIconSprites is passed to the measurement; when no metrics load for the
        // font, the width falls back to 7px per char, so "abc" gives 21.
        val metrics = FontMetricsLoader.getFontMetrics(fontId, Resource.FONT_METRICS)
        return metrics?.getTextWidth(text, StaticMedia.nameIconSprites) ?: (text.length * 7)
    }
}
