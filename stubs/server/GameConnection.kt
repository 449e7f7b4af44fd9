// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A lobby or game connection after an accepted login. Both directions put the next ISAAC key on
 * each opcode: the client's packets with the seeds, the server's with the seeds plus 50.
 *
 * Server packets are framed as PacketDecoder.readFrame reads them: the opcode as a smart (one byte
 * under 128, else two), then a 1- or 2-byte length for the sizes -1 / -2 of ServerProt, then the
 * payload. Client packets are one opcode byte, the length for ClientProt sizes -1 / -2, then the
 * payload; nothing the client sends needs an answer here, so they are only logged.
 */
class GameConnection(
    private val socket: Socket,
    private val input: DataInputStream,
    private val output: OutputStream,
    private val encoder: Isaac,
    private val decoder: Isaac,
    private val settings: LoginSettings,
    private val log: (String) -> Unit,
) {
    @Volatile
    private var open = true

    /** Counted down when the client's side of the connection ends. */
    private val closed = CountDownLatch(1)

    /** The lobby: nothing is sent but a ping now and then; returns when the client goes. */
    fun idle() {
        startReader()
        keepAlive()
    }

    /** The game: the map region (and, if asked for, the player's position), then pings. */
    fun enterWorld() {
        startReader()
        send(REBUILD_NORMAL, -2, regionPayload())
        log("sent the map region around ${settings.spawnX}, ${settings.spawnY}, plane ${settings.spawnPlane}")
        openTop()
        keepAlive()
    }

    /**
     * IF_OPENTOP as PacketDecoder reads it: two XTEA key words (middle-endian), the interface id
     * (unsigned short, low byte plus 128), the type (128 less it), the other two key words; keys 0,
     * type 0.
     */
    private fun openTop() {
        val id = settings.topInterface
        if (id < 0) return
        send(IF_OPENTOP, -2, Out().p4(0).p4(0).p1(id shr 8).p1(id + 128).p1(128).p4(0).p4(0).toByteArray())
        log("opened the top-level interface $id")
    }

    private fun keepAlive() {
        while (open) {
            try {
                if (closed.await(PING_INTERVAL_MS, TimeUnit.MILLISECONDS)) return
            } catch (e: InterruptedException) {
                return
            }
            send(PING, 0, ByteArray(0))
        }
    }

    private fun startReader() {
        val reader = Thread({
            try {
                while (true) {
                    val opcode = (input.readUnsignedByte() - decoder.nextKey()) and 0xff
                    val size = if (opcode < CLIENT_PROT_SIZES.size) CLIENT_PROT_SIZES[opcode] else -3
                    if (size == -3) {
                        // Without the size the stream can't be followed further: only drain it.
                        log("client packet $opcode is unknown; the rest of the stream is skipped")
                        while (input.read() >= 0) { }
                        break
                    }
                    val length = when (size) {
                        -1 -> input.readUnsignedByte()
                        -2 -> input.readUnsignedShort()
                        else -> size
                    }
                    input.skipNBytes(length.toLong())
                    if (opcode != CLIENT_PING) log("client packet $opcode ($length bytes)")
                }
            } catch (e: Exception) {
                // end of stream: the client logged out or closed
            } finally {
                open = false
                closed.countDown()
                try { socket.close() } catch (e: Exception) { }
            }
        }, "client-packets-${socket.port}")
        reader.isDaemon = true
        reader.start()
    }

    /**
     * The map region as PacketDecoder.decodeRegion hands it to the region loader (a standard
     * load) and RegionKeyStore.parse reads it: map size id (0, 104 tiles), the centre chunk x and
     * y (2 bytes each), one byte, then the four XTEA keys of each region of the scene (0: the
     * made-up maps are not encrypted), regions x outer, y inner, as RegionPredictor.regionIdsFor
     * lists them. With positionInRegion, the block PlayerUpdate.decodeOwnPlayer reads comes
     * first: the player's plane, x and y in 30 bits, then 18 bits for each other player slot.
     */
    private fun regionPayload(): ByteArray {
        val out = Out()
        if (settings.positionInRegion) {
            val bits = BitOut()
            bits.bits(30, (settings.spawnPlane shl 28) or (settings.spawnX shl 14) or settings.spawnY)
            for (slot in 1 until 2048) if (slot != LoginSession.PLAYER_INDEX) bits.bits(18, 0)
            out.bytes(bits.toByteArray())
        }
        val size = 104
        val centreX = settings.spawnX shr 3
        val centreY = settings.spawnY shr 3
        out.p1(0).p2(centreX).p2(centreY).p1(0)
        val half = size shr 4
        val regions = ((centreX + half) / 8 - (centreX - half) / 8 + 1) * ((centreY + half) / 8 - (centreY - half) / 8 + 1)
        repeat(regions) { out.p4(0).p4(0).p4(0).p4(0) }
        return out.toByteArray()
    }

    @Synchronized
    private fun send(opcode: Int, size: Int, payload: ByteArray) {
        if (!open) return
        val frame = Out()
        writeOpcode(frame, opcode)
        when (size) {
            -1 -> frame.p1(payload.size)
            -2 -> frame.p2(payload.size)
        }
        frame.bytes(payload)
        try {
            output.write(frame.toByteArray())
            output.flush()
        } catch (e: Exception) {
            open = false
        }
    }

    /** The opcode as the client decodes it (readEncryptedSmart): one cipher key per opcode byte. */
    private fun writeOpcode(frame: Out, opcode: Int) {
        if (opcode < 128) {
            frame.p1(opcode + encoder.nextKey())
        } else {
            frame.p1(128 + (opcode shr 8) + encoder.nextKey())
            frame.p1(opcode + encoder.nextKey())
        }
    }

    companion object {
        /** ServerProt.REBUILD_NORMAL (decodeRegion: a standard map load), size -2. */
        const val REBUILD_NORMAL = 96

        /** ServerProt.IF_OPENTOP, size -2. */
        const val IF_OPENTOP = 12

        /** ServerProt.PING, size 0: the client reads it and does nothing. */
        const val PING = 89

        /** ClientProt.PING. */
        const val CLIENT_PING = 84

        const val PING_INTERVAL_MS = 15_000L

        /** The sizes of ClientProt's packets by opcode (0 to 118), as ClientProt.kt lists them. */
        val CLIENT_PROT_SIZES = intArrayOf(
            1, -1, -1, -2, -1, 1, -2, 3, -1, 1, 0, 0, 1, -1, -2, -2, -1, 0, -1, -1, -1, 0, 2, 7, 7, 7, 7, 7, 7, 4,
            4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 16, 15, 16, 11, 17, 11, 12, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 13, 8,
            5, -2, -2, 10, 7, 6, 4, 5, 5, -1, -1, 3, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 9, 11, 0, 3, 3, 3, 3, 3,
            3, 3, 3, 3, 3, 2, -1, -1, -1, -1, -1, -1, 4, 2, -1, -1, 6, 9, -1, -2, -2, 4, 4, 4, 4, -1, 10, 2, -1,
        )
    }
}
