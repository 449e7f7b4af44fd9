package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginImage

/**
 * The arrows of the boosts displays, drawn in code: a green up arrow for a buffed stat's next
 * change and a red down arrow for a debuffed one, at info box size and at the compact row's 16 px.
 */
object BoostImages {
    /**
     * Opaque ARGB colours: green for buffed, red for debuffed.
     */
    private const val BUFFED_COLOUR = -0xff3400
    private const val DEBUFFED_COLOUR = -0x33ffff
    private const val LARGE = 25
    private const val SMALL = 16

    /**
     * Each arrow is built on first use and then reused, so every caller gets the same image.
     */
    private val buffed by lazy { arrow(LARGE, true, BUFFED_COLOUR) }
    private val debuffed by lazy { arrow(LARGE, false, DEBUFFED_COLOUR) }
    private val buffedSmall by lazy { arrow(SMALL, true, BUFFED_COLOUR) }
    private val debuffedSmall by lazy { arrow(SMALL, false, DEBUFFED_COLOUR) }

    @JvmStatic fun buffed(): PluginImage = buffed

    @JvmStatic fun debuffed(): PluginImage = debuffed

    @JvmStatic fun buffedSmall(): PluginImage = buffedSmall

    @JvmStatic fun debuffedSmall(): PluginImage = debuffedSmall

    /** A [size]-square arrow, a triangle head over a shaft, pointing up when [up]. */
    private fun arrow(size: Int, up: Boolean, argb: Int): PluginImage {
        val pixels = IntArray(size * size)
        val half = size / 2
        val headRows = half
        // The shaft's half-width is 4 for size 25, giving 9 pixels across, and 2 for size 16,
        // giving 5.
        val shaft = maxOf(1, size / 6)
        for (row in 0 until size) {
            val y = if (up) row else size - 1 - row
            if (row < headRows) {
                // For size 25: half is 12 and reach is row * 12 / 11. Row 0 is one pixel wide and
                // row 11 spans all 25.
                val reach = row * half / maxOf(1, headRows - 1)
                // The bounds check matters at size 16, where the widest head row would reach x =
                // 16.
                for (x in half - reach..half + reach) if (x in 0 until size) pixels[y * size + x] = argb
            } else {
                for (x in half - shaft..half + shaft) if (x in 0 until size) pixels[y * size + x] = argb
            }
        }
        return PluginImage(size, size, pixels)
    }
}
