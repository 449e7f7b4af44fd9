package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.config.iftype.SubInterfaceType

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * An interface opened with a [SubInterfaceType].
 *
 * Derived from `client!uba`.
 *
 * Also links a child interface to its parent through the node list, for the triggers that run on
 * an open sub-interface ([subInterfaceId], [overlay]).
 */
@OriginalClass("client!uba")
open class SubInterface() : Node<Any>() {
    /** The opened interface, under the name the opener, closer and layout use: [subInterfaceId]. */
    @OriginalMember(owner = "client!uba", name = "s", descriptor = "I")
    var interfaceId: Int
        get() = subInterfaceId
        set(value) { subInterfaceId = value }

    @OriginalMember(owner = "client!uba", name = "v", descriptor = "I")
    @JvmField
    var openType: SubInterfaceType? = null

    @JvmField
    var subInterfaceId: Int = 0

    @JvmField
    var overlay: Int = 0

    constructor(
        subInterfaceId: Int,
        overlay: Int
    ) : this() {
        this.subInterfaceId = subInterfaceId
        this.overlay = overlay
    }

    /**
     * Subclasses override to veto the trigger; by default it always proceeds.
     */
    open fun executeTrigger() = true
}
