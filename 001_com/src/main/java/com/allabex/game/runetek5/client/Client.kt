package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.LobbyManager
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.lru.LRUCache
import com.allabex.game.runetek5.client.cycle.AbstractCycleManager
import com.allabex.game.runetek5.camera.Shake
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.config.paramtype.SkillUpdateCycle
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.client.login.LoginStateUpdate
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.entity.pathingentity.EntityOverhead
import com.allabex.game.runetek5.scene.tile.TileMessage
import com.allabex.game.runetek5.entity.ComparableInteractiveEntity
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.font.BasicFontProvider
import com.allabex.game.runetek5.graphics.font.FontProvider
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.interaction.chat.clanchat.settings.ClanSettings
import com.allabex.game.runetek5.js5.request.RequestManager
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.PingRequester
import com.allabex.game.runetek5.network.packet.GrandExchangeSlot
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import unnamed.ClientLogout
import unnamed.ToolkitSwitch
import java.awt.Color
import java.net.Socket
import java.util.Random
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The game client: the [GameShell] that runs the main loop, and (in its companion) the client's
 * shared state that the rest of the game reads and writes as `Client.x`. State that has an owner
 * elsewhere in the tree is reached through that owner, so each value stands once.
 */
open class Client : GameShell() {

    /** True once the belrebex native library has been started for this client. */
    @JvmField
    var belrebexLoaded: Boolean = false

    /** Extra text put in front of a loading screen error report. */
    @JvmField
    var debugString: String = ""

    /** Starts the belrebex native timing library; the cycle manager then uses its clock. */
    fun startBelrebex() {
        // Any Throwable, such as an UnsatisfiedLinkError, counts as not loaded. The counter init
        // runs only when the toolkit reports the library as loaded.
        belrebexLoaded = try {
            com.allabex.game.runetek5.toolkit.AbstractToolkit.isBelrebexLoaded() && belrebex.nanotime.QueryPerformanceCounter.init()
        } catch (t: Throwable) {
            false
        }
        // The cycle manager is made after the flag is settled, whether loading worked or not.
        GameShell.cycleManager = AbstractCycleManager.create()
    }

    /** Loads the pridalix native library; returns whether it could be loaded. */
    fun loadPridalix(): Boolean {
        return try {
            // The catch takes Throwable because a missing library raises an Error, which catching
            // Exception would miss.
            System.loadLibrary("pridalix")
            true
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * Whether [directory] can hold the cache: it exists as a folder (or can be made) and files
     * can be written in it.
     */
    fun validateCacheDirectory(directory: java.io.File): Boolean {
        // A path that exists as a file passes this check and is turned down at the isDirectory
        // check below.
        if (!directory.exists() && !directory.mkdirs()) {
            return false
        }
        if (!directory.isDirectory) {
            return false
        }
        // An existing file of this name is overwritten by the probe.
        val probe = java.io.File(directory, "cache_test.tmp")
        return try {
            // Only the write decides the result. The delete's return value is not checked.
            probe.writeBytes(ByteArray(1))
            probe.delete()
            true
        } catch (ex: java.io.IOException) {
            false
        }
    }

    /**
     * The GameShell hooks all hand over to ClientMain. This class keeps no loop state of its own.
     */
    override fun mainInit() {
        ClientMain.init(this)
    }

    override fun mainLoop() {
        ClientMain.logicPulse()
    }

    override fun mainRedraw() {
        ClientMain.redraw()
    }

    override fun mainQuit() {
        ClientMain.quit()
    }

    companion object {
        // ---- the loop and the connection ------------------------------------------------------

        /** The client cycle (one per logic pulse); it is [ClientState.clientCycle]. */
        @JvmStatic
        var cycles: Int
            get() = ClientState.clientCycle
            set(value) {
                ClientState.clientCycle = value
            }

        /** The server tick; it is [ClientState.serverTick]. */
        @JvmStatic
        var serverTick: Int
            get() = ClientState.serverTick
            set(value) {
                ClientState.serverTick = value
            }

        @JvmStatic
        var animatingStep: Int
            get() = ClientState.animatingStep
            set(value) {
                ClientState.animatingStep = value
            }

        /** Logic pulses run since startup; it counts with the client cycle. */
        @JvmStatic
        val logicPulses: Int
            get() = ClientState.clientCycle

        /** The root interface; it is [ClientState.BASE_WINDOW_ID]. */
        @JvmStatic
        var BASE_WINDOW_ID: Int
            get() = ClientState.BASE_WINDOW_ID
            set(value) {
                ClientState.BASE_WINDOW_ID = value
            }

        /**
         * This is read only through the gameState getter. It starts as LOADING so the getter has a
         * fallback before any state is set.
         */
        private var storedGameState: GameState = GameState.LOADING

        /**
         * The game state. It follows the main logic step: while the step is not the one the stored
         * state stands for, the state that stands for the step is read; for a step that no state
         * stands for, the stored state if it stands for no step (a stored state that stands for a
         * step ended with it, e.g. the lobby's world login once the world's map builds), else LOADING.
         */
        @JvmStatic
        @set:JvmName("storeGameState")
        var gameState: GameState
            get() {
                val stored = storedGameState
                val step = ClientState.mainLogicStep
                // The step is compared by identity. When two states share a step, the one that was
                // set is the one kept.
                if (stored.mainLogicStep === step) {
                    return stored
                }
                // If no state stands for the step, a stored state that has a step of its own is no
                // longer current, and LOADING is given instead.
                return GameState.forStep(step) ?: stored.takeIf { it.mainLogicStep == null } ?: GameState.LOADING
            }
            set(value) {
                // Storing does not move the main logic step; setGameState does that. The setter is
                // named storeGameState on the JVM because it would otherwise clash with
                // setGameState(GameState) below.
                storedGameState = value
            }

        /**
         * Moves the client into [state]; the main logic step follows it where one matches. A state
         * that needs another file server first is parked by [CacheSwitch] until the switch is done.
         */
        @JvmStatic
        fun setGameState(state: GameState) {
            // A parked state changes neither the stored state nor the step.
            if (CacheSwitch.intercept(state)) {
                return
            }
            // The state is stored before stateChanged and the step change run, so both already
            // read the new state.
            gameState = state
            CacheSwitch.stateChanged(state)
            val step = state.mainLogicStep
            // A state with no step leaves the step as it is. A step that is already current is not
            // set again.
            if (step != null && step !== ClientState.mainLogicStep) {
                unnamed.MainLogicStepTransition.setMainLogicStep(step)
            }
        }

        /** The world the client was started for. */
        @JvmField var worldId: Int = 1
        @JvmField var CURRENT_GAME: Game? = Game.RUNESCAPE
        @JvmField var CURRENT_LANGUAGE: Language? = Language.ENGLISH
        @JvmField var AFFILIATE: Int = 0
        @JvmField var affiliateP: String? = null
        @JvmField var COUNTRY: Int = 0
        @JvmField var IS_MEMBER: Boolean = false
        @JvmField var memberWorld: Boolean = false
        @JvmField var isApplet: Boolean = false
        @JvmField var useBrowserAppletMode: Boolean = false
        @JvmField var billingFlag: Boolean = false
        @JvmField var playingAltGame: Boolean = false
        @JvmField var hasJustCreatedAccount: Boolean = false
        /** The page's tokens for the account creation request; none outside a web page. */
        @JvmField var loginToken: String? = ""
        @JvmField var js5AuthToken: String? = ""
        @JvmField var supplementaryLoginData: String? = null
        @JvmField var loginScreenImageResourceNames: String? = null

        @JvmStatic
        val machineUid: Long
            get() = GameShell.machineUid

        @JvmStatic
        val lobbyMembershipStatus: Int
            get() = LobbyManager.lobbyMembershipStatus

        @JvmField var requestManager: RequestManager? = null
        @JvmField var PING_REQUESTER: PingRequester? = null
        @JvmField var clientSocket: Socket? = null
        @JvmField var js5ConnectTime: Long = 0L
        @JvmField var failedRequests: Int = 0
        @JvmField var pulsesBeforeJs5Reconnect: Int = 0
        @JvmField var exitTime: Long = 0L
        @JvmField var updateStage: Int = 0
        @JvmField var REBOOT_TIMER: Int = 0

        /** The connection to the lobby server. */
        @JvmField val LOBBY_CONNECTION_CONTEXT: BufferedConnectionContext = BufferedConnectionContext()

        /** The connection to the game server. */
        @JvmField val GAME_CONNECTION_CONTEXT: BufferedConnectionContext = BufferedConnectionContext()

        /** Both connections, lobby first. */
        @JvmField val connectionContexts: Array<BufferedConnectionContext> = arrayOf(LOBBY_CONNECTION_CONTEXT, GAME_CONNECTION_CONTEXT)

        /** The connection packets go out on now: the lobby's while in the lobby, else the game's. */
        @JvmStatic
        @get:JvmName("connectionContextValue")
        val connectionContext: BufferedConnectionContext?
            get() = getConnectionContext()

        /**
         * The choice follows the current gameState, so a state change also moves packets to the
         * other connection.
         */
        @JvmStatic
        fun getConnectionContext(): BufferedConnectionContext =
            if (GameState.inLobby(gameState)) LOBBY_CONNECTION_CONTEXT else GAME_CONNECTION_CONTEXT

        /** Logs out to the login screen, or to the lobby when [toLobby]. */
        @JvmStatic
        fun logout(toLobby: Boolean) {
            ClientLogout.logout(toLobby)
        }

        // ---- start-up and the toolkit ---------------------------------------------------------

        @JvmField var isForcedSafemode: Boolean = false
        @JvmField var safemodeForcedDuringStartup: Boolean = false
        @JvmField var pridalixLoaded: Boolean = false
        @JvmField var typelistCycleUpdate: Boolean = false
        @JvmField var preferencesSavedOnServer: Boolean = false
        @JvmField var needsResize: Boolean = false
        /** A persistent varc changed since the varcs were last saved. */
        @JvmField var clientIsActive: Boolean = false

        @JvmField var ENTITY_DEFAULTS: EntityDefaults? = null
        @JvmField val FONT_PROVIDER: FontProvider = BasicFontProvider()

        /** Switches to toolkit [toolkit] and reloads what depends on it. */
        @JvmStatic
        fun loadAssets(toolkit: Int, forced: Boolean) {
            // ToolkitSwitch takes forced before toolkit.
            ToolkitSwitch.loadAssets(forced, toolkit)
        }

        /** The same, showing [message] in the message box while it works. */
        @JvmStatic
        fun loadAssets(toolkit: Int, message: String?, forced: Boolean) {
            // ToolkitRebuild takes the message, then forced, then toolkit.
            unnamed.ToolkitRebuild.loadAssets(message, forced, toolkit)
        }

        /**
         * Loads the running toolkit's assets again, from the cache now in use (a cache switch's
         * PREPARE_TOOLKIT), and what the start rebuilds on it: the fonts, sprites and chat icons.
         */
        @JvmStatic
        fun reloadToolkitAssets() {
            // The preferences and their active toolkit must be loaded, or the !! throws. The
            // assets load first because the media is built on the toolkit.
            loadAssets(PreferenceManager.preferences!!.activeToolkit!!.value, false)
            ClientStartup.loadToolkitMedia()
        }

        /** Forgets the cached sprites and models of the toolkit, so they are made again. */
        @JvmStatic
        fun resetGraphicsState(keepToolkit: Boolean) {
            OVERHEAD_SPRITES.reset()
            DUMMY.reset()
            Component.resetCaches()
            ComponentMinimap.resetMinimap()
            // The draw cache is kept when the toolkit itself stays.
            if (!keepToolkit) {
                GameShell.resetDrawCache()
            }
        }

        @JvmStatic
        fun buildCanvasComponents() {
            unnamed.CanvasInputReattach.buildCanvasComponents()
        }

        /**
         * Both caches hold 64 entries and are emptied by resetGraphicsState.
         */
        @JvmField val OVERHEAD_SPRITES: LRUCache = LRUCache(64)
        @JvmField val DUMMY: LRUCache = LRUCache(64)
        @JvmStatic var recolorPalette: ShortArray?
            get() = TypeLists.recolorPalette
            set(value) {
                TypeLists.recolorPalette = value
            }

        // ---- the view and the camera ----------------------------------------------------------

        @JvmField var GAME_WIDTH: Int = 765
        @JvmField var GAME_HEIGHT: Int = 503

        @JvmStatic
        var gameAreaWidth: Int
            get() = Camera.gameAreaWidth
            set(value) {
                Camera.gameAreaWidth = value
            }

        @JvmStatic
        var gameAreaHeight: Int
            get() = Camera.gameAreaHeight
            set(value) {
                Camera.gameAreaHeight = value
            }

        @JvmStatic
        fun drawGameArea(x: Int, y: Int, width: Int, height: Int, loginBackground: Boolean) {
            // ClientState takes loginBackground, width, x, height, y, in that order.
            ClientState.drawGameArea(loginBackground, width, x, height, y)
        }

        // The field of view is the camera's.
        @JvmStatic
        var viewportScaledFov: Int
            get() = Camera.viewportScaledFov
            set(value) {
                Camera.viewportScaledFov = value
            }

        @JvmStatic
        var viewportFovMin: Int
            get() = Camera.viewportFovMin
            set(value) {
                Camera.viewportFovMin = value
            }

        @JvmStatic
        var viewportFovMax: Int
            get() = Camera.viewportFovMax
            set(value) {
                Camera.viewportFovMax = value
            }

        @JvmStatic
        var fovScaleMin: Short
            get() = Camera.fovScaleMin
            set(value) {
                Camera.fovScaleMin = value
            }

        @JvmStatic
        var fovScaleMax: Short
            get() = Camera.fovScaleMax
            set(value) {
                Camera.fovScaleMax = value
            }

        @JvmStatic
        var aspectFovMin: Short
            get() = Camera.aspectFovMin
            set(value) {
                Camera.aspectFovMin = value
            }

        @JvmStatic
        var aspectFovMax: Short
            get() = Camera.aspectFovMax
            set(value) {
                Camera.aspectFovMax = value
            }

        @JvmField var cameraZoomMin: Int = 0
        @JvmField var cameraZoomMax: Int = 0
        @JvmField var cameraBaseZoom: Int = 0
        @JvmField var cameraMaxZoom: Int = 0
        @JvmStatic
        var cameraPitchVelocity: Float
            get() = Camera.cameraPitchVelocity
            set(value) {
                Camera.cameraPitchVelocity = value
            }

        @JvmStatic
        var cameraYawVelocity: Float
            get() = Camera.cameraYawVelocity
            set(value) {
                Camera.cameraYawVelocity = value
            }

        @JvmField var cameraPitchVelocityApplied: Boolean = false
        @JvmField var cameraYawVelocityApplied: Boolean = false
        @JvmField var lastCameraSmoothCycle: Int = 0
        @JvmField var sendCameraAngleToServer: Boolean = false
        @JvmField var smoothEntityMovement: Boolean = true

        /** The camera's target (absolute x) in orbit mode; it is [Camera.cameraTargetAbsX]. */
        @JvmStatic
        var cameraTargetAbsX: Int
            get() = Camera.cameraTargetAbsX
            set(value) {
                Camera.cameraTargetAbsX = value
            }

        /**
         * The Y here is the camera's Z, its second ground axis.
         */
        @JvmStatic
        var cameraTargetAbsY: Int
            get() = Camera.cameraTargetAbsZ
            set(value) {
                Camera.cameraTargetAbsZ = value
            }

        /** Turns the camera right at the pace of the arrow key. */
        @JvmStatic
        fun applyCameraYawRight() {
            if (!cameraYawVelocityApplied) {
                sendCameraAngleToServer = true
                cameraYawVelocityApplied = true
                // Each call moves the velocity halfway to 24, so from 0 it becomes 12. The applied
                // flag limits this to one call until the flag is cleared.
                cameraYawVelocity += (24.0f - cameraYawVelocity) / 2.0f
            }
        }

        /** Camera shakes, by kind (0..4: x, z, y, yaw, pitch); they are the camera's and [Shake]'s. */
        @JvmStatic
        val CAM_SHAKING: BooleanArray
            get() = Camera.CAM_SHAKING

        @JvmStatic
        val CAM_SHAKE_JITTER: IntArray
            get() = Camera.CAM_SHAKE_JITTER

        /**
         * This is Shake's amplitude array, under this name.
         */
        @JvmStatic
        val CUSTOM_LOWEST_YAW: IntArray
            get() = Shake.CAM_SHAKE_AMPLITUDE

        @JvmStatic
        val CAM_SHAKE_FREQUENCY: IntArray
            get() = Shake.CAM_SHAKE_FREQUENCY

        @JvmStatic
        val CAM_SHAKE_PHASE: IntArray
            get() = Shake.CAM_SHAKE_PHASE

        @JvmField var cameraSplinePaths: Array<Array<IntArray?>?> = arrayOfNulls(2)
        @JvmField var cameraSplineProgress: Int = 0
        @JvmField var cameraSplineSpeedStart: Int = 0
        @JvmField var cameraSplineSpeedEnd: Int = 0
        @JvmField var cameraPositionPathIndex: Int = -1
        @JvmField var cameraLookAtPathIndex: Int = -1
        @JvmField var cameraPositionKeyframe: Int = 0
        @JvmField var cameraLookAtKeyframe: Int = 0
        @JvmField var cutsceneCameraActive: Boolean = false
        @JvmField var isCutsceneCameraActive: Boolean = false
        @JvmField var cutsceneCameraCompleted: Boolean = false
        @JvmField var cutsceneCameraPreviouslyCompleted: Boolean = false
        @JvmField var CURRENT_CUTSCENE: Int = -1
        @JvmField var cycleCutsceneLoaded: Int = -1

        /** Ends any cutscene: its camera paths and its state are cleared. */
        @JvmStatic
        fun resetCutscenes() {
            CURRENT_CUTSCENE = -1
            cycleCutsceneLoaded = -1
            cutsceneCameraActive = false
            isCutsceneCameraActive = false
            cutsceneCameraCompleted = false
            cutsceneCameraPreviouslyCompleted = false
            // -1 marks no path.
            cameraPositionPathIndex = -1
            cameraLookAtPathIndex = -1
            cameraSplineProgress = 0
            // A fresh array is made, so anything still holding the old paths keeps them.
            cameraSplinePaths = arrayOfNulls(2)
        }

        @JvmField var SUN_MATRIX: Matrix = Matrix()
        @JvmField var INTERFACE_MODEL_MATRIX: Matrix = Matrix()
        /** Scene draws since startup; it is [SceneDrawer.timesSceneRendered]. */
        @JvmStatic
        var timesSceneRendered: Int
            get() = com.allabex.game.runetek5.SceneDrawer.timesSceneRendered
            set(value) {
                com.allabex.game.runetek5.SceneDrawer.timesSceneRendered = value
            }
        @JvmField var ROOF_OVERRIDE: Int = -1
        @JvmField var hideNpcs: Boolean = false
        @JvmField var prioritizePlayerDraw: Boolean = false
        @JvmField var REDUCE_ATTACK_PRIORITY: Boolean = false

        @JvmField var minimapRotation: Int = 0
        @JvmField var minimapZoom: Int = 0

        /** The scene's visibility buffers, made for the scene's capacity. */
        @JvmField var visibleAboveX: IntArray? = null
        @JvmField var visibleAboveY: IntArray? = null
        @JvmField var visibleBelowX: IntArray? = null
        @JvmField var visibleBelowY: IntArray? = null
        @JvmField var visibleBelowDrawheight: IntArray? = null

        // ---- the world ------------------------------------------------------------------------

        @JvmField val NPC_MAP: IterableNodeMap<Node<*>> = IterableNodeMap(64)
        /**
         * NPC indices run from 0 to 32767. The update index list has the same capacity.
         */
        @JvmField val NPC_ARRAY: Array<ObjectNode?> = arrayOfNulls(32768)
        @JvmField var npcCount: Int = 0
        @JvmField val NPC_UPDATE_INDICES: IntArray = IntArray(32768)
        @JvmField var NPC_UPDATE_INDEX: Int = 0

        /** Yaw of each of the eight turn directions, east-based, in 1/16384ths of a turn. */
        @JvmField val NPC_TURN_DIRECTIONS: IntArray = intArrayOf(768, 1024, 1280, 512, 1536, 256, 0, 1792)

        @JvmField val GROUND_ITEMS: IterableNodeMap<Node<*>> = IterableNodeMap(4096)
        @JvmField val ACTIVE_GFX: IterableNodeMap<Node<*>> = IterableNodeMap(16)
        @JvmField val PROJECTILES: Deque = Deque()
        @JvmField val TILE_MESSAGES: EntityNodeList<TileMessage> = EntityNodeList()
        @JvmField val ENTITY_OVERHEADS: EntityNodeList<EntityOverhead> = EntityNodeList()
        @JvmField val PLAYER_LOGINSTATE_UPDATES: EntityNodeList<LoginStateUpdate> = EntityNodeList()
        @JvmField val INTERACTIVE_OBJECT_COMPARABLE: ComparableInteractiveEntity = ComparableInteractiveEntity()
        @JvmField val HINT_TRAILS: Array<HintTrail?> = arrayOfNulls(8)
        @JvmField val HINT_POSITION: FloatArray = floatArrayOf(-1f, -1f)
        @JvmField var hintArrowOffsetX: Int = 0
        @JvmField var hintArrowOffsetY: Int = 0
        /**
         * A walk holds at most 100 steps.
         */
        @JvmField val WALKING_STEPS_X: IntArray = IntArray(100)
        @JvmField val WALKING_STEPS_Y: IntArray = IntArray(100)

        /** The shape-to-layer table of locs (wall, wall decoration, ground decoration, loc). */
        @JvmField val OBJECT_TYPE_SLOTS: IntArray = intArrayOf(0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3)

        @JvmField var ENTITY_TARGET: Int = -1
        @JvmField var mapOwnerIdentifier: String? = null
        @JvmField var MAP_LOADING_STAGE: Int = 0
        @JvmField var isMapMoving: Boolean = false

        @JvmField var TEST_ENVIRONMENT_APPEARANCE_OVERRIDES: Int = 0
        /**
         * This holds up to 50 override data entries.
         */
        @JvmField var TEST_ENVIRONMENT_APPEARANCE_OVERRIDE_DATA: Array<ByteArray?>? = arrayOfNulls(50)

        /** Opens the world map loading screen: the map is loaded as the next map build. */
        @JvmStatic
        fun setLoadingWorldMap() {
            MAP_LOADING_STAGE = 1
            isMapMoving = false
        }

        // ---- the player and the account -------------------------------------------------------

        @JvmField val SKILL_LEVEL_ACTUAL: IntArray = IntArray(25)
        /**
         * There are 25 skills, indexed by skill id. The actual, visible and xp arrays share that
         * index.
         */
        @JvmField val SKILL_LEVEL_VISIBLE: IntArray = IntArray(25)
        @JvmField val SKILL_XP: IntArray = IntArray(25)

        @JvmStatic
        val recentSkillUpdates: IntArray
            get() = SkillUpdateCycle.recentSkillUpdates

        @JvmStatic
        var skillUpdateCycle: Int
            get() = SkillUpdateCycle.skillUpdateCycle
            set(value) {
                SkillUpdateCycle.skillUpdateCycle = value
            }

        @JvmField var RUN_ENERGY: Int = 0
        @JvmField var RUN_WEIGHT: Int = 0
        @JvmField var PLAYER_RIGHTS: Int = 0
        @JvmField var PLAYER_MOD_LEVEL: Int = 0
        @JvmField var JCOINS: Int = 0
        @JvmField var displayNameChangeState: Int = 0
        @JvmField var hasDisplayNamePending: Boolean = false
        @JvmField var IS_QUICKCHAT_ONLY: Boolean = false
        @JvmField var USERDETAIL_QUICKCHAT: Boolean = false
        @JvmField var VERIFIED_EMAIL_ADDRESS: Boolean = false
        @JvmField var overheadChatFilter: Int = 0
        @JvmField var menuOpenMode: Int = 0

        @JvmField val PLAYER_OPTIONS: Array<String?> = arrayOfNulls(8)
        @JvmField val PLAYER_OPTION_CURSORS: IntArray = IntArray(8) { -1 }
        @JvmField val PLAYER_OPTION_REDUCED_PRIORITY: BooleanArray = BooleanArray(8)

        /** Mini menu click type of each player option slot. */
        @JvmField val PLAYER_OP_BASE_TYPES: ShortArray = shortArrayOf(44, 45, 46, 47, 48, 49, 50, 51)

        @JvmField val GRAND_EXCHANGE_SLOTS: Array<GrandExchangeSlot?> = arrayOfNulls(6)

        @JvmField var CLAN_CHANNEL: ClanChannel? = null
        @JvmField var LISTENED_CLAN_CHANNEL: ClanChannel? = null
        @JvmField var CLAN_SETTINGS: ClanSettings? = null
        @JvmField var GUEST_CLAN_SETTINGS: ClanSettings? = null

        @JvmField var lastFriendIgnoreUpdateTick: Int = 0
        @JvmField var lastFriendsChatUpdateTick: Int = 0
        @JvmField var lastClanChannelUpdateTick: Int = 0
        @JvmField var lastClanSettingsUpdateTick: Int = 0
        @JvmField var lastGrandExchangeUpdateTick: Int = 0
        @JvmField var lastChatMessageTick: Int = 0

        @JvmStatic
        var lastMiscUpdateTick: Int
            get() = InterfaceManager.lastMiscUpdateTick
            set(value) {
                InterfaceManager.lastMiscUpdateTick = value
            }

        // ---- vars ---------------------------------------------------------------------------

        /** Recently changed clan vars, a ring of 32 read with [CLAN_VAR_COUNTER]. */
        @JvmField val CLAN_VAR_KEYS: IntArray = IntArray(32)
        @JvmField var CLAN_VAR_COUNTER: Int = 0

        /** Recently changed item containers, a ring of 32. */
        @JvmField val RECENTLY_USED_ITEM_CONTAINERS: IntArray = IntArray(32)
        @JvmField var RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS: Int = 0

        /** Recently changed player vars, a ring of 32. */
        @JvmField val PULSE_EVENT_CONFIGS_CACHE: IntArray = IntArray(32)
        @JvmField var pulseEventConfigsPtr: Int = 0

        @JvmField var VARCS_BOOLS_LOADED: Int = 0

        /** The id that the next var change is checked against by the server. */
        @JvmField var varVerifyId: Int = 0

        /** A var change from the server came in: the next one carries a new verify id, which is sent back. */
        @JvmStatic
        fun requestVarVerifyid() {
            // The id is raised before the send.
            varVerifyId++
            com.allabex.game.runetek5.network.packet.PacketEncoder.sendTransmitVarVerifyid()
        }

        // ---- interfaces -----------------------------------------------------------------------

        /** The open sub-interfaces by parent component; it is [InterfaceManager.OPEN_INTERFACES]. */
        @JvmStatic
        var OPEN_INTERFACES: IterableHashTable?
            get() = InterfaceManager.OPEN_INTERFACES
            set(value) {
                // Assigning null stores a new empty table of 8 instead, so InterfaceManager never
                // holds null.
                InterfaceManager.OPEN_INTERFACES = value ?: IterableHashTable(8)
            }

        @JvmStatic
        val PENDING_HOOK_REQUESTS: Deque
            get() = InterfaceManager.PENDING_HOOK_REQUESTS

        @JvmField val MOUSE_HOOK_REQUESTS: Deque = Deque()
        @JvmField val TICK_HOOK_REQUESTS: Deque = Deque()
        @JvmField val ICOMPONENT_SETTINGS_SLOTS: IterableNodeMap<Node<*>> = IterableNodeMap(512)

        @JvmStatic
        fun getComponentSettings(component: Component?): IFEvents? = InterfaceManager.getComponentSettings(component)

        @JvmStatic
        var activeDialogueContinue: Component?
            get() = InterfaceManager.activeDialogueContinue
            set(value) {
                InterfaceManager.activeDialogueContinue = value
            }

        @JvmStatic
        var interfaceDebugMode: Int
            get() = InterfaceManager.interfaceDebugMode
            set(value) {
                InterfaceManager.interfaceDebugMode = value
            }

        @JvmStatic
        val INTERFACE_BG_COMPONENTS: Array<java.awt.Rectangle>
            get() = InterfaceRectangles.INTERFACE_BG_COMPONENTS

        @JvmStatic
        val IS_COMPONENT_ON_TOP: BooleanArray
            get() = InterfaceRectangles.IS_COMPONENT_ON_TOP

        @JvmStatic
        val PREV_COMPONENT_ON_TOP: BooleanArray
            get() = InterfaceRectangles.PREV_COMPONENT_ON_TOP

        @JvmStatic
        var componentBackgroundCount: Int
            get() = Camera.componentBackgroundCount
            set(value) {
                Camera.componentBackgroundCount = value
            }
        @JvmField var GAME_SCREEN_INTERFACE: Component? = null
        @JvmField var CLIP_INTERFACES: Boolean = true
        @JvmField var hoveredComponent: Component? = null
        @JvmField var frameComponent: Component? = null

        /** The dragged component's drag parent; it is InterfaceDrag.dragParentComponent. */
        @JvmStatic
        @set:JvmName("storeSelectedComponent")
        var selectedComponent: Component?
            get() = com.allabex.game.runetek5.InterfaceDrag.dragParentComponent
            set(value) {
                // The setter is named storeSelectedComponent on the JVM so it does not clash with
                // setSelectedComponent(Component?) below.
                com.allabex.game.runetek5.InterfaceDrag.dragParentComponent = value
            }
        @JvmField var selectedComponentHash: Int = -1
        @JvmField var selectedSlotId: Int = -1
        @JvmField var selectedItemId: Int = -1
        /** Where the drag parent was drawn; it is InterfaceDrag.dragParentX / dragParentY. */
        @JvmStatic
        var selectedComponentX: Int
            get() = com.allabex.game.runetek5.InterfaceDrag.dragParentX
            set(value) {
                com.allabex.game.runetek5.InterfaceDrag.dragParentX = value
            }

        @JvmStatic
        var selectedComponentY: Int
            get() = com.allabex.game.runetek5.InterfaceDrag.dragParentY
            set(value) {
                com.allabex.game.runetek5.InterfaceDrag.dragParentY = value
            }
        @JvmField var selectedComponentWidth: Int = 0
        @JvmField var selectedComponentHeight: Int = 0
        @JvmField var interfaceSelectionActive: Boolean = false
        @JvmField var useOnType: String? = null
        @JvmField var useOnTarget: String? = null

        @JvmStatic
        fun setSelectedComponent(component: Component?) {
            selectedComponent = component
        }

        /** The component being dragged; it is [InterfaceDrag.component]. */
        @JvmStatic
        @set:JvmName("storeDraggingComponent")
        var draggingComponent: Component?
            get() = com.allabex.game.runetek5.InterfaceDrag.component
            set(value) {
                // The JVM setter name avoids a clash with setDraggingComponent(Component?) below.
                com.allabex.game.runetek5.InterfaceDrag.component = value
            }

        /** Whether the drag parent was drawn this frame; it is InterfaceDrag.dragParentFound. */
        @JvmStatic
        @set:JvmName("storeComponentSelected")
        var componentSelected: Boolean
            get() = com.allabex.game.runetek5.InterfaceDrag.dragParentFound
            set(value) {
                // The JVM setter name avoids a clash with setComponentSelected(Boolean) below.
                com.allabex.game.runetek5.InterfaceDrag.dragParentFound = value
            }

        /** Whether the held component moved past its dead zone; it is InterfaceDrag.isDragging. */
        @JvmStatic
        @set:JvmName("storeDragThresholdMet")
        var isDragThresholdMet: Boolean
            get() = com.allabex.game.runetek5.InterfaceDrag.isDragging
            set(value) {
                // The JVM setter name avoids a clash with setDragThresholdMet(Boolean) below.
                com.allabex.game.runetek5.InterfaceDrag.isDragging = value
            }

        /** Where the dragged component was drawn; it is InterfaceDrag.dragOriginX / DragOriginY.dragOriginY. */
        @JvmStatic
        @set:JvmName("storeDragStartX")
        var dragStartX: Int
            get() = com.allabex.game.runetek5.InterfaceDrag.dragOriginX
            set(value) {
                // The JVM setter name avoids a clash with setDragStartX(Int) below.
                com.allabex.game.runetek5.InterfaceDrag.dragOriginX = value
            }

        @JvmStatic
        @set:JvmName("storeDragStartY")
        var dragStartY: Int
            get() = com.allabex.game.runetek5.DragOriginY.dragOriginY
            set(value) {
                // Unlike X, the start Y is kept in DragOriginY, not in InterfaceDrag.
                com.allabex.game.runetek5.DragOriginY.dragOriginY = value
            }

        @JvmStatic
        val isComponentSelected: Boolean
            get() = componentSelected

        @JvmStatic
        fun setComponentSelected(selected: Boolean) {
            componentSelected = selected
        }

        @JvmStatic
        fun setDraggingComponent(component: Component?) {
            draggingComponent = component
        }

        /** Whether the dragged component was drawn this frame; it is InterfaceDrag.dragComponentFound. */
        @JvmStatic
        var draggedComponentDrawn: Boolean
            get() = com.allabex.game.runetek5.InterfaceDrag.dragComponentFound
            set(value) {
                com.allabex.game.runetek5.InterfaceDrag.dragComponentFound = value
            }

        /**
         * This overload sets draggedComponentDrawn, not draggingComponent.
         */
        @JvmStatic
        fun setDraggingComponent(drawn: Boolean) {
            draggedComponentDrawn = drawn
        }

        @JvmStatic
        fun setDragStartX(x: Int) {
            dragStartX = x
        }

        @JvmStatic
        fun setDragStartY(y: Int) {
            dragStartY = y
        }

        @JvmStatic
        fun setDragThresholdMet(met: Boolean) {
            isDragThresholdMet = met
        }

        /** Whether the component's settings give it a drag depth, so it moves when dragged. */
        @JvmStatic
        fun hasDepthFlags(component: Component): Boolean {
            val settings = InterfaceManager.getComponentSettings(component) ?: return false
            // A component with no settings, or a drag depth of 0, does not move when dragged.
            return settings.dragDepth != 0
        }

        // ---- the mini menu and input ----------------------------------------------------------

        @JvmField var menuItemCount: Int = 0
        @JvmField var DISPLAY_HIDDEN_MENU_OPTIONS: Boolean = false
        @JvmField var prefixMinimenuOps: Boolean = false

        @JvmStatic
        val menuItemHoverCycle: Int
            get() = com.allabex.game.runetek5.client.menu.MenuInteraction.menuItemHoverCycle

        @JvmField var defaultMenuCursor: Int = -1
        @JvmField var CURRENT_CURSOR: Int = -1

        @JvmStatic
        fun setDefaultMenuCursor(cursor: Int) {
            defaultMenuCursor = cursor
        }

        @JvmField var crossX: Int = 0
        @JvmField var crossY: Int = 0
        @JvmField var crossType: Int = 0
        @JvmField var crossSpritePtr: Int = 0

        @JvmField var mouseX: Int = 0
        @JvmField var mouseY: Int = 0
        @JvmField var varcStrUpdateCycle: Int = 0
        @JvmField var mouseWheelDelta: Int = 0
        @JvmField val recentVarcStrUpdates: IntArray = IntArray(32)
        @JvmField var varcUpdateCycle: Int = 0
        @JvmField val recentVarcUpdates: IntArray = IntArray(32)

        @JvmStatic
        val MOUSE_MOVEMENTS: Deque
            get() = MouseManager.MOUSE_MOVEMENTS

        /** The keys pressed this cycle; the first [maximumHeldKeys] are filled. */
        @JvmField val KEY_RECORDS: Array<KeyRecord?> = arrayOfNulls(128)
        /**
         * This is the count of filled slots in KEY_RECORDS. It is at most 128.
         */
        @JvmField var maximumHeldKeys: Int = 0

        @JvmStatic
        val KEYS_PRESSED: Array<KeyRecord?>
            get() = KEY_RECORDS

        /**
         * This is the same count as maximumHeldKeys, under this name.
         */
        @JvmStatic
        val keyCachePointerPoss: Int
            get() = maximumHeldKeys

        @JvmField val CHAT_MESSAGE_UNIQUE_HASHES: LongArray = LongArray(100)
        @JvmField var chatMessageHashIndex: Int = 0

        // ---- anti-macro text and debug drawing ------------------------------------------------

        @JvmField val RANDOMIZER: Random = Random()
        @JvmField var randomSeed: Int = 0
        @JvmField val ANTI_MACRO_TEXT_BOUNDS: IntArray = IntArray(4)

        @JvmField var DRAW_DEBUG: Boolean = false
        @JvmField var DEBUG_MODE: Boolean = false
        @JvmField var DEBUG_DISPLAY_COLOR_INDEX: Int = 0
        @JvmField val DEBUG_LOAD_COLOR: Array<Color?> = arrayOf(Color(140, 17, 17), Color(140, 17, 17), Color(140, 17, 17))
        @JvmField val DEBUG_BG_COLOR: Array<Color?> = arrayOf(Color.black, Color.black, Color.black)
        @JvmField val DEBUG_TEXT_COLOR: Array<Color?> = arrayOf(Color.white, Color.white, Color.white)
    }
}
