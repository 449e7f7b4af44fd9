/*
 * Checks the shortest-path plugin's pieces. Test maps mark wall tiles in a 64 by 64 plane and gzip
 * it, and `ShortestPathFinder` searches it in bounded steps. The tests cover routing around walls,
 * taking a transport, and ending at the closest reachable tile. They also check area containment
 * and that bad maps and transport rows are refused or skipped.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.features.ShortestPathFinder.Companion.pack
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShortestPathTest {
    // direction bits of a byte-per-tile plane, as the grid reads them: N, E, S, W, NE, NW, SE, SW
    private fun bit(dx: Int, dy: Int) = when { dx == 0 -> if (dy > 0) 0 else 2; dy == 0 -> if (dx > 0) 1 else 3
        dy > 0 -> if (dx > 0) 4 else 5; else -> if (dx > 0) 6 else 7 }

    /** A version-3 map of region (50, 50) whose listed tiles (region-local) are walls, gzipped as the plugin ships it. */
    private fun map(walls: List<Pair<Int, Int>>): ByteArray {
        // Each byte starts with every bit set, so every tile is open in every direction.
        val plane = ByteArray(4096) { -1 }
        for ((x, y) in walls) {
            // A wall tile has no exits.
            plane[y * 64 + x] = 0
            for (dx in -1..1) for (dy in -1..1) if ((dx != 0 || dy != 0) && x + dx in 0..63 && y + dy in 0..63)
                // Each neighbour loses the bit that points back at the wall: for the wall at (10,
                // 5), the neighbour at (11, 5) clears bit(-1, 0), which is 3 (W).
                plane[(y + dy) * 64 + x + dx] = (plane[(y + dy) * 64 + x + dx].toInt() and (1 shl bit(-dx, -dy)).inv()).toByte()
        }
        val raw = ByteArrayOutputStream().apply {
            write("SPCM".toByteArray()); write(byteArrayOf(0, 0, 0, 3, 0, 0, 0, 1, 0x32, 0x32, 1)); write(plane)
        }.toByteArray()
        return ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()
    }

    private fun find(grid: ShortestPathGrid, to: Int, options: ShortestPathFinder.Options = ShortestPathFinder.Options()) =
        ShortestPathFinder(grid, pack(3205, 3205, 0), intArrayOf(to), options).also { while (!it.step(10_000)) Unit }

    @Test
    fun `the path walks around a wall, takes a cheaper transport, and stops at the closest tile when boxed out`() {
        // The wall runs along region x 10 from y 0 to 20, which is world x 3210 from y 3200 to
        // 3220.
        val grid = ShortestPathGrid.decode(map((0..20).map { 10 to it }))
        val target = pack(3215, 3205, 0)
        val around = find(grid, target)
        assertTrue(around.reached)
        assertEquals(pack(3205, 3205, 0), around.path.first())
        assertEquals(target, around.path.last())
        assertTrue(around.path.toList().zipWithNext().all { (a, b) ->
            abs(ShortestPathFinder.x(a) - ShortestPathFinder.x(b)) <= 1 && abs(ShortestPathFinder.y(a) - ShortestPathFinder.y(b)) <= 1 })
        assertTrue(around.path.none { ShortestPathFinder.x(it) == 3210 && ShortestPathFinder.y(it) <= 3220 }, "never through the wall")
        // The detour passes y 3221, one tile beyond the wall's end.
        assertEquals(3221, around.path.maxOf { ShortestPathFinder.y(it) }, "round the wall's end")

        // Fields are tab-separated and the # line is a header; the transport jumps from x 3208 to
        // x 3212 and costs 3 ticks.
        val shortcut = ShortestPathTransport.parse("# type\tsrc\tdst\tticks\tlabel\nTRANSPORT\t3208 3205 0\t3212 3205 0\t3\tSqueeze through\n")
        // Transports are grouped under their packed source tile.
        val options = ShortestPathFinder.Options().apply { transports = shortcut.groupBy { pack(it.srcX, it.srcY, it.srcLevel) } }
        val through = find(grid, target, options)
        assertTrue(through.reached)
        // 3205 to 3208 is 3 steps, then the jump to 3212, then 3 steps to 3215: 8 tiles in all.
        assertEquals(1 + 3 + 1 + 3, through.path.size, "the start, 3 steps, the shortcut, 3 steps")
        assertEquals("Squeeze through", through.pathTransports.filterNotNull().single().label)

        // Walls enclose region (20, 5), which is world (3220, 3205).
        val boxed = ShortestPathGrid.decode(map(listOf(19 to 4, 20 to 4, 21 to 4, 19 to 5, 21 to 5, 19 to 6, 20 to 6, 21 to 6)))
        val outside = find(boxed, pack(3220, 3205, 0))
        assertFalse(outside.reached)
        // The path ends at 3218, two tiles short of the target.
        assertEquals(2, outside.endDistance, "the ring of walls is one tile wide")
        assertEquals(pack(3218, 3205, 0), outside.path.last())
    }

    @Test
    fun `a tile just inside a slanted side of an area is in it`() {
        // The side from (10, 3) to (0, 0) reaches x 10/3 at y 1, so x 3 lies inside it.
        assertTrue(ShortestPathArea(intArrayOf(0, 0, 10), intArrayOf(0, 3, 3), 0, 0).contains(3, 1, 0), "the side crosses y 1 at x 3.33")
    }

    @Test
    fun `a map or transport table that is not one is refused or skipped`() {
        // The magic bytes are wrong, so decoding fails.
        val bad = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("SPCX\u0000\u0000\u0000\u0003\u0000\u0000\u0000\u0000".toByteArray()) } }
        assertFailsWith<IllegalArgumentException> { ShortestPathGrid.decode(bad.toByteArray()) }
        // Cut to 2000 bytes, the data is shorter than the 4096-byte plane, so decoding fails even
        // though it gunzips cleanly.
        val cut = map(listOf()).let { ShortestPathGzip.gunzip(it).copyOf(2000) }
        val recut = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(cut) } }.toByteArray()
        assertFailsWith<IllegalArgumentException> { ShortestPathGrid.decode(recut) }
        // An empty source field marks a transport usable anywhere, ticks "x" gives 1, and
        // requirements split on ";" and "="; the blank row and the two-field row are skipped.
        val rows = ShortestPathTransport.parse("TELEPORT\t\t3222 3218 0\tx\tHome\tmagic=1;quest\n  \nshort\tline\n")
        assertEquals(1, rows.size)
        assertTrue(rows[0].anywhere)
        assertEquals(1, rows[0].ticks)
        assertEquals(mapOf("magic" to "1", "quest" to ""), rows[0].requirements)
    }
}
