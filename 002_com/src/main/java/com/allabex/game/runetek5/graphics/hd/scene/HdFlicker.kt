package com.allabex.game.runetek5.graphics.hd.scene

import com.allabex.game.runetek5.cache.node.PointLight
import java.util.WeakHashMap
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Smooths flickering point-light intensities.
 *
 * Each light keeps an exponentially smoothed intensity together with the minimum and maximum raw
 * intensity seen in the current run. The smoothed value is mapped into [FLOOR, 1]; lights whose
 * intensity has actually varied additionally get a slow drift and a faster tremble, phased per
 * light.
 */
internal class HdFlicker {

    /** One entry per light: smoothed intensity, run minimum, run maximum. */
    private val state = WeakHashMap<PointLight, FloatArray>()

    /** Last nanotime each light was seen, so its history restarts after a gap. */
    private val lastUpdate = WeakHashMap<PointLight, LongArray>()

    /**
     * Return the intensity to relight [light] with at time [now] (nanoseconds).
     *
     * Weak-keyed, so a light that leaves the scene frees its history with it instead of
     * accumulating.
     */
    fun intensity(light: PointLight, now: Long): Float {
        val raw = light.intensity
        var s = state[light]
        var last = lastUpdate[light]
        // A light is restarted from its current raw value when it is new or not seen for over 250
        // ms, so a stale average cannot pull it.
        if (s == null || last == null || now - last[0] > MAX_GAP_NANOS) {
            s = floatArrayOf(raw, raw, raw)
            last = longArrayOf(now)
            state[light] = s
            lastUpdate[light] = last
        } else {
            // If now is behind the last time, dt is negative and the smoothing step is skipped.
            val dt = (now - last[0]) / 1.0e9f
            last[0] = now
            if (dt > 0f) {
                // Time-based blend factor that works with any frame rate, e.g. dt 0.3 s gives
                // alpha of about 0.63.
                val alpha = 1f - exp(-dt / TAU)
                s[0] += (raw - s[0]) * alpha
            }
            if (raw < s[1]) s[1] = raw
            if (raw > s[2]) s[2] = raw
        }
        // Map the smoothed intensity into [FLOOR, 1].
        val seen = FLOOR + (1f - FLOOR) * s[0]

        // Only lights whose intensity has actually varied get the drift and tremble.
        var out = seen
        // The range never narrows while updates keep coming; a gap of more than 250 ms is the only
        // thing that resets it.
        if (s[2] - s[1] > 0.01f) {
            // Per-light phase, so the lights do not pulse in unison.
            val phase = (System.identityHashCode(light) and 0x3ff) / 1024f * TWO_PI
            // Wrapping at one hour keeps t small enough for float sine arguments to stay precise.
            val t = (now % 3_600_000_000_000L) / 1.0e9f

            // Two sines at unrelated frequencies: a slow drift and a faster tremble.
            val drift = sin(TWO_PI * DRIFT_HZ * t + phase)
            val tremble = sin(TWO_PI * TREMBLE_HZ * t + phase * 1.7f)
            // Each sine term only dims, so the output can fall at most 10 percent below seen and
            // never rises above it.
            out *= 1f - DRIFT * (1f - drift) * 0.5f - TREMBLE * (1f - tremble) * 0.5f
        }
        return out
    }

    companion object {
        /** Filter time constant, seconds. */
        private const val TAU = 0.3f

        /** Output when the smoothed intensity is zero. */
        private const val FLOOR = 0.7f

        /** Longest gap between updates that keeps a light's history. */
        private const val MAX_GAP_NANOS = 250_000_000L

        /** Depth and frequency of the slow drift and the faster tremble. */
        private const val DRIFT = 0.06f
        private const val DRIFT_HZ = 1.1f
        private const val TREMBLE = 0.04f
        private const val TREMBLE_HZ = 4.3f

        private const val TWO_PI = (PI * 2.0).toFloat()
    }
}
