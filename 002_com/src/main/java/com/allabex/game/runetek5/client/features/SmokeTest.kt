package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import kotlin.jvm.JvmField
import lang.getInteger
import lang.getProperty

/**
 * Settings are read once from system properties when this object is first touched, so they cannot
 * change during a run. Any other feature left out of a run keeps its own fields unused.
 */
object SmokeTest {
    @JvmField
    val ENABLED = "smoke" == getProperty("client.test")

    private val USER = getProperty("client.test.user", "smoketest")

    private val PASSWORD = getProperty("client.test.password", "smoketest1")

    private val FRAMES = getInteger("client.test.frames", 250)

    /**
     * The property is read in seconds and converted to milliseconds. The default of 180 gives
     * 180000 ms. Multiplying by 1000L makes the product a Long, so a large setting does not
     * overflow Int.
     */
    private val TIMEOUT = getInteger("client.test.timeout", 180) * 1000L

    private val SHOT = getProperty("client.test.shot", "build/smoke/frame.png")

    /**
     * An empty string means no reference path was given.
     */
    private val REFERENCE = getProperty("client.test.reference", "")

    /**
     * This is a limit on how far the captured frame may differ from the reference. Raising it lets
     * larger differences pass.
     */
    private val TOLERANCE = getInteger("client.test.tolerance", 12)

    /**
     * This is a second, tighter limit, separate from TOLERANCE. The default is 6, where TOLERANCE
     * defaults to 12.
     */
    private val DETAIL_TOLERANCE = (getInteger("client.test.detailTolerance", 6))

    /**
     * The frame is split into a grid of BLOCKS_X by BLOCKS_Y cells, which is 32 × 24 = 768 blocks.
     * Changing either value changes how many blocks are compared.
     */
    private const val BLOCKS_X = 32

    private const val BLOCKS_Y = 24

    /**
     * An empty string means no command is configured.
     */
    private val COMMAND = getProperty("client.test.command", "")

    private val COMMAND_FRAMES = getInteger("client.test.commandFrames", 60)

    /**
     * sceneCommandSent records that the scene command has already gone out, so it is sent at most
     * once per run.
     */
    private val SCENE_COMMAND = getProperty("client.test.sceneCommand", "")

    private val NPC_DUMP = getProperty("client.test.npcDump", "")

    private var sceneCommandSent = false

    private val CHAT = getProperty("client.test.chat", "smoke test chat")

    private val CHAT_FRAMES = getInteger("client.test.chatFrames", 150)

    /**
     * A null value means nothing has been recorded here yet.
     */
    private var firstImage: String? = null

    private var spotModelBuilt = false

    /**
     * Frame counters and step counters start at -1 or 0, which means the check has not started.
     * They hold state across frames because the test advances one frame at a time.
     */
    private var chatFrame = -1

    private var chatSeen: String? = null

    private var chatColour = -1

    private var chatTicksFirst = -1

    private var chatTicksLast = -1

    private var chatQueued = false

    private var lastText: String? = null

    /**
     * Checks compared with "false" != are on by default and are switched off only by the exact
     * value "false". Checks compared with "true" == are off by default and are switched on only by
     * the exact value "true". An unset property therefore keeps each check at its own default.
     */
    private val WINDOW_MODES = "false" != getProperty("client.test.windowModes")

    private const val WINDOW_FRAMES = 30

    /**
     * The starting window mode is kept here so it can be compared with, or brought back after, the
     * mode changes in the window check.
     */
    private var startMode: WindowModeType? = null

    private var windowFrame = -1

    private var windowStep = 0

    private val SUB_INTERFACES = "false" != getProperty("client.test.subInterfaces")

    private const val SUB_INTERFACE_FRAMES = 20

    private var subInterfaceStep: Int = 0

    private var subInterfaceFrame = -1

    /**
     * A value of -1 means no modal parent has been recorded.
     */
    private var modalParent: Long = -1

    private var overlaysAtStart: Int = 0

    private val XP_DROPS = "false" != getProperty("client.test.xpDrops")

    private val RESPAWN = "false" != getProperty("client.test.respawn")

    private const val GUIDE_NPC = 945

    private const val RESPAWN_FRAMES = 10

    private var respawnStep: Int = 0

    private var respawnFrame = -1

    private var respawnGuide: NPCEntity? = null

    /**
     * Fields ending in WasOn, WasEnabled or Was keep the setting that was in place before a check
     * changed it, so the original value can be put back afterwards.
     */
    private var respawnTimerWasOn: Boolean = false

    private const val XP_WAIT = 300

    private var xpStep = 0

    private var xpRightFrame = -1

    private var xpFrame = -1

    private var xpWasEnabled: Boolean = false

    private var xpDrawn = 0

    private var xpDrawnFrame = -1

    private val MARKERS = "false" != getProperty("client.test.markers")

    private val LOOT_TRACKER = "true" == getProperty("client.test.lootTracker")

    private var lootStep: Int = 0

    /**
     * This text starts empty and is filled in as the check runs.
     */
    private var lootScrollSummary = ""

    private var lootFrame: Int = -1

    private val XP_TRACKER = "true" == getProperty("client.test.xpTracker")

    private val OPPONENT_INFO = "true" == getProperty("client.test.opponentInfo")

    private var opponentStep: Int = 0

    private val BANK_ORGANIZER = "true" == getProperty("client.test.bankOrganizer")

    private var bankStep: Int = 0

    private val STATUS_BARS = "true" == getProperty("client.test.statusBars")

    private var statusStep: Int = 0

    private var statusFrame: Int = -1

    private var statusStartMode: WindowModeType? = null

    private val TIMERS = "true" == getProperty("client.test.timers")

    private var timersStep: Int = 0

    private var timersFrame: Int = -1

    private val TILE_INDICATORS = "true" == getProperty("client.test.tileIndicators")

    private var tileStep: Int = 0

    private var tileFrame: Int = -1

    private val XP_GLOBES = "true" == getProperty("client.test.xpGlobes")

    private var globesStep: Int = 0

    private var globesFrame: Int = -1

    private val BARROWS = "true" == getProperty("client.test.barrows")

    private var barrowsStep: Int = 0

    private var barrowsFrame: Int = -1

    private val ATTACK_STYLES = "true" == getProperty("client.test.attackStyles")

    private var attackStylesFrame: Int = -1

    private val CANNON = "true" == getProperty("client.test.cannon")

    private var cannonFrame: Int = -1

    private val ANTI_DRAG = "true" == getProperty("client.test.antiDrag")

    private var antiDragStep: Int = 0

    private var antiDragFrame: Int = -1

    private val EMOJIS = "true" == getProperty("client.test.emojis")

    private var emojisFrame: Int = -1

    private val KEY_REMAPPING = "true" == getProperty("client.test.keyRemapping")

    private var keyRemapStep: Int = 0

    private var keyRemapFrame: Int = -1

    private var keyRemapYaw: Int = 0

    private val CUSTOM_CURSOR = "true" == getProperty("client.test.customCursor")

    private var cursorStep: Int = 0

    private var cursorFrame: Int = -1

    private var cursorIconPixels: Int = 0

    private val ITEM_STATS = "true" == getProperty("client.test.itemStats")

    private var itemStatsStep: Int = 0

    private var itemStatsFrame: Int = -1

    private val WOODCUTTING = "true" == getProperty("client.test.woodcutting")

    private var woodcuttingFrame: Int = -1

    private val MINING = "true" == getProperty("client.test.mining")

    private var miningFrame: Int = -1

    private val REPORT_BUTTON = "true" == getProperty("client.test.reportButton")

    private var reportStep: Int = 0

    private var reportFrame: Int = -1

    private var reportTexts: String = ""

    private val PLAYER_INDICATORS = "true" == getProperty("client.test.playerIndicators")

    private var playerIndicatorsFrame: Int = -1

    private val SPECIAL_COUNTER = "true" == getProperty("client.test.specialCounter")

    private var specialCounterFrame: Int = -1

    private val REGEN_METER = "true" == getProperty("client.test.regenMeter")

    private var regenMeterFrame: Int = -1

    private var regenMeterShown: Int = -1

    private val RUN_ENERGY = "true" == getProperty("client.test.runEnergy")

    private var runEnergyStep: Int = 0

    private var runEnergyFrame: Int = -1

    private var runEnergyText: String = ""

    private val POISON = "true" == getProperty("client.test.poison")

    private var poisonFrame: Int = -1

    private var poisonSeen: Int = -1

    private val FISHING = "true" == getProperty("client.test.fishing")

    private var fishingStep: Int = 0

    private var fishingFrame: Int = -1

    private val AGILITY = "true" == getProperty("client.test.agility")

    private var agilityStep: Int = 0

    private var agilityFrame: Int = -1

    private val SLAYER = "true" == getProperty("client.test.slayer")

    private var slayerStep: Int = 0

    private var slayerFrame: Int = -1

    private var slayerFailure: String? = null

    private val ITEM_CHARGES = "true" == getProperty("client.test.itemCharges")

    private var itemChargesStep: Int = 0

    private var itemChargesFrame: Int = -1

    private var itemChargesSlot: Int = -1

    private val ITEM_IDENTIFICATION = "true" == getProperty("client.test.itemIdentification")

    private var itemIdentificationStep: Int = 0

    private var itemIdentificationFrame: Int = -1

    private var itemIdentificationSlot: Int = -1

    private val CHAT_NOTIFICATIONS = "true" == getProperty("client.test.chatNotifications")

    private var chatNotificationsFrame: Int = -1

    private val CHAT_FILTER = "true" == getProperty("client.test.chatFilter")

    private var chatFilterFrame: Int = -1

    private val CHAT_HISTORY = "true" == getProperty("client.test.chatHistory")

    private var chatHistoryFrame: Int = -1

    private val COMBAT_LEVEL = "true" == getProperty("client.test.combatLevel")

    private var combatLevelStep: Int = 0

    private var combatLevelFrame: Int = -1

    private var combatLevelText: String = ""

    private var combatLevelFailure: String? = null

    private var combatLevelShown: Int = -1

    private val VIRTUAL_LEVELS = "true" == getProperty("client.test.virtualLevels")

    private var virtualLevelsStep: Int = 0

    private var virtualLevelsFrame: Int = -1

    private var virtualLevelsXp: Int = 0

    private var virtualLevelsShown: Int = -1

    private val METRONOME = "true" == getProperty("client.test.metronome")

    private var metronomeStart: Long = -1

    private var metronomeTicks: Int = 0

    private val INTERACT_HIGHLIGHT = "true" == getProperty("client.test.interactHighlight")

    private var interactStep: Int = 0

    private val SHORTEST_PATH = "true" == getProperty("client.test.shortestPath")

    private var shortestPathStep: Int = 0

    private val ITEM_PRICES = "true" == getProperty("client.test.itemPrices")

    private var itemPricesStep: Int = 0

    /**
     * Unlike most frame counters in this object, this one and fairyRingsFrame start at 0 rather
     * than -1.
     */
    private var itemPricesFrame: Int = 0

    private var itemPricesItem: Int = -1

    private val FAIRY_RINGS = "true" == getProperty("client.test.fairyRings")

    private var fairyRingsStep: Int = 0

    private var fairyRingsFrame: Int = 0

    private var fairyRingsKeyRemapping: Boolean = false

    private var fairyRingsQuests: Array<String>? = null

    private val CHAT_COMMANDS = "true" == getProperty("client.test.chatCommands")

    /**
     * This step starts at -1 rather than 0, unlike most step counters here. botNavStep does the
     * same.
     */
    private var chatCommandsStep: Int = -1

    /**
     * A null value means the home position has not been recorded yet. botNavHome and benchCamera
     * follow the same pattern.
     */
    private var chatCommandsHome: IntArray? = null

    private var chatCommandsFrame: Int = 0

    private val BOT_NAV = "true" == getProperty("client.test.botNav")

    private var botNavStep: Int = -1

    private var botNavHome: IntArray? = null

    private var botNavFrame: Int = 0

    private var botNavFailure: String? = null

    private var shortestPathFrame: Int = -1

    private var shortestPathFailure: String? = null

    private var shortestPathFound: Int = -1

    private var interactFrame: Int = -1

    private var interactNpc: Int = -1

    private val FRIEND_NOTES = "true" == getProperty("client.test.friendNotes")

    private var friendNotesStep: Int = 0

    private var friendNotesFrame: Int = -1

    private val HISCORE = "true" == getProperty("client.test.hiscore")

    private var hiscoreFrame: Int = -1

    private val SCREEN_MARKERS = "true" == getProperty("client.test.screenMarkers")

    private var screenMarkersFrame: Int = -1

    private var screenMarker: ScreenMarkers.Marker? = null

    private val TIME_TRACKING = "true" == getProperty("client.test.timeTracking")

    private var timeTrackingStep: Int = 0

    private var timeTrackingFrame: Int = -1

    private var timeTrackingWas: Int = 0

    private val GRAND_EXCHANGE = "true" == getProperty("client.test.grandExchange")

    private var grandExchangeFrame: Int = -1

    private var grandExchangeSlot: StockMarketOffer? = null

    private var grandExchangePanelWas = false

    private val DEATH_INDICATOR = "true" == getProperty("client.test.deathIndicator")

    private var deathIndicatorStep: Int = 0

    private var deathIndicatorFrame: Int = -1

    private var deathIndicatorFailure: String? = null

    private val NPC_AGGRESSION = "true" == getProperty("client.test.npcAggression")

    private var npcAggressionFrame: Int = -1

    private val HUNTER = "true" == getProperty("client.test.hunter")

    private var hunterFrame: Int = -1

    private val IMPLINGS = "true" == getProperty("client.test.implings")

    private var implingsStep: Int = 0

    private var implingsFrame: Int = -1

    private var implingsFailure: String? = null

    private val COOKING = "true" == getProperty("client.test.cooking")

    private var cookingFrame: Int = -1

    private val SMELTING = "true" == getProperty("client.test.smelting")

    private var smeltingFrame: Int = -1

    private val PRAYER = "true" == getProperty("client.test.prayer")

    private var prayerStep: Int = 0

    private var prayerFrame: Int = -1

    private var prayerOldVarp: Int = 0

    // The varp bit for Protect from Melee.
    private const val PROTECT_FROM_MELEE_BIT = 14

    private val INVENTORY_TAGS = "true" == getProperty("client.test.inventoryTags")

    private var inventoryTagsStep: Int = 0

    private var inventoryTagsFrame: Int = -1

    private var inventoryTagsSlot: Int = -1

    private val INVENTORY_GRID = "true" == getProperty("client.test.inventoryGrid")

    private var inventoryGridStep: Int = 0

    private var inventoryGridFrame: Int = -1

    private var inventoryGridSlot: Int = -1

    private var inventoryGridWasEnabled = false

    private var inventoryGridHeld: Component? = null

    /**
     * This single Component is created once when the object loads and is shared by every run of
     * the inventory grid check.
     */
    private val inventoryGridParent = Component()

    private val EXAMINE = "true" == getProperty("client.test.examine")

    private var examineFrame: Int = -1

    private const val RUNE_SCIMITAR = 1333

    private val ENTITY_HIDER = "true" == getProperty("client.test.entityHider")

    private var entityHiderStep: Int = 0

    private var entityHiderFrame: Int = -1

    private var entityHiderNpcs: Int = 0

    private val ANIMATION_SMOOTHING = "true" == getProperty("client.test.animationSmoothing")

    private var animationSmoothingStep: Int = 0

    private var animationSmoothingFrame: Int = -1

    private var animationSmoothingCount: Int = 0

    private var animationSmoothingOffCount: Int = 0

    private var animationSmoothingWasEnabled = false

    private val SCREENSHOT = "true" == getProperty("client.test.screenshot")

    private var screenshotFrame: Int = -1

    /**
     * This flag starts false.
     */
    private var screenshotDate = false

    private var entityHiderWasEnabled = false

    private var inventoryTagsWasEnabled = false

    private var implingsWasEnabled = false

    private var npcAggressionWasEnabled = false

    // The world-map interface and its close button component.
    private const val WORLD_MAP = 755

    /**
     * This is used together with WORLD_MAP. It is a component within that interface, not a
     * separate interface.
     */
    private const val WORLD_MAP_CLOSE = 44

    private var chatFilterWasEnabled = false

    private var itemIdentificationWasEnabled = false

    private var bankFrame = -1

    private val BOOSTS = "true" == getProperty("client.test.boosts")

    private var boostsStep: Int = 0

    private var boostsFrame: Int = -1

    private var boostsSummary = ""

    private val OVERLAY_DRAG = "true" == getProperty("client.test.overlayDrag")

    private var dragStep: Int = 0

    private var dragFrame: Int = -1

    private var dragSummary = ""

    private var dragStartX: Int = 0

    private var dragStartY: Int = 0

    private var opponentFrame = -1

    private var xpTrackerStep: Int = 0

    private var xpScrollSummary = ""

    private var xpTrackerFrame: Int = -1

    private val OBJECT_MARKERS = "true" == getProperty("client.test.objectMarkers")

    private var objectStep: Int = 0

    private var objectFrame: Int = -1

    private var objectMarked: IntArray? = null

    private val GROUND_ITEMS = "true" == getProperty("client.test.groundItems")

    private var groundItemsStep: Int = 0

    private var groundItemsFrame: Int = -1

    private var groundItemsSummary = ""

    /**
     * MARKER_FRAMES and the other _FRAMES and _WAIT constants are counted in frames, not
     * milliseconds.
     */
    private const val MARKER_FRAMES = 40

    private const val BACKPACK = 93

    private const val GLORY_4 = 1712

    private const val CLEAN_GUAM = 249

    private const val COINS = 995

    private const val COOKS_ASSISTANT = 6

    private const val SHARK = 385

    private const val FIXED_TAB_AREA_X = 547

    private const val RESIZABLE_SIDE_BOX = 75

    private const val FIXED_TAB_AREA_WIDTH = 190

    /**
     * BANK_WAIT_FRAMES and BARROWS_WAIT_FRAMES are each 500 frames, which is double the FRAMES
     * default of 250.
     */
    private const val BANK_WAIT_FRAMES = 500

    private const val BARROWS_WAIT_FRAMES = 500

    private var markerStep: Int = 0

    private var markerFrame: Int = -1

    private var markersWereEnabled: Boolean = false

    /**
     * This holds the marker count taken before the check, for comparison afterwards.
     */
    private var markersBefore: Int = 0

    private val MEDIA = "false" != getProperty("client.test.media")

    private const val MEDIA_FRAMES = 300

    private var mediaStep: Int = 0

    private var mediaFrame: Int = -1

    /**
     * This text starts empty and is filled in as the media check runs.
     */
    private var mediaBuilt = ""

    private val MENU_WALK = "false" != getProperty("client.test.menuWalk")

    /**
     * MENU_CHECK is off by default, while MENU_WALK next to it is on by default.
     */
    private val MENU_CHECK = "true" == getProperty("client.test.menuCheck")

    /**
     * An empty string means no NPC menu check is requested. npcMenuChecked limits that check to
     * one pass.
     */
    private val NPC_MENU = getProperty("client.test.npcMenu", "")

    private var npcMenuChecked = false

    private val PLUGIN_MANAGER = "true" == getProperty("client.test.pluginManager")

    private var pluginManagerStep: Int = 0

    private var pluginManagerFrame: Int = -1

    /**
     * A value of -1 means the tip lines have not been counted yet.
     */
    private var pluginManagerTipLines: Int = -1

    private var pluginManagerSearched = false

    private const val MENU_WALK_FRAMES = 400

    private var menuWalkFrame: Int = -1

    /**
     * The start, home and away coordinates all begin at -1, which means no position has been
     * recorded.
     */
    private var menuWalkStartX: Int = -1

    private var menuWalkStartY: Int = -1

    private var menuWalkStep: Int = 0

    private var menuWalkHomeX: Int = -1

    private var menuWalkHomeY: Int = -1

    private var menuWalkAwayX: Int = -1

    private var menuWalkAwayY: Int = -1

    // -1 leaves the toolkit unchanged.
    private val TOOLKIT = getInteger("client.test.toolkit", -1)

    /**
     * The default of 0 leaves the bench count at zero.
     */
    private val BENCH = getInteger("client.test.bench", 0)

    private val BENCH_MODE = getProperty("client.test.benchMode", "")

    /**
     * BENCH_POSITION is read from client.test.scenePosition, not from a property named after
     * bench.
     */
    private val BENCH_POSITION = getProperty("client.test.scenePosition", "")

    private var benchArrived = false

    private var benchDrawCalls: Long = 0

    /**
     * This array holds three running totals, one per category. Its length must match the number of
     * categories that are counted.
     */
    private val benchCategories = LongArray(3)

    private var benchTriangles: Long = 0

    private var benchHomeFrame = -1

    private var benchCamera: IntArray? = null

    private val BENCH_WINDOW = getProperty("client.test.benchWindow", "")

    /**
     * BENCH_SETTLE is a number of frames.
     */
    private const val BENCH_SETTLE = 60

    private var benchModeFrame = -1

    private var benchTimes: DoubleArray? = null

    /**
     * A value of -1 means no count has been taken yet. benchTimes stays null until times are
     * recorded.
     */
    private var benchCount = -1
}
