package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.quickchat.QuickchatFillerList

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hu")
class SimpleFillerDecoder : QuickchatFillerList {
    @OriginalMember(owner = "client!hu", name = "a", descriptor = "(IJLclient!oaa;[I)Ljava/lang/String;")
    override fun decode(
        @OriginalArg(1) value: Long,
        @OriginalArg(2) command: QuickChatValueType?,
        @OriginalArg(3) vars: IntArray?
    ): String? {
        // Returns null for any command type not listed. Enum types look up value as a key in the
        // enum whose id is vars[0]; object types use value as an obj id.
        return when {
            QuickChatValueType.aClass234_23 == command -> {
                // vars must be non-null with at least one element here, otherwise this throws.
                val type = TypeLists.ENUM!!.list(vars!![0])!!
                type.getString(value.toInt())
            }
            QuickChatValueType.aClass234_20 == command || QuickChatValueType.aClass234_26 == command -> {
                val objType = TypeLists.OBJ!!.list(value.toInt())
                objType.name
            }
            command == QuickChatValueType.aClass234_16
                    || command == QuickChatValueType.aClass234_11
                    || QuickChatValueType.aClass234_14 == command -> {
                val type = TypeLists.ENUM!!.list(vars!![0])!!
                type.getString(value.toInt())
            }
            else -> null
        }
    }
}
