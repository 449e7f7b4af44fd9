/*
 * Connects the client's game connection context to the stub server's GameConnection over a
 * loopback socket pair, then checks the lines the server logs as it decodes the client's packets.
 * The client's outgoing ISAAC cipher and the server's incoming one share the seeds 11, 22, 33, 44.
 * Because of this, opcodes stay in step only if every body is exactly the size the server expects.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.tools.Isaac
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertTrue
import stubs.server.GameConnection
import stubs.server.LoginSettings
import stubs.server.RsaKey

/** The client's packets as the stand-in's game connection reads them, by ClientProt's sizes. */
class ClientPacketTest {
    @Test
    fun `an interface op is read whole, the walk after it in step, and an idle connection sends a keep-alive`() {
        val seeds = intArrayOf(11, 22, 33, 44)
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val socket = Socket(InetAddress.getLoopbackAddress(), listener.localPort)
        val peer = listener.accept()
        val log = Collections.synchronizedList(ArrayList<String>())
        val server = GameConnection(peer, DataInputStream(peer.getInputStream().buffered()), peer.getOutputStream(),
            stubs.server.Isaac(IntArray(4) { seeds[it] + 50 }), stubs.server.Isaac(seeds),
            LoginSettings("player", "secret", RsaKey(512), 727, 3200, 3200, 0)) { log.add(it) }
        Thread { server.enterWorld() }.apply { isDaemon = true }.start()
        val context = Client.GAME_CONNECTION_CONTEXT
        context.init(AsyncConnection(socket, 5000), "localhost")
        context.isaac = Isaac(seeds)
        // Polls the shared log every 10 ms for an exact line and fails after 10 s, using the whole
        // log as the message.
        fun await(line: String) {
            val end = System.currentTimeMillis() + 10000
            while (line !in log) {
                assertTrue(System.currentTimeMillis() < end, log.toString())
                Thread.sleep(10)
            }
        }
        // The encoder echoes each interface op to the console, which measures its lines.
        FontMetrics.defaultFontMetrics = FontMetrics(ByteArray(261))
        FontManager.messageboxFont = FontMetrics(ByteArray(261))
        try {
            // As Interface.ifOptionInteract sends option 1 on component 746:190, slot 0, no item.
            val op = PacketEncoder.createPacket(ClientProt.IF_OP1, context.isaac)
            // The component is packed as 746 shl 16 or 190, which is 48890046, followed by slot 0
            // and -1 for no item.
            PacketEncoder.writeInterfaceComponentData(op, 746 shl 16 or 190, 0, -1)
            context.queuePacket(op)
            // Queued after the op with no flush in between, so both reach the server in one write.
            // The walk decodes only if the op before it was read at its full length.
            PacketEncoder.sendKeyboardWalk(3201, 3200, 1)
            context.flush()
            await("walk to 3201, 3200")
            assertTrue("client packet 47 (8 bytes)" in log, log.toString())
            // The game loop's order each pulse: the keep-alive's count, then the flush of nothing.
            repeat(51) {
                BufferedConnectionContext.sendKeepAlive(false)
                context.flush()
            }
            await("client keep-alive")
        } finally {
            context.closeConnection()
            socket.close()
            peer.close()
            listener.close()
        }
    }
}
