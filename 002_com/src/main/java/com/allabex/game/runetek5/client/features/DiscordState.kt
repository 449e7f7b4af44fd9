package com.allabex.game.runetek5.client.features

/**
 * The presence engine: a stack of the [DiscordGameEvent]s seen, each with when it started and was
 * last seen. The event of highest priority (the newest among equals) is pushed to the [sink]
 * whenever the stack changes.
 */
class DiscordState(private val clock: () -> Long, private val sink: DiscordSink) {

    /**
     * start is when the event started; updated is when it was last seen. Timeouts use updated.
     */
    private class Entry(@JvmField val event: DiscordGameEvent, @JvmField var start: Long, @JvmField var updated: Long)

    private val events = ArrayList<Entry>()

    /** The large image's tooltip. */
    @JvmField var largeImageText: String = ""

    /** 0: time since the first event, 1: time since the shown event started, 2: no time. */
    @JvmField var elapsedMode: Int = 0

    /** How long an event that times out stays after it was last seen. */
    @JvmField var timeoutMillis: Long = 300_000L

    /** The activity pushed last, null when nothing is shown. */
    @JvmField var lastActivity: DiscordActivity? = null

    fun eventCount(): Int = events.size

    fun eventAt(index: Int): DiscordGameEvent = events[index].event

    /** Empties the stack and clears the presence. */
    fun reset() {
        events.clear()
        lastActivity = null
        sink.update(null)
    }

    /**
     * Pushes [event] (or marks it seen again), first dropping the events it clears, then shows the
     * top of the stack.
     */
    fun triggerEvent(event: DiscordGameEvent) {
        val now = clock()
        if (event.shouldClear) {
            // The triggering event is never cleared here, even when it is itself clearable.
            events.removeAll { it.event !== event && it.event.shouldBeCleared }
        }
        // Events match by identity, so equal but distinct event objects become separate entries.
        val existing = events.firstOrNull { it.event === event }
        if (existing != null) {
            existing.updated = now
            // Without a restart, the start is kept and the shown elapsed time carries on.
            if (event.shouldRestart) existing.start = now
            // Moves to the top among events of equal priority.
            events.remove(existing)
            events.add(existing)
        } else {
            events.add(Entry(event, now, now))
        }
        update()
    }

    /** Drops the events that time out and have not been seen for [timeoutMillis]. */
    fun checkForTimeout() {
        val now = clock()
        val removed = events.removeAll { it.event.shouldTimeout && now - it.updated >= timeoutMillis }
        // The sink is told only when something was actually dropped.
        if (removed) update()
    }

    private fun update() {
        var top: Entry? = null
        for (entry in events) {
            // With >=, the last entry among equal priorities wins, which is the most recently
            // pushed.
            if (top == null || entry.event.priority >= top.event.priority) top = entry
        }
        if (top == null) {
            lastActivity = null
            sink.update(null)
            return
        }
        val start = when (elapsedMode) {
            1 -> top.start
            2 -> 0L
            else -> events.minOf { it.start }
        }
        val activity = DiscordActivity(
            top.event.state.orEmpty(),
            top.event.details.orEmpty(),
            largeImageText,
            top.event.imageKey,
            start,
        )
        // An activity equal to the last one is not pushed again.
        if (activity == lastActivity) return
        lastActivity = activity
        sink.update(activity)
    }
}
