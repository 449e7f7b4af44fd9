package com.allabex.game.runetek5.sound.footsteps

import java.io.File

/**
 * The mapping from terrain to footstep sound folders, loaded from [RESOURCE] or from the file named by the
 * `obnoria.footsteps.table` system property. Floor textures, underlay ids, overlay ids and loc ids each map to
 * a declared surface kind; anything without an entry resolves to [UNKNOWN].
 *
 * Nothing here reads the cache; callers supply [FloorDefs] and the kind ids this table returns are theirs to use.
 */
class SurfaceTable private constructor(
    /** All surface kinds, indexed by id. */ val kinds: List<String>,
    /** Kind id → sound folder, or null when the surface is silent. */ private val folders: List<String?>,
    /** Kind id → gain in dB (0 = unity). */ private val gains: DoubleArray,
    /** Texture id → kind id. */ private val textures: Map<Int, Int>,
    /** Raw underlay ids 1–255 → kind id. */ private val underlays: Map<Int, Int>,
    /** Raw overlay ids 1–255 → kind id; holes are decided by the cache's own flag instead. */ private val overlays: Map<Int, Int>,
    /** Loc ids → kind id, checked before the loc's texture. */ private val locs: Map<Int, Int>,
) {

    /** Id of the kind declared as [name], or -1 when there is none. */
    fun kindId(name: String): Int = kinds.indexOf(name)

    /** Kind id → name for any id back from [underlayKind]/[overlayKind]/[materialKind], including specials. */
    fun kindName(kind: Int): String = when (kind) {
        // The specials are checked first because getOrElse would otherwise map every negative id
        // to "kind-1" and the like.
        UNKNOWN -> "unknown"
        HOLE -> "hole"
        EMPTY -> "empty"
        else -> kinds.getOrElse(kind) { "kind$kind" }
    }

    /** Folder for [kind] (null = silent surface or no such kind). */
    fun folder(kind: Int): String? = folders.getOrNull(kind)

    /** A kind's gain in dB, 0 for ids outside the table. */
    fun gainDb(kind: Int): Double = gains.getOrElse(kind) { 0.0 }

    /** Every distinct sounded folder. */
    fun allFolders(): List<String> = folders.filterNotNull().distinct()

    /** Kind for a texture id, or [UNKNOWN] when the texture has no entry. */
    fun textureKind(texture: Int): Int = textures[texture] ?: UNKNOWN

    /** True when [raw] has an explicit underlay entry. */
    fun hasUnderlayEntry(raw: Int): Boolean = raw in underlays

    /** True when [raw] has an explicit overlay entry. */
    fun hasOverlayEntry(raw: Int): Boolean = raw in overlays

    /** True when [id] has an explicit loc entry. */
    fun hasLocEntry(id: Int): Boolean = id in locs

    /**
     * Kind for a raw underlay id, consulting [FloorDefs.underlayTexture] only when the id has no entry of its own.
     * Results are cached per id.
     */
    fun underlayKind(raw: Int, defs: FloorDefs): Int {
        // Only the low byte counts, so a signed byte such as -1 and 255 share one cache slot; id 0
        // means no underlay.
        val id = raw and 0xFF
        if (id == 0) return UNKNOWN
        // The cache is filled lazily, so the first [defs] seen for an id fixes its kind for the
        // life of this table.
        var kind = underlayCache[id]
        if (kind == UNSET) {
            kind = underlays[id] ?: textures[defs.underlayTexture(id)] ?: UNKNOWN
            underlayCache[id] = kind
        }
        return kind
    }

    /** Kind for a raw overlay id, keying holes on the cache flag and the rest on the texture's material effect. */
    fun overlayKind(raw: Int, defs: FloorDefs): Int {
        val id = raw and 0xFF
        if (id == 0) return UNKNOWN
        var kind = overlayCache[id]
        if (kind == UNSET) {
            // Hole comes before the overlay's own entry, so a table entry can never make a hole
            // overlay audible.
            kind = when {
                defs.isHole(id) -> HOLE
                id in overlays -> overlays[id]!!
                else -> {
                    val texture = defs.overlayTexture(id)
                    // An explicit texture entry wins over the material-effect fallback.
                    textures[texture] ?: when (defs.materialEffect(texture)) {
                        // These material effects sound as water; effect 6 is silent.
                        2, 3, 4, 5, 8, 9 -> waterKind
                        6 -> noneKind
                        else -> UNKNOWN
                    }
                }
            }
            overlayCache[id] = kind
        }
        return kind
    }

    /**
     * Kind for a scene material as [RenderedTile] packs it: overlay materials take the overlay route, everything
     * else is an underlay id.
     */
    fun materialKind(material: Int, defs: FloorDefs): Int =
        if (RenderedTile.isOverlayMaterial(material)) overlayKind(RenderedTile.rawOf(material), defs)
        else underlayKind(material, defs)

    /** Kind for a walked-on loc — its loc entry, else its texture's entry when it has one. */
    fun locKind(locId: Int, texture: Int): Int =
        locs[locId]
            ?: (if (texture >= 0) textures[texture] ?: UNKNOWN else UNKNOWN)

    /**
     * Caches are declared after the methods but initialised in constructor order, before any
     * method can run.
     */
    private val underlayCache = IntArray(256) { UNSET }
    private val overlayCache = IntArray(256) { UNSET }

    // Ids of the "water" and "none" kinds, used for overlays resolved by material effect.
    private val waterKind = kindId("water")
    private val noneKind = kindId("none")

    companion object {
        /** No surface matched. */
        const val UNKNOWN = -1

        /** The overlay is a hole. */
        const val HOLE = -2

        /** A scene material with nothing drawn. */
        const val EMPTY = -3

        // Int.MIN_VALUE cannot collide with a kind id or with the negative specials -1, -2 and -3.
        private const val UNSET = Int.MIN_VALUE

        /** The table bundled inside the client jar. */
        const val RESOURCE = "/footsteps/surfaces.txt"

        /**
         * Load the file named by the `obnoria.footsteps.table` system property when set, else the jar's own.
         * A missing bundled table throws rather than becoming silence.
         */
        fun load(): SurfaceTable {
            val override = System.getProperty("obnoria.footsteps.table")
            // A blank property falls through to the bundled table; an unreadable override file
            // throws from readText.
            if (!override.isNullOrBlank()) {
                return parse(File(override).readText(), override)
            }
            val text = SurfaceTable::class.java.getResourceAsStream(RESOURCE)
                ?.use { String(it.readBytes()) }
                ?: throw IllegalStateException("$RESOURCE is missing from the client")
            return parse(text, RESOURCE)
        }

        /**
         * Throws on anything malformed, so that an entry that does not apply is never silently ignored.
         */
        fun parse(text: String, source: String = "surfaces.txt"): SurfaceTable {
            // Key → first line number, so every duplicate, whatever its prefix, fails and reports
            // where it first appeared.
            val seen = HashMap<String, Int>()
            val kindNames = ArrayList<String>()
            val folders = ArrayList<String?>()
            val gainEntries = ArrayList<Pair<String, Double>>()
            val idEntries = ArrayList<Triple<String, String, Int>>()
            for ((i, raw) in text.lineSequence().withIndex()) {
                val lineNo = i + 1
                // Everything after '#' is a comment, so '#' can never appear inside a key or
                // value.
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                val sep = line.indexOf('=')
                // sep > 0 rejects both a missing '=' and a line that starts with '='.
                require(sep > 0) { "$source:$lineNo: expected key = value, got '$line'" }
                val key = line.substring(0, sep).trim()
                val value = line.substring(sep + 1).trim()
                require(key.isNotEmpty() && value.isNotEmpty()) { "$source:$lineNo: empty key or value" }
                val previous = seen.put(key, lineNo)
                require(previous == null) { "$source:$lineNo: duplicate key '$key' (first on line $previous)" }
                when {
                    key.startsWith("kind.") -> {
                        // Kind ids follow declaration order: the first kind.* line is id 0.
                        kindNames += key.removePrefix("kind.")
                        // "-" declares a silent kind whose folder is null.
                        folders += if (value == "-") null else value
                    }
                    key.startsWith("gain.") -> gainEntries +=
                        key.removePrefix("gain.") to (value.toDoubleOrNull()
                            ?: throw IllegalArgumentException("$source:$lineNo: gain '$value' is not a number"))
                    else -> idEntries += Triple(key, value, lineNo)
                }
            }
            // Gains and id entries are resolved after the whole file is read, so they may name
            // kinds declared further down.
            val gains = DoubleArray(kindNames.size)
            for ((kind, db) in gainEntries) {
                val id = kindNames.indexOf(kind)
                require(id >= 0) { "$source: gain for undeclared kind '$kind'" }
                gains[id] = db
            }
            val textures = HashMap<Int, Int>()
            val underlays = HashMap<Int, Int>()
            val overlays = HashMap<Int, Int>()
            val locs = HashMap<Int, Int>()
            for ((key, value, lineNo) in idEntries) {
                val kind = kindNames.indexOf(value)
                require(kind >= 0) { "$source:$lineNo: '$key' names undeclared kind '$value'" }
                val (target, digits) = when {
                    // "loc" is tested before the single letters so loc keys are never read as
                    // another prefix.
                    key.startsWith("loc") -> locs to key.removePrefix("loc")
                    key.startsWith("t") -> textures to key.removePrefix("t")
                    key.startsWith("u") -> underlays to key.removePrefix("u")
                    key.startsWith("o") -> overlays to key.removePrefix("o")
                    else -> throw IllegalArgumentException("$source:$lineNo: unknown key '$key'")
                }
                // Negative or non-numeric ids are rejected, e.g. "t" alone or "u-3".
                val id = digits.toIntOrNull()?.takeIf { it >= 0 }
                    ?: throw IllegalArgumentException("$source:$lineNo: '$key' has no id")
                // Underlay and overlay ids must fit the raw byte range 1..255 that the lookups
                // mask to; texture and loc ids need only be non-negative.
                require(target !== underlays && target !== overlays || id in 1..255) {
                    "$source:$lineNo: '$key' is not a raw floor id (1..255)"
                }
                target[id] = kind
            }
            return SurfaceTable(kindNames, folders, gains, textures, underlays, overlays, locs)
        }
    }
}
