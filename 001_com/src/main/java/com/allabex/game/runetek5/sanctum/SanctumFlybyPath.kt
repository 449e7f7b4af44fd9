package com.allabex.game.runetek5.sanctum

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The intro fly-by path, read from [RESOURCE] (or an override file) and evaluated as a
 * cubic Hermite spline through its keys.
 *
 * Wire format:
 * ```
 * { origin: [a, b], letterbox, skipAfter,
 *   keys: [ { t, eye|follow, look|follow, note }, ... ] }
 * ```
 * Key times are seconds and must increase; eye/look are three numbers each, with `origin`
 * added to the first two. The last key, and only the last, is a `follow` key that hands off
 * to the live camera.
 */
class SanctumFlybyPath(
    val keys: List<Key>,
    /** Letterbox amount; 0 when the json has none. */
    val letterbox: Double,
    /** Seconds after which skipping is offered; 3 when the json has none. */
    val skipAfter: Double,
) {
    class Key(
        val t: Double,
        /** Three coordinates, or null to use the follow camera. */
        val eye: DoubleArray?,
        val look: DoubleArray?,
        val note: String,
    )

    val duration: Double get() = keys.last().t

    private val times = DoubleArray(keys.size) { keys[it].t }

    /** Monotone-limited key-index slopes per second, zero at the ends. */
    private val slopes = keySlopes(times)

    init {
        require(keys.size >= 3) { "a fly-by needs at least three keys" }
        require(keys.last().eye == null) { "the last key must be the follow camera" }
        require(keys.dropLast(1).all { it.eye != null && it.look != null }) {
            "only the last key may be the follow camera"
        }
        for (i in 1 until keys.size) {
            require(keys[i].t > keys[i - 1].t) { "key times must increase (key $i)" }
        }
    }

    /**
     * The prompter cursor mapping: continuous key index at [t] (integer part = last key at or
     * before t; fraction = within-segment eased position). Clamps to 0 before the first key and
     * to the last index after the last key.
     */
    fun keyIndexAt(t: Double): Double {
        // Before the first key the index is pinned to 0 and after the last key to the last index,
        // so callers can pass any time.
        if (t <= times.first()) return 0.0
        if (t >= times.last()) return (keys.size - 1).toDouble()
        var k = 0
        // The loop stops at size - 2, so k + 1 is always a valid key even when t equals a later
        // key time.
        while (k < times.size - 2 && t >= times[k + 1]) k++
        val h = times[k + 1] - times[k]
        // s is the 0..1 position within the segment. For example, t = 1 in a segment from 0 to 2
        // gives s = 0.5.
        val s = (t - times[k]) / h
        val s2 = s * s
        val s3 = s2 * s
        val h00 = 2 * s3 - 3 * s2 + 1
        val h10 = s3 - 2 * s2 + s
        val h01 = -2 * s3 + 3 * s2
        val h11 = s3 - s2
        // This is a Hermite curve from index k to k + 1. The slopes are in index per second, so
        // they are scaled by h to get per-segment tangents.
        return k + h00 * 0 + h10 * h * slopes[k] + h01 * 1 + h11 * h * slopes[k + 1]
    }

    /**
     * Evaluate at [t] seconds into [eyeOut] and [lookOut].
     * [followEye]/[followLook] stand in for the follow key (the live camera captured at
     * the handoff); only the last key follows.
     */
    fun evaluate(
        t: Double, followEye: DoubleArray, followLook: DoubleArray,
        eyeOut: DoubleArray, lookOut: DoubleArray,
    ) {
        // keyIndexAt drives both eye and look, so both ease on the same timing.
        val u = keyIndexAt(t)
        val last = keys.size - 1
        // At or after the last key u equals last. Capping i at last - 1 keeps point(i + 1) in
        // range, and f then becomes 1.
        val i = u.toInt().coerceIn(0, last - 1)
        val f = (u - i).coerceIn(0.0, 1.0)
        spline({ keys[it].eye ?: followEye }, last, i, f, eyeOut)
        spline({ keys[it].look ?: followLook }, last, i, f, lookOut)
    }

    private fun spline(point: (Int) -> DoubleArray, last: Int, i: Int, f: Double, out: DoubleArray) {
        val p1 = point(i)
        val p2 = point(i + 1)
        // A missing neighbour is reflected through the end point, so the end tangent
        // follows the first/last segment.
        val p0 = if (i > 0) point(i - 1) else null
        // With no key after p2, it is reflected from p1. This makes m2 = p2 - p1.
        val p3 = if (i + 2 <= last) point(i + 2) else null
        val f2 = f * f
        val f3 = f2 * f
        val h00 = 2 * f3 - 3 * f2 + 1
        val h10 = f3 - 2 * f2 + f
        val h01 = -2 * f3 + 3 * f2
        val h11 = f3 - f2
        for (axis in 0..2) {
            // With no key before p1, the reflection 2*p1 - p2 gives m1 = p2 - p1, the first
            // segment's own direction.
            val m1 = (p2[axis] - (if (p0 != null) p0[axis] else 2 * p1[axis] - p2[axis])) / 2.0
            val m2 = ((if (p3 != null) p3[axis] else 2 * p2[axis] - p1[axis]) - p1[axis]) / 2.0
            out[axis] = h00 * p1[axis] + h10 * m1 + h01 * p2[axis] + h11 * m2
        }
    }

    companion object {
        const val RESOURCE = "/sanctum/sanctum-flyby.json"

        /**
         * Load the fly-by path from [overrideFile] when it is given, otherwise from the
         * bundled [RESOURCE]. Fails loudly when the resource is missing or malformed.
         */
        fun load(overrideFile: String?): SanctumFlybyPath {
            // A blank override path counts as no override and falls back to the bundled resource.
            val src = if (!overrideFile.isNullOrBlank()) {
                java.io.File(overrideFile).readText()
            } else {
                SanctumFlybyPath::class.java.getResourceAsStream(RESOURCE)
                    ?.bufferedReader()?.use { it.readText() }
            } ?: throw IllegalArgumentException("missing $RESOURCE")
            return parse(src)
        }

        fun parse(text: String): SanctumFlybyPath {
            val root = Json.parseToJsonElement(text).jsonObject

            fun triple(name: String, owner: JsonObject, size: Int): DoubleArray {
                // A missing field or a non-numeric entry throws here through !!, so malformed json
                // fails rather than being defaulted.
                val a = owner[name]!!.jsonArray.map { it.jsonPrimitive.doubleOrNull!! }.toDoubleArray()
                require(a.size == size) { "$name needs $size numbers" }
                return a
            }

            val origin = triple("origin", root, 2)

            // The origin shifts only the first two coordinates. The third is kept as written.
            fun local(point: DoubleArray) =
                doubleArrayOf(point[0] + origin[0], point[1] + origin[1], point[2])

            val keys = root["keys"]!!.jsonArray.map { element ->
                val key = element.jsonObject
                // A key is follow only when "follow" is literally true. Any other value reads its
                // eye and look.
                val follow = key["follow"]?.jsonPrimitive?.booleanOrNull == true
                val t = key["t"]!!.jsonPrimitive.doubleOrNull!!
                val note = key["note"]?.jsonPrimitive?.content ?: ""
                Key(
                    t = t,
                    eye = if (follow) null else local(triple("eye", key, 3)),
                    look = if (follow) null else local(triple("look", key, 3)),
                    note = note,
                )
            }
            return SanctumFlybyPath(
                keys = keys,
                letterbox = root["letterbox"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                skipAfter = root["skipAfter"]?.jsonPrimitive?.doubleOrNull ?: 3.0,
            )
        }

        private fun keySlopes(times: DoubleArray): DoubleArray {
            val n = times.size
            // These are inverse segment lengths, in index per second. For times 0, 2, 3 they are
            // 0.5 and 1.
            val secants = DoubleArray(n - 1) { 1.0 / (times[it + 1] - times[it]) }
            return DoubleArray(n) { k ->
                when {
                    // Zero slopes at the ends make the cursor ease in at the first key and settle
                    // at the last.
                    k == 0 || k == n - 1 -> 0.0
                    else -> kotlin.math.min(
                        (secants[k - 1] + secants[k]) / 2,
                        3 * kotlin.math.min(secants[k - 1], secants[k]),
                    )
                }
            }
        }
    }
}
