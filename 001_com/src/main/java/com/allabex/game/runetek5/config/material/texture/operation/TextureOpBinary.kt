/*
 * Thresholds a monochrome child input into a mask: each pixel becomes 4096 when the child value
 * lies in the inclusive range lowerThreshold..upperThreshold, and 0 otherwise.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureRaster

import kotlin.jvm.JvmField

class TextureOpBinary : TextureOperation(1, true) {
    @JvmField
    var lowerThreshold = 0
    @JvmField
    var upperThreshold = 4096

    override fun monochromeOutput(y: Int): IntArray {
        val result = monochromeImageCache!![y]!!
        // Rows are rebuilt only while the cache is dirty; otherwise the cached row is returned
        // unchanged.
        if (monochromeImageCache!!.dirty) {
            val childOutputs = getChildMonochromeOutput(y, 0)!!
            for (x in 0 until TextureRaster.currentWidth) {
                result[x] = if (childOutputs[x] in lowerThreshold..upperThreshold) {
                    4096
                } else {
                    0
                }
            }
        }
        return result
    }

    /**
     * Opcode 0 sets the lower bound and opcode 1 the upper bound; other opcodes are ignored.
     */
    override fun decode(packet: Packet?, opcode: Int) {
        val buffer = packet!!
        when (opcode) {
            0 -> lowerThreshold = buffer.readUShort()
            1 -> upperThreshold = buffer.readUShort()
        }
    }
}
