package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.core.util.Arrays

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Mirrors its single child's output on either axis; both flips are on unless decoded otherwise.
 */
@OriginalClass("client!jia")
class TextureOpFlip : TextureOperation(0x1, false) {
    @OriginalMember(owner = "client!jia", name = "I", descriptor = "Z")
    private var mirrorHorizontally: Boolean = true

    @OriginalMember(owner = "client!jia", name = "P", descriptor = "Z")
    private var mirrorVertically: Boolean = true

    @OriginalMember(owner = "client!jia", name = "d", descriptor = "(II)[[I")
    public override fun getColorOutput(@OriginalArg(0) count: Int): Array<IntArray?>? {
        // The buffer is refilled only when the cache reports dirty, otherwise its previous
        // contents are returned unchanged.
        val output: Array<IntArray?>? = colorImageCache!!.get(count)
        if (colorImageCache!!.dirty) {
            val input: Array<IntArray?> =
                super.getChildColorOutput(if (mirrorVertically) TextureOperation.columnEnd - count else count, 0x0)!!
            val inputRed: IntArray = input[0x0]!!
            val inputGreen: IntArray = input[0x1]!!
            val inputBlue: IntArray = input[0x2]!!
            val outputRed: IntArray = output!![0x0]!!
            val outputGreen: IntArray = output[0x1]!!
            val outputBlue: IntArray = output[0x2]!!
            if (mirrorHorizontally) {
                for (x in 0 until TextureRaster.currentWidth) {
                    // With widthMask 127, column 0 takes input column 127 and column 127 takes
                    // column 0.
                    outputRed[x] = inputRed[TextureRaster.widthMask - x]
                    outputGreen[x] = inputGreen[TextureRaster.widthMask - x]
                    outputBlue[x] = inputBlue[TextureRaster.widthMask - x]
                }
            } else {
                for (x in 0 until TextureRaster.currentWidth) {
                    outputRed[x] = inputRed[x]
                    outputGreen[x] = inputGreen[x]
                    outputBlue[x] = inputBlue[x]
                }
            }
        }
        return output
    }

    @OriginalMember(owner = "client!jia", name = "a", descriptor = "(Lclient!cea;II)V")
    public override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        // A byte of 1 means true and any other value false; unlisted opcodes leave the packet
        // unread.
        if (opcode == 0x0) {
            mirrorHorizontally = packet!!.readUByte() == 0x1
        } else if (opcode == 0x1) {
            mirrorVertically = packet!!.readUByte() == 0x1
        } else if (opcode == 0x2) {
            monochrome = packet!!.readUByte() == 0x1
        }
    }

    @OriginalMember(owner = "client!jia", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray? {
        val output: IntArray? = monochromeImageCache!!.get(row)
        if (monochromeImageCache!!.dirty) {
            val input: IntArray? =
                super.getChildMonochromeOutput(if (mirrorVertically) TextureOperation.columnEnd - row else row, 0x0)
            if (mirrorHorizontally) {
                for (i in 0 until TextureRaster.currentWidth) {
                    output!![i] = input!![TextureRaster.widthMask - i]
                }
            } else {
                // Unmirrored rows are copied straight from the child.
                Arrays.copy(input, 0x0, output, 0x0, TextureRaster.currentWidth)
            }
        }
        return output
    }
}
