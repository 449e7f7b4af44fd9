package com.allabex.game.runetek5.entity.pathingentity.player

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.plugin.ClientApiImpl
import com.allabex.game.runetek5.scene.MapRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.server.BitOut

class PlayerUpdateTest {
    /** One pass of the update per BitOut; each pass ends on a whole byte, as the decoder reads it. */
    private fun packet(vararg passes: BitOut): Packet.Bit {
        val bytes = passes.flatMap { it.toByteArray().asList() }.toByteArray()
        return Packet.Bit(bytes.size + 8).also { bytes.copyInto(it.buffer) }
    }

    /**
     * The byte count the decoder is told the packet holds.
     */
    private fun size(vararg passes: BitOut) = passes.sumOf { it.toByteArray().size }

    /** Logs in as player 1 on scene tile (10, 12); every other player waits in map square (1, 1). */
    private fun login() {
        Resource.mapRegion = MapRegion(false)
        ServedArchive.loadDefaults()
        PlayerUpdate.reset()
        PlayerUpdate.myPlayerIndex = 1
        PlayerUpdate.players.fill(null)
        // 30 bits with x above bit 14 and y below: (10 shl 14) or 12.
        val bits = BitOut().bits(30, (10 shl 14) or 12)
        // 18 bits for each of the other 2046 slots, square x above bit 8 and y below: (1 shl 8) or
        // 1 is square (1, 1).
        for (slot in 2 until 2048) bits.bits(18, (1 shl 8) or 1)
        PlayerUpdate.decodeOwnPlayer(packet(bits))
    }

    @Test
    fun `players are added, moved and removed by the update packet`() {
        login()
        val me = PlayerUpdate.MY_PLAYER!!
        assertEquals(10, me.movementBaseX[0])
        assertEquals(12, me.movementBaseY[0])

        // I walk east; player 2 enters at (20, 30) in square (1, 1); slots 3..2047 are skipped.
        val local = BitOut().bits(1, 1).bits(1, 0).bits(2, 1).bits(3, 4)
        // A skip of 2044 covers the current slot plus 2044 more, slots 3 to 2047.
        val external = BitOut().bits(1, 1).bits(2, 0).bits(1, 0).bits(6, 20).bits(6, 30).bits(1, 0)
            .bits(1, 0).bits(2, 3).bits(11, 2044)
        PlayerUpdate.decode(packet(local, external), size(local, external))
        assertEquals(11, me.movementBaseX[0])
        assertEquals(1, me.movementStepsLeft)
        val other = PlayerUpdate.players[2]!!
        // Square 1 times 64 plus the local 20 and 30 gives (84, 94).
        assertEquals(84, other.movementBaseX[0])
        assertEquals(94, other.movementBaseY[0])
        assertEquals(2, ClientApiImpl.playerCount(), "the plugins' count is the update's")

        // Player 2 now comes in the second pass (it was added last packet) and leaves; its
        // square is kept for re-entry.
        val stay = BitOut().bits(1, 0).bits(2, 0)
        val leave = BitOut().bits(1, 1).bits(1, 0).bits(2, 0).bits(1, 0)
        val rest = BitOut().bits(1, 0).bits(2, 3).bits(11, 2044)
        PlayerUpdate.decode(packet(stay, leave, rest), size(stay, leave, rest))
        assertNull(PlayerUpdate.players[2])
        // The square is kept as (1 shl 14) + 1: x 1 above bit 14, y 1 below.
        assertEquals((1 shl 14) + 1, PlayerUpdate.PLAYER_UPDATES[2]!!.packedCoordinates)
        assertSame(me, PlayerUpdate.players[1])
        assertEquals(1, ClientApiImpl.playerCount())
    }

    @Test
    fun `malformed updates are refused`() {
        // The local player may not leave its own list.
        login()
        val leave = BitOut().bits(1, 1).bits(1, 0).bits(2, 0)
        assertThrows<RuntimeException> { PlayerUpdate.decode(packet(leave), size(leave)) }

        // A skip run may not reach past the end of its pass.
        login()
        // The local list holds only me, so a skip of 3 more runs past its end.
        val stay = BitOut().bits(1, 0).bits(2, 1).bits(5, 3)
        assertThrows<RuntimeException> { PlayerUpdate.decode(packet(stay), size(stay)) }

        // Bytes left over after the masks mean a misread field.
        login()
        val skipAll = BitOut().bits(1, 0).bits(2, 0)
        // With no other player added, slots 2 to 2047 are the current slot plus 2045.
        val external = BitOut().bits(1, 0).bits(2, 3).bits(11, 2045)
        // One byte more is claimed than was written, so a byte is left after the masks.
        assertThrows<RuntimeException> { PlayerUpdate.decode(packet(skipAll, external), size(skipAll, external) + 1) }
        assertNotNull(PlayerUpdate.MY_PLAYER)
    }

    @Test
    fun `while the keyboard drives me, server walks are recorded but not applied`() {
        login()
        val me = PlayerUpdate.MY_PLAYER!!
        KeyboardMovement.holdScripted(setOf("W"))
        try {
            assertFalse(KeyboardMovement.allowsClickToWalk())
            val walk = BitOut().bits(1, 1).bits(1, 0).bits(2, 1).bits(3, 4)
            val rest = BitOut().bits(1, 0).bits(2, 3).bits(11, 2045)
            PlayerUpdate.decode(packet(walk, rest), size(walk, rest))
            // The walk east is not applied: x stays 10.
            assertEquals(10, me.movementBaseX[0])
            // The next server step counts from the server's tile.
            assertEquals(11, KeyboardMovement.originX(me))
        } finally {
            // Reset in finally so later tests get click-to-walk back even if a check fails.
            KeyboardMovement.reset()
        }
        assertTrue(KeyboardMovement.allowsClickToWalk())
    }
}
