package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureRaster
import kotlin.jvm.JvmField

class TextureOpPolarDistortion : TextureOperation(3, false) {
    @JvmField
    var distortionStrength: Int = 32768

    override fun decodeOpcode(opcode: Int, buffer: Packet) {
        when (opcode) {
            // The 16-bit value is shifted left by 4 into 12-bit fixed point; the default 32768
            // corresponds to 2048 << 4.
            0 -> this.distortionStrength = buffer.readUShort() shl 4
            1 -> this.monochrome = buffer.readUByte() == 1
        }
    }

    override fun postDecode() {
        // Ensures the shared sine and cosine tables exist before rendering.
        TextureRaster.Companion.caculateTable()
    }

    override fun getMonochromeOutput(y: Int): IntArray {
       val output: IntArray = this.getMonochromeImageCache().getPalette(y)
        if (this.getMonochromeImageCache().dirty) {
           val angleData: IntArray = this.getChildMonochromeOutput(1, y)
           val radiusData: IntArray = this.getChildMonochromeOutput(2, y)
            for (x in 0 until TextureRaster.Companion.currentWidth) {
                // Child 1 gives the angle. Dropping 4 bits maps 0..4095 onto 256 table entries.
                val angle: Int = angleData[x] shr 4 and 255
                val radius: Int = distortionStrength * radiusData[x] shr 12
                val offsetX: Int = TextureRaster.Companion.PALETTE_COS!!.get(angle) * radius shr 12
                val offsetY: Int = TextureRaster.Companion.PALETTE_SIN!!.get(angle) * radius shr 12
                // Offsets are in 12-bit fixed point. The masks wrap the sample position so that it
                // tiles, which assumes power-of-two dimensions.
                val sampledX: Int = x + (offsetX shr 12) and TextureRaster.Companion.rowEnd
                val sampledY: Int = (offsetY shr 12) + y and TextureRaster.Companion.columnEnd
                val sourceRow: IntArray = this.getChildMonochromeOutput(0, sampledY)
                output[x] = sourceRow[sampledX]
            }
        }
        return output
    }

    override fun getColorOutput(y: Int): Array<IntArray> {
       val output: Array<IntArray> = this.getColorImageCache().getPalette(y)
        if (this.getColorImageCache().dirty) {
           val angleData: IntArray = this.getChildMonochromeOutput(1, y)
           val radiusData: IntArray = this.getChildMonochromeOutput(2, y)
           val redOutput: IntArray = output[0]
           val greenOutput: IntArray = output[1]
           val blueOutput: IntArray = output[2]
            for (x in 0 until TextureRaster.Companion.currentWidth) {
                // The colour path scales the angle by 255/4096 instead of shifting, so 4096 maps
                // to 255, not 256.
                val angle: Int = angleData[x] * 255 shr 12 and 255
                val radius: Int = distortionStrength * radiusData[x] shr 12
                val offsetX: Int = TextureRaster.Companion.PALETTE_COS!!.get(angle) * radius shr 12
                val offsetY: Int = TextureRaster.Companion.PALETTE_SIN!!.get(angle) * radius shr 12
                val sampledX: Int = x + (offsetX shr 12) and TextureRaster.Companion.rowEnd
                val sampledY: Int = (offsetY shr 12) + y and TextureRaster.Companion.columnEnd
                // Child 0 is sampled at the displaced position, channel by channel.
                val sourceRow: Array<IntArray> = this.getChildColorOutput(0, sampledY)
                redOutput[x] = sourceRow[0][sampledX]
                greenOutput[x] = sourceRow[1][sampledX]
                blueOutput[x] = sourceRow[2][sampledX]
            }
        }
        return output
    }
}
