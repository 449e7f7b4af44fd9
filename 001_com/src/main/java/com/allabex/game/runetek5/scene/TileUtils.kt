/*
 * Derives tile values from packed loc data and deterministic noise. getCullingType turns a packed
 * type and rotation into a single bit flag. calculateTileheight sums three octaves of perlinNoise,
 * which blends smoothed hash values with a cosine-weighted interpolate.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.utils.MathUtils

object TileUtils {

    @JvmStatic
    fun getCullingType(bitpacked: Int): Int {
        // The type is the low six bits and the rotation is bits 6–7; for example, 146 is type 18
        // with rotation 2, which gives 4.
        val type = bitpacked and 63
        val rotation = (bitpacked shr 6) and 3
        return when (type) {
            18 -> when (rotation) {
                0 -> 1
                1 -> 2
                2 -> 4
                else -> 8
            }
            21, 19 -> when (rotation) {
                0 -> 16
                1 -> 32
                2 -> 64
                else -> 128
            }
            else -> 0
        }
    }

    @JvmStatic
    fun calculateTileheight(x: Int, y: Int): Int {
        // Each octave is centred by subtracting 128 and weighted 1, 1/2 and 1/4; with every sample
        // at 128 the sum is 0, which then becomes 35.
        var height = (perlinNoise(x + 45365, y + 91923, 4) - 128) + ((perlinNoise(x + 10294, y + 37821, 2) - 128) shr 1) + ((perlinNoise(x, y, 1) - 128) shr 2)
        height = (height * 0.3).toInt() + 35
        return if (height < 10) 10 else if (height > 60) 60 else height
    }

    @JvmStatic
    fun perlinNoise(x: Int, y: Int, frequencyReciprocal: Int): Int {
        val adjustedX = x / frequencyReciprocal
        val noiseX = x and frequencyReciprocal - 1
        val adjustedY = y / frequencyReciprocal
        val noiseY = y and frequencyReciprocal - 1
        val noiseBase = randomNoiseWeighedSum(adjustedX, adjustedY)
        val noiseEast = randomNoiseWeighedSum(adjustedX + 1, adjustedY)
        val noiseSouth = randomNoiseWeighedSum(adjustedX, adjustedY + 1)
        val noiseSouthEast = randomNoiseWeighedSum(adjustedX + 1, adjustedY + 1)
        val interpolatedNoiseNorth = interpolate(noiseBase, noiseEast, noiseX, frequencyReciprocal)
        val interpolatedNoiseSouth = interpolate(noiseSouth, noiseSouthEast, noiseX, frequencyReciprocal)
        return interpolate(interpolatedNoiseNorth, interpolatedNoiseSouth, noiseY, frequencyReciprocal)
    }

    @JvmStatic
    fun randomNoiseWeighedSum(x: Int, y: Int): Int {
        val corners = randomNoise(x - 1, y - 1) + randomNoise(1 + x, y - 1) + randomNoise(x - 1, 1 + y) + randomNoise(x + 1, 1 + y)
        val sides = randomNoise(x - 1, y) + randomNoise(1 + x, y) + randomNoise(x, y - 1) + randomNoise(x, y + 1)
        val center = randomNoise(x, y)
        // The weights 1/16, 1/8 and 1/4 sum to one, but each group is divided before adding, so
        // with all samples at 255 the result is 63 + 127 + 63 = 253.
        return corners / 16 + sides / 8 + center / 4
    }

    @JvmStatic
    fun randomNoise(x: Int, y: Int): Int {
        var n = x + y * 57
        n = n xor (n shl 13)
        // Masking with 255 keeps the result in 0..255.
        return ((n * (n * n * 15731 + 789221) + 1376312589) and Int.MAX_VALUE shr 19) and 255
    }

    @JvmStatic
    fun interpolate(a: Int, b: Int, angle: Int, frequencyReciprocal: Int): Int {
        // The two weights sum to 65536, so shifting by 16 gives a blend of a and b.
        val cosine = (65536 - MathUtils.COSINE[angle * 8192 / frequencyReciprocal]) shr 1
        return ((65536 - cosine) * a shr 16) + (cosine * b shr 16)
    }
}
