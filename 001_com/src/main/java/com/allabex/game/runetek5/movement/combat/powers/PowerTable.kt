package com.allabex.game.runetek5.movement.combat.powers

import java.security.MessageDigest
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The combat-power table, parsed from `powers.json`: for every power its
 * combat numbers, hit shape and hit timings, the body animation for each
 * power family, and its client effects (light, embers, decal colours).
 */
object PowerTable {

    const val RESOURCE = "/motion/combat/powers.json"

    /** One body animation: the clip name, an optional sequence id, the
     *  playback start, rate and end, and the grip. */
    class Body(@JvmField val clip: String?, @JvmField val seq: Int?,
               @JvmField val start: Double, @JvmField val rate: Double,
               @JvmField val end: Double, @JvmField val grip: String?)

    /** Optional point light for the power: colour, radius in tiles,
     *  duration in milliseconds and whether it flickers. */
    class Light(@JvmField val rgb: Int, @JvmField val radiusTiles: Double,
                @JvmField val ms: Int, @JvmField val flicker: Boolean)

    /** Optional embers: emission rate, duration in seconds, the emission
     *  point [per] and the number of emitters. */
    class Embers(@JvmField val rate: Double, @JvmField val seconds: Double,
                 @JvmField val per: String, @JvmField val emitters: Int)

    /** One hit-shape primitive. [kind] selects the shape; the other fields
     *  are its parameters. */
    class Shape(@JvmField val kind: String, @JvmField val reach: Int,
                @JvmField val deg: Int, @JvmField val length: Int,
                @JvmField val width: Int, @JvmField val radius: Int,
                @JvmField val range: Int, @JvmField val count: Int,
                @JvmField val spread: Int, @JvmField val dash: Int)

    class Power(
        @JvmField val id: Int,
        @JvmField val base: Int,
        @JvmField val name: String,
        @JvmField val god: String,
        @JvmField val style: String,
        @JvmField val slot: Int,
        @JvmField val rank: Int,
        @JvmField val cost: Int,
        @JvmField val cooldownSeconds: Int,
        @JvmField val leadMs: Int,
        @JvmField val lockMs: Int,
        @JvmField val shape: Shape?,
        @JvmField val hitsMs: IntArray,
        /** The power's i-frame entries; null when it lists none. */
        @JvmField val iFrames: IntArray?,
        /** Power family key -> (fallback, primary) body. */
        @JvmField val bodies: Map<String, Pair<Body, Body?>>,
        @JvmField val light: Light?,
        @JvmField val embers: Embers?,
        /** Ground decal timing, in milliseconds. */
        @JvmField val groundMs: Int,
        /** Ring timing, in milliseconds. */
        @JvmField val ringMs: Int,
        /** Per-power decal colours (-1 = use the god's colours):
         *  [outline] and [fill]. */
        @JvmField val outline: Int = -1,
        @JvmField val fill: Int = -1,
    ) {
        /** The body to play for [powerFamily]: its primary ref when shipped,
         *  else its fallback; the first listed family's body when
         *  [powerFamily] has none. */
        fun body(powerFamily: String): Body? {
            // A known family returns its primary if present, else its fallback.
            val choice = bodies[powerFamily]
            if (choice != null) return choice.second ?: choice.first
            // An unknown family falls back to an entry from the map. The result is null only when
            // the power has no bodies.
            val any = bodies.values.firstOrNull()
            return any?.let { it.second ?: it.first }
        }

        // Slot 3 is the ultimate slot.
        val ultimate: Boolean get() = slot == 3
    }

    /** A parsed table: powers keyed by id, the client-to-power family map,
     *  the per-god colours, the shipped set, the SHA-256 of the source
     *  JSON and the telegraph size in tiles. */
    class Table(
        @JvmField val powers: Map<Int, Power>,
        @JvmField val familyOf: Map<String, String>,
        @JvmField val colours: Map<String, IntArray>,
        @JvmField val shipped: Set<String>,
        @JvmField val sha256: String,
        @JvmField val telegraphTiles: Int,
    )

    @Volatile private var table: Table? = null

    fun table(): Table = table
        ?: synchronized(this) { table ?: load().also { table = it } }

    /** The power with [id], or null. */
    fun get(id: Int): Power? = table().powers[id]

    /** The power family for a client family key, or "UNARMED". */
    fun powerFamily(clientFamily: String): String =
        table().familyOf[clientFamily] ?: "UNARMED"

    /** The per-god base colours [outline, fill]. */
    fun colours(god: String): IntArray =
        table().colours[god] ?: intArrayOf(0xA9C8FF, 0xA9C8FF)

    /** The colours a power's geometry is painted with: its own per-power
     *  outline/fill, else the god palette. */
    fun colours(power: Power): IntArray {
        // Any negative per-power colour, in practice the -1 default, defers to the god's colour
        // for that channel. Unknown gods get 0xA9C8FF for both.
        val g = colours(power.god)
        return intArrayOf(
            if (power.outline >= 0) power.outline else g[0],
            if (power.fill >= 0) power.fill else g[1],
        )
    }

    /**
     * A missing resource gives an empty table with an empty hash and 16 telegraph tiles. JSON that
     * fails to parse throws instead of falling back to this.
     */
    private fun load(): Table =
        PowerTable::class.java.getResourceAsStream(RESOURCE)
            ?.use { it.readBytes() }
            ?.let { parse(it) }
            ?: Table(emptyMap(), emptyMap(), emptyMap(), emptySet(), "", 16)

    /** Hex SHA-256 of the JSON bytes, with CRLF normalised to LF. */
    @JvmStatic
    fun sha256(bytes: ByteArray): String {
        // The text is decoded and re-encoded with CRLF turned into LF. A file checked out with
        // either line ending then hashes the same.
        val data = String(bytes, Charsets.UTF_8)
            .replace("\r\n", "\n")
            .toByteArray(Charsets.UTF_8)
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(data)
        val sb = StringBuilder(digest.size * 2)
        // Each byte is printed as exactly two lowercase hex digits, negative bytes included (-1
        // gives "ff"). A 32-byte digest becomes 64 characters.
        for (b in digest) sb.append("%02x".format(b))
        return sb.toString()
    }

    /** Parse the powers JSON. */
    @JvmStatic
    fun parse(bytes: ByteArray): Table {
        // A root that is not a JSON object throws ClassCastException. A missing section is skipped
        // and leaves its map or set empty.
        val root = Json.parseToJsonElement(String(bytes, Charsets.UTF_8)) as JsonObject

        // Each client key maps to the power family that lists it. If two families list the same
        // key, the one parsed later wins.
        val familyOf = HashMap<String, String>()
        (root["families"] as? JsonObject)?.forEach { (power, clients) ->
            (clients as? JsonArray)?.forEach { familyOf[(it as JsonPrimitive).content] = power }
        }

        val colours = HashMap<String, IntArray>()
        (root["gods"] as? JsonObject)?.forEach { (god, v) ->
            val o = v as JsonObject
            // Colours are bare hex strings such as "A9C8FF", with no "#" or "0x". A missing
            // "colour" or "fill" gives "", and toInt(16) then throws.
            colours[god] = intArrayOf(
                str(o, "colour").toInt(16), str(o, "fill").toInt(16))
        }

        val shipped: Set<String> = (root["shipped"] as? JsonArray)
            ?.map { (it as JsonPrimitive).content }?.toSet() ?: emptySet()

        val powers = HashMap<Int, Power>()
        (root["powers"] as? JsonArray)?.forEach { el ->
            val p = el as JsonObject
            val shape = (p["shape"] as? JsonObject)?.let { o ->
                Shape(
                    str(o, "kind"), int_(o, "reach"), int_(o, "deg"),
                    int_(o, "length"), int_(o, "width", 1), int_(o, "radius"),
                    int_(o, "range"), int_(o, "count", 1),
                    int_(o, "spread"), int_(o, "dash"))
            }
            val bodies = HashMap<String, Pair<Body, Body?>>()
            (p["bodies"] as? JsonObject)?.forEach { (family, v) ->
                val o = v as JsonObject
                val fallback = body(o["fallback"] as JsonObject)
                // A primary body is kept only when it has "shipped": true. Otherwise primary is
                // null, and body() plays the fallback. The fallback object itself is required.
                val primary = (o["primary"] as? JsonObject)
                    ?.takeIf { bool(it, "shipped") }
                    ?.let { body(it) }
                bodies[family] = fallback to primary
            }
            val client = p["client"] as? JsonObject
            // "rgb" is required hex once a light is present. Radius defaults to 3.0 tiles,
            // duration to 250 ms, and flicker to false.
            val light = (client?.get("light") as? JsonObject)?.let {
                Light(str(it, "rgb").toInt(16),
                    double_(it, "radius", 3.0),
                    int_(it, "ms", 250), bool(it, "flicker"))
            }
            // Ember defaults are rate 120.0, 0.4 seconds and one emitter. A missing "per" gives
            // "".
            val embers = (client?.get("embers") as? JsonObject)?.let {
                Embers(
                    double_(it, "rate", 120.0),
                    double_(it, "seconds", 0.4),
                    str(it, "per"), int_(it, "emitters", 1))
            }
            // A missing id becomes 0, and a duplicate id replaces the earlier power. "base"
            // defaults to the power's own id.
            powers[int_(p, "id")] = Power(
                int_(p, "id"),
                int_(p, "base", int_(p, "id")),
                str(p, "name"), str(p, "god"), str(p, "style"),
                int_(p, "slot"), int_(p, "rank"), int_(p, "cost"),
                int_(p, "cooldown"), int_(p, "lead"), int_(p, "lock"),
                shape,
                (p["hits"] as? JsonArray)
                    ?.map { int_(it as JsonObject, "at") }?.toIntArray() ?: IntArray(0),
                (p["iFrames"] as? JsonArray)
                    ?.map { (it as JsonPrimitive).intOrNull ?: 0 }?.toIntArray(),
                bodies,
                light, embers,
                client?.let { int_(it, "groundMs") } ?: 0,
                client?.let { int_(it, "ringMs") } ?: 0,
                client?.let { str(it, "decal") }?.takeIf { it.isNotEmpty() }
                    ?.toInt(16) ?: -1,
                client?.let { str(it, "decalFill") }?.takeIf { it.isNotEmpty() }
                    ?.toInt(16) ?: -1,
            )
        }

        // Without "rules" or "telegraphTiles", the telegraph is 16 tiles, the same as for a
        // missing resource.
        val telegraphTiles = (root["rules"] as? JsonObject)
            ?.let { int_(it, "telegraphTiles", 16) } ?: 16
        return Table(powers, familyOf, colours, shipped, sha256(bytes),
            telegraphTiles)
    }

    private fun body(o: JsonObject): Body {
        // A JSON null clip or grip stays null rather than becoming the text "null".
        val clip = (o["clip"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        val seq = (o["seq"] as? JsonPrimitive)?.intOrNull
        val start = double_(o, "start", 0.0)
        val rate = double_(o, "rate", 1.0)
        val end = double_(o, "end", 0.0)
        val grip = (o["grip"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
        return Body(clip, seq, start, rate, end, grip)
    }

    /** The primitive under [key], or null when it is missing, JSON null or
     *  not a primitive. */
    private fun prim(o: JsonObject, key: String): JsonPrimitive? =
        (o[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }

    private fun str(o: JsonObject, key: String): String =
        prim(o, key)?.content ?: ""

    /**
     * Integers, and numeric strings such as "3", are read directly. Fractional numbers are
     * truncated toward zero, so 2.9 gives 2. Missing, null or non-numeric values give the default.
     */
    private fun int_(o: JsonObject, key: String, default: Int = 0): Int =
        prim(o, key)?.intOrNull ?: prim(o, key)?.doubleOrNull?.toInt() ?: default

    /**
     * Non-numeric or missing values give the default. Numeric strings are accepted.
     */
    private fun double_(o: JsonObject, key: String, default: Double): Double =
        prim(o, key)?.doubleOrNull ?: default

    /**
     * Anything other than a JSON boolean, including a missing key, reads as false.
     */
    private fun bool(o: JsonObject, key: String): Boolean =
        prim(o, key)?.booleanOrNull ?: false
}
