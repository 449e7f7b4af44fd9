/*
 * Builds a texture marking which pixels of a width by height area are covered, row by row, and
 * keeps its sampler. createFromRowMask fills row r from rowOffsets[r] for rowWidths[r] pixels,
 * using a one-byte alpha texture when the toolkit supports that format and a 32-bit ARGB texture
 * otherwise; uncovered pixels stay zero. Both constructors turn off repeat on both axes.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class MaskedTextureSurface : ComponentSurface {

    @JvmField
    val nativeTextureSampler: NativeTextureSampler

    constructor(nativeToolkit: AbstractNativeToolkit, width: Int, height: Int, bytes: ByteArray) : super() {
        nativeTextureSampler = nativeToolkit.createTextureSampler(GLFormat.ALPHA, width, height, false, bytes)
        nativeTextureSampler.setRepeat(false, false)
    }

    constructor(nativeToolkit: AbstractNativeToolkit, width: Int, height: Int, pixels: IntArray) : super() {
        nativeTextureSampler = nativeToolkit.createTexture(width, height, false, pixels)
        nativeTextureSampler.setRepeat(false, false)
    }

    companion object {
        /**
         * Spans index one flat row-major buffer, so rowOffsets[row] + row * width + rowWidths[row]
         * must not exceed width * height or an ArrayIndexOutOfBoundsException is thrown. Example:
         * width 4, row 1, offset 1, length 2 sets indices 5 and 6.
         */
        @JvmStatic
        fun createFromRowMask(nativeToolkit: AbstractNativeToolkit, width: Int, height: Int,
                        rowOffsets: IntArray, rowWidths: IntArray): MaskedTextureSurface {

            if (nativeToolkit.supportsTextureFormat(GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT)) {
                val bytes = ByteArray(height * width)
                for (row in 0 until height) {
                    var pixelPtr = rowOffsets[row] + row * width
                    for (col in 0 until rowWidths[row]) {
                        // -1 is 0xFF as an unsigned byte, full alpha.
                        bytes[pixelPtr] = -1
                        pixelPtr++
                    }
                }
                return MaskedTextureSurface(nativeToolkit, width, height, bytes)
            } else {
                val pixels = IntArray(height * width)
                for (row in 0 until height) {
                    var pixelPtr = rowOffsets[row] + row * width
                    for (col in 0 until rowWidths[row]) {
                        // -0x1000000 is 0xFF000000, full alpha with zero color.
                        pixels[pixelPtr] = -0x1000000
                        pixelPtr++
                    }
                }
                return MaskedTextureSurface(nativeToolkit, width, height, pixels)
            }
        }


        /** [createFromRowMask] with its arguments in the order of the masks' other callers. */
        @JvmStatic
        fun create(height: Int, nativeToolkit: AbstractNativeToolkit?, rowOffsets: IntArray?, rowLengths: IntArray?, width: Int): MaskedTextureSurface =
            createFromRowMask(nativeToolkit!!, width, height, rowOffsets!!, rowLengths!!)
    }
}
