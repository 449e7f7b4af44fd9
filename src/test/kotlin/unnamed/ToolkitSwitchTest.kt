package unnamed

import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import java.awt.GraphicsEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import stubs.server.LoginSettings
import stubs.server.MadeArchives
import stubs.server.RsaKey
import stubs.server.handle

/**
 * The client started on the software toolkit (`--toolkit java`) against the stand-in server, and
 * switched to the modern GL toolkit while in the game by its own `-Dautologin.toolkit=3`. Needs a
 * display and OpenGL (Mesa's software GL under Xvfb, which render.allowsoftgl lets in).
 */
class ToolkitSwitchTest {
    private fun waitFor(what: String, done: () -> Boolean) {
        // Polls every 10 ms for up to 120 s, and names the running toolkit in the timeout message.
        val end = System.currentTimeMillis() + 120000
        while (!done()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what; toolkit ${Renderers.activeToolkit}")
            Thread.sleep(10)
        }
    }

    @Test
    fun `a switch while in the game runs on the new toolkit, and the console then draws`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the client opens a window")
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val loginKey = RsaKey(1024)
        val fileKey = RsaKey(1024)
        val archives = MadeArchives(3200, 3200)
        val masterIndex = archives.masterIndex(fileKey)
        val settings = LoginSettings("player", "secret", loginKey, 727, 3200, 3200, 0)
        Thread {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                // Each connection is handled on a daemon thread of its own.
                Thread { handle(socket, archives, masterIndex, settings) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        System.setProperty("client.relaunch", "false")
        // Lets a software GL implementation be used for the modern toolkit.
        System.setProperty("render.allowsoftgl", "true")
        System.setProperty("autologin", "player:secret")
        // Toolkit 3 is the value the preference checks below expect.
        System.setProperty("autologin.toolkit", "3")
        // Starts on the software toolkit, with --console making the console available.
        RuneTek5.main(arrayOf("--address", "localhost", "--port", server.localPort.toString(), "--toolkit", "java", "--console",
            "--login-modulus", loginKey.modulus.toString(16), "--js5-modulus", fileKey.modulus.toString(16)))

        // The finally stops the loop and closes the server even when a wait fails.
        try {
            // The map build after the switch makes the scene for the new toolkit.
            waitFor("the game's scene on the modern toolkit") {
                // Both at once: the scene made for the modern toolkit, and the loop back on the
                // game screen.
                Resource.mapRegion?.scene?.activeToolkit is ModernGLToolkit && ClientState.mainLogicStep === MainLogicStep.STEP_GAME_SCREEN
            }
            // The same instance, not only the same class.
            assertSame(Renderers.activeToolkit, Resource.mapRegion!!.scene!!.activeToolkit)
            // The running toolkit and the stored choice both name it.
            assertEquals(3, PreferenceManager.preferences!!.activeToolkit!!.value)
            assertEquals(3, PreferenceManager.preferences!!.toolkitDefault!!.value)
            // The console (the backquote key) draws with the fonts made for the new toolkit; a crash
            // in a frame would end the client's loop.
            Console.open()
            val cycle = ClientState.clientCycle
            waitFor("the loop to go on with the console open") { ClientState.clientCycle - cycle > 10 }
            assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
        } finally {
            // Stops the loop as closing the window does, without the window's System.exit.
            val frame = GameShell.engineFrame
            GameShell.engineFrame = null
            ClientStartup.activeClient?.shutdownRequested = true
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "client main" }?.join(20000)
            frame?.dispose()
            server.close()
        }
    }
}
