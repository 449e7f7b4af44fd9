/*
 * Warps a texture by moving each sample along a polar offset. Child 1 gives an angle and child 2
 * gives a magnitude for each pixel, and the output pixel is copied from child 0 at the displaced
 * position. postDecode must run before any row is produced, because both output methods index the
 * trig palettes. Each output method recomputes its row only while its cache is marked dirty.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureRaster
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!hr")
public class TextureOpPolarDistortion @OriginalMember(owner = "client!hr", name = "<init>", descriptor = "()V") constructor() :
    TextureOperation(3, false) {
    /**
     * The strength of the distortion.
     */
    @OriginalMember(owner = "client!hr", name = "K", descriptor = "I")
    private var distortionStrength = 32768

    @OriginalMember(owner = "client!hr", name = "a", descriptor = "(Lclient!cea;II)V")
    override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        when (opcode) {
            // The unsigned short is multiplied by 16, so the default 32768 matches an encoded
            // value of 2048. Opcodes other than 0 and 1 are ignored.
            0 -> distortionStrength = packet!!.readUShort() shl 4
            1 -> monochrome = packet!!.readUByte() == 1
        }
    }

    @OriginalMember(owner = "client!hr", name = "e", descriptor = "(I)V")
    override fun postDecode() {
        TextureRaster.calculateTrigTables()
    }

    @OriginalMember(owner = "client!hr", name = "c", descriptor = "(II)[I")
    override fun monochromeOutput(@OriginalArg(0) y: Int): IntArray {
        val output = monochromeImageCache!![y]!!

        if (monochromeImageCache!!.dirty) {
            val angleData = getChildMonochromeOutput(y, 1)!!
            val magnitudeData = getChildMonochromeOutput(y, 2)!!

            for (x in 0 until TextureRaster.currentWidth) {
                // Maps a 0..4095 child value onto a 256-entry angle index, e.g. 2048 shr 4 = 128.
                val angle = (angleData[x] shr 4) and 0xFF
                val magnitude = distortionStrength * magnitudeData[x] shr 12
                // With the default strength, a magnitude input of 4096 and a table entry of 4096,
                // the offset is (32768 * 4096 shr 12) shr 12 = 8 pixels.
                val newX = (magnitude * TextureRaster.PALETTE_COS!![angle] shr 12) shr 12
                val newY = (magnitude * TextureRaster.PALETTE_SIN!![angle] shr 12) shr 12
                // Masking bounds the sampled coordinates by the raster masks, and this applies to
                // negative sums as well.
                val targetX = (x + newX) and TextureRaster.widthMask
                val targetY = (y + newY) and columnEnd

                // The source row depends on x, so the row of child 0 is fetched for each pixel
                // rather than once.
                val childData = getChildMonochromeOutput(targetY, 0)!!
                output[x] = childData[targetX]
            }
        }

        return output
    }

    @OriginalMember(owner = "client!hr", name = "d", descriptor = "(II)[[I")
    override fun getColorOutput(@OriginalArg(0) y: Int): Array<IntArray?> {
        val output = colorImageCache!![y]!!

        if (colorImageCache!!.dirty) {
            val angleData = getChildMonochromeOutput(y, 1)!!
            val magnitudeData = getChildMonochromeOutput(y, 2)!!
            val outputRed = output[0]!!
            val outputGreen = output[1]!!
            val outputBlue = output[2]!!

            for (x in 0 until TextureRaster.currentWidth) {
                // Unlike the monochrome path, the angle is scaled by 255/4096, so an input of 4095
                // gives 254 here rather than 255.
                val angle = (angleData[x] * 0xFF shr 12) and 0xFF
                val magnitude = distortionStrength * magnitudeData[x] shr 12
                val newX = (magnitude * TextureRaster.PALETTE_COS!![angle] shr 12) shr 12
                val newY = (magnitude * TextureRaster.PALETTE_SIN!![angle] shr 12) shr 12
                val targetX = (x + newX) and TextureRaster.widthMask
                val targetY = (y + newY) and columnEnd

                // Angle and magnitude still come from the monochrome outputs of children 1 and 2.
                // Only the sampled child is read in colour, and all three channels are taken from
                // the same target pixel.
                val childData = getChildColorOutput(targetY, 0)!!
                outputRed[x] = childData[0]!![targetX]
                outputGreen[x] = childData[1]!![targetX]
                outputBlue[x] = childData[2]!![targetX]
            }
        }

        return output
    }
}
