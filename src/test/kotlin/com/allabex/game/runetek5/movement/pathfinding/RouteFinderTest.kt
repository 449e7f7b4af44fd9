/*
 * Runs the route finder on a fresh region's level-0 collision map. calculateRoute plans a click
 * walk and reports success through its result and the minimap flag. findRoute fills RouteFinder's
 * shared step buffers with turning points and returns their count. calculateRoute takes no start
 * tile, so each test first places the local player.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.ServedArchive
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.scene.MapRegion
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RouteFinderTest {
    private val region = MapRegion(false)

    /**
     * Installs this test's region globally and loads the startup defaults, then makes a bare
     * player on scene tile (x, y) the local player. KeyboardMovement is shared static state, so it
     * is reset for the new player.
     */
    private fun standAt(x: Int, y: Int): PlayerEntity {
        Resource.mapRegion = region
        ServedArchive.loadDefaults()
        val me = PlayerEntity(null)
        me.movementBaseX[0] = x
        me.movementBaseY[0] = y
        PlayerUpdate.MY_PLAYER = me
        KeyboardMovement.reset()
        return me
    }

    @Test
    fun `a click walks around a wall to the clicked tile`() {
        standAt(12, 12)
        // A fence of five blocked tiles across the straight way north.
        region.getCollisionMap(0).flagBlockedObject(10, 15, 5, 1, blocksProjectiles = false, blocksRoutes = true)
        assertTrue(RouteFinder.calculateRoute(12, 18, false, RouteStrategies.forFixedTile(12, 18)))
        // The walk sent ends on the clicked tile, which the minimap flags.
        assertEquals(12, ComponentMinimap.minimapFlagX)
        assertEquals(18, ComponentMinimap.minimapFlagY)

        val steps = RouteFinder.findRoute(12, 12, 1, RouteStrategies.forFixedTile(12, 18), region.getCollisionMap(0), false,
            RouteFinder.bufferX, RouteFinder.bufferY)
        // The fence spans x 10..14 on row 15, so a straight line from (12, 12) cannot reach row 18
        // and at least one turning point beside the fence is needed.
        assertTrue(steps >= 2, "the route turns around the fence")
        for (i in 0 until steps) {
            assertFalse(RouteFinder.bufferY[i] == 15 && RouteFinder.bufferX[i] in 10..14, "turning point on the fence")
        }
        assertEquals(12, RouteFinder.bufferX[steps - 1])
        assertEquals(18, RouteFinder.bufferY[steps - 1])
        // Without the fence the walk is one straight line.
        region.getCollisionMap(0).unflagBlocked(10, 15, 5, 1, 0, blocksProjectiles = false, blocksRoutes = true)
        assertEquals(1, RouteFinder.findRoute(12, 12, 1, RouteStrategies.forFixedTile(12, 18), region.getCollisionMap(0), false,
            RouteFinder.bufferX, RouteFinder.bufferY))
    }

    @Test
    fun `an enclosed tile is walked next to only when an alternative is allowed`() {
        standAt(12, 12)
        val map = region.getCollisionMap(0)
        // Blocks the eight tiles around (30, 30), walling it in on every side.
        for (x in 29..31) for (y in 29..31) if (x != 30 || y != 30) map.flagBlockedObject(x, y, 1, 1, false, true)
        // Set to -1 first so the next assertion can tell that the failed walk left the flag unset.
        ComponentMinimap.minimapFlagX = -1
        assertFalse(RouteFinder.calculateRoute(30, 30, false, RouteStrategies.forFixedTile(30, 30)))
        assertEquals(-1, ComponentMinimap.minimapFlagX)

        assertTrue(RouteFinder.calculateRoute(30, 30, true, RouteStrategies.forFixedTile(30, 30)))
        val dx = ComponentMinimap.minimapFlagX - 30
        val dy = ComponentMinimap.minimapFlagY - 30
        // A squared distance of 4 can only be (30 ± 2, 30) or (30, 30 ± 2), the tile straight out
        // beyond the blocked ring.
        assertEquals(4, dx * dx + dy * dy, "the nearest reachable tile, two off the blocked ring")

        // Standing on the destination needs no walk beyond the current tile.
        assertEquals(0, RouteFinder.findRoute(12, 12, 1, RouteStrategies.forFixedTile(12, 12), map, false,
            RouteFinder.bufferX, RouteFinder.bufferY))
    }
}
