/*
 * Tracks a native vertex stream, a second stream reference, and the uploaded and dynamic flags
 * that decide when source vertex data may be discarded. release frees the stream if present and
 * resets uploaded to false.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.toolkit.companion.NativeStream

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!cd")
public class GpuModelVertexStream @OriginalMember(owner = "client!cd", name = "<init>", descriptor = "(Z)V") constructor(
    @OriginalArg(0) dynamic: Boolean
) {
    @JvmField
    @OriginalMember(owner = "client!cd", name = "c", descriptor = "Lclient!tc;")
    public var buffer: NativeStream? = null

    @JvmField
    @OriginalMember(owner = "client!cd", name = "f", descriptor = "Lclient!tc;")
    public var activeBuffer: NativeStream? = null

    @JvmField
    @OriginalMember(owner = "client!cd", name = "i", descriptor = "Z")
    public var uploaded: Boolean = false

    @JvmField
    @OriginalMember(owner = "client!cd", name = "d", descriptor = "Z")
    public var dynamic: Boolean = dynamic

    @OriginalMember(owner = "client!cd", name = "a", descriptor = "(Z)V")
    public fun release() {
        if (buffer != null) {
            buffer!!.deallocate()
        }
        uploaded = false
    }

    @OriginalMember(owner = "client!cd", name = "b", descriptor = "(B)Z")
    public fun canReleaseSourceData(): Boolean = uploaded && !dynamic
}
