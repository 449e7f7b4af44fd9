/*
 * Runs the console's cutscene from start to finish through the client's own packet decoder, map
 * build steps and CutscenePlayer, against a server stub on a loopback socket. Global client state
 * is set up first: type lists, toolkit, archives, the player table, interfaces and the logic step.
 * The connection's ciphers follow, and pulseUntil then stands in for the game pulse.
 * Client.MAP_LOADING_STAGE marks the phases: 1 in the world, 4 with the cutscene region, 2 once it
 * has played, then 1 again with a standard region.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.MapBuildStep
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.network.AsyncConnection
import com.allabex.game.runetek5.network.packet.PacketDecoder
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.tools.Isaac
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.GameConnection
import stubs.server.LoginSession
import stubs.server.LoginSettings
import stubs.server.RsaKey
import java.awt.Canvas
import java.awt.Frame
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections

class CutscenePlayerTest {
    /**
     * context.isaac gets these seeds and instreamEncryption gets these plus 50; the stub's two
     * ciphers are built from the same pair in the opposite order.
     */
    private val seeds = intArrayOf(11, 22, 33, 44)

    @Test
    fun `the console's cutscene is loaded from the stand-in's file into a scene of its own, plays to its end, and the world comes back`() {
        ServedArchive.loadTypeLists()
        GamePreferences.uid!!.setValue(GamePreferences.uid!!.musicVolume!!, 0)
        // The software toolkit builds regions on the client thread; map build steps draw its last frame.
        Renderers.activeToolkit = SafeModeToolkit(Canvas().also { Frame().apply { add(it); pack() } }, null, 64, 64)
        // Archive 35 is served as the cutscene resource.
        Resource.CUTSCENE = ServedArchive.provider(35)
        PlayerUpdate.reset()
        PlayerUpdate.players.fill(null)
        // Set to the stub's LoginSession.PLAYER_INDEX so the first wait can find MY_PLAYER filled
        // in.
        PlayerUpdate.myPlayerIndex = LoginSession.PLAYER_INDEX
        Interface.interfaceResource = ServedArchive.provider(3)
        // The tables are built from archive 3 before the stub's login settings name top interface
        // 2.
        Interface.initializeTables()
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN

        // The stand-in's game connection on a localhost socket, its ciphers as after a login.
        val listener = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val socket = Socket(InetAddress.getLoopbackAddress(), listener.localPort)
        val peer = listener.accept()
        val log = Collections.synchronizedList(ArrayList<String>())
        val server = GameConnection(peer, DataInputStream(peer.getInputStream().buffered()), peer.getOutputStream(),
            stubs.server.Isaac(IntArray(4) { seeds[it] + 50 }), stubs.server.Isaac(seeds),
            LoginSettings("player", "secret", RsaKey(512), 727, 3200, 3200, 0, topInterface = 2)) { log.add(it) }
        // The stub runs on a daemon thread so it can't keep the JVM alive if the test stops early.
        Thread { server.enterWorld() }.apply { isDaemon = true }.start()
        val context = Client.GAME_CONNECTION_CONTEXT
        context.init(AsyncConnection(socket, 5000), "localhost")
        context.isaac = Isaac(seeds)
        context.instreamEncryption = Isaac(IntArray(4) { seeds[it] + 50 })
        context.receivedBuffer.setIsaacCipher(context.instreamEncryption)

        // The game pulse's part in it: a packet, the map build step, the cutscene, the packets out.
        fun pulseUntil(done: () -> Boolean) {
            // Each wait gets 20 seconds, and a timeout fails with the stub's log in its message.
            val deadline = System.nanoTime() + 20_000_000_000L
            while (!done()) {
                assertTrue(System.nanoTime() < deadline, "timed out: $log")
                // When decode reports false, the loop sleeps 2 ms before the remaining steps
                // instead of spinning.
                if (!PacketDecoder.decode(context)) Thread.sleep(2)
                if (MainLogicManager.isMapBuildStep(ClientState.mainLogicStep)) MapBuildStep.tick(ClientState.mainLogicStep)
                CutscenePlayer.cycle()
                // No game loop runs here, so the cycle counter is advanced by hand once per pass.
                Client.cycles++
                context.flush()
            }
        }
        try {
            pulseUntil { PlayerUpdate.MY_PLAYER != null && Resource.mapRegion!!.scene != null && Client.MAP_LOADING_STAGE == 1 }
            val me = PlayerUpdate.MY_PLAYER!!

            CommandExecutor.executeCommand("cutscene", false, false)
            pulseUntil { Client.MAP_LOADING_STAGE == 4 }
            // Its scene: base 0, 0; the spawn's square (50, 50) copied to chunks 2..9, nothing
            // around them; the player's world tile kept, out of this scene.
            val region = Resource.mapRegion!!
            assertSame(RegionLoadingType.CUTSCENE, region.loadingType)
            assertEquals(0, region.baseCoordinates.x)
            assertArrayEquals(intArrayOf(50 shl 8 or 50), region.regionIds)
            // Chunk (9, 2) on plane 0 holds source chunk x 400 + 7, y 400, packed as x shl 14 or y
            // shl 3; this is the last chunk column of square 50, since 50 × 8 = 400.
            assertEquals((400 + 7 shl 14) or (400 shl 3), region.chunkBitpackedPosition!![0][9][2])
            assertEquals(-1, region.chunkBitpackedPosition!![0][1][2])
            assertEquals(3200, me.movementBaseX[0])

            pulseUntil { Client.MAP_LOADING_STAGE == 2 }
            // Played: the npc walked from (48, 52) to (56, 52), the camera went along its path to
            // (60, 44), and the screen faded to black and back; the end went to the server.
            val walker = CutsceneTypeList.CUTSCENE_ENTITIES!![0].getEntity()
            // This is tile 56 in world units, 56 × 512 + 256 = 28928, the centre of the tile.
            assertEquals(56 * 512 + 256f, walker.absolutePosition.coords.x)
            assertEquals(52 * 512 + 256f, walker.absolutePosition.coords.z)
            assertEquals(65535, Client.cameraSplineProgress)
            assertEquals(60 * 512 + 256, Camera.cameraPositionAbsoluteX)
            assertEquals(200 to 0, InterfaceComponentRenderer.prevCutsceneFadeAlpha to InterfaceComponentRenderer.cutsceneFadeAlpha)

            // The stand-in logs the end and sends the map around the player and the top window again.
            pulseUntil { "cutscene 0 finished" in log && Client.MAP_LOADING_STAGE == 1 && Resource.mapRegion!!.loadingType === RegionLoadingType.STANDARD }
            assertEquals(-1, Client.CURRENT_CUTSCENE)
            // Base 3152 plus the player's local x of 48 gives back the world x of 3200 from the
            // login.
            assertEquals(3152, Resource.mapRegion!!.baseCoordinates.x)
            assertEquals(48, me.movementBaseX[0])
        } finally {
            // Closes the client connection, then both sockets and the listener, even when a wait
            // times out.
            context.closeConnection()
            socket.close()
            peer.close()
            listener.close()
        }
    }
}
