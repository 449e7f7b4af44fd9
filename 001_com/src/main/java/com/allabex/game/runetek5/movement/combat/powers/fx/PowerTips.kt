/*
 * Loads a JSON resource of per-clip blade-tip sample tracks once and answers lookups by clip name
 * from the cached result. forClip goes through loaded(), which parses on first use and keeps the
 * map in a volatile field. A missing or unparsable resource caches an empty map, so every later
 * lookup returns null. parse checks each clip entry, skips malformed ones, and flattens sample
 * lists into FloatArrays through points. The root rate is applied to every clip.
 */
package com.allabex.game.runetek5.movement.combat.powers.fx

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The derived power-weapon ribbon data: each clip's blade tip samples, loaded lazily from [RESOURCE]
 * on first lookup.
 */
object PowerTips {

    const val RESOURCE = "/motion/combat/power-tips.json"

    @Volatile private var clips: Map<String, TipPath>? = null

    private const val DEFAULT_RATE = 60

    /** The tip track for [clip], or null (no ribbon). */
    fun forClip(clip: String): TipPath? = loaded()[clip]

    /**
     * The volatile read skips the lock once the map is set, and the second check inside the lock
     * stops two racing threads from both parsing.
     */
    private fun loaded(): Map<String, TipPath> =
        clips ?: synchronized(this) { clips ?: load().also { clips = it } }

    private fun load(): Map<String, TipPath> {
        // A missing resource gives an empty map, which loaded() still caches.
        val bytes = PowerTips::class.java.getResourceAsStream(RESOURCE)?.use { it.readBytes() } ?: return emptyMap()
        return runCatching { parse(bytes) }.getOrElse { e ->
            System.err.println("[PowerTips] $RESOURCE unreadable: ${e.message}")
            emptyMap()
        }
    }

    /** Pure ByteArray → Map parser. Malformed clips are skipped. */
    @JvmStatic
    fun parse(bytes: ByteArray): Map<String, TipPath> {
        val root = Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonObject
        // A missing, non-numeric or non-positive rate falls back to 60, so TipPath's time math
        // always divides by a positive rate.
        val rate = root.int("rate", DEFAULT_RATE).takeIf { it > 0 } ?: DEFAULT_RATE
        // Keeps clips in file order.
        val out = LinkedHashMap<String, TipPath>()
        (root["clips"] as? JsonObject)?.forEach { (clip, obj) ->
            val e = obj as? JsonObject ?: return@forEach
            val tip = points(e["tip"]) ?: return@forEach
            // An absent or null tip2 means no second tip, but a present malformed tip2 drops the
            // whole clip.
            val tip2 = e["tip2"]?.takeIf { it !is JsonNull }?.let { points(it) ?: return@forEach }
            val active = (e["activeMs"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.number() }
            // Non-numeric entries are dropped before this size check, so [100,"x",200] counts as
            // [100,200] and is accepted.
            if (active != null && active.size != 2) return@forEach
            out[clip] = TipPath(
                clip = clip,
                family = e.str("family"),
                rate = rate,
                t0Ms = e.int("t0Ms", 0),
                contactMs = e.int("contactMs", 0),
                activeStartMs = active?.get(0)?.toInt() ?: 0,
                activeEndMs = active?.get(1)?.toInt() ?: 0,
                blade = e.int("blade", 0),
                tip = tip,
                tip2 = tip2,
            )
        }
        return out
    }

    /** Flatten `[[x,y,z],…]` into a `FloatArray`, or null if any sample is malformed. */
    private fun points(element: JsonElement?): FloatArray? {
        val arr = element as? JsonArray ?: return null
        // Three floats per sample, so two samples fill six slots, with sample i at offsets 3i to
        // 3i+2.
        val out = FloatArray(arr.size * 3)
        arr.forEachIndexed { i, p ->
            val xyz = p as? JsonArray ?: return null
            if (xyz.size != 3) return null
            for (axis in 0..2) out[i * 3 + axis] = (xyz[axis] as? JsonPrimitive)?.number()?.toFloat() ?: return null
        }
        return out
    }

    /**
     * Quoted numbers count as non-numbers, so "5" is not read as 5.
     */
    private fun JsonPrimitive.number(): Double? = if (isString) null else doubleOrNull

    private fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    private fun JsonObject.str(key: String): String = prim(key)?.content.orEmpty()
    private fun JsonObject.int(key: String, default: Int): Int {
        val p = prim(key) ?: return default
        // Falls back to truncating a double, so 12.7 becomes 12.
        return p.intOrNull ?: p.number()?.toInt() ?: default
    }
}
