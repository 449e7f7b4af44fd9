package com.allabex.game.runetek5.js5.request.remote

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.js5.request.RequestManager
import com.allabex.game.runetek5.network.AsyncConnection
import java.io.DataInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import stubs.server.Js5Session
import stubs.server.MadeArchives
import stubs.server.RsaKey

/**
 * The client's file server download (ClientMain.js5Connect's handshake, RemoteFileRequester,
 * RequestManager, RemoteFileWorker) against the stand-in server's js5 side on a localhost port.
 */
class FileServerDownloadTest {
    private val archives = MadeArchives(3200, 3200)
    private val fileKey = RsaKey(1024)
    private val masterIndex = archives.masterIndex(fileKey)
    /**
     * Port 0 lets the system pick a free port, and binding to loopback keeps the server reachable
     * only from this machine.
     */
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val requester = RemoteFileRequester()
    private val accepted = ArrayList<Socket>()

    init {
        Thread {
            while (!server.isClosed) {
                // accept throws once close() shuts the server socket, which ends this loop and the
                // thread.
                val socket = try { server.accept() } catch (e: Exception) { break }
                synchronized(accepted) { accepted.add(socket) }
                Thread {
                    // A socket this test closes ends its session with an exception.
                    runCatching {
                        socket.use {
                            val input = DataInputStream(it.getInputStream().buffered())
                            // Only a connection whose first byte is 15 gets a js5 session; any
                            // other first byte just closes the socket.
                            if (input.read() == 15) Js5Session(it, input, archives, masterIndex).run()
                        }
                    }
                }.apply { isDaemon = true }.start()
            }
        }.apply { isDaemon = true }.start()
        connect()
    }

    private fun connect() {
        // As ClientMain.js5Connect: opcode 15 and the revision, the status byte 0, then init.
        val connection = AsyncConnection.createAsyncConnection(Socket(server.inetAddress, server.localPort), 25000)
        // Five bytes: the opcode byte and the four-byte revision, all of which the write sends.
        val handshake = Packet(5)
        handshake.writeByte(15)
        handshake.writeInt(727)
        connection.write(handshake.buffer, 5)
        pump { connection.available(1) }
        val status = ByteArray(1)
        connection.read(status, 0, 1)
        assertEquals(0, status[0].toInt(), "handshake status")
        // The requester takes the connection only after the status byte is consumed, so its first
        // read starts at the responses.
        requester.init(connection, false)
    }

    @AfterTest
    fun close() {
        requester.disconnect()
        server.close()
    }

    /** Pulses the requester, as each logic pulse does, until [done] or 10 s have passed. */
    private fun <T : Any> pump(done: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            requester.pulse()
            // A Boolean condition counts as not done while false; any other non-null value ends
            // the wait and is returned.
            done()?.takeIf { it != false }?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("nothing arrived from the file server")
    }

    @Test
    fun `the master index is verified with the server's key and groups arrive with good CRCs`() {
        // The client is given the key's modulus as a java.math.BigInteger rebuilt from its hex
        // digits.
        val modulus = BigInteger(fileKey.modulus.toString(16), 16)
        val manager = RequestManager(requester, null, RequestManager.js5RsaExponent, modulus)
        pump { manager.initialize() }
        assertTrue(manager.hasArchive(10) && manager.hasArchive(5), "archives listed in the master index")

        // The huffman group (one 512-byte block) and a map group of 24 KiB (many blocks, each
        // after the first led by 0xFF), both checked against their reference table's CRC.
        // The huffman file is read by name through the archive's provider, as ClientStartup does.
        val huffmanArchive = Js5ResourceProvider(manager.getWorker(10, null, null)!!, false, 1)
        val huffman = pump { huffmanArchive.getNamedFile("huffman", "") }
        assertContentEquals(ByteArray(256) { 8 }, huffman)
        val map = pump { manager.getWorker(5, null, null)!!.requestArchive(0) }
        // 5 + 6 * 4096 + 2 = 24583 bytes.
        assertEquals(5 + (3 + 3) * 64 * 64 + 2, map.size) // 3 bytes a plane-0 tile, 1 a tile above
        assertEquals(MadeArchives.VERSION, map[map.size - 1].toInt(), "version trailer from the index")

        // The client's stock key does not verify this server's master index.
        val stock = RequestManager(requester, null)
        // The verification failure escapes initialize and propagates through pump; the explicit
        // Boolean fixes pump's type parameter.
        assertFailsWith<RuntimeException> { pump<Boolean> { stock.initialize() } }
    }

    @Test
    fun `the region's map squares, more than the connection's buffer holds, arrive with two pulses every 50 ms as at --fps 20`() {
        val manager = RequestManager(requester, null, RequestManager.js5RsaExponent, BigInteger(fileKey.modulus.toString(16), 16))
        pump { manager.initialize() }
        val maps = manager.getWorker(5, null, null)!!
        // The nine terrain groups (the even ones), 24 KiB each: between two frames the server fills
        // the connection's 25000-byte buffer, and a frame's pulses read it empty.
        val arrived = HashSet<Int>()
        val end = System.currentTimeMillis() + 10000
        while (arrived.size < 9 && System.currentTimeMillis() < end) {
            // Two pulses then a 50 ms sleep is one frame at 20 frames a second.
            repeat(2) { requester.pulse() }
            // Groups 0, 2, ..., 16: the nine even groups.
            for (group in 0 until 18 step 2) if (group !in arrived && maps.requestArchive(group) != null) arrived.add(group)
            Thread.sleep(50)
        }
        assertEquals(9, arrived.size, "map squares arrived")
    }

    @Test
    fun `a request on a lost connection is sent again on the next connection`() {
        // Waits until the requester's connection has been accepted; it is the first socket in the
        // list.
        pump { synchronized(accepted) { accepted.isNotEmpty() } }
        // Closing the server end makes the requester's next read or write fail.
        synchronized(accepted) { accepted.removeAt(0).close() }
        val request = requester.request(2, true, 10, 0)
        // The server is gone: the requester drops the connection and asks for a new one
        // (pulse false, as ClientMain.logicPulse then calls js5Connect).
        pump { !requester.pulse() }
        assertEquals(1, requester.failedRequests)
        // -2 is the status the requester is left in after dropping the connection.
        assertEquals(-2, requester.connectionStatus)
        assertTrue(request.waiting)
        connect()
        pump { !request.waiting }
        // 5 + 256 + 2 = 263 bytes for the re-sent request.
        assertEquals(5 + 256 + 2, request.getData()!!.size)
    }
}
