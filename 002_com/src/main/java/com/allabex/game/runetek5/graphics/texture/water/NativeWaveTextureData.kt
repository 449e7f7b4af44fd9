/*
 * Produces wave-noise texels as 2-byte pairs in a 524288-byte buffer, using the same wave
 * generator settings as NativeWaveNoiseData. getData allocates the buffer, then the inherited
 * renderTexels runs, and writeTexel fills it, so it needs getData to have run first.
 */
package com.allabex.game.runetek5.graphics.texture.water

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!sv")
public class NativeWaveTextureData : WaveNoiseGenerator(8, 5, 8, 8, 2, 0.1f, 0.55f, 3.0f) {
    @OriginalMember(owner = "client!sv", name = "P", descriptor = "[B")
    private var texels: ByteArray? = null

    @OriginalMember(owner = "client!sv", name = "a", descriptor = "(IIBI)[B")
    public fun getData(): ByteArray? {
        texels = ByteArray(524288)
        renderTexels()
        return texels
    }

    @OriginalMember(owner = "client!sv", name = "a", descriptor = "(IBB)V")
    public override fun writeTexel(
        @OriginalArg(0) index: Int,
        @OriginalArg(1) value: Byte,
    ) {
        val i = index * 2
        val level = value.toInt() and 255
        // Both bytes get the level scaled to 0..23, e.g. 200 * 3 = 600, and 600 shr 5 = 18.
        texels!![i] = (level * 3 shr 5).toByte()
        texels!![i + 1] = (level * 3 shr 5).toByte()
    }
}
