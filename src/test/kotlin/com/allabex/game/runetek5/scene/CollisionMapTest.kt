package com.allabex.game.runetek5.scene

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CollisionMapTest {
    private val straightWall = 0

    @Test
    fun `a wall closes the edge it stands on until it is removed`() {
        val map = CollisionMap(16, 16)
        // A straight wall facing west on (5, 5): the west edge of (5, 5) and the east edge of (4, 5).
        map.flagBoundary(5, 5, straightWall, 0, blocksProjectiles = true, blocksRoutes = false)
        assertEquals(CollisionFlag.W_OBJ.flag or CollisionFlag.W_ALT_OBJ.flag, map.flagsAt(5, 5))
        assertEquals(CollisionFlag.E_OBJ.flag or CollisionFlag.E_ALT_OBJ.flag, map.flagsAt(4, 5))
        // Moving from the west tile (4, 5) into (5, 5) crosses the wall.
        assertFalse(map.walkable(4, 5, 1, 1, 5, 5, 1, 1, 0))
        assertTrue(map.walkable(5, 6, 1, 1, 5, 5, 1, 1, 0))
        assertFalse(map.walkable(5, 6, 1, 1, 5, 5, 1, 1, 1)) // access blocked from the north

        // The wall itself is used from its open side or along it, never from behind.
        assertTrue(map.canReachLoc(4, 5, 1, 5, 5, straightWall, 0))
        assertTrue(map.canReachLoc(5, 4, 1, 5, 5, straightWall, 0))
        // (6, 5) is behind the wall, on its east side.
        assertFalse(map.canReachLoc(6, 5, 1, 5, 5, straightWall, 0))

        map.unflagBoundary(5, 5, straightWall, 0, blocksProjectiles = true, blocksRoutes = false)
        // Nothing else was on the tile, so removing the wall leaves no flags.
        assertEquals(0, map.flagsAt(5, 5))
        assertTrue(map.walkable(4, 5, 1, 1, 5, 5, 1, 1, 0))
    }

    @Test
    fun `objects fill their rotated footprint, and the map edge and outside are blocked`() {
        val map = CollisionMap(16, 16)
        // With these offsets the 16 by 16 map covers x 100..115 and y 200..215.
        map.offsetX = 100
        map.offsetY = 200
        val bits = CollisionFlag.OBJ.flag or CollisionFlag.OBJ_BOUND.flag
        // 3 by 1 at (103, 204), covering x 103..105 on row 204.
        map.flagBlockedObject(103, 204, 3, 1, blocksProjectiles = false, blocksRoutes = true)
        assertEquals(bits, map.flagsAt(105, 204))
        assertEquals(0, map.flagsAt(103, 205))
        // Removing with rotation 1 swaps the sizes, so a 1 by 3 object clears the same 3 by 1 tiles.
        map.unflagBlocked(103, 204, 1, 3, 1, blocksProjectiles = false, blocksRoutes = true)
        assertEquals(0, map.flagsAt(105, 204))

        // Local column 0 (x 100) counts as map edge. x 116 is one past the 16 columns, and (0, 0)
        // lies far outside.
        assertEquals(0xffffff, map.flagsAt(100, 205))
        assertEquals(0xffffff, map.flagsAt(116, 205))
        assertEquals(0xffffff, map.flagsAt(0, 0))
        // A mover standing beside a blocked tile reaches it; one two tiles off does not.
        map.flagBlockedObject(108, 208, 1, 1, blocksProjectiles = false, blocksRoutes = false)
        // Shape 10 with rotation 0. (107, 208) is adjacent to the loc; (106, 208) is two tiles
        // away.
        assertTrue(map.canReachLoc(107, 208, 1, 108, 208, 10, 0))
        assertFalse(map.canReachLoc(106, 208, 1, 108, 208, 10, 0))
    }
}
