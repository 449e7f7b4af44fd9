/*
 * Builds seamless tiling 3D gradient noise, one 128 by 128 slice per call, from a 512-entry
 * permutation table shuffled with a fixed seed, so every instance produces the same noise. For
 * each pixel, generateNoise3D hashes the lattice corners through the table and picks one of eight
 * diagonal gradients per corner. It dots each gradient with corner weights and blends the eight
 * results with fade-smoothed interpolation. The companion helpers are stateless and shared.
 */
package com.allabex.game.runetek5.graphics.texture.water

import java.util.Random
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Gradient noise generator over a seeded permutation table
 */
class PerlinNoiseGenerator : NoiseGenerator() {
    /**
     * The upper 256 entries mirror the lower 256, so a lookup of index plus hash, up to 255 + 255,
     * stays in bounds without wrapping.
     */
    @JvmField val permutationTable = IntArray(512).apply {
        val random = Random(419684L)

        for (index in 0..255) {
            this[index + 256] = index
            this[index] = this[index + 256]
        }

        // Each pass swaps entries outerIndex and randomIndex in the upper half and copies both
        // back to the lower half, keeping the two halves identical.
        for (outerIndex in 0..255) {
            val randomIndex = random.nextInt() and 255
            val temp = this[randomIndex + 256]

            this[randomIndex + 256] = this[outerIndex]
            this[randomIndex] = this[randomIndex + 256]
            this[outerIndex + 256] = temp
            this[outerIndex] = this[outerIndex + 256]
        }
    }

    override fun generateNoise3D(layer: Int, scaleX: Float, scaleY: Float, scaleZ: Float, amplitude: Float, output: FloatArray) {
        var index = 0
        // With scaleX = 4 / 128 this gives 128 * 0.03125 - 1 = 3, so lattice indices wrap every 4
        // cells, exactly across the 128 pixels, and the tile repeats seamlessly; the and-mask only
        // acts as a modulo when 128 * scale is a power of two.
        val xMask = (0x80.toFloat() * scaleX - 1.0f).toInt() and 0xff
        val yMask = (0x80.toFloat() * scaleY - 1.0f).toInt() and 0xff
        // The z scale is taken over 16 layers; with scaleZ = 1 the mask is 15, matching the 16
        // slices the caller generates.
        val zMask = (0x10.toFloat() * scaleZ - 1.0f).toInt() and 0xff
        val adjustedZ = layer.toFloat() * scaleZ
        var z0 = adjustedZ.toInt()
        var z1 = z0 + 1
        val zFrac = adjustedZ - z0.toFloat()
        val zInvFrac = 1.0f - zFrac
        val zFade = fade(zFrac)
        z0 = z0 and zMask
        z1 = z1 and zMask
        val hash0 = permutationTable[z0]
        val hash1 = permutationTable[z1]

        // Writes row-major, so index equals y * 128 + x and output must hold at least 16384
        // floats.
        for (y in 0..127) {
            val adjustedY = y.toFloat() * scaleY
            var y0 = adjustedY.toInt()
            var y1 = y0 + 1
            val yFrac = adjustedY - y0.toFloat()
            val yInvFrac = 1.0f - yFrac
            val yFade = fade(yFrac)
            y0 = y0 and yMask
            y1 = y1 and yMask
            val hash00 = permutationTable[y0 + hash0]
            val hash01 = permutationTable[y1 + hash0]
            val hash10 = permutationTable[y0 + hash1]
            val hash11 = permutationTable[y1 + hash1]

            for (x in 0..127) {
                val adjustedX = x.toFloat() * scaleX
                var x0 = adjustedX.toInt()
                var x1 = x0 + 1
                val xFrac = adjustedX - x0.toFloat()
                val xInvFrac = 1.0f - xFrac
                val xFade = fade(xFrac)
                x0 = x0 and xMask
                x1 = x1 and xMask
                // The low three bits of the hash pick the gradient, and each corner is weighted by
                // 1 - frac on its low side and frac on its high side.
                val dot00 = gradientDot(permutationTable[x0 + hash00] and 7, xInvFrac, yInvFrac, zInvFrac)
                val dot01 = gradientDot(permutationTable[x1 + hash00] and 7, xFrac, yInvFrac, zInvFrac)
                val dot10 = gradientDot(permutationTable[x0 + hash01] and 7, xInvFrac, yFrac, zInvFrac)
                val dot11 = gradientDot(permutationTable[x1 + hash01] and 7, xFrac, yFrac, zInvFrac)
                val dot20 = gradientDot(permutationTable[x0 + hash10] and 7, xInvFrac, yInvFrac, zFrac)
                val dot21 = gradientDot(permutationTable[x1 + hash10] and 7, xFrac, yInvFrac, zFrac)
                val dot30 = gradientDot(permutationTable[x0 + hash11] and 7, xInvFrac, yFrac, zFrac)
                val dot31 = gradientDot(permutationTable[x1 + hash11] and 7, xFrac, yFrac, zFrac)
                // Trilinear blend: four pairs along x, then two along y, then one along z, each
                // using the faded fraction.
                val interpX1 = lerp(dot00, dot01, xFade)
                val interpX2 = lerp(dot10, dot11, xFade)
                val interpX3 = lerp(dot20, dot21, xFade)
                val interpX4 = lerp(dot30, dot31, xFade)
                val interpY1 = lerp(interpX1, interpX2, yFade)
                val interpY2 = lerp(interpX3, interpX4, yFade)
                output[index++] = amplitude * lerp(interpY1, interpY2, zFade)
            }
        }
    }

    companion object {
        /**
         * Every component is plus or minus 1/3; bit 0 of the index sets the sign of x, bit 1 the
         * sign of y and bit 2 the sign of z.
         */
        @JvmField val GRADIENT_VECTORS = arrayOf(
            floatArrayOf(-0.333333f, -0.333333f, -0.333333f),
            floatArrayOf(0.333333f, -0.333333f, -0.333333f),
            floatArrayOf(-0.333333f, 0.333333f, -0.333333f),
            floatArrayOf(0.333333f, 0.333333f, -0.333333f),
            floatArrayOf(-0.333333f, -0.333333f, 0.333333f),
            floatArrayOf(0.333333f, -0.333333f, 0.333333f),
            floatArrayOf(-0.333333f, 0.333333f, 0.333333f),
            floatArrayOf(0.333333f, 0.333333f, 0.333333f)
        )

        /**
         * Gives a at t = 0 and b at t = 1.
         */
        @JvmStatic fun lerp(a: Float, b: Float, t: Float): Float = a + t * (b - a)

        @JvmStatic fun gradientDot(gradientIndex: Int, x: Float, y: Float, z: Float): Float {
            val gradient = GRADIENT_VECTORS[gradientIndex]
            return gradient[0] * x + gradient[1] * y + gradient[2] * z
        }

        /**
         * 6t^5 - 15t^4 + 10t^3, which maps 0, 0.5 and 1 to themselves with flat slopes at both
         * ends.
         */
        @JvmStatic fun fade(t: Float): Float = t * t * t * (t * (t * 6.0f - 15.0f) + 10.0f)
    }
}
