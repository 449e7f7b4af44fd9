package com.allabex.game.runetek5.client.periodic

import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.lru.PulseEvent
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object PulseEventHandler {
    
    @JvmField
    @OriginalMember(owner = "client!bk", name = "z", descriptor = "Lclient!mn;")
    val HIGH_PRIORITY: Queue<PulseEvent> = Queue()
    
    @JvmField
    @OriginalMember(owner = "client!ed", name = "r", descriptor = "Lclient!mn;")
    val LOW_PRIORITY: Queue<PulseEvent> = Queue()
    
    @JvmStatic
    @OriginalMember(owner = "client!dia", name = "a", descriptor = "(I)V")
    fun clearAllPulseEvents() {
        PulseEvent.aClass99_48.clear()
        LOW_PRIORITY.clear()
        HIGH_PRIORITY.clear()
    }
    
    @JvmStatic
    @OriginalMember(owner = "client!vj", name = "f", descriptor = "(I)Lclient!et;")
    fun getNextExecutedEvent(): PulseEvent? {
        // High-priority events are returned at once, with no time check.
        var event = HIGH_PRIORITY.first() as PulseEvent?
        if (event != null) {
            event.unlink()
            event.unlinkSecondary()
            return event
        }
        
        do {
            event = LOW_PRIORITY.first() as PulseEvent?
            if (event == null) {
                return null
            }
            
            // Only the head is checked. If it is not due yet, this returns null without looking at
            // later low-priority events.
            if (event.executeAfter() > Utils.currentTimeMillis()) {
                return null
            }
            
            event.unlink()
            event.unlinkSecondary()
        } while ((event.indexReference and Long.MIN_VALUE) == 0L)
        
        return event
    }
    
    @JvmStatic
    @OriginalMember(owner = "client!ev", name = "a", descriptor = "(IBI)Lclient!et;")
    fun createPulseEvent(
        @OriginalArg(0) id: Int,
        @OriginalArg(2) type: Int,
    ): PulseEvent? {
        // Cache key is id in the low 32 bits and type in the high 32 bits. Example: id 5, type 1
        // gives 0x1_00000005.
        var event = PulseEvent.aClass99_48.get((id.toLong()) or (type.toLong() shl 32)) as PulseEvent?
        if (event == null) {
            // On a cache miss a new event is made and stored. This path never returns null.
            event = PulseEvent(type, id)
            PulseEvent.aClass99_48.put(event.key, event)
        }
        return event
    }

    /**
     * The event of [type] for the key [id], as the queueing calls pass them (type first, a Long key
     * that may carry a slot index above the component hash). A key that fits in 32 bits is the one
     * the Int form makes; a wider one keeps all its bits, with the type in the top byte.
     */
    @JvmStatic
    fun createPulseEvent(type: Int, id: Long): PulseEvent {
        if (id == (id.toInt().toLong() and 0xffffffffL) || id == id.toInt().toLong()) {
            return createPulseEvent(id.toInt(), type)!!
        }
        val key = (id and 0x00ffffffffffffffL) or (type.toLong() shl 56)
        var event = PulseEvent.aClass99_48.get(key) as PulseEvent?
        if (event == null) {
            event = PulseEvent(type, id.toInt())
            event.key = key
            PulseEvent.aClass99_48.put(key, event)
        }
        return event
    }
}
