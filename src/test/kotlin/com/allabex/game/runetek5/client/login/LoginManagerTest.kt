package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.network.packet.ServerProt
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.systeminfo.SystemInfo
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.obnoria.pregame.NewSchool99
import com.obnoria.pregame.PregameAction
import com.obnoria.pregame.PregameSnapshot
import com.obnoria.pregame.PregameStage
import com.obnoria.pregame.PregameStateLogic
import com.obnoria.pregame.PregameSurface
import java.awt.Canvas
import java.awt.image.BufferedImage
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import javax.swing.JSlider
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertSame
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
    private val settings = LoginSettings("tester", "secret", key, 727, 3200, 3200, 0)
    /**
     * A backlog of 50 covers the several connections a test opens, such as lobby and world logins
     * and the retries.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val home = System.getProperty("user.home")
    /**
     * Kept so close() can restore the client's own modulus for other tests.
     */
    private val stockModulus = LoginManager.rsaModulus

    init {
        Thread {
            while (!server.isClosed) {
                // Closing the server makes accept throw, which ends this loop.
                val socket = try { server.accept() } catch (e: Exception) { break }
                Thread {
                    socket.use {
                        val input = DataInputStream(it.getInputStream().buffered())
                        // The first byte is read here and passed to the session along with the
                        // stream.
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

    /**
     * The login advances only through processLogin. It is pumped every 5 ms until it finishes or
     * 10 s pass.
     */
    private fun login(start: () -> Unit) {
        start()
        val end = System.currentTimeMillis() + 10000
        while (LoginManager.isLoginInProgress() && System.currentTimeMillis() < end) {
            LoginManager.processLogin()
            Thread.sleep(5)
        }
    }

    @Test
    fun `a wrong password is refused with code 3, the right one logs in to the lobby and on to a world`() {
        login { LoginManager.lobbyLogin("tester", "wrong") }
        assertEquals(LoginManager.RESPONSE_INVALID_CREDENTIALS, StaticMethods.lobbyLoginResponse)
        assertEquals(LoginManager.LobbyStage.LOGGED_OUT, LoginManager.lobbyStage)
        assertNull(LoginManager.ssKey)

        login { LoginManager.lobbyLogin("Tester", "secret") }
        assertEquals(LoginManager.RESPONSE_OK, StaticMethods.lobbyLoginResponse)
        assertTrue(LoginManager.currentlyInLobby)
        assertEquals(LoginManager.LobbyStage.LOGGING_IN_LOBBY, LoginManager.lobbyStage)
        assertNotNull(LoginManager.ssKey, "session key from the account details")
        assertEquals("tester", PlayerUpdate.MY_PLAYER_USERNAME)
        assertEquals(LoginSession.PLAYER_INDEX, PlayerUpdate.myPlayerIndex)

        // From the lobby to a world: the stored session key stands for the name and password, and
        // the world's first packet (the map region) reads through the client's paired ISAAC ciphers.
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD
        LoginManager.setGameHost(server.localPort + ConnectionInfo.PORT_OFFSET, "127.0.0.1")
        login { LoginManager.worldLoginWithStoredCredentials(1) }
        assertEquals(LoginManager.RESPONSE_OK, StaticMethods.worldLoginResponse)
        assertEquals(false, LoginManager.currentlyInLobby)
        val readFrame = PacketDecoder::class.java.getDeclaredMethod("readFrame", BufferedConnectionContext::class.java)
        readFrame.isAccessible = true
        val context = Client.GAME_CONNECTION_CONTEXT
        val end = System.currentTimeMillis() + 10000
        // readFrame is private. It is polled until it reports a whole frame.
        while (readFrame.invoke(PacketDecoder, context) != true && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(ServerProt.REBUILD_NORMAL, context.currentPacket)
        // The player's position block (30 bits, then 18 for each other slot), then map size,
        // centre chunk x and y, a byte, then four keys for each of the 2 x 2 regions.
        assertEquals((30 + 2046 * 18 + 7) / 8 + 6 + 4 * 16, context.currentPacketSize)
        context.closeConnection()
    }

    @Test
    fun `the pre-game screen's login starts the lobby login with its name and password, and a refusal puts its text on the screen`() {
        // The pulse is inside the start block, so the host has begun the login before the loop
        // tests isLoginInProgress.
        login { PregameHost.act(PregameAction.Login("pregame", "wrong")); PregameHost.pulse() }
        assertEquals("pregame", LoginManager.loginUsername)
        assertEquals(LoginManager.RESPONSE_INVALID_CREDENTIALS, StaticMethods.lobbyLoginResponse)
        assertEquals(PregameStateLogic.loginError(LoginManager.RESPONSE_INVALID_CREDENTIALS), NewSchool99.snapshot.error)
        assertEquals(PregameStage.LOGIN, NewSchool99.snapshot.stage)
    }

    @Test
    fun `the pre-game screen's music slider raises its volume, and the host sets the game's music volume`() {
        // The host's volume change writes into these preferences, so they must exist first.
        PreferenceManager.preferences = GamePreferences(Client.CURRENT_GAME!!)
        val raised = ArrayList<PregameAction>()
        val surface = PregameSurface { raised += it; PregameHost.act(it) }
        surface.updateSnapshot(PregameSnapshot(stage = PregameStage.SETTINGS))
        // Setting the slider's value fires the surface's callback, just as a drag would.
        surface.components.filterIsInstance<JSlider>().first { it.name == "Music" }.value = 25
        PregameHost.pulse()
        assertEquals(listOf<PregameAction>(PregameAction.SetVolume("music", 25)), raised)
        assertEquals(25, PreferenceManager.preferences!!.musicVolume!!.value)
    }

    @Test
    fun `a server that can't be reached is tried three times, then the login times out`() {
        // The port is bound and then closed at once, so nothing is listening on it.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        WorldConnection.setLobbyConnection("127.0.0.1", closed)
        login { LoginManager.lobbyLogin("tester", "secret") }
        assertEquals(LoginManager.RESPONSE_TIMEOUT, StaticMethods.lobbyLoginResponse)
        assertEquals(LoginManager.LobbyStage.LOGGED_OUT, LoginManager.lobbyStage)
    }

    @Test
    fun `a reconnect's world login resets the session and goes back to the game screen`() {
        login { LoginManager.lobbyLogin("tester", "secret") }
        // The reconnect sends the window mode and the preferences' anti-aliasing preview (defaults here).
        PreferenceManager.preferences = GamePreferences(Client.CURRENT_GAME!!)
        // As ConnectionLostHandler's step change does: the reconnect step starts the world login.
        ClientState.mainLogicStep = MainLogicStep.STEP_RECONNECTING
        LoginManager.setGameHost(server.localPort + ConnectionInfo.PORT_OFFSET, "127.0.0.1")
        login { LoginManager.worldLoginWithStoredCredentials(1) }
        assertEquals(LoginManager.RESPONSE_OK, StaticMethods.worldLoginResponse)
        assertEquals(MainLogicStep.STEP_GAME_SCREEN, ClientState.mainLogicStep)
        // The old session's players are gone until the world sends them again.
        assertNull(PlayerUpdate.MY_PLAYER)

        // The first map region after the login starts with the local player's block: the player
        // stands at the spawn (3200, 3200) in the scene the region after the block frames (base
        // 3152), and the game screen waits in the map build step while it is built.
        ServedArchive.loadTypeLists()
        // The map build step shows the last frame again: headless, the canvas draws into an image.
        val canvas = object : Canvas() { override fun getGraphics() = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).graphics }
        Renderers.activeToolkit = SafeModeToolkit(canvas, null, 64, 64)
        Resource.mapRegionLoaderTask = AsyncMapLoader()
        val end = System.currentTimeMillis() + 10000
        while (PlayerUpdate.MY_PLAYER == null && System.currentTimeMillis() < end) {
            PacketDecoder.decode(Client.GAME_CONNECTION_CONTEXT)
            Thread.sleep(5)
        }
        val me = PlayerUpdate.MY_PLAYER!!
        val region = Resource.mapRegion!!
        // 3200 − 48 = 3152, so the spawn sits at scene offset 48 on both axes.
        assertEquals(3152, region.baseCoordinates.x)
        // A 2 × 2 block of regions gives 4 ids.
        assertEquals(4, region.regionIds.size)
        assertEquals(3200, region.baseCoordinates.x + me.movementBaseX[0])
        assertEquals(3200, region.baseCoordinates.y + me.movementBaseY[0])
        assertSame(me, PlayerUpdate.players[LoginSession.PLAYER_INDEX])
        assertEquals(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD, ClientState.mainLogicStep)
        // The connection is closed so the next test opens a fresh one.
        Client.GAME_CONNECTION_CONTEXT.closeConnection()
    }
}
