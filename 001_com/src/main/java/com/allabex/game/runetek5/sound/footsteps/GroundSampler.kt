package com.allabex.game.runetek5.sound.footsteps

import kotlin.math.abs
import kotlin.math.min

/**
 * Works out which footstep sound kind is heard at a world spot.
 *
 * Floors that don't blend answer with the overlay or underlay kind under the point.
 * Blended floors vote: first by material weight over the rendered triangle under the
 * point, and where that is off or fails, outside overlays, by the underlays at the
 * tile's corners. A ground-decoration loc reported by [LocProbe] takes precedence over
 * the floor, and where this plane draws nothing the floor of the data plane below is
 * used if it lies close enough.
 */
class GroundSampler(
        private val defs: FloorDefs,
        private val table: SurfaceTable
) {

    private val tile = RenderedTile(defs)
    private val tileCache = GroundSamplerCache()
    /** The terrain the tile cache was filled for; another terrain clears it. */
    private var cachedFor: Any? = null

    /** Weight per sound kind in the current vote. */
    private val weights = DoubleArray(MAX_KINDS)

    /** Times the exact triangle model threw and the corner model was used instead. */
    var exactFailures: Int = 0
        private set

    /** [EXACT] tries the rendered triangles first; any other value uses the corner vote. */
    var blendModel: Int = EXACT

    /**
     * The ground under this point.
     *
     * [out] is reset, filled and returned; reuse one per caller. [locs] may be null,
     * in which case no loc is checked.
     */
    fun classify(
            terrain: TerrainData,
            plane: Int,
            x: Int,
            z: Int,
            locs: LocProbe?,
            out: GroundResult
    ): GroundResult {
        out.reset()
        out.x = x
        out.z = z
        out.plane = plane

        // Checked before any array lookup, since the tile index would run past the terrain arrays.
        if (x < 0 || z < 0 || x >= terrain.sizeX shl 9 || z >= terrain.sizeY shl 9) {
            return out.also {
                it.status = GroundResult.EDGE
            }
        }

        val tileX = x shr 9
        val tileZ = z shr 9
        val dataPlane = dataPlane(terrain, plane, tileX, tileZ)
        out.dataPlane = dataPlane

        terrain(terrain, dataPlane, x, z, out)
        val groundY = terrain.groundHeight(dataPlane, x, z)
        out.groundY = groundY
        // Below zero: -1 no kind for the material, -2 a hole overlay, -3 no floor drawn.
        val terrainKind = out.terrainKind
        // -2: hole, -3: no floor drawn
        val drawsNothing = terrainKind == -2 || terrainKind == -3

        // The loc is probed on the entity's own plane, not the data plane, and is told whether the
        // floor draws anything.
        val loc = locs?.probe(plane, x, z, groundY, drawsNothing, out) ?: 0
        out.locResult = loc

        if (loc == 1) {
            out.kind = out.locKind
            out.source = GroundResult.FROM_LOC
        } else if (terrainKind >= 0) {
            out.kind = terrainKind
            out.source = GroundResult.FROM_TERRAIN
        } else if (drawsNothing && dataPlane > 0) {
            val lowerY = terrain.groundHeight(dataPlane - 1, x, z)
            val rise = lowerY - groundY
            // The lower floor is used only if it lies from 0 to 128 units lower in height value,
            // so a deep drop stays silent.
            if (rise in 0..RAISED_FLOOR) {
                // A fresh result, so probing the lower floor cannot overwrite the evidence already
                // in [out].
                val lower = GroundResult()
                terrain(terrain, dataPlane - 1, x, z, lower)
                if (lower.terrainKind >= 0) {
                    out.kind = lower.terrainKind
                    out.source = GroundResult.FROM_LOWER
                    out.lowerRise = rise
                }
            }
        }

        if (out.kind < 0) {
            out.kind = -1
            // A pending loc outranks the floor reasons because it may still supply a kind later.
            out.status = when {
                loc == 3 -> GroundResult.LOC_PENDING
                terrainKind == -2 -> GroundResult.HOLE
                terrainKind == -3 -> GroundResult.EMPTY
                else -> GroundResult.UNKNOWN_ID
            }
        } else {
            out.status = GroundResult.OK
        }
        return out
    }

    /**
     * The plane whose floor is actually walked: the entity stands on whatever its data
     * plane draws, and that is plane+1 under a bridge.
     */
    fun dataPlane(terrain: TerrainData, plane: Int, tx: Int, ty: Int): Int {
        // Plane 3 is the top, so it can never fold upward.
        if (plane < 3 && (terrain.settings(1, tx, ty) and BRIDGE) != 0) {
            return plane + 1
        }
        return plane
    }

    /**
     * Fills [out] with the floor material under a point and the kind it says.
     * Unblended floors answer with the material's own kind; blended floors vote.
     */
    fun terrain(terrain: TerrainData, dp: Int, x: Int, z: Int, out: GroundResult) {
        val tileX = x shr 9
        val tileZ = z shr 9
        val localX = x and 511
        val localZ = z and 511

        val overlay = terrain.overlays(dp)[tileX][tileZ].toInt() and 0xff
        val shape = terrain.shapes(dp)[tileX][tileZ].toInt()
        val rotation = terrain.rotations(dp)[tileX][tileZ].toInt()
        val underlay = terrain.underlays(dp)[tileX][tileZ].toInt() and 0xff
        // With neither overlay nor shape set, shape 12 stands in for the tile's shape.
        val effectiveShape = if (overlay == 0 && shape == 0) 12 else shape
        val inOverlay = overlay != 0 &&
                ShapeGeometry.inOverlay(effectiveShape, rotation, localX, localZ)

        out.overlay = overlay
        out.shape = effectiveShape
        out.rotation = rotation
        out.underlay = underlay
        out.inOverlay = inOverlay
        out.blended = terrain.blendFloor

        // A hole overlay silences the point only where the point lies inside the overlay's shape.
        if (inOverlay && defs.isHole(overlay)) {
            out.terrainKind = -2
            return
        }
        if (!inOverlay && underlay == 0) {
            out.terrainKind = -3
            return
        }

        val own = if (inOverlay) {
            table.overlayKind(overlay, defs)
        } else {
            table.underlayKind(underlay, defs)
        }

        if (!terrain.blendFloor) {
            out.terrainKind = own
            return
        }

        if (blendModel == EXACT) {
            try {
                // True means the triangle vote already filled [out]; false or a throw falls
                // through to the checks below.
                if (exactVote(terrain, dp, tileX, tileZ, localX, localZ, inOverlay, own, out)) {
                    return
                }
            } catch (cause: RuntimeException) {
                exactFailures++
                if (exactFailures == 1) {
                    // Logged once only, so a broken tile walked over repeatedly does not flood the
                    // error stream.
                    System.err.println(
                            "[Footsteps] exact ground model failed at $tileX,$tileZ plane $dp, " +
                            "corner model used instead: $cause"
                    )
                }
            }
        }
        // The corner vote reads underlays only, so inside an overlay the overlay's own kind
        // stands.
        if (inOverlay) {
            out.terrainKind = own
            return
        }
        cornerVote(terrain, dp, tileX, tileZ, localX, localZ, own, out)
    }

    /**
     * Weighs the three corner materials of the rendered triangle under the point,
     * preferring triangles on the same side of the overlay. False when none covers it.
     */
    private fun exactVote(terrain: TerrainData, plane: Int, tileX: Int, tileZ: Int,
            localX: Int, localZ: Int, inOverlay: Boolean, own: Int, out: GroundResult): Boolean {
        val triangles = tileTriangles(terrain, plane, tileX, tileZ)
        // Each triangle takes ten ints: three corner x,z pairs, three material ids, and an overlay
        // flag.
        val count = triangles.size / 10
        var triangle = -1
        for (pass in 0..1) {
            for (candidate in 0 until count) {
                val i = candidate * 10
                // Pass 0 keeps to triangles on the point's side of the overlay; pass 1 accepts any
                // triangle, for points on a shared edge.
                if (pass == 0 && (triangles[i + 9] != 0) != inOverlay) continue
                if (ShapeGeometry.contains(
                                triangles[i], triangles[i + 1], triangles[i + 2], triangles[i + 3],
                                triangles[i + 4], triangles[i + 5], localX, localZ
                        )) {
                    triangle = candidate
                    break
                }
            }
            if (triangle >= 0) break
        }
        if (triangle < 0) return false

        val i = triangle * 10
        val ax = triangles[i].toDouble()
        val az = triangles[i + 1].toDouble()
        val bx = triangles[i + 2].toDouble()
        val bz = triangles[i + 3].toDouble()
        val cx = triangles[i + 4].toDouble()
        val cz = triangles[i + 5].toDouble()
        val parallelSigned = (bx - ax) * (cz - az) - (cx - ax) * (bz - az)
        // A degenerate triangle has zero area and would divide by zero.
        if (parallelSigned == 0.0) return false

        val px = localX.toDouble()
        val pz = localZ.toDouble()
        // Barycentric weights: sub-areas over the full area, summing to one, e.g. the centre of a
        // triangle gives a third to each corner.
        val wa = ((bx - px) * (cz - pz) - (cx - px) * (bz - pz)) / parallelSigned
        val wb = ((cx - px) * (az - pz) - (ax - px) * (cz - pz)) / parallelSigned
        val wc = 1.0 - wa - wb
        weights.fill(0.0)
        addWeight(table.materialKind(triangles[i + 6], defs), wa)
        addWeight(table.materialKind(triangles[i + 7], defs), wb)
        addWeight(table.materialKind(triangles[i + 8], defs), wc)
        decide(own, out, GroundResult.VOTE_EXACT)
        return true
    }

    private fun cornerVote(terrain: TerrainData, plane: Int, tileX: Int, tileZ: Int,
            localX: Int, localZ: Int, own: Int, out: GroundResult) {
        val underlays = terrain.underlays(plane)
        // Clamped so tiles on the far edge reuse their own column or row instead of reading past
        // the array.
        val right = min(tileX + 1, terrain.sizeX - 1)
        val back = min(tileZ + 1, terrain.sizeY - 1)
        val fx = localX / 512.0
        val fz = localZ / 512.0
        weights.fill(0.0)
        // Bilinear weights, e.g. at local (128,256) fx=0.25, fz=0.5 gives 0.375, 0.125, 0.375,
        // 0.125.
        cornerWeight(underlays[tileX][tileZ], underlays[tileX][tileZ], (1 - fx) * (1 - fz))
        cornerWeight(underlays[right][tileZ], underlays[tileX][tileZ], fx * (1 - fz))
        cornerWeight(underlays[tileX][back], underlays[tileX][tileZ], (1 - fx) * fz)
        cornerWeight(underlays[right][back], underlays[tileX][tileZ], fx * fz)
        decide(own, out, GroundResult.VOTE_CORNERS)
    }

    private fun cornerWeight(raw: Byte, fallback: Byte, weight: Double) {
        val id = raw.toInt() and 0xff
        // A corner with no underlay borrows this tile's underlay so its weight is not lost.
        addWeight(table.underlayKind(if (id == 0) fallback.toInt() and 0xff else id, defs), weight)
    }

    private fun addWeight(kind: Int, weight: Double) {
        // Kinds outside 0 until 64, including -1, carry no weight.
        if (kind in 0 until MAX_KINDS) weights[kind] += weight
    }

    /**
     * Picks the kind with the most weight; a tie goes to [own]. When nothing carries
     * weight the floor keeps [own].
     */
    private fun decide(own: Int, out: GroundResult, model: Int) {
        var best = -1
        var second = -1
        for (kind in weights.indices) {
            if (weights[kind] <= EPSILON) continue
            if (best < 0 || weights[kind] > weights[best] + EPSILON ||
                    (abs(weights[kind] - weights[best]) <= EPSILON && kind == own)) {
                second = best
                best = kind
            } else if (second < 0 || weights[kind] > weights[second]) {
                second = kind
            }
        }
        out.voteModel = model
        out.voteKind = best
        out.voteWeight = if (best >= 0) weights[best] else 0.0
        out.voteSecond = second
        out.voteSecondWeight = if (second >= 0) weights[second] else 0.0
        out.terrainKind = if (best >= 0) best else own
    }

    private fun tileTriangles(terrain: TerrainData, plane: Int, tileX: Int, tileZ: Int): IntArray {
        if (cachedFor !== terrain) {
            tileCache.clear()
            cachedFor = terrain
        }
        // Plane in bits 40 up, tile x in bits 20 to 39, tile z below, so keys stay distinct while
        // tile indices are below 2^20.
        val key = (plane.toLong() shl 40) or (tileX.toLong() shl 20) or tileZ.toLong()
        return tileCache.getOrPut(key) {
            val count = tile.compute(terrain, plane, tileX, tileZ)
            // Copied because [tile] reuses its triangle buffer on every compute.
            tile.triangles.copyOf(count * 10)
        }
    }

    /** Drops all cached tiles. */
    fun clearCache() {
        tileCache.clear()
        cachedFor = null
    }

    /** Discards the tile cache if it was built for a different terrain. */
    fun forgetOtherThan(terrain: TerrainData?) {
        if (cachedFor != null && cachedFor !== terrain) clearCache()
    }

    companion object {

        const val EXACT = 0
        const val CORNERS = 1
        const val TILE = 512
        const val BRIDGE = 2
        const val PLANK_GAP = 48
        const val RAISED_FLOOR = 128
        const val TILE_CACHE = 256
        const val MAX_KINDS = 64

        /** Weights at or below this count as zero; differences within it count as a tie. */
        private const val EPSILON = 1e-9
    }
}
