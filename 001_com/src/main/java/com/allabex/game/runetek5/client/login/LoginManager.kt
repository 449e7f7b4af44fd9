package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.ConnectionInfo
import com.allabex.game.runetek5.network.SocketRequest
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.network.world.WorldMeta
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.tools.Isaac
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.launch.Loader
import unnamed.BigInt
import unnamed.LoginStepRollback
import unnamed.MainLogicStepTransition
import unnamed.ReconnectStateReset
import unnamed.WorldMapCloseAndGameReset
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.net.Socket
import java.security.SecureRandom

/**
 * Logs the client in to the lobby or to a game world, one step per call of [processLogin].
 *
 * The request: the login opcode, a two-byte length, then the revision (short), an RSA block (the
 * four session seeds, the stored session key or 0, the password) and an XTEA block keyed by the
 * seeds (username, world, language, game, machine id, random.dat, machine information). The reply
 * is one code byte; [RESPONSE_OK] is followed by a length byte and the account details, any other
 * code refuses the login (for example [RESPONSE_INVALID_CREDENTIALS] for a wrong password) and is
 * kept in [StaticMethods.lobbyLoginResponse] or [StaticMethods.worldLoginResponse].
 * After an accepted login both sides run ISAAC: outgoing seeded with the seeds, incoming with each
 * seed plus 50.
 */
object LoginManager {

    enum class LobbyStage {
        LOGGED_OUT,
        LOGGING_IN_LOBBY,
        LOBBY_TO_WORLD,
    }

    enum class LoginStage {
        IDLE,
        LOBBY,
        WORLD,
    }

    /** The username and password kept across a cache switch. */
    class Credentials(
        @JvmField val username: String,
        @JvmField val password: String,
        @JvmField val ssKey: Long?,
        @JvmField val world: Int,
        @JvmField val inLobby: Boolean,
    )

    const val RESPONSE_OK: Int = 2
    const val RESPONSE_INVALID_CREDENTIALS: Int = 3
    const val RESPONSE_BANNED: Int = 4
    const val RESPONSE_ALREADY_ONLINE: Int = 5
    const val RESPONSE_WORLD_FULL: Int = 7
    const val RESPONSE_SERVER_UPDATING: Int = 14

    /** No reply within the time allowed, or the connection failed three times. */
    const val RESPONSE_TIMEOUT: Int = -3

    private const val REVISION: Int = 727

    /**
     * Counted in processLogin calls over the whole attempt, not per step; past it the attempt is
     * retried.
     */
    private const val TIMEOUT_TICKS: Int = 1000

    @JvmField
    var loginUsername: String = ""

    @JvmField
    var loginPassword: String = ""

    /** The world to log in to. */
    @JvmField
    var loginWorld: Int = 0

    /** The session key the server gave at the last accepted login, or null. */
    @JvmField
    var ssKey: Long? = null

    @JvmField
    var socialNetworkToken: Long = -1L

    @JvmField
    var lobbyStage: LobbyStage = LobbyStage.LOGGED_OUT

    @JvmField
    var loginStage: LoginStage = LoginStage.IDLE

    @JvmField
    var loginStep: LoginStep = LoginStep.IDLE

    @JvmField
    var currentlyInLobby: Boolean = false

    @JvmField
    var GAME_CONNECTION_INFO: ConnectionInfo? = null

    /** Where the running login connects. */
    @JvmField
    var CURRENT_CONNECTION_CONTEXT: ConnectionInfo? = null

    @JvmField
    var socketRequest: SocketRequest? = null

    @JvmField
    var WORLDS: Array<WorldMeta?>? = null

    /**
     * Built from the launcher's public key when the object loads; the !! fails here if the key is
     * missing.
     */
    @JvmField
    var rsaModulus: BigInt? = BigInt(Loader.RSA_PUBLIC_MODULUS!!.toString(16), 16)

    @JvmField
    var rsaExponent: BigInt? = BigInt(Loader.RSA_PUBLIC_EXPONENT!!.toString(16), 16)

    @JvmField
    var lastDisallowResult: Int = -1

    @JvmField
    var dirtyAreaMinY: Int = 0

    @JvmField
    var worldMapUseTargetPosition: Boolean = false

    @JvmField
    var LOYALTY_BALANCE: Int = 0

    @JvmField
    var PLAYER_DOB: Int = 0

    @JvmField
    var MEMBERSHIP_END: Long = 0L

    @JvmField
    var membershipTimeCorrection: Long = 0L

    @JvmField
    var IS_MEMBER_SUBSCRIPTION: Boolean = false

    @JvmField
    var isMember: Boolean = false

    @JvmField
    var memberWorld: Boolean = false

    @JvmField
    var lobbyPlayAge: Int = 0

    @JvmField
    var lobbyCreditCardExpiry: Int = 0

    @JvmField
    var isDobRequested: Boolean = false

    @JvmField
    var RECOVERYQUESTIONSSETDATE: Int = 0

    @JvmField
    var MESSAGES: Int = 0

    @JvmField
    var LASTLOGINLDAY: Int = 0

    @JvmField
    var EMAIL_STATUS: Byte = 0

    private var loginToLobby: Boolean = true

    private var useStoredKey: Boolean = false

    private var seeds: IntArray? = null

    private var ticks: Int = 0

    private var retries: Int = 0

    private var detailsSize: Int = 0

    /**
     * Chosen by loginToLobby, so that flag must not change between begin and accept.
     */
    private val context: BufferedConnectionContext
        get() = if (loginToLobby) Client.LOBBY_CONNECTION_CONTEXT else Client.GAME_CONNECTION_CONTEXT

    @JvmStatic
    fun lobbyLogin(username: String, password: String) {
        loginUsername = username
        loginPassword = password
        begin(lobby = true, storedKey = false)
    }

    @JvmStatic
    fun lobbyLoginWithStoredCredentials() {
        begin(lobby = true, storedKey = true)
    }

    @JvmStatic
    fun worldLogin(password: String, world: Int, username: String) {
        loginUsername = username
        loginPassword = password
        loginWorld = world
        begin(lobby = false, storedKey = false)
    }

    @JvmStatic
    fun worldLoginWithStoredCredentials(world: Int) {
        loginWorld = world
        begin(lobby = false, storedKey = true)
    }

    /** From the lobby, logs in to the world set by [setGameHost]. */
    @JvmStatic
    fun startWorldLogin() {
        lobbyStage = LobbyStage.LOBBY_TO_WORLD
        // Through the game state, so that a world with a cache of its own switches to it first (CacheSwitch).
        Client.setGameState(GameState.UNK_19)
    }

    @JvmStatic
    fun returnToLoginScreen() {
        cancel()
        lobbyStage = LobbyStage.LOGGED_OUT
        currentlyInLobby = false
        MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN)
    }

    /** Points the game connection at [world] on [host]; false when there is no host. */
    @JvmStatic
    fun setGameHost(world: Int, host: String?): Boolean {
        // A null or empty host leaves the game connection and loginWorld as they were.
        if (host.isNullOrEmpty()) {
            return false
        }
        val info = ConnectionInfo()
        info.host = host
        info.worldId = world
        info.devWorld1 = world
        info.devWorld2 = world
        GAME_CONNECTION_INFO = info
        loginWorld = world
        return true
    }

    @JvmStatic
    fun isLoginInProgress(): Boolean = loginStep != LoginStep.IDLE

    @JvmStatic
    fun captureCredentials(): Credentials {
        return Credentials(loginUsername, loginPassword, ssKey, loginWorld, currentlyInLobby)
    }

    @JvmStatic
    fun restoreCredentials(credentials: Credentials) {
        loginUsername = credentials.username
        loginPassword = credentials.password
        ssKey = credentials.ssKey
        loginWorld = credentials.world
        currentlyInLobby = credentials.inLobby
    }

    /** Writes the 24-byte random.dat identifier of this machine. */
    @JvmStatic
    fun pushRandomDat(buffer: Packet?) {
        // Always exactly 24 bytes; the first call reads or creates the file.
        buffer!!.writeBytes(randomDat(), 0, 24)
    }

    private var randomDat: ByteArray? = null

    private fun randomDat(): ByteArray {
        // Cached after the first call, so the file is read or written at most once per run.
        randomDat?.let { return it }
        val file = File(System.getProperty("user.home"), "random.dat")
        val bytes = ByteArray(24)
        try {
            // Only a 24-byte file is reused; a missing file or any other length is replaced with
            // fresh random bytes.
            if (file.length() == 24L) {
                file.inputStream().use { input -> input.read(bytes) }
            } else {
                SecureRandom().nextBytes(bytes)
                file.writeBytes(bytes)
            }
        } catch (e: IOException) {
            // When the file can't be read or written, the bytes are random and kept only in memory
            // for this run.
            SecureRandom().nextBytes(bytes)
        }
        randomDat = bytes
        return bytes
    }

    private fun begin(lobby: Boolean, storedKey: Boolean) {
        // Any login in progress is dropped, and its socket closed, before the new one starts.
        cancel()
        loginToLobby = lobby
        // A stored-key login with no key falls back to sending the password.
        useStoredKey = storedKey && ssKey != null
        CURRENT_CONNECTION_CONTEXT = if (lobby) WorldConnection.LOBBY_CONNECTION_INFO else GAME_CONNECTION_INFO
        if (lobby) {
            StaticMethods.lobbyLoginResponse = -1
            loginStage = LoginStage.LOBBY
        } else {
            StaticMethods.worldLoginResponse = -1
            loginStage = LoginStage.WORLD
        }
        retries = 0
        ticks = 0
        loginStep = LoginStep.CONNECT
    }

    private fun cancel() {
        val request = socketRequest
        // Only a socket that finished connecting (status 1) is closed; a pending request is just
        // dropped.
        if (request != null && request.status == 1) {
            try {
                (request.result as Socket?)?.close()
            } catch (e: IOException) {
            }
        }
        socketRequest = null
        loginStep = LoginStep.IDLE
        loginStage = LoginStage.IDLE
    }

    /** Runs one step of the login in progress; does nothing when none is. */
    @JvmStatic
    fun processLogin() {
        if (loginStep == LoginStep.IDLE) {
            return
        }
        try {
            // ticks goes back to 0 in begin, retry and accept only, so it times the whole attempt.
            if (++ticks > TIMEOUT_TICKS) {
                retry()
                return
            }
            // The steps fall through within one call, so a fast connection can go from connect to
            // sending in one pulse. Each wait returns and resumes at its step on the next call.
            if (loginStep == LoginStep.CONNECT) {
                val info = CURRENT_CONNECTION_CONTEXT
                // With no host to connect to, the login is refused as a timeout without retrying.
                if (info?.host == null) {
                    refuse(RESPONSE_TIMEOUT)
                    return
                }
                socketRequest = info.openSocket(null)
                loginStep = LoginStep.WAIT_FOR_CONNECTION_ACK
            }
            if (loginStep == LoginStep.WAIT_FOR_CONNECTION_ACK) {
                val request = socketRequest!!
                // Status 2 is a failed connect; it is thrown so the catch below retries it.
                if (request.status == 2) {
                    throw IOException("connect failed")
                }
                if (request.status != 1) {
                    return
                }
                val connection = AsyncConnection.createAsyncConnection(request.result as Socket?, 5000)
                socketRequest = null
                context.init(connection, CURRENT_CONNECTION_CONTEXT!!.host)
                loginStep = LoginStep.SEND_LOGIN_REQUEST
            }
            if (loginStep == LoginStep.SEND_LOGIN_REQUEST) {
                context.queuePacket(createLoginRequest())
                context.flush()
                loginStep = LoginStep.READ_RESPONSE
            }
            // Every later step reads from here; a connection that is gone is retried like a failed
            // connect.
            val connection = context.connection ?: throw IOException("connection lost")
            val buffer = context.receivedBuffer
            if (loginStep == LoginStep.READ_RESPONSE) {
                if (!connection.available(1)) {
                    return
                }
                connection.read(buffer.buffer, 0, 1)
                // Kotlin bytes are signed; the mask gives 0..255.
                val response = buffer.buffer[0].toInt() and 0xFF
                // Any code but RESPONSE_OK ends the login without a retry.
                if (response != RESPONSE_OK) {
                    context.closeConnection()
                    refuse(response)
                    return
                }
                loginStep = LoginStep.READ_LOGIN_DETAILS_SIZE
            }
            if (loginStep == LoginStep.READ_LOGIN_DETAILS_SIZE) {
                if (!connection.available(1)) {
                    return
                }
                connection.read(buffer.buffer, 0, 1)
                detailsSize = buffer.buffer[0].toInt() and 0xFF
                loginStep = LoginStep.READ_LOGIN_DETAILS
            }
            if (loginStep == LoginStep.READ_LOGIN_DETAILS) {
                // Waits until the whole details block has arrived, so readDetails never sees part
                // of it.
                if (detailsSize > 0 && !connection.available(detailsSize)) {
                    return
                }
                buffer.currentPosition = 0
                if (detailsSize > 0) {
                    connection.read(buffer.buffer, 0, detailsSize)
                }
                readDetails(buffer)
                accept()
            }
        } catch (e: IOException) {
            retry()
        }
    }

    private fun createLoginRequest(): TcpPacket {
        val packet = TcpPacket.createLoginPacket()
        val out = packet.buffer
        out.writeByte(if (loginToLobby) LoginProt.LOBBYLOGIN.id else LoginProt.GAMELOGIN.id)
        // A placeholder that writeShortLength fills once the body is written.
        out.writeShort(0)
        // The length counts from here, after its own two bytes.
        val start = out.currentPosition
        out.writeShort(REVISION)

        val random = SecureRandom()
        // Each seed is 0..99999998. The seeds key the XTEA block and both ISAAC ciphers, so they
        // are kept for accept.
        val seeds = IntArray(4) { (random.nextDouble() * 9.9999999E7).toInt() }
        this.seeds = seeds
        val rsa = Packet(500)
        rsa.writeByte(10)
        for (seed in seeds) {
            rsa.writeInt(seed)
        }
        // With a stored key, the password is left out; without one, the key field is 0.
        rsa.writeLong(if (useStoredKey) ssKey!! else 0L)
        rsa.writeString(if (useStoredKey) "" else loginPassword)
        val plain = ByteArray(rsa.currentPosition)
        System.arraycopy(rsa.buffer, 0, plain, 0, plain.size)
        val encrypted = BigInteger(plain).modPow(
            BigInteger(rsaExponent!!.toByteArray()), BigInteger(rsaModulus!!.toByteArray())
        ).toByteArray()
        // The RSA block carries its length, as BigInteger.toByteArray returns a varying number of
        // bytes.
        out.writeShort(encrypted.size)
        out.writeBytes(encrypted, 0, encrypted.size)

        // The XTEA block runs from here to the end of the request.
        val xteaStart = out.currentPosition
        out.writeString(if (useStoredKey) "" else loginUsername)
        // A lobby login sends world 0.
        out.writeShort(if (loginToLobby) 0 else loginWorld)
        out.writeByte(Client.CURRENT_LANGUAGE!!.getValue().toInt())
        out.writeByte(Client.CURRENT_GAME!!.id.toInt())
        out.writeLong(Client.machineUid)
        pushRandomDat(out)
        com.allabex.game.runetek5.systeminfo.SystemInfo.SYSTEM_INFO!!.writeMachineInformation(out)
        out.currentPosition += 7
        // Keyed by the four seeds. The length is written only after this, over the final size.
        out.encryptXtea(seeds, xteaStart, out.currentPosition)
        out.writeShortLength(out.currentPosition - start)
        return packet
    }

    /**
     * The account details of an accepted login: member flags (bit 0 member, bit 1
     * subscription, bit 2 members world), the session key, the display name, the player index,
     * membership end (ms), date of birth, unread messages, last login day, e-mail status and
     * loyalty balance.
     */
    private fun readDetails(buffer: Packet) {
        // The fields are read in the order the server writes them; moving one shifts every later
        // field.
        val flags = buffer.readUByte()
        isMember = flags and 1 != 0
        IS_MEMBER_SUBSCRIPTION = flags and 2 != 0
        memberWorld = flags and 4 != 0
        ssKey = buffer.readLong()
        PlayerUpdate.MY_PLAYER_USERNAME = buffer.readString()
        PlayerUpdate.myPlayerIndex = buffer.readUShort()
        MEMBERSHIP_END = buffer.readLong()
        // A fresh login drops any earlier correction to the membership end.
        membershipTimeCorrection = 0L
        PLAYER_DOB = buffer.readMedium()
        MESSAGES = buffer.readUShort()
        LASTLOGINLDAY = buffer.readUShort()
        EMAIL_STATUS = buffer.readByte()
        LOYALTY_BALANCE = buffer.readInt()
    }

    private fun accept() {
        val seeds = this.seeds!!
        val context = this.context
        // Outgoing is seeded with the seeds and incoming with each seed plus 50. Both must match
        // the server's, or every later opcode is misread.
        context.isaac = Isaac(seeds)
        context.instreamEncryption = Isaac(IntArray(4) { seeds[it] + 50 })
        context.receivedBuffer.setIsaacCipher(context.instreamEncryption)
        context.receivedBuffer.currentPosition = 0
        // Packet state from before the login is cleared, so the first packet after it starts
        // fresh.
        context.currentPacket = null
        context.lastPacket = null
        context.secondLastPacket = null
        context.thirdLastPacket = null
        context.idleReadPulses = 0
        context.readPadding = true
        // Back to IDLE so processLogin stops running steps.
        loginStep = LoginStep.IDLE
        loginStage = LoginStage.IDLE
        ticks = 0
        if (loginToLobby) {
            StaticMethods.lobbyLoginResponse = RESPONSE_OK
            currentlyInLobby = true
            lobbyStage = LobbyStage.LOGGING_IN_LOBBY
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOBBY_SCREEN)
        } else {
            StaticMethods.worldLoginResponse = RESPONSE_OK
            currentlyInLobby = false
            // Entering the world from the login or lobby screen starts a new game state; a reconnect keeps it.
            val step = ClientState.mainLogicStep
            // A reconnect goes back to the game screen (onReconnect sets the step), where the world's region follows.
            if (step === MainLogicStep.STEP_RECONNECTING) return ReconnectStateReset.onReconnect()
            if (step === MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME || step === MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME) {
                WorldMapCloseAndGameReset.resetGameState()
            }
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
        }
    }

    /** A failed connection: up to two retries on the other port, then the login gives up. */
    private fun retry() {
        // The connection is closed before cancel. retries survive cancel, since only begin resets
        // them.
        context.closeConnection()
        cancel()
        // Three attempts in all: the first, then two more after each cycleConnectionMode.
        if (retries < 2) {
            retries++
            ticks = 0
            CURRENT_CONNECTION_CONTEXT?.cycleConnectionMode()
            loginStage = if (loginToLobby) LoginStage.LOBBY else LoginStage.WORLD
            loginStep = LoginStep.CONNECT
        } else {
            refuse(RESPONSE_TIMEOUT)
        }
    }

    /** The login is refused with [response]; the client steps back from the logging-in step. */
    private fun refuse(response: Int) {
        cancel()
        if (loginToLobby) {
            StaticMethods.lobbyLoginResponse = response
            lobbyStage = LobbyStage.LOGGED_OUT
        } else {
            StaticMethods.worldLoginResponse = response
        }
        // A wrong password drops the session key, so a later stored-credentials login sends the
        // password instead.
        if (response == RESPONSE_INVALID_CREDENTIALS) {
            ssKey = null
        }
        // The pre-game screen gets the code before the step is rolled back.
        PregameHost.refused(response)
        LoginStepRollback.revertLoginStep()
    }
}
