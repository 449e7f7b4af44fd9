package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.obnoria.bot.Bot
import java.awt.GraphicsEnvironment
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeFalse
import org.junit.jupiter.api.BeforeAll
import stubs.server.Js5Session
import stubs.server.LoginSession
import stubs.server.LoginSettings
import stubs.server.MadeArchives
import stubs.server.RsaKey

/**
 * The client as its command line starts it (RuneTek5 -> client.main -> GameShell's loop), against
 * the stand-in server on a localhost port, logged in by its own `-Dautologin`. Needs a display.
 */
class ClientStartTest {
    companion object {
        private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        private val stages = CopyOnWriteArrayList<LoadingStage>()
        private val steps = CopyOnWriteArrayList<MainLogicStep>()
        private val percents = CopyOnWriteArrayList<Int>()
        private val worldSockets = CopyOnWriteArrayList<java.net.Socket>()

        @BeforeAll @JvmStatic
        fun start() {
            assumeFalse(GraphicsEnvironment.isHeadless(), "the client opens a window")
            val loginKey = RsaKey(1024)
            val fileKey = RsaKey(1024)
            val archives = MadeArchives(3200, 3200)
            val masterIndex = archives.masterIndex(fileKey)
            val settings = LoginSettings("player", "secret", loginKey, 727, 3200, 3200, 0)
            daemon {
                while (!server.isClosed) {
                    val socket = try { server.accept() } catch (e: Exception) { break }
                    daemon {
                        runCatching {
                            socket.use {
                                val input = DataInputStream(it.getInputStream().buffered())
                                when (val opcode = input.read()) {
                                    15 -> Js5Session(it, input, archives, masterIndex).run()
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
                    LoadingStage.LOADING_STAGE?.let { if (stages.lastOrNull() !== it) stages.add(it) }
                    ClientState.mainLogicStep?.let { if (steps.lastOrNull() !== it) steps.add(it) }
                    LoadingStage.displayedLoadingPercentage.let { if (percents.lastOrNull() != it) percents.add(it) }
                    Thread.sleep(1)
                }
            }
            // The cache, preferences and random.dat go to the home folder.
            System.setProperty("user.home", Files.createTempDirectory("home").toString())
            System.setProperty("client.relaunch", "false")
            System.setProperty("autologin", "player:secret")
            RuneTek5.main(arrayOf("--address", "localhost", "--port", server.localPort.toString(),
                "--login-modulus", loginKey.modulus.toString(16), "--js5-modulus", fileKey.modulus.toString(16)))
        }

        /** Stops the loop as closing the window does, without the window's System.exit. */
        @AfterAll @JvmStatic
        fun stop() {
            val frame = GameShell.engineFrame ?: return
            GameShell.engineFrame = null
            ClientStartup.activeClient?.shutdownRequested = true
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "client main" }?.join(20000)
            frame.dispose()
            server.close()
        }

        private fun daemon(body: () -> Unit) = Thread(body).apply { isDaemon = true }.start()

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
        waitFor("the login screen") { MainLogicStep.STEP_LOGIN_SCREEN in steps }
        val order = LoadingStage.getValues().toList()
        assertEquals(LoadingStage.INITIALIZE_JS5, stages.first())
        assertEquals(LoadingStage.PREPARE_PLAYER, stages.last())
        assertEquals(stages.sortedBy { order.indexOf(it) }, stages, "stages in order")
        assertTrue(stages.size > order.size / 2, "stages seen: $stages")
        assertEquals(100, percents.last(), "percents $percents")
        assertEquals(listOf(MainLogicStep.STEP_STARTUP, MainLogicStep.STEP_LOGIN_SCREEN), steps.take(2))
    }

    @Test
    fun `a start that got through leaves safe mode off for the next start`() {
        waitFor("the login screen") { MainLogicStep.STEP_LOGIN_SCREEN in steps }
        // The preferences as the next start reads them: safe mode 1 would force it onto toolkit 0.
        assertEquals(0, PreferenceManager.getGamePreferences().safeMode!!.value)
    }

    @Test
    fun `in game each pulse of the loop counts a client cycle and a game pulse`() {
        waitFor("the game screen") { ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        assertEquals(GameState.LOGGED_INGAME, Client.gameState)
        val cycle = ClientState.clientCycle
        val tick = ClientState.serverTick
        Thread.sleep(500)
        val cycles = ClientState.clientCycle - cycle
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
        val before = PlayerUpdate.MY_PLAYER
        val from = steps.size
        worldSockets.last().close()
        waitFor("the reconnect") { PlayerUpdate.MY_PLAYER.let { it != null && it !== before } && ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN }
        // The game screen draws on with the new player (a crash in a frame would end the client).
        Thread.sleep(500)
        val after = steps.drop(from)
        assertTrue(MainLogicStep.STEP_RECONNECTING in after && MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD in after, "steps $after")
        assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
    }
}
