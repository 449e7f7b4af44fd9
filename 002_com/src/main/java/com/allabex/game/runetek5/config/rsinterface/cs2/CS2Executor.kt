package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.ClientPacket
import com.allabex.game.runetek5.config.objtype.ObjTypeList

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Shared state and helpers for cs2 script execution.
 *
 * Derived from `client!lk`, `client!aba`, and `client!aj`.
 */
object CS2Executor {
    @OriginalMember(owner = "client!lk", name = "D", descriptor = "[I")
    @JvmField
    val projectionBuffer: IntArray = IntArray(3)

    @OriginalMember(owner = "client!aba", name = "C", descriptor = "Lclient!ej;")
    @JvmField
    val FRIENDCHAT_JOIN_LEAVE: ClientPacket = ClientPacket(50, -1)

    @JvmStatic
    @OriginalMember(owner = "client!aj", name = "a", descriptor = "(ZLjava/lang/String;Ljava/lang/String;II)V")
    fun queryItemParamString(
        @OriginalArg(0) stockMarketOnly: Boolean,
        @OriginalArg(1) name: String?,
        @OriginalArg(2) value: String?,
        @OriginalArg(3) paramId: Int,
    ) {
        // Always queries with true as the first flag and -1 as the third argument; the value
        // string is passed before the param id, and the name comes last.
        ObjTypeList.queryItem(true, value, -1, paramId, stockMarketOnly, name)
    }
}
