package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.menu.MenuInteraction
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.client.menu.npcHovered
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadRequest
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.scene.RegionPredictor
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.tools.Isaac
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.GameConnection
import stubs.server.LoginSession
import stubs.server.LoginSettings
import stubs.server.Out
import stubs.server.RsaKey
import java.awt.Canvas
import java.awt.event.KeyEvent
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class ClickWalkTest {
    private val seeds = intArrayOf(11, 22, 33, 44)

    /** Decodes the stand-in's packets as the game pulse does until [done] holds (at most 10 s). */
    private fun decodeUntil(done: () -> Boolean) {
        // 10 s in nanoseconds.
        val deadline = System.nanoTime() + 10_000_000_000L
        while (!done()) {
            assertTrue(System.nanoTime() < deadline, "timed out")
            // Sleeps only when decode handled nothing, so queued packets are read back to back.
            if (!PacketDecoder.decode(Client.GAME_CONNECTION_CONTEXT)) Thread.sleep(5)
        }
    }

    @Test
    fun `a void-sized packet and the world are read, a click walk reaches the server once, its player updates walk the player there, a new region keeps it there, a held W drives it north unless the console is open, the npc's menu sends its op`() {
        ServedArchive.loadTypeLists()
        // Music off: the song the stand-in starts at world entry then stays unloaded.
        PreferenceManager.preferences!!.let { it.setValue(it.musicVolume, 0) }
        val canvas = Canvas()
        Renderers.activeToolkit = SafeModeToolkit(canvas, null, 64, 64)
        Resource.mapRegion = MapRegion(false)
        Resource.mapRegionLoaderTask = AsyncMapLoader()
        PlayerUpdate.reset()
        // The player table is shared state; clearing it keeps players from earlier tests out of
        // this one.
        PlayerUpdate.players.fill(null)
        PlayerUpdate.myPlayerIndex = LoginSession.PLAYER_INDEX
        // The made cache's interfaces, for the game window the stand-in opens.
        Interface.interfaceResource = ServedArchive.provider(3)
        Interface.initializeTables()

        // The stand-in's game connection on a localhost socket, its ciphers as after a login.
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val socket = Socket(InetAddress.getLoopbackAddress(), listener.localPort)
        val peer = listener.accept()
        val log = Collections.synchronizedList(ArrayList<String>())
        val settings = LoginSettings("player", "secret", RsaKey(512), 727, 3200, 3200, 0)
        // Before the world: UPDATE_GROUNDITEM_REVEAL (66) with the 8 bytes the void server (the
        // default) sends for it, where the client's own size would read a length byte.
        val encoder = stubs.server.Isaac(IntArray(4) { seeds[it] + 50 })
        // The opcode is sent as 66 plus the encoder's next key, before the connection takes the
        // encoder, so both cipher streams stay in step.
        peer.getOutputStream().write(byteArrayOf((66 + encoder.nextKey()).toByte()) + ByteArray(8))
        val server = GameConnection(peer, DataInputStream(peer.getInputStream().buffered()), peer.getOutputStream(),
            encoder, stubs.server.Isaac(seeds), settings) { log.add(it) }
        Thread { server.enterWorld() }.apply { isDaemon = true }.start()
        val context = Client.GAME_CONNECTION_CONTEXT
        context.init(AsyncConnection(socket, 5000), "localhost")
        context.isaac = Isaac(seeds)
        // Incoming packets use the seeds plus 50, matching the server's encoder; outgoing ones use
        // the seeds themselves.
        context.instreamEncryption = Isaac(IntArray(4) { seeds[it] + 50 })
        context.receivedBuffer.setIsaacCipher(context.instreamEncryption)
        try {
            // The login's region carries the player's block: scene base 3152, the player on (48, 48).
            decodeUntil { PlayerUpdate.players[LoginSession.PLAYER_INDEX] != null }
            val me = PlayerUpdate.MY_PLAYER!!
            // 3152 = 3200 - 48, the login tile less the player's scene offset.
            assertEquals(3152, Resource.mapRegion!!.baseCoordinates.x)
            assertEquals(48, me.movementBaseX[0])
            assertEquals(48, me.movementBaseY[0])

            // A click on the walk entry of the tile two tiles east and three south: one walk.
            MiniMenu.addEntry("Walk here", "", -1, 23, -1, 0L, 50, 45, true, false, 0L, true)
            MenuInteraction.processMenuclick(MiniMenu.entryList.first as MiniMenuEntry, 0, 0)
            context.flush()
            // The stand-in steps one tile a tick (diagonally first); each update moves the player.
            decodeUntil { me.movementBaseX[0] == 50 && me.movementBaseY[0] == 45 }
            assertEquals(listOf("walk to 3202, 3197"), log.filter { it.startsWith("walk to") })
            assertTrue(me.movementStepsLeft > 0, "the steps are queued for the entity to walk")

            // A new region five chunks east (as the stand-in sends near the scene's edge): the
            // base moves 40 tiles and the player keeps its world tile.
            val keys = ByteArray(16 * RegionPredictor.regionIdsFor(405, 400, 104).size)
            val bodyX = me.basePosition.coords.x
            val rebuild = Out().p1(0).p2(405).p2(400).p1(0).bytes(keys).toByteArray()
            Resource.mapRegionLoaderTask!!.load(RegionLoadRequest(RegionLoadingType.STANDARD, Packet.Bit(rebuild.size).also { rebuild.copyInto(it.buffer) }))
            // 3192 = 3152 + 40, the five chunks of 8 tiles.
            assertEquals(3192, Resource.mapRegion!!.baseCoordinates.x)
            // The scene x falls from 50 to 10 by the same 40 tiles.
            assertEquals(10, me.movementBaseX[0])
            assertEquals(bodyX - 40 * 512, me.basePosition.coords.x)

            // W held on the canvas, the camera facing north: each pulse the keyboard moves the body
            // north at walking pace (512 units a 30-pulse tick); the new tile goes out as a keyboard walk.
            Camera.camAngleY = 0f
            val keyboard = CanvasKeyRecorder.create(canvas).also { KeyRecorder.keyRecorder = it }
            keyboard.keyPressed(KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0L, 0, KeyEvent.VK_W, 'w'))
            val start = me.basePosition.coords.z
            // While the console is open the keys are typed into it: the held W moves no one.
            Console.isOpen = true
            repeat(10) { KeyboardMovement.pulse() }
            assertEquals(start, me.basePosition.coords.z)
            Console.isOpen = false
            repeat(40) { KeyboardMovement.pulse() }
            // 40 pulses at 512 / 30 units each is about 682.7 units north; 0.5 allows for float
            // rounding.
            assertEquals(start + 40 * 512 / 30f, me.basePosition.coords.z, 0.5f)
            assertEquals(bodyX - 40 * 512, me.basePosition.coords.x)
            assertEquals(49, me.movementBaseY[0])
            // Let go: the stop goes out with the body's rest point, 171 units north of the tile's centre.
            keyboard.keyReleased(KeyEvent(canvas, KeyEvent.KEY_RELEASED, 0L, 0, KeyEvent.VK_W, 'w'))
            KeyboardMovement.pulse()
            context.flush()
            decodeUntil { "walk to 3200, 3201" in log && "keyboard position 3200, 3201 0, 171" in log }

            // The stand-in's npc, added by its npc info: hovered, its options list under its name
            // (no lower for attack: the player's appearance gives a level the npc's doesn't pass);
            // Talk-to goes out as its op 1.
            val npc = (Client.NPC_MAP[GameConnection.NPC_INDEX.toLong()] as ObjectNode).value as NpcEntity
            // The console the op writes its line to measures its lines with the fonts.
            FontMetrics.defaultFontMetrics = FontMetrics(ByteArray(261))
            FontManager.messageboxFont = FontMetrics(ByteArray(261))
            MiniMenu.resetEntries()
            npcHovered(npc, false)
            val entries = generateSequence(MiniMenu.entryList.first as MiniMenuEntry?) { MiniMenu.entryList.next() as MiniMenuEntry? }.toList()
            assertEquals(mapOf("Talk-to" to 9, "Attack" to 10, "Examine" to 1003), entries.associate { it.action to it.clickType })
            assertTrue(entries.all { it.coloredName!!.contains("Guard") }, entries.map { it.coloredName }.toString())
            MenuInteraction.processMenuclick(entries.first { it.action == "Talk-to" }, 0, 0)
            context.flush()
            decodeUntil { "npc op 1 on npc 0 (index 1)" in log }
        } finally {
            KeyRecorder.keyRecorder = null
            context.closeConnection()
            socket.close()
            peer.close()
            listener.close()
        }
    }
}
