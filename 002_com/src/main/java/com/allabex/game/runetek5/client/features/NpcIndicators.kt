/*
 * Highlights chosen npcs in the game view, on the minimap and in the right-click menu, and learns
 * how long each remembered spawn takes to come back. An npc counts as highlighted when its index
 * was tagged from the menu or its name matches an entry of the names list, where '*' is a
 * wildcard; the list is kept as comma-separated text in the plugin config and changes through
 * settings, console commands or the Tag-All menu actions. start must run first: it stores the
 * context that nearly every listener, command and draw pass checks before acting, then registers
 * settings, menu actions, event listeners, the overlay and commands. Spawn and despawn events feed
 * memories and alive, which record where each highlighted npc stood, the cycle it died on and the
 * shortest respawn gap seen, and drawRespawns reads them to draw timers.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object NpcIndicators : Plugin {

    /**
     * The first argument is the id that settingListener compares against SettingChanged events, so
     * changing it would stop this plugin from reacting to its own setting updates.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
            "npcindicators",
            "NPC Indicators",
            "2",
            40,
            "Highlights the npcs you tag (Shift right-click: Tag or Tag-All) with an outline or tile, shows their names, " +
                    "colours their menu entries and times their respawn (::tag <name>, ::untag <name>).",
            "Brindlewick")

    /**
     * Parallel to COLOUR_VALUES: colourNamed maps the name at index i to the value at index i, and
     * these names are the choices offered by the colour settings.
     */
    @JvmField val COLOUR_NAMES = arrayOf("Cyan", "Yellow", "Red", "Green", "Blue", "Magenta", "Orange", "White", "Purple", "Pink")
    /**
     * draw replaces the top byte of the chosen value with fillOpacity for fills, and hex6 keeps
     * only the low 24 bits for menu tags.
     */
    private val COLOUR_VALUES = intArrayOf(
            0xFF00FFFF.toInt(), 0xFFFFFF00.toInt(), 0xFFFF0000.toInt(), 0xFF00FF00.toInt(), 0xFF0000FF.toInt(),
            0xFFFF00FF.toInt(), 0xFFFF8000.toInt(), 0xFFFFFFFF.toInt(), 0xFF8000FF.toInt(), 0xFFFF80C0.toInt())

    /**
     * Position in this array equals the matching MENU_ constant, since readSettings turns the
     * stored choice into menuStyle with indexOf.
     */
    @JvmField val MENU_STYLES = arrayOf("None", "Level", "Name", "Both")
    const val MENU_NONE = 0
    const val MENU_LEVEL = 1
    const val MENU_NAME = 2
    const val MENU_BOTH = 3

    private const val DEFAULT_FILL_OPACITY = 20
    private const val DEFAULT_BORDER_WIDTH = 2
    /**
     * Used both as the setting's maximum and as the clamp in readSettings.
     */
    private const val MAX_BORDER_WIDTH = 5
    /**
     * Length limit passed to the names text setting.
     */
    private const val MAX_NAMES = 300

    /**
     * A despawn counts as a death when the local player is within this many tiles of the
     * remembered spot on each axis, or when the npc is dying.
     */
    private const val DEATH_RANGE = 15
    /**
     * Together with CYCLES_PER_TICK this caps a learned respawn and any shown timer at 500 * 30 =
     * 15000 client cycles.
     */
    private const val MAX_RESPAWN_TICKS = 500
    private const val CYCLES_PER_TICK = 30

    private const val SHADOW = 0xFF000000.toInt()
    private const val DIM_LABEL = 0xFFB0B0B0.toInt()
    private val NPC_CLICK_TYPES = intArrayOf(9, 10, 11, 12, 13, 1003, 8)
    /**
     * Offset added to a click type that isNpcEntry also accepts.
     */
    private const val LEVEL_PENALTY = 2000

    /**
     * A spawn is matched to a dead memory within this many tiles on each axis, so an npc
     * reappearing up to 3 tiles from its remembered spot still counts as the same spawn.
     */
    private const val RESPAWN_RANGE = 3

    /**
     * Read by the listeners and draw passes; the toggle command flips and saves it.
     */
    @JvmField var enabled = true
    private var highlightHull = true
    private var highlightTile = false
    private var highlightTrueTile = false
    private var highlightSouthWestTile = false
    private var highlightSouthWestTrueTile = false
    /**
     * Held as an ARGB int from COLOUR_VALUES and used for outlines, names, menu tags and known
     * respawn labels.
     */
    private var colour = COLOUR_VALUES[0]
    /**
     * Kept in 0 to 255; becomes the alpha byte of the fill colour in draw.
     */
    private var fillOpacity = DEFAULT_FILL_OPACITY
    private var borderWidth = DEFAULT_BORDER_WIDTH
    private var drawNames = false
    private var drawMinimapNames = false
    private var menuStyle = MENU_NONE
    private var ignoreDead = true
    /**
     * 0 means dying npcs' menu entries are not recoloured; otherwise it holds a value from
     * COLOUR_VALUES.
     */
    private var deadMenuColour = 0
    @JvmField var showRespawnTimer = false
    /**
     * Name patterns, matched case-insensitively with '*' as a wildcard; setNames can load
     * duplicates.
     */
    @JvmField val names = arrayListOf<String>()
    /**
     * Npc indexes tagged one by one; cleared on every game state change and on stop.
     */
    @JvmField val taggedIndexes = HashSet<Int>()

    /**
     * Every spawn spot seen for a highlighted npc, kept across despawns and game state changes so
     * learned respawn times survive; only stop empties it.
     */
    private val memories = ArrayList<Memory>()
    /**
     * Npc index to its Memory for npcs currently on scene; remember skips any index already
     * present, so each live npc is bound once.
     */
    private val alive = HashMap<Int, Memory>()

    /**
     * Number of npcs highlighted by the latest overlay pass; zeroed at the start of every draw,
     * even when drawing is then skipped.
     */
    @JvmField var drawnLastFrame = 0

    private var context: PluginContext? = null

    /**
     * Scratch buffers reused on every call so nothing is allocated per frame; each call overwrites
     * them, so their contents hold only until the next fill.
     */
    private val xs = IntArray(16)
    private val ys = IntArray(16)
    private val tileXs = IntArray(4)
    private val tileYs = IntArray(4)
    private val point = IntArray(2)
    private val area = IntArray(4)

    /**
     * Ids returned by registerMenuAction in start, -1 until then; menuListener passes them to
     * addMenuEntry.
     */
    private var tagAction = -1
    private var untagAction = -1
    private var tagAllAction = -1
    private var untagAllAction = -1

    private val overlay = Overlay { g, view -> draw(g, view) }

    private val minimapListener = EventListener<MinimapDraw> { e -> drawMinimapNames(e.graphics) }

    /**
     * Reloads every setting when any setting of this plugin changes, which also re-parses names
     * and rescans the scene.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id)
            context?.config()?.let { readSettings(it) }
    }

    /**
     * Adds entries only while shift is held on an npc menu. Tag-All or Untag-All is offered only
     * when no '*' entry matches the name; removeName drops exact entries only, so it could not
     * undo a wildcard match. Tag or Untag for the single index is always added.
     */
    private val menuListener = EventListener<MenuEntryAdded> { e ->
        val c = context ?: return@EventListener
        val client = c.client() ?: return@EventListener
        // 81 is the shift key
        if (!enabled || e.target != MenuTarget.NPC || !client.isKeyHeld(81)) return@EventListener
        val npc = client.npcByIndex(e.id) ?: return@EventListener
        val name = npc.name() ?: return@EventListener
        if (!matchedByWildcard(name))
            client.addMenuEntry(if (listed(name)) "Untag-All" else "Tag-All",
                    if (listed(name)) untagAllAction else tagAllAction)
        client.addMenuEntry(if (npc.index() in taggedIndexes) "Untag" else "Tag",
                if (npc.index() in taggedIndexes) untagAction else tagAction)
    }

    /**
     * Runs once the menu is complete and recolours each npc entry; returns early when neither a
     * menu style nor a dead colour is set, so no entry is touched.
     */
    private val menuBuiltListener = EventListener<MenuBuilt> { _ ->
        val c = context ?: return@EventListener
        val client = c.client() ?: return@EventListener
        if (!enabled || (menuStyle == MENU_NONE && deadMenuColour == 0)) return@EventListener
        for (i in 0 until client.menuEntryCount()) recolourEntry(client, i)
    }

    private val spawnListener = EventListener<Npc> { npc -> spawned(npc) }
    private val despawnListener = EventListener<Npc> { npc -> despawned(npc) }
    /**
     * Any game state change forgets per-index tags and live bindings and cancels pending death
     * timers, but keeps each memory's position and learned respawnCycles.
     */
    private val stateListener = EventListener<GameStateChanged> { _ ->
        taggedIndexes.clear(); alive.clear(); memories.forEach { it.diedOnCycle = -1 }
    }

    private val tagCommand = CommandHandler { _, args -> command(args, true) }
    private val untagCommand = CommandHandler { _, args -> command(args, false) }

    /**
     * Flips enabled and writes it to config straight away.
     */
    private val toggle = CommandHandler { _, _ ->
        val c = context ?: return@CommandHandler
        enabled = !enabled
        c.config().setBoolean("enabled", enabled)
        c.config().save()
        c.client().consolePrint(if (enabled) "NPC indicators on." else "NPC indicators off.")
    }

    /**
     * One remembered spawn: the world tile and level it was last placed at, the npc index last
     * bound to it, the shortest respawn gap seen in client cycles (-1 while unknown) and the cycle
     * of its pending death (-1 when none is pending).
     */
    class Memory(
            @JvmField val name: String,
            @JvmField var worldX: Int,
            @JvmField var worldY: Int,
            @JvmField var level: Int,
            @JvmField var index: Int) {
        @JvmField var respawnCycles = -1
        @JvmField var diedOnCycle = -1
    }

    /**
     * Dying takes precedence: a dying npc's entry gets its whole target in deadMenuColour even if
     * it is highlighted; otherwise a highlighted npc gets menuStyle in colour. Entries that are
     * not npc click types, or whose uid resolves to no npc, stay as they are.
     */
    private fun recolourEntry(client: ClientApi, i: Int) {
        val entry = client.menuEntry(i) ?: return
        if (!isNpcEntry(entry.clickType())) return
        // The entry's uid is used as the npc index.
        val npc = client.npcByIndex(entry.entityUid().toInt()) ?: return
        val target = entry.target() ?: return
        when {
            deadMenuColour != 0 && npc.isDying() ->
                client.retargetMenuEntry(i, recolourTarget(target, MENU_BOTH, deadMenuColour))
            menuStyle != MENU_NONE && highlighted(npc) ->
                client.retargetMenuEntry(i, recolourTarget(target, menuStyle, colour))
        }
    }

    /**
     * The context must be stored before readSettings, because rememberAll inside it reaches the
     * client through the context.
     */
    override fun start(context: PluginContext) {
        this.context = context
        readSettings(context.config())
        // Keys here match the ones readSettings reads, and the defaults match its fallbacks.
        context.settings().toggle("enabled", "NPC indicators", true)
        context.settings().toggle("highlightHull", "Highlight hull", true)
        context.settings().toggle("highlightTile", "Highlight tile", false)
        context.settings().toggle("highlightTrueTile", "Highlight true tile", false)
        context.settings().toggle("highlightSouthWestTile", "Highlight south-west tile", false)
        context.settings().toggle("highlightSouthWestTrueTile", "Highlight south-west true tile", false)
        context.settings().choice("colour", "Highlight colour", COLOUR_NAMES[0], COLOUR_NAMES)
        context.settings().number("fillOpacity", "Fill opacity", DEFAULT_FILL_OPACITY, 0, 255, 5)
        context.settings().number("borderWidth", "Border width", DEFAULT_BORDER_WIDTH, 1, MAX_BORDER_WIDTH, 1)
        context.settings().text("names", "NPCs to highlight", "", MAX_NAMES)
        context.settings().toggle("drawNames", "Draw names above npcs", false)
        context.settings().toggle("drawMinimapNames", "Draw names on the minimap", false)
        context.settings().choice("menuStyle", "Highlight menu style", MENU_STYLES[0], MENU_STYLES)
        context.settings().toggle("ignoreDead", "Ignore dead npcs", true)
        // None is not in COLOUR_NAMES, so colourNamed returns 0 for it and dead recolouring stays
        // off.
        context.settings().choice("deadMenuColour", "Dead npc menu colour", "None", arrayOf("None") + COLOUR_NAMES)
        context.settings().toggle("showRespawnTimer", "Show respawn timer", false)
        // Each action gets the npc index as its last argument; Tag-All and Untag-All first resolve
        // it to the npc's current name and do nothing if there is none.
        tagAction = context.registerMenuAction { _, _, _, index -> tag(index) }
        untagAction = context.registerMenuAction { _, _, _, index -> untag(index) }
        tagAllAction = context.registerMenuAction { _, _, _, index -> nameOf(index)?.let { addName(it) } }
        untagAllAction = context.registerMenuAction { _, _, _, index -> nameOf(index)?.let { removeName(it) } }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        context.events().subscribe(Events.MENU_BUILT, menuBuiltListener)
        context.events().subscribe(Events.NPC_SPAWNED, spawnListener)
        context.events().subscribe(Events.NPC_DESPAWNED, despawnListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.addOverlay(overlay)
        context.registerCommand("tag", tagCommand)
        context.registerCommand("untag", untagCommand)
        context.registerCommand("npcindicators", toggle)
    }

    /**
     * Dropping the context makes draws, commands and most listeners return early; all tracked npc
     * state, including learned respawn times, is discarded.
     */
    override fun stop() {
        context = null
        taggedIndexes.clear()
        alive.clear()
        memories.clear()
    }

    /**
     * Names are parsed before rememberAll so the scan uses the new list; matches found then are
     * bound to memories without moving them.
     */
    private fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        highlightHull = config.getBoolean("highlightHull", true)
        highlightTile = config.getBoolean("highlightTile", false)
        highlightTrueTile = config.getBoolean("highlightTrueTile", false)
        highlightSouthWestTile = config.getBoolean("highlightSouthWestTile", false)
        highlightSouthWestTrueTile = config.getBoolean("highlightSouthWestTrueTile", false)
        // An unknown colour name falls back to the first colour.
        colour = colourNamed(config.get("colour", COLOUR_NAMES[0]), COLOUR_VALUES[0])
        fillOpacity = config.getInt("fillOpacity", DEFAULT_FILL_OPACITY).coerceIn(0, 255)
        borderWidth = config.getInt("borderWidth", DEFAULT_BORDER_WIDTH).coerceIn(1, MAX_BORDER_WIDTH)
        setNames(config.get("names", ""))
        rememberAll()
        drawNames = config.getBoolean("drawNames", false)
        drawMinimapNames = config.getBoolean("drawMinimapNames", false)
        // indexOf gives -1 for an unknown stored style, which coerceAtLeast turns into MENU_NONE.
        menuStyle = MENU_STYLES.indexOf(config.get("menuStyle", MENU_STYLES[0])).coerceAtLeast(0)
        ignoreDead = config.getBoolean("ignoreDead", true)
        deadMenuColour = colourNamed(config.get("deadMenuColour", "None"), 0)
        showRespawnTimer = config.getBoolean("showRespawnTimer", false)
    }

    @JvmStatic
    fun colourNamed(name: String, none: Int): Int {
        for (i in COLOUR_NAMES.indices) if (COLOUR_NAMES[i].equals(name, ignoreCase = true)) return COLOUR_VALUES[i]
        return none
    }

    @JvmStatic
    fun setNames(csv: String) {
        names.clear()
        for (part in csv.split(',')) {
            val name = part.trim()
            if (name.isNotEmpty()) names.add(name)
        }
    }

    @JvmStatic
    fun namesCsv(): String = names.joinToString(", ")

    @JvmStatic
    fun listed(name: String): Boolean = names.any { it.equals(name, ignoreCase = true) }

    @JvmStatic
    fun matchedByWildcard(name: String): Boolean =
            names.any { it.indexOf('*') >= 0 && wildcardMatches(it, name) }

    @JvmStatic
    fun matches(name: String): Boolean = names.any { wildcardMatches(it, name) }

    @JvmStatic
    fun wildcardMatches(pattern: String, text: String): Boolean {
        var p = 0
        var t = 0
        var starP = -1
        var starT = 0
        while (t < text.length) {
            when {
                p < pattern.length && pattern[p] == '*' -> { starP = p; p++; starT = t }
                p < pattern.length && pattern[p].equals(text[t], ignoreCase = true) -> { p++; t++ }
                // No earlier star to fall back on, so the mismatch is final.
                starP < 0 -> return false
                else -> { p = starP + 1; starT++; t = starT }
            }
        }
        // Trailing stars match the empty rest of the text, so "man*" matches "man".
        while (p < pattern.length && pattern[p] == '*') p++
        return p == pattern.length
    }

    /**
     * Does nothing while no context is set, so list changes then stay in memory only.
     */
    private fun saveNames() {
        context?.config()?.let {
            it.set("names", namesCsv())
            it.save()
        }
    }

    /**
     * Duplicates are ignored case-insensitively; after saving, rememberAll binds visible npcs that
     * now match.
     */
    private fun addName(name: String) {
        if (!listed(name)) {
            names.add(name)
            saveNames()
            rememberAll()
        }
    }

    /**
     * Walks backwards so removeAt does not shift entries still to be visited, removing every case
     * variant of the name. A '*' entry that still matches keeps the npc highlighted.
     */
    private fun removeName(name: String) {
        var removed = false
        for (i in names.indices.reversed()) {
            if (names[i].equals(name, ignoreCase = true)) {
                names.removeAt(i)
                removed = true
            }
        }
        if (removed) saveNames()
    }

    /**
     * Arguments are joined with spaces so names of several words work; with no arguments the
     * current list is printed instead.
     */
    private fun command(args: Array<String>, add: Boolean) {
        val c = context ?: return
        val client = c.client() ?: return
        val name = args.joinToString(" ").trim()
        if (name.isEmpty()) {
            client.consolePrint("NPCs highlighted: ${if (names.isEmpty()) "none" else namesCsv()}")
            return
        }
        if (add) addName(name) else removeName(name)
        client.consolePrint((if (add) "Tagged " else "Untagged ") + name +
                "; the list is now ${if (names.isEmpty()) "empty" else namesCsv()}.")
    }

    /**
     * Null when there is no context, client, npc at that index or name.
     */
    private fun nameOf(index: Int): String? = context?.client()?.npcByIndex(index)?.name()

    @JvmStatic
    fun tag(index: Int) {
        val client = context?.client() ?: return
        val npc = client.npcByIndex(index) ?: return
        taggedIndexes.add(index)
        remember(npc, established = false)
    }

    @JvmStatic
    fun untag(index: Int) {
        taggedIndexes.remove(index)
        val npc = context?.client()?.npcByIndex(index)
        if (npc == null || !highlighted(npc)) alive.remove(index)
    }

    @JvmStatic
    fun highlighted(npc: Npc): Boolean {
        if (npc.index() in taggedIndexes) return true
        val name = npc.name() ?: return false
        return matches(name)
    }

    /**
     * Searches memories with the same name and level. A pending death with the same index wins at
     * once. Otherwise a pending death within RESPAWN_RANGE on both axes but off the exact tile
     * beats a memory on the exact tile, whatever its state; among several candidates the last in
     * the list is taken. Null means a new memory is needed.
     */
    private fun memoryFor(name: String, index: Int, worldX: Int, worldY: Int, level: Int): Memory? {
        var near: Memory? = null
        var here: Memory? = null
        for (memory in memories) {
            if (memory.name != name || memory.level != level) continue
            if (memory.diedOnCycle >= 0 && memory.index == index) return memory
            val dx = kotlin.math.abs(memory.worldX - worldX)
            val dy = kotlin.math.abs(memory.worldY - worldY)
            if (dx == 0 && dy == 0) here = memory
            else if (memory.diedOnCycle >= 0 && dx <= RESPAWN_RANGE && dy <= RESPAWN_RANGE) near = memory
        }
        return near ?: here
    }

    /**
     * World tile is sceneBaseX/Y plus the server tile. If the memory had a pending death, the gap
     * since it becomes the respawn time when it lies in 1..15000 cycles and beats the best so far:
     * death at cycle 1000 and reappearance at 1900 records 900 unless a smaller gap is known.
     */
    private fun remember(npc: Npc, established: Boolean) {
        val c = context ?: return
        val client = c.client() ?: return
        // An npc already bound keeps its memory, so rescans do not rebind it.
        if (npc.index() in alive) return
        val name = npc.name() ?: return
        val worldX = client.sceneBaseX() + npc.serverTileX()
        val worldY = client.sceneBaseY() + npc.serverTileY()
        val memory = memoryFor(name, npc.index(), worldX, worldY, npc.level())
            ?: Memory(name, worldX, worldY, npc.level(), npc.index()).also { memories.add(it) }
        memory.index = npc.index()
        // Only real spawns move the memory to where the npc appeared; tags and rescans leave a
        // stored position alone.
        if (established) {
            memory.worldX = worldX
            memory.worldY = worldY
        }
        alive[npc.index()] = memory
        if (memory.diedOnCycle >= 0) {
            val respawn = client.clientCycle() - memory.diedOnCycle
            if (respawn in 1..(MAX_RESPAWN_TICKS * CYCLES_PER_TICK) &&
                (memory.respawnCycles < 0 || respawn < memory.respawnCycles))
                memory.respawnCycles = respawn
            // The death is resolved whether or not the gap was accepted.
            memory.diedOnCycle = -1
        }
    }

    /**
     * Scans every npc slot and binds each highlighted one; runs after the names list or settings
     * change.
     */
    private fun rememberAll() {
        val client = context?.client() ?: return
        for (i in 0 until client.npcCount()) {
            val npc = client.npc(i) ?: continue
            if (highlighted(npc)) remember(npc, established = false)
        }
    }

    private fun spawned(npc: Npc) {
        // Spawns are ignored while disabled, so no memory is bound for them.
        if (enabled && highlighted(npc)) remember(npc, established = true)
    }

    /**
     * Only bound npcs are handled. A despawn counts as a death when the npc is dying or the local
     * player stands within DEATH_RANGE of the memory's tile on both axes; other despawns just
     * unbind and leave no pending timer.
     */
    private fun despawned(npc: Npc) {
        val c = context ?: return
        val client = c.client() ?: return
        val memory = alive.remove(npc.index()) ?: return
        val me = client.localPlayer()
        val near = me != null &&
                kotlin.math.abs(client.sceneBaseX() + me.serverTileX() - memory.worldX) <= DEATH_RANGE &&
                kotlin.math.abs(client.sceneBaseY() + me.serverTileY() - memory.worldY) <= DEATH_RANGE
        if (near || npc.isDying()) memory.diedOnCycle = client.clientCycle()
    }

    /**
     * A click type matches either as listed or shifted by LEVEL_PENALTY. For example, both 9 and
     * 2009 count as npc entries.
     */
    @JvmStatic
    fun isNpcEntry(clickType: Int): Boolean {
        for (type in NPC_CLICK_TYPES)
            if (clickType == type || clickType == type + LEVEL_PENALTY) return true
        return false
    }

    @JvmStatic
    fun recolourTarget(target: String, style: Int, argb: Int): String {
        val hex = hex6(argb)
        val out = StringBuilder()
        var run = 0
        var i = 0
        if (!target.startsWith("<col=")) {
            when (style) {
                MENU_BOTH -> out.append("<col=").append(hex).append('>')
                MENU_NAME -> out.append("<col=").append(hex).append('>')
            }
            run = 1
        }
        while (i < target.length) {
            val tag = target.indexOf("<col=", i)
            val end = if (tag < 0) -1 else target.indexOf('>', tag)
            // With no further tag or no closing '>', the rest is copied unchanged.
            if (end < 0) { out.append(target, i, target.length); break }
            out.append(target, i, tag)
            run++
            val value = when {
                style == MENU_BOTH -> hex
                style == MENU_NAME && run == 1 -> hex
                style == MENU_LEVEL && run > 1 -> hex
                else -> target.substring(tag + 5, end)
            }
            out.append("<col=").append(value).append('>')
            i = end + 1
        }
        return out.toString()
    }

    /**
     * Formats the low 24 bits as six lowercase hex digits, dropping alpha: 0xFFFF8000 gives
     * ff8000.
     */
    private fun hex6(argb: Int): String {
        val digits = "0123456789abcdef"
        val out = StringBuilder()
        var shift = 20
        while (shift >= 0) {
            out.append(digits[(argb ushr shift) and 0xF])
            shift -= 4
        }
        return out.toString()
    }

    /**
     * Counters are zeroed before the early returns so they read 0 while nothing is drawn.
     */
    private fun draw(g: Graphics, view: Viewport) {
        drawnLastFrame = 0
        respawnsDrawnLastFrame = 0
        val c = context ?: return
        val client = c.client() ?: return
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        // Alpha comes from fillOpacity and RGB from colour: opacity 20 (0x14) with 0xFF00FFFF
        // yields 0x1400FFFF.
        val fill = (fillOpacity shl 24) or (colour and 0x00FFFFFF)

        for (i in 0 until client.npcCount()) {
            val npc = client.npc(i) ?: continue
            // && binds tighter than ||, so dying npcs are skipped only when ignoreDead is on.
            if (!highlighted(npc) || ignoreDead && npc.isDying()) continue
            drawNpc(g, view, client, npc, fill)
            drawnLastFrame++
        }
        if (showRespawnTimer) drawRespawns(g, view, client)
    }

    /**
     * Each enabled style draws on its own, so several tile highlights can overlap on one npc.
     */
    private fun drawNpc(g: Graphics, view: Viewport, client: ClientApi, npc: Npc, fill: Int) {
        val level = npc.level()
        if (highlightHull) {
            // Hull points come back relative to the viewport and are shifted by view.x and view.y;
            // with fewer than 3 points there is no polygon, so the npc's full tile area is drawn
            // instead.
            val count = client.actorHull(npc, xs, ys)
            if (count >= 3) {
                for (c in 0 until count) {
                    xs[c] += view.x
                    ys[c] += view.y
                }
                g.fillPolygon(xs, ys, count, fill)
                outline(g, xs, ys, count)
            } else {
                tile(g, view, client, npc.tileX(), npc.tileY(), level, npc.sizeInTiles(), fill)
            }
        }
        if (highlightTile)
            tile(g, view, client, npc.tileX(), npc.tileY(), level, npc.sizeInTiles(), fill)
        if (highlightTrueTile)
            // True tiles use the server tile position instead of tileX/tileY; the south-west
            // variants pass size 1 to draw only the corner tile.
            tile(g, view, client, npc.serverTileX(), npc.serverTileY(), level, npc.sizeInTiles(), fill)
        if (highlightSouthWestTile)
            tile(g, view, client, npc.tileX(), npc.tileY(), level, 1, fill)
        if (highlightSouthWestTrueTile)
            tile(g, view, client, npc.serverTileX(), npc.serverTileY(), level, 1, fill)

        val name = npc.name()
        // The label is projected 40 units above the npc's overhead height; nothing is drawn if
        // projection fails.
        if (name != null && drawNames && g.fontReady() &&
                client.projectActor(npc, npc.overheadHeight() + 40, point))
            g.textCentered(view.x + point[0], view.y + point[1], name, colour, SHADOW)
    }

    /**
     * Points from projectActorMinimap are used without a viewport offset. Drawing is clipped to
     * the minimap area and the clip is undone at the end.
     */
    private fun drawMinimapNames(g: Graphics) {
        val c = context ?: return
        val client = c.client() ?: return
        if (!enabled || !drawMinimapNames || !g.fontReady() || client.gameState() != GameState.LOGGED_IN) return
        if (!client.minimapArea(area)) return
        g.clip(area[0], area[1], area[2], area[3])
        for (i in 0 until client.npcCount()) {
            val npc = client.npc(i) ?: continue
            val name = npc.name() ?: continue
            if (!highlighted(npc) || ignoreDead && npc.isDying()) continue
            if (client.projectActorMinimap(npc, point))
                g.textCentered(point[0], point[1] - 2, name, colour, SHADOW)
        }
        g.unclip()
    }

    /**
     * tilePolygon writes four corners into tileXs/tileYs; when it returns false nothing is drawn.
     */
    private fun tile(g: Graphics, view: Viewport, client: ClientApi, tileX: Int, tileY: Int,
                     level: Int, size: Int, fill: Int) {
        if (!client.tilePolygon(tileX, tileY, level, size, tileXs, tileYs)) return
        for (c in 0 until 4) {
            tileXs[c] += view.x
            tileYs[c] += view.y
        }
        g.fillPolygon(tileXs, tileYs, 4, fill)
        outline(g, tileXs, tileYs, 4)
    }

    /**
     * Closes the polygon by joining the last point back to the first.
     */
    private fun outline(g: Graphics, px: IntArray, py: IntArray, count: Int) {
        for (i in 0 until count) {
            val j = if (i + 1 == count) 0 else i + 1
            g.thickLine(px[i], py[i], px[j], py[j], borderWidth, colour)
        }
    }

    @JvmStatic
    fun pendingRespawns(): Int = memories.count { it.diedOnCycle >= 0 }

    @JvmStatic
    fun learnedRespawns(): Int = memories.count { it.respawnCycles >= 0 }

    /**
     * Respawn tiles outlined in the latest overlay pass; zeroed at the start of every draw.
     */
    @JvmField var respawnsDrawnLastFrame = 0

    /**
     * Only pending deaths on the local player's level are drawn; without a local player level 0 is
     * used.
     */
    private fun drawRespawns(g: Graphics, view: Viewport, client: ClientApi) {
        val now = client.clientCycle()
        val level = client.localPlayer()?.level() ?: 0
        for (memory in memories) {
            if (memory.diedOnCycle < 0 || memory.level != level) continue
            drawRespawn(g, view, client, memory, now, level)
        }
    }

    /**
     * With a known respawn time the label counts down the remaining cycles; without one it counts
     * up from the death with a + prefix in DIM_LABEL. A countdown reaching 0, or any value past
     * 15000 cycles, ends the pending death. The label is shown / 5 split into whole and tenth:
     * 1234 cycles gives 246 and prints 24.6.
     */
    private fun drawRespawn(g: Graphics, view: Viewport, client: ClientApi, memory: Memory,
                            now: Int, level: Int) {
        val known = memory.respawnCycles >= 0
        val shown = if (known) memory.diedOnCycle + memory.respawnCycles - now
                    else now - memory.diedOnCycle
        // && binds tighter than ||, so an unknown timer is cleared only once it passes the cap.
        if (known && shown <= 0 || shown > MAX_RESPAWN_TICKS * CYCLES_PER_TICK) {
            memory.diedOnCycle = -1
            return
        }
        // Stored world coordinates go back to scene coordinates for the current scene base.
        val sceneX = memory.worldX - client.sceneBaseX()
        val sceneY = memory.worldY - client.sceneBaseY()
        if (!client.tilePolygon(sceneX, sceneY, level, 1, tileXs, tileYs)) return
        for (c in 0 until 4) {
            tileXs[c] += view.x
            tileYs[c] += view.y
        }
        // Respawn tiles are outlined only, never filled.
        outline(g, tileXs, tileYs, 4)
        respawnsDrawnLastFrame++
        if (g.fontReady() && client.projectTile(sceneX, sceneY, level, 0, point)) {
            val tenths = shown / 5
            val text = (if (known) "" else "+") + tenths / 10 + "." + tenths % 10
            // Text is centred half a font height below the tile point projected at height 0.
            g.textCentered(view.x + point[0], view.y + point[1] + g.fontHeight() / 2, text,
                    if (known) colour else DIM_LABEL, SHADOW)
        }
    }
}
