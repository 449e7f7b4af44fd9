package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.movement.collision.ModelSampler
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.tile.Tile
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Resolves loc floor surfaces from the loc models in the live scene, sampled via
 * [ModelSampler].
 *
 * Faces are found through the ground decoration slot and interactive lists of the
 * tiles around the probed point.
 *
 * At most one loc model is sampled per client cycle; the resulting faces are kept
 * in a bounded cache that is dropped whenever the scene changes.
 */
internal object LocFloors : LocProbe {

    /** Largest height difference, and lateral margin, a face may have from the probed point. */
    const val HEIGHT_WINDOW = 48

    /** One sampled model: world-space triangles, kept next to the loc's type id. */
    private class Faces(
        @JvmField val locId: Int,
        @JvmField val count: Int,
        @JvmField val data: IntArray,
        @JvmField val failedAt: Int = NEVER
    )

    /**
     * Cache bound; once the access-ordered map holds more entries, the least recently used loc's
     * faces are evicted.
     */
    private const val MAX_CACHED = 512

    /** Smallest share of a face normal's length its vertical part must have. */
    private const val FLAT = 0.7

    /** Ints stored per face: three (x, z, y) vertices, bounds, material and kind. */
    private const val FACE_INTS = 15

    /**
     * Sentinel for a cycle that never happened; a Faces with this failedAt is a successful sample
     * and is never retried.
     */
    private const val NEVER = Int.MIN_VALUE

    /** Cycles before a failed sample is tried again. */
    private const val RETRY_CYCLES = 250

    /**
     * Two milliseconds; slower samples are reported when footstep debugging is on.
     */
    private const val SLOW_SAMPLE_NANOS = 2000000L

    /** Cached by entity; LRU-bounded. */
    private val cache: LinkedHashMap<SceneGraphEntity, Faces> = object : LinkedHashMap<SceneGraphEntity, Faces>(64, 0.75f, true) {
        // Access order is set by the third constructor argument, so reads through get also refresh
        // an entry and keep it from eviction.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<SceneGraphEntity, Faces>?): Boolean = size > MAX_CACHED
    }

    /** Scene the cached faces belong to. */
    private var scene: Scene? = null

    /** Number of loc models sampled. */
    @JvmField
    var sampled: Int = 0

    /** Cycle of the last sampling attempt; at most one per cycle. */
    private var lastSampleCycle = NEVER

    /** Locs already considered during the current scan, to skip shared neighbours. */
    private val seen = ArrayList<SceneGraphEntity>()

    /** Reused candidate list of one tile, refilled in place on every call. */
    private val candidates = ArrayList<SceneGraphEntity>(4)

    /** Surface table used to classify faces, or null while unset; nothing is probed until then. */
    @JvmField
    var table: SurfaceTable? = null

    /** Total time spent sampling models. */
    @JvmField
    var sampleNanos: Long = 0

    /**
     * Longest single sample so far, in nanoseconds; only ever raised.
     */
    @JvmField
    var sampleWorstNanos: Long = 0

    /** The loc id behind [sampleWorstNanos]. */
    @JvmField
    var sampleWorstLoc: Int = -1

    /** When true only the cache is read and nothing is sampled. */
    @JvmField
    var cachedOnly: Boolean = false

    /** Drops all cached faces and scene state. */
    fun clear() {
        cache.clear()
        seen.clear()
        candidates.clear()
        scene = null
        // The warm marker is reset too, so a tile warmed before clearing is scanned again.
        warmedScene = null
        warmedKey = -1L
    }

    /**
     * Clears everything if the cached or warmed scene is not [live]; returns
     * whether it did.
     */
    fun releaseIfStale(live: Scene?): Boolean {
        // Either field alone pins the old scene, so both are checked; a null live scene counts as
        // a change whenever anything is held.
        val swapped = (scene != null && scene !== live) || (warmedScene != null && warmedScene !== live)
        if (swapped) {
            clear()
        }
        return swapped
    }

    /** Adopts [live] as the current scene, dropping everything cached for another one. */
    private fun follow(live: Scene) {
        if (live !== scene) {
            cache.clear()
            seen.clear()
            candidates.clear()
            scene = live
            warmedScene = null
            warmedKey = -1L
        }
    }

    /**
     * The returned code ranks known kinds under the point first, then a nearby known face, then a
     * pending sample, and only then a face of unknown kind.
     */
    override fun probe(plane: Int, x: Int, z: Int, groundY: Int, nearest: Boolean, out: GroundResult): Int {
        val surface = table ?: return LocProbe.NONE
        val region = Resource.mapRegion ?: return LocProbe.NONE
        val live = region.scene ?: return LocProbe.NONE
        follow(live)

        val tiles = live.surfaceTiles
        // A plane outside the scene's surface arrays yields no loc rather than an index error.
        if (plane !in tiles.indices) return LocProbe.NONE
        val tiles0 = tiles[plane]

        // Tiles span 512 world units, so shifting by 9 gives the tile index; for example x = 1300
        // is tile 2.
        val tx = x shr 9
        val tz = z shr 9
        seen.clear()
        var pending = false

        // Face with a known kind under the point, closest in height to the ground.
        var bestKnown = -1
        var bestKnownFaces: Faces? = null
        var bestKnownDy = Int.MAX_VALUE
        var bestKnownY = 0

        // Nearest face with a known kind that does not contain the point.
        var bestGap = -1
        var bestGapFaces: Faces? = null
        var bestGapDistance = Double.MAX_VALUE

        var bestUnknown = -1
        var bestUnknownFaces: Faces? = null
        var bestUnknownDy = Int.MAX_VALUE

        // The 3 by 3 tiles around the point are scanned because a loc model can extend past the
        // tile that holds it.
        for (cx in tx - 1..tx + 1) {
            val column = tiles0.getOrNull(cx) ?: continue
            for (cz in tz - 1..tz + 1) {
                val tile = column.getOrNull(cz) ?: continue
                for (pass in 0..1) {
                    val source = when (pass) {
                        0 -> tile
                        else -> if (plane == 0) tile.bridge else null
                    }
                    if (source == null) continue
                    for (sgo in candidatesOf(source)) {
                        val faces = facesOf(sgo, surface)
                        if (faces == null) {
                            // An unsampled loc may hold the real floor, so the result stays
                            // pending unless a known face already decides it.
                            pending = true
                            continue
                        }
                        val data = faces.data
                        for (f in 0 until faces.count) {
                            val b = f * FACE_INTS
                            // When looking for the nearest face, widen the bounds check by the window.
                            val margin = if (nearest) HEIGHT_WINDOW else 0
                            // Faces store their bounds at 9 to 12 as min x, max x, min z, max z.
                            if (x < data[b + 9] - margin || x > data[b + 10] + margin
                                || z < data[b + 11] - margin || z > data[b + 12] + margin) continue

                            val kind = data[b + 14]
                            val inside = ShapeGeometry.contains(
                                data[b], data[b + 1], data[b + 3], data[b + 4], data[b + 6], data[b + 7], x, z
                            )

                            if (inside) {
                                val y = heightAt(data, b, x, z)
                                val dy = abs(y - groundY)
                                if (dy > HEIGHT_WINDOW) continue

                                if (kind >= 0) {
                                    // On equal height distance the lower face wins.
                                    if (dy < bestKnownDy || (dy == bestKnownDy && y < bestKnownY)) {
                                        bestKnown = f; bestKnownFaces = faces; bestKnownDy = dy; bestKnownY = y
                                    }
                                } else if (dy < bestUnknownDy) {
                                    bestUnknown = f; bestUnknownFaces = faces; bestUnknownDy = dy
                                }
                            } else if (nearest && kind >= 0) {
                                // Integer mean of the three vertex heights; a face far from ground
                                // height cannot count as a nearby gap.
                                val meanY = (data[b + 2] + data[b + 5] + data[b + 8]) / 3
                                if (abs(meanY - groundY) > HEIGHT_WINDOW) continue
                                val distance = distanceToTriangle(data, b, x, z)
                                if (distance <= HEIGHT_WINDOW.toDouble() && distance < bestGapDistance) {
                                    bestGap = f; bestGapFaces = faces; bestGapDistance = distance
                                }
                            }
                        }
                    }
                }
            }
        }

        val known = bestKnownFaces
        val gap = bestGapFaces
        val unknown = bestUnknownFaces
        return when {
            known != null -> fill(out, known, bestKnown, 0)
            // A gap distance is always at least 1, so 0 means the point lies inside the face.
            gap != null -> fill(out, gap, bestGap, maxOf(1, bestGapDistance.toInt()))
            pending -> LocProbe.PENDING
            unknown != null -> fill(out, unknown, bestUnknown, 0)
            else -> LocProbe.NONE
        }
    }

    private fun fill(out: GroundResult, faces: Faces, face: Int, distance: Int): Int {
        val b = face * FACE_INTS
        out.locId = faces.locId
        out.locTexture = faces.data[b + 13]
        out.locKind = faces.data[b + 14]
        out.locDistance = distance
        // A negative kind from the surface table marks a face whose kind is unknown.
        return if (out.locKind >= 0) LocProbe.KIND else LocProbe.UNKNOWN
    }

    /**
     * Warming reaches 3 tiles each way, a 7 by 7 area, wider than the 3 by 3 area a probe reads.
     */
    private const val WARM_TILES = 3

    /** Last tile fully warmed, so repeat calls on it do nothing. */
    private var warmedKey = -1L

    private var warmedScene: Scene? = null

    /**
     * Samples at most one uncached loc around the point ahead of time, so later
     * probes find its faces already cached. The probe does not depend on this.
     */
    fun warm(plane: Int, x: Int, z: Int) {
        val surface = table ?: return
        // Shares the one-sample-per-cycle budget with probes, so warming never adds a second
        // sample in a cycle.
        if (cachedOnly || lastSampleCycle == Client.cycles) return
        val region = Resource.mapRegion ?: return
        val live = region.scene ?: return
        follow(live)
        val tiles = live.surfaceTiles.getOrNull(plane) ?: return

        val tx = x shr 9
        val tz = z shr 9
        // Plane, tile x and tile z are packed into 20 bit fields.
        val key = (plane.toLong() shl 40) or (tx.toLong() shl 20) or tz.toLong()
        if (key == warmedKey && live === warmedScene) return

        seen.clear()
        for (cx in tx - WARM_TILES..tx + WARM_TILES) {
            val column = tiles.getOrNull(cx) ?: continue
            for (cz in tz - WARM_TILES..tz + WARM_TILES) {
                val tile = column.getOrNull(cz) ?: continue
                for (pass in 0..1) {
                    val source = when (pass) {
                        0 -> tile
                        else -> if (plane == 0) tile.bridge else null
                    }
                    if (source == null) continue
                    for (sgo in candidatesOf(source)) {
                        if (cache.containsKey(sgo)) continue
                        // At most one model per call; the tile is marked warmed only once none are left.
                        facesOf(sgo, surface)
                        return
                    }
                }
            }
        }
        // Reached only when every candidate in range was already cached.
        warmedKey = key
        warmedScene = live
    }

    /**
     * Collects unseen locs of a tile: its ground decoration, and interactive
     * scenery or ground shapes whose type does not block movement.
     */
    private fun candidatesOf(tile: Tile): List<SceneGraphEntity> {
        candidates.clear()
        val list = candidates

        val deco = tile.groundDecoration
        // Identity check against locs already taken during this scan, since one loc can be linked
        // from several neighbouring tiles.
        if (deco is GameObject && seen.none { it === deco }) {
            seen.add(deco); list.add(deco)
        }

        var link = tile.interactives
        val loctypeList = Resource.mapRegion?.loctypeList
        while (link != null) {
            val entity = link.interactiveObject
            if (entity is GameObject && seen.none { it === entity }) {
                seen.add(entity)
                val shape = entity.shape
                // Only interactive scenery or ground shapes whose type does not block movement can
                // be stood on.
                if ((shape == ObjectShapes.SCENERY_INTERACT.shape || shape == ObjectShapes.GROUND_INTERACT.shape)
                    && loctypeList != null && loctypeList.list(entity.id).wasdBlocksMovement == 0
                ) {
                    list.add(entity)
                }
            }
            link = link.child
        }
        return list
    }

    /** Null when the loc is uncached and a sample was already taken this cycle. */
    private fun facesOf(sgo: SceneGraphEntity, table: SurfaceTable): Faces? {
        val cached = cache[sgo]

        // In cache-only mode a miss simply returns null and nothing is sampled.
        if (cachedOnly) return cached

        // Failed samples are kept for a while and then retried.
        if (cached != null && (cached.failedAt == NEVER || Client.cycles - cached.failedAt < RETRY_CYCLES
                || lastSampleCycle == Client.cycles)) {
            return cached
        }
        // Someone already sampled this cycle.
        if (lastSampleCycle == Client.cycles) return null
        lastSampleCycle = Client.cycles

        val faces = sample(sgo, table)
        // A failed sample is cached as well, as an empty Faces carrying failedAt.
        cache[sgo] = faces
        sampled++
        return faces
    }

    private fun sample(sgo: SceneGraphEntity, table: SurfaceTable): Faces {
        // Non-GameObject entities are recorded with loc id -1.
        val locId = (sgo as? GameObject)?.id ?: -1
        val toolkit = Renderers.activeToolkit
            ?: return Faces(locId, 0, IntArray(0), Client.cycles)

        val start = System.nanoTime()
        val complete = try {
            ModelSampler.sample(sgo, toolkit)
        } catch (e: RuntimeException) {
            false
        }
        val elapsed = System.nanoTime() - start
        sampleNanos += elapsed
        if (elapsed > sampleWorstNanos) {
            sampleWorstNanos = elapsed
            sampleWorstLoc = locId
        }
        if (elapsed >= SLOW_SAMPLE_NANOS && Footsteps.Config.debug) {
            System.err.println("[Footsteps] loc $locId model built in %.2f ms on the game thread (cycle %d)".format(elapsed / 1e6, Client.cycles))
        }
        if (!complete) {
            return Faces(locId, 0, IntArray(0), Client.cycles)
        }

        val origin = sgo.absolutePosition.coords
        val originX = origin.x.toInt()
        val originY = origin.y.toInt()
        val originZ = origin.z.toInt()

        val px = ModelSampler.positionsX
        val py = ModelSampler.positionsY
        val pz = ModelSampler.positionsZ
        val faceIndices = ModelSampler.faces
        val faceMaterials = ModelSampler.faceMaterials

        // Sized for every face; trimmed to the kept count at the end.
        val out = IntArray(ModelSampler.faceCount * FACE_INTS)
        var count = 0
        for (f in 0 until ModelSampler.faceCount) {
            val i0 = faceIndices[f * 3]
            val i1 = faceIndices[f * 3 + 1]
            val i2 = faceIndices[f * 3 + 2]

            // Winding may vary, so the normal's vertical part is compared by magnitude.
            val ax = (originX + px[i0]).toDouble()
            val ay = (originY + py[i0]).toDouble()
            val az = (originZ + pz[i0]).toDouble()
            val ux = (originX + px[i1]) - ax
            val uy = (originY + py[i1]) - ay
            val uz = (originZ + pz[i1]) - az
            val vx = (originX + px[i2]) - ax
            val vy = (originY + py[i2]) - ay
            val vz = (originZ + pz[i2]) - az
            val nx = uy * vz - uz * vy
            val ny = uz * vx - ux * vz
            val nz = ux * vy - uy * vx
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            // Degenerate faces with zero area have no normal and are skipped.
            if (len <= 0.0) continue
            // Keeps faces whose normal is within about 45 degrees of vertical; FLAT 0.7 is close
            // to cos 45.
            if (abs(ny) < FLAT * len) continue

            val b = count * FACE_INTS
            // Interleaved (x, z, y) per vertex.
            val vertices = intArrayOf(i0, i1, i2)
            for (k in 0..2) {
                val v = vertices[k]
                // The stored layout is x, z, y, so the horizontal pair comes first for the 2D
                // tests.
                out[b + k * 3] = originX + px[v]
                out[b + k * 3 + 1] = originZ + pz[v]
                out[b + k * 3 + 2] = originY + py[v]
            }
            out[b + 9] = min(out[b], min(out[b + 3], out[b + 6]))
            out[b + 10] = max(out[b], max(out[b + 3], out[b + 6]))
            out[b + 11] = min(out[b + 1], min(out[b + 4], out[b + 7]))
            out[b + 12] = max(out[b + 1], max(out[b + 4], out[b + 7]))
            val material = faceMaterials[f]
            out[b + 13] = material
            // Kinds are resolved once at sampling time, so a change to the table does not reach
            // models already cached.
            out[b + 14] = table.locKind(locId, material)
            count++
        }
        return Faces(locId, count, out.copyOf(count * FACE_INTS))
    }

    /** Barycentric interpolation of height over a projected triangle. */
    private fun heightAt(data: IntArray, b: Int, x: Int, z: Int): Int {
        val ax = data[b].toDouble()
        val az = data[b + 1].toDouble()
        val by = data[b + 3].toDouble()
        val bz = data[b + 4].toDouble()
        val cx = data[b + 6].toDouble()
        val cz = data[b + 7].toDouble()
        val det = (by - ax) * (cz - az) - (cx - ax) * (bz - az)
        // A triangle collapsed in the x-z plane falls back to its first vertex height.
        if (det == 0.0) return data[b + 2]
        val wa = ((by - x) * (cz - z) - (cx - x) * (bz - z)) / det
        val wb = ((cx - x) * (az - z) - (ax - x) * (cz - z)) / det
        val wc = 1.0 - wa - wb
        // For example, at a vertex the weights are 1, 0 and 0, giving that vertex's height
        // exactly.
        return (wa * data[b + 2] + wb * data[b + 5] + wc * data[b + 8]).toInt()
    }

    /** Shortest distance from a point to a triangle's boundary edges. */
    private fun distanceToTriangle(data: IntArray, b: Int, x: Int, z: Int): Double =
        minOf(
            segmentDistance(data[b], data[b + 1], data[b + 3], data[b + 4], x, z),
            segmentDistance(data[b + 3], data[b + 4], data[b + 6], data[b + 7], x, z),
            segmentDistance(data[b + 6], data[b + 7], data[b], data[b + 1], x, z)
        )

    fun segmentDistance(ax: Int, az: Int, bx: Int, bz: Int, px: Int, pz: Int): Double {
        val dx = (bx - ax).toDouble()
        val dz = (bz - az).toDouble()
        val lenSq = dx * dx + dz * dz
        // t is clamped to the segment; a zero-length segment measures to its start point.
        val t = if (lenSq == 0.0) 0.0 else ((((px - ax) * dx + (pz - az) * dz) / lenSq).coerceIn(0.0, 1.0))
        val ex = ax + t * dx - px
        val ez = az + t * dz - pz
        return sqrt(ex * ex + ez * ez)
    }
}
