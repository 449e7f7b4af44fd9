/*
 * Pairs a native toolkit buffer with flags saying whether it has been uploaded and whether the
 * stream is dynamic. It uses them to decide when the source data may be dropped. release
 * deallocates the buffer if one is set and clears the uploaded flag, so canReleaseSourceData
 * reports false until uploaded is set again.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.toolkit.NativeToolkitBuffer

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qq")
public class GpuModelIndexStream @OriginalMember(owner = "client!qq", name = "<init>", descriptor = "(Z)V") constructor(
    @OriginalArg(0) dynamic: Boolean
) {
    @JvmField
    @OriginalMember(owner = "client!qq", name = "a", descriptor = "Lclient!uq;")
    public var activeBuffer: NativeToolkitBuffer? = null

    @JvmField
    @OriginalMember(owner = "client!qq", name = "e", descriptor = "Lclient!uq;")
    public var buffer: NativeToolkitBuffer? = null

    @JvmField
    @OriginalMember(owner = "client!qq", name = "f", descriptor = "Z")
    public var uploaded: Boolean = false

    @JvmField
    @OriginalMember(owner = "client!qq", name = "c", descriptor = "Z")
    public var dynamic: Boolean = dynamic

    @OriginalMember(owner = "client!qq", name = "a", descriptor = "(B)V")
    public fun release() {
        if (buffer != null) {
            buffer!!.deallocate()
        }
        uploaded = false
    }

    /**
     * This is true only for an uploaded, non-dynamic stream; for example, uploaded true with
     * dynamic true gives false, so dynamic streams keep their source data.
     */
    @OriginalMember(owner = "client!qq", name = "b", descriptor = "(B)Z")
    public fun canReleaseSourceData(): Boolean = uploaded && !dynamic
}
