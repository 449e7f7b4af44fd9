package com.allabex.game.runetek5.graphics.modern.grass

import com.allabex.game.runetek5.graphics.modern.batch.ModelCache.CachedModel
import com.allabex.game.runetek5.graphics.modern.batch.ModelCache.MaterialBatch
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.rendering.Renderers
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.BitSet
import java.util.SplittableRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.lwjgl.system.MemoryUtil

/**
 * Adds leaf cards to tree crowns whose foliage is made of a few wide cut-out faces.
 *
 * Cards are scattered over the upward-facing foliage faces and turned to face away from the centre of the
 * crown. The model's own vertices are kept; the cards are appended after them and their indices are added
 * to the foliage batches they grew on.
 */
object Canopy {

    /**
     * Vertex layout, 40 bytes per vertex: position at 0, normal at NORMAL, texture coordinates at
     * UV, packed colour at COLOUR, and one more float at 36, which cards write as 0.
     */
    private const val STRIDE = 40
    private const val NORMAL = 12
    private const val UV = 24
    private const val COLOUR = 32

    /** Gives models grown with canopy cards a different cache key. */
    @JvmStatic
    fun key(key: Long): Long =
        if (SceneEffectSettings.canopy) key * 0x9E37_79B9_7F4A_7C15uL.toLong() + 0x2545_F491_4F6C_DD1DuL.toLong() else key

    /**
     * Whether the material is a cut-out, judged from its pixels. Every verdict is kept, including the
     * `false` given when the pixels cannot be read.
     */
    private val cutOuts = ConcurrentHashMap<Int, Boolean>()

    private fun cutOut(material: Int): Boolean = cutOuts.getOrPut(material) {
        val px = try {
            Renderers.activeToolkit?.materialProvider?.getPixelsArgb(material, 32, 32)
        } catch (_: RuntimeException) {
            null
        } ?: return@getOrPut false
        // At least 15% of the pixels are mostly transparent
        px.count { pixel -> (pixel ushr 24) < 128 } >= px.size * 15 / 100
    }

    /**
     * Adds leaf cards across the foliage of [model].
     *
     * @param seed of the scatter.
     * @return [model], grown in place, or unchanged if it has no foliage, does not qualify or could not be grown.
     */
    @JvmStatic
    fun densify(model: CachedModel?, seed: Long): CachedModel? {
        // grow frees the replaced vertex buffer with MemoryUtil.memFree, so heap-owned buffers are
        // never grown.
        if (model == null || !SceneEffectSettings.canopy || model.heapOwned || model.vertexCount <= 0) return model
        if (model.materialBatches.none { Foliage.isFoliage(it.materialId) }) return model

        // A model that cannot be grown is left as it was.
        return try {
            grow(model, seed)
        } catch (error: RuntimeException) {
            if (failures++ < 5) System.err.println("[Canopy] left a model as it was: $error")
            model
        }
    }

    private var failures = 0

    private fun grow(model: CachedModel, seed: Long): CachedModel {
        val stock = ByteArray(model.vertexCount * STRIDE)
        // Reading through a duplicate leaves the model buffer's position and limit as they were.
        model.vertexData.duplicate().clear().get(stock)
        val vertex = java.nio.ByteBuffer.wrap(stock).order(ByteOrder.nativeOrder())

        // Vertices used by foliage batches, and vertices used by any other batch.
        val feuille = BitSet(model.vertexCount)
        val sterile = BitSet(model.vertexCount)
        for (batch in model.materialBatches) {
            val set = if (Foliage.isFoliage(batch.materialId)) feuille else sterile
            for (k in 0 until batch.indexCount) {
                val v = batch.indices[k]
                // Indices outside the vertex range are ignored here and in the triangle scan
                // below.
                if (v in 0 until model.vertexCount) set.set(v)
            }
        }
        if (feuille.isEmpty) return model

        // Bounds and centre of the foliage; the bounds get some room around them, most of it below.
        val bounds = floatArrayOf(
            Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
        )
        val centre = FloatArray(3)
        var count = 0
        var v = feuille.nextSetBit(0)
        while (v >= 0) {
            val o = v * STRIDE
            for (axis in 0..2) {
                val value = vertex.getFloat(o + axis * 4)
                centre[axis] += value
                if (value < bounds[axis]) bounds[axis] = value
                if (value > bounds[axis + 3]) bounds[axis + 3] = value
            }
            count++
            v = feuille.nextSetBit(v + 1)
        }
        for (axis in 0..2) {
            bounds[axis] -= if (axis == 1) 120f else 60f
            bounds[axis + 3] += if (axis == 1) 40f else 60f
        }
        // count is at least 1, because an empty foliage set has already returned.
        for (axis in 0..2) centre[axis] /= count

        val random = SplittableRandom(seed)
        val cards = Cards(vertex, centre, bounds, random)

        val seen = HashSet<Long>()
        val pending = ArrayList<IntArray>() // batch index, then the triangle's three vertices
        var leaf = 0f
        var sky = 0f

        for ((material, batch) in model.materialBatches.withIndex()) {
            if (!Foliage.isFoliage(batch.materialId) || !cutOut(batch.materialId)) continue
            val triangles = batch.indexCount / 3
            for (t in 0 until triangles) {
                val a = batch.indices[t * 3]
                val b = batch.indices[t * 3 + 1]
                val c = batch.indices[t * 3 + 2]
                if (a !in 0 until model.vertexCount || b !in 0 until model.vertexCount
                    || c !in 0 until model.vertexCount
                ) continue
                // Point keys truncate coordinates to whole units and are sorted, so the same
                // triangle in any winding, or as a copy, gives one key. Two different shapes that
                // collide are also counted once.
                if (!seen.add(cards.shapeKey(a, b, c))) continue // the same shape counts once

                val area = cards.area(a, b, c)
                // 2500 is the same threshold Cards.grow checks, so triangles rejected here would
                // get no cards there either.
                if (area < 2500f) continue // too small to carry a card
                // Steep faces count as hanging foliage; the rest may get cards.
                if (cards.upright(a, b, c) < .55f) sky += area else {
                    pending += intArrayOf(material, a, b, c)
                    leaf += area
                }
            }
        }

        // Crowns that are mostly hanging foliage are left alone.
        if (pending.isEmpty() || sky > (sky + leaf) * .20f) return model

        // About one card per 22000 units of leaf area, scaled down so the cards stay within the vertex budget.
        val wanted = leaf / 22_000f * SceneEffectSettings.canopyDensity.coerceIn(0f, 3f)
        cards.density = SceneEffectSettings.canopyDensity.coerceIn(0f, 3f) *
                (if (wanted * 4 > 1500) 1500 / (wanted * 4) else 1f)

        val added = HashMap<Int, IntArray>()
        var at = 0
        // pending is in batch order, so each pass takes one batch's run of triangles and gives
        // that batch one block of indices.
        while (at < pending.size) {
            val material = pending[at][0]
            val before = cards.count
            while (at < pending.size && pending[at][0] == material) {
                val tri = pending[at++]
                // The check runs before each face, and a face can add up to two cards, so the
                // total can pass the budget by one card.
                if (cards.count * 4 >= 1500) continue
                cards.grow(tri[1], tri[2], tri[3])
            }
            // Card vertices are numbered from the old vertex count, because they are appended
            // after the model's vertices.
            if (cards.count > before) added[material] = cards.indices(before, model.vertexCount)
        }
        if (cards.count == 0) return model

        // Foliage vertices not shared with other batches get normals turned away from the centre.
        v = feuille.nextSetBit(0)
        while (v >= 0) {
            // Vertices also used by other batches keep their normals, so non-foliage shading is
            // unchanged.
            if (!sterile.get(v)) cards.faceOutward(vertex, v * STRIDE)
            v = feuille.nextSetBit(v + 1)
        }

        // The model's vertices are kept as they are and the card vertices are appended after them.
        val added0 = model.vertexCount + cards.count * 4
        val grown = MemoryUtil.memAlloc(added0 * STRIDE)
        // The model's bytes come first, so every existing index stays valid.
        grown.put(stock).put(cards.bytes, 0, cards.count * 4 * STRIDE).flip()
        val replaced = model.vertexData
        model.vertexData = grown
        model.materialBatches = Array(model.materialBatches.size) { i ->
            val batch = model.materialBatches[i]
            val extra = added[i] ?: return@Array batch
            MaterialBatch(batch.materialId, batch.indices.copyOf(batch.indexCount) + extra, batch.indexCount + extra.size)
        }
        // Each card adds four triangles: two quads' worth, one per side.
        model.faceCount += cards.count * 4
        model.vertexCount = added0
        // The old buffer is freed only after the model points at the new one.
        MemoryUtil.memFree(replaced)
        return model
    }

    /** Measures foliage triangles and writes the cards grown on them. */
    private class Cards(
        val vertices: ByteBuffer,
        val centre: FloatArray,
        val bounds: FloatArray,
        val random: SplittableRandom,
    ) {
        var count = 0
        /** Scales how many cards a face gets. */
        var density = 1f
        var bytes = ByteArray(256 * STRIDE)
        private var out = java.nio.ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())

        private val p = Array(3) { FloatArray(3) }
        private val uv = Array(3) { FloatArray(2) }
        private val corner = Array(4) { FloatArray(3) }

        /* ---- measuring the foliage triangles ---- */

        fun area(a: Int, b: Int, c: Int): Float {
            val pa = a * STRIDE
            val pb = b * STRIDE
            val pc = c * STRIDE
            val i = FloatArray(3) { k -> vertices.getFloat(pb + k * 4) - vertices.getFloat(pa + k * 4) }
            val j = FloatArray(3) { k -> vertices.getFloat(pc + k * 4) - vertices.getFloat(pa + k * 4) }
            return length(cross(i, j)) / 2f
        }

        fun upright(a: Int, b: Int, c: Int): Float {
            val pa = a * STRIDE
            val pb = b * STRIDE
            val pc = c * STRIDE
            val i = FloatArray(3) { k -> vertices.getFloat(pb + k * 4) - vertices.getFloat(pa + k * 4) }
            val j = FloatArray(3) { k -> vertices.getFloat(pc + k * 4) - vertices.getFloat(pa + k * 4) }
            val n = cross(i, j)
            val len = length(n)
            return if (len <= 0f) 0f else abs(n[1]) / len
        }

        /**
         * Sorting makes the key independent of vertex order.
         */
        fun shapeKey(a: Int, b: Int, c: Int): Long {
            val keys = longArrayOf(pointKey(a), pointKey(b), pointKey(c))
            keys.sort()
            return (keys[0] * 31 + keys[1]) * 31 + keys[2]
        }

        private fun pointKey(vertex: Int): Long {
            val o = vertex * STRIDE
            val x = vertices.getFloat(o).toLong()
            val y = vertices.getFloat(o + 4).toLong()
            val z = vertices.getFloat(o + 8).toLong()
            return (x * 73856093L) xor (y * 19349663L) xor (z * 83492791L)
        }

        /* ---- planting and writing the cards ---- */

        fun grow(a: Int, b: Int, c: Int) {
            val corners = intArrayOf(a, b, c)
            for (k in 0..2) {
                val o = corners[k] * STRIDE
                for (axis in 0..2) p[k][axis] = vertices.getFloat(o + axis * 4)
                uv[k][0] = vertices.getFloat(o + UV)
                uv[k][1] = vertices.getFloat(o + UV + 4)
            }
            val i = FloatArray(3) { k -> p[1][k] - p[0][k] }
            val j = FloatArray(3) { k -> p[2][k] - p[0][k] }
            val normal = cross(i, j)
            val doubled = length(normal)
            val area = doubled / 2f
            // The area is measured again from the stored positions, so faces under the threshold
            // are skipped even when called directly.
            if (area < 2500f) return
            for (k in 0..2) normal[k] /= doubled

            val wanted = area / 22_000f * density
            var cards = wanted.toInt()
            // The fractional part becomes a chance of one extra card. For example, wanted 1.3
            // gives 1 card, or 2 with 30% odds, and never more than 2.
            if (random.nextDouble() < wanted - cards) cards++
            cards = min(cards, 2)
            if (cards == 0) return

            val uMin = min(uv[0][0], min(uv[1][0], uv[2][0]))
            val vMin = min(uv[0][1], min(uv[1][1], uv[2][1]))
            val uSpan = max(uv[0][0], max(uv[1][0], uv[2][0])) - uMin
            val vSpan = max(uv[0][1], max(uv[1][1], uv[2][1])) - vMin
            // Only faces that cover a good part of the texture on both axes.
            if (!(uSpan >= .3f && vSpan >= .3f)) return
            val uWrap = min(uSpan, 1f)
            val vWrap = min(vSpan, 1f)
            // When the face spans more than one texture tile, the card starts on a whole tile and
            // covers exactly one tile.
            val u0 = if (uSpan > 1f) floor(uMin) else uMin
            val v0 = if (vSpan > 1f) floor(vMin) else vMin

            val size = sqrt(area)
            // The card takes the colour of the face's first vertex.
            val tint = vertices.getInt(a * STRIDE + COLOUR)
            // Cards keep the average normal length of the face.
            val shade = (normalLength(a) + normalLength(b) + normalLength(c)) / 3f

            repeat(cards) {
                var s = random.nextDouble().toFloat()
                var t = random.nextDouble().toFloat()
                // Folding the pair back keeps s + t <= 1, so the point stays inside the triangle
                // rather than the parallelogram.
                if (s + t > 1f) {
                    s = 1f - s
                    t = 1f - t
                }
                // A random point on the face, pushed some way in front of or behind it.
                val push = (size * .7f).coerceIn(50f, 240f) * (random.nextDouble().toFloat() * 2f - 1f)
                val mid = FloatArray(3) { k -> p[0][k] + i[k] * s + j[k] * t + normal[k] * push }

                // Edge length is 0.55 to 0.9 times the square root of the area, clamped to
                // 70..260.
                val span = (size * (.55f + .35f * random.nextDouble().toFloat())).coerceIn(70f, 260f)
                val facing = tilted(normal)
                // A different reference axis is used when facing is near vertical, because a cross
                // product with a near-parallel axis would be close to zero.
                val across0 = if (abs(facing[1]) < .99f) cross(facing, floatArrayOf(0f, 1f, 0f)) else cross(facing, floatArrayOf(1f, 0f, 0f))
                val across = normalise(across0)
                val up = cross(facing, across)
                val spin = random.nextDouble() * Math.PI
                val right = FloatArray(3) { k -> (across[k] * cos(spin) + up[k] * sin(spin)).toFloat() }
                val raised = cross(facing, right)

                val half = span / 2f
                for (k in 0..3) {
                    val ru = if (k == 1 || k == 2) half else -half
                    val rv = if (k >= 2) half else -half
                    for (axis in 0..2) corner[k][axis] = mid[axis] + right[axis] * ru + raised[axis] * rv
                }
                // Fitting comes before the outward direction is taken, so that direction is
                // measured from the card's final centre.
                fit()

                // The card's normal points mostly away from the centre of the crown.
                val centreOfCard = FloatArray(3) { k -> (corner[0][k] + corner[2][k]) / 2f }
                val outward = outward(centreOfCard)
                // 85% away from the crown centre and 15% the tilted face normal.
                val facing0 = FloatArray(3) { k -> outward[k] * .85f + facing[k] * .15f }
                val normal0 = normalise(facing0)

                // Space is reserved for all four vertices before writing.
                ensure()
                for (k in 0..3) {
                    out.putFloat(corner[k][0]).putFloat(corner[k][1]).putFloat(corner[k][2])
                    out.putFloat(normal0[0] * shade).putFloat(normal0[1] * shade).putFloat(normal0[2] * shade)
                    // Corners 1 and 2 take the high u, and corners 2 and 3 the high v, matching
                    // the corner layout above.
                    out.putFloat(if (k == 1 || k == 2) u0 + uWrap else u0)
                        .putFloat(if (k >= 2) v0 + vWrap else v0)
                    out.putInt(tint).putFloat(0f)
                }
                count++
            }
        }

        /** Indices of the cards from [start] on, with their vertices numbered from [base]; each card is drawn from both sides. */
        fun indices(start: Int, base: Int): IntArray {
            // 12 indices per card: two triangles for each side.
            val out = IntArray((count - start) * 12)
            for (card in start until count) {
                val o = base + card * 4
                val at = (card - start) * 12
                out[at + 0] = o; out[at + 1] = o + 1; out[at + 2] = o + 2
                out[at + 3] = o; out[at + 4] = o + 2; out[at + 5] = o + 3
                // The same two triangles, wound the other way.
                out[at + 6] = o; out[at + 7] = o + 2; out[at + 8] = o + 1
                out[at + 9] = o; out[at + 10] = o + 3; out[at + 11] = o + 2
            }
            return out
        }

        /**
         * Turns the normal of the vertex at offset [o] in [data] mostly away from the centre, keeping its length.
         */
        fun faceOutward(data: java.nio.ByteBuffer, o: Int) {
            val nx = data.getFloat(o + NORMAL)
            val ny = data.getFloat(o + NORMAL + 4)
            val nz = data.getFloat(o + NORMAL + 8)
            val len = sqrt(nx * nx + ny * ny + nz * nz)
            if (len <= 0f) return
            val outward = outward(floatArrayOf(data.getFloat(o), data.getFloat(o + 4), data.getFloat(o + 8)))
            val mixed = floatArrayOf(
                nx / len * .25f + outward[0] * .75f,
                ny / len * .25f + outward[1] * .75f,
                nz / len * .25f + outward[2] * .75f,
            )
            val turned = normalise(mixed)
            // The old length is reapplied because shade is carried in the normal's length.
            data.putFloat(o + NORMAL, turned[0] * len)
            data.putFloat(o + NORMAL + 4, turned[1] * len)
            data.putFloat(o + NORMAL + 8, turned[2] * len)
        }

        private fun outward(point: FloatArray): FloatArray {
            val away = FloatArray(3) { k -> point[k] - centre[k] }
            // A point at the centre gets a fixed direction.
            return if (length(away) < 1f) floatArrayOf(0f, -1f, 0f) else normalise(away)
        }

        /** Length of the normal stored for [vertex]. */
        private fun normalLength(vertex: Int): Float {
            val o = vertex * STRIDE + NORMAL
            val x = vertices.getFloat(o)
            val y = vertices.getFloat(o + 4)
            val z = vertices.getFloat(o + 8)
            return sqrt(x * x + y * y + z * z)
        }

        /** Tilts [normal] by a random angle about a random axis perpendicular to it. */
        private fun tilted(normal: FloatArray): FloatArray {
            val side0 = if (abs(normal[1]) < .99f) cross(normal, floatArrayOf(0f, 1f, 0f)) else cross(normal, floatArrayOf(1f, 0f, 0f))
            val side = normalise(side0)
            val other = cross(normal, side)
            val angle = random.nextDouble() * 2 * Math.PI
            val axis = FloatArray(3) { k -> (side[k] * cos(angle) + other[k] * sin(angle)).toFloat() }
            // About a third of the cards may lean further.
            val degrees = if (random.nextDouble() < .33) 60.0 else 35.0
            val slay = Math.toRadians(degrees * random.nextDouble())
            val c = cos(slay).toFloat()
            val s = sin(slay).toFloat()
            val bent = cross(axis, normal)
            return normalise(FloatArray(3) { k -> normal[k] * c + bent[k] * s })
        }

        /**
         * Keeps the card inside the bounds: on each axis it is moved back in, or, where it is larger than the
         * bounds, squeezed about its middle into their centre.
         */
        private fun fit() {
            for (axis in 0..2) {
                var lo = Float.MAX_VALUE
                var hi = -Float.MAX_VALUE
                for (k in 0..3) {
                    lo = min(lo, corner[k][axis])
                    hi = max(hi, corner[k][axis])
                }
                val capacity = bounds[axis + 3] - bounds[axis]
                // The hi > lo check avoids dividing by zero for a card that is flat on this axis.
                if (hi - lo > capacity && hi > lo) {
                    val mid = (lo + hi) / 2f
                    val squeeze = capacity / (hi - lo)
                    val centre0 = (bounds[axis] + bounds[axis + 3]) / 2f
                    for (k in 0..3) {
                        corner[k][axis] = centre0 + (corner[k][axis] - mid) * squeeze
                    }
                } else {
                    // At most one side can be out when the card fits, so the shift is either zero
                    // or moves the card back inside the bounds.
                    val shift = max(0f, bounds[axis] - lo) - max(0f, hi - bounds[axis + 3])
                    if (shift != 0f) for (k in 0..3) corner[k][axis] += shift
                }
            }
        }

        private fun ensure() {
            if ((count + 1) * 4 * STRIDE <= bytes.size) return
            val at = out.position()
            // The buffer at least doubles, so repeated cards cost amortised constant copying. The
            // write position is carried over to the new wrapper.
            bytes = bytes.copyOf(max((count + 1) * 4 * STRIDE, bytes.size * 2))
            out = java.nio.ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder())
            out.position(at)
        }

        private fun cross(a: FloatArray, b: FloatArray) = floatArrayOf(
            a[1] * b[2] - a[2] * b[1],
            a[2] * b[0] - a[0] * b[2],
            a[0] * b[1] - a[1] * b[0],
        )

        private fun length(a: FloatArray) = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])

        private fun normalise(a: FloatArray): FloatArray {
            val len = length(a)
            // A zero vector is returned as it is, so callers get zeros rather than NaN.
            return if (len <= 0f) a else floatArrayOf(a[0] / len, a[1] / len, a[2] / len)
        }
    }
}
