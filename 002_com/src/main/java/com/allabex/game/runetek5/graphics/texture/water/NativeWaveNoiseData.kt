/*
 * Produces the wave texels used by NativeWaterTexture as 2-byte luminance-alpha pairs. getData
 * allocates the 524288-byte buffer before the inherited renderTexels runs, since writeTexel writes
 * into it.
 */
package com.allabex.game.runetek5.graphics.texture.water

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hha")
public class NativeWaveNoiseData : WaveNoiseGenerator(8, 5, 8, 8, 2, 0.1f, 0.55f, 3.0f) {
    @OriginalMember(owner = "client!hha", name = "T", descriptor = "[B")
    private var data: ByteArray? = null

    @OriginalMember(owner = "client!hha", name = "a", descriptor = "(IIBI)[B")
    public fun getData(): ByteArray? {
        this.data = ByteArray(524288)
        this.renderTexels()
        return this.data
    }

    @OriginalMember(owner = "client!hha", name = "a", descriptor = "(IBB)V")
    public override fun writeTexel(@OriginalArg(0) index: Int, @OriginalArg(1) value: Byte) {
        val newIndex = index * 2
        val level = value.toInt() and 0xFF
        // The first byte is always 0xFF.
        this.data!![newIndex] = -1
        // Scales the 0..255 level down to 0..23, e.g. 128 * 3 = 384, and 384 shr 5 = 12; 255 gives
        // 765 shr 5 = 23.
        val hdrValue = (level * 3 shr 5).toByte()
        this.data!![(newIndex + 1)] = hdrValue
    }
}
