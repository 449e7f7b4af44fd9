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
 */
@OriginalClass("client!uba")
class SubInterface : Node() {
    @OriginalMember(owner = "client!uba", name = "s", descriptor = "I")
    @JvmField
    var interfaceId: Int = 0

    @OriginalMember(owner = "client!uba", name = "v", descriptor = "I")
    @JvmField
    var openType: SubInterfaceType? = null
}
