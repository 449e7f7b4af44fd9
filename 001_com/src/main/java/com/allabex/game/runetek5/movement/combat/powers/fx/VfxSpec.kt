/*
 * Turns one JSON effect file into a VfxSpec. The file is read as a root object, then its numeric
 * "scene" values and its "powers", "specials" and "decorators" tables are read, and each table
 * maps an integer id to a list of checked VfxLayer values. A single problems list is passed
 * through parse, table and layer. Each bad entry adds a message and is dropped, and reading goes
 * on with the rest. Decorator tables default layers to "spawn" and "entity" and keep only ids that
 * VfxDecorators.decorated accepts.
 */
package com.allabex.game.runetek5.movement.combat.powers.fx

import kotlin.text.Charsets
import kotlin.text.Regex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * The machine reading of one effect file: meaning given to the layers, with a list of everything
 * it could not understand. Parsing never fails - the caller sees the problems and keeps the good
 * layers.
 */
class VfxSpec(
    /** Layers by power id. */
    @JvmField public val powers: Map<Int, List<VfxLayer>>,

    /** Layers by special id. */
    @JvmField public val specials: Map<Int, List<VfxLayer>>,

    /** Layers by decorated spotanim id. */
    @JvmField public val decorators: Map<Int, List<VfxLayer>>,

    /** The file-wide scene values. Name → number. */
    @JvmField public val scene: Map<String, Float>,

    @JvmField public val problems: List<String>,
) {
    /**
     * Worked out again on each read as the total number of layers across the three tables. Scene
     * values are not counted.
     */
    val layerCount: Int
        get() = powers.values.sumOf { it.size } + specials.values.sumOf { it.size } +
            decorators.values.sumOf { it.size }

    companion object {
        /** A spec with no layers and no problems. */
        @JvmField public val EMPTY: VfxSpec = VfxSpec(
            emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyList(),
        )

        /** Ribbon layer kinds. */
        @JvmField public val RIBBONS: Set<String> = setOf(
            "slash", "streak", "bolt", "beam", "pillar", "ring3d", "flare", "trail", "screen",
        )

        /** Ground decal layer kinds. */
        @JvmField public val DECALS: Set<String> = setOf("glyph", "shock", "scorch", "pool")

        /** The standard layer kinds: ribbons, decals, light, embers, sound and shake. */
        @JvmField public val KINDS: Set<String> = RIBBONS + DECALS + setOf("light", "embers", "sound", "shake")

        /** The high-fidelity layer kinds, accepted beside the standard ones. */
        @JvmField public val HD: Set<String> = setOf("particles", "impact", "charge")

        /** Where a layer may be anchored. */
        @JvmField public val ANCHORS: Set<String> = setOf(
            "caster", "hand", "origin", "aim", "impact", "entity", "tile", "projectile",
        )

        /**
         * Used with matchEntire, so "hit2x" does not match. "hit0" does match and is turned down
         * later by the count check in layer.
         */
        private val HIT = Regex("hit(\\d+)")

        // Layer duration when durMs is not given.
        private const val DEFAULT_DUR_MS = 300

        /** Documentation keys start "note" ("note", "note1", "note-hd") or "schema". */
        private fun documentation(key: String): Boolean = key.startsWith("note") || key.startsWith("schema")

        /** "#ff8800" / "0xff8800" / "ff8800" → 0x00RRGGBB. */
        public fun hex(text: String): Int? {
            // Strips "#" and then "0x" or "0X". For example, "#ff8800" becomes "ff8800", which
            // parses to 0xFF8800. Text longer than six hex digits returns null, so the result
            // never goes beyond 24 bits.
            val h = text.trim().removePrefix("#").removePrefix("0x").removePrefix("0X")
            if (h.length !in 1..6) return null
            return h.toIntOrNull(16)
        }

        /**
         * The bytes are decoded as UTF-8 before the text is parsed.
         */
        public fun parse(bytes: ByteArray): VfxSpec = parse(String(bytes, Charsets.UTF_8))

        public fun parse(text: String): VfxSpec {
            val problems = ArrayList<String>()
            // Both a parse exception and valid JSON that is not an object end up as null. Only the
            // exception adds a message, and that message is cut to 120 characters.
            val root = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (t: Exception) {
                problems.add("not json: ${t.message?.take(120)}")
                null
            }
            if (root == null) {
                // Fills in "not a json object" only when nothing was reported, which is the case
                // of valid JSON whose root is an array or a primitive.
                return VfxSpec(emptyMap(), emptyMap(), emptyMap(), emptyMap(), problems.ifEmpty { listOf("not a json object") })
            }

            // Keeps only documentation-free keys whose primitive content reads as a number, so a
            // quoted "1.5" counts. Other values are dropped without a problem.
            val scene = HashMap<String, Float>()
            (root["scene"] as? JsonObject)?.forEach { (k, v) ->
                if (!documentation(k)) (v as? JsonPrimitive)?.doubleOrNull?.let { scene[k] = it.toFloat() }
            }

            // A missing or non-object table gives an empty map and no problem.
            val powers = table(root["powers"], "powers", decorator = false, problems = problems)
            val specials = table(root["specials"], "specials", decorator = false, problems = problems)

            // Only decorated spotanims keep their decorators; the rest are reported.
            val rawDecorators = table(root["decorators"], "decorators", decorator = true, problems = problems)
            // Keeps file order. A rejected id is reported and its layers are dropped.
            val decorators = LinkedHashMap<Int, List<VfxLayer>>()
            for ((id, layers) in rawDecorators) {
                val ok = VfxDecorators.decorated(id)
                if (!ok) problems.add("decorators.$id: only spotanims ${VfxDecorators.IDS} and ${VfxDecorators.MOMENT_IDS} are decorated")
                if (ok) decorators[id] = layers
            }

            return VfxSpec(powers, specials, decorators, scene, problems)
        }

        /** A table such as powers { "374": [...] }: an id → its layers. */
        private fun table(element: JsonElement?, name: String, decorator: Boolean, problems: MutableList<String>): Map<Int, List<VfxLayer>> {
            val obj = element as? JsonObject ?: return emptyMap()
            val out = LinkedHashMap<Int, List<VfxLayer>>()
            for ((key, value) in obj) {
                // The same "note" or "schema" skipping as in the scene, so documentation can sit
                // beside ids.
                if (documentation(key)) continue
                val id = key.toIntOrNull()
                if (id == null) {
                    problems.add("$name.$key: the key is not an id")
                    continue
                }
                val array = value as? JsonArray
                if (array == null) {
                    problems.add("$name.$key: not a list of layers")
                    continue
                }
                // A non-object item is passed as null, so layer reports it under its index, such
                // as "powers.374[2]".
                val layers = array.mapIndexedNotNull { i, item -> layer(item as? JsonObject, "$name.$key[$i]", decorator, problems) }
                // An id whose layers were all rejected, or whose list was empty, is left out of
                // the table entirely.
                if (layers.isNotEmpty()) out[id] = layers
            }
            return out
        }

        private fun layer(o: JsonObject?, where: String, decorator: Boolean, problems: MutableList<String>): VfxLayer? {
            if (o == null) {
                problems.add("$where: not an object")
                return null
            }
            // Lowercased, so "Slash" is accepted. A missing kind is reported as 'null'.
            val kind = o.str("kind")?.lowercase()
            if (kind == null || kind !in KINDS && kind !in HD) {
                problems.add("$where: unknown kind '$kind'")
                return null
            }

            // "cast" / "lead" / "spawn" → 0, "hit" → -1, "end" → -2, "hitN" → N, counted from 1.
            val at = (o.str("at") ?: if (decorator) "spawn" else "cast").lowercase()
            // Turns the moment into a number. For example, "hit3" gives 3, "end" gives -2, and a
            // decorator with no "at" falls back to "spawn" and gives 0.
            val ordinal = when (at) {
                "cast", "lead", "spawn" -> 0
                "hit" -> -1
                "end" -> -2
                else -> {
                    val m = HIT.matchEntire(at)
                    if (m == null) {
                        problems.add("$where: unknown at '$at'")
                        return null
                    }
                    val n = m.groupValues[1].toInt()
                    if (n < 1) {
                        problems.add("$where: hits count from 1 ('$at')")
                        return null
                    }
                    n
                }
            }

            // A missing clock means "body". Any other value rejects the layer.
            val clock = (o.str("clock") ?: "body").lowercase()
            if (clock != "body" && clock != "server") {
                problems.add("$where: clock is body or server, not '$clock'")
                return null
            }

            // The default anchor is "entity" for decorators and "caster" for everything else.
            val anchor = (o.str("anchor") ?: if (decorator) "entity" else "caster").lowercase()
            if (anchor !in ANCHORS) {
                problems.add("$where: unknown anchor '$anchor'")
                return null
            }

            // A missing core gives white with no problem, while a present but unreadable one is
            // reported. A JSON number is read as hex text, so core 255 becomes 0x255.
            val core = o.str("core")?.let { hex(it) } ?: run {
                if (o["core"] != null) problems.add("$where: core '${o.str("core")}' is not a colour, white used")
                0xFFFFFF
            }
            // A missing or unreadable edge quietly takes the core colour.
            val edge = o.str("edge")?.let { hex(it) } ?: core

            val size = (o["size"] as? JsonPrimitive)?.doubleOrNull?.toFloat() ?: 1f
            // Not checked against a list. Only "key" becomes true in the layer, and any other text
            // means false.
            val lod = (o.str("lod") ?: "detail").lowercase()

            // Only the numeric values of the layer's scene; anything else is left out.
            val scene = (o["scene"] as? JsonObject)?.mapNotNull { (k, v) ->
                (v as? JsonPrimitive)?.doubleOrNull?.let { k to it.toFloat() }
            }?.toMap()

            val dur = o.int("durMs", DEFAULT_DUR_MS)
            // Only sound layers may have a zero or negative duration.
            if (dur <= 0 && kind != "sound") {
                problems.add("$where: durMs must be above 0")
                return null
            }

            // The unnamed arguments (ordinal, clock == "body", lod == "key") depend on their
            // position in VfxLayer's parameter list. The whole raw object is kept as fields.
            return VfxLayer(
                kind = kind,
                at = at,
                ordinal,
                offsetMs = o.int("offsetMs", 0),
                durMs = dur,
                clock == "body",
                anchor = anchor,
                core = core,
                edge = edge,
                size = size,
                lod == "key",
                fields = o,
                scene = scene,
            )
        }

        /**
         * Gives the text of any primitive, so numbers and booleans come back as their text, while
         * JSON null counts as absent.
         */
        private fun JsonObject.str(key: String): String? =
            (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content

        /**
         * Falls back to the default for a missing key, null or non-numeric text. A fractional
         * value is cut toward zero, so 250.7 becomes 250.
         */
        private fun JsonObject.int(key: String, default: Int): Int {
            val p = (this[key] as? JsonPrimitive) ?: return default
            return p.intOrNull ?: p.doubleOrNull?.toInt() ?: default
        }
    }
}
