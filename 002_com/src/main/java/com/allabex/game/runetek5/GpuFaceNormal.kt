/*
 * A mutable holder of three integer components, each starting at zero, with no behavior of its
 * own.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The fields are public JVM fields, so callers read and write them directly without any accessors.
 */
@OriginalClass("client!k")
public class GpuFaceNormal {
    @JvmField
    @OriginalMember(owner = "client!k", name = "b", descriptor = "I")
    public var x: Int = 0

    @JvmField
    @OriginalMember(owner = "client!k", name = "c", descriptor = "I")
    public var y: Int = 0

    @JvmField
    @OriginalMember(owner = "client!k", name = "f", descriptor = "I")
    public var z: Int = 0
}
