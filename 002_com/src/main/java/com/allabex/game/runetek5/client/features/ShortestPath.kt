package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import lang.nanoTime
import lang.readResource
import lang.requestResource

/**
 * Shortest Path: draws the shortest path to chosen tiles across walkable ground, doors, stairs,
 * shortcuts and teleports, on the scene, the minimap and the world map.
 *
 * The collision map and the transport table are fetched as resources and decoded off the client
 * thread. The search runs in short slices on client ticks so the client thread never blocks.
 * Targets are set from the tile menu, the world map menu, or the path command.
 */
object ShortestPath : Plugin {

    @JvmField
    val DESCRIPTOR =
        PluginDescriptor(
            "shortestpath",
            "Shortest Path",
            "1",
            40,
            "Draws the shortest path to a chosen tile, over doors, stairs, shortcuts, " +
                "teleports, fairy rings and ships, on the game, the minimap and the world map.",
            "Wren",
        )

    const val RED = -65536

    const val BLUE = -16776961

    const val PURPLE = -3659536

    const val TRANSPORTS = -2147418368

    const val COLLISION = -2147450625

    const val WHITE = -1

    const val PULSE = -22016

    const val BANK_PICKUP = -16711681

    const val ITEMS_NONE = "None"

    const val ITEMS_CARRIED = "Inventory"

    const val ITEMS_CARRIED_PERM = "Inventory (perm)"

    const val ITEMS_ALL = "All"

    const val ITEMS_ALL_PERM = "All (perm)"

    val STYLES = arrayOf("Tiles", "Lines", "Arrow line", "Turn markers", "Tracer", "Sprite markers")

    val COUNTERS = arrayOf("Disabled", "Travelled", "Remaining")

    private const val BANK = 95 // the bank item container

    private const val SLICE_NANOS = 3_000_000L // search for at most 3 ms per client tick

    private const val SUBMENU_ENTRIES = 40 // names per "Find closest" submenu

    private const val FETCH_CYCLES = 1500 // client ticks to wait for the map files

    private const val MAP_FILE = "/shortest-path/collision.gz"

    private const val TABLE_FILE = "/shortest-path/transports.tsv.gz"

    private const val DATA_NONE = 0

    private const val DATA_WAITING = 1

    private const val DATA_DECODING = 2

    private const val DATA_READY = 3

    private const val DATA_FAILED = 4

    private const val MAX_COORD = 16383

    private const val MAX_NODES = 2_500_000 // the biggest search allowed

    /** Transport type to the settings switch it belongs to. */
    @JvmField
    val KINDS =
        listOf(
            "SHORTCUT" to "AgilityShortcuts",
            "GRAPPLE_SHORTCUT" to "GrappleShortcuts",
            "BOAT" to "Boats",
            "CART" to "Boats",
            "CANOE" to "Canoes",
            "CHARTER_SHIP" to "CharterShips",
            "SHIP" to "Ships",
            "FAIRY_RING" to "FairyRings",
            "GLIDER" to "GnomeGliders",
            "MAGIC_CARPET" to "MagicCarpets",
            "SPIRIT_TREE" to "SpiritTrees",
            "LEVER" to "TeleportationLevers",
            "PORTAL" to "TeleportationPortals",
            "TELEPORT_NPC" to "TeleportationPortals",
            "TELEPORT_SPELL" to "TeleportationSpells",
            "TELEPORT_SPELL_HOME" to "TeleportationSpellsHome",
            "WILDERNESS_OBELISK" to "WildernessObelisks",
        )

    /** One switch per transport kind: key, label, default on. The home teleport defaults off. */
    private val SWITCHES =
        listOf(
            Triple("AgilityShortcuts", "agility shortcuts", true),
            Triple("GrappleShortcuts", "grapple shortcuts", true),
            Triple("Boats", "boats and carts", true),
            Triple("Canoes", "canoes", true),
            Triple("CharterShips", "charter ships", true),
            Triple("Ships", "ships", true),
            Triple("FairyRings", "fairy rings", true),
            Triple("GnomeGliders", "gnome gliders", true),
            Triple("MagicCarpets", "magic carpets", true),
            Triple("SpiritTrees", "spirit trees", true),
            Triple("TeleportationLevers", "teleportation levers", true),
            Triple("TeleportationPortals", "teleportation portals and wizards", true),
            Triple("TeleportationSpells", "teleportation spells", true),
            Triple("TeleportationSpellsHome", "home teleport", false),
            Triple("WildernessObelisks", "wilderness obelisks", true),
        )

    // Settings, read whenever they change.

    @JvmField
    var enabled = false

    @JvmField
    var drawTiles = true

    @JvmField
    var drawMinimap = true

    @JvmField
    var drawMap = true

    @JvmField
    var pathStyle = "Tiles"

    @JvmField
    var showTeleportPulse = true

    @JvmField
    var showTileCounter = "Disabled"

    @JvmField
    var tileCounterStep = 1

    @JvmField
    var showTransportInfo = true

    @JvmField
    var showUnreachableText = true

    @JvmField
    var unreachableText = "Unreachable"

    @JvmField
    var showBankPickupInfo = true

    @JvmField
    var highlightBankPickupItems = true

    @JvmField
    var highlightSpellbookSpells = true

    @JvmField
    var highlightInventoryItems = true

    @JvmField
    var colourPath = RED

    @JvmField
    var colourCalculating = BLUE

    @JvmField
    var colourUnreachable = PURPLE

    @JvmField
    var colourTransports = TRANSPORTS

    @JvmField
    var colourCollisionMap = COLLISION

    @JvmField
    var colourText = WHITE

    @JvmField
    var colourTeleportPulse = PULSE

    @JvmField
    var colourBankPickup = BANK_PICKUP

    /** Unbound (0) by default. */
    @JvmField
    var clearPathHotkey = 0

    @JvmField
    var drawTransports = false

    @JvmField
    var drawCollisionMap = false

    @JvmField
    var drawDebugPanel = false

    @JvmField
    var avoidWilderness = true

    @JvmField
    var useTransports = true

    @JvmField
    var useTeleportationItems = ITEMS_CARRIED

    @JvmField
    val uses = HashMap<String, Boolean>()

    @JvmField
    val costs = HashMap<String, Int>()

    @JvmField
    var currencyThreshold = 100_000

    @JvmField
    var blockedItems: Set<Int> = emptySet()

    @JvmField
    var includeBankPath = false // off: no bank detour

    @JvmField
    var cancelInstead = false

    @JvmField
    var recalculateDistance = 10 // -1 turns recalculation off

    @JvmField
    var finishDistance = 5 // -1 turns the finish off

    @JvmField
    var unreachableDistance = 5

    @JvmField
    var calculationCutoff = 5 // in ticks

    @JvmField
    var costBankVisit = 0

    @JvmField
    var costConsumableItems = 0

    @JvmField
    var costPermanentItems = 0

    // The decoded map data.

    @JvmField
    var grid: ShortestPathGrid? = null

    @JvmField
    var transports: List<ShortestPathTransport> = emptyList()

    @JvmField
    var destinations: Map<String, IntArray> = emptyMap()

    /** The "Find closest" submenus: destination names in alphabetical order, split into chunks. */
    private var destinationMenus: List<Pair<String, List<String>>> = emptyList()

    @JvmField
    var wilderness: ShortestPathArea? = null

    private var staves: Map<Int, Set<Int>> = emptyMap()

    /** The player's bank contents (item id to quantity), refreshed whenever the bank loads or changes. */
    @JvmField
    var bank: Map<Int, Int> = emptyMap()

    private var bankAccount: String? = null

    /** The setting keys whose change re-routes the path. */
    private fun isRouting(key: String): Boolean =
        key.startsWith("use") ||
            key.startsWith("cost") ||
            key in listOf("avoidWilderness", "blockedTeleportItems", "includeBankPath", "currencyThreshold", "calculationCutoff")

    /** Bank pickup items on the current path. */
    @JvmField
    var pickups: List<Int> = emptyList()

    // The current search and what is shown.

    @JvmField
    val targets = ArrayList<Int>() // the waypoints in order: one from /path or a menu, any number under "Find closest"

    @JvmField
    var start = -1 // a custom start tile, -1 uses the player's tile

    @JvmField
    var finder: ShortestPathFinder? = null // the running or last finished search

    /** The finished calculation being drawn: held as found, so a restart keeps drawing its path while it runs. */
    @JvmField
    var shown: ShortestPathFinder? = null

    /** Client ticks since the current search started. */
    @JvmField
    var searchCycles = 0

    /** Counts drawn by the overlay, reset when the target is cleared. */
    @JvmField
    val drawnCounts = IntArray(3)

    // The static data, fetched as resources and decoded off the main thread.

    @JvmField
    var dataState = DATA_NONE

    private var dataWait = 0

    private var toldLoading = false

    @JvmField
    var context: PluginContext? = null

    private var setTargetAction = -1

    private var addTargetAction = -1

    private var setStartAction = -1

    private var clearAction = -1

    private var findClosestAction = -1

    private var clickedLabel: String? = null

    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        setTargetAction = context.registerMenuAction { kind, x, y, id -> menuTile(kind, x, y, id)?.let { setTarget(context.client(), it) } }
        addTargetAction =
            context.registerMenuAction { kind, x, y, id ->
                menuTile(kind, x, y, id)?.let { addTarget(context.client(), it) }
            }
        setStartAction = context.registerMenuAction { kind, x, y, id -> menuTile(kind, x, y, id)?.let { setStart(context.client(), it) } }
        clearAction = context.registerMenuAction { _, _, _, _ -> clearTarget() }
        findClosestAction =
            context.registerMenuAction { _, _, _, _ -> clickedLabel?.let { findClosest(context.client(), it) } }
        val events = context.events()
        events.subscribe(Events.SETTING_CHANGED, settingListener)
        events.subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        events.subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        events.subscribe(Events.CLIENT_TICK, clientTickListener)
        events.subscribe(Events.GAME_TICK, gameTickListener)
        events.subscribe(Events.ITEM_CONTAINER_CHANGED, itemListener)
        events.subscribe(Events.FRAME_DRAW, frameListener)
        events.subscribe(Events.MINIMAP_DRAW, minimapListener)
        events.subscribe(Events.KEY_PRESSED, keyListener)
        context.addOverlay(
            Overlay { graphics, view ->
                this@ShortestPath.context?.client()?.let { ShortestPathOverlay.drawScene(graphics, view, it) }
            },
        )
        context.registerCommand("path") { _, args -> this@ShortestPath.context?.client()?.let { command(it, args) } }
    }

    override fun stop() {
        // The targets are cleared before the map is unloaded, so nothing is left that would
        // restart a search on later events.
        clearTarget()
        unload()
        context = null
    }

    /** Drops the decoded map so a later request fetches it again; a decode already running is left to finish. */
    private fun unload() {
        grid = null
        transports = emptyList()
        destinations = emptyMap()
        destinationMenus = emptyList()
        wilderness = null
        staves = emptyMap()
        // A running decode cannot be stopped, so its state is kept; the installer on the client
        // thread then sees DATA_DECODING and installs its result. Every other state returns to
        // DATA_NONE, so the next requestData fetches both files again.
        dataState = if (dataState == DATA_DECODING) DATA_DECODING else DATA_NONE
        toldLoading = false
    }

    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "Shortest Path", false)
        s.toggle("drawTiles", "Draw path on tiles", true)
        s.toggle("drawMinimap", "Draw path on minimap", true)
        s.toggle("drawMap", "Draw path on world map", true)
        s.choice("pathStyle", "Path style", "Tiles", STYLES)
        s.toggle("showTeleportPulse", "Teleport pulse", true)
        s.choice("showTileCounter", "Show tile counter", "Disabled", COUNTERS)
        s.number("tileCounterStep", "Tile counter step", 1, 1, 100, 1)
        s.toggle("showTransportInfo", "Show transport info", true)
        s.toggle("showUnreachableText", "Show unreachable text", true)
        s.text("unreachableText", "Unreachable text", "Unreachable", 40)
        s.toggle("showBankPickupInfo", "Show transport hint at pickup", true)
        s.toggle("highlightBankPickupItems", "Highlight bank pickup items", true)
        s.toggle("highlightSpellbookSpells", "Highlight spellbook spells", true)
        s.toggle("highlightInventoryItems", "Highlight inventory items", true)
        s.colour("colourPath", "Path colour", RED, true)
        s.colour("colourPathCalculating", "Calculating colour", BLUE, true)
        s.colour("colourPathUnreachable", "Unreachable colour", PURPLE, true)
        s.colour("colourTransports", "Transports colour", TRANSPORTS, true)
        s.colour("colourCollisionMap", "Collision map colour", COLLISION, true)
        s.colour("colourText", "Text colour", WHITE, true)
        s.colour("colourTeleportPulse", "Teleport pulse colour", PULSE, true)
        s.colour("colourBankPickupHighlight", "Bank pickup highlight colour", BANK_PICKUP, true)
        s.keybind("clearPathHotkey", "Clear current path", 0)
        s.toggle("avoidWilderness", "Avoid wilderness", true)
        s.toggle("useTransports", "Use transports (stairs, ladders)", true)
        // One toggle per transport kind.
        for ((name, label, default) in SWITCHES) {
            s.toggle("use$name", "Use $label", default)
        }
        s.choice("useTeleportationItems", "Use teleportation items", ITEMS_CARRIED, 
            arrayOf(ITEMS_NONE, ITEMS_CARRIED, ITEMS_CARRIED_PERM, ITEMS_ALL, ITEMS_ALL_PERM))
        s.text("blockedTeleportItems", "Blocked teleport items (item ids)", "", 200)
        s.toggle("includeBankPath", "Include path to bank", false)
        s.number("currencyThreshold", "Currency threshold", 100_000, 0, 10_000_000, 1000)
        s.toggle("cancelInstead", "Cancel instead of recalculating", false)
        s.number("recalculateDistance", "Recalculate distance (-1 never)", 10, -1, 50, 1)
        s.number("finishDistance", "Finish distance (-1 never)", 5, -1, 50, 1)
        s.number("unreachableTargetDistanceThreshold", "Unreachable target distance", 5, 0, 50, 1)
        s.number("calculationCutoff", "Calculation cutoff (ticks)", 5, 0, 100, 1)
        // Transport cost adjustments
        for ((name, label, _) in SWITCHES) {
            s.number("cost$name", "Threshold: $label (tiles)", 0, 0, 500, 1)
        }
        s.number("costConsumableTeleportationItems", "Threshold: consumable teleport items (tiles)", 0, 0, 500, 1)
        s.number("costNonConsumableTeleportationItems", "Threshold: permanent teleport items (tiles)", 0, 0, 500, 1)
        s.number("costBankVisit", "Threshold: bank visit (tiles)", 0, 0, 500, 1)
        s.toggle("drawTransports", "Debug: draw transports", false)
        s.toggle("drawCollisionMap", "Debug: draw collision map", false)
        s.toggle("drawDebugPanel", "Debug: show debug panel", false)
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        drawTiles = config.getBoolean("drawTiles", true)
        drawMinimap = config.getBoolean("drawMinimap", true)
        drawMap = config.getBoolean("drawMap", true)
        pathStyle = config.get("pathStyle", "Tiles").let { if (it in STYLES) it else "Tiles" }
        showTeleportPulse = config.getBoolean("showTeleportPulse", true)
        showTileCounter = config.get("showTileCounter", "Disabled").let { if (it in COUNTERS) it else "Disabled" }
        tileCounterStep = config.getInt("tileCounterStep", 1).coerceIn(1, 100)
        showTransportInfo = config.getBoolean("showTransportInfo", true)
        showUnreachableText = config.getBoolean("showUnreachableText", true)
        unreachableText = config.get("unreachableText", "Unreachable")
        showBankPickupInfo = config.getBoolean("showBankPickupInfo", true)
        highlightBankPickupItems = config.getBoolean("highlightBankPickupItems", true)
        highlightSpellbookSpells = config.getBoolean("highlightSpellbookSpells", true)
        highlightInventoryItems = config.getBoolean("highlightInventoryItems", true)
        colourPath = config.getColour("colourPath", RED)
        colourCalculating = config.getColour("colourPathCalculating", BLUE)
        colourUnreachable = config.getColour("colourPathUnreachable", PURPLE)
        colourTransports = config.getColour("colourTransports", TRANSPORTS)
        colourCollisionMap = config.getColour("colourCollisionMap", COLLISION)
        colourText = config.getColour("colourText", WHITE)
        colourTeleportPulse = config.getColour("colourTeleportPulse", PULSE)
        colourBankPickup = config.getColour("colourBankPickupHighlight", BANK_PICKUP)
        clearPathHotkey = config.getInt("clearPathHotkey", 0)
        drawTransports = config.getBoolean("drawTransports", false)
        drawCollisionMap = config.getBoolean("drawCollisionMap", false)
        drawDebugPanel = config.getBoolean("drawDebugPanel", false)
        avoidWilderness = config.getBoolean("avoidWilderness", true)
        useTransports = config.getBoolean("useTransports", true)
        for ((name, _, default) in SWITCHES) {
            uses[name] = config.getBoolean("use$name", default)
            costs[name] = config.getInt("cost$name", 0).coerceIn(0, 500)
        }
        val items = config.get("useTeleportationItems", ITEMS_CARRIED)
        // An unknown stored choice falls back to ITEMS_CARRIED, the same value the default gives.
        useTeleportationItems = if (items in arrayOf(ITEMS_NONE, ITEMS_CARRIED_PERM, ITEMS_ALL, ITEMS_ALL_PERM)) items else ITEMS_CARRIED
        // Ids may be split by commas or spaces; empty pieces and anything that is not a number are
        // dropped.
        blockedItems =
            config
                .get("blockedTeleportItems", "")
                .split(',', ' ')
                .mapNotNull { it.trim().toIntOrNull() }
                .toSet()
        includeBankPath = config.getBoolean("includeBankPath", false)
        currencyThreshold = config.getInt("currencyThreshold", 100_000).coerceIn(0, 10_000_000)
        cancelInstead = config.getBoolean("cancelInstead", false)
        recalculateDistance = config.getInt("recalculateDistance", 10).coerceIn(-1, 50)
        finishDistance = config.getInt("finishDistance", 5).coerceIn(-1, 50)
        unreachableDistance = config.getInt("unreachableTargetDistanceThreshold", 5).coerceIn(0, 50)
        calculationCutoff = config.getInt("calculationCutoff", 5).coerceIn(0, 100)
        costConsumableItems = config.getInt("costConsumableTeleportationItems", 0).coerceIn(0, 500)
        costPermanentItems = config.getInt("costNonConsumableTeleportationItems", 0).coerceIn(0, 500)
        costBankVisit = config.getInt("costBankVisit", 0).coerceIn(0, 500)
    }

    private val settingListener =
        EventListener<SettingChanged> { event ->
            if (event.pluginId == DESCRIPTOR.id) {
                this@ShortestPath.context?.config()?.let { readSettings(it) }
                // Turning the plugin off drops the targets and frees the decoded map.
                if (!enabled) {
                    clearTarget()
                    unload()
                } else if (targets.isNotEmpty() && isRouting(event.key)) {
                    this@ShortestPath.context?.client()?.let { restart(it) }
                }
            }
        }

    @JvmField
    var refusedTooClose = 0 // set targets refused for being inside the finish distance

    /** The menu entries on the minimap, on tiles and on the world map. */
    private val menuListener =
        EventListener<MenuEntryAdded> { event ->
            if (!enabled) return@EventListener
            context?.client()?.let { menu(it, event) }
        }

    private val clickListener =
        EventListener<MenuOptionClicked> { event ->
            if (event.clickType == findClosestAction) clickedLabel = event.option
        }

    private val clientTickListener =
        EventListener<ClientTick> {
            if (!enabled) return@EventListener
            if (dataState == DATA_WAITING) this@ShortestPath.context?.client()?.let { awaitData(it) }
            // A search already finished is not stepped again, and searchCycles then stops
            // counting, so it holds the number of ticks the search took.
            val current = finder ?: return@EventListener
            if (current.done) return@EventListener
            searchCycles++
            if (current.step(Int.MAX_VALUE, nanoTime() + SLICE_NANOS)) {
                shown = current
                this@ShortestPath.context?.client()?.let { pickups = ShortestPathOverlay.pickups(it, current) }
            }
        }

    private val gameTickListener =
        EventListener<GameTick> {
            if (enabled) this@ShortestPath.context?.client()?.let { tick(it) }
        }

    /** The interface highlights, drawn each frame. */
    private val frameListener =
        EventListener<FrameDraw> { event ->
            if (enabled) this@ShortestPath.context?.client()?.let { ShortestPathOverlay.drawInterfaces(event.graphics, it) }
        }

    /** The path on the minimap. */
    private val minimapListener =
        EventListener<MinimapDraw> { event ->
            if (enabled) this@ShortestPath.context?.client()?.let { ShortestPathOverlay.drawMinimapPath(event.graphics, it) }
        }

    private val itemListener =
        EventListener<ItemContainerChanged> {
            val client = context?.client() ?: return@EventListener
            if (!enabled) return@EventListener
            if (it.containerId == BANK) readBank(client)
            val current = finder
            // Only a finished search is restarted on these container changes, because a running
            // one will finish on its own. The bank container is handled above through readBank.
            if (enabled && targets.isNotEmpty() && current != null && current.done && (it.containerId == 93 || it.containerId == 94)) restart(client)
        }

    private val keyListener =
        EventListener<KeyPressed> {
            if (!enabled || clearPathHotkey == 0 || it.keyCode != clearPathHotkey || targets.isEmpty()) return@EventListener
            // Chat typing wins over the hotkey.
            if (typing(it)) return@EventListener
            clearTarget()
            it.consumed = true
        }

    /** True while a chat message is being typed, so a hotkey goes to the text instead of the path. */
    private fun typing(event: KeyPressed): Boolean {
        val client = context?.client() ?: return false
        // Only printable characters outside these held keys can be typing. Anything else always
        // reaches the hotkey.
        if (event.keyChar !in '!'..'~' || client.isKeyHeld(82) || client.isKeyHeld(86)) return false
        // With Key Remapping chatless, text goes to the tabs rather than the chatbox, so it is never typing.
        return !KeyRemapping.enabled || KeyRemapping.typing
    }

    /** Adds the path entries to the minimap, tile and world map menus. */
    private fun menu(client: ClientApi, event: MenuEntryAdded) {
        if (event.target == MenuTarget.MINIMAP) {
            if (targets.isNotEmpty()) client.addMenuEntry("Clear Path", clearAction)
            return
        }
        // On game tiles the entries appear only while this key is held. On the world map they
        // always appear.
        if (!((event.target == MenuTarget.TILE && client.isKeyHeld(81)) || event.target == MenuTarget.WORLD_MAP)) return
        client.addMenuEntry("Set Target", setTargetAction)
        if (targets.isNotEmpty()) {
            client.addMenuEntry("Set Target ${targets.size + 1}", addTargetAction)
            client.addMenuEntry("Set Start", setStartAction)
            // Offer "Clear Path" where the click lands on the drawn path, or anywhere on the map.
            val here =
                if (event.target == MenuTarget.TILE) {
                    ShortestPathFinder.pack(client.sceneBaseX() + event.sceneX, client.sceneBaseY() + event.sceneY, event.level)
                } else {
                    -1
                }
            if (event.target == MenuTarget.TILE) {
                // On a tile, Clear Path is offered only when that tile lies on the drawn path;
                // here is -1 off the tiles, so it never matches there.
                if (shown?.path?.contains(here) == true) client.addMenuEntry("Clear Path", clearAction)
            } else {
                client.addMenuEntry("Clear Path", clearAction)
            }
        }
        // The world map offers "Find closest" for each named destination.
        if (event.target == MenuTarget.WORLD_MAP) {
            // Opening the world map menu starts the fetch, so the "Find closest" submenus fill in
            // once the data is decoded.
            requestData()
            for ((label, names) in destinationMenus) {
                val submenu = client.addSubmenu(label)
                for (name in names) client.addSubmenuEntry(submenu, name, findClosestAction)
            }
        }
    }

    /** Resolves a menu click to a packed tile: a world map world coordinate or a scene tile to absolute. */
    private fun menuTile(kind: MenuTarget, x: Int, y: Int, id: Int): Int? {
        val client = context?.client() ?: return null
        return if (kind == MenuTarget.WORLD_MAP) {
            // World map clicks carry the level in id. Scene clicks take the player's level, or 0
            // when there is no player.
            ShortestPathFinder.pack(x, y, id)
        } else {
            val player = client.localPlayer()
            ShortestPathFinder.pack(client.sceneBaseX() + x, client.sceneBaseY() + y, player?.level() ?: 0)
        }
    }

    /** `/path [add|start] <x> <y> [level]`, `/path closest <map icon>`, or bare `/path` or `/path clear` to clear. */
    private fun command(client: ClientApi, args: Array<String>) {
        if (args.isEmpty() || args[0] == "clear") {
            clearTarget()
            client.consolePrint("Shortest path cleared.")
            return
        }
        if (!enabled) {
            client.consolePrint("Shortest Path is off: switch it on in the plugin manager.")
            return
        }
        if (dataState != DATA_READY) {
            requestData()
            client.consolePrint(if (dataState == DATA_FAILED) "Shortest Path has no map: it could not be read." else "Shortest Path is still loading its map: try again in a moment.")
            return
        }
        if (args[0] == "closest") {
            val name = args.drop(1).joinToString(" ")
            if (!findClosest(client, name)) client.consolePrint("No map icon called '$name'. Try: ${destinationMenus.flatMap { it.second }.joinToString(", ")}")
            return
        }
        val verb = if (args[0] == "add" || args[0] == "start") args[0] else ""
        val rest = if (verb.isEmpty()) args.toList() else args.drop(1)
        val x = rest.getOrNull(0)?.toIntOrNull()
        val y = rest.getOrNull(1)?.toIntOrNull()
        // A level given in the command must parse. If it is left out, the player's level is used,
        // or 0 when there is no player.
        val level = if (rest.size > 2) rest[2].toIntOrNull() else client.localPlayer()?.level() ?: 0
        if (x == null || y == null || level == null || x !in 0..MAX_COORD || y !in 0..MAX_COORD || level !in 0..3) {
            client.consolePrint("Use: path <x> <y> [level], path add|start <x> <y> [level], path closest <icon>, or path clear (x and y 0 to $MAX_COORD, level 0 to 3)")
            return
        }
        val tile = ShortestPathFinder.pack(x, y, level)
        val added = when (verb) { "add" -> addTarget(client, tile) ; "start" -> { setStart(client, tile); true } ; else -> setTarget(client, tile) }
        client.consolePrint(if (added) "Finding the way to $x, $y." else "$x, $y is within the finish distance ($finishDistance): no path.")
    }

    private fun loaded(): Boolean = dataState == DATA_READY

    /** Requests the map files once; [awaitData] polls for them on client ticks. */
    private fun requestData() {
        if (dataState != DATA_NONE) return
        dataWait = 0
        requestResource(MAP_FILE)
        requestResource(TABLE_FILE)
        dataState = DATA_WAITING
    }

    private fun awaitData(client: ClientApi) {
        val collision = readResource(MAP_FILE)
        val table = readResource(TABLE_FILE)
        if (collision != null && table != null) {
            val ctx = context ?: return
            // The decode is handed to a worker, and the resources stay readable on the next tick,
            // so the state must change before the thread starts or a second tick would start a
            // second decode.
            dataState = DATA_DECODING // set first, so a second tick cannot start a second decode
            // Decode off the client thread.
            ctx.startThread("map") { decode(ctx, collision, table) }
            return
        }
        // The wait counts client ticks, not time. At 1500 ticks the state becomes DATA_FAILED, and
        // the console is told once, because this method only runs while the state is DATA_WAITING.
        if (++dataWait > FETCH_CYCLES) {
            dataState = DATA_FAILED
            client.consolePrint("Shortest Path could not fetch its map.")
        }
    }

    /** Runs on the worker thread: decodes the map and the transport table, then installs them on the client thread. */
    private fun decode(context: PluginContext, collision: ByteArray, table: ByteArray) {
        try {
            val decodedGrid = ShortestPathGrid.decode(collision)
            val rows = ShortestPathTransport.decode(table)
            val byName = HashMap<String, ArrayList<Int>>()
            var area: ShortestPathArea? = null
            for (row in rows) {
                when (row.type) {
                    "DEST" ->
                        byName.getOrPut(row.label) { ArrayList() }
                            .add(ShortestPathFinder.pack(row.srcX, row.srcY, row.srcLevel))
                    // The wilderness boundary.
                    "AREA" -> if (row.label == "wilderness") area = ShortestPathArea.of(row)
                }
            }
            val names = byName.keys.sorted()
            val chunks = names.chunked(SUBMENU_ENTRIES)
            val menus =
                chunks.map { chunk ->
                    (if (chunks.size == 1) "Find closest" else "Find closest (${chunk.first().first()}-${chunk.last().first()})") to chunk
                }
            val icons = byName.mapValues { it.value.toIntArray() }
            val runes = ShortestPathRules.staves(rows)
            // Every shared field is written only on the client thread, through invokeLater. The
            // worker builds its results in locals and hands them over in one step, so draw and
            // tick code never sees a half-installed map.
            context.invokeLater {
                // The map can be unloaded while a worker is decoding; unload leaves the state at
                // DATA_DECODING, so a result landing in any other state is stale and is discarded,
                // returning to DATA_NONE so the next request fetches again.
                if (dataState != DATA_DECODING) {
                    // The state moved on while decoding: drop the result.
                    dataState = DATA_NONE
                    return@invokeLater
                }
                grid = decodedGrid
                transports = rows
                destinations = icons
                destinationMenus = menus
                wilderness = area
                staves = runes
                dataState = DATA_READY
                // Routing asked for before the data landed is run now it can be.
                if (enabled && targets.isNotEmpty()) restart(context.client())
            }
        } catch (error: Exception) {
            // Any decoding error ends in DATA_FAILED, and requestData only fetches from DATA_NONE,
            // so after a failure nothing is fetched again until unload resets the state.
            context.invokeLater {
                dataState = DATA_FAILED
                context.client().consolePrint("Shortest Path could not read its map: ${error.message}")
            }
        }
    }

    private fun tellLoading(client: ClientApi) {
        if (toldLoading || dataState == DATA_READY) return
        toldLoading = true
        client.chatMessage(if (dataState == DATA_FAILED) "Shortest Path has no map: it could not be read." else "Shortest Path is loading its map: the path shows in a moment.")
    }

    // Setting the target and start, and starting searches.

    /** Sets the target to an absolute tile; refuses (and keeps any path) when within the finish distance. */
    @JvmStatic
    fun setTarget(client: ClientApi, x: Int, y: Int, level: Int) {
        setTarget(client, ShortestPathFinder.pack(x, y, level))
    }

    /** Sets the target to a packed tile; refuses (and keeps any path) when within the finish distance. */
    @JvmStatic
    fun setTarget(client: ClientApi, tile: Int): Boolean {
        if (tooClose(client, tile, "that tile")) return false
        targets.clear()
        targets.add(tile)
        start = -1
        // Dropping shown here means the last route is not drawn while the new one is calculating.
        // addTarget and setStart keep shown, so those edits draw the old path until the new one is
        // found.
        shown = null // drop the held path: a fresh route begins now
        restart(client)
        return true
    }

    /** Adds a waypoint after the last target; refused like [setTarget] unless a custom start is set. */
    @JvmStatic
    fun addTarget(client: ClientApi, tile: Int): Boolean {
        // With a custom start the distance to the player does not matter, so the too-close refusal
        // only applies when the route starts at the player.
        if (start == -1 && tooClose(client, tile, "that tile")) return false
        targets.add(tile)
        restart(client)
        return true
    }

    /** True when a tile is within the finish distance of where the player stands. */
    private fun withinFinish(client: ClientApi, tile: Int): Boolean {
        val player = client.localPlayer() ?: return false
        val here = ShortestPathFinder.pack(client.sceneBaseX() + player.serverTileX(), client.sceneBaseY() + player.serverTileY(), player.level())
        return finishDistance >= 0 && ShortestPathFinder.distance(here, tile) <= finishDistance
    }

    private fun tooClose(client: ClientApi, tile: Int, what: String): Boolean {
        if (!withinFinish(client, tile)) return false
        refusedTooClose++
        client.chatMessage("Shortest Path: you are already within $finishDistance ${if (finishDistance == 1) "tile" else "tiles"} of $what (the finish distance), so there is no path to show.")
        return true
    }

    /** Sets the custom start tile and searches again. */
    @JvmStatic
    fun setStart(client: ClientApi, tile: Int) {
        start = tile
        restart(client)
    }

    /** Paths to the nearest destination with a known name. Returns false if the map is not loaded or the name is unknown. */
    @JvmStatic
    fun findClosest(client: ClientApi, name: String): Boolean {
        if (!loaded()) {
            requestData()
            return false
        }
        val entry = destinations.entries.firstOrNull { it.key.equals(name, true) } ?: return false
        val tiles = entry.value
        // A destination within the finish distance is refused like a clicked tile.
        val near = tiles.firstOrNull { withinFinish(client, it) }
        val what = "a " + entry.key.lowercase()
        if (near != null && tooClose(client, near, what)) return true
        targets.clear()
        // Every tile with this name becomes a target, and the finder is handed them all. The
        // overall route keeps the same order as targets.
        for (tile in tiles) targets.add(tile)
        start = -1
        shown = null
        restart(client)
        return true
    }

    /** Clears every target, the start and any held path. */
    @JvmStatic
    fun clearTarget() {
        targets.clear()
        start = -1
        finder = null
        shown = null
        pickups = emptyList()
        drawnCounts.fill(0)
    }

    /** The packed start tile: the custom start, or the player's current scene tile. */
    @JvmStatic
    fun origin(client: ClientApi): Int {
        if (start != -1) return start
        val player = client.localPlayer() ?: return -1
        return ShortestPathFinder.pack(client.sceneBaseX() + player.serverTileX(), client.sceneBaseY() + player.serverTileY(), player.level())
    }

    private fun restart(client: ClientApi) {
        val origin = origin(client)
        // A custom start works without a player; with neither, there is no origin and no search.
        if (targets.isEmpty() || origin == -1) {
            finder = null
            return
        }
        // Without data the search is dropped and the fetch is requested. The player is told once
        // per load, because unload resets toldLoading.
        if (!loaded()) {
            finder = null
            requestData()
            tellLoading(client)
            return
        }
        loadBank(client)
        val rules =
            ShortestPathRules(
                ShortestPathPlayer.read(client),
                staves,
                useTeleportationItems == ITEMS_CARRIED || useTeleportationItems == ITEMS_CARRIED_PERM,
                currencyThreshold,
                useTeleportationItems == ITEMS_CARRIED_PERM || useTeleportationItems == ITEMS_ALL_PERM,
                blockedItems,
                bank,
            )
        val options = ShortestPathFinder.Options()
        // Transports usable now, keyed by their source tile.
        val carried = HashMap<Int, MutableList<ShortestPathTransport>>()
        val fromBank = HashMap<Int, MutableList<ShortestPathTransport>>() // gated by bank items the player lacks
        val anywhere = ArrayList<ShortestPathTransport>()
        val bankAnywhere = ArrayList<ShortestPathTransport>()
        // Bank-gated transports count only with "Include path to bank" and a known bank.
        val banking = includeBankPath && (bank.isNotEmpty())
        for (transport in transports) {
            if (!usable(transport)) continue
            val gated = !rules.meets(transport)
            // A transport the player cannot use now is kept only if the bank makes it usable.
            if (gated && !(banking && rules.meets(transport, true))) continue
            val pick = costed(transport)
            // Transports usable from any tile go into flat lists. All others are grouped under
            // their packed source tile so the finder can look them up per node.
            if (transport.anywhere) (if (gated) bankAnywhere else anywhere).add(pick) else (if (gated) fromBank else carried).getOrPut(ShortestPathFinder.pack(transport.srcX, transport.srcY, transport.srcLevel)) { ArrayList() }.add(pick)
        }
        options.transports = carried
        options.anywhere = anywhere
        options.bankTransports = fromBank
        options.bankAnywhere = bankAnywhere
        // A bank visit is a detour: with no bank-gated transport to use it, it is never offered.
        if (banking && (fromBank.isNotEmpty() || bankAnywhere.isNotEmpty())) {
            options.banks = (destinations["Bank"]?.toHashSet() ?: emptySet<Int>())
            options.bankCost = costBankVisit
        }
        options.avoidWilderness = avoidWilderness
        options.wilderness = wilderness
        options.maxNodes = MAX_NODES
        // The cutoff is set in game ticks and passed on multiplied by 30. For example, the default
        // of 5 gives 150.
        options.cutoffSteps = calculationCutoff * 30
        // The grid is non-null whenever the map is loaded. This return only guards against an
        // unload between the check above and here.
        val map = grid ?: return
        finder = ShortestPathFinder(map, origin, targets.toIntArray(), options)
        searchCycles = 0
    }

    /** The transport as it is priced: its edge cost plus the player's configured extra for that kind. */
    private fun costed(transport: ShortestPathTransport): ShortestPathTransport {
        val extra =
            if (transport.type == "TELEPORT_ITEM") {
                // Teleport items are priced by whether they are used up: consumable items use one
                // threshold and permanent items use the other. Their kind is not in KINDS.
                if (ShortestPathRules.isUsedUp(transport)) costConsumableItems else costPermanentItems
            } else {
                kindName(transport.type)?.let { costs[it] } ?: 0
            }
        // A transport with no extra cost is passed through as the same object. Otherwise a copy is
        // made with the extra added to its ticks, so the shared transport table is never changed.
        return if (extra == 0) {
            transport
        } else {
            ShortestPathTransport(transport.type, transport.srcX, transport.srcY, transport.srcLevel,
                transport.dstX, transport.dstY, transport.dstLevel, transport.ticks + extra,
                transport.label, transport.requirements, transport.hint)
        }
    }

    /** The settings key for a transport kind. null for unknown kinds. */
    private fun kindName(type: String): String? = KINDS.firstOrNull { it.first == type }?.second

    /** Whether the settings allow a transport: doors and stairs by their toggle, known kinds only when their switch is on. */
    private fun usable(transport: ShortestPathTransport): Boolean =
        when {
            transport.type == "OBJECT" -> useTransports
            transport.type == "TELEPORT_ITEM" -> useTeleportationItems != ITEMS_NONE
            else -> kindName(transport.type)?.let { uses[it] } ?: false
        }

    // The bank's contents, for the bank gates.

    private fun bankKey(client: ClientApi): String? {
        val name = client.localPlayer()?.name()?.lowercase() ?: return null
        // Spaces become underscores so a player name makes a single key. A blank name gives no
        // key, so no bank is saved or loaded.
        return if (name.isNotEmpty()) "bankItems.${name.replace(' ', '_')}" else null
    }

    /** Reads the saved bank contents for this account. The bank gates follow it even while it is closed. */
    private fun loadBank(client: ClientApi) {
        val key = bankKey(client) ?: return
        // The saved bank is read only once per account name, so a bank refreshed by readBank is
        // not overwritten by the older saved copy.
        if (key == bankAccount) return
        bankAccount = key
        // Item id and stack size separated by ':', pairs by ',', the layout [readBank] saves.
        bank =
            context?.config()?.get(key, "")?.split(',')?.mapNotNull { pair ->
                val id = pair.substringBefore(':').toIntOrNull()
                val amount = pair.substringAfter(':', "").toIntOrNull()
                if (id != null && amount != null) id to amount else null
            }?.toMap() ?: emptyMap()
    }

    /** Reads the bank container and saves its contents for this account when they change. */
    private fun readBank(client: ClientApi) {
        val key = bankKey(client) ?: return
        val container = client.itemContainer(BANK) ?: return
        val items = HashMap<Int, Int>()
        for (slot in 0 until container.size()) {
            val id = container.itemId(slot)
            // Slots with a negative id are skipped. Stacks of the same id in several slots are
            // summed.
            if (id >= 0) items[id] = (items[id] ?: 0) + container.amount(slot)
        }
        // The config is written only when the account or the contents changed, so repeated
        // container events for an unchanged bank do not save again.
        if (key == bankAccount && items == bank) return
        bankAccount = key
        bank = items
        val config = context?.config() ?: return
        config.set(key, items.entries.joinToString(",") { "${it.key}:${it.value}" })
        config.save()
    }

    // Following the player and recalculating.

    private fun tick(client: ClientApi) {
        if (targets.isEmpty() || client.gameState() != GameState.LOGGED_IN) return
        val player = client.localPlayer() ?: return
        val here = ShortestPathFinder.pack(client.sceneBaseX() + player.serverTileX(), client.sceneBaseY() + player.serverTileY(), player.level())
        // Reaching within finishDistance of any waypoint, not only the last, clears the whole
        // route. At -1 this never happens.
        if (finishDistance >= 0 && targets.any { ShortestPathFinder.distance(here, it) <= finishDistance }) {
            clearTarget()
            return
        }
        // With no search, one is started only once the map is loaded. Before that, restart would
        // only ask for the data again and repeat the loading message check on every game tick.
        val current = finder ?: run { if (loaded()) restart(client); return }
        // Only a finished search whose start follows the player can drift. A custom start never
        // moves with the player, and a negative recalculateDistance turns this off.
        if (!current.done || start != -1 || recalculateDistance < 0) return // custom starts never drift
        // The route is recalculated, or cleared when cancelInstead is on, once no tile of the path
        // is within recalculateDistance of the player. For example, at 10 the player can stray up
        // to 10 tiles from every path tile before this fires.
        if (current.path.none { ShortestPathFinder.distance(here, it) <= recalculateDistance }) {
            if (cancelInstead) clearTarget() else restart(client)
        }
    }

    /** A finished search that did not reach its tile and got no nearer it than the threshold. */
    @JvmStatic
    fun unreachable(finder: ShortestPathFinder): Boolean =
        finder.done && !finder.reached && finder.endDistance > unreachableDistance

    /** The configured colour for the current search's state. */
    @JvmStatic
    fun colour(): Int {
        val current = shown ?: return colourPath
        return when {
            // A restart replaces finder but keeps shown, so while the new search runs, the old
            // path is drawn in the calculating colour. Once the new search finishes, shown becomes
            // finder and the normal colours return.
            finder !== current -> colourCalculating // a recalculation is held behind the drawn path
            unreachable(current) -> colourUnreachable
            else -> colourPath
        }
    }
}
