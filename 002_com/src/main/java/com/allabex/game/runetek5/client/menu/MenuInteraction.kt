package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.config.rsinterface.Component

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

/**
 * Shared hover state. Values persist until some caller overwrites them.
 */
object MenuInteraction {
    @OriginalMember(owner = "client!ae", name = "q", descriptor = "Lclient!at;")
    @JvmField
    var lastHoveredComponent: Component? = null

    @OriginalMember(owner = "client!mo", name = "a", descriptor = "I")
    @JvmField
    var menuItemHoverCycle: Int = 0
}
