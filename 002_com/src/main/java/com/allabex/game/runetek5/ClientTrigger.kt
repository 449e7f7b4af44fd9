/*
 * Defines trigger values that implement TriggerType and carry only an integer id, with six shared
 * instances in the companion object. The name argument is accepted but never stored, and toString
 * always throws, so these values must not be string-formatted or logged directly.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.trigger.TriggerType

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!uw")
class ClientTrigger(
    name: String?,
    @OriginalMember(owner = "client!uw", name = "c", descriptor = "I")
    @OriginalArg(1)
    @JvmField
    val id: Int,
) : TriggerType {
    /**
     * Throws IllegalStateException on every call, including implicit use in string templates or
     * concatenation.
     */
    @OriginalMember(owner = "client!uw", name = "toString", descriptor = "()Ljava/lang/String;")
    override fun toString(): String {
        throw IllegalStateException()
    }

    /**
     * Each instance is created once when the class initializes; their ids are 10, 11, 12, 13, 14
     * and 18, all distinct.
     */
    companion object {
        @OriginalMember(owner = "client!de", name = "b", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_3: ClientTrigger = ClientTrigger("", 10)

        @OriginalMember(owner = "client!lj", name = "s", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_6: ClientTrigger = ClientTrigger("", 11)

        @OriginalMember(owner = "client!ti", name = "o", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_9: ClientTrigger = ClientTrigger("", 14)

        @OriginalMember(owner = "client!oda", name = "d", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_7: ClientTrigger = ClientTrigger("", 18)

        @OriginalMember(owner = "client!ar", name = "x", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_1: ClientTrigger = ClientTrigger("", 13)

        @OriginalMember(owner = "client!wi", name = "J", descriptor = "Lclient!uw;")
        @JvmField
        val aClass350_10: ClientTrigger = ClientTrigger("", 12)
    }
}
