/*
 * Moves the top vertices of wall models to smaller Y so that they meet loc meshes overhead,
 * treating a smaller Y as raised. Roofs indexes roof, roof-edge and wall locs per tile, filled
 * through add or markClientLocs. sheets turns nearby entries into world-space triangles as a
 * Sheets set, and raise tests each wall vertex column against that set. The local triangles come
 * from buildLocal, which reads, inverts, rotates and scales a type's meshes, optionally trimmed by
 * bottoms. They are kept in a shared 512-entry LRU cache that clear empties.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.scene.ground.Ground
import kotlin.jvm.JvmField

object EaveMeet {
    @JvmStatic
    val enabled: Boolean
        get() = SceneEffectSettings.eaveMeet

    @JvmStatic
    fun isSheetShape(shape: Int): Boolean =
        ObjectShapes.isRoof(shape) || ObjectShapes.isRoofEdge(shape)

    /**
     * Vertices within TOP_BAND of the model's smallest Y are the only ones raise moves; above and
     * bottoms reuse it as a band width.
     */
    const val TOP_BAND = 64
    /**
     * raise never closes a gap larger than MAX_LIFT, and it leaves MARGIN of the gap open; CUT_TOL
     * lets a face sit slightly past the wall top and still count.
     */
    const val MAX_LIFT = 320
    /**
     * Number of planes above the wall's own plane that are searched, capped at plane 3.
     */
    const val ROOF_PLANES_UP = 2
    const val STOREY_BOTTOM_BAND = 64
    const val MARGIN = 2
    const val CUT_TOL = 4
    /**
     * A vertex must be at least this far from the floor before raise will move it.
     */
    const val MIN_RAISED_HEIGHT = 480
    /**
     * Sentinels: NONE means no value from ground.at or above, and CUT (one above NONE) is above's
     * answer when a face sits just below the wall top; raise gives both a lift of 0.
     */
    const val NONE = Integer.MIN_VALUE
    const val CUT = -Integer.MAX_VALUE
    /**
     * Read once; an unset or non-"true" property leaves logging off.
     */
    private val LOG = System.getProperty("render.eavemeet.log")?.toBoolean() ?: false
    /**
     * Counts raise calls that moved any vertex, and only while LOG is on; it feeds the every-100
     * progress line.
     */
    @Volatile private var raisedWalls = 0
    /**
     * Access-ordered, so removeEldestEntry drops the least recently used key once a 513th entry
     * goes in; every access locks on the map because LinkedHashMap is not thread-safe.
     */
    private val localCache = object : LinkedHashMap<Long, IntArray>(256, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, IntArray>?): Boolean =
            size > 512
    }
    private val EMPTY = IntArray(0)

    /**
     * Returns how many vertices qualify; with apply false, vy is left unchanged, so a caller can
     * count before committing. Empty input or an empty Sheets set gives 0.
     */
    @JvmStatic
    fun raise(vx: IntArray, vy: IntArray, vz: IntArray, count: Int, contoured: Boolean,
        ground: StoreySlit.Heights, sheets: Sheets, sceneX: Int, averageHeight: Int, sceneZ: Int, apply: Boolean): Int {
        if (count <= 0 || sheets.count == 0) return 0
        var top = Integer.MAX_VALUE
        // top is the smallest Y, i.e. the wall's top edge.
        for (v in 0 until count) if (vy[v] < top) top = vy[v]
        val columns = HashMap<Long, Int>()
        var moved = 0
        for (v in 0 until count) {
            if (vy[v] - top > TOP_BAND) continue
            val x = sceneX + vx[v]
            val z = sceneZ + vz[v]
            val floor = ground.at(x, z)
            if (floor == NONE) continue
            // A contoured model follows the ground, so the floor-minus-average offset is added
            // before heights are compared with the floor.
            val lift = if (contoured) floor - averageHeight else 0
            val row = averageHeight + vy[v] + lift
            if (floor - row < MIN_RAISED_HEIGHT) continue
            val topY = averageHeight + top + lift
            // The x value goes in the high 32 bits and z in the low 32; the mask keeps a negative
            // z from sign-extending over x.
            val key = (x.toLong() shl 32) or (z.toLong() and 0xFFFFFFFFL)
            // One above call per column, shared by every top vertex on it. Example: topY -500 and
            // a sheet at -700 give a lift of -500 + 700 - 2 = 198.
            val roof = columns.getOrPut(key) {
                val sheet = sheets.above(x, z, topY)
                if (sheet == NONE || sheet == CUT) 0 else topY - sheet - MARGIN
            }
            // A sheet at or below the top, or one more than MAX_LIFT away, leaves the vertex
            // alone.
            if (roof <= 0 || roof > MAX_LIFT) continue
            if (apply) vy[v] = vy[v] - roof
            moved++
        }
        if (apply && moved > 0 && LOG) {
            val walls = ++raisedWalls
            if (walls % 100 == 0) System.err.println("[EaveMeet] $walls walls raised to their roofs so far")
        }
        return moved
    }

    @JvmStatic
    fun sheets(roofs: Roofs?, types: ObjectTypeList, heights: Array<Ground?>,
        plane: Int, tileX: Int, tileY: Int): Sheets? {
        // Storey walls are read from plane+1, so this mode needs a plane below 3.
        val storeys = SceneEffectSettings.storeyMeet && plane < 3
        // near is a cheap pre-check that avoids building any triangles when no candidate tile is
        // in range.
        if (roofs == null || !roofs.near(plane, tileX, tileY, storeys)) return null
        var out = IntArray(0)
        var n = 0
        for (p in plane..minOf(plane + ROOF_PLANES_UP, 3)) {
            val ground = heights[p] ?: continue
            for (dx in -1..1) for (dy in -1..1) {
                val tx = tileX + dx
                val ty = tileY + dy
                val roofEntries = roofs.at(p, tx, ty)
                // Walls count only one plane up and only in storey mode.
                val wallEntries = if (storeys && p == plane + 1) roofs.wallsAt(p, tx, ty) else null
                // Uses roof entries, wall entries, or both joined; a tile with neither is skipped.
                val entries = (roofEntries ?: wallEntries ?: continue).let { primary ->
                    if (roofEntries == null || wallEntries == null) primary else primary + wallEntries
                }
                var e = 0
                while (e < entries.size) {
                    val id = entries[e]
                    // Each entry is an id followed by shape<<2 | rotation, as written by
                    // Roofs.add.
                    val shape = entries[e + 1] shr 2
                    val rotation = entries[e + 1] and 3
                    e += 2
                    val type = types.list(id) ?: continue
                    // Roof shapes use every face. A whole-corner wall is built as two bottom-only
                    // halves: rotation+4 makes buildLocal invert it, and (rotation+1)&3 gives the
                    // next quarter turn. Any other wall keeps only its bottom band.
                    val local = if (isSheetShape(shape)) localTriangles(types, type, shape, rotation)
                        else if (shape == ObjectShapes.WALL_WHOLE_CORNER.shape)
                            localTriangles(types, type, shape, rotation + 4, true) +
    localTriangles(types, type, shape, (rotation + 1) and 3, true)
                        else localTriangles(types, type, shape, rotation, true)
                    if (local.isEmpty()) continue
                    // Odd rotations swap the footprint sides.
                    val sx = if ((rotation and 1) == 1) type.sizeY else type.sizeX
                    val sy = if ((rotation and 1) == 1) type.sizeX else type.sizeY
                    // These pick the four corners around the footprint centre. For size 1, xa=tx
                    // and xb=tx+1; for size 2, both are tx+1.
                    val xa = tx + (sx shr 1)
                    val xb = tx + ((sx + 1) shr 1)
                    val ya = ty + (sy shr 1)
                    val yb = ty + ((sy + 1) shr 1)
                    if (xa < 0 || ya < 0 || xb > ground.width || yb > ground.length) continue
                    val average =
                        (ground.getHeight(xa, ya) + ground.getHeight(xb, ya) +
                            ground.getHeight(xa, yb) + ground.getHeight(xb, yb)) shr 2
                    // Tiles are 512 units wide, so this is the world position of the footprint
                    // centre.
                    val originX = (tx shl 9) + sx * 256
                    val originZ = (ty shl 9) + sy * 256
                    val contoured = type.groundContourType.toInt() == 1 && type.goundContourModifier < 16384
                    val written = local.size / 9
                    // Grows by doubling, or to the exact need if that is larger.
                    if (out.size < (n + written) * 9) out = out.copyOf(maxOf(out.size * 2, (n + written) * 9))
                    val base = n * 9
                    var i = 0
                    while (i < local.size) {
                        val wx = originX + local[i]
                        val wz = originZ + local[i + 2]
                        var wy = average + local[i + 1]
                        // Contoured types follow the ground under each vertex rather than the flat
                        // corner average.
                        if (contoured) wy += ground.getAverageHeight(wx, wz) - average
                        out[base + i] = wx
                        out[base + i + 1] = wy
                        out[base + i + 2] = wz
                        i += 3
                    }
                    n += written
                }
            }
        }
        // Returns null rather than an empty set, so callers can skip raise.
        return if (n == 0) null else Sheets(out, n)
    }

    @JvmStatic
    fun localTriangles(types: ObjectTypeList, type: ObjectType, shape: Int, rotation: Int,
        bottomOnly: Boolean = false): IntArray {
        // The id sits above bit 10, the shape in bits 4–9, rotation&7 in bits 1–3 (so rotation+4
        // stays distinct), and the bottom-only flag in bit 0.
        val key = (type.id.toLong() shl 10) or (shape.toLong() shl 4) or
            ((rotation.toLong() and 7L) shl 1) or (if (bottomOnly) 1L else 0L)
        // The build runs outside the lock, so two concurrent misses may build the same entry and
        // the last put wins; the returned array is shared with the cache.
        synchronized(localCache) { localCache[key] }?.let { return it }
        val all = buildLocal(types, type, shape, rotation)
        val built = if (bottomOnly) bottoms(all) else all
        synchronized(localCache) { localCache[key] = built }
        return built
    }

    /**
     * Per-tile lists of (id, packed shape/rotation) pairs for one region, with roofs and walls
     * kept apart.
     */
    class Roofs(@JvmField val width: Int, @JvmField val length: Int) {
        /**
         * Row-major key. For example, with width 64 and length 64, plane 1 at (2,3) gives
         * (64+2)*64+3 = 4227.
         */
        private fun key(plane: Int, tileX: Int, tileY: Int) = (plane * width + tileX) * length + tileY
        private val locs = HashMap<Int, IntArray>()
        private val walls = HashMap<Int, IntArray>()

        private fun inside(plane: Int, tileX: Int, tileY: Int) =
            plane in 0..3 && tileX >= 0 && tileY >= 0 && tileX < width && tileY < length

        /**
         * Out-of-range tiles and shapes that are neither sheet nor wall are dropped silently.
         */
        fun add(plane: Int, tileX: Int, tileY: Int, id: Int, shape: Int, rotation: Int) {
            if (!inside(plane, tileX, tileY)) return
            val table = when {
                isSheetShape(shape) -> locs
                StoreySlit.isWallShape(shape) -> walls
                else -> return
            }
            val k = key(plane, tileX, tileY)
            val old = table[k]
            val entry = intArrayOf(id, (shape shl 2) or (rotation and 3))
            // Appends, so several locs on one tile are all kept.
            table[k] = if (old == null) entry else old + entry
        }

        /** Walls on this exact tile, encoded like [at] entries. Used only for the storey test. */
        fun wallsAt(plane: Int, tileX: Int, tileY: Int): IntArray? =
            if (inside(plane, tileX, tileY)) walls[key(plane, tileX, tileY)] else null

        /**
         * Checks roof and roof-edge entries only; walls are never included here.
         */
        fun has(plane: Int, tileX: Int, tileY: Int): Boolean =
            plane in 0..3 && tileX >= 0 && tileY >= 0 && tileX < width && tileY < length &&
                locs.containsKey(key(plane, tileX, tileY))

        /**
         * Scans the 3x3 tiles on this plane and up to ROOF_PLANES_UP above it.
         */
        fun near(plane: Int, tileX: Int, tileY: Int, storeys: Boolean = false): Boolean {
            for (p in plane..minOf(plane + ROOF_PLANES_UP, 3)) for (dx in -1..1) for (dy in -1..1) {
                if (has(p, tileX + dx, tileY + dy)) return true
                // With storeys on, walls one plane up count as well.
                if (storeys && p == plane + 1 && wallsAt(p, tileX + dx, tileY + dy) != null) return true
            }
            return false
        }

        fun at(plane: Int, tileX: Int, tileY: Int): IntArray? =
            if (plane in 0..3 && tileX >= 0 && tileY >= 0 && tileX < width && tileY < length)
                locs[key(plane, tileX, tileY)] else null

        /**
         * True when any of the eight neighbours on the same plane lacks a roof entry; neighbours
         * off the map count as missing.
         */
        fun isEdge(plane: Int, tileX: Int, tileY: Int): Boolean {
            for (dx in -1..1) for (dy in -1..1) {
                if (dx == 0 && dy == 0) continue
                if (!has(plane, tileX + dx, tileY + dy)) return true
            }
            return false
        }
    }

    /**
     * Holds count triangles at 9 ints each, laid out as x,y,z for vertices a, b and c in world
     * units.
     */
    class Sheets(private val tris: IntArray, @JvmField val count: Int) {
        private companion object {
            const val EPS = 1e-3
        }

        /**
         * Returns the largest Y among faces over (x,z) that lie no lower than the top plus CUT_TOL
         * and within MAX_LIFT+MARGIN above it, or NONE if there is none.
         */
        fun above(x: Int, z: Int, topY: Int): Int {
            var best = Integer.MIN_VALUE
            for (t in 0 until count) {
                val o = t * 9
                val ax = tris[o].toDouble(); val ay = tris[o + 1].toDouble(); val az = tris[o + 2].toDouble()
                val bx = tris[o + 3].toDouble(); val by = tris[o + 4].toDouble(); val bz = tris[o + 5].toDouble()
                val cx = tris[o + 6].toDouble(); val cy = tris[o + 7].toDouble(); val cz = tris[o + 8].toDouble()
                // A near-zero determinant means the triangle has no area seen from above, so it
                // cannot hold the point.
                val den = (bz - cz) * (ax - cx) + (cx - bx) * (az - cz)
                if (den > -1e-6 && den < 1e-6) continue
                // These are barycentric weights of (x,z) in the triangle's XZ projection, and they
                // interpolate the face's Y.
                val l1 = ((bz - cz) * (x - cx) + (cx - bx) * (z - cz)) / den
                val l2 = ((cz - az) * (x - cx) + (ax - cx) * (z - cz)) / den
                val l3 = 1 - l1 - l2
                // EPS lets points lying right on a shared edge still hit.
                if (l1 < -EPS || l2 < -EPS || l3 < -EPS) continue
                val y = Math.round(l1 * ay + l2 * by + l3 * cy).toInt()
                if (y > topY + CUT_TOL) {
                    // A face just above the top band marks the column as cut.
                    if (y < topY + TOP_BAND) return CUT
                    continue
                }
                if (topY - y > MAX_LIFT + MARGIN) continue
                if (best == Integer.MIN_VALUE || y > best) best = y
            }
            return best
        }
    }

    /** Keeps the triangles in the lowest band whose normal has a positive Y part of at least 15% of its length. */
    @JvmStatic
    fun bottoms(all: IntArray): IntArray {
        if (all.isEmpty()) return all
        var lowest = Integer.MIN_VALUE
        // The lowest point is the largest Y.
        for (i in 1 until all.size step 3) if (all[i] > lowest) lowest = all[i]
        val out = IntArray(all.size)
        var n = 0
        for (t in 0 until all.size / 9) {
            val o = t * 9
            // Drops any triangle that reaches more than TOP_BAND above the lowest point.
            if (minOf(all[o + 1], all[o + 4], all[o + 7]) < lowest - TOP_BAND) continue
            // Long math keeps the cross-product terms from overflowing int.
            val dx1 = (all[o + 3] - all[o]).toLong()
            val dy1 = (all[o + 4] - all[o + 1]).toLong()
            val dz1 = (all[o + 5] - all[o + 2]).toLong()
            val dx2 = (all[o + 6] - all[o]).toLong()
            val dy2 = (all[o + 7] - all[o + 1]).toLong()
            val dz2 = (all[o + 8] - all[o + 2]).toLong()
            val x = (dy1 * dz2 - dy2 * dz1).toDouble()
            val y = (dz1 * dx2 - dz2 * dx1).toDouble()
            val z = (dx1 * dy2 - dx2 * dy1).toDouble()
            if (y <= 0.0) continue
            // 0.0225 is 0.15 squared, so the test compares squares and needs no square root.
            if (y * y < 0.0225 * (x * x + y * y + z * z)) continue
            System.arraycopy(all, o, out, n * 9, 9)
            n++
        }
        return out.copyOf(n * 9)
    }

    private fun buildLocal(types: ObjectTypeList, type: ObjectType, shape: Int, rotation: Int): IntArray {
        // An object type with no shapes or models, or without the requested shape, yields EMPTY.
        val shapes = type.shapes ?: return EMPTY
        val models = type.objectModelIds ?: return EMPTY
        val index = shapes.indexOfFirst { it.toInt() == shape }
        if (index < 0 || index >= models.size) return EMPTY
        val parts = ArrayList<Mesh>(models[index].size)
        for (id in models[index]) {
            // The mesh resource is shared, so reads are serialised on it; if any part is missing,
            // the whole result is EMPTY.
            val mesh = synchronized(types.meshResource) { Mesh.fromResource(types.meshResource, id) } ?: return EMPTY
            if (mesh.version < 13) mesh.upscale()
            parts.add(mesh)
        }
        var faces = 0
        for (m in parts) faces += m.numFaces
        val out = IntArray(faces * 9)
        var n = 0
        // Inversion mirrors Z and swaps the b/c winding, which keeps the faces oriented
        // consistently.
        val invert = type.inverted || (shape == ObjectShapes.WALL_WHOLE_CORNER.shape && rotation > 3)
        val turns = rotation and 3
        val p = IntArray(3)
        for (m in parts) {
            val xs = m.verticesX ?: continue
            val ys = m.verticesY ?: continue
            val zs = m.verticesZ ?: continue
            val fa = m.facesA ?: continue
            val fb = m.facesB ?: continue
            val fc = m.facesC ?: continue
            for (f in 0 until m.numFaces) {
                val renderType = m.faceRenderType?.get(f)?.toInt() ?: 0
                // Only faces with render type 0 or 1 (absent counts as 0) become triangles.
                if (renderType != 0 && renderType != 1) continue
                // Indices are read as unsigned 16-bit values; a face pointing past the vertex
                // count is skipped.
                p[0] = fa[f].toInt() and 0xFFFF
                p[1] = (if (invert) fc[f] else fb[f]).toInt() and 0xFFFF
                p[2] = (if (invert) fb[f] else fc[f]).toInt() and 0xFFFF
                if (p[0] >= m.numVertices || p[1] >= m.numVertices || p[2] >= m.numVertices) continue
                for (k in 0 until 3) {
                    var x = xs[p[k]]
                    val y0 = ys[p[k]]
                    var z = zs[p[k]]
                    if (invert) z = -z
                    // Each turn maps (x,z) to (z,-x); for example, (10,0) becomes (0,-10).
                    repeat(turns) {
                        val t = x
                        x = z
                        z = -t
                    }
                    var y = y0
                    // A scale of 128 means unchanged; each axis is multiplied and then shifted
                    // right by 7.
                    if (type.resizeX != 128 || type.resizeY != 128 || type.resizeZ != 128) {
                        x = x * type.resizeX shr 7
                        y = y * type.resizeY shr 7
                        z = z * type.resizeZ shr 7
                    }
                    out[n * 9 + k * 3] = x + type.offsetX
                    out[n * 9 + k * 3 + 1] = y + type.offsetY
                    out[n * 9 + k * 3 + 2] = z + type.offsetZ
                }
                n++
            }
        }
        // Trimmed to the faces actually kept.
        return if (n * 9 == out.size) out else out.copyOf(n * 9)
    }

    @JvmStatic
    fun clear() {
        synchronized(localCache) { localCache.clear() }
    }

    @JvmStatic
    fun markClientLocs(roofs: Roofs, locData: ByteArray, offsetX: Int, offsetY: Int) {
        val buffer = Packet(locData)
        var id = -1
        while (true) {
            val delta = buffer.readSum()
            if (delta == 0) break
            id += delta
            var position = 0
            while (true) {
                val offset = buffer.readUSmart()
                if (offset == 0) break
                position += offset - 1
                val description = buffer.readUByte()
                // The position packs plane above bit 12, then x in bits 6–11 and y in bits 0–5.
                // For example, 4161 gives plane 1, x 1, y 1 before the offsets are added; the low
                // 2 bits of description are the rotation.
                roofs.add(position shr 12, ((position shr 6) and 0x3F) + offsetX, (position and 0x3F) + offsetY,
                    id, description shr 2, description and 0x3)
            }
        }
    }
}
