package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.config.material.texture.TextureRaster
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Combines two child inputs per pixel in 12-bit fixed point, where 4096 stands for 1.0. Results
 * are not clamped to 0..4096.
 */
@OriginalClass("client!pda")
class TextureOpCombine : TextureOperation(2, false) {
    // Selects how the two child outputs are combined (1..12); other values leave the output untouched.
    @OriginalMember(owner = "client!pda", name = "M", descriptor = "I")
    private var blendMode: Int = 6

    /**
     * Opcode 0 takes the blend mode as an unsigned byte, so 0..255 can be stored. Opcode 1 turns
     * monochrome on only for a byte of exactly 1; any other value turns it off. Other opcodes are
     * ignored.
     */
    @OriginalMember(owner = "client!pda", name = "a", descriptor = "(Lclient!cea;II)V")
    override fun decode(
        @OriginalArg(0) packet: Packet?,
        @OriginalArg(1) opcode: Int,
    ) {
        when (opcode) {
            0 -> blendMode = packet!!.readUByte()
            1 -> monochrome = packet!!.readUByte() == 1
        }
    }

    @OriginalMember(owner = "client!pda", name = "c", descriptor = "(II)[I")
    override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray {
        // The cached row is returned unchanged unless the cache reports it dirty. The children are
        // read only on that path, so clean rows cost no child work.
        val image: IntArray = monochromeImageCache!!.get(row)!!
        if (monochromeImageCache!!.dirty) {
            val childImage1: IntArray = getChildMonochromeOutput(row, 0)!!
            val childImage2: IntArray = getChildMonochromeOutput(row, 1)!!
            when (blendMode) {
                // Mode 1 adds the two inputs, so it can exceed 4096. Mode 2 subtracts the second
                // input and can go negative.
                1 -> for (i in 0 until TextureRaster.currentWidth) {
                    image[i] = childImage1[i] + childImage2[i]
                }

                2 -> for (i in 0 until TextureRaster.currentWidth) {
                    image[i] = childImage1[i] - childImage2[i]
                }

                // Fixed-point multiply. For example, 2048 * 2048 = 4194304, and shifting right by
                // 12 gives 1024 (0.5 * 0.5 = 0.25).
                3 -> for (i in 0 until TextureRaster.currentWidth) {
                    image[i] = (childImage2[i] * childImage1[i]) shr 12
                }

                4 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondValue: Int = childImage2[i]
                    // A zero divisor yields 4096 instead of dividing by zero. For example, 2048
                    // shl 12 / 4096 = 2048. A quotient above 1.0 is kept, e.g. 4096 / 2048 gives
                    // 8192.
                    image[i] = if (secondValue == 0) 4096 else (childImage1[i] shl 12) / secondValue
                }

                5 -> for (i in 0 until TextureRaster.currentWidth) {
                    // Inverts both inputs, multiplies them and inverts the product. For example,
                    // 2048 and 2048 give 4096 - 1024 = 3072.
                    image[i] = 4096 - (((4096 - childImage1[i]) * (4096 - childImage2[i])) shr 12)
                }

                6 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondValue: Int = childImage2[i]
                    // The second input picks the branch. Below 2048 the result is 2*a*b; otherwise
                    // it is 1 - 2*(1-a)*(1-b). The shift by 11 supplies the factor of 2. With b =
                    // 2048 and a = 1024, the result is 4096 - ((2048 * 3072) shr 11) = 1024.
                    image[i] = if ((secondValue >= 2048)) 4096 - (((4096 - secondValue) * (4096 - childImage1[i])) shr 11) else (secondValue * childImage1[i]) shr 11
                }

                7 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstValue: Int = childImage1[i]
                    // Divides the second input by (1 - first). A first input of exactly 4096
                    // returns 4096 to avoid a zero divisor. For example, a = 2048 and b = 1024
                    // give (1024 shl 12) / 2048 = 2048.
                    image[i] = if (firstValue == 4096) 4096 else (childImage2[i] shl 12) / (4096 - firstValue)
                }

                8 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstValue: Int = childImage1[i]
                    // shl binds looser than minus, so this is ((4096 - b) shl 12) / a. A first
                    // input of 0 returns 0 to avoid dividing by zero. For example, a = 2048 and b
                    // = 3072 give 4096 - 2048 = 2048.
                    image[i] = if (firstValue == 0) 0 else 4096 - ((4096 - childImage2[i] shl 12) / firstValue)
                }

                9 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondValue: Int = childImage2[i]
                    image[i] = if ((childImage1[i] < secondValue)) childImage1[i] else secondValue
                }

                10 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondValue: Int = childImage2[i]
                    image[i] = if (childImage1[i] > secondValue) childImage1[i] else secondValue
                }

                11 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstValue: Int = childImage1[i]
                    val secondValue: Int = childImage2[i]
                    // This is the absolute difference, always non-negative.
                    image[i] = if ((firstValue <= secondValue)) secondValue - firstValue else firstValue - secondValue
                }

                12 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondValue: Int = childImage2[i]
                    val firstValue: Int = childImage1[i]
                    // Computes a + b - 2ab, with the shift by 11 giving the doubling. For example,
                    // 2048 and 2048 give 4096 - 2048 = 2048.
                    image[i] = firstValue + secondValue - ((firstValue * secondValue) shr 11)
                }
            }
        }
        return image
    }

    @OriginalMember(owner = "client!pda", name = "d", descriptor = "(II)[[I")
    override fun getColorOutput(@OriginalArg(0) row: Int): Array<IntArray> {
        // Same caching rule as the monochrome path. Each set holds red, green and blue rows at
        // indices 0, 1 and 2.
        val imageSet: Array<IntArray> = colorImageCache!!.get(row)!!
        if (colorImageCache!!.dirty) {
            val childImageSet1: Array<IntArray> = getChildColorOutput(row, 0)!!
            val childImageSet2: Array<IntArray> = getChildColorOutput(row, 1)!!
            val imageRedArray: IntArray = imageSet[0]!!
            val imageGreenArray: IntArray = imageSet[1]!!
            val imageBlueArray: IntArray = imageSet[2]!!
            val childImageRedArray1: IntArray = childImageSet1[0]!!
            val childImageGreenArray1: IntArray = childImageSet1[1]!!
            val childImageBlueArray1: IntArray = childImageSet1[2]!!
            val childImageRedArray2: IntArray = childImageSet2[0]!!
            val childImageGreenArray2: IntArray = childImageSet2[1]!!
            val childImageBlueArray2: IntArray = childImageSet2[2]!!
            // Each channel is blended on its own, with the same formula as the matching monochrome
            // mode. Where operands appear swapped for some channels, the operation is commutative
            // and the result matches.
            when (blendMode) {
                1 -> for (i in 0 until TextureRaster.currentWidth) {
                    imageRedArray[i] = childImageRedArray2[i] + childImageRedArray1[i]
                    imageGreenArray[i] = childImageGreenArray1[i] + childImageGreenArray2[i]
                    imageBlueArray[i] = childImageBlueArray1[i] + childImageBlueArray2[i]
                }

                2 -> for (i in 0 until TextureRaster.currentWidth) {
                    imageRedArray[i] = childImageRedArray1[i] - childImageRedArray2[i]
                    imageGreenArray[i] = childImageGreenArray1[i] - childImageGreenArray2[i]
                    imageBlueArray[i] = childImageBlueArray1[i] - childImageBlueArray2[i]
                }

                3 -> for (i in 0 until TextureRaster.currentWidth) {
                    imageRedArray[i] = (childImageRedArray2[i] * childImageRedArray1[i]) shr 12
                    imageGreenArray[i] = (childImageGreenArray2[i] * childImageGreenArray1[i]) shr 12
                    imageBlueArray[i] = (childImageBlueArray1[i] * childImageBlueArray2[i]) shr 12
                }

                4 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondRedValue: Int = childImageRedArray2[i]
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    imageRedArray[i] = if ((secondRedValue == 0)) 4096 else (childImageRedArray1[i] shl 12) / secondRedValue
                    imageGreenArray[i] = if (secondGreenValue == 0) 4096 else (childImageGreenArray1[i] shl 12) / secondGreenValue
                    imageBlueArray[i] = if (secondBlueValue == 0) 4096 else (childImageBlueArray1[i] shl 12) / secondBlueValue
                }

                5 -> for (i in 0 until TextureRaster.currentWidth) {
                    imageRedArray[i] = 4096 - (((4096 - childImageRedArray2[i]) * (4096 - childImageRedArray1[i])) shr 12)
                    imageGreenArray[i] = 4096 - (((4096 - childImageGreenArray2[i]) * (4096 - childImageGreenArray1[i])) shr 12)
                    imageBlueArray[i] = 4096 - (((4096 - childImageBlueArray2[i]) * (4096 - childImageBlueArray1[i])) shr 12)
                }

                6 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondRedValue: Int = childImageRedArray2[i]
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    // As in monochrome mode 6, the second input's channel value picks the branch
                    // separately for each channel.
                    imageRedArray[i] = (if ((secondRedValue >= 2048)) 4096 - (((4096 - secondRedValue) * (4096 - childImageRedArray1[i])) shr 11) else (secondRedValue * childImageRedArray1[i]) shr 11)
                    imageGreenArray[i] = (if (secondGreenValue >= 2048) 4096 - (((4096 - secondGreenValue) * (4096 - childImageGreenArray1[i])) shr 11) else (secondGreenValue * childImageGreenArray1[i]) shr 11)
                    imageBlueArray[i] = (if ((secondBlueValue >= 2048)) 4096 - (((4096 - childImageBlueArray1[i]) * (4096 - secondBlueValue)) shr 11) else (secondBlueValue * childImageBlueArray1[i]) shr 11)
                }

                7 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstRedValue: Int = childImageRedArray1[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    imageRedArray[i] = if ((firstRedValue == 4096)) 4096 else (childImageRedArray2[i] shl 12) / (4096 - firstRedValue)
                    imageGreenArray[i] = if (firstGreenValue == 4096) 4096 else (childImageGreenArray2[i] shl 12) / (4096 - firstGreenValue)
                    imageBlueArray[i] = if (firstBlueValue == 4096) 4096 else (childImageBlueArray2[i] shl 12) / (4096 - firstBlueValue)
                }

                8 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    val firstRedValue: Int = childImageRedArray1[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    // The same precedence applies here: the subtraction happens before the shift,
                    // then the result is divided by the first input.
                    imageRedArray[i] = if ((firstRedValue == 0)) 0 else 4096 - ((4096 - childImageRedArray2[i] shl 12) / firstRedValue)
                    imageGreenArray[i] = if (firstGreenValue == 0) 0 else 4096 - ((4096 - childImageGreenArray2[i] shl 12) / firstGreenValue)
                    imageBlueArray[i] = if (firstBlueValue == 0) 0 else 4096 - ((4096 - childImageBlueArray2[i] shl 12) / firstBlueValue)
                }

                9 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val secondRedValue: Int = childImageRedArray2[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    val firstRedValue: Int = childImageRedArray1[i]
                    imageRedArray[i] = if ((firstRedValue < secondRedValue)) firstRedValue else secondRedValue
                    imageGreenArray[i] = if ((secondGreenValue < firstGreenValue)) secondGreenValue else firstGreenValue
                    imageBlueArray[i] = if ((secondBlueValue > firstBlueValue)) firstBlueValue else secondBlueValue
                }

                10 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    val secondRedValue: Int = childImageRedArray2[i]
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val firstRedValue: Int = childImageRedArray1[i]
                    imageRedArray[i] = if ((secondRedValue < firstRedValue)) firstRedValue else secondRedValue
                    imageGreenArray[i] = if (secondGreenValue >= firstGreenValue) secondGreenValue else firstGreenValue
                    imageBlueArray[i] = if ((firstBlueValue <= secondBlueValue)) secondBlueValue else firstBlueValue
                }

                11 -> for (i in 0 until TextureRaster.currentWidth) {
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    val secondRedValue: Int = childImageRedArray2[i]
                    val firstRedValue: Int = childImageRedArray1[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    imageRedArray[i] = if ((secondRedValue < firstRedValue)) firstRedValue - secondRedValue else secondRedValue - firstRedValue
                    imageGreenArray[i] = if ((firstGreenValue <= secondGreenValue)) secondGreenValue - firstGreenValue else -secondGreenValue + firstGreenValue
                    imageBlueArray[i] = if (firstBlueValue <= secondBlueValue) secondBlueValue - firstBlueValue else -secondBlueValue + firstBlueValue
                }

                12 -> for (i in 0 until TextureRaster.currentWidth) {
                    val firstRedValue: Int = childImageRedArray1[i]
                    val firstBlueValue: Int = childImageBlueArray1[i]
                    val secondBlueValue: Int = childImageBlueArray2[i]
                    val secondRedValue: Int = childImageRedArray2[i]
                    val firstGreenValue: Int = childImageGreenArray1[i]
                    val secondGreenValue: Int = childImageGreenArray2[i]
                    imageRedArray[i] = secondRedValue + firstRedValue - ((firstRedValue * secondRedValue) shr 11)
                    imageGreenArray[i] = firstGreenValue + secondGreenValue - ((firstGreenValue * secondGreenValue) shr 11)
                    imageBlueArray[i] = secondBlueValue + firstBlueValue - ((firstBlueValue * secondBlueValue) shr 11)
                }
            }
        }
        return imageSet
    }
}
