/*
 * Holds the shared state of an interface component drag, plus helpers that find a drag's ancestor
 * component and report a drop. getDragParent asks getDragTarget for the ancestor reached by
 * climbing the component's configured drag depth through parentId links, falling back to the
 * component's own override. sendDragOnto writes both components' id hashes, slot ids and container
 * item ids into one IF_DRAG_ONTO_IF packet and queues it. The other fields are globals set and
 * read elsewhere; dragParent and dropTarget are property views over dragParentComponent and
 * dragTargetComponent.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceDrag {
    @JvmField
    @OriginalMember(owner = "client!vs", name = "f", descriptor = "Lclient!at;")
    public var component: Component? = null

    @JvmField
    @OriginalMember(owner = "client!wia", name = "e", descriptor = "Z")
    public var isDragging: Boolean = false

    @OriginalMember(owner = "client!cga", name = "i", descriptor = "I")
    public const val DRAG_RENDER_OPAQUE: Int = 2

    @OriginalMember(owner = "client!bo", name = "g", descriptor = "I")
    public const val DRAG_RENDER_IN_LAYER: Int = 1

    @JvmField
    @OriginalMember(owner = "client!sb", name = "k", descriptor = "I")
    public var dragOffsetY: Int = 0

    @JvmStatic
    @OriginalMember(owner = "client!client", name = "b", descriptor = "(Lclient!at;)Lclient!at;")
    public fun getDragTarget(@OriginalArg(0) component: Component?): Component? {
        var target = component
        val componentSettings = InterfaceManager.getComponentSettings(target)
        // Settings must exist for the component or the non-null assertion throws; depth counts how
        // many parentId hops to climb.
        val depth = componentSettings!!.dragDepth

        // A depth of 0 means there is no drag ancestor, so getDragParent falls back to
        // depthChildOverride.
        if (depth == 0) {
            return null
        }

        // For example, depth 2 returns the grandparent, and any missing link along the way yields
        // null.
        for (i in 0 until depth) {
            target = Interface.getComponent(target!!.parentId)
            if (target == null) return null
        }

        return target
    }

    @JvmStatic
    @OriginalMember(owner = "client!ak", name = "a", descriptor = "(ILclient!at;Lclient!at;)V")
    public fun sendDragOnto(
        @OriginalArg(1) component: Component?,
        @OriginalArg(2) component2: Component?
    ) {
        // The order of fields and the byte-order variants form the packet layout, so reordering
        // these writes changes what the receiver reads.
        val packet = TcpPacket.Companion.createPacket(ClientProt.IF_DRAG_ONTO_IF, TcpPacket.isaac)
        packet.buffer!!.writeInt(component!!.idHash)
        packet.buffer!!.writeShortLittle(component2!!.slotId)
        packet.buffer!!.writeIntMiddle(component2.idHash)
        packet.buffer!!.writeShort(component2.containerItemId)
        packet.buffer!!.writeShortAddLittle(component.slotId)
        packet.buffer!!.writeShortAddLittle(component.containerItemId)
        BufferedConnectionContext.queuePacket(packet)
    }

    @JvmStatic
    @OriginalMember(owner = "client!wn", name = "a", descriptor = "(Lclient!at;B)Lclient!at;")
    public fun getDragParent(@OriginalArg(0) component: Component?): Component? {
        var parent = getDragTarget(component)
        if (parent == null) {
            // This is reached both when depth is 0 and when a parentId lookup fails, and the
            // override may itself be null.
            parent = component!!.depthChildOverride
        }
        return parent
    }

    /**
     * This starts at -1 like dragParentX and dragParentY, while the offsets start at zero.
     */
    @JvmField
    @OriginalMember(owner = "client!wga", name = "Jc", descriptor = "I")
    public var dragOriginX: Int = -1

    @JvmField
    @OriginalMember(owner = "client!jda", name = "m", descriptor = "I")
    public var dragOffsetX: Int = 0

    @JvmField
    @OriginalMember(owner = "client!fd", name = "M", descriptor = "I")
    public var dragParentX: Int = -1

    /** The drag parent's screen y, beside [dragParentX]. */
    @JvmField
    public var dragParentY: Int = -1

    @JvmField
    @OriginalMember(owner = "client!gb", name = "r", descriptor = "Z")
    public var dragComponentFound: Boolean = false

    @JvmField
    @OriginalMember(owner = "client!lf", name = "Z", descriptor = "Lclient!at;")
    public var dragTargetComponent: Component? = null

    @JvmField
    @OriginalMember(owner = "client!ab", name = "y", descriptor = "I")
    public var draggedComponentOffsetX: Int = 0

    @JvmField
    @OriginalMember(owner = "client!nv", name = "f", descriptor = "I")
    public var draggedComponentOffsetY: Int = 0

    @JvmField
    @OriginalMember(owner = "client!dia", name = "c", descriptor = "Lclient!at;")
    public var dragParentComponent: Component? = null

    @JvmField
    @OriginalMember(owner = "client!ep", name = "t", descriptor = "Z")
    public var dragParentFound: Boolean = false

    /** The dragged component's drag parent (the component it may be dragged within). */
    @JvmStatic
    public var dragParent: Component?
        get() = dragParentComponent
        set(value) {
            // Writes go straight to the backing field, so dragParent and dragParentComponent
            // always hold the same component.
            dragParentComponent = value
        }

    /** The component the dragged one is over. */
    @JvmStatic
    public var dropTarget: Component?
        get() = dragTargetComponent
        set(value) {
            // This uses the same aliasing as dragParent: a write through dropTarget is at once
            // visible as dragTargetComponent.
            dragTargetComponent = value
        }
}
