package com.allabex.game.runetek5.toolkit.companion

import com.allabex.game.runetek5.TextureCombineFunction
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

public object TextureCombineMode {

    /**
     * This is the shared texture combine function, the modulate mode.
     */
    @OriginalMember(owner = "client!pga", name = "q", descriptor = "Lclient!sia;")
    @JvmField
    public val MODULATE: TextureCombineFunction = TextureCombineFunction()
}
