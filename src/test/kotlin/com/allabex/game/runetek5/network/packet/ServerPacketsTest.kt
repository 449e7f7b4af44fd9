/*
 * Feeds hand-built server packet bodies straight to the client's decoder dispatch, skipping the
 * socket and cipher. It then checks the client state each packet should change: the chat box, the
 * queue of pending loc customisations, and the main logic step after a region rebuild. Each test
 * first sets up the global state its packet reads.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.AsyncMapLoader
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import java.awt.image.BufferedImage
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** Server packets run through the decoder's dispatch, as the packet reader leaves them. */
class ServerPacketsTest {
    /**
     * Builds the body in a 256-byte packet, so a payload must fit in 256 bytes. Only the bytes
     * written are copied to the start of the shared receive buffer. The context's packet and size
     * are set as the reader would set them, and then the private dispatch is invoked through
     * reflection.
     */
    private fun receive(packet: ServerProt, payload: Packet.() -> Unit) {
        val data = Packet(256).apply(payload)
        val context = Client.GAME_CONNECTION_CONTEXT
        data.buffer.copyInto(context.receivedBuffer.buffer, 0, 0, data.currentPosition)
        context.receivedBuffer.currentPosition = 0
        context.currentPacketSize = data.currentPosition
        context.currentPacket = packet
        PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
            .apply { isAccessible = true }.invoke(PacketDecoder, context)
    }

    @Test
    fun `a game message of a type the plugins' chat types name reaches the chat box`() {
        ServedArchive.loadDefaults()
        // Type 5 (a friend's status), effect flags, no name, the text.
        receive(ServerProt.MESSAGE_GAME) { writeByte(5); writeInt(0); writeByte(0); writeString("Zed has logged in.") }
        assertEquals("Zed has logged in.", ChatBox.getLine(0)!!.message)
        assertEquals(5, ChatBox.getLine(0)!!.type)
    }

    @Test
    fun `a loc's customisation, alone or inside a zone's packets, is queued for its tile`() {
        Resource.mapRegion = MapRegion(false)
        // The zone at scene tiles 8..15, level 0; tile offset (2, 3), shape 10, loc 1276, one model
        // and one recolour.
        val customise: Packet.() -> Unit = {
            writeByte(0x23); writeByte(10); writeShort(1276); writeByte(3)
            writeByte(1); writeShort(4000); writeByte(1); writeShort(960)
        }
        receive(ServerProt.UPDATE_ZONE_PARTIAL_ENCLOSED) {
            // The two 1s select the zone whose tiles run 8..15. The byte 0x23 packs offset 2 in
            // the high nibble and 3 in the low, so the loc's tile is (8 + 2, 8 + 3) = (10, 11).
            writeByteSubtract(1); writeByteAdd(0); writeByte(1)
            writeByte(UpdateZonePacket.CUSTOMIZE_OBJECT.ordinal); customise()
        }
        val action = LocAction.pendingCustomizations.first as LocAction
        assertEquals(listOf(10, 11, 2, 1276, 10), listOf(action.x, action.y, action.gameObjectType, action.dstId, action.dstShape))
        assertContentEquals(intArrayOf(4000), action.dstCustomization!!.objectModelIds)
        assertContentEquals(shortArrayOf(960), action.dstCustomization!!.recolorDst)
        // This body names no zone, so it resolves to (10, 11) only through the zone the enclosed
        // packet left set.
        receive(ServerProt.OBJ_CUSTOMISE, customise)
        assertEquals(action, LocAction.pendingCustomizations.first, "the same tile's entry again")
    }

    @Test
    fun `an instanced map region in the game goes through the map build step`() {
        ServedArchive.loadTypeLists()
        // The map build step shows the last frame again: headless, the canvas draws into an image.
        val canvas = object : Canvas() { override fun getGraphics() = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).graphics }
        Renderers.activeToolkit = SafeModeToolkit(canvas, null, 64, 64)
        Resource.mapRegion = MapRegion(false)
        Resource.mapRegionLoaderTask = AsyncMapLoader()
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        // Two bytes, size 104, centre chunk (400, 400), no chunk on any plane's 13 x 13 grid.
        receive(ServerProt.REBUILD_REGION) { writeByte(0); writeByte(0); writeByteAdd(0); writeShortAdd(400); writeShort(400); repeat(85) { writeByte(0) } }
        assertEquals(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD, ClientState.mainLogicStep)
        assertEquals(3152, Resource.mapRegion!!.baseCoordinates.x)
    }
}
