package com.allabex.game.runetek5.graphics.texture.water

/**
 * A source of 3D gradient noise for the water textures.
 */
abstract class NoiseGenerator {
    /**
     * Writes one 128 by 128 slice, number [layer], of noise sampled at the given scales and
     * multiplied by [amplitude] into [output], row by row.
     */
    abstract fun generateNoise3D(layer: Int, scaleX: Float, scaleY: Float, scaleZ: Float, amplitude: Float, output: FloatArray)
}
