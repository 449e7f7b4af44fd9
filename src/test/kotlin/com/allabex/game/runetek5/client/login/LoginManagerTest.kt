package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import stubs.server.LoginSession
import stubs.server.LoginSettings
import stubs.server.RsaKey

/**
 * The client's lobby login (LoginManager: connect, the RSA and XTEA login block, the reply and the
 * account details) against the stand-in server's login side on a localhost port.
 */
class LoginManagerTest {
    private val key = RsaKey(1024)
    private val settings = LoginSettings("tester", "secret", key, 727, 3200, 3200, 0, false)
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val home = System.getProperty("user.home")
    private val stockModulus = LoginManager.rsaModulus

    init {
        Thread {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread {
                    socket.use {
                        val input = DataInputStream(it.getInputStream().buffered())
                        LoginSession(it, input, input.read(), settings).run()
                    }
                }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        // The client as the command line leaves it: the lobby at this port, the server's own key.
        WorldConnection.setLobbyConnection("127.0.0.1", server.localPort)
        LoginManager.rsaModulus = BigInteger(key.modulus.toString(16), 16)
        SystemInfo.SYSTEM_INFO = SystemInfo()
        // random.dat is written to the home folder.
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        // The lobby screen's own step, so the step changes the login makes open no interfaces.
        ClientState.mainLogicStep = MainLogicStep.STEP_LOBBY_SCREEN
    }

    @AfterTest
    fun close() {
        server.close()
        LoginManager.rsaModulus = stockModulus
        System.setProperty("user.home", home)
    }

    private fun login(user: String, password: String) {
        LoginManager.lobbyLogin(user, password)
        val end = System.currentTimeMillis() + 10000
        while (LoginManager.isLoginInProgress() && System.currentTimeMillis() < end) {
            LoginManager.processLogin()
            Thread.sleep(5)
        }
    }

    @Test
    fun `a wrong password is refused with code 3, the right one logs in to the lobby`() {
        login("tester", "wrong")
        assertEquals(LoginManager.RESPONSE_INVALID_CREDENTIALS, StaticMethods.lobbyLoginResponse)
        assertEquals(LoginManager.LobbyStage.LOGGED_OUT, LoginManager.lobbyStage)
        assertNull(LoginManager.ssKey)

        login("Tester", "secret")
        assertEquals(LoginManager.RESPONSE_OK, StaticMethods.lobbyLoginResponse)
        assertTrue(LoginManager.currentlyInLobby)
        assertEquals(LoginManager.LobbyStage.LOGGING_IN_LOBBY, LoginManager.lobbyStage)
        assertNotNull(LoginManager.ssKey, "session key from the account details")
        assertEquals("tester", PlayerUpdate.MY_PLAYER_USERNAME)
        assertEquals(LoginSession.PLAYER_INDEX, PlayerUpdate.myPlayerIndex)
    }
}
