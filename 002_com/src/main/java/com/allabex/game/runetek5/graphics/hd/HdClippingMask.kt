/*
 * Builds a non-repeating byte mask texture in which each row marks one run of 0xFF bytes.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class HdClippingMask(glToolkit: HdToolkit?, width: Int, height: Int, maskData: ByteArray?) : ComponentSurface() {

    @JvmField
    val surface: Hd2DImageTexture? = Hd2DImageTexture.createSurface(maskData, height, glToolkit, width);

    init {
        // Repeat is off on both axes, so sampling does not wrap around the mask.
        surface!!.setRepeat(false, false)
    }

    companion object {

        @JvmStatic
        fun create(width: Int, rowOffsets: IntArray?, rowWidths: IntArray?, glToolkit: HdToolkit?, height: Int): HdClippingMask {
            // New bytes start at zero, so only the runs filled below are 0xFF. With width 10, row
            // 1 with offset 2 and run width 3 fills indices 12 through 14.
            val maskData = ByteArray(width * height)
            for (y in 0 until height) {
                var offset = y * width + rowOffsets!![y]
                for (x in 0 until rowWidths!![y]) {
                    maskData[offset++] = 0xFF.toByte()
                }
            }

            return HdClippingMask(glToolkit, width, height, maskData);
        }
    }
}
