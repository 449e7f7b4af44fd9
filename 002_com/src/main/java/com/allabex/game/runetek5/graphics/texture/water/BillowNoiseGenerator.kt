package com.allabex.game.runetek5.graphics.texture.water

/**
 * Billowing noise: the octaves of [FractalNoiseGenerator] summed as absolute values, so the
 * texture is made of rounded swells; 0 is the calm level and 255 the highest swell.
 */
abstract class BillowNoiseGenerator(
    seed: Int,
    octaves: Int,
    depth: Int,
    frequencyX: Int,
    frequencyY: Int,
    persistence: Float,
) : FractalNoiseGenerator(seed, octaves, depth, frequencyX, frequencyY, 1, persistence) {

    override fun shape(sum: Float, range: Float, x: Int, y: Int, z: Int): Int {
        // The swells rise from the calm level 0 on both sides of the noise's zero.
        val level = Math.abs(sum) / range
        // The 1.5 gain lets a swell reach 255 at two thirds of the range; renderTexels clamps
        // anything above.
        return (level * 255f * 1.5f).toInt()
    }
}
