package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.entity.SpotAnimation

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!nk")
class PositionedGfx @OriginalMember(owner = "client!nk", name = "<init>", descriptor = "(Lclient!lf;)V") internal constructor(@OriginalArg(0) spotAnimation: SpotAnimation?) : CacheableNode() {
    @JvmField
    @OriginalMember(owner = "client!nk", name = "z", descriptor = "Lclient!lf;")
    val objectGfx: SpotAnimation? = spotAnimation
}
