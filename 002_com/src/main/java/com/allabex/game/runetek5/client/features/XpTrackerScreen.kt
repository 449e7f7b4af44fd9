package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.plugin.api.Skill
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import unnamed.SubInterfaceCloser
import unnamed.SubInterfaceOpener

/**
 * The XP tracker UI, built as a modal sub-interface. Rows are real interface
 * components, rebuilt whenever the tracked state changes.
 */
object XpTrackerScreen {
    // Marks the params of every hook this screen lays down.
    const val SENTINEL: Int = -637

    private const val WINDOW: Int = 742

    private const val ROOT = 0x2E60000
    private const val BODY = ROOT + 2
    private const val CLOSE = ROOT + 14
    private const val TITLE = ROOT + 15

    private const val HEIGHT = 334
    private const val WIDTH = 501
    private const val BODY_HEIGHT = HEIGHT - 29

    private const val SCROLLBAR_X = WIDTH - 20

    // One wheel notch, in pixels.
    private const val WHEEL_STEP = 24

    // Boxes only differ in height, never width.
    private const val BOX_X = 8
    private const val BOX_WIDTH = 469

    private const val ICON = 25
    private const val BAR_HEIGHT = 14
    private const val DIM = 0x9F9684
    private const val WHITE = 0xFFFFFF

    private const val BAR_BACKGROUND = 0x3D3831

    private const val PAUSED_TRANSPARENCY = 140

    // Actions carried in the params of every hook this screen lays down.
    private const val A_CLOSE = 1
    private const val A_OVERALL = 2
    private const val A_BOX = 3
    private const val A_WHEEL = 4
    private const val A_TIP = 5
    private const val A_TIP_LEAVE = 6
    private const val A_BACK = 7
    private const val A_HOVER = 8
    private const val A_LEAVE = 9
    private const val A_SCROLL_UP = 10
    private const val A_SCROLL_DOWN = 11
    private const val A_THUMB_PRESS = 12
    private const val A_THUMB_DRAG = 13
    private const val A_BODY_PRESS = 14

    /** Buttons laid down by the current rebuild, indexed by their hover params. */
    private val buttons = ArrayList<ClientPage.Button>()

    /** True while the tracker is open. */
    @JvmField
    var open: Boolean = false

    private val drag = ClientPage.ThumbDrag()

    /** The child index of the tooltip text line, else -1. */
    private var tipSlot = -1

    /** The skill whose tooltip is showing, else -1. */
    private var tipFor = -1

    /** How many skill boxes the last rebuild laid out. */
    @JvmField
    var boxesShown: Int = 0

    // The modal slot of the current base window.
    private fun modalSlot(): Int = ClientState.BASE_WINDOW_ID shl 16 or (if (ClientState.BASE_WINDOW_ID == 548) 18 else 8)

    /** Opens the tracker, or closes it if it is already open. */
    @JvmStatic
    fun toggle(): String? = if (open) { close(); null } else open()

    /**
     * Opens the tracker. Returns a message to say in the game chat when that cannot
     * happen, or null on success.
     */
    @JvmStatic
    fun open(): String? {
        // Only the game screen has a base window to host the modal, so opening from any other step
        // is refused with a chat message.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) {
            return "The XP tracker opens in the game"
        }
        if (open) {
            // Already open is not a problem anyone needs to be told about.
            return null
        }

        // Refuse rather than clobber whatever already sits in the slot.
        val parent = modalSlot()
        // The slot is keyed by the base window id in the high 16 bits, so a different base window
        // gives a different slot.
        if (InterfaceManager.OPEN_INTERFACES.get(parent) != null) {
            return "Close the open window first"
        }

        if (SubInterfaceOpener.openSubInterface(WINDOW, parent, SubInterfaceType.MODAL, true) == null) {
            return "The window cannot be opened"
        }

        // The root is resized before the relayout so that its children lay out against the new
        // height rather than the old one.
        val root = Interface.getComponent(ROOT) ?: return "The window has no root"
        root.baseHeight = HEIGHT
        root.aspectHeightType = 0
        Component.redrawComponent(root)
        InterfaceManager.relayoutAgainstParent(root)
        Component.layoutChildren(false, root)

        Interface.getComponent(TITLE)?.let {
            it.text = "XP Tracker"
            Component.redrawComponent(it)
        }

        // The close button routes through hook like the rest of the page.
        Interface.getComponent(CLOSE)?.let {
            it.hasScript = true
            it.addOptionName(0, "Close")
            it.params = arrayOf(SENTINEL, A_CLOSE, 0)
        }

        // The flag is set before the first rebuild because refresh and hook both do nothing while
        // it is false.
        open = true
        tipFor = -1
        rebuild()
        return null
    }

    /** Closes the tracker if it is open. Safe to call in any state. */
    @JvmStatic
    fun close() {
        if (!open) return

        val parent = modalSlot()
        val closing = InterfaceManager.OPEN_INTERFACES.get(parent) as? SubInterface

        // The flag is cleared before the window closes, so any hook fired during the close is
        // dropped by the open check in hook.
        open = false
        forget()

        // Only close the window if it is still ours.
        closing?.takeIf { it.interfaceId == WINDOW }?.let {
            SubInterfaceCloser.closeSubInterface(true, true, it)
        }
    }

    /** Abandons everything without touching the window. */
    @JvmStatic
    fun reset() {
        // This is for cases where the window is already gone, so a thumb drag in progress is also
        // ended here.
        open = false
        drag.end()
        forget()
    }

    private fun forget() {
        buttons.clear()
        shown.clear()
        scrollBar = -1
        tipSlot = -1
    }

    /** Rebuilds the rows if the tracker is open. */
    @JvmStatic
    fun refresh() {
        if (open) rebuild()
    }

    private fun rebuild() {
        val body = Interface.getComponent(BODY) ?: return

        // Clearing shown first means box indices restart at zero, which keeps each A_BOX param
        // pointing into this rebuild's list.
        forget()

        val slots = ArrayList<Component>()

        val backWidth = ClientPage.textWidth(3793, "Back") + 26
        buttons.add(ClientPage.button(BODY, slots, "Back", false,
            SENTINEL, A_BACK, 0, A_HOVER, A_LEAVE, buttons.size, 8, 4, backWidth))

        // The Back button sits above this point; the overall box and then the skill boxes stack
        // downward, each followed by a 6 pixel gap.
        var y = 36
        y = overall(slots, y)
        for (skill in XpTracker.order) {
            val s = XpTracker.states[skill] ?: continue
            y = box(slots, skill, s, y)
        }

        if (shown.isEmpty()) {
            slots.add(ClientPage.text(BODY, slots.size, 0, y + 10, WIDTH, 16, 495,
                "No experience gained yet.", DIM, 1, 1, false))
            y += 40
        }

        boxesShown = shown.size

        // BODY_HEIGHT is 334 - 29 = 305, so for example a page of 400 pixels overflows and can
        // scroll by 95.
        val pageHeight = y + 6
        val overflows = pageHeight > BODY_HEIGHT
        // The page scrolls when its boxes do not fit; the bar is placed by scrollTo.
        if (overflows) {
            scrollBar = ClientPage.scrollbar(BODY, slots, SCROLLBAR_X, 0, BODY_HEIGHT, 0,
                A_THUMB_PRESS, SENTINEL, A_SCROLL_UP, A_SCROLL_DOWN, A_THUMB_PRESS)
        }

        body.slotChildren = slots.toTypedArray()
        // A zero scroll height together with the null handlers leaves a short page inert to the
        // wheel and to drags.
        body.scrollHeight = if (overflows) pageHeight else 0
        body.hasScript = overflows
        body.onMouseMove = if (overflows) arrayOf(SENTINEL, A_WHEEL, 0) else null
        body.onClick = if (overflows) arrayOf(SENTINEL, A_BODY_PRESS, 0) else null
        body.onHold = if (overflows) arrayOf(SENTINEL, A_THUMB_DRAG, 0) else null
        if (!overflows) drag.end()
        // Never leave it parked past the end when the page gets shorter.
        if (!overflows) body.scrollY = 0
        Component.layoutChildren(false, body)
        // This clamps a scroll position carried over from before the rebuild when the page is now
        // shorter, and places the bar to match.
        scrollTo(body.scrollY)

        // Repaint the tooltip against the rebuilt page.
        if (tipFor >= 0) showTip(tooltip(tipFor))
    }

    // The page's scrollbar slot, or -1 while it does not overflow.
    private var scrollBar = -1

    // Which skills have a live box this rebuild, in on-screen order.
    private val shown = ArrayList<Int>()

    /**
     * Moves the page and the bar together, clamped to the page's scrollable span.
     */
    private fun scrollTo(y: Int) {
        val body = Interface.getComponent(BODY) ?: return
        // A page that fits gives most = 0, which pins scrollY to 0. For example, a scrollHeight of
        // 400 allows scrollY from 0 to 95.
        val most = max(0, body.scrollHeight - BODY_HEIGHT)
        body.scrollY = y.coerceIn(0, most)
        // The bar only exists while the page overflows; scrollBar is -1 otherwise.
        if (scrollBar >= 0 && most > 0) {
            ClientPage.placePageScrollbar(BODY, scrollBar, body.scrollY, BODY_HEIGHT, body.scrollHeight)
            Component.layoutChildren(false, body)
        }
        Component.redrawComponent(body)
    }

    /** A "Label: value" coloured stat line, label dimmed to the highlight colour. */
    private fun label(key: String, value: String) = "<col=${"%06x".format(DIM and 0xFFFFFF)}>$key </col>$value"

    private fun overall(slots: ArrayList<Component>, top: Int): Int {
        val height = 44
        slots.add(ClientPage.rect(BODY, slots.size, BOX_X, top, BOX_WIDTH, height, 0x2E2B26, true))
        slots.add(ClientPage.rect(BODY, slots.size, BOX_X, top, BOX_WIDTH, height, 0x5F5B52, false))

        // Skill 25 is read as the overall total; if it has no state, both lines show "0".
        val s = XpTracker.states[25]
        val gained = if (s == null) "0" else GroundItemRules.quantityToRSDecimalStack(s.totalXpGained(), true)
        val perHour = if (s == null) "0" else GroundItemRules.quantityToRSDecimalStack(s.xpPerHour(), true)
        slots.add(ClientPage.text(BODY, slots.size, BOX_X + 8, top + 3, 200, 14, 494,
            label("Gained:", gained), WHITE, 0, 1, false))
        slots.add(ClientPage.text(BODY, slots.size, BOX_X + 8, top + 16, 200, 14, 494,
            label("Per hour:", perHour), WHITE, 0, 1, false))

        // The tooltip line's slot index is recorded so showTip can find it after the page has been
        // built.
        tipSlot = slots.size
        slots.add(ClientPage.text(BODY, slots.size, BOX_X + 8, top + 29, BOX_WIDTH - 16, 14,
            494, "", DIM, 0, 1, false))

        overallSpec(slots, top, height)
        return top + height + 6
    }

    private fun overallSpec(slots: ArrayList<Component>, top: Int, height: Int) {
        // This is an invisible full-box overlay added after the visible parts so that it takes the
        // menu options. Its params carry no argument.
        val w = ClientPage.text(BODY, slots.size, BOX_X, top, BOX_WIDTH, height,
            494, "", WHITE, 0, 0, false)
        w.hasScript = true
        w.addOptionName(0, "Reset All")
        w.addOptionName(1, "Reset All/hr")
        w.addOptionName(2, "Pause All")
        w.addOptionName(3, "Unpause All")
        w.opBase = "<col=ff9040>XP Tracker"
        w.params = arrayOf(SENTINEL, A_OVERALL, 0)
        slots.add(w)
    }

    private fun box(slots: ArrayList<Component>, skill: Int, s: XpTrackerState, top: Int): Int {
        // The index is the box's position in shown, not the skill id; A_BOX maps it back to the
        // skill.
        val index = shown.size
        shown.add(skill)

        // A compact box is 33 pixels high and an expanded one is 64, and the bar moves to match.
        val height = if (s.compact) 33 else 64
        slots.add(ClientPage.rect(BODY, slots.size, BOX_X, top, BOX_WIDTH, height, 0x383530, true))
        slots.add(ClientPage.rect(BODY, slots.size, BOX_X, top, BOX_WIDTH, height, 0x5F5B52, false))

        val iconY = top + 4
        slots.add(ClientPage.sprite(BODY, slots.size, BOX_X + 6, iconY, ICON, ICON, SkillSprites.ICONS[skill],
            false, false, false))

        // A compact box puts the bar beside the icon; an expanded one shows the stats there.
        val textX = BOX_X + ICON + 16
        val barY = if (s.compact) iconY + 5 else {
            // Two columns of stats.
            val columnWidth = (BOX_WIDTH - (textX - BOX_X) - 8) / 2
            for (i in 0 until 4) {
                val stat = XpTracker.panelLabels[i]
                val x = textX + (i % 2) * columnWidth
                // The four stats fill a 2×2 grid: indices 0 and 1 form the top row and 2 and 3 the
                // row beneath, each 14 pixels high.
                val lineY = iconY + (i / 2) * 14
                slots.add(ClientPage.text(BODY, slots.size, x, lineY, columnWidth, 14, 494,
                    label("${XpTracker.LABELS[stat]}:", XpTracker.labelValue(stat, s)), WHITE,
                    0, 1, false))
            }
            // The bar sits below the two stat rows, 36 pixels under the icon top.
            iconY + 2 * 14 + 8
        }

        val barX = if (s.compact) textX else BOX_X + 6
        // The width runs to 6 pixels short of the box's right edge, whichever x the bar starts at.
        bar(slots, skill, s, barX, barY, BOX_X + BOX_WIDTH - 6 - barX)

        boxSpec(slots, skill, s, index, top, height)
        return top + height + 6
    }

    private fun bar(slots: ArrayList<Component>, skill: Int, s: XpTrackerState,
                    x: Int, y: Int, width: Int) {
        slots.add(ClientPage.rect(BODY, slots.size, x, y, width, BAR_HEIGHT, BAR_BACKGROUND, true))

        // Floored, so a sliver of XP shows as nothing.
        val filled = (width * (s.progress() / 100.0)).toInt().coerceIn(0, width)
        val fill = ClientPage.rect(BODY, slots.size, x, y, filled, BAR_HEIGHT, SkillSprites.COLOURS[skill], true)
        if (s.isPaused) fill.transparency = PAUSED_TRANSPARENCY
        slots.add(fill)

        // Level labels pinned to the ends of the bar.
        slots.add(ClientPage.text(BODY, slots.size, x + 3, y, 60, BAR_HEIGHT, 494,
            "Lvl. ${XpTrackerState.levelForXp(s.startLevelExp)}", WHITE, 0, 1, true))
        // At the 200,000,000 XP cap there is no next level to name.
        val end = if (s.endLevelExp == 200_000_000) "200M" else "Lvl. ${XpTrackerState.levelForXp(s.endLevelExp)}"
        slots.add(ClientPage.text(BODY, slots.size, x + width - 63, y, 60, BAR_HEIGHT, 494,
            end, WHITE, 2, 1, true))

        // Drawn last, so it is the top layer.
        val middle = if (s.isPaused) "Paused" else XpTracker.barValue(XpTracker.progressBarLabel, s)
        slots.add(ClientPage.text(BODY, slots.size, x, y, width, BAR_HEIGHT, 494,
            middle, if (s.isPaused) DIM else WHITE, 1, 1, true))
    }

    private fun boxSpec(slots: ArrayList<Component>, skill: Int, s: XpTrackerState,
                        index: Int, top: Int, height: Int) {
        val w = ClientPage.text(BODY, slots.size, BOX_X, top, BOX_WIDTH, height,
            494, "", WHITE, 0, 0, false)
        w.hasScript = true
        w.addOptionName(0, if (s.compact) "Expand" else "Collapse")
        w.addOptionName(1, "Reset")
        w.addOptionName(2, "Reset others")
        w.addOptionName(3, "Reset/hr")
        w.addOptionName(4, if (s.isPaused) "Unpause" else "Pause")
        w.addOptionName(5, if (skill in XpTracker.canvas) "Remove from canvas" else "Add to canvas")
        w.opBase = "<col=ff9040>${Skill.name(skill)}"
        w.params = arrayOf(SENTINEL, A_BOX, index)

        // Hovering a box shows its skill in the tooltip line; leaving clears it.
        w.onMouseOver = arrayOf(SENTINEL, A_TIP, skill)
        // The skill, not the box index, is carried here so that a leave can be matched against the
        // skill whose tooltip is currently showing.
        w.onMouseLeaveScript = arrayOf(SENTINEL, A_TIP_LEAVE, skill)
        slots.add(w)
    }

    /**
     * The tooltip readout text for [skill], or "" if it is not tracked.
     */
    @JvmStatic
    fun tooltip(skill: Int): String {
        val s = XpTracker.states[skill] ?: return ""
        return "${Skill.name(skill)}: ${GroundItemRules.withCommas(s.currentXp())} / " +
            "${GroundItemRules.withCommas(s.endLevelExp)} exp · " +
            XpTracker.barValue(XpTracker.progressBarTooltipLabel, s)
    }

    private fun showTip(text: String) {
        val c = ClientPage.childOf(BODY, tipSlot) ?: return
        // An empty text shows a blank, dimmed line.
        c.text = if (text.isEmpty()) "" else text
        c.color = if (text.isEmpty()) DIM else WHITE
        Component.redrawComponent(c)
    }

    /**
     * Routes a hook fired from the interface above.
     */
    @JvmStatic
    fun hook(hook: HookRequest) {
        val p = hook.params ?: return
        // Params are laid down as [SENTINEL, action, arg], so anything shorter is not one of this
        // screen's hooks.
        if (p.size < 3 || !open) return

        val action = p[1] as Int
        val arg = p[2] as Int

        when (action) {
            A_CLOSE -> close()
            A_BACK -> hookBack()
            // The arg is the button's index in buttons; anything left over from an earlier, larger
            // rebuild is ignored.
            A_HOVER -> if (arg < buttons.size) ClientPage.paint(buttons[arg], true)
            A_LEAVE -> if (arg < buttons.size) ClientPage.paint(buttons[arg], false)
            A_SCROLL_UP -> scrollBy(-1)
            A_SCROLL_DOWN -> scrollBy(1)
            A_THUMB_PRESS -> drag.press(hook.mouseY)
            A_THUMB_DRAG -> {
                val body = Interface.getComponent(BODY) ?: return
                // Keeping the page height at least 1 means pageThumb never gets a zero size. A
                // negative result means the drag does not move the page.
                val at = drag.hold(hook.mouseY, 0, BODY_HEIGHT,
                    ClientPage.pageThumb(BODY_HEIGHT, max(1, body.scrollHeight)), body.scrollHeight - BODY_HEIGHT)
                if (at >= 0) scrollTo(at)
            }
            A_BODY_PRESS -> drag.end()

            A_WHEEL -> {
                val body = Interface.getComponent(BODY) ?: return
                // One WHEEL_STEP per notch.
                scrollTo(body.scrollY + hook.mouseY * WHEEL_STEP)
            }

            A_TIP -> {
                tipFor = arg
                showTip(tooltip(arg))
            }
            // Leave events can arrive after the next box's enter, so only a leave for the skill
            // still showing clears the line.
            A_TIP_LEAVE -> if (tipFor == arg) {
                tipFor = -1
                showTip("")
            }

            A_OVERALL -> {
                // clickedOption is one above the index given to addOptionName, so option 0 arrives
                // as 1.
                when (hook.clickedOption) {
                    1 -> XpTracker.resetAll()
                    2 -> XpTracker.resetAllPerHour()
                    3 -> XpTracker.pauseAll(true)
                    4 -> XpTracker.pauseAll(false)
                }
                rebuild()
            }

            // The index is looked up in this rebuild's shown list; a stale or out-of-range index
            // does nothing.
            A_BOX -> shown.getOrNull(arg)?.let { skill ->
                val s = XpTracker.states[skill]
                when (hook.clickedOption) {
                    1 -> s?.let { it.compact = !it.compact }
                    2 -> XpTracker.resetSkill(skill)
                    3 -> XpTracker.resetOthers(skill)
                    4 -> XpTracker.resetPerHour(skill)
                    // A skill with no state counts as unpaused, so it gets paused.
                    5 -> XpTracker.pause(skill, s?.isPaused != true)
                    6 -> XpTracker.toggleCanvas(skill)
                }
                // Every option ends in a rebuild because labels such as Expand or Collapse and
                // Pause or Unpause depend on the new state.
                rebuild()
            }
        }
    }

    /** Steps back to the plugin manager. */
    @JvmStatic
    fun hookBack() {
        // The tracker must leave the modal slot first, since open refuses to run while that slot
        // is occupied.
        close()
        PluginManagerScreen.open()
    }

    /** Scrolls by [notches], as the bar's buttons do. */
    @JvmStatic
    fun scrollBy(notches: Int) {
        val body = Interface.getComponent(BODY) ?: return
        scrollTo(body.scrollY + notches * WHEEL_STEP)
    }

    /** The page's scroll as `[scrollY, scrollHeight, visible height]`; zeros while the body is missing. */
    @JvmStatic
    fun scrollPosition(): IntArray {
        // A missing body still reports the visible height, so callers never see a zero view.
        val body = Interface.getComponent(BODY) ?: return intArrayOf(0, 0, BODY_HEIGHT)
        return intArrayOf(body.scrollY, body.scrollHeight, BODY_HEIGHT)
    }
}
