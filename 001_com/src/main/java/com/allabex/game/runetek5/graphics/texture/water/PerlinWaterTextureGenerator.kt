/*
 * Turns a NoiseGenerator into 16 byte layers of 128 by 128 texels. generatePerlinWaterTexture
 * allocates the buffer, generatePerlinWaterTextureLayers steps the layer index and offset, and
 * generateNoiseLayer sums eight octaves into each layer.
 */
package com.allabex.game.runetek5.graphics.texture.water

import kotlin.jvm.JvmStatic

class PerlinWaterTextureGenerator {

    // Not meant to be instantiated; all functionality lives on the companion
    init {
        throw Error()
    }

    companion object {
        /**
         * Adds into the bytes already at offset, so the 16384-byte region is expected to start at
         * zero.
         */
        @JvmStatic fun generateNoiseLayer(layer: Int, noiseGen: NoiseGenerator, scaleX: Float, scaleY: Float, scaleZ: Float, amplitude: Float, output: ByteArray, offset: Int) {
            val octaveSize = 16384
            val tempBuffer = FloatArray(octaveSize)
            var currentXScale = scaleX
            var currentYScale = scaleY
            var currentZScale = scaleZ
            var currentAmplitude = amplitude

            // Octave k uses frequency scales times 2^k and amplitude times 0.6^k; with amplitude
            // 0.5 the first octave scales noise by 63.5.
            repeat(8) {
                var writePos = offset
                noiseGen.generateNoise3D(layer, currentXScale / 128.0f, currentYScale / 128.0f, currentZScale / 16.0f, currentAmplitude * 127.0f, tempBuffer)

                for (i in 0 until octaveSize) {
                    // toInt truncates toward zero, and toByte keeps only the low 8 bits of the
                    // sum.
                    output[writePos] = (output[writePos] + tempBuffer[i]).toInt().toByte()
                    writePos++
                }

                currentXScale *= 2.0f
                currentYScale *= 2.0f
                currentZScale *= 2.0f
                currentAmplitude *= 0.6f
            }

            var normalizePos = offset
            for (i in 0 until octaveSize) {
                // Shifts the signed sum by 127 so that zero noise lands at the midpoint of the
                // byte range.
                output[normalizePos] = (output[normalizePos] + 127).toByte()
                normalizePos++
            }
        }

        @JvmStatic fun generatePerlinWaterTexture(noiseGen: NoiseGenerator): ByteArray {
            // 0x10000 shl 2 is 262144 bytes, 16 layers of 16384.
            val textureData = ByteArray(0x10000 shl 2)
            generatePerlinWaterTextureLayers(noiseGen, textureData, 0)
            return textureData
        }

        @JvmStatic fun generatePerlinWaterTextureLayers(noiseGen: NoiseGenerator, output: ByteArray, startOffset: Int) {
            var offset = startOffset

            repeat(16) { layer ->
                generateNoiseLayer(layer, noiseGen, 4.0f, 4.0f, 16.0f, 0.5f, output, offset)
                offset += 0x4000
            }
        }

    }

}
