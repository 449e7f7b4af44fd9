package com.allabex.game.runetek5.graphics.modern.material

import com.allabex.game.runetek5.config.material.MaterialType

/**
 * Packs and animates the per-material UV scroll (`MaterialType.textureSpeedU/V`).
 *
 * The scroll is a time offset added to the texture coordinate, so the displacement never
 * accumulates and a surface stands still when both speeds are zero.
 */
object TextureScroll {
    /** Packed `0` — no scroll. */
    const val NONE = 0

    /** Packs the two signed speed bytes into the low 16 bits of an int. */
    inline fun pack(material: MaterialType): Int =
        ((material.textureSpeedU.toInt() and 0xFF) or ((material.textureSpeedV.toInt() and 0xFF) shl 8))

    /** Sign-extended U speed. */
    inline fun speedU(packed: Int): Float = ((packed shl 24).shr(24)).toFloat()

    /** Sign-extended V speed. */
    inline fun speedV(packed: Int): Float = ((packed shl 16).shr(24)).toFloat()

    /**
     * Seconds into a 128 s scroll cycle, kept small so the `speed * seconds` product stays well
     * inside float precision.
     */
    inline fun seconds(progressionMs: Int): Float {
        // The remainder keeps the sign, so a negative progression gives negative seconds down to
        // -127.999. For example, 130500 ms gives 2.5 s.
        return (progressionMs % 128_000) / 1_000f
    }

    /** Fractional texture offset for [speed] after [seconds]. */
    inline fun offset(seconds: Float, speed: Byte): Float {
        // Speed 64 moves one full texture repeat per second. For example, 2.5 s at speed -32 gives
        // -1.25, kept as -0.25 because the remainder keeps the sign.
        return (seconds * speed / 64f) % 1f
    }
}
