package com.allabex.game.runetek5.enemy.decal

import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.enemy.NpcFreeAction
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One [NpcFreeAction] as geometry: its footprint and damage region in world units, with the fill
 * ramp ([fill]) and signed distance ([signedDistance]) a decal is built from.
 *
 * `yaw` is in 1/16384 turns; the front axis of directed shapes is (sin, cos) of the yaw angle plus
 * half a turn. Shapes: 0 arc, 1 circle, 2 ring, 3 box, 4 cone, 5 line, 6 tile set.
 */
class DecalShape(
    val shape: Int,
    val originX: Int,
    val originY: Int,
    val size: Int,
    val yaw: Int,
    val aimX: Int,
    val aimY: Int,
    val params: IntArray,
    val flags: Int,
) {

    /**
     * For example, size 2 gives half 512.
     */
    val half = size * HALF_TILE

    // Tile of the footprint's lower corner; tile set params are offsets from it.
    private val tileX0 = Math.floorDiv(originX - size * (TILE / 2), TILE)
    private val tileY0 = Math.floorDiv(originY - size * (TILE / 2), TILE)
    /**
     * The half turn means yaw 0 faces (0, -1). yawToward subtracts the same half turn, so its
     * result points this axis at the target.
     */
    val dirX = sin(yaw * 2 * PI / YAW_UNITS + PI)
    val dirY = cos(yaw * 2 * PI / YAW_UNITS + PI)

    /** Distance from the centre along the front axis to the edge of the footprint box. */
    val front = half / max(abs(dirX), abs(dirY))

    // Absolute packed tiles of a tile set shape; empty for every other shape.
    private val tiles: Set<Long> =
        if (shape == 6) {
            // shr 16 is arithmetic and toShort sign-extends, so both offsets come back signed. A
            // param packed from (-2, 3) gives dx -2 and dy 3, both taken from the lower corner
            // tile.
            params.map { param -> packTile(tileX0 + (param shr 16), tileY0 + param.toShort()) }.toSet()
        } else {
            emptySet()
        }

    /** Parameter [index], or 0 when the action carries fewer. */
    fun param(index: Int) = params.getOrElse(index) { 0 }

    /** Whether the point lies in the footprint box or the damage region. */
    fun contains(x: Double, y: Double) = inFootprint(x, y) || inShape(x, y)

    private fun inShape(x: Double, y: Double): Boolean {
        val rx = x - originX
        val ry = y - originY
        return when (shape) {
            0 -> edgeDistance(x, y) <= param(0) + BODY_RADIUS && withinAngle(rx, ry, arcDirX(), arcDirY(), param(1))
            1 -> hypot(x - aimX, y - aimY) <= param(0) + BODY_RADIUS
            2 -> {
                val edge = edgeDistance(x, y)
                edge >= param(0) - BODY_RADIUS && edge <= param(1) + BODY_RADIUS
            }
            3 -> {
                val along = rx * dirX + ry * dirY
                val across = abs(rx * dirY - ry * dirX)
                val reach = front + param(0)
                across <= boxWidth() / 2.0 + BODY_RADIUS && along >= -BODY_RADIUS && along <= reach + BODY_RADIUS ||
                    param(2) > 0 && hypot(x - (originX + dirX * reach), y - (originY + dirY * reach)) <= param(2) + BODY_RADIUS
            }
            4 -> hypot(rx, ry) <= front + param(0) + BODY_RADIUS && withinAngle(rx, ry, dirX, dirY, param(1))
            5 -> segmentDistance(rx, ry, front + param(0)) <= param(1) + BODY_RADIUS
            6 -> packTile(floor(x / TILE).toInt(), floor(y / TILE).toInt()) in tiles
            else -> false
        }
    }

    /**
     * Signed distance, world units, negative inside. The footprint box is the base and the shape is
     * unioned with it (min).
     */
    fun signedDistance(x: Double, y: Double): Double {
        val rx = x - originX
        val ry = y - originY
        val box = boxDistance(rx, ry, half, half)
        val distance =
            when (shape) {
                0 -> {
                    val radius = param(0).toDouble()
                    max(edgeDistance(x, y) - radius, angularDistance(rx, ry, arcDirX(), arcDirY(), param(1))) -
                        BODY_RADIUS
                }
                1 -> hypot(x - aimX, y - aimY) - param(0) - BODY_RADIUS
                2 -> {
                    val edge = edgeDistance(x, y)
                    max(param(0) - edge, edge - param(1)) - BODY_RADIUS
                }
                3 -> {
                    val reach = front + param(0)
                    val along = rx * dirX + ry * dirY
                    val across = rx * dirY - ry * dirX
                    // The band is a box centred halfway along the reach. It extends BODY_RADIUS
                    // behind the origin and past the far end.
                    val band = boxDistance(along - reach / 2, across, reach / 2 + BODY_RADIUS, boxWidth() / 2.0 + BODY_RADIUS)
                    if (param(2) > 0) {
                        // The optional end circle is unioned with the band by min.
                        min(band, hypot(x - (originX + dirX * reach), y - (originY + dirY * reach)) - param(2) - BODY_RADIUS)
                    } else {
                        band
                    }
                }
                4 -> max(hypot(rx, ry) - (front + param(0)), angularDistance(rx, ry, dirX, dirY, param(1))) - BODY_RADIUS
                5 -> segmentDistance(rx, ry, front + param(0)) - param(1) - BODY_RADIUS
                6 -> {
                    val tileX = floor(x / TILE)
                    val tileY = floor(y / TILE)
                    val tx = tileX.toInt()
                    val ty = tileY.toInt()
                    if (packTile(tx, ty) in tiles) {
                        // The last two arguments are the point's offset inside its cell, each from
                        // 0 up to TILE.
                        tileSetDistance(tx, ty, x - tileX * TILE, y - tileY * TILE)
                    } else {
                        tileSetOutside(tx, ty, x - tileX * TILE, y - tileY * TILE)
                    }
                }
                else -> OUTSIDE_TILES
            }
        // Union with the footprint box.
        return min(box, distance)
    }

    /**
     * Signed distance inside a covered cell: negative depth to the nearest uncovered neighbour (an
     * edge or corner of the set), at most one tile.
     */
    private fun tileSetDistance(tx: Int, ty: Int, fx: Double, fy: Double): Double {
        // Depth starts at one tile, which is the result when all eight neighbours are covered.
        var depth: Double = TILE.toDouble()
        if (!covered(tx - 1, ty)) depth = min(depth, fx)
        if (!covered(tx + 1, ty)) depth = min(depth, TILE - fx)
        if (!covered(tx, ty - 1)) depth = min(depth, fy)
        if (!covered(tx, ty + 1)) depth = min(depth, TILE - fy)
        if (!covered(tx - 1, ty - 1)) depth = min(depth, hypot(fx, fy))
        if (!covered(tx + 1, ty - 1)) depth = min(depth, hypot(TILE - fx, fy))
        if (!covered(tx - 1, ty + 1)) depth = min(depth, hypot(fx, TILE - fy))
        if (!covered(tx + 1, ty + 1)) depth = min(depth, hypot(TILE - fx, TILE - fy))
        return -depth
    }

    /**
     * Outside the set: distance to the nearest covered neighbour, or [OUTSIDE_TILES] when no covered
     * cell borders this one.
     */
    private fun tileSetOutside(tx: Int, ty: Int, fx: Double, fy: Double): Double {
        // Only the eight neighbours are checked, so points two or more cells from the set read
        // OUTSIDE_TILES.
        var gap: Double = OUTSIDE_TILES
        if (covered(tx - 1, ty)) gap = min(gap, fx)
        if (covered(tx + 1, ty)) gap = min(gap, TILE - fx)
        if (covered(tx, ty - 1)) gap = min(gap, fy)
        if (covered(tx, ty + 1)) gap = min(gap, TILE - fy)
        if (covered(tx - 1, ty - 1)) gap = min(gap, hypot(fx, fy))
        if (covered(tx + 1, ty - 1)) gap = min(gap, hypot(TILE - fx, fy))
        if (covered(tx - 1, ty + 1)) gap = min(gap, hypot(fx, TILE - fy))
        if (covered(tx + 1, ty + 1)) gap = min(gap, hypot(TILE - fx, TILE - fy))
        return gap
    }

    /** A cell is covered if it is a tile set cell or its centre falls inside the footprint box. */
    private fun covered(tx: Int, ty: Int) = packTile(tx, ty) in tiles || inFootprint((tx + 0.5) * TILE, (ty + 0.5) * TILE)

    /** How far, in world units, [relX]/[relY] lies off the [deg] cone about (towardX, towardY);
     * negative inside. */
    private fun angularDistance(relX: Double, relY: Double, towardX: Double, towardY: Double, deg: Int): Double {
        // A full turn or more imposes no angular limit, so the max() with the radial term always
        // takes the radial term.
        if (deg >= FULL_TURN_DEG) return -Double.MAX_VALUE
        val range = hypot(relX, relY)
        // Points within one unit of the centre count as inside, because their direction is not
        // meaningful.
        if (range < 1) return -1.0
        val angle = acos(((relX * towardX + relY * towardY) / range).coerceIn(-1.0, 1.0))
        // The value is sin of how far the point is past the half-angle, times range, so it is
        // negative inside. Past a quarter turn it is capped at the full range. A 90 degree cone at
        // range 100, with the point on the axis, gives 100*sin(-45°), about -71.
        return range * sin((angle - Math.toRadians(deg.toDouble()) / 2).coerceAtMost(PI / 2))
    }

    /** Fill ramp in [0, 1]: 0 inside the footprint, growing outward toward the shape's reach. */
    fun fill(x: Double, y: Double): Double {
        // The footprint always fills as 0, whatever the shape.
        if (inFootprint(x, y)) return 0.0
        val rx = x - originX
        val ry = y - originY
        val fill: Double =
            when (shape) {
                // max(1, ...) keeps a zero radius or span from dividing by zero.
                0 -> edgeDistance(x, y) / max(1, param(0))
                1 -> hypot(x - aimX, y - aimY) / max(1, param(0))
                2 -> (edgeDistance(x, y) - param(0)) / max(1, param(1) - param(0))
                // Boxes and lines ramp along the facing, so points behind the centre clamp to 0.
                3, 5 -> (rx * dirX + ry * dirY) / (front + max(1, param(0)))
                4 -> hypot(rx, ry) / (front + max(1, param(0)))
                // A tile set fills per cell: every point in a cell gets the value of that cell's
                // centre.
                6 -> hypot((floor(x / TILE) + 0.5) * TILE - originX, (floor(y / TILE) + 0.5) * TILE - originY) / tileReach()
                else -> 0.0
            }
        // Shapes can reach past their divisor, and points behind the facing give negatives, so the
        // result is clamped.
        return fill.coerceIn(0.0, 1.0)
    }

    /** Distance, world units, to the farthest cell centre of a tile set, at least one tile. */
    fun tileReach(): Double {
        var reach: Double = TILE.toDouble()
        for (key in tiles) {
            val cx = (unpackX(key) + 0.5) * TILE - originX
            val cy = (unpackY(key) + 0.5) * TILE - originY
            reach = max(reach, hypot(cx, cy))
        }
        return reach
    }

    /** Conservative world-space bounds [minX, minY, maxX, maxY]: the shape's reach plus the body
     * radius around the origin. */
    fun bounds(): DoubleArray {
        val reach: Double =
            when (shape) {
                // half*SQRT2 reaches the footprint corner, and the arc is measured from the box
                // edge.
                0 -> half * SQRT2 + param(0) + BODY_RADIUS
                1 -> {
                    val r = param(0) + BODY_RADIUS
                    // The circle is centred on its aim, not the origin, so its box is unioned with
                    // the footprint instead of using a radius about the origin.
                    return union(doubleArrayOf(aimX - r, aimY - r, aimX + r, aimY + r))
                }
                2 -> half * SQRT2 + param(1) + BODY_RADIUS
                // The box reach is measured along a yawed axis, and its width or end circle adds
                // sideways, so the margin is doubled to stay conservative.
                3 -> front + param(0) + max(param(2), boxWidth() / 2) + 2 * BODY_RADIUS
                4 -> front + param(0) + BODY_RADIUS
                5 -> front + param(0) + param(1) + BODY_RADIUS
                // Half a cell diagonal covers the farthest corner of the farthest cell.
                6 -> tileReach() + TILE * SQRT2 / 2
                else -> half * SQRT2
            }
        return doubleArrayOf(originX - reach, originY - reach, originX + reach, originY + reach)
    }

    private fun union(box: DoubleArray) =
        doubleArrayOf(
            min(box[0], originX - half),
            min(box[1], originY - half),
            max(box[2], originX + half),
            max(box[3], originY + half),
        )

    /** The arc's direction: flag bit 2 mirrors it to the opposite facing. */
    fun arcDirX() = if (flags and 2 != 0) -dirX else dirX

    fun arcDirY() = if (flags and 2 != 0) -dirY else dirY

    /** The box's full width: param 1, or a tile per size when it is 0. */
    fun boxWidth() = if (param(1) == 0) size * TILE else param(1)

    /** The occupied cells as absolute [tileX, tileY] pairs. */
    fun tileList(): List<IntArray> = tiles.map { intArrayOf(unpackX(it), unpackY(it)) }

    fun inFootprint(x: Double, y: Double) = abs(x - originX) <= half && abs(y - originY) <= half

    fun edgeDistance(x: Double, y: Double) = hypot(max(abs(x - originX) - half, 0.0), max(abs(y - originY) - half, 0.0))

    private fun withinAngle(relX: Double, relY: Double, towardX: Double, towardY: Double, deg: Int): Boolean {
        val range = hypot(relX, relY)
        // Returning true here also avoids dividing by a near-zero range.
        if (range < 1) return true // On the centre: inside by any half-angle.
        val dot = (relX * towardX + relY * towardY) / range
        // The half-angle is widened by the angle the body radius spans at this range.
        val halfAngle = Math.toRadians(deg.coerceAtMost(FULL_TURN_DEG).toDouble()) / 2 + asin(minOf(1.0, BODY_RADIUS / range))
        // The angle is capped at a half turn, since cos is not monotonic past PI.
        return dot >= cos(minOf(halfAngle, PI)) - ANGLE_EPSILON
    }

    private fun segmentDistance(relX: Double, relY: Double, length: Double): Double {
        // t is clamped so the nearest point stays on the segment from the origin to length along
        // the facing.
        val t = ((relX * dirX + relY * dirY) / length).coerceIn(0.0, 1.0)
        return hypot(relX - dirX * length * t, relY - dirY * length * t)
    }

    companion object {
        /** One tile in world units. */
        const val TILE = 512
        const val HALF_TILE = TILE / 2.0

        /** The enemy body's ground radius: damage regions are expanded by this. */
        const val BODY_RADIUS = 80.0

        /** Yaw units in a full turn. See [yawToward]. */
        const val YAW_UNITS = 16384

        /** Circle param selecting the anchor: [ANCHOR_ORIGIN], [ANCHOR_AIM] or [ANCHOR_LANDING]. */
        private const val CIRCLE_ANCHOR_PARAM = 1

        /** Circle param: distance ahead of the footprint for [ANCHOR_ORIGIN]. */
        private const val CIRCLE_AHEAD_PARAM = 2

        /** Arc param that, when non-zero, mirrors the arc to the rear. */
        private const val ARC_REAR_PARAM = 2

        /** A tile set cell's absolute [tileX, tileY]: x in the high word, y in the low. */
        fun packTile(x: Int, y: Int): Long {
            // y is masked to 32 bits so a negative y does not sign-extend over x; packTile(1, -1)
            // keeps 1 in the high word and 0xFFFFFFFF in the low word.
            return (x.toLong() shl 32) or (y.toLong() and 0xFFFFFFFFL)
        }

        fun unpackX(key: Long) = (key shr 32).toInt()

        fun unpackY(key: Long) = key.toInt()

        /** Distance reported far from any tile set cell. */
        private const val OUTSIDE_TILES = 10_000.0

        private const val FULL_TURN_DEG = 360

        // Slack for a point exactly on the angular edge of a sector.
        private const val ANGLE_EPSILON = 1e-9

        private val SQRT2 = sqrt(2.0)

        /** Packs a tile offset: dx in the high half, dy in the low. */
        fun tileParam(dx: Int, dy: Int): Int = (dx shl 16) or (dy and 0xFFFF)

        /** Distance of the point ([x],[y]) from a box centred on the origin with half-extents
         * ([halfX], [halfY]): negative inside, zero on the boundary, positive outside. */
        fun boxDistance(x: Double, y: Double, halfX: Double, halfY: Double): Double {
            val px = abs(x) - halfX
            val py = abs(y) - halfY
            // The outside part uses only positive excesses, and the inside part is the
            // least-negative excess. With half extents 256, (300, 0) gives 44 and (100, 0) gives
            // -156.
            return hypot(max(px, 0.0), max(py, 0.0)) + min(max(px, py), 0.0)
        }

        /**
         * Builds a shape from [action], centred on its footprint. An arc with param 2 set is mirrored
         * to the rear; a circle resolves its aim from its anchor param and keeps only its radius
         * param; a tile set unpacks its params into tile offsets.
         */
        fun of(action: NpcFreeAction): DecalShape {
            // A size below 1 would give an empty footprint, so it is raised to 1.
            val size = max(1, action.size)
            // The action's origin is the footprint's lower corner, and shapes are centred on the
            // footprint. Size 2 shifts the origin by 512 on each axis.
            val centreX = action.originX + size * (TILE / 2)
            val centreY = action.originY + size * (TILE / 2)
            var aimX = action.aimX
            var aimY = action.aimY
            var params = action.params
            // Bit 2 is cleared here so that only the arc's rear param can set it.
            var flags = action.flags and 2.inv()
            when (action.shape) {
                0 -> if ((action.params.getOrElse(ARC_REAR_PARAM) { 0 }) != 0) flags = flags or 2
                1 -> {
                    // A circle with no anchor param defaults to ANCHOR_AIM and uses the aim as
                    // sent.
                    when (action.params.getOrElse(CIRCLE_ANCHOR_PARAM) { 1 }) {
                        0 -> { // Ahead: the aim sits past the footprint edge along the yaw.
                            val ahead = action.params.getOrElse(CIRCLE_AHEAD_PARAM) { 0 }
                            val direction = sin(action.yaw * 2 * PI / YAW_UNITS + PI)
                            val offsetY = cos(action.yaw * 2 * PI / YAW_UNITS + PI)
                            // When ahead is 0 the aim stays on the footprint centre. Otherwise it
                            // sits at the box edge plus ahead along the facing.
                            val reach = if (ahead == 0) 0.0 else size * HALF_TILE / max(abs(direction), abs(offsetY)) + ahead
                            aimX = centreX + Math.round(direction * reach).toInt()
                            aimY = centreY + Math.round(offsetY * reach).toInt()
                        }
                        2 -> {
                            aimX = snap(aimX)
                            aimY = snap(aimY)
                        }
                    }
                    // Only the radius is kept, so param(1) and param(2) read 0 on the built shape.
                    params = intArrayOf(action.params.getOrElse(0) { 0 })
                }
                6 -> params = IntArray(params.size) { i ->
                    val (dx, dy) = EnemyNet.tileOffset(action.params[i])
                    tileParam(dx, dy)
                }
            }
            return DecalShape(action.shape, centreX, centreY, size, action.yaw, aimX, aimY, params, flags)
        }

        /** Rounds to the nearest multiple of 256. */
        private fun snap(units: Int): Int {
            // floorDiv rounds negatives correctly. 300 gives 256, 400 gives 512, and -100 gives 0.
            return Math.floorDiv(units + HALF_TILE.toInt() / 2, HALF_TILE.toInt()) * (HALF_TILE.toInt())
        }

        /** Yaw, in 1/16384 turns, facing from one point toward another. */
        fun yawToward(fromX: Int, fromY: Int, toX: Int, toY: Int): Int {
            val angle = atan2((toX - fromX).toDouble(), (toY - fromY).toDouble()) - PI
            // YAW_UNITS is a power of two, so the mask wraps negative angles into 0..16383.
            return Math.round(angle * YAW_UNITS / (2 * PI)).toInt() and (YAW_UNITS - 1)
        }

        /** Circle anchor: the action's aim as sent. */
        const val ANCHOR_AIM = 1

        /** Circle anchor: the aim placed ahead of the footprint centre. */
        const val ANCHOR_ORIGIN = 0

        /** Circle anchor: the aim snapped to the 256 grid. */
        const val ANCHOR_LANDING = 2
    }
}
