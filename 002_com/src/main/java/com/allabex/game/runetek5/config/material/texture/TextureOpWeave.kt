/*
 * Generates a monochrome woven pattern from the raster's horizontal and vertical coordinate
 * tables. Each pixel is placed in a band around 2048 on one axis and gets a value that ramps with
 * its distance from 2048 along the relevant axis. threadWidth, read as an unsigned short for
 * opcode 0, sets the band width. Values are written only when the monochrome cache is dirty.
 */
package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!oca")
public class TextureOpWeave : TextureOperation(0, true) {
    @OriginalMember(owner = "client!oca", name = "K", descriptor = "I")
    private var threadWidth: Int = 585

    @OriginalMember(owner = "client!oca", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray? {
        val cache = monochromeImageCache!!
        val result = cache[row]
        if (cache.dirty) {
            val rasterY = TextureRaster.verticalTable!![row]
            for (x in 0 until TextureRaster.currentWidth) {
                val rasterX = TextureRaster.horizontalTable!![x]
                var y: Int
                // Fails only when rasterY is strictly within threadWidth of 2048 and rasterX is
                // strictly more than threadWidth from both 0 and 4096. That horizontal band takes
                // the else branch.
                if (rasterX <= threadWidth || rasterX >= 4096 - threadWidth || 2048 - threadWidth >= rasterY || threadWidth + 2048 <= rasterY) {
                    // This is the vertical band: rasterX is strictly within threadWidth of 2048.
                    if (rasterX > 2048 - threadWidth && rasterX < threadWidth + 2048) {
                        y = rasterY - 2048
                        y = if (y >= 0) {
                            y
                        } else {
                            -y
                        }
                        // shl binds looser than minus, so this is (y - threadWidth) shl 12. With
                        // threadWidth 585 and rasterY 4096: y is 2048, and (1463 shl 12) / 1463
                        // gives 4096.
                        result!![x] = (y - threadWidth shl 12) / (2048 - threadWidth)
                    } else if (threadWidth <= rasterY && rasterY <= 4096 - threadWidth) {
                        result!![x] = if (rasterX < threadWidth || rasterX > 4096 - threadWidth) {
                            y = 2048 - rasterY
                            y = if (y >= 0) {
                                y
                            } else {
                                -y
                            }
                            4096 - (y shl 12) / (2048 - threadWidth)
                        } else {
                            0
                        }
                    } else {
                        // The remaining points ramp on rasterX's distance from 2048.
                        y = rasterX - 2048
                        y = if (y >= 0) {
                            y
                        } else {
                            -y
                        }
                        result!![x] = (y - threadWidth shl 12) / (2048 - threadWidth)
                    }
                } else {
                    y = 2048 - rasterX
                    y = if (y >= 0) {
                        y
                    } else {
                        -y
                    }
                    // With threadWidth 585: rasterX 2048 gives 4096, and rasterX 585 gives 4096 -
                    // (1463 shl 12) / 1463 = 0.
                    result!![x] = 4096 - (y shl 12) / (2048 - threadWidth)
                }
            }
        }
        return result
    }

    @OriginalMember(owner = "client!oca", name = "a", descriptor = "(Lclient!cea;II)V")
    public override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        if (opcode == 0) {
            threadWidth = packet!!.readUShort()
        }
    }
}
