/*
 * Produces billow-noise texel data as 2-byte pairs for the GL water textures. getData allocates
 * the buffer and then runs the inherited renderTexels, and this class's writeTexel override stores
 * each texel, so writeTexel can only run after getData has allocated.
 */
package com.allabex.game.runetek5.graphics.texture.water

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!dha")
public class GLBillowTextureData : BillowNoiseGenerator(12, 5, 16, 2, 2, 0.45f) {
    @OriginalMember(owner = "client!dha", name = "H", descriptor = "[B")
    private var data: ByteArray? = null

    @OriginalMember(owner = "client!dha", name = "a", descriptor = "(BIB)V")
    public override fun writeTexel(
        @OriginalArg(1) index: Int,
        @OriginalArg(2) value: Byte,
    ) {
        val newIndex = index * 2
        // Maps any byte into 127..254 and writes it to both bytes of the pair, e.g. 0 gives 127,
        // 100 gives 177, -128 gives 191 and -1 gives 254.
        val sample = ((value.toInt() shr 1 and 127) + 127).toByte()
        data!![newIndex] = sample
        data!![newIndex + 1] = sample
    }

    @OriginalMember(owner = "client!dha", name = "a", descriptor = "(IBII)[B")
    public fun getData(): ByteArray? {
        // 524288 bytes is 16 slices of 128x128 texels at 2 bytes each, so texel indices run
        // 0..262143.
        data = ByteArray(524288)
        renderTexels()
        return data
    }
}
