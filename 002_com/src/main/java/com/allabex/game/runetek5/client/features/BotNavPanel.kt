/*
 * Draws the bot nav editor's panel overlay and routes mouse and keyboard input to it. Each render
 * clears `hits` and lays out rows for the selected edge, area or node through `Layout`. Every
 * field and enabled button adds a `Hit` whose action `clicked` runs when a left click lands inside
 * it. Clicking a field calls `startEditing`, which stores the field's key, raw text and `keep`
 * callback in the shared `editing`, `text` and `apply` state. `typed` and `keyPressed` then change
 * `text`, and Enter passes it to `keep`, which returns an error message or `null` to end typing.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The boxed panel shown while the bot nav editor is active. Clicks go to its
 * buttons and to the fields.
 *
 * Fields are edited in place: a clicked field takes typed text and Enter
 * applies it.
 */
object BotNavPanel {

    /**
     * Width of the panel in pixels; every row, hit and hover strip spans it, and `PAD` is the
     * margin kept on each side.
     */
    private const val WIDTH = 330
    private const val PAD = 5
    /**
     * Cap on the length of `text`, checked for both typed characters and pastes, so neither can
     * grow it past 4000 characters.
     */
    private const val MAX_TEXT = 4000

    private const val WHITE = -0x1
    private const val GREY = -0x4f4f50
    private const val YELLOW = -0x1fc0
    private const val RED = -0x9fa0
    private const val BLACK = -0x1000000
    private const val HOVER = 0x30ffffff
    private const val BUTTON = -0xc5c5c6
    private const val BUTTON_EDGE = -0x8f8f90

    /** A click target recorded while painting. */
    private class Hit(
        @JvmField val x: Int,
        @JvmField val y: Int,
        @JvmField val width: Int,
        @JvmField val height: Int,
        @JvmField val action: () -> Unit,
    )

    /**
     * Click targets from the last render, in painting order; `render` clears them first, so a
     * click only ever hits what was drawn in the latest frame.
     */
    private val hits = ArrayList<Hit>()

    /** The identity of the field being typed into, `null` while not typing. */
    @JvmField var editing: String? = null
    /**
     * The text being typed, seeded from the field's raw value by `startEditing` and emptied by
     * `stopEditing`.
     */
    private val text = StringBuilder()
    /**
     * The clicked field's `keep` callback, which returns `null` when it accepted the text and
     * otherwise the message to show.
     */
    private var apply: ((String) -> String?)? = null

    /** Templates offered by the Add buttons of the selected edge. */
    private val TEMPLATES = arrayOf("door", "stairs", "object", "walk")

    /** Starts typing into a field, `keep` receives the text on Enter. */
    private fun startEditing(key: String, value: String, keep: (String) -> String?) {
        // Clicking any field, even the one already being typed into, lands here and replaces
        // whatever had been typed with the field's raw value.
        editing = key
        text.setLength(0)
        text.append(value)
        apply = keep
    }

    /** Gives up typing without applying. */
    @JvmStatic
    fun stopEditing() {
        editing = null
        apply = null
        text.setLength(0)
    }

    /** Left clicks on the panel are consumed and fall to `hits`. */
    @JvmStatic
    fun clicked(event: MouseClicked) {
        // Clicks are ignored unless the editor is active and the panel has been laid out with a
        // non-zero width.
        val client = BotNavEditor.context()?.client() ?: return
        if (!BotNavEditor.active(client) || panel.boundsWidth == 0) return
        // Converts the click to panel-local coordinates, the same space the `Hit` rectangles are
        // recorded in.
        val x = event.x - panel.boundsX
        val y = event.y - panel.boundsY
        if (x < 0 || y < 0 || x >= panel.boundsWidth || y >= panel.boundsHeight) return
        // Other buttons inside the panel fall through unconsumed; a left click is consumed even
        // when it hits no target.
        if (event.button != 0) return
        event.consume()
        // The first hit in painting order that contains the point runs, and no later one does.
        for (hit in hits) {
            if (x >= hit.x && y >= hit.y && x < hit.x + hit.width && y < hit.y + hit.height) {
                hit.action()
                return
            }
        }
    }

    /** Typed characters go into `text`. */
    @JvmStatic
    fun typed(event: KeyTyped) {
        // While no field is being typed into, keys pass through untouched; otherwise every typed
        // key is consumed, whether or not it is kept.
        if (editing == null) return
        event.consume()
        val c = event.keyChar
        // Codes below 32 and code 127 are dropped, so only printable characters reach `text`.
        if (c.code >= 32 && c.code != 127 && text.length < MAX_TEXT) text.append(c)
    }

    /**
     * Handles editing keys while a field is being typed into and returns whether the key was
     * taken; with no field being edited it returns `false` without consuming.
     */
    @JvmStatic
    fun keyPressed(event: KeyPressed): Boolean {
        val key = editing ?: return false
        val client = BotNavEditor.context()?.client()
        event.consume()
        when (event.keyCode) {
            13 -> stopEditing()                   // escape
            84 -> {                               // enter applies
                // The trimmed text goes to the field's `keep`; on an error message typing stays
                // open with the text kept, and the message is reported as "key: message".
                val error = apply?.invoke(text.toString().trim())
                if (error == null) stopEditing() else BotNavEditor.fail("$key: $error")
            }
            // Deletes the last character; with empty text it does nothing.
            85 -> if (text.length > 0) text.setLength(text.length - 1)
            else -> {
                /* Paste with ctrl+v, from the client's clipboard. */
                val paste = (client != null && client.isKeyHeld(82) &&
                    Character.toLowerCase(event.keyChar) == 'v') || event.keyChar.code == 22
                // Clipboard text is appended character by character up to `MAX_TEXT`, with control
                // characters turned into spaces so a multi-line paste stays on one line.
                if (paste) {
                    for (c in (client?.clipboard() ?: "")) {
                        if (text.length < MAX_TEXT) text.append(if (c.code < 32) ' ' else c)
                    }
                }
            }
        }
        return true
    }

    /** The given colour with the chosen panel opacity as its alpha. */
    @JvmStatic
    fun background(standard: Int): Int {
        // Scales `panelOpacity` by 255 / 100 with rounding: 50 gives (12750 + 50) / 100 = 128, and
        // 100 gives 255.
        val alpha = (255 * BotNavEditor.panelOpacity + 50) / 100
        // The colour's own alpha is dropped and replaced, keeping only its low 24 bits.
        return (alpha shl 24) or (standard and 0xffffff)
    }

    // Painting

    private val size = Size(0, 0)
    /**
     * Height of the previous frame's content; the background is filled before this frame's rows
     * are laid out, so it uses the last height, and the first frame fills a zero-height rectangle.
     */
    private var lastHeight = 0

    @JvmField
    val panel: PanelOverlay = object : PanelOverlay("Bot nav editor") {
        // Returns `null` while there is no client, the editor is inactive or the font is not
        // ready; `hits` is already cleared by then, so no stale targets stay clickable.
        override fun render(g: Graphics, view: Viewport): Size? {
            hits.clear()
            val client = BotNavEditor.context()?.client() ?: return null
            if (!BotNavEditor.active(client) || !g.fontReady()) return null
            g.fillRect(0, 0, WIDTH, lastHeight, background(backgroundColour))
            // The panel's screen position is passed so the layout can turn the mouse position into
            // panel coordinates for hover highlights.
            val layout = Layout(g, client, boundsX, boundsY)
            layout.draw()
            // The border and the reported size use this frame's height, which the next frame's
            // background fill reuses.
            lastHeight = layout.y + PAD
            g.drawRect(0, 0, WIDTH, lastHeight, BUTTON_EDGE)
            return size.set(WIDTH, lastHeight)
        }
    }

    /** Lays out one column of rows. */
    private class Layout(val g: Graphics, val client: ClientApi, val screenX: Int, val screenY: Int) {
        /**
         * Top of the next row; each row-drawing method advances it, except `button`, whose callers
         * advance it themselves.
         */
        @JvmField var y = PAD
        /**
         * Row height, three pixels more than the font; text is drawn on a baseline four pixels
         * above the row's bottom.
         */
        val line = g.fontHeight() + 3

        fun draw() {
            val graph = BotNavEditor.graph ?: return
            text(PAD, "Bot nav editor", YELLOW)
            // Counts files that are dirty or come from a working copy; the count sits on the
            // title's row because `text` has already moved `y` down one line.
            val changed = graph.files.count { it.dirty || it.fromWorkingCopy }
            g.textRight(WIDTH - PAD, y - 3,
                if (changed == 0) "no edits" else "$changed file(s) edited", GREY, BLACK)
            modeLine()
            val edge = BotNavEditor.selectedEdge
            val area = BotNavEditor.selectedArea
            // An edge selection wins over an area, and an area over a node; with none selected,
            // hints are shown instead.
            when {
                edge != null -> edge(graph, edge)
                area != null -> area(graph, area)
                BotNavEditor.selectedNode >= 0 -> node(graph, BotNavEditor.selectedNode)
                else -> {
                    text(PAD, "Shift right-click a tile: Bot nav.", GREY)
                    text(PAD, "Shift right-click an object to make it", GREY)
                    text(PAD, "the selected edge's action.", GREY)
                }
            }
            y += 3
            var x = PAD
            x = button(x, "Undo", graph.canUndo()) { BotNavEdits.undo(client) }
            x = button(x, "Redo", graph.canRedo()) { BotNavEdits.redo(client) }
            x = button(x, "Export", true) { BotNavEditor.export(client) }
            // Deselect is only offered while a node, edge or area is selected.
            if (BotNavEditor.selectedNode >= 0 || edge != null || area != null) {
                button(x, "Deselect", true) { BotNavEditor.select(-1, null, null) }
            }
            // Buttons do not move `y`, so the button row is advanced here by its height plus a
            // gap.
            y += line + 4
            val status = BotNavEditor.status
            // The status can be long, so it is wrapped, and it is red when it reports an error.
            if (status.isNotEmpty()) wrapped(status, if (BotNavEditor.statusError) RED else GREY)
        }

        private fun modeLine() {
            // Each mode gets its own prompt built from its tile or point count; any other mode
            // returns without drawing a line.
            val what = when (BotNavEditor.mode) {
                1 -> "Edge from ${BotNavTile.format(BotNavEditor.modeTile)}: Shift right-click its end"
                2 -> "Moving ${BotNavTile.format(BotNavEditor.modeTile)}: Shift right-click where"
                3 -> "Area from ${BotNavTile.format(BotNavEditor.modeTile)}: Shift right-click its corner"
                4 -> "Polygon, ${BotNavEditor.polygon.size} point(s): add more, then close"
                5 -> "Moving an area point: Shift right-click where"
                else -> return
            }
            wrapped("$what (Esc cancels).", YELLOW)
        }

        private fun edge(graph: BotNavGraph, edge: BotNavEdge) {
            val state = edge.state
            text(
                PAD, (if (state.isWalk()) "Walk edge (both ways)" else "Action edge (one way)") +
                    " in ${edge.file.path}", WHITE
            )
            // Each end is shown formatted but edited as plain "x, y" or "x, y, level", which
            // `moveEnd` parses back through `tile`.
            field(
                "from", BotNavTile.format(state.from),
                BotNavPanel.coordinates(state.from)
            ) { moveEnd(graph, edge, it, from = true) }
            field(
                "to", BotNavTile.format(state.to),
                BotNavPanel.coordinates(state.to)
            ) { moveEnd(graph, edge, it, from = false) }
            // A cost of 0 shows as "none" with the edge's weight and is edited as empty text;
            // typing nothing stores 0, "12" stores 12, and "-1" or "abc" is rejected.
            field(
                "cost",
                if (state.cost > 0) state.cost.toString() else "none (${state.weight()})",
                if (state.cost > 0) state.cost.toString() else ""
            ) {
                val n = if (it.isEmpty()) 0 else it.toIntOrNull()
                // The callback reads `edge.state` when Enter is pressed, not the `state` captured
                // while painting, so it builds on the edge's latest state.
                if (n == null || n < 0) "expected a number"
                else { graph.changeEdge(edge, edge.state.with(cost = n)); null }
            }
            // Empty text stores a null comment.
            field(
                "comment", state.comment ?: "", state.comment ?: ""
            ) { graph.changeEdge(edge, edge.state.with(comment = it.ifEmpty { null })); null }
            val actions = state.actions?.items ?: emptyList()
            // The first row shows only the first action but edits the whole array as one value; an
            // edge with no actions shows "none (walk)".
            field(
                "actions", actions.getOrNull(0)?.format() ?: "none (walk)",
                state.actions?.format() ?: "[]"
            ) { array(it) { a -> graph.changeEdge(edge, edge.state.with(actions = a)) } }
            // Later actions get unlabelled rows keyed "actions", so clicking one edits the same
            // array; with an empty label `field` draws the input box only on the first row.
            for (i in 1 until actions.size) {
                field("", actions[i].format(), state.actions?.format() ?: "[]", "actions") {
                    array(it) { a -> graph.changeEdge(edge, edge.state.with(actions = a)) }
                }
            }
            field(
                "requires", state.requires?.format() ?: "none",
                state.requires?.format() ?: "[]"
            ) { array(it) { a -> graph.changeEdge(edge, edge.state.with(requires = a)) } }
            // Entries outside the known fields are listed in red and are not clickable.
            for ((key, value) in state.extra.entries) text(PAD, "$key = ${value.format()}", RED)
            val label = BotNavOverlay.label(client, state)
            if (label != null) text(PAD, label, BotNavEditor.colourAction)
            y += 2
            var x = PAD
            x = button(x, "Reverse", true) { BotNavEdits.reverse(client, edge) }
            x = button(x, if (state.isWalk()) "One way" else "Both ways", true) {
                BotNavEdits.toggleOneWay(client, edge)
            }
            button(x, "Delete", true) { BotNavEdits.deleteEdge(client, edge) }
            y += line + 4
            /* One button per template, adding that block for this edge. */
            x = PAD
            text(x, "Add:", GREY)
            // `text` already advanced `y`, so the buttons start one line up.
            y -= line
            // The template buttons start past the "Add:" label, on its row.
            x += g.textWidth("Add:") + 6
            // Each button adds the named template's block for this edge.
            for (name in TEMPLATES) {
                x = button(x, ClientPage.capital(name), true) {
                    BotNavEdits.addTemplate(client, edge, name)
                }
            }
            y += line + 4
        }

        private fun area(graph: BotNavGraph, area: BotNavArea) {
            val state = area.state
            val shape = if (state.isRectangle()) "Rectangle area"
                        else "Polygon area, ${state.xs().size} points"
            text(PAD, "$shape in ${area.file.path}", WHITE)
            // A name must be lowercase letters, digits and underscores and not used by another
            // area; the identity check lets an area keep its own name.
            field("name", state.name, state.name) {
                val other = graph.area(it)
                when {
                    !NAME.matches(it) -> "expected letters, digits and _"
                    other != null && other !== area -> "$it is taken"
                    else -> { graph.changeArea(area, BotNavAreaState(it, area.state.table)); null }
                }
            }
            val level = state.level()
            field("level", if (level < 0) "every level" else level.toString(),
                if (level < 0) "" else level.toString()) {
                // Empty text means every level and removes the "level" key; "2" stores level 2,
                // while "4" or "-2" is rejected.
                val n = if (it.isEmpty()) -1 else it.toIntOrNull()
                if (n == null || n < -1 || n > 3) "expected 0 to 3, or nothing for every level"
                else {
                    val table = area.state.table.entries.toMutableMap()
                    // The table is rebuilt from the area's current entries and passed through
                    // `BotNavAreaState.reorder` before the change is made.
                    if (n < 0) table.remove("level") else table["level"] = TomlInt(n)
                    graph.changeArea(area, BotNavAreaState(
                        area.state.name, BotNavAreaState.reorder(table)))
                    null
                }
            }
            /* One row per axis, the corners' coordinates in order. */
            field("x", state.xs().joinToString(", "),
                state.xs().joinToString(", ")) { points(graph, area, it, x = true) }
            // Each axis row is edited through `points`, which keeps the count of numbers equal to
            // the other axis.
            field("y", state.ys().joinToString(", "),
                state.ys().joinToString(", ")) { points(graph, area, it, x = false) }
            /* Tags, names split by commas. */
            val tagText = state.tags().joinToString(", ")
            field(
                "tags", tagText.ifEmpty { "none" },
                tagText
            ) {
                // Blank names between commas are dropped, so "a, , b" gives a and b; if none
                // remain the "tags" key is removed.
                val names = it.split(',').map(String::trim).filter(String::isNotEmpty)
                when {
                    names.any { n -> !NAME.matches(n) } -> "expected names split by commas"
                    else -> {
                        val table = area.state.table.entries.toMutableMap()
                        if (names.isEmpty()) table.remove("tags")
                        else table["tags"] = TomlArray(ArrayList(names.map(::TomlString)))
                        graph.changeArea(area, BotNavAreaState(
                            area.state.name, BotNavAreaState.reorder(table)))
                        null
                    }
                }
            }
            /* Every other entry of the area, shown and edited as one table. */
            val rest = LinkedHashMap<String, TomlValue>()
            // The four keys edited by their own rows are left out, so "other" covers every
            // remaining entry.
            for ((key, value) in state.table.entries) {
                if (key !in arrayOf("x", "y", "level", "tags")) rest[key] = value
            }
            field("other", if (rest.isEmpty()) "none" else TomlTable(rest).format(),
                TomlTable(rest).format()) {
                val value = try {
                    // Empty text is read as an empty table, which clears all other entries; a
                    // parse error's message becomes the field's error.
                    BotNavToml.parseValue(it.ifEmpty { "{}" })
                } catch (e: TomlException) { return@field e.message }
                // Input that is not a table, or that names any of the four own-row keys, is
                // rejected.
                if (value !is TomlTable || value.entries.keys.any { k ->
                        k == "x" || k == "y" || k == "level" || k == "tags" })
                    return@field "expected a table such as { bot_capacity = 2 }"
                val table = LinkedHashMap<String, TomlValue>()
                // The new table keeps the area's current x, y, level and tags first and then takes
                // the typed entries, so any other entry left out of the input is removed.
                for (key in arrayOf("x", "y", "level", "tags")) {
                    area.state.table.entries[key]?.let { table[key] = it }
                }
                table.putAll(value.entries)
                graph.changeArea(area, BotNavAreaState(area.state.name, BotNavAreaState.reorder(table)))
                null
            }
            text(PAD, "Shift right-click a corner tile to move it.", GREY)
            y += 2
            button(PAD, "Delete", true) { BotNavEdits.deleteArea(client, area) }
            y += line + 4
        }

        private fun node(graph: BotNavGraph, tile: Int) {
            // The tile's edges come from `graph.nodes()`, an empty list when the map has no entry
            // for it.
            val edges = graph.nodes()[tile] ?: emptyList()
            text(
                PAD, "Node ${BotNavTile.format(tile)}" + if (edges.isEmpty()) {
                    ", no edges yet (not saved)"
                } else ", ${edges.size} edge(s):", WHITE
            )
            // At most ten edges are listed, and clicking a row selects its edge.
            for (e in edges.take(10)) {
                val top = y
                text(PAD + 6, BotNavEditor.edgeName(e),
                    if (e.state.isWalk()) BotNavEditor.colourWalk else BotNavEditor.colourAction)
                hits.add(Hit(0, top, WIDTH, line) { BotNavEditor.select(-1, e, null) })
                hover(top)
            }
        }

        /** A labelled value, click to type. */
        private fun field(label: String, shown: String, raw: String,
                          key: String = label, keep: (String) -> String?) {
            val top = y
            // The input box is only drawn for a labelled row whose key is being edited.
            val typing = editing == key && label.isNotEmpty()
            if (label.isNotEmpty()) g.text(PAD, y + line - 4, label, GREY, BLACK)
            // Values start 62 pixels past the margin, leaving that column for labels.
            val x = PAD + 62
            val room = WIDTH - x - PAD
            if (typing) {
                /* An input box behind the text being typed. */
                g.fillRect(x - 2, top, room + 4, line, 0x60404000)
                // While typing, the text plus a trailing underscore is cut from the front by
                // `tail`, so the newest characters stay visible.
                g.text(x, y + line - 4, tail(text.toString() + "_", room), YELLOW, BLACK)
            } else {
                g.text(x, y + line - 4, fit(shown, room), WHITE, BLACK)
            }
            y += line
            // The whole row width is clickable, not just the value.
            hits.add(Hit(0, top, WIDTH, line) { startEditing(key, raw, keep) })
            hover(top)
        }

        private fun hover(top: Int) {
            // Mouse coordinates come from the client in screen space and are shifted by the
            // panel's position before the check.
            val mx = client.mouseX() - screenX
            val my = client.mouseY() - screenY
            if (mx in 0 until WIDTH && my >= top && my < top + line) {
                g.fillRect(0, top, WIDTH, line, HOVER)
            }
        }

        private fun text(x: Int, text: String, colour: Int) {
            g.text(x, y + line - 4, fit(text, WIDTH - x - PAD), colour, BLACK)
            y += line
        }

        /**
         * Writes a long string over several lines, breaking at spaces where it
         * can.
         */
        private fun wrapped(text: String, colour: Int) {
            var rest = text
            while (rest.isNotEmpty()) {
                var cut = rest.length
                // Shortens the piece until it fits between the margins, moving back to the last
                // space before the cut, or by one character when there is none; a single character
                // is always taken, so each pass makes progress.
                while (cut > 1 && g.textWidth(rest.substring(0, cut)) > WIDTH - PAD - PAD) {
                    val space = rest.lastIndexOf(' ', cut - 1)
                    cut = if (space > 0) space else cut - 1
                }
                text(PAD, rest.substring(0, cut), colour)
                // Leading spaces left at the break are dropped so the next line does not start
                // with them.
                rest = rest.substring(cut).trimStart()
            }
        }

        private fun button(x: Int, label: String, on: Boolean, action: () -> Unit): Int {
            // Buttons are ten pixels wider than their label and two pixels taller than a row.
            val width = g.textWidth(label) + 10
            g.fillRect(x, y, width, line + 2, BUTTON)
            g.drawRect(x, y, width, line + 2, BUTTON_EDGE)
            g.textCentered(x + width / 2, y + line - 3, label, if (on) WHITE else GREY, BLACK)
            // A disabled button is drawn grey and gets neither a hit target nor a hover highlight.
            if (on) {
                hits.add(Hit(x, y, width, line + 2, action))
                val mx = client.mouseX() - screenX
                val my = client.mouseY() - screenY
                if (mx >= x && mx < x + width && my >= y && my < y + line + 2) {
                    g.fillRect(x, y, width, line + 2, HOVER)
                }
            }
            // Returns the x for the next button, four pixels to the right.
            return x + width + 4
        }

        private fun fit(text: String, room: Int): String {
            if (g.textWidth(text) <= room) return text
            var end = text.length
            // Drops characters from the end until the rest plus "..." fits; if none fit, only
            // "..." is returned.
            while (end > 0 && g.textWidth(text.substring(0, end) + "...") > room) end--
            return text.substring(0, end) + "..."
        }

        private fun tail(text: String, room: Int): String {
            if (g.textWidth(text) <= room) return text
            var start = 0
            // Drops characters from the front until "..." plus the rest fits, keeping the end of
            // the text.
            while (start < text.length && g.textWidth("..." + text.substring(start)) > room) start++
            return "..." + text.substring(start)
        }

        private fun moveEnd(graph: BotNavGraph, edge: BotNavEdge, value: String, from: Boolean): String? {
            // Bad input returns a message so typing stays open; a valid tile replaces only the
            // chosen end.
            val tile = BotNavPanel.tile(value)
                ?: return "expected x, y or x, y, level"
            graph.changeEdge(edge, if (from) edge.state.with(from = tile) else edge.state.with(to = tile))
            return null
        }

        /**
         * Replaces one axis of an area's corners; the count must match the
         * other axis.
         */
        private fun points(graph: BotNavGraph, area: BotNavArea, value: String, x: Boolean): String? {
            // Every comma-separated piece must be a number: with four corners, "1, 2, 3" fails
            // with "expected 4 numbers split by commas".
            val numbers = value.split(',').map { it.trim().toIntOrNull() }
            val other = if (x) area.state.ys() else area.state.xs()
            if (numbers.any { it == null } || numbers.size != other.size) {
                return "expected ${other.size} numbers split by commas"
            }
            // The null check above means every element is an Int here.
            @Suppress("UNCHECKED_CAST")
            val these = (numbers as List<Int>).toIntArray()
            // The new axis is paired with the other, unchanged axis in x, y order.
            graph.changeArea(area, if (x) area.state.withPoints(these, other)
                                   else area.state.withPoints(other, these))
            return null
        }
    }

    /**
     * Splits "x, y" or "(x, y, level)" into a packed tile, `null` when it is
     * not numbers or out of range.
     */
    @JvmStatic
    fun tile(value: String): Int? {
        // Brackets and spaces are trimmed from the ends before splitting, so "(3200, 3200, 1)" and
        // "3200,3200" both parse, the latter at level 0.
        val parts = value.trim('(', ')', ' ').split(',').map { it.trim().toIntOrNull() }
        if (parts.size !in 2..3 || parts.any { it == null }) return null
        val x = parts[0]!!
        val y = parts[1]!!
        val level = if (parts.size == 3) parts[2]!! else 0
        // x and y must be from 0 to 16383 and the level from 0 to 3, otherwise the result is
        // `null`.
        if (x !in 0 until 16384 || y !in 0 until 16384 || level !in 0..3) return null
        return BotNavTile.pack(x, y, level)
    }

    /**
     * A tile as `x, y`, plus the level only when it is not 0.
     */
    private fun coordinates(tile: Int): String {
        // Level 0 is left out, which `tile` reads back as level 0, so the shown text round-trips.
        val level = BotNavTile.level(tile)
        return "${BotNavTile.x(tile)}, ${BotNavTile.y(tile)}" + if (level == 0) "" else ", $level"
    }

    /** Reads one array edit, the empty string and `[]` are "none". */
    private fun array(value: String, keep: (TomlArray?) -> Unit): String? {
        // Clearing hands `null` to `keep`, removing the array.
        if (value.isEmpty() || value == "[]") { keep(null); return null }
        val parsed = try {
            BotNavToml.parseValue(value)
        } catch (e: TomlException) {
            return e.message
        }
        // Only an array made entirely of tables is accepted; otherwise the parser's message or
        // this one is returned as the field's error and `keep` is not called.
        if (parsed !is TomlArray || parsed.items.any { it !is TomlTable }) {
            return "expected an array of tables, such as [{ tile = { x = 1, y = 2 } }]"
        }
        keep(parsed)
        return null
    }

    /**
     * Matches whole strings of lowercase letters, digits and underscores; an empty name never
     * matches.
     */
    private val NAME = Regex("[a-z0-9_]+")
}
