package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.js5.Js5Endpoint
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.utils.Utils
import kotlin.jvm.JvmStatic

/**
 * Coordinates a cache switch between the lobby and a game world.
 *
 * State transitions that need a different JS5 endpoint are intercepted, the
 * loading screen is shown while the new endpoint's files are loaded, and the
 * destination state is resumed once [finish] is called.
 */
object CacheSwitch {

    /** State to resume once the cache swap has finished, or null when idle. */
    private var resume: GameState? = null

    /**
     * Set while the parked state is being resumed, so the resulting state writes
     * are not intercepted again.
     */
    private var resuming: Boolean = false

    /** Login form contents captured when the switch began. */
    private var credentials: LoginManager.Credentials? = null

    /** Game-connection target captured when the switch began, restored by [finish]. */
    private var gameConnection: ConnectionInfo? = null

    /** Whether the client was in the lobby when the switch began. */
    private var cameFromLobby: Boolean = false

    /**
     * Login-screen progress text while connecting after a switch, or null when
     * no such connection is in flight.
     */
    private var connectingText: String? = null

    /**
     * Set by [cancelPendingLogin]; the resumed lobby state then logs out instead
     * of continuing the login.
     */
    private var loginCancelled: Boolean = false

    /** Whether a cache swap is in flight and the loading screen should take over. */
    @JvmStatic
    @get:JvmName("isInProgress")
    val inProgress: Boolean
        get() = resume != null

    @JvmStatic
    fun getInProgress(): Boolean = inProgress

    /**
     * Whether the switch progress should be drawn instead of the normal
     * login-screen drawing.
     */
    @JvmStatic
    fun drawingProgress(): Boolean = inProgress || (connectingText != null && isLoginState(Client.gameState))

    /** Progress text for the loading screen. Only meaningful while [drawingProgress]. */
    @JvmStatic
    fun progressText(): String? = if (inProgress) LoadingStage.LOADING_TEXT else connectingText

    /**
     * Abandon the pending resume and drop back to the lobby once the switch
     * finishes. Returns false when no switch is in flight.
     */
    @JvmStatic
    fun cancelPendingLogin(): Boolean {
        if (!inProgress) {
            return false
        }
        // Resuming UNK_5 with loginCancelled set makes finish log out instead of entering the
        // lobby.
        resume = GameState.UNK_5
        credentials = null
        gameConnection = null
        cameFromLobby = false
        connectingText = null
        loginCancelled = true
        return true
    }

    /** Clear the connecting text once the state leaves the login states. */
    @JvmStatic
    fun stateChanged(state: GameState) {
        // Cleared only on leaving the login states; staying in them keeps the progress text drawn.
        if (connectingText != null && !isLoginState(state)) {
            connectingText = null
        }
    }

    private fun isLoginState(state: GameState): Boolean =
        state == GameState.UNK_19 || state == GameState.UNK_12 || state == GameState.UNK_14

    /**
     * Decide whether a requested state can only proceed after a cache switch, and
     * if so start it. Returns true when the write should be suppressed (a switch
     * is now in flight) and false when the state proceeds immediately because the
     * active endpoint already matches.
     */
    @JvmStatic
    fun intercept(state: GameState): Boolean {
        // While a switch runs or is resuming, writes pass through so the loading and resume states
        // are not parked again.
        if (inProgress || resuming) {
            return false
        }
        // States with no endpoint, including UNK_4 written by begin, are never intercepted.
        val target = endpointFor(state) ?: return false
        if (Js5Endpoint.current() == target) {
            return false
        }
        begin(target, state)
        return true
    }

    /** The cache endpoint a given state needs, or null when it needs none. */
    private fun endpointFor(state: GameState): ConnectionInfo? = when (state) {
        GameState.UNK_4 -> null
        GameState.UNK_5, GameState.UNK_12, GameState.UNK_14 -> Js5Endpoint.lobby()
        // Without a game connection target there is no world endpoint, so the state proceeds
        // unchanged.
        GameState.UNK_7, GameState.UNK_19 -> LoginManager.GAME_CONNECTION_INFO?.let { Js5Endpoint.forWorld(it.worldId) }
        else -> null
    }

    private fun begin(target: ConnectionInfo, state: GameState) {
        // A fresh switch clears any earlier cancellation so it cannot log out this resume.
        loginCancelled = false
        val toWorld = !Js5Endpoint.isLobby(target)
        println("[CacheSwitch] ${Js5Endpoint.describe(Js5Endpoint.current())} -> ${Js5Endpoint.describe(target)} for state $state")

        // A world switch always resumes UNK_19 whatever state was requested, so the login is
        // redone against the world's files.
        resume = if (toWorld) GameState.UNK_19 else state
        // Captured before the lobby connection and interfaces are torn down, so finish can put
        // them back.
        credentials = LoginManager.captureCredentials()
        gameConnection = LoginManager.GAME_CONNECTION_INFO
        cameFromLobby = LoginManager.currentlyInLobby

        if (toWorld) {
            // Heading to a world: close the lobby connection.
            Client.LOBBY_CONNECTION_CONTEXT.closeConnection()
        }

        closeInterfaces()

        // Drop scripts loaded from the previous endpoint.
        CS2Executor.CS2_CACHE.reset()

        // The endpoint is set before dropping the update server, so the reconnect goes to the new
        // target.
        Js5Endpoint.active = target
        dropUpdateServer()

        LoadingStage.restart(if (toWorld) "Loading World ${target.worldId}'s files - " else "Loading New School 99's files - ")
        // UNK_4 maps to no endpoint, so this write passes intercept and shows the loading screen.
        Client.setGameState(GameState.UNK_4)
    }

    /**
     * Called once the files of the new endpoint have been loaded.
     * Returns true if it resumed a parked state.
     */
    @JvmStatic
    fun finish(): Boolean {
        // Null resume means no switch is in flight; the call is then a no-op and reports false.
        val state = resume ?: return false
        resume = null
        println("[CacheSwitch] now on ${Js5Endpoint.describe(Js5Endpoint.current())}, resuming $state")

        // Without this flag the setGameState calls below would reach intercept again and could
        // start a second switch.
        resuming = true
        try {
            if (state == GameState.UNK_5) {
                // A cancelled login logs out; otherwise go straight to the lobby.
                if (loginCancelled) {
                    Client.logout(false)
                } else {
                    Client.setGameState(GameState.UNK_5)
                }
            }
            // Restore the login details captured when the switch began.
            credentials?.let { LoginManager.restoreCredentials(it) }
            credentials = null
            gameConnection?.let { LoginManager.GAME_CONNECTION_INFO = it }
            gameConnection = null
            LoginManager.currentlyInLobby = cameFromLobby

            // UNK_5 was already handled above, so only the other states are resumed here, after
            // the login details are restored.
            if (state != GameState.UNK_5) {
                connectingText = if (state == GameState.UNK_19) {
                    "Connecting to World ${LoginManager.GAME_CONNECTION_INFO?.worldId}"
                } else {
                    "Returning to the lobby"
                }
                Client.setGameState(state)
            }
        } finally {
            loginCancelled = false
            resuming = false
        }
        return true
    }

    /**
     * Reset the graphics state and caches, including the OpenGL bloom cache,
     * and reload the toolkit's assets.
     */
    @JvmStatic
    fun reloadToolkitAssets() {
        Client.resetGraphicsState(false)
        GraphicsCache.resetWorldmapCaches(false)
        (Renderers.activeToolkit as? OpenGlToolkit)?.textureCache?.resetBloomCache()
        Client.reloadToolkitAssets()
    }

    /** Unload the base window and replace the open-interface map with an empty one. */
    private fun closeInterfaces() {
        // Unloading is skipped when no base window is open or the interface table is not yet
        // loaded.
        if (Client.BASE_WINDOW_ID != -1 && Interface.INTERFACES != null) {
            Interface.unloadInterface(Client.BASE_WINDOW_ID)
        }
        Client.BASE_WINDOW_ID = -1
        Client.OPEN_INTERFACES = IterableHashTable(8)
    }

    /**
     * Drop the file-download connection and the request state layered on it,
     * so that a new connection is made to the new endpoint.
     */
    private fun dropUpdateServer() {
        // The non-null assertion throws if no JS5 requester exists when a switch begins.
        Resource.remoteFileRequesterJs5!!.disconnect()
        try {
            Client.clientSocket?.close()
        } catch (e: Exception) {
            // best-effort: the socket is being discarded either way
        }
        Client.clientSocket = null
        Connection.updateConnection = null
        // Resetting the update stage and counters makes the client start a fresh JS5 handshake.
        Client.updateStage = 0

        Client.failedRequests = 0
        Client.pulsesBeforeJs5Reconnect = 0

        Client.requestManager = null
        Resource.remoteFileWorkersByIndex = null

        ClientStartup.loadingStatusDependencies = 0

        // Restart the connect timer from now.
        Client.js5ConnectTime = Utils.time()
    }
}
