package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Coloured marks on tagged items in the backpack and worn equipment: an outline, an underline
 * beneath the slot, and a translucent fill. Items are tagged from an "Inventory tag" submenu
 * while key 81 is held.
 *
 * Each style has its own switch (see Settings, Inventory Tags):
 * - Outline (on by default): [ClientApi.itemOutline].
 * - Underline (off by default): a line in the tag colour below the slot's bottom edge.
 * - Fill (off by default): [ClientApi.itemFill], with its own opacity setting.
 *
 * Tags are keyed by item id, not slot: moving an item carries its tag with it. Colours are
 * stored in the plugin config as `tag_<id>`, and read back with `enabled`, `showTagOutline`,
 * `tagUnderline`, `tagFill` and `fillOpacity` at startup and whenever a setting changes.
 *
 * The inventorytags command toggles the outline.
 */
object InventoryTags : Plugin {
    /**
     * Access level 40 and the id "invintorytags" are fixed by the descriptor; the id is also what
     * settingListener matches SettingChanged events against.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "inventorytags",
        name = "Inventory Tags",
        version = "1",
        apiVersion = 40,
        description = "Marks the items you tag with a colour, by outline, underline or fill.",
        author = "Pixel",
    )

    /**
     * Null before start and after stop, so every listener and command reads it with ?. and does
     * nothing once stopped.
     */
    private var context: PluginContext? = null
    /**
     * Config keys are TAG_PREFIX plus the decimal item id, e.g. "tag_4151"; readSettings ignores
     * keys whose rest is not an integer.
     */
    const val TAG_PREFIX = "tag_"
    /**
     * Interface group ids, compared with the high 16 bits of a menu entry's widget id.
     */
    const val BACKPACK_INTERFACE = 149
    const val EQUIPMENT_INTERFACE = 387
    /**
     * Item container ids used to resolve an item by slot when the menu entry has no item id.
     */
    const val BACKPACK = 93
    const val WORN = 94
    /**
     * Caps offered colours, and sizes colourActions, so every offered index has a registered
     * action.
     */
    const val MAX_OFFERED = 5

    @JvmField var enabled = false

    /** Whether tagged items get an outline. On by default, the other styles are opt-in. */
    @JvmField var showTagOutline = true

    /** Whether tagged items get an underline in their colour. */
    @JvmField var tagUnderline = false
    /** Whether tagged items get a translucent fill in their colour. */
    @JvmField var tagFill = false

    /** The fill's opacity, 0 to 255. */
    @JvmField var fillOpacity = 50

    /** Tagged item ids -> colour. */
    @JvmField val tags = HashMap<Int, Int>()

    /** Items marked last frame. */
    @JvmField var drawnLastFrame = 0

    // Menu action indices (from registerMenuAction). -1 means "not registered".
    private var pickAction = -1
    /**
     * Registered once in start; menuEntryAdded adds no submenu while pickAction is still -1.
     */
    private var resetAction = -1
    /**
     * One action per offer position, not per colour: offeredColour(k) looks up the colour in
     * offered when the entry is chosen.
     */
    private val colourActions = IntArray(MAX_OFFERED) { -1 }

    /** Colours the open menu is offering, index-matched to [colourActions]. */
    private var offered = IntArray(0)

    /** Item id the open menu is about. */
    private var menuItem = -1

    /**
     * Settings are declared before readSettings so the config holds entries for them, and actions
     * are registered before listeners subscribe so a menu event never sees unregistered indices.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Inventory Tags", def = false)
        settings.toggle("showTagOutline", "Outline", def = true)
        settings.toggle("tagUnderline", "Underline", def = false)
        settings.toggle("tagFill", "Fill", def = false)
        settings.number("fillOpacity", "Fill opacity", 50, 0, 255, 1)
        readSettings(context.config())

        // The handlers ignore their arguments and act on menuItem and offered, which the latest
        // menuEntryAdded call set.
        pickAction = context.registerMenuAction { _, _, _, _ -> pick() }
        resetAction = context.registerMenuAction { _, _, _, _ -> setTag(menuItem, null) }
        for (k in colourActions.indices) {
            // k is captured per iteration, so each action keeps its own index.
            colourActions[k] = context.registerMenuAction { _, _, _, _ -> offeredColour(k) }
        }

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.registerCommand("inventorytags", toggle)
    }

    override fun stop() {
        // Tags are cleared from memory only; they stay in the config and readSettings restores
        // them on the next start.
        context = null
        tags.clear()
    }

    private val frameListener = EventListener<FrameDraw> { e ->
        if (enabled) context?.client()?.let { draw(e.graphics, it) }
    }

    private val menuListener = EventListener<MenuEntryAdded> { e ->
        if (enabled) context?.client()?.let { menuEntryAdded(it, e) }
    }

    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    private val toggle = CommandHandler { _, _ ->
        // Flips only the outline style.
        showTagOutline = !showTagOutline
        // Saved at once so the choice survives a restart; the other styles are saved only through
        // the settings panel.
        context?.config()?.setBoolean("showTagOutline", showTagOutline)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (showTagOutline) "Tag outlines on." else "Tag outlines off.",
        )
    }

    /** Restore tags and styles from the config file. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // Defaults here match the property initialisers and the settings declared in start.
        enabled = config.getBoolean("enabled", false)
        showTagOutline = config.getBoolean("showTagOutline", true)
        tagUnderline = config.getBoolean("tagUnderline", false)
        tagFill = config.getBoolean("tagFill", false)
        // Clamped because the value becomes the fill's alpha byte; anything above 255 would spill
        // past the alpha bits.
        fillOpacity = config.getInt("fillOpacity", 50).coerceIn(0, 255)
        // Rebuilt from scratch, so a tag removed from the config also disappears here.
        tags.clear()
        for (key in config.keys()) {
            val id = if (key.startsWith(TAG_PREFIX)) key.substring(TAG_PREFIX.length).toIntOrNull() else null
            if (id != null) tags[id] = config.getColour(key, 0)
        }
    }

    /** Tag an item, or clear its tag. */
    @JvmStatic
    fun setTag(itemId: Int, argb: Int?) {
        // A negative id means no item; it is neither stored nor written to the config.
        if (itemId < 0) return
        if (argb == null) tags.remove(itemId) else tags[itemId] = argb
        context?.config()?.let {
            // Null removes the key rather than storing a colour, so readSettings will not bring
            // the tag back.
            if (argb == null) it.remove("$TAG_PREFIX$itemId") else it.setColour("$TAG_PREFIX$itemId", argb)
            it.save()
        }
    }

    /**
     * The colours the chooser offers, leaving out [own]: the colours already in use, then the
     * defaults, distinct and at most five.
     */
    @JvmStatic
    fun offeredColours(own: Int?): IntArray {
        // Example: tags holding red and blue, own = red: blue first, then green, yellow and
        // magenta from the defaults, five in all.
        val out = ArrayList<Int>()
        // Colours already in use come first.
        for (c in tags.values) {
            // own is left out because the item already has that colour; duplicates are skipped
            // since many items can share one colour.
            if ((own == null || c != own) && c !in out && out.size < MAX_OFFERED) out += c
        }
        for (c in DEFAULT_COLOURS) if ((own == null || c != own) && c !in out && out.size < MAX_OFFERED) out += c
        return out.toIntArray()
    }

    /** Full alpha, and where alpha sits in an ARGB colour. */
    private const val OPAQUE = 0xFF
    /**
     * Alpha is the top byte of a 32-bit ARGB int.
     */
    private const val ALPHA_SHIFT = 24
    private const val RGB = 0xFFFFFF

    @JvmField
    val DEFAULT_COLOURS = intArrayOf(
        0xFFFF0000.toInt(), // red
        0xFF00FF00.toInt(), // green
        0xFF0000FF.toInt(), // blue
        0xFFFFFF00.toInt(), // yellow
        0xFFFF00FF.toInt(), // magenta
    )

    /**
     * While key 81 is held, adds an "Inventory tag" submenu to backpack and worn items: one
     * entry per offered colour, then Pick, then Reset if the item is already tagged.
     */
    @JvmStatic
    fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        // Key 81 must be held, so the submenu appears only on purpose; pickAction < 0 means start
        // has not run.
        if (event.target != MenuTarget.WIDGET || !client.isKeyHeld(81) || pickAction < 0) return
        // The interface group sits in the top 16 bits, e.g. (149 shl 16) or child gives 149.
        val group = event.widgetId ushr 16
        if (group != BACKPACK_INTERFACE && group != EQUIPMENT_INTERFACE) return
        val itemId = itemAt(client, group, event) ?: return
        val submenu = client.addSubmenu("Inventory tag")
        // A negative index means the submenu could not be added.
        if (submenu < 0) return
        // Stored only once a submenu exists, so a menu that failed to open leaves the previous
        // item alone.
        menuItem = itemId
        val own = tags[itemId]
        offered = offeredColours(own)
        for (k in offered.indices) {
            client.addSubmenuEntry(submenu, GroundItems.colourTag(offered[k]) + "Color", colourActions[k])
        }
        client.addSubmenuEntry(submenu, "Pick", pickAction)
        if (own != null) client.addSubmenuEntry(submenu, "Reset", resetAction)
    }

    /** The item under a widget action: by id when its interface carries one, else by slot. */
    private fun itemAt(client: ClientApi, group: Int, event: MenuEntryAdded): Int? {
        // A negative id means the entry carries none, so the slot is used.
        if (event.itemId >= 0) return event.itemId
        val container = client.itemContainer(if (group == BACKPACK_INTERFACE) BACKPACK else WORN) ?: return null
        // An out-of-range slot gives null rather than an indexing error.
        if (event.slot < 0 || event.slot >= container.size()) return null
        return container.itemId(event.slot).takeIf { it >= 0 }
    }

    private fun pick() {
        val ctx = context ?: return
        val itemId = menuItem
        // itemId is copied first because the picker calls back later, by which time menuItem may
        // name another item.
        ctx.pickColour(tags[itemId] ?: DEFAULT_COLOURS[0], alpha = false) { setTag(itemId, it) }
    }

    private fun offeredColour(k: Int) {
        // Guards against an index left over from a longer earlier offer.
        if (k < offered.size) setTag(menuItem, offered[k])
    }

    private fun draw(g: Graphics, client: ClientApi) {
        // Reset before the early return so it reads 0 when nothing is tagged or not logged in.
        drawnLastFrame = 0
        if (tags.isEmpty() || client.gameState() != GameState.LOGGED_IN) return
        ItemGrids.forEach(client) { id, qty, x, y, w, h ->
            val colour = tags[id] ?: return@forEach
            // Alpha is forced to full since the picker is opened without alpha and stored colours
            // may lack it.
            val argb = colour or (OPAQUE shl ALPHA_SHIFT)
            if (mark(g, client, id, qty, x, y, w, h, argb)) drawnLastFrame++
        }
    }

    /** Pixels between the slot's bottom edge and the underline. */
    private const val UNDERLINE_GAP = 2

    /** Draw whichever styles are switched on, in one colour. Returns whether anything was drawn. */
    private fun mark(
        g: Graphics,
        client: ClientApi,
        itemId: Int,
        qty: Int,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        argb: Int,
    ): Boolean {
        // Fill goes first so the outline is drawn over it.
        var any = false
        if (tagFill) {
            // Swaps the tag's alpha for fillOpacity, e.g. 0xFFFF0000 at opacity 50 becomes
            // 0x32FF0000.
            val fill = client.itemFill(itemId, qty, (fillOpacity shl ALPHA_SHIFT) or (argb and RGB))
            if (fill != null && g.image(fill, x, y)) any = true
        }
        if (showTagOutline) {
            val outline = client.itemOutline(itemId, qty, argb)
            if (outline != null && g.image(outline, x, y)) any = true
        }
        if (tagUnderline) {
            // Drawn UNDERLINE_GAP pixels below the slot so it does not overlap the item sprite.
            g.line(x, y + h + UNDERLINE_GAP, x + w, y + h + UNDERLINE_GAP, argb)
            any = true
        }
        return any
    }
}
