// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.security.SecureRandom

/** What the login side needs to know: the accounts, the keys and where the player stands. */
class LoginSettings(
    val user: String,
    val password: String,
    val loginKey: RsaKey,
    val revision: Int,
    val spawnX: Int,
    val spawnY: Int,
    val spawnPlane: Int,
    /** The top-level interface opened after the map region (IF_OPENTOP); -1 opens none. */
    val topInterface: Int = -1,
    /** The world list marks the world as one with a cache of its own (WorldDescriptor.FLAG_CUSTOM_CACHE). */
    val customCache: Boolean = false,
) {
    /** The session keys handed out at accepted logins, with the name each logged in. */
    val sessionKeys: MutableMap<Long, String> = java.util.concurrent.ConcurrentHashMap()

    /** The accounts made with the sign-up form while the server runs: name (lower case) to password. */
    val accounts: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()

    /** The keys handed out at accepted world logins: a world login with one is a reconnect. */
    val worldKeys: MutableSet<Long> = java.util.Collections.synchronizedSet(HashSet())

    /** The names logged in to the game, so a second game login is refused. */
    val online: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())
}

/**
 * One login connection, after its first byte: the login opcode (LoginProt.LOBBYLOGIN 19 or
 * GAMELOGIN 16). LoginManager.createLoginRequest writes: a 2-byte length, then the revision
 * (2 bytes); the RSA block's length (2 bytes) and the block, which decrypts to 10, the four ISAAC
 * seeds, the session key (8 bytes) and the password; then, XTEA-encrypted with the seeds, the user
 * name, the world (2 bytes), language, game, machine id (8 bytes), random.dat (24 bytes) and the
 * machine information. The reply is one code byte; for 2 (accepted) then the length of the account
 * details (1 byte) and the details LoginManager.readDetails reads.
 */
class LoginSession(
    private val socket: Socket,
    private val input: DataInputStream,
    private val opcode: Int,
    private val settings: LoginSettings,
) {
    private val output: OutputStream = socket.getOutputStream().buffered()
    private val lobby = opcode == LOBBYLOGIN

    fun run() {
        val body = ByteArray(input.readUnsignedShort())
        input.readFully(body)
        val request = try {
            read(body)
        } catch (e: RuntimeException) {
            null
        }
        if (request == null) {
            log("the RSA block does not decrypt with this server's key (was the client started with --keys?)")
            refuse(RESPONSE_BAD_BLOCK)
            return
        }
        log("${if (lobby) "lobby" else "world ${request.world}"} login of '${request.user}', revision ${request.revision}")
        if (request.revision != settings.revision) {
            refuse(RESPONSE_OUT_OF_DATE)
            return
        }
        // A login with the stored session key (LoginManager's lobby-to-world and reconnect logins)
        // sends it with an empty name and password; it is good when this server handed it out.
        val byKey = request.sessionKey != 0L && request.sessionKey in settings.sessionKeys
        val user = request.user.trim().lowercase()
        val own = user == settings.user.lowercase()
        if (!byKey && request.password != (if (own) settings.password else settings.accounts[user])) {
            log(if (request.sessionKey != 0L) "unknown session key" else "wrong user name or password")
            refuse(RESPONSE_INVALID_CREDENTIALS)
            return
        }
        val seeds = request.seeds
        val name = if (byKey) settings.sessionKeys.getValue(request.sessionKey) else if (own) settings.user else user
        if (!lobby && !settings.online.add(name.lowercase())) {
            refuse(RESPONSE_ALREADY_ONLINE)
            return
        }
        // A reconnect's client kept its world (LoginManager: ReconnectStateReset keeps the npcs).
        val reconnect = request.sessionKey in settings.worldKeys
        try {
            accept(name)
            val encoder = Isaac(IntArray(4) { seeds[it] + 50 })
            val decoder = Isaac(seeds)
            val game = GameConnection(socket, input, output, encoder, decoder, settings, ::log)
            if (lobby) {
                game.idle()
            } else {
                game.enterWorld(reconnect)
            }
            log("$name logged out")
        } catch (e: EOFException) {
            log("$name logged out")
        } catch (e: IOException) {
            log("$name disconnected: $e")
        } finally {
            if (!lobby) settings.online.remove(name.lowercase())
        }
    }

    private class Request(
        val revision: Int,
        val seeds: IntArray,
        val sessionKey: Long,
        val password: String,
        val user: String,
        val world: Int,
    )

    /** The login request's fields, or null when its RSA block does not decrypt to one. */
    private fun read(body: ByteArray): Request? {
        val packet = In(body)
        val revision = packet.g2()
        val rsa = packet.bytes(packet.g2())
        val block = In(settings.loginKey.decrypt(rsa))
        if (block.remaining < 1 || block.g1() != 10) return null
        val seeds = IntArray(4) { block.g4() }
        val sessionKey = block.g8()
        val password = block.str()
        Xtea.decrypt(body, packet.pos, body.size, seeds)
        val user = packet.str()
        val world = packet.g2()
        return Request(revision, seeds, sessionKey, password, user, world)
    }

    private fun refuse(code: Int) {
        log("refused with code $code")
        output.write(code)
        output.flush()
    }

    private fun accept(name: String) {
        var sessionKey = 0L
        while (sessionKey == 0L) sessionKey = SecureRandom().nextLong()
        settings.sessionKeys[sessionKey] = name
        if (!lobby) settings.worldKeys.add(sessionKey)
        val details = Out()
            .p1(0) // flags: bit 0 member, bit 1 subscription, bit 2 members world
            .p8(sessionKey) // session key
            .str(name) // display name
            .p2(PLAYER_INDEX)
            .p8(0L) // membership end
            .p3(0) // date of birth
            .p2(0) // unread messages
            .p2(0) // last login day
            .p1(0) // e-mail status
            .p4(0) // loyalty balance
            .toByteArray()
        output.write(RESPONSE_OK)
        output.write(details.size)
        output.write(details)
        output.flush()
        log("accepted $name")
    }

    private fun log(message: String) = println("[login ${socket.port}] $message")

    companion object {
        const val GAMELOGIN = 16
        const val LOBBYLOGIN = 19

        // The codes LoginManager names.
        const val RESPONSE_OK = 2
        const val RESPONSE_INVALID_CREDENTIALS = 3
        const val RESPONSE_ALREADY_ONLINE = 5

        /** Codes the client has no name for: the revision differs, the login block is unreadable. */
        const val RESPONSE_OUT_OF_DATE = 6
        const val RESPONSE_BAD_BLOCK = 22

        /** The player's index in the player list, given in the account details. */
        const val PLAYER_INDEX = 1
    }
}

/**
 * One account creation connection, after its first byte (LoginProt.CREATE_ACCOUNT_CONNECT 22).
 * AccountCreationStage's request: a 2-byte length, the revision and 1 (2 bytes each), the RSA
 * block's length (2 bytes) and the block, which decrypts to 10, the four ISAAC seeds and filler,
 * then the machine's details XTEA-encrypted with the seeds, not needed here. It is answered with 2
 * (go on); then, with ISAAC on the opcodes as after a login, the client's SEND_SIGN_UP_FORM
 * (ClientProt 110, PacketEncoder.sendSignUpForm: a 2-byte length, then, XTEA-encrypted with the
 * seeds, the name (the form's e-mail field), the password, the age and the terms byte) is answered
 * with CREATE_ACCOUNT_REPLY (ServerProt 115, one byte): 21 (not a valid address) for a blank name,
 * 30 for a password shorter than 5 or longer than 20 characters, 20 (registered already) for this
 * server's own account's name or one made before, else 2, and the account is kept while the server
 * runs (none is kept for a refusal).
 */
class SignUpSession(
    private val socket: Socket,
    private val input: DataInputStream,
    private val settings: LoginSettings,
) {
    private val output: OutputStream = socket.getOutputStream().buffered()

    fun run() {
        val body = In(ByteArray(input.readUnsignedShort()).also { input.readFully(it) }, 4)
        val block = try {
            In(settings.loginKey.decrypt(body.bytes(body.g2()))).takeIf { it.remaining >= 17 && it.g1() == 10 }
        } catch (e: RuntimeException) {
            null
        }
        if (block == null) {
            log("the RSA block does not decrypt with this server's key (was the client started with --keys?)")
            return
        }
        val seeds = IntArray(4) { block.g4() }
        output.write(CONTINUE)
        output.flush()
        val opcode = (input.readUnsignedByte() - Isaac(seeds).nextKey()) and 0xff
        if (opcode != SEND_SIGN_UP_FORM) {
            log("client packet $opcode in place of the sign-up form")
            return
        }
        val form = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
        Xtea.decrypt(form, 0, form.size, seeds)
        val fields = In(form)
        val name = fields.str().trim().lowercase()
        val password = fields.str()
        val (reply, refusal) = when {
            name.isEmpty() -> BAD_NAME to "the name is blank"
            password.length !in 5..20 -> BAD_PASSWORD to "the password is not 5 to 20 characters"
            name == settings.user.lowercase() || settings.accounts.putIfAbsent(name, password) != null -> NAME_TAKEN to "the name is taken"
            else -> CREATED to null
        }
        log(if (refusal != null) "sign-up of '$name' refused: $refusal" else "account '$name' created")
        output.write(CREATE_ACCOUNT_REPLY + Isaac(IntArray(4) { seeds[it] + 50 }).nextKey())
        output.write(reply)
        output.flush()
    }

    private fun log(message: String) = println("[sign-up ${socket.port}] $message")

    companion object {
        const val CREATE_ACCOUNT_CONNECT = 22

        /** AccountCreationResponseOpcodes.CONTINUE. */
        const val CONTINUE = 2

        /** ClientProt.SEND_SIGN_UP_FORM and ServerProt.CREATE_ACCOUNT_REPLY. */
        const val SEND_SIGN_UP_FORM = 110
        const val CREATE_ACCOUNT_REPLY = 115

        /**
         * The reply codes PregameStateLogic reads: 2 is not a failure, 20 is "already registered",
         * 21 a bad address, 30 a password's length.
         */
        const val CREATED = 2
        const val NAME_TAKEN = 20
        const val BAD_NAME = 21
        const val BAD_PASSWORD = 30
    }
}
