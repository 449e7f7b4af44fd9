package com.allabex.game.runetek5.client

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.cache.FileOnDisk
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.config.IndexReference
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.js5.request.remote.RemoteFileRequester
import com.allabex.game.runetek5.core.constants.MainLogicStep
import unnamed.ActiveClient
import unnamed.ComponentDragTick
import unnamed.ConnectionLostHandler
import unnamed.GameCanvasLayout
import unnamed.GameScreenFrameRender
import unnamed.GuardedPacketDecode
import unnamed.InterfaceInputTick
import unnamed.MenuScreenFrameRender
import unnamed.MiniMenuInputTick
import unnamed.VideoStreamTick
import java.io.File
import java.io.IOException
import kotlin.jvm.JvmStatic

/**
 * What the client's main loop does in each of its parts ([Client.mainInit], [Client.mainLoop],
 * [Client.mainRedraw], [Client.mainQuit]), by main logic step: the loading stages while the
 * client starts up, the login screen and lobby interfaces, and the game (server packets, input,
 * the game frame).
 */
object ClientMain {

    private var lastRedrawTime: Long = 0L

    /** Most server packets read in one pulse, so a flood cannot stall the loop. */
    private const val MAX_PACKETS_PER_PULSE: Int = 200

    @JvmStatic
    fun init(shell: Client) {
        ClientStartup.activeClient = shell
        if (shell is unnamed.client) {
            ActiveClient.activeClient = shell
        }
        ClientState.mainLogicStep = MainLogicStep.STEP_STARTUP
        openCache()
        // The server the launcher chose is the lobby, and the file server's first endpoint.
        WorldConnection.setLobbyConnection(Loader.IP_ADDRESS ?: "localhost", Loader.LOBBY_PORT)
        if (WorldConnection.GAME_CONNECTION == null) {
            WorldConnection.GAME_CONNECTION = WorldConnection.LOBBY_CONNECTION_INFO
        }
        PreferenceManager.preferences = PreferenceManager.getGamePreferences()
        Resource.remoteFileRequesterJs5 = RemoteFileRequester()
        Resource.localRequesterJs5 = LocalRequester()
        val canvas = GameShell.gameCanvas
        KeyRecorder.keyRecorder = CanvasKeyRecorder.create(canvas)
        MouseRecord.recorder = AbstractMouseManager.create(canvas)
        lastRedrawTime = System.currentTimeMillis()
    }

    /**
     * Opens the on-disk cache in the sign link's cache folder: the data file, the reference table
     * index (255) and an index file per archive. Without it (it can't be opened) every file comes
     * from the file server.
     */
    private fun openCache() {
        val signLink = GameShell.signLink ?: return
        val directory = signLink.cacheDir
        try {
            val data = JFS32(File(directory, "main_file_cache.dat2"), MAX_CACHE_DATA_SIZE)
            val referenceIndex = JFS32(File(directory, "main_file_cache.idx255"), MAX_INDEX_SIZE)
            Resource.referenceTableDecompressor = Decompressor(255, data, referenceIndex, MAX_REFERENCE_TABLE_SIZE)
            FileOnDisk.cacheFileIndices = Array<JFS32?>(IndexReference.maxIndexReference) {
                JFS32(File(directory, "main_file_cache.idx$it"), MAX_INDEX_SIZE)
            }
            GameShell.cacheFileData = data
        } catch (ex: IOException) {
            System.err.println("The cache in $directory can't be opened, so every file comes from the server: $ex")
            GameShell.cacheFileData = null
            Resource.referenceTableDecompressor = null
            FileOnDisk.cacheFileIndices = null
        }
    }

    /** The cache data file grows up to 200 MiB, each index up to 1 MiB. */
    private const val MAX_CACHE_DATA_SIZE: Long = 200L * 1024L * 1024L
    private const val MAX_INDEX_SIZE: Long = 1024L * 1024L
    private const val MAX_REFERENCE_TABLE_SIZE: Int = 500000

    /**
     * Takes this pulse's input: the keys pressed since the last pulse into [Client.KEY_RECORDS], and
     * the mouse position, buttons and actions (into [MouseManager.MOUSE_MOVEMENTS]).
     */
    private fun takeInput() {
        val keys = KeyRecorder.keyRecorder
        Client.maximumHeldKeys = 0
        if (keys != null) {
            keys.prepareAwaitingKeys()
            while (Client.maximumHeldKeys < Client.KEY_RECORDS.size) {
                val key = keys.popHead() ?: break
                Client.KEY_RECORDS[Client.maximumHeldKeys++] = key
            }
        }
        val mouse = MouseRecord.recorder ?: return
        mouse.syncMouseState()
        Client.mouseX = mouse.getMouseX()
        Client.mouseY = mouse.getMouseY()
        MouseManager.MOUSE_MOVEMENTS.clear()
        while (true) {
            val action = mouse.nextSubmission() ?: break
            MouseManager.MOUSE_MOVEMENTS.addLast(action)
        }
    }

    /** One logic pulse. */
    @JvmStatic
    fun logicPulse() {
        ClientState.clientCycle++
        takeInput()
        Resource.remoteFileRequesterJs5?.pulse()
        val step = ClientState.mainLogicStep
        if (MainLogicManager.isLoadingStep(step)) {
            LoadingStage.cycle()
            return
        }
        if (step === MainLogicStep.STEP_RECONNECTING) {
            ConnectionLostHandler.handleConnectionLost()
            return
        }
        if (MainLogicManager.isInGameStep(step)) {
            var packets = 0
            while (packets < MAX_PACKETS_PER_PULSE && GuardedPacketDecode.decodePacketFromStream()) {
                packets++
            }
            if (step === MainLogicStep.STEP_GAME_SCREEN) {
                InterfaceInputTick.processRootInterfaceInput()
                MiniMenuInputTick.processMenuInput()
                ComponentDragTick.processDrag()
            }
        } else if (MainLogicManager.isLoginLobbyOrGameScreen(step)) {
            InterfaceInputTick.processRootInterfaceInput()
            MiniMenuInputTick.processMenuInput()
        }
        VideoStreamTick.processVorbisStreams()
    }

    /** One frame. While loading, the loading screen renderer draws on its own thread. */
    @JvmStatic
    fun redraw() {
        val now = System.currentTimeMillis()
        val elapsed = now - lastRedrawTime
        lastRedrawTime = now
        if (Client.needsResize) {
            Client.needsResize = false
            GameCanvasLayout.adjustActiveWindow()
        }
        if (GameShell.fullRedrawRequested) {
            GameShell.fullRedrawRequested = false
            GameShell.clearCanvasBackground()
        }
        val step = ClientState.mainLogicStep
        if (MainLogicManager.isLoadingStep(step) || ClientState.activeToolkit == null) {
            return
        }
        if (step === MainLogicStep.STEP_GAME_SCREEN || step === MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY) {
            GameScreenFrameRender.drawGameFrame(elapsed)
        } else if (!MainLogicManager.isMapBuildStep(step)) {
            MenuScreenFrameRender.drawInterfaceFrame()
        }
    }

    /** Closes the connections and stops the loading screen; run once when the client quits. */
    @JvmStatic
    fun quit() {
        try {
            Client.GAME_CONNECTION_CONTEXT.closeConnection()
            Client.LOBBY_CONNECTION_CONTEXT.closeConnection()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        LoadingStage.killLoginscreenThread()
        Client.PING_REQUESTER = null
        try {
            Resource.remoteFileRequesterJs5?.disconnect()
            Resource.localRequesterJs5?.shutdown()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }
}
