package com.allabex.game.runetek5.enemy

/**
 * Keeps hit reactions at least [gap] seconds apart. A staggering hit that
 * arrives too soon is deferred until the gap has passed; any other is dropped.
 */
class HitReactGate(private val gap: Double = 0.4) {
    enum class Decision {
        /** No reaction within the gap: start now. */
        START,
        /** Too soon and not staggering: drop the hit. */
        DROP,
        /** Too soon but staggering: wait for [release]. */
        DEFER,
    }

    private var last: Double = Double.NEGATIVE_INFINITY
    var due: Double = Double.NaN
        private set

    /** [stagger] — the hit changes motion. */
    fun offer(stagger: Boolean, now: Double): Decision {
        // gap passed: this hit starts a new window.
        if (now - last >= gap) {
            last = now
            due = Double.NaN
            return Decision.START
        }
        // Only the newest deferred hit is kept; an earlier pending one is replaced and not played
        // twice.
        if (!stagger) return Decision.DROP
        // Due is measured from the last start, not from now, so repeated defers keep the same due
        // time.
        due = last + gap
        return Decision.DEFER
    }

    /** True once a deferred hit is due: play it now and the window
     * restarts. */
    fun release(now: Double): Boolean {
        // A NaN due means nothing is pending.
        if (due.isNaN() || now < due) return false
        // The window restarts at the release time, which may be later than due.
        last = now
        due = Double.NaN
        return true
    }

    fun clear() {
        last = Double.NEGATIVE_INFINITY
        due = Double.NaN
    }
}
