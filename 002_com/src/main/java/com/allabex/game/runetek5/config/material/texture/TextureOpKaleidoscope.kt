/*
 * Builds a kaleidoscope by filling each output pixel from a reflected pixel of the child image.
 * reflect takes the pixel's angle around the point 2048 in coordinate-table units, picks one of
 * eight sectors of a quarter pi each, and swaps or mirrors x and y to suit that sector. It returns
 * its result through the shared companion fields mirroredX and mirroredY, so each call must be
 * followed at once by the read that uses them. Output rows are cached and recomputed only when the
 * cache reports them dirty.
 */
package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet

import kotlin.jvm.JvmField
import kotlin.math.atan2

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!wj")
class TextureOpKaleidoscope : TextureOperation(0x1, false) {
    @OriginalMember(owner = "client!wj", name = "d", descriptor = "(II)[[I")
    public override fun getColorOutput(@OriginalArg(0) row: Int): Array<IntArray?>? {
        val output = colorImageCache!!.get(row)
        if (colorImageCache!!.dirty) {
            val outputRed: IntArray? = output!![0x0]
            val outputGreen: IntArray? = output[0x1]
            val outputBlue: IntArray? = output[0x2]
            for (i in 0 until TextureRaster.currentWidth) {
                reflect(i, row)
                // The child row is fetched again for every pixel, because each x can map to a
                // different source row.
                val input = getChildColorOutput(TextureOpKaleidoscope.mirroredY, 0x0)
                outputRed!![i] = input!![0x0]!![TextureOpKaleidoscope.mirroredX]
                outputGreen!![i] = input[0x1]!![TextureOpKaleidoscope.mirroredX]
                outputBlue!![i] = input[0x2]!![TextureOpKaleidoscope.mirroredX]
            }
        }
        return output
    }

    @OriginalMember(owner = "client!wj", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray? {
        val output: IntArray? = monochromeImageCache!!.get(row)
        if (monochromeImageCache!!.dirty) {
            for (x in 0 until TextureRaster.currentWidth) {
                reflect(x, row)
                val source = getChildMonochromeOutput(TextureOpKaleidoscope.mirroredY, 0x0)
                output!![x] = source!![TextureOpKaleidoscope.mirroredX]
            }
        }
        return output
    }

    @OriginalMember(owner = "client!wj", name = "a", descriptor = "(Lclient!cea;II)V")
    public override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        // Opcode 0 is the only one handled; a byte of 1 turns monochrome on.
        if (opcode == 0x0) {
            monochrome = packet!!.readUByte() == 0x1
        }
    }

    @OriginalMember(owner = "client!wj", name = "a", descriptor = "(IIB)V")
    private fun reflect(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int) {
        // Both lookups use the tables from TextureRaster, so coordinates are measured in table
        // units, with 2048 subtracted before the angle is taken.
        val xCoord = TextureRaster.horizontalTable!![x]
        val yCoord = TextureRaster.verticalTable!![y]
        // atan2 gets the x offset first, so the angle runs from the positive y axis: x offset 0
        // with positive y gives 0, and positive x with y offset 0 gives a half pi.
        val angle = atan2((xCoord - 2048).toDouble(), (yCoord - 2048).toDouble()).toFloat()
        // Neighbouring sectors share their bounds, so an angle exactly on a boundary takes the
        // first branch that matches, in this order.
        if (angle.toDouble() >= -3.141592653589793 && angle.toDouble() <= -2.356194490192345) {
            TextureOpKaleidoscope.mirroredY = y
            TextureOpKaleidoscope.mirroredX = x
        } else if (angle.toDouble() <= -1.5707963267948966 && angle.toDouble() >= -2.356194490192345) {
            // This sector swaps the axes: the output x picks the source row and the output y picks
            // the source column.
            TextureOpKaleidoscope.mirroredY = x
            TextureOpKaleidoscope.mirroredX = y
        } else if (angle.toDouble() <= -0.7853981633974483 && angle.toDouble() >= -1.5707963267948966) {
            TextureOpKaleidoscope.mirroredX = TextureRaster.currentWidth - y
            TextureOpKaleidoscope.mirroredY = x
        } else if (angle <= 0.0f && angle.toDouble() >= -0.7853981633974483) {
            TextureOpKaleidoscope.mirroredX = x
            TextureOpKaleidoscope.mirroredY = TextureOperation.currentHeight - y
        } else if (angle >= 0.0f && angle.toDouble() <= 0.7853981633974483) {
            TextureOpKaleidoscope.mirroredX = TextureRaster.currentWidth - x
            TextureOpKaleidoscope.mirroredY = TextureOperation.currentHeight - y
        } else if (angle.toDouble() >= 0.7853981633974483 && angle.toDouble() <= 1.5707963267948966) {
            TextureOpKaleidoscope.mirroredX = TextureRaster.currentWidth - y
            TextureOpKaleidoscope.mirroredY = TextureOperation.currentHeight - x
        } else if (angle.toDouble() >= 1.5707963267948966 && angle.toDouble() <= 2.356194490192345) {
            TextureOpKaleidoscope.mirroredY = TextureOperation.currentHeight - x
            TextureOpKaleidoscope.mirroredX = y
        } else if (angle.toDouble() >= 2.356194490192345 && angle.toDouble() <= 3.141592653589793) {
            TextureOpKaleidoscope.mirroredY = y
            TextureOpKaleidoscope.mirroredX = TextureRaster.currentWidth - x
        }
        // Masks wrap mirrored values back into range; with currentWidth 256 and widthMask 255,
        // currentWidth minus 0 gives 256, which wraps to 0.
        TextureOpKaleidoscope.mirroredY = TextureOpKaleidoscope.mirroredY and TextureOperation.columnEnd
        TextureOpKaleidoscope.mirroredX = TextureOpKaleidoscope.mirroredX and TextureRaster.widthMask
    }

    public companion object {
        /**
         * Written by reflect and read by the output loops right after each call; they hold the
         * source column and source row.
         */
        @OriginalMember(owner = "client!ng", name = "c", descriptor = "I")
        @JvmField
        var mirroredX: Int = 0x0

        @OriginalMember(owner = "client!ah", name = "d", descriptor = "I")
        @JvmField
        var mirroredY: Int = 0x0
    }
}
