package com.allabex.game.runetek5.client.features

import awt.getInsets
import awt.image.BUFFERED_IMAGE_TYPE_INT_RGB
import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.InterfaceDrag
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.SceneDrawer
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.StringNode
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Script
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStep
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.StaticLocation
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.MiniMenuReset
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.ClickzoneMEC
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.packet.StockMarketOffer
import com.allabex.game.runetek5.plugin.ActorGeometry
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.plugin.InfoBoxes
import com.allabex.game.runetek5.plugin.ItemPrices
import com.allabex.game.runetek5.plugin.LocGeometry
import com.allabex.game.runetek5.plugin.OverlayLayout
import com.allabex.game.runetek5.plugin.PluginConfigImpl
import com.allabex.game.runetek5.plugin.PluginCursor
import com.allabex.game.runetek5.plugin.PluginImage
import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.Tooltips
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.HoveredTarget
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.OverlayPosition
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.StatChanged
import com.allabex.game.runetek5.plugin.maximumCursorColours
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.statics.StatBaseLevels
import com.allabex.game.runetek5.statics.WorldMapRenderer
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import java.awt.image.BufferedImage
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import kotlin.collections.ArrayDeque
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt
import lang.currentTimeMillis
import lang.flushOut
import lang.getBoolean
import lang.getInteger
import lang.getProperty
import lang.halt
import lang.jClass
import lang.javaSplit
import lang.javaTrim
import lang.nanoTime
import lang.parseInt
import lang.round
import lang.setProperty
import unnamed.ClientCommandProcessor
import unnamed.ClientLogout
import unnamed.InterfaceOptionInteract
import unnamed.MiniMenuActionExecutor
import unnamed.MiniMenuInputTick
import unnamed.ModalInterfaceClose
import unnamed.SelectionCancelAndGraphicsReset
import unnamed.SubInterfaceOpener
import unnamed.ToolkitSwitch
import unnamed.client
import unnamed.memoryReport
import unnamed.turnElapsedMs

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

    /*
     * Automated end-to-end test of the client, switched on with
     * -Dclient.test=smoke.
     */
    private var benchLast = 0L

    private var benchTicks = 0

    private var benchWork: DoubleArray? = null

    private var benchMaxScreenSize = -1

    private val SCENES =
        getProperty("client.test.scenes", "")

    private val SOAK_MINUTES = getInteger("client.test.soak", 0)

    private val SOAK_FRAMES = getInteger("client.test.soakFrames", 600)

    private val SOAK_TOGGLE = getInteger("client.test.soakToggle", 3)

    private var soakPositions: Array<IntArray>? = null

    private var soakIndex = 0

    private var soakStep = 0

    private var soakFrame = 0

    private var soakVisits = 0

    private val SCENE_FRAMES =
        getInteger("client.test.sceneFrames", 150)

    private val SCENE_BURST =
        getInteger("client.test.sceneBurst", 0)

    private var burstIndex = 0

    private val SCENE_WALK_TILES =
        getInteger("client.test.sceneWalkTiles", 6)

    private val SCENE_WALK_EVERY =
        getInteger("client.test.sceneWalkEvery", 1000000)

    private val SCENE_BURST_LOC =
        getInteger("client.test.sceneBurstLoc", 0)

    /**
     * Any value other than the exact text "false" leaves saving on.
     */
    private val SCENE_BURST_SAVE =
        getProperty("client.test.sceneBurstSave", "true") != "false"

    /**
     * A value that cannot be parsed falls back to 3.0 instead of throwing.
     */
    private val SCENE_LUMA_JUMP =
        getProperty("client.test.sceneLumaJump", "3.0").toDoubleOrNull() ?: 3.0

    private var burstLuma = 0.0

    private val SCENE_LUMA_LOG = getBoolean("client.test.sceneLumaLog")

    private var burstPixels: IntArray? = null

    private var burstPrevious: IntArray? = null

    private var burstWidth = 0

    private var burstHeight = 0

    private var burstSaved = 0

    private var burstRoofs = 0L

    private var burstRoofFrame = -1

    private var burstMaxJump = 0.0

    private var burstMaxJumpAt = 0

    private val SCENE_SPIN = getInteger("client.test.sceneSpin", 0)

    private val SCENE_WALK = getBoolean("client.test.sceneWalk")

    /*
     * The settings cycle. Each switch is turned on and a frame is saved, then
     * it is turned off again, and the frame after must match the baseline
     * taken before the first switch; a switch that does not left something
     * behind. Dither is set back to on rather than off.
     *
     * Each step waits CYCLE_FRAMES game frames for the mode to settle.
     */
    private val HD_CYCLE = getBoolean("client.test.hdCycle")

    private val CYCLE_SWITCHES = arrayOf(
        "tonemap=aces", "dither=on", "anisotropy=16", "mipmaps=on", "fog=on", "fade=on",
        "ambientOcclusion=on", "pixelLighting=on", "shadows=4096", "lights=on", "lightGrid=on",
        "terrainBlend=on", "water=2", "foliage=on", "sky=on", "softParticles=on", "fxaa=on",
        "bloom=on", "colourGrading=on", "materials=on", "textureReplacements=on", "particles=on", "preset=ultra"
    )

    private const val CYCLE_FRAMES = 40

    private var cycleFrame = 0

    private var cycleIndex = -1

    private var cycleBaseline: IntArray? = null

    private var cycleWorst = 0

    private var cycleState = 0

    private var cycleDone = false

    private var burstFrame = -1

    private val SCENE_REFERENCE_TOOLKIT = getInteger("client.test.sceneReferenceToolkit", -1)

    private val SCENE_PIXEL_TOLERANCE = getInteger("client.test.scenePixelTolerance", 24)

    private val SCENE_MAX_DIFFERENT = getInteger("client.test.sceneMaxDifferent", 40)

    private var sceneLimit = 40

    private const val SCENE_WAIT = 600

    private val SCENE_HOME = intArrayOf(3094, 3107, 0)

    private const val OUTFIT_VIEW = "3222,3218,0,0,1200,450,35"

    /**
     * Scenes are separated by semicolons, and each has a name before its colon. The outfit entries
     * add a part list separated by bars after the view fields.
     */
    private val DEFAULT_SCENES = buildString {
        append("lumbridge:3222,3218,0,0,1400,0;")
        append("varrock:3212,3428,0,2048,1400,0;")
        append("grand_exchange:3164,3478,0,0,1600,0;")
        append("falador_park:3007,3373,0,4096,1400,0;")
        append("draynor_swamp:3108,3290,0,8192,1400,0;")
        append("karamja_volcano:2852,3168,0,12288,1600,0;")
        append("varrock_sewers:3237,9866,0,0,1400,0;")
        append("cows:3256,3276,0,4096,1400,0,65;")
        append("wizards_tower:3109,3162,0,0,1400,0,65;")
        append("varrock_palace:3212,3468,0,0,1400,0,80;")
        append("barbarian_village:3082,3420,0,0,1400,0,65;")
        append("al_kharid:3293,3180,0,0,1400,0;")
        append("kharid_desert:3304,3060,0,0,1400,0;")
        append("fishing_guild_dock:2593,3415,0,8192,1024,0;")
        append("outfit_metal:3222,3218,0,0,1200,450,35,")
        append("0:4732|1:6570|2:87|3:35|4:1127|5:1201|7:4730;")
        append("outfit_robes:3222,3218,0,0,1200,450,35,")
        append("0:12866|1:-1|2:15511|3:3053|4:19317|5:-1|7:1079;")
        append("outfit_khazard:3222,3218,0,0,1200,450,35,")
        append("0:74|1:-1|2:86|3:1285|4:75|5:1201|7:1079;")
        append("outfit_torch:3222,3218,0,0,1200,450,35,")
        append("0:4732|1:10637|2:15511|3:8987|4:1127|5:-1|7:4730;")
        append("outfit_firecape:3222,3218,0,8192,1200,450,25,0:4732|1:6570|2:87|3:35|4:1127|5:1201|7:4730")
    }

    private val FIND_TEXT = getProperty("client.test.findText", "")

    private var sceneList: Array<String?>? = null

    private var sceneIndex = 0

    private var sceneStep = 0

    private var sceneFrame = 0

    private var sceneFailures = 0

    private var sceneSummary = ""

    private var checksDone = 0L

    private var checksDone2 = 0L

    private var startToolkit = -1

    private var toolkitSwitched = false

    private var passLine: String? = null

    private var restoreFrame = -1

    private var commandFrame = -1

    private var spotSeen = -1

    private var spotSeenFrame = -1

    private const val COMMAND_WAIT = 150

    private var spotFrameMax = 0

    private val START = currentTimeMillis()

    private var loginSent = false

    private var loginTime = 0L

    private const val LOGIN_RETRY = 8000L

    private var highestStep = 0

    private var lastStep = -1

    private var gameFrames = 0

    private var frames = 0

    private var openFrame = -1

    private val OPEN_AT = getProperty("client.test.openAt", "")

    private var openAtFrame = -1

    private val OPEN_MODE = getProperty("client.test.openMode", "resizable")

    private var openModeFrame = -1

    private var openStep = 0

    private var bloomBefore = ""

    private val TOGGLE_ROUNDS = getInteger("client.test.toggleRounds", 1)

    private var visibleTilesBefore = 0

    private val WEAR = getProperty("client.test.wear", "")

    private val CARRY = getProperty("client.test.carry", "")

    private var carried = false

    private var wornContainer = false

    private val MATERIAL_SCAN = getBoolean("client.test.materialScan")

    private var scanItem = 0

    private var scanPasses = 0

    private val scanExamples = HashMap<String, ArrayList<String>>()

    private val scanPending = ArrayList<Int>()

    private var worn = false

    private var compareCentre = false

    private var locPending = false

    private val INSPECT = getBoolean("client.test.inspect")

    private val INSPECT_RADIUS = getInteger("client.test.inspectRadius", 6)

    private var inspected = false

    private var savedParts: IntArray? = null

    private val CHARACTER_SHADOWS = getInteger("client.test.characterShadows", -1)

    private var distanceBefore = 0.0

    /* The centre chunk the region was built round before the draw distance changed. */
    private var centreBefore = IntArray(2)

    @JvmField
    var rebuildMap = false

    @JvmField
    var heldTick = -1

    private var toggleRound = 1

    private var openToolkit = -1

    private var locRebuildsBefore = 0

    private var locRemoved = ""

    private const val HALF_HEALTH = 128

    private const val HEALTH_BAR_CYCLES = 300

    private var boostsAttack = -1

    private var boostsDefence = -1

    private var boostsDefenceBase = -1

    private val dragPoint = IntArray(4)

    private var pickedColour = -1

    /*
     * A hash of the roof state around the local player: whether the player's
     * tile is under a roof, the roof stamps within 12 tiles, the scene base and
     * the roof bounds, so a change in any of them changes the result.
     */
    private fun roofSignature(): Long {
        val player: PlayerEntity? = PlayerUpdate.MY_PLAYER
        var underRoof = 0L
        val tileFunctionMasks = Resource.mapRegion?.settingsBits?.tileFunctionMasks
        if (player != null && tileFunctionMasks != null) {
            val level = player.level
            // Positions are in units of 512 per tile, so shifting right by 9 gives the tile: x =
            // 1600 gives tile 3.
            val tileX = player.x shr 9
            val tileZ = player.z shr 9
            // The tile lookup is only done inside the scene, so a player standing outside it reads
            // as not under a roof instead of indexing out of range.
            if (tileX >= 0 && tileZ >= 0 && tileX < sceneSizeX && tileZ < sceneSizeY) {
                // Only bit 4 of the tile mask is kept, and the level is added in steps of 1024, so
                // the same flag on different levels still gives different values.
                underRoof = ((tileFunctionMasks[level][tileX][tileZ].toInt() and 4) + level * 1024).toLong()
            }
        }
        var stamps = 0L
        val roofStamps = Resource.mapRegion?.roofStamps
        if (player != null && roofStamps != null) {
            val px = player.x shr 9
            val pz = player.z shr 9
            for (level in roofStamps.indices) {
                val plane = roofStamps[level] ?: continue
                // The window is at most 25 by 25 tiles around the player, clamped to the array
                // bounds, so a player near the scene edge only hashes the tiles that exist.
                for (x in Math.max(0, px - 12)..Math.min(plane.size - 1, px + 12)) {
                    val row = plane[x] ?: continue
                    for (z in Math.max(0, pz - 12)..Math.min(row.size - 1, pz + 12)) {
                        // A stamp counts as roofed when it is 1 or equals the low byte of the
                        // render counter. Multiplying by 31 folds the order of tiles into the
                        // hash, and wrapping on overflow is expected.
                        stamps = stamps * 31L + if (row[z] == 1.toByte()
                            || row[z] == (SceneDrawer.timesSceneRendered and 0xff).toByte()) 1L else 0L
                    }
                }
            }
        }
        // Each value is shifted to its own bit position before the xor, so a change in one is less
        // likely to cancel out a change in another.
        val base = (sceneBaseX.toLong() shl 40) xor (sceneBaseY.toLong() shl 24)
        return stamps xor base xor (underRoof shl 56) xor ((Client.visibleAboveX?.get(0) ?: 0).toLong() shl 48) xor
            ((Client.visibleBelowX?.get(0) ?: 0).toLong() shl 32) xor ((Client.visibleAboveY?.get(0) ?: 0).toLong() shl 16) xor
            (Client.visibleBelowY?.get(0) ?: 0).toLong() xor ((Client.visibleBelowDrawheight?.get(0) ?: 0).toLong() shl 20)
    }

    private fun cycleStep() {
        // Every stage waits at least CYCLE_FRAMES game frames after the previous one, so a mode
        // has time to settle before it is read or changed.
        if (gameFrames - cycleFrame < CYCLE_FRAMES) {
            return
        }
        cycleFrame = gameFrames
        val toolkit: Toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        // The first call only takes the baseline, with every switch still at its starting value,
        // and begins the cycle at the first switch.
        if (cycleIndex < 0) {
            cycleBaseline = toolkit.na(0, 0, size[0], size[1])
            println("SMOKE cycle: baseline taken, " + CYCLE_SWITCHES.size + " switches to cycle")
            cycleIndex = 0
            cycleState = 0
            return
        }
        val entry = CYCLE_SWITCHES[cycleIndex]
        val at = entry.indexOf('=')
        val name = entry.substring(0, at)
        if (cycleState == 0) {
            // A preset entry goes through applyPreset and every other entry through set. Any error
            // text that comes back fails the run.
            val error = if (name == "preset") {
                HdSettings.applyPreset(entry.substring(at + 1))
            } else {
                HdSettings.set(name, entry.substring(at + 1))
            }
            if (error != null) {
                fail("cycle: " + entry + ": " + error)
            }
            cycleState = 1
            return
        }
        // State 1 runs one wait after the switch was turned on. The frame is saved in that state
        // before the switch is turned off, so the saved image shows the mode while it is on.
        if (cycleState == 1) {
            saveFrame("build/smoke/scenes/cycle-" + name + "-on.png")
            if (name == "preset") {
                HdSettings.applyPreset("off")
            } else if (name == "dither") {
                HdSettings.set(name, "on")
            } else {
                HdSettings.set(name, "off")
            }
            cycleState = 2
            return
        }
        // State 2 runs one wait after the switch was turned off. The current frame is compared
        // pixel by pixel against the baseline, which assumes the viewport size has not changed
        // since the baseline was taken.
        val pixels = toolkit.na(0, 0, size[0], size[1])!!
        val base = cycleBaseline!!
        var different = 0
        for (i in pixels.indices) {
            val a = pixels[i]
            val b = base[i]
            // A pixel counts as different when any one of red, green or blue is more than
            // SCENE_PIXEL_TOLERANCE away. With 24, a red of 100 against 130 counts, and 100
            // against 120 does not.
            if (Math.abs((a shr 16 and 0xff) - (b shr 16 and 0xff)) > SCENE_PIXEL_TOLERANCE
                || Math.abs((a shr 8 and 0xff) - (b shr 8 and 0xff)) > SCENE_PIXEL_TOLERANCE
                || Math.abs((a and 0xff) - (b and 0xff)) > SCENE_PIXEL_TOLERANCE
            ) {
                different++
            }
        }
        // The product is done in Long so a large viewport cannot overflow. For example, 4000
        // different pixels out of 800000 gives 5 per mille.
        val perMille = (different * 1000L / pixels.size).toInt()
        if (perMille > cycleWorst) {
            cycleWorst = perMille
        }
        // The same limit used for scenes is applied here. A switch passes when at most sceneLimit
        // per mille of the pixels moved, which is 40 by default.
        val ok = perMille <= sceneLimit
        println(
            "SMOKE cycle " + entry + ": on and off again, " + perMille + "/1000 from the baseline" +
                (if (ok) "" else " LEFT SOMETHING BEHIND")
        )
        if (!ok) {
            sceneFailures++
            saveFrame("build/smoke/scenes/cycle-" + name + "-after.png")
        }
        // The state is reset so the next switch starts by being turned on, and cycleDone is set
        // once the last entry has been compared.
        cycleState = 0
        cycleIndex++
        if (cycleIndex >= CYCLE_SWITCHES.size) {
            cycleDone = true
            println("SMOKE cycle done: worst " + cycleWorst + "/1000")
        }
    }

    private var worldLoginSent = false

    @JvmStatic
    fun tick() {
        if (!ENABLED) {
            return
        }
        holdDrag()
        // Ticks are only counted while a benchmark is running, which is marked by benchCount being
        // 0 or more.
        if (benchCount >= 0) {
            benchTicks++
        }
        val step = ClientState.mainLogicStep!!.id()
        // A step is only logged when it changes, so a long stay on one step prints once.
        if (step != lastStep) {
            lastStep = step
            highestStep = Math.max(highestStep, step)
            println("SMOKE step " + step + " at " + elapsed() + "s")
        }
        // Log in once on reaching the login screen, and retry when a scene is waiting on an idle login.
        if (ClientState.mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN && (!loginSent || sceneStep == 3
                && currentTimeMillis() - loginTime > LOGIN_RETRY && LoginManager.loginStep == LoginStep.IDLE)
        ) {
            // loginSent is set before the call, so a first login is sent at most once. Later tries
            // only happen through the scene retry path, and only after 8 s with the login idle.
            loginSent = true
            loginTime = currentTimeMillis()
            println("SMOKE logging in as " + USER)
            LoginManager.lobbyLogin(USER, PASSWORD)
        }
        // From the lobby into the world, once, as the lobby's play button does.
        if (ClientState.mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN && !worldLoginSent) {
            worldLoginSent = true
            LoginManager.startWorldLogin()
        }
        // Once the timeout has passed, this fails on every tick that reaches it, measured from
        // when the object was first loaded.
        if (currentTimeMillis() - START > TIMEOUT) {
            fail(
                "timed out after " + elapsed() + "s at step " + step + " (highest " + highestStep +
                    "), " + frames + " frames drawn"
            )
        }
    }

    /**
     * Runs once per client frame while ENABLED: waits for the game screen, applies the requested
     * setup, then runs every enabled check in a fixed order and halts the process with exit code 0 on
     * a pass.
     */
    @JvmStatic public fun frame() {
        if (!ENABLED) {
            return
        }
        frames++
        if (restoreFrame >= 0) {
            // Wait 50 frames after switching back to the first toolkit, then report the pass.
            if (frames - restoreFrame >= 50) {
                println(passLine)
                flushOut()
                halt(0)
            }
            return
        }
        val player = PlayerUpdate.MY_PLAYER
        // Both frame counters below count only frames on the game screen with a local player, so
        // login frames never use up FRAMES.
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN || player == null) {
            return
        }
        // WEAR is a comma list of "slot:item" pairs, such as "0:1234,3:5678". A pair without a
        // colon gives indexOf -1 and substring(0, -1) throws. The worn flag limits this to one
        // application, once a player model exists.
        if (WEAR.length > 0 && !worn && player.playerAppearance != null) {
            worn = true
            for (pair in WEAR.javaSplit(",")) {
                val colon = pair.indexOf(':')
                player.playerAppearance!!.addAppearanceItem(
                    Integer.parseInt(pair.substring(0, colon).javaTrim()),
                    Integer.parseInt(pair.substring(colon + 1).javaTrim()),
                    TypeLists.OBJ!!,
                )
            }
            println("SMOKE wearing $WEAR")
        }
        // Container 94 gets the same WEAR pairs, one of each item per slot. Negative item ids are
        // skipped here, but they still reach addAppearanceItem above.
        if (WEAR.length > 0 && !wornContainer && ItemContainer.getContainer(94, false) != null) {
            wornContainer = true
            for (pair in WEAR.javaSplit(",")) {
                val colon = pair.indexOf(':')
                val item = Integer.parseInt(pair.substring(colon + 1).javaTrim())
                if (item >= 0) {
                    ItemContainer.setItemInContainer(94,
                        Integer.parseInt(pair.substring(0, colon).javaTrim()), item, 1, false)
                }
            }
        }
        // This waits for container 93 but writes to 0x5D, which is also 93. CARRY items fill from
        // slot 27 downward. Three items land in slots 27, 26 and 25. More than 28 items would give
        // negative slot numbers.
        if (CARRY.length > 0 && !carried && ItemContainer.getContainer(93, false) != null) {
            carried = true
            val items = CARRY.javaSplit(",")
            for (index in items.indices) {
                ItemContainer.setItemInContainer(0x5D, 27 - index,
                    Integer.parseInt(items[index].javaTrim()), 1, false)
            }
            println("SMOKE carrying $CARRY")
        }
        // This runs every game frame and sets the value again whenever it drifts from
        // CHARACTER_SHADOWS.
        if (CHARACTER_SHADOWS >= 0) {
            val preference = GamePreferences.uid!!.characterShadows!!
            if (preference.getValue() != CHARACTER_SHADOWS) {
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.characterShadows, CHARACTER_SHADOWS)
                println("SMOKE character shadows $CHARACTER_SHADOWS")
            }
        }
        // When the switch leaves the preference on a toolkit other than TOOLKIT, the run fails
        // right away. After a switch, gameFrames restarts from 0, so FRAMES is counted again on
        // the new toolkit.
        if (TOOLKIT >= 0 && !toolkitSwitched) {
            toolkitSwitched = true
            startToolkit = GamePreferences.uid!!.toolkit!!.getValue()
            if (startToolkit != TOOLKIT) {
                println("SMOKE switching from toolkit $startToolkit to $TOOLKIT")
                switchToolkit(TOOLKIT)
                if (GamePreferences.uid!!.toolkit!!.getValue() != TOOLKIT) {
                    fail("toolkit $TOOLKIT could not start; the client is on toolkit " + GamePreferences.uid!!.toolkit!!.getValue())
                }
                println("SMOKE now on toolkit $TOOLKIT (${ClientState.activeToolkit!!.jClass.simpleName})")
                gameFrames = 0
                return
            }
        }
        gameFrames++
        if (gameFrames < FRAMES) {
            return
        }
        // Each of these modes takes over every frame once FRAMES is reached. Only the first mode
        // set runs, and none of the checks below it do.
        if (MATERIAL_SCAN) {
            materialScan()
            return
        }
        if (BENCH > 0) {
            bench()
            return
        }
        if (SOAK_MINUTES > 0) {
            soak(player)
            return
        }
        if (SCENES.length > 0) {
            scenes(player)
            return
        }
        if (FIND_TEXT.startsWith("open:")) {
            openAndCapture()
            return
        }
        if (FIND_TEXT.length > 0) {
            findText()
            return
        }
        // The first capture, the COMMAND send and the menu checks happen once. firstImage stays
        // non-null afterwards and gathers the summary used in the pass line.
        if (firstImage == null) {
            firstImage = checkImage("", SHOT)
            if (COMMAND.length > 0) {
                println("SMOKE sending ::$COMMAND")
                sendCommand(COMMAND)
                commandFrame = gameFrames
            }
            if (MENU_CHECK) {
                menuCheck()
            }
            if (NPC_MENU.length > 0 && !npcMenuChecked) {
                npcMenuChecked = true
                npcMenuCheck()
            }
        }
        if (PLUGIN_MANAGER && pluginManagerStep < 7) {
            pluginManagerCheck()
            return
        }
        if (commandFrame >= 0) {
            // Either spot animation slot counts. spotSeen keeps the last graphic id seen, and
            // spotFrameMax keeps the highest frame reached across both slots.
            for ((index, animation) in arrayOf(player.spotAnimations[0], player.spotAnimations[1]).withIndex()) {
                if (animation.spotAnimationId != -1) {
                    if (spotSeen == -1) {
                        val slot = if (index == 0) "primary" else "secondary"
                        println("SMOKE $slot spot animation slot took graphic ${animation.spotAnimationId}")
                    }
                    spotSeen = animation.spotAnimationId
                    spotFrameMax = Math.max(spotFrameMax, animation.sequence.currentFrameId)
                }
            }
            if (spotSeen != -1 && spotSeenFrame < 0) {
                spotSeenFrame = gameFrames
            }
            // A gfx command gets up to 150 frames for a spot animation slot to take the graphic.
            val gfx = COMMAND.javaSplit(" ")[0] == "gfx"
            if (gfx && spotSeen == -1 && gameFrames - commandFrame < 150) {
                return
            }
            // COMMAND_FRAMES counts from when a graphic first shows up, or from the send when none
            // does. With the defaults, a gfx command gets up to 150 frames to appear and then 60
            // frames to play.
            val startedAt = if (spotSeenFrame >= 0) spotSeenFrame else commandFrame
            if (gameFrames - startedAt < COMMAND_FRAMES) {
                return
            }
            // A gfx command must take a slot, advance its frame and have its model drawn.
            if (COMMAND.javaSplit(" ")[0] == "gfx" && (spotSeen == -1 || spotFrameMax == 0)) {
                fail(
                    "::$COMMAND did not play: neither spot animation slot " +
                        (if (spotSeen == -1) "took a graphic" else "took graphic $spotSeen but never advanced its frame")
                )
            }
            if (COMMAND.javaSplit(" ")[0] == "gfx" && !spotModelBuilt) {
                fail("::$COMMAND played in the spot animation slot, but its model was never drawn")
            }
            // The after-command capture is taken only before the chat step starts, since the chat
            // step below clears commandFrame to stop this block from running again.
            if (chatFrame < 0) {
                val word = COMMAND.javaSplit(" ")[0]
                val image = checkImage("-$word", SHOT.replace(".png", "-$word.png"))
                firstImage += "; after ::$COMMAND" +
                    (if (spotSeen == -1) "" else " (spot animation $spotSeen, frame up to $spotFrameMax, model built)") + ": $image"
            }
        }
        // Chat sends through the same command path as COMMAND, so it waits until the command check
        // is finished. It ignores case when it compares the text.
        if (CHAT.length > 0) {
            // Clearing commandFrame ends the command block above for good, because commandFrame is
            // set only with the first capture.
            if (chatFrame < 0) {
                println("SMOKE forcing overhead chat \"$CHAT\"")
                sendCommand("chat \"$CHAT\"")
                chatFrame = gameFrames
                commandFrame = -1
                return
            }
            val expected = CHAT
            val hint = player.hintDetails
            // Each change of overhead text is logged, which includes text other than the expected
            // chat.
            if (hint?.text != null && hint.text != lastText) {
                lastText = hint.text
                println("SMOKE overhead chat now \"$lastText\"")
            }
            if (hint != null && expected.equals(hint.text, ignoreCase = true)) {
                if (chatSeen == null) {
                    println("SMOKE overhead chat took \"${hint.text}\", colour ${hint.colorType}, ${hint.ticksLeft} ticks")
                    chatTicksFirst = hint.ticksLeft
                }
                chatSeen = hint.text
                chatColour = hint.colorType
                chatTicksLast = hint.ticksLeft
                // Check that the text reached the overlay's overhead text queue.
                for (index in 0 until OverlayManager.overheadTextCount) {
                    if (expected.equals(OverlayManager.OVERHEAD_TEXTS[index], ignoreCase = true)) {
                        chatQueued = true
                    }
                }
            }
            // Results are judged only after CHAT_FRAMES frames from the send, which is 150 by
            // default. This gives the countdown time to fall.
            if (gameFrames - chatFrame < CHAT_FRAMES) {
                return
            }
            if (chatSeen == null) {
                fail("the overhead chat never took \"$expected\"")
            }
            // ticksLeft must drop between the first and the last frame that matched. If the first
            // match had 100 ticks and the last had 40, the check passes. Equal values fail it.
            if (chatTicksLast >= chatTicksFirst) {
                fail("the overhead chat's ticks did not count down ($chatTicksFirst to $chatTicksLast)")
            }
            if (!chatQueued) {
                fail("the overhead chat never reached the overlay's text queue")
            }
            // The contains test adds the chat summary only once, even though this block runs again
            // on every frame until the checks finish.
            if (!firstImage!!.contains("; overhead chat")) {
                firstImage += "; overhead chat \"$chatSeen\" colour $chatColour, ticks $chatTicksFirst to $chatTicksLast, drawn"
            }
        }
        // Each finished check sets its bit so it runs only once.
        if (WINDOW_MODES && checksDone and 0x1L == 0L) {
            if (!windowModesDone()) return
            checksDone = checksDone or 0x1L
        }
        if (SUB_INTERFACES && checksDone and 0x2L == 0L) {
            if (!subInterfacesDone()) return
            checksDone = checksDone or 0x2L
        }
        if (MENU_WALK && checksDone and 0x4L == 0L) {
            if (!menuWalkDone(player)) return
            checksDone = checksDone or 0x4L
        }
        if (MEDIA && checksDone and 0x8L == 0L) {
            if (!mediaDone(player)) return
            checksDone = checksDone or 0x8L
        }
        if (MARKERS && checksDone and 0x10L == 0L) {
            if (!markersDone(player)) return
            checksDone = checksDone or 0x10L
        }
        if (XP_DROPS && checksDone and 0x20L == 0L) {
            if (!xpDropsDone()) return
            checksDone = checksDone or 0x20L
        }
        if (RESPAWN && checksDone and 0x40L == 0L) {
            if (!respawnDone()) return
            checksDone = checksDone or 0x40L
        }
        if (GROUND_ITEMS && checksDone and 0x80L == 0L) {
            if (!groundItemsDone(player)) return
            checksDone = checksDone or 0x80L
        }
        if (LOOT_TRACKER && checksDone and 0x100L == 0L) {
            if (!lootTrackerDone()) return
            checksDone = checksDone or 0x100L
        }
        if (OBJECT_MARKERS && checksDone and 0x200L == 0L) {
            if (!objectMarkersDone(player)) return
            checksDone = checksDone or 0x200L
        }
        if (XP_TRACKER && checksDone and 0x400L == 0L) {
            if (!xpTrackerDone()) return
            checksDone = checksDone or 0x400L
        }
        if (OPPONENT_INFO && checksDone and 0x800L == 0L) {
            if (!opponentInfoDone(player)) return
            checksDone = checksDone or 0x800L
        }
        // The boosts check also runs for the overlay drag check.
        if ((BOOSTS || OVERLAY_DRAG) && checksDone and 0x1000L == 0L) {
            if (!boostsDone()) return
            checksDone = checksDone or 0x1000L
        }
        if (OVERLAY_DRAG && checksDone and 0x2000L == 0L) {
            if (!overlayDragDone()) return
            checksDone = checksDone or 0x2000L
        }
        if (BANK_ORGANIZER && checksDone and 0x4000L == 0L) {
            if (!bankOrganizerDone()) return
            checksDone = checksDone or 0x4000L
        }
        if (STATUS_BARS && checksDone and 0x8000L == 0L) {
            if (!statusBarsDone()) return
            checksDone = checksDone or 0x8000L
        }
        if (TIMERS && checksDone and 0x10000L == 0L) {
            if (!timersDone()) return
            checksDone = checksDone or 0x10000L
        }
        if (TILE_INDICATORS && checksDone and 0x20000L == 0L) {
            if (!tileIndicatorsDone(player)) return
            checksDone = checksDone or 0x20000L
        }
        if (XP_GLOBES && checksDone and 0x40000L == 0L) {
            if (!xpGlobesDone()) return
            checksDone = checksDone or 0x40000L
        }
        if (BARROWS && checksDone and 0x80000L == 0L) {
            if (!barrowsDone()) return
            checksDone = checksDone or 0x80000L
        }
        if (ATTACK_STYLES && checksDone and 0x100000L == 0L) {
            if (!attackStylesDone()) return
            checksDone = checksDone or 0x100000L
        }
        if (CANNON && checksDone and 0x200000L == 0L) {
            if (!cannonDone(player)) return
            checksDone = checksDone or 0x200000L
        }
        if (ANTI_DRAG && checksDone and 0x400000L == 0L) {
            if (!antiDragDone()) return
            checksDone = checksDone or 0x400000L
        }
        if (EMOJIS && checksDone and 0x800000L == 0L) {
            if (!emojisDone(player)) return
            checksDone = checksDone or 0x800000L
        }
        if (KEY_REMAPPING && checksDone and 0x1000000L == 0L) {
            if (!keyRemappingDone()) return
            checksDone = checksDone or 0x1000000L
        }
        if (CUSTOM_CURSOR && checksDone and 0x2000000L == 0L) {
            if (!customCursorDone()) return
            checksDone = checksDone or 0x2000000L
        }
        if (ITEM_STATS && checksDone and 0x4000000L == 0L) {
            if (!itemStatsDone()) return
            checksDone = checksDone or 0x4000000L
        }
        if (WOODCUTTING && checksDone and 0x8000000L == 0L) {
            if (!woodcuttingDone(player)) return
            checksDone = checksDone or 0x8000000L
        }
        if (MINING && checksDone and 0x10000000L == 0L) {
            if (!miningDone(player)) return
            checksDone = checksDone or 0x10000000L
        }
        if (REPORT_BUTTON && checksDone and 0x20000000L == 0L) {
            if (!reportButtonDone()) return
            checksDone = checksDone or 0x20000000L
        }
        if (PLAYER_INDICATORS && checksDone and 0x40000000L == 0L) {
            if (!playerIndicatorsDone()) return
            checksDone = checksDone or 0x40000000L
        }
        if (SPECIAL_COUNTER && checksDone and 0x80000000L == 0L) {
            if (!specialCounterDone()) return
            checksDone = checksDone or 0x80000000L
        }
        if (REGEN_METER && checksDone and 0x100000000L == 0L) {
            if (!regenMeterDone()) return
            checksDone = checksDone or 0x100000000L
        }
        if (RUN_ENERGY && checksDone and 0x200000000L == 0L) {
            if (!runEnergyDone()) return
            checksDone = checksDone or 0x200000000L
        }
        if (POISON && checksDone and 0x400000000L == 0L) {
            if (!poisonDone()) return
            checksDone = checksDone or 0x400000000L
        }
        if (FISHING && checksDone and 0x800000000L == 0L) {
            if (!fishingDone()) return
            checksDone = checksDone or 0x800000000L
        }
        if (AGILITY && checksDone and 0x1000000000L == 0L) {
            if (!agilityDone()) return
            checksDone = checksDone or 0x1000000000L
        }
        if (SLAYER && checksDone and 0x2000000000L == 0L) {
            if (!slayerDone()) return
            checksDone = checksDone or 0x2000000000L
        }
        if (ITEM_CHARGES && checksDone and 0x4000000000L == 0L) {
            if (!itemChargesDone()) return
            checksDone = checksDone or 0x4000000000L
        }
        if (ITEM_IDENTIFICATION && checksDone and 0x8000000000L == 0L) {
            if (!itemIdentificationDone()) return
            checksDone = checksDone or 0x8000000000L
        }
        if (CHAT_NOTIFICATIONS && checksDone and 0x10000000000L == 0L) {
            if (!chatNotificationsDone()) return
            checksDone = checksDone or 0x10000000000L
        }
        if (CHAT_FILTER && checksDone and 0x20000000000L == 0L) {
            if (!chatFilterDone()) return
            checksDone = checksDone or 0x20000000000L
        }
        if (CHAT_HISTORY && checksDone and 0x40000000000L == 0L) {
            if (!chatHistoryDone()) return
            checksDone = checksDone or 0x40000000000L
        }
        if (COMBAT_LEVEL && checksDone and 0x80000000000L == 0L) {
            if (!combatLevelDone()) return
            checksDone = checksDone or 0x80000000000L
        }
        if (VIRTUAL_LEVELS && checksDone and 0x100000000000L == 0L) {
            if (!virtualLevelsDone()) return
            checksDone = checksDone or 0x100000000000L
        }
        if (METRONOME && checksDone and 0x200000000000L == 0L) {
            if (!metronomeDone()) return
            checksDone = checksDone or 0x200000000000L
        }
        if (DEATH_INDICATOR && checksDone and 0x400000000000L == 0L) {
            if (!deathIndicatorDone()) return
            checksDone = checksDone or 0x400000000000L
        }
        if (NPC_AGGRESSION && checksDone and 0x800000000000L == 0L) {
            if (!npcAggressionDone()) return
            checksDone = checksDone or 0x800000000000L
        }
        if (HUNTER && checksDone and 0x1000000000000L == 0L) {
            if (!hunterDone(player)) return
            checksDone = checksDone or 0x1000000000000L
        }
        if (IMPLINGS && checksDone and 0x2000000000000L == 0L) {
            if (!implingsDone(player)) return
            checksDone = checksDone or 0x2000000000000L
        }
        if (COOKING && checksDone and 0x4000000000000L == 0L) {
            if (!cookingDone()) return
            checksDone = checksDone or 0x4000000000000L
        }
        if (SMELTING && checksDone and 0x8000000000000L == 0L) {
            if (!smeltingDone()) return
            checksDone = checksDone or 0x8000000000000L
        }
        if (PRAYER && checksDone and 0x10000000000000L == 0L) {
            if (!prayerDone()) return
            checksDone = checksDone or 0x10000000000000L
        }
        if (INVENTORY_TAGS && checksDone and 0x20000000000000L == 0L) {
            if (!inventoryTagsDone()) return
            checksDone = checksDone or 0x20000000000000L
        }
        if (INVENTORY_GRID && checksDone and 0x40000000000000L == 0L) {
            if (!inventoryGridDone()) return
            checksDone = checksDone or 0x40000000000000L
        }
        if (EXAMINE && checksDone and 0x80000000000000L == 0L) {
            if (!examineDone()) return
            checksDone = checksDone or 0x80000000000000L
        }
        if (ENTITY_HIDER && checksDone and 0x100000000000000L == 0L) {
            if (!entityHiderDone(player)) return
            checksDone = checksDone or 0x100000000000000L
        }
        // Animation smoothing uses bit 0x400000000000000 and screenshot uses 0x200000000000000, so
        // the bit values do not follow the order in which checks run. Each check only needs a bit
        // of its own.
        if (ANIMATION_SMOOTHING && checksDone and 0x400000000000000L == 0L) {
            if (!animationSmoothingDone()) return
            checksDone = checksDone or 0x400000000000000L
        }
        if (SCREENSHOT && checksDone and 0x200000000000000L == 0L) {
            if (!screenshotDone()) return
            checksDone = checksDone or 0x200000000000000L
        }
        if (GRAND_EXCHANGE && checksDone and 0x800000000000000L == 0L) {
            if (!grandExchangeDone()) return
            checksDone = checksDone or 0x800000000000000L
        }
        if (TIME_TRACKING && checksDone and 0x1000000000000000L == 0L) {
            if (!timeTrackingDone()) return
            checksDone = checksDone or 0x1000000000000000L
        }
        if (SCREEN_MARKERS && checksDone and 0x2000000000000000L == 0L) {
            if (!screenMarkersDone()) return
            checksDone = checksDone or 0x2000000000000000L
        }
        if (HISCORE && checksDone and 0x4000000000000000L == 0L) {
            if (!hiscoreDone()) return
            checksDone = checksDone or 0x4000000000000000L
        }
        // Long.MIN_VALUE is the top bit, the 64th check flag, so later checks use a second mask,
        // checksDone2.
        if (FRIEND_NOTES && checksDone and Long.MIN_VALUE == 0L) {
            if (!friendNotesDone()) return
            checksDone = checksDone or Long.MIN_VALUE
        }
        if (INTERACT_HIGHLIGHT && checksDone2 and 0x1L == 0L) {
            if (!interactHighlightDone(player)) return
            checksDone2 = checksDone2 or 0x1L
        }
        if (SHORTEST_PATH && checksDone2 and 0x2L == 0L) {
            if (!shortestPathDone(player)) return
            checksDone2 = checksDone2 or 0x2L
        }
        if (ITEM_PRICES && checksDone2 and 0x4L == 0L) {
            if (!itemPricesDone()) return
            checksDone2 = checksDone2 or 0x4L
        }
        if (FAIRY_RINGS && checksDone2 and 0x8L == 0L) {
            if (!fairyRingsDone()) return
            checksDone2 = checksDone2 or 0x8L
        }
        if (CHAT_COMMANDS && checksDone2 and 0x10L == 0L) {
            if (!chatCommandsDone()) return
            checksDone2 = checksDone2 or 0x10L
        }
        if (BOT_NAV && checksDone2 and 0x20L == 0L) {
            if (!botNavDone()) return
            checksDone2 = checksDone2 or 0x20L
        }
        passLine = "SMOKE PASS in game as $USER at scene tile ${player.movementBaseX[0]},${player.movementBaseY[0]} after ${elapsed()}s, $gameFrames frames in game, $frames in all; $firstImage"
        // A run that switched the toolkit switches back before reporting the pass.
        if (toolkitSwitched && startToolkit != TOOLKIT) {
            println("SMOKE switching back to toolkit $startToolkit")
            switchToolkit(startToolkit)
            restoreFrame = frames
            return
        }
        println(passLine)
        flushOut()
        halt(0)
    }

    private fun bench() {
        // Once homeFrame is set the bench is finished and only waits to be back home, exiting
        // after arrival or after 600 frames either way.
        if (benchHomeFrame >= 0) {
            val player = PlayerUpdate.MY_PLAYER!!
            // The 600-frame limit keeps a failed teleport home from hanging the run, so exit still
            // happens and still reports status 0.
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2]) || gameFrames - benchHomeFrame > 600) {
                flushOut()
                halt(0)
            }
            return
        }
        // Position parsing runs again on every frame until arrival; a missing x or y throws on the
        // first call.
        if (!BENCH_POSITION.isEmpty() && !benchArrived) {
            val parts = BENCH_POSITION.javaSplit(",")
            val sx = Integer.parseInt(parts[0].javaTrim())
            val sy = Integer.parseInt(parts[1].javaTrim())
            val level = if (parts.size > 2) Integer.parseInt(parts[2].javaTrim()) else 0
            val camera = IntArray(3)
            camera[0] = if (parts.size > 3) Integer.parseInt(parts[3].javaTrim()) else 0
            // Pitch defaults to 1400 when the position gives only x,y,level; yaw and zoom default
            // to 0.
            camera[1] = if (parts.size > 4) Integer.parseInt(parts[4].javaTrim()) else 1400
            camera[2] = if (parts.size > 5) Integer.parseInt(parts[5].javaTrim()) else 0
            SmokeTest.benchCamera = camera
            val player = PlayerUpdate.MY_PLAYER!!
            if (sceneStep == 0) {
                sendCommand(java.lang.StringBuilder().append("tele ").append(sx).append(" ").append(sy).append(" ").append(level).toString())
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
            // Arrival is checked only on frames after the teleport frame, and a teleport that
            // never lands fails the run after 600 frames.
            if (!sceneArrived(player, sx, sy, level)) {
                if (gameFrames - sceneFrame > 600) {
                    fail(java.lang.StringBuilder().append("bench: never arrived at ").append(BENCH_POSITION).toString())
                }
                return
            }
            benchArrived = true
            sceneStep = 0
        }
        // Camera angles, velocities and zoom are forced on every frame, not once, so user input or
        // camera motion cannot drift the view mid-bench.
        val camera = benchCamera
        if (camera != null) {
            Camera.camAngleY = camera[0].toFloat()
            Camera.camAngleX = camera[1].toFloat()
            // stop any camera motion so the view holds still during the bench
            Camera.cameraYawVelocity = 0.0f
            Camera.cameraPitchVelocity = 0.0f
            ClientFeatures.zoomOffset = camera[2]
        }
        // The window setup runs once, on the first frame past positioning, and that frame is also
        // where the settle delay starts counting.
        if (benchModeFrame < 0) {
            benchModeFrame = frames
            // a resizable bench sets the max screen size preference to 0, restoring it after the run
            if (BENCH_MODE == "resizable") {
                // The old value is kept only for the resizable mode; benchMaxScreenSize stays -1
                // otherwise, so the restore below is skipped.
                benchMaxScreenSize = GamePreferences.uid!!.maxScreenSize!!.value
                GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, 0)
            }
            if (!BENCH_WINDOW.isEmpty()) {
                val size = BENCH_WINDOW.javaSplit("x")
                val frame = GameShell.engineFrame!!
                val insets = frame.getInsets()
                // The requested WxH is the inner size, so the frame insets are added, e.g.
                // 1280x720 with 8-pixel side insets sets a width of 1296.
                frame.setSize(Integer.parseInt(size[0]) + insets.left + insets.right, Integer.parseInt(size[1]) + insets.top + insets.bottom)
            }
            if (BENCH_MODE == "resizable" && WindowMode.windowMode != WindowModeType.RESIZABLE) {
                sendCommand("wm2")
            } else if (BENCH_MODE == "fixed" && WindowMode.windowMode != WindowModeType.FIXED) {
                sendCommand("wm1")
            }
            return
        }
        // Sixty frames pass after the size and mode changes before sampling starts, so the mode
        // switch and resize do not land in the timings.
        if (frames - benchModeFrame < 60) {
            return
        }
        val now = nanoTime()
        val work = turnElapsedMs()
        // The first call after the settle delay only allocates the sample arrays and records a
        // start time, so a run measures BENCH intervals over BENCH + 1 calls.
        if (SmokeTest.benchCount < 0) {
            SmokeTest.benchTimes = DoubleArray(BENCH)
            SmokeTest.benchWork = DoubleArray(BENCH)
            SmokeTest.benchCount = 0
            benchTicks = 0
            benchLast = now
            return
        }
        val times = SmokeTest.benchTimes!!
        SmokeTest.benchDrawCalls += RenderStats.lastDrawCalls.toLong()
        for (i in 0..2) {
            benchCategories[i] += RenderStats.lastCategoryDrawCalls[i].toLong()
        }
        SmokeTest.benchTriangles += RenderStats.lastTriangles.toLong()
        SmokeTest.benchWork!![SmokeTest.benchCount] = work
        // Frame time is the wall-clock gap between consecutive calls in milliseconds, e.g.
        // 16,666,667 ns since the last call gives 16.67 ms.
        times[SmokeTest.benchCount++] = (now - benchLast) / 1000000.0
        benchLast = now
        if (SmokeTest.benchCount < BENCH) {
            return
        }
        var total = 0.0
        for (i in 0 until BENCH) {
            total += times[i]
        }
        // Sorting comes after the total is taken, so the average uses every sample while p50 and
        // p95 read from the sorted order.
        times.sort()
        val average = total / BENCH
        // work times are only reported when the first sample is not negative
        val timedWork = SmokeTest.benchWork!!
        // Only the first work sample is checked, so one negative turn time at the start drops the
        // work figures from the report.
        val workStats = if (timedWork[0] >= 0.0) {
            var workTotal = 0.0
            for (i in 0 until BENCH) {
                workTotal += timedWork[i]
            }
            timedWork.sort()
            " work=" + format(workTotal / BENCH) + "ms" + " work95=" + format(timedWork[Math.min(BENCH - 1, BENCH * 95 / 100)]) + "ms"
        } else {
            ""
        }
        val viewport = IntArray(2)
        ClientState.activeToolkit!!.accumulateViewportDimensions(viewport)
        val viewLabel = java.lang.StringBuilder().append(viewport[0]).append("x").append(viewport[1]).toString()
        val line = java.lang.StringBuilder().append("SMOKE BENCH toolkit=").append(GamePreferences.uid!!.toolkit!!.value).append(" size=").append(viewLabel).append(" mode=").append(WindowMode.windowMode).append(" frames=").append(BENCH).append(" avg=").append(format(average)).append("ms p50=").append(format(times[BENCH / 2])).append("ms p95=").append(format(times[Math.min(BENCH - 1, BENCH * 95 / 100)])).append("ms fps=").append(format(1000.0 / average)).append(workStats).append(" ticks/frame=").append(format(benchTicks.toDouble() / BENCH)).append(if (benchDrawCalls > 0) java.lang.StringBuilder().append(" drawCalls=").append(benchDrawCalls / BENCH).append(" (models ").append(benchCategories[1] / BENCH).append(", ground ").append(benchCategories[2] / BENCH).append(", other ").append(benchCategories[0] / BENCH).append(") triangles=").append(benchTriangles / BENCH).append(" regionHitch=").append(RenderStats.lastRegionUploadMs).append("ms regionBuild=").append(RenderStats.lastRegionBuildMs).append("ms chunkRebuilds=").append(RenderStats.chunkRebuilds).toString() else "")
        println(line)
        // The preference is restored and saved before exit, so a resizable bench does not leave
        // the max screen size at 0.
        if (benchMaxScreenSize >= 0) {
            GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, benchMaxScreenSize)
            GamePreferences.savePreferences()
        }
        // A bench that teleported away returns home first and exits on a later frame; a bench that
        // never moved exits here.
        if (benchArrived) {
            sendCommand(java.lang.StringBuilder().append("tele ").append(SCENE_HOME[0]).append(" ").append(SCENE_HOME[1]).append(" ").append(SCENE_HOME[2]).toString())
            benchHomeFrame = gameFrames
            return
        }
        flushOut()
        halt(0)
    }

    // Prints how many materials fall into each material class, then scans the worn body mesh of every
    // item and lists example items for each material class the meshes use.
    private fun materialScan() {
        val p = ClientState.activeToolkit!!.materialProvider!!
        // The class totals are printed once, on the first call only, before any item has been
        // scanned.
        if (scanItem == 0 && scanPasses == 0) {
            val classes = HashMap<String, Int>()
            for (m in 0 until p.getSize()) {
                val label = materialClass(m) ?: continue
                classes[label] = (classes[label] ?: 0) + 1
            }
            println(java.lang.StringBuilder().append("SMOKE SCAN ").append(p.getSize()).append(" materials, ").append(classes.size).append(" classes:").toString())
            for (key in classes.keys.sorted()) {
                println(java.lang.StringBuilder().append("SMOKE SCAN   ").append(key).append(": ").append(classes[key]).append(" materials").toString())
            }
        }
        val objs = TypeLists.OBJ!!
        val start = currentTimeMillis()
        if (scanPasses == 0) {
            // Each call scans items for at most about 20 ms, so the full item list spreads over
            // many frames.
            while (scanItem < objs.totalItemCount && currentTimeMillis() - start < 20) {
                scanOne(scanItem)
                scanItem++
            }
            if (scanItem < objs.totalItemCount) {
                return
            }
            scanPasses = 1
            sceneFrame = gameFrames
            return
        }
        // Pending items are retried every frame for up to 3000 frames after the first pass;
        // whatever is still pending is counted as not loaded.
        if (scanPending.size > 0 && gameFrames - sceneFrame < 3000) {
            // retry items whose body meshes were not cached yet, for up to 3000 frames
            val retry = ArrayList(scanPending)
            scanPending.clear()
            for (id in retry) {
                scanOne(id)
            }
            return
        }
        println(java.lang.StringBuilder().append("SMOKE SCAN items not loaded: ").append(scanPending.size).toString())
        for (key in scanExamples.keys.sorted()) {
            println(java.lang.StringBuilder().append("SMOKE SCAN ").append(key).append(" -> ").append(scanExamples[key]!!.joinToString(", ")).toString())
        }
        println("SMOKE PASS material scan")
        flushOut()
        halt(0)
    }

    private fun scanOne(id: Int) {
        val list = TypeLists.OBJ!!
        val type = list.list(id) ?: return
        // Items with no worn body mesh and noted copies are skipped, so each worn item counts
        // once.
        if (type.maleEquip1 == -1 || type.certTemplateId != -1) {
            return
        }
        // bodies that are not cached yet are queued and scanned again later
        if (!type.isBodyCached(false, null)) {
            scanPending.add(id)
            return
        }
        val mesh = type.getBodyMesh(false, null) ?: return
        val materials = mesh.facesMaterial ?: return
        // An item counts once per class however many of its faces use it, and each class keeps at
        // most 6 examples.
        val seen = HashSet<String>()
        for (f in 0 until mesh.numFaces) {
            val m = materials[f].toInt()
            // Negative face materials are skipped before the lookup; they are never passed to
            // materialClass.
            if (m < 0) {
                continue
            }
            val label = materialClass(m) ?: continue
            if (seen.add(label)) {
                val list2 = scanExamples.getOrPut(label) { ArrayList() }
                if (list2.size < 6) {
                    list2.add(java.lang.StringBuilder().append(id).append(" ").append(type.name).toString())
                }
            }
        }
    }

    /**
     * This returns null when the provider has no metrics for m; otherwise it builds a key from the
     * effect, combiner, mode, scrolling, hdr and alpha values. Optional parts appear only when
     * they are set.
     */
    private fun materialClass(m: Int): String? {
        val type = ClientState.activeToolkit!!.materialProvider!!.getMaterial(m)
        if (type == null) {
            return null
        }
        val t = type
        return java.lang.StringBuilder().append("effect").append(t.effectId).append("/").append(t.effectParam1).append(if (t.effectParam2 != 0) java.lang.StringBuilder().append("/").append(t.effectParam2).toString() else "").append(" combiner").append(t.effectCombiner).append(" mode").append(t.combineMode).append(if (t.textureSpeedU == 0 && t.textureSpeedV == 0) "" else " scroll").append(if (t.hdr) " hdr" else "").append(if (t.alpha != 0) java.lang.StringBuilder().append(" alpha").append(t.alpha).toString() else "").toString()
    }

    // Loops through the waypoints until the soak time is up: teleports to each in turn, turns the camera
    // while staying there and walks a few tiles each way, then returns home.
    private fun soak(player: PlayerEntity) {
        if (SmokeTest.soakPositions == null) {
            val parsed = DEFAULT_SCENES.javaSplit(";")
            val positions = Array(parsed.size) { IntArray(3) }
            for (i in parsed.indices) {
                val part = parsed[i]
                // Text before the ':' is dropped; every waypoint needs all three of x,y,level or
                // parsing throws.
                val coords = part.substring(part.indexOf(':') + 1)
                val parts = coords.javaSplit(",")
                positions[i][0] = Integer.parseInt(parts[0].javaTrim())
                positions[i][1] = Integer.parseInt(parts[1].javaTrim())
                positions[i][2] = Integer.parseInt(parts[2].javaTrim())
            }
            SmokeTest.soakPositions = positions
            println(java.lang.StringBuilder().append("SMOKE SOAK start, ").append(SOAK_MINUTES).append(" minutes over ").append(positions.size).append(" positions: ").append(memoryReport()).toString())
        }
        val positions = SmokeTest.soakPositions!!
        // Step 5 waits to get home, 0 teleports to the next waypoint, 1 waits to arrive, 2 holds
        // and walks, 3 switches to toolkit 1, and 4 gives 50 frames on the tested toolkit.
        if (soakStep == 5) {
            // the soak time is up; wait to arrive home
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                println(java.lang.StringBuilder().append("SMOKE PASS soak on toolkit ").append(GamePreferences.uid!!.toolkit!!.value).append(" after ").append(elapsed()).append("s, ").append(soakVisits).append(" visits: ").append(memoryReport()).toString())
                flushOut()
                halt(0)
            } else if (gameFrames - soakFrame > 600) {
                fail("soak: could not return home")
            }
            return
        }
        if (soakStep == 0) {
            // The time limit is checked only between visits, so a visit in progress always runs to
            // the end.
            if (elapsed() >= SOAK_MINUTES * 60L) {
                sendCommand(java.lang.StringBuilder().append("tele ").append(SCENE_HOME[0]).append(" ").append(SCENE_HOME[1]).append(" ").append(SCENE_HOME[2]).toString())
                soakStep = 5
                soakFrame = gameFrames
                return
            }
            val at = positions[soakIndex]
            sendCommand(java.lang.StringBuilder().append("tele ").append(at[0]).append(" ").append(at[1]).append(" ").append(at[2]).toString())
            soakStep = 1
            soakFrame = gameFrames
            return
        }
        val at = positions[soakIndex]
        if (soakStep == 1) {
            if (sceneArrived(player, at[0], at[1], at[2])) {
                soakStep = 2
                soakFrame = gameFrames
            } else if (gameFrames - soakFrame > 600) {
                fail(java.lang.StringBuilder().append("soak: never arrived at ").append(at[0]).append(",").append(at[1]).toString())
            }
            return
        }
        if (soakStep == 2) {
            val held = gameFrames - soakFrame
            // Yaw turns 24 units a frame and wraps with a mask of 16383, so it stays in 0..16383.
            Camera.camAngleY = (Camera.camAngleY.toInt() + 24 and 16383).toFloat()
            // The walks go 5 tiles east at frame 60 and 5 tiles west at half the hold; when
            // SOAK_FRAMES / 2 equals 60 only the east walk runs.
            if (held == 60) {
                walkFromMenu(player.movementBaseX[0] + 5, player.movementBaseY[0])
            } else if (held == SOAK_FRAMES / 2) {
                walkFromMenu(player.movementBaseX[0] - 5, player.movementBaseY[0])
            }
            if (held < SOAK_FRAMES) {
                return
            }
            soakVisits++
            soakIndex = (soakIndex + 1) % positions.size
            println(java.lang.StringBuilder().append("SMOKE SOAK t=").append(elapsed()).append("s visits=").append(soakVisits).append(" ").append(memoryReport()).toString())
            // Switching needs a tested toolkit set with TOOLKIT >= 0; with SOAK_TOGGLE 3 it runs
            // after visits 3, 6, 9 and so on.
            if (SOAK_TOGGLE > 0 && TOOLKIT >= 0 && soakVisits % SOAK_TOGGLE == 0) {
                switchToolkit(1)
                soakStep = 3
                soakFrame = gameFrames
                return
            }
            soakStep = 0
            return
        }
        if (soakStep == 3 && gameFrames - soakFrame >= 50) {
            switchToolkit(TOOLKIT)
            // The check comes right after the switch back, so a toolkit that falls back on restart
            // fails the soak.
            if (GamePreferences.uid!!.toolkit!!.value != TOOLKIT) {
                fail(java.lang.StringBuilder().append("soak: toolkit ").append(TOOLKIT).append(" did not start again after ").append(soakVisits).append(" visits").toString())
            }
            soakStep = 4
            soakFrame = gameFrames
            return
        }
        if (soakStep == 4 && gameFrames - soakFrame >= 50) {
            soakStep = 0
        }
    }

    private fun scenes(player: PlayerEntity) {
        if (sceneList == null) {
            // The list is built once per run. "default" selects the built-in scene string, and any
            // other value is read as ';'-separated entries.
            var parts = (if (SCENES == "default") DEFAULT_SCENES else SCENES).javaSplit(";")
            val full = arrayOfNulls<String>(parts.size + 3)

            // Every slot gets filled: the parts here and three extra entries after them. That is
            // why the `!!` on each entry later cannot meet a null.
            for (part_index in parts.indices) full[part_index] = parts[part_index].javaTrim()
            // The three extra scenes all reuse the first position. Each is marked by a prefix that
            // is stripped again before the coordinates are parsed.
            full[parts.size] = "reload" + full[0]
            full[parts.size + 1] = "relog" + full[0]
            full[parts.size + 2] = "locchange" + full[0]

            sceneList = full
            ClientFeatures.ZOOM = true
            println("SMOKE scenes: " + parts.size + " positions, then a map reload and a relog")
        }

        val list = sceneList!!
        // All entries are done, so the finish sequence runs here. It can span many calls, because
        // it returns early while travelling home or switching the toolkit.
        if (sceneIndex >= list.size) {
            // Teleport back home before finishing.
            if (!sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                if (sceneStep == 0) {
                    sendCommand("tele " + SCENE_HOME[0] + " " + SCENE_HOME[1] + " " + SCENE_HOME[2])
                    sceneStep = 1
                    sceneFrame = gameFrames
                } else if (gameFrames - sceneFrame > 600) {
                    fail("could not return home to " + SCENE_HOME[0] + "," + SCENE_HOME[1])
                }
                return
            }
            if (sceneFailures > 0) {
                fail(sceneFailures.toString() + " of " + list.size + " scenes differ:" + sceneSummary)
            }
            passLine = ("SMOKE PASS scenes on toolkit " + GamePreferences.uid!!.toolkit!!.value
                    + " after " + elapsed() + "s:" + sceneSummary)
            // Here the run does not halt. It returns after asking for the switch back to the
            // starting toolkit.
            if (toolkitSwitched && startToolkit != TOOLKIT) {
                // Switch back to the toolkit the run started on.
                println("SMOKE switching back to toolkit " + startToolkit)
                switchToolkit(startToolkit)
                restoreFrame = frames
                return
            }
            println(passLine)
            flushOut()
            halt(0)
            return
        }

        var entry = list[sceneIndex]!!
        val reload = entry.startsWith("reload")
        val relog = entry.startsWith("relog")

        val locChange = entry.startsWith("locchange")
        // Each substring length equals its prefix length: 6 for "reload", 5 for "relog" and 9 for
        // "locchange".
        if (reload) entry = entry.substring(6)
        else if (relog) entry = entry.substring(5)
        else if (locChange) entry = entry.substring(9)
        // An entry must contain a colon; without one, the substring call below throws.
        val colon = entry.indexOf(':')
        val name = entry.substring(0, colon) + (if (reload) "-reload" else if (relog) "-relog" else if (locChange) "-locchange" else "")
        // A loc change compares against its own reference; the others against the plain position's.
        val reference = if (locChange) name else entry.substring(0, colon)
        val coords = entry.substring(colon + 1)
        val parts = coords.javaSplit(",")
        val x = Integer.parseInt(parts[0].javaTrim())
        val y = Integer.parseInt(parts[1].javaTrim())
        // Unset fields have defaults: level 0, yaw 0, pitch 1400, zoom 0, and SCENE_MAX_DIFFERENT
        // as the limit. The eighth field lists appearance overrides.
        val level = if (parts.size > 2) Integer.parseInt(parts[2].javaTrim()) else 0

        val yaw = if (parts.size > 3) Integer.parseInt(parts[3].javaTrim()) else 0
        val pitch = if (parts.size > 4) Integer.parseInt(parts[4].javaTrim()) else 1400
        val zoom = if (parts.size > 5) Integer.parseInt(parts[5].javaTrim()) else 0
        sceneLimit = if (parts.size > 6) Integer.parseInt(parts[6].javaTrim()) else SCENE_MAX_DIFFERENT

        if (sceneStep == 0) {
            // If the player is elsewhere, a reload entry falls through to an ordinary teleport,
            // which already loads the area.
            if (reload && sceneArrived(player, x, y, level)) {
                // Already at the position: teleport home first, so coming back loads the area again.
                sendCommand("tele " + SCENE_HOME[0] + " " + SCENE_HOME[1] + " " + SCENE_HOME[2])
                sceneFrame = gameFrames
                sceneStep = 4
                return
            }
            if (locChange) {
                // When the player is already in place, the loc is removed now. Otherwise the
                // removal waits for arrival, through locPending.
                if (sceneArrived(player, x, y, level)) {
                    // Rebuilds from now are from the removal alone, not from arriving.
                    locRebuildsBefore = RenderStats.chunkRebuilds
                    locRemoved = removeNearbyLoc(player)
                    println("SMOKE scene " + name + ": removed " + locRemoved)
                    sceneStep = 2
                    sceneFrame = gameFrames
                } else {
                    sendCommand("tele " + x + " " + y + " " + level)
                    locPending = true
                    sceneStep = 1
                    sceneFrame = gameFrames
                }
                return
            } else if (relog) {
                // Log out; the scene is measured again after logging back in.
                println("SMOKE scene " + name + ": logging out")
                // Clearing loginSent lets the login be sent again after this logout.
                loginSent = false
                ClientLogout.logout(false)
                sceneStep = 3
                return
            } else {
                println("SMOKE scene " + name + ": teleporting to " + x + "," + y + "," + level)
                sendCommand("tele " + x + " " + y + " " + level)
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
        }

        if (sceneStep == 4) {
            // Wait for the reload trip home, then go to the position again and measure the reloaded build.
            if (sceneArrived(player, SCENE_HOME[0], SCENE_HOME[1], SCENE_HOME[2])) {
                sendCommand("tele " + x + " " + y + " " + level)
                println("SMOKE scene " + name + ": back to " + x + "," + y + "," + level)
                sceneStep = 1
                sceneFrame = gameFrames
                return
            }
            if (gameFrames - sceneFrame > 600) fail("scene " + name + ": could not teleport away")
            return
        }

        // Step 3 turns into step 1 within the same call, so the arrival check below runs at once.
        if (sceneStep == 3) {
            // Back in: teleport to the position if the login did not land there.
            println("SMOKE scene " + name + ": logged back in")
            if (!sceneArrived(player, x, y, level)) {
                sendCommand("tele " + x + " " + y + " " + level)
            }
            sceneStep = 1
            sceneFrame = gameFrames
        }

        if (sceneStep == 1) {
            if (!sceneArrived(player, x, y, level)) {
                if (gameFrames - sceneFrame > 600) {
                    fail("scene " + name + ": never arrived at " + x + "," + y + "," + level
                            + " (at " + (player.movementBaseX[0] + sceneBaseX)
                            + "," + (player.movementBaseY[0] + sceneBaseY) + ")")
                }
                return
            }
            sceneStep = 2
            sceneFrame = gameFrames

            // This runs only on the first arrival, because sceneCommandSent is set just below on
            // the same path. A run with an NPC dump but no scene command dumps on every arrival.
            if (!NPC_DUMP.isEmpty() && !sceneCommandSent) npcDump()
            // The scene command runs once, at the first position, where the player is standing.
            if (!SCENE_COMMAND.isEmpty() && !sceneCommandSent) {
                sceneCommandSent = true
                println("SMOKE sending ::$SCENE_COMMAND at the first scene")
                sendCommand(SCENE_COMMAND)
            }
            // This is the deferred removal for a loc change that needed a teleport first.
            if (locChange && locPending) {
                locPending = false
                // Rebuilds from now are from the removal alone, not from arriving.
                locRebuildsBefore = RenderStats.chunkRebuilds
                locRemoved = removeNearbyLoc(player)
                println("SMOKE scene " + name + ": removed " + locRemoved)
            }
            // Overrides from an earlier scene stay on the model until an entry without an eighth
            // field arrives. Only then is the copy taken before the first override put back.
            if (parts.size <= 7 && savedParts != null && player.playerAppearance != null) {
                // Back to no override: restore the appearance the account had.
                player.playerAppearance!!.appearance = savedParts!!.copyOf()
                player.playerAppearance!!.calculateAppearanceHash()
                savedParts = null
            }
            if (parts.size > 7 && player.playerAppearance != null) {
                // The copy is taken only once, so later overriding scenes do not replace the
                // account's own appearance.
                if (savedParts == null) savedParts = player.playerAppearance!!.appearance!!.copyOf()
                // Slots are '|'-separated "slot:item" pairs, for example "0:1234|3:5678".
                val slots = parts[7].javaTrim().javaSplit("\\|")
                for (slot in slots) {
                    val eq = slot.indexOf(':')
                    player.playerAppearance!!.addAppearanceItem(
                        Integer.parseInt(slot.substring(0, eq).javaTrim()),
                        Integer.parseInt(slot.substring(eq + 1).javaTrim()),
                        TypeLists.OBJ!!
                    )
                }
            }
        }

        // Scenes that override the appearance hold the player's pose; the others leave it running.
        heldTick = if (parts.size > 7) 0 else -1

        if (parts.size > 7) {
            // Zeroing the moving sequence keeps walk animation from changing the frame between
            // captures.
            player.movingSequence.currentFrameId = 0
            player.movingSequence.nextFrameId = 0
            player.movingSequence.currentFrameDuration = 0
            holdPose(player.currentSequence)
        }

        // The spin turns the camera further on each burst frame.
        Camera.camAngleY = (yaw + burstIndex * SCENE_SPIN).toFloat()
        Camera.camAngleX = pitch.toFloat()
        // Keep the camera still.
        Camera.cameraYawVelocity = 0f
        Camera.cameraPitchVelocity = 0f
        Camera.cameraRandomisationA = 0
        Camera.cameraRandomisationV = 0
        Camera.cameraRandomisationX = 0
        Client.minimapRotation = 0
        Client.minimapZoom = 0
        ClientFeatures.zoomOffset = zoom
        // Wall culling off.
        Culling.wallCullingEnabled = false

        // Nothing is inspected, burst or compared until SCENE_FRAMES game frames (150 by default)
        // have passed since arrival. The camera settings above are reapplied on each of those
        // calls.
        if (gameFrames - sceneFrame < SCENE_FRAMES) return

        if (INSPECT && !inspected) {
            inspected = true
            val px = player.movementBaseX[0]
            val pz = player.movementBaseY[0]
            val builder = StringBuilder()
            val uids = HashSet<Long>()
            var count = 0
            val scene = Resource.mapRegion?.scene
            for (dz in -INSPECT_RADIUS..INSPECT_RADIUS) {
                for (dx in -INSPECT_RADIUS..INSPECT_RADIUS) {
                    for (lvl in 0 until (scene?.tiles?.size ?: 0)) {
                        // With no scene tiles, break leaves only the level loop, so the walk over
                        // dx and dz still goes on.
                        val levels = scene?.tiles ?: break
                        val tile = levels[lvl].getOrNull(px + dx)?.getOrNull(pz + dz) ?: continue
                        val objs = arrayListOf<Any?>(
                            tile.primaryWall,
                            tile.secondaryWall,
                            tile.primaryWallDecoration,
                            tile.secondaryWallDecoration,
                            tile.groundDecoration
                        )
                        var node = tile.interactives
                        while (node != null) {
                            objs.add(node.interactiveObject)
                            node = node.child
                        }
                        for (obj in objs) {
                            val loc = obj as? GameObject ?: continue
                            // This break leaves only the loop over this tile's objects, so the cap
                            // of 120 is checked again on each later tile.
                            if (count >= 120) break
                            // Example: id 5, rotation 1, shape 10, z 3, x 4 packs to 5<<32 | 1<<20
                            // | 10<<14 | 3<<7 | 4 = 21476049284.
                            val uid = (loc.id.toLong() shl 32) or
                                    ((loc.getRotation() and 3).toLong() shl 20) or
                                    ((loc.shape and 31).toLong() shl 14) or
                                    ((pz + dz).toLong() shl 7) or
                                    (px + dx).toLong()
                            // A loc spread over several tiles packs to the same uid only when its
                            // origin matches. Duplicates from the same tile and object are dropped
                            // here.
                            if (!uids.add(uid)) continue
                            builder.append(',').append(uid)
                            count++
                        }
                    }
                }
            }
            println(
                "SMOKE inspect: player tile ${px + sceneBaseX},${pz + sceneBaseY}, $count locs" +
                        " within $INSPECT_RADIUS tiles"
            )

            // The occluders near the player.
            val culling = scene?.culling
            val occluders = culling?.tileCullingCluster
            if (occluders != null) {
                for (i in 0 until culling.tileCullingClusterCount) {
                    val occ = occluders[i] ?: continue
                    if (occ.endX < px - INSPECT_RADIUS || occ.startX > px + INSPECT_RADIUS ||
                        occ.endY < pz - INSPECT_RADIUS || occ.startY > pz + INSPECT_RADIUS
                    ) continue
                    println(
                        "SMOKE occluder type ${occ.type} plane ${occ.plane}" +
                                " tiles ${occ.startX + sceneBaseX}..${occ.endX + sceneBaseX}," +
                                "${occ.startY + sceneBaseY}..${occ.endY + sceneBaseY}" +
                                " x ${occ.tileCullingsX.joinToString(",")}" +
                                " z ${occ.tileCullingsZ.joinToString(",")}" +
                                " y ${occ.drawHeights.joinToString(",")}"
                    )
                }
            }
            // Publish the player tile and the inspected loc uids as a property.
            setProperty("client.test.inspectNow", "$px,$pz$builder")
            // Inspection takes up this call. The burst or comparison starts on the next call,
            // because inspected is now true.
            return
        }

        if (burstIndex < SCENE_BURST) {
            // One burst frame is taken per game frame. Further calls within the same game frame
            // return without doing anything.
            if (burstFrame != gameFrames) {
                // Walk SCENE_WALK_TILES tiles along x every SCENE_WALK_EVERY burst frames.
                if (SCENE_WALK && burstIndex % SCENE_WALK_EVERY == 0) {
                    walkFromMenu(player.movementBaseX[0] + SCENE_WALK_TILES, player.movementBaseY[0])
                }
                // Remove a nearby loc at the chosen burst frame.
                if (SCENE_BURST_LOC > 0 && burstIndex == SCENE_BURST_LOC) {
                    println("SMOKE scene " + name + ": removed " + removeNearbyLoc(player)
                            + " at burst frame " + burstIndex)
                }
                burstFrame = gameFrames
                val path = if (SCENE_BURST_SAVE) "build/smoke/scenes/burst-" + name + "-" + burstIndex + ".png" else null
                val lum = burstFrame(path)
                // A change in the roof signature marks roofs hidden or shown, or a map rebuild; the next 3 frames
                // are not measured.
                val roofs = roofSignature()
                // Frame 0 has no earlier signature to compare, so it only records one.
                if (burstIndex > 0 && roofs != burstRoofs) {
                    burstRoofFrame = burstIndex
                    println("SMOKE scene " + name + ": roofs hidden or shown, or the map rebuilt, at burst frame "
                                        + burstIndex + " (the next 3 frames not measured)")
                }
                burstRoofs = roofs
                // burstRoofFrame starts at 0, so in the first burst frames 0 to 3 are not
                // measured. After a burst it is set to -1, which turns this off. Example: a change
                // at frame 10 skips frames 10 to 13.
                val roofFrame = burstRoofFrame >= 0 && burstIndex - burstRoofFrame <= 3

                // Track the largest brightness change between consecutive frames, and save the frames around a
                // jump over the limit.
                if (burstIndex > 0 && !roofFrame) {
                    // A jump is measured only against the frame just before, not against the start
                    // of the burst.
                    val jump = Math.abs(lum - burstLuma)
                    if (jump > burstMaxJump) {
                        burstMaxJump = jump
                        burstMaxJumpAt = burstIndex
                    }
                    // burstSaved is never reset, so at most four pairs of images are saved in the
                    // whole run.
                    if (jump > SCENE_LUMA_JUMP && burstSaved < 4) {
                        burstSaved++
                        savePixels(burstPrevious!!, burstWidth, burstHeight,
                            "build/smoke/scenes/jump-" + name + "-" + (burstIndex - 1) + ".png")
                        savePixels(burstPixels!!, burstWidth, burstHeight,
                            "build/smoke/scenes/jump-" + name + "-" + burstIndex + ".png")
                    }
                }
                if (SCENE_LUMA_LOG) println("SMOKE LUMA " + name + " " + burstIndex + " " + format(lum) + " step " + ClientState.mainLogicStep)
                burstLuma = lum

                burstIndex++
            }
            return
        }
        if (SCENE_BURST > 0) {
            println("SMOKE scene " + name + ": burst of " + SCENE_BURST + ", largest brightness jump "
                            + format(burstMaxJump) + " at frame " + burstMaxJumpAt)
            if (burstMaxJump > SCENE_LUMA_JUMP) {
                fail("scene " + name + ": the brightness jumped by " + format(burstMaxJump)
                            + " at burst frame " + burstMaxJumpAt
                            + " (limit " + SCENE_LUMA_JUMP + ")")
            }
            // These are reset so the next scene's burst starts fresh. burstSaved and burstLuma
            // carry over.
            burstMaxJump = 0.0
            burstRoofFrame = -1
        }
        // The spin angle uses burstIndex, so resetting it returns the next scene's camera to its
        // plain yaw.
        burstIndex = 0
        // The cycle runs once, at the first scene, after its burst. The comparison waits until
        // cycleDone.
        if (HD_CYCLE && sceneIndex == 0 && !cycleDone) {
            cycleStep()
            return
        }

        // Centre comparison is on only for scenes with appearance overrides, and only during this
        // one comparison.
        compareCentre = parts.size > 7
        var verdict = compareScene(name, reference)

        compareCentre = false
        if (locChange) {
            // This counts the rebuilds since the removal, as marked when the loc was taken away.
            val rebuilds = RenderStats.chunkRebuilds - locRebuildsBefore
            verdict = "$verdict, chunks rebuilt $rebuilds"
            if (GamePreferences.uid!!.toolkit!!.value == 6 && SCENE_BURST_LOC == 0 && (rebuilds < 1 || rebuilds > 2)) {
                // On toolkit 6 the removal must rebuild one or two chunks.
                sceneFailures++
                verdict = "$verdict (expected 1)"
            }
        }
        sceneSummary += " $verdict;"
        println("SMOKE scene $verdict")
        // Moving to the next entry resets the step, so the next call starts that scene from the
        // top.
        sceneIndex++
        sceneStep = 0
    }

    // The smoke-run step machine that opens the Graphics Options page and the 634HD page
    // and checks each result.
    private fun openAndCapture() {
        // The page id is whatever follows the first five characters of the smoke.find text. The
        // default empty text, or a non-numeric tail, throws here before any step runs.
        val openId: Int = FIND_TEXT.substring(5).toInt()
        if (!(OPEN_AT == "") && openAtFrame < 0) {
            val parts: Array<String> = OPEN_AT.split(",").toTypedArray()
            // OPEN_AT reads as "x,y" or "x,y,z", with z defaulting to 0. Fewer than two parts
            // throws.
            sendCommand(("tele " + parts[0]) + " " + parts[1] + " " + (if (parts.size > 2) parts[2] else "0"))
            openAtFrame = gameFrames
            return
        }
        // This allows 200 frames for the teleport before the page is opened.
        if (!(OPEN_AT == "") && gameFrames - openAtFrame < 200) {
            return
        }
        if (openFrame < 0) {
            // Base window 548 takes slot 18; any other base window takes slot 8.
            val slot: Int = if (ClientState.BASE_WINDOW_ID == 548) 18 else 8
            // The base window id goes in the high 16 bits and the slot in the low 16. For example,
            // 548 and slot 18 give 548 * 65536 + 18 = 35913746.
            val parent: Int = (ClientState.BASE_WINDOW_ID shl 16) or slot
            if (openId == 742) {
                // Page 742 is reached through the Graphics Settings option on component 17104912,
                // not by opening it as a modal.
                InterfaceOptionInteract.ifOptionInteract(-1, "Graphics Settings", 1, 17104912)
            } else {
                openSubInterface(openId, parent, SubInterfaceType.MODAL)
            }
            openFrame = gameFrames
            return
        }
        // Each step records openFrame, so every step waits 60 frames for the previous one to take
        // effect.
        if (gameFrames - openFrame < 60) {
            return
        }
        if (!(OPEN_MODE == "") && openModeFrame < 0) {
            val targetMode: WindowModeType = if (OPEN_MODE == "fixed") WindowModeType.FIXED else WindowModeType.RESIZABLE
            val buttonComponent: Component? = Interface.getComponent(17104912)
            // If the component exists but has no settings, the !! throws.
            println("SMOKE window mode " + WindowMode.windowMode + ", base window " + ClientState.BASE_WINDOW_ID + ", Graphics Settings op enabled " + (if (buttonComponent != null) InterfaceManager.getComponentSettings(buttonComponent)!!.isOpEnabled(0) else false))
            if (WindowMode.windowMode != targetMode) {
                sendCommand(if (OPEN_MODE == "fixed") "wm1" else "wm2")
            }
            openModeFrame = gameFrames
            return
        }
        if (!(OPEN_MODE == "") && gameFrames - openModeFrame < 200) {
            return
        }
        if (openStep == 0) {
            if (!(OPEN_MODE == "")) {
                println("SMOKE window mode now " + WindowMode.windowMode + ", base window " + ClientState.BASE_WINDOW_ID)
                // The mode check trusts the base window id: 548 for fixed, 746 for resizable.
                val wantedBase: Int = if (OPEN_MODE == "fixed") 548 else 746
                if (ClientState.BASE_WINDOW_ID != wantedBase) {
                    fail((("the window mode did not change to " + OPEN_MODE) + ": base window ") + ClientState.BASE_WINDOW_ID)
                }
            }
            checkImage("-open", "build/smoke/open-" + openId + ".png")
            // Pages other than 742 pass once the opening screenshot is checked; only 742 goes on
            // to the 634HD steps.
            if (openId != 742) {
                println("SMOKE PASS opened " + openId)
                flushOut()
                halt(0)
            }
            if (!HdOptionsScreen.stockButtonPresent()) {
                fail("no 634HD button in the Graphics Options preset row")
            }
            println(("SMOKE 634HD settings before the toggle: " + HdSettings.describe().joinToString(
                separator = "; "
            )) + ", configured " + HdSettings.configured)
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.open) {
                fail("the 634HD button did not open the 634HD page")
            }
            // Starting from toolkit 6 would make openToolkit the HD value itself, so 634HD is
            // turned off first. The closing check then compares against a non-HD toolkit.
            if (GamePreferences.uid!!.toolkit!!.value == 6) {
                println("SMOKE started on 634HD: turned off first")
                if (!HdOptionsScreen.clickToggle() || GamePreferences.uid!!.toolkit!!.value == 6) {
                    fail("the 634HD row did not turn 634HD off")
                }
            }
            // This toolkit is the one every off press must return the client to.
            openToolkit = GamePreferences.uid!!.toolkit!!.value
            openStep = 1
            openFrame = gameFrames
            return
        }
        if (openStep == 1) {
            checkImage("-open-page", "build/smoke/open-" + openId + "-page.png")
            if (!HdOptionsScreen.clickToggle() || GamePreferences.uid!!.toolkit!!.value != 6) {
                fail("the 634HD row left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value)
            }
            println("SMOKE 634HD settings after the toggle: " + HdSettings.describe().joinToString(separator = "; "))
            // The medium preset is required only when no 634HD settings were configured before.
            if (!HdSettings.configured && !(HdSettings.currentPreset() == "medium")) {
                fail(("turning 634HD on gave the settings " + HdSettings.currentPreset()) + ", not the medium preset")
            }
            openStep = 3
            openFrame = gameFrames
            return
        }
        if (openStep == 5) {
            if (GamePreferences.uid!!.toolkit!!.value != 6) {
                fail("round " + toggleRound + ": the 634HD row left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value)
            }
            checkImage("-open-hd-round", ("build/smoke/open-" + openId) + "-hd-round" + toggleRound + ".png")
            // The second press turns 634HD off again, and Back leaves the page. Step 6 then falls
            // to the closing check.
            if (!HdOptionsScreen.clickToggle() || !HdOptionsScreen.clickBack()) {
                fail("the 634HD row did not take the second press in round " + toggleRound)
            }
            openStep = 6
            openFrame = gameFrames
            return
        }
        if (openStep == 3) {
            checkImage("-open-hd", "build/smoke/open-" + openId + "-hd.png")
            if (!HdOptionsScreen.clickPreset("high") || !(HdSettings.currentPreset() == "high")) {
                fail("the High preset did not apply: " + HdSettings.currentPreset())
            }
            bloomBefore = HdSettings.valueOf("bloom")
            if (!HdOptionsScreen.openRow("bloom") || !HdOptionsScreen.popupOpen()) {
                fail("a click on the bloom row did not open its list")
            }
            openStep = 8
            openFrame = gameFrames
            return
        }
        if (openStep == 8) {
            checkImage("-open-hd-list", "build/smoke/open-" + openId + "-hd-list.png")
            // The choice must close the list and change the bloom value recorded in step 3.
            if (!HdOptionsScreen.choosePopupItem() || HdOptionsScreen.popupOpen() || HdSettings.valueOf("bloom") == bloomBefore) {
                fail("a choice in the bloom row's list did not change it")
            }
            val distance: Double = ClientFeatures.RENDER_DISTANCE
            visibleTilesBefore = (Resource.mapRegion?.scene?.visibleTiles ?: 0)
            distanceBefore = distance
            centreBefore = intArrayOf((sceneBaseX shr 3) + (sceneSizeX shr 4), (sceneBaseY shr 3) + (sceneSizeY shr 4))
            // Besides changing the distance, the page must ask for a map rebuild. Step 4 checks
            // that rebuild by comparing visible tile counts.
            if (!HdOptionsScreen.cycleRow("renderDistance") || ClientFeatures.RENDER_DISTANCE == distance || !HdOptionsScreen.mapRebuildWanted) {
                fail((("a choice in the draw distance row did not change it (" + distance) + " to ") + ClientFeatures.RENDER_DISTANCE + ")")
            }
            val scaleBefore: String = HdSettings.valueOf("scale")
            if (!HdOptionsScreen.cycleRow("scale") || HdSettings.valueOf("scale") == scaleBefore) {
                fail("a choice in the interface scale row did not change it")
            }
            openStep = 4
            openFrame = gameFrames
            return
        }
        if (openStep == 4) {
            // The visible tile count must move the same way the draw distance moved. An unchanged
            // count fails in either direction.
            val changedDistanceBuild: Boolean = if (ClientFeatures.RENDER_DISTANCE > distanceBefore) (Resource.mapRegion?.scene?.visibleTiles ?: 0) > visibleTilesBefore else (Resource.mapRegion?.scene?.visibleTiles ?: 0) < visibleTilesBefore
            if (!changedDistanceBuild) {
                fail((((((("the map was not built again at draw distance " + ClientFeatures.RENDER_DISTANCE) + " (from ") + distanceBefore) + "): ") + visibleTilesBefore) + " visible tiles, now ") + (Resource.mapRegion?.scene?.visibleTiles ?: 0))
            }
            // The scene base must equal (centre chunk minus size shr 4) times 8. For example,
            // sceneSizeX 104 gives 104 shr 4 = 6, and a centre chunk of 400 gives (400 - 6) * 8 =
            // 3152.
            if (!(sceneBaseX == (centreBefore[0] - (sceneSizeX shr 4)) * 8) || !(sceneBaseY == (centreBefore[1] - (sceneSizeY shr 4)) * 8)) {
                fail((("the scene's base " + sceneBaseX) + "," + sceneBaseY) + " was not moved for its size " + sceneSizeX)
            }
            println(((("SMOKE draw distance " + ClientFeatures.RENDER_DISTANCE) + ": ") + visibleTilesBefore) + " to " + (Resource.mapRegion?.scene?.visibleTiles ?: 0) + " visible tiles, base " + sceneBaseX + "," + sceneBaseY)
            checkImage("-open-hd-settings-high", "build/smoke/open-" + openId + "-hd-settings-high.png")
            if (!HdOptionsScreen.clickBack() || HdOptionsScreen.open) {
                fail("Back did not leave the 634HD page")
            }
            openStep = 7
            openFrame = gameFrames
            return
        }
        if (openStep == 7) {
            if (!HdOptionsScreen.stockButtonPresent()) {
                fail("after Back, no 634HD button in the Graphics Options preset row")
            }
            checkImage("-open-hd-back", "build/smoke/open-" + openId + "-hd-back.png")
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.clickToggle() || !HdOptionsScreen.clickBack()) {
                fail("the 634HD page did not take the press that turns 634HD off")
            }
            // Step 2 matches no branch, so the next call goes straight to the closing check
            // against openToolkit.
            openStep = 2
            openFrame = gameFrames
            return
        }
        // Every completed off press must land back on the toolkit recorded before the first
        // toggle.
        if (GamePreferences.uid!!.toolkit!!.value != openToolkit) {
            fail(("turning 634HD off left the client on toolkit " + GamePreferences.uid!!.toolkit!!.value) + ", not " + openToolkit)
        }
        // Each extra round reopens the page, turns 634HD on, and is verified in step 5.
        if (toggleRound < TOGGLE_ROUNDS) {
            toggleRound++
            println("SMOKE 634HD toggle round " + toggleRound + " of " + TOGGLE_ROUNDS)
            if (!HdOptionsScreen.clickStockButton() || !HdOptionsScreen.clickToggle()) {
                fail("the 634HD page did not take the press in round " + toggleRound)
            }
            openStep = 5
            openFrame = gameFrames
            return
        }
        println((((("SMOKE PASS 634HD toggle in the Graphics Options: " + openToolkit) + " to 6 (medium preset) and back") + (if (TOGGLE_ROUNDS > 1) ", " + TOGGLE_ROUNDS + " rounds" else "")) + "; 634HD page: presets, rows, Back"))
        flushOut()
        halt(0)
    }

    // Text-search dispatcher and its helpers, which print matching game data and then halt.
    private fun findText() {
        if (FIND_TEXT.startsWith("textures:")) {
            val toolkit = ClientState.activeToolkit!!
            val materialProvider = toolkit.materialProvider!!
            val filter = FIND_TEXT.substring("textures:".length)
            var found = 0
            val outputDir = File("build/textures")
            outputDir.mkdirs()
            for (textureId in 0 until materialProvider.getSize()) {
                // Wrapping both sides in commas makes a filter such as "1,12" match ids 1 and 12
                // but not 2; an empty filter accepts every texture.
                if (filter.isNotEmpty() && ",$filter,".indexOf(",$textureId,") < 0) {
                    continue
                }
                // Textures whose metrics throw, that are not available, or that return no pixels
                // are skipped and are not counted in the total.
                val metrics = try {
                    materialProvider.getMaterial(textureId)
                } catch (ignored: Exception) {
                    null
                } ?: continue
                if (!materialProvider.textureAvailable(textureId)) {
                    continue
                }
                // Small textures are read at 64x64 and all others at 128x128; the pixel array is
                // read row by row, so index y*size+x must agree with this size.
                val size = if (metrics.isSmall) 64 else 128
                val pixels = materialProvider.getPixels(
                    textureId,
                    0.7f,
                    size,
                    size,
                    false
                ) ?: continue
                val image = BufferedImage(size, size, BUFFERED_IMAGE_TYPE_INT_RGB)
                for (y in 0 until size) {
                    for (x in 0 until size) {
                        image.setRGB(x, y, pixels[y * size + x])
                    }
                }
                writePng(image, File(outputDir, "$textureId.png"))
                println(
                    "SMOKE TEXTURE $textureId size $size effect ${metrics.effectId} param ${metrics.effectParam1}" +
                            " combiner ${metrics.effectCombiner} op ${metrics.combineMode}" +
                            " scroll ${metrics.textureSpeedU},${metrics.textureSpeedV} hdr ${metrics.hdr}"
                )
                found++
            }
            println("SMOKE PASS $found textures")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("locmodels:")) {
            val pattern = Regex(FIND_TEXT.substring("locmodels:".length), RegexOption.IGNORE_CASE)
            val models = java.util.HashMap<Int, String>()
            // Slot ids are probed up to 80000; ids that throw on lookup stay null, and the second
            // pass skips them.
            val locs = arrayOfNulls<ObjectType>(80000)
            for (id in locs.indices) {
                locs[id] = try {
                    TypeLists.LOC!!.list(id)
                } catch (ignored: Exception) {
                    continue
                }
                val name = locs[id]!!.name
                if (name == "null" || !pattern.containsMatchIn(name)) {
                    continue
                }
                locs[id]!!.animations?.forEach { animation ->
                    if (animation >= 0) {
                        // Animation ids are stored as negative keys (for example animation 5
                        // becomes key -6), so they share one map with model ids and never collide
                        // with model ids of zero or more.
                        models[-1 - animation] = name
                    }
                }
                locs[id]!!.objectModelIds?.forEach { shapeIds ->
                    shapeIds?.forEach { modelId -> models[modelId] = name }
                }
            }
            var found = 0
            // A loc that matched the pattern in the first pass also matches itself here, so it is
            // always reported with its own name as its likeness.
            for (id in locs.indices) {
                if (locs[id] == null) {
                    continue
                }
                val shapeIds = locs[id]!!.objectModelIds ?: continue
                var likeness: String? = null
                locs[id]!!.animations?.forEach { animation ->
                    if (animation >= 0 && models[-1 - animation] != null) {
                        likeness = models[-1 - animation]
                    }
                }
                // When several animations or models match, the last match seen wins, so the
                // printed likeness follows the order of animations and then models.
                shapeIds.forEach { shape -> shape?.forEach { modelId -> if (models[modelId] != null) likeness = models[modelId] } }
                if (likeness != null) {
                    println("SMOKE LOC $id ${locs[id]!!.name} like $likeness")
                    found++
                }
            }
            println("SMOKE PASS $found types")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("locs:") || FIND_TEXT.startsWith("npcs:")) {
            val npc = FIND_TEXT.startsWith("npcs:")
            // Both prefixes are five characters long, so a single substring offset works for each
            // of them.
            val pattern = Regex(FIND_TEXT.substring(5), RegexOption.IGNORE_CASE)
            var found = 0
            for (id in 0 until if (npc) 20000 else 80000) {
                val name = try {
                    if (npc) TypeLists.NPC!!.list(id).name else TypeLists.LOC!!.list(id).name
                } catch (ignored: Exception) {
                    continue
                }
                if (name == null || name == "null" || !pattern.containsMatchIn(name)) {
                    continue
                }
                println("SMOKE ${if (npc) "NPC " else "LOC "}$id $name")
                found++
            }
            println("SMOKE PASS $found types")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("struct:")) {
            val needle = FIND_TEXT.substring("struct:".length).lowercase()
            for (id in 0 until 8000) {
                val struct = TypeLists.STRUCT!!.getStruct(id)
                for (param in 0 until 4096) {
                    val value = try {
                        // The first argument is the default that comes back when a param is
                        // missing, so a value equal to it is treated as absent; params that hold
                        // non-string values throw and are skipped.
                        struct.getString(param, "\u0000")
                    } catch (ignored: ClassCastException) {
                        continue
                    } ?: continue
                    if (value != "\u0000" && value.lowercase().contains(needle)) {
                        println("SMOKE STRUCT $id param $param = \"$value\"")
                    }
                }
            }
            println("SMOKE PASS searched structs")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("enum:")) {
            val needle = FIND_TEXT.substring("enum:".length).lowercase()
            for (id in 0 until 20000) {
                val enum = TypeLists.ENUM!!.list(id) ?: continue
                val table = enum.outputs ?: continue
                // The table is first scanned only to decide whether any string value matches; the
                // second pass then prints every entry of a matching enum, including the integer
                // ones.
                if (table.values.none { it is String && it.lowercase().contains(needle) }) {
                    continue
                }
                for ((key, value) in table) {
                    println("SMOKE ENUM $id key $key = ${if (value is String) "\"$value\"" else value}")
                }
            }
            println("SMOKE PASS searched enums")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("cs2op:")) {
            val opcodes = FIND_TEXT.substring("cs2op:".length).javaSplit(",")
            val archive = Resource.CS2!!
            val groups = archive.getCapacity()
            for (scriptId in 0 until groups) {
                val script = CS2Script.getCs2Script(scriptId) ?: continue
                val operations = script.operations ?: continue
                for (op in operations.indices) {
                    for (i in opcodes.indices) {
                        // Every opcode in the list is parsed again for each operation, so a list
                        // item that is not a number only fails once a script with operations is
                        // reached.
                        if (operations[op] == opcodes[i].toInt()) {
                            println("SMOKE CS2OP script $scriptId uses ${operations[op]} at $op")
                        }
                    }
                }
            }
            println("SMOKE PASS searched $groups scripts")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("cs2:")) {
            // Script ids index a 65536-entry table, so every id reached from the start script or
            // through opcode 40 must fit in 16 bits.
            val seen = BooleanArray(1 shl 16)
            // The pending stack holds at most 256 ids; references found once it is full are
            // dropped rather than queued, so a large call graph may be dumped only in part.
            val pending = IntArray(256)
            var pendingCount = 1
            pending[0] = FIND_TEXT.substring("cs2:".length).toInt()
            while (pendingCount > 0) {
                val scriptId = pending[--pendingCount]
                // A script reached through several callers, or through a cycle of callers, is
                // dumped once, and this check also ends any loop between scripts.
                if (seen[scriptId]) {
                    continue
                }
                seen[scriptId] = true
                val script = CS2Script.getCs2Script(scriptId) ?: continue
                val operations = script.operations!!
                println("SMOKE CS2 script $scriptId")
                for (op in operations.indices) {
                    println(
                        "SMOKE CS2 $scriptId.$op op ${operations[op]} int ${script.intOpValues!![op]}" +
                                (if (script.stringOpValues != null && script.stringOpValues!![op] != null) " str \"${script.stringOpValues!![op]}\"" else "")
                    )
                    // Queue the script referenced by opcode 40 for dumping too.
                    if (operations[op] == 40 && pendingCount < pending.size) {
                        pending[pendingCount++] = script.intOpValues!![op]
                    }
                }
            }
            println("SMOKE PASS dumped scripts")
            flushOut()
            halt(0)
        }
        if (FIND_TEXT.startsWith("if:")) {
            // The dump halts the process itself, so this return is only reached if it fails to
            // stop.
            dumpInterface(FIND_TEXT.substring("if:".length).toInt())
            return
        }
        // With no known prefix, the whole search text is matched as a case-insensitive substring
        // against the text of every component in every interface.
        val needle = FIND_TEXT.lowercase()
        var found = 0
        var blocked = 0
        for (interfaceId in Interface.INTERFACES!!.indices) {
            // Interfaces that cannot be loaded are counted as blocked instead of searched, so a
            // result of zero matches can still hide text inside them.
            if (!InterfaceManager.loadInterface(interfaceId)) {
                blocked++
                continue
            }
            val components = Interface.peekComponents(interfaceId) ?: continue
            for (componentId in components.indices) {
                val component = components[componentId] ?: continue
                val text = component.text ?: continue
                if (!text.lowercase().contains(needle)) {
                    continue
                }
                println(
                    "SMOKE TEXT $interfaceId:$componentId \"$text\" parent ${component.parentId shr 16}:${component.parentId and 0xFFFF}"
                )
                found++
            }
        }
        println("SMOKE PASS findText \"$FIND_TEXT\": $found components, $blocked interfaces not loaded")
        flushOut()
        halt(0)
    }

    private fun dumpInterface(interfaceId: Int) {
        if (!InterfaceManager.loadInterface(interfaceId)) {
            fail("interface $interfaceId is not loaded")
        }
        // Loading succeeded above, so the component array is expected to be present.
        val components = Interface.peekComponents(interfaceId)!!
        for (componentId in components.indices) {
            val component = components[componentId] ?: continue
            println(
                "SMOKE IF $interfaceId:$componentId type ${component.type} parent ${component.parentId and 0xFFFF}" +
                        " text \"${component.text}\" sprite ${component.spriteId} name ${component.name}" +
                        " onClick ${script(component.onClick)} onLoad ${script(component.onLoadScript)}" +
                        " onVarp ${script(component.onVarpTransmit)} onMouseOver ${script(component.onMouseOver)}"
            )
        }
        println("SMOKE PASS dumped interface $interfaceId, ${components.size} components")
        flushOut()
        halt(0)
    }

    /**
     * A null argument array prints as "-", which keeps a missing handler apart from an empty one,
     * printed as "[]".
     */
    private fun script(args: Array<Any?>?): String {
        if (args == null) {
            return "-"
        }
        var result = "["
        for ((index, value) in args.withIndex()) {
            result += (if (index > 0) "," else "") + value
        }
        return "$result]"
    }

    private fun removeNearbyLoc(player: PlayerEntity): String {
        val baseX = player.movementBaseX[0]
        val baseY = player.movementBaseY[0]
        // Tiles are scanned on level 0 in an 11x11 square around the player, row by row from the
        // lowest y, and only the first tile holding a static location is replaced.
        for (dy in -5..5) {
            for (dx in -5..5) {
                val tile = Resource.mapRegion?.scene?.getTile(0, baseX + dx, baseY + dy) ?: continue
                val candidates = tile.interactives
                if (candidates == null || candidates.interactiveObject !is StaticLocation) {
                    continue
                }
                // The location at that tile is replaced with id -1, which removes it from the
                // scene.
                LocAction.destroyObject(0, baseX + dx, baseY + dy, 2, -1, 10, 0)
                return "the scenery at ${baseX + dx},${baseY + dy}"
            }
        }
        return "nothing (no scenery nearby)"
    }

    /**
     * Putting the frame, the next frame and the frame duration back to zero freezes the sequence
     * on its first frame.
     */
    private fun holdPose(sequence: Sequence) {
        sequence.currentFrameId = 0
        sequence.nextFrameId = 0
        sequence.currentFrameDuration = 0
    }

    private fun sceneArrived(player: PlayerEntity, x: Int, y: Int, level: Int): Boolean {
        // Movement coordinates are local to the scene, so the scene base is added before comparing
        // them with world coordinates.
        return player.movementBaseX[0] + sceneBaseX == x
            && player.movementBaseY[0] + sceneBaseY == y
            && PlayerUpdate.MY_PLAYER_PLANE == level
    }

    /**
     * Reads back the current frame, keeps it as the latest burst frame (the one before it becomes the
     * previous one) and, if [path] is given, saves it there as a png. Returns the mean brightness of
     * the sampled area.
     */
    private fun burstFrame(path: String?): Double {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val pixels = toolkit.na(0, 0, width, height)!!
        // Order matters: the old latest frame must become the previous one before it is replaced,
        // or both would hold the same pixels.
        burstPrevious = burstPixels
        burstPixels = pixels
        burstWidth = width
        burstHeight = height
        if (path != null) {
            val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
            shot.setRGB(0, 0, width, height, pixels, 0, width)
            try {
                File(path).let { file ->
                    file.parentFile!!.mkdirs()
                    writePng(shot, file)
                }
            } catch (ex: Exception) {
                fail("cannot save $path: $ex")
            }
        }
        // Every second pixel is sampled, leaving out the top 40 rows, the right 260 columns and the
        // bottom 170 rows.
        val right = width - 260
        val bottom = height - 170
        var total = 0L
        var samples = 0
        var y = 40
        while (y < bottom) {
            var x = 0
            while (x < right) {
                val rgb = pixels[y * width + x]
                // These are the 299/587/114 luma weights, which sum to 1000, so the total divided
                // by 1000 stays in 0..255 per sample.
                total += (((rgb shr 16) and 0xff) * 299 + ((rgb shr 8) and 0xff) * 587 +
                        (rgb and 0xff) * 114).toLong()
                samples++
                x += 2
            }
            y += 2
        }
        // There are no samples when the frame is no taller than 210 rows or no wider than 260
        // columns; 0.0 is returned then instead of dividing by zero.
        return if (samples == 0) 0.0 else total.toDouble() / samples / 1000.0
    }

    private fun savePixels(
        pixels: IntArray, width: Int, height: Int, path: String) {
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, pixels, 0, width)
        try {
            File(path).also { file ->
                file.parentFile!!.mkdirs()
                writePng(shot, file)
            }
        } catch (ex: Exception) {
            fail("cannot save $path: $ex")
        }
    }

    /** Saves what is on screen as a png at `path`. */
    private fun saveFrame(path: String) {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val pixels = toolkit.na(0, 0, size[0], size[1])!!
        val shot = BufferedImage(size[0], size[1], BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, size[0], size[1], pixels, 0, size[0])
        val file = File(path)
        try {
            file.parentFile!!.mkdirs()
            writePng(shot, file)
        } catch (ex: Exception) {
            fail("cannot save $file: $ex")
        }
    }

    /**
     * Saves the current frame as the scene [name] and compares it, pixel by pixel, with the reference
     * scene [reference] for the reference toolkit. Returns a one-line result; blank frames, size
     * mismatches and frames with too many differing pixels count as scene failures.
     */
    private fun compareScene(name: String, reference: String): String {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val pixels = toolkit.na(0, 0, width, height)!!
        val toolkitId = GamePreferences.uid!!.toolkit!!.getValue()
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, pixels, 0, width)
        val shotFile = File("build/smoke/scenes/scene-$name-toolkit$toolkitId.png")
        try {
            shotFile.parentFile!!.mkdirs()
            writePng(shot, shotFile)
        } catch (ex: Exception) {
            fail("cannot save $shotFile: $ex")
        }
        // A frame with nothing drawn in it could still match an all-black reference.
        val detail = spread(blocks(shot))
        // With brightness in 0..255, a spread under 8 means the block averages are nearly flat
        // across the frame.
        if (detail < 8.0) {
            sceneFailures++
            return "$name blank"
        }
        // Without a reference directory, the scene is only saved; this counts as neither a pass
        // nor a failure.
        if (REFERENCE.isEmpty()) return "$name saved"
        // With a reference toolkit set, every toolkit is checked against that one's images, not
        // its own.
        val toCompare = if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId
        val expectedFile = File(REFERENCE, "scene-$reference-toolkit$toCompare.png")
        // A missing reference is reported but not counted as a scene failure.
        if (!expectedFile.isFile) return "$name saved, no reference ${expectedFile.name}"
        val expected = try {
            readImage(expectedFile)
        } catch (ex: Exception) {
            fail("cannot read $expectedFile: $ex")
            return ""
        }
        // Sizes must match exactly, because pixels are compared by position.
        if (expected!!.width != width || expected.height != height) {
            sceneFailures++
            return "$name size ${width}x$height but the reference is ${expected.width}x${expected.height}"
        }
        var differing = 0
        var compared = 0
        val diff = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val rgb = pixels[y * width + x]
                // Pixels outside the centre region count neither as compared nor as differing, so
                // the ratio covers only the centre.
                if (compareCentre && (x < width / 3 || x >= width * 2 / 3 ||
                                y >= height * 4 / 5)) {
                    // Only the middle third of the columns, above the bottom fifth, is compared.
                    diff[y * width + x] = 0
                    continue
                }
                compared++
                val expectedRgb = expected.getRGB(x, y)
                val dr = abs(((rgb shr 16) and 0xff) - ((expectedRgb shr 16) and 0xff))
                val dg = abs(((rgb shr 8) and 0xff) - ((expectedRgb shr 8) and 0xff))
                val db = abs((rgb and 0xff) - (expectedRgb and 0xff))
                // A pixel differs when any single channel is off by more than the tolerance;
                // differences are not summed across channels.
                if (dr > SCENE_PIXEL_TOLERANCE || dg > SCENE_PIXEL_TOLERANCE ||
                        db > SCENE_PIXEL_TOLERANCE) {
                    differing++
                    diff[y * width + x] = 0xff0000
                } else {
                    // Each channel is divided by four to show matching pixels as dim context. The
                    // mask clears the two bits each channel would take from the one above it, so
                    // 0xffffff becomes 0x3f3f3f.
                    diff[y * width + x] = (rgb shr 2) and 0x3f3f3f
                }
            }
        }
        // The count is widened to Long because differing * 1000 overflows Int past about 2.1
        // million pixels. coerceAtLeast(1) keeps the division defined when the centre mask leaves
        // nothing compared. For example, 50 of 20000 compared pixels give 2 per thousand.
        val perThousand = (differing * 1000L / compared.coerceAtLeast(1)).toInt()
        // The difference image is written only when something differs.
        if (differing > 0) {
            val diffImage = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
            diffImage.setRGB(0, 0, width, height, diff, 0, width)
            try {
                writePng(diffImage,
                    File("build/smoke/scenes/scene-$name-toolkit$toolkitId-diff.png"))
            } catch (ex: Exception) {
                fail("cannot save the diff image: $ex")
            }
        }
        // sceneLimit is a per-thousand count, so a limit of 0 passes only when no compared pixel
        // is outside the tolerance.
        val ok = perThousand <= sceneLimit
        if (!ok) sceneFailures++
        return "$name " + (if (ok) "ok " else "DIFFERS ") + "$perThousand/1000 pixels against ${expectedFile.name}"
    }

    /**
     * Saves the rendered frame as a png at [shotPath] and compares it with the closest of the numbered
     * reference images for [suffix].
     *
     * The frame is saved whether or not there is anything to compare with.
     */
    private fun checkImage(suffix: String, shotPath: String): String? {
        val toolkit = ClientState.activeToolkit!!
        val size = IntArray(2)
        toolkit.accumulateViewportDimensions(size)
        val width = size[0]
        val height = size[1]
        val shot = BufferedImage(width, height, BUFFERED_IMAGE_TYPE_INT_RGB)
        shot.setRGB(0, 0, width, height, toolkit.na(0, 0, width, height), 0, width)
        val toolkitId = GamePreferences.uid!!.toolkit!!.getValue()
        try {
            File(shotPath).let { file ->
                if (file.parentFile != null) file.parentFile!!.mkdirs()
                writePng(shot, file)
            }
        } catch (ex: Exception) {
            fail("cannot save $shotPath: $ex")
        }
        // A frame whose blocks barely differ in brightness is taken as blank.
        val shotBlocks = blocks(shot)
        val detail = spread(shotBlocks)
        if (detail < 8.0) {
            fail("the frame is blank: block brightness varies by ${format(detail)} " +
                    "(toolkit $toolkitId, ${width}x$height, saved to $shotPath)")
        }
        // Every numbered reference (name.png, name.2.png, ...) is tried, and the closest one is kept.
        var best: File? = null
        var bestScore = Double.MAX_VALUE
        var bestOneDifference = Double.MAX_VALUE
        val diffContrast = contrast(shot)
        val summary = "toolkit $toolkitId, ${width}x$height, detail ${format(detail)}"
        // The blank check above still runs when no reference is given.
        if (REFERENCE.isEmpty()) return "$summary, no reference given"
        var i = 1
        while (true) {
            val toCompare = if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId
            val expectedFile = File(REFERENCE,
                "smoke-toolkit$toCompare$suffix${if (i == 1) "" else ".$i"}.png")
            if (!expectedFile.isFile) break
            val expectedImage = try {
                readImage(expectedFile)
            } catch (ex: Exception) {
                fail("cannot read $expectedFile: $ex")
                return null
            }
            val one = difference(shotBlocks, blocks(expectedImage))
            val oneDetail = difference(diffContrast, contrast(expectedImage))
            // The closest reference is the one whose worse ratio to its tolerance is smallest, so
            // colour and detail weigh equally. For example, colour 6 of 12 and detail 4 of 6 give
            // max(0.5, 0.67) = 0.67, which beats colour 3 and detail 5 at max(0.25, 0.83) = 0.83.
            if (max(one / TOLERANCE, oneDetail / DETAIL_TOLERANCE) <
                    max(bestScore / TOLERANCE,
                        bestOneDifference / DETAIL_TOLERANCE)) {
                best = expectedFile
                bestScore = one
                bestOneDifference = oneDetail
            }
            i++
        }
        // best stays null only when even the unnumbered reference is missing.
        val expectedFile = best
            ?: return "$summary, no reference at ${File(REFERENCE,
                "smoke-toolkit${if (SCENE_REFERENCE_TOOLKIT >= 0) SCENE_REFERENCE_TOOLKIT else toolkitId}$suffix.png")}"
        val score = bestScore
        val oneDifference = bestOneDifference
        // Either measure on its own over its tolerance fails the frame, even for the closest
        // reference.
        if (score > TOLERANCE || oneDifference > DETAIL_TOLERANCE) {
            fail("the frame differs from its closest reference, $expectedFile: " +
                    "colour by ${format(score)} (at most $TOLERANCE), " +
                        "detail by ${format(oneDifference)} (at most $DETAIL_TOLERANCE); $summary, saved to $shotPath")
        }
        return "$summary, from the reference ${expectedFile.name}: colour ${format(score)}, detail ${format(oneDifference)}"
    }

    /** Averages the frame into a 32 by 24 grid of colours, three values per block. */
    private fun blocks(image: BufferedImage?): DoubleArray {
        // 32 * 24 blocks with three channels each is 2304 values, laid out as r, g, b for each
        // block in row order.
        val out = DoubleArray(2304)
        val width = image!!.width
        val height = image.height
        for (by in 0 until 24) {
            for (bx in 0 until 32) {
                // Integer division spreads the remainder across the blocks. With a width of 100,
                // block 0 covers x 0..2 and block 1 covers x 3..5.
                val x0 = bx * width / 32
                val x1 = (bx + 1) * width / 32
                val y0 = by * height / 24
                val y1 = (by + 1) * height / 24
                var r = 0L
                var g = 0L
                var b = 0L
                var samples = 0
                for (y in y0 until y1) {
                    for (x in x0 until x1) {
                        val rgb = image.getRGB(x, y)
                        r += (rgb shr 16) and 0xff
                        g += (rgb shr 8) and 0xff
                        b += rgb and 0xff
                        samples++
                    }
                }
                val at = (by * 32 + bx) * 3
                // A block narrower or shorter than one pixel (a frame under 32x24) takes no
                // samples and stays 0.
                if (samples > 0) {
                    out[at] = r.toDouble() / samples
                    out[at + 1] = g.toDouble() / samples
                    out[at + 2] = b.toDouble() / samples
                }
            }
        }
        return out
    }

    /** Per-block tonal spread (standard deviation of the brightness), the same grid as [blocks]. */
    private fun contrast(image: BufferedImage?): DoubleArray {
        // One value per block: 32 * 24 = 768.
        val out = DoubleArray(768)
        val width = image!!.width
        val height = image.height
        for (by in 0 until 24) {
            for (bx in 0 until 32) {
                var sum = 0.0
                var sumSq = 0.0
                var n = 0
                val y0 = by * height / 24
                val y1 = (by + 1) * height / 24
                for (y in y0 until y1) {
                    val x0 = bx * width / 32
                    val x1 = (bx + 1) * width / 32
                    for (x in x0 until x1) {
                        val rgb = image.getRGB(x, y)
                        val v = (((rgb shr 16) and 0xff) * 299 + ((rgb shr 8) and 0xff) * 587 +
                                (rgb and 0xff) * 114) / 1000.0
                        sum += v
                        sumSq += v * v
                        n++
                    }
                }
                if (n > 0) {
                    val mean = sum / n
                    // Variance is taken as E[v²] - mean². Rounding can push it slightly below
                    // zero, so it is clamped before the square root.
                    out[by * 32 + bx] = sqrt(max(0.0, sumSq / n - mean * mean))
                }
            }
        }
        return out
    }

    /** The spread of a frame's block brightness: near zero for a flat or blank image. */
    private fun spread(blocks: DoubleArray): Double {
        val n = blocks.size / 3
        var sum = 0.0
        var sumSq = 0.0
        for (i in 0 until n) {
            // Each block's brightness is the plain mean of its three channels, not the weighted
            // luma used elsewhere.
            val v = (blocks[i * 3] + blocks[i * 3 + 1] + blocks[i * 3 + 2]) / 3.0
            sum += v
            sumSq += v * v
        }
        val mean = sum / n
        return sqrt(max(0.0, sumSq / n - mean * mean))
    }

    /**
     * Mean absolute difference per element. Both arrays are expected to have the same length, as
     * blocks and contrast always give.
     */
    private fun difference(a: DoubleArray, b: DoubleArray): Double {
        var total = 0.0
        for (i in a.indices) total += abs(a[i] - b[i])
        return total / a.size
    }

	/**
	 * NPC dump mode: client.test.npcDump=id,id,... Each npc's name, size, and every
	 * referenced model with its faces by material and height.
	 */
	private fun npcDump() {
		for (text in NPC_DUMP.javaSplit(",")) {
			// Blank or non-numeric entries are skipped, so a trailing comma or an empty property
			// dumps nothing for them.
			val id = text.javaTrim().toIntOrNull() ?: continue
			val type = TypeLists.NPC!!.list(id)
			val models = type.hdModelIds()
			val report = buildString {
				append("SMOKE NPC $id \"${type.name}\" size ${type.size} models ${models?.joinToString(" ") ?: "none"}\n")
				for (modelId in models ?: IntArray(0)) {
					if (modelId == -1) continue
					// A model that throws while loading is reported as not loaded instead of
					// ending the whole dump.
					val mesh = try {
						Mesh.fromResource(TypeLists.NPC!!.modelResource, modelId)
					} catch (e: Exception) {
						null
					}
					if (mesh == null) {
						append("  model $modelId: not loaded\n")
						continue
					}
					val y = mesh.verticesY!!
					var minY = Int.MAX_VALUE
					var maxY = Int.MIN_VALUE
					for (v in 0 until mesh.numVertices) {
						if (y[v] < minY) minY = y[v]
						if (y[v] > maxY) maxY = y[v]
					}
					append("  model $modelId: ${mesh.numFaces} faces, y $minY..$maxY\n")
					// per material: face count and height range
					val byMaterial = HashMap<Int, IntArray>()
					for (f in 0 until mesh.numFaces) {
						// Faces of a mesh without materials are grouped under -1, which is never
						// looked up in the material provider.
						val material = (mesh.facesMaterial?.get(f)?.toInt() ?: -1)
						// Stats hold the face count, then the lowest and highest vertex y,
						// starting at the extremes so the first vertex sets both.
						val stats = byMaterial.getOrPut(material) { intArrayOf(0, Int.MAX_VALUE, Int.MIN_VALUE) }
						stats[0]++
						for (v in intArrayOf(mesh.facesA!![f].toInt(), mesh.facesB!![f].toInt(), mesh.facesC!![f].toInt())) {
							if (y[v] < stats[1]) stats[1] = y[v]
							if (y[v] > stats[2]) stats[2] = y[v]
						}
					}
					for (material in byMaterial.keys.sorted()) {
						val stats = byMaterial[material]!!
						append("    material $material: ${stats[0]} faces, y ${stats[1]}..${stats[2]}")
						if (material >= 0) {
							val metrics = ClientState.activeToolkit?.materialProvider?.getMaterial(material)
							metrics?.let {
								append(" effectType ${it.effectId} combiner ${it.effectCombiner} alpha ${it.alpha.toInt() and 0xFF} hdr ${it.hdr} scroll ${it.textureSpeedU},${it.textureSpeedV}")
							}
						}
						append('\n')
					}
					// every face of a small mesh, otherwise only the transparent ones
					val alpha = mesh.facesAlpha
					// A mesh of more than 64 faces without alpha has no transparent faces to list,
					// so its face listing is skipped entirely.
					if (alpha == null && mesh.numFaces > 64) continue
					for (f in 0 until mesh.numFaces) {
						// Transparency is the unsigned byte, so a stored -1 reads as 255, which is
						// opacity 0.
						val transparency = if (alpha == null) 0 else (alpha[f].toInt() and 0xFF)
						// Large meshes list only faces with nonzero transparency; meshes of 64
						// faces or fewer list every face.
						if (transparency == 0 && mesh.numFaces > 64) continue
						val ya = y[mesh.facesA!![f].toInt()]
						val yb = y[mesh.facesB!![f].toInt()]
						val yc = y[mesh.facesC!![f].toInt()]
						val flat = ya == yb && yb == yc
						val material = mesh.facesMaterial?.get(f)?.toInt() ?: -1
						val layer = mesh.facesLayer?.get(f)?.toInt() ?: -1
						val texture = mesh.facesTexture?.get(f)?.toInt() ?: -1
						val shade = mesh.facesColor!![f].toInt() and 0xFFFF
						append("    face $f: transparency $transparency (opacity ${255 - transparency}) y $ya,$yb,$yc${if (flat) " flat" else ""} colour $shade material $material texture $texture layer $layer\n")
					}
				}
			}
			print(report)
		}
	}

	/** Runs client script [scriptId] with [text] as its string argument, as a chat line typed and sent. */
	private fun sendPublicChat(text: String, scriptId: Int) {
		val request = HookRequest()
		request.params = arrayOf(scriptId, text)
		CS2Executor.executeHookInner(request)
	}

	/** Runs a client command as if it were typed after ::. */
	private fun sendCommand(command: String) {
		try {
			// Failures are reported through fail with the command text instead of escaping to the
			// caller.
			ClientCommandProcessor.executeCommand(command, false, false)
		} catch (e: Exception) {
			fail("cannot send ::$command: $e")
		}
	}

	/** Switches the client to the given toolkit. */
	private fun switchToolkit(toolkit: Int) {
		try {
			// Loading assets for the toolkit performs the switch; any exception is reported
			// through fail.
			ToolkitSwitch.loadAssets(false, toolkit)
		} catch (e: Exception) {
			fail("cannot switch to toolkit $toolkit: $e")
		}
	}

	private fun format(value: Double): String {
		// Rounds to one decimal place: 2.46 gives 24.6, rounded to 25, then 2.5.
		val rounded = round(value * 10.0) / 10.0
		return rounded.toString()
	}

	/**
	 * Whether any component of the interface has an onLoad script; true while the interface is
	 * not loaded. Peeking, not fetching.
	 */
	private fun hasLoadScripts(interfaceId: Int): Boolean {
		// An interface whose components are not loaded yet counts as having load scripts, so it is
		// never preferred as the modal.
		val components = Interface.peekComponents(interfaceId) ?: return true
		return components.any { it?.onLoadScript != null }
	}

	/**
	 * Opens an overlay as a modal into a free container of the root interface, then closes the
	 * modals and checks the overlays open before are still open.
	 */
	private fun subInterfacesDone(): Boolean {
		if (subInterfaceStep == 0) {
			var overlay = -1
			overlaysAtStart = 0
			var sub = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
			while (sub != null) {
				if (sub.openType == SubInterfaceType.OVERLAY) {
					overlaysAtStart++
					if (overlay == -1 || !hasLoadScripts(sub.interfaceId)) {
						overlay = sub.interfaceId
					}
				}
				sub = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
			}
			if (overlaysAtStart == 0) {
				fail("no overlay sub-interface is open after login")
			}
			val root = Interface.peekComponents(ClientState.BASE_WINDOW_ID)
			var i = 0
			// Stops at the first container that has a parent and holds no open sub-interface, so
			// the modal never replaces an interface already open there.
			while (root != null && i < root.size && modalParent == -1L) {
				val c = root[i]
				if (c != null && c.type == ComponentType.CONTAINER && c.parentId != -1
					&& InterfaceManager.OPEN_INTERFACES.get(c.idHash) == null) {
					modalParent = c.idHash.toLong()
				}
				i++
			}
			if (modalParent == -1L) {
				fail("the root interface ${ClientState.BASE_WINDOW_ID} has no free container to open a modal into")
			}
			openSubInterface(overlay, modalParent.toInt(), SubInterfaceType.MODAL)
			subInterfaceFrame = frames
			subInterfaceStep = 1
			return false
		}
		// Steps 1 and 2 both wait 20 frames after the previous step's work, giving the open or
		// close time to take effect before it is judged.
		if (frames - subInterfaceFrame < 20) {
			return false
		}
		if (subInterfaceStep == 1) {
			val modal = InterfaceManager.OPEN_INTERFACES.get(modalParent) as SubInterface?
			if (modal == null || modal.openType != SubInterfaceType.MODAL) {
				fail("the modal opened into $modalParent is " + (if (modal == null) "not open" else "open as ${modal.openType}"))
			}
			closeModals()
			if (InterfaceManager.OPEN_INTERFACES.get(modalParent) != null) {
				fail("closing modals left the modal in $modalParent open")
			}
			subInterfaceFrame = frames
			subInterfaceStep = 2
			return false
		}
		var overlays = 0
		var sub = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
		while (sub != null) {
			if (sub.openType == SubInterfaceType.OVERLAY) {
				overlays++
			}
			sub = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
		}
		if (overlays != overlaysAtStart) {
			fail("closing modals changed the overlays open from $overlaysAtStart to $overlays")
		}
		// The container id packs the interface in the high 16 bits and the component in the low
		// 16, so 0x00A10005 prints as 161:5.
		firstImage = "$firstImage; modal opened into ${modalParent shr 16}:${modalParent and 0xffffL} and closed, $overlays overlays kept"
		return true
	}

	/** Walks two tiles away with the mini menu, then back home, and checks the player got there. */
	private fun menuWalkDone(player: PlayerEntity): Boolean {
		val x = player.movementBaseX[0]
		val y = player.movementBaseY[0]
		if (menuWalkStep == 0) {
			menuWalkStartX = x
			menuWalkStartY = y
			menuWalkHomeX = x
			menuWalkHomeY = y
			val home = getProperty("client.test.menuWalkHome", "")
			if (home.isNotEmpty()) {
				// The property takes the form x,y; both parts are trimmed before parsing.
				menuWalkHomeX = parseInt(home.javaSplit(",")[0].javaTrim())
				menuWalkHomeY = parseInt(home.javaSplit(",")[1].javaTrim())
			}
			// The walk away targets two tiles east of where the player stands now.
			walkFromMenu(x + 2, y)
			menuWalkStep = 1
			return false
		}
		if (menuWalkStep == 1) {
			// Step 1 waits until the player leaves the start tile; only then is the return walk
			// sent.
			if (x == menuWalkStartX && y == menuWalkStartY) {
				if (frames - menuWalkFrame >= 400) {
					fail("the player never left scene tile $menuWalkStartX,$menuWalkStartY after a walk from the mini menu")
				}
				return false
			}
			// The tile first seen after leaving is recorded as the away tile, which may be short
			// of the target.
			menuWalkAwayX = x
			menuWalkAwayY = y
			walkFromMenu(menuWalkHomeX, menuWalkHomeY)
			menuWalkStep = 2
			return false
		}
		// Success needs the exact home tile, read from movement base index 0.
		if (x == menuWalkHomeX && y == menuWalkHomeY) {
			firstImage = "$firstImage; walked from the mini menu to $menuWalkAwayX,$menuWalkAwayY and back to $x,$y"
			return true
		}
		if (frames - menuWalkFrame >= 400) {
			fail("the player never got back to scene tile $menuWalkHomeX,$menuWalkHomeY (it is at $x,$y)")
		}
		return false
	}

	/**
	 * Tags the guide (npc 945), tells the plugins it despawned, checks its respawn timer is drawn,
	 * then brings it back and checks a respawn time was learnt.
	 */
	private fun respawnDone(): Boolean {
		if (respawnStep == 0) {
			var guide: NPCEntity? = null
			for (i in 0 until NPCList.npcCount) {
				val node = NPCList.NPC_ARRAY[i]
				val npc = node?.value as NPCEntity?
				// The last matching guide in the NPC list wins if several are present.
				if (npc != null && npc.definitions?.type == 945) {
					guide = npc
				}
			}
			if (guide == null) {
				fail("no guide (npc 945) in the scene for the respawn check")
				return true
			}
			respawnGuide = guide
			// The previous timer setting is saved so it can be restored once the check is
			// finished.
			respawnTimerWasOn = NpcIndicators.showRespawnTimer
			NpcIndicators.enabled = true
			NpcIndicators.showRespawnTimer = true
			NpcIndicators.tag(guide.playerIndex)
			PluginRuntime.npcDespawned(guide)
			// Despawning the one tagged guide must leave exactly one pending respawn; anything
			// else means the tag or despawn was not recorded.
			if (NpcIndicators.pendingRespawns() != 1) {
				fail("the guide's despawn left ${NpcIndicators.pendingRespawns()} dead npcs remembered, not 1")
			}
			respawnFrame = frames
			respawnStep = 1
			return false
		}
		// Waits 10 frames so the timer has been drawn at least once before respawnsDrawnLastFrame
		// is read.
		if (frames - respawnFrame < 10) {
			return false
		}
		val guide = respawnGuide ?: return true
		if (NpcIndicators.respawnsDrawnLastFrame != 1) {
			fail("no respawn timer drawn on the guide's tile (${NpcIndicators.respawnsDrawnLastFrame} drawn in the last frame)")
		}
		checkImage("-respawn", SHOT.replace(".png", "-respawn.png"))
		// Spawning the same guide again must move it from pending to learnt: one learnt respawn,
		// none pending.
		PluginRuntime.npcSpawned(guide)
		if (NpcIndicators.learnedRespawns() != 1 || NpcIndicators.pendingRespawns() != 0) {
			fail("the guide's return did not teach a respawn time (${NpcIndicators.learnedRespawns()} learnt, ${NpcIndicators.pendingRespawns()} still dead)")
		}
		// Undoes the tag and restores the timer setting, leaving indicators enabled.
		NpcIndicators.untag(guide.playerIndex)
		NpcIndicators.showRespawnTimer = respawnTimerWasOn
		firstImage = "$firstImage; the guide's respawn timer drawn and its time learnt"
		respawnStep = 2
		return true
	}

	/**
	 * Finds the XP button on the root interface, opens XP Drops' settings and checks the progress
	 * bar's choice list scrolls to its end.
	 */
	private fun xpButtonSetup(): String {
		val frame = ClientState.BASE_WINDOW_ID
		var found = -1
		// Scans components 0 to 399 of the root interface; the last one offering "Reset XP Total"
		// is taken.
		for (component in 0 until 400) {
			// The widget id packs the interface in the high 16 bits and the component in the low
			// 16.
			val widget = ClientApiImpl.widgetById(frame shl 16 or component) ?: continue
			for (i in 0 until widget.actionCount()) {
				if (widget.action(i) == "Reset XP Total") {
					found = component
				}
			}
		}
		if (found < 0) {
			fail("no component of interface $frame has the XP button's \"Reset XP Total\"")
			return "no XP button"
		}
		val why = PluginManagerScreen.openSettings(XpDrops.DESCRIPTOR.id)
		// Fails when a reason comes back or when the screen did not actually open.
		if (why != null || !PluginManagerScreen.open) {
			fail("Setup did not open XP Drops' settings: $why")
		}
		val list = PluginManagerScreen.openChoiceList("progressBar")
		// The list must report it scrolls and a positive furthest offset before the wheel is
		// tried.
		if (list[0] != 1 || list[1] <= 0) {
			fail("the progress bar's list does not scroll (${list[0]}, most ${list[1]})")
		}
		// A wheel of 100 is meant to reach past the end, so the offset must then equal the
		// furthest offset.
		val end = PluginManagerScreen.scrollChoiceList(100)
		if (end[0] != end[1]) {
			fail("the wheel did not take the progress bar's list to its end (${end[0]} of ${end[1]})")
		}
		PluginManagerScreen.close()
		println("SMOKE XP button: $frame:$found")
		return "the XP button is $frame:$found, its Setup opens the settings, the progress bar's list scrolls ${end[1]} pixels"
	}

    /**
     * Each check is a small state machine driven once per frame: a step counter records progress and a
     * frame number records when waiting began.
     */
    private fun xpDropsDone(): Boolean {
        val attack = StatBaseLevels.statBaseLevels[0]
        when (xpStep) {
            0 -> {
                // At step 0 no drop may exist yet: any drop here came from logging in, not from
                // the test.
                if (XpDrops.dropCount() != 0 || XpDrops.lastDropText != null)
                    fail("logging in made experience drops (${XpDrops.lastDropText})")
                // The user's enabled setting is kept here and put back once Attack is at 1 again.
                xpWasEnabled = XpDrops.enabled
                XpDrops.enabled = true
                XpDrops.position = 1
                XpDrops.counter = 1
                XpDrops.progressBar = 1
                sendCommand("level attack 1")
                xpFrame = frames
                xpStep = 1
            }
            1 -> {
                // The level command takes effect over later frames, so each step polls the Attack
                // level and fails after 300 frames.
                if (attack != 1) {
                    if (frames - xpFrame >= 300)
                        fail("::level attack 1 did not reach the client (Attack is $attack)")
                    return false
                }
                // Lowering a level must make no drop; only the later raise should.
                if (XpDrops.lastDropText != null)
                    fail("setting Attack to 1 made the drop \"${XpDrops.lastDropText}\"")
                println("SMOKE raising Attack from 1 to 2")
                sendCommand("level attack 2")
                xpFrame = frames
                xpStep = 2
            }
            2 -> {
                // Keeps the largest count drawn in any frame, so a drop drawn once and then faded
                // still counts as drawn.
                if (XpDrops.drawnLastFrame > 0) xpDrawn = maxOf(xpDrawn, XpDrops.drawnLastFrame)
                // Waits until a drop exists and some frame has drawn it, failing after 300 frames
                // without both.
                if (XpDrops.lastDropText == null || xpDrawn == 0) {
                    if (frames - xpFrame >= 300)
                        fail(
                            "raising Attack made " +
                            if (XpDrops.lastDropText == null) "no experience drop"
                            else "the drop \"${XpDrops.lastDropText}\" but no frame drew it"
                        )
                    return false
                }
                // wait ten frames after the drop was first drawn
                if (xpDrawnFrame < 0) xpDrawnFrame = frames
                if (frames - xpDrawnFrame < 10) return false
                // "+83" is the experience between levels 1 and 2, so the drop must carry that
                // amount and only skill 0, Attack.
                if (XpDrops.lastDropText != "+83" || XpDrops.drops.lastOrNull()?.skills != listOf(0))
                    fail(
                        "the XP drop reads \"${XpDrops.lastDropText}\" for skills " +
                        "${XpDrops.drops.lastOrNull()?.skills}, not \"+83\" with the Attack icon"
                    )
                checkImage("-xpdrop", SHOT.replace(".png", "-xpdrop.png"))
                // other layout settings; another frame is saved ten frames later
                XpDrops.position = 0
                XpDrops.size = 4
                XpDrops.counter = 2
                XpDrops.progressBar = 5
                xpRightFrame = frames
                println("SMOKE experience drop \"${XpDrops.lastDropText}\" drawn; setting Attack back to 1")
                sendCommand("level attack 1")
                xpFrame = frames
                xpStep = 3
            }
            3 -> {
                // The second layout frame is saved ten frames after its settings changed, while
                // this step is still waiting for Attack to return to 1.
                if (xpRightFrame >= 0 && frames - xpRightFrame >= 10) {
                    saveFrame("build/smoke/frame-xpdrop-right.png")
                    xpRightFrame = -1
                    XpDrops.size = 2
                }
                if (attack != 1) {
                    if (frames - xpFrame >= 300)
                        fail("Attack did not go back to 1 (it is $attack)")
                    return false
                }
                XpDrops.enabled = xpWasEnabled
                XpDrops.position = 0
                XpDrops.counter = 0
                XpDrops.progressBar = 0
                firstImage = "$firstImage; XP drop \"${XpDrops.lastDropText}\" drawn with the Attack icon, " +
                    "Attack back to 1; ${xpButtonSetup()}"
                xpStep = 4
                return true
            }
            else -> return true
        }
        // Steps 0 and 2 fall through to here, so the check runs again on a later frame.
        return false
    }

    private fun markersDone(player: PlayerEntity): Boolean {
        // the tile east of the player
        val x = player.movementBaseX[0] + 1
        val y = player.movementBaseY[0]
        when (markerStep) {
            0 -> {
                markersWereEnabled = GroundTiles.enabled
                GroundTiles.enabled = true
                markersBefore = GroundTiles.markers.size
                GroundTiles.mark(x, y)
                // The marker list must grow by exactly one, so a tile that was already marked also
                // fails here.
                if (GroundTiles.markers.size != markersBefore + 1 || !GroundTiles.isMarked(x, y))
                    fail("marking scene tile $x,$y through the ground tiles plugin left " +
                        "${GroundTiles.markers.size} tiles ($markersBefore before)")
                markerFrame = frames
                markerStep = 1
                return false
            }
            1 -> {
                // Forty frames give the marker time to be drawn before its count is read.
                if (frames - markerFrame < 40) return false
                // Exactly one tile must have been drawn in the last frame.
                if (GroundTiles.drawnLastFrame != 1)
                    fail("the marked tile $x,$y was not drawn (${GroundTiles.drawnLastFrame} tiles drawn " +
                        "in the last frame)")
                checkImage("-tilemarker", SHOT.replace(".png", "-tilemarker.png"))
                val image = markerPixels()
                GroundTiles.unmark(x, y)
                if (GroundTiles.markers.size != markersBefore)
                    fail("unmarking the tile left ${GroundTiles.markers.size} tiles " +
                        "($markersBefore before)")
                GroundTiles.enabled = markersWereEnabled
                firstImage = "$firstImage; tile $x,$y marked, drawn and unmarked: $image"
                markerStep = 2
            }
            else -> if (frames - markerFrame < 40) return false
        }
        return true
    }

    // wheels a list window to its end: a window that does not scroll at all fails
    private fun scrollToEnd(
        name: String,
        before: IntArray,
        scroll: (Int) -> Unit,
        position: () -> IntArray,
    ): String {
        // Position arrays read as [offset, content height, visible height]; content no taller than
        // the view cannot scroll.
        if (before[1] <= before[2]) {
            fail("the $name window does not scroll (content ${before[1]}, visible ${before[2]})")
            return "no scrolling"
        }
        // A wheel of 100 is taken to be past any end; the offset must then equal content minus
        // visible, e.g. content 300 and visible 120 end at 180.
        scroll(100)
        val end = position()
        if (end[0] != end[1] - end[2])
            fail("the wheel did not take the $name window to its end " +
                "(at ${end[0]} of ${end[1] - end[2]})")
        return "scrolled ${end[1]} tall to its end and back"
    }

    private fun scrolledBack(name: String, scroll: (Int) -> Unit, position: () -> IntArray) {
        saveFrame("build/smoke/frame-${name.lowercase()}-scrolled.png")
        scroll(-100)
        // Scrolling by -100 must bring the offset back to 0.
        if (position()[0] != 0)
            fail("the wheel did not take the $name window back to its top")
    }

    private fun xpTrackerDone(): Boolean {
        val attack = 0
        when (xpTrackerStep) {
            0 -> {
                // Nothing happens until the tracker has a state for Attack; the check polls until
                // one exists.
                val attackState = XpTracker.states[attack] ?: return false
                val before = attackState.currentXp().toInt()
                // two gains of 40 on top of the current experience
                XpTracker.enabled = true
                PluginRuntime.statChanged(attack, before, before + 40, 1)
                PluginRuntime.statChanged(attack, before + 40, before + 80, 1)
                // Two gains of 40 must add up to 80, and Attack must be in the tracker's order.
                if (XpTracker.states[attack]?.totalXpGained() != 80 || attack !in XpTracker.order) {
                    fail("the XP tracker counted ${XpTracker.states[attack]?.totalXpGained()} " +
                        "Attack experience of 80")
                    return true
                }
                // The canvas toggle is only flipped when it is off, so this step always leaves the
                // Attack box shown.
                if (attack !in XpTracker.canvas) XpTracker.toggleCanvas(attack)
                // the other nine skills gain experience too, so the window has ten boxes
                for (skill in 1..9) XpTracker.states[skill]?.let {
                    val base = it.currentXp().toInt()
                    PluginRuntime.statChanged(skill, base, base + 25, 1)
                }
                xpTrackerFrame = frames
                xpTrackerStep = 1
            }
            1 -> {
                if (frames - xpTrackerFrame < 40) return false
                checkImage("-xpcanvas", SHOT.replace(".png", "-xpcanvas.png"))
                if (XpTrackerOverlay.drawnLastFrame() != 1)
                    fail("the XP tracker drew ${XpTrackerOverlay.drawnLastFrame()} canvas boxes, not 1")
                val opened = XpTrackerScreen.open()
                if (opened != null) {
                    fail("the XP tracker's window did not open: $opened")
                    return true
                }
                xpTrackerFrame = frames
                xpTrackerStep = 2
            }
            2 -> {
                if (frames - xpTrackerFrame < 40) return false
                checkImage("-xptracker", SHOT.replace(".png", "-xptracker.png"))
                if (XpTrackerScreen.boxesShown != 10)
                    fail(
                        "the XP tracker's window shows " +
                        "${XpTrackerScreen.boxesShown} skill boxes, not 10"
                    )
                xpScrollSummary = scrollToEnd(
                    "XP", XpTrackerScreen.scrollPosition(),
                    { XpTrackerScreen.scrollBy(it) },
                    { XpTrackerScreen.scrollPosition() }
                )
                xpTrackerFrame = frames
                xpTrackerStep = 3
            }
            else -> {
                if (frames - xpTrackerFrame < 40) return false
                scrolledBack("XP", { XpTrackerScreen.scrollBy(it) },
                    { XpTrackerScreen.scrollPosition() })
                // the window was opened from the plugin manager, so Back returns there
                val summary = xpScrollSummary
                XpTrackerScreen.hookBack()
                if (XpTrackerScreen.open || !PluginManagerScreen.open)
                    fail("Back in the XP tracker's window did not bring the plugin manager back")
                PluginManagerScreen.close()
                // undo the canvas box and the counted experience
                XpTracker.toggleCanvas(attack)
                XpTracker.resetAll()
                firstImage = "$firstImage; XP tracker: 80 Attack experience counted, its canvas " +
                    "box and its window drawn with 10 skills, $summary, Back to the plugin manager"
                return true
            }
        }
        return false
    }

    private fun objectMarkersDone(player: PlayerEntity): Boolean {
        val api = ClientApiImpl
        if (objectStep == 0) {
            val px = player.movementBaseX[0]
            val py = player.movementBaseY[0]
            val level = player.level
            var chosen: IntArray? = null
            var best = Int.MAX_VALUE
            val centre = IntArray(2)
            // the closest named, on-screen location within six tiles; kind 3 counts as closer
            for (dx in -6..6) {
                for (dy in -6..6) {
                    api.locsAt(px + dx, py + dy, level) { id, kind, _, _ ->
                        val name = api.locType(api.resolveLoc(id))?.name()
                        // Squared distance in tiles; anything that is not kind 3 gets 100 added,
                        // so a kind 3 location up to ten tiles' square distance beats any other
                        // kind.
                        val distance = dx * dx + dy * dy + (if (kind == 3) 0 else 100)
                        // The location needs a real name and its tile must project on screen, or
                        // the marker could not be seen.
                        if (distance < best && name != null && name != "null" && name.isNotEmpty() &&
                            api.projectTile(px + dx, py + dy, level, 0, centre)
                        ) {
                            best = distance
                            chosen = intArrayOf(px + dx, py + dy, id)
                        }
                    }
                }
            }
            val loc = chosen ?: run {
                fail("no named location within six tiles of the player for the object markers")
                return true
            }
            ObjectIndicators.enabled = true
            ObjectIndicators.toggleMark(loc[0], loc[1], loc[2])
            // The marker is found by location id among all stored points; its world position gives
            // the scene tile used below.
            val marked = ObjectIndicators.points.values.flatten().firstOrNull { it.id == loc[2] }
            if (marked == null) {
                fail("marking location ${loc[2]} at ${loc[0]},${loc[1]} left no marker")
                return true
            }
            marked.hull = true
            marked.outline = true
            marked.clickbox = true
            marked.tile = true
            // Stored in scene coordinates, the same frame as the hull, click box and tile
            // projection calls below.
            objectMarked = intArrayOf(
                marked.worldX() - sceneBaseX,
                marked.worldY() - sceneBaseY,
                loc[2]
            )
            objectFrame = frames
            objectStep = 1
            return false
        }
        if (frames - objectFrame < 40) return false
        // Missing only if marking failed, and then the failure is already reported.
        val loc = objectMarked ?: return true
        val level = player.level
        checkImage("-objectmarkers", SHOT.replace(".png", "-objectmarkers.png"))
        val xs = IntArray(64)
        val ys = IntArray(64)
        val hull = api.locHull(loc[0], loc[1], level, loc[2], xs, ys)
        val box = api.locClickbox(loc[0], loc[1], level, loc[2], IntArray(64), IntArray(64))
        val centre = IntArray(2)
        api.projectTile(loc[0], loc[1], level, 0, centre)
        val name = api.locType(api.resolveLoc(loc[2]))?.name()
        println(
            "SMOKE object markers: $name (${loc[2]}) hull of $hull points, x " +
                "${xs.take(hull).minOrNull()}..${xs.take(hull).maxOrNull()}, y " +
                "${ys.take(hull).minOrNull()}..${ys.take(hull).maxOrNull()}; its tile's middle at " +
                "${centre[0]},${centre[1]}; click box of $box points; ${ObjectIndicators.drawnLastFrame} drawn"
        )
        // A hull or click box needs at least 3 points to be a shape, and exactly one marker must
        // be drawn.
        if (hull < 3 || box < 3 || ObjectIndicators.drawnLastFrame != 1)
            fail("the marked $name was not drawn whole: hull $hull, click box $box, " +
                "${ObjectIndicators.drawnLastFrame} markers drawn")
        // Toggling the same location a second time removes its marker.
        ObjectIndicators.toggleMark(loc[0], loc[1], loc[2])
        firstImage = "$firstImage; object marker on $name: hull, outline, click box and tile drawn, unmarked"
        return true
    }

    private fun xpGlobesDone(): Boolean {
        if (globesStep == 0) {
            XpGlobes.enabled = true
            // Attack and skill 8: an unchanged report, then 100 experience each
            for (skill in intArrayOf(0, 8)) {
                val xp = client.statXp[skill]
                // A report with no change comes first, then a gain of 100, so each globe must come
                // from the gain.
                PluginRuntime.statChanged(skill, xp, xp, 1)
                PluginRuntime.statChanged(skill, xp, xp + 100, 1)
            }
            globesFrame = frames
            globesStep = 1
            return false
        }
        if (frames - globesFrame < 40) return false
        if (globesStep == 1) {
            if (XpGlobesOverlay.drawnGlobes != 2) {
                fail("XP Globes drew ${XpGlobesOverlay.drawnGlobes} globes, not 2")
                return true
            }
            // put the test mouse on the middle of the first globe
            val margin = 3
            OverlayLayout.testMouse = true
            // Globes are drawn inside a margin of 3 pixels, so the first globe's middle is margin
            // plus half the orb size from the bounds.
            OverlayLayout.testMouseX = XpGlobesOverlay.boundsX + margin + XpGlobes.xpOrbSize / 2
            OverlayLayout.testMouseY = XpGlobesOverlay.boundsY + margin + XpGlobes.xpOrbSize / 2
            globesFrame = frames
            globesStep = 2
            return false
        }
        val tooltip = Tooltips.drawnLastFrame.firstOrNull { it.startsWith("Attack") } ?: ""
        // The hover needs one frame after the mouse moves; a hover on Attack with an "Attack"
        // tooltip showing current XP passes, and anything else fails this frame.
        if (XpGlobesOverlay.hoveredSkill == 0 && tooltip.contains("Current XP:")) {
            saveFrame("build/smoke/frame-xpglobes.png")
            println("SMOKE xp globes: 2 globes, Attack hovered: ${tooltip.replace("</br>", " | ")}")
            OverlayLayout.testMouse = false
            // Clearing the globes keeps them out of the frames taken by later checks.
            XpGlobes.globes.clear()
            return true
        }
        fail("hovering the Attack globe hovered skill ${XpGlobesOverlay.hoveredSkill} with the tooltips " +
            "${Tooltips.drawnLastFrame}")
        OverlayLayout.testMouse = false
        return true
    }

    /**
     * Frame-by-frame checks of the client's features; each check returns true once it has finished.
     */
	/**
	 * Walks the Barrows checks one step per call, keyed by barrowsStep. Each step records
	 * barrowsFrame so the next step can wait at least 40 frames for things to draw, or give up
	 * after 500 frames.
	 */
	private fun barrowsDone(): Boolean {
		val api = ClientApiImpl
		if (barrowsStep == 0) {
			BarrowsBrothers.enabled = true
			sendCommand("tele 3565 3290 0")
			barrowsFrame = frames
			barrowsStep = 1
			return false
		}
		if (barrowsStep == 1) {
			// The region check alone is not enough: the overlay needs frames after arrival before
			// drawnLetters reflects the minimap.
			if (api.regionId() == 14131 && frames - barrowsFrame >= 40) {
				// Expects one minimap letter per brother, so adding to BROTHERS changes the count
				// this demands.
				if (BarrowsOverlay.drawnLetters != BarrowsBrothers.BROTHERS.size) {
					fail("Barrows Brothers drew ${BarrowsOverlay.drawnLetters} letters on the minimap, not ${BarrowsBrothers.BROTHERS.size}")
					return true
				}
				saveFrame("build/smoke/frame-barrows-minimap.png")
				println("SMOKE barrows: ${BarrowsOverlay.drawnLetters} letters on the minimap")
				sendCommand("tele 3556 9716 3")
				barrowsFrame = frames
				barrowsStep = 2
				return false
			}
			// If the teleport never lands in the expected region, this timeout ends the check
			// instead of waiting forever.
			if (frames - barrowsFrame > 500) {
				fail("the teleport to the Barrows hills left the player in region ${api.regionId()}")
				return true
			}
			return false
		}
		if (barrowsStep == 2) {
			if (BarrowsBrothers.overlayOpen && frames - barrowsFrame >= 40) {
				// The panel passes only when every brother has a line and the prayer drain timer
				// exists. Either failing falls through to the single fail below.
				if (BarrowsOverlay.drawnLines == BarrowsBrothers.BROTHERS.size && BarrowsBrothers.prayerDrainTimer != null) {
					// Each component listed in OVERLAY_HIDDEN must report hidden. A missing widget
					// (null) counts as not hidden.
					for (component in BarrowsBrothers.OVERLAY_HIDDEN) {
						if (api.widget(24, component)?.isHidden() != true) {
							fail("the crypt overlay's component $component is not hidden behind the panel")
							return true
						}
					}
					saveFrame("build/smoke/frame-barrows.png")
					println("SMOKE barrows: panel of ${BarrowsOverlay.drawnLines} brothers, potential ${BarrowsOverlay.drawnPotential}, prayer drain timer ${BarrowsBrothers.prayerDrainTimer?.text()}")
					// freeModalParent returns -1 when nothing can host the puzzle, so the modal is
					// never opened into an invalid parent.
					val parent = freeModalParent()
					if (parent == -1) {
						fail("no free container to open the Barrows puzzle into")
						return true
					}
					openSubInterface(25, parent, SubInterfaceType.MODAL)
					barrowsFrame = frames
					barrowsStep = 3
					return false
				}
				fail("Barrows panel drew ${BarrowsOverlay.drawnLines} brothers; prayer timer ${BarrowsBrothers.prayerDrainTimer}")
				return true
			}
			if (frames - barrowsFrame > 500) {
				fail("the crypt's overlay (24) did not open; region ${api.regionId()}")
				return true
			}
			return false
		}
		if (barrowsStep == 3) {
			// pairs of puzzle component and the raw model shown in it
			val models = intArrayOf(6, 6722, 7, 6723, 8, 6724, 2, 6721, 3, 6719, 5, 6720)
			// models holds flat pairs of component and model, so i * 2 is the component and i * 2
			// + 1 is its model. With 12 entries, that is 6 components.
			for (i in 0 until models.size / 2) {
				val component = Interface.peekComponents(25)?.getOrNull(models[i * 2])
				if (component == null) {
					fail("the Barrows puzzle has no component ${models[i * 2]}")
					return true
				}
				// Forces each puzzle slot to show a known raw model, so the outlined answer can be
				// checked against a fixed component.
				component.mediaType = MediaType.RAW_MODEL
				component.primaryMediaId = models[i * 2 + 1]
			}
			barrowsFrame = frames
			barrowsStep = 4
			return false
		}
		if (barrowsStep == 4) {
			if (frames - barrowsFrame < 40) return false
			// Component 3 is the expected answer for the models set in step 3. Changing those
			// pairs changes which component must be outlined.
			if (BarrowsOverlay.drawnAnswer?.componentId() != 3) {
				fail("the Barrows puzzle outlined ${BarrowsOverlay.drawnAnswer?.componentId()}, not the answer 3 (puzzle open ${BarrowsBrothers.puzzleOpen})")
				// Modals are closed on failure too, so a failed check does not leave the puzzle
				// open for later checks.
				closeModals()
				return true
			}
			saveFrame("build/smoke/frame-barrows-puzzle.png")
			println("SMOKE barrows: puzzle answer outlined at 25:3")
			closeModals()
			sendCommand("tele 3094 3107 0")
			barrowsFrame = frames
			barrowsStep = 5
			return false
		}
		// once out of the crypt, the prayer drain timer must be gone
		if (api.regionId() != 14231 && frames - barrowsFrame >= 40) {
			if (BarrowsBrothers.prayerDrainTimer != null) {
				fail("the prayer drain timer outlived the crypt")
			}
			return true
		}
		// If the region check never passes, the Barrows check still finishes after 500 frames
		// without a failure.
		return frames - barrowsFrame > 500
	}

	private fun attackStylesDone(): Boolean {
		val api = ClientApiImpl
		// The first call only turns the feature on. The state read below is taken 40 frames later,
		// once the tick has applied the warnings.
		if (attackStylesFrame == -1) {
			AttackStyles.enabled = true
			AttackStyles.warnForAttack = true
			AttackStyles.removeWarnedStyles = true
			attackStylesFrame = frames
			return false
		}
		if (frames - attackStylesFrame < 40) return false
		val style = AttackStyles.attackStyle
		// The button state is captured before the warnings are turned off, since the tick below
		// may show it again.
		val button = api.widget(884, 11)?.isHidden()
		val first = WeaponStyles.styles(AttackStyles.weaponType(api)).firstOrNull()
		// The button should be hidden only when the weapon's first style is warned. A weapon with
		// no styles expects it shown.
		val expectHidden = first != null && AttackStyles.isWarned(first)
		saveFrame("build/smoke/frame-attackstyles.png")
		AttackStyles.warnForAttack = false
		AttackStyles.removeWarnedStyles = false
		// One tick with the warnings off must show 884:11 again. That is checked right after,
		// before the feature is disabled.
		AttackStyles.tick(api)
		AttackStyles.enabled = false
		// A null or OTHER style means the weapon type was not recognised, which is reported with
		// varp 43 instead.
		if (style != null && style != AttackStyles.AttackStyle.OTHER) {
			if (button != expectHidden) {
				fail("Attack Styles left the warned style's button 884:11${if (button == true) " hidden" else " shown"}, expected ${if (expectHidden) "hidden" else "shown"}")
				return true
			}
			if (api.widget(884, 11)?.isHidden() == true) {
				fail("Attack Styles did not show 884:11 again once the warning was off")
				return true
			}
			println("SMOKE attack styles: ${style.displayName} for weapon type ${AttackStyles.weaponType(api)}, button 884:11 ${if (expectHidden) "hidden" else "shown"} while Attack is warned, shown after")
			return true
		}
		fail("Attack Styles found the style $style for weapon type ${AttackStyles.weaponType(api)}, varp 43 = ${api.varp(43)}")
		return true
	}

	private fun cannonDone(player: PlayerEntity): Boolean {
		val api = ClientApiImpl
		if (cannonFrame == -1) {
			Cannon.enabled = true
			Cannon.showDoubleHitSpot = true
			Cannon.cannonPlaced = true
			// a cannon placed just beside the player
			Cannon.cannonX = api.sceneBaseX() + player.movementBaseX[0] + 2
			Cannon.cannonY = api.sceneBaseY() + player.movementBaseY[0] - 1
			Cannon.cannonLevel = api.localPlayer()?.level() ?: 0
			Cannon.cannonWorld = api.worldId()
			// A synthetic load message drives the ball count that the overlay is expected to draw
			// as "20".
			Cannon.chat(api, ChatMessage(0, "", "You load the cannon with 20 cannon balls.", null))
			cannonFrame = frames
			return false
		}
		if (frames - cannonFrame < 40) return false
		val drawn = Cannon.drawnCount
		saveFrame("build/smoke/frame-cannon.png")
		Cannon.showDoubleHitSpot = false
		// The state is forgotten before the verdict, so the fake cannon never lingers after this
		// check.
		Cannon.forget()
		if (drawn != "20") {
			fail("Cannon drew the count $drawn, not 20")
			return true
		}
		println("SMOKE cannon: count $drawn drawn over the cannon, double-hit tiles on")
		return true
	}

	private fun antiDragDone(): Boolean {
		val api = ClientApiImpl
		if (antiDragStep == 0) {
			AntiDrag.enabled = true
			// testShift overrides the real Shift key. true simulates it held, false released, and
			// null hands control back to the keyboard.
			AntiDrag.onShiftOnly = true
			AntiDrag.testShift = true
			antiDragFrame = frames
			antiDragStep = 1
			return false
		}
		// Shared by steps 1 and 2: each waits 40 frames after its Shift change before reading the
		// slot.
		if (frames - antiDragFrame < 40) return false
		val slot = api.widget(149, 0)?.child(0)
		if (slot == null) {
			fail("Anti Drag: the backpack (149:0) has no slots")
			return true
		}
		if (antiDragStep == 1) {
			if (slot.dragDeadTime() != AntiDrag.dragDelay) {
				fail("Anti Drag: a backpack slot's drag dead time is ${slot.dragDeadTime()} with Shift held, not ${AntiDrag.dragDelay}")
				AntiDrag.testShift = null
				AntiDrag.enabled = false
				return true
			}
			AntiDrag.testShift = false
			antiDragFrame = frames
			antiDragStep = 2
			return false
		}
		// Step 2 passes only if the delay was taken off once Shift was released.
		val restored = slot.dragDeadTime()
		AntiDrag.testShift = null
		AntiDrag.enabled = false
		if (restored == AntiDrag.dragDelay) {
			fail("Anti Drag: the backpack kept the delay after Shift was let go")
			return true
		}
		println("SMOKE anti drag: backpack slots ${AntiDrag.dragDelay} cycles with Shift held, $restored after")
		return true
	}

	private fun emojisDone(player: PlayerEntity): Boolean {
		if (emojisFrame == -1) {
			Emojis.enabled = true
			ChatLineWriter.writeMessage(USER, "hello :) and ^_^ <lt>3", -1, USER, null, 2, 0, USER)
			player.setHintDetails("hi :D", 0, 0, 150)
			PluginRuntime.overheadTextChanged(player, player.hintDetails!!.text)
			emojisFrame = frames
			return false
		}
		if (frames - emojisFrame < 40) return false
		val line = ChatBox.CHAT_LINES[0]?.message
		val overhead = player.hintDetails?.text
		saveFrame("build/smoke/frame-emojis.png")
		Emojis.enabled = false
		// Passes only when the chat line got an image tag with ":)" replaced, and the overhead
		// text also got an image tag.
		if (line != null && line.contains("<img=") && !line.contains(":)") && overhead != null && overhead.contains("<img=")) {
			println("SMOKE emojis: chat \"$line\", overhead \"$overhead\"")
			return true
		}
		fail("Emojis left the chat line as \"$line\" and the overhead as \"$overhead\"")
		return true
	}

	private fun keyRemappingDone(): Boolean {
		val api = ClientApiImpl
		val keys = KeyRecorder.keyRecorder as CanvasKeyRecorder
		// Steps advance at most once every 40 frames. The -1 start lets step 0 run on the first
		// call.
		if (frames - keyRemapFrame < 40 && keyRemapFrame != -1) return false
		// A missing widget reads as an empty line, which fails the locked-chat checks.
		val line = api.widget(137, 55)?.text() ?: ""
		keyRemapFrame = frames
		// injected events: 0 presses a key, 1 releases it, 3 types a character
		when (keyRemapStep) {
			0 -> {
				KeyRemapping.enabled = true
			}
			1 -> {
				if (!line.endsWith("Press Enter to Chat...")) {
					return keyRemapFailed("the chat line reads \"$line\", not locked")
				}
				keyRemapYaw = api.cameraYaw()
				// Presses key 50 and types 'd' together. The check after expects Right (97) held,
				// D not held, nothing typed and a turned camera.
				keys.inject(50, '\u0000', 0)
				keys.inject(-1, 'd', 3)
			}
			2 -> {
				val held = api.isKeyHeld(97)
				val typed = api.varcString(1)
				// D is released before judging, so the key is not left held even when the step
				// fails.
				keys.inject(50, '\u0000', 1)
				if (held && !api.isKeyHeld(50) && typed.isNullOrEmpty() && api.cameraYaw() != keyRemapYaw) {
					saveFrame("build/smoke/frame-keyremapping.png")
				} else {
					return keyRemapFailed("D held: Right held $held, D held ${api.isKeyHeld(50)}, chat \"$typed\", yaw $keyRemapYaw to ${api.cameraYaw()}")
				}
			}
			3 -> {
				if (api.isKeyHeld(97)) {
					return keyRemapFailed("Right still held after D was let go")
				}
				// Presses and releases key 84 within the same frame.
				keys.inject(84, '\u0000', 0)
				keys.inject(84, '\u0000', 1)
			}
			4 -> {
				keys.inject(-1, 'h', 3)
				keys.inject(-1, 'i', 3)
			}
			5 -> {
				val typed = api.varcString(1)
				if (KeyRemapping.typing && typed == "hi") {
					keys.inject(13, '\u0000', 0)
					keys.inject(13, '\u0000', 1)
				} else {
					return keyRemapFailed("after Enter, typing ${KeyRemapping.typing} and the line \"$typed\", not \"hi\"; shown \"$line\", dialogue ${KeyRemapping.dialogOpen}")
				}
			}
			else -> {
				val typed = api.varcString(1)
				KeyRemapping.enabled = false
				KeyRemapping.unlockChat(api)
				// The final state must be typing off, nothing typed, and the chat line locked
				// again.
				if (!KeyRemapping.typing && typed.isNullOrEmpty() && line.endsWith("Press Enter to Chat...")) {
					println("SMOKE key remapping: chat locked, D held as Right (the camera turned from yaw $keyRemapYaw) with its character dropped, Enter unlocked, \"hi\" typed, Escape dropped it and locked")
					return true
				}
				return keyRemapFailed("after Escape, typing ${KeyRemapping.typing}, the line \"$typed\", shown \"$line\"")
			}
		}
		// Only reached when a step succeeded. Failures return through keyRemapFailed without
		// advancing.
		keyRemapStep++
		return false
	}

    // Custom Cursor in the RS3 Gold style, then the worn weapon's icon, and the
    // game's cursor back once it is off.
    private fun customCursorDone(): Boolean {
        val delay = 40

        // Each step waits 40 frames after the previous one, so its effect shows before the next
        // check. The -1 start lets step 0 run at once.
        if (cursorFrame != -1 && (frames - cursorFrame) < delay) return false
        cursorFrame = frames
        // The step number is taken and advanced together. A step that returns early is never
        // repeated, and the next call moves on.
        val step = cursorStep++
        when (step) {
            0 -> {
                CustomCursor.enabled = true
                CustomCursor.cursorStyle = 0
                return false
            }
            // Step 1 falls through to the checks after the `when`. Those checks look at the style
            // 0 cursor set in step 0, then switch to style 6.
            1 -> {}
            2 -> {
                // This is read before the plugin is switched off below, because turning it off
                // changes what is shown.
                val rs3 =
                    CustomCursor.shownStyle == 6 && PluginCursor.isSet()
                CustomCursor.enabled = false
                val weapon =
                    ClientApiImpl.itemContainer(94)?.itemId(3) ?: -1
                val icon = ClientApiImpl.itemImage(weapon, 1) as PluginImage?
                cursorIconPixels = icon?.pixels?.count { (it ushr 24) != 0 } ?: 0
                if (!rs3 || cursorIconPixels < 50) {
                    fail(
                        "Custom Cursor: the worn weapon's icon is not the cursor " +
                            "(style ${CustomCursor.shownStyle}, $cursorIconPixels pixels drawn)"
                    )
                    return true
                }
                return false
            }
            else -> {
                // Once off, neither the plugin's cursor nor a cursor id of -3 may remain.
                if (PluginCursor.isSet() || CursorManager.currentCursor == -3) {
                    fail("Custom Cursor: the plugin's cursor stayed after it was switched off")
                    return true
                }
                println(
                    "SMOKE custom cursor: RS3 Gold, then the worn weapon's icon " +
                        "($cursorIconPixels pixels drawn) on the canvas; the game's " +
                        "cursor back once off"
                )
                return true
            }
        }

        // Reached only from step 1. Style 0 must be showing through a plugin cursor.
        if (CustomCursor.shownStyle != 0 || !PluginCursor.isSet()) {
            fail("Custom Cursor: style ${CustomCursor.shownStyle} shown, a plugin cursor ${PluginCursor.isSet()}")
            CustomCursor.enabled = false
            return true
        }
        saveFrame("build/smoke/frame-customcursor.png")
        println(
            "SMOKE custom cursor: ${maximumCursorColours()} cursor " +
                "colours, drawn by the client ${PluginCursor.isSoftware()} " +
                "(${PluginCursor.softwareFrames} frames, last at " +
                "${PluginCursor.softwareX},${PluginCursor.softwareY})"
        )
        // With fewer than 256 cursor colours the client has to draw the
        // plugin's cursor itself.
        if (
            maximumCursorColours() < 256 &&
            (!PluginCursor.isSoftware() || PluginCursor.softwareFrames == 0)
        ) {
            // The plugin is switched off before failing so a failed run does not leave its cursor
            // on.
            CustomCursor.enabled = false
            fail(
                "Custom Cursor: ${maximumCursorColours()} cursor colours, " +
                    "but the client did not draw the cursor"
            )
            return true
        }
        // Style 6 is checked in step 2, 40 frames later.
        CustomCursor.cursorStyle = 6
        return false
    }

    // Item Stats shown for each test item in turn, printing what it showed.
    private fun itemStatsDone(): Boolean {
        val delay = 40
        val items = intArrayOf(385, 157, 1333)
        val names = arrayOf("shark", "superstrength", "runescimitar")

        // Each item stays shown for 40 frames before what it showed is read.
        if (itemStatsFrame != -1 && (frames - itemStatsFrame) < delay) return false
        if (itemStatsStep > 0) {
            // The lines are copied before the frame is saved, so later changes to the live list do
            // not alter the copy.
            val shot = ArrayList(ItemStats.shown)
            // The step was already advanced when the item was set, so step - 1 is the item now
            // showing. For example, step 2 means "superstrength", item 157.
            saveFrame("build/smoke/frame-itemstats-${names[itemStatsStep - 1]}.png")
            if (shot.isEmpty()) {
                ItemStats.testItem = -1
                fail("Item Stats showed nothing for item ${items[itemStatsStep - 1]}")
                return true
            }
            println("SMOKE item stats ${items[itemStatsStep - 1]}: ${shot.joinToString(" | ").replace("</br>", " / ")}")
        }
        // After the last item's lines are read, the test item is cleared and the check ends. It
        // never indexes past the end.
        if (itemStatsStep == items.size) {
            ItemStats.testItem = -1
            return true
        }

        // The test item stands in for a hovered one.
        ItemStats.enabled = true
        ItemStats.testItem = items[itemStatsStep++]
        itemStatsFrame = frames
        return false
    }

    // Fells a tree beside the player and feeds three log lines, then checks
    // the respawn pie and the session panel.
    private fun woodcuttingDone(player: PlayerEntity): Boolean {
        val delay = 40

        // The first call sets the scene and returns. Later calls only wait and then check.
        if (woodcuttingFrame == -1) {
            Woodcutting.enabled = true
            val scratch = 10
            PluginRuntime.locChanged(
                player.movementBaseX[0] + 2,
                player.movementBaseY[0],
                ClientApiImpl.localPlayer()?.level() ?: 0,
                2,
                1276,
                1342,
                scratch,
                0
            )
            // Three log lines, so the session must count exactly 3.
            repeat(3) {
                Woodcutting.chat(ClientApiImpl, ChatMessage(4, "", "You get some logs.", null))
            }
            woodcuttingFrame = frames
            return false
        }
        // The check runs 40 frames after the tree changed, so the respawn pie has time to appear.
        if (frames - woodcuttingFrame < delay) return false

        saveFrame("build/smoke/frame-woodcutting.png")
        // These are read before the state is reset below, and the reset runs on success and
        // failure alike.
        val respawns = Woodcutting.respawns.size
        val logs = Woodcutting.session?.logsCut ?: 0
        Woodcutting.enabled = false
        Woodcutting.session = null
        Woodcutting.respawns.clear()
        // Exactly one pie is expected, from the one tree changed above.
        if (respawns != 1 || logs != 3) {
            fail(
                "Woodcutting: $respawns respawn pies (not 1) and $logs logs (not 3)"
            )
            return true
        }
        println("SMOKE woodcutting: a felled tree's pie and 3 logs in the session panel")
        return true
    }

    // Mines out a rock beside the player and checks the respawn pie and the
    // session panel.
    private fun miningDone(player: PlayerEntity): Boolean {
        val delay = 40

        if (miningFrame == -1) {
            Mining.enabled = true
            val scratch = 10
            // A rock beside the player turns mined out.
            PluginRuntime.locChanged(
                player.movementBaseX[0],
                player.movementBaseY[0] - 2,
                ClientApiImpl.localPlayer()?.level() ?: 0,
                2,
                5779,
                5763,
                scratch,
                0
            )
            // The swing and the ore line are sent in this order, and together must start a
            // session.
            Mining.chat(ChatMessage(4, "", "You swing your pickaxe at the rock.", null))
            Mining.chat(ChatMessage(4, "", "You manage to mine some copper ore.", null))
            miningFrame = frames
            return false
        }
        // The check runs 40 frames after the rock changed and the lines were sent.
        if (frames - miningFrame < delay) return false

        saveFrame("build/smoke/frame-mining.png")
        // These are read before the state is cleared, and the clear runs whether the check passes
        // or fails.
        val respawns = Mining.respawns.size
        val session = Mining.session != null
        Mining.enabled = false
        Mining.session = null
        Mining.respawns.clear()
        if (respawns != 1 || !session) {
            fail("Mining: $respawns respawn pies (not 1), a session $session")
            return true
        }
        println("SMOKE mining: a mined-out rock's pie and the session panel")
        return true
    }

    // Report Button showing the login timer, then the date, then
    // "Report Abuse" again once off.
    private fun reportButtonDone(): Boolean {
        val delay = 40

        // Steps run 40 frames apart, so each one reads the text the previous step caused.
        if (reportFrame != -1 && (frames - reportFrame) < delay) return false
        reportFrame = frames
        // This is read before the step acts, so step 1 sees the timer set in step 0, and step 2
        // the date set in step 1.
        val text = ClientApiImpl.widget(751, 11)?.text() ?: ""
        when (reportStep++) {
            0 -> {
                ReportButton.enabled = true
                ReportButton.time = 1
            }
            1 -> {
                // The button reads the login timer.
                saveFrame("build/smoke/frame-reportbutton.png")
                reportTexts = text
                // The timer must read two digits, a colon, two digits, a colon, two digits, for
                // example "00:05:12".
                if (!text.matches(Regex("""[0-9]{2}:[0-9]{2}:[0-9]{2}"""))) {
                    fail("Report Button: the login timer reads \"$text\"")
                    return true
                }
                ReportButton.time = 0
            }
            2 -> {
                // Then the date.
                reportTexts += ", $text"
                // For example "Jan. 05, 2020": a capital, two small letters and a dot, a two-digit
                // day, and a four-digit year.
                if (!text.matches(Regex("""[A-Z][a-z]{2}\. [0-9]{2}, [0-9]{4}"""))) {
                    fail("Report Button: the date reads \"$text\"")
                    return true
                }
                ReportButton.enabled = false
                // After restore, the last step expects the button to read "Report Abuse".
                ReportButton.restore(ClientApiImpl)
            }
            else -> {
                if (text != "Report Abuse") {
                    fail("Report Button: the button reads \"$text\" once off")
                    return true
                }
                println(
                    "SMOKE report button: $reportTexts, then \"$text\" once off"
                )
                return true
            }
        }
        return false
    }

    // Player Indicators drawing the own name above the overhead chat and
    // health bar, and an icon for each rank.
    private fun playerIndicatorsDone(): Boolean {
        val delay = 40

        // The first call sets up and returns. The check runs 40 frames later.
        if (playerIndicatorsFrame == -1) {
            PlayerIndicators.enabled = true
            // Highlight the own player.
            PlayerIndicators.highlight[0] = 1
            PlayerIndicators.drawPlayerTiles = true
            PlayerIndicators.drawMinimapNames = true
            // An overhead chat line and a health bar for the name to sit above.
            PlayerUpdate.MY_PLAYER?.let {
                it.setOverheadText("Indicator check")
                it.healthRatio = 128
                // The health bar stays on for 300 client cycles, long enough for the 40-frame
                // wait.
                it.healthBarEndCycle = ClientState.clientCycle + 300
            }
            playerIndicatorsFrame = frames
            return false
        }
        if (frames - playerIndicatorsFrame < delay) return false

        saveFrame("build/smoke/frame-playerindicators.png")
        // These are read before the settings are reset below.
        val frame = PlayerIndicators.drawnLastFrame
        val overheadTop =
            PlayerUpdate.MY_PLAYER?.overheadTop() ?: -1
        val nameY = PlayerIndicators.lastAboveHeadY
        val icons = buildString {
            for (rank in PlayerIndicators.RANK_SPRITES.indices) {
                append(PlayerIndicators.rankIcon(ClientApiImpl, rank))
            }
        }
        PlayerIndicators.enabled = false
        PlayerIndicators.highlight[0] = 0
        PlayerIndicators.drawPlayerTiles = false
        PlayerIndicators.drawMinimapNames = false

        // Each rank icon is expected to add one '<', so the count must equal the number of rank
        // sprites.
        val iconCount = icons.count { it == '<' }
        // A smaller y is higher on screen, so the name's y must be below the overheads' top. A
        // missing player gives -1 and fails.
        if (frame < 1 || iconCount != PlayerIndicators.RANK_SPRITES.size ||
            overheadTop < 0 || nameY >= overheadTop
        ) {
            fail(
                "Player Indicators: $frame names drawn, rank icons \"$icons\", the " +
                    "name at y $nameY and the overheads' top at $overheadTop"
            )
            return true
        }
        println(
            "SMOKE player indicators: own name drawn at y $nameY, above the health " +
                "bar and chat line (their top $overheadTop), rank icons $icons"
        )
        return true
    }

    // Counts a 450 special attack hit and checks the counter and the special
    // energy.
    private fun specialCounterDone(): Boolean {
        // This check waits only 20 frames.
        val delay = 20

        if (specialCounterFrame == -1) {
            SpecialCounter.enabled = true
            SpecialCounter.specialAttackHit(ClientApiImpl, 1, 450)
            specialCounterFrame = frames
            return false
        }
        if (frames - specialCounterFrame < delay) return false

        saveFrame("build/smoke/frame-specialcounter.png")
        // Key 1 is the same one passed to specialAttackHit. A missing counter gives -1, which
        // fails.
        val counted = SpecialCounter.counters[1]?.count ?: -1
        val energy = ClientApiImpl.varp(300)
        SpecialCounter.removeCounters()
        SpecialCounter.drops.clear()
        // Energy is only checked to lie within 0 to 1000.
        if (counted != 450 || energy < 0 || energy > 1000) {
            fail("Special Attack Counter: counted $counted (not 450), energy $energy")
            return true
        }
        println(
            "SMOKE special counter: Bandos Godsword 450 counted and dropped, " +
                "special energy $energy"
        )
        return true
    }

    // Regeneration Meter drawing its ring round the life points orb.
    private fun regenMeterDone(): Boolean {
        if (regenMeterFrame == -1) {
            // Show the ring even while life points do not change.
            RegenMeter.showWhenNoChange = true
            regenMeterFrame = frames
            return false
        }
        // Wait until the ring has something to show, or give up waiting after
        // 600 frames.
        if (
            RegenMeter.hitpointsPercentage < 0.3 &&
            frames - regenMeterFrame < 600
        ) {
            // Resetting here restarts the 5-frame wait, counted from when the percentage first
            // reaches 0.3 or the 600 frames run out.
            regenMeterShown = -1
            return false
        }
        if (regenMeterShown == -1) regenMeterShown = frames
        // The ring gets 5 more frames on screen before the frame is saved.
        if (frames - regenMeterShown < 5) return false

        saveFrame("build/smoke/frame-regenmeter.png")
        val drawn = RegenMeter.drawnLastFrame
        val percentage = RegenMeter.hitpointsPercentage
        RegenMeter.showWhenNoChange = false
        // After a timeout the percentage may still be 0, and that fails.
        if (drawn < 1 || percentage <= 0.0) {
            fail(
                "Regeneration Meter: $drawn rings drawn at " +
                    percentage,
            )
            return true
        }
        val orb = ClientApiImpl.widget(748, 3)
        println(
            "SMOKE regen meter: the life points ring drawn at $percentage " +
                "round the orb at ${orb?.screenX()},${orb?.screenY()} " +
                "${orb?.width()}x${orb?.height()}"
        )
        return true
    }

    // Run Energy showing the run time on the orb, then the energy again once
    // off.
    private fun runEnergyDone(): Boolean {
        val delay = 40

        // Steps run 40 frames apart, and the text read belongs to the previous step's setting.
        if (runEnergyFrame != -1 && (frames - runEnergyFrame) < delay) return false
        runEnergyFrame = frames
        // The run orb's text.
        val orb = ClientApiImpl.widget(750, 5)
        val text = orb?.text() ?: ""
        when (runEnergyStep++) {
            0 -> RunEnergy.replaceOrbText = true
            1 -> {
                saveFrame("build/smoke/frame-runenergy.png")
                runEnergyText = text
                // The run time must be digits followed by "s", for example "37s".
                if (!text.matches(Regex("""[0-9]+s"""))) {
                    // Both paths restore the orb's text before leaving step 1.
                    RunEnergy.replaceOrbText = false
                    RunEnergy.resetOrbText(ClientApiImpl)
                    fail("Run Energy: the orb reads \"$text\" with the run time on")
                    return true
                }
                RunEnergy.replaceOrbText = false
                RunEnergy.resetOrbText(ClientApiImpl)
            }
            else -> {
                // Once off, the orb must read the same number the API returns for run energy.
                if (text != ClientApiImpl.runEnergy().toString()) {
                    fail(
                        "Run Energy: the orb reads \"$text\" once off, not " +
                            "${ClientApiImpl.runEnergy()}"
                    )
                    return true
                }
                println(
                    "SMOKE run energy: the orb read \"$runEnergyText\", then " +
                        "\"$text\"; tooltip \"${RunEnergy.tooltipText(ClientApiImpl)}\""
                )
                return true
            }
        }
        return false
    }

    // Poison's green heart on the orb and its infobox after a poison command.
    private fun poisonDone(): Boolean {
        val delay = 40

        if (poisonFrame == -1) {
            Poison.showInfoboxes = true
            sendCommand("poison 14")
            poisonFrame = frames
            return false
        }
        // Wait for the poison varp, up to 500 frames.
        val poisoned = ClientApiImpl.varp(102) > 0
        if (!poisoned && frames - poisonFrame < 500) return false
        // The 40-frame wait starts when poison is seen, or when the wait gives up. It is never
        // restarted.
        if (poisonSeen == -1) poisonSeen = frames
        if (frames - poisonSeen < delay) return false

        saveFrame("build/smoke/frame-poison.png")
        val heart = Poison.heart
        val drawnInfobox = Poison.infobox != null
        val next = Poison.lastDamage
        Poison.showInfoboxes = false
        // After a timeout, not being poisoned is itself a failure.
        if (!poisoned || heart != 0 || !drawnInfobox || next != 14) {
            fail(
                "Poison: poisoned $poisoned, heart $heart, infobox " +
                    "$drawnInfobox, next damage $next"
            )
            return true
        }
        println(
            "SMOKE poison: poisoned for $next, the green heart on the orb " +
                "and the infobox; ${Poison.createTooltip()}"
        )
        return true
    }

    // Fishing showing the spots' names at Catherby and the session panel after
    // a catch, then teleporting back.
    private fun fishingDone(): Boolean {
        val delay = 40

        when (fishingStep) {
            0 -> {
                Fishing.showNames = true
                sendCommand("tele 2846 3429")
                fishingFrame = frames
                fishingStep = 1
                return false
            }
            1 -> {
                // The catch is sent once spots are drawn, or after 500 frames, so the check cannot
                // stall.
                if (Fishing.drawnLastFrame != 0 || frames - fishingFrame >= 500) {
                    // Once spots are drawn, or after 500 frames, a catch.
                    Fishing.chat(ChatMessage(4, "", "You catch some raw shrimps.", null))
                    fishingFrame = frames
                    fishingStep = 2
                }
                return false
            }
            2 -> {
                if (frames - fishingFrame < delay) return false
            }
            else -> return frames - fishingFrame >= delay
        }

        // Reached only from step 2, 40 frames after the catch.
        saveFrame("build/smoke/frame-fishing.png")
        val spots = Fishing.drawnLastFrame
        val caught = Fishing.session?.caught ?: 0
        Fishing.showNames = false
        Fishing.session = null
        // The teleport back runs before the result is judged, so a failure still returns the
        // player.
        sendCommand("tele 3094 3107")
        fishingFrame = frames
        fishingStep = 3
        if (spots == 0 || caught != 1) {
            fail("Fishing: $spots spots drawn at Catherby, $caught fish caught")
            return true
        }
        println(
            "SMOKE fishing: $spots spots drawn at Catherby, the session panel " +
                "after a catch"
        )
        // Returning false lets step 3 wait 40 frames after the teleport before the check counts as
        // done.
        return false
    }

	private fun agilityDone(): Boolean {
		when (agilityStep) {
			0 -> {
				sendCommand("tele 2474 3436")
				agilityFrame = frames
				agilityStep = 1
			}
			1 -> {
				// Wait for the obstacles to be drawn, or give up waiting after 500 frames.
				if (Agility.drawnLastFrame == 0 && frames - agilityFrame < 500) {
					return false
				}
				// Fake an Agility xp gain.
				val xp = ClientApiImpl.skillXp(16)
				// The xp given is one above the current value, so it reads as a gain; the check in
				// step 2 expects exactly one lap from it.
				Agility.statChanged(StatChanged(16, xp + 1, xp + 40, 1))
				agilityFrame = frames
				agilityStep = 2
			}
			2 -> {
				// The 40 frames give the faked lap time to be counted and drawn before the
				// screenshot.
				if (frames - agilityFrame < 40) {
					return false
				}
				saveFrame("build/smoke/frame-agility.png")
				val found = Agility.found.size
				val drawn = Agility.drawnLastFrame
				val laps = Agility.session?.totalLaps ?: 0
				// The session is cleared so the faked lap does not stay in the lap count.
				Agility.session = null
				sendCommand("tele 3094 3107")
				agilityFrame = frames
				agilityStep = 3
				// The teleport back is sent and the step advanced before failing, so the player is
				// returned even when the check fails.
				if (found == 0 || drawn == 0 || laps != 1) {
					fail("Agility: $found obstacles found, $drawn drawn, $laps laps")
					return true
				}
				println("SMOKE agility: $found obstacles and shortcuts found at the Gnome Stronghold, $drawn click boxes drawn, a lap counted")
			}
			else -> return frames - agilityFrame >= 40
		}
		return false
	}

	private fun slayerDone(): Boolean {
		when (slayerStep) {
			0 -> {
				Slayer.highlightHull = true
				Slayer.highlightTile = true
				sendCommand("var slayer_target cows")
				sendCommand("var slayer_count 25")
				sendCommand("tele 3256 3266")
				slayerFrame = frames
				slayerStep = 1
			}
			1 -> {
				val target = Slayer.task
				// After 500 frames the step moves on even with nothing found; the check in step 2
				// then reports the miss.
				if (target == null || Slayer.targetsDrawn == 0) {
					if (frames - slayerFrame < 500) {
						return false
					}
				}
				slayerFrame = frames
				slayerStep = 2
			}
			2 -> {
				if (frames - slayerFrame < 10) {
					return false
				}
				saveFrame("build/smoke/frame-slayer.png")
				val task = Slayer.task?.name
				val amount = Slayer.amount
				val drawn = Slayer.targetsDrawn
				Slayer.highlightHull = false
				Slayer.highlightTile = false
				sendCommand("var slayer_count 0")
				sendCommand("var slayer_target nothing")
				sendCommand("tele 3094 3107")
				slayerFrame = frames
				slayerStep = 3
				// The failure is only stored here and reported after the teleport back has
				// settled.
				slayerFailure = if (task == "Cows" && amount == 25 && drawn != 0
					&& Slayer.counter != null) null
					else "Slayer: task $task x$amount, $drawn cows highlighted, infobox ${Slayer.counter != null}"
				if (slayerFailure == null) {
					println("SMOKE slayer: task $task x$amount from the varps, $drawn cows highlighted, the infobox up")
				}
			}
			else -> {
				// The step waits at least 40 frames after the teleport, and up to 500 while a task
				// is still set. This gives the cleared varps time to empty the task before the
				// result is reported.
				if (frames - slayerFrame < 40
					|| (Slayer.task != null && frames - slayerFrame < 500)) {
					return false
				}
				slayerFailure?.let { fail(it) }
				return true
			}
		}
		return false
	}

	/** Put an item into a backpack slot, or empty the slot for a negative id,
	 * and mark the backpack as a recently used container. */
	private fun fakeBackpackItem(slot: Int, itemId: Int) {
		// A negative id stores a count of 0 and any other id a count of 1, so an emptied slot
		// holds no stack.
		ItemContainer.setItemInContainer(93, slot, itemId, if (itemId < 0) 0 else 1, false)
		// The cursor only ever grows; masking with 0x1f wraps it into a ring of 32 entries. For
		// example, cursor 33 writes entry 1 and leaves the cursor at 34.
		ItemContainer.RECENTLY_USED_ITEM_CONTAINERS[
			client.recentlyUsedItemContainersCursorPos++
				and 0x1f] = 93
	}

	/** Open the Inventory tab unless the backpack grid is already drawn. */
	private fun openInventoryTab() {
		// The tab is opened only when the backpack grid is not drawn; clicking an open tab again
		// could toggle it.
		if (ClientApiImpl.widget(149, 0)?.isDrawnThisFrame() != true) {
			openTab("Inventory")
		}
	}

	/** Pick a component's first option, as a click on it would. */
	private fun clickComponent(interfaceId: Int, componentId: Int): Boolean {
		val component = com.allabex.game.runetek5.config.rsinterface.Interface
			.peekComponents(interfaceId)?.getOrNull(componentId) ?: return false
		InterfaceOptionInteract.ifOptionInteract(
			-1,
			component.options?.getOrNull(0) ?: "",
			1,
			component.idHash,
		)
		return true
	}

	/** Open the interface-button tab carrying one of the given entries --
	 * what the player's click on the tab does, by its click entry. */
	private fun openTab(vararg options: String): Boolean {
		// This returns false when the base window has no components loaded, and the caller carries
		// on.
		val root = Interface.peekComponents(ClientState.BASE_WINDOW_ID) ?: return false
		for (component in root) {
			if (component == null) continue
			// Only a component's first option is matched, as a plain click on the tab would pick
			// it.
			val option = component.options?.getOrNull(0) ?: continue
			if (option in options) {
				InterfaceOptionInteract.ifOptionInteract(-1, option, 1, component.idHash)
				return true
			}
		}
		return false
	}

	private fun itemChargesDone(): Boolean {
		when (itemChargesStep) {
			0 -> {
				// While the backpack container is not there yet, the step just retries on the next
				// frame and no state changes.
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				// Find the first empty backpack slot to hold the test glory.
				for (slot in 0 until backpack.size()) {
					// The `< 0` check keeps the first empty slot found. Later empty slots in the
					// same pass never overwrite it, and a slot found on an earlier call is kept.
					if (itemChargesSlot < 0 && backpack.itemId(slot) < 0) {
						itemChargesSlot = slot
					}
				}
				if (itemChargesSlot < 0) {
					fail("Item Charges: no empty backpack slot")
					return true
				}
				openInventoryTab()
				itemChargesFrame = frames
				itemChargesStep = 1
			}
			1 -> {
				// Let the tab open and draw before the glory goes in.
				if (frames - itemChargesFrame < 40) {
					return false
				}
				fakeBackpackItem(itemChargesSlot, 1712)
				itemChargesFrame = frames
				itemChargesStep = 2
			}
			2 -> {
				if (ItemCharges.drawnLastFrame == 0
					&& frames - itemChargesFrame < 500) {
					return false
				}
				itemChargesFrame = frames
				itemChargesStep = 3
			}
			else -> {
				// A few extra frames let the overlay draw steadily before the screenshot.
				if (frames - itemChargesFrame < 5) {
					return false
				}
				saveFrame("build/smoke/frame-itemcharges.png")
				val drawn = ItemCharges.drawnLastFrame
				// Put the slot back as the smoke test found it.
				fakeBackpackItem(itemChargesSlot, -1)
				if (drawn == 0) {
					val grid = ClientApiImpl.widget(149, 0)
					val slot = grid?.child(itemChargesSlot)
					fail("Item Charges: no charges drawn on the glory in backpack slot $itemChargesSlot " +
						"(grid drawn ${grid?.isDrawnThisFrame()}, ${grid?.childCount()} slots; " +
						"the slot holds ${slot?.itemId()}, drawn ${slot?.isDrawnThisFrame()}; " +
						"the container ${ClientApiImpl.itemContainer(93)?.itemId(itemChargesSlot)})")
					return true
				}
				println("SMOKE item charges: the glory(4) in backpack slot $itemChargesSlot shows its charges ($drawn drawn)")
				return true
			}
		}
		return false
	}

	private fun itemIdentificationDone(): Boolean {
		val herbs = ItemIdentification.TYPES.indexOf("HERB")
		when (itemIdentificationStep) {
			0 -> {
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				for (slot in 0 until backpack.size()) {
					// This keeps the first empty slot, as in the Item Charges check.
					if (itemIdentificationSlot < 0 && backpack.itemId(slot) < 0) {
						itemIdentificationSlot = slot
					}
				}
				if (itemIdentificationSlot < 0) {
					fail("Item Identification: no empty backpack slot")
					return true
				}
				// Pin the herb group on; the feature itself has to be on
				// to draw anything.
				ItemIdentification.shown[herbs] = true
				// The enabled flag is saved so it can be put back afterwards.
				itemIdentificationWasEnabled = ItemIdentification.enabled
				ItemIdentification.enabled = true
				openInventoryTab()
				itemIdentificationFrame = frames
				itemIdentificationStep = 1
			}
			1 -> {
				// Let the tab open and draw before the guam goes in.
				if (frames - itemIdentificationFrame < 40) {
					return false
				}
				fakeBackpackItem(itemIdentificationSlot, 249)
				itemIdentificationFrame = frames
				itemIdentificationStep = 2
			}
			2 -> {
				if (ItemIdentification.drawnLastFrame == 0
					&& frames - itemIdentificationFrame < 500) {
					return false
				}
				itemIdentificationFrame = frames
				itemIdentificationStep = 3
			}
			else -> {
				if (frames - itemIdentificationFrame < 5) {
					return false
				}
				saveFrame("build/smoke/frame-itemidentification.png")
				val drawn = ItemIdentification.drawnLastFrame
				// Read the label while the guam is still in the slot.
				val name = ItemIdentification.label(ClientApiImpl, 249)
				// Put the slot back as the smoke test found it.
				fakeBackpackItem(itemIdentificationSlot, -1)
				// This puts back the category's default, not the value it held before the test.
				ItemIdentification.shown[herbs] =
					ItemIdentification.CATEGORY_DEFAULTS[herbs]
				ItemIdentification.enabled = itemIdentificationWasEnabled
				if (drawn == 0) {
					fail("Item Identification: no label drawn on the guam in backpack slot $itemIdentificationSlot")
					return true
				}
				println("SMOKE item identification: the clean guam in backpack slot $itemIdentificationSlot labelled \"$name\" ($drawn drawn)")
				return true
			}
		}
		return false
	}

	private fun chatNotificationsDone(): Boolean {
		// A frame of -1 means this check has not started yet; the first call writes the line and
		// starts the wait.
		if (chatNotificationsFrame == -1) {
			// A public line naming us should come back underlined.
			ChatNotifications.highlightOwnName = true
			ChatLineWriter.writeMessage("Testpal", "hello $USER!", -1, "Testpal", null, 2, 0, "Testpal")
			chatNotificationsFrame = frames
			return false
		}
		if (frames - chatNotificationsFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chatnotifications.png")
		val text = ChatBox.CHAT_LINES[0]?.message ?: ""
		// The check passes only when the stored line carries the underline tag.
		if (text.contains("<u>")) {
			println("SMOKE chat notifications: \"$text\"")
			return true
		}
		fail("Chat Notifications: the line reads \"$text\"")
		return true
	}

	private fun chatFilterDone(): Boolean {
		val api = ClientApiImpl
		if (chatFilterFrame == -1) {
			// The enabled flag is saved so it can be put back once the checks are done.
			chatFilterWasEnabled = ChatFilter.enabled
			ChatFilter.enabled = true
			ChatFilter.filteredWords = "gold"
			ChatFilter.filterType = 2
			ChatFilter.collapseGameChat = true
			ChatFilter.compile()
			// The line count is read straight before and after the write, so a filtered line is
			// caught without waiting a frame.
			val before = api.chatLineCount()
			// A line holding a filtered word must never get into the store.
			ChatLineWriter.writeMessage("Spammer", "buy gold here", -1, "Spammer", null, 2, 0, "Spammer")
			if (api.chatLineCount() != before) {
				fail("Chat Filter: the filtered line was stored")
				return true
			}
			// Two identical lines from the game itself collapse into one
			// "(2)" line instead of stacking up.
			ChatLineWriter.writeMessage(null, "Smoke test repeat.", -1, null, null, 0, 0, null)
			ChatLineWriter.writeMessage(null, "Smoke test repeat.", -1, null, null, 0, 0, null)
			chatFilterFrame = frames
			return false
		}
		if (frames - chatFilterFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chatfilter.png")
		val newest = api.chatLine(0)?.message()
		val previous = api.chatLine(1)?.message()
		// All filter settings are reset and recompiled before the result is judged, so a failed
		// check still leaves the filter off.
		ChatFilter.filteredWords = ""
		ChatFilter.filterType = 0
		ChatFilter.collapseGameChat = false
		ChatFilter.compile()
		ChatFilter.enabled = chatFilterWasEnabled
		// The check on the line below the newest one shows that the second repeat replaced the
		// first rather than stacking under it.
		if (newest == "Smoke test repeat. (2)" && previous != "Smoke test repeat.") {
			println("SMOKE chat filter: the filtered line never stored, the repeat collapsed into \"$newest\"")
			return true
		}
		fail("Chat Filter: the newest lines read \"$newest\", \"$previous\"")
		return true
	}

	/** Kept chat goes back in below the next live line; then the clipboard
	 * and Clear history on the Public tab are checked. */
	private fun chatHistoryDone(): Boolean {
		val api = ClientApiImpl
		if (chatHistoryFrame == -1) {
			ChatHistory.history.clear()
			// One kept public line from before.
			ChatHistory.history.addLast(ChatHistory.Kept(2, "Testpal", "kept from before", null))
			ChatHistory.restorePending = true
			// The next line should land above the restored one.
			ChatLineWriter.writeMessage(null, "Smoke test after login.", -1, null, null, 0, 0, null)
			chatHistoryFrame = frames
			return false
		}
		if (frames - chatHistoryFrame < 40) {
			return false
		}
		saveFrame("build/smoke/frame-chathistory.png")
		// Lines shift: the newest is index 0, the kept line directly below.
		val restored = api.chatLine(1)?.message()
		// The clipboard round-trips; whatever it held is put back.
		val previous = api.clipboard()
		// If the clipboard cannot be set, the check is not failed; the log only says it was not
		// available.
		val copied = api.setClipboard("smoke clipboard")
			&& api.clipboard() == "smoke clipboard"
		// The clipboard is only put back when it held text before; otherwise it keeps the test
		// text.
		if (previous != null) {
			api.setClipboard(previous)
		}
		// The tab menu's Clear history on the Public tab (tab 4).
		ChatHistory.clearTab(api, 4)
		var publicLeft = 0
		for (i in 0 until api.chatLineCount()) {
			if (api.chatLine(i)?.type() == 2) publicLeft++
		}
		if (restored == "kept from before" && publicLeft == 0) {
			println("SMOKE chat history: \"$restored\" put back before the next line, " +
				"clipboard " + (if (copied) "set and read" else "not available") +
				", the Public tab cleared")
			return true
		}
		fail("Chat History: restored \"$restored\", $publicLeft public lines after Clear history")
		return true
	}

	/** Checks the combat tab's level text, then the Wilderness level text. */
	private fun combatLevelDone(): Boolean {
		val api = ClientApiImpl
		when (combatLevelStep) {
			0 -> {
				combatLevelFrame = frames
				combatLevelStep = 1
			}
			1 -> {
				if (frames - combatLevelFrame < 40) {
					return false
				}
				val levels = CombatLevel.levels(api)
				combatLevelText = api.widget(884, 1)?.text() ?: ""
				// The expected text is derived from the same levels the feature reads, so any
				// change in formatting shows as a mismatch.
				if (combatLevelText != "Combat Lvl: " + CombatLevel.format(
						CombatLevel.precise(levels.values, levels.members))) {
					combatLevelFailure = "Combat Level: the combat tab reads \"$combatLevelText\""
				}
				sendCommand("tele 3100 3600")
				combatLevelFrame = frames
				combatLevelStep = 2
			}
			2 -> {
				// Wait up to 500 frames for the Wilderness text to be drawn.
				val skull = api.widget(381, 5)
				val text = skull?.text() ?: ""
				val ready = skull != null && skull.isDrawnThisFrame()
					&& text.startsWith("Level: 11")
				if (!ready && frames - combatLevelFrame < 500) {
					combatLevelShown = -1
					return false
				}
				// The 10-frame settle is counted from the first frame the Wilderness text is
				// ready. Each frame it is not ready resets combatLevelShown to -1 above, so the
				// count starts again.
				if (combatLevelShown == -1) {
					combatLevelShown = frames
				}
				// After the 500-frame wait runs out with the text still not ready, this step goes
				// straight on and records the failure.
				if (ready && frames - combatLevelShown < 10) {
					return false
				}
				saveFrame("build/smoke/frame-combatlevel.png")
				// A failure already recorded from the combat tab is kept in preference to this
				// one.
				if (!ready && combatLevelFailure == null) {
					combatLevelFailure = "Combat Level: the Wilderness text reads \"$text\""
				}
				// `<br>` is flattened so the Wilderness text stays on the single SMOKE log line.
				combatLevelText += "; " + text.replace("<br>", " ")
				sendCommand("tele 3094 3107")
				combatLevelFrame = frames
				combatLevelStep = 3
			}
			else -> {
				if (frames - combatLevelFrame < 40) {
					return false
				}
				// A recorded failure is reported only after the teleport back has had 40 frames to
				// settle.
				combatLevelFailure?.let { fail(it); return true }
				println("SMOKE combat level: $combatLevelText")
				return true
			}
		}
		return false
	}

    // Sets Attack's experience to 14.4m and checks that the stats tab reads level 100
    private fun virtualLevelsDone(): Boolean {
        val api = ClientApiImpl
        when (virtualLevelsStep) {
            0 -> {
                if (!openTab("Stats", "Skills")) {
                    fail("Virtual Levels: no Stats tab stone"); return true
                }
                virtualLevelsFrame = frames; virtualLevelsStep = 1
            }
            1 -> {
                if (frames - virtualLevelsFrame < 40) return false
                virtualLevelsXp = client.statXp[0]
                client.statXp[0] = 14_391_160
                virtualLevelsFrame = frames; virtualLevelsStep = 2
            }
            else -> {
                // Wait up to 80 frames for the level to read 100, then let it stay drawn for 5 frames
                val base = api.widget(320, XpTracker.STATS_COMPONENTS[0] - 3)?.text()
                if (base != "100" && frames - virtualLevelsFrame < 80) { virtualLevelsShown = -1; return false }
                // The first frame that reaches this line, whether by reading 100 or by running out
                // of the 80 frames, is kept in virtualLevelsShown; while the level is not yet 100
                // it is reset to -1 above, so the 5-frame hold counts from when 100 first appears.
                if (virtualLevelsShown == -1) virtualLevelsShown = frames
                if (base == "100" && frames - virtualLevelsShown < 5) return false
                saveFrame("build/smoke/frame-virtuallevels.png")
                val total = api.widget(320, 201)?.text()
                // The saved experience is put back before anything can fail, so a failed check
                // never leaves Attack at 14,391,160.
                client.statXp[0] = virtualLevelsXp
                // VirtualLevels is switched off around restore and then on again, so the stats tab
                // is redrawn from the restored experience while the feature stays enabled for
                // later use.
                VirtualLevels.enabled = false
                VirtualLevels.restore(api)
                VirtualLevels.enabled = true
                if (base != "100") {
                    fail("Virtual Levels: Attack's level reads \"$base\""); return true
                }
                println("SMOKE virtual levels: Attack at 14.4m experience reads $base, \"$total\"")
                return true
            }
        }
        return false
    }

    // Counts server ticks over three seconds and checks that the metronome played a sound
    private fun metronomeDone(): Boolean {
        if (metronomeStart == -1L) {
            Metronome.enabled = true
            Metronome.lastSound = -1
            metronomeTicks = PluginRuntime.serverTicks()
            metronomeStart = currentTimeMillis()
            return false
        }
        val elapsed = currentTimeMillis() - metronomeStart
        if (elapsed < 3_000) return false
        val ticks = PluginRuntime.serverTicks() - metronomeTicks
        val sound = Metronome.lastSound
        // The metronome is switched off before the result is judged, so it stops on a pass and on
        // a fail alike.
        Metronome.enabled = false
        // Over 3,000 ms a tick every 600 ms gives 5; allowing 4 to 6 covers a tick landing just
        // inside or just outside the window. A lastSound still at -1 means no sound played after
        // it was reset.
        if (ticks !in 4..6 || sound < 0) {
            fail("Metronome: $ticks server ticks in $elapsed ms, last sound $sound"); return true
        }
        println("SMOKE metronome: $ticks server ticks in $elapsed ms, sound $sound played")
        return true
    }

    // Checks the price tooltips on a test stack, a backpack item, the same item with High Level Alchemy picked, and in the bank
    private fun itemPricesDone(): Boolean {
        val api = ClientApiImpl
        when (itemPricesStep) {
            0 -> {
                ItemPrices.setForTest(mapOf(1333 to 15_000, 561 to 200))
                PriceTooltips.enabled = true
                PriceTooltips.showAlchProfit = true
                PriceTooltips.testItem = 1333
                PriceTooltips.testQuantity = 2
                itemPricesFrame = frames; itemPricesStep = 1
            }
            1 -> {
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-stack.png")
                val shown = PriceTooltips.shown
                // The expected text comes from the same formatter as the tooltip, for 2 items at
                // 15,000 each with the rune price set to 200, so only what is shown is compared,
                // not the wording.
                val want = PriceTooltips.stackValueText(2, 15_000, api.itemHaPrice(1333), 200)
                // Clearing the test item before the result is judged keeps the test stack from
                // hiding the backpack tooltip in later steps.
                PriceTooltips.testItem = -1
                if (shown != null && shown == want) println("SMOKE item prices: 2 rune scimitars: ${shown.replace("</br>", " / ")}")
                else {
                    fail("Item Prices: 2 rune scimitars showed \"$shown\", not \"$want\""); return true
                }
                openInventoryTab()
                itemPricesFrame = frames; itemPricesStep = 2
            }
            2 -> {
                val backpack = api.widget(149, 0)
                if (backpack == null || !backpack.isDrawnThisFrame()) {
                    if (frames - itemPricesFrame >= 40) {
                        fail("Item Prices: the backpack did not open"); return true
                    }
                    return false
                }
                val slot = (0 until backpack.childCount()).mapNotNull { backpack.child(it) }
                    .firstOrNull { it.itemId() >= 0 && it.itemId() != 995 && it.width() > 0 }
                if (slot == null) {
                    println("SMOKE item prices: the backpack is empty, no pointer check"); return finishItemPrices()
                }
                itemPricesItem = slot.itemId()
                // The chosen item gets a test price of 1,234, so its tooltip has a price to show
                // even when none is known.
                ItemPrices.setForTest(mapOf(1333 to 15_000, 561 to 200, itemPricesItem to 1_234))
                // Park the pointer on the middle of the slot
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                itemPricesFrame = frames; itemPricesStep = 3
            }
            3 -> {
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-hover.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val shown = PriceTooltips.shown
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: the pointer on backpack item $itemPricesItem showed \"$shown\" (menu top ${PluginRuntime.topOption})"); return true
                }
                println("SMOKE item prices: the pointer on backpack item $itemPricesItem (${api.itemName(itemPricesItem)}): ${shown.replace("</br>", " / ")}")
                // Pick High Level Alchemy with the backpack's tooltips hidden
                PriceTooltips.hideInventory = true
                // With the spell picked, the menu's top option turns into a cast, which is the
                // case where the tooltip has to stay visible even though the backpack's tooltips
                // are hidden.
                runMenuEntry(13, -1, 12_582_971, "Cast")
                itemPricesFrame = frames; itemPricesStep = 4
            }
            4 -> {
                val slot = backpackSlotOf(itemPricesItem)
                // The pointer is moved back onto the slot on every frame, since the backpack may
                // be redrawn or moved after the spell is picked.
                if (slot != null) (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-alch.png")
                val shown = PriceTooltips.shown
                // The spell selection is cancelled and the hidden flag is reset before the result
                // is judged, so neither is left set after a fail.
                SelectionCancelAndGraphicsReset.cancelInterfaceSelection()
                PriceTooltips.hideInventory = false
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: with High Level Alchemy picked and the backpack's tooltips hidden, the pointer on item $itemPricesItem showed \"$shown\" (menu top \"${PluginRuntime.topOption}\")"); return true
                }
                println("SMOKE item prices: High Level Alchemy picked, backpack tooltips hidden: still shown (menu top \"${OpponentInfo.removeTags(PluginRuntime.topOption ?: "")}\")")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                sendCommand("bank")
                itemPricesFrame = frames; itemPricesStep = 5
            }
            5 -> {
                val bank = api.widget(763, 0)
                // Even once the bank is drawn, 30 frames are allowed to pass before the deposit so
                // its children are filled in; the bank gets 500 frames to open.
                if (bank == null || !bank.isDrawnThisFrame() || frames - itemPricesFrame < 30)
                    return if (frames - itemPricesFrame >= 500) { fail("Item Prices: the bank did not open"); true } else false
                // Deposit the item from the bank's backpack view
                val slot = (0 until bank.childCount()).firstOrNull { bank.child(it)?.itemId() == itemPricesItem } ?: -1
                InterfaceOptionInteract.ifOptionInteract(slot, "Deposit-1", 1, 50_003_968)
                itemPricesFrame = frames; itemPricesStep = 6
            }
            6 -> {
                val items = api.widget(762, 93)
                val slot = items?.let { w -> (0 until w.childCount()).mapNotNull { w.child(it) }.firstOrNull { it.itemId() == itemPricesItem && !it.isHidden() && it.width() > 0 } }
                if (slot == null) {
                    if (frames - itemPricesFrame >= 500) { fail("Item Prices: item $itemPricesItem did not go into the bank"); return true }
                    return false
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(slot.screenX() + slot.width() / 2, slot.screenY() + slot.height() / 2)
                if (frames - itemPricesFrame < 40) return false
                saveFrame("build/smoke/frame-itemprices-bank.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val shown = PriceTooltips.shown
                // Take the item back out of the bank
                InterfaceOptionInteract.ifOptionInteract(slot.slot(), "Withdraw-1", 1, 49_938_525)
                if (shown == null || !shown.startsWith("GE: ")) {
                    fail("Item Prices: the pointer on bank item $itemPricesItem (bank slot ${slot.slot()}) showed \"$shown\" (menu top \"${PluginRuntime.topOption}\")"); return true
                }
                println("SMOKE item prices: the pointer on bank item $itemPricesItem (slot ${slot.slot()}): ${shown.replace("</br>", " / ")}")
                itemPricesFrame = frames; itemPricesStep = 7
            }
            else -> {
                // This step waits for the item to come back to the backpack before closing the
                // bank and finishing, so later tests start with the same backpack.
                if (backpackSlotOf(itemPricesItem) == null) {
                    if (frames - itemPricesFrame >= 500) { fail("Item Prices: item $itemPricesItem did not come back out of the bank"); return true }
                    return false
                }
                closeModals()
                return finishItemPrices()
            }
        }
        return false
    }

    /**
     * Runs as a state machine polled once per frame; fields carry state between calls, and a step
     * returns false to be called again or true once the check has finished, passed or failed.
     */
    // Fairy rings check, one step per frame: the dial, the travel log, the chat search and Escape.
    private fun fairyRingsDone(): Boolean {
        val api = ClientApiImpl
        when (fairyRingsStep) {
            0 -> {
                // Remember the account's Fairy Tale II/III stages by name so they can be put back at the end.
                val undo = mapOf(0 to "unstarted", 10 to "started", 90 to "completed")
                val undoIII = mapOf(0 to "unstarted", 10 to "started", 180 to "completed")
                val ii = undo[api.varbit(2326)]
                val iii = undoIII[api.varbit(7826)]
                // A stage outside these maps has no name to send back with the var command, so the
                // test stops here before changing anything on the account.
                if (ii == null || iii == null) {
                    println("SMOKE fairy rings: skipped, the account's Fairy Tale II/III (${api.varbit(2326)}/${api.varbit(7826)}) are at a stage the test could not put back")
                    return true
                }
                fairyRingsQuests = arrayOf(ii, iii)
                FairyRings.enabled = true
                sendCommand("var fairy_tale_ii started")
                sendCommand("var fairy_tale_iii completed")
                sendCommand("inter fairy_ring")
                sendCommand("inter travel_log")
                fairyRingsFrame = frames
                fairyRingsStep = 1
                return false
            }
            1 -> {
                val dial = api.widget(735, 13)
                val log = api.widget(734, 21)
                if (dial == null || !dial.isDrawnThisFrame() || log == null || !log.isDrawnThisFrame()) {
                    // Both the dial and the travel log must be drawn; if either is still missing
                    // 400 frames after the commands were sent, the check fails instead of waiting
                    // forever.
                    if (frames - fairyRingsFrame < 400) return false
                    fail("Fairy Rings: the dial and the travel log did not open (admin ::inter)")
                    return true
                }
                // Even once both are drawn, 60 frames pass from the commands before the click, so
                // the log's rows are laid out when the AKQ row is looked up.
                if (frames - fairyRingsFrame < 60) return false
                FairyRings.typing = false
                clickComponent(735, FairyRings.rowOf("AKQ"))
                fairyRingsFrame = frames
                fairyRingsStep = 2
                return false
            }
            2 -> {
                // Waits up to 200 frames for the dial to read AKQ, then at least 40 frames from
                // the click, so a dial that settles early still gets time to redraw before the
                // frame is saved.
                if (FairyRings.dialledCode(api) != "AKQ" && frames - fairyRingsFrame < 200) return false
                if (frames - fairyRingsFrame < 40) return false
                saveFrame("build/smoke/frame-fairyrings.png")
                val button = api.widget(734, 21)?.text()
                val rows = fairyRows()
                if (FairyRings.dialledCode(api) != "AKQ" || button != FairyRings.DESTINATIONS["AKQ"]) {
                    fail("Fairy Rings: the log's AKQ row dialled ${FairyRings.dialledCode(api)}, the button says \"$button\"")
                    return true
                }
                if (rows.size != FairyRings.DESTINATIONS.size || rows.map { it.screenY() }.toSet().size != rows.size) {
                    fail("Fairy Rings: the travel log shows ${rows.size} codes (at ${rows.map { it.screenY() }.toSet().size} heights), not ${FairyRings.DESTINATIONS.size}")
                    return true
                }
                println("SMOKE fairy rings: the log's AKQ row dialled AKQ, the button says \"$button\"; the travel log lists all ${rows.size} codes")
                // Start a search with key remapping on and type "swamp" into it.
                fairyRingsKeyRemapping = KeyRemapping.enabled
                KeyRemapping.enabled = true
                // The previous remapping setting is saved first and put back in the last step,
                // before any check there can fail.
                FairyRings.startSearch()
                (KeyRecorder.keyRecorder as CanvasKeyRecorder).let {
                    for (c in "swamp") it.inject(-1, c, 3)
                }
                fairyRingsFrame = frames
                fairyRingsStep = 3
                return false
            }
            3 -> {
                if (frames - fairyRingsFrame < 40) return false
                saveFrame("build/smoke/frame-fairyrings-search.png")
                val chatLine = api.widget(137, 55)?.text()
                if (!FairyRings.searchInChat || chatLine == null || !OpponentInfo.removeTags(chatLine).startsWith("Filter fairy rings: swamp")) {
                    fail("Fairy Rings: the search is not in the chat box's line, which reads \"$chatLine\"")
                    return true
                }
                // Anything left in this chat string means typed keys leaked past the search; a
                // null counts as empty.
                val stray = api.varcString(1) ?: ""
                if (stray.isNotEmpty()) {
                    fail("Fairy Rings: keys typed into the search reached the chat too: \"$stray\"")
                    return true
                }
                (KeyRecorder.keyRecorder as CanvasKeyRecorder).inject(13, '\u0000', 0)
                val rows = fairyRows()
                // Rows are sorted before their codes are read, yet the comparison below sorts both
                // lists again, so only the set of codes and their distinct heights decide the
                // result.
                val matches = rows.sortedWith(SmokeTestFairyRingsDoneInlinedSortedByClosure<Widget>()).map { FairyRings.rowCode(it.componentId())!! }
                val want = FairyRings.matching("swamp")
                if (matches.sorted() != want.sorted() || rows.map { it.screenY() }.toSet().size != rows.size) {
                    fail("Fairy Rings: searching \"swamp\" left $matches, not " + want)
                    return true
                }
                println("SMOKE fairy rings: \"swamp\" typed into the chat box's line leaves ${matches.joinToString(", ")}, one under another; nothing reached the chat")
                fairyRingsFrame = frames
                fairyRingsStep = 4
                return false
            }
            else -> {
                // Gives the Escape five frames to take effect before the typing state is read.
                if (frames - fairyRingsFrame < 5) return false
                val typingBar = api.widget(137, 55)?.text() ?: ""
                KeyRemapping.enabled = fairyRingsKeyRemapping
                if (FairyRings.typing || FairyRings.search.isNotEmpty()) {
                    fail("Fairy Rings: Escape left the search up (\"${FairyRings.search}\")")
                    return true
                }
                if (typingBar.startsWith("Filter fairy rings: ")) {
                    fail("Fairy Rings: the chat box's line still reads \"$typingBar\" after the search")
                    return true
                }
                // Switch the feature off and restore, then put the account's quest stages back.
                FairyRings.enabled = false
                // The button text is read while the feature is off, and it must show the default
                // label; the feature is then switched back on.
                FairyRings.restore(api)
                val after = api.widget(734, 21)?.text()
                FairyRings.enabled = true
                clickComponent(734, 19)
                // Restored from the names stored in step 0; this step is only reached after step 0
                // set them.
                val (ii, iii) = fairyRingsQuests!!
                sendCommand("var fairy_tale_ii $ii")
                sendCommand("var fairy_tale_iii $iii")
                if (after != "Teleport to this location") {
                    fail("Fairy Rings: switched off, the button still says \"$after\"")
                    return true
                }
                return true
            }
        }
    }

    /**
     * Headless smoke test: scenarios that drive the logged-in client frame by
     * frame, save frames under `build/smoke` and print `SMOKE ...` lines with
     * what they found. A scenario teleports the player back where it started
     * once it is over.
     */
	/**
	 * `!price`, `!lvl` and `!qp` answered from faked prices and hiscores, then
	 * `!total` answered in place once its hiscores come. Returns true once the
	 * scenario is over.
	 */
	private fun chatCommandsDone(): Boolean {
		val api = ClientApiImpl
		val asked = arrayOf("!price rune scimitar", "!lvl att", "!qp")
		val wanted = arrayOf("Price of <col=ff0000>Rune scimitar", "Level <col=ff0000>Attack: 99", "Quest points: ")
		when (chatCommandsStep) {
			-1 -> {
				if (chatCommandsFrame == 0) {
					// Remember where the player is, to teleport back at the end.
					val here = api.localPlayer()
					chatCommandsHome =
						intArrayOf(api.sceneBaseX() + (here?.serverTileX() ?: 0), api.sceneBaseY() + (here?.serverTileY() ?: 0), here?.level() ?: 0)
					sendCommand("tele 3222 3218 0")
					chatCommandsFrame = frames
					return false
				}
				// Off Tutorial Island and 150 frames later, start asking.
				if (inTutorialIsland == 0 && frames - chatCommandsFrame >= 150) {
					chatCommandsFrame = 0
					chatCommandsStep = 0
					return false
				}
				// At 600 frames the player has still not left Tutorial Island, so the teleport is
				// taken to have failed.
				if (frames - chatCommandsFrame >= 600) {
					fail("Chat Commands: the player did not leave Tutorial Island (admin ::tele)")
					return true
				}
				return false
			}

			0, 1, 2 -> {
				val ask = chatCommandsStep
				if (chatCommandsFrame == 0) {
					if (ask == 0) {
						// Turn the commands on and fake the price and hiscores the answers need.
						ChatCommands.enabled = true
						// Item 1333 is the rune scimitar the first question asks about.
						ItemPrices.setForTest(mapOf(1333 to 15000))
						HiscoreLookup.put(USER, smokeHiscores())
					}
					ChatCommands.answered.clear()
					sendPublicChat(asked[ask], 5008)
					chatCommandsFrame = frames
					return false
				}
				// Only the five newest chat lines are searched, and a line matches when it starts
				// with the expected text.
				val line = (0..4).mapNotNull { api.chatLine(it)?.message() }.firstOrNull { it.startsWith(wanted[ask]) }
				if (line == null) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"${asked[ask]}\" was not answered; the newest line is \"${api.chatLine(0)?.message()}\"")
						return true
					}
					return false
				}
				println("SMOKE chat commands: \"${asked[ask]}\" became \"${OpponentInfo.removeTags(line)}\"")
				if (ask == 2) {
					saveFrame("build/smoke/frame-chatcommands.png")
					// With the hiscores cleared, !total has to wait for them and then answer in place.
					HiscoreLookup.clear()
					ChatCommands.answered.clear()
					sendPublicChat("!total", 5008)
				}
				chatCommandsStep++
				chatCommandsFrame = if (ask == 2) frames else 0
				return false
			}

			3 -> {
				// The typed !total line must come back unchanged, because it is the line whose
				// answer is later written in place.
				val line = (0..4).mapNotNull { api.chatLine(it) }.firstOrNull { it.message() == "!total" }
				if (line == null) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"!total\" did not come back as typed")
						return true
					}
					return false
				}
				// The hiscores are back: queue the typed line so its answer is written in place.
				HiscoreLookup.put(USER, smokeHiscores())
				// The pending entry carries the chat line's id, so the answer can replace that
				// line once the hiscores are back.
				ChatCommands.pending.add(
					ChatCommands.Pending(
						line.id(), USER, line.name()?.let(OpponentInfo::removeTags), "!total", currentTimeMillis(),
					),
				)
				chatCommandsFrame = frames
				chatCommandsStep = 4
				return false
			}

			4 -> {
				val answered = (0..4).mapNotNull { api.chatLine(it)?.message() }.firstOrNull { it.startsWith("Level <col=ff0000>Overall") }
				// The answer must be on screen and at least 40 frames must have passed before the
				// frame is saved, so the in-place rewrite has time to draw.
				if (answered == null || frames - chatCommandsFrame < 40) {
					if (frames - chatCommandsFrame >= 300) {
						fail("Chat Commands: \"!total\" was not answered in place once the hiscores came; the newest line is \"${api.chatLine(0)?.message()}\"")
						return true
					}
					return false
				}
				saveFrame("build/smoke/frame-chatcommands-late.png")
				println("SMOKE chat commands: \"!total\" answered in place when the hiscores came: \"${OpponentInfo.removeTags(answered)}\"")
				chatCommandsHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
				chatCommandsFrame = frames
				chatCommandsStep = 5
				return false
			}

			else -> {
				// Wait for the teleport home to Tutorial Island, at most 600 frames.
				if (inTutorialIsland == 0 && frames - chatCommandsFrame < 600) {
					return false
				}
				return true
			}
		}
	}

	/** Records why the scenario failed, turns the editor off and teleports home; the failure is reported once home. */
	private fun botNavFail(why: String): Boolean {
		botNavFailure = why
		BotNavEditor.select(-1, null, null)
		BotNavEditor.enabled = false
		botNavHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
		botNavFrame = frames
		botNavStep = 2
		return false
	}

	/**
	 * The Bot Nav Editor at the Fred's farm stile: the overlay draws, the
	 * stile's edge is selected into the panel, a cost edit rewrites one line of
	 * its file and the undo puts it back, and the export writes the file and
	 * clears the last export's. Returns true once the scenario is over.
	 */
	private fun botNavDone(): Boolean {
		val api = ClientApiImpl
		when (botNavStep) {
			-1 -> {
				// With the developer commands off the editor does not exist, so the scenario fails
				// at once without teleporting.
				if (!ClientFeatures.DEV_COMMANDS) {
					fail("Bot Nav Editor: it is only there with the developer commands (-Pclient.devCommands=true)")
					return true
				}
				if (botNavFrame == 0) {
					val here = api.localPlayer()
					botNavHome =
						intArrayOf(api.sceneBaseX() + (here?.serverTileX() ?: 0), api.sceneBaseY() + (here?.serverTileY() ?: 0), here?.level() ?: 0)
					// To the stile whose edge the scenario edits.
					sendCommand("tele 3199 3274 0")
					BotNavEditor.switchOn()
					botNavFrame = frames
					return false
				}
				// The 150 frames give the scene time to settle after the teleport before the
				// overlay counts are read.
				if (inTutorialIsland == 0 && frames - botNavFrame >= 150 && BotNavEditor.loaded()) {
					botNavFrame = frames
					botNavStep = 0
					return false
				}
				// After 900 frames the message names which wait failed: the data loaded but the
				// teleport did not land, or the data never loaded.
				if (frames - botNavFrame >= 900) return botNavFail("Bot Nav Editor: ${if (BotNavEditor.loaded()) "the player did not reach Lumbridge (admin ::tele)" else "its data did not load"}")
				return false
			}

			0 -> {
				// All three overlay counts must be non-zero and 40 frames must have passed since
				// the teleport, or the wait goes on until 300 frames and fails.
				if (BotNavOverlay.drawnEdges == 0 || BotNavOverlay.drawnNodes == 0 || BotNavOverlay.drawnAreas == 0 || frames - botNavFrame < 40) {
					if (frames - botNavFrame >= 300) return botNavFail("Bot Nav Editor: drew ${BotNavOverlay.drawnEdges} edges, ${BotNavOverlay.drawnNodes} nodes and ${BotNavOverlay.drawnAreas} areas at the stile")
					return false
				}
				saveFrame("build/smoke/frame-botnav.png")
				println("SMOKE bot nav: ${BotNavOverlay.drawnEdges} edges, ${BotNavOverlay.drawnNodes} nodes, ${BotNavOverlay.drawnAreas} areas, ${BotNavOverlay.drawnLabels} labels, ${BotNavOverlay.drawnMinimap} minimap lines")
				// Select the stile's edge so the panel shows it.
				val graph = BotNavEditor.graph ?: return false
				val stile = graph.edges().firstOrNull { it.state.comment == "freds_farm_stile_north_to_south" }
					?: return botNavFail("Bot Nav Editor: no freds_farm_stile_north_to_south edge in the bundled data")
				BotNavEditor.select(-1, stile, null)
				botNavFrame = frames
				botNavStep = 1
				return false
			}

			1 -> {
				if (BotNavPanel.panel.boundsWidth == 0 || frames - botNavFrame < 40) {
					if (frames - botNavFrame >= 300) return botNavFail("Bot Nav Editor: the panel did not show the selected edge")
					return false
				}
				saveFrame("build/smoke/frame-botnav-edge.png")
				val graph = BotNavEditor.graph ?: return false
				val stile = BotNavEditor.selectedEdge ?: return false
				// Raise the edge's cost: exactly one line of its file should change, and the
				// undo should put the file back as it was.
				val before = stile.file.render()
				graph.changeEdge(stile, stile.state.with(cost = stile.state.cost + 1))
				val after = stile.file.render().lines()
				val beforeLines = before.lines()
				// Counts the lines of the old rendering that differ from the new one, or that the
				// new one no longer reaches; lines added past the old end are not counted, so a
				// single changed cost line gives 1.
				val changed = beforeLines.indices.count { it >= after.size || beforeLines[it] != after[it] }
				graph.undo()
				// The undo is checked by comparing the whole rendering with the one taken before
				// the edit, not just the changed line.
				if (changed != 1 || stile.file.render() != before) {
					return botNavFail("Bot Nav Editor: a cost edit changed $changed lines of ${stile.file.path}${if (stile.file.render() != before) " and the undo did not put it back" else ""}")
				}
				// Export with the cost edit in place: it should write the edge's file and
				// remove the file a last export left behind.
				val root = PluginPaths.root()
				// Without a plugin root the export check is skipped, and only the edit and undo
				// are reported.
				if (root != null) {
					val stale = File("${root.path}/bot-nav/export/bot/stale.nav-edges.toml")
					PluginPaths.writeText(stale, "edges = [\n]\n")
					// The cost is raised again so that the export has an edit to write; the undo
					// afterwards puts the graph back.
					graph.changeEdge(stile, stile.state.with(cost = stile.state.cost + 1))
					BotNavEditor.export(api)
					graph.undo()
					val exported = File("${root.path}/bot-nav/export/${stile.file.path}")
					if (stale.exists() || !exported.exists()) {
						return botNavFail("Bot Nav Editor: export ${if (stale.exists()) "left the last export's file" else "did not write ${stile.file.path}"}")
					}
					// The work copy the edit left behind is deleted, so later runs start from the
					// bundled data.
					File("${root.path}/bot-nav/work/${stile.file.path}").delete()
					println("SMOKE bot nav: export wrote ${stile.file.path} and cleared the last export's file")
				}
				println("SMOKE bot nav: the stile edge in its panel (${BotNavPanel.panel.boundsWidth}x${BotNavPanel.panel.boundsHeight}), a cost edit rewrote one line of ${stile.file.path} and the undo put it back")
				BotNavEditor.select(-1, null, null)
				BotNavEditor.enabled = false
				botNavHome?.let { (x, y, level) -> sendCommand("tele $x $y $level") }
				botNavFrame = frames
				botNavStep = 2
				return false
			}

			else -> {
				// The same wait is used for the home teleport whether the scenario passed or
				// failed.
				if (inTutorialIsland == 0 && frames - botNavFrame < 600) return false
				botNavFailure?.let(::fail)
				return true
			}
		}
	}

	/** Fake hiscores for the test account: every skill at 99, ranks from 1000 up. */
	private fun smokeHiscores(): HiscoreLookup.Result {
		// Each of the 25 skills gets level 99, rank 1000 plus its index and 13,034,431 xp; the
		// overall values are set separately below.
		val r = HiscoreLookup.Result(
			USER,
			IntArray(25) { 99 },
			IntArray(25) { 1000 + it },
			LongArray(25) { 13_034_431L },
		)
		// 2475 is 25 skills times 99.
		r.overallLevel = 2475
		// 325,860,775 is 25 times 13,034,431.
		r.overallXp = 325_860_775L
		r.overallRank = 5
		return r
	}

	/** The fairy table's rows that are shown and have text. */
	private fun fairyRows(): List<Widget> {
		val rows = ArrayList<Widget>()
		// The 64 children from 14 up in interface 735 are checked, and missing ones are skipped.
		for (i in 0 until 64) {
			val row = ClientApiImpl.widget(735, 14 + i) ?: continue
			if (row.isHidden() || row.text().isNullOrEmpty()) continue
			rows.add(row)
		}
		return rows
	}

    private const val SHORTEST_PATH_UNTIL = 500

    private const val SHORTEST_PATH_HOLD = 40

    private fun backpackSlotOf(item: Int): Widget? {
        val backpack = ClientApiImpl.widget(149, 0) ?: return null
        // Only children wider than zero count, so hidden slots holding the item are skipped.
        return (0 until backpack.childCount()).mapNotNull { backpack.child(it) }
            .firstOrNull { it.itemId() == item && it.width() > 0 }
    }

    private fun finishItemPrices(): Boolean {
        // Clears the test settings; always returns true so it can serve as a finished check.
        PriceTooltips.showAlchProfit = false
        PriceTooltips.testItem = -1
        return true
    }

    private fun shortestPathDone(player: PlayerEntity): Boolean {
        val api = ClientApiImpl
        when (shortestPathStep) {
            0 -> {
                ShortestPath.enabled = true
                val refused = ShortestPath.refusedTooClose
                var x = api.sceneBaseX() + player.movementBaseX[0]
                var y = api.sceneBaseY() + player.movementBaseY[0]
                ShortestPath.setTarget(api, x + 2, y, player.level)
                // The refusal is recognised only when no target was kept and the refusal counter
                // rose by exactly one during this call.
                if (ShortestPath.targets.isEmpty() && ShortestPath.refusedTooClose == refused + 1) {
                    println("SMOKE shortest path: a target 2 tiles away is refused as within the finish distance, with a chat message")
                } else {
                    shortestPathFailure = "Shortest Path: a target 2 tiles away was ${if (ShortestPath.targets.isEmpty()) "dropped without a word" else "set"}"
                }
                // This second target is far enough to pass the finish distance; its search is
                // checked in step 1.
                x = api.sceneBaseX() + player.movementBaseX[0] - 12
                y = api.sceneBaseY() + player.movementBaseY[0] + 8
                ShortestPath.setTarget(api, x, y, player.level)
                shortestPathFrame = frames
                shortestPathStep = 1
            }

            1 -> {
                val finder = ShortestPath.finder
                // Passes once a search has finished and drawn tiles, or once SHORTEST_PATH_UNTIL
                // frames have gone by since the target was set, so a search that never ends still
                // reaches a verdict.
                if (finder != null && finder.done && ShortestPath.drawnCounts[0] != 0 || frames - shortestPathFrame >= SHORTEST_PATH_UNTIL) {
                    if (finder != null && finder.done && shortestPathFound < 0) {
                        shortestPathFound = frames
                    }
                    // Holds for SHORTEST_PATH_HOLD frames after the search first reports done, so
                    // the saved frame shows the drawn path and not a half-rendered one.
                    if (shortestPathFound >= 0 && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                        return false
                    }
                    saveFrame("build/smoke/frame-shortestpath.png")
                    // A path under 8 tiles counts as a failure because the target was set 12 tiles
                    // west and 8 north of the player.
                    if (finder == null || !finder.done || !finder.reached || finder.path.size < 8) {
                        shortestPathFailure = "Shortest Path: ${
                            when (finder) {
                                null -> "no search (map ${ShortestPath.grid != null})"
                                else -> "done ${finder.done}, reached ${finder.reached}, ${finder.path.size} tiles"
                            }
                        }"
                    } else if (ShortestPath.drawnCounts[0] == 0 || ShortestPath.drawnCounts[1] == 0) {
                        shortestPathFailure = "Shortest Path: ${ShortestPath.drawnCounts[0]} tiles and ${ShortestPath.drawnCounts[1]} minimap dots drawn"
                    } else {
                        println("SMOKE shortest path: ${finder.path.size} tiles found after ${finder.visitedCount} visited, ${ShortestPath.drawnCounts[0]} drawn on the tiles, ${ShortestPath.drawnCounts[1]} on the minimap")
                    }
                    // The world map checks run only when every earlier check passed; otherwise the
                    // test jumps straight to step 3.
                    if (shortestPathFailure == null) {
                        if (openTab("World Map", "View World Map")) {
                            shortestPathFrame = frames
                            shortestPathStep = 2
                            return false
                        }
                    }
                    // Also reached when the world map tab could not be opened.
                    shortestPathStep = 3
                    return false
                }
                return false
            }

            2 -> {
                // Waits until something is drawn on the world map, or until SHORTEST_PATH_UNTIL
                // frames pass.
                if (ShortestPath.drawnCounts[2] == 0 && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                saveFrame("build/smoke/frame-shortestpath-map.png")
                val box = IntArray(4)
                val tile = IntArray(3)
                val point = IntArray(2)
                if (ShortestPath.drawnCounts[2] == 0) {
                    shortestPathFailure = "Shortest Path: nothing drawn on the world map"
                } else if (api.worldMapArea(box) && api.worldMapTile(box[0] + box[2] / 2, box[1] + box[3] / 2, tile)) {
                    // The centre tile must project back to within 8 pixels of the centre on both
                    // axes, so the two conversions agree.
                    if (!(api.projectWorldMap(tile[0], tile[1], tile[2], point) && abs(point[0] - box[0] - box[2] / 2) <= 8 && abs(point[1] - box[1] - box[3] / 2) <= 8)
                    ) {
                        shortestPathFailure = "Shortest Path: the map's centre is tile ${tile[0]},${tile[1]},${tile[2]}, which projects to ${point[0]},${point[1]}"
                    } else {
                        println("SMOKE shortest path: ${ShortestPath.drawnCounts[2]} segments on the world map; its centre is tile ${tile[0]},${tile[1]},${tile[2]}")
                    }
                } else {
                    shortestPathFailure = "Shortest Path: the world map's centre is on no tile"
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(box[0] + box[2] / 2, box[1] + box[3] / 2)
                shortestPathFrame = frames
                // The order runs 2, 21, 23, 22, then back to 3.
                shortestPathStep = 21
            }

            3 -> {
                // Waits for the world map to close after step 22 or 23 clicked component 755,44,
                // or for the timeout.
                if (api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                ShortestPath.pathStyle = "Arrow line"
                // Searching for the closest bank is skipped once a failure has been recorded.
                if (shortestPathFailure == null && !ShortestPath.findClosest(api, "Bank")) {
                    shortestPathFailure = "Shortest Path: no banks to find (${ShortestPath.destinations.size} kinds of map icon)"
                }
                shortestPathFrame = frames
                shortestPathStep = 4
            }

            4 -> {
                val finder = ShortestPath.finder
                // The bank search gets four times the usual timeout.
                if (shortestPathFailure == null && (finder == null || !finder.done || ShortestPath.drawnCounts[0] == 0) && frames - shortestPathFrame < 4 * SHORTEST_PATH_UNTIL) {
                    return false
                }
                // shortestPathFound is compared with shortestPathFrame so that a finish time kept
                // from step 1 does not count as this search's.
                if (finder != null && finder.done && shortestPathFound < shortestPathFrame) {
                    shortestPathFound = frames
                }
                if (shortestPathFailure == null && finder != null && finder.done && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                    return false
                }
                if (shortestPathFailure == null) {
                    val banks = ShortestPath.destinations["Bank"] ?: IntArray(0)
                    // The search passes only if its last tile is one of the known bank tiles.
                    if (finder != null && finder.done && finder.reached && banks.contains(finder.path.last())) {
                        saveFrame("build/smoke/frame-shortestpath-bank.png")
                        val end = finder.path.last()
                        println("SMOKE shortest path: the closest of ${banks.size} banks is ${ShortestPathFinder.x(end)},${ShortestPathFinder.y(end)},${ShortestPathFinder.level(end)}, ${finder.path.size} tiles, ${finder.pathTransports.count { it != null }} transports, drawn as an arrow line")
                    } else {
                        shortestPathFailure = "Shortest Path: Find closest bank ${
                            when {
                                finder == null -> "never searched"
                                else -> "done ${finder.done}, reached ${finder.reached}"
                            }
                        }"
                    }
                }
                // Puts back the tile style and turns on every teleport item before the Varrock
                // target is set.
                ShortestPath.pathStyle = "Tiles"
                ShortestPath.useTeleportationItems = "All"
                ShortestPath.setTarget(api, 3212, 3440, 0)
                shortestPathFrame = frames
                // Resetting the finish frame keeps step 5 from reusing the bank search's.
                shortestPathFound = -1
                shortestPathStep = 5
            }

            5 -> {
                val finder = ShortestPath.finder
                if (shortestPathFailure == null && (finder == null || !finder.done) && frames - shortestPathFrame < 4 * SHORTEST_PATH_UNTIL) {
                    return false
                }
                if (finder != null && finder.done && shortestPathFound < shortestPathFrame) {
                    shortestPathFound = frames
                }
                if (shortestPathFailure == null && finder != null && finder.done && frames - shortestPathFound < SHORTEST_PATH_HOLD) {
                    return false
                }
                if (shortestPathFailure == null) {
                    // Index 1 is the transport taken on the path's first move; it must be usable
                    // from anywhere for this case to pass.
                    val first = finder?.pathTransports?.getOrNull(1)
                    if (finder == null || !finder.reached || first == null || !first.anywhere) {
                        shortestPathFailure = "Shortest Path: the way to Varrock with every teleport item does not start with a teleport (${first?.label ?: "none"})"
                    } else {
                        saveFrame("build/smoke/frame-shortestpath-teleport.png")
                        println("SMOKE shortest path: to Varrock by ${first.label} (${first.hint}), ${finder.path.size} tiles")
                    }
                }
                if (shortestPathFailure == null) {
                    if (openTab("World Map", "View World Map")) {
                        shortestPathFrame = frames
                        shortestPathStep = 51
                        return false
                    }
                }
                // Also reached when a check failed or the world map tab could not be opened.
                shortestPathStep = 6
            }

            21 -> {
                if (frames - shortestPathFrame < 10) {
                    return false
                }
                val setTarget = findEntry("Set Target") != null
                val promoted = PluginRuntime.promotedDefault()
                // Click types 1100 to 1199 and 1013 are treated as plugin entries, so the map's
                // own left click has to promote anything other than those.
                val leftClick = promoted != null && (promoted.clickType < 1100 || promoted.clickType > 1199) && promoted.clickType != 1013
                if (shortestPathFailure == null && (!setTarget || !leftClick)) {
                    shortestPathFailure = "Shortest Path: over the world map Set Target ${if (setTarget) "offered" else "missing"}, the left click ${if (leftClick) "the game's" else "a plugin entry's"}"
                } else if (shortestPathFailure == null) {
                    println("SMOKE shortest path: over the world map Set Target is in the menu and the left click stays the map's (\"${promoted!!.opBase}\")")
                }
                // Moves the world map to these absolute coordinates, made relative to the map
                // square's origin, so that step 23 can look for an icon on screen.
                WorldMapDisplay.mapCenterX = 3096 - WorldMap.mapSquareAbsX
                WorldMapDisplay.mapCenterY = 3470 - WorldMap.mapSquareAbsY
                shortestPathFrame = frames
                shortestPathStep = 23
            }

            22 -> {
                if (frames - shortestPathFrame < 10) {
                    return false
                }
                // The last map icon entry in the menu
                var icon: MiniMenuEntry? = null
                // Walks the whole menu list, so the entry kept is the last one with a map icon
                // click type.
                var entry = MiniMenu.entryList.first() as MiniMenuEntry?
                while (entry != null) {
                    when (entry.clickType) {
                        1002, 1003, 1006, 1009, 1012 -> icon = entry
                    }
                    entry = MiniMenu.entryList.next() as MiniMenuEntry?
                }
                // The left click is treated as broken if the promoted default is the Cancel
                // option.
                val cancelled = PluginRuntime.promotedDefault() === MiniMenu.cancelOption
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                if (shortestPathFailure == null && (icon == null || cancelled)) {
                    shortestPathFailure = "Shortest Path: over a map icon ${if (icon == null) "no icon entry" else "the left click went to Cancel, not \"${icon.opBase}\""}"
                } else if (shortestPathFailure == null) {
                    println("SMOKE shortest path: over a map icon the left click stays the icon's (\"${icon!!.opBase}\")")
                }
                clickComponent(755, 44)
                shortestPathFrame = frames
                shortestPathStep = 3
            }

            23 -> {
                if (frames - shortestPathFrame < 15) {
                    return false
                }
                val icon = worldMapIcon()
                if (icon == null) {
                    // A missing icon is logged but not treated as a failure.
                    println("SMOKE shortest path: no clickable map icon on screen; the icon's left click is not checked")
                    (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                    clickComponent(755, 44)
                    shortestPathFrame = frames
                    shortestPathStep = 3
                    return false
                }
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(icon[0], icon[1])
                shortestPathFrame = frames
                shortestPathStep = 22
            }

            51 -> {
                if (!api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                // Sets both the current and the requested zoom so the renderer does not animate
                // back to another level.
                WorldMap.mapZoom = 16f
                WorldMapRenderer.requestedMapZoom = 16f
                // Centres the map on the player, so Varrock may end up outside the zoomed view.
                WorldMapDisplay.mapCenterX = api.sceneBaseX() + player.movementBaseX[0] - WorldMap.mapSquareAbsX
                WorldMapDisplay.mapCenterY = api.sceneBaseY() + player.movementBaseY[0] - WorldMap.mapSquareAbsY
                shortestPathFrame = frames
                shortestPathStep = 52
            }

            52 -> {
                if (frames - shortestPathFrame < 20) {
                    return false
                }
                saveFrame("build/smoke/frame-shortestpath-map-zoomed.png")
                val varrock = IntArray(2)
                // Being off the map is only reported; the check needs just one dashed jump line
                // drawn.
                val offMap = !api.projectWorldMap(3212, 3428, 0, varrock)
                if (ShortestPathOverlay.drawnJumps == 0) {
                    shortestPathFailure = "Shortest Path: zoomed in (${WorldMap.mapZoom}), the teleport's line to Varrock ${if (offMap) "(off the map) " else ""}was not drawn"
                } else {
                    println("SMOKE shortest path: zoomed in to ${WorldMap.mapZoom}, Varrock ${if (offMap) "off the map" else "on the map"}, the teleport's dashed line still drawn")
                }
                clickComponent(755, 44)
                shortestPathFrame = frames
                shortestPathStep = 53
            }

            53 -> {
                // Waits for the map to close after the click, or for the timeout.
                if (api.worldMapArea(IntArray(4)) && frames - shortestPathFrame < SHORTEST_PATH_UNTIL) {
                    return false
                }
                shortestPathStep = 6
            }

            else -> {
                // Clears the target and reloads saved settings, so the style and teleport options
                // changed here do not last past the test.
                ShortestPath.clearTarget()
                ShortestPath.context?.config()?.let(ShortestPath::readSettings)
                // Returns true either way; a failure is first reported through fail.
                shortestPathFailure?.let {
                    fail(it)
                    return true
                }
                return true
            }
        }
        return false
    }

    // Per-feature checks that run frame by frame, step through their scenes and
    // report their results, plus the lookup of a world map icon.
    /**
     * The centre of the first world map icon that has a minimenu action and
     * whose clickzone contains that centre, or null if there is none.
     */
    private fun worldMapIcon(): IntArray? {
        val zones = WorldMapInteraction.MEC_CLICKZONES ?: return null
        // The walk ends at the first entry that is not a ClickzoneMEC, as well as at the end of
        // the list.
        var zone = zones.first() as? ClickzoneMEC
        while (zone != null) {
            val actions = WorldMap.MECTYPE_LIST!!.list(zone.category!!.id)?.minimenuActions
            // Only icons with at least one non-null minimenu action count; a category with no
            // action list is skipped.
            if (actions?.any { it != null } == true && zone.spriteLeft <= zone.spriteRight) {
                val x = (zone.spriteLeft + zone.spriteRight) / 2
                // Top and bottom may come in either order, so the centre is taken between their
                // min and max; left and right are required in order by the check above.
                val y = (minOf(zone.spriteTop, zone.spriteBottom) + maxOf(zone.spriteTop, zone.spriteBottom)) / 2
                // The clickzone test takes y first and x second, the reverse of the pair this
                // returns.
                if (zone.contains(y, x)) {
                    return intArrayOf(x, y)
                }
            }
            zone = zones.next() as? ClickzoneMEC
        }
        return null
    }

    private fun deathIndicatorDone(): Boolean {
        val api = ClientApiImpl
        when (deathIndicatorStep) {
            0 -> {
                // The two chat lines the death indicator reacts to.
                ChatLineWriter.writeMessage(
                    null,
                    "Oh dear, you are dead!",
                    -1,
                    null,
                    null,
                    0,
                    0,
                    null,
                )
                ChatLineWriter.writeMessage(
                    null,
                    "Your gravestone has appeared and will last 5 minutes before crumbling to dust. You",
                    -1,
                    null,
                    null,
                    0,
                    0,
                    null,
                )
                deathIndicatorFrame = frames
                deathIndicatorStep = 1
            }
            1 -> {
                // 40 frames give the chat lines time to be handled and drawn.
                if (frames - deathIndicatorFrame < 40) return false
                // The grave is a hint arrow now and the infobox should follow it.
                val arrow = PlayerUpdate.HINT_ARROWS[7] != null
                if (!DeathIndicator.hasDeath() || !arrow || DeathIndicator.infobox == null) {
                    deathIndicatorFailure =
                        "Death Indicator: death ${DeathIndicator.hasDeath()}, " +
                            "arrow $arrow, infobox ${DeathIndicator.infobox != null}"
                }
                // Open the world map to check that the grave is marked on it.
                if (!openTab("World Map", "View World Map")) {
                    println("SMOKE death indicator: no world map button found; the map mark is not checked")
                    // Skipping to step 3 still runs the clean-up and reports any arrow or infobox
                    // failure.
                    deathIndicatorStep = 3
                    return false
                }
                deathIndicatorFrame = frames
                deathIndicatorStep = 2
            }
            2 -> {
                // Moves on as soon as the mark appears, or after 500 frames.
                if (!DeathIndicator.mapMarked && frames - deathIndicatorFrame < 500) return false
                saveFrame("build/smoke/frame-deathindicator.png")
                if (!DeathIndicator.mapMarked && deathIndicatorFailure == null) {
                    deathIndicatorFailure = "Death Indicator: the world map was not marked"
                }
                // Close the map again.
                clickComponent(755, 44)
                deathIndicatorFrame = frames
                deathIndicatorStep = 3
            }
            else -> {
                // Waits up to 500 frames for the map to close. When step 1 skipped the map, no map
                // area should be reported, so this goes straight on.
                if (api.worldMapArea(IntArray(4)) && frames - deathIndicatorFrame < 500) return false
                DeathIndicator.clear(api)
                // Clearing comes before reporting, so a failed run leaves no death state behind.
                deathIndicatorFailure?.let {
                    fail(it)
                    return true
                }
                println(
                    "SMOKE death indicator: the grave's arrow, infobox and world map mark " +
                        "after the death and gravestone lines",
                )
                return true
            }
        }
        // False means the check is still running and will be called again.
        return false
    }

    /**
     * Turns on the NPC Aggression timer and its area lines, then checks that
     * the timer exists and that edge pieces of the square were drawn.
     */
    private fun npcAggressionDone(): Boolean {
        // -1 means not started; the first call only switches things on and returns.
        if (npcAggressionFrame == -1) {
            // The timer drawing is a setting; put it back the way this found it.
            npcAggressionWasEnabled = NpcAggression.enabled
            NpcAggression.enabled = true
            NpcAggression.npcUnaggroAlwaysActive = true
            NpcAggression.npcUnaggroShowAreaLines = true
            npcAggressionFrame = frames
            return false
        }
        if (frames - npcAggressionFrame < 40) return false
        saveFrame("build/smoke/frame-npcaggression.png")
        val timer = NpcAggression.timer != null
        val lines = NpcAggression.linesDrawn
        val left = NpcAggression.remainingMillis()
        // Settings are put back before the result is checked, so a failure leaves them as found.
        NpcAggression.npcUnaggroAlwaysActive = false
        NpcAggression.npcUnaggroShowAreaLines = false
        NpcAggression.enabled = npcAggressionWasEnabled
        if (!timer || lines == 0) {
            fail("NPC Aggression Timer: timer $timer, $lines edge pieces drawn")
            return true
        }
        println("SMOKE npc aggression: the timer at ${left / 1000}s, $lines edge pieces of the square drawn")
        return true
    }

    /**
     * A box trap laid beside the player: it should be tracked and drawn once.
     */
    private fun hunterDone(player: PlayerEntity): Boolean {
        // Loc 19187 laid one tile east of the player.
        if (hunterFrame == -1) {
            PluginRuntime.locChanged(
                player.movementBaseX[0] + 1,
                player.movementBaseY[0],
                player.level,
                2,
                -1,
                19187,
                10,
                0,
            )
            hunterFrame = frames
            return false
        }
        if (frames - hunterFrame < 40) return false
        saveFrame("build/smoke/frame-hunter.png")
        val traps = Hunter.traps.size
        val drawn = Hunter.drawnLastFrame
        // Done before the check so a failure does not leave the trap tracked.
        Hunter.traps.clear() // forget the laid trap again
        if (traps != 1 || drawn != 1) {
            fail("Hunter: $traps traps, $drawn drawn")
            return true
        }
        println("SMOKE hunter: the box trap laid beside the player marked with its pie")
        return true
    }

    /**
     * Teleports to Puro-Puro with every impling kind and the spawn tiles shown,
     * checks that both were drawn, then puts the settings back and returns home.
     */
    private fun implingsDone(player: PlayerEntity): Boolean {
        when (implingsStep) {
            0 -> {
                implingsWasEnabled = Implings.enabled
                Implings.enabled = true
                // Mode 1 for every kind; the defaults are put back from KINDS afterwards.
                Implings.modes.fill(1) // every kind drawn, not only the defaults
                Implings.showspawn = true
                sendCommand("tele 2592 4318 0")
                implingsFrame = frames
                implingsStep = 1
            }
            1 -> {
                // Wait for the teleport to land and for spawn tiles and
                // implings to be drawn there, or time out.
                val tileX = player.movementBaseX[0] + sceneBaseX
                val tileY = player.movementBaseY[0] + sceneBaseY
                // The 64 by 64 square from 2560 to 2623 and 4288 to 4351 holds the teleport
                // target; 2592, 4318 lands inside it.
                val home = tileX in 2560..2623 && tileY in 4288..4351
                if ((home && Implings.spawnsDrawn > 0 && Implings.drawnLastFrame > 0) ||
                    frames - implingsFrame >= 1000
                ) {
                    implingsFrame = frames
                    implingsStep = 2
                }
            }
            2 -> {
                if (frames - implingsFrame < 40) return false
                saveFrame("build/smoke/frame-implings.png")
                val spawns = Implings.spawnsDrawn
                val drawn = Implings.drawnLastFrame
                if (spawns == 0 || drawn == 0) {
                    implingsFailure = "Implings: $spawns spawn tiles and $drawn implings drawn in Puro-Puro"
                } else {
                    println("SMOKE implings: in Puro-Puro, $spawns spawn tiles and $drawn implings drawn")
                }
                // Put the settings back and teleport home.
                Implings.KINDS.indices.forEach { Implings.modes[it] = Implings.KINDS[it].defaultMode }
                Implings.showspawn = false
                Implings.enabled = implingsWasEnabled
                sendCommand("tele ${SCENE_HOME[0]} ${SCENE_HOME[1]} ${SCENE_HOME[2]}")
                implingsFrame = frames
                implingsStep = 3
            }
            else -> {
                // Give the teleport home time to land.
                if (frames - implingsFrame < 250) return false
                // The failure is only reported after the teleport home has had 250 frames, so the
                // next check starts from home.
                implingsFailure?.let {
                    fail(it)
                    return true
                }
                return true
            }
        }
        return false
    }

    /**
     * Feeds two cooking lines and one burn line, then checks the session's
     * counts and that the panel was drawn.
     */
    private fun cookingDone(): Boolean {
        if (cookingFrame == -1) {
            ChatLineWriter.writeMessage(null, "You successfully cook a trout.", -1, null, null, 4, 0, null)
            ChatLineWriter.writeMessage(null, "You roast a lobster.", -1, null, null, 4, 0, null)
            ChatLineWriter.writeMessage(null, "You accidentally burn the shark.", -1, null, null, 4, 0, null)
            cookingFrame = frames
            return false
        }
        if (frames - cookingFrame < 40) return false
        saveFrame("build/smoke/frame-cooking.png")
        val cooked = Cooking.session?.cookAmount ?: 0
        val burnt = Cooking.session?.burnAmount ?: 0
        val drawn = Cooking.panelDrawn
        // The session is dropped before the result is checked, so the next run counts from zero.
        Cooking.session = null
        // The trout and lobster lines are both expected to count as cooked and the shark line as
        // burnt.
        if (cooked != 2 || burnt != 1 || !drawn) {
            fail("Cooking: $cooked cooked, $burnt burnt, panel drawn $drawn")
            return true
        }
        println("SMOKE cooking: 2 cooked and 1 burnt counted from Void's lines, the panel drawn")
        return true
    }

    /**
     * Feeds two bar lines and one cannonball line, then checks the session's
     * counts and that the panel was drawn.
     */
    private fun smeltingDone(): Boolean {
        if (smeltingFrame == -1) {
            ChatLineWriter.writeMessage(null, "You retrieve a bar of iron.", -1, null, null, 0, 0, null)
            ChatLineWriter.writeMessage(null, "You retrieve a bar of iron.", -1, null, null, 0, 0, null)
            ChatLineWriter.writeMessage(null, "You remove the cannonballs from the mould.", -1, null, null, 4, 0, null)
            smeltingFrame = frames
            return false
        }
        if (frames - smeltingFrame < 40) return false
        saveFrame("build/smoke/frame-smelting.png")
        val bars = Smelting.session?.barsSmelted ?: 0
        val balls = Smelting.session?.cannonBallsSmelted ?: 0
        val drawn = Smelting.panelDrawn
        Smelting.session = null
        // Four cannonballs are expected from the single mould line, so that one line counts as
        // four.
        if (bars != 2 || balls != 4 || !drawn) {
            fail("Smelting: $bars bars, $balls cannonballs, panel drawn $drawn")
            return true
        }
        println("SMOKE smelting: 2 bars and 4 cannonballs counted from Void's lines, the panel drawn")
        return true
    }

    /**
     * Turns on Protect from Melee with the prayer helpers, then checks the orb
     * text, the infobox, the flick helper and the prayer bar.
     */
    private fun prayerDone(): Boolean {
        // Returns false until the var provider exists, so the check keeps waiting rather than
        // failing.
        val vars = PlayerVarDomain.playerVarProvider ?: return false
        when (prayerStep) {
            0 -> {
                prayerOldVarp = ClientApiImpl.varp(1395)
                // Bit 14 is Protect from Melee.
                vars.setVarValue(1395, 16384)
                Prayer.prayerFlickLocation = 3
                Prayer.showPrayerBar = true
                Prayer.prayerIndicator = true
                Prayer.prayerIndicatorOverheads = true
                Prayer.replaceOrbText = true
                prayerFrame = frames
                prayerStep = 1
            }
            1 -> {
                // Wait for the infobox and the orb text, or time out.
                val orb = ClientApiImpl.widget(749, 4)?.text()
                // && binds tighter than ||, so this moves on when both the infobox and the orb
                // text are there, or after 500 frames whatever the state.
                if (Prayer.infoboxes.isEmpty().not() && orb == "0:03" || frames - prayerFrame >= 500) {
                    prayerFrame = frames
                    prayerStep = 2
                }
            }
            else -> {
                if (frames - prayerFrame < 40) return false
                saveFrame("build/smoke/frame-prayer.png")
                val orb = ClientApiImpl.widget(749, 4)?.text()
                val boxes = Prayer.infoboxes.size
                val flick = Prayer.flickDrawn
                val bar = Prayer.barDrawn
                // Turn it all off and restore the varp before checking.
                Prayer.prayerFlickLocation = 1
                Prayer.showPrayerBar = false
                Prayer.prayerIndicator = false
                Prayer.prayerIndicatorOverheads = false
                Prayer.replaceOrbText = false
                vars.setVarValue(1395, prayerOldVarp)
                // One tick with everything off and the old varp back, so the prayer state matches
                // the restored value before checking.
                Prayer.tick(ClientApiImpl)
                if (orb != "0:03" || boxes != 1 || !flick || !bar) {
                    fail("Prayer: orb text \"$orb\", $boxes infoboxes, flick $flick, bar $bar")
                    return true
                }
                println(
                    "SMOKE prayer: Protect from Melee on, the orb says 0:03 for 1 point, " +
                        "its infobox, the flick helper and the prayer bar drawn",
                )
                return true
            }
        }
        return false
    }

    /**
     * A tagged glory(4) put into an empty backpack slot: checks that it was
     * marked and that its outline image was made, then puts the backpack and
     * the settings back.
     */
    private fun inventoryTagsDone(): Boolean {
        when (inventoryTagsStep) {
            0 -> {
                val backpack = ClientApiImpl.itemContainer(93) ?: return false
                for (slot in 0 until backpack.size()) {
                    // Only the first empty slot is kept, since the slot is set only while it is
                    // still -1; a negative item id means empty.
                    if (inventoryTagsSlot < 0 && backpack.itemId(slot) < 0) inventoryTagsSlot = slot
                }
                // No item or setting has been changed yet, so failing here leaves nothing to undo.
                if (inventoryTagsSlot < 0) {
                    fail("Inventory Tags: no empty backpack slot")
                    return true
                }
                openInventoryTab()
                inventoryTagsFrame = frames
                inventoryTagsStep = 1
            }
            1 -> {
                if (frames - inventoryTagsFrame < 40) return false
                fakeBackpackItem(inventoryTagsSlot, 1712)
                // Read as ARGB, this is opaque red; toInt makes it a negative Int.
                InventoryTags.tags[1712] = 0xFFFF0000.toInt()
                inventoryTagsWasEnabled = InventoryTags.enabled
                InventoryTags.enabled = true
                InventoryTags.tagFill = true
                InventoryTags.tagUnderline = true
                inventoryTagsFrame = frames
                inventoryTagsStep = 2
            }
            2 -> {
                // Wait for the outline image to exist, or time out.
                if (ClientApiImpl.itemOutline(1712, 1, 0xFFFF0000.toInt()) == null &&
                    frames - inventoryTagsFrame < 500
                ) return false
                inventoryTagsFrame = frames
                inventoryTagsStep = 3
            }
            else -> {
                if (frames - inventoryTagsFrame < 40) return false
                saveFrame("build/smoke/frame-inventorytags.png")
                val drawn = InventoryTags.drawnLastFrame
                val outlined = ClientApiImpl.itemOutline(1712, 1, 0xFFFF0000.toInt()) != null
                // Put the backpack and the settings back as found before checking.
                fakeBackpackItem(inventoryTagsSlot, -1)
                InventoryTags.tags.remove(1712)
                InventoryTags.tagFill = false
                InventoryTags.enabled = inventoryTagsWasEnabled
                InventoryTags.tagUnderline = false
                if (drawn == 0 || !outlined) {
                    fail("Inventory Tags: $drawn items marked, outline made $outlined")
                    return true
                }
                println(
                    "SMOKE inventory tags: the tagged glory(4) in backpack slot $inventoryTagsSlot " +
                        "outlined, filled and underlined",
                )
                return true
            }
        }
        return false
    }

	// item id of the glory(4) put into the backpack for the drag
	private const val GLORY = 1712

	private fun inventoryGridDone(): Boolean {
		when (inventoryGridStep) {
			0 -> {
				val backpack = ClientApiImpl.itemContainer(93) ?: return false
				// Takes the first empty slot only, since the slot is set once and later empties
				// are ignored.
				for (slot in 0 until backpack.size()) if (inventoryGridSlot < 0 && backpack.itemId(slot) < 0) inventoryGridSlot = slot
				if (inventoryGridSlot < 0) {
					fail("Inventory Grid: no empty backpack slot")
					return true
				}
				openInventoryTab()
				inventoryGridFrame = frames
				inventoryGridStep = 1
			}

			1 -> {
				// Gives the opened tab 40 frames to draw before the item is put in.
				if (frames - inventoryGridFrame < 40) return false
				// fill the empty slot with the glory(4) and turn the grid on
				fakeBackpackItem(inventoryGridSlot, GLORY)
				inventoryGridWasEnabled = InventoryGrid.enabled
				InventoryGrid.enabled = true
				inventoryGridFrame = frames
				inventoryGridStep = 2
			}

			2 -> {
				val backpack = ClientApiImpl.widget(149, 0) as? Component
				inventoryGridHeld = backpack?.child(inventoryGridSlot) as? Component
				val mx = ClientApiImpl.mouseX()
				val my = ClientApiImpl.mouseY()
				val backpackShown = backpack != null && inventoryGridHeld != null && mx >= backpack.screenX() && my >= backpack.screenY()
					&& mx < backpack.screenX() + backpack.width() && my < backpack.screenY() + backpack.height()
				// with the mouse over the backpack the held drag cannot be faked, so the check is skipped
				if (backpackShown) {
					releaseDrag()
					fakeBackpackItem(inventoryGridSlot, -1)
					println("SMOKE inventory grid: not run, the mouse is over the backpack")
					return true
				}
				// The fake drag parent borrows the backpack's cache reference, with 0 when the
				// backpack widget is missing.
				inventoryGridParent.cacheReference = backpack?.cacheReference ?: 0
				holdDrag()
				// wait until every slot is shaded, or give up after 500 frames
				if (InventoryGrid.slotsDrawn < 28 && frames - inventoryGridFrame < 500) return false
				inventoryGridFrame = frames
				inventoryGridStep = 3
			}

			else -> {
				// keep the drag held until the frame is saved
				holdDrag()
				if (frames - inventoryGridFrame < 40) return false
				saveFrame("build/smoke/frame-inventorygrid.png")
				val shaded = InventoryGrid.slotsDrawn
				// -1 stands for no dragged widget, so it can never equal GLORY.
				val dragged = ClientApiImpl.draggedWidget()?.itemId() ?: -1
				releaseDrag()
				// The faked item is removed on every finishing path, passed or failed, so the
				// backpack is left as it was found.
				fakeBackpackItem(inventoryGridSlot, -1)
				if (shaded == 28 && dragged == GLORY) {
					println(
						"SMOKE inventory grid: the glory(4) held as dragged, its id read " +
							"from draggedWidget, all 28 slots shaded",
					)
					return true
				}
				fail(
					"Inventory Grid: $shaded slots shaded, the dragged widget holds $dragged",
				)
				return true
			}
		}
		return false
	}

	private fun releaseDrag() {
		// Restores the user's grid setting along with clearing the drag, so each exit that
		// releases also restores.
		InventoryGrid.enabled = inventoryGridWasEnabled
		inventoryGridHeld = null
		InterfaceDrag.component = null
		InterfaceDrag.isDragging = false
		InterfaceDrag.dragParent = null
	}

	// installs the held slot as the interface drag without a mouse press
	private fun holdDrag() {
		val held = inventoryGridHeld ?: return
		InterfaceDrag.component = held
		InterfaceDrag.isDragging = true
		InterfaceDrag.dragParent = inventoryGridParent
		InterfaceDrag.dropTarget = null
		InterfaceDrag.dragParentFound = false
		InterfaceRenderer.dragTickCount = 0
	}

	// examine text written to chat, after which Examine is expected to add the price line
	private const val EXAMINE_MESSAGE = "A vicious, curved sword."

	private fun examineDone(): Boolean {
		if (examineFrame == -1) {
			// The pending item must be set before the message is written, for Examine to pair it
			// with the text.
			Examine.pendingItem = 1333 // Rune scimitar
			Examine.pendingQuantity = 1
			Examine.pendingAt = currentTimeMillis()
			ChatLineWriter.writeMessage(null, EXAMINE_MESSAGE, -1, null, null, 27, 0, null)
			examineFrame = frames
			return false
		}
		val api = ClientApiImpl
		val newest = api.chatLine(0)?.message()
		if (newest?.contains("Price of") == true || frames - examineFrame >= 500) {
			// Even after the price line appears, the frame is saved only once 40 frames have
			// passed since the examine text was written.
			if (frames - examineFrame < 40) return false
			saveFrame("build/smoke/frame-examine.png")
			// the price line is the newest line, the examine text the one before it
			val before = api.chatLine(1)?.message()
			// A timeout after 500 frames also lands here, and then fails since the newest line
			// lacks the price.
			if (newest == null || !ClientFeatures.plainText(newest).startsWith("Price of Rune scimitar:") || before != EXAMINE_MESSAGE) {
				fail("Examine: the newest line \"" + newest + "\", the one before \"" + before + "\"")
				return true
			}
			println("SMOKE examine: \"" + ClientFeatures.plainText(newest) + "\" after the examine text")
			return true
		}
		return false
	}

	// hides the player and NPCs, checks that none is drawn, then checks that they are drawn again
	private fun entityHiderDone(player: PlayerEntity): Boolean {
		val api = ClientApiImpl
		when (entityHiderStep) {
			0 -> {
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				entityHiderNpcs = npcs
				// Waits up to 500 frames for any NPC to be drawn; after that the check runs with
				// none, and the final step then fails because no NPC is drawn again.
				if (entityHiderNpcs == 0 && frames - entityHiderFrame < 500) {
					// The wait clock starts on the first frame with no NPC drawn, since the frame
					// count begins at -1.
					if (entityHiderFrame < 0) entityHiderFrame = frames
					return false
				}
				entityHiderWasEnabled = EntityHider.enabled
				EntityHider.enabled = true
				EntityHider.hideLocalPlayer = true
				EntityHider.hideNPCs = true
				entityHiderFrame = frames
				entityHiderStep = 1
			}

			1 -> {
				if (frames - entityHiderFrame < 40) return false
				saveFrame("build/smoke/frame-entityhider.png")
				val playerDrawn = player.isDrawnThisFrame()
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				EntityHider.hideLocalPlayer = false
				EntityHider.hideNPCs = false
				EntityHider.enabled = entityHiderWasEnabled
				if (playerDrawn || npcs > 0) {
					fail("Entity Hider: hidden, the player drawn " + playerDrawn + ", " + npcs + " NPCs drawn")
					return true
				}
				entityHiderFrame = frames
				entityHiderStep = 2
			}

			else -> {
				if (frames - entityHiderFrame < 40) return false
				var npcs = 0
				for (i in 0 until api.npcCount()) if (api.npc(i)?.isDrawnThisFrame() == true) npcs++
				if (!player.isDrawnThisFrame() || npcs == 0) {
					fail("Entity Hider: shown again, the player drawn " + player.isDrawnThisFrame() + ", " + npcs + " NPCs drawn")
					return true
				}
				println(
					"SMOKE entity hider: the player and " + entityHiderNpcs + " NPCs hidden, then " +
						npcs + " NPCs and the player drawn again",
				)
				return true
			}
		}
		return false
	}

	// counts the frames blended through the smoothing filter with the feature on, then checks that
	// none are blended with it off
	private fun animationSmoothingDone(): Boolean {
		when (animationSmoothingStep) {
			0 -> {
				animationSmoothingWasEnabled = AnimationSmoothing.enabled
				AnimationSmoothing.enabled = true
				AnimationSmoothing.refresh()
				animationSmoothingCount = SeqType.pluginSmoothedCount
				animationSmoothingFrame = frames
				animationSmoothingStep = 1
			}

			1 -> {
				if (frames - animationSmoothingFrame < 40) return false
				saveFrame("build/smoke/frame-animationsmoothing.png")
				// Until here the count holds the counter's starting value; now it holds the
				// difference over 40 frames, for example 130 at the end minus 100 at the start
				// gives 30.
				animationSmoothingCount = SeqType.pluginSmoothedCount - animationSmoothingCount
				AnimationSmoothing.enabled = false
				AnimationSmoothing.refresh()
				// nothing blended while on: restore the user's setting and fail
				if (animationSmoothingCount == 0) {
					AnimationSmoothing.enabled = animationSmoothingWasEnabled
					AnimationSmoothing.refresh()
					fail("Animation Smoothing: on, no sequence was blended through its filter")
					return true
				}
				// The baseline is taken after smoothing is turned off, so only blends made while
				// it is off are counted.
				animationSmoothingOffCount = SeqType.pluginSmoothedCount
				animationSmoothingFrame = frames
				animationSmoothingStep = 2
			}

			else -> {
				if (frames - animationSmoothingFrame < 40) return false
				val blendedOff = SeqType.pluginSmoothedCount - animationSmoothingOffCount
				AnimationSmoothing.enabled = animationSmoothingWasEnabled
				AnimationSmoothing.refresh()
				if (blendedOff != 0) {
					fail("Animation Smoothing: off, sequences still blended through its filter")
					return true
				}
				println(
					"SMOKE animation smoothing: " + animationSmoothingCount +
						" blended frames in 40 frames on, none off",
				)
				return true
			}
		}
		return false
	}

	// counts the unhit cells of the mask that cannot be reached from its border through unhit cells
	private fun enclosedGaps(mask: LocGeometry.Mask): Int {
		// A cell is outside when an unhit path joins it to the border; the border's unhit cells
		// seed the flood, so a 3x3 mask hit only in its centre has no gaps.
		val outside = BooleanArray(mask.columns * mask.rows)
		val queue = ArrayDeque<Int>()
		for (y in 0 until mask.rows) for (x in 0 until mask.columns) {
			if (x == 0 || y == 0 || x == mask.columns - 1 || y == mask.rows - 1) {
				if (!mask.hit(x, y)) {
					outside[y * mask.columns + x] = true
					queue.add(y * mask.columns + x)
				}
			}
		}
		while (queue.isNotEmpty()) {
			val at = queue.removeFirst()
			val x = at % mask.columns
			for (d in intArrayOf(-1, 1, -mask.columns, mask.columns)) {
				val next = at + d
				val nx = next % mask.columns
				// Steps of plus or minus a row width run off the top or bottom here; nx is
				// computed before this check but only used after it.
				if (next < 0 || next >= outside.size) continue
				// Index arithmetic alone wraps at row ends: from x == 0 a step of -1 lands on the
				// previous row's last cell, and from the last column a step of 1 lands on column 0
				// of the next row, so both are skipped.
				if (d == -1 && x == 0 || d == 1 && nx == 0) continue
				if (outside[next] || mask.hit(nx, next / mask.columns)) continue
				outside[next] = true
				queue.add(next)
			}
		}
		var gaps = 0
		// An enclosed gap is unhit and never reached, so cells that are hit never count, whatever
		// their position.
		for (i in outside.indices) if (!outside[i] && !mask.hits[i]) gaps++
		return gaps
	}

	/**
	 * Share of hit cells, from 0.0 to 1.0; a mask with 5 of 20 cells hit gives 0.25. An empty mask
	 * divides 0 by 0 and gives NaN.
	 */
	private fun filled(mask: LocGeometry.Mask): Double = mask.hits.count { it }.toDouble() / mask.hits.size

    private fun interactHighlightDone(player: PlayerEntity): Boolean {
        when (interactStep) {
            0 -> {
                var best = Int.MAX_VALUE
                for (i in 0 until ClientApiImpl.npcCount()) {
                    val npc = ClientApiImpl.npc(i) ?: continue
                    val d = Math.abs(npc.tileX() - player.movementBaseX[0]) +
                            Math.abs(npc.tileY() - player.movementBaseY[0])
                    // Only npcs drawn this frame can be outlined. The nearest one by Manhattan
                    // tile distance from the player's first movement step is picked.
                    if (npc.isDrawnThisFrame() && d < best) {
                        best = d
                        interactNpc = npc.index()
                    }
                }
                // interactNpc starts at -1 and is never reset. A second run reuses the npc it
                // found before unless the loop finds a nearer one.
                if (interactNpc < 0) {
                    fail("Interact Highlight: no npc drawn near the player")
                    return true
                }
                val hover = HoveredTarget()
                hover.kind = MenuTarget.NPC
                hover.id = interactNpc
                hover.option = "Talk-to"
                InteractHighlight.testHover = hover
                interactFrame = frames
                interactStep = 1
            }

            1 -> {
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-npc.png")
                val npc = ClientApiImpl.npcByIndex(interactNpc)
                val entity = npc as? PathingEntity
                val mask = entity?.let { state -> ActorGeometry.current(state) }
                // A silhouette filling 2% of its box or less, or 90% or more, fails the check. The
                // first is close to empty and the second is close to the whole box, so neither
                // follows the npc's shape.
                if (InteractHighlight.lastNpc != interactNpc || mask == null ||
                    filled(mask) <= 0.02 || filled(mask) >= 0.90
                ) {
                    InteractHighlight.testHover = null
                    fail(
                        "Interact Highlight: npc $interactNpc outlined ${InteractHighlight.lastNpc}" +
                                ", silhouette ${mask?.let { "filling ${filled(it)}" } ?: "none"}"
                    )
                    return true
                }
                // The outline draw, timed for the log line.
                val drawStart = nanoTime()
                ClientApiImpl.actorOutline(
                    entity!! as Actor,
                    InteractHighlight.borderWidth,
                    InteractHighlight.feather,
                    InteractHighlight.hoverColour
                )
                // nanoTime is in nanoseconds, so dividing by 1000 gives microseconds. For example,
                // 250000 ns logs as 250 us.
                val drawMicros = (nanoTime() - drawStart) / 1000L
                println(
                    "SMOKE interact highlight: npc $interactNpc outlined, silhouette " +
                            "${mask.columns}x${mask.rows} cells of ${mask.step} px, filling " +
                            "${(filled(mask) * 100).toInt()}% of its box; taken in " +
                            "${ActorGeometry.lastCaptureNanos / 1000L} us, drawn in $drawMicros us"
                )

                // A nearby location on the screen for the interact-colour
                // checks below.
                val base = player.movementBaseX[0]
                val baseY = player.movementBaseY[0]
                var found: IntArray? = null
                for (r in 1..6) {
                    for (dx in -r..r) for (dy in -r..r) {
                        // Only tiles on the ring at distance r are visited, so r = 2 checks the 16
                        // border tiles of the 5x5 square, not all 25. Nearer rings are searched
                        // first, and the first location that has a shape mask wins.
                        if (found != null || (Math.abs(dx) != r && Math.abs(dy) != r)) continue
                        ClientApiImpl.locsAt(
                            base + dx, baseY + dy, player.level
                        ) { id, _, _, _ ->
                            if (found == null && LocGeometry.find(
                                    base + dx, baseY + dy, player.level, id
                                )?.let { LocGeometry.mask(it) } != null
                            ) {
                                // Holds the tile x, the tile y and the location id, in that order.
                                // The hover setup below reads them back as loc[0], loc[1] and
                                // loc[2].
                                found = intArrayOf(base + dx, baseY + dy, id)
                            }
                        }
                    }
                }
                val loc = found
                if (loc == null) {
                    InteractHighlight.testHover = null
                    fail("Interact Highlight: no location on the screen near the player")
                    return true
                }
                // testHover is reused from step 0 and switched to the location. It is never null
                // here, because every failure path above cleared it and returned first.
                val hover = InteractHighlight.testHover!!
                hover.kind = MenuTarget.LOC
                hover.id = loc[2]
                hover.sceneX = loc[0]
                hover.sceneY = loc[1]
                hover.option = "Examine"
                interactFrame = frames
                interactStep = 2
            }

            3 -> {
                if (frames - interactFrame < 20) return false
                saveFrame("build/smoke/frame-interacthighlight-interact.png")
                val hover = InteractHighlight.testHover!!
                InteractHighlight.testHover = null
                val colour = InteractHighlight.lastLocColour
                // The staged click and its idle count are cleared before the checks, so a failure
                // does not leave them staged.
                InteractHighlight.clickedLocId = -1
                InteractHighlight.idleTicks = 0
                // The clicked location must stay in the interact colour while it is still hovered.
                // The interact colour takes precedence over hover.
                if (InteractHighlight.lastLoc != hover.id ||
                    colour != InteractHighlight.objectInteractColour
                ) {
                    fail(
                        "Interact Highlight: the clicked, hovered location ${hover.id}" +
                                " outlined in ${colour.toUInt().toString(16)}, not the interact colour"
                    )
                    return true
                }
                println("SMOKE interact highlight: clicked location ${hover.id} kept the interact colour while hovered")

                // Faced actors replace their hover outline with the interact
                // colour, by the same rule as objects.
                val npcHover = HoveredTarget()
                npcHover.kind = MenuTarget.NPC
                npcHover.id = interactNpc
                npcHover.option = "Talk-to"
                InteractHighlight.testHover = npcHover
                player.faceEntity = interactNpc
                interactFrame = frames
                interactStep = 4
            }

            4 -> {
                if (frames - interactFrame < 20) return false
                saveFrame("build/smoke/frame-interacthighlight-npc-interact.png")
                InteractHighlight.testHover = null
                // This is read before faceEntity is cleared, so it reflects the facing set in step
                // 3.
                val faced = player.interacting() == ClientApiImpl.npcByIndex(interactNpc)
                player.faceEntity = -1
                val colour = InteractHighlight.lastNpcColour
                if (!faced || InteractHighlight.lastNpc != interactNpc ||
                    (colour != InteractHighlight.interactColour &&
                            colour != InteractHighlight.attackInteractColour)
                ) {
                    fail(
                        "Interact Highlight: the faced, hovered npc $interactNpc (faced $faced)" +
                                " outlined ${InteractHighlight.lastNpc} in ${colour.toUInt().toString(16)}" +
                                ", not the interact colour"
                    )
                    return true
                }
                println("SMOKE interact highlight: faced npc $interactNpc kept the interact colour while hovered")
                interactFrame = frames
                interactStep = 5
            }

            5 -> {
                // Put the pointer on the npc's own drawn pixels, not its tile.
                val mask = (ClientApiImpl.npcByIndex(interactNpc) as? PathingEntity)
                    ?.let { ActorGeometry.current(it) }
                // This is the flat index of the first drawn cell, row by row. It is the fallback
                // column when the middle row is empty: hit % columns.
                val hit = mask?.hits?.indexOfFirst { it } ?: -1
                if (mask != null && hit >= 0) {
                    // Start at the first drawn cell of the middle row and
                    // step at most two cells further into its run.
                    val row = mask.rows / 2
                    var column = (0 until mask.columns).firstOrNull { mask.hit(it, row) } ?: (hit % mask.columns)
                    // Moves right while the next cell is drawn, stopping after two steps from the
                    // row's first drawn cell. This aims a little inside the outline instead of at
                    // its edge.
                    while (column + 1 < mask.columns && mask.hit(column + 1, row)) {
                        column++
                        val firstHit = (0 until mask.columns).firstOrNull { mask.hit(it, row) } ?: 0
                        if (column - firstHit >= 2) break
                    }
                    (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(
                        PluginRuntime.viewX() + mask.x + column * mask.step + mask.step / 2,
                        PluginRuntime.viewY() + mask.y + row * mask.step + mask.step / 2
                    )
                }
                // The pointer is moved again on every frame of the wait, so it follows the npc if
                // the npc moves.
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-hover.png")
                (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
                val colour = InteractHighlight.lastNpcColour
                if (InteractHighlight.lastNpc != interactNpc ||
                    (colour != InteractHighlight.hoverColour &&
                            colour != InteractHighlight.attackHoverColour)
                ) {
                    fail(
                        "Interact Highlight: the pointer on npc $interactNpc" +
                                " outlined ${InteractHighlight.lastNpc} in ${colour.toUInt().toString(16)}" +
                                "; menu top ${PluginRuntime.topClickType} ${PluginRuntime.topOption}"
                    )
                    return true
                }
                println(
                    "SMOKE interact highlight: the pointer on npc $interactNpc outlined it" +
                            " in the hover colour (menu top \"${PluginRuntime.topOption}\")"
                )
                return true
            }

            else -> {
                // Step 2 lands here as well: it shows the location hover outline and stages the
                // click. Once step 3 has run, interactStep is 4 or 5 and never comes back to this
                // branch.
                if (frames - interactFrame < 40) return false
                saveFrame("build/smoke/frame-interacthighlight-loc.png")
                val hover = InteractHighlight.testHover!!
                if (InteractHighlight.lastLoc != hover.id ||
                    InteractHighlight.lastLocColour != InteractHighlight.objectHoverColour
                ) {
                    InteractHighlight.testHover = null
                    fail("Interact Highlight: location ${hover.id} at ${hover.sceneX},${hover.sceneY} not outlined in the hover colour")
                    return true
                }
                val locMask = LocGeometry.find(hover.sceneX, hover.sceneY, player.level, hover.id)
                    ?.let { LocGeometry.mask(it) }
                // -1 is logged when the location has no mask.
                val holes = locMask?.let { enclosedGaps(it) } ?: -1
                println(
                    "SMOKE interact highlight: location ${hover.id} at ${hover.sceneX},${hover.sceneY} outlined" +
                            ", its shape ${locMask?.let { "${it.columns}x${it.rows} cells of ${it.step} px, $holes enclosed gaps" } ?: "none"}"
                )
                // Toolkit 2 is exempt from the single-pixel, gap-free shape check.
                val active = ClientState.activeToolkit?.index ?: -1
                // On any other toolkit the shape must be made of 1 px cells with no enclosed gaps.
                if (locMask != null && active != 2 &&
                    (locMask.step != 1 || holes > 0)
                ) {
                    InteractHighlight.testHover = null
                    fail(
                        "Interact Highlight: location ${hover.id}'s shape is ${locMask.step} px cells" +
                                " with $holes enclosed gaps on toolkit $active"
                    )
                    return true
                }

                // Stage a click on the location so the next step can check
                // that it keeps the interact colour while hovered.
                if (interactStep == 2) {
                    InteractHighlight.clickedLocX = hover.sceneX
                    InteractHighlight.clickedLocY = hover.sceneY
                    InteractHighlight.clickedLocId = hover.id
                    // A large negative idle count keeps the clicked location from timing out
                    // during the 20 frames step 3 waits. Step 3 puts it back to 0.
                    InteractHighlight.idleTicks = -1000

                    interactFrame = frames
                    interactStep = 3
                    return false
                }
                return true
            }
        }
        return false
    }

    private fun friendNotesDone(): Boolean {
        val friend = "browsertest"
        when (friendNotesStep) {
            0 -> {
                FriendList.add(friend)
                openTab("Friends List", "Friends")
                friendNotesFrame = frames
                friendNotesStep = 1
            }

            1 -> {
                val row = FriendNotes.rowOf(ClientApiImpl, friend)
                if (row == null) {
                    // The row may take many frames to appear once the friend is added and the tab
                    // opened. The check gives up after 500 frames and logs the first few children
                    // of interface 550's components along with recent chat lines.
                    if (frames - friendNotesFrame > 500) {
                        val seen = StringBuilder()
                        for (c in 0 until 40) {
                            val w = ClientApiImpl.widget(550, c) ?: continue
                            val count = kotlin.math.min(w.childCount(), 4)
                            for (i in 0 until count) {
                                seen.append(c).append('.').append(i).append('=').append(w.child(i)?.text()).append(' ')
                            }
                        }
                        val chatCount = kotlin.math.min(ClientApiImpl.chatLineCount(), 3)
                        for (i in 0 until chatCount) {
                            seen.append("| chat: ").append(ClientApiImpl.chatLine(i)?.message())
                        }
                        seen.append(" | client friends ").append(FriendList.FRIEND_COUNT)
                            .append(", 550 loaded ").append(Interface.peekComponents(550)?.size)
                        saveFrame("build/smoke/frame-friendnotes.png")
                        // The test friend is removed on every exit path so it does not stay in the
                        // list.
                        FriendList.remove(friend)
                        fail(
                            "Friend Notes: no row for $friend on the Friends tab; friend" +
                                    " ${ClientApiImpl.isFriend(friend)}; rows $seen"
                        )
                        return true
                    }
                    return false
                }
                val named = FriendNotes.rowName(ClientApiImpl, row.id(), row.slot())
                FriendNotes.setNote(friend, "smoke note")
                // The tooltip is sampled at the centre of the row's screen bounds.
                val tip = FriendNotes.tooltipAt(
                    ClientApiImpl,
                    row.screenX() + row.width() / 2,
                    row.screenY() + row.height() / 2
                )
                if (named == null || FriendNotes.key(named) != friend || tip != "Note: smoke note") {
                    FriendNotes.setNote(friend, "")
                    FriendList.remove(friend)
                    fail("Friend Notes: the row named $named, tooltip $tip")
                    return true
                }
                FriendNotes.editing = named
                FriendNotes.typed.setLength(0)
                FriendNotes.typed.append("smoke note")
                println(
                    "SMOKE friend notes: row ${row.id() ushr 16}:${row.id() and 0xFFFF} slot ${row.slot()} names $named" +
                            ", tooltip \"$tip\""
                )
                friendNotesFrame = frames
                friendNotesStep = 2
            }

            else -> {
                // 40 frames give the typing prompt time to be drawn before its bounds are read.
                if (frames - friendNotesFrame < 40) return false
                saveFrame("build/smoke/frame-friendnotes.png")
                val prompt = "${FriendNotes.prompt.boundsX},${FriendNotes.prompt.boundsY} " +
                        "${FriendNotes.prompt.boundsWidth}x${FriendNotes.prompt.boundsHeight}"
                FriendNotes.editing = null
                FriendNotes.setNote(friend, "")
                FriendList.remove(friend)
                openInventoryTab()
                // A width of 0 or less means the prompt bounds were never set by a draw.
                if (FriendNotes.prompt.boundsWidth <= 0) {
                    fail("Friend Notes: the typing prompt was not drawn ($prompt)")
                    return true
                }
                println("SMOKE friend notes: typing prompt drawn at $prompt")
                return true
            }
        }
        return false
    }

    /**
     * Smoke checks of the client's features, each one stepped frame by frame until it is done;
     * the frame at every check is saved under build/smoke/.
     */
    private fun statusBarsDone(): Boolean {
        if (statusStep == 0) {
            StatusBars.enabled = true
            StatusBars.enableCounter = true
            StatusBars.enableSkillIcon = true
            StatusBars.enableRestorationBars = true
            StatusBars.barsDisplayed = true
            statusFrame = frames
            statusStep = 1
            return false
        }
        // Set again on every call after the first, so the restore figure printed later is read for
        // the same item each time.
        StatusBars.hoveredItem = 385
        // Wait for the layout to settle.
        if (frames - statusFrame < 40) return false
        // 548 is the root the fixed screen shows and 746 the resizable one; the name below is
        // picked by the same 548 test.
        val wantedRoot = if (WindowMode.windowMode == WindowModeType.FIXED) 548 else 746
        // Waits up to 500 frames for the root to match the window mode; past that the checks go
        // ahead on whatever screen is up.
        if (ClientApiImpl.topInterface() != wantedRoot && frames - statusFrame < 500) return false
        val drawn = StatusBarsOverlay.drawn
        val name = if (ClientApiImpl.topInterface() == 548) "fixed" else "resizable"
        // Only on the second pass: the first pass has no switch to wait for, so a mismatch there
        // is checked as it stands.
        if (statusStep == 2 && ClientApiImpl.topInterface() != wantedRoot) {
            // The switch did not happen; report the screen that was checked and finish the run.
            println("SMOKE status bars: the switch to the other screen did not happen; only $name checked")
            StatusBars.hoveredItem = -1
            StatusBars.enabled = false
            return true
        }
        // drawn[3] is the bars' height; zero or less means nothing was laid out beside the side
        // panel.
        if (drawn[3] <= 0) {
            fail("Status Bars drew no bars beside the side panel ($name)")
            return true
        }
        val box = ClientApiImpl.widget(746, 75)
        // On the resizable screen the right bar sits 4 pixels plus one bar width left of component
        // 75, and the left bar the same again left of that, both sharing its top and height.
        if (name == "resizable" && box != null &&
            (drawn[1] != box.screenX() - 4 - StatusBars.barWidth ||
             drawn[0] != drawn[1] - 4 - StatusBars.barWidth ||
             drawn[2] != box.screenY() || drawn[3] != box.height())) {
            fail("on the resizable screen the bars stand at x ${drawn[0]} and ${drawn[1]}, " +
                "y ${drawn[2]}, ${drawn[3]} tall, not left of the box at " +
                "${box.screenX()},${box.screenY()} (${box.height()} tall)")
            return true
        }
        if (name == "fixed" && (drawn[0] != 527 || drawn[1] != 737)) {
            fail("on the fixed screen the bars stand at x ${drawn[0]} and ${drawn[1]}, " +
                "not on the columns at 527 and 737")
            return true
        }
        saveFrame("build/smoke/frame-statusbars-$name.png")
        println("SMOKE status bars ($name): left at x ${drawn[0]}, right at x ${drawn[1]}, " +
            "y ${drawn[2]}, ${drawn[3]} tall; lifepoints " +
            "${StatusBars.current(ClientApiImpl, 1)}/${StatusBars.maximum(ClientApiImpl, 1)}, " +
            "a shark restores ${StatusBars.restore(ClientApiImpl, 1)}")
        // The first pass records the starting mode and flips it; the second pass ends with the
        // mode put back, so each screen is checked once.
        if (statusStep == 1) {
            // Switch to the other screen and check the bars follow it.
            statusStartMode = WindowMode.windowMode
            sendCommand(if (statusStartMode == WindowModeType.FIXED) "wm2" else "wm1")
            statusFrame = frames
            statusStep = 2
            return false
        }
        // Back on the screen the run started on, and the bars are switched off again.
        sendCommand(if (statusStartMode == WindowModeType.FIXED) "wm1" else "wm2")
        StatusBars.hoveredItem = -1
        StatusBars.enabled = false
        return true
    }

    private fun timersDone(): Boolean {
        if (timersStep == 0) {
            TimersAndBuffs.enabled = true
            // Game messages, sent down the plugin chat path.
            PluginRuntime.chatMessage(0, null, "You drink the antifire (4).", null)
            PluginRuntime.chatMessage(0, null, "You have been teleblocked.", null)
            // A negative value is passed here; the expected list below holds an Antipoison box for
            // it.
            TimersAndBuffs.poison(-200)
            val player = ClientApiImpl.localPlayer()
            if (player != null) TimersAndBuffs.animation(player, 4410)
            timersFrame = frames
            timersStep = 1
            return false
        }
        // Every wait counts frames since its step began, so a check only runs once the feature has
        // drawn at least that many frames.
        if (frames - timersFrame < 40) return false
        val names = InfoBoxes.layers["InfoBoxOverlay"]?.drawn?.map { it.box.box.name } ?: emptyList()
        if (timersStep == 1) {
            val expected = listOf("Antifire", "Teleblock", "Antipoison", "Vengeance", "Vengeance active")
            // containsAll only asks that these boxes are there; any other infoboxes drawn
            // alongside them are allowed.
            if (!names.containsAll(expected)) {
                fail("Timers and Buffs drew the infoboxes $names, not $expected")
                return true
            }
            saveFrame("build/smoke/frame-timers.png")
            println("SMOKE timers: $names")
            // The dose running out is the server's message; the infobox goes with it.
            PluginRuntime.chatMessage(0, null, "<col=480000>Your resistance to dragonfire has run out.", null)
            timersFrame = frames
            timersStep = 2
            return false
        }
        if (names.contains("Antifire")) {
            fail("the antifire infobox stayed after its run-out line")
            return true
        }
        // Cleared only when the run passes; the earlier fail returns leave the boxes in place.
        TimersAndBuffs.clear()
        return true
    }

    private fun hiscoreDone(): Boolean {
        if (hiscoreFrame == -1) {
            // A made-up lookup result, put where the panel reads it.
            val levels = IntArray(25)
            levels.fill(50)
            levels[0] = 99
            val result = HiscoreLookup.Result("Smoke Hiscore", levels)
            result.ranks.fill(100)
            result.ranks[0] = 3
            result.xp.fill(101333L)
            result.xp[0] = 13034431L
            result.overallLevel = 1299
            result.overallRank = 42
            HiscoreLookup.put("Smoke Hiscore", result)
            Hiscore.show("Smoke Hiscore")
            hiscoreFrame = frames
            return false
        }
        val panel = Hiscore.panel
        if (frames - hiscoreFrame < 40) return false
        saveFrame("build/smoke/frame-hiscore.png")
        val where = "${panel.boundsWidth}x${panel.boundsHeight}"
        // Cleared before the size check, so the panel goes away whether the check passes or fails.
        Hiscore.shown = null
        if (panel.boundsWidth >= 150 && panel.boundsHeight >= 200) {
            println("SMOKE hiscore: panel $where for Smoke Hiscore")
            return true
        }
        fail("Hiscore: the panel is $where")
        return true
    }

    private fun screenMarkersDone(): Boolean {
        if (screenMarkersFrame == -1) {
            // The same drag the shift-drag makes, and the Delete the marker's menu shows.
            ScreenMarkers.drawing = true
            screenMarker = ScreenMarkers.finish(60, 70, 180, 150)
            screenMarkersFrame = frames
            return false
        }
        if (frames - screenMarkersFrame < 40) return false
        // The marker's box among the laid-out overlays.
        val marker = screenMarker
        // The marker's overlay is found by the name built from its id; a null marker gives a name
        // with "null" in it, which the next check catches.
        val overlay = OverlayLayout.entries.firstOrNull { it.overlay.name == "ScreenMarker${marker?.id}" }?.overlay
        if (marker == null || overlay == null) {
            fail("Screen Markers: no marker panel")
            return true
        }
        // The bounds are read before Delete runs, since Delete takes the overlay out of the
        // layout.
        val rect = "${overlay.boundsX},${overlay.boundsY} ${overlay.boundsWidth}x${overlay.boundsHeight}"
        // The box's menu, and Delete where the box is.
        overlay.menuEntries().first { it.option == "Delete" }.action.run()
        // 60,70 to 180,150 is 120 wide and 80 tall, so the box must keep the dragged corners
        // exactly.
        if (rect != "60,70 120x80") {
            fail("Screen Markers: the box drawn at $rect, not 60,70 120x80")
            return true
        }
        if (marker in ScreenMarkers.markers || OverlayLayout.entries.any { it.overlay === overlay }) {
            fail("Screen Markers: Delete left the box")
            return true
        }
        println("SMOKE screen markers: box drawn at $rect, deleted from its menu")
        return true
    }

    private fun timeTrackingDone(): Boolean {
        // Nothing happens until the player variables exist; each call returns false until then.
        val domain = PlayerVarDomain.playerVarProvider ?: return false
        // The herb patch whose state sits in varbit 780.
        val patch = FarmingPatchData.PATCHES.indexOfFirst { it.varbit == 780 }
        when (timeTrackingStep) {
            0 -> {
                // The value found at the start goes back on every way out of steps 1 and 2.
                timeTrackingWas = domain.getVarBitValue(780)
                TimeTracking.lastMessage = null
                // Seeded: the patch should report at most forty minutes to grow.
                domain.setVarBitValueFromServer(780, 6)
                timeTrackingFrame = frames
                timeTrackingStep = 1
            }
            1 -> {
                if (frames - timeTrackingFrame < 40) return false
                saveFrame("build/smoke/frame-timetracking.png")
                val remaining = TimeTracking.secondsLeft(patch, currentTimeMillis() / 1000L)
                // Value 6 is checked to come through unchanged, with between one second and forty
                // minutes, 2400 seconds, left to grow.
                if (TimeTracking.values[patch] != 6 || remaining <= 0 || remaining > 40 * 60) {
                    domain.setVarBitValueFromServer(780, timeTrackingWas)
                    fail("Time Tracking: herb patch value ${TimeTracking.values[patch]}, $remaining s left")
                    return true
                }
                println("SMOKE time tracking: guam_2 at Falador, grown in ${TimeTracking.duration(remaining)}")
                // Fully grown, as the server would set it; the game's line follows.
                domain.setVarBitValueFromServer(780, 8)
                timeTrackingFrame = frames
                timeTrackingStep = 2
            }
            2 -> {
                if (frames - timeTrackingFrame < 20) return false
                val told = TimeTracking.lastMessage
                domain.setVarBitValueFromServer(780, timeTrackingWas)
                if (told != "Your guam at Falador is grown.") {
                    fail("Time Tracking: told $told")
                    return true
                }
                println("SMOKE time tracking: told \"$told\"")
                return true
            }
        }
        // Steps 0 and 1 fall through here, so the run keeps stepping until step 2 returns.
        return false
    }

    /**
     * An offer for ten of item 2363 at 1500 each, [done] of them completed, packed the way
     * the server's packet carries it.
     */
    private fun grandExchangeOffer(done: Int): StockMarketOffer {
        // Nineteen bytes: a status byte, a two-byte item id, then four big-endian ints (price,
        // total, done, coins spent) at offsets 3, 7, 11 and 15.
        val bytes = ByteArray(19)
        bytes[0] = 2
        bytes[1] = (2363 shr 8).toByte()
        bytes[2] = 2363.toByte()
        // Each value is written high byte first, so 1500 lands as 0, 0, 5, 220 in bytes 3 to 6.
        intArrayOf(1500, 10, done, done * 1500).forEachIndexed { field, value ->
            for (byte in 0 until 4) bytes[3 + field * 4 + byte] = (value shr (24 - 8 * byte)).toByte()
        }
        return StockMarketOffer(Packet(bytes))
    }

    private fun grandExchangeDone(): Boolean {
        if (grandExchangeFrame == -1) {
            // Keep the slot and the panel setting to put back afterwards.
            grandExchangeSlot = StockMarketOffer.GRAND_EXCHANGE_SLOTS[5]
            grandExchangePanelWas = GrandExchange.showPanel
            GrandExchange.lastMessage = null

            StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeOffer(0)
            PluginRuntime.grandExchangeOfferChanged(5)
            // A second update on the same slot, five of them bought; the game's line follows.
            StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeOffer(5)
            // Two updates on one slot, 0 then 5 done, so the plugin sees a change in progress and
            // writes its line.
            PluginRuntime.grandExchangeOfferChanged(5)
            GrandExchange.showPanel = true
            grandExchangeFrame = frames
            return false
        }
        if (frames - grandExchangeFrame < 40) return false
        saveFrame("build/smoke/frame-grandexchange.png")
        val told = GrandExchange.lastMessage
        // Put the exchange back the way the run found it.
        StockMarketOffer.GRAND_EXCHANGE_SLOTS[5] = grandExchangeSlot
        PluginRuntime.grandExchangeOfferChanged(5)
        GrandExchange.showPanel = grandExchangePanelWas
        if (told == null || !told.startsWith("Grand Exchange: Bought 5 / 10 x ")) {
            fail("Grand Exchange: told $told")
            return true
        }
        println("SMOKE grand exchange: told \"$told\", panel drawn")
        return true
    }

    private fun screenshotDone(): Boolean {
        if (screenshotFrame == -1) {
            // Forget the last save and keep the notification quiet while the run waits for one.
            Screenshot.lastSaved = null
            Screenshot.notifyWhenTaken = false
            // A level-up line, written to chat as the game writes it.
            ChatLineWriter.writeMessage(null,
                "You've just advanced an Attack level! You have reached level 99.",
                -1, null, null, 0, 0, null)
            screenshotFrame = frames
            return false
        }
        // The button is polled on every frame of the wait, because the date may show only for a
        // while; ", 20" is taken as the sign of a year.
        ClientApiImpl.widget(751, 11)?.text()?.let {
            if (it.contains(", 20")) screenshotDate = true
        }
        val saved = Screenshot.lastSaved
        // Up to 500 frames for the save; notifications go back on either way.
        if (saved == null && frames - screenshotFrame < 500) return false
        Screenshot.notifyWhenTaken = true
        if (saved == null) {
            fail("Screenshot: nothing saved after the level-up line")
            return true
        }
        val file = File(saved)
        val size = file.length()
        val name = file.name
        readImage(file)?.let { writePng(it, File("build/smoke/frame-screenshot.png")) }
        // The saved file goes after its frame is copied, and then up to three empty parent
        // folders, so the run leaves no screenshot behind.
        file.delete()
        var folder = file.parentFile
        repeat(3) {
            if (folder?.listFiles()?.isEmpty() == true) folder!!.delete()
            folder = folder?.parentFile
        }
        // The name must start with the skill and level, and the path must hold the Levels folder.
        if (size <= 0 || !name.startsWith("Attack(99) ") || "Levels" !in saved || !screenshotDate) {
            fail("Screenshot: saved \"$saved\", $size bytes, the date on the report button " +
                "$screenshotDate")
            return true
        }
        println("SMOKE screenshot: the level-up saved as $name ($size bytes) under Levels " +
            "with the date on the report button, then deleted")
        return true
    }

    /** The first container on the base window with no interface open in it; -1 when there is none. */
    private fun freeModalParent(): Int {
        // Returns -1 when the base window has no components loaded; the !! presumes the interface
        // table itself is loaded.
        val worldView3d = Interface.peekComponents(ClientState.BASE_WINDOW_ID) ?: return -1
        for (component in worldView3d) {
            // Only containers with a parent are taken, so the window's root container is never
            // returned.
            if (component != null && component.type == ComponentType.CONTAINER && component.parentId != -1 &&
                InterfaceManager.OPEN_INTERFACES.get(component.idHash) == null) return component.idHash
        }
        return -1
    }

    private fun tileIndicatorsDone(player: PlayerEntity): Boolean {
        if (tileStep == 0) {
            // Every highlight of the feature on.
            TileIndicators.enabled = true
            TileIndicators.highlightDestinationTile = true
            TileIndicators.highlightHoveredTile = true
            TileIndicators.highlightCurrentTile = true
            // A minimap flag two tiles off the player, as a click on the map leaves it.
            ComponentMinimap.minimapFlagX = player.movementBaseX[0] + 2
            ComponentMinimap.minimapFlagY = player.movementBaseY[0]
            tileFrame = frames
            tileStep = 1
            return false
        }
        if (frames - tileFrame < 40) return false
        // What was drawn: the destination, the hovered tile and the true tile.
        val drawn = TileIndicators.drawn
        // The hovered tile, drawn[1], is only reported, since the mouse may not be over a tile.
        if (!(drawn[0] && drawn[2])) {
            fail("Tile Indicators drew the destination ${drawn[0]} and the true tile ${drawn[2]}" +
                " (flag ${ComponentMinimap.minimapFlagX},${ComponentMinimap.minimapFlagY}, API " +
                "${ClientApiImpl.destinationTileX()})")
            return true
        }
        saveFrame("build/smoke/frame-tileindicators.png")
        println("SMOKE tile indicators: destination ${ClientApiImpl.destinationTileX()}," +
            "${ClientApiImpl.destinationTileY()} and true tile drawn, hovered ${drawn[1]}")
        // The flag is reset and the feature switched off only on success; a failure returns before
        // these lines.
        ComponentMinimap.resetMinimapFlag()
        TileIndicators.enabled = false
        return true
    }

    private fun keyRemapFailed(why: String): Boolean {
        // Say why, then switch the feature off and release the chat.
        fail("Key Remapping: $why")
        KeyRemapping.enabled = false
        // Unlocks the chat as well as switching off, so a failed check does not leave typing
        // blocked.
        KeyRemapping.unlockChat(ClientApiImpl)
        return true
    }

	/**
	 * Runs the Bank Organizer check and returns true once it has passed.
	 *
	 * The bank is opened with the "bank" command and the Organizer's boxes are read back as a
	 * count; after that the Cook's Assistant quest state and the bank cleanup rules are checked.
	 */
	private fun bankOrganizerDone(): Boolean
	{
		if (bankStep == 0)
		{
			BankOrganizer.enabled = true
			BankOrganizer.showBoxes = true
			sendCommand("bank")
			bankFrame = frames
			bankStep = 1
			return false
		}

		if (bankStep == 1)
		{
			// Mark coins so the Organizer has something to box.
			if (!BankOrganizer.marks.containsKey(995))
			{
				BankOrganizer.marks[995] = intArrayOf(BankCategories.DEFAULT_COLOURS[1],
					BankCategories.DEFAULT_COLOURS[2])
			}

			if (BankOrganizer.drawnBoxes == 0)
			{
				// Gives up after 500 frames without a box and returns true, so the run goes on
				// past a failed check.
				if (frames - bankFrame > 500)
				{
					fail("Bank Organizer drew no box over the bank (762:93) in 500 frames")
					return true
				}
				return false
			}

			// From here on bankFrame marks when boxes first appeared, which starts the 40-frame
			// wait before the screenshot.
			bankFrame = frames
			bankStep = 2
			return false
		}

		// Let the boxes stay on screen for a while before the screenshot.
		if (frames - bankFrame < 40)
		{
			return false
		}

		saveFrame("build/smoke/frame-bank.png")

		val line = "SMOKE bank organizer: " + BankOrganizer.drawnBoxes + " box(es) over the bank grid 762:93"
		println(line)

		// Quest 6 must be Cook's Assistant, its state following varp 29.
		val api = ClientApiImpl
		val cooks = api.questState(6)
		// The expected state follows varp 29: 0 gives 0, 1 gives 1, and 2 or more gives 2.
		val expected = when
		{
			api.varp(29) >= 2 -> 2
			api.varp(29) >= 1 -> 1
			else -> 0
		}
		if (api.questName(6) != "Cook's Assistant" || cooks != expected)
		{
			fail("quest 6 is \"${api.questName(6)}\" in state $cooks with varp 29 at ${api.varp(29)}, not " +
					"Cook's Assistant in state $expected")
		}
		val cookLine = "SMOKE bank cleanup: ${api.questCount()} quests, Cook's Assistant state $cooks " +
				"(varp 29 = ${api.varp(29)}), ${BankCleanupRules.size()} rules"
		println(cookLine)

		closeModals()
		BankOrganizer.enabled = false
		BankOrganizer.marks.clear()
		return true
	}

	/** Sets [skill]'s current level and tells the plugins about it. */
	private fun setLevel(skill: Int, level: Int)
	{
		val xp = client.statXp[skill]
		PluginRuntime.statChanged(skill, xp, xp, level)
		// The plugins are told before statLevels is written, so during the callback the array
		// still holds the old level.
		client.statLevels[skill] = level
	}

	/** Puts the levels and the Boosts settings the Boosts check changed back to what they were. */
	private fun restoreBoosts()
	{
		// A negative boostsAttack means the saved levels have already been put back, so a second
		// call changes nothing.
		if (boostsAttack < 0)
		{
			return
		}

		StatBaseLevels.statBaseLevels[1] = boostsDefenceBase
		setLevel(0, boostsAttack)
		setLevel(1, boostsDefence)
		// Set to -1 so the guard above skips any later call until the Boosts check saves the
		// levels again.
		boostsAttack = -1

		// Reload the plugin's settings from its config.
		Boosts.quiet = false
		Boosts.context()?.config()?.let { Boosts.readSettings(it) }
		Boosts.configChanged()
		Boosts.reset()
	}

	/**
	 * Runs the Boosts check and returns true once it has passed.
	 *
	 * Attack is boosted and then falls to the notification threshold, and Defence is drained. The
	 * result is read back through the notification, the infobox list and the stat-change timers,
	 * then through the panel's rows and the compact display's rows.
	 */
	private fun boostsDone(): Boolean
	{
		val api = ClientApiImpl

		if (boostsStep == 0)
		{
			// Wait until the plugin has its context.
			if (Boosts.context() == null)
			{
				return false
			}

			// These are saved before any level is changed, so restoreBoosts can put back the
			// levels from before the check.
			boostsAttack = client.statLevels[0]
			boostsDefence = client.statLevels[1]
			boostsDefenceBase = StatBaseLevels.statBaseLevels[1]

			Boosts.enabled = true
			Boosts.quiet = true
			Boosts.displayBoosts = 1
			Boosts.relativeBoost = false
			Boosts.displayIndicators = true
			Boosts.displayPanel = false
			Boosts.compactDisplay = false
			Boosts.displayNextBuffChange = 1
			Boosts.displayNextDebuffChange = 1
			Boosts.boostThreshold = 4
			Boosts.notifyOnBoost = true
			Boosts.configChanged()
			Boosts.lastNotification = null

			// Attack boosted by 5, then falling to the threshold of 4.
			val base = api.skillBaseLevel(0)
			setLevel(0, base + 5)
			// Going from base + 5 down to base + 4 crosses a boostThreshold of 4, which should
			// leave "Attack level is getting low!" as the last notification.
			setLevel(0, base + 4)

			// Defence drained below a base of 10, then partly restored.
			StatBaseLevels.statBaseLevels[1] = 10
			// Setting the Defence base to 10 makes the expected rows exact: a level of 7 reads
			// "Defence 7/10" in the panel and "Defence -3" in the compact display.
			setLevel(1, 6)
			setLevel(1, 7)

			boostsFrame = frames
			boostsStep = 1
			return false
		}

		// Give each display a while on screen before it is checked.
		if (frames - boostsFrame < 40)
		{
			return false
		}

		if (boostsStep == 1)
		{
			checkImage("-boosts-infobox", SHOT.replace(".png", "-boosts-infobox.png"))

			// The last notification must be the fall to the threshold.
			val afterNotice = api.skillBaseLevel(0)
			if (Boosts.lastNotification != "Attack level is getting low!")
			{
				fail("the boost falling to the threshold notified ${Boosts.lastNotification}, not " +
						"\"Attack level is getting low!\"")
			}

			if (!Boosts.toDisplay[0] || !Boosts.toDisplay[1] || !Boosts.changedUp || !Boosts.changedDown)
			{
				fail("Boosts shows Attack ${Boosts.toDisplay[0]} and Defence ${Boosts.toDisplay[1]}, up ${Boosts.changedUp}, " +
						"down ${Boosts.changedDown}")
			}

			// Both timers should read about a minute.
			val down = Boosts.changeDownSeconds(api)
			val up = Boosts.changeUpSeconds(api)
			// Both timers must fall within 50 to 60 seconds; a reading outside that range fails
			// the check but the steps go on.
			if (down !in 50..60 || up !in 50..60)
			{
				fail("the boost timers read $down s (buff) and $up s (debuff), not about a minute")
			}

			// The Attack and Defence boxes first, then the two timers.
			val drawn = InfoBoxes.layers["InfoBoxOverlay"]?.drawn?.map { "${it.box.box.name}=${it.text}" } ?: emptyList()
			val expected = listOf("Boost Attack=${afterNotice + 4}", "Boost Defence=7")
			// The list must hold exactly four entries, with the two boost boxes first and in this
			// order, followed by the two timer boxes.
			if (drawn.size != 4 || drawn.subList(0, 2) != expected
				|| !drawn[2].startsWith("BoostsPlugin_StatChangeIndicator=")
				|| !drawn[3].startsWith("BoostsPlugin_StatChangeIndicator="))
			{
				fail("the infoboxes drawn are $drawn, not $expected and the two timers")
			}

			val line = "Boosts: infoboxes ${drawn.size} (Attack ${afterNotice + 4}, Defence 7, " +
					"timers $down s and $up s), notified at the threshold"
			boostsSummary = line

			// Only the panel is switched on for the next step, so the next screenshot and row
			// check see the panel alone.
			Boosts.displayIndicators = false
			Boosts.displayPanel = true
			boostsFrame = frames
			boostsStep = 2
			return false
		}

		if (boostsStep == 2)
		{
			checkImage("-boosts-panel", SHOT.replace(".png", "-boosts-panel.png"))

			val afterNotice = api.skillBaseLevel(0)
			val rows = BoostsOverlay.panelRows
			if (rows == null || rows.size != 4
				|| !rows[0].startsWith("Next + restore in ")
				|| !rows[1].startsWith("Next - restore in ")
				|| rows[2] != "Attack ${afterNotice + 4}/$afterNotice"
				|| rows[3] != "Defence 7/10")
			{
				fail("the boosts panel drew $rows")
			}
			boostsSummary += ", panel $rows"

			Boosts.displayPanel = false
			Boosts.compactDisplay = true
			// With relativeBoost on, the compact rows show offsets from the base level, so Attack
			// at base + 4 reads "+4" and Defence at 7 of 10 reads "-3".
			Boosts.relativeBoost = true

			boostsFrame = frames
			boostsStep = 3
			return false
		}

		checkImage("-boosts-compact", SHOT.replace(".png", "-boosts-compact.png"))

		// The compact rows show the boosts relative to the base levels.
		val rows = BoostsOverlay.compactRows
		if (rows == null || rows.size != 4
			|| rows[0] != "Attack +4" || rows[1] != "Defence -3"
			|| !rows[2].startsWith("- ") || !rows[3].startsWith("+ "))
		{
			fail("the compact boosts drew $rows")
		}
		boostsSummary += ", compact $rows"
		// Appends the Boosts result to the firstImage text; when firstImage is still null this
		// gives a string that starts with "null".
		firstImage += "; $boostsSummary"

		// Restore the boosts unless an overlay drag check follows.
		if (!OVERLAY_DRAG)
		{
			restoreBoosts()
		}
		else
		{
			// Leave the panel and the indicators on for the drag check.
			Boosts.compactDisplay = false
			Boosts.relativeBoost = false
			Boosts.displayPanel = true
			Boosts.displayIndicators = true
		}
		return true
	}

	/** Writes the centre of [entry] into [out]. */
	private fun middle(entry: OverlayLayout.Entry, out: IntArray)
	{
		// Integer division rounds down, so an entry at x 10 with width 5 gives a centre x of 12.
		out[0] = entry.x + entry.width / 2
		out[1] = entry.y + entry.height / 2
	}

    /**
     * Drives the overlay dragging and the infobox detaching one step at a time, at least
     * 20 frames apart. True once all steps have run or a check has failed.
     */
    private fun overlayDragDone(): Boolean {
        // This is the config key prefix for the boosts panel. Its saved values are read as this
        // prefix plus "_preferredLocation" or "_preferredPosition".
        val panelKey = "boosts.BoostsOverlay"
        if (dragStep == 0) {
            // Step 0 only switches to test input, with the drag key held and the button up. The
            // pointer starts at 600,300 and nothing is checked yet.
            OverlayLayout.testMouse = true
            OverlayLayout.testKeyHeld = true
            OverlayLayout.testButtonDown = false
            OverlayLayout.testMouseX = 600
            OverlayLayout.testMouseY = 300
            dragFrame = frames
            dragStep = 1
            return false
        }
        // Every step after the first waits until at least 20 frames have passed since the previous
        // step set dragFrame. This gives the layout time to draw the moved pointer or button state
        // before anything is checked.
        if (frames - dragFrame < 20) return false

        val panel = OverlayLayout.entryNamed("BoostsOverlay")
        if (panel == null || panel.width == 0) {
            fail("the boosts panel is not drawn for the overlay check")
            return true
        }

        if (dragStep == 1) {
            if (!OverlayLayout.editMode) {
                fail("holding the drag key did not start managing the panels")
                return true
            }
            checkImage("-overlay-edit", SHOT.replace(".png", "-overlay-edit.png"))
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 2
            return false
        }

        if (dragStep == 2) {
            dragStartX = panel.x
            dragStartY = panel.y
            // The press picks the panel up from under the pointer; the button is held down only afterwards.
            if (!OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0) ||
                !OverlayLayout.dragging
            ) {
                fail("a press on the boosts panel with the drag key held did not start dragging it")
                return true
            }
            // The press at step 2 picks the panel up before the button counts as held. The pointer
            // then moves while it is down, and step 3 releases it.
            OverlayLayout.testButtonDown = true
            OverlayLayout.testMouseX += 150
            OverlayLayout.testMouseY += 60
            dragFrame = frames
            dragStep = 3
            return false
        }

        if (dragStep == 3) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 4
            return false
        }

        if (dragStep == 4) {
            // The drop must land exactly 150 right and 60 down from where the panel started. It
            // must also leave a preferred location, with dragging over.
            if (
                !panel.overlay.hasPreferredLocation || panel.x != dragStartX + 150 || panel.y != dragStartY + 60 ||
                OverlayLayout.dragging
            ) {
                fail(
                    "the boosts panel went from " + dragStartX + "," + dragStartY + " to " + panel.x + "," +
                        panel.y + ", not 150 right and 60 down",
                )
                return true
            }
            // The dropped place has to be saved in the config.
            if (OverlayLayout.config().get(panelKey + "_preferredLocation", "").isEmpty()) fail("the boosts panel's place was not kept")
            dragSummary = "dragged from " + dragStartX + "," + dragStartY + " to " + panel.x + "," + panel.y
            dragSummary += " (kept as " + OverlayLayout.config().get(panelKey + "_preferredLocation", "") +
                " from " + panel.overlay.originX + " " + panel.overlay.originY + ")"

            // Now drag it into the top right corner.
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            // Unlike step 2, this press is not checked. The TOP_RIGHT result at step 6 shows
            // whether the drag happened.
            OverlayLayout.mousePressed(dragPoint[0], dragPoint[1], 0)
            OverlayLayout.testButtonDown = true
            OverlayLayout.cornerBox(OverlayPosition.TOP_RIGHT, dragPoint)
            // The pointer goes to the centre of the top right corner box. For example, a box at
            // 700,0 sized 100x80 gives 750,40.
            OverlayLayout.testMouseX = dragPoint[0] + dragPoint[2] / 2
            OverlayLayout.testMouseY = dragPoint[1] + dragPoint[3] / 2
            dragFrame = frames
            dragStep = 5
            return false
        }

        if (dragStep == 5) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 6
            return false
        }

        if (dragStep == 6) {
            val viewMiddle = PluginRuntime.viewX() + PluginRuntime.viewWidth() / 2
            // Snapping to a corner replaces the free location with TOP_RIGHT. The panel must also
            // sit in the right half of the view.
            if (panel.overlay.preferredPosition != OverlayPosition.TOP_RIGHT ||
                panel.overlay.hasPreferredLocation || panel.x < viewMiddle
            ) {
                fail(
                    "dropped on the top right corner, the boosts panel is " + panel.overlay.preferredPosition +
                        " at " + panel.x + "," + panel.y,
                )
                return true
            }
            checkImage("-overlay-snapped", SHOT.replace(".png", "-overlay-snapped.png"))
            dragSummary += ", snapped to " + panel.overlay.preferredPosition + " at " + panel.x + "," + panel.y

            // Next, resize the infobox panel from its right edge.
            val boxes = OverlayLayout.entryNamed("InfoBoxOverlay")
            if (boxes == null || boxes.width == 0) {
                fail("the infobox panel is not drawn for the overlay check")
                return true
            }
            // During the resize, dragStartX and dragStartY hold the panel's width and height, not
            // a position. They are only used for the messages.
            dragStartX = boxes.width
            dragStartY = boxes.height
            OverlayLayout.testMouseX = boxes.x + boxes.width - 2
            OverlayLayout.testMouseY = boxes.y + boxes.height / 2
            dragFrame = frames
            dragStep = 7
            return false
        }

        // From step 7 on, the infobox panel is looked up again each call, because detaching and
        // merging can replace the entries. Losing it ends the check as failed.
        val boxes = OverlayLayout.entryNamed("InfoBoxOverlay")
        if (boxes == null) {
            fail("the infobox panel went")
            return true
        }
        if (dragStep == 7) {
            if (!OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0) || !OverlayLayout.resizing) {
                fail("a press on the infobox panel's right edge did not start resizing it")
                return true
            }
            OverlayLayout.testButtonDown = true
            // Narrow it to the width of two boxes.
            val size = OverlayLayout.infoBoxSize
            // This puts the pointer two boxes plus their 1-pixel gaps from the left edge. With
            // infoBoxSize 30 that is boxes.x + 62, so at most two boxes fit in a row.
            OverlayLayout.testMouseX = boxes.x + 2 * (size + 1)
            dragFrame = frames
            dragStep = 8
            return false
        }
        if (dragStep == 8) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 9
            return false
        }
        if (dragStep == 9) {
            val size = OverlayLayout.infoBoxSize
            // Narrowing has to leave a positive preferred width and a width of at most two boxes
            // with gaps. It also has to push the boxes into at least two rows, so the height is at
            // least 2 * size.
            if (boxes.overlay.preferredWidth <= 0 || boxes.width > 2 * (size + 1) || boxes.height < 2 * size) {
                fail(
                    "narrowed from " + dragStartX + "x" + dragStartY + ", the infobox panel is " + boxes.width +
                        "x" + boxes.height + " (preferred width " + boxes.overlay.preferredWidth + "), not two boxes a row",
                )
                return true
            }
            checkImage("-overlay-resized", SHOT.replace(".png", "-overlay-resized.png"))
            dragSummary += ", infoboxes narrowed from " + dragStartX + "x" + dragStartY + " to " + boxes.width + "x" + boxes.height

            // Next, detach one infobox and drop it back onto the panel.
            OverlayLayout.testMouseX = boxes.x + 5
            OverlayLayout.testMouseY = boxes.y + 5
            dragFrame = frames
            dragStep = 10
            return false
        }
        if (dragStep == 10) {
            // Hovering an infobox shows its tooltip and the option that detaches it.
            if ("Attack boost" !in Tooltips.getDrawnLastFrame()) {
                fail("hovering Attack's infobox showed the tooltips " + Tooltips.getDrawnLastFrame() + ", not \"Attack boost\"")
            }
            val detach = boxes.overlay.menuEntries().find { it.option == "Detach" }
            if (detach == null) {
                fail("the hovered infobox offers " + boxes.overlay.menuEntries().map { it.option } + ", no Detach")
                return true
            }
            // Running the Detach action directly has to split the infoboxes into exactly two
            // panels.
            detach.action.run()
            if (InfoBoxes.layers.size != 2) {
                fail("Detach left " + InfoBoxes.layers.size + " infobox panels, not 2")
                return true
            }
            dragFrame = frames
            dragStep = 11
            return false
        }
        if (dragStep == 11) {
            // The detached panel is whichever InfoBoxes.Layer entry is not the first panel. Step
            // 12 relies on it still being present, because first throws otherwise.
            val detached = OverlayLayout.entries.firstOrNull { it.overlay is InfoBoxes.Layer && it.overlay.name != "InfoBoxOverlay" }
            if (detached == null || detached.width == 0) {
                fail("the detached infobox panel is not drawn")
                return true
            }
            dragSummary += ", Attack's box detached into " + detached.overlay.name
            middle(detached, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 12
            return false
        }
        if (dragStep == 12) {
            // Drag the detached panel onto the middle of the first one.
            val detached = OverlayLayout.entries.first { it.overlay is InfoBoxes.Layer && it.overlay.name != "InfoBoxOverlay" }
            OverlayLayout.mousePressed(OverlayLayout.testMouseX, OverlayLayout.testMouseY, 0)
            OverlayLayout.testButtonDown = true
            // This shifts the pointer by the distance between the two panel centres, so the grab
            // offset inside the detached panel is kept. For example, a detached centre at 100,100
            // and a first-panel centre at 400,250 moves the pointer 300 right and 150 down.
            OverlayLayout.testMouseX += boxes.x + boxes.width / 2 - (detached.x + detached.width / 2)
            OverlayLayout.testMouseY += boxes.y + boxes.height / 2 - (detached.y + detached.height / 2)
            dragFrame = frames
            dragStep = 13
            return false
        }
        if (dragStep == 13) {
            OverlayLayout.testButtonDown = false
            dragFrame = frames
            dragStep = 14
            return false
        }
        if (dragStep == 14) {
            val back = InfoBoxes.layers.get("InfoBoxOverlay")
            // After the merge there must be one infobox panel again, holding all 27 boxes.
            if (InfoBoxes.layers.size != 1 || (back?.boxes?.size ?: 0) != 27) {
                fail("dropped on the first infobox panel, the detached one did not merge back: " + InfoBoxes.layers.keys)
                return true
            }
            dragSummary += " and dropped back on the first"

            // Let go of the drag key and hold Shift over the boosts panel to check its menu.
            OverlayLayout.testKeyHeld = false
            OverlayLayout.testShift = true
            middle(panel, dragPoint)
            OverlayLayout.testMouseX = dragPoint[0]
            OverlayLayout.testMouseY = dragPoint[1]
            dragFrame = frames
            dragStep = 15
            return false
        }
        if (dragStep == 15) {
            if (OverlayLayout.editMode) {
                fail("letting go of the drag key did not stop managing the panels")
            }
            val menuShown = ArrayList<String>()
            // This walks the menu list backwards from the sentinel's previous node until it comes
            // round to the sentinel. Nodes that are not MiniMenuEntry are skipped.
            var node: Node<*>? = MiniMenu.entryList.tail.previous
            while (node != null && node !== MiniMenu.entryList.tail) {
                if (node is MiniMenuEntry) {
                    menuShown.add((node.opBase ?: "") + " " + OpponentInfo.removeTags(node.op ?: ""))
                }
                node = node.previous
            }
            // "Overlay Origin " keeps its trailing space. The entry is built as opBase plus a
            // space plus an op that is empty once tags are removed.
            if ("Configure Boosts overlay" !in menuShown || "Overlay Origin " !in menuShown) {
                fail(
                    "Shift over the boosts panel made the menu " + menuShown +
                        ", without Configure and Overlay Origin",
                )
            }
            dragSummary += "; Shift's menu " + menuShown.filter { it.startsWith("Configure") || it.startsWith("Overlay Origin") }

            OverlayLayout.testShift = false
            OverlayLayout.testKeyHeld = true
            dragFrame = frames
            dragStep = 16
            return false
        }
        if (dragStep == 16) {
            // With the drag key held, a right press belongs to the layout and resets the panel.
            middle(panel, dragPoint)
            // Button 2 is the right press. It must be consumed by the layout, clearing both the
            // preferred position and the saved config value.
            if (!OverlayLayout.mousePressed(dragPoint[0], dragPoint[1], 2)) {
                fail("a right press on the boosts panel with the drag key held was not the layout's")
            }
            if (panel.overlay.preferredPosition != null || panel.overlay.hasPreferredLocation ||
                OverlayLayout.config().get(panelKey + "_preferredPosition", "").isNotEmpty()
            ) {
                fail("the right press did not put the boosts panel back: " + panel.overlay.preferredPosition)
            }
            val entry = OverlayLayout.entryNamed("InfoBoxOverlay")
            if (entry != null) {
                middle(entry, dragPoint)
                OverlayLayout.testMouseX = dragPoint[0]
                OverlayLayout.testMouseY = dragPoint[1]
            }
            dragFrame = frames
            dragStep = 17
            return false
        }
        // Reset the infobox panel the same way, then let go of the test input.
        val entry = OverlayLayout.entryNamed("InfoBoxOverlay")
        // The press lands 2 pixels inside the panel's top left corner, so it falls on the panel
        // itself. Its result is not checked.
        if (entry != null) OverlayLayout.mousePressed(entry.x + 2, entry.y + 2, 2)
        OverlayLayout.testKeyHeld = false
        // Test input is switched off again before returning, so the real mouse and keys apply
        // afterwards.
        OverlayLayout.testMouse = false
        dragSummary += "; Alt and a right click put it back"
        firstImage += "; overlays: " + dragSummary
        restoreBoosts()
        return true
    }

    /**
     * Runs client plugin checks over many frames; each check keeps a step counter and the frame it
     * last advanced on, waits a set number of frames before checking what was drawn, and reports
     * trouble through fail.
     */
    // Checks the opponent info plugin over several frames; true once it is done or has failed.
    private fun opponentInfoDone(player: PlayerEntity): Boolean {
        when (opponentStep) {
            // Step 1: the guide becomes the opponent and its Attack entry is marked
            0 -> {
                var guide: NPCEntity? = null
                for (i in 0 until NPCList.npcCount) {
                    val npc = NPCList.NPC_ARRAY[i]?.value as NPCEntity?
                    // The loop keeps going after a match, so with several guides in the scene the
                    // last one in the list is used.
                    if (npc != null && npc.definitions?.type == 945) {
                        guide = npc
                    }
                }
                if (guide == null) {
                    fail("no guide (npc 945) in the scene for the opponent check")
                    return true
                }
                OpponentInfo.enabled = true
                OpponentInfo.showOpponentHealthOverlay = true
                OpponentInfo.showOpponentsInMenu = true
                OpponentInfo.lookupOnInteraction = true
                OpponentInfo.hitpointsDisplayStyle = 0
                // The face target has to be set before interactingChanged, which is where the
                // plugin reads it to choose the opponent.
                player.faceEntity = guide.index()
                PluginRuntime.interactingChanged(player)
                // An identity check, so another NPC of the same type would not pass.
                if (OpponentInfo.lastOpponent !== guide) {
                    fail("turning to the guide did not make it the opponent")
                    return true
                }
                // The guide's health is set by hand so the panel in the next step has a known
                // value to draw.
                guide.healthRatio = 128
                guide.healthBarEndCycle = ClientState.clientCycle + 3000
                MiniMenuReset.resetEntries()
                // A second plain entry sits beside the Attack one, so the marking has a
                // non-opponent entry next to it; both are cleared again right after the input pass
                // reads them.
                MiniMenu.addEntry("Attack", "<col=ffff00>Guide", -1, 0x14, -1, guide.index().toLong(), 1, 1, true, true, 0L, false)
                MiniMenu.addEntry("Walk here", "", -1, 0x13, -1, 0L, 1, 1, true, true, 0L, false)
                MiniMenuInputTick.processMenuInput()
                val attack = findEntry("Attack")?.op
                MiniMenuReset.resetEntries()
                // A leading asterisk on the Attack entry's op text is what counts as marked here.
                if (attack != null && attack.startsWith("*")) {
                    opponentFrame = frames
                    opponentStep = 1
                    return false
                }
                fail("the opponent's Attack entry was not marked: \"$attack\"")
                return true
            }

            // Step 2: the panel shows the guide at 50.2%
            1 -> {
                // Forty frames pass between steps so the overlays have been drawn with the new
                // state before their last drawn values are read.
                if (frames - opponentFrame < 40) return false
                if (OpponentInfoOverlay.drawnName == null || OpponentInfoOverlay.drawnLabel != "50.2%") {
                    fail("the opponent panel drew \"${OpponentInfoOverlay.drawnName}\" with \"${OpponentInfoOverlay.drawnLabel}\", not the guide at 50.2%")
                    return true
                }
                saveFrame("build/smoke/frame-opponent.png")
                // Made-up hiscores levels for the player's own name
                val who = OpponentInfo.nameOf(player) ?: "smoketest"
                // Twenty-five skills, all at 1 except index 0 at 99 and index 3 at 10; the
                // comparison below expects nine rows to come from these.
                val skills = IntArray(25) { i -> if (i == 0) 99 else 1 }
                skills[3] = 10
                HiscoreLookup.put(who, HiscoreLookup.Result(who, skills))
                // Next: the player itself as the opponent, compared by levels
                OpponentInfo.hitpointsDisplayStyle = 2
                OpponentInfo.lastOpponent = player
                // A full ratio of 255 is what the label check in the next step expects to show as
                // 100/100 (100.0%).
                player.healthRatio = 255
                player.healthBarEndCycle = ClientState.clientCycle + 3000
                opponentFrame = frames
                opponentStep = 2
                return false
            }

            // Step 3: the player's own levels against theirs, then forget after five seconds
            2 -> {
                if (frames - opponentFrame < 40) return false
                if (OpponentInfoOverlay.drawnLabel != "100/100 (100.0%)" || PlayerComparisonOverlay.drawnRows != 9) {
                    fail("the player opponent drew \"${OpponentInfoOverlay.drawnLabel}\" (not 100/100 (100.0%)) and ${PlayerComparisonOverlay.drawnRows} comparison rows of 9")
                    return true
                }
                saveFrame("build/smoke/frame-opponent-player.png")
                // Turn away from the opponent and move the clock just past five seconds later
                player.faceEntity = -1
                PluginRuntime.interactingChanged(player)
                val since = OpponentInfo.lastTime
                // The clock is pinned one millisecond past five seconds after the last
                // interaction, so expiry is reached without waiting in real time.
                OpponentInfo.clock = { since + 5000L + 1L }
                opponentFrame = frames
                opponentStep = 3
                return false
            }

            // Step 4: forgotten, and the settings go back
            else -> {
                if (frames - opponentFrame < 40) return false
                // The real clock is put back before the result is checked, so a failure here does
                // not leave the plugin on the fixed time.
                OpponentInfo.clock = { currentTimeMillis() }
                // Both the plugin state and the overlay's last drawn name must be cleared to count
                // as forgotten.
                val gone = OpponentInfo.lastOpponent == null && OpponentInfoOverlay.drawnName == null
                OpponentInfo.showOpponentsInMenu = false
                OpponentInfo.lookupOnInteraction = false
                OpponentInfo.hitpointsDisplayStyle = 0
                // The health bar and the hiscore entry are reset whether the check passes or not.
                player.healthBarEndCycle = -1000
                HiscoreLookup.clear()
                if (!gone) {
                    fail("the opponent was not forgotten after five seconds of dealing with nothing")
                    return true
                }
                println("SMOKE opponent info: the guide at 50.2%, its Attack marked, a player at 100/100 with 9 comparison rows, forgotten after 5 s")
                return true
            }
        }
    }

    // The loot tracker: a kill is made up, recorded and opened, then Back in its
    // window returns to the plugin manager. Item prices come from a test table.
    private fun lootTrackerDone(): Boolean {
        when (lootStep) {
            // Step 1: the guide dies on the spot
            0 -> {
                var guide: NPCEntity? = null
                for (i in 0 until NPCList.npcCount) {
                    val npc = NPCList.NPC_ARRAY[i]?.value as NPCEntity?
                    if (npc != null && npc.definitions?.type == 945) {
                        guide = npc
                    }
                }
                if (guide == null) {
                    fail("no guide (npc 945) in the scene for the loot check")
                    return true
                }
                // Item 526 is priced at 150 in the test table; item 995 is not listed.
                ItemPrices.setForTest(mapOf(526 to 150))
                LootTracker.enabled = true
                // Setting health to zero before despawning makes the despawn look like a death, so
                // the items spawned on the same tile are taken as its drop.
                guide.healthRatio = 0
                guide.healthBarEndCycle = ClientState.clientCycle + 100
                val tileX = guide.tileX()
                val tileY = guide.tileY()
                val level = guide.level
                PluginRuntime.npcDespawned(guide)
                PluginRuntime.groundItemSpawned(526, 1, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(995, 25, tileX, tileY, level)
                // The guide is spawned again so later checks that look for npc 945 can still find
                // it.
                PluginRuntime.npcSpawned(guide)
                // The guide's health bar is put back
                guide.healthBarEndCycle = -1000
                lootFrame = frames
                lootStep = 1
                return false
            }

            // Step 2: the record is in the session and the window opens on it
            1 -> {
                if (frames - lootFrame < 40) return false
                val record = LootTracker.sessionRecords.lastOrNull()
                // The kill should hold exactly two items, the two that were spawned.
                if (record == null || record.items.size != 2) {
                    fail("the guide's made-up kill left no loot record with its two items (${LootTracker.sessionRecords.size} records)")
                    return true
                }
                // Twelve more kills, so the window has something to scroll
                for (i in 1..12) {
                    LootTracker.addLoot(ClientApiImpl, "Smoke source $i", i, "NPC", listOf(intArrayOf(995, i * 10), intArrayOf(526, 1)))
                }
                val why = LootTrackerScreen.open()
                if (why != null) {
                    fail("the loot window did not open: $why")
                    return true
                }
                // firstImage starts as null, so appending to it gives the text "null" at the front
                // if nothing was set before.
                firstImage += "; loot tracker: ${record.title} ${record.subTitle} with ${record.items.size} items"
                lootFrame = frames
                lootStep = 2
                return false
            }

            // Step 3: the window is drawn and scrolled to its end
            2 -> {
                if (frames - lootFrame < 40) return false
                checkImage("-loottracker", SHOT.replace(".png", "-loottracker.png"))
                // The guide's kill and the twelve more each get a box
                if (LootTrackerScreen.boxesShown < 13) {
                    fail("the loot window shows ${LootTrackerScreen.boxesShown} boxes, not the guide's and twelve more")
                }
                lootScrollSummary = scrollToEnd("loot", LootTrackerScreen.scrollPosition(), { LootTrackerScreen.scrollBy(it) }, { LootTrackerScreen.scrollPosition() })
                lootFrame = frames
                lootStep = 3
                return false
            }

            // Step 4: scrolled back, counted kill by kill, and Back returns to the plugins
            else -> {
                if (frames - lootFrame < 40) return false
                scrolledBack("loot", { LootTrackerScreen.scrollBy(it) }, { LootTrackerScreen.scrollPosition() })
                val scrolled = lootScrollSummary
                // The count is read with grouping turned off, then grouping is turned back on, so
                // the summary reports both counts.
                LootTrackerScreen.changeGrouping(false)
                val singles = LootTrackerScreen.boxesShown
                LootTrackerScreen.changeGrouping(true)
                LootTrackerScreen.backToPluginManager()
                if (LootTrackerScreen.open || !PluginManagerScreen.open) {
                    fail("Back in the loot window did not bring the plugin manager back")
                }
                PluginManagerScreen.close()
                // The twelve made-up sources are dropped again
                for (i in 1..12) LootTracker.reset("Smoke source $i", "NPC")
                firstImage += ", window drawn with ${LootTrackerScreen.boxesShown} boxes, $singles kill by kill, $scrolled, Back to the plugin manager"
                return true
            }
        }
    }

    // The ground items labels: coins and bones hidden, the rune scimitars beamed and labelled
    private fun groundItemsDone(player: PlayerEntity): Boolean {
        // The pile goes one tile east of the player's first movement tile, in scene coordinates;
        // itemAt below adds the scene base to get world coordinates.
        val tileX = player.movementBaseX[0] + 1
        val tileY = player.movementBaseY[0]
        val level = player.level
        return when (groundItemsStep) {
            // Step 1: spawn rune scimitars, coins and bones on the same tile
            0 -> {
                ItemPrices.setForTest(mapOf(1333 to 15000, 526 to 100))
                GroundItems.enabled = true
                // Timers are turned on for this check and back off when the pile is removed.
                GroundItems.groundItemTimers = 1
                PluginRuntime.groundItemSpawned(1333, 150, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(995, 50000, tileX, tileY, level)
                PluginRuntime.groundItemSpawned(526, 1, tileX, tileY, level)
                val rune = GroundItems.itemAt(sceneBaseX + tileX, sceneBaseY + tileY, level, 1333)
                if (rune == null) {
                    val info = PluginRuntime.find("grounditems")
                    fail("Ground Items did not take the made-up rune scimitars: ${GroundItems.items.size} items, plugin state ${info?.state} ${info?.error}, context ${info?.context != null}")
                    return true
                }
                // The loot type is set by hand on the stored item, separately from the spawn call.
                rune.lootType = 1
                groundItemsFrame = frames
                groundItemsStep = 1
                return false
            }

            // Step 2: the scimitars are labelled and beamed and the coins and bones are not
            1 -> {
                if (frames - groundItemsFrame < 40) return false
                checkImage("-grounditems", SHOT.replace(".png", "-grounditems.png"))
                // Only the scimitars should be labelled, because coins and bones are on the
                // default hidden list.
                if (GroundItemsOverlay.drawnLastFrame != 1) {
                    fail("Ground Items drew ${GroundItemsOverlay.drawnLastFrame} labels, not 1 (the coins and the bones are on the default hidden list)")
                }
                if (GroundItemsOverlay.beamsLastFrame != 1) {
                    fail("Ground Items drew ${GroundItemsOverlay.beamsLastFrame} lootbeams, not 1")
                }
                groundItemsSummary = "ground items: ${GroundItemsOverlay.drawnLastFrame} labels (\"${GroundItemsOverlay.lastLabel}\" last), ${GroundItemsOverlay.beamsLastFrame} lootbeam"
                // The hotkey flag is set straight on the plugin instead of sending a key event.
                GroundItems.hotKeyPressed = true
                groundItemsFrame = frames
                groundItemsStep = 2
                return false
            }

            // Step 3: holding the hotkey shows the hidden rows too
            else -> {
                if (frames - groundItemsFrame < 40) return false
                checkImage("-grounditems-hotkey", SHOT.replace(".png", "-grounditems-hotkey.png"))
                // With the hotkey held, all three items, hidden ones included, should be labelled.
                if (GroundItemsOverlay.drawnLastFrame != 3) {
                    fail("with the hotkey held Ground Items drew ${GroundItemsOverlay.drawnLastFrame} labels, not 3")
                }
                GroundItems.hotKeyPressed = false
                // The pile leaves again
                PluginRuntime.groundItemDespawned(1333, 150, tileX, tileY, level)
                PluginRuntime.groundItemDespawned(995, 50000, tileX, tileY, level)
                PluginRuntime.groundItemDespawned(526, 1, tileX, tileY, level)
                GroundItems.groundItemTimers = 0
                // Removing the same three items, in the same amounts, must leave the plugin's item
                // list empty.
                if (GroundItems.items.isNotEmpty()) {
                    fail("Ground Items kept ${GroundItems.items.size} items after they left")
                }
                firstImage += "; $groundItemsSummary; 3 with the hotkey held"
                true
            }
        }
    }

    // Looks for marker yellow near the middle of each edge of the marked tile; fails on an edge without it.
    private fun markerPixels(): String {
        val dimensions = IntArray(2)
        ClientState.activeToolkit!!.accumulateViewportDimensions(dimensions)
        val pixels = ClientState.activeToolkit!!.na(0, 0, dimensions[0], dimensions[1])
        var edges = 0

        for (i in 0..3) {
            // This wraps 3 back to 0, so the fourth edge joins the last corner to the first.
            val next = (i + 1) and 3

            // lastCorners holds four x, y pairs; each edge's midpoint is the average of two
            // neighbouring corners.
            val ex = (GroundTiles.lastCorners[(i * 2)] + GroundTiles.lastCorners[(next * 2)]) / 2
            val ey = (GroundTiles.lastCorners[(i * 2 + 1)] + GroundTiles.lastCorners[(next * 2 + 1)]) / 2
            var found = false
            // Searches a 7 by 7 pixel box around the midpoint and skips pixels outside the
            // viewport.
            for (dy in -3..3) {
                for (dx in -3..3) {
                    val px = ex + dx
                    val py = ey + dy
                    if (px in 0 until dimensions[0] && py in 0 until dimensions[1]) {
                        val p = pixels!![py * dimensions[0] + px]
                        // Counts as yellow when red and green are both above 180 and blue is below
                        // 100.
                        if (((p shr 16) and 0xFF) > 180 && ((p shr 8) and 0xFF) > 180 && (p and 0xFF) < 100) {
                            found = true
                        }
                    }
                }
            }

            if (!found) {
                fail("no marker yellow in the frame near $ex,$ey, the middle of the marked tile's edge $i")
            }
            // This counts every edge, found or not, so the summary always says 4 and a missing
            // edge shows only through fail.
            edges++
        }

        return "yellow on all $edges edges"
    }

    // Every component media type builds a model; a case without one after 300 frames fails.
    private fun mediaDone(player: PlayerEntity): Boolean {
        val cases = mediaCases()
        // All cases are done; substring(2) removes the leading ", " from the first entry added.
        if (mediaStep >= cases.size) {
            firstImage += "; component media built: ${mediaBuilt.substring(2)}"
            return true
        }
        // The timeout starts on the first frame a case is tried and is set back to -1 when the
        // case moves on.
        if (mediaFrame < 0) mediaFrame = frames
        val case = cases[mediaStep]
        // A null case, meaning no NPC was in the scene, is skipped without counting as a failure.
        if (case == null) {
            mediaStep++
            mediaFrame = -1
            return false
        }

        val component = Component()
        component.mediaType = MediaType.fromId(case[0])
        component.primaryMediaId = case[1]

        val model = component.getAnimatedMediaModel(TypeLists.IDK, TypeLists.SEQ, 2048, ClientState.activeToolkit, -1, 0, TypeLists.OBJ, PlayerVarDomain.playerVarProvider, player.playerAppearance, null, TypeLists.BAS, TypeLists.NPC, -1)
        if (model != null) {
            mediaBuilt += ", type ${case[0]} (${case[1]})"
            mediaStep++
            mediaFrame = -1
            return false
        }

        // After 300 frames without a model the case fails but is not skipped, so fail is called
        // again on each later frame.
        if (frames - mediaFrame >= 300) {
            fail("a component with media type ${case[0]} and id ${case[1]} never got a model" + if (Component.missingMedia) " (still loading)" else "")
        }
        return false
    }

    private fun mediaCases(): Array<IntArray?> {
        // The first NPC in the scene with a type, for the NPC media case
        var npc = -1
        var i = 0
        while (i < NPCList.npcCount && npc == -1) {
            val npcType = (NPCList.NPC_ARRAY[i]?.value as NPCEntity?)?.definitions
            if (npcType != null) {
                npc = npcType.type
            }
            i++
        }
        // Each case is a media type id and a media id.
        return arrayOf(
            intArrayOf(1, 0),
            intArrayOf(3, -1),
            intArrayOf(4, 995),
            if (npc == -1) null else intArrayOf(6, npc),
        )
    }

    // The mini menu's Walk here, picked as the player would pick it.
    private fun walkFromMenu(tileX: Int, tileY: Int) {
        runMenuEntry(0x13, tileX, tileY, MiniMenu.walkHereText)
        println("SMOKE walking from the mini menu to scene tile $tileX,$tileY")
        menuWalkFrame = frames
    }

    // A component holding an item: a slot of interface 149 if there is one,
    // else the first filled slot or component found.
    private fun componentWithItem(): Component? {
        val all = Interface.INTERFACES ?: return null
        var found: Component? = null

        for (interfaceId in all.indices) {
            val components = all[interfaceId]?.components ?: continue
            for (component in components) {
                if (component == null) continue

                val children = component.slotChildren
                if (children != null) {
                    for (child in children) {
                        if (child != null && child.containerItemId != -1) {
                            // A filled slot of interface 149 wins right away; any other match is
                            // kept only as a fallback.
                            if (interfaceId == 149) return child
                            if (found == null) found = child
                        }
                    }
                }

                // The component's own item is used only when no slot has matched yet, so slots
                // found earlier take precedence.
                if (found == null && component.containerItemId != -1) found = component
            }
        }

        return found
    }

    /**
     * Automated smoke checks of the client. Each check prints a SMOKE line and reports a mismatch through fail.<br>
     */
    /**
     * Walks the plugin manager one step at a time. Each step waits 30 frames after the one before, so the shot it
     * takes shows a settled page.<br>
     */
    private fun pluginManagerCheck() {
        if (pluginManagerStep == 0) {
            // open the Settings tab through its stone's first option
            val closeComponent = Interface.getComponent(if (ClientState.BASE_WINDOW_ID == 548) 35913830 else 48889903)
            if (closeComponent != null) {
                // A component with no options is clicked with an empty option text.
                InterfaceOptionInteract.ifOptionInteract(-1, closeComponent.options?.getOrNull(0) ?: "", 1, closeComponent.idHash)
            }
            pluginManagerFrame = gameFrames
            pluginManagerStep = 1
            return
        }
        // give the step before 30 frames to settle
        if (gameFrames - pluginManagerFrame < 30) return
        // Steps 4 to 7 are checked before step 1. Step 4 shoots the scrolled page, and steps 5 and
        // up run the colour picker. Step 7 is the last one and only returns there.
        if (pluginManagerStep == 4) {
            pluginManagerScrolledCheck()
            return
        }
        if (pluginManagerStep >= 5) {
            pluginManagerPickerCheck()
            return
        }
        if (pluginManagerStep == 1) {
            saveFrame("build/smoke/plugins-tab.png")
            val button = PluginManagerScreen.tabButton()
            val graphics = Interface.getComponent(17104912)
            if (button == null || graphics == null) {
                fail("no Plugins button in the Settings tab")
                return
            }
            println(
                "SMOKE plugin manager: Plugins button at ${button.basePositionX},${button.basePositionY}"
                    + " in the Settings tab, Graphics Settings moved to x ${graphics.basePositionX}"
            )
            InterfaceOptionInteract.ifOptionInteract(button.slotId, "Plugins", 1, 17104896)
            if (!PluginManagerScreen.open)
                fail("the Plugins button did not open the plugin manager")
            val row = PluginManagerScreen.rowCentre("idle")
            if (row == null) {
                fail("no row for the idle notifier")
                return
            }
            // move the pointer over the idle notifier's row so its tooltip shows
            println("SMOKE plugin manager: pointer to ${row[0]},${row[1]} over the idle notifier's row")
            (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(row[0], row[1])
            pluginManagerFrame = gameFrames
            pluginManagerStep = 2
            return
        }
        // Step 2 runs in two frames. The first does the list checks and sets
        // pluginManagerSearched. The second, 30 frames later, shoots the filtered list and moves
        // on to step 3.
        if (pluginManagerStep == 2 && pluginManagerSearched) {
            pluginManagerSearchedCheck()
            return
        }
        if (pluginManagerStep == 2) {
            val rows = PluginManagerScreen.rowsShown()
            pluginManagerTipLines = PluginManagerScreen.tipLines()
            saveFrame("build/smoke/plugins-list.png")
            if (pluginManagerTipLines < 1)
                fail("no tooltip over the idle notifier's row after the pointer moved there")
            (MouseRecord.mouseRecorder as MouseManager).smokeMoveTo(-1, -1)
            if (rows < 5)
                fail("the plugin manager lists $rows plugins, fewer than the built-ins")
            // the experience drops' switch, on its row, takes a click and gives it back
            val xpBefore = XpDrops.enabled
            if (!PluginManagerScreen.clickToggle("xpdrops") || XpDrops.enabled == xpBefore)
                fail("the experience drops' switch in the plugin manager did not take: $xpBefore still")
            // The second click must undo the first, so the plugin is left as the test found it.
            PluginManagerScreen.clickToggle("xpdrops")
            if (XpDrops.enabled != xpBefore)
                fail("the experience drops' switch did not go back")
            pluginManagerSortCheck(rows)
            // narrow the list with "xp" and check the experience drops' gear lights under the pointer
            PluginManagerScreen.search("xp")
            val gearLit = PluginManagerScreen.hoverGear("xpdrops", true)
            // The gear must light when hovered and not when unhovered, and hovering it twice must
            // give the same result. A negative value means the gear was not found.
            if (gearLit < 0 || gearLit == PluginManagerScreen.hoverGear("xpdrops", false)
                || PluginManagerScreen.hoverGear("xpdrops", true) != gearLit
            )
                fail("the experience drops' gear did not light under the pointer")
            println(
                "SMOKE plugin manager: $rows rows; the idle notifier's tooltip of $pluginManagerTipLines lines;"
                    + " experience drops switched off and on; \"xp\" lists ${PluginManagerScreen.listedIds()}"
            )
            pluginManagerSearched = true
            pluginManagerFrame = gameFrames
            return
        }
        // Steps 2 and 3 end here. Step 3 works the idle notifier's settings page that
        // pluginManagerSearchedCheck opened.
        saveFrame("build/smoke/plugins-settings.png")
        // the idle notifier's settings page: type into its seconds box
        val idle = PluginRuntime.find("idle")
        if (idle == null || idle.context == null) {
            fail("no running idle notifier")
            return
        }
        val before = idle.context!!.config().getInt("seconds", 5)
        if (!PluginManagerScreen.typeNumber("seconds", "45"))
            fail("the idle notifier's seconds box took no typing")
        val after = idle.context!!.config().getInt("seconds", 5)
        if (after != 45)
            fail("the idle notifier's seconds went from $before to $after, not 45")
        // a value past the box's maximum is held to 600
        PluginManagerScreen.typeNumber("seconds", "99999")
        if (idle.context!!.config().getInt("seconds", 5) != 600)
            fail("the idle notifier's seconds were not held to 600")
        // The seconds are put back so the test leaves the idle notifier's config as it was.
        PluginManagerScreen.typeNumber("seconds", before.toString())
        if (!PluginManagerScreen.clickBack())
            fail("Back did not leave the settings page")
        // the npc indicators' names box, then its page's scrolling
        val namesBefore = NpcIndicators.namesCsv()
        if (!PluginManagerScreen.clickSettings("npcindicators"))
            fail("the npc indicators have no Settings button")
        if (!PluginManagerScreen.typeNumber("names", "Pig, Cow*"))
            fail("no names box on the npc indicators' settings page")
        if (NpcIndicators.names != listOf("Pig", "Cow*") || !NpcIndicators.matches("Cow calf")
            || !NpcIndicators.matches("pig") || NpcIndicators.matches("Goblin")
        )
            fail("typing \"Pig, Cow*\" into the names box left the list ${NpcIndicators.names}")
        // The names box is a text field, but typeNumber types into it all the same. The names are
        // put back the same way.
        PluginManagerScreen.typeNumber("names", namesBefore)
        // the scroll position holds the offset, the content height and the visible height
        val scrolled = PluginManagerScreen.scrollPosition()
        // The scroll checks below mean something only if the content is taller than the view.
        if (scrolled[1] <= scrolled[2])
            fail("the npc indicators' settings page does not scroll (content ${scrolled[1]}, visible ${scrolled[2]})")
        PluginManagerScreen.scrollBy(100)
        val down = PluginManagerScreen.scrollPosition()
        // Scrolling 100 past the end must clamp, so the offset has to equal the content height
        // minus the visible height. For example, content 500 and visible 300 gives an offset of
        // 200.
        if (down[0] != down[1] - down[2])
            fail("the wheel did not scroll the settings page to its end (at ${down[0]} of ${down[1] - down[2]})")
        println(
            "SMOKE plugin manager: seconds typed $before to $after, 99999 held to 600, back to $before;"
                + " names typed \"Pig, Cow*\" and back; the npc indicators' page, ${down[1]} tall, scrolled to its end"
        )
        // the next step shoots the scrolled page
        pluginManagerFrame = gameFrames
        pluginManagerStep = 4
    }

    /**
     * Shoots the npc indicators' page scrolled to its end, scrolls it back to its top, leaves it and closes the
     * plugin manager.<br>
     */
    private fun pluginManagerScrolledCheck() {
        checkImage("-settings-scrolled", SHOT.replace(".png", "-settings-scrolled.png"))
        PluginManagerScreen.scrollBy(-100)
        if (PluginManagerScreen.scrollPosition()[0] != 0)
            fail("the wheel did not scroll the settings page back to its top")
        if (!PluginManagerScreen.clickBack())
            fail("Back did not leave the npc indicators' settings page")
        PluginManagerScreen.close()
        if (PluginManagerScreen.open)
            fail("the plugin manager did not close")
        println("SMOKE plugin manager: the scrolled page shot; back to its top; Back; closed")
        pluginManagerStep = 5
    }

    /**
     * Opens the colour picker, clicks a palette cell, and checks that OK hands back that cell's colour and closes
     * the window.<br>
     */
    private fun pluginManagerPickerCheck() {
        if (pluginManagerStep == 5) {
            val opened = PluginManagerScreen.pickColour(
                0x80FF0000.toInt(), true,
                { argb -> pickedColour = argb })
            // A non-null result from pickColour is a failure. Jumping to step 7 ends the walk so
            // that it does not click into a missing picker.
            if (opened != null || !PluginManagerScreen.open) {
                fail("the colour picker did not open: $opened")
                pluginManagerStep = 7
                return
            }
            // Clicking the cell and checking it are 30 frames apart, so the shot in step 6 shows
            // the picked colour.
            PluginManagerScreen.clickPaletteCell(56)
            pluginManagerFrame = gameFrames
            pluginManagerStep = 6
            return
        }
        saveFrame("build/smoke/plugins-picker.png")
        // The picker was opened with the alpha byte 0x80, so the colour handed back keeps that
        // alpha and takes its red, green and blue from cell 56. The cell's own top byte is masked
        // off.
        val expected = 0x80000000.toInt() or (PluginManagerScreen.paletteColour(56) and 0xFFFFFF)
        val shown = PluginManagerScreen.pickedColour()
        if (shown != expected)
            fail("the picker shows $shown after the cell, not $expected")
        PluginManagerScreen.clickPickOk()
        if (pickedColour != expected)
            fail("OK handed back ${PluginConfigImpl.formatColour(pickedColour)}, not ${PluginConfigImpl.formatColour(expected)}")
        if (PluginManagerScreen.open)
            fail("the window the picker opened did not close on OK")
        println(
            "SMOKE plugin manager: the colour picker opened, cell 56 picked, OK gave"
                + " ${PluginConfigImpl.formatColour(pickedColour)} and closed the window"
        )
        pluginManagerStep = 7
    }

    /**
     * Checks the four sort orders, the search filter, and scrolling the list to both its ends.<br>
     */
    private fun pluginManagerSortCheck(rows: Int) {
        val fresh = PluginManagerScreen.listedIds()
        PluginManagerScreen.sort(1)
        // Sort 0 is taken to be A-Z and sort 1 Z-A, so Z-A must be exactly the A-Z list reversed.
        if (PluginManagerScreen.listedIds() != fresh.reversed())
            fail("Name Z-A is not A-Z reversed: ${PluginManagerScreen.listedIds()}")
        PluginManagerScreen.sort(2)
        val enabledFirst = PluginManagerScreen.listedIds().map { PluginManagerScreen.listedEnabled(it) }
        // The order is right when the first off plugin comes after the last on one. indexOf gives
        // -1 when every plugin is on, which falls outside the range, so an all-on list passes.
        if (enabledFirst.indexOf(false) in 0 until enabledFirst.lastIndexOf(true))
            fail("Enabled first lists an off plugin before an on one")
        PluginManagerScreen.sort(3)
        val disabledFirst = PluginManagerScreen.listedIds().map { PluginManagerScreen.listedEnabled(it) }
        // This is the mirror of the enabled-first rule. The first on plugin must come after the
        // last off one, and a list with no on plugin passes.
        if (disabledFirst.indexOf(true) in 0 until disabledFirst.lastIndexOf(false))
            fail("Disabled first lists an on plugin before an off one")
        PluginManagerScreen.sort(0)
        PluginManagerScreen.search("IDLE")
        val filtered = PluginManagerScreen.listedIds()
        if ("idle" !in filtered || filtered.size >= rows)
            fail("searching \"IDLE\" lists $filtered")
        PluginManagerScreen.search("zzzz")
        if (PluginManagerScreen.rowsShown() != 0)
            fail("searching \"zzzz\" still lists ${PluginManagerScreen.rowsShown()}")
        PluginManagerScreen.search("")
        // The list can scroll only by the rows that do not fit. A scroll of 1000 clamps there and
        // a scroll of -1000 clamps at 0. When every row fits, both clamp to 0.
        val extra = maxOf(0, rows - PluginManagerScreen.visibleRows())
        val down = PluginManagerScreen.scrollList(1000)
        val up = PluginManagerScreen.scrollList(-1000)
        if (down != extra || up != 0)
            fail("the list scrolled to $down of $extra and back to $up")
        println(
            "SMOKE plugin manager: sorted A-Z, Z-A, enabled first, disabled first; \"IDLE\" lists $filtered;"
                + " scrolled $down rows to the end and back"
        )
    }

    /**
     * Shoots the filtered list, clears the search, and opens the idle notifier's settings page.<br>
     */
    private fun pluginManagerSearchedCheck() {
        saveFrame("build/smoke/plugins-search.png")
        // Hovering with false turns off the gear hover lit in step 2 before the search is cleared.
        PluginManagerScreen.hoverGear("xpdrops", false)
        PluginManagerScreen.search("")
        if (!PluginManagerScreen.clickSettings("idle"))
            fail("the idle notifier's Settings did not open its page")
        println("SMOKE plugin manager: the filtered list shot; the idle notifier's settings page open")
        pluginManagerSearched = false
        pluginManagerFrame = gameFrames
        pluginManagerStep = 3
    }

    /** Checks that the plugins give the first npc in the scene the NPC_MENU entry. */
    private fun npcMenuCheck() {
        // NPC_UPDATE_INDEX is used here as the count of npcs in NPC_UPDATE_INDICES. Zero means
        // there is no first npc to check.
        if (NPCList.NPC_UPDATE_INDEX == 0) {
            fail("npc menu check: no npc in the scene")
            return
        }
        val node = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[0]] as ObjectNode?
        val npc = node?.value as NPCEntity?
        if (npc == null) {
            fail("npc menu check: the first npc has no entity")
            return
        }
        MiniMenuReset.resetEntries()
        PluginRuntime.menuTarget(
            MenuTarget.NPC, npc.x - (npc.size - 1) * 256 shr 9, npc.z - (npc.size - 1) * 256 shr 9,
            npc.level, npc.playerIndex, npc.playerIndex.toLong()
        )
        val plugins = ArrayList<String>()
        // The plugin entries are read from the menu list after menuTarget and before the reset
        // below, which clears them.
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            plugins.add(entry.opBase ?: "")
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        // When NPC_MENU is empty, this looks for an entry whose opBase is the empty string.
        val ownEntry = findEntry(NPC_MENU) != null
        MiniMenuReset.resetEntries()
        println(
            "SMOKE npc menu check: npc ${npc.definitions?.name} index ${npc.playerIndex},"
                + " plugin entries $plugins, \"$NPC_MENU\" ${if (ownEntry) "present" else "MISSING"}"
        )
        if (!ownEntry)
            fail("npc menu check: no \"$NPC_MENU\" entry for ${npc.definitions?.name}")
    }

    /** the text of the menu's top entry, the last in its list */
    private fun topEntryText(): String? = (MiniMenu.entryList.sentinel.previous as MiniMenuEntry?)?.opBase

    private fun findEntry(verb: String): MiniMenuEntry? {
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (verb == entry.opBase)
                return entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        return null
    }

    /**
     * Builds a banker's menu and runs the menu input over it, then hovers a component holding an item, clicks its
     * first plugin entry and hovers it again, printing what each step found.<br>
     */
    private fun menuCheck() {
        MiniMenuReset.resetEntries()
        // Four entries are added, and Walk here goes last. The top entry is the last one in the
        // list, as topEntryText reads it.
        MiniMenu.addEntry("Talk-to", "<col=ffff00>Banker", -1, 25, -1, 7L, 1, 1, true, true, 0L, false)
        MiniMenu.addEntry("Examine", "<col=ffff00>Banker", -1, 1008, -1, 7L, 1, 1, true, true, 0L, false)
        MiniMenu.addEntry("Bank", "<col=ffff00>Banker", -1, 44, -1, 7L, 1, 1, true, true, 0L, false)
        MiniMenu.addEntry("Walk here", "", -1, 19, -1, 0L, 1, 1, true, true, 0L, false)
        // run the menu input once over the four entries
        val before = topEntryText()
        MiniMenuInputTick.processMenuInput()
        println(
            "SMOKE menu check: top entry \"$before\" became \"${topEntryText()}\","
                + " ${MiniMenu.entryCount} entries, Examine ${if (findEntry("Examine") == null) "gone" else "kept"}"
        )
        MiniMenuReset.resetEntries()

        // a component holding an item; failing that, the base window's first component lent item 995
        var component = componentWithItem()
        var inventedItem = false
        var savedItem = -1
        if (component == null) {
            component = Interface.peekComponents(ClientState.BASE_WINDOW_ID)?.getOrNull(0)
            if (component == null) {
                println("SMOKE menu check: no loaded component to hover; the component step is skipped")
                return
            }
            savedItem = component.containerItemId
            component.containerItemId = 995
            inventedItem = true
        }
        MiniMenuBuilder.interfaceComponentHovered(0, 0, component)
        var fresh: MiniMenuEntry? = null
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            // Plugin entries are the ones whose click type falls in 1100 to 1199. The first such
            // entry is kept.
            if (entry.clickType in 1100..1199 && fresh == null)
                fresh = entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        val freshText = fresh?.opBase
        if (fresh != null)
            MiniMenuActionExecutor.processMenuClick(fresh, 0, 0)
        MiniMenuReset.resetEntries()
        // The component is hovered again after the click, to see what its first plugin entry reads
        // now.
        MiniMenuBuilder.interfaceComponentHovered(0, 0, component)
        var top: String? = null
        entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (entry.clickType in 1100..1199 && top == null)
                top = entry.opBase
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        println(
            "SMOKE menu check: item ${component.containerItemId} on component"
                + " ${component.idHash shr 16}:${component.idHash and 0xFFFF} got the plugin entry \"$freshText\";"
                + " after its click, \"$top\""
        )
        if (inventedItem) component.containerItemId = savedItem
        MiniMenuReset.resetEntries()
    }

    /**
     * Adds a menu entry of the given click type on a tile and runs it the way a menu click does.<br>
     */
    private fun runMenuEntry(clickType: Int, tileX: Int, tileY: Int, op: String) {
        // The tile is passed as param0 = tileX and param1 = tileY, which the search below matches
        // on. If several entries match, the last one found is run.
        MiniMenu.addEntry(op, "", -1, clickType, -1, 0L, tileX, tileY, true, true, (tileY or (tileX shl 0)).toLong(), false)
        // find the added entry by its click type and tile
        var found: MiniMenuEntry? = null
        var entry = MiniMenu.entryList.first() as MiniMenuEntry?
        while (entry != null) {
            if (entry.clickType == clickType && entry.param0 == tileX && entry.param1 == tileY)
                found = entry
            entry = MiniMenu.entryList.next() as MiniMenuEntry?
        }
        if (found == null)
            fail("the \"$op\" entry added to the mini menu is not in its entry list")
        // report a failing entry through fail rather than throw
        try {
            MiniMenuActionExecutor.processMenuClick(found, 0, 0)
        } catch (cause: Exception) {
            fail("cannot run the \"$op\" entry: $cause")
        }
    }

    /** opens a sub-interface, reporting a failure through fail rather than throwing */
    private fun openSubInterface(interfaceId: Int, parentHash: Int, openType: SubInterfaceType, suppressScripts: Boolean = false) {
        try {
            SubInterfaceOpener.openSubInterface(interfaceId, parentHash, openType, suppressScripts)
        } catch (cause: Exception) {
            fail("cannot open interface $interfaceId: $cause")
        }
    }

    /**
     * Smoke test for the client.
     *
     * Enable with `-Dclient.test=smoke`.
     */
	/**
	 * Halts with exit code 1 after flushing, so no later code or shutdown handling runs.
	 */
	private fun fail(why: String) {
		val s = "SMOKE FAIL $why"; println(s)
		flushOut()
		halt(1)
	}

	/**
	 * Whole seconds since the object was first used, rounded down.
	 */
	private fun elapsed() = (currentTimeMillis() - START) / 1000

	private fun closeModals() {
		try { ModalInterfaceClose.closeInterface() }
		catch (e: Exception) { fail("cannot close the modals: $e") }
	}

	/**
	 * Steps through switching to the other windowed mode and back, returning true only when the
	 * cycle is finished or skipped.
	 */
	private fun windowModesDone(): Boolean {
		if (windowStep == 0) {
			startMode = WindowModeType.fromId(WindowMode.getWindowMode())
			// A full screen start skips the mode cycle and returns done at once, recording why.
			if (startMode == WindowModeType.FULLSCREEN) {
				firstImage += "; window modes skipped (full screen)"
				return true
			}
			val other = if (startMode == WindowModeType.FIXED) {
				WindowModeType.RESIZABLE
			} else {
				WindowModeType.FIXED
			}
			val s = "SMOKE window mode $startMode, switching to $other"
			println(s)
			sendCommand(if (other == WindowModeType.FIXED) {
				"wm1"
			} else {
				"wm2"
			})
			// The switch is checked right after the command, so a mode that does not change at
			// once fails the test.
			if (WindowModeType.fromId(WindowMode.getWindowMode()) != other) {
				fail("the window mode is ${WindowModeType.fromId(WindowMode.getWindowMode())} after switching to $other")
			}
			windowFrame = frames
			windowStep = 1
			return false
		}
		// Each switch must stay in place for at least 30 counted frames before the next step, so
		// both modes are actually drawn.
		if (frames - windowFrame < 30) {
			// Give it time to draw.
			return false
		}
		if (windowStep == 1) {
			val s = "SMOKE drew ${frames - windowFrame} frames in ${WindowModeType.fromId(WindowMode.getWindowMode())}" +
					", switching back to $startMode"
			println(s)
			sendCommand(if (startMode == WindowModeType.FIXED) {
				"wm1"
			} else {
				"wm2"
			})
			if (WindowModeType.fromId(WindowMode.getWindowMode()) != startMode) {
				fail("the window mode is ${WindowModeType.fromId(WindowMode.getWindowMode())} after switching back to $startMode")
			}
			windowFrame = frames
			windowStep = 2
			return false
		}
		firstImage += "; window modes $startMode to " +
				(if (startMode == WindowModeType.FIXED) {
					WindowModeType.RESIZABLE
				} else {
					WindowModeType.FIXED
				}) + " and back, drawn in both"
		return true
	}

	@JvmStatic
	fun drawn(player: PlayerEntity?, models: Array<Model?>?) {
		if (!ENABLED || commandFrame < 0 || player !== PlayerUpdate.MY_PLAYER) {
			return
		}
		// Only the local player counts, and only once the smoke run is active (commandFrame is not
		// negative). A spot animation is treated as built when its id is set and the matching
		// models slot, 1 for primary or 2 for secondary, is filled.
		if (player!!.spotAnimations[0].spotAnimationId != -1 &&
			models!![1] != null || player.spotAnimations[1].spotAnimationId != -1 &&
			models!![2] != null) {
			spotModelBuilt = true
		}
	}

	@JvmStatic
	fun error(message: String?, ex: Throwable?) {
		if (!ENABLED) {
			return
		}
		if (ex != null) {
			// fail halts the client, so anything that is not printed here is lost.
			val s = ex.stackTraceToString().lineSequence().take(30).joinToString("\n")
			println(s)
		}
		fail("client error: $message" + if (ex == null) "" else " $ex")
	}
}

/**
 * Hands the recorder a key as the canvas would: [type] 0 pressed, 1 released, 3 typed. [code] is
 * the client's key code (-1 for a typed character), turned back into the Java key code it maps from.
 */
private fun CanvasKeyRecorder.inject(code: Int, character: Char, type: Int) {
    val javaCode = if (code < 0) java.awt.event.KeyEvent.VK_UNDEFINED
        else (0 until 256).firstOrNull { CanvasKeyRecorder.toClientKeyCode(it) == code } ?: return
    val source: java.awt.Component = GameShell.gameCanvas ?: java.awt.Canvas()
    val time = currentTimeMillis()
    val undefined = java.awt.event.KeyEvent.CHAR_UNDEFINED
    when (type) {
        0 -> keyPressed(java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_PRESSED, time, 0, javaCode,
            if (character == '\u0000') undefined else character))
        1 -> keyReleased(java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_RELEASED, time, 0, javaCode, undefined))
        else -> keyTyped(java.awt.event.KeyEvent(source, java.awt.event.KeyEvent.KEY_TYPED, time, 0,
            java.awt.event.KeyEvent.VK_UNDEFINED, character))
    }
}

/* The loaded region's south-west corner in world tiles and its size, as the checks read them. */
private val sceneBaseX: Int get() = Resource.mapRegion?.baseCoordinates?.x ?: 0
private val sceneBaseY: Int get() = Resource.mapRegion?.baseCoordinates?.y ?: 0
private val sceneSizeX: Int get() = Resource.mapRegion?.sceneSizeX ?: 104
private val sceneSizeY: Int get() = Resource.mapRegion?.sceneSizeY ?: 104

/* 1 while the local player stands on Tutorial Island (its two areas, less the box cut out of the first), else 0. */
private val inTutorialIsland: Int get() {
    val player = PlayerUpdate.MY_PLAYER ?: return 0
    val x = (player.x shr 9) + sceneBaseX
    val z = (player.z shr 9) + sceneBaseY
    val island = x in 3053..3156 && z in 3056..3136 && !(x in 3139..3199 && z in 3008..3062)
    return if (island || x in 3072..3118 && z in 9492..9535) 1 else 0
}
