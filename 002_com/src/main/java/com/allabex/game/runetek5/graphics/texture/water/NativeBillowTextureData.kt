/*
 * Produces billow-noise texels for the native water textures as 2-byte pairs, written the same way
 * as in GLBillowTextureData. getData allocates the 524288-byte buffer before the inherited
 * renderTexels runs, because writeTexel dereferences that buffer.
 */
package com.allabex.game.runetek5.graphics.texture.water

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!wd")
public class NativeBillowTextureData : BillowNoiseGenerator(12, 5, 16, 2, 2, 0.45f) {
    @OriginalMember(owner = "client!wd", name = "H", descriptor = "[B")
    private var data: ByteArray? = null

    @OriginalMember(owner = "client!wd", name = "a", descriptor = "(IBII)[B")
    public fun getData(): ByteArray? {
        data = ByteArray(524288)
        renderTexels()
        return data
    }

    @OriginalMember(owner = "client!wd", name = "a", descriptor = "(BIB)V")
    public override fun writeTexel(
        @OriginalArg(1) index: Int,
        @OriginalArg(2) value: Byte,
    ) {
        val newIndex = index * 2
        // Each byte maps into 127..254 and fills both bytes of the pair, e.g. 0 gives 127, 64
        // gives 159 and -1 gives 254.
        val sample = ((value.toInt() shr 1 and 127) + 127).toByte()
        data!![newIndex] = sample
        data!![newIndex + 1] = sample
    }
}
