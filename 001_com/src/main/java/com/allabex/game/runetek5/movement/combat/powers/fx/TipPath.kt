package com.allabex.game.runetek5.movement.combat.powers.fx

/**
 * A clip's derived blade-tip track: flattened x,y,z samples taken at [rate] Hz from [t0Ms], with an
 * optional second tip ([tip2]). [at] linearly interpolates the sample array at any clip time.
 */
class TipPath(
    /** The power clip. */
    @JvmField val clip: String,
    @JvmField val family: String,
    /** Sample rate in Hz. */
    @JvmField val rate: Int,
    /** Clip time (ms) of sample 0. */
    @JvmField val t0Ms: Int,
    /** Contact instant (clip ms). */
    @JvmField val contactMs: Int,
    /** Active window (clip ms). */
    @JvmField val activeStartMs: Int,
    @JvmField val activeEndMs: Int,
    /** Blade index. */
    @JvmField val blade: Int,
    /** The tip points, flattened x,y,z. */
    @JvmField val tip: FloatArray,
    /** The second tip's points, if any. */
    @JvmField val tip2: FloatArray?,
) {
    /** Sample count of [tip]. */
    val samples: Int get() = tip.size / 3

    /** Absolute clip time (ms) of sample [index]. */
    fun sampleMs(index: Int): Double = t0Ms + index * 1000.0 / rate

    /**
     * Interpolates the tip position at [clipMs] into [out] (x,y,z), choosing [tip2] via [second]. Returns
     * false ([out] untouched) when the track is absent or empty.
     */
    fun at(clipMs: Double, out: FloatArray, second: Boolean = false): Boolean {
        val series = (if (second) tip2 else tip) ?: return false
        val n = series.size / 3
        if (n == 0) return false
        // Fractional sample index, clamped so times before t0Ms or past the end hold the first or
        // last sample. Example: rate 60, t0Ms 100, clipMs 125 gives f = 1.5.
        val f = ((clipMs - t0Ms) * rate / 1000.0).coerceIn(0.0, (n - 1).toDouble())
        // The extra clamp keeps i inside the array when f equals n - 1.
        val i = f.toInt().coerceAtMost(n - 1)
        // At the last sample j equals i, so t = 0 and the point is returned as is; a single-sample
        // track works the same way.
        val j = (i + 1).coerceAtMost(n - 1)
        val t = (f - i).toFloat()
        for (k in 0..2) {
            val a = series[i * 3 + k]
            out[k] = a + (series[j * 3 + k] - a) * t
        }
        return true
    }
}
