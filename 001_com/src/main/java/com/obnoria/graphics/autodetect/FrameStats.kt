package com.obnoria.graphics.autodetect

import java.util.Locale
import kotlin.math.ceil

/**
 * Percentile summary of a set of frame times plus the number of frames they cover. The count is a
 * field of its own rather than the array length, because the source buffer may be only partly
 * filled. `p50` maps to the usual "average fps", `p95`/`p99` to the slow frames that read as stutter.
 *
 * [fps] is derived from the median; [lowFps] ("1 % low") from the p99.
 */
public data class FrameStats(
    val frames: Int,
    val p50Ms: Double,
    val p95Ms: Double,
    val p99Ms: Double,
) {
    /**
     * A zero or negative median yields 0 rather than Int.MAX_VALUE from 1000.0 / 0.0. The division
     * truncates: p50 16.67 ms gives 59 fps, not 60.
     */
    val fps: Int get() = if (p50Ms <= 0.0) 0 else (1000.0 / p50Ms).toInt()
    val lowFps: Int get() = if (p99Ms <= 0.0) 0 else (1000.0 / p99Ms).toInt()

    override fun toString(): String =
        "frames=$frames p50=%.2fms p95=%.2fms p99=%.2fms (%d fps, 1%% low %d)".format(
            Locale.ROOT, p50Ms, p95Ms, p99Ms, fps, lowFps,
        )

    public companion object {
        /**
         * Summarise the first [count] values of [nanos] (frame times in nanoseconds). The reported
         * [frames] is always [count], not the buffer length.
         */
        @JvmStatic
        public fun of(nanos: LongArray, count: Int = nanos.size): FrameStats {
            if (count <= 0) return FrameStats(0, 0.0, 0.0, 0.0)
            // copyOf(count) sorts a copy, so the caller's buffer keeps its order. A count above
            // the array size pads the copy with zeros.
            val sorted = nanos.copyOf(count).apply { sort() }
            // Nearest-rank percentile, in milliseconds.
            fun at(q: Double): Double {
                // With count = 10, q = 0.95 gives ceil(9.5) - 1 = 9 (the slowest frame) and q =
                // 0.50 gives index 4. The clamp keeps the index in range.
                val idx = (ceil(q * count).toInt() - 1).coerceIn(0, count - 1)
                return sorted[idx] / 1_000_000.0 // ns to ms
            }
            return FrameStats(count, at(0.50), at(0.95), at(0.99))
        }
    }
}
