/*
 * Queues interface, varc and minimap updates as PulseEvent objects and applies them once they fall
 * due. createPulseEvent looks events up by a key built from type and id in PulseEvent.eventsByKey
 * and reuses a stored one, so repeated updates for the same key share one event.
 * getNextExecutedEvent takes from HIGH_PRIORITY first, then from LOW_PRIORITY once an event's time
 * has passed, and applyDueEvents loops over it, writing each event's fields into a varc, the
 * minimap flag or a component. clearAllPulseEvents empties the key map and both queues together.
 */
package com.allabex.game.runetek5.client.periodic

import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.lru.PulseEvent
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.MediaType
import com.allabex.game.runetek5.config.rsinterface.cs2.ops.CS2SharedOps
import com.allabex.game.runetek5.config.sequence.InterfaceSequence
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object PulseEventHandler {
    
    /**
     * Drained ahead of LOW_PRIORITY with no time check.
     */
    @JvmField
    @OriginalMember(owner = "client!bk", name = "z", descriptor = "Lclient!mn;")
    val HIGH_PRIORITY: Queue<PulseEvent> = Queue()
    
    /**
     * Only the head's time is checked, so an entry behind a head that is not yet due waits even if
     * it is due itself.
     */
    @JvmField
    @OriginalMember(owner = "client!ed", name = "r", descriptor = "Lclient!mn;")
    val LOW_PRIORITY: Queue<PulseEvent> = Queue()
    
    @JvmStatic
    @OriginalMember(owner = "client!dia", name = "a", descriptor = "(I)V")
    fun clearAllPulseEvents() {
        // Emptying the key map together with the queues makes later createPulseEvent calls build
        // fresh events instead of returning dropped ones.
        PulseEvent.eventsByKey.clear()
        LOW_PRIORITY.clear()
        HIGH_PRIORITY.clear()
    }
    
    @JvmStatic
    @OriginalMember(owner = "client!vj", name = "f", descriptor = "(I)Lclient!et;")
    fun getNextExecutedEvent(): PulseEvent? {
        var event = HIGH_PRIORITY.first() as PulseEvent?
        if (event != null) {
            // Both unlinks are needed to take the event off its queue and off its second linkage
            // before it is handed out.
            event.unlink()
            event.unlinkSecondary()
            return event
        }
        
        // A due event whose indexReference has bit 63 clear is unlinked and dropped; only one with
        // that bit set is returned. An indexReference of 5 is skipped, while Long.MIN_VALUE or 5
        // is returned.
        do {
            event = LOW_PRIORITY.first() as PulseEvent?
            if (event == null) {
                return null
            }
            
            // With the head due at 1000 ms and the clock at 900, this returns null and leaves the
            // whole queue in place.
            if (event.executeAfter() > Utils.currentTimeMillis()) {
                return null
            }
            
            event.unlink()
            event.unlinkSecondary()
        } while ((event.indexReference and Long.MIN_VALUE) == 0L)
        
        return event
    }
    
    /**
     * Applies every event that has fallen due (see [getNextExecutedEvent]) to the varc, the minimap
     * flag or the component it names, with the fields the [PulseEventQueue] calls wrote. Run once
     * per pulse, after the server's packets are read.
     */
    @JvmStatic
    fun applyDueEvents() {
        while (true) {
            // A null ends the loop, so the method returns as soon as nothing more is due.
            val event = getNextExecutedEvent() ?: return
            // Any other type goes to applyToComponent; when Component.fromHash finds no component,
            // continue drops the event and takes the next one.
            when (event.type) {
                PulseEventType.CLIENT_SETVARC -> {
                    VarcTypeList.VARC_INT!![event.id] = event.primary
                    // Records the id in a 32-slot ring: counter 33 writes slot 1 (33 and 31). The
                    // counter only grows, and the mask wraps the index.
                    Client.recentVarcUpdates[Client.varcUpdateCycle++ and 31] = event.id
                }
                PulseEventType.CLIENT_SETVARCSTR -> {
                    VarcTypeList.VARC_STRING!![event.id] = event.string
                    Client.recentVarcStrUpdates[Client.varcStrUpdateCycle++ and 31] = event.id
                }
                PulseEventType.MINIMAP_FLAG -> {
                    ComponentMinimap.minimapFlagX = event.primary
                    ComponentMinimap.minimapFlagY = event.secondary
                    ComponentMinimap.minimapContainsFlag = true
                }
                else -> applyToComponent(event, Component.fromHash(event.id) ?: continue)
            }
        }
    }

    /**
     * An interface event's value, set on [component] as the client scripts' own setters set it.
     * T13 (TRIGGER_IFPULSE_INDICES) names no field of the component, so it is only taken off.
     */
    private fun applyToComponent(event: PulseEvent, component: Component) {
        when (event.type) {
            PulseEventType.IF_SETTEXT -> component.text = event.string ?: ""
            PulseEventType.IF_SETCONTENT -> {
                component.mediaType = MediaType.fromId(event.primary)
                component.primaryMediaId = event.secondary
                component.secondaryMediaId = event.tertiary
                // Cleared so that an NPC customisation set for the previous content does not stay
                // on the new content.
                component.npcCustomisation = null
            }
            // Acts only when the id changes; -1 drops the sequence, and any other id reuses the
            // existing InterfaceSequence (or makes one) and updates it.
            PulseEventType.IF_SETANIM -> if (event.primary != component.animation) {
                component.animatingSequence = if (event.primary == -1) null else (component.animatingSequence ?: InterfaceSequence()).apply { update(event.primary) }
                component.animation = event.primary
            }
            PulseEventType.IF_SETCOLOR -> component.color = event.primary
            PulseEventType.IF_SETHIDE -> component.hidden = event.primary == 1
            PulseEventType.IF_SETANGLE -> {
                component.spritePitch = event.primary
                component.spriteRoll = event.secondary
                component.spriteScale = event.tertiary
            }
            PulseEventType.IF_SETITEM -> {
                component.containerItemId = event.primary
                component.itemStackSize = event.secondary
                // Item id -1 also clears the model, leaving a raw model with id -1.
                if (event.primary == -1) {
                    component.mediaType = MediaType.RAW_MODEL
                    component.primaryMediaId = -1
                }
            }
            PulseEventType.IF_SETOFFSET -> {
                component.offsetX = event.primary
                component.offsetY = event.secondary
                component.spriteYaw = event.tertiary
            }
            PulseEventType.IF_SETPOSITION -> {
                component.basePositionX = event.primary
                component.basePositionY = event.secondary
                // The interface id is the hash's top 16 bits, e.g. 0x00120005 ushr 16 = 18; the !!
                // throws if that interface is not loaded.
                val parentInterface = Interface.INTERFACES!![component.idHash ushr 16]!!
                CS2SharedOps.relayoutAgainstParent(parentInterface, component)
                if (component.type == ComponentType.CONTAINER) Component.updateEntityLayout(parentInterface, component, false)
            }
            // Clamped to the range 0 to scrollHeight - height: 500 with scrollHeight 300 and
            // height 100 gives 200, and a negative value, or content shorter than the component,
            // gives 0.
            PulseEventType.IF_SETSCROLLPOS -> component.scrollY = maxOf(0, minOf(event.primary, component.scrollHeight - component.height))
            PulseEventType.IF_SETGRAPHIC -> component.spriteId = event.primary
            PulseEventType.IF_SETFONT -> component.fontId = event.primary
            PulseEventType.T17 -> component.videoFileId = event.primary
            // The slot is the key's index above the component hash (0 when the key is the plain one).
            PulseEventType.IF_SETRECOL -> component.recolor(recolourSlot(event), event.primary.toShort(), event.secondary.toShort())
            PulseEventType.IF_SETRETEX -> component.retexture(recolourSlot(event), event.primary.toShort(), event.secondary.toShort())
            PulseEventType.IF_SETCLICKMASK -> component.clickMask = event.primary == 1
            PulseEventType.IF_SETTEXTANTIMACRO -> component.textAntiMacro = event.primary == 1
            else -> return
        }
        // Reached only by the matched types; the else branch returns first, so other types change
        // nothing and cause no redraw.
        Component.redrawComponent(component)
    }

    /** The recolour or retexture slot of [event], from its key as [createPulseEvent] made it. */
    private fun recolourSlot(event: PulseEvent): Int = (event.key ushr 32).toInt().let { if (it == event.type) 0 else it and 0xffffff }

    @JvmStatic
    @OriginalMember(owner = "client!ev", name = "a", descriptor = "(IBI)Lclient!et;")
    fun createPulseEvent(
        @OriginalArg(0) id: Int,
        @OriginalArg(2) type: Int,
    ): PulseEvent? {
        // The type goes in the high 32 bits and the id in the low 32: type 3 with id 7 gives
        // 0x0000000300000007.
        var event = PulseEvent.eventsByKey.get((id.toLong()) or (type.toLong() shl 32)) as PulseEvent?
        if (event == null) {
            event = PulseEvent(type, id)
            PulseEvent.eventsByKey.put(event.key, event)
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
        // True when the Long fits in 32 bits, either unsigned (0x80000000 passes the first test)
        // or sign-extended (-1 passes the second); such keys take the Int form.
        if (id == (id.toInt().toLong() and 0xffffffffL) || id == id.toInt().toLong()) {
            return createPulseEvent(id.toInt(), type)!!
        }
        // Keeps the low 56 bits and puts the type in the top byte: type 3 with id
        // 0x0000000500000007 gives 0x0300000500000007.
        val key = (id and 0x00ffffffffffffffL) or (type.toLong() shl 56)
        var event = PulseEvent.eventsByKey.get(key) as PulseEvent?
        if (event == null) {
            // The event's id keeps only the low 32 bits, so the wide key is written onto it before
            // it is stored, which keeps later lookups matching.
            event = PulseEvent(type, id.toInt())
            event.key = key
            PulseEvent.eventsByKey.put(key, event)
        }
        return event
    }
}
