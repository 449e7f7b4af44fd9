package com.allabex.game.runetek5.cinematic.look

import com.allabex.game.runetek5.cinematic.CinematicSpace
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.scene.MapRegion
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.abs

/*
    Converts authored tile coordinates into scene coordinates, relative to the loaded map
    region's base.
*/
internal object LookSpace {
    /* One tile in scene units. */
    const val TILE = 512f

    /* Whether a map region with a scene is loaded. */
    fun ready(): Boolean = Resource.mapRegion?.scene != null

    /* Tile coordinates shifted by CinematicSpace and made relative to the region's base. */
    fun sceneX(tileX: Double): Float =
        ((tileX + CinematicSpace.dx - (Resource.mapRegion?.baseCoordinates?.x ?: 0)) * TILE).toFloat()
    /**
     * Authored Y becomes scene Z.
     */
    fun sceneZ(tileY: Double): Float =
        ((tileY + CinematicSpace.dy - (Resource.mapRegion?.baseCoordinates?.y ?: 0)) * TILE).toFloat()

    /* Ground height at the point, raised by `h` tiles. */
    fun sceneY(x: Float, z: Float, plane: Int, h: Double): Float {
        val ground = try {
            // The plane is clamped to 0-3 so out-of-range planes still read a height.
            MapRegion.tileheightForAbsolutePosition(x.toInt(), z.toInt(), plane.coerceIn(0, 3))
        } catch (e: RuntimeException) {
            /* no height available: use 0 */
            0
        }
        // For example, ground 0 with h of 1.2 gives -614.4, which is 1.2 tiles above the ground.
        return (ground - h * TILE).toFloat()
    }
}

/* Lenient reads of JSON values. */
internal fun JsonElement?.num(d: Double = 0.0): Double = (this as? JsonPrimitive)?.doubleOrNull ?: d

internal fun JsonObject.num(key: String, d: Double = 0.0): Double = this[key].num(d)

/**
 * Returns null for numbers and other non-string primitives.
 */
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * Elements that are not numbers are dropped, so the result can be shorter than the array; a
 * non-primitive element throws.
 */
internal fun JsonElement?.floats(): FloatArray? = (this as? JsonArray)
    ?.mapNotNull { it.jsonPrimitive.floatOrNull }?.toFloatArray()

/* `[r,g,b]` in 0-1 or 0-255 (taken as 0-255 when any part exceeds 1), or an RGB hex string. */
internal fun JsonElement?.colour(): FloatArray? {
    if (this is JsonPrimitive && this.isString) {
        // An unparsable hex string yields null rather than a default colour.
        val hex = this.content.removePrefix("#").toIntOrNull(16) ?: return null
        return floatArrayOf(
            ((hex shr 16) and 0xFF) / 255f,
            ((hex shr 8) and 0xFF) / 255f,
            (hex and 0xFF) / 255f
        )
    }
    val c = floats() ?: return null
    // Extra components past the third are ignored.
    if (c.size < 3) return null
    // A small tolerance keeps values that are only slightly over 1 read on the 0-1 scale; for
    // example, [255,128,0] becomes roughly [1, 0.5, 0].
    val uint8 = c.any { it > 1.0001f }
    val s = if (uint8) 1f / 255f else 1f
    return floatArrayOf(c[0] * s, c[1] * s, c[2] * s)
}

/*
    Reads a look field's vector. The tint fields (particle/shadow/highlight) given as an array
    must hold exactly three finite, non-negative values, which pass through unscaled; anything
    else is read as a colour.
*/
internal fun JsonElement?.lookVector(field: String): FloatArray? {
    val colourField =
        field == "particle_tint" || field == "shadow_tint" || field == "highlight_tint"
    if (colourField && this is JsonArray) {
        val v = floats() ?: return null
        if (v.size != 3) return null
        // Rejects NaN, infinities and negatives; the NaN case fails because every comparison with
        // NaN is false.
        if (v.any { !(abs(it) <= Float.MAX_VALUE && !(it < 0f)) }) return null
        return v
    }
    return colour()
}
