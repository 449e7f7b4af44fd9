/*
 * A mutable holder for three axis components plus a magnitude, all starting at zero and accessed
 * directly as JVM fields.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!fr")
public class GpuVertexNormal {
    @JvmField
    @OriginalMember(owner = "client!fr", name = "a", descriptor = "I")
    public var x: Int = 0

    /**
     * Kept separately from the axes; nothing here derives it from x, y and z.
     */
    @JvmField
    @OriginalMember(owner = "client!fr", name = "c", descriptor = "I")
    public var magnitude: Int = 0

    @JvmField
    @OriginalMember(owner = "client!fr", name = "e", descriptor = "I")
    public var z: Int = 0

    @JvmField
    @OriginalMember(owner = "client!fr", name = "f", descriptor = "I")
    public var y: Int = 0
}
