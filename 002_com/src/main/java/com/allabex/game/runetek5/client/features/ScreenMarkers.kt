/*
 * Lets the player draw coloured boxes over the game view with a console command and a left-button
 * drag, and keeps them in plugin config between sessions. The command arms drawing, the click
 * listener records the drag start, and the tick listener follows the cursor until the button is
 * released. Then finish turns the rectangle into a Marker with its own MarkerPanel overlay. The
 * preview overlay draws the box while it is dragged and also records the viewport offset that
 * finish subtracts. Players can move and resize panels; tick and save copy those bounds back into
 * the markers, which encode stores as one config string and decode reads back in start.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.OverlayOrigin
import com.allabex.game.runetek5.plugin.api.OverlayOriginX
import com.allabex.game.runetek5.plugin.api.OverlayOriginY
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.abs
import kotlin.math.min

/**
 * A screen marker tool.
 *
 * Type `::marker` (optionally `::marker Near the mine`); the next left-drag on the game window
 * draws a coloured box. `::marker clear` deletes every marker.
 *
 * Marker coordinates are stored relative to the viewport, and each marker is drawn at (0,0)
 * inside its own panel overlay.
 */
object ScreenMarkers : Plugin {
    /**
     * The id of this descriptor is compared with SettingChanged events, so only this plugin's own
     * setting changes trigger readSettings.
     */
    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "screenmarkers", "Screen Markers", "1", 40,
        "Draw coloured boxes on the screen (::marker, then drag) to mark places; hold Alt to move or resize them.",
        "Sample Author",
    )

    /** Default palette (orange, red, green, blue, yellow, white). */
    @JvmField
    val PALETTE: IntArray = intArrayOf(0xFFFFA500.toInt(), 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0080FF.toInt(), 0xFFFFFF00.toInt(), 0xFFFFFFFF.toInt())

    /** Minimum edge in pixels. */
    const val MIN_SIZE: Int = 6
    /**
     * Shadow colour passed to g.text for marker labels.
     */
    private const val SHADOW: Int = 0xFF000000.toInt()

    /** Master switch (setting "enabled"): off hides every marker without deleting anything. */
    @JvmField
    var enabled: Boolean = true

    /** Defaults applied to new markers; editable live as settings and re-read on change. */
    @JvmField
    var defaultBorder: Int = PALETTE[0]
    /**
     * The alpha byte is zero, so drawBox skips the fill and new markers start unfilled.
     */
    @JvmField
    var defaultFill: Int = 0x00000000
    @JvmField
    var defaultThickness: Int = 3

    /**
     * Mutable record for one marker; its fields are exactly the ten that encode writes and
     * decodeMarker reads, in that order.
     */
    class Marker(@JvmField val id: Int, @JvmField var name: String) {
        @JvmField
        var border: Int = PALETTE[0]
        @JvmField
        var fill: Int = 0

        @JvmField
        var thickness: Int = 3

        /**
         * Toggled by the panel's Label menu entry; when true, render draws the name inside the
         * box.
         */
        @JvmField
        var labelled: Boolean = false

        /**
         * Position relative to the viewport: finish subtracts viewX/viewY, and save overwrites it
         * with the panel's preferred location.
         */
        @JvmField
        var x: Int = 0

        @JvmField
        var y: Int = 0

        @JvmField
        var width: Int = 0

        @JvmField
        var height: Int = 0
    }

    /**
     * Source of truth for persistence; panels maps marker id to its overlay, and show and delete
     * keep the two in step.
     */
    @JvmField
    val markers: ArrayList<Marker> = ArrayList<Marker>()
    private val panels: HashMap<Int, MarkerPanel> = HashMap<Int, MarkerPanel>()

    /**
     * drawing is armed by the command and waits for a press; dragging starts on that press and is
     * followed by tick. finish and stop clear both.
     */
    @JvmField
    var drawing: Boolean = false
    @JvmField
    var dragging: Boolean = false
    @JvmField
    var startX: Int = 0
    @JvmField
    var startY: Int = 0
    /**
     * Last polled cursor position during a drag, read by the preview and passed to finish.
     */
    private var endX: Int = 0
    private var endY: Int = 0
    /**
     * Null makes finish fall back to "Marker <id>"; it is only reset by the next command.
     */
    private var newName: String? = null
    /**
     * Viewport offset seen on the preview's last render; it stays 0 until the preview has drawn
     * once.
     */
    private var viewX: Int = 0
    private var viewY: Int = 0
    private var context: PluginContext? = null

    /** Preview of the box being dragged; also records the current viewport offset. */
    private val preview: Overlay = Overlay { g: Graphics, view: Viewport ->
        viewX = view.x
        viewY = view.y
        // No Marker exists yet, so the preview uses the current defaults.
        if (dragging) {
            val r: IntArray = rect(startX, startY, endX, endY)
            drawBox(g, r[0], r[1], r[2], r[3], defaultBorder, defaultFill, defaultThickness)
        }
    }

    /**
     * "::marker clear" deletes all markers; any other arguments are joined as the name, so
     * "::marker Near the mine" names it "Near the mine" and "::marker clear all" names it "clear
     * all".
     */
    private val command: CommandHandler = CommandHandler { _: String, args: Array<String> ->
        val c = ScreenMarkers.context ?: return@CommandHandler
        if (args.size == 1 && args[0].equals("clear", ignoreCase = true)) {
            // Iterates over a copy because delete removes from markers; each delete also saves, so
            // config is written once per marker.
            for (marker in ArrayList<Marker>(markers)) {
                delete(marker)
            }
            c.client().consolePrint("Screen markers deleted.")
            return@CommandHandler
        }
        // Resetting dragging lets the next press begin a fresh drag even if one was already
        // underway.
        drawing = true
        dragging = false
        newName = if (args.isEmpty()) null else args.joinToString(" ")
        c.client().consolePrint("Drag on the screen with the left button to draw the marker.")
    }

    /**
     * Settings are declared before readSettings, and both lists are cleared before decode so that
     * a restart does not duplicate markers or panels.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s: SettingsSchema = context.settings()
        s.toggle("enabled", "Screen Markers", true)
        s.colour("border", "Default border colour", PALETTE[0], true)
        s.colour("fill", "Default fill colour", 0x00000000, true)
        s.number("thickness", "Default border width", 3, 0, 10, 1)
        readSettings(context.config())
        markers.clear()
        panels.clear()
        // With no stored value, "" splits into one empty entry, which decodeMarker rejects because
        // it has 1 field, not 10.
        decode(context.config().get("markers", ""), markers)
        for (marker in markers) {
            show(marker)
        }
        context.events().subscribe<SettingChanged>(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe<MouseClicked>(Events.MOUSE_CLICKED, pressListener)
        context.events().subscribe<ClientTick>(Events.CLIENT_TICK, tickListener)
        context.addOverlay(preview)
        context.registerCommand("marker", command)
    }

    /**
     * Markers and panels are kept; with context null, render, save and the tick listener return
     * early, so nothing draws or saves.
     */
    override fun stop() {
        context = null
        drawing = false
        dragging = false
    }

    /**
     * Reacts only to button 0, and only while armed and not already dragging, so later clicks
     * during the drag pass through.
     */
    private val pressListener = EventListener<MouseClicked> { event ->
        if (drawing && !dragging && event.button == 0) {
            event.consume() // the press that starts the drag is consumed
            dragging = true
            startX = event.x
            startY = event.y
            endX = startX
            endY = startY
        }
    }
    private val tickListener = EventListener<ClientTick> { _ ->
        val c = context ?: return@EventListener
        tick(c.client() ?: return@EventListener)
    }
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            readSettings((context ?: return@EventListener).config() ?: return@EventListener)
        }
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        defaultBorder = config.getColour("border", PALETTE[0])
        defaultFill = config.getColour("fill", 0x00000000)
        // Clamped to the schema's 0–10 range, so a stored 15 becomes 10.
        defaultThickness = config.getInt("thickness", 3).coerceIn(0, 10)
    }

    /** Per-tick update: follows the drag, and saves markers whose panels were moved or resized. */
    private fun tick(client: ClientApi) {
        if (!dragging) {
            // Once the button is released, persist any move or resize the player made to a panel.
            if (!client.isMouseButtonDown(0) && markers.any { moved(it) }) {
                save()
            }
            return
        }
        endX = client.mouseX()
        endY = client.mouseY()
        // Release is detected by polling each tick, so finish gets the last polled cursor
        // position.
        if (client.isMouseButtonDown(0)) {
            return  // still dragging - the preview overlay sizes the rect live
        }
        finish(startX, startY, endX, endY)
    }

    /** Completes a drag: creates the marker. Drags under [MIN_SIZE] are ignored. */
    @JvmStatic
    fun finish(x0: Int, y0: Int, x1: Int, y1: Int): Marker? {
        drawing = false
        dragging = false
        val r: IntArray = rect(x0, y0, x1, y1)
        if (r[2] < MIN_SIZE || r[3] < MIN_SIZE) {
            return null
        }
        // One more than the highest id: ids {1,4} give 5, and an empty list gives 1.
        val id: Int = (markers.maxOfOrNull { it.id } ?: 0) + 1
        val name: String = newName ?: ("Marker " + id)
        val marker: Marker = Marker(id, name)
        marker.border = defaultBorder
        marker.fill = defaultFill
        marker.thickness = defaultThickness
        marker.x = r[0] - viewX
        marker.y = r[1] - viewY
        marker.width = r[2]
        marker.height = r[3]
        markers.add(marker)
        show(marker)
        save()
        return marker
    }

    /**
     * Does nothing without a context, leaving the marker without a panel until the next start.
     */
    private fun show(marker: Marker) {
        val c = context ?: return
        val panel: MarkerPanel = MarkerPanel(marker)
        panels[marker.id] = panel
        c.addOverlay(panel)
    }

    private fun delete(marker: Marker) {
        markers.remove(marker)
        panels.remove(marker.id)?.let { context?.removeOverlay(it) }
        save()
    }

    /**
     * A size change counts only when both preferred dimensions are positive; a panel with no
     * preferred size is never treated as resized.
     */
    private fun moved(marker: Marker): Boolean {
        val panel: MarkerPanel = panels[marker.id] ?: return false
        return (panel.hasPreferredLocation && (panel.preferredX != marker.x || panel.preferredY != marker.y))
                || (panel.preferredWidth > 0 && panel.preferredHeight > 0
                && (panel.preferredWidth != marker.width || panel.preferredHeight != marker.height))
    }

    /**
     * Panel bounds are copied into markers before encoding so that moves and resizes are stored; a
     * marker without a panel keeps its own values.
     */
    private fun save() {
        val config = context?.config() ?: return
        for (marker in markers) {
            val panel: MarkerPanel = panels[marker.id] ?: continue
            if (panel.hasPreferredLocation) {
                marker.x = panel.preferredX
                marker.y = panel.preferredY
            }
            if (panel.preferredWidth > 0 && panel.preferredHeight > 0) {
                marker.width = panel.preferredWidth
                marker.height = panel.preferredHeight
            }
        }
        config.set("markers", encode(markers))
        config.save()
    }

    /**
     * Overlay panel drawing one marker box; its position and size are written back to the marker
     * when saved.
     */
    class MarkerPanel(@JvmField val marker: Marker) : PanelOverlay("ScreenMarker" + marker.id) {
        /**
         * One Size instance is reused as every render's return value.
         */
        private val size: Size = Size()

        init {
            resizable = true
            snappable = false
            resettable = false
            minimumSize = MIN_SIZE
            // A manual top-left origin makes preferredX/Y the box's position; they are seeded from
            // the marker so saved positions are restored.
            origin = OverlayOrigin.MANUAL
            originX = OverlayOriginX.LEFT
            originY = OverlayOriginY.TOP
            hasPreferredLocation = true
            preferredX = marker.x
            preferredY = marker.y
            preferredWidth = marker.width
            preferredHeight = marker.height
            addMenuEntry("Colour", marker.name) {
                // Cycles through PALETTE: white (index 5) wraps to 0. A border not in the palette
                // gives index -1, so it becomes PALETTE[0].
                marker.border = PALETTE[(PALETTE.indexOf(marker.border) + 1) % PALETTE.size]
                save()
            }
            addMenuEntry("Label", marker.name) {
                marker.labelled = !marker.labelled
                save()
            }
            addMenuEntry("Delete", marker.name) { delete(marker) }
        }

        /**
         * Returning null hides the panel when the plugin is disabled, not logged in, or stopped.
         */
        override fun render(g: Graphics, view: Viewport): Size? {
            val c = context ?: return null
            val client = c.client() ?: return null
            if (!enabled || client.gameState() != GameState.LOGGED_IN) {
                return null
            }
            val width: Int = (if (preferredWidth > 0) preferredWidth else marker.width)
            val height: Int = (if (preferredHeight > 0) preferredHeight else marker.height)
            drawBox(g, 0, 0, width, height, marker.border, marker.fill, marker.thickness)
            if (marker.labelled && g.fontReady()) {
                // The label sits just inside the border; with thickness 3 and font height 12 it is
                // drawn at (5,15).
                g.text(marker.thickness + 2, marker.thickness + g.fontHeight(), marker.name, marker.border, SHADOW)
            }
            return size.set(width, height)
        }
    }

    @JvmStatic
    fun rect(x0: Int, y0: Int, x1: Int, y1: Int): IntArray {
        val result: IntArray = IntArray(4)
        result[0] = min(x0, x1)
        result[1] = min(y0, y1)
        result[2] = abs(x1 - x0)
        result[3] = abs(y1 - y0)
        return result
    }

    /** Fill, then a border drawn [thickness] pixels inward from the bounds. */
    private fun drawBox(
        g: Graphics, x: Int, y: Int, width: Int, height: Int,
        border: Int, fill: Int, thickness: Int,
    ) {
        // ushr keeps the alpha byte unsigned, so 0x80000000 gives 0x80 and the fill is drawn.
        if (fill ushr 24 != 0) {
            g.fillRect(x, y, width, height, fill)
        }
        var i: Int = 0
        // Draws nested one-pixel rectangles, each inset by one more pixel, and stops when the
        // inset collapses: width 4 with thickness 3 draws widths 4 and 2 only.
        while (i < thickness && width - 2 * i > 0 && height - 2 * i > 0) {
            g.drawRect(x + i, y + i, width - 2 * i, height - 2 * i, border)
            i += 1
        }
    }

    /**
     * Markers separated by ';', fields by '|': id|name|border|fill|thickness|labelled|x|y|width|height.
     * '|' and ';' in the name are replaced by spaces.
     */
    @JvmStatic
    fun encode(markers: MutableList<Marker>): String {
        // Example: "1|Mine|-23296|0|3|0|36|46|60|40"; colours are written as signed ints.
        val out: StringBuilder = StringBuilder()
        for (m in markers) {
            if (out.length > 0) {
                out.append(';')
            }
            out.append(m.id).append('|')
                .append(m.name.replace('|', ' ').replace(';', ' ')).append('|')
                .append(m.border).append('|')
                .append(m.fill).append('|')
                .append(m.thickness).append('|')
                .append(if (m.labelled) 1 else 0).append('|')
                .append(m.x).append('|')
                .append(m.y).append('|')
                .append(m.width).append('|')
                .append(m.height)
        }
        return out.toString()
    }

    @JvmStatic
    fun decode(text: String, out: MutableList<Marker>) {
        // Appends to out without clearing it; malformed entries are skipped silently.
        for (entry in text.split(';')) {
            val marker: Marker? = decodeMarker(entry)
            if (marker != null) {
                out.add(marker)
            }
        }
    }

    private fun decodeMarker(entry: String): Marker? {
        val f: List<String> = entry.split('|')
        if (f.size != 10) {
            return null
        }
        // Field 1 is the name, so it is mapped to 0 to exempt it from the integer check; any other
        // non-integer field rejects the whole entry.
        val n: List<Int?> = f.mapIndexed { i, s -> if (i == 1) 0 else s.toIntOrNull() }
        if (n.any { it == null }) {
            return null
        }
        val m: Marker = Marker(n[0]!!, f[1])
        m.border = n[2]!!
        m.fill = n[3]!!
        m.thickness = n[4]!!
        // Any value other than exactly 1 reads as unlabelled.
        m.labelled = n[5] == 1
        m.x = n[6]!!
        m.y = n[7]!!
        m.width = n[8]!!
        m.height = n[9]!!
        return m
    }
}
