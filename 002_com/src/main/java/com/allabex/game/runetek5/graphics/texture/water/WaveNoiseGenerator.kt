package com.allabex.game.runetek5.graphics.texture.water

/**
 * Waves: parallel crests along x, [waveCount] to the texture, bent by the noise of
 * [FractalNoiseGenerator] over 16 slices; [minimum] is the lowest level (0..1) and the result
 * ranges from it to 1.
 */
abstract class WaveNoiseGenerator(
    seed: Int,
    octaves: Int,
    frequencyX: Int,
    frequencyY: Int,
    frequencyZ: Int,
    @JvmField val minimum: Float,
    persistence: Float,
    @JvmField val waveCount: Float,
) : FractalNoiseGenerator(seed, octaves, 16, frequencyX, frequencyY, frequencyZ, persistence) {

    override fun shape(sum: Float, range: Float, x: Int, y: Int, z: Int): Int {
        val bend = sum / range
        // Each slice shifts the crests by waveCount / depth of a texture width. bend, in -1..1,
        // moves a crest by up to one wavelength.
        val phase = (x / SIZE.toFloat() + z / depth.toFloat()) * waveCount + bend
        val wave = 0.5f + 0.5f * Math.sin(phase * 2.0 * Math.PI).toFloat()
        // Maps the wave from 0..1 to minimum..1. With minimum 0.4, a trough is 102 and a crest
        // 255.
        return ((minimum + (1f - minimum) * wave) * 255f).toInt()
    }
}
