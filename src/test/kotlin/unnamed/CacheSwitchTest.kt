package unnamed

import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.js5.Js5Endpoint
import com.allabex.game.runetek5.rendering.Renderers
import java.awt.GraphicsEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse
import stubs.server.GameConnection
import stubs.server.LoginSettings
import stubs.server.MadeArchives
import stubs.server.RsaKey
import stubs.server.handle

/**
 * The client against the stand-in server whose world list marks its world as one with a cache of
 * its own: the world login from the lobby waits for a cache switch (CacheSwitch), whose loading
 * stages load the running toolkit's assets again from the world's files. Needs a display.
 */
class CacheSwitchTest {
    @Test
    fun `a world with its own cache is entered after a switch that loads the toolkit's assets again`() {
        // The test is skipped, not failed, on a machine without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the client opens a window")
        // Port 0 takes a free port on loopback; the client is given that port below.
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        // Login and file checks use separate keys, and both moduli are passed to the client in
        // hex.
        val loginKey = RsaKey(1024)
        val fileKey = RsaKey(1024)
        val archives = MadeArchives(3200, 3200)
        val masterIndex = archives.masterIndex(fileKey)
        // customCache = true marks the world as having its own cache, which is what forces the
        // switch.
        val settings = LoginSettings("player", "secret", loginKey, 727, 3200, 3200, 0, customCache = true)
        Thread {
            while (!server.isClosed) {
                // accept throws once the socket is closed in finally, which ends this loop.
                val socket = try { server.accept() } catch (e: Exception) { break }
                // Connection threads are daemons so they never keep the JVM alive.
                Thread { handle(socket, archives, masterIndex, settings) }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        // A fresh user.home keeps the client's saved files inside a temp directory.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        System.setProperty("client.relaunch", "false")
        // Autologin with the world set takes the client straight to the world with its own cache.
        System.setProperty("autologin", "player:secret")
        System.setProperty("autologin.world", GameConnection.WORLD.toString())
        RuneTek5.main(arrayOf("--address", "localhost", "--port", server.localPort.toString(), "--toolkit", "java",
            "--login-modulus", loginKey.modulus.toString(16), "--js5-modulus", fileKey.modulus.toString(16)))

        try {
            val end = System.currentTimeMillis() + 120000
            // Both must hold: the active file endpoint belongs to the world, and the game screen
            // is reached. Polls every 10 ms for up to 120 s.
            while (Js5Endpoint.active?.worldId != GameConnection.WORLD || ClientState.mainLogicStep !== MainLogicStep.STEP_GAME_SCREEN) {
                assertTrue(System.currentTimeMillis() < end, "timed out waiting for the game on the world's files; step ${ClientState.mainLogicStep}")
                Thread.sleep(10)
            }
            // The switch dropped the fonts and sprites; its reload made them again for the toolkit.
            assertNotNull(Renderers.FONT_RENDERER)
            assertNotNull(StaticMedia.nameIconSprites)
            // More than 10 cycles in one second shows the loop still runs after the switch.
            val cycle = ClientState.clientCycle
            Thread.sleep(1000)
            assertTrue(ClientState.clientCycle - cycle > 10, "the loop goes on in the game")
            assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
        } finally {
            // Stops the loop as closing the window does, without the window's System.exit.
            val frame = GameShell.engineFrame
            GameShell.engineFrame = null
            ClientStartup.activeClient?.shutdownRequested = true
            // Waits up to 20 s for the "client main" thread to end before its window is disposed.
            Thread.getAllStackTraces().keys.firstOrNull { it.name == "client main" }?.join(20000)
            frame?.dispose()
            // Closing the socket ends the accept loop.
            server.close()
        }
    }
}
