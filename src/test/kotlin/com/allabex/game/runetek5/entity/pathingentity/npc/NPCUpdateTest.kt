/*
 * Decodes the npc update packet, which the client reads from the game connection's buffer. receive
 * copies a bit-packed packet there and sets its size; setUp places the local player at base (20,
 * 20), builds npc types from the served configs and empties the npc map and update index so every
 * test starts with no npcs. One test adds, moves and removes an npc and checks that the plugin and
 * bot lists follow; the other checks that bad input throws.
 */
package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.npc.NpcTypeList
import com.allabex.game.runetek5.config.sequence.MovementType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.tools.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import com.obnoria.bot.Bot
import stubs.server.BitOut

class NPCUpdateTest {
    /** Puts the packet in the game connection's buffer, as the packet reader leaves it. */
    private fun receive(bits: BitOut) {
        val bytes = bits.toByteArray()
        val context = Client.GAME_CONNECTION_CONTEXT
        bytes.copyInto(context.receivedBuffer.buffer)
        context.receivedBuffer.currentPosition = 0
        // The declared size is what the decoder checks its read position against at the end.
        context.currentPacketSize = bytes.size
    }

    private fun setUp() {
        Resource.mapRegion = MapRegion(false)
        ServedArchive.loadDefaults()
        val me = PlayerEntity(null)
        me.movementBaseX[0] = 20
        me.movementBaseY[0] = 20
        PlayerUpdate.MY_PLAYER = me
        // The stand-in's configs hold no npc types: every type decodes with its defaults.
        val configs = ServedArchive.provider(2)
        TypeLists.NPC = NpcTypeList(Game.RUNESCAPE, Language.ENGLISH, configs, configs)
        Client.NPC_MAP.clear()
        // Reset along with the map so npcs from an earlier test do not carry over.
        Client.NPC_UPDATE_INDEX = 0
    }

    @Test
    fun `npcs are added, moved and removed by the update packet`() {
        setUp()
        // Npc 5 of type 7 appears 3 east and 2 south of me, facing north.
        receive(BitOut().bits(15, 5).bits(5, 3).bits(5, 30).bits(2, 0).bits(15, 7).bits(3, 6).bits(1, 0).bits(15, 32767))
        // Every packet ends with the 15-bit 32767, which closes the list of added npcs.
        NPCUpdate.decode(false)
        assertEquals(1, Client.npcCount)
        val npc = Client.NPC_ARRAY[0]!!.value as NpcEntity
        assertEquals(7, npc.definitions!!.type)
        assertEquals(23, npc.movementBaseX[0])
        // Both offsets are 5-bit signed values: 3 gives 20 + 3 = 23, while 30 stands for 30 - 32 =
        // -2, giving 20 - 2 = 18.
        assertEquals(18, npc.movementBaseY[0])
        // The plugins' and the bot's npc list is the client's.
        assertEquals(1, ClientApiImpl.npcCount())
        assertEquals(listOf(npc), Bot.NPCs)

        // It runs east then north.
        receive(BitOut().bits(1, 1).bits(1, 0).bits(2, 2).bits(3, 3).bits(3, 0).bits(15, 32767))
        // After the update flag, move type 2 is a run read as two 3-bit directions, taking the
        // base from (23, 18) to (24, 19) with two steps left.
        NPCUpdate.decode(false)
        assertEquals(24, npc.movementBaseX[0])
        assertEquals(19, npc.movementBaseY[0])
        assertEquals(2, npc.movementStepsLeft)
        assertEquals(MovementType.RUNNING.id, npc.movementTypes[0])

        // It leaves.
        receive(BitOut().bits(1, 1).bits(1, 0).bits(2, 0).bits(15, 32767))
        // With the update flag set, move type 0 removes the npc from both the array and the map.
        NPCUpdate.decode(false)
        assertEquals(0, Client.npcCount)
        assertNull(Client.NPC_MAP[5])
    }

    @Test
    fun `unknown moves and short packets are refused`() {
        setUp()
        receive(BitOut().bits(15, 5).bits(5, 0).bits(5, 0).bits(2, 0).bits(15, 1).bits(3, 0).bits(1, 0).bits(15, 32767))
        NPCUpdate.decode(false)
        // Move type 3 does not exist.
        receive(BitOut().bits(1, 1).bits(1, 0).bits(2, 3).bits(15, 32767))
        // Move type 3 after the update flag throws rather than being skipped.
        assertThrows<RuntimeException> { NPCUpdate.decode(false) }

        // A second setUp empties the npc map again, leaving the second packet with no npcs to
        // update.
        setUp()
        receive(BitOut().bits(15, 32767))
        // The terminator fills 2 bytes but the size claims 3; the position left after decoding
        // does not match, and decode throws.
        Client.GAME_CONNECTION_CONTEXT.currentPacketSize = 3
        assertThrows<RuntimeException> { NPCUpdate.decode(false) }
    }
}
