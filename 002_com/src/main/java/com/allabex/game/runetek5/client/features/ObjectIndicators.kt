package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.LocDefinition
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

/**
 * Marks objects you choose with a hull, outline, clickbox or tile highlight, each with its own border and fill colour.
 * Shift right-click an object to mark or unmark it; a marked object also offers style and colour submenus.
 * Marks are saved per region. Off hides the markers but keeps the marks.
 */
object ObjectIndicators : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "objectindicators",
        "Object Markers",
        "1",
        40,
        "Mark objects with an outline, hull, click box or tile highlight in a colour of your choice (Shift right-click an object). Marks are saved between sessions.",
        "Pixel"
    )

    /**
     * ARGB literals above 0x7FFFFFFF are Long in Kotlin, so toInt() keeps the same bits as a
     * negative Int. Alpha 0xFF makes these opaque.
     */
    private const val RED = 0xFFFF0000.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    private const val BLUE = 0xFF0000FF.toInt()
    private const val MAGENTA = 0xFFFF00FF.toInt()
    private const val YELLOW = 0xFFFFFF00.toInt()
    // Default hull fill when no fill colour was picked: a see-through black wash (alpha 0x32).
    const val DEFAULT_HULL_FILL = 0x32000000

    @JvmField var enabled = true
    @JvmField var highlightHull = true
    @JvmField var highlightOutline = false
    @JvmField var highlightClickbox = false
    @JvmField var highlightTile = false
    @JvmField var markerColour = YELLOW
    @JvmField var fillColour: Int? = null
    @JvmField var borderWidth = 2       // px thickness of the outline for each marked object
    @JvmField var outlineFeather = 0

    class ObjectPoint(
        @JvmField val id: Int,            // the base object id that was marked
        @JvmField val name: String,       // the name marked (checked against the currently resolved object before drawing)
        @JvmField val regionId: Int,      // the region it was marked in, kept so it's saved under the right region
        @JvmField val regionX: Int,       // tile's region-local X
        @JvmField val regionY: Int,       // tile's region-local Y
        @JvmField val z: Int              // plane
    ) {
        @JvmField var borderColour: Int? = null  // ARGB border/outline draw colour for this spot (null = the current Marker Colour, live)
        @JvmField var fillColour: Int? = null    // ARGB interior fill for this spot (null = a default wash)
        // Per-spot highlight filters: null/false = off. If any of these is true, the spot draws ONLY its own modes;
        // otherwise it follows the global marker settings.
        @JvmField var hull: Boolean? = null
        @JvmField var outline: Boolean? = null
        @JvmField var clickbox: Boolean? = null
        @JvmField var tile: Boolean? = null

        /**
         * regionId packs the region's X in the high byte and its Y in the low byte. For example,
         * regionId 12850 (0x3232) with regionX 22 gives 50 * 64 + 22 = 3222.
         */
        fun worldX(): Int = ((regionId shr 8) shl 6) + regionX
        fun worldY(): Int = ((regionId and 0xFF) shl 6) + regionY
    }

    // Highlight-mode bits, one per filter, as returned by flags().
    const val HF_HULL = 1
    const val HF_OUTLINE = 2
    const val HF_CLICKBOX = 4
    const val HF_TILE = 8

    // The filter flags a point draws with: its own per-spot hull/outline/clickbox/tile if any are set (so it can differ from the rest - e.g.
    // outline-only while the global is hull), else the global modes. The same rule the renderer uses.
    @JvmStatic
    fun flags(p: ObjectPoint): Int {
        // Any per-spot flag set to true replaces the global modes completely; the two are never
        // merged. For example, outline = true alone gives HF_OUTLINE (2) even when highlightHull
        // is on.
        val pf = (if (p.hull == true) HF_HULL else 0) or (if (p.outline == true) HF_OUTLINE else 0) or
            (if (p.clickbox == true) HF_CLICKBOX else 0) or (if (p.tile == true) HF_TILE else 0)
        // When every per-spot value is null or false, the point follows the live global toggles,
        // so changing a setting changes it too.
        if (pf != 0) return pf
        return (if (highlightHull) HF_HULL else 0) or (if (highlightOutline) HF_OUTLINE else 0) or
            (if (highlightClickbox) HF_CLICKBOX else 0) or (if (highlightTile) HF_TILE else 0)
    }

    const val REGION_PREFIX = "region_"

    // Persistence: marks are binned by region and saved as one config entry per region, so an edit rewrites only its own region.

    /** Live points, grouped by region id - the in-memory source of truth for saving/editing. */
    @JvmField
    val points: HashMap<Int, ArrayList<ObjectPoint>> = HashMap()

    /** How many marks the overlay drew last frame. */
    @JvmField
    var drawnLastFrame = 0

    private var context: PluginContext? = null
    /**
     * Stays -1 until start() registers the action.
     */
    private var markAction = -1
    /** Spot-colour bucket actions: [0..MAX_COLOURS) "Set color" border / fill buckets, plus pick-custom and a fill reset. */
    private const val MAX_COLOURS = 10
    /**
     * MAX_COLOURS slots, matching the cap in usedColours(), so a bucket index never runs past
     * these arrays.
     */
    private val borderActions = IntArray(MAX_COLOURS)
    private val fillActions = IntArray(MAX_COLOURS)
    /**
     * Stay -1 until start() registers them.
     */
    private var pickBorderAction = -1; private var pickFillAction = -1; private var resetFillAction = -1
    /** Spot-highlight-mode bucket actions: Hull, Outline, Clickbox, Tile, then Reset (each toggles one, or clears all of them). */
    private val styleActions = IntArray(5)
    /** The colour offered in each bucket SLOT when the menu was built, so a slot action applies the colour its row showed. */
    private var offeredBorder = IntArray(0); private var offeredFill = IntArray(0)
    // Reusable polygon scratch (projected screen x/y).
    private val xs = IntArray(256); private val ys = IntArray(256)
    /**
     * Output pair for projectPoint: the screen x and y of one corner.
     */
    private val point = IntArray(2)

    override fun start(context: PluginContext) {
        this.context = context
        context.settings().toggle("enabled", "Object markers", true)
        context.settings().toggle("highlightHull", "Highlight hull", true)
        context.settings().toggle("highlightOutline", "Highlight outline", false)
        context.settings().toggle("highlightClickbox", "Highlight clickbox", false)
        context.settings().toggle("highlightTile", "Highlight tile", false)
        context.settings().colour("markerColor", "Marker colour", YELLOW, true)
        context.settings().toggle("useFillColor", "Use a fill colour for new markers", false)
        context.settings().colour("fillColor", "Fill colour", DEFAULT_HULL_FILL, true)
        context.settings().number("borderWidth", "Border width", 2, 1, 10, 1)
        context.settings().number("outlineFeather", "Outline feather", 0, 0, 4, 1)
        readSettings(context.config())
        // Each registered action receives the scene tile and loc id, then looks the mark up again
        // at click time. No reference is held from when the menu was built.
        markAction = context.registerMenuAction { _, x, y, id -> toggleMark(x, y, id) }
        // "Mark border color" / "Mark fill color" submenus each get their own bucket slots of existing colours (plus pick/reset).
        pickBorderAction = context.registerMenuAction { _, x, y, id -> pick(x, y, id, border = true) }
        pickFillAction = context.registerMenuAction { _, x, y, id -> pick(x, y, id, border = false) }
        resetFillAction = context.registerMenuAction { _, x, y, id ->
            update(x, y, id) { it.fillColour = null }
        }
        for (i in 0 until MAX_COLOURS) {
            borderActions[i] = context.registerMenuAction { _, x, y, id ->
                val c = offeredBorder.getOrNull(i) ?: return@registerMenuAction
                update(x, y, id) { it.borderColour = c }
            }
            fillActions[i] = context.registerMenuAction { _, x, y, id ->
                val c = offeredFill.getOrNull(i) ?: return@registerMenuAction
                update(x, y, id) { it.fillColour = c }
            }
        }
        // Each toggle goes null → true → false → true. false behaves like null in flags(), so a
        // spot with every style off falls back to the global modes.
        styleActions[0] = context.registerMenuAction { _, x, y, id -> update(x, y, id) { it.hull = it.hull != true } }
        styleActions[1] = context.registerMenuAction { _, x, y, id -> update(x, y, id) { it.outline = it.outline != true } }
        styleActions[2] = context.registerMenuAction { _, x, y, id -> update(x, y, id) { it.clickbox = it.clickbox != true } }
        styleActions[3] = context.registerMenuAction { _, x, y, id -> update(x, y, id) { it.tile = it.tile != true } }
        // Clearing all four puts the spot back on the global highlight modes.
        styleActions[4] = context.registerMenuAction { _, x, y, id -> update(x, y, id) { it.hull = null; it.outline = null; it.clickbox = null; it.tile = null } }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.addOverlay(overlay)
        context.registerCommand("objectmarkers", command)
    }

    /**
     * Only the in-memory marks are dropped; the saved region entries stay in config for the next
     * start.
     */
    override fun stop() { context = null; points.clear() }

    /** Re-pull the settings from a (fresh) config and rebuild the mark set from the saved region bins. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        highlightHull = config.getBoolean("highlightHull", true)
        highlightOutline = config.getBoolean("highlightOutline", false)
        highlightClickbox = config.getBoolean("highlightClickbox", false)
        highlightTile = config.getBoolean("highlightTile", false)
        markerColour = config.getColour("markerColor", YELLOW)
        // A null fill means new marks get no fill of their own, and the draw defaults apply.
        fillColour = if (config.getBoolean("useFillColor", false)) config.getColour("fillColor", DEFAULT_HULL_FILL) else null
        borderWidth = config.getInt("borderWidth", 2)
        outlineFeather = config.getInt("outlineFeather", 0)
        // Cleared first so a region whose key has gone from config does not linger in memory.
        points.clear()
        for (key in config.keys()) loadRegion(config, key)
    }

    /** Parse one saved region bin into the live set, dropping points without a usable name. */
    private fun loadRegion(config: PluginConfig, key: String) {
        // Other keys in the same config, such as the settings, are skipped.
        if (!key.startsWith(REGION_PREFIX)) return
        val region = key.substring(REGION_PREFIX.length).toIntOrNull() ?: return
        val list = ObjectPointJson.parse(config.get(key, "")) ?: return
        // Entries with an empty name or the literal "null" can never pass the name check in
        // drawPoint, so they are dropped on load.
        list.removeAll { it.name.isEmpty() || it.name == "null" }
        points[region] = list
    }

    /** Write one region's bin (or drop its key when empty) and save, so an edit rewrites only its own region. */
    private fun save(regionId: Int) {
        val config = context?.config() ?: return
        val list = points[regionId]
        // An empty or missing list removes the key, so a region emptied by unmarking leaves no
        // empty entry behind.
        if (list.isNullOrEmpty()) {
            points.remove(regionId)
            config.remove("$REGION_PREFIX$regionId")
        } else {
            config.set("$REGION_PREFIX$regionId", ObjectPointJson.format(list))
        }
        config.save()
    }

    /** Region id for a world tile ((x / 64) << 8 | y / 64) - the same binning the config keys use. */
    @JvmStatic
    fun regionOf(worldX: Int, worldY: Int): Int = ((worldX shr 6) shl 8) or (worldY shr 6)

    /** What the object under the cursor is: the mark key (the base loc id), its rotation and its resolved definition (for the label). */
    private class Found(@JvmField val baseId: Int, @JvmField val rotation: Int, @JvmField val type: LocDefinition?)

    /**
     * The loc at (sceneX, sceneY, level) that the action carries - matched by raw id OR resolved id, so a swapped state still resolves, and the
     * resolved definition (for the label) is fetched via resolveLoc. Null when the tile holds no such loc.
     */
    private fun findLoc(client: ClientApi, sceneX: Int, sceneY: Int, level: Int, id: Int): Found? {
        var found: Found? = null
        client.locsAt(sceneX, sceneY, level) { baseId, _, rotation, _ ->
            if (found != null) return@locsAt
            // Matching on the resolved id as well lets a menu entry carrying the current state's
            // id still find the base loc.
            if (baseId == id || client.resolveLoc(baseId) == id) {
                // Label from the resolved (possibly swapped) state, falling back to the base definition.
                val type = client.locType(client.resolveLoc(baseId)) ?: client.locType(baseId)
                found = Found(baseId, rotation, type)
            }
        }
        return found
    }

    /** The world tile at a loc footprint's centre (scene base + the target tile + half its size), rotation-swapped. Matches the tile highlight's geometry. */
    private fun markTile(client: ClientApi, sceneX: Int, sceneY: Int, found: Found): IntArray {
        val def = client.locType(found.baseId)
        val sx = def?.sizeX() ?: 1
        val sy = def?.sizeY() ?: 1
        val px: Int; val py: Int
        // Odd rotations turn the loc a quarter turn, so width and depth swap.
        if (found.rotation and 1 == 1) { px = sy; py = sx } else { px = sx; py = sy }
        // Example: a 2×3 loc at scene (10, 20) with rotation 1 gives px = 3, py = 2, so the tile
        // is base + (11, 21).
        return intArrayOf(client.sceneBaseX() + sceneX + px / 2, client.sceneBaseY() + sceneY + py / 2)
    }

    /** The live point marked at this exact spot for this object, else null. */
    private fun pointAt(worldX: Int, worldY: Int, level: Int, baseId: Int): ObjectPoint? =
        points[regionOf(worldX, worldY)]?.firstOrNull { it.id == baseId && it.worldX() == worldX && it.worldY() == worldY && it.z == level }

    private fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        // 81: the client's key code for shift.
        if (!enabled || event.target != MenuTarget.LOC || !client.isKeyHeld(81)) return
        val found = findLoc(client, event.sceneX, event.sceneY, event.level, event.id) ?: return
        val loc = markTile(client, event.sceneX, event.sceneY, found)
        // The lookup matches the base id exactly, unlike toggleMark, which also matches by name or
        // by id -1.
        val marked = pointAt(loc[0], loc[1], event.level, found.baseId)
        // The loc's name, shown in cyan after the action text.
        val name = found.type?.name() ?: return
        val suffix = " <col=00ffff>$name"
        // Marked -> offer the style submenu and the "Mark fill color" / "Mark border color" submenus, which edit this mark live.
        if (marked != null) {
            styleMenu(client, suffix)
            fillMenu(client, suffix)
            borderMenu(client, suffix)
        }
        // Added after the submenus, and always present, as either Mark or Unmark.
        client.addMenuEntry((if (marked != null) "Unmark object" else "Mark object") + suffix, markAction)
    }

    /** Every marked point's saved colour of this kind across all regions, capped at MAX_COLOURS - those buckets. The buckets swatch a colour, never name it. */
    private fun usedColours(border: Boolean): ArrayList<Int> {
        val out = ArrayList<Int>()
        for (list in points.values) {
            for (p in list) {
                val c = if (border) p.borderColour else p.fillColour
                // Colours are de-duplicated, kept in first-seen order, and capped at MAX_COLOURS.
                if (c != null && c !in out && out.size < MAX_COLOURS) out.add(c)
            }
        }
        // Backfill with basic colours until five buckets are offered; fills get a faint alpha (0x15) so they read as a wash.
        for (base in intArrayOf(RED, GREEN, BLUE, YELLOW, MAGENTA)) {
            // Fills keep the base RGB with alpha 0x15. For example, RED becomes 0x15FF0000.
            val c = if (border) base else 0x15000000 or (base and 0x00FFFFFF)
            // Backfill only tops the list up to five; it never trims colours already found.
            if (out.size < 5 && c !in out) out.add(c)
        }
        return out
    }

    /** Open a "Mark border color" submenu for this spot: buckets of the colours already used for borders, plus a pick-custom entry. */
    private fun borderMenu(client: ClientApi, suffix: String) {
        val sub = client.addSubmenu("Mark border color" + suffix)
        val colours = usedColours(border = true)
        // Replaced each time the menu is built, so slot i always applies the colour its row
        // showed.
        offeredBorder = colours.toIntArray()
        for (i in colours.indices) client.addSubmenuEntry(sub, "${GroundItems.colourTag(colours[i])}Set color", borderActions[i])
        client.addSubmenuEntry(sub, "Pick color", pickBorderAction)
    }

    /** Open a "Mark fill color" submenu for this spot: buckets of the colours already used for fills, plus pick-custom and a reset-to-default entry. */
    private fun fillMenu(client: ClientApi, suffix: String) {
        val sub = client.addSubmenu("Mark fill color" + suffix)
        val colours = usedColours(border = false)
        offeredFill = colours.toIntArray()
        for (i in colours.indices) client.addSubmenuEntry(sub, "${GroundItems.colourTag(colours[i])}Set color", fillActions[i])
        client.addSubmenuEntry(sub, "Pick color", pickFillAction)
        client.addSubmenuEntry(sub, "Reset", resetFillAction)
    }

    /** Open a "Mark style" submenu for this spot: toggle each highlight mode (hull/outline/clickbox/tile) and reset, so one parent collects them all. */
    private fun styleMenu(client: ClientApi, suffix: String) {
        val sub = client.addSubmenu("Mark style" + suffix)
        val labels = arrayOf("Hull", "Outline", "Clickbox", "Tile", "Reset")
        for (i in labels.indices) client.addSubmenuEntry(sub, labels[i], styleActions[i])
    }

    /** Toggle a mark on the clicked object, keyed by its base loc id and footprint-centre tile. */
    @JvmStatic
    fun toggleMark(sceneX: Int, sceneY: Int, id: Int) {
        val context = context ?: return
        val client = context.client() ?: return
        val level = client.localPlayer()?.level() ?: return
        val found = findLoc(client, sceneX, sceneY, level, id) ?: return
        val name = found.type?.name() ?: return
        // This applies the same empty / "null" name rule as loadRegion, so no mark is created that
        // would be dropped on reload.
        if (name.isEmpty() || name == "null") return
        val loc = markTile(client, sceneX, sceneY, found)
        val region = regionOf(loc[0], loc[1])
        val list = points.getOrPut(region) { ArrayList() }
        // Region-local offset, 0..63. For example, 3222 and 63 = 22.
        val rx = loc[0] and 0x3F
        val ry = loc[1] and 0x3F
        // An existing mark on the same tile and plane counts as this one if it has no id, the same base id, or the same name.
        val existing = list.firstOrNull { (it.id == -1 || it.id == found.baseId || it.name == name) && it.regionX == rx && it.regionY == ry && it.z == level }
        if (existing != null) {
            list.remove(existing)
        } else {
            // New marks start in the current draw colours so what you see is what you get; adjust per-spot afterwards if wanted.
            val point = ObjectPoint(found.baseId, name, region, rx, ry, level)
            point.borderColour = markerColour
            point.fillColour = fillColour
            list += point
        }
        // Saving here also removes the entry that getOrPut created, if the list ended up empty.
        save(region)
    }

    /** Apply a change to the mark under this click (live, no toggle) - how the per-object submenus edit it. */
    private fun update(sceneX: Int, sceneY: Int, id: Int, change: (ObjectPoint) -> Unit) {
        val context = context ?: return
        val client = context.client() ?: return
        val level = client.localPlayer()?.level() ?: return
        val found = findLoc(client, sceneX, sceneY, level, id) ?: return
        val loc = markTile(client, sceneX, sceneY, found)
        val p = pointAt(loc[0], loc[1], level, found.baseId) ?: return
        change(p)
        save(p.regionId)
    }

    /** Open the colour picker and apply the chosen colour to this object's border or its interior fill. */
    private fun pick(sceneX: Int, sceneY: Int, id: Int, border: Boolean) {
        val context = context ?: return
        val client = context.client()
        val level = client.localPlayer()?.level() ?: return
        val found = findLoc(client, sceneX, sceneY, level, id) ?: return
        val loc = markTile(client, sceneX, sceneY, found)
        val p = pointAt(loc[0], loc[1], level, found.baseId) ?: return
        // The picker opens on what is drawn now: the live marker colour, or the default hull wash.
        val initial = if (border) (p.borderColour ?: markerColour) else (p.fillColour ?: DEFAULT_HULL_FILL)
        context.pickColour(initial, true) { argb ->
            if (border) update(sceneX, sceneY, id) { it.borderColour = argb } else update(sceneX, sceneY, id) { it.fillColour = argb }
        }
    }

    /** Draw every marked object on the player's plane that lies inside the loaded scene. */
    private fun draw(g: Graphics, view: Viewport) {
        // Reset before any early return, so an off or logged-out frame reports 0.
        drawnLastFrame = 0
        val context = context ?: return
        val client = context.client() ?: return
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val player = client.localPlayer() ?: return
        val baseX = client.sceneBaseX()
        val baseY = client.sceneBaseY()
        val size = client.sceneSize()
        for (list in points.values) {
            for (p in list) {
                // Only marks whose tile is inside the loaded scene, on the player's plane.
                val sx = p.worldX() - baseX; val sy = p.worldY() - baseY
                // A mark outside the loaded scene, or on another plane, is skipped but kept.
                if (p.z != player.level() || sx !in 0 until size || sy !in 0 until size) continue
                drawPoint(g, view, client, p, sx, sy)
            }
        }
    }

    /** One mark: drawn only if its base loc is on the tile and the currently resolved object still has the marked name. */
    private fun drawPoint(g: Graphics, view: Viewport, client: ClientApi, p: ObjectPoint, sx: Int, sy: Int) {
        var present = false; var rot = 0
        // Every loc with this id on the tile is visited; the rotation comes from the last match.
        client.locsAt(sx, sy, p.z) { baseId, _, r, _ -> if (baseId == p.id) { present = true; rot = r } }
        if (!present) return
        // Confirm the currently resolved object is still the one marked; otherwise a swapped-out state isn't highlighted.
        val resolved = client.locType(client.resolveLoc(p.id))
        val name = resolved?.name()
        // A mark whose object has changed to a differently named state is not drawn.
        if (name.isNullOrEmpty() || name == "null" || name != p.name) return
        // Per-spot filters take priority over the global modes (see flags()).
        val flags = flags(p)
        val stroke = p.borderColour ?: markerColour
        var drew = false
        // Hull: the loc's hull polygon, filled and stroked in the spot's border colour at the global width.
        if (flags and HF_HULL != 0) {
            val n = client.locHull(sx, sy, p.z, p.id, xs, ys)
            // Fewer than three points cannot form a polygon, so nothing is drawn.
            if (n >= 3) { shape(g, view, n, stroke, p.fillColour ?: DEFAULT_HULL_FILL, borderWidth); drew = true }
        }
        // Outline: drawn by the client; borderWidth = the whole band, outlineFeather = how much of it fades.
        if (flags and HF_OUTLINE != 0) {
            // The call comes before || drew so the outline is drawn even when an earlier mode
            // already drew.
            drew = client.locOutline(sx, sy, p.z, p.id, borderWidth, outlineFeather, stroke) || drew
        }
        // Clickbox: the loc's click polygon, filled and stroked like the hull.
        if (flags and HF_CLICKBOX != 0) {
            val n = client.locClickbox(sx, sy, p.z, p.id, xs, ys)
            if (n >= 3) { shape(g, view, n, stroke, p.fillColour ?: fillTwelfth(stroke), borderWidth); drew = true }
        }
        // Tile: the loc's footprint, rotated by odd rotations, with its corners projected to screen.
        if (flags and HF_TILE != 0 && tilePolygon(client, p, sx, sy, rot)) { shape(g, view, 4, stroke, p.fillColour ?: fillTwelfth(stroke), minOf(borderWidth, 2)); drew = true }
        if (drew) drawnLastFrame++
    }

    /**
     * A twelfth of [argb]'s alpha, preserving its colour.
     * Used as the clickbox/tile interior when no fill was picked, so a marker fills with a hint of its border colour.
     */
    private fun fillTwelfth(argb: Int): Int = (((argb ushr 24) / 12) shl 24) or (argb and 0x00FFFFFF)

    /**
     * Project the four corners of the object's footprint to screen. Returns false if any corner can't be projected.
     */
    private fun tilePolygon(client: ClientApi, p: ObjectPoint, sx: Int, sy: Int, rot: Int): Boolean {
        val def = client.locType(p.id)
        var fx = def?.sizeX() ?: 1; var fy = def?.sizeY() ?: 1
        if (rot and 1 == 1) { val t = fx; fx = fy; fy = t }
        // Tiles are 512 scene units wide. The corner steps back half the footprint from the marked
        // tile, undoing the centring that markTile applied.
        val cx = (sx - fx / 2) * 512; val cz = (sy - fy / 2) * 512
        val px = intArrayOf(cx, cx + fx * 512, cx + fx * 512, cx)
        val pz = intArrayOf(cz, cz, cz + fy * 512, cz + fy * 512)
        for (i in 0 until 4) {
            // All four corners must project; otherwise no tile is drawn this frame.
            if (!client.projectPoint(px[i], pz[i], p.z, 0, point)) return false
            xs[i] = point[0]; ys[i] = point[1]
        }
        return true
    }

    /** Offset a poly's screen x/y by the viewport and draw it filled, then outlined on top. */
    private fun shape(g: Graphics, view: Viewport, n: Int, border: Int, fill: Int, width: Int) {
        // Shifts xs/ys in place, so each filled polygon must be passed through here exactly once.
        for (i in 0 until n) { xs[i] += view.x; ys[i] += view.y }
        g.fillPolygon(xs, ys, n, fill)
        // Index (i + 1) % n joins the last vertex back to the first, closing the outline.
        for (i in 0 until n) g.thickLine(xs[i], ys[i], xs[(i + 1) % n], ys[(i + 1) % n], width, border)
    }

    private val overlay = Overlay { g, view -> draw(g, view) }

    // Event listeners and commands:

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.let { it.config()?.let(::readSettings) }   // re-read settings + marks
    }
    private val menuListener = EventListener<MenuEntryAdded> { event -> context?.client()?.let { menuEntryAdded(it, event) } }
    private val command = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        enabled = !enabled
        // The toggle is saved, so it survives a restart, as with the settings toggle.
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        ctx.client().consolePrint(if (enabled) "Object markers on." else "Object markers off.")
    }
}
