package com.allabex.game.runetek5.movement.combat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/**
 * The autocast spell table, read from the bundled [RESOURCE]. It joins the
 * spell name, its config id, the projectile graphic, and the cast and hit
 * spots the client needs to animate the spell, so these facts are loaded
 * from one file instead of being hardcoded.
 */
object SpellTable {
    const val RESOURCE = "/motion/combat/spell-projectiles.json"

    /**
     * One autocast spell's keys: an id is {@code -1} where the spell has no
     * such asset. [arc] is the launch arc; [element] defaults to 'special'
     * when the table gives none.
     */
    class Spell(
        @JvmField val config: Int,
        @JvmField val name: String,
        @JvmField val projectile: Int,
        @JvmField val castSpot: Int,
        @JvmField val castSpotHeight: Int,
        @JvmField val hitSpot: Int,
        @JvmField val arc: Int,
        @JvmField val element: String,
    )

    @Volatile private var byConfig: Map<Int, Spell>? = null

    @Volatile private var projectiles: Set<Int> = emptySet()

    private var failed = false

    /**
     * Read and parse the table once, synchronized. A failed load is
     * remembered and not retried; it then returns null.
     */
    @JvmStatic
    @Synchronized
    fun warm(): Map<Int, Spell>? {
        // The fast path returns the cached map; since the method is synchronized, concurrent first
        // callers wait and read once.
        byConfig?.let { return it }
        if (failed) return null
        return try {
            val text =
                SpellTable::class.java.getResourceAsStream(RESOURCE)?.use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
                    ?: error("no $RESOURCE in the client")
            val table = parse(text)
            // byConfig is set before projectiles, but both writes happen inside the same
            // synchronized call, so callers that go through warm() see both.
            byConfig = table
            // Ids of -1 mean no projectile and are dropped, so isSpellProjectile(-1) is false.
            projectiles = table.values.map { it.projectile }.filter { it >= 0 }.toSet()
            System.err.println("[Combat] spell table: ${table.size} autocast spells")
            table
        } catch (exception: Exception) {
            // Sticky: later calls return null at once instead of re-reading the resource each
            // frame.
            failed = true
            System.err.println("[Combat] could not load the spell table: $exception")
            null
        }
    }

    /** The spell for a config id - null when it is not in the table. */
    @JvmStatic
    fun spell(config: Int): Spell? = warm()?.get(config)

    /** True for any autocast spell's projectile graphic in the table. */
    @JvmStatic
    fun isSpellProjectile(graphic: Int): Boolean {
        // Called only to force the load; projectiles stays empty if it failed, so the answer is
        // false.
        warm()
        return graphic in projectiles
    }

    /**
     * The element of the spell launching the projectile graphic, null for a
     * graphic no spell in the table uses.
     */
    @JvmStatic
    fun elementOf(graphic: Int): String? = byProjectile(graphic)?.element

    /**
     * The first spell whose projectile is {@code graphic}; null for a
     * projectile no spell in the table launches.
     */
    @JvmStatic
    fun byProjectile(graphic: Int): Spell? = warm()?.values?.firstOrNull { it.projectile == graphic }

    /** Parse the JSON into the config-keyed table. */
    @JvmStatic
    fun parse(text: String): Map<Int, Spell> {
        // A root that is not an object, or lacks "byConfig", throws a cast error; warm() catches
        // it and marks the table failed for good.
        val root = Json.parseToJsonElement(text) as JsonObject
        val out = HashMap<Int, Spell>()
        for ((key, value) in root["byConfig"] as JsonObject) {
            val spell = value as JsonObject
            val cast = spell["castSpot"] as? JsonObject
            val hit = spell["hitSpot"] as? JsonObject
            // Keys are config ids as strings; a non-numeric key throws NumberFormatException and
            // fails the whole load, not just that entry.
            out[key.toInt()] =
                Spell(
                    config = key.toInt(),
                    name =
                        (spell["spell"] as JsonPrimitive)
                            .content,
                    projectile =
                        (spell["projectile"] as JsonPrimitive)
                            .intOrNull ?: -1,
                    castSpot =
                        (cast?.get("id") as? JsonPrimitive)?.intOrNull ?: -1,
                    castSpotHeight =
                        (cast?.get("height") as? JsonPrimitive)?.intOrNull ?: 0,
                    hitSpot =
                        (hit?.get("id") as? JsonPrimitive)?.intOrNull ?: -1,
                    arc = (spell["arc"] as? JsonPrimitive)?.intOrNull ?: 0,
                    element = (spell["element"] as? JsonPrimitive)?.content ?: "special",
                )
        }
        // Two entries sharing a projectile are both kept; byProjectile returns whichever HashMap
        // iteration yields first.
        return out
    }
}
