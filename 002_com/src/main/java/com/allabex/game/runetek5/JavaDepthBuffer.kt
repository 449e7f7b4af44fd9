/*
 * Owns a flat float array of height times width depth values, sized once at construction, as an
 * implementation of DepthBuffer.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The constructor takes height first, then width, the reverse of the field order.
 */
@OriginalClass("client!ru")
public class JavaDepthBuffer @OriginalMember(owner = "client!ru", name = "<init>", descriptor = "(II)V") constructor(
    @OriginalArg(0) height: Int,
    @OriginalArg(1) width: Int
) : DepthBuffer {
    @JvmField
    @OriginalMember(owner = "client!ru", name = "e", descriptor = "I")
    public val width: Int = width

    @JvmField
    @OriginalMember(owner = "client!ru", name = "a", descriptor = "I")
    public val height: Int = height

    /**
     * Every entry starts at 0.0f; for example, height 4 and width 3 allocate 12 floats.
     */
    @JvmField
    @OriginalMember(owner = "client!ru", name = "g", descriptor = "[F")
    public val depths: FloatArray = FloatArray(height * width)
}
