package com.allabex.game.runetek5.client.input.camera

import java.util.concurrent.atomic.AtomicLong

/**
 * Mouse motion, accumulated lock-free and drained once per rendered frame by the caller rather than
 * applied once per mouse event.
 */
class LookAccumulator {
    private val x = AtomicLong()
    private val y = AtomicLong()
    private val events = AtomicLong()

    /** When the most recent movement arrived, or 0 if it never has. */
    @Volatile var lastEventNanos = 0L
        private set

    /** Record one movement. Safe to call from another thread concurrently with [drain]. */
    fun add(dx: Int, dy: Int) {
        // Sums are kept as Long so many large movements between drains cannot overflow.
        if (dx != 0) x.addAndGet(dx.toLong())
        if (dy != 0) y.addAndGet(dy.toLong())
        events.incrementAndGet()
        // This is stamped after the counters are updated, so a concurrent drain may take the
        // movement and leave this time newer than any data still pending.
        lastEventNanos = System.nanoTime()
    }

    /**
     * Take and reset the movement accumulated since the last call. [out] is filled with
     * `(dx, dy, events)`; the three counters are not read atomically together.
     */
    fun drain(out: LongArray) {
        // Each counter is swapped to zero on its own, so a movement can be split across two
        // drains, but none is lost or counted twice.
        out[0] = x.getAndSet(0); out[1] = y.getAndSet(0); out[2] = events.getAndSet(0)
    }

    /** Drop the movement accumulated so far. */
    fun discard() {
        // Unlike drain, this throws away movement that arrives in the middle of the call.
        x.set(0); y.set(0); events.set(0)
    }
}
