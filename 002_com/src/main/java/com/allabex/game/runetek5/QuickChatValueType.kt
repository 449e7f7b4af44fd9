/*
 * Defines a fixed set of quick-chat value types as companion constants, each with an id, two
 * transmit sizes and a parameter count. values() lists the constants in ascending id order, and
 * forId scans that list to map an id back to its constant. Ids 3 and 5 have no constant, so
 * lookups for them yield null.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!oaa")
public class QuickChatValueType(
    @OriginalArg(0) @JvmField public val id: Int,
    @OriginalArg(1) @JvmField public val clientTransmitSize: Int,
    @OriginalArg(2) @JvmField public val serverTransmitSize: Int,
    @OriginalArg(3) @JvmField public val parameterCount: Int
) {
    /**
     * Every call throws IllegalStateException, so an instance must never be printed, logged or
     * used in string concatenation.
     */
    @OriginalMember(owner = "client!oaa", name = "toString", descriptor = "()Ljava/lang/String;")
    override fun toString(): String {
        throw IllegalStateException()
    }

    public companion object {
        @JvmStatic
        @OriginalMember(owner = "client!fba", name = "c", descriptor = "(II)Lclient!oaa;")
        public fun forId(@OriginalArg(0) id: Int): QuickChatValueType? {
            val types = values()

            types.indices.forEach { i ->
                val type = types[i]!!
                if (id == type.id) {
                    return types[i]
                }
            }

            return null
        }

        @JvmStatic
        @OriginalMember(owner = "client!mk", name = "a", descriptor = "(B)[Lclient!oaa;")
        public fun values(): Array<QuickChatValueType?> {
            // TYPE_13 is read at call time, so reassigning it changes what this array and forId
            // return.
            return arrayOf(
                TYPE_0,
                TYPE_1,
                TYPE_2,
                PACKET_28,
                TYPE_6,
                TYPE_7,
                TYPE_8,
                TYPE_9,
                TYPE_10,
                TYPE_11,
                TYPE_12,
                TYPE_13,
                TYPE_14,
                TYPE_15
            )
        }

        /**
         * Constructor order is id, clientTransmitSize, serverTransmitSize, parameterCount, so this
         * has id 12, client size 0, server size 1 and no parameters.
         */
        @JvmField
        @OriginalMember(owner = "client!jca", name = "h", descriptor = "Lclient!oaa;")
        public val TYPE_12: QuickChatValueType = QuickChatValueType(12, 0, 1, 0)

        @JvmField
        @OriginalMember(owner = "client!kga", name = "f", descriptor = "Lclient!oaa;")
        public val TYPE_11: QuickChatValueType = QuickChatValueType(11, 0, 1, 2)

        @JvmField
        @OriginalMember(owner = "client!cu", name = "v", descriptor = "Lclient!oaa;")
        public val TYPE_14: QuickChatValueType = QuickChatValueType(14, 0, 4, 1)

        @JvmField
        @OriginalMember(owner = "client!za", name = "o", descriptor = "Lclient!oaa;")
        public val TYPE_10: QuickChatValueType = QuickChatValueType(10, 2, 2, 0)

        @JvmField
        @OriginalMember(owner = "client!wha", name = "s", descriptor = "Lclient!oaa;")
        public val TYPE_9: QuickChatValueType = QuickChatValueType(9, 0, 4, 1)

        @JvmField
        @OriginalMember(owner = "client!so", name = "i", descriptor = "Lclient!oaa;")
        public val TYPE_0: QuickChatValueType = QuickChatValueType(0, 2, 2, 1)

        @JvmField
        @OriginalMember(owner = "client!da", name = "r", descriptor = "Lclient!oaa;")
        public val TYPE_2: QuickChatValueType = QuickChatValueType(2, 4, 4, 0)

        /**
         * Its id is 4, so forId(4) returns this constant.
         */
        @JvmField
        @OriginalMember(owner = "client!sda", name = "c", descriptor = "Lclient!oaa;")
        public val PACKET_28: QuickChatValueType = QuickChatValueType(4, 1, 1, 1)

        @JvmField
        @OriginalMember(owner = "client!gh", name = "Qb", descriptor = "Lclient!oaa;")
        public val TYPE_7: QuickChatValueType = QuickChatValueType(7, 0, 1, 1)

        @JvmField
        @OriginalMember(owner = "client!dp", name = "e", descriptor = "Lclient!oaa;")
        public val TYPE_1: QuickChatValueType = QuickChatValueType(1, 2, 2, 0)

        @JvmField
        @OriginalMember(owner = "client!bga", name = "Jh", descriptor = "Lclient!oaa;")
        public val TYPE_15: QuickChatValueType = QuickChatValueType(15, 0, 1, 0)

        @JvmField
        @OriginalMember(owner = "client!lr", name = "G", descriptor = "Lclient!oaa;")
        public val TYPE_6: QuickChatValueType = QuickChatValueType(6, 0, 4, 2)

        /**
         * Unlike the other constants, this one is a nullable var and can be replaced or cleared at
         * runtime.
         */
        @JvmField
        @OriginalMember(owner = "client!mq", name = "Z", descriptor = "Lclient!oaa;")
        public var TYPE_13: QuickChatValueType? = QuickChatValueType(13, 0, 1, 0)

        @JvmField
        @OriginalMember(owner = "client!daa", name = "q", descriptor = "Lclient!oaa;")
        public val TYPE_8: QuickChatValueType = QuickChatValueType(8, 0, 4, 1)
    }
}
