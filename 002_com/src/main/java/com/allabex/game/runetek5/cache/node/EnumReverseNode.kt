/*
 * A Node carrying one nullable String. The no-argument constructor is private, so instances are
 * built through the two-argument constructor, which copies its string into value.
 */
package com.allabex.game.runetek5.cache.node

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `wl.java`
 */
@OriginalClass("client!wl")
class EnumReverseNode @OriginalMember(owner = "client!wl", name = "<init>", descriptor = "()V") private constructor() : Node<Any>() {

    @OriginalMember(owner = "client!wl", name = "q", descriptor = "Ljava/lang/String;")
    @JvmField var value: String? = null

    @OriginalMember(owner = "client!wl", name = "<init>", descriptor = "(Ljava/lang/String;I)V")
    constructor(@OriginalArg(0) string: String?,@OriginalArg(1) key: Int) : this() {
        this.value = string
    }
}
