/*
 * Tracks the items lying on the ground and decides how each one is shown. Spawn and despawn events
 * build Item records keyed by tile and item id, kept in both items and byKey, and judge caches
 * each item's highlight, hidden flag and colour until reset clears that cache. Settings are copied
 * into this object's mutable fields by readSettings, and colour and list edits re-run it so that
 * every cached verdict is worked out again. Loot origin comes from three sources: Drop clicks
 * remembered by optionClicked, the last used item landing on a raised tile, and kills reported by
 * LootAttribution; the origin then decides the despawn timer. Client ticks discard items the scene
 * lost after a rebuild, while the hotkey, mouse clicks and the right-click submenu let the user
 * edit the highlight and hide lists and per-item colours.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.plugin.api.events.KeyPressed
import com.allabex.game.runetek5.plugin.api.events.KeyReleased
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.MenuOptionClicked
import com.allabex.game.runetek5.plugin.api.events.MouseClicked
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import lang.currentTimeMillis

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Ground Items: shows the names and values of items on the ground, coloured by value,
 * with highlight and hide lists, despawn timers, lootbeams and drop notifications. Hold a
 * key on a ground item's right-click menu to recolour it; hold the hotkey to edit the
 * highlight lists (double-tap to hide them all).
 */
object GroundItems : Plugin {
    /**
     * settingListener compares incoming setting changes against this descriptor's id, so only this
     * plugin's own settings trigger readSettings.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor("grounditems", "Ground Items", "1", 40, "Shows the names and values of items on the ground, coloured by value, with highlight and hide lists (hold Alt to edit them), despawn timers, loot beams and drop notifications.", "Plugin Author")

    /**
     * build gives coins a GE and HA price of 1, so a coin stack's value equals its quantity.
     */
    const val COINS = 995

    // loot types
    const val LOOT_UNKNOWN = 0
    /**
     * despawnCycle gives a timer only to DROPPED, TABLE and PVM items; UNKNOWN and PVP items
     * return -1 and show no timer.
     */
    const val LOOT_DROPPED = 1
    const val LOOT_TABLE = 2
    const val LOOT_PVM = 3
    const val LOOT_PVP = 4

    /**
     * Indices line up with tierPrice: 0 means off, and 1 to 4 select the low to insane price.
     */
    @JvmField val TIERS = arrayOf("Off", "Low", "Medium", "High", "Insane")
    /**
     * The settings store the label, and choice turns it back into its position. Each array's order
     * must therefore match the Int constants declared below, and reordering an array changes what
     * saved settings mean.
     */
    @JvmField val PRICE_MODES = arrayOf("High Alchemy", "Grand Exchange", "Both", "Off")
    @JvmField val ITEM_HIGHLIGHT_MODES = arrayOf("None", "Overlay", "Right-click menu", "Both")
    @JvmField val MENU_HIGHLIGHT_MODES = arrayOf("Menu option", "Menu item name", "Both")
    @JvmField val VALUE_MODES = arrayOf("High Alchemy", "Grand Exchange", "Highest")
    @JvmField val OWNERSHIP_MODES = arrayOf("All", "Takeable", "Drops")
    @JvmField val TIMER_MODES = arrayOf("Off", "Pie", "Ticks", "Seconds")
    @JvmField val BEAM_STYLES = arrayOf("Light", "Modern")

    const val PRICE_HA = 0
    const val PRICE_GE = 1
    const val PRICE_BOTH = 2
    const val PRICE_OFF = 3
    const val HIGHLIGHT_NONE = 0
    const val HIGHLIGHT_OVERLAY = 1
    const val HIGHLIGHT_MENU = 2
    const val HIGHLIGHT_BOTH = 3
    const val MENU_OPTION = 0
    const val MENU_NAME = 1
    const val MENU_BOTH = 2
    const val VALUE_HA = 0
    const val VALUE_GE = 1
    const val VALUE_HIGHEST = 2
    const val OWNERSHIP_ALL = 0
    const val OWNERSHIP_TAKEABLE = 1
    const val OWNERSHIP_DROPS = 2
    const val TIMER_OFF = 0
    const val TIMER_PIE = 1
    const val TIMER_TICKS = 2
    const val TIMER_SECONDS = 3
    const val BEAM_LIGHT = 0
    const val BEAM_MODERN = 1

    /**
     * Per-item colour keys are this prefix followed by the item id, e.g. "highlight_995" for
     * coins.
     */
    const val ITEM_COLOUR_PREFIX = "highlight_"
    private const val DEFAULT_HIDDEN = "Vial, Ashes, Coins, Bones, Bucket, Jug, Seaweed"
    /**
     * Maximum length passed to the schema for both item list text settings.
     */
    private const val MAX_LIST = 2000
    private const val WHITE = -0x1
    private const val GRAY = -0x7F7F80
    private const val RED = -0x10000
    private const val GREEN = -0xff0100
    private const val BLUE = -0xffff01
    private const val YELLOW = -0x100
    private const val MAGENTA = -0xff01
    /**
     * Evaluates to 3000, because 4500 * 2 = 9000 is computed before the integer division by 3.
     */
    const val CYCLES_PER_MINUTE = 4500 * 2 / 3
    /**
     * At 3000 cycles a minute, the lifetimes are 6000 cycles for kill loot, 9000 for the player's
     * own drops, 30000 for items left on a raised tile and 90000 for anything in an instance.
     * despawnCycle adds one of these to spawnCycle.
     */
    const val DESPAWN_LOOT = CYCLES_PER_MINUTE * 2
    const val DESPAWN_DROP = CYCLES_PER_MINUTE * 3
    const val DESPAWN_TABLE = CYCLES_PER_MINUTE * 10
    const val DESPAWN_INSTANCE = CYCLES_PER_MINUTE * 30
    /**
     * Outside instances, timerColour switches from green to yellow once this many cycles (3000)
     * have passed since the spawn.
     */
    const val VISIBLE_AFTER = CYCLES_PER_MINUTE
    /**
     * After a scene shift, cycle waits more than this many client cycles before dropping items
     * that were not reported again.
     */
    private const val REBUILD_CYCLES = 60

    // settings mirror
    @JvmField var enabled = true
    /**
     * Parsed from highlightedCsv. readSettings rebuilds the list and the CSV together, and
     * updateList edits the CSV text and then re-parses it.
     */
    @JvmField var highlightedList = ArrayList<GroundItemRules.Threshold>()
    @JvmField var hiddenList = ArrayList<GroundItemRules.Threshold>()
    @JvmField var highlightedCsv = ""
    @JvmField var hiddenCsv = DEFAULT_HIDDEN
    @JvmField var showHighlightedOnly = false
    @JvmField var dontHideUntradeables = true
    @JvmField var showMenuItemQuantities = true
    @JvmField var recolorMenuHiddenItems = false
    @JvmField var deprioritizeHiddenItems = false
    @JvmField var highlightTiles = false
    @JvmField var notifyHighlightedDrops = false
    /**
     * 0 turns drop notifications by value off; 1 to 4 pick the tier price the value must exceed.
     */
    @JvmField var notifyTier = 0
    @JvmField var priceDisplayMode = PRICE_BOTH
    @JvmField var itemHighlightMode = HIGHLIGHT_BOTH
    @JvmField var menuHighlightMode = MENU_NAME
    @JvmField var valueCalculationMode = VALUE_HIGHEST
    /**
     * An item is hidden by value only when both its GE total and its HA total are below this.
     */
    @JvmField var hideUnderValue = 0
    @JvmField var defaultColour = WHITE
    @JvmField var highlightedColour = -0x55FF01
    @JvmField var hiddenColour = GRAY
    @JvmField var lowValueColour = -0x994D01
    @JvmField var lowValuePrice = 20_000
    @JvmField var mediumValueColour = -0x660067
    @JvmField var mediumValuePrice = 100_000
    @JvmField var highValueColour = -0x6A00
    @JvmField var highValuePrice = 1_000_000
    @JvmField var insaneValueColour = -0x994E
    @JvmField var insaneValuePrice = 10_000_000
    @JvmField var ownershipFilterMode = OWNERSHIP_ALL
    @JvmField var doubleTapDelay = 250
    @JvmField var collapseEntries = false
    @JvmField var groundItemTimers = TIMER_OFF
    @JvmField var textOutline = false
    @JvmField var showLootbeamForHighlighted = false
    /**
     * Index into TIERS; the default of 3 is "High".
     */
    @JvmField var showLootbeamTier = 3
    @JvmField var lootbeamStyle = BEAM_MODERN
    /**
     * A value of 0 disables both key listeners.
     */
    @JvmField var hotkey = 86
    /**
     * Filled by buildTiers, highest price first; tierColours is parallel to it index by index.
     */
    @JvmField var tierPrices = intArrayOf()
    @JvmField var tierColours = intArrayOf()


    /** A spawned ground item, keyed by tile and item id. */
    class Item(
        @JvmField val itemId: Int,
        @JvmField val worldX: Int,
        @JvmField val worldY: Int,
        @JvmField val level: Int,
    ) {
        // Grows when another stack of the same id spawns on the same tile, and shrinks on partial
        // despawns.
        @JvmField var quantity = 0
        @JvmField var name = ""
        @JvmField var gePrice = 0
        @JvmField var haPrice = 0
        @JvmField var tradeable = false
        @JvmField var stackable = false
        @JvmField var height = 0
        // -1 means unknown. A partial despawn sets it to -1, which removes the despawn timer.
        @JvmField var spawnCycle = -1
        // Decided in build or lootReceived. Once the item is removed, it can only be carried to a
        // new Item through the removal tracking fields.
        @JvmField var lootType = LOOT_UNKNOWN
        // shouldDisplay treats 1 and 3 as drops and hides 2 in takeable mode. Own drops, items on
        // a raised tile and attributed kill loot are forced to 1.
        @JvmField var ownership = 0
        /** Seen in the current scene; set false when the scene rebuilds under it. */
        @JvmField var confirmed = true

        /** Set once highlight, hidden and colour have been decided; cleared by reset. */
        @JvmField var judged = false
        @JvmField var highlighted = false
        @JvmField var hidden = false
        // Only meaningful while judged is true.
        @JvmField var colour = WHITE
        @JvmField var offset = 0

        // Widened to Long before multiplying. A price of 2,000,000 with quantity 2,000 gives
        // 4,000,000,000, which would wrap past Int.MAX_VALUE.
        fun geTotal(): Long = gePrice.toLong() * quantity

        fun haTotal(): Long = haPrice.toLong() * quantity

        // Only the judged flag is cleared, so the next judge call recomputes highlight, hidden and
        // colour. Position, quantity and loot data stay as they are.
        fun reset() {
            judged = false
        }
    }

    override fun start(context: PluginContext) {
        // Stored first, because the menu actions, listeners and itemColour all reach the client
        // and config through it. The settings are loaded before any listener is subscribed, so the
        // mirror fields already hold stored values when the first event arrives.
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        // The returned action id is attached to submenu entries by menuEntryAdded. The callback's
        // last argument is passed on as the item id.
        resetColourAction = context.registerMenuAction { _, _, _, id -> unsetItemColour(id) }
        pickColourAction = context.registerMenuAction { _, _, _, id -> pickItemColour(id) }
        // Each of the five colour actions is bound to one fixed slot, and offeredColour reads that
        // slot from the colours last offered for the item.
        for (i in colourActions.indices) {
            val index = i
            colourActions[i] = context.registerMenuAction { _, _, _, id ->
                offeredColour(id, index)
            }
        }
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.ITEM_SPAWNED, spawnListener)
        context.events().subscribe(Events.ITEM_DESPAWNED, despawnListener)
        context.events().subscribe(Events.NPC_DESPAWNED, npcDespawnListener)
        context.events().subscribe(Events.PLAYER_DESPAWNED, playerDespawnListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MENU_OPTION_CLICKED, clickListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuAddedListener)
        context.events().subscribe(Events.MENU_BUILT, menuBuiltListener)
        context.events().subscribe(Events.KEY_PRESSED, keyPressedListener)
        context.events().subscribe(Events.KEY_RELEASED, keyReleasedListener)
        context.events().subscribe(Events.MOUSE_CLICKED, mouseListener)
        context.addOverlay(overlay)
        context.registerCommand("grounditems", command)
        val client = context.client()
        // When the plugin starts while already logged in, the items already on the ground are
        // replayed through spawned so they are tracked at once.
        if (client.gameState() == GameState.LOGGED_IN) {
            client.groundItems { x, y, lvl, id, qty ->
                spawned(client, GroundItem(id, qty, x, y, lvl))
            }
        }
    }

    override fun stop() {
        // Cleared before clear() runs, so listeners that fire afterwards see a null context and do
        // nothing.
        context = null
        clear()
    }

    private fun declareSettings(schema: SettingsSchema) {
        // Keys and defaults here must match those used in readSettings. Otherwise a missing key
        // would read differently from what the settings panel shows. Note the colour keys are
        // spelled "Color".
        schema.toggle("enabled", "Ground items", true)
        schema.text("highlightedItems", "Highlighted items", "", MAX_LIST)
        schema.text("hiddenItems", "Hidden items", DEFAULT_HIDDEN, MAX_LIST)
        schema.toggle("showHighlightedOnly", "Show highlighted items only", false)
        schema.toggle("dontHideUntradeables", "Do not hide untradeables", true)
        schema.toggle("showMenuItemQuantities", "Show menu item quantities", true)
        schema.toggle("recolorMenuHiddenItems", "Recolour menu hidden items", false)
        schema.toggle("deprioritizeHiddenItems", "Deprioritise menu hidden items", false)
        schema.toggle("highlightTiles", "Highlight tiles", false)
        schema.toggle("notifyHighlightedDrops", "Notify for highlighted drops", false)
        schema.choice("notifyTier", "Notify tier", TIERS[0], TIERS)
        schema.choice("priceDisplayMode", "Price display mode", PRICE_MODES[PRICE_BOTH], PRICE_MODES)
        schema.choice("itemHighlightMode", "Item highlight mode", ITEM_HIGHLIGHT_MODES[HIGHLIGHT_BOTH], ITEM_HIGHLIGHT_MODES)
        schema.choice("menuHighlightMode", "Menu highlight mode", MENU_HIGHLIGHT_MODES[MENU_NAME], MENU_HIGHLIGHT_MODES)
        schema.choice("highlightValueCalculation", "Highlight value calculation", VALUE_MODES[VALUE_HIGHEST], VALUE_MODES)
        schema.number("hideUnderValue", "Hide under value", 0, 0, Int.MAX_VALUE, 1000)
        schema.colour("defaultColor", "Default items colour", WHITE, true)
        schema.colour("highlightedColor", "Highlighted items colour", -0x55FF01, true)
        schema.colour("hiddenColor", "Hidden items colour", GRAY, true)
        schema.colour("lowValueColor", "Low value items colour", -0x994D01, true)
        schema.number("lowValuePrice", "Low value price", 20_000, 0, Int.MAX_VALUE, 1000)
        schema.colour("mediumValueColor", "Medium value items colour", -0x660067, true)
        schema.number("mediumValuePrice", "Medium value price", 100_000, 0, Int.MAX_VALUE, 1000)
        schema.colour("highValueColor", "High value items colour", -0x6A00, true)
        schema.number("highValuePrice", "High value price", 1_000_000, 0, Int.MAX_VALUE, 1000)
        schema.colour("insaneValueColor", "Insane value items colour", -0x994E, true)
        schema.number("insaneValuePrice", "Insane value price", 10_000_000, 0, Int.MAX_VALUE, 1000)
        schema.choice("ownershipFilterMode", "Ownership filter", OWNERSHIP_MODES[OWNERSHIP_ALL], OWNERSHIP_MODES)
        schema.number("doubleTapDelay", "Double-tap delay (ms)", 250, 0, 5000, 50)
        schema.toggle("collapseEntries", "Collapse ground item menu", false)
        schema.choice("groundItemTimers", "Despawn timer", TIMER_MODES[TIMER_OFF], TIMER_MODES)
        schema.toggle("textOutline", "Text outline", false)
        schema.toggle("showLootbeamForHighlighted", "Highlighted item lootbeams", false)
        schema.choice("showLootbeamTier", "Lootbeam tier", TIERS[3], TIERS)
        schema.choice("lootbeamStyle", "Lootbeam style", BEAM_STYLES[BEAM_MODERN], BEAM_STYLES)
        schema.keybind("hotkey", "Hotkey", 86)
    }

    /** Read a choice by its persisted label, falling back to a default. */
    private fun choice(
        config: PluginConfig,
        key: String,
        options: Array<String>,
        defaultIndex: Int,
    ): Int {
        // A stored "Grand Exchange" for priceDisplayMode gives index 1, which is PRICE_GE. A label
        // that is no longer in the array gives -1, so the default index is used.
        val label = config.get(key, options[defaultIndex])
        val index = options.indexOf(label)
        return if (index < 0) defaultIndex else index
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // Every mirror field is rebuilt from config in turn. The tiers are rebuilt next, and then
        // every tracked item is marked unjudged so its verdict and colour use the new values.
        enabled = config.getBoolean("enabled", true)
        highlightedCsv = config.get("highlightedItems", "")
        hiddenCsv = config.get("hiddenItems", DEFAULT_HIDDEN)
        highlightedList = GroundItemRules.parseList(highlightedCsv)
        hiddenList = GroundItemRules.parseList(hiddenCsv)
        showHighlightedOnly = config.getBoolean("showHighlightedOnly", false)
        dontHideUntradeables = config.getBoolean("dontHideUntradeables", true)
        showMenuItemQuantities = config.getBoolean("showMenuItemQuantities", true)
        recolorMenuHiddenItems = config.getBoolean("recolorMenuHiddenItems", false)
        deprioritizeHiddenItems = config.getBoolean("deprioritizeHiddenItems", false)
        highlightTiles = config.getBoolean("highlightTiles", false)
        notifyHighlightedDrops = config.getBoolean("notifyHighlightedDrops", false)
        notifyTier = choice(config, "notifyTier", TIERS, 0)
        priceDisplayMode = choice(config, "priceDisplayMode", PRICE_MODES, PRICE_BOTH)
        itemHighlightMode = choice(config, "itemHighlightMode", ITEM_HIGHLIGHT_MODES, HIGHLIGHT_BOTH)
        menuHighlightMode = choice(config, "menuHighlightMode", MENU_HIGHLIGHT_MODES, MENU_NAME)
        valueCalculationMode = choice(config, "highlightValueCalculation", VALUE_MODES, VALUE_HIGHEST)
        hideUnderValue = config.getInt("hideUnderValue", 0)
        defaultColour = config.getColour("defaultColor", WHITE)
        highlightedColour = config.getColour("highlightedColor", -0x55FF01)
        hiddenColour = config.getColour("hiddenColor", GRAY)
        lowValueColour = config.getColour("lowValueColor", -0x994D01)
        lowValuePrice = config.getInt("lowValuePrice", 20_000)
        mediumValueColour = config.getColour("mediumValueColor", -0x660067)
        mediumValuePrice = config.getInt("mediumValuePrice", 100_000)
        highValueColour = config.getColour("highValueColor", -0x6A00)
        highValuePrice = config.getInt("highValuePrice", 1_000_000)
        insaneValueColour = config.getColour("insaneValueColor", -0x994E)
        insaneValuePrice = config.getInt("insaneValuePrice", 10_000_000)
        ownershipFilterMode = choice(config, "ownershipFilterMode", OWNERSHIP_MODES, OWNERSHIP_ALL)
        doubleTapDelay = config.getInt("doubleTapDelay", 250)
        collapseEntries = config.getBoolean("collapseEntries", false)
        groundItemTimers = choice(config, "groundItemTimers", TIMER_MODES, TIMER_OFF)
        textOutline = config.getBoolean("textOutline", false)
        showLootbeamForHighlighted = config.getBoolean("showLootbeamForHighlighted", false)
        showLootbeamTier = choice(config, "showLootbeamTier", TIERS, 3)
        lootbeamStyle = choice(config, "lootbeamStyle", BEAM_STYLES, BEAM_MODERN)
        hotkey = config.getInt("hotkey", 86)
        buildTiers()
        for (item in items) item.reset()
    }

    /** Tiers with a positive price, highest first. */
    private fun buildTiers() {
        // With low 20,000, medium 0, high 1,000,000 and insane 10,000,000, the result is prices
        // [10,000,000, 1,000,000, 20,000] with their matching colours. A price of 0 drops that
        // tier entirely.
        val prices = ArrayList<Int>()
        val colours = ArrayList<Int>()
        val priceList = intArrayOf(insaneValuePrice, highValuePrice, mediumValuePrice, lowValuePrice)
        val colourList = intArrayOf(insaneValueColour, highValueColour, mediumValueColour, lowValueColour)
        for (i in priceList.indices) {
            if (priceList[i] > 0) {
                prices.add(priceList[i])
                colours.add(colourList[i])
            }
        }
        tierPrices = prices.toIntArray()
        tierColours = colours.toIntArray()
    }

    /** Price required to reach a notify tier (1 = low … 4 = insane). */
    @JvmStatic
    fun tierPrice(tier: Int): Int =
        when (tier) {
            // Any tier outside 1 to 4 gives 0. notifyHighlightedItem checks notifyTier != 0 before
            // calling this.
            1 -> lowValuePrice
            2 -> mediumValuePrice
            3 -> highValuePrice
            4 -> insaneValuePrice
            else -> 0
        }

    /**
     * The tile key fills the bits above bit 20 and the item id's low 20 bits fill the rest. Coins
     * (995 = 0x3E3) on a tile therefore occupy only the lowest bits.
     */
    @JvmStatic
    fun key(worldX: Int, worldY: Int, level: Int, itemId: Int): Long =
        (LootAttribution.tileKey(worldX, worldY, level).toLong() shl 20) or (itemId.toLong() and 0xFFFFF)

    @JvmStatic
    fun itemAt(worldX: Int, worldY: Int, level: Int, itemId: Int): Item? =
        byKey[key(worldX, worldY, level, itemId)]

    /**
     * items and byKey must always hold the same Item objects. Every add and removal in this file
     * updates both.
     */
    @JvmField val items = ArrayList<Item>()
    private val byKey = HashMap<Long, Item>()
    /**
     * hotKeyPressed is true while the hotkey is held for list editing. hideAll is the double-tap
     * state.
     */
    @JvmField var hotKeyPressed = false
    @JvmField var hideAll = false
    /**
     * Set on the first press and cleared on release, so repeated press events while the key stays
     * down are ignored.
     */
    private var hotkeyDown = false
    /**
     * Wall-clock time in ms of the last press that started editing, or -1 when no double tap is
     * pending.
     */
    private var lastPress = -1L

    // Hotkey box hit regions (x, y, width, height), checked by mouse clicks.
    @JvmField val textBox = IntArray(4)
    @JvmField var textBoxItem: Item? = null
    @JvmField val hiddenBox = IntArray(4)
    @JvmField var hiddenBoxItem: Item? = null
    @JvmField val highlightBox = IntArray(4)
    @JvmField var highlightBoxItem: Item? = null

    // drop tracking (item ids)
    private val droppedItems = ArrayList<Int>()
    /**
     * A "Use" click stores usingItem, and a later click of type 2 copies it to lastUsedItem. build
     * then tags a raised spawn of that id as table loot.
     */
    private var usingItem = -1
    private var lastUsedItem = -1

    // removal tracking keeps spawn cycle, loot type and ownership across a despawn and respawn in the same cycle
    private var removedKey = -1L
    private var removedCycle = -1
    private var removedSpawnCycle = -1
    private var removedLootType = LOOT_UNKNOWN
    private var removedOwnership = 0

    // scene movement
    private var sceneBaseX = -1
    private var sceneBaseY = -1
    /**
     * -1 while no rebuild is pending.
     */
    private var rebuildCycle = -1

    /**
     * Maps an item id to the colours shown in its last submenu. Colour action slot i picks index
     * i.
     */
    private val offeredColours = HashMap<Int, IntArray>()

    private var context: PluginContext? = null
    private var resetColourAction = -1
    private var pickColourAction = -1
    /**
     * Five slots, matching the limit of five colours built in menuEntryAdded.
     */
    private val colourActions = IntArray(5)

    /**
     * LootAttribution calls lootReceived with each kill whose items it has matched.
     */
    private val attribution = LootAttribution { kill -> lootReceived(kill) }

    private val overlay = Overlay { g, view -> GroundItemsOverlay.draw(g, view) }

    /**
     * Events for other plugins are ignored. A change reloads all settings, which also re-judges
     * every item.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
        }
    }

    private val spawnListener = EventListener<GroundItem> { event ->
        context?.client()?.let { spawned(it, event) }
    }

    private val despawnListener = EventListener<GroundItem> { event ->
        context?.client()?.let { despawned(it, event) }
    }

    private val npcDespawnListener = EventListener<Npc> { event ->
        context?.client()?.let { attribution.npcDespawned(it, event) }
    }

    private val playerDespawnListener = EventListener<Player> { event ->
        context?.client()?.let { attribution.playerDespawned(it, event) }
    }

    private val tickListener = EventListener<ClientTick> { event ->
        context?.client()?.let { cycle(it, event.cycle) }
    }

    /**
     * Any state other than logged in wipes all tracked items and the related state.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state != GameState.LOGGED_IN) clear()
    }

    private val clickListener = EventListener<MenuOptionClicked> { event -> optionClicked(event) }

    private val menuAddedListener = EventListener<MenuEntryAdded> { event ->
        context?.client()?.let { menuEntryAdded(it, event) }
    }

    private val menuBuiltListener = EventListener<MenuBuilt> {
        context?.client()?.let { GroundItemsMenu.menuBuilt(it) }
    }

    /**
     * Presses only count while the plugin is enabled. Releases are handled even when it is
     * disabled, so turning it off with the key held still ends editing mode.
     */
    private val keyPressedListener = EventListener<KeyPressed> { event ->
        if (enabled && hotkey != 0 && event.keyCode == hotkey && !hotkeyDown) {
            hotkeyDown = true
            hotkeyPressed()
        }
    }

    private val keyReleasedListener = EventListener<KeyReleased> { event ->
        if (hotkey != 0 && event.keyCode == hotkey) {
            hotkeyDown = false
            hotkeyReleased()
        }
    }

    private val mouseListener = EventListener<MouseClicked> { event -> mouseClicked(event) }

    /**
     * Toggles the enabled flag, saves it to config and reports the new state in the console.
     */
    private val command = CommandHandler { _, _ ->
        context?.let {
            enabled = !enabled
            it.config().setBoolean("enabled", enabled)
            it.config().save()
            it.client().consolePrint(if (enabled) "Ground items on." else "Ground items off.")
        }
    }

    /**
     * Forgets every tracked item along with the attribution, drop, use, hotkey, scene and hit-box
     * state.
     */
    private fun clear() {
        items.clear()
        byKey.clear()
        attribution.clear()
        droppedItems.clear()
        usingItem = -1
        lastUsedItem = -1
        hotKeyPressed = false
        hotkeyDown = false
        hideAll = false
        sceneBaseX = -1
        sceneBaseY = -1
        rebuildCycle = -1
        textBoxItem = null
        hiddenBoxItem = null
        highlightBoxItem = null
    }

    /**
     * The first call only records the base. A later change of base marks every item unconfirmed
     * and starts the rebuild clock. spawned confirms items that are reported again, and cycle
     * removes the rest once REBUILD_CYCLES have passed.
     */
    private fun checkScene(client: ClientApi) {
        val x = client.sceneBaseX()
        val y = client.sceneBaseY()
        if (x == sceneBaseX && y == sceneBaseY) return
        if (sceneBaseX >= 0) {
            for (item in items) item.confirmed = false
            rebuildCycle = client.clientCycle()
        }
        sceneBaseX = x
        sceneBaseY = y
    }

    @JvmStatic
    fun spawned(client: ClientApi, event: GroundItem) {
        // Run before converting coordinates, so the scene base used below is current and stale
        // items are already marked.
        checkScene(client)
        attribution.itemSpawned(client, event)
        val worldX = client.sceneBaseX() + event.sceneX
        val worldY = client.sceneBaseY() + event.sceneY
        val k = key(worldX, worldY, event.level, event.itemId)
        val existing = byKey[k]
        // The new quantity replaces the old one rather than adding to it, and spawn cycle and loot
        // type are kept. Returning early also skips a second notification for an item that was
        // already tracked.
        if (existing != null && !existing.confirmed) {
            // the scene rebuilt around a live tile
            existing.confirmed = true
            existing.quantity = event.amount
            existing.reset()
            return
        }
        val now = client.clientCycle()
        // build runs for stacked spawns too, so it can use up a droppedItems entry. built, not the
        // merged entry, is what the notification below sees, so an added stack is judged on its
        // own quantity.
        val built = build(client, event, worldX, worldY, now)
        if (existing != null) {
            // stacked: add to the existing entry
            existing.quantity += built.quantity
            existing.reset()
        } else {
            // This only applies when the same tile and id were removed earlier in this same client
            // cycle.
            if (removedKey == k && removedCycle == now) {
                built.spawnCycle = removedSpawnCycle
                built.lootType = removedLootType
                built.ownership = removedOwnership
            }
            items.add(built)
            byKey[k] = built
        }
        if (shouldDisplay(built.ownership)) {
            notifyHighlightedItem(client, built)
        }
    }

    private fun build(client: ClientApi, event: GroundItem, worldX: Int, worldY: Int, now: Int) =
        Item(event.itemId, worldX, worldY, event.level).also { item ->
            item.quantity = event.amount
            // An unknown item type leaves the name empty and the flags false.
            val type = client.item(event.itemId)
            item.name = type?.name().orEmpty()
            item.stackable = type?.isStackable() ?: false
            item.tradeable = type?.isTradeable() ?: false
            if (event.itemId == COINS) {
                item.gePrice = 1
                item.haPrice = 1
            } else {
                // The GE price is clamped to at least 0, while the HA price is taken as returned.
                item.gePrice = maxOf(0, client.itemPrice(event.itemId))
                item.haPrice = client.itemHaPrice(event.itemId)
            }
            item.height = client.groundItemHeight(event.sceneX, event.sceneY, event.level)
            item.spawnCycle = now
            item.ownership = event.ownership
            val player = client.localPlayer()
            // The player's tile is converted to world coordinates with the same scene base, so it
            // can be compared with the item's position.
            val onPlayer = player != null &&
                client.sceneBaseX() + player.tileX() == worldX &&
                client.sceneBaseY() + player.tileY() == worldY
            // remove takes out a single matching entry, so each Drop click tags at most one
            // spawned stack.
            if (onPlayer && droppedItems.remove(event.itemId)) {
                item.lootType = LOOT_DROPPED
                item.ownership = 1
            } else if (event.itemId == lastUsedItem && item.height > 0) {
                item.lootType = LOOT_TABLE
                item.ownership = 1
            }
        }

    @JvmStatic
    fun despawned(client: ClientApi, event: GroundItem) {
        // The attribution is updated before the lookup, even for items this object does not track.
        attribution.itemDespawned(client, event)
        val worldX = client.sceneBaseX() + event.sceneX
        val worldY = client.sceneBaseY() + event.sceneY
        val k = key(worldX, worldY, event.level, event.itemId)
        val item = byKey[k] ?: return
        // A despawn of at least the tracked quantity removes the item and records its data for a
        // same-cycle respawn. Otherwise, 10 tracked minus a despawn of 4 leaves 6 with an unknown
        // spawn cycle.
        if (item.quantity <= event.amount) {
            items.remove(item)
            byKey.remove(k)
            removedKey = k
            removedCycle = client.clientCycle()
            removedSpawnCycle = item.spawnCycle
            removedLootType = item.lootType
            removedOwnership = item.ownership
        } else {
            item.quantity -= event.amount
            item.spawnCycle = -1
            item.reset()
        }
    }

    /** Mark the items of an attributed kill as PvP or PvM loot. */
    private fun lootReceived(kill: LootAttribution.Kill) {
        // Kill type 1 is treated as PvP, and any other type as PvM. Stacks not tracked here are
        // skipped.
        val type = if (kill.type == 1) LOOT_PVP else LOOT_PVM
        for (stack in kill.items) {
            val item = itemAt(stack.worldX, stack.worldY, stack.level, stack.itemId) ?: continue
            item.lootType = type
            item.ownership = 1
        }
    }

    private fun cycle(client: ClientApi, now: Int) {
        // Attribution advances on every tick, even when not logged in.
        attribution.cycle(now)
        if (client.gameState() != GameState.LOGGED_IN) return
        checkScene(client)
        // a scene rebuild has had time to finish: anything still unconfirmed is gone
        if (rebuildCycle >= 0 && now - rebuildCycle > REBUILD_CYCLES) {
            rebuildCycle = -1
            // Items are collected first and removed afterwards, so the items list is not changed
            // while it is being iterated.
            val gone = ArrayList<Item>()
            for (item in items) if (!item.confirmed) gone.add(item)
            for (item in gone) {
                items.remove(item)
                byKey.remove(key(item.worldX, item.worldY, item.level, item.itemId))
            }
        }
        // Losing window focus while in editing mode turns it off, so the mode does not stay on
        // without a matching key release.
        if (hotKeyPressed && !client.isFocused()) {
            hotKeyPressed = false
            hotkeyDown = false
        }
    }

    private fun optionClicked(event: MenuOptionClicked) {
        val option = event.option ?: return
        // The click type is taken modulo 2000 before it is compared. A use is only promoted to
        // lastUsedItem when no Drop or Use branch matched.
        if (option == "Drop" && event.itemId >= 0) {
            droppedItems.add(event.itemId)
            // keep only the latest 16 drops
            while (droppedItems.size > 16) droppedItems.removeAt(0)
        } else if (option == "Use" && event.itemId >= 0) {
            usingItem = event.itemId
        } else if (event.clickType % 2000 == 2 && usingItem >= 0) {
            lastUsedItem = usingItem
        }
    }

    /** Decide the value to use, based off the selected value calculation mode. */
    @JvmStatic
    fun valueByMode(ge: Long, ha: Long): Long =
        when (valueCalculationMode) {
            VALUE_HA -> ha
            VALUE_GE -> ge
            else -> maxOf(ge, ha)
        }

    @JvmStatic
    fun hiddenOrHighlighted(item: Item): Int {
        val highlighted = GroundItemRules.matches(highlightedList, item.name, item.quantity)
        if (highlighted == 2) return VERDICT_HIGHLIGHTED
        val hidden = GroundItemRules.matches(hiddenList, item.name, item.quantity)
        if (hidden == 2) return VERDICT_HIDDEN
        if (highlighted == 1) return VERDICT_HIGHLIGHTED
        if (hidden == 1) return VERDICT_HIDDEN
        return VERDICT_NONE
    }

    /** The display colour, or null if the item is not highlighted nor valuable enough for one. */
    @JvmStatic
    fun highlightColour(item: Item): Int? {
        // Order of precedence: a highlighted item uses its own colour or highlightedColour. A
        // hidden item gets null even if it has its own colour. Otherwise its own colour is used,
        // and then the first tier whose price the value strictly exceeds. With the default tiers,
        // 150,000 gets the medium colour, while exactly 100,000 only gets the low colour.
        val own = itemColour(item.itemId)
        val verdict = hiddenOrHighlighted(item)
        if (verdict == VERDICT_HIGHLIGHTED) return own ?: highlightedColour
        if (verdict == VERDICT_HIDDEN) return null
        if (own != null) return own
        val price = valueByMode(item.geTotal(), item.haTotal())
        for (i in tierPrices.indices) {
            if (price > tierPrices[i]) return tierColours[i]
        }
        return null
    }

    /** Untradeable items without a GE value are never hidden by value when that option is set. */
    @JvmStatic
    fun isHidden(item: Item): Boolean {
        // The hidden list always hides, and the highlight list always protects. With
        // dontHideUntradeables set, an untradeable item with a GE total of 0 escapes hiding by
        // value. At the default hideUnderValue of 0, the GE total, clamped to 0 or more, is never
        // below it.
        val verdict = hiddenOrHighlighted(item)
        val canBeHidden = item.geTotal() > 0 || item.tradeable || !dontHideUntradeables
        val under = item.geTotal() < hideUnderValue && item.haTotal() < hideUnderValue
        return verdict == VERDICT_HIDDEN || (verdict != VERDICT_HIGHLIGHTED && canBeHidden && under)
    }

    @JvmStatic
    fun judge(item: Item) {
        // The cached result stays until reset clears judged.
        if (item.judged) return
        val highlight = highlightColour(item)
        val hidden = isHidden(item)
        item.highlighted = highlight != null
        item.hidden = hidden
        // The colour falls back from the highlight colour to the hidden colour to the default
        // colour. An item can keep a tier colour while also being flagged hidden.
        item.colour = highlight ?: if (hidden) hiddenColour else defaultColour
        item.judged = true
    }

    @JvmStatic
    fun shouldDisplay(ownership: Int): Boolean =
        if (ownershipFilterMode == OWNERSHIP_DROPS) {
            ownership == 1 || ownership == 3
        } else if (ownershipFilterMode == OWNERSHIP_TAKEABLE) {
            // In Takeable mode items owned by others (ownership value 2) are not shown.
            ownership != 2
        } else true

    private fun notifyHighlightedItem(client: ClientApi, item: Item) {
        // An item notifies if it is highlighted and that option is on, or if its value strictly
        // exceeds the chosen tier price without being on the hidden list. "highlighted" is
        // preferred as the wording.
        val verdict = hiddenOrHighlighted(item)
        val highlighted = notifyHighlightedDrops && verdict == VERDICT_HIGHLIGHTED
        val valuable = notifyTier != 0 &&
            valueByMode(item.geTotal(), item.haTotal()) > tierPrice(notifyTier) &&
            verdict != VERDICT_HIDDEN
        if (!highlighted && !valuable) return
        val dropType = if (highlighted) "highlighted" else "valuable"
        val text = StringBuilder("You received a ").append(dropType).append(" drop: ").append(item.name)
        if (item.quantity > 1) text.append(" (").append(GroundItemRules.quantityToStackSize(item.quantity.toLong())).append(')')
        // A chat message is sent only when the client notification returns false.
        if (!client.notify(text.toString())) {
            client.chatMessage(text.toString())
        }
    }

    @JvmStatic
    fun itemColour(itemId: Int): Int? {
        // The raw string is checked first, so an absent or removed key yields null rather than the
        // WHITE fallback. Config is read on every call.
        val config = context?.config() ?: return null
        val hex = config.get(ITEM_COLOUR_PREFIX + itemId, "")
        return if (hex.isEmpty()) null else config.getColour(ITEM_COLOUR_PREFIX + itemId, WHITE)
    }

    private fun setItemColour(itemId: Int, argb: Int) {
        val config = context?.config() ?: return
        // After saving, readSettings re-judges every item so the new colour shows.
        config.setColour(ITEM_COLOUR_PREFIX + itemId, argb)
        config.save()
        readSettings(config)
    }

    private fun unsetItemColour(itemId: Int) {
        val config = context?.config() ?: return
        config.remove(ITEM_COLOUR_PREFIX + itemId)
        config.save()
        readSettings(config)
    }

    private fun pickItemColour(itemId: Int) {
        val context = this.context ?: return
        val current = itemColour(itemId)
        // The picker starts from the item's current colour, or white if it has none.
        context.pickColour(current ?: WHITE, true) { argb -> setItemColour(itemId, argb) }
    }

    private fun offeredColour(itemId: Int, index: Int) {
        val colours = offeredColours[itemId] ?: return
        // A slot past the colours last offered does nothing; with 3 offered, slot 4 is ignored.
        if (index < colours.size) setItemColour(itemId, colours[index])
    }

    /** Add or remove a name from a list. The two lists are mutually exclusive. */
    @JvmStatic
    fun updateList(name: String, hiddenList: Boolean) {
        val hidden = GroundItemRules.splitCsv(hiddenCsv)
        val highlighted = GroundItemRules.splitCsv(highlightedCsv)
        if (hiddenList) highlighted.removeAll { it.equals(name, ignoreCase = true) }
        else hidden.removeAll { it.equals(name, ignoreCase = true) }
        val target = if (hiddenList) hidden else highlighted
        if (!target.removeAll { it.equals(name, ignoreCase = true) }) target.add(name)
        hiddenCsv = GroundItemRules.joinCsv(hidden)
        highlightedCsv = GroundItemRules.joinCsv(highlighted)
        val config = context?.config()
        if (config != null) {
            config.set("hiddenItems", hiddenCsv)
            config.set("highlightedItems", highlightedCsv)
            config.save()
            readSettings(config)
        } else {
            this.hiddenList = GroundItemRules.parseList(hiddenCsv)
            this.highlightedList = GroundItemRules.parseList(highlightedCsv)
            for (item in items) item.reset()
        }
    }

    private fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        // The submenu is only added for ground item entries while key 81 is held and the plugin is
        // enabled.
        if (!enabled || event.target != MenuTarget.GROUND_ITEM || !client.isKeyHeld(81)) return
        val itemId = event.id
        val name = client.itemName(itemId) ?: return
        val submenu = client.addSubmenu("Color <col=ff9040>$name")
        // A negative id means the submenu could not be added.
        if (submenu < 0) return
        val own = itemColour(itemId)
        if (own != null) client.addSubmenuEntry(submenu, "Reset", resetColourAction)
        client.addSubmenuEntry(submenu, "Pick", pickColourAction)
        // distinct colours on the ground first, then defaults, up to five colours
        val colours = ArrayList<Int>()
        for (item in items) {
            // Judging here also fills the colour cache of every tracked item.
            judge(item)
            if (!colours.contains(item.colour) && colours.size < 5) colours.add(item.colour)
        }
        for (default in intArrayOf(RED, GREEN, BLUE, YELLOW, MAGENTA)) {
            if (colours.contains(default)) continue
            if (colours.size >= 5) break
            colours.add(default)
        }
        val offered = ArrayList<Int>()
        for (colour in colours) {
            // The item's own colour is left out, so fewer than five colours can be offered. The
            // list never exceeds the five colour action slots.
            if (own == null || colour != own) offered.add(colour)
        }
        offeredColours[itemId] = offered.toIntArray()
        for (i in offered.indices) {
            client.addSubmenuEntry(submenu, colourTag(offered[i]) + "Color", colourActions[i])
        }
    }

    @JvmStatic
    fun colourTag(argb: Int): String {
        // The alpha is dropped and the hex padded to six digits. GREEN (0xFF00FF00) becomes
        // "ff00", which is padded to "<col=00ff00>".
        val hex = Integer.toHexString(argb and 0xFFFFFF)
        return "<col=" + hex.padStart(6, '0') + ">"
    }

    private fun hotkeyPressed() {
        val now = currentTimeMillis()
        // Any press while hideAll is on turns it off and enters editing. Otherwise, a press coming
        // after a release within doubleTapDelay turns hideAll on. Example: a press at 1,000 ms, a
        // release, and a press at 1,200 ms with a delay of 250 gives 200 < 250, so hideAll. A
        // delay of 0 disables the double tap.
        if (hideAll) {
            hideAll = false
            hotKeyPressed = true
            lastPress = -1
        } else {
            val doubleTapWaiting = lastPress >= 0 && !hotKeyPressed
            if (doubleTapWaiting && doubleTapDelay > 0 && now - lastPress < doubleTapDelay) {
                hideAll = true
                lastPress = -1
            } else {
                hotKeyPressed = true
                lastPress = now
            }
        }
    }

    private fun hotkeyReleased() {
        // The box owners are cleared so that boxes from the editing session no longer accept
        // clicks.
        hotKeyPressed = false
        textBoxItem = null
        hiddenBoxItem = null
        highlightBoxItem = null
    }

    /**
     * All edges are inclusive: a box (10, 20, 30, 8) accepts x from 10 to 40 and y from 20 to 28.
     */
    private fun inside(box: IntArray, x: Int, y: Int): Boolean =
        x >= box[0] && y >= box[1] && x <= box[0] + box[2] && y <= box[1] + box[3]

    private fun mouseClicked(event: MouseClicked) {
        if (!enabled || !hotKeyPressed) return
        val x = event.x
        val y = event.y
        // With button 0, the hidden, highlight and text boxes are tested in that order. The first
        // hit toggles the hidden list, the highlight list or the highlight list respectively. With
        // button 2, only the text box is tested, and it toggles the hidden list. A hit consumes
        // the event.
        if (event.button == 0) {
            val hidden = hiddenBoxItem
            val highlight = highlightBoxItem
            val text = textBoxItem
            if (hidden != null && inside(hiddenBox, x, y)) {
                updateList(hidden.name, true)
                event.consume()
            } else if (highlight != null && inside(highlightBox, x, y)) {
                updateList(highlight.name, false)
                event.consume()
            } else if (text != null && inside(textBox, x, y)) {
                updateList(text.name, false)
                event.consume()
            }
        } else if (event.button == 2) {
            val text = textBoxItem
            if (text != null && inside(textBox, x, y)) {
                updateList(text.name, true)
                event.consume()
            }
        }
    }

    @JvmStatic
    fun context(): PluginContext? = context

    /** Client cycle at which the item despawns, or -1 if it is not known. */
    @JvmStatic
    fun despawnCycle(item: Item, inInstance: Boolean): Int {
        // An instance overrides the lifetime for every loot type. A dropped item spawned at cycle
        // 12,000 outside an instance despawns at 21,000.
        if (item.lootType != LOOT_PVM && item.lootType != LOOT_DROPPED && item.lootType != LOOT_TABLE) return -1
        if (item.spawnCycle < 0) return -1
        val lifetime = when {
            inInstance -> DESPAWN_INSTANCE
            item.lootType == LOOT_DROPPED -> DESPAWN_DROP
            item.lootType == LOOT_TABLE -> DESPAWN_TABLE
            else -> DESPAWN_LOOT
        }
        return item.spawnCycle + lifetime
    }

    /** Green until VISIBLE_AFTER cycles have passed (always in instances), then yellow; null outside the despawn window. */
    @JvmStatic
    fun timerColour(item: Item, now: Int, inInstance: Boolean): Int? {
        // Loot spawned at 1,000 outside an instance is green at 3,500, yellow at 4,000 and null
        // after 7,000. The result is also null when the despawn cycle is unknown or now is earlier
        // than the spawn.
        val despawn = despawnCycle(item, inInstance)
        if (despawn < 0 || now < item.spawnCycle || now > despawn) return null
        return if (!inInstance && now >= item.spawnCycle + VISIBLE_AFTER) YELLOW else GREEN
    }

    /** Whether a menu click type is a ground item option. */
    @JvmStatic
    fun isGroundItemOption(clickType: Int): Boolean {
        // The click type is reduced modulo 2000 and compared with a fixed set of values.
        val type = clickType % 2000
        return type == 21 || type == 10 || type == 47 || type == 22 || type == 5 || type == 49
    }

    @JvmStatic
    fun isGroundItemExamine(clickType: Int): Boolean = clickType % 2000 == 1010

    /** The ground item a menu entry refers to, looked up on the local player's level. */
    @JvmStatic
    fun itemOf(client: ClientApi, entry: MenuEntry): Item? {
        // param0 and param1 are scene coordinates and the entity uid is the item id. The level
        // comes from the player, so items on other levels are not found.
        val player = client.localPlayer() ?: return null
        val level = player.level()
        val sceneX = entry.param0()
        val sceneY = entry.param1()
        val itemId = entry.entityUid().toInt()
        return itemAt(client.sceneBaseX() + sceneX, client.sceneBaseY() + sceneY, level, itemId)
    }

    /**
     * Results of hiddenOrHighlighted.
     */
    const val VERDICT_NONE = 0
    const val VERDICT_HIGHLIGHTED = 1
    const val VERDICT_HIDDEN = 2
}
