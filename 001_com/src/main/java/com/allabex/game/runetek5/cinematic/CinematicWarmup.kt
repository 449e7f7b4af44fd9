/*
 * Holds each shot in turn until enough time and frames have passed, and advances past the last one
 * to complete; any call with ready false restarts from the first shot.
 */
package com.allabex.game.runetek5.cinematic

internal class CinematicWarmup(private val shots: List<CineShot>) {
    private var index = 0
    private var since = 0L
    private var frames = 0

    val shot: CineShot? get() = shots.getOrNull(index)
    val complete: Boolean get() = index >= shots.size

    fun advance(now: Long, ready: Boolean) {
        if (!ready) {
            index = 0; since = 0L; frames = 0; return
        }
        if (complete) return
        if (since == 0L) since = now
        frames++
        val elapsed = now - since
        val minimum = if (index == shots.lastIndex) 700_000_000L else 1_000_000_000L
        // Advances after the minimum span with at least 24 frames, or after 3_000_000_000
        // regardless of frames.
        if ((elapsed >= minimum && frames >= 24) || elapsed >= 3_000_000_000L) {
            index++; since = now; frames = 0
        }
    }
}
