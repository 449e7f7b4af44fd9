/*
 * Builds and drives the loot tracker page inside a modal window, turning the tracked loot records
 * into a freshly generated list of child components under one scrollable body. open() attaches the
 * window and calls rebuild(), which clears the index lists and lays out three parts top to bottom,
 * each passing its end y to the next: the control row, the totals box and one box per record.
 * Every clickable child carries a params array whose second and third entries are an action code
 * and an index, and hook() dispatches on that pair. The indices point into buttons, shownBoxes and
 * shownItems, so those lists must be refilled in step with the children on every rebuild. Menu
 * choices change shared state such as the grouping, filters, collapsed keys or a pending
 * confirmation, then rebuild the page.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.core.constants.MainLogicStep
import unnamed.SubInterfaceCloser
import unnamed.SubInterfaceOpener

/**
 * The loot tracker window. Its pages are rebuilt as children of the body
 * component of interface 742.
 */
object LootTrackerScreen {

    /**
     * Placed first in every params array built here; hook() reads only the second and third
     * entries, so this value is never inspected by this object.
     */
    const val SENTINEL = -636

    // The loot tracker window.
    private const val WINDOW = 742
    // Component ids inside the window.
    private const val ROOT = 48627712       // root
    private const val BODY = 48627714       // content list that receives our children
    private const val CLOSE = 48627726      // close button
    private const val TITLE = 48627727      // header title

    private const val WIDTH = 501
    private const val HEIGHT = 334
    private const val BODY_HEIGHT = 305            // usable range of the content list
    private const val SCROLLBAR_X = 481

    private const val WHEEL_STEP = 24              // pixels per wheel notch

    /**
     * Kept in step with the window: set only after open() succeeds, cleared by close() and
     * reset(), and hook() ignores every event while it is false.
     */
    @JvmField var open = false
    @JvmField var groupLoot = true
    @JvmField var hideIgnoredItems = true
    /**
     * Filters passed to Record.matches, with null showing every record. showDetails() always sets
     * both together, and while currentView is null each box offers "View details" and Back leaves
     * for the plugin manager.
     */
    @JvmField var currentView: String? = null
    @JvmField var currentType: String? = null

    private const val BOX_X = 8
    private const val BOX_WIDTH = 469
    private const val HEADER_HEIGHT = 20
    private const val CELL_WIDTH = 40
    private const val CELL_HEIGHT = 36
    private const val CELLS_PER_ROW = 11

    /** Cap on the boxes shown in the ungrouped view. */
    private const val MAX_BOXES = 500

    private const val DIM = 0x9F9684
    private const val IGNORED = 0x6F685C
    private const val WHITE = 0xFFFFFF

    private const val IGNORED_TRANSPARENCY = 160

    // Action codes carried in every registered script.
    private const val A_CLOSE = 1
    private const val A_HOVER = 2
    private const val A_LEAVE = 3
    private const val A_GROUPED = 4
    private const val A_SINGLE = 5
    private const val A_HIDDEN = 6
    private const val A_COLLAPSE_ALL = 7
    private const val A_BACK = 8
    private const val A_RESET_ALL = 9
    private const val A_CONFIRM_YES = 10
    private const val A_CONFIRM_NO = 11
    private const val A_BOX = 12
    private const val A_ITEM = 13
    private const val A_WHEEL = 14
    private const val A_TIP = 15
    private const val A_TIP_LEAVE = 16
    private const val A_SCROLL_UP = 17
    private const val A_SCROLL_DOWN = 18
    private const val A_THUMB_PRESS = 19     // press on the scrollbar track records the thumb centre
    private const val A_THUMB_DRAG = 20      // movement scrolls while the button is held
    private const val A_BODY_PRESS = 21      // click directly on the page

    /**
     * Keys produced by key() for the boxes drawn without their item grid. changeGrouping() clears
     * it, because grouped and ungrouped records are keyed differently.
     */
    private val collapsed = HashSet<String>()

    /**
     * While this is non-null, the totals box shows confirmText with Yes and No in place of the
     * totals. The Yes action runs the lambda.
     */
    private var confirm: (() -> Unit)? = null  // pending confirmed action
    private var confirmText = ""
    private val buttons = ArrayList<ClientPage.Button>()
    private val shownBoxes = ArrayList<LootTrackerData.Record>()
    private val shownItems = ArrayList<LootTrackerData.Item>()

    private var contentHeight = 0
    private var scrollBar = -1
    private val drag = ClientPage.ThumbDrag()
    /**
     * Index within the body's children of the line that receives hover text, or -1 when no such
     * line is on the page, as happens while a confirmation is shown.
     */
    private var tipSlot = -1

    /**
     * Number of record boxes drawn by the latest rebuild.
     */
    @JvmField var boxesShown = 0

    /** The modal slot of the current base window. */
    private fun modalSlot(): Int {
        // Base window 548 uses child 18 and any other base window uses child 8. The window id goes
        // in the high 16 bits and the child in the low bits.
        val slot = if (ClientState.BASE_WINDOW_ID == 548) 18 else 8
        return (ClientState.BASE_WINDOW_ID shl 16) or slot
    }

    /**
     * Returns whatever open() reports. Closing always yields null.
     */
    @JvmStatic fun toggle(): String? = if (open) { close(); null } else open()

    /**
     * Open the window. Returns an error string, or null once it is open.
     */
    @JvmStatic
    fun open(): String? {
        // The checks run in order. Opening an already open tracker counts as success, and an
        // occupied modal slot is refused rather than replaced.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) return "The loot tracker opens in the game"
        if (open) return null
        val slot = modalSlot()

        if (InterfaceManager.OPEN_INTERFACES[slot] != null) return "Close the open window first"
        if (SubInterfaceOpener.openSubInterface(WINDOW, slot, SubInterfaceType.MODAL, true) == null) {
            return "The window cannot be opened"
        }

        val root = Interface.getComponent(ROOT) ?: return "The window has no root"
        // The root height is fixed before relayout so that the children lay out against the
        // tracker's own size.
        root.baseHeight = 334
        root.aspectHeightType = 0
        Component.redrawComponent(root)
        InterfaceManager.relayoutAgainstParent(root)
        Component.layoutChildren(false, root)

        val title = Interface.getComponent(TITLE)
        if (title != null) {
            title.text = "Loot Tracker"
            Component.redrawComponent(title)
        }

        val close = Interface.getComponent(CLOSE)
        if (close != null) {
            close.hasScript = true
            close.addOptionName(0, "Close")
            // The close button reuses the common hook path, so clicking it reaches hook() as
            // A_CLOSE.
            close.params = arrayOf(SENTINEL, A_CLOSE, 0)
        }

        open = true
        // A prompt left over from an earlier session is discarded, so the page opens on the
        // totals.
        confirm = null
        rebuild()
        return null
    }

    @JvmStatic
    fun close() {
        if (!open) return
        val slot = modalSlot()
        // The flag and index lists are cleared before the interface is closed. The slot is closed
        // only if it still holds this window, so another modal opened there stays untouched.
        val current = InterfaceManager.OPEN_INTERFACES[slot] as SubInterface?
        open = false
        forget()
        if (current != null && current.interfaceId == WINDOW) {
            SubInterfaceCloser.closeSubInterface(true, true, current)
        }
    }

    /** Drop every reference to the current window. */
    @JvmStatic
    fun reset() {
        // Unlike close(), this never closes an interface. It only clears this object's state,
        // including any prompt and thumb drag.
        open = false
        confirm = null
        drag.end()
        forget()
    }

    private fun forget() {
        // Emptying these lists makes the next indices handed to hooks start again at 0.
        buttons.clear()
        shownBoxes.clear()
        shownItems.clear()
        scrollBar = -1
        tipSlot = -1
    }

    @JvmStatic
    fun refresh() {
        if (open) rebuild()
    }

    @JvmStatic
    fun records(): List<LootTrackerData.Record> {
        // Grouped mode reads the aggregated records and single mode reads the per-kill session
        // list. When hideIgnoredItems is on, events marked as ignored are dropped entirely.
        val source = if (groupLoot) LootTracker.aggregateRecords.values else LootTracker.sessionRecords
        val filtered = source.filter { record ->
            record.matches(currentView, currentType) &&
                !(hideIgnoredItems && LootTracker.isEventIgnored(record.title))
        }
        // asReversed gives a reversed view, so the last records in the source come first. Only the
        // single view is capped at MAX_BOXES, which keeps the newest 500.
        val newestFirst = filtered.asReversed()
        return if (groupLoot) newestFirst else newestFirst.take(MAX_BOXES)
    }

    /**
     * Grouped records are identified by type and title joined with a NUL character. Single records
     * use their hash, so a collapsed single box is tied to that one record's hashCode.
     */
    private fun key(record: LootTrackerData.Record): String =
        if (groupLoot) record.type + "\u0000" + record.title else record.hashCode().toString()

    private fun rebuild() {
        val body = Interface.getComponent(BODY) ?: return
        // Clearing first keeps every index handed out below aligned with the new children array.
        forget()
        val children = ArrayList<Component>()
        var y = controls(children)
        y = overall(children, y)
        for (record in records()) y = box(children, record, y)
        // shownBoxes is filled by box(), so an empty list means no record passed the filters.
        if (shownBoxes.isEmpty()) {
            children += ClientPage.text(BODY, children.size, 0, y + 10, WIDTH, 16, 495,
                "No loot yet.", DIM, 1, 1, shadow = false)
            y += 40
        }
        boxesShown = shownBoxes.size

        // Example: with a y of 500 after the last box, contentHeight is 506. That exceeds 305, so
        // a scrollbar is added at x 481 as extra children.
        contentHeight = y + 6
        if (contentHeight > BODY_HEIGHT) {
            scrollBar = ClientPage.scrollbar(BODY, children, SCROLLBAR_X, 0, BODY_HEIGHT, 0, 12, SENTINEL, A_SCROLL_UP, A_SCROLL_DOWN, A_THUMB_PRESS)
        }

        body.slotChildren = children.toTypedArray()
        val scrolling = contentHeight > BODY_HEIGHT
        // Scroll hooks are registered only when the content overflows the body.
        body.scrollHeight = if (scrolling) contentHeight else 0
        body.hasScript = scrolling
        body.onMouseMove = if (scrolling) arrayOf(SENTINEL, A_WHEEL, 0) else null
        // A click on the page ends any thumb drag.
        body.onClick = if (scrolling) arrayOf(SENTINEL, A_BODY_PRESS, 0) else null
        // Holding the button drags the scrollbar thumb.
        body.onHold = if (scrolling) arrayOf(SENTINEL, A_THUMB_DRAG, 0) else null
        if (!scrolling) drag.end()
        // A page that now fits is forced back to the top. Otherwise the current offset is kept and
        // re-clamped below.
        if (!scrolling) body.scrollY = 0
        Component.layoutChildren(false, body)
        // Re-clamps the kept offset to the new height. For example, collapsing boxes can shrink
        // the range below the old scrollY.
        scrollTo(body.scrollY)
    }

    /**
     * Scroll the body to y, clamped to its scroll range, and move the
     * scrollbar thumb to match.
     */
    private fun scrollTo(y: Int) {
        val body = Interface.getComponent(BODY) ?: return
        // Example: scrollHeight 506 gives max 201, so a request for 250 lands on 201 and a request
        // for -24 lands on 0.
        val max = maxOf(0, body.scrollHeight - BODY_HEIGHT)
        body.scrollY = if (y < 0) 0 else if (y > max) max else y
        // The thumb exists only when rebuild() created a scrollbar and there is range to move
        // over.
        if (scrollBar >= 0 && max > 0) {
            ClientPage.placePageScrollbar(BODY, scrollBar, body.scrollY, BODY_HEIGHT, body.scrollHeight)
            Component.layoutChildren(false, body)
        }

        Component.redrawComponent(body)
    }

    private fun button(children: ArrayList<Component>, label: String, selected: Boolean, action: Int, arg: Int, x: Int, y: Int): Int {
        // Width is the label's text width in font 3793 plus 26 of padding. buttonWidth() repeats
        // this formula so that positions can be computed before a button is drawn.
        val width = ClientPage.textWidth(3793, label) + 26
        // The button's hover index is its position in buttons, which A_HOVER and A_LEAVE use to
        // repaint it.
        buttons += ClientPage.button(BODY, children, label, selected, SENTINEL, action, arg, A_HOVER, A_LEAVE, buttons.size, x, y, width)
        return width
    }

    private fun buttonWidth(label: String) = ClientPage.textWidth(3793, label) + 26

    private fun controls(children: ArrayList<Component>): Int {
        val y = 4
        val back = button(children, "Back", false, A_BACK, 0, 8, y)

        // The four arrays run in parallel by index. Exactly one of Single and Grouped is marked
        // selected.
        val labels = arrayOf(if (isAllCollapsed()) "Expand all" else "Collapse all", if (hideIgnoredItems) "Show ignored" else "Hide ignored", "Single", "Grouped")
        val sources = intArrayOf(A_COLLAPSE_ALL, A_HIDDEN, A_SINGLE, A_GROUPED)
        val selections = booleanArrayOf(false, false, !groupLoot, groupLoot)

        // Right aligned against the right edge of the boxes.
        var x = BOX_X + BOX_WIDTH
        for (index in labels.indices) {
            // x moves left before each button, leaving a 4 pixel gap. The first label in the array
            // therefore sits rightmost and Grouped sits leftmost.
            x -= buttonWidth(labels[index]) + 4
            button(children, labels[index], selections[index], sources[index], 0, x, y)
        }

        val view = currentView
        if (view != null) {
            val titleX = BOX_X + back + 8
            // The view title fills the space between Back and the leftmost button. If the buttons
            // crowd it out, its width becomes 0.
            children += ClientPage.text(BODY, children.size, titleX, y, (x - 6 - titleX).coerceAtLeast(0), 26,
                495, view, WHITE, 0, 1, shadow = true)
        }
        return y + 32
    }

    private fun isAllCollapsed(): Boolean {
        val current = records()
        // An empty list counts as not all collapsed, so the button then reads "Collapse all".
        return current.isNotEmpty() && current.all { key(it) in collapsed }
    }

    // overall total
    private fun overall(children: ArrayList<Component>, top: Int): Int {
        children += ClientPage.rect(BODY, children.size, BOX_X, top, BOX_WIDTH, 42, 3025702, true)
        children += ClientPage.rect(BODY, children.size, BOX_X, top, BOX_WIDTH, 42, 6249298, false)
        // While a confirmation is pending, it replaces the totals and the Reset all button in the
        // same 50 pixel band.
        val question = confirm
        if (question != null) {
            children += ClientPage.text(BODY, children.size, BOX_X + 8, top + 2, BOX_WIDTH - 150, 38, 495, confirmText, WHITE, 0, 1, shadow = true)
            var x = BOX_X + BOX_WIDTH - 6 - buttonWidth("No")
            button(children, "No", false, A_CONFIRM_NO, 0, x, top + 8)
            x -= buttonWidth("Yes") + 6
            button(children, "Yes", false, A_CONFIRM_YES, 0, x, top + 8)
            return top + 50
        }

        // Visible rows only. Hidden items add nothing to the totals.
        var kills = 0L
        var ge = 0L
        var ha = 0L
        for (record in records()) {
            var present = 0
            for (item in record.items) {
                // Ignored items are skipped only while hidden. When they are shown, their prices
                // count toward the totals here, and a record adds its kills only if at least one
                // of its items was counted.
                if (hideIgnoredItems && item.ignored) continue
                present++
                ge += item.totalGe()
                ha += item.totalHa()
            }
            if (present > 0) kills += record.kills
        }

        // The prefix appears only if showPriceType is on. priceType 1 selects high alchemy values
        // and any other value selects GE values.
        val priceType = if (LootTracker.showPriceType) if (LootTracker.priceType == 1) "HA " else "GE " else ""
        val value = if (LootTracker.priceType == 1) ha else ge
        children += ClientPage.text(BODY, children.size, BOX_X + 8, top + 3, 220, 14, 494,
            "<col=9f9684>Total count: </col>" + GroundItemRules.quantityToStackSize(kills), WHITE, 0, 1, shadow = false)
        children += ClientPage.text(BODY, children.size, BOX_X + 8, top + 16, 220, 14, 494,
            "<col=9f9684>Total " + priceType + "value: </col>" + GroundItemRules.quantityToStackSize(value),
            WHITE, 0, 1, shadow = false)
        // The exact totals; this line also shows the hover tooltips.
        tipSlot = children.size
        children += ClientPage.text(BODY, children.size, BOX_X + 8, top + 28, 359, 14, 494,
            "Total GE price: " + GroundItemRules.withCommas(ge) + " · Total HA price: " + GroundItemRules.withCommas(ha),
            DIM, 0, 1, shadow = false)

        val reset = "Reset all"
        button(children, reset, false, A_RESET_ALL, 0, BOX_X + BOX_WIDTH - 6 - buttonWidth(reset), top + 8)
        return top + 50
    }

    private fun box(children: ArrayList<Component>, record: LootTrackerData.Record, top: Int): Int {
        // The box's position in shownBoxes becomes the index carried by its header hooks.
        val boxIndex = shownBoxes.size
        shownBoxes += record
        val ignoredEvent = LootTracker.isEventIgnored(record.title)

        var total = 0L
        val visible = ArrayList<LootTrackerData.Item>()
        for (item in record.items) {
            // The header total leaves out ignored items whether or not they are hidden. Only the
            // visible list depends on hideIgnoredItems.
            if (!item.ignored) total += if (LootTracker.priceType == 1) item.totalHa() else item.totalGe()
            if (hideIgnoredItems && item.ignored) continue
            visible += item
        }

        children += ClientPage.rect(BODY, children.size, BOX_X, top, BOX_WIDTH, HEADER_HEIGHT, 3683632, true)
        children += ClientPage.rect(BODY, children.size, BOX_X, top, BOX_WIDTH, HEADER_HEIGHT, 6249298, false)

        val titleColour = if (ignoredEvent) IGNORED else WHITE
        // The event name prints with no colour tags, so a name that itself
        // contains one cannot rewrite the row.
        val title = ClientFeatures.plainText(record.title)
        children += ClientPage.text(BODY, children.size, BOX_X + 6, top + 1, 220, HEADER_HEIGHT - 2, 494, title, titleColour, 0, 1, shadow = true)
        // Records with more than one kill show the kill count in place of their subtitle.
        val subTitle = if (record.kills > 1) "x ${record.kills}" else record.subTitle
        children += ClientPage.text(BODY, children.size, BOX_X + 12 + ClientPage.textWidth(494, title), top + 1, 120, HEADER_HEIGHT - 2, 494, subTitle, DIM, 0, 1, shadow = false)
        val priceType = if (LootTracker.showPriceType) if (LootTracker.priceType == 1) "HA: " else "GE: " else ""
        // The price text spans the whole box width, and its alignment argument of 2, against 0 for
        // the title, places it apart from the title.
        children += ClientPage.text(BODY, children.size, BOX_X, top + 1, BOX_WIDTH - 8, HEADER_HEIGHT - 2, 494, priceType + GroundItemRules.quantityToStackSize(total) + " gp", titleColour, 2, 1, shadow = false)

        // An empty text component laid over the whole header serves as the click and hover target
        // for the box menu.
        val hit = ClientPage.text(BODY, children.size, BOX_X, top, BOX_WIDTH, HEADER_HEIGHT, 494, "", WHITE, 0, 0, shadow = false)
        hit.hasScript = true
        val collapse = key(record) in collapsed
        hit.addOptionName(0, if (collapse) "Expand" else "Collapse")
        hit.addOptionName(1, if (ignoredEvent) "Include loot" else "Hide loot")
        hit.addOptionName(2, "Reset")
        if (currentView == null) hit.addOptionName(3, "View details")
        hit.opBase = "<col=ff9040>$title"
        hit.params = arrayOf(SENTINEL, A_BOX, boxIndex)
        hit.onMouseOver = arrayOf(SENTINEL, A_TIP, boxIndex)
        hit.onMouseLeaveScript = arrayOf(SENTINEL, A_TIP_LEAVE, boxIndex)
        children += hit

        var y = top + HEADER_HEIGHT
        if (!collapse && visible.isNotEmpty()) {
            // Ceiling division. For example, 12 visible items give (12 + 10) / 11 = 2 rows and a
            // grid height of 2 * 36 + 4 = 76.
            val rows = (visible.size + CELLS_PER_ROW - 1) / CELLS_PER_ROW
            val height = rows * CELL_HEIGHT + 4
            children += ClientPage.rect(BODY, children.size, BOX_X, y, BOX_WIDTH, height, 3025702, true)
            for (index in visible.indices) {
                val column = index % CELLS_PER_ROW
                val row = index / CELLS_PER_ROW
                // Column and row come from the index. Item 11 starts the second row at x 12 and y
                // + 38.
                itemCell(children, visible[index], BOX_X + 4 + column * CELL_WIDTH, y + 2 + row * CELL_HEIGHT)
            }
            y += height
        }
        return y + 6
    }

    private fun itemCell(children: ArrayList<Component>, item: LootTrackerData.Item, x: Int, y: Int) {
        // The item's position in shownItems is carried by its click hook as is, and by its hover
        // hooks as -1 - index.
        val itemIndex = shownItems.size
        shownItems += item

        val icon = ClientPage.sprite(BODY, children.size, x, y, CELL_WIDTH - 4, CELL_HEIGHT - 4, -1, false, false, false)
        icon.containerItemId = item.id
        icon.itemStackSize = item.quantity
        icon.renderStack = Component.StackMode.WHEN_MULTIPLE
        icon.spriteShadow = 0x333333
        // Ignored items are drawn faded. They appear only while hideIgnoredItems is off.
        if (item.ignored) icon.transparency = IGNORED_TRANSPARENCY
        icon.hasScript = true
        icon.addOptionName(0, "Toggle item")
        icon.opBase = "<col=ff9040>${item.name}"
        icon.params = arrayOf(SENTINEL, A_ITEM, itemIndex)
        // Encoding the item index as -1 - index keeps it negative, so one tooltip action serves
        // both boxes and items. Item 4 becomes -5.
        icon.onMouseOver = arrayOf(SENTINEL, A_TIP, -1 - itemIndex)
        icon.onMouseLeaveScript = arrayOf(SENTINEL, A_TIP_LEAVE, -1 - itemIndex)
        children += icon
    }

    /** Hover text for a box (index >= 0) or an item (index stored as -1 - item index). */
    @JvmStatic
    fun tooltip(index: Int): String {
        if (index >= 0) {
            // An out-of-range index, such as one from a page since rebuilt, yields an empty tip.
            val record = shownBoxes.getOrNull(index) ?: return ""
            var total = 0L
            for (item in record.items) {
                if (!item.ignored) total += if (LootTracker.priceType == 1) item.totalHa() else item.totalGe()
            }
            // Integer division. A total of 1000 over 3 kills shows 333 gp (average).
            return if (record.kills > 1) "${GroundItemRules.withCommas(total / record.kills)} gp (average)"
            else "${GroundItemRules.withCommas(total)} gp"
        }
        // Reverses the hover encoding: -5 maps back to item 4.
        val item = shownItems.getOrNull(-1 - index) ?: return ""
        return buildString {
            // Both GE and HA prices are always shown, whichever price drives
            // the running totals.
            append(item.name).append(" x ").append(GroundItemRules.withCommas(item.quantity))
            append(" · GE: ").append(GroundItemRules.quantityToStackSize(item.totalGe()))
            if (item.quantity > 1) append(" (").append(GroundItemRules.quantityToStackSize(item.gePrice)).append(" ea)")
            append(" · HA: ").append(GroundItemRules.quantityToStackSize(item.totalHa()))
            if (item.quantity > 1) append(" (").append(GroundItemRules.quantityToStackSize(item.haPrice)).append(" ea)")
            if (item.ignored) append(" · Ignored")
        }
    }

    /** Write into the tooltip line already on the page, in place. */
    private fun showTip(text: String) {
        // When no tooltip line is on the page, nothing is written.
        val tip = ClientPage.childOf(BODY, tipSlot) ?: return
        tip.text = text
        // An empty text restores the dim colour used for the idle line.
        tip.color = if (text.isEmpty()) DIM else WHITE
        Component.redrawComponent(tip)
    }

    @JvmStatic
    fun hook(hook: HookRequest) {
        val params = hook.params ?: return
        // The action code and index sit in the second and third entries. Events that arrive after
        // the window closes are ignored.
        if (params.size < 3 || !open) return
        val action = params[1] as Int
        val index = params[2] as Int
        when (action) {
            A_CLOSE -> close()
            A_HOVER -> if (index < buttons.size) ClientPage.paint(buttons[index], true)
            A_LEAVE -> if (index < buttons.size) ClientPage.paint(buttons[index], false)
            A_BACK -> if (currentView != null) showDetails(null, null) else backToPluginManager()
            // The view and type are captured now, so confirming deletes what was on screen at the
            // time of the request.
            A_RESET_ALL -> { val view = currentView; val type = currentType; ask(if (view == null) "This will permanently delete all loot." else "This will permanently delete \"$view\" loot.") { LootTracker.reset(view, type) } }
            // The prompt is cleared before its action runs, so the rebuild that follows shows the
            // totals again.
            A_CONFIRM_YES -> { val yes = confirm; confirm = null; yes?.invoke(); rebuild() }
            A_CONFIRM_NO -> { confirm = null; rebuild() }
            A_WHEEL -> {
                val body = Interface.getComponent(BODY) ?: return
                // The hook's mouseY is used as a notch count here, with each notch moving
                // WHEEL_STEP pixels.
                scrollTo(body.scrollY + hook.mouseY * WHEEL_STEP)
            }
            A_TIP -> showTip(tooltip(index))
            A_TIP_LEAVE -> showTip("")
            A_SCROLL_UP -> scrollBy(-1)
            A_SCROLL_DOWN -> scrollBy(1)
            A_THUMB_PRESS -> drag.press(hook.mouseY)
            A_THUMB_DRAG -> {
                val body = Interface.getComponent(BODY) ?: return
                // Maps the pointer along the 305 pixel track to a scroll offset. A negative result
                // means no drag is in progress and the page stays put.
                val at = drag.hold(hook.mouseY, 0, BODY_HEIGHT, ClientPage.pageThumb(BODY_HEIGHT, maxOf(1, body.scrollHeight)), body.scrollHeight - BODY_HEIGHT)
                if (at >= 0) scrollTo(at)
            }
            A_BODY_PRESS -> drag.end()
            A_GROUPED -> changeGrouping(true)
            A_SINGLE -> changeGrouping(false)
            A_HIDDEN -> { hideIgnoredItems = !hideIgnoredItems; rebuild() }
            A_COLLAPSE_ALL -> collapseAll()
            // Toggles the item by name, so every item with that name changes, not just this cell.
            A_ITEM -> shownItems.getOrNull(index)?.let { LootTracker.toggleItem(it.name); rebuild() }
            A_BOX -> boxOption(index, hook.clickedOption)
        }
    }

    private fun ask(question: String, action: () -> Unit) {
        confirmText = question
        confirm = action
        rebuild()
        // Jumps to the top, where the prompt is drawn in the totals box.
        scrollTo(0)
    }

    private fun boxOption(index: Int, option: Int) {
        val record = shownBoxes.getOrNull(index) ?: return
        when (option) {
            // Option 1 toggles collapse: a key already present is removed, otherwise it is added.
            1 -> { val k = key(record); if (!collapsed.remove(k)) collapsed.add(k); rebuild() }
            2 -> { LootTracker.toggleEvent(record.title, !LootTracker.isEventIgnored(record.title)); rebuild() }
            // Grouped boxes delete every record with that title and type. Single boxes delete only
            // that record.
            3 -> if (groupLoot) ask("This will permanently delete \"${record.title}\" loot.") { LootTracker.reset(record.title, record.type) }
                 else ask("This will delete one kill.") { LootTracker.resetOne(record) }
            4 -> showDetails(record.title, record.type)
        }
    }

    /** Leave the loot tracker and return to the plugin manager. */
    @JvmStatic
    fun backToPluginManager() {
        // The tracker is closed first, so the modal slot is free for the plugin manager.
        close()
        PluginManagerScreen.open()
    }

    /** Scroll by whole wheel notches, clamped to the page's range. */
    @JvmStatic
    fun scrollBy(notches: Int) {
        val body = Interface.getComponent(BODY) ?: return
        scrollTo(body.scrollY + notches * WHEEL_STEP)
    }

    /**
     * The body's scroll offset, content height and visible height.
     */
    @JvmStatic
    fun scrollPosition(): IntArray {
        // The array order is offset, content height and visible height. With no body present it
        // reports an unscrolled, empty page.
        val body = Interface.getComponent(BODY) ?: return intArrayOf(0, 0, BODY_HEIGHT)
        return intArrayOf(body.scrollY, body.scrollHeight, BODY_HEIGHT)
    }

    @JvmStatic
    fun changeGrouping(group: Boolean) {
        groupLoot = group
        collapsed.clear()
        rebuild()
    }

    @JvmStatic
    fun showDetails(title: String?, type: String?) {
        currentView = title
        currentType = type
        rebuild()
        // A new view starts at the top, since the old offset belongs to a different list.
        scrollTo(0)
    }

    private fun collapseAll() {
        val current = records()
        // Uses the same test as the button label, so the action always matches what the button
        // says.
        if (isAllCollapsed()) {
            for (record in current) collapsed.remove(key(record))
        } else {
            for (record in current) collapsed.add(key(record))
        }
        rebuild()
    }
}
