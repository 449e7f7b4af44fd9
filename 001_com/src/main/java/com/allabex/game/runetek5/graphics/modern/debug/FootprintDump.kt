package com.allabex.game.runetek5.graphics.modern.debug

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.collision.LocFootprints
import java.io.File

/**
 * Dumps the footprint grid around the player to a text file: one line per tile that has
 * flags or blocked cells, and for partially blocked tiles one hex word per cell row.
 */
object FootprintDump {

    /** Tile edge in world units. */
    private const val TILE_UNITS = 512.0

    private const val CELLS_PER_TILE = 64
    private const val ALL_CELLS = -1L

    /**
     * Writes a footprint dump centered on the player and `±radius` tiles.
     *
     * Returns a summary with the path written, or the reason nothing was written.
     */
    fun write(label: String, radius: Int): String {
        val player = PlayerUpdate.MY_PLAYER ?: return "no player"
        val region = Resource.mapRegion ?: return "no map"
        val grid = LocFootprints.grid ?: return "no footprint grid (WASD not running)"
        val base = region.baseCoordinates

        val coords = player.absolutePosition.coords
        // Floor rather than truncation keeps negative coordinates on the right tile: -1 unit is
        // tile -1.
        val px = Math.floor(coords.x / TILE_UNITS).toInt()
        val pz = Math.floor(coords.z / TILE_UNITS).toInt()

        // Files go to the obnoria.footprintdir property, or the working directory, and a repeated
        // label overwrites its file.
        val out = File(System.getProperty("obnoria.footprintdir", "."), "footprints-$label.txt")
        var tiles = 0
        var partial = 0
        val start = System.nanoTime()

        out.bufferedWriter().use { writer ->
            writer.write("# footprints base=${base.x},${base.y} plane=${player.plane} " +
                "centre=${px + base.x},${pz + base.y} radius=$radius\n")

            for (tx in (px - radius)..(px + radius)) {
                for (tz in (pz - radius)..(pz + radius)) {
                    // Tiles outside the grid or not built are skipped.
                    if (!grid.contains(tx, tz) || !LocFootprints.buildNow(tx, tz)) {
                        continue
                    }

                    val flags = LocFootprints.flagsAt(tx, tz)
                    var any = 0L
                    // Starting from all bits set, and-ing every row leaves all cells set only if
                    // every cell is blocked.
                    var all = ALL_CELLS
                    for (row in 0 until CELLS_PER_TILE) {
                        val word = grid.rowWord(tx, tz, row)
                        any = any or word
                        all = all and word
                    }

                    // Tiles with neither flags nor any blocked cell are left out of the dump.
                    if (flags == 0 && any == 0L) {
                        continue
                    }
                    tiles++

                    val footprint = when {
                        // E is a flagged tile with no blocked cells; F is one whose 64 rows are
                        // all fully blocked.
                        any == 0L -> "E"
                        all == ALL_CELLS -> "F"
                        else -> {
                            partial++
                            // One hex word per row.
                            (0 until CELLS_PER_TILE).joinToString(" ") { row ->
                                java.lang.Long.toHexString(grid.rowWord(tx, tz, row))
                            }
                        }
                    }

                    // Tile coordinates are written with the region base added, while grid lookups
                    // use local coordinates.
                    writer.write("T ${tx + base.x} ${tz + base.y} ${Integer.toHexString(flags)} $footprint\n")
                }
            }
        }

        val millis = (System.nanoTime() - start) / 1_000_000
        return "${out.absolutePath}: $tiles tiles ($partial partial) in $millis ms"
    }
}
