package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.movement.combat.CombatClips
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * The per-power, per-leg **display window + replay timing**, read from the power-preview
 * resource. It answers, for one leg of one power: which body plays, from what second to what
 * second, how fast, and at what bearing.
 *
 * Rows are keyed by power id (falling back to the power's base id), then by leg family
 * (falling back to [ANY]). Anything a row leaves out is inherited from the file's `defaults`.
 */
internal object PowerStage {

    const val RESOURCE = "/motion/combat/power-preview.json"

    /** The `powers.*.*` key that matches any leg family without its own row. */
    const val ANY = "*"

    /** Default lead and rest, in seconds, when neither the row nor the file's `defaults` give one. */
    private const val LEAD: Double = 0.55
    private const val REST: Double = 1.25

    /** Default bearing when neither the row nor the file's `defaults` give one. */
    private const val AZIMUTH: Double = 64.0

    /** The range a body's playback rate is clamped to when timing a window. */
    const val MIN_RATE: Double = 0.5
    const val MAX_RATE: Double = 2.5

    /** What a leg loads and how it times it. */
    class Window(@JvmField val body: PowerTable.Body?, @JvmField val family: String, @JvmField val start: Double,
        @JvmField val end: Double, @JvmField val lead: Double, @JvmField val rest: Double, @JvmField val azimuth: Float) {
        /** How long the band plays on the wall, at the body's rate clamped to [MIN_RATE]..[MAX_RATE]; 0 without a body. */
        val seconds: Double get() = body?.let { (end - start).coerceAtLeast(0.0) / it.rate.coerceIn(MIN_RATE, MAX_RATE) } ?: 0.0
    }

    /**
     * Null fields mean inherit, never zero.
     */
    class Entry(val start: Double?, val end: Double?, val lead: Double?, val rest: Double?, val azimuth: Double?, val body: String?)

    class Spec(
        val lead: Double,
        val rest: Double,
        val azimuth: Double,
        /** `power.id` → leg family → entry. */
        val powers: Map<Int, Map<String, Entry>>,
    )

    @Volatile
    private var spec: Spec? = null

    /**
     * Double-checked lazy load: the volatile read skips the lock once loaded, and the second check
     * inside the lock stops two threads both parsing the resource.
     */
    private fun spec(): Spec = spec ?: synchronized(this) { spec ?: load().also { spec = it } }

    /**
     * The window for one leg of one power.
     *
     * The row is looked up by `power.id`, then by `power.base`; within it, by [family], then by [ANY].
     * A row may name another body to show, which is used only if the power has it.
     *
     * The band is then clamped to the length of the body's clip, so the seek stays inside the file.
     */
    fun window(power: PowerTable.Power, family: String): Window {
        val s = spec()
        val rows = s.powers[power.id] ?: s.powers[power.base]
        val entry = rows?.get(family) ?: rows?.get(ANY)
        // A row's body name is honoured only when the power has that body; otherwise the leg falls
        // back to the requested family, so the window's family may differ from the argument.
        val leg = entry?.body?.takeIf { power.bodies.containsKey(it) } ?: family
        val body = power.body(leg)
        val clip = body?.clip?.let { CombatClips.get(it)?.seconds }
        // Start prefers the row, then the body, then zero.
        val start = entry?.start ?: body?.start ?: 0.0
        // Without a positive end on the body, the band runs to the clip's length, or is empty without a clip.
        val natural = body?.end?.takeIf { it > 0.0 } ?: clip ?: start
        // An explicit row end still cannot pass the clip's length; e.g. end 9.0 on a 4.2 s clip
        // gives 4.2, and without a clip the row end stands unclamped.
        val clamp = clip?.let { minOf(entry?.end ?: natural, it) } ?: (entry?.end ?: natural)
        return Window(body, leg, start, maxOf(start, clamp),
            entry?.lead ?: s.lead, entry?.rest ?: s.rest, (entry?.azimuth ?: s.azimuth).toFloat())
    }

    /** The legs a power has rows for. */
    fun entries(powerId: Int): Set<String> = spec().powers[powerId]?.keys ?: emptySet()

    /** Every power id that has rows. */
    fun powers(): Set<Int> = spec().powers.keys

    private fun load(): Spec {
        // A missing resource is not an error: every power then gets the built-in lead, rest and
        // azimuth with no rows.
        val stream = PowerStage::class.java.getResourceAsStream(RESOURCE)
            ?: return Spec(LEAD, REST, AZIMUTH, emptyMap())
        return parse(stream.use { it.readBytes() })
    }

    internal fun parse(bytes: ByteArray): Spec {
        // A root that is not a JSON object throws here rather than yielding defaults.
        val root = Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as JsonObject
        val d = root["defaults"] as? JsonObject

        val powers = HashMap<Int, Map<String, Entry>>()
        (root["powers"] as? JsonObject)?.forEach { (key, value) ->
            val rows = HashMap<String, Entry>()
            (value as? JsonObject)?.forEach { (family, row) ->
                val o = row as JsonObject
                // Every field is optional; a missing or null value stays null here so the window
                // falls through to the body or the file defaults.
                rows[family] = Entry(o.num("start"), o.num("end"), o.num("lead"), o.num("rest"), o.num("azimuth"), o.str("body"))
            }
            // Keys that are not integers are parsed but then dropped, so a malformed power key
            // never fails the load.
            key.toIntOrNull()?.let { powers[it] = rows }
        }

        return Spec(
            d?.num("lead") ?: LEAD,
            d?.num("rest") ?: REST,
            d?.num("azimuth") ?: AZIMUTH,
            powers,
        )
    }

    /** Drops the cached spec so the next access reads the resource again. */
    fun reload() { spec = null }

    // ---- nullable coercion — a missing key is *inherit*, not a fault ----------------------
    private fun JsonObject.prim(key: String): JsonPrimitive? = (this[key] as? JsonPrimitive)?.let { if (it is JsonNull) null else it }
    /**
     * Numbers given as strings that parse as doubles are accepted; other values read as absent.
     */
    private fun JsonObject.num(key: String): Double? = prim(key)?.doubleOrNull
    private fun JsonObject.str(key: String): String? = prim(key)?.content
}
