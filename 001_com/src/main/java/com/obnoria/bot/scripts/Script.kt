package com.obnoria.bot.scripts

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.delay

/**
 * A bot script. [ScriptExecutor.activate] runs [run] on its own coroutine until it returns or the
 * script is stopped; stopping cancels the coroutine at its next suspension point.
 * `.kts` scripts declare a subclass and end with an instance of it.
 */
abstract class Script {
    /** Set when the executor starts this instance. */
    @Volatile
    var started: Boolean = false
        internal set

    /** Set once this instance has finished or been stopped; it is not started again. */
    @Volatile
    var stopped: Boolean = false
        internal set

    /**
     * Concurrent, because ScriptExecutor.pushEvent adds from other threads while the script polls.
     */
    private val events = ConcurrentLinkedQueue<Any>()

    /** The script's work. Returning ends the script. */
    abstract suspend fun run()

    /** Receives game events while running ([com.obnoria.bot.scripts.event]); they queue for [nextEvent]. */
    open fun onEvent(event: Any) {
        // An override that does not call super leaves nextEvent always empty.
        events.add(event)
    }

    /** The oldest event not yet taken, or null. */
    fun nextEvent(): Any? = events.poll()

    /** Waits [millis] milliseconds. */
    suspend fun sleep(millis: Long) = delay(millis)

    /**
     * Polls [condition] every [POLL_MILLIS] until it holds or [timeoutMillis] have passed; returns
     * whether it held.
     */
    suspend fun delayUntil(timeoutMillis: Int, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // The condition is checked at least once, even with a timeout of 0 or less.
            if (condition()) return true
            if (System.currentTimeMillis() >= end) return false
            // Cancellable: stopping the script ends the wait with a CancellationException. The
            // wait can overrun the timeout by up to one poll; 1000 ms allows about 21 checks.
            delay(POLL_MILLIS)
        }
    }

    /**
     * Waits [waitMillis] first (so an action just sent has time to begin, e.g. walking), then
     * until [condition] holds, for at most [timeoutMillis] more. Returns whether it held.
     */
    suspend fun waitThenDelayUntil(waitMillis: Int, timeoutMillis: Int, condition: () -> Boolean): Boolean {
        // The condition is not checked during this first wait.
        delay(waitMillis.toLong())
        return delayUntil(timeoutMillis, condition)
    }

    companion object {
        const val POLL_MILLIS = 50L
    }
}
