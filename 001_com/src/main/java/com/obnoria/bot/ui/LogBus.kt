package com.obnoria.bot.ui

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.collections.ArrayDeque

/**
 * Process-wide log model the panels read from. It keeps a bounded history so a panel created
 * after a line was written can still show the backlog.
 */
object LogBus {

    class Line(val timestamp: Long, val text: String, val isError: Boolean)

    /**
     * ArrayDeque is not thread-safe, so every access goes through synchronized(history).
     */
    private val history = ArrayDeque<Line>()
    private val listeners = CopyOnWriteArrayList<(Line) -> Unit>()

    /** Maximum number of lines kept in the history, clamped to 100..50,000. */
    @Volatile
    var capacity: Int = 2_000
        set(value) {
            field = value.coerceIn(100, 50_000)
            // Lowering the capacity drops the oldest lines at once instead of waiting for the next
            // publish.
            synchronized(history) { trim() }
        }

    fun publish(text: String, isError: Boolean) {
        val line = Line(System.currentTimeMillis(), text.trimEnd('\n', '\r'), isError)
        synchronized(history) {
            history.addLast(line)
            trim()
        }
        // Listeners are called outside the lock, on the publishing thread, so a slow listener does
        // not block other publishers.
        listeners.forEach { it(line) }
    }

    /**
     * Returns the current backlog and registers [listener] for lines published afterwards.
     */
    fun subscribe(listener: (Line) -> Unit): List<Line> {
        // The backlog is copied before the listener is added, so a line published between the two
        // steps can be missed, but it is never delivered twice.
        val snapshot = synchronized(history) { history.toList() }
        listeners.add(listener)
        return snapshot
    }

    fun clear() = synchronized(history) { history.clear() }

    fun snapshot(): List<Line> = synchronized(history) { history.toList() }

    private fun trim() {
        while (history.size > capacity) history.removeFirst()
    }
}
