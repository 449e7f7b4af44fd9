/*
 * Checks that an UPDATE_ZONE_FULL_FOLLOWS packet removes the ground-item piles in its zone and
 * raises ITEM_DESPAWNED for each of their items. Piles are put straight into Client.GROUND_ITEMS,
 * keyed by packed world tile. The plugin API's view of them is read through
 * ClientApiImpl.groundItems before and after. The packet is staged in the game connection's
 * receive buffer and handed to PacketDecoder's private dispatch by reflection.
 * PluginRuntime.started is forced on around the dispatch and restored in a finally, so later tests
 * see its earlier value.
 */
package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.grounditem.GroundItemNode
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.scene.MapRegion
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/**
 * A zone clear (UPDATE_ZONE_FULL_FOLLOWS) drops the zone's item piles and tells plugins of each item;
 * the plugin API's list of piles is the client's own.
 */
class ZoneClearTest {
    @Test
    fun `a zone clear reports every item of the piles inside the zone and none outside`() {
        // Reads the piles through the plugin API on each call, so after the dispatch it shows what
        // the packet removed.
        fun pluginPiles() = ArrayList<String>().also { out ->
            ClientApiImpl.groundItems { x, y, level, id, amount -> out.add("$id x$amount at $x,$y,$level") }
        }
        // World 3200,3200 on level 0 is scene tile 0,0, so world 3210 is scene x 10 in every
        // expected string.
        Resource.mapRegion = MapRegion(false).apply { baseCoordinates = CoordGrid(0, 3200, 3200) }
        fun pile(x: Int, y: Int, vararg items: Pair<Int, Int>) = GroundItemWrapper().also { wrapper ->
            items.forEach { wrapper.groundItems.addLast(GroundItemNode(it.first, it.second)) }
            // The key packs world y from bit 14 up and world x below it: 3210,3212 gives (3212 shl
            // 14) or 3210.
            Client.GROUND_ITEMS.put(wrapper, ((y shl 14) or x).toLong())
        }
        // Emptied first so piles left by other tests cannot show up in the lists below.
        Client.GROUND_ITEMS.clear()
        pile(3200 + 10, 3200 + 12, 995 to 30, 526 to 1)
        val outside = pile(3200 + 20, 3200 + 12, 1127 to 1)
        // The expected list puts 526 before 995, although 995 was added to the pile first.
        assertEquals(listOf("526 x1 at 10,12,0", "995 x30 at 10,12,0", "1127 x1 at 20,12,0"), pluginPiles())

        val seen = ArrayList<String>()
        val listener = EventListener<GroundItem> { seen.add("${it.itemId} x${it.amount} at ${it.sceneX},${it.sceneY},${it.level}") }
        val wasStarted = PluginRuntime.started
        // The earlier value is kept so the finally block can put it back even if the dispatch
        // throws.
        PluginRuntime.started = true
        PluginRuntime.bus.subscribe(Events.ITEM_DESPAWNED, listener)
        try {
            // The zone at scene tiles 8..15 on both axes, level 0.
            val payload = Packet(8).apply { writeByteSubtract(1); writeByte(1); writeByte(0) }
            val context = Client.GAME_CONNECTION_CONTEXT
            // Only the written bytes are copied, and the position, size and opcode are set to what
            // dispatch reads for a packet already received.
            payload.buffer.copyInto(context.receivedBuffer.buffer, 0, 0, payload.currentPosition)
            context.receivedBuffer.currentPosition = 0
            context.currentPacketSize = payload.currentPosition
            context.currentPacket = ServerProt.UPDATE_ZONE_FULL_FOLLOWS
            // dispatch is private, so it is reached by reflection with accessibility turned on.
            PacketDecoder::class.java.getDeclaredMethod("dispatch", BufferedConnectionContext::class.java)
                .apply { isAccessible = true }.invoke(PacketDecoder, context)
        } finally {
            PluginRuntime.bus.unsubscribe(Events.ITEM_DESPAWNED, listener)
            PluginRuntime.started = wasStarted
        }

        // Both items of the pile at scene 10,12 are reported, and nothing from the pile at x 20,
        // which lies outside the zone's 8..15.
        assertEquals(listOf("526 x1 at 10,12,0", "995 x30 at 10,12,0"), seen)
        assertEquals(outside, Client.GROUND_ITEMS.first())
        // The outside pile is now the only one: first() returns it and next() has nothing more.
        assertNull(Client.GROUND_ITEMS.next())
        assertEquals(listOf("1127 x1 at 20,12,0"), pluginPiles())
    }
}
