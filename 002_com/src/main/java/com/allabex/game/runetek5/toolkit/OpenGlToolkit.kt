package com.allabex.game.runetek5.toolkit

import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalMember

public object OpenGlToolkit {

    /**
     * This is a shared four-float scratch buffer, so its contents are only valid until the next
     * writer changes it.
     */
    @OriginalMember(owner = "client!cha", name = "e", descriptor = "[F")
    @JvmField
    public val LIGHT_MATRIX: FloatArray = FloatArray(4)

    /**
     * This is a reused four-float buffer, which avoids allocating a new array on every call.
     */
    @OriginalMember(owner = "client!sfa", name = "e", descriptor = "[F")
    @JvmField
    public val BUFFER_4F: FloatArray = FloatArray(4)
}
