/*
 * Keeps one shared list of marked world tiles, each with a colour and an optional label. Every
 * frame it draws them as filled, outlined tiles in the 3D view, and optionally as dots on the
 * minimap. Start reads the settings, loads every saved region entry into that list, then wires up
 * menu actions, event listeners, an overlay and a console command that all work on the same list.
 * Shift right-click entries mark, unmark, recolour or begin labelling a tile, and typed keys fill
 * the label until Enter or Escape. Each change rewrites the saved entry for that mark's region,
 * and the clipboard carries the same JSON for export and import.
 */
package com.allabex.game.runetek5.client.features

import awt.datatransfer.STRING_FLAVOR

import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyTyped
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import java.awt.datatransfer.StringSelection

/**
 * Ground Tiles: mark tiles with a colour and a label. Shift right-click a tile to mark it, or to label,
 * recolour or unmark a marked one. Marks are saved per region and can be exported and imported as
 * RuneLite's ground marker JSON.
 */
object GroundTiles : Plugin {

    /**
     * settingListener compares the plugin id of each SettingChanged event with this id before
     * rereading the config.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "groundtiles",
        name = "Ground Tiles",
        version = "1",
        apiVersion = 40,
        description = "Mark tiles with a colour and a label (Shift right-click a tile). Marks are saved and " +
                "can be shared (::groundtiles export, import or clear).",
        author = "Pixel",
    )

    /** The tile colours, in the same order as the settings dropdown. */
    @JvmField
    val COLOUR_NAMES = arrayOf("Yellow", "Red", "Green", "Blue", "Cyan", "Magenta", "Orange", "White", "Purple", "Pink", "Black")

    /** The ARGB value of each colour name above. */
    private val COLOUR_VALUES = intArrayOf(
        0xFFFFFF00.toInt(), 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(),
        0xFF00FFFF.toInt(), 0xFFFF00FF.toInt(), 0xFFFF8000.toInt(), 0xFFFFFFFF.toInt(),
        0xFF8000FF.toInt(), 0xFFFF80C0.toInt(), 0xFF000000.toInt(),
    )

    /**
     * Fill alpha on a 0 to 255 scale; drawTile puts it in the top byte of the fill colour.
     */
    private const val DEFAULT_FILL_OPACITY = 50
    private const val DEFAULT_BORDER_WIDTH = 2
    /**
     * Used both as the setting's maximum and as the clamp in readSettings.
     */
    private const val MAX_BORDER_WIDTH = 5
    /**
     * Longest label, in characters, that keyTypedListener lets the buffer grow to.
     */
    private const val MAX_LABEL = 32
    /**
     * Saved marks live under this prefix plus the numeric region id, for example region_12850, and
     * loadAll reads every key that starts with it.
     */
    const val REGION_PREFIX = "region_"

    /**
     * Client key codes compared with KeyPressed.keyCode while a label is being typed.
     */
    private const val KEY_ENTER = 84
    private const val KEY_BACKSPACE = 85
    private const val KEY_ESCAPE = 13
    private const val LABEL_COLOUR = 0xFFFFFFFF.toInt()
    private const val SHADOW = 0xFF000000.toInt()
    /** The size of a marked tile's dot on the minimap. */
    private const val MINIMAP_DOT = 3

    /**
     * Master switch checked by the overlay, the minimap draw and the menu listener; the console
     * command flips it and writes it straight to config.
     */
    @JvmField
    var enabled = true
    /**
     * Current colour setting as ARGB. New marks take it, and Colour tile copies it onto an
     * existing mark.
     */
    private var colour = COLOUR_VALUES[0]
    private var fillOpacity = DEFAULT_FILL_OPACITY
    private var borderWidth = DEFAULT_BORDER_WIDTH
    private var drawOnMinimap = false
    private var showImportExport = true

    /** Every marked tile, across every loaded region. */
    @JvmField
    val markers = ArrayList<Marker>()

    /** How many marks the last frame drew, and the screen corners of the last one drawn. */
    @JvmField
    var drawnLastFrame = 0
    /**
     * Filled as x0, y0, x1, y1 and so on from the four screen corners that TileOutline wrote into
     * xs and ys.
     */
    @JvmField
    val lastCorners = IntArray(8)

    /** A marked tile. The label is null when it has none. */
    class Marker(
        @JvmField val regionId: Int,
        @JvmField val regionX: Int,
        @JvmField val regionY: Int,
        @JvmField val z: Int,
        @JvmField var colour: Int,
        @JvmField var label: String?,
    ) {
        // The high byte of the region id is the region's column, times 64, plus the local offset.
        // For example, region 12850 with regionX 22 gives ((12850 shr 8) shl 6) + 22 = 3200 + 22 =
        // 3222.
        @JvmField
        val worldX = ((regionId shr 8) shl 6) + regionX
        // The low byte is the region's row, so region 12850 with regionY 18 gives (50 shl 6) + 18
        // = 3218.
        @JvmField
        val worldY = ((regionId and 0xFF) shl 6) + regionY
    }

    /**
     * Null before start and after stop; every entry point reads it first and returns early when it
     * is null.
     */
    private var context: PluginContext? = null
    /**
     * The mark whose label is being typed, or null. While it is set, the key listeners consume
     * keys and drawTile shows labelText instead of the saved label. It is cleared by Enter,
     * Escape, unmarking that mark, clear, any game state change and stop.
     */
    private var labelling: Marker? = null
    /**
     * Edit buffer for the label; the mark's own label is replaced only when Enter is pressed.
     */
    private val labelText = StringBuilder()

    // Scratch buffers the per-frame draw reuses, so it allocates nothing.
    private val xs = IntArray(4)
    private val ys = IntArray(4)
    private val point = IntArray(2)
    private val area = IntArray(4)

    /**
     * Ids returned by registerMenuAction in start, and -1 until then; menuListener hands them to
     * addMenuEntry.
     */
    private var markAction = -1
    private var unmarkAction = -1
    private var labelAction = -1
    private var colourAction = -1
    private var exportAction = -1
    private var importAction = -1
    private var clearAction = -1

    /**
     * Saved values are read before the settings entries are declared. The menu action ids are
     * registered before menuListener is subscribed, because that listener passes those ids to
     * addMenuEntry.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val config = context.config()
        readSettings(config)
        context.settings().toggle("enabled", "Ground tiles", def = true)
        context.settings().choice("colour", "Tile colour", options = COLOUR_NAMES, def = COLOUR_NAMES[0])
        context.settings().number("fillOpacity", "Fill opacity", def = DEFAULT_FILL_OPACITY, min = 0, max = 255, step = 5)
        context.settings().number("borderWidth", "Border width", def = DEFAULT_BORDER_WIDTH, min = 1, max = MAX_BORDER_WIDTH, step = 1)
        context.settings().toggle("drawOnMinimap", "Draw tiles on the minimap", def = false)
        context.settings().toggle("showImportExport", "Import, Export and Clear in the Shift menu", def = true)
        // Replaces the in-memory list with what is saved, so starting again does not duplicate
        // marks.
        loadAll(config)

        markAction = context.registerMenuAction { _, x, y, _ -> mark(x, y) }
        unmarkAction = context.registerMenuAction { _, x, y, _ -> unmark(x, y) }
        labelAction = context.registerMenuAction { _, x, y, _ -> startLabel(x, y) }
        colourAction = context.registerMenuAction { _, x, y, _ -> colourTile(x, y) }
        // These three ignore the clicked tile and act on the whole loaded scene or the clipboard.
        exportAction = context.registerMenuAction { _bot, _x, _y, _w -> export(context.client()) }
        importAction = context.registerMenuAction { _bot, _x, _y, _w -> import(context.client()) }
        clearAction = context.registerMenuAction { _bot, _x, _y, _w -> clear(context.client()) }

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.events().subscribe(Events.KEY_TYPED, keyTypedListener)
        context.events().subscribe(Events.KEY_PRESSED, keyPressedListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.addOverlay(overlay)
        context.registerCommand("groundtiles", command)
    }

    /**
     * Only in-memory state is dropped; the region entries stay in config, so the next start loads
     * the marks again.
     */
    override fun stop() {
        context = null
        labelling = null
        markers.clear()
    }

    private fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", defaultValue = true)
        colour = colourNamed(config.get("colour", COLOUR_NAMES[0]))
        // Stored values are clamped to the setting ranges; for example, an opacity of 300 becomes
        // 255 and a border width of 0 becomes 1.
        fillOpacity = config.getInt("fillOpacity", DEFAULT_FILL_OPACITY).coerceIn(0, 255)
        borderWidth = config.getInt("borderWidth", DEFAULT_BORDER_WIDTH).coerceIn(1, MAX_BORDER_WIDTH)
        drawOnMinimap = config.getBoolean("drawOnMinimap", defaultValue = false)
        showImportExport = config.getBoolean("showImportExport", defaultValue = true)
    }

    @JvmStatic
    fun colourNamed(name: String): Int {
        // Names match without regard to case, and an unknown name falls back to the first colour.
        for (i in COLOUR_NAMES.indices) if (name.equals(COLOUR_NAMES[i], true)) return COLOUR_VALUES[i]
        return COLOUR_VALUES[0]
    }

    /** The region a world position sits in. */
    @JvmStatic
    fun regionOf(worldX: Int, worldY: Int) = ((worldX shr 6) shl 8) or (worldY shr 6)

    /**
     * A linear scan over every loaded mark that returns the first one matching world x, world y
     * and level. mark and import check here first so that a position does not get a second mark.
     */
    @JvmStatic
    fun markerAt(worldX: Int, worldY: Int, level: Int): Marker? {
        for (i in markers.indices) {
            val m = markers[i]
            if (m.worldX == worldX && m.worldY == worldY && m.z == level) return m
        }
        return null
    }

    @JvmStatic
    fun isMarked(sceneX: Int, sceneY: Int): Boolean {
        // Scene coordinates are offsets from the scene base, so adding sceneBaseX and sceneBaseY
        // gives world coordinates; the level used is the local player's.
        val c = context?.client() ?: return false
        return markerAt(c.sceneBaseX() + sceneX, c.sceneBaseY() + sceneY, level(c)) != null
    }

    @JvmStatic
    fun mark(sceneX: Int, sceneY: Int) {
        val c = context?.client() ?: return
        val worldX = c.sceneBaseX() + sceneX
        val worldY = c.sceneBaseY() + sceneY
        val level = level(c)
        // Marking an already marked tile does nothing.
        if (markerAt(worldX, worldY, level) != null) return
        val region = regionOf(worldX, worldY)
        // World 3222, 3218 is stored as region 12850 with offsets 22 and 18, in the current colour
        // and with no label.
        markers.add(Marker(region, worldX and 63, worldY and 63, level, colour, null))
        // Only the touched region's entry is rewritten.
        saveRegion(region)
    }

    @JvmStatic
    fun unmark(sceneX: Int, sceneY: Int) {
        val c = context?.client() ?: return
        val marker = markerAt(c.sceneBaseX() + sceneX, c.sceneBaseY() + sceneY, level(c)) ?: return
        // Ends labelling when it points at this mark, so typed keys stop being captured for a mark
        // that is gone.
        if (labelling === marker) labelling = null
        markers.remove(marker)
        saveRegion(marker.regionId)
    }

    private fun startLabel(sceneX: Int, sceneY: Int) {
        val c = context?.client() ?: return
        val marker = markerAt(c.sceneBaseX() + sceneX, c.sceneBaseY() + sceneY, level(c)) ?: return
        labelling = marker
        // The buffer starts with the existing label, so typing extends it; nothing is saved until
        // Enter.
        labelText.setLength(0)
        labelText.append(marker.label ?: "")
        c.chatMessage("Type the tile's label and press Enter; Escape leaves it as it is.")
    }

    private fun colourTile(sceneX: Int, sceneY: Int) {
        val c = context?.client() ?: return
        val marker = markerAt(c.sceneBaseX() + sceneX, c.sceneBaseY() + sceneY, level(c)) ?: return
        marker.colour = colour
        saveRegion(marker.regionId)
    }

    /**
     * Level 0 is used when there is no local player.
     */
    private fun level(client: ClientApi) = client.localPlayer()?.level() ?: 0

    private fun loadAll(config: PluginConfig) {
        markers.clear()
        for (key in config.keys()) {
            if (!key.startsWith(REGION_PREFIX)) continue
            // A value that fails to parse comes back null and is skipped by continue; the
            // remaining keys still load.
            markers.addAll(GroundTileJson.parse(config.get(key, "")) ?: continue)
        }
    }

    /**
     * A region left with no marks has its key removed rather than storing an empty list, and
     * config.save runs on every call, once per changed region.
     */
    private fun saveRegion(regionId: Int) {
        val config = context?.config() ?: return
        var any = false
        for (i in markers.indices) {
            if (markers[i].regionId != regionId) continue
            any = true
            break
        }
        if (!any) config.remove(REGION_PREFIX + regionId)
        else config.set(REGION_PREFIX + regionId, GroundTileJson.format(markers.filter { it.regionId == regionId }))
        config.save()
    }

    /** Every region the loaded scene covers. */
    private fun sceneRegions(client: ClientApi): MutableList<Int> {
        val regions = mutableListOf<Int>()
        val baseX = client.sceneBaseX()
        val baseY = client.sceneBaseY()
        val size = client.sceneSize()
        // Rounds the base down to a multiple of 64, so a base of 3168 becomes 3136.
        var x = baseX and 63.inv()
        // The scene is walked in 64-tile steps from the start of the region holding its base, so
        // each region the scene touches is listed once, including one partly in view past the far
        // edge.
        while (x < baseX + size) {
            // With base 3168 and size 104, x takes 3136, 3200 and 3264 and stops at 3328. The rows
            // do the same, so the scene covers 9 regions.
            var y = baseY and 63.inv()
            while (y < baseY + size) {
                regions.add(regionOf(x, y))
                y += 64
            }
            x += 64
        }
        return regions
    }

    private fun export(client: ClientApi) {
        val regions = sceneRegions(client)
        // Only marks in regions the loaded scene touches are exported, not every saved mark.
        val here = markers.filter { regions.contains(it.regionId) }
        if (here.isEmpty()) {
            client.chatMessage("No ground tiles around here to export.")
            return
        }
        val clipboard = Console.clipboard
        if (clipboard == null) {
            client.chatMessage("There is no clipboard to export to.")
            return
        }
        clipboard.setContents(StringSelection(GroundTileJson.format(here)), null)
        client.chatMessage("Exported ${here.size} ground tile${if (here.size == 1) "" else "s"} to the clipboard.")
    }

    /**
     * An imported mark replaces any mark on the same world tile and level, and brings its own
     * colour and label from the clipboard.
     */
    private fun import(client: ClientApi) {
        val text = clipboardText()
        val parsed = text?.let { GroundTileJson.parse(it) }
        if (parsed == null || parsed.isEmpty()) {
            client.chatMessage("The clipboard holds no ground tiles (expected RuneLite's ground marker JSON).")
            return
        }
        // Region ids are collected without repeats, so saveRegion runs once for each region after
        // the loop.
        val touched = mutableListOf<Int>()
        for (marker in parsed) {
            markerAt(marker.worldX, marker.worldY, marker.z)?.let { markers.remove(it) }
            markers.add(marker)
            if (!touched.contains(marker.regionId)) touched.add(marker.regionId)
        }
        for (region in touched) saveRegion(region)
        client.chatMessage("Imported ${parsed.size} ground tile${if (parsed.size == 1) "" else "s"}.")
    }

    private fun clear(client: ClientApi) {
        val regions = sceneRegions(client)
        var cleared = 0
        // The loop walks backwards so that removeAt does not shift entries it has not visited yet.
        for (i in markers.indices.reversed()) {
            if (!regions.contains(markers[i].regionId)) continue
            markers.removeAt(i)
            cleared++
        }
        // Labelling is reset whether or not the mark being labelled lay inside the scene.
        labelling = null
        // Every scene region is now empty, so each save removes that region's key.
        for (region in regions) saveRegion(region)
        client.chatMessage("Cleared $cleared ground tile${if (cleared == 1) "" else "s"} around here.")
    }

    /**
     * Returns null when there is no clipboard, when the contents are not a String, or when reading
     * throws; import reports an empty clipboard in each case.
     */
    private fun clipboardText(): String? {
        val clipboard = Console.clipboard ?: return null
        return try {
            clipboard.getContents(null)?.getTransferData(STRING_FLAVOR) as? String
        } catch (_: Exception) {
            null
        }
    }

    private fun draw(g: Graphics, view: Viewport) {
        // Zeroed before any early return, so the count reads 0 on frames where nothing is drawn.
        drawnLastFrame = 0
        val c = context?.client() ?: return
        if (!enabled || markers.isEmpty() || c.gameState() != GameState.LOGGED_IN) return
        val level = level(c)
        val baseX = c.sceneBaseX()
        val baseY = c.sceneBaseY()
        val size = c.sceneSize()
        for (i in markers.indices) {
            val m = markers[i]
            val sx = m.worldX - baseX
            val sy = m.worldY - baseY
            // Marks on another level or outside the scene square 0 until size are skipped. For
            // example, with base 3136 a mark at world x 3135 has sx -1.
            if (m.z != level || sx < 0 || sy < 0 || sx >= size || sy >= size) continue
            if (drawTile(g, view, c, m, sx, sy, level)) drawnLastFrame++
        }
    }

    private fun drawMinimap(g: Graphics) {
        val c = context?.client() ?: return
        if (!enabled || !drawOnMinimap || markers.isEmpty() || c.gameState() != GameState.LOGGED_IN) return
        // When this returns false nothing is drawn; on success, area holds the four values later
        // passed to clip.
        if (!c.minimapArea(area)) return
        drawMinimap(g, c, level(c), c.sceneBaseX(), c.sceneBaseY(), c.sceneSize())
    }

    /**
     * Returns false when TileOutline draws nothing, in which case the corners and the label are
     * left alone.
     */
    private fun drawTile(g: Graphics, view: Viewport, client: ClientApi, marker: Marker, sx: Int, sy: Int, level: Int): Boolean {
        if (!TileOutline.draw(g, view, client, sx, sy, level, 1, marker.colour,
                (fillOpacity shl 24) or (marker.colour and 0xFFFFFF), borderWidth, xs, ys)) return false
        for (p in 0 until 4) {
            lastCorners[p * 2] = xs[p]
            lastCorners[p * 2 + 1] = ys[p]
        }
        // While this mark is being labelled, the live buffer is shown with an underscore after it
        // in place of the saved label.
        val text = if (labelling === marker) "${labelText}_" else marker.label
        // The label is drawn only once the font is ready and the tile projects. It is centred on
        // the projected point, moved down by half the font height.
        if (text != null && g.fontReady() && client.projectTile(sx, sy, level, 0, point)) {
            g.textCentered(view.x + point[0], view.y + point[1] + g.fontHeight() / 2, text, LABEL_COLOUR, SHADOW)
        }
        return true
    }

    /**
     * Each dot is MINIMAP_DOT pixels square, starting one pixel up and left of the projected
     * point, fully opaque in the mark's RGB. It is clipped to area, and unclip ends the clip
     * afterwards.
     */
    private fun drawMinimap(g: Graphics, client: ClientApi, level: Int, baseX: Int, baseY: Int, size: Int) {
        g.clip(area[0], area[1], area[2], area[3])
        for (i in markers.indices) {
            val m = markers[i]
            val sx = m.worldX - baseX
            val sy = m.worldY - baseY
            if (m.z != level || sx < 0 || sy < 0 || sx >= size || sy >= size) continue
            if (!client.projectMinimap(sx, sy, point)) continue
            g.fillRect(point[0] - 1, point[1] - 1, MINIMAP_DOT, MINIMAP_DOT, (0xFF shl 24) or (m.colour and 0xFFFFFF))
        }
        g.unclip()
    }

    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    /**
     * Entries are added only for tile targets while Shift is held, and Import, Export and Clear
     * come first when that setting is on.
     */
    private val menuListener = EventListener<MenuEntryAdded> { e ->
        val c = context?.client() ?: return@EventListener
        // 81 is the client's key code for Shift.
        if (!enabled || e.target != MenuTarget.TILE || !c.isKeyHeld(81)) return@EventListener
        if (showImportExport) {
            c.addMenuEntry("Clear ground tiles", clearAction)
            c.addMenuEntry("Import ground tiles", importAction)
            c.addMenuEntry("Export ground tiles", exportAction)
        }
        // The lookup uses the event's level, while the actions the entries trigger use the
        // player's level.
        val marker = markerAt(c.sceneBaseX() + e.sceneX, c.sceneBaseY() + e.sceneY, e.level)
        if (marker == null) {
            c.addMenuEntry("Mark tile", markAction)
        } else {
            // Colour tile is offered only when the mark's colour differs from the current setting.
            if (marker.colour != colour) c.addMenuEntry("Colour tile", colourAction)
            c.addMenuEntry("Label tile", labelAction)
            c.addMenuEntry("Unmark tile", unmarkAction)
        }
    }

    /**
     * While a label is being typed, every typed key is consumed. Only printable ASCII, codes 32 to
     * 126, is appended, and only while the buffer is shorter than MAX_LABEL.
     */
    private val keyTypedListener = EventListener<KeyTyped> { e ->
        if (labelling == null) return@EventListener
        e.consume()
        val ch = e.keyChar
        if (ch.code >= 32 && ch.code < 127 && labelText.length < MAX_LABEL) labelText.append(ch)
    }

    private val keyPressedListener = EventListener<KeyPressed> { e ->
        val marker = labelling ?: return@EventListener
        when (e.keyCode) {
            KEY_ENTER -> {
                // An empty buffer clears the label to null rather than storing an empty string.
                marker.label = if (labelText.isEmpty()) null else labelText.toString()
                labelling = null
                saveRegion(marker.regionId)
                e.consume()
            }
            // Escape drops the edit and leaves the saved label as it was; keys other than these
            // three are not consumed.
            KEY_ESCAPE -> {
                labelling = null
                e.consume()
            }
            KEY_BACKSPACE -> {
                if (labelText.isNotEmpty()) labelText.setLength(labelText.length - 1)
                e.consume()
            }
        }
    }

    /**
     * Any game state change ends labelling without saving.
     */
    private val stateListener = EventListener<GameStateChanged> { labelling = null }

    private val minimapListener = EventListener<MinimapDraw> { e -> drawMinimap(e.graphics) }

    private val overlay = Overlay { g, view -> draw(g, view) }

    private val command: CommandHandler = CommandHandler { _, args ->
        val c = context ?: return@CommandHandler
        // export, import and clear match regardless of case; no argument, or any other one,
        // toggles enabled and saves it at once.
        when (if (args.isEmpty()) "" else args[0].lowercase()) {
            "export" -> export(c.client())
            "import" -> import(c.client())
            "clear" -> clear(c.client())
            else -> {
                enabled = !enabled
                c.config().setBoolean("enabled", enabled)
                c.config().save()
                c.client().consolePrint(if (enabled) "Ground tiles on." else "Ground tiles off.")
            }
        }
    }
}
