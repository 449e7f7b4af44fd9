package com.allabex.game.runetek5.enemy

/**
 * A time window opened by a cue, which closes again once its time has passed.
 */
class CueWindow {
    /**
     * Long.MIN_VALUE keeps active false for any time until the first cue.
     */
    private var untilMs: Long = Long.MIN_VALUE

    /** [ms] from now the cue is open for; a later cue extends, never shortens. */
    fun cue(nowMs: Long, ms: Int) {
        // maxOf means a shorter cue arriving inside a longer one leaves the later end in place.
        untilMs = maxOf(untilMs, nowMs + ms)
    }

    /** True while a cue is open. */
    fun active(nowMs: Long): Boolean = nowMs < untilMs
}
