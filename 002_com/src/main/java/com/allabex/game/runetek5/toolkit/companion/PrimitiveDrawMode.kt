package com.allabex.game.runetek5.toolkit.companion

import com.allabex.game.runetek5.PrimitiveType
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

public object PrimitiveDrawMode {

    /**
     * This is the shared instance of the line primitive type.
     */
    @OriginalMember(owner = "client!tj", name = "b", descriptor = "Lclient!hj;")
    @JvmField
    public val LINES: PrimitiveType = PrimitiveType()
}
