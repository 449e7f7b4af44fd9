/*
 * Precomputes sine and cosine tables with 16384 steps per turn, so entry i holds the value at
 * i·2π/16384; entry 4096 is a quarter turn, where SIN is 1 and COS is about 0.
 */
package com.allabex.game.runetek5.math

import kotlin.math.cos
import kotlin.math.sin

class MatrixRotations {
    companion object {
        @JvmField
        val SIN: FloatArray
        @JvmField
        val COS: FloatArray

        init {
            SIN = FloatArray(16384)
            COS = FloatArray(16384)

            val angle = (Math.PI * 2.0) / 16384.0
            for (index in 0 until 16384) {
                SIN[index] = sin(index * angle).toFloat()
                COS[index] = cos(index * angle).toFloat()
            }
        }
    }
}
