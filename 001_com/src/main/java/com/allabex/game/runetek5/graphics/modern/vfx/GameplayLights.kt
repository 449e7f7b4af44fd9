package com.allabex.game.runetek5.graphics.modern.vfx

/**
 * Short-lived point lights raised by gameplay (hits, kills, power casts). Each light has a colour,
 * a radius in tiles, a lifetime and an owner (the player index that caused it), and may start
 * after a delay. [active] lists the lights lit at a given time, with their current strength.
 */
object GameplayLights {

    class Light(
        @JvmField val x: Float,
        @JvmField val y: Float,
        @JvmField val z: Float,
        @JvmField val rgb: Int,
        @JvmField val radiusTiles: Float,
        @JvmField val startMs: Long,
        @JvmField val endMs: Long,
        @JvmField val flicker: Boolean,
        @JvmField val owner: Int,
    ) {
        /** 1 at the start, fading to 0 at the end; a flickering light wavers around that. */
        fun strength(now: Long): Float {
            // The end time is exclusive, and a delayed light reads 0 until it starts.
            if (now < startMs || now >= endMs) return 0f
            // Linear fade over the lifetime. A 1000 ms light 250 ms after its start gives 0.75.
            val fade = 1f - (now - startMs).toFloat() / (endMs - startMs).toFloat()
            if (!flicker) return fade
            // Keeps the strength between 0.7 and 1.0 of the fade. Adding owner shifts the phase,
            // so lights of different owners do not pulse in step.
            val wobble = 0.85f + 0.15f * kotlin.math.sin((now - startMs) * 0.05f + owner)
            return fade * wobble
        }
    }

    private const val MAX_LIGHTS = 64

    private val lights = ArrayList<Light>()

    /**
     * Lights ([rgb], [radiusTiles] tiles) at (x, y, z) for [ms] milliseconds, starting [delayMs]
     * from now. When the list is full the oldest light makes room.
     */
    fun flash(x: Float, y: Float, z: Float, rgb: Int, radiusTiles: Float, ms: Int, flicker: Boolean, owner: Int, delayMs: Int = 0) {
        // A zero or negative lifetime adds nothing. A negative delay is clamped so the light
        // starts now.
        if (ms <= 0) return
        val start = System.currentTimeMillis() + delayMs.coerceAtLeast(0)
        synchronized(lights) {
            // Ended lights are pruned first so they do not count against MAX_LIGHTS.
            prune(System.currentTimeMillis())
            // Index 0 is the earliest added, not the one ending soonest.
            if (lights.size >= MAX_LIGHTS) lights.removeAt(0)
            lights += Light(x, y, z, rgb, radiusTiles, start, start + ms, flicker, owner)
        }
    }

    /** The same, with a height in whole world units. */
    fun flash(x: Float, y: Int, z: Float, rgb: Int, radiusTiles: Float, ms: Int, flicker: Boolean, owner: Int, delayMs: Int = 0) =
        flash(x, y.toFloat(), z, rgb, radiusTiles, ms, flicker, owner, delayMs)

    /** Puts out every light raised by [owner]. */
    fun cancel(owner: Int) {
        synchronized(lights) { lights.removeAll { it.owner == owner } }
    }

    fun clear() {
        synchronized(lights) { lights.clear() }
    }

    /** Lights not yet ended (including ones still waiting on their delay). */
    fun count(): Int = synchronized(lights) {
        prune(System.currentTimeMillis())
        lights.size
    }

    /** The lights lit at [now]. */
    fun active(now: Long = System.currentTimeMillis()): List<Light> = synchronized(lights) {
        prune(now)
        // Delayed lights stay in the list but are left out until their start time.
        lights.filter { now >= it.startMs }
    }

    private fun prune(now: Long) {
        lights.removeAll { now >= it.endMs }
    }
}
