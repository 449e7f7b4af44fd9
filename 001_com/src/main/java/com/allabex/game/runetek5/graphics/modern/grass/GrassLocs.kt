package com.allabex.game.runetek5.graphics.modern.grass

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.`object`.ObjectType

/**
 * Grass tuft locations. Tufts are not drawn as models; while a region is built each tuft marks
 * the tiles it covers, and [GrassRenderer] grows shader grass on the marked tiles instead.
 */
object GrassLocs {

    /**
     * The marks of one region build, keyed by `x * GrassRenderer.MARK_STRIDE + z`: the coverage
     * mask of each tile (8x8 cells, one bit each), the tuft height, and the height scaled back to
     * the standard model size.
     */
    class Marks {
        @JvmField val masks = HashMap<Int, Long>()
        @JvmField val heights = HashMap<Int, Int>()
        @JvmField val plainHeights = HashMap<Int, Int>()
    }

    /** The height of a tuft model at the standard size; a mark of this height is a 100% blade. */
    private const val TUFT_HEIGHT = 120
    private const val STANDARD_SIZE = 128

    /**
     * One answer is cached per loc id for the life of the process. That includes false for ids
     * whose type lookup threw or found no LOC list.
     */
    private val hiddenById = HashMap<Int, Boolean>()
    private var marks: Marks? = null

    /** True for loc types that are grass tufts, which are replaced by shader grass. */
    fun hidden(locId: Int): Boolean = synchronized(hiddenById) {
        hiddenById.getOrPut(locId) {
            val type = try { TypeLists.LOC?.list(locId) } catch (e: RuntimeException) { null }
            type != null && type.name.equals("Grass", ignoreCase = true)
        }
    }

    /** Marks the tiles covered by the tuft [locType] placed at ([x], [y]) with [rotation]. */
    fun markTile(plane: Int, x: Int, y: Int, locType: ObjectType, rotation: Int) {
        // Odd rotations swap the footprint's width and length.
        val width = if (rotation and 1 == 0) locType.sizeX else locType.sizeY
        val length = if (rotation and 1 == 0) locType.sizeY else locType.sizeX
        // Integer scale of the 120-unit tuft: resizeY 128 gives 120, 64 gives 60 and 200 gives
        // 187.
        val height = TUFT_HEIGHT * locType.resizeY / STANDARD_SIZE
        val plain = FaladorGrass.plainHeight(height, locType.resizeY)
        synchronized(this) {
            val m = marks ?: Marks().also { marks = it }
            // maxOf(..., 1) makes a type with a zero size still mark the tile it stands on.
            for (dx in 0 until maxOf(width, 1)) for (dz in 0 until maxOf(length, 1)) {
                val key = (x + dx) * GrassRenderer.MARK_STRIDE + (y + dz)
                // A covered tile has all 64 cells set. Partial masks are never written here.
                m.masks[key] = -1L
                // The tallest tuft on a tile decides its blade height.
                m.heights[key] = maxOf(m.heights[key] ?: 0, height)
                m.plainHeights[key] = maxOf(m.plainHeights[key] ?: 0, plain)
            }
        }
    }

    /** The marks gathered since the last call, or null when none were made; starts a new set. */
    fun takeMarks(): Marks? = synchronized(this) {
        // The swap happens under the same lock as markTile, so a mark lands either in the set
        // taken here or in the next one.
        val taken = marks
        marks = null
        taken
    }
}
