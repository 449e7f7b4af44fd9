package com.allabex.game.runetek5.graphics.texture.water

/**
 * Tables shared by the procedural texture generators.
 */
object WaterTextureGenerator {
    /**
     * The smooth step between two noise lattice points in 12-bit fixed point: entry f (of 4096)
     * is (1 - cos(pi * f / 4096)) / 2 scaled to 0..4096, rising slowly at both ends.
     */
    @JvmField
    val SINE_WAVE = IntArray(4096) { fraction ->
        ((1.0 - Math.cos(Math.PI * fraction / 4096.0)) * 0.5 * 4096.0).toInt()
    }
}
