package com.allabex.game.runetek5.tools

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class IsaacTest {
    @Test
    fun `keys follow the ISAAC stream of the session seed, across a regeneration`() {
        // Expected values come from Bob Jenkins' reference rand.c (randinit(TRUE) on the seed, then
        // results taken from the top of each block down, as the connection takes them).
        val isaac = Isaac(intArrayOf(1, 2, 3, 4))
        // 300 keys go past the first 256-result block into the next.
        val keys = IntArray(300) { isaac.nextKey() }
        assertEquals(-621246914, keys[0])
        assertEquals(1957022519, keys[1])
        assertEquals(-1345000077, keys[2])
        assertEquals(681500538, keys[255])
        // Key 255 is the first block's last, key 256 the first after the state is regenerated.
        assertEquals(1010642953, keys[256])
        assertEquals(1519510071, keys[299])
    }
}
