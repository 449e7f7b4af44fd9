// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.DataInputStream
import java.io.EOFException
import java.io.OutputStream
import java.net.Socket

/**
 * One file server (js5) connection, after its first byte (15): the revision (4 bytes), answered
 * with status 0; then 6-byte requests as RemoteFileRequester writes them:
 *  - 0 / 1: a regular / urgent file request, then (archive shl 32) + group in 5 bytes;
 *  - 2 / 3: the client is logged in / out, 5 bytes of 0;
 *  - 4: the key the client XORs the stream with from now on, then 4 bytes of 0;
 *  - 6: session start, 3 then 0 (5 bytes);
 *  - 7: the client closes the session.
 * Each file goes back as RemoteFileRequester.pulse reads it: archive (1 byte), group (4 bytes),
 * the container's compression type with 0x80 set for a regular request, the container's length
 * (4 bytes), then the rest of the container; the stream is cut into 512-byte blocks, each after
 * the first starting with a 0xFF byte.
 */
class Js5Session(
    private val socket: Socket,
    private val input: DataInputStream,
    private val archives: Js5Archives,
    private val masterIndex: ByteArray,
) {
    private val output: OutputStream = socket.getOutputStream().buffered()
    private var xorKey = 0

    fun run() {
        val revision = input.readInt()
        log("handshake, revision $revision")
        output.write(0)
        output.flush()
        val message = ByteArray(6)
        try {
            while (true) {
                input.readFully(message)
                val op = message[0].toInt() and 0xff
                when (op) {
                    0, 1 -> {
                        val request = In(message, 1)
                        val archive = request.g1()
                        val group = request.g4()
                        serve(archive, group, op == 0)
                        if (input.available() == 0) output.flush()
                    }
                    2, 3 -> log(if (op == 2) "client logged in" else "client logged out")
                    4 -> {
                        xorKey = message[1].toInt() and 0xff
                        log("stream key $xorKey")
                    }
                    6 -> log("session start")
                    7 -> {
                        log("closed by the client")
                        return
                    }
                    else -> {
                        log("unknown request $op, closing")
                        return
                    }
                }
            }
        } catch (e: EOFException) {
            log("disconnected")
        } finally {
            output.flush()
        }
    }

    private fun serve(archive: Int, group: Int, regular: Boolean) {
        val container = if (archive == 255 && group == 255) masterIndex else archives.container(archive, group)
        if (container == null) {
            // The client only asks for groups its indexes list; an empty container keeps it from
            // waiting forever on one that can't be had (it fails the CRC check and is asked again).
            log("no file $archive/$group")
        }
        val data = container ?: Js5Archives.pack(ByteArray(0))
        val compression = data[0].toInt() and 0x7f
        val header = Out().p1(archive).p4(group).p1(compression or if (regular) 0x80 else 0).toByteArray()
        // The response: the 10-byte header (archive, group, settings, length) then the container
        // after its compression byte.
        val stream = ByteArray(header.size + data.size - 1)
        System.arraycopy(header, 0, stream, 0, header.size)
        System.arraycopy(data, 1, stream, header.size, data.size - 1)
        var pos = 0
        var block = 0
        while (pos < stream.size) {
            if (block > 0) write(0xff)
            val room = if (block == 0) 512 else 511
            val n = minOf(room, stream.size - pos)
            for (i in 0 until n) write(stream[pos + i].toInt() and 0xff)
            pos += n
            block++
        }
    }

    private fun write(b: Int) = output.write(b xor xorKey)

    private fun log(message: String) = println("[js5 ${socket.port}] $message")
}
