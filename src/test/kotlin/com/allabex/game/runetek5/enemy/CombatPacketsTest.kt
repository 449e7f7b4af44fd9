/*
 * Decodes combat data for players: a hit inside a player update block, and enemy reaction packets
 * that hold or release the local player's input. setUp builds a fresh map region, loads the served
 * archive's defaults and makes a new player the local one at index 1, which the reaction packets
 * address.
 */
package com.allabex.game.runetek5.enemy

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.scene.MapRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.server.Out

class CombatPacketsTest {
    private fun setUp(): PlayerEntity {
        Resource.mapRegion = MapRegion(false)
        ServedArchive.loadDefaults()
        val me = PlayerEntity(null)
        PlayerUpdate.MY_PLAYER = me
        PlayerUpdate.myPlayerIndex = 1
        return me
    }

    @Test
    fun `a hit in the update packet shows on the player it struck`() {
        // The local player is installed, but the hit is decoded into a separate player.
        setUp()
        val other = PlayerEntity(null)
        // One plain hit (escape 32766: no hitsplat type, the amount in one byte) of 25 after 5
        // cycles, and no hitbars.
        val stream = Packet.Bit(16)
        // The first field, one hit, is written with the subtract transform that the decoder
        // reverses.
        stream.writeByteSubtract(1)
        stream.writeShort(0x8000 + 32766)
        stream.writeByteInverse(25)
        stream.writeByte(5)
        stream.writeByte(0)
        stream.currentPosition = 0
        // Mask 0x40 selects the hit block; 2 is passed as the player's index.
        PlayerUpdate.decodePlayerUpdateMask(stream, 2, other, 0x40)
        // Exactly the six bytes written are consumed, one, two and three single bytes, so the
        // trailing 0 left no hitbar data to read.
        assertEquals(6, stream.currentPosition)
        assertEquals(25, other.hitsplatText[0])
        assertEquals(-1, other.activeHitsplatIds[0])
        // The hit shows at the current cycle count plus the 5-cycle delay it carried.
        assertEquals(Client.cycles + 5, other.hitsplatCycles[0])
    }

    @Test
    fun `an enemy reaction packet holds the local player's input until released`() {
        val me = setUp()
        // Reaction state is static, so it is reset before checking that no fight has started.
        PlayerReactions.reset()
        // No fight before any enemy activity.
        assertFalse(EnemyNet.engaged())
        // The per-cycle update subscribes the reactions to the enemy relay.
        PlayerReactions.cycle(me)
        // Player 1 (me), kind 1 (stagger) for two seconds.
        val stagger = Out().p2(1).p1(1).p2(2000).p4(0).p4(0).p4(0).p4(0).toByteArray()
        // Every reaction packet has the same layout: a 2-byte player index, a 1-byte kind, a
        // 2-byte duration and four 4-byte fields, all zero here.
        EnemyNet.received(EnemyNet.readReaction(Packet(stagger), PlayerUpdate.myPlayerIndex))
        assertTrue(EnemyNet.engaged())
        assertTrue(PlayerReactions.holdsInput())
        assertTrue(PlayerReactions.cueActive())

        // A flinch (0) never interrupts it; a release (5) ends it.
        val flinch = Out().p2(1).p1(0).p2(0).p4(0).p4(0).p4(0).p4(0).toByteArray()
        // Index 1 is the local player's index, set in setUp.
        EnemyNet.received(EnemyNet.readReaction(Packet(flinch), 1))
        assertTrue(PlayerReactions.holdsInput())
        val release = Out().p2(1).p1(5).p2(0).p4(0).p4(0).p4(0).p4(0).toByteArray()
        EnemyNet.received(EnemyNet.readReaction(Packet(release), 1))
        assertFalse(PlayerReactions.holdsInput())
    }
}
