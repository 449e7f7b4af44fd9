// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.system.exitProcess

private const val USAGE = """usage: stubs.server.MainKt --port N --user NAME --password PW [--cache DIR] [--keys-out game.properties]
       [--revision N] [--spawn X,Y[,PLANE]] [--top ID] [--world-cache]
  --port N             the port to listen on, on 127.0.0.1 only (the client's --port)
  --user, --password   this server's account (the client's sign-up form adds others while it runs)
  --cache DIR          serve the archives of a cache folder (main_file_cache.dat2, .idx0-255);
                       without it a cache of the server's own making is served
  --keys-out FILE      where the client's --keys file is written (default game.properties)
  --revision N         the login revision accepted (default 727, LoginManager's)
  --spawn X,Y[,PLANE]  where the player stands (default 3200,3200,0)
  --top ID             open interface ID as the top-level window at world entry (default: the made
                       cache's game top, 2; it also holds 746, the game window with its minimap)
  --world-cache        list the world (1, in the lobby's world list) as one with a cache of its own:
                       the client switches its file connection to the world's and loads the files
                       (this server's same cache) again before it enters the world"""

fun main(args: Array<String>) {
    var port = -1
    var user: String? = null
    var password: String? = null
    var cache: File? = null
    var keysOut = File("game.properties")
    var revision = 727
    var spawn = intArrayOf(3200, 3200, 0)
    var top = -1
    var worldCache = false
    var i = 0
    fun value(): String {
        if (i >= args.size) fail("${args[i - 1]} needs a value")
        return args[i++]
    }
    while (i < args.size) {
        when (val arg = args[i++]) {
            "--port" -> port = value().toIntOrNull() ?: fail("--port needs a number")
            "--user" -> user = value()
            "--password" -> password = value()
            "--cache" -> cache = File(value())
            "--keys-out" -> keysOut = File(value())
            "--revision" -> revision = value().toIntOrNull() ?: fail("--revision needs a number")
            "--spawn" -> {
                val parts = value().split(',').map { it.trim().toIntOrNull() ?: fail("--spawn needs X,Y[,PLANE]") }
                if (parts.size !in 2..3) fail("--spawn needs X,Y[,PLANE]")
                spawn = intArrayOf(parts[0], parts[1], parts.getOrElse(2) { 0 })
            }
            "--top" -> top = value().toIntOrNull() ?: fail("--top needs a number")
            "--world-cache" -> worldCache = true
            "-h", "--help" -> {
                println(USAGE)
                return
            }
            else -> fail("unknown option $arg")
        }
    }
    if (port !in 1..65535 || user.isNullOrEmpty() || password == null) fail("--port, --user and --password are needed")

    // Two key pairs of this server's own: the login block's and the file server's (it signs the
    // master index). Only their public halves leave the server, in the client's --keys file.
    val loginKey = RsaKey(1024)
    val fileKey = RsaKey(1024)
    keysOut.absoluteFile.parentFile?.mkdirs()
    keysOut.writeText(
        "# Written by the stand-in game server (stubs/server) for the client's --keys option.\n" +
            "security.game.modulus=${loginKey.modulus.toString(16)}\n" +
            "security.file.modulus=${fileKey.modulus.toString(16)}\n"
    )
    println("[server] keys written to ${keysOut.path}")

    val archives: Js5Archives = if (cache != null) {
        println("[server] serving the cache in $cache")
        DiskArchives(cache!!)
    } else {
        println("[server] serving a cache of its own making")
        MadeArchives(spawn[0], spawn[1])
    }
    val masterIndex = archives.masterIndex(fileKey)
    val settings = LoginSettings(user!!, password, loginKey, revision, spawn[0], spawn[1], spawn[2],
        topInterface = if (top >= 0) top else if (cache == null) MadeArchives.GAME_TOP else -1, customCache = worldCache)

    val server = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    println("[server] listening on 127.0.0.1:$port; account '$user'")
    while (true) {
        val socket = server.accept()
        Thread({ handle(socket, archives, masterIndex, settings) }, "connection-${socket.port}").start()
    }
}

/** Tells the connection's kind by its first byte: 15 opens the file server, 16 / 19 a login, 22 a sign-up. */
internal fun handle(socket: Socket, archives: Js5Archives, masterIndex: ByteArray, settings: LoginSettings) {
    socket.use {
        try {
            socket.tcpNoDelay = true
            val input = DataInputStream(socket.getInputStream().buffered())
            when (val opcode = input.read()) {
                JS5_CONNECT -> Js5Session(socket, input, archives, masterIndex).run()
                LoginSession.GAMELOGIN, LoginSession.LOBBYLOGIN -> LoginSession(socket, input, opcode, settings).run()
                SignUpSession.CREATE_ACCOUNT_CONNECT -> SignUpSession(socket, input, settings).run()
                -1 -> { }
                else -> println("[server ${socket.port}] unknown connection opcode $opcode, closed")
            }
        } catch (e: Exception) {
            println("[server ${socket.port}] connection ended: $e")
        }
    }
}

/** LoginProt 15 (size 4, the revision): the file server connection. */
private const val JS5_CONNECT = 15

private fun fail(message: String): Nothing {
    System.err.println(message)
    System.err.println(USAGE)
    exitProcess(1)
}
