/*
 * Finds wall locs that have a storey above them and raises their top vertices to meet it. A Cover
 * grid is filled from serialized loc data, with one bit per plane for each tile that holds a wall
 * or roof shape. storeyAbove then asks whether any tile listed by coverTiles for a wall is marked
 * one plane up. raise compares a wall's top vertices with ground and upper-storey heights read
 * through Heights lookups, and lifts those that sit just below the ceiling.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.scene.ground.Ground
import kotlin.jvm.JvmField

/** Closes small gaps between the top of a wall and the storey above it by raising the wall's top vertices. */
object StoreySlit {

    /**
     * Vertices no more than this far below the highest vertex (the smallest y) count as the wall
     * top in raise.
     */
    const val TOP_BAND: Int = 64

    /**
     * Gaps of this size or larger stay open; raise closes only slits strictly between 0 and this
     * value.
     */
    const val MAX_GAP: Int = 64

    /**
     * A top vertex must be at least this far above the floor height before raise will move it.
     */
    const val MIN_RAISED_HEIGHT: Int = 480

    /**
     * Sentinel that a Heights lookup returns outside the ground; raise skips any vertex that gets
     * it.
     */
    const val NO_HEIGHT: Int = Int.MIN_VALUE

    /**
     * Neighbour offsets as (dx, dz), indexed by rotation 0 to 3.
     */
    private val EDGES: Array<IntArray> =
        arrayOf(intArrayOf(-1, 0), intArrayOf(0, 1), intArrayOf(1, 0), intArrayOf(0, -1))

    /**
     * Three neighbour (dx, dz) pairs per rotation: two edge tiles and the diagonal tile between
     * them.
     */
    private val CORNERS: Array<IntArray> =
        arrayOf(
            intArrayOf(-1, 0, 0, 1, -1, 1),
            intArrayOf(1, 0, 0, 1, 1, 1),
            intArrayOf(1, 0, 0, -1, 1, -1),
            intArrayOf(-1, 0, 0, -1, -1, -1),
        )

    fun interface Heights {
        fun at(x: Int, z: Int): Int
    }

    @JvmStatic
    val enabled: Boolean
        get() = SceneEffectSettings.storeySlits

    @JvmStatic
    fun isWallShape(shape: Int): Boolean =
        (shape >= ObjectShapes.WALL_STRAIGHT.shape && shape <= ObjectShapes.WALL_STRAIGHT_CORNER.shape) ||
            shape == ObjectShapes.WALL_INTERACT.shape

    @JvmStatic
    fun isStoreyShape(shape: Int): Boolean =
        isWallShape(shape) || ObjectShapes.isRoof(shape) || ObjectShapes.isRoofEdge(shape)

    @JvmStatic
    fun appliesTo(shape: Int, contourType: Int, contourModifier: Int, translated: Boolean): Boolean {
        // Translated walls never qualify, whatever their contour.
        if (!isWallShape(shape) || translated) {
            return false
        }
        return contourType == 0 || (contourType == 1 && contourModifier < 0x4000)
    }

    /**
     * Returns flattened (dx, dz) pairs, own tile first, for the tiles a wall of this shape and
     * rotation spans; any other shape checks its own tile and all four edge neighbours.
     */
    @JvmStatic
    fun coverTiles(shape: Int, rotation: Int): IntArray = when {
        shape == ObjectShapes.WALL_STRAIGHT.shape -> intArrayOf(0, 0) + EDGES[rotation and 3]
        shape == ObjectShapes.WALL_WHOLE_CORNER.shape -> {
            // Example: rotation 0 gives first 3, so the pairs are (0,0), (0,-1) and (-1,0);
            // rotations above 3 take rotation and 3 directly.
            val first = if (rotation > 3) rotation and 3 else (rotation - 1) and 3
            intArrayOf(0, 0) + EDGES[first] + EDGES[(first + 1) and 3]
        }
        shape == ObjectShapes.WALL_DIAGONAL_CORNER.shape || shape == ObjectShapes.WALL_STRAIGHT_CORNER.shape ->
            intArrayOf(0, 0) + CORNERS[rotation and 3]
        else -> intArrayOf(0, 0, -1, 0, 1, 0, 0, -1, 0, 1)
    }

    /** Marks the tiles holding storey-shaped locs listed in serialized loc data. */
    @JvmStatic
    fun markClientLocs(cover: Cover, locData: ByteArray, offsetX: Int, offsetY: Int) {
        val buffer = Packet(locData)
        // Each non-zero sum starts a group of positions, and a zero ends the data.
        while (buffer.readSum() != 0) {
            var position = 0
            while (true) {
                val offset = buffer.readUSmart()
                if (offset == 0) {
                    break
                }
                // Offsets are stored plus one so that zero can end a group; positions accumulate
                // within a group and restart at 0 for the next group.
                position += offset - 1
                val description = buffer.readUByte()
                // Position packs the plane in bits 12 and up, x in bits 6 to 11 and y in bits 0 to
                // 5, so 0x1041 is plane 1, tile (1,1); the low two bits of the description are
                // dropped to leave the shape.
                cover.mark(position shr 12, (position shr 6 and 63) + offsetX, (position and 63) + offsetY, description shr 2)
            }
        }
    }

    @JvmStatic
    fun heights(ground: Ground): Heights = Heights { x, z ->
        val tx = x shr ground.tileScale
        // Bounds are checked in tiles, after the shift by the ground's tile scale, while the
        // height is read at the fine coordinates.
        val tz = z shr ground.tileScale
        if (x < 0 || z < 0 || tx >= ground.width || tz >= ground.length) NO_HEIGHT else ground.getAverageHeight(x, z)
    }

    /** Returns how many vertices were moved, or would be moved when [apply] is false. */
    @JvmStatic
    fun raise(
        vx: IntArray,
        vy: IntArray,
        vz: IntArray,
        count: Int,
        contoured: Boolean,
        ground: Heights,
        above: Heights,
        sceneX: Int,
        averageHeight: Int,
        sceneZ: Int,
        apply: Boolean,
    ): Int {
        if (count <= 0) {
            return 0
        }
        // The smallest y is the top, so lifting a vertex means lowering its y.
        var top = Int.MAX_VALUE
        for (i in 0 until count) {
            if (vy[i] < top) {
                top = vy[i]
            }
        }
        var moved = 0
        for (i in 0 until count) {
            val y = vy[i]
            if (y - top > TOP_BAND) {
                continue
            }
            val x = sceneX + vx[i]
            val z = sceneZ + vz[i]
            val floor = ground.at(x, z)
            val ceiling = above.at(x, z)
            if (floor == NO_HEIGHT || ceiling == NO_HEIGHT) {
                continue
            }
            // For contoured walls the vertex is measured from the local floor instead of from the
            // averaged height.
            val lift = if (contoured) floor - averageHeight else 0
            // Skips vertices less than MIN_RAISED_HEIGHT above the floor, so short walls are not
            // pulled up.
            if (floor - (averageHeight + y + lift) < MIN_RAISED_HEIGHT) {
                continue
            }
            // Example: averageHeight 0, top -1000, no lift and ceiling -1040 give slit 40, so the
            // vertex's y drops by 40 and meets the ceiling.
            val slit = averageHeight + top + lift - ceiling
            if (slit <= 0 || slit >= MAX_GAP) {
                continue
            }
            // With apply false the count is still returned, so a caller can test the result
            // without changing the mesh.
            if (apply) {
                vy[i] = y - slit
            }
            moved++
        }
        return moved
    }

    class Cover(@JvmField val width: Int, @JvmField val length: Int) {

        /**
         * One byte per tile, with bit n set when plane n holds a storey shape, indexed by tileX *
         * length + tileY.
         */
        private val bits: ByteArray = ByteArray(width * length)

        fun mark(plane: Int, tileX: Int, tileY: Int, shape: Int) {
            // Out-of-range planes or tiles and non-storey shapes are ignored rather than thrown.
            if (plane < 0 || plane > 3 || tileX < 0 || tileY < 0 || tileX >= width || tileY >= length || !isStoreyShape(shape)) {
                return
            }
            val index = tileX * length + tileY
            bits[index] = (bits[index].toInt() or (1 shl plane)).toByte()
        }

        fun has(plane: Int, tileX: Int, tileY: Int): Boolean {
            if (plane < 0 || plane > 3 || tileX < 0 || tileY < 0 || tileX >= width || tileY >= length) {
                return false
            }
            return (bits[tileX * length + tileY].toInt() and (1 shl plane)) != 0
        }

        /**
         * True when any tile the wall covers holds a storey shape one plane up; plane 3 has
         * nothing above it.
         */
        fun storeyAbove(plane: Int, tileX: Int, tileY: Int, shape: Int, rotation: Int): Boolean {
            if (plane >= 3) {
                return false
            }
            val tiles = coverTiles(shape, rotation)
            var i = 0
            while (i < tiles.size) {
                if (has(plane + 1, tileX + tiles[i], tileY + tiles[i + 1])) {
                    return true
                }
                i += 2
            }
            return false
        }
    }
}
