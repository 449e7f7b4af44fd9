package com.allabex.game.runetek5.client

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecordEntry
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.scene.FrameRenderException
import com.allabex.game.runetek5.enemy.PlayerReactions
import com.allabex.game.runetek5.entity.pathingentity.EntityUpdating
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.features.SmokeTest
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.sound.SoundResourceManager
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.cache.FileOnDisk
import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.config.IndexReference
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.js5.request.remote.RemoteFileRequester
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.client.login.AccountCreationStage
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.PregameHost
import com.allabex.game.runetek5.graphics.loginscreen.LegacyAssetLoadingScreen
import com.allabex.game.runetek5.js5.Js5Endpoint
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.SocketRequest
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.utils.Utils
import unnamed.ActiveClient
import unnamed.ComponentDragTick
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

    /** Logic pulses (20 ms each) in one game tick of 600 ms. */
    private const val PULSES_PER_GAME_TICK: Int = 30

    @JvmStatic
    fun init(shell: Client) {
        ClientStartup.activeClient = shell
        if (shell is unnamed.client) {
            ActiveClient.activeClient = shell
        }
        ClientState.mainLogicStep = MainLogicStep.STEP_STARTUP
        // The cache opens before the file requesters are made, so they start with the reference
        // table decompressor and indices already set or cleared.
        openCache()
        // The server the launcher chose is the lobby, and the file server's first endpoint.
        WorldConnection.setLobbyConnection(Loader.IP_ADDRESS ?: "localhost", Loader.LOBBY_PORT)
        // Only set when nothing set it before; then the game connection is the lobby's.
        if (WorldConnection.GAME_CONNECTION == null) {
            WorldConnection.GAME_CONNECTION = WorldConnection.LOBBY_CONNECTION_INFO
        }
        // One server serves every world: a world login goes to the same host and port.
        if (LoginManager.GAME_CONNECTION_INFO == null) {
            // The world login goes to the lobby's host, on the lobby port plus PORT_OFFSET.
            LoginManager.setGameHost(Loader.LOBBY_PORT + ConnectionInfo.PORT_OFFSET, Loader.IP_ADDRESS ?: "localhost")
        }
        // Preferences load first: the graphics autodetect and audio repair below both read and
        // change them.
        PreferenceManager.preferences = PreferenceManager.getGamePreferences()
        com.obnoria.graphics.autodetect.GraphicsAutodetect.onPreferencesLoaded(PreferenceManager.preferences)
        com.allabex.game.runetek5.sound.AudioDefaults.repair(PreferenceManager.preferences)
        Resource.remoteFileRequesterJs5 = RemoteFileRequester()
        Resource.localRequesterJs5 = LocalRequester()
        val canvas = GameShell.gameCanvas
        KeyRecorder.keyRecorder = CanvasKeyRecorder.create(canvas)
        MouseRecord.recorder = AbstractMouseManager.create(canvas)
        try {
            CursorManager.instance = CursorManager()
        } catch (e: java.awt.AWTException) {
            System.err.println("No pointer control here, the cursors stay the system's: $e")
        }
        try {
            // Copy and paste (console, quick chat, plugins) go through the system clipboard.
            com.allabex.game.runetek5.client.input.console.Console.clipboard = java.awt.Toolkit.getDefaultToolkit().systemClipboard
        } catch (e: java.awt.HeadlessException) {
            System.err.println("No system clipboard here, copy and paste stay off: $e")
        }
        try {
            // If this throws, activeWindowMode keeps the value it had and full screen is marked
            // unsupported.
            WindowMode.activeWindowMode = WindowMode()
        } catch (e: Exception) {
            // No screen device here can go full screen.
            WindowMode.fullScreenSupported = false
        }
        // Without this, the first frame's elapsed would be the whole currentTimeMillis value
        // rather than the time since startup.
        lastRedrawTime = System.currentTimeMillis()
        PregameHost.start()
    }

    /**
     * Opens the on-disk cache in the sign link's cache folder: the data file, the reference table
     * index (255) and an index file per archive. Without it (it can't be opened) every file comes
     * from the file server.
     */
    private fun openCache() {
        // Without a sign link the cache fields are left as they are.
        val signLink = GameShell.signLink ?: return
        val directory = signLink.cacheDir
        try {
            val data = JFS32(File(directory, "main_file_cache.dat2"), MAX_CACHE_DATA_SIZE)
            val referenceIndex = JFS32(File(directory, "main_file_cache.idx255"), MAX_INDEX_SIZE)
            Resource.referenceTableDecompressor = Decompressor(255, data, referenceIndex, MAX_REFERENCE_TABLE_SIZE)
            // One index file per index reference, idx0 up to maxIndexReference - 1.
            FileOnDisk.cacheFileIndices = Array<JFS32?>(IndexReference.maxIndexReference) {
                JFS32(File(directory, "main_file_cache.idx$it"), MAX_INDEX_SIZE)
            }
            // Set only after every index has opened, so cacheFileData is never set for a cache
            // whose indices failed.
            GameShell.cacheFileData = data
        } catch (ex: IOException) {
            System.err.println("The cache in $directory can't be opened, so every file comes from the server: $ex")
            // All three are cleared together, so a cache that opened only in part (the data file
            // but not an index) leaves nothing set, and any one of them being null means no cache.
            GameShell.cacheFileData = null
            Resource.referenceTableDecompressor = null
            FileOnDisk.cacheFileIndices = null
        }
    }

    /** The cache data file grows up to 200 MiB, each index up to 1 MiB. */
    private const val MAX_CACHE_DATA_SIZE: Long = 200L * 1024L * 1024L
    private const val MAX_INDEX_SIZE: Long = 1024L * 1024L
    private const val MAX_REFERENCE_TABLE_SIZE: Int = 500000

    /** The build sent in the file server handshake (the one the login request sends). */
    private const val JS5_REVISION: Int = 727

    /** The file server's handshake opcode (LoginProt prot2: opcode 15, then the 4-byte revision). */
    private const val JS5_HANDSHAKE_OPCODE: Int = 15

    /** Pulses the file server's handshake may wait for its status byte before it is given up. */
    private const val JS5_HANDSHAKE_TIMEOUT_MS: Long = 30000L

    private var js5SocketRequest: SocketRequest? = null

    private var js5Connection: Connection? = null

    /**
     * The file server (js5) connect step, one stage per pulse as far as it can go, in
     * [Client.updateStage]: 0 open a socket to [Js5Endpoint.current], 1 wait for it, 2 send the
     * handshake (opcode 15 + revision), 3 read the status byte (0: accepted), 4 hand the connection
     * to the remote file requester. A failure drops the socket and waits
     * [Client.pulsesBeforeJs5Reconnect] pulses before the next attempt, on the other port.
     */
    private fun js5Connect() {
        // While counting down, no stage runs and no socket is touched.
        if (Client.pulsesBeforeJs5Reconnect > 0) {
            Client.pulsesBeforeJs5Reconnect--
            return
        }
        try {
            // The stages are tested in turn, not as else branches, so one pulse runs through as
            // many stages as are ready, from opening the socket up to the hand-over.
            if (Client.updateStage == 0) {
                js5SocketRequest = Js5Endpoint.current().openSocket(GameShell.signLink)
                Client.updateStage = 1
            }
            if (Client.updateStage == 1) {
                val request = js5SocketRequest!!
                // Status 2 counts as a failed connect; any status other than 1 means the socket is
                // still pending, so this pulse stops here.
                if (request.status == 2) {
                    throw IOException("file server connect failed")
                }
                if (request.status != 1) {
                    return
                }
                val socket = request.result as java.net.Socket
                Client.clientSocket = socket
                js5Connection = AsyncConnection.createAsyncConnection(socket, 25000)
                js5SocketRequest = null
                Client.updateStage = 2
            }
            if (Client.updateStage == 2) {
                // Five bytes: the one-byte opcode and the four-byte revision.
                val handshake = com.allabex.game.runetek5.buffer.Packet(5)
                handshake.writeByte(JS5_HANDSHAKE_OPCODE)
                handshake.writeInt(JS5_REVISION)
                js5Connection!!.write(handshake.buffer, 5)
                Client.js5ConnectTime = Utils.time()
                Client.updateStage = 3
            }
            if (Client.updateStage == 3) {
                val connection = js5Connection!!
                if (!connection.available(1)) {
                    // Measured from js5ConnectTime, set when the handshake was written; until the
                    // limit passes, a missing status byte only ends this pulse.
                    if (Utils.time() - Client.js5ConnectTime > JS5_HANDSHAKE_TIMEOUT_MS) {
                        throw IOException("file server handshake timed out")
                    }
                    return
                }
                val status = ByteArray(1)
                connection.read(status, 0, 1)
                if (status[0].toInt() != 0) {
                    // Masked to print unsigned, so a status byte of -1 shows as 255.
                    throw IOException("file server refused the handshake: " + (status[0].toInt() and 0xFF))
                }
                Client.updateStage = 4
            }
            if (Client.updateStage == 4) {
                val loggedIn = MainLogicManager.isInGameStep(ClientState.mainLogicStep)
                Resource.remoteFileRequesterJs5!!.init(js5Connection!!, loggedIn)
                Connection.updateConnection = js5Connection
                // Nulled once the remote file requester owns it, so a later failed connect attempt
                // closes only its own socket and never the connection already handed over.
                js5Connection = null
                Client.updateStage = 0
                // Reset on success, so the next failure again retries at once on the other port.
                Client.failedRequests = 0
            }
        } catch (e: IOException) {
            js5ConnectFailed(e)
        }
    }

    private fun js5ConnectFailed(e: IOException) {
        System.err.println("File server: ${e.message}")
        // Close errors are ignored so that the state below is always reset and the next attempt
        // can start from stage 0.
        try {
            js5Connection?.close()
            Client.clientSocket?.close()
        } catch (ignored: Exception) {
        }
        js5Connection = null
        js5SocketRequest = null
        Client.clientSocket = null
        Client.updateStage = 0
        // The count goes up before the wait is worked out: the first failure gives 1 and a retry
        // at once, the second 100 pulses, the fifth 250, and from the tenth on the cap of 500.
        Client.failedRequests++
        Js5Endpoint.current().swap()
        // The first retry is at once on the other port; later ones wait longer, up to 10 s.
        Client.pulsesBeforeJs5Reconnect = if (Client.failedRequests < 2) 0 else minOf(500, 50 * Client.failedRequests)
    }

    /**
     * Takes this pulse's input: the keys pressed since the last pulse into [Client.KEY_RECORDS], and
     * the mouse position, buttons and actions (into [MouseManager.MOUSE_MOVEMENTS]).
     */
    private fun takeInput() {
        val keys = KeyRecorder.keyRecorder
        Client.maximumHeldKeys = 0
        if (keys != null) {
            keys.prepareAwaitingKeys()
            // The bound is checked before popHead, so when KEY_RECORDS is full no key is popped
            // and lost; the rest stay queued for the next pulse.
            while (Client.maximumHeldKeys < Client.KEY_RECORDS.size) {
                val key = keys.popHead() ?: break
                // The plugins see each key first; one they consume does not reach the client.
                if (key is KeyRecordEntry && PluginRuntime.keyInput(key)) {
                    continue
                }
                if (com.allabex.game.runetek5.client.input.console.Console.takeKey(key)) continue
                // Keyboard movement takes keys only while in game; otherwise they go on to the
                // screens below.
                if (MainLogicManager.isInGameStep(ClientState.mainLogicStep) && com.allabex.game.runetek5.movement.KeyboardMovement.takeKey(key)) continue
                // Type 1 keys reach the plugins' keyReleased but are never consumed here, so
                // releases always go on into KEY_RECORDS.
                val consumed = when (key.getType()) {
                    0 -> com.allabex.game.runetek5.client.features.PluginManagerScreen.keyPressed(key) || PluginRuntime.keyPressed(key)
                    3 -> com.allabex.game.runetek5.client.features.PluginManagerScreen.keyTyped(key) || PluginRuntime.keyTyped(key)
                    1 -> {
                        PluginRuntime.keyReleased(key)
                        false
                    }
                    else -> false
                }
                if (consumed) {
                    continue
                }
                Client.KEY_RECORDS[Client.maximumHeldKeys++] = key
            }
        }
        // Without a mouse recorder the mouse position keeps last pulse's values.
        val mouse = MouseRecord.recorder ?: return
        mouse.syncMouseState()
        Client.mouseX = mouse.getMouseX()
        Client.mouseY = mouse.getMouseY()
        // Cleared each pulse: mouse actions the client did not read last pulse are dropped.
        MouseManager.MOUSE_MOVEMENTS.clear()
        while (true) {
            val action = mouse.nextSubmission() ?: break
            // Wheel actions (type 6, the rotation in the meta) and presses (0 to 2) go to the
            // plugins first; one they consume does not reach the client.
            val clickType = action.getClickType()
            if (clickType == 6 && PluginRuntime.mouseWheel(action.getMeta())) {
                continue
            }
            if (MouseRecord.clicktypeRequiresRecord(clickType) && PluginRuntime.mouseClicked(action, clickType)) {
                continue
            }
            MouseManager.MOUSE_MOVEMENTS.addLast(action)
        }
    }

    /** One logic pulse. */
    @JvmStatic
    fun logicPulse() {
        ClientState.clientCycle++
        takeInput()
        val files = Resource.remoteFileRequesterJs5
        if (files != null && !files.pulse()) {
            // Requests are waiting and no file server connection carries them.
            js5Connect()
        }
        Client.requestManager?.pulse()
        LoginManager.processLogin()
        AccountCreationStage.handleAccountCreationStart()
        PregameHost.pulse()
        PluginRuntime.clientTick()
        SmokeTest.tick()
        StaticMethods.updateSoundSystems()
        SoundResourceManager.loadPendingSong()
        CinematicDirector.tick()
        val step = ClientState.mainLogicStep
        // Loading steps stop here, before any packet decode, entity movement or interface input.
        if (MainLogicManager.isLoadingStep(step)) {
            LoadingStage.cycle()
            return
        }
        if (step === MainLogicStep.STEP_RECONNECTING) {
            // The world login this step started runs in processLogin above; the lost connection
            // was handled where it was found (GuardedPacketDecode), and the new one is the login's.
            return
        }
        if (MainLogicManager.isMapBuildStep(step)) {
            com.allabex.game.runetek5.MapBuildStep.tick(step)
        }
        if (MainLogicManager.isInGameStep(step)) {
            // The transmit counter the update ticks of the packets and scripts compare against
            // advances once per game logic pulse; a game tick (600 ms) is 30 of them.
            ClientState.serverTick++
            PluginRuntime.gameTick()
            // serverTick is raised before this test, so the server tick fires on in-game pulses
            // 30, 60, 90 and so on, not on the first.
            if (ClientState.serverTick % PULSES_PER_GAME_TICK == 0) {
                PluginRuntime.serverTick()
            }
            decodePackets()
            // The interface and varc changes those packets queued, and the friends' logins and logouts.
            com.allabex.game.runetek5.client.periodic.PulseEventHandler.applyDueEvents()
            com.allabex.game.runetek5.interaction.FriendList.announceLoginStates()
            com.allabex.game.runetek5.scene.LocAction.transformObjects()
            com.allabex.game.runetek5.movement.KeyboardMovement.pulse()
            // The players and NPCs walk the steps the update packets queued; the local player's
            // combat reactions follow.
            PlayerUpdate.movePlayers()
            // Slots up to npcCount that are empty or hold no NpcEntity are skipped.
            for (i in 0 until Client.npcCount) {
                val npc = Client.NPC_ARRAY[i]?.value as? NpcEntity ?: continue
                EntityUpdating.move(npc, true)
            }
            PlayerUpdate.MY_PLAYER?.let { PlayerReactions.cycle(it) }
            // Their overhead texts count down a pulse.
            PlayerUpdate.updateHintDetailsOnTick()
            // A cutscene the server started loads, then its actions run and its entities walk.
            com.allabex.game.runetek5.config.cutscene.CutscenePlayer.cycle()
            AreaSoundPlayer.updateAreaSounds()
            // The wave of each running camera shake moves on a step (Shake: its frequency is per step).
            for (i in 0..4) if (Client.CAM_SHAKING[i]) Client.CAM_SHAKE_PHASE[i]++
            if (step === MainLogicStep.STEP_GAME_SCREEN) {
                com.allabex.game.runetek5.client.features.HdOptionsScreen.tick()
                com.allabex.game.runetek5.client.features.PluginManagerScreen.tick()
                com.allabex.game.runetek5.client.features.HdFallback.tick()
                com.allabex.game.runetek5.client.input.camera.Camera.pulseKeys()
                InterfaceInputTick.processRootInterfaceInput()
                MiniMenuInputTick.processMenuInput()
                // Only while a component is held.
                if (com.allabex.game.runetek5.InterfaceDrag.component != null) ComponentDragTick.processDrag()
            }
            // The input the server follows (keys, mouse, camera, focus) and changed preferences
            // join the packets this pulse queued (walks, clicks, interface ops); a connection with
            // nothing to send for 50 pulses gets a keep-alive. They go to the server.
            PacketEncoder.submitQueuedPackets()
            // The keep-alive is queued before the flush, so it goes out in this same pulse.
            BufferedConnectionContext.sendKeepAlive(false)
            flush(Client.GAME_CONNECTION_CONTEXT)
        } else if (MainLogicManager.isLoginLobbyOrGameScreen(step)) {
            // The lobby reads its connection's packets (the world list) and sends what was queued on it.
            if (step === MainLogicStep.STEP_LOBBY_SCREEN) {
                decodePackets()
                flush(Client.LOBBY_CONNECTION_CONTEXT)
            }
            InterfaceInputTick.processRootInterfaceInput()
            MiniMenuInputTick.processMenuInput()
        }
        VideoStreamTick.processVorbisStreams()
    }

    /** Decodes up to [MAX_PACKETS_PER_PULSE] packets from the connection the game state reads. */
    private fun decodePackets() {
        var packets = 0
        // The count is tested first, so the packet after the 200th is not read this pulse; it and
        // any later ones wait for the next pulse.
        while (packets < MAX_PACKETS_PER_PULSE && GuardedPacketDecode.decodePacketFromStream()) {
            packets++
        }
    }

    /** Sends what was queued on [context]; a failed write marks it dropped. */
    private fun flush(context: BufferedConnectionContext) {
        try {
            context.flush()
        } catch (e: IOException) {
            // The error is not rethrown: the pulse goes on, and the dropped flag is what marks the
            // lost connection.
            context.dropped = true
        }
    }

    /** One frame. While loading, the loading screen renderer draws on its own thread. */
    @JvmStatic
    fun redraw() {
        val now = System.currentTimeMillis()
        // lastRedrawTime moves on every call, also when no frame is drawn below, so elapsed counts
        // only from the previous redraw call.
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
        // Tested before the loading check, so a cache switch draws its bar even during a loading
        // step.
        if (CacheSwitch.drawingProgress()) {
            // A cache switch's progress, where the loading screen's renderer stands down, and in
            // place of the login screen while the resumed login connects.
            val colour = Client.DEBUG_DISPLAY_COLOR_INDEX
            LegacyAssetLoadingScreen.drawPlainLoadingBar(LoadingStage.displayedLoadingPercentage, CacheSwitch.progressText() ?: "",
                Client.DEBUG_LOAD_COLOR[colour], Client.DEBUG_BG_COLOR[colour], Client.DEBUG_TEXT_COLOR[colour])
            return
        }
        // Without an active toolkit there is nothing to draw to; the !! calls below rely on this
        // check.
        if (MainLogicManager.isLoadingStep(step) || ClientState.activeToolkit == null) {
            return
        }
        CinematicDirector.frame()
        com.allabex.game.runetek5.client.input.camera.MouseLook.frame()
        if (step === MainLogicStep.STEP_GAME_SCREEN || step === MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY) {
            // A reconnect leaves the game screen without a local player until the world's region
            // makes it again; as during a map build, no frame is drawn until then.
            if (PlayerUpdate.MY_PLAYER == null) return
            GameScreenFrameRender.drawGameFrame(elapsed)
        } else if (!MainLogicManager.isMapBuildStep(step)) {
            MenuScreenFrameRender.drawInterfaceFrame()
        } else {
            return
        }
        // The videos this frame's interfaces drew are kept; the others stop.
        com.allabex.game.runetek5.config.midi.VorbisNode.cleanupStaleStreams()
        CinematicDirector.drawScreenOverlay()
        PluginRuntime.drawFrame(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
        com.obnoria.hud.OrbitHud.frame(ClientState.activeToolkit!!)
        com.allabex.game.runetek5.plugin.PluginCursor.drawSoftware()
        // The frame goes to the canvas; a toolkit that fails to present it falls back to the
        // software one, as the loading screen's renderer does.
        try {
            ClientState.activeToolkit!!.renderFrame()
        } catch (e: FrameRenderException) {
            PacketEncoder.sendErrorToServer(e.message + ClientStartup.activeClient!!.debugString, e)
            Client.loadAssets(0, true)
        }
        SmokeTest.frame()
    }

    /** Closes the connections and stops the loading screen; run once when the client quits. */
    @JvmStatic
    fun quit() {
        // Each shutdown step has its own try, so a failure in one does not keep the later ones
        // from running.
        try {
            PluginRuntime.stop()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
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
