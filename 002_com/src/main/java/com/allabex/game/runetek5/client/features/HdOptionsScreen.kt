package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Interpreter
import com.allabex.game.runetek5.config.Resource
import unnamed.SubInterfaceCloser
import unnamed.ToolkitSwitch
import unnamed.hdAvailable

/**
 * The 634HD settings screen, built in code over the body of the graphics
 * options window with the {@link ClientPage} helpers. A 634HD button is also
 * added to the row of the stock graphics tab, which opens this screen.
 * <p>
 * Layout: a presets box with the master switch, then a tab bar and a two
 * column table of rows, each with a dropdown value box, and a Back button.
 */
object HdOptionsScreen {

    /** Marker passed to the built components so their hooks reach this screen. */
    const val SENTINEL: Int = -634

    // Components of the graphics options window.
    private const val ROOT: Int = 48627712 //; window root
    private const val BODY: Int = 48627714 //; tab body, our content goes here
    private const val POPUP: Int = 48627728 //; the floating popup
    private const val POPUP_ITEMS: Int = 48627733 //; popup dynamic rows
    private const val POPUP_SCROLL: Int = 48627734 //; popup scrollbar

    private const val ROW_DEFAULT: Int = 64094243 //; button row of interface 978
    private const val CUSTOM_DEFAULT: Int = 64094248 //; its neighbour, moved right to make room
    private const val ROW_CUSTOM: Int = 64028681 //; button row of interface 977
    private const val CUSTOM_CUSTOM: Int = 64028686 //; its neighbour, moved right to make room

    private const val EV_COM: Int = -2147483645 //; script argument standing for the event component

    // Panel text and colours.
    private const val FONT_SMALL: Int = 494
    private const val FONT_LABEL: Int = 495
    private const val FONT_TITLE: Int = 4040
    private const val FONT_BUTTON: Int = 3793
    private const val TEXT: Int = 15458492 //; off-white
    private const val BOX_LINE: Int = 6249298 //; the clickbox outline
    private const val BOX_LINE_HOVER: Int = 8419437 //; the hovered box outline, also the row separators
    private const val BOX_LINE_OPEN: Int = 11709087 //; the box outline while its list is open
    private const val TEXT_TOP: Int = 45537 //; bright value text
    private const val ARROW: Int = 2554 //; the dropdown arrow
    private const val ARROW_OPEN: Int = 2556 //; the dropdown arrow while its list is open
    private const val ROW_PITCH: Int = 20

    // Actions carried into hook().
    private const val A_OPEN: Int = 1
    private const val A_BACK: Int = 2
    private const val A_PRESET: Int = 3
    private const val A_TAB: Int = 4
    private const val A_ROW: Int = 5
    private const val A_ITEM: Int = 6
    private const val A_CLOSE: Int = 7
    private const val A_HOVER: Int = 8
    private const val A_LEAVE: Int = 9
    private val ONOFF: Array<String> = arrayOf("off", "on")
    private val TABS: Array<String> = arrayOf("Lighting", "World", "Effects", "Display")

    // One row of the table: an id, the label, and the selectable values.
    private class Row(val name: String, val label: String, val choices: Array<String>)

    // A row's clickbox and the slots of its outline, arrow and value text.
    private class Dropdown(
        val row: Row,
        val hit: Component,
        val outline: Int,
        val arrow: Int,
        val valueText: Int
    )

    @JvmField
    var open: Boolean = false
    private var tab: Int = 0
    private var savedHeight: Int = -1
    private var savedHeightType: Byte = 0

    private val buttons: ArrayList<ClientPage.Button> = ArrayList()
    private val dropdowns: ArrayList<Dropdown> = ArrayList()
    private var popupFor: Dropdown? = null
    private var popupValues: Array<String> = arrayOf()

    /** The shared dropdown popup. */
    private val popup: ClientPage.Popup = ClientPage.Popup(
        ROOT, BODY, POPUP, POPUP_ITEMS, POPUP_SCROLL, SENTINEL, A_ITEM, A_CLOSE
    )

    private val ROWS: Array<Array<Row>> = arrayOf(
        /* Lighting. */
        arrayOf(
            Row("lights", "Point lights", ONOFF),
            Row("lightGrid", "Room light", ONOFF),
            Row("playerLight", "Carried light", ONOFF),
            Row("pixelLighting", "Per-pixel lighting", ONOFF),
            Row("lightingModel", "Lighting model", ONOFF),
            Row("environmentLighting", "Area lighting", ONOFF),
            Row("ambientOcclusion", "Ambient occlusion", ONOFF),
            Row("shadows", "Shadows", arrayOf("0", "1024", "2048", "4096")),
            Row("cutoutShadows", "Cut-out shadows", ONOFF),
            Row("sky", "Sky", ONOFF),
            Row("dayNight", "Day and night", arrayOf("off", "realtime", "10", "30", "60")),
            Row("fog", "Fog", ONOFF),
            Row("fade", "Fade-in at distance", ONOFF)
        ),
        /* World. */
        arrayOf(
            Row("terrainBlend", "Ground blending", ONOFF),
            Row("worldTextures", "World textures", ONOFF),
            Row("textureReplacements", "Fresh textures", ONOFF),
            Row("materials", "Material maps", ONOFF),
            Row("water", "Water", arrayOf("0", "1", "2")),
            Row("reflections", "Reflections", ONOFF),
            Row("caustics", "Caustics", ONOFF),
            Row("foliage", "Foliage sway", ONOFF),
            Row("grassDisplacement", "Grass bends", ONOFF)
        ),
        /* Effects and image. */
        arrayOf(
            Row("particles", "Embers and sparks", ONOFF),
            Row("softParticles", "Soft particles", ONOFF),
            Row("bloom", "Bloom", ONOFF),
            Row("tonemap", "HDR tonemapping", arrayOf("off", "aces", "agx")),
            Row("colourGrading", "Colour grading", ONOFF),
            Row("fxaa", "FXAA", ONOFF),
            Row("mipmaps", "Mipmaps", ONOFF),
            Row("anisotropy", "Anisotropic filtering", arrayOf("0", "2", "4", "8", "16")),
            Row("dither", "Dither", ONOFF)
        ),
        /* Display. */
        arrayOf(
            Row("renderDistance", "Draw distance", arrayOf("1", "1.5", "2")),
            Row("scale", "Interface scale (next start)", arrayOf("auto", "1", "1.5", "2", "2.5", "3"))
        )
    )

    private val TOGGLE_ROW: Row = Row("634hd", "634HD", ONOFF)

    /**
     * Runs a pending map rebuild and keeps our 634HD button in the stock
     * graphics tab.
     */
    @JvmStatic
    fun tick() {
        if (!hdAvailable) {
            return
        }
        // The flag is cleared before rebuilding so a rebuild that sets it again is run on the next
        // tick rather than lost.
        if (mapRebuildWanted) {
            mapRebuildWanted = false
            Resource.mapRegion?.reload()
        }
        val body = InterfaceManager.OPEN_INTERFACES.get(BODY.toLong()) as SubInterface?
        if (open && body != null) {
            /* A stock tab sits in the body while we think we are open; drop
               our records and leave the body to it. */
            reset()
        }
        if (body == null) {
            stockButton = null
            return
        }

        /* Which stock tab is showing; each has its own row for our button. */
        val handle: Int
        var twin = 0
        if (body.interfaceId == 978) {
            handle = CUSTOM_DEFAULT
            twin = ROW_DEFAULT
        }
        else if (body.interfaceId == 977) {
            handle = CUSTOM_CUSTOM
            twin = ROW_CUSTOM
        }
        else {
            stockButton = null
            return
        }

        val custom = Interface.getComponent(twin) ?: return
        val alive = stockButton
        // The slot check guards against a rebuilt row: the button is still ours only if the same
        // component object sits at its recorded slot; otherwise it is added again below.
        if (alive != null && custom.slotChildren != null && alive.label.slotId < custom.slotChildren!!.size) {
            if (custom.slotChildren!![alive.label.slotId] === alive.label) {
                /* Our button is still in place; only follow the toolkit state. */
                val hard: Boolean = GamePreferences.uid!!.toolkit!!.getValue() == 6
                if (hard != alive.selected) {
                    // A Button's selected state is fixed at construction, so a changed state means
                    // a new Button over the same label and slots.
                    val redraw: ClientPage.Button = ClientPage.Button(alive.label, alive.parentHash, alive.slots, hard)
                    stockButton = redraw
                    paint(redraw, false)
                }

                return
            }
        }

        val w: Int = textWidth(FONT_BUTTON, "634HD") + 30

        /* Widen the row to fit our button and move the neighbour right of it. */
        val base = Interface.getComponent(handle)
        // The row needs 376 for the stock buttons plus our button and a 10 gap; for a 60 wide
        // button that is 446. Widening runs only once, so the neighbour is not pushed further on
        // every tick.
        if (custom.baseWidth < 376 + w + 10) {
            custom.baseWidth = 376 + w + 10
            custom.aspectWidthType = 0
            if (base != null) {
                // Moving the neighbour by our width plus the gap leaves room for our button at x
                // 386, which is 376 plus the 10 gap.
                base.basePositionX = w + 10
                base.aspectXType = 2
            }

            InterfaceManager.relayoutAgainstParent(custom)
        }

        // The stock children are copied without null slots, so our button's slot index is the
        // compacted count, not the original array length.
        val copy: ArrayList<Component> = ArrayList()
        val kept = custom.slotChildren
        if (kept != null) {
            for (k in kept) {
                if (k != null) {
                    copy.add(k)
                }
            }
        }

        val hard: Boolean = GamePreferences.uid!!.toolkit!!.getValue() == 6
        button(twin, copy, "634HD", hard, 1, 0, 386, 0, w)

        custom.slotChildren = copy.toTypedArray()
        // button() appends to buttons, so the last entry is the one just built.
        stockButton = buttons[buttons.size - 1]
        Component.layoutChildren(false, custom)
        Component.redrawComponent(custom)
    }

    /**
     * Console command. Opens the settings over the graphics options while
     * they are showing, or closes them again.
     */
    @JvmStatic
    fun openFromCommand() {
        if (!hdAvailable) {
            Console.printToConsole("634HD is not available here")
            return
        }
        if (!windowOpen()) {
            Console.printToConsole("Open Graphics Options first (Options tab, Graphics Settings)")
            return
        }
        if (open) {
            back()
            Console.printToConsole("634HD settings closed")
        }
        else {
            open()
            Console.printToConsole("634HD settings open")
        }
    }

    /** True while the options window is actually showing. */
    private fun windowOpen(): Boolean {
        val root = Interface.getComponent(ROOT) ?: return false
        return Component.getParentLayer(root) != null
    }

    /** Replaces the stock tab in the body with our settings. */
    @JvmStatic
    fun open() {
        if (!hdAvailable) {
            return
        }
        if (!windowOpen()) {
            return
        }

        val body = InterfaceManager.OPEN_INTERFACES.get(BODY.toLong()) as SubInterface?
        if (body != null) {
            SubInterfaceCloser.closeSubInterface(true, true, body)
        }
        stockButton = null

        val root = Interface.getComponent(ROOT) ?: return

        /* Remember the stock height once, then give the window a fixed
           height for our layout. */
        if (savedHeight < 0) {
            savedHeight = root.baseHeight
            savedHeightType = root.aspectHeightType
        }

        root.baseHeight = 334
        root.aspectHeightType = 0

        Component.redrawComponent(root)
        InterfaceManager.relayoutAgainstParent(root)
        Component.layoutChildren(false, root)

        open = true
        rebuild()
    }

    /** Closes our settings and gives the body back to the stock tab. */
    @JvmStatic
    fun back() {
        // Without this guard a second back() would clear the body of a stock tab and restore a
        // height that was already reset to -1.
        if (!open) {
            return
        }

        // The popup is closed while open is still true, so its box outline and arrow are reset
        // before the body's children are dropped.
        closePopup()

        /* Take our content back out and hand the size back. */
        val body = Interface.getComponent(BODY)
        if (body != null) {
            body.slotChildren = null
            Component.redrawComponent(body)
        }

        val root = Interface.getComponent(ROOT)
        if (root != null && savedHeight >= 0) {
            root.baseHeight = savedHeight
            root.aspectHeightType = savedHeightType
            InterfaceManager.relayoutAgainstParent(root)
            Component.layoutChildren(false, root)
        }

        // Clearing savedHeight lets the next open() record the stock height afresh.
        savedHeight = -1
        open = false
        forget()

        // Interface 742's load scripts are rerun so the stock tab repopulates the emptied body.
        Component.runScriptsIfLoaded(742, null)
    }

    /** Forgets all state without touching the components. */
    @JvmStatic
    fun reset() {
        // closePopup() returns at once when no popup is open, so this check only avoids the call.
        if (popupFor != null) {
            closePopup()
        }
        open = false
        savedHeight = -1
        stockButton = null
        forget()
    }

    /** Drops our records of the built components. */
    private fun forget() {
        buttons.clear()
        dropdowns.clear()
    }

    /** Rebuilds the selected tab's contents. */
    private fun rebuild() {
        closePopup()
        val surface: Component = Interface.getComponent(BODY) ?: return
        // Records are cleared after closePopup(), which still needs popupFor's components, and
        // before any build, since the hover and row indices are list positions.
        forget()

        val kids: ArrayList<Component> = ArrayList()
        val hard: Boolean = GamePreferences.uid!!.toolkit!!.getValue() == 6

        val width: Int = 501
        val left: Int = 0
        var y: Int = 0

        /* The hint reads the state rather than repeating the noun. */
        kids.add(text(BODY, kids.size, left, y, width, 20, FONT_SMALL, if (hard)
            "634HD settings. Changes apply at once and are kept."
        else
            "634HD settings. Applies while 634HD is on; kept.", TEXT, 1, 1, false))
        y += 20

        /* Presets sit inside a bevelled box, the panel centred in the body. */
        val panel: Int = 475
        val sx: Int = left + (width - panel) / 2

        /* The master switch's clickbox is measured from its readout, so it fits
           the wider of 'Off' and 'On'. */
        kids.add(text(
            BODY,
            kids.size,
            sx + 5,
            y + 3,
            200,
            16,
            FONT_TITLE,
            "Presets",
            TEXT,
            0,
            1,
            true
        ))
        // Toggle width is the wider readout plus 21 for padding and the arrow, matching boxW
        // below.
        val toggleW: Int = Math.max(textWidth(FONT_SMALL, "Off"), textWidth(FONT_SMALL, "On")) + 21
        kids.add(text(
            BODY,
            kids.size,
            sx + panel - 4 - toggleW - 6 - 180,
            y + 3,
            180,
            16,
            FONT_LABEL,
            "634HD (needs OpenGL 3.3)",
            TEXT,
            2,
            1,
            true
        ))
        dropdownRow(kids, TOGGLE_ROW, if (hard) "on" else "off", sx + panel - 4, y + 3, toggleW)

        bevelBox(kids, sx, y + 22, panel, 50)

        val preset: String? = HdSettings.currentPreset()
        val widths: IntArray = IntArray(HdSettings.PRESETS.size)
        var total: Int = 0
        for (i in widths.indices) {
            widths[i] = textWidth(FONT_BUTTON, capital(HdSettings.PRESETS.get(i))) + 30
            // Total is the sum of widths with a 10 gap between neighbours, so three 60 wide
            // presets give 200 and start at (501 - 200) / 2 = 150.
            total += widths[i] + (if (i > 0) 10 else 0)
        }

        var px: Int = left + (width - total) / 2
        for (i in HdSettings.PRESETS.indices) {
            button(
                BODY,
                kids,
                capital(HdSettings.PRESETS.get(i)),
                HdSettings.PRESETS.get(i) == preset,
                A_PRESET,
                i,
                px,
                y + 22 + 11,
                widths[i]
            )
            px += widths[i] + 10
        }
        // The settings row starts at a fixed 94, just below the 22 offset plus the 50 high presets
        // box and their spacing.
        y = 94

        /* The tab bar sits right-justified beside the title. */
        kids.add(text(
            BODY,
            kids.size,
            sx + 5,
            y + 6,
            200,
            16,
            FONT_TITLE,
            "Settings",
            TEXT,
            0,
            1,
            true
        ))
        var tx: Int = sx + panel

        // Tabs are laid right to left from the panel's right edge, so the last tab sits at the
        // edge and each earlier one 6 to its left.
        var i: Int = TABS.size - 1
        while (i >= 0) {
            val tw: Int = textWidth(FONT_BUTTON, TABS.get(i)) + 30
            tx -= tw
            button(BODY, kids, TABS.get(i), i == tab, A_TAB, i, tx, y, tw)
            tx -= 6
            i--
        }
        y += 29

        val boxH: Int = 148
        bevelBox(kids, sx, y, panel, boxH)

        /* The table: two columns of rows. The value boxes are equal width,
           fitted to the widest value of the tab. */
        val rows: Array<Row> = ROWS[tab]
        var worst: Int = 0
        for (row in rows) {
            for (choice in row.choices) {
                // The width uses each value as shown, so "Off" for shadows 0 is measured, not "0".
                worst = Math.max(worst, textWidth(FONT_SMALL, shown(row.name, choice)))
            }
        }

        /* Room for the padding and the arrow beside the widest value. */
        val boxW: Int = worst + 21

        val X: Int = sx + 6
        var ry: Int = y + 5
        for (r in rows.indices) {
            // Odd rows go in the right column; the row counter only advances after a right row or
            // the last row, so each pair shares one line.
            val right: Boolean = r % 2 != 0

            /* 465 is the box interior; each value box is right-aligned at the
               edge of its column. */
            val lx: Int = if (right) X + 465 - 6 - 211 else X
            // The left column's box ends at 233, about half the 465 interior; the right column's
            // ends 4 inside the interior.
            val hx: Int = if (right) X + 465 - 4 else X + 233

            kids.add(text(BODY, kids.size, lx, ry, 211, 16, FONT_LABEL, rows.get(r).label, TEXT, 0, 1, true))
            dropdownRow(kids, rows.get(r), current(rows.get(r).name), hx, ry, boxW)

            /* Separators inside the box, never between the two columns. */
            if (right || r == rows.size - 1) {
                // No separator follows the final line, so the box's bottom edge is not doubled.
                if (r < rows.size - 1) {
                    kids.add(rect(BODY, kids.size, sx + 1, ry + 18, panel - 2, 1, BOX_LINE_HOVER, true))
                }
                ry += ROW_PITCH
            }
        }
        y += boxH + 5

        val ww: Int = textWidth(FONT_BUTTON, "Back") + 30
        button(BODY, kids, "Back", false, A_BACK, 0, left + (width - ww) / 2, y, ww)

        surface.slotChildren = kids.toTypedArray()
        Component.layoutChildren(false, surface)
        Component.redrawComponent(surface)
    }

    private fun place(c: Component, x: Int, y: Int, w: Int, h: Int) {
        ClientPage.place(c, x, y, w, h)
    }

    private fun text(parent: Int, slot: Int, x: Int, y: Int, w: Int, h: Int, font: Int, value: String, colour: Int, horizontalAlign: Int, verticalAlign: Int, shadow: Boolean): Component {
        return ClientPage.text(parent, slot, x, y, w, h, font, value, colour, horizontalAlign, verticalAlign, shadow)
    }

    private fun rect(parent: Int, slot: Int, x: Int, y: Int, w: Int, h: Int, colour: Int, filled: Boolean): Component {
        return ClientPage.rect(parent, slot, x, y, w, h, colour, filled)
    }

    private fun bevelBox(kids: ArrayList<Component>, x: Int, y: Int, w: Int, h: Int) {
        ClientPage.bevelBox(BODY, kids, x, y, w, h)
    }

    private fun button(parent: Int, kids: ArrayList<Component>, label: String, selected: Boolean, kind: Int, index: Int, x: Int, y: Int, w: Int) {
        buttons.add(ClientPage.button(
            parent,
            kids,
            label,
            selected,
            SENTINEL,
            kind,
            index,
            A_HOVER,
            A_LEAVE,
            buttons.size,
            x,
            y,
            w
        ))
    }

    private fun paint(button: ClientPage.Button, hovered: Boolean) {
        ClientPage.paint(button, hovered)
    }

    /**
     * A row's value clickbox: the shown value with a dropdown arrow, its right
     * edge at [right]. The helper reports the slots of the outline, the arrow
     * and the value text.
     */
    private fun dropdownRow(kids: ArrayList<Component>, row: Row, value: String, right: Int, y: Int, boxW: Int) {
        val slots: IntArray = IntArray(3)
        val hit: Component = ClientPage.dropdown(
            BODY,
            kids,
            row.label,
            shown(row.name, value),
            valueColour(row, value),
            SENTINEL,
            A_ROW,
            dropdowns.size,
            right,
            y,
            boxW,
            slots
        )
        // The dropdown's index is its position in dropdowns, which hook() receives back with
        // A_ROW.
        dropdowns.add(Dropdown(row, hit, slots[0], slots[1], slots[2]))
    }

    /** Opens the dropdown beneath the value box, anchored to its row. */
    private fun openPopup(d: Dropdown) {
        closePopup()

        /* The open list omits the value already shown, so it only ever offers
           changes. */
        val current: String = current(d.row.name)
        val shownChoices: ArrayList<String> = ArrayList()
        for (choice in d.row.choices) {
            // With the current value left out, a two-value row such as on/off offers one item, so
            // taking the top item always changes it.
            if (choice != current) {
                shownChoices.add(choice)
            }
        }
        popupValues = shownChoices.toTypedArray()
        val labels = Array(popupValues.size) { shown(d.row.name, popupValues[it]) }
        val colours = IntArray(popupValues.size) { valueColour(d.row, popupValues[it]) }

        popup.open(d.hit, popupValues, labels, colours)
        // popup.open may decline, for instance with no values; the box is then left unmarked and
        // popupFor stays null.
        if (!popup.open) {
            return
        }

        /* Show the box as open: the open arrow and outline, and hover scripts
           that keep it that way. */
        ClientPage.setSprite(BODY, d.arrow, ARROW_OPEN)
        ClientPage.setColour(BODY, d.outline, BOX_LINE_OPEN)
        // The final 0 here and 1 in closePopup() are the script argument that differs between an
        // open and a closed box's hover scripts.
        d.hit.onMouseOver = arrayOf<Any?>(2691, EV_COM, d.arrow, 1, d.outline, BOX_LINE_HOVER, 0)
        d.hit.onMouseLeaveScript = arrayOf<Any?>(2691, EV_COM, d.arrow, 0, d.outline, BOX_LINE, 0)

        popupFor = d
    }

    /** Closes the popup, if one is open. */
    private fun closePopup() {
        val d: Dropdown = popupFor ?: return
        // popupFor is cleared before popup.close(), so a close event that reaches hook() again
        // finds nothing to close.
        popupFor = null

        popup.close()

        // After back() the body's children are gone, so the outline and arrow slots are repainted
        // only while our content is showing.
        if (open) {
            ClientPage.setSprite(BODY, d.arrow, ARROW)
            ClientPage.setColour(BODY, d.outline, BOX_LINE)
            d.hit.onMouseOver = arrayOf<Any?>(2691, EV_COM, d.arrow, 1, d.outline, BOX_LINE_HOVER, 1)
            d.hit.onMouseLeaveScript = arrayOf<Any?>(2691, EV_COM, d.arrow, 0, d.outline, BOX_LINE, 1)
        }
    }

    /** Handles the ops of our components: params[1] is the action, params[2] the index. */
    @JvmStatic
    fun hook(hook: HookRequest) {
        val params = hook.params ?: return
        if (params.size < 3) {
            return
        }

        // A params list whose action or index is not an Int throws a ClassCastException here.
        val kind: Int = params[1] as Int
        val index: Int = params[2] as Int

        when (kind) {
            A_OPEN -> open()
            A_BACK -> back()

            // Indices from the hooks are bounded above only; they come from list positions built
            // here, so they are never negative.
            A_PRESET -> if (open && index < HdSettings.PRESETS.size) {
                preset(HdSettings.PRESETS.get(index))
            }

            A_TAB -> if (open && index < TABS.size) {
                tab = index
                rebuild()
            }

            A_ROW -> if (open && index < dropdowns.size) {
                val opening: Dropdown = dropdowns.get(index)
                // Clicking the box whose list is showing closes it; any other box first closes the
                // current list inside openPopup().
                if (popupFor === opening) {
                    closePopup() /* the same value box clicked again shuts its list */
                }
                else {
                    openPopup(opening)
                }
            }

            A_ITEM -> if (open && popupFor != null && index < popupValues.size) {
                choose(popupFor!!.row, popupValues.get(index))
            }

            A_CLOSE -> closePopup()

            A_HOVER -> if (index < buttons.size) {
                paint(buttons.get(index), true)
            }

            A_LEAVE -> if (index < buttons.size) {
                paint(buttons.get(index), false)
            }
        }
    }

    private fun preset(name: String) {
        // A preset may change world textures, which needs the map rebuilt, so the value is
        // compared before and after.
        val before: Boolean = HdSettings.worldTextures
        HdSettings.applyPreset(name)
        HdSettings.save()
        if (HdSettings.worldTextures != before) {
            mapRebuildWanted = true
        }
        rebuild()
    }

    private fun choose(row: Row, value: String) {
        closePopup()

        /* The master switch toggles the toolkit rather than a setting. */
        if (row === TOGGLE_ROW) {
            // The value is ignored for the master switch, which is why clickToggle() passes an
            // empty string.
            toggle()
            rebuild()
            return
        }

        HdSettings.set(row.name, value)
        HdSettings.save()

        if (row.name == "worldTextures") {
            mapRebuildWanted = true
        }

        /* The draw distance lives in ClientFeatures and needs the map rebuilt. */
        if (row.name == "renderDistance") {
            ClientFeatures.RENDER_DISTANCE = HdSettings.renderDistance
            mapRebuildWanted = true
        }
        rebuild()
    }

    /** Turns 634HD on and off. */
    @JvmStatic
    fun toggle() {
        if (!hdAvailable) {
            return
        }

        /* Switch between 634HD (toolkit 6) and the toolkit used before it. */
        val current: Int = GamePreferences.uid!!.toolkit!!.getValue()
        val target: Int
        if (current == 6) {
            // previous starts at 1, so turning 634HD off before any switch on in this session
            // falls back to toolkit 1.
            target = previous
        }
        else {
            // The old toolkit is saved only when switching on, so switching off returns to
            // whatever ran before 634HD.
            previous = current
            target = 6
        }

        ToolkitSwitch.loadAssets(false, target)

        /* The first switch to 634HD without saved settings starts from the
           medium preset. */
        val now: Int = GamePreferences.uid!!.toolkit!!.getValue()
        if (now == target && target == 6 && !HdSettings.configured) {
            HdSettings.applyPreset("medium")
            HdSettings.save()
        }

        /* Refused, nothing to remember. */
        if (now != target) {
            return
        }

        /* Remember the choice as the toolkit default and save it locally; the
           copy on the server is now out of date. */
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.toolkitDefault as Preference, target)
        GamePreferences.savePreferences()
        GamePreferences.preferencesSavedOnServer = false

        Console.printToConsole(if (target == 6) "634HD on" else "634HD off")
    }

    /** Our 634HD button in the stock graphics tab, while it is showing. */
    private var stockButton: ClientPage.Button? = null

    /** True while our 634HD button is showing in the stock tab. */
    @JvmStatic
    fun stockButtonPresent(): Boolean {
        return stockButton != null
    }

    /**
     * Clicks our 634HD button in the stock tab, which opens the settings.
     *
     * @return Whether the settings are now open.
     */
    @JvmStatic
    fun clickStockButton(): Boolean {
        if (stockButton == null) {
            return false
        }
        // open() may decline when the window is not showing, so the result is the open flag rather
        // than true.
        open()
        return open
    }

    /**
     * Clicks a preset button by its name. Reports whether the click found it.
     */
    @JvmStatic
    fun clickPreset(name: String): Boolean {
        if (!open) {
            return false
        }
        for (i in HdSettings.PRESETS.indices) {
            if (HdSettings.PRESETS.get(i) == name) {
                preset(name)
                return true
            }
        }
        return false
    }

    /** Clicks a tab by its label. */
    @JvmStatic
    fun clickTab(name: String): Boolean {
        if (!open) {
            return false
        }
        for (i in TABS.indices) {
            if (TABS.get(i) == name) {
                tab = i
                rebuild()
                return true
            }
        }
        return false
    }

    /**
     * Opens a row's value dropdown by the row's setting name, switching to the
     * tab carrying it first.
     *
     * @return Whether the popup opened with values to choose.
     */
    @JvmStatic
    fun openRow(name: String): Boolean {
        if (!open) {
            return false
        }
        for (t in TABS.indices) {
            for (row in ROWS.get(t)) {
                if (row.name != name) {
                    continue
                }
                if (t != tab) {
                    tab = t
                    // Switching tabs rebuilds the dropdowns, so the search for the row's dropdown
                    // runs after the rebuild.
                    rebuild()
                }
                for (d in dropdowns) {
                    if (d.row === row) {
                        openPopup(d)
                        // Success needs both the popup to be ours and a non-empty list, since a
                        // row may offer nothing to change.
                        return popupFor === d && popupValues.isNotEmpty()
                    }
                }
            }
        }
        return false
    }

    /** True while a value dropdown's popup is showing. */
    @JvmStatic
    fun popupOpen(): Boolean {
        return popupFor != null
    }

    /**
     * Chooses the top item of the open popup.
     *
     * @return Whether the popup was open and had an item.
     */
    @JvmStatic
    fun choosePopupItem(): Boolean {
        val d: Dropdown = popupFor ?: return false
        if (popupValues.isEmpty()) {
            return false
        }
        choose(d.row, popupValues.get(0))
        return true
    }

    /**
     * Changes a row's value the way a user does: opens its dropdown and takes
     * the top item of the list (the choices minus the current one).
     *
     * @return Whether a choice was made.
     */
    @JvmStatic
    fun cycleRow(name: String): Boolean {
        if (!openRow(name)) {
            return false
        }
        return choosePopupItem()
    }

    /** Clicks the on/off toggle as its popup item does. */
    @JvmStatic
    fun clickToggle(): Boolean {
        if (!open) {
            return false
        }
        choose(TOGGLE_ROW, "")
        return true
    }

    /** Clicks Back. */
    @JvmStatic
    fun clickBack(): Boolean {
        if (!open) {
            return false
        }
        back()
        return true
    }

    private fun current(name: String): String {
        if (name == "634hd") {
            return if (GamePreferences.uid!!.toolkit!!.getValue() == 6) "on" else "off"
        }
        if (name == "renderDistance") {
            // The draw distance is read from ClientFeatures, where choose() copies it, so the
            // shown value matches the one in use.
            return HdSettings.number(ClientFeatures.RENDER_DISTANCE)
        }
        return HdSettings.valueOf(name)
    }

    private fun shown(name: String, value: String): String {
        if (name == "renderDistance") {
            return value + "x"
        }
        if (name == "tonemap") {
            // Any value other than "aces" or "agx" shows as "Off".
            return if (value == "aces") "ACES" else if (value == "agx") "AgX" else "Off"
        }
        if (name == "scale") {
            return if (value == "auto") "Auto" else value + "x"
        }
        if (name == "water") {
            // Any water value other than "2" or "1" shows as "Off".
            return if (value == "2") "634HD" else if (value == "1") "Game" else "Off"
        }
        if (name == "anisotropy") {
            return if (value == "0") "Off" else value + "x"
        }
        if (name == "dayNight") {
            return if (value == "off") "Off" else if (value == "realtime") "Clock" else value + " min"
        }
        if (name == "shadows") {
            return if (value == "0") "Off" else value
        }
        return capital(value)
    }

    /** The last choice of a row shows bright, the others in plain text colour. */
    private fun valueColour(row: Row, value: String): Int {
        // The top value is the last in the row's choices, so "on" for an on/off row and "agx" for
        // tonemapping show bright.
        return if (value == row.choices.get(row.choices.size - 1)) {
            TEXT_TOP
        }
        else {
            TEXT
        }
    }

    private fun capital(text: String): String {
        return ClientPage.capital(text)
    }

    private fun textWidth(fontId: Int, text: String): Int {
        return ClientPage.textWidth(fontId, text)
    }

    /** Set when a change needs the map rebuilt; tick() does it. */
    @JvmField
    var mapRebuildWanted: Boolean = false
    private var previous: Int = 1
}
