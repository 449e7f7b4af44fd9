package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginImage
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2

/**
 * Builds the globe's layers as square client images.
 */
class XpGlobeImages {

    /** The background disc. */
    var under: PluginImage? = null
        private set

    /** The same disc in translucent black. */
    var dark: PluginImage? = null
        private set

    /** Everything that changes with the XP: the outline ring and the arc's stroke. */
    var over: PluginImage? = null
        private set

    private var underKey = ""
    private var overKey = ""

    /**
     * Rebuilds only the layers whose inputs changed. [canvas] is the side of the client image;
     * [orb] is the diameter of the round disc inside it.
     */
    fun update(orb: Int, canvas: Int, background: Int, outline: Int, outlineWidth: Int,
               arc: Int, arcWidth: Int, startDegrees: Double, sweepDegrees: Double) {
        val newUnderKey = "$orb/$canvas/$background"
        // The background and dark discs share the same geometry, so both are rebuilt together.
        if (newUnderKey != underKey || under == null) {
            underKey = newUnderKey
            under = disc(orb, canvas, background)
            dark = disc(orb, canvas, DARK)
        }

        // The sweep is rounded to a tenth of a degree so tiny changes reuse the cached image.
        val sweep = Math.rint(sweepDegrees * 10.0) / 10.0
        // The key holds every input to rings(), so any change forces a rebuild.
        val newOverKey = "$orb/$canvas/$outline/$outlineWidth/$arc/$arcWidth/$startDegrees/$sweep"
        if (newOverKey != overKey || over == null) {
            overKey = newOverKey
            over = rings(orb, canvas, outline, outlineWidth, arc, arcWidth, startDegrees, sweep)
        }
    }

    companion object {

        /** Translucent black for the dark disc. */
        private const val DARK = 0xB4000000.toInt()

        /** Subsamples per axis for antialiasing; 4x4 gives 16 coverage levels. */
        private const val SAMPLES = 4

        /** A round disc, antialiased at its edge, as translucent ARGB. */
        @JvmStatic
        fun disc(orb: Int, canvas: Int, colour: Int): PluginImage {
            val pixels = IntArray(canvas * canvas)
            val c = canvas / 2.0
            val r = orb / 2.0
            val fill = colour
            for (py in 0 until canvas) {
                for (px in 0 until canvas) {
                    var hits = 0
                    for (sy in 0 until SAMPLES) {
                        for (sx in 0 until SAMPLES) {
                            // Samples sit at the centres of a 4x4 subgrid. For example, sx = 0
                            // lies 0.125 px into the pixel.
                            val dx = px + (sx + 0.5) / SAMPLES - c
                            val dy = py + (sy + 0.5) / SAMPLES - c
                            if (dx * dx + dy * dy <= r * r) hits++
                        }
                    }
                    pixels[py * canvas + px] = cover(fill, hits)
                }
            }
            return PluginImage(canvas, canvas, pixels)
        }

        /** The outline ring and the arc, antialiased, in one image. */
        @JvmStatic
        fun rings(orb: Int, canvas: Int, outline: Int, outlineWidth: Int, arc: Int, arcWidth: Int,
                  startDegrees: Double, sweepDegrees: Double): PluginImage {
            val pixels = IntArray(canvas * canvas)
            val c = canvas / 2.0
            val r = orb / 2.0
            for (py in 0 until canvas) {
                for (px in 0 until canvas) {
                    var ringHits = 0
                    var arcHits = 0
                    for (sy in 0 until SAMPLES) {
                        for (sx in 0 until SAMPLES) {
                            val dx = px + (sx + 0.5) / SAMPLES - c
                            val dy = py + (sy + 0.5) / SAMPLES - c
                            val d = Math.sqrt(dx * dx + dy * dy)
                            // Both the ring and the arc are bands centred on radius r, with half
                            // their width on each side.
                            if (abs(d - r) <= outlineWidth / 2.0) ringHits++
                            if (abs(d - r) <= arcWidth / 2.0
                                && inSweep(dx, dy, startDegrees, sweepDegrees)) arcHits++
                        }
                    }
                    // The arc is drawn over the ring.
                    pixels[py * canvas + px] =
                        over(cover(arc, arcHits), cover(outline, ringHits))
                }
            }
            return PluginImage(canvas, canvas, pixels)
        }

        /**
         * Whether a point --- x right and y down, from the centre --- lies within the arc that
         * begins at [start] degrees; a positive [sweep] goes anticlockwise, and 0 degrees is
         * 3 o'clock.
         */
        @JvmStatic
        fun inSweep(dx: Double, dy: Double, start: Double, sweep: Double): Boolean {
            // A sweep of a full turn or more covers every angle.
            if (sweep >= 360 || sweep <= -360) return true
            if (sweep == 0.0) return false
            val angle = atan2(-dy, dx) * 180 / PI   // -y is up
            // A negative sweep measures clockwise from start by reversing the difference.
            val along = if (sweep > 0) angle - start else start - angle
            // This brings the offset into [0, 360), even for negative remainders. For example, -30
            // becomes 330.
            val wrapped = (along % 360 + 360) % 360
            return wrapped <= abs(sweep)
        }

        private fun cover(argb: Int, hits: Int): Int {
            if (hits == 0) return 0
            // Coverage scales the colour's own alpha. For example, with alpha 255 and 8 of 16
            // hits, the result is 127.
            val alpha = (argb ushr 24) * hits / (SAMPLES * SAMPLES)
            return (alpha shl 24) or (argb and 0xFFFFFF)
        }

        /** [top] composited over [bottom], both straight-alpha ARGB. */
        @JvmStatic
        fun over(top: Int, bottom: Int): Int {
            val ta = top ushr 24
            if (ta == 255) return top
            if (ta == 0) return bottom
            val ba = bottom ushr 24
            // Output alpha is ta + ba * (1 - ta). For example, ta 128 over ba 255 gives 255.
            val outA = ta + ba * (255 - ta) / 255
            if (outA == 0) return 0
            var argb = outA shl 24
            for (shift in intArrayOf(16, 8, 0)) {
                val t = (top shr shift) and 0xFF
                val b = (bottom shr shift) and 0xFF
                // Straight-alpha channels are weighted by their alpha contributions and then
                // divided back by the output alpha.
                val channel = (t * ta + b * ba * (255 - ta) / 255) / outA
                argb = argb or (channel.coerceIn(0, 255) shl shift)
            }
            return argb
        }
    }
}
