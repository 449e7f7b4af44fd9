/*
 * Defines four distinct instances of a class that has no state. They can only be told apart by
 * identity, since no equals override exists.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!bf")
class TexCoordGenMode {
    /**
     * Any attempt to turn an instance into a string throws, including implicit string
     * concatenation and string templates.
     */
    @OriginalMember(owner = "client!bf", name = "toString", descriptor = "()Ljava/lang/String;")
    override fun toString(): String {
        throw IllegalStateException()
    }

    companion object {
        @OriginalMember(owner = "client!oha", name = "a", descriptor = "Lclient!bf;")
        @JvmField
        val aClass31_3 = TexCoordGenMode()

        @OriginalMember(owner = "client!ai", name = "u", descriptor = "Lclient!bf;")
        @JvmField
        val aClass31_1 = TexCoordGenMode()

        @OriginalMember(owner = "client!ia", name = "k", descriptor = "Lclient!bf;")
        @JvmField
        val aClass31_2 = TexCoordGenMode()

        @OriginalMember(owner = "client!uga", name = "b", descriptor = "Lclient!bf;")
        @JvmField
        val aClass31_4 = TexCoordGenMode()
    }
}
