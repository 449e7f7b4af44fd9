/*
 * Hands out reused step events, newest spare first. Once 64 spares are held, returned events are
 * dropped.
 */
package com.allabex.game.runetek5.sound.footsteps

/** Recycles step events, keeping at most 64 spares. */
class StepPool {
    private val free = ArrayList<StepEvent>()
    fun take(): StepEvent = if (free.isEmpty()) StepEvent() else free.removeAt(free.size - 1)
    fun give(event: StepEvent) {
        if (free.size < 64) free.add(event)
    }
    fun giveAll(events: MutableList<StepEvent>) {
        for (e in events) give(e)
        // Clearing the list means a later giveAll on it doesn't pool the same events twice.
        events.clear()
    }
}
