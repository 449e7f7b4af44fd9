package com.allabex.game.runetek5.movement.combat.powers.fx

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

/**
 * One layer of a visual effect. Typed accessors read per-layer parameters
 * from the raw [fields].
 */
class VfxLayer(
    /** Layer kind. */
    @JvmField val kind: String,
    @JvmField val at: String,
    /** NO_HIT | EVERY_HIT | LAST_HIT | N. */
    @JvmField val hit: Int,
    @JvmField val offsetMs: Int,
    @JvmField val durMs: Int,
    @JvmField val bodyClock: Boolean,
    @JvmField val anchor: String,
    @JvmField val core: Int,
    @JvmField val edge: Int,
    @JvmField val size: Float,
    @JvmField val key: Boolean,
    /** The raw layer parameters. */
    @JvmField val fields: JsonObject,
    @JvmField val scene: Map<String, Float>?,
) {
    /** A float param when provided; [f] otherwise. */
    fun num(name: String, f: Float): Float {
        val p = prim(name)
        // Non-numeric values fall back to f as well as missing ones.
        return if (p != null) p.doubleOrNull?.toFloat() ?: f else f
    }

    /** An int param when provided; [i] otherwise. */
    fun int(name: String, i: Int): Int {
        val p = prim(name)
        // Fractional numbers are truncated toward zero, so 2.9 reads as 2.
        return if (p != null) p.intOrNull ?: p.doubleOrNull?.toInt() ?: i else i
    }

    /** A flag. */
    fun flag(name: String, f: Boolean = false): Boolean = prim(name)?.booleanOrNull ?: f

    /** A string param. */
    fun text(name: String, default: String = ""): String = prim(name)?.content ?: default

    /** A colour param parsed via hex. */
    fun colour(name: String, i: Int): Int =
        if (prim(name) != null) VfxSpec.hex(prim(name)!!.content) ?: i else i

    /**
     * A JSON null and a non-primitive value such as an object or array both count as missing, so
     * every accessor returns its default for them.
     */
    private fun prim(name: String): JsonPrimitive? = (fields[name] as? JsonPrimitive)
        ?.takeIf { it !is JsonNull }

    /** True if this layer's kind is one of the ribbon kinds. */
    val ribbon: Boolean
        get() = VfxSpec.RIBBONS.contains(kind)

    companion object {
        // hit holds one of these sentinels or a positive hit number N, so N must stay above zero
        // to avoid colliding with them.
        const val NO_HIT = 0
        const val EVERY_HIT = -1
        const val LAST_HIT = -2
    }
}
