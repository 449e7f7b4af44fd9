package com.allabex.game.runetek5.movement.combat

/**
 * Fan-out bus for strike feedback. Each callback goes to every registered [Listener]; a listener
 * that throws a RuntimeException is logged to stderr and the remaining listeners still run.
 */
object StrikeFeedback {
    /**
     * The feedback surface. Every callback defaults to a no-op, so a listener overrides only
     * the ones it needs.
     */
    interface Listener {
        fun revealed(e: StrikeEvent): Unit {}

        fun contact(e: StrikeEvent): Unit {}

        fun refused(seq: Int): Unit {}

        fun verdict(e: StrikeEvent): Unit {}

        fun held(e: StrikeEvent, dueMs: Long): Unit {}

        fun unanswered(): Unit {}
    }

    /**
     * Copy-on-write lets callbacks fan out while other threads register or unregister, without
     * locking.
     */
    private val listeners: java.util.concurrent.CopyOnWriteArrayList<Listener> = java.util.concurrent.CopyOnWriteArrayList()

    @JvmField var revealLateMs: Long = 0L
    @JvmField var resultSoundsPlayed: Boolean = false
    const val POWER: Int = 1

    @JvmStatic fun register(listener: Listener): Unit {
        // addIfAbsent keeps the list free of duplicates, so registering the same listener twice
        // still delivers each callback once.
        listeners.addIfAbsent(listener)
    }

    @JvmStatic fun unregister(listener: Listener): Unit {
        listeners.remove(listener)
    }

    /** Forwards to [StrikeReveal.register], flagging `kind == 1`; [revealMs] is not used. */
    @JvmStatic fun registerReveal(
        seq: Int,
        startMs: Long,
        revealMs: Int,
        kind: Int,
    ): Unit {
        StrikeReveal.register(seq, startMs, kind == 1)
    }

    internal fun revealed(e: StrikeEvent): Unit {
        each { it -> it.revealed(e) }
    }

    internal fun contact(e: StrikeEvent): Unit {
        each { it -> it.contact(e) }
    }

    internal fun refused(seq: Int): Unit {
        each { it -> it.refused(seq) }
    }

    internal fun verdict(e: StrikeEvent): Unit {
        each { it -> it.verdict(e) }
    }

    internal fun held(e: StrikeEvent, dueMs: Long): Unit {
        each { it -> it.held(e, dueMs) }
    }

    internal fun unanswered(): Unit {
        each { it -> it.unanswered() }
    }

    /** Drops every registered listener. */
    internal fun clear(): Unit {
        listeners.clear()
    }

    /**
     * Iterates a snapshot of the copy-on-write list, so a listener that registers or unregisters
     * during a callback does not disturb the current pass.
     */
    private inline fun each(call: (Listener) -> Unit): Unit {
        listeners.forEach { listener ->
            try {
                call(listener)
            } catch (cause: RuntimeException) {
                System.err.println("[StrikeFeedback] listener ${listener::class.java.simpleName} failed: $cause")
            }
        }
    }
}
