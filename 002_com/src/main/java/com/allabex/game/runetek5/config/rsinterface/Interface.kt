package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Manages loaded [Component] instances and interface resources.
 */
object Interface {
   @OriginalMember(owner = "client!qba", name = "D", descriptor = "I")
    @JvmField
    var preferenceMask = 0

    @OriginalMember(owner = "client!wj", name = "K", descriptor = "[[Lclient!at;")
    @JvmField
    var interfaces: Array<Array<Component?>?>? = null

    @OriginalMember(owner = "client!ou", name = "p", descriptor = "[[Lclient!at;")
    @JvmField
    var componentCache: Array<Array<Component?>?>? = null

    /**
     * Resets runtime sequence state for every component in [interfaceId].
     *
     * Derived from `client!gda.a(int,byte)`.
     */
    @JvmStatic
    @OriginalMember(owner = "client!gda", name = "a", descriptor = "(IB)V")
    fun resetComponentSequences(@OriginalArg(0) interfaceId: Int) {
        // Nothing is reset when the interface cannot be loaded, so an unloaded interface keeps no
        // stale sequence state to clear.
        if (!InterfaceManager.loadInterface(interfaceId)) {
            return
        }
        val components = interfaces!![interfaceId]!!
        for (component in components) {
            if (component != null) {
                // Frame state restarts at frame 0 with frame 1 queued next and no time spent on
                // the current frame.
                component.currentFrameId = 0
                component.nextFrameId = 1
                component.currentFrameDuration = 0
            }
        }
    }

    /**
     * Unloads both the parsed component data and packed interface resource.
     *
     * Derived from `client!hda.a(int,byte)`.
     */
    @JvmStatic
    @OriginalMember(owner = "client!hda", name = "a", descriptor = "(IB)V")
    fun unloadInterface(@OriginalArg(0) interfaceId: Int) {
        // The id -1 means no interface and is skipped before it could index the loaded flags;
        // unloading an interface that is not loaded does nothing.
        if (interfaceId != -1 && InterfaceManager.loadedInterfaces!![interfaceId]) {
            Resource.aClass157_255!!.discardUnpacked(interfaceId)
            interfaces!![interfaceId] = null
            componentCache!![interfaceId] = null
            // Clearing the flag last lets a later load rebuild both the parsed and cached
            // component tables.
            InterfaceManager.loadedInterfaces!![interfaceId] = false
        }
    }

    /**
     * Clears all component settings belonging to [interfaceId].
     *
     * Derived from `client!pg.b(int,int)`.
     */
    @JvmStatic
    @OriginalMember(owner = "client!pg", name = "b", descriptor = "(II)V")
    fun clearInterfaceSettings(@OriginalArg(1) interfaceId: Int) {
        var node = IFEvents.ICOMPONENT_SETTINGS_SLOTS.first()
        while (node != null) {
            // A settings key holds the interface id in bits 48 to 63; for example, key
            // 0x0005_0000_0000_0003 belongs to interface 5.
            if (node.key shr 48 and 0xFFFFL == interfaceId.toLong()) {
                // Unlinking only the current node keeps the iteration cursor valid, so the walk
                // continues with next().
                node.unlink()
            }
            node = IFEvents.ICOMPONENT_SETTINGS_SLOTS.next()
        }
    }

    @JvmStatic
    fun peekComponents(interfaceId: Int): Array<Component?>? {
        // Unlike getComponent, the peek helpers never load anything and return null for an
        // out-of-range id or before init.
        val components = interfaces ?: return null
        return if (interfaceId in components.indices) components[interfaceId] else null
    }

    @JvmStatic
    fun peekComponent(idHash: Int): Component? {
        // A negative hash would give a negative interface id after the shift, so it is rejected up
        // front.
        if (idHash < 0) {
            return null
        }

        // The interface id sits in the high 16 bits and the component index in the low 16; hash
        // 0x0005_0003 is component 3 of interface 5.
        val components = peekComponents(idHash ushr 16) ?: return null
        val componentId = idHash and 0xFFFF
        return if (componentId < components.size) components[componentId] else null
    }

    /**
     * Returns a cached component, loading its parent interface if required.
     *
     * Derived from `client!da.a(int,int)`.
     */
    @JvmStatic
    @OriginalMember(owner = "client!da", name = "a", descriptor = "(II)Lclient!at;")
    fun getComponent(@OriginalArg(1) idHash: Int): Component? {
        val interfaceId = idHash shr 16
        val componentId = idHash and 0xFFFF
        // Loading is attempted only when the component is missing from the table.
        if (interfaces!![interfaceId]?.get(componentId) == null && !InterfaceManager.loadInterface(interfaceId)) {
            return null
        }
        return interfaces!![interfaceId]!![componentId]
    }

    /**
     * Stores the resource providers and allocates interface component table.
     *
     * Derived from `client!kb.a(in,byte,in,in,in)`.
     */
    @JvmStatic
    @OriginalMember(owner = "client!kb", name = "a", descriptor = "(Lclient!in;BLclient!in;Lclient!in;Lclient!in;)V")
    fun init(
        @OriginalArg(0) fontMetricsResource: Js5ResourceProvider?,
        @OriginalArg(2) interfaceResource: Js5ResourceProvider?,
        @OriginalArg(3) packet: Js5ResourceProvider?,
        @OriginalArg(4) modelResource: Js5ResourceProvider?,
    ) {
        Resource.aClass157_291 = modelResource
        Component.packet = packet
        Resource.aClass157_255 = interfaceResource
        // Both tables are sized to the interface resource's capacity, so every interface id below
        // it has a slot.
        interfaces = arrayOfNulls(Resource.aClass157_255!!.capacity)
        InterfaceManager.loadedInterfaces = BooleanArray(Resource.aClass157_255!!.capacity)
    }
}
