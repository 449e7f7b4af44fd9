/*
 * Keeps per-loc floor heights, read lazily from a text resource, and stamps them into a per-scene
 * grid so plane-0 positions can stand on a surface instead of the terrain. Table entries are keyed
 * by loc id, shape and rotation, and an entry applies only while the loc's fingerprint matches.
 * onLocAdded creates the scene's Grid on first use and writes each non-hole cell relative to the
 * terrain or a base height; onLocRemoved empties the same cells. standHeight then reads a bilinear
 * blend of cell heights and caps it at the terrain height.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.`object`.ObjectType
import java.util.concurrent.ConcurrentHashMap

object WalkSurfaces {

    /**
     * One table entry: heights holds cols × rows cell offsets in row-major order, with NOT marking
     * holes, and originX and originZ shift the block in cells from the loc's tile.
     */
    class Surface(val locId: Int, val shape: Int, val rotation: Int, val terrainRelative: Boolean, val fingerprint: String, val originX: Int, val originZ: Int, val cols: Int, val rows: Int, val heights: ShortArray) {
        fun heightAt(col: Int, row: Int): Short = heights[col + row * cols]
    }

    /**
     * Cell heights for a scene, with one lazily allocated 8×8 array per tile, indexed tx *
     * sceneTilesY + ty; cells never written hold NOT.
     */
    class Grid(private val sceneTilesX: Int, private val sceneTilesY: Int) {
        private val tiles = arrayOfNulls<ShortArray>(sceneTilesX * sceneTilesY)

        fun at(x: Int, z: Int): Int? {
            if (x < 0 || z < 0) {
                return null
            }
            // Positions are in world units, 512 per tile and 64 per cell; for example, (1000, 200)
            // is tile (1, 0), cell (7, 3), index 59.
            val tx = x shr 9
            val ty = z shr 9
            if (tx >= sceneTilesX || ty >= sceneTilesY) {
                return null
            }
            val grid = tiles[tx * sceneTilesY + ty] ?: return null
            val cell = grid[((x shr CELL_SHIFT) and 7) * CELLS + ((z shr CELL_SHIFT) and 7)]
            return if (cell == NOT) null else cell.toInt()
        }

        fun raise(cellX: Int, cellZ: Int, height: Int) {
            if (cellX < 0 || cellZ < 0) {
                return
            }
            val tx = cellX shr 3
            val ty = cellZ shr 3
            if (tx >= sceneTilesX || ty >= sceneTilesY) {
                return
            }
            val slot = tx * sceneTilesY + ty
            val grid = tiles[slot] ?: ShortArray(CELLS * CELLS) { NOT }.also { tiles[slot] = it }
            val cell = (cellX and 7) * CELLS + (cellZ and 7)
            // Two locs over one cell keep the smaller value, so the result does not depend on
            // visit order.
            val value = height.coerceIn(Short.MIN_VALUE.toInt() + 1, Short.MAX_VALUE.toInt()).toShort()
            if (grid[cell] == NOT || value < grid[cell]) {
                grid[cell] = value
            }
        }

        fun clear(cellX: Int, cellZ: Int) {
            if (cellX < 0 || cellZ < 0) {
                return
            }
            val tx = cellX shr 3
            val ty = cellZ shr 3
            if (tx >= sceneTilesX || ty >= sceneTilesY) {
                return
            }
            val grid = tiles[tx * sceneTilesY + ty] ?: return
            grid[(cellX and 7) * CELLS + (cellZ and 7)] = NOT
        }

        fun surfaceAt(x: Int, z: Int): Int? {
            val here = at(x, z) ?: return null
            // Blends the four surrounding cell centres; falls back to the own cell when one of
            // them has no surface.
            val ax = (((x - 32) shr CELL_SHIFT) shl CELL_SHIFT) + 32
            val ay = (((z - 32) shr CELL_SHIFT) shl CELL_SHIFT) + 32
            val h00 = at(ax, ay) ?: return here
            val h10 = at(ax + 64, ay) ?: return here
            val h01 = at(ax, ay + 64) ?: return here
            val h11 = at(ax + 64, ay + 64) ?: return here
            // ax and ay are the cell centre at or below the position minus half a cell, so dx and
            // dy lie in 0..63; for example, x = 100 gives ax = 96 and dx = 4, blending the centres
            // at 96 and 160.
            val dx = x - ax
            val dy = z - ay
            val south = h00 * (64 - dx) + h10 * dx
            val north = h01 * (64 - dx) + h11 * dx
            // Each axis's weights total 64, so the sum is scaled by 4096, and shifting by 12
            // restores height units.
            return (south * (64 - dy) + north * dy) shr 12
        }
    }

    private const val CELL_SHIFT = 6
    private const val TILE_SHIFT = 9
    const val CELLS = 8
    private const val NOT: Short = Short.MIN_VALUE
    private const val RESOURCE = "/sanctum/walk-surfaces.txt"

    /**
     * Built on first access, so the resource is read once; a missing or unreadable resource leaves
     * the table empty.
     */
    private val table: Map<Long, Surface> by lazy { load() }
    /**
     * Loc ids already warned about in matches.
     */
    private val reported = ConcurrentHashMap.newKeySet<Int>()

    internal fun key(locId: Int, shape: Int, rotation: Int): Long {
        // The loc id sits from bit 8 up, the shape in bits 3–7 and the rotation in bits 0–1; for
        // example, loc 5, shape 10, rotation 1 gives 1280 + 80 + 1 = 1361.
        return (locId.toLong() shl 8) or ((shape and 31).toLong() shl 3) or (rotation and 3).toLong()
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    private fun load(): Map<Long, Surface> {
        val stream = WalkSurfaces::class.java.getResourceAsStream(RESOURCE) ?: return emptyMap()
        return try {
            // use closes the reader even when parse throws.
            stream.bufferedReader().use { parse(it.readLines()) }
        } catch (e: RuntimeException) {
            // A malformed file turns the walk surfaces off instead of failing.
            System.err.println("[WalkSurfaces] $RESOURCE unreadable, floors off: $e")
            emptyMap()
        }
    }

    /**
     * A bare number is one cell, a `_n` is `n` holes, `v*n` is `n` cells of one height.
     */
    fun parse(lines: List<String>): Map<Long, Surface> {
        val tables = HashMap<Long, Surface>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i++].trim()
            if (line.isEmpty() || line.startsWith("#")) {
                continue
            }
            val parts = line.split(' ')
            // The header fields after loc are id, shape, rotation, the word terrain for
            // terrain-relative heights, fingerprint, origin x and z in cells, columns and rows;
            // because fields are split on spaces, the fingerprint cannot contain one.
            require(parts[0] == "loc" && parts.size >= 10) { "bad header: $line" }
            val columns = parts[8].toInt()
            val rows = parts[9].toInt()
            val heights = ShortArray(columns * rows)
            for (row in 0 until rows) {
                var column = 0
                // The next rows lines are read as cell rows without skipping blanks or comments,
                // and running past the end throws, which load turns into an empty table. With 7
                // columns, the row 5 _2 3*4 is one cell of 5, two holes and four cells of 3.
                for (token in lines[i++].trim().split(' ')) {
                    val star = token.indexOf('*')
                    val value = if (token.startsWith("_")) {
                        NOT
                    } else {
                        (if (star < 0) token else token.substring(0, star)).toShort()
                    }
                    val count = when {
                        token.startsWith("_") -> token.substring(1).toInt()
                        star >= 0 -> token.substring(star + 1).toInt()
                        else -> 1
                    }
                    require(column + count <= columns) { "row $row of loc ${parts[1]} has more than $columns cells" }
                    heights.fill(value, column + row * columns, column + count + row * columns)
                    column += count
                }
                require(column == columns) { "row $row of loc ${parts[1]} has $column cells, not $columns" }
            }
            val surface = Surface(
                parts[1].toInt(), parts[2].toInt(), parts[3].toInt(), parts[4] == "terrain",
                parts[5], parts[6].toInt(), parts[7].toInt(), columns, rows, heights
            )
            // A later entry with the same key replaces an earlier one.
            tables[key(surface.locId, surface.shape, surface.rotation)] = surface
        }
        return tables
    }

    /** Describes the loc's models and transforms, to be compared with the table entry. */
    fun fingerprint(type: ObjectType): String {
        // Nested model id arrays are flattened into one comma list; no models gives an empty list.
        val models = type.objectModelIds?.joinToString(",") { it.joinToString(",") } ?: ""
        return "m=$models;r=${type.resizeX},${type.resizeY},${type.resizeZ}" +
            ";o=${type.offsetX},${type.offsetY},${type.offsetZ};i=${if (type.inverted) 1 else 0}"
    }

    @JvmStatic
    fun onLocAdded(
        scene: Scene, plane: Int, type: ObjectType, tileX: Int, tileZ: Int, shape: Int, rotation: Int, baseHeight: Int,
    ) {
        if (plane != 0) {
            return
        }
        val surface = table[key(type.id, shape, rotation)] ?: return
        if (!matches(surface, type)) {
            return
        }

        // No floor is stamped without built ground under the loc.
        val ground = scene.surfaceHeightmap[0] ?: return
        // The grid is created on the first matching loc, sized in tiles to the scene.
        val walkSurfaces = scene.walkSurfaces ?: Grid(scene.sceneDimensionX, scene.sceneDimensionY).also { scene.walkSurfaces = it }
        // Terrain-relative cells sample the surface heightmap's average height at the cell centre.
        stamp(walkSurfaces, surface, tileX, tileZ, baseHeight) { x, z -> ground.getAverageHeight(x, z) }
    }

    @JvmStatic
    fun onLocRemoved(scene: Scene, plane: Int, type: ObjectType, tileX: Int, tileZ: Int, shape: Int, rotation: Int) {
        if (plane != 0) {
            return
        }
        val walkSurfaces = scene.walkSurfaces ?: return
        val surface = table[key(type.id, shape, rotation)] ?: return
        // Removal skips the fingerprint check and clears every cell the entry covers.
        processCells(surface, tileX, tileZ) { xCell, yCell, _ -> walkSurfaces.clear(xCell, yCell) }
    }

    /**
     * An entry only applies while the loc still has the fingerprint it was written for; each
     * mismatching loc is reported once.
     */
    private fun matches(surface: Surface, type: ObjectType): Boolean {
        val actual = fingerprint(type)
        if (actual == surface.fingerprint) {
            return true
        }
        if (reported.add(type.id)) {
            System.err.println("[WalkSurfaces] loc ${type.id} changed since the table was written ($actual, table ${surface.fingerprint}); no floor for it")
        }
        return false
    }

    fun stamp(grid: Grid, surface: Surface, tileX: Int, tileZ: Int, baseHeight: Int, terrain: (Int, Int) -> Int) {
        // 64 is the cell size in world units, so the terrain lambda receives the cell centre; for
        // example, cell (10, 3) samples (672, 224).
        val tile = 64
        processCells(surface, tileX, tileZ) { xCell, yCell, up ->
            val under = if (surface.terrainRelative) terrain(xCell * tile + tile / 2, yCell * tile + tile / 2) else baseHeight
            // The stored value is the ground height minus the entry's offset.
            grid.raise(xCell, yCell, under - up)
        }
    }

    private fun processCells(
        surface: Surface,
        tileX: Int,
        tileY: Int,
        action: (xCell: Int, yCell: Int, up: Int) -> Unit
    ) {
        // Origins are in cells, 8 per tile plus the entry's offset; for example, tileX 12 with
        // originX -2 starts at cell 94.
        val originX = tileX * CELLS + surface.originX
        val originY = tileY * CELLS + surface.originZ
        for (row in 0 until surface.rows) {
            for (column in 0 until surface.cols) {
                val up = surface.heightAt(column, row).toInt()
                // Hole cells are skipped, so they are neither raised nor cleared.
                if (up == NOT.toInt()) {
                    continue
                }
                action(originX + column, originY + row, up)
            }
        }
    }

    /**
     * Height to stand at on plane 0: the terrain, or the walk surface where there is one.
     */
    @JvmStatic
    fun standHeight(scene: Scene, plane: Int, x: Int, z: Int, terrain: Int): Int {
        // Walk surfaces apply only while the local heightmap is the surface heightmap.
        if (plane != 0 || scene.localHeightmap !== scene.surfaceHeightmap) {
            return terrain
        }
        return stand(scene.walkSurfaces, x, z, terrain)
    }

    /**
     * Without a surface under the position the terrain is the result. The result is never
     * greater than [terrain].
     */
    internal fun stand(grid: Grid?, x: Int, z: Int, terrain: Int): Int {
        val surface = grid?.surfaceAt(x, z) ?: return terrain
        return terrain.coerceAtMost(surface)
    }
}
