package unnamed

import com.allabex.game.runetek5.OverlayManager
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.sound.AudioDefaults
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystem
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.plugin.PluginChatIcons
import com.allabex.game.runetek5.plugin.PluginCursor
import com.allabex.game.runetek5.plugin.PluginImage
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.obnoria.bot.Bot
import java.awt.GraphicsEnvironment
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.TestMethodOrder
import stubs.server.Js5Session
import stubs.server.LoginSession
import stubs.server.LoginSettings
import stubs.server.MadeArchives
import stubs.server.RsaKey

/**
 * The client as its command line starts it (RuneTek5 -> client.main -> GameShell's loop), against
 * the stand-in server on a localhost port, logged in by its own `-Dautologin`. Needs a display.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ClientStartTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, and binding to loopback keeps the server off
         * other interfaces; the client is given server.localPort below.
         */
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        /**
         * The watcher thread writes these lists while the test thread reads them, and
         * copy-on-write lets both iterate without locking.
         */
        private val stages = CopyOnWriteArrayList<LoadingStage>()
        private val steps = CopyOnWriteArrayList<MainLogicStep>()
        private val percents = CopyOnWriteArrayList<Int>()
        /**
         * Every world login's socket in arrival order, so a case can close the newest one to cut
         * the live connection.
         */
        private val worldSockets = CopyOnWriteArrayList<java.net.Socket>()

        @BeforeAll @JvmStatic
        fun start() {
            // On a headless JVM this skips every case in the class instead of failing them.
            assumeFalse(GraphicsEnvironment.isHeadless(), "the client opens a window")
            // Two separate keys: the login and the file server check against their own moduli,
            // passed below as --login-modulus and --js5-modulus.
            val loginKey = RsaKey(1024)
            val fileKey = RsaKey(1024)
            val archives = MadeArchives(3200, 3200)
            // The master index is made with fileKey, so the client's --js5-modulus must be
            // fileKey's modulus.
            val masterIndex = archives.masterIndex(fileKey)
            // The game window 746 opens at world entry: its minimap draws, and the mouse picks the ground in its game view.
            val settings = LoginSettings("player", "secret", loginKey, 727, 3200, 3200, 0, 746)
            daemon {
                while (!server.isClosed) {
                    // stop() closes the server, which makes accept throw and ends this loop.
                    val socket = try { server.accept() } catch (e: Exception) { break }
                    daemon {
                        // A session that throws, or a client that drops its connection, ends only
                        // this connection's thread.
                        runCatching {
                            socket.use {
                                val input = DataInputStream(it.getInputStream().buffered())
                                // The first byte chooses the session. Any other value, including
                                // -1 at end of stream, matches no branch, and use closes the
                                // socket unanswered.
                                when (val opcode = input.read()) {
                                    15 -> Js5Session(it, input, archives, masterIndex).run()
                                    // The socket is listed before its session runs, so it is in
                                    // the list for as long as it is open.
                                    LoginSession.GAMELOGIN -> { worldSockets.add(it); LoginSession(it, input, opcode, settings).run() }
                                    LoginSession.LOBBYLOGIN -> LoginSession(it, input, opcode, settings).run()
                                }
                            }
                        }
                    }
                }
            }
            // What the loop sets, as often as it may change (a stage lasts at least one pulse).
            daemon {
                while (true) {
                    // A value is added only when it differs from the last one recorded, so each
                    // list holds the changes once each, in order.
                    LoadingStage.LOADING_STAGE?.let { if (stages.lastOrNull() !== it) stages.add(it) }
                    ClientState.mainLogicStep?.let { if (steps.lastOrNull() !== it) steps.add(it) }
                    LoadingStage.displayedLoadingPercentage.let { if (percents.lastOrNull() != it) percents.add(it) }
                    // Polling every 1 ms keeps the check well inside a pulse.
                    Thread.sleep(1)
                }
            }
            // The cache, preferences and random.dat go to the home folder.
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            System.setProperty("client.relaunch", "false")
            // The name and password the server's LoginSettings accepts.
            System.setProperty("autologin", "player:secret")
            // Mouse-look off: the mouse picks with the pointer (on, the unfocused canvas would take
            // the first click as its focus click).
            System.setProperty("obnoria.mouselook", "false")
            // The scene of the server's size (the launcher's render distance of 2 makes it larger,
            // slower for the software toolkit to draw than the loop's pulse count below allows on a
            // loaded machine).
            System.setProperty("client.renderDistance", "1")
            // The loop runs on its own thread ("client main", joined in stop), so the cases below
            // wait on its state instead of on main.
            RuneTek5.main(arrayOf("--address", "localhost", "--port", server.localPort.toString(),
                "--login-modulus", loginKey.modulus.toString(16), "--js5-modulus", fileKey.modulus.toString(16)))
        }

        /** Stops the loop as closing the window does, without the window's System.exit. */
        @AfterAll @JvmStatic
        fun stop() {
            // With no window there is no loop to stop.
            val frame = GameShell.engineFrame ?: return
            // Cleared before shutdownRequested is set; the frame is disposed only after the loop's
            // thread has ended.
            GameShell.engineFrame = null
            ClientStartup.activeClient?.shutdownRequested = true
            // Waits at most 20 s for the loop's thread, then goes on whether or not it ended.
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "client main" }?.join(20000)
            frame.dispose()
            server.close()
        }

        /**
         * Daemon threads never keep the JVM alive once the tests end.
         */
        private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()

        /**
         * Polls every 10 ms for up to 90 s, and on timeout fails with the stages and steps seen so
         * far.
         */
        private fun waitFor(what: String, done: () -> Boolean) {
            val end = System.currentTimeMillis() + 90000
            while (!done()) {
                assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what; stages $stages, steps $steps")
                Thread.sleep(10)
            }
        }
    }

    @Test
    fun `the client goes through its loading stages in order to the login screen`() {
        // All cases share one client, and only the last one's place is fixed, so each case first
        // waits for the state it needs.
        waitFor("the login screen") { MainLogicStep.STEP_LOGIN_SCREEN in steps }
        val order = LoadingStage.getValues().toList()
        assertEquals(LoadingStage.INITIALIZE_JS5, stages.first())
        assertEquals(LoadingStage.PREPARE_PLAYER, stages.last())
        // Sorting by declared position must leave the list unchanged: no stage came twice or out
        // of order.
        assertEquals(stages.sortedBy { order.indexOf(it) }, stages, "stages in order")
        // The 1 ms poll may miss a short stage, but it must still see more than half of them.
        assertTrue(stages.size > order.size / 2, "stages seen: $stages")
        assertEquals(100, percents.last(), "percents $percents")
        assertEquals(listOf(MainLogicStep.STEP_STARTUP, MainLogicStep.STEP_LOGIN_SCREEN), steps.take(2))
    }

    @Test
    fun `a start that got through leaves safe mode off for the next start`() {
        waitFor("the login screen") { MainLogicStep.STEP_LOGIN_SCREEN in steps }
        // The preferences as the next start reads them: safe mode 1 would force it onto toolkit 0.
        val preferences = PreferenceManager.getGamePreferences()
        assertEquals(0, preferences.safeMode!!.value)
        // The first start's volume repair moved the stock music level to its own default.
        assertEquals(AudioDefaults.MUSIC, preferences.musicVolume!!.value)
    }

    @Test
    fun `in WASD mode a left click on the ground starts an attack, Space rolls, C turns mouse-look on and off`() {
        // The stand-in's first player update gives the player its appearance and announces the relay.
        waitFor("the free-combat relay") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && FreeCombatNet.acknowledged() }
        // The pointer moves first, and the 300 ms pause lets frames see it there before the press.
        mouse(MouseEvent.MOUSE_MOVED, 382, 422)
        Thread.sleep(300)
        click(382, 422, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK)
        // lastSentSeq > 0 shows the attack was also sent on the relay, not only started locally.
        waitFor("the attack") { CombatController.state === CombatController.State.ATTACK && FreeCombatNet.lastSentSeq > 0 }
        // Each pulse's combat cycle plays the (blank, 0.6 s) swing to its end.
        waitFor("the attack's end") { CombatController.state === CombatController.State.NONE }
        // Key events go straight to the recorder, not through AWT, so the canvas needs no focus.
        val keys = KeyRecorder.keyRecorder as CanvasKeyRecorder
        fun key(code: Int, char: Char) {
            // Press, type and release, in the order AWT delivers a key stroke.
            keys.keyPressed(KeyEvent(canvas(), KeyEvent.KEY_PRESSED, 0L, 0, code, char))
            keys.keyTyped(KeyEvent(canvas(), KeyEvent.KEY_TYPED, 0L, 0, KeyEvent.VK_UNDEFINED, char))
            keys.keyReleased(KeyEvent(canvas(), KeyEvent.KEY_RELEASED, 0L, 0, code, char))
        }
        key(KeyEvent.VK_SPACE, ' ')
        waitFor("the roll") { CombatController.state === CombatController.State.ROLL }
        key(KeyEvent.VK_C, 'c')
        waitFor("mouse-look on") { MouseLook.enabled }
        // The second C is checked too, so later cases start with mouse-look off.
        key(KeyEvent.VK_C, 'c')
        waitFor("mouse-look off") { !MouseLook.enabled }
    }

    private fun canvas() = (MouseRecord.recorder as MouseManager).canvasComponent!!

    /**
     * dispatchEvent hands the event to the canvas's listeners on this thread, not through the
     * event queue.
     */
    private fun mouse(id: Int, x: Int, y: Int, button: Int = MouseEvent.NOBUTTON, mask: Int = 0) =
        canvas().dispatchEvent(MouseEvent(canvas(), id, System.currentTimeMillis(), mask, x, y, 1, false, button))

    /** Waits for [count] pulses of the loop, however slow the machine runs it. */
    private fun pulses(count: Int) {
        val from = ClientState.clientCycle
        // A stalled loop fails here after waitFor's 90 s.
        waitFor("$count pulses") { ClientState.clientCycle >= from + count }
    }

    private fun click(x: Int, y: Int, button: Int, mask: Int) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, button, mask)
        // The release carries no modifier mask: no button is still held after it.
        mouse(MouseEvent.MOUSE_RELEASED, x, y, button)
    }

    @Test
    fun `at world entry the camera looks down at the player's tile from above, and the arrow keys turn and pitch it`() {
        // The player index must be the one the server gave, not some other player.
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && PlayerUpdate.MY_PLAYER?.playerIndex == LoginSession.PLAYER_INDEX }
        val at = PlayerUpdate.MY_PLAYER!!.absolutePosition.coords
        val ground = MapRegion.tileheightForAbsolutePosition(at.x.toInt(), at.z.toInt(), PlayerUpdate.MY_PLAYER_PLANE)
        // Z is smaller higher up. With the 512 units a tile that "two tiles" and 1024 imply, the
        // camera is more than two tiles above the ground.
        waitFor("the camera two tiles above the ground") { ground - Camera.cameraPositionAbsoluteZ > 1024 }
        // An earlier case's roll or mouse-look may leave it moving: the frame's view and the
        // overlays' projection are compared with the camera at rest.
        waitFor("the camera at rest") {
            // At rest when the angles and position read now equal those read 3 pulses later.
            val from = listOf(Camera.camAngleY.toInt(), Camera.cameraYaw, Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteY)
            pulses(3)
            from == listOf(Camera.camAngleY.toInt(), Camera.cameraYaw, Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteY)
        }
        // The frame's view puts the player's tile ahead of the camera, at the middle of the view.
        val eye = FloatArray(3).also { Camera.sunMatrix.calculatePerspective(at.x, ground.toFloat(), at.z, it) }
        assertTrue(eye[2] > 0 && abs(eye[0]) < eye[2] / 10 && abs(eye[1]) < eye[2] / 10, "the player's tile in view at ${eye.toList()}")
        // The plugins' overlays project it there too.
        val drawn = OverlayManager.projectEntityToScreen(0, 0, 0, PlayerUpdate.MY_PLAYER)
        // Screen offset from the picking projection's centre; each axis must be under 60 pixels.
        val off = listOf(OverlayManager.projectedScreenPosition[0] - Camera.pickingProjectionCenterX, OverlayManager.projectedScreenPosition[1] - Camera.pickingProjectionCenterY)
        assertTrue(drawn && off.all { abs(it) < 60 }, "the overlays' projection of the player's tile off the view's centre by $off")
        val keys = KeyRecorder.keyRecorder as CanvasKeyRecorder
        fun hold(code: Int, what: String, done: () -> Boolean) {
            keys.keyPressed(KeyEvent(canvas(), KeyEvent.KEY_PRESSED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED))
            waitFor(what, done)
            keys.keyReleased(KeyEvent(canvas(), KeyEvent.KEY_RELEASED, 0L, 0, code, KeyEvent.CHAR_UNDEFINED))
        }
        // Angle change wrapped into -8192..8191 on a circle of 16384. From 16000 to 100: (100 -
        // 16000 + 8192) mod 16384 = 8676, minus 8192 gives +484.
        fun turn(from: Float) = ((Camera.camAngleY - from).toInt() + 8192).mod(16384) - 8192
        val yaw = Camera.camAngleY
        // Left turns negative, here past -1024, a sixteenth of the circle.
        hold(KeyEvent.VK_LEFT, "a turn left") { turn(yaw) < -1024 }
        hold(KeyEvent.VK_RIGHT, "a turn right") { turn(yaw) > 0 }
        val tilt = Camera.cameraYaw
        hold(KeyEvent.VK_UP, "a steeper view") { Camera.cameraYaw > tilt + 1024 }
        val steep = Camera.cameraYaw
        hold(KeyEvent.VK_DOWN, "a flatter view") { Camera.cameraYaw < steep - 512 }
        // Let go, the camera comes to rest.
        pulses(20)
        val rest = Camera.camAngleY
        pulses(10)
        assertEquals(rest, Camera.camAngleY, 1f)
    }

    @Test
    fun `in game each pulse of the loop counts a client cycle and a game pulse`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        assertEquals(GameState.LOGGED_INGAME, Client.gameState)
        val cycle = ClientState.clientCycle
        val tick = ClientState.serverTick
        Thread.sleep(500)
        val cycles = ClientState.clientCycle - cycle
        // 50 pulses a second gives 25 in 500 ms; 5..40 allows a slow machine and sleep jitter.
        assertTrue(cycles in 5..40, "50 pulses a second: $cycles in 500 ms")
        // Read while the loop runs: a pulse may be between its two counts.
        assertTrue(ClientState.serverTick - tick - cycles in -1..1, "each pulse in game is a game pulse")
        // The map region the world sent was read in game: the local player stands at its spawn.
        assertEquals(3200 to 3200, Bot.getMyPlayerX() to Bot.getMyPlayerY())
    }

    @Test
    fun `a lost world connection reconnects, and the world's region makes the local player again`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && PlayerUpdate.MY_PLAYER?.playerIndex == LoginSession.PLAYER_INDEX }
        Thread.sleep(300)
        // Kept to tell the reconnect's new player from this one by identity.
        val before = PlayerUpdate.MY_PLAYER
        // Steps recorded from this index on belong to the reconnect.
        val from = steps.size
        // The reconnect's own world login adds a new socket to the list.
        worldSockets.last().close()
        waitFor("the reconnect") { PlayerUpdate.MY_PLAYER.let { it != null && it !== before } && ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        // The game screen draws on with the new player (a crash in a frame would end the client).
        Thread.sleep(500)
        val after = steps.drop(from)
        assertTrue(MainLogicStep.STEP_RECONNECTING in after && MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD in after, "steps $after")
        assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
    }

    // Last: the walk leaves the spawn tile that the loop's case checks.
    @Order(Int.MAX_VALUE)
    @Test
    fun `a right-click on the ground opens the mini menu, and its first entry walks the player there`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && PlayerUpdate.MY_PLAYER?.playerIndex == LoginSession.PLAYER_INDEX }
        // AWT's mouse events into the canvas's recorder: the ground below the player, hovered a
        // second (the frames build the menu's entries), then right-clicked.
        mouse(MouseEvent.MOUSE_MOVED, 382, 422)
        Thread.sleep(1000)
        // Read after the hover, before the click, so any change comes from the menu's walk.
        val from = Bot.getMyPlayerX() to Bot.getMyPlayerY()
        click(382, 422, MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK)
        waitFor("the mini menu") { MiniMenu.isOpen }
        // Frames draw the open menu; its first entry's row starts below the 22-pixel title.
        pulses(5)
        assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
        // Middle of the menu's width; 26 = the 22-pixel title + 4 pixels into the first row.
        val x = StaticMethods.menuOpenX + MiniMenu.menuWidth / 2
        val y = StaticMethods.menuOpenY + 26
        mouse(MouseEvent.MOUSE_MOVED, x, y)
        // The menu takes a pulse's first mouse record: the press comes pulses after the move.
        pulses(3)
        click(x, y, MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK)
        // The menu closed and the player moved off the tile read before the click.
        waitFor("the walk") { !MiniMenu.isOpen && (Bot.getMyPlayerX() to Bot.getMyPlayerY()) != from }
    }

    @Test
    fun `in the game window 746 the minimap draws the map's floor with the player's dot at its centre`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && ClientState.BASE_WINDOW_ID == 746 }
        val minimap = Interface.INTERFACES!![746]!!.components[190]!!
        val (w, h) = minimap.width to minimap.height
        // Read while the loop draws: until the minimap is drawn over it, the game view shows there.
        waitFor("the minimap at ${minimap.x},${minimap.y}") {
            // Masked to RGB so the alpha byte never splits one colour into two.
            val rgb = ClientState.activeToolkit!!.copyPixelRectangle(minimap.x, minimap.y, w, h).map { it and 0xffffff }
            // The most frequent colour is taken as the floor.
            val floor = rgb.groupingBy { it }.eachCount().maxBy { it.value }.key
            val green = floor shr 8 and 0xff
            // Mostly the green underlay's colour, the sand path's, and the 3x3 white dot of the player.
            rgb[h / 2 * w + w / 2] == 0xffffff && rgb.count { it == 0xffffff } == 9 && rgb.toSet().size == 3 &&
                green > (floor shr 16) && green > (floor and 0xff)
        }
        // The plugins are told where it was drawn.
        assertEquals(listOf(minimap.x, minimap.y, w, h), listOf(PluginRuntime.minimapX, PluginRuntime.minimapY, PluginRuntime.minimapWidth, PluginRuntime.minimapHeight))
    }

    @Test
    fun `in the game window 746 mouse-look draws its reticle at the view's centre, and none once it is turned off`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && ClientState.BASE_WINDOW_ID == 746 }
        // The ring's pixel 5 right of the centre, clearly lighter than the ground at the centre (the
        // ground's own texture varies it by a few steps).
        fun ring() = ClientState.activeToolkit!!.copyPixelRectangle(MouseLook.centreX, MouseLook.centreY, 6, 1).let { (it[5] shr 8 and 0xff) - (it[0] shr 8 and 0xff) > 32 }
        MouseLook.toggle()
        // The finally turns mouse-look back off even if the wait times out, so later cases are not
        // left capturing.
        try {
            waitFor("the reticle") { MouseLook.capturing && ring() }
        } finally {
            MouseLook.toggle()
        }
        waitFor("mouse-look off") { !MouseLook.capturing }
        pulses(5)
        // Twenty samples 10 ms apart, none of which may show the ring.
        assertTrue((1..20).none { ring().also { Thread.sleep(10) } }, "a reticle with mouse-look off")
    }

    @Test
    fun `in game the local player's overhead text is gone once its pulses have counted down`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN && PlayerUpdate.MY_PLAYER != null }
        val player = PlayerUpdate.MY_PLAYER!!
        player.setHintDetails("hello", 0, 0, 10)
        waitFor("the overhead text's end") { player.hintDetails!!.text == null }
    }

    @Test
    fun `in game each frame steps the particle systems and retires one that timed out`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        // Last stepped 1000 cycles ago, past the 750 a system lives without a step.
        val stale = ParticleSystem(ClientState.clientCycle - 1000, false)
        waitFor("the timed-out system in the removal ring") { stale in ParticleSystemManager.particleSystemsAwaitingRemoval!! }
    }

    @Test
    fun `in game a plugin's chat icon follows the game's name icons, and its cursor stays on the canvas`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        val icons = StaticMedia.nameIconSprites!!.size
        // add returns the new icon's index: the first one after the game's own icons.
        assertEquals(icons, PluginChatIcons.add(PluginImage(1, 1, IntArray(1))))
        PluginCursor.set(PluginImage(2, 2, IntArray(4) { -1 }), 0, 0)
        // Counted before the pause, so a rise shows the software cursor was drawn since.
        val frames = PluginCursor.softwareFrames
        // The frames set the game's cursor: the plugin's takes its place.
        Thread.sleep(300)
        assertEquals(-3, CursorManager.currentCursor)
        // A hardware cursor counts no frames, so the frame count is checked only on the software
        // path.
        assertTrue(!PluginCursor.isSoftware() || PluginCursor.softwareFrames > frames)
        // Restores the game's cursor for the other cases.
        PluginCursor.reset()
    }
}
