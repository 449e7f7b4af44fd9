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
        // enum whose id is vars[0]; object types use value as an obj id. The enum types are those
        // configured with an enum id (the first parameter); the object types are the ones the
        // client sends as a two-byte id with no parameters.
        return when {
            command != null && command.id == QuickChatValueType.TYPE_0.id -> {
                // vars must be non-null with at least one element here, otherwise this throws.
                val type = TypeLists.ENUM!!.list(vars!![0])!!
                type.getString(value.toInt())
            }
            command != null && command.parameterCount == 0 && command.clientTransmitSize == 2 -> {
                val objType = TypeLists.OBJ!!.list(value.toInt())
                objType.name
            }
            command != null && command.parameterCount >= 1 && vars != null && vars.isNotEmpty() -> {
                val type = TypeLists.ENUM!!.list(vars!![0])!!
                type.getString(value.toInt())
            }
            else -> null
        }
    }
}
