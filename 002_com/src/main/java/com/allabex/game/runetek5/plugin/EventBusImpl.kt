package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.events.EventBus
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.EventType
import com.allabex.game.runetek5.plugin.api.events.Events
import lang.printlnErr

/**
 * Per-event-id listener lists with parallel owner lists and live counts; ids are only accepted
 * when Events.ALL holds that exact type object at that index.
 */
class EventBusImpl : EventBus {
    /**
     * 41 slots, one per event id; each list starts at capacity 4 and doubles when full, so 4
     * listeners then 8, 16.
     */
    private val listeners = Array(41) { arrayOfNulls<Any>(4) }
    // The registration each listener was subscribed under (null for core ones), parallel to
    // listeners. Lets a plugin's listeners be dropped wholesale via removeOwner.
    private val owners = Array(41) { arrayOfNulls<PluginRegistration?>(4) }
    private val counts = IntArray(41)
    private var depth = 0        // > 0 while posting; removals are lazy so the lists never shift under a dispatch
    private var dirty = false     // a listener was removed during a post() and needs compacting

    // Called with (owner, throwable) when a listener throws instead of propagating it, so one
    // failing listener does not abort dispatch to the others. null -> print the throwable to stderr.
    @JvmField
    var onFailure: FailureHandler? = null

    // When non-null, only listeners whose owner this accepts run in post().
    // null means every listener runs.
    @JvmField
    var listenerFilter: ListenerFilter? = null

    // Fired just before each listener runs with the owning registration.
    @JvmField
    var beforeListener: ListenerHook? = null
    // Fired just after each listener returns.
    @JvmField
    var afterListener: Runnable? = null

    override fun <E> subscribe(type: EventType<E>, listener: EventListener<E>) = subscribe(type, listener, null)

    fun <E> subscribe(type: EventType<E>, listener: EventListener<E>, owner: PluginRegistration?) {
        val id = type.id
        // Out-of-range ids and a type object that is not the registered one are ignored silently
        // rather than thrown on.
        if (id < 0 || id >= listeners.size || Events.ALL[id] !== type) return
        var slots = listeners[id]
        var own = owners[id]
        val n = counts[id]
        // Both arrays grow together so an index always pairs a listener with its owner.
        if (n == slots.size) {
            slots = slots.copyOf(n * 2)
            own = own.copyOf(n * 2)
            listeners[id] = slots
            owners[id] = own
        }
        slots[n] = listener
        own[n] = owner
        counts[id] = n + 1
    }

    override fun <E> unsubscribe(type: EventType<E>, listener: EventListener<E>) {
        val id = type.id
        if (id < 0 || id >= listeners.size) return
        val slots = listeners[id]
        val count = counts[id]
        for (i in 0 until count) {
            if (slots[i] === listener) {
                // Null out rather than shift, so an unsubscribe during post() keeps the in-flight
                // dispatch's indices valid; compaction is deferred until the post() unwinds.
                slots[i] = null
                owners[id][i] = null
                dirty = true
            }
        }
        // Outside a post() the removal is compacted at once; inside, the post that brings depth
        // back to 0 does it.
        if (depth == 0) compact()
    }

    // Drop every listener a given plugin registered.
    fun removeOwner(owner: PluginRegistration) {
        for (id in listeners.indices) {
            val slots = listeners[id]
            val own = owners[id]
            val count = counts[id]
            for (i in 0 until count) {
                if (own[i] === owner) {
                    slots[i] = null
                    own[i] = null
                    dirty = true
                }
            }
        }
        if (depth == 0) compact()
    }

    fun listenerCount(type: EventType<*>): Int {
        var n = 0
        // Counts only non-null slots, so listeners removed during a post() are already excluded
        // before compaction.
        val slots = listeners[type.id]
        val count = counts[type.id]
        for (i in 0 until count) if (slots[i] != null) n++
        return n
    }

    // True when at least one listener slot is in use for this event.
    fun hasListeners(type: EventType<*>): Boolean = counts[type.id] > 0

    @Suppress("UNCHECKED_CAST")
    fun <E> post(type: EventType<E>, event: E) {
        val id = type.id
        // Count is read once, so a listener subscribed during this dispatch is not called until
        // the next post().
        val count = counts[id]
        if (count == 0) return
        // Nested posts from inside a listener raise depth further; compaction waits for the
        // outermost one.
        depth++
        for (i in 0 until count) {
            // Re-reads listeners[id] each pass because a subscribe during dispatch may have
            // swapped in a larger array.
            val listener = listeners[id][i] ?: continue       // skip listeners removed during this post
            val filter = listenerFilter
            if (filter != null && !filter.accepts(owners[id][i])) continue  // owner filtered out
            beforeListener?.before(owners[id][i])
            // Throwable is caught, so even errors from a listener are reported and the loop goes
            // on to the rest.
            try {
                (listener as EventListener<E>).on(event)
            } catch (t: Throwable) {
                val handler = onFailure
                if (handler != null) {
                    handler.failed(owners[id][i], t)
                } else {
                    printlnErr("Plugins: a listener for ${type.name} threw $t")
                }
            }
            // Runs after a throwing listener too, so before and after hooks stay paired.
            afterListener?.run()
        }
        depth--
        if (depth == 0 && dirty) compact()
    }

    /**
     * Shifts surviving entries down in order for every id and nulls the freed tail, keeping
     * subscription order.
     */
    private fun compact() {
        dirty = false
        for (id in listeners.indices) {
            val slots = listeners[id]
            val own = owners[id]
            var write = 0
            val count = counts[id]
            for (i in 0 until count) {
                if (slots[i] != null) {
                    slots[write] = slots[i]
                    own[write] = own[i]
                    write++
                }
            }
            for (i in write until count) {
                slots[i] = null
                own[i] = null
            }
            counts[id] = write
        }
    }

    fun interface FailureHandler {
        fun failed(owner: PluginRegistration?, error: Throwable)
    }

    fun interface ListenerFilter {
        fun accepts(owner: PluginRegistration?): Boolean
    }

    fun interface ListenerHook {
        fun before(owner: PluginRegistration?)
    }
}
