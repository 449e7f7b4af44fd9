package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.GpuTexture
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A surface that only carries a coverage mask, with each pixel either fully opaque or fully
 * transparent.
 */
@OriginalClass("client!lp")
public class MaskedTextureSurface : ComponentSurface {

    @OriginalMember(owner = "client!lp", name = "f", descriptor = "Lclient!wfa;")
    @JvmField
    public val nativeTextureSampler: GpuTexture?

    @OriginalMember(owner = "client!lp", name = "<init>", descriptor = "(Lclient!wga;II[B)V")
    public constructor(@OriginalArg(0) nativeToolkit: AbstractNativeToolkit?, @OriginalArg(1) width: Int, @OriginalArg(2) height: Int, @OriginalArg(3) bytes: ByteArray?) {
        nativeTextureSampler = nativeToolkit!!.createTextureSampler(bytes, width, GLActionFormat.PIXEL_FORMAT, false, height)
        // Wrapping is turned off on both axes, so sampling at the edges does not pull in texels
        // from the opposite side.
        nativeTextureSampler!!.setWarp(false, false)
    }

    @OriginalMember(owner = "client!lp", name = "<init>", descriptor = "(Lclient!wga;II[I)V")
    public constructor(@OriginalArg(0) nativeToolkit: AbstractNativeToolkit?, @OriginalArg(1) width: Int, @OriginalArg(2) height: Int, @OriginalArg(3) pixels: IntArray?) {
        nativeTextureSampler = nativeToolkit!!.createTexture(height, width, false, pixels)
        nativeTextureSampler!!.setWarp(false, false)
    }

    public companion object {

        @JvmStatic
        @OriginalMember(owner = "client!jda", name = "a", descriptor = "(ILclient!wga;[IB[II)Lclient!lp;")
        public fun create(@OriginalArg(0) height: Int, @OriginalArg(1) nativeToolkit: AbstractNativeToolkit?, @OriginalArg(2) rowOffsets: IntArray?, @OriginalArg(4) rowLengths: IntArray?, @OriginalArg(5) width: Int): MaskedTextureSurface {
            var y: Int
            var x: Int
            // When the RGBA format is not supported, the mask is built as opaque-black ARGB ints;
            // otherwise a single byte per pixel is used.
            if (!nativeToolkit!!.supportsTextureFormat(GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT)) {
                val pixels = IntArray(height * width)
                y = 0
                while (y < height) {
                    // Row y covers the run of rowLengths[y] pixels starting at column
                    // rowOffsets[y]; offset plus length must not exceed the width, or the run
                    // spills into the next row or goes past the array.
                    var index = rowOffsets!![y] + y * width
                    x = 0
                    while (x < rowLengths!![y]) {
                        // This value is 0xFF000000, which is opaque black; pixels outside the runs
                        // stay 0 and so are fully transparent.
                        pixels[index] = -16777216
                        x++
                        index++
                    }
                    y++
                }
                return MaskedTextureSurface(nativeToolkit, width, height, pixels)
            } else {
                val alphaMask = ByteArray(height * width)
                y = 0
                while (y < height) {
                    var index = rowOffsets!![y] + width * y
                    for (x in 0 until rowLengths!![y]) {
                        // A byte of -1 is 0xFF, which is full coverage.
                        alphaMask[index] = -1
                        index++
                    }
                    y++
                }
                return MaskedTextureSurface(nativeToolkit, width, height, alphaMask)
            }
        }
    }
}
