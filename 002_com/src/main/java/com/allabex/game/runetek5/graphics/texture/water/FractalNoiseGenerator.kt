package com.allabex.game.runetek5.graphics.texture.water

import java.util.Random

/**
 * The base of the billow and wave texture generators: tileable 3D gradient noise over a volume of
 * 128 by 128 texels and [depth] slices, summed over [octaves] with each octave at twice the
 * frequency and [persistence] times the weight of the one before. Subclasses shape the sum into a
 * byte per texel and receive it through [writeTexel], in x, then y, then slice order.
 */
abstract class FractalNoiseGenerator(
    seed: Int,
    @JvmField val octaves: Int,
    @JvmField val depth: Int,
    @JvmField val frequencyX: Int,
    @JvmField val frequencyY: Int,
    @JvmField val frequencyZ: Int,
    @JvmField val persistence: Float,
) {
    /**
     * Doubled to 512 so the nested lookups in noise, a table entry (at most 255) plus a masked
     * index (at most 255), stay in bounds.
     */
    private val permutation = IntArray(512)

    init {
        val random = Random(seed.toLong())
        val table = IntArray(256) { it }
        // A seeded shuffle, so the same seed always gives the same table and so the same texture.
        for (index in 255 downTo 1) {
            val other = random.nextInt(index + 1)
            val swap = table[index]
            table[index] = table[other]
            table[other] = swap
        }
        // The second half repeats the first.
        for (index in 0 until 512) permutation[index] = table[index and 255]
    }

    abstract fun writeTexel(index: Int, value: Byte)

    /** The byte for a texel whose octave sum, each octave in -1..1, is [sum] of at most [range]. */
    protected abstract fun shape(sum: Float, range: Float, x: Int, y: Int, z: Int): Int

    /** Shapes every texel of the volume and writes it. */
    fun renderTexels() {
        // The largest possible sum: with 3 octaves and persistence 0.5 it is 1 + 0.5 + 0.25 =
        // 1.75. shape divides by it.
        var range = 0f
        var weight = 1f
        for (octave in 0 until octaves) {
            range += weight
            weight *= persistence
        }
        var index = 0
        for (z in 0 until depth) {
            for (y in 0 until SIZE) {
                for (x in 0 until SIZE) {
                    var sum = 0f
                    var octaveWeight = 1f
                    var periodX = frequencyX
                    var periodY = frequencyY
                    var periodZ = frequencyZ
                    for (octave in 0 until octaves) {
                        // x * periodX / 128 runs from 0 up to periodX across the tile, so the
                        // lattice wraps exactly at the tile edge.
                        sum += octaveWeight * noise(
                            x * periodX / SIZE.toFloat(), y * periodY / SIZE.toFloat(), z * periodZ / depth.toFloat(),
                            periodX, periodY, periodZ,
                        )
                        octaveWeight *= persistence
                        // Doubling the period doubles the frequency and keeps it a whole number of
                        // cells, so every octave still tiles.
                        periodX *= 2
                        periodY *= 2
                        periodZ *= 2
                    }
                    writeTexel(index++, shape(sum, range, x, y, z).coerceIn(0, 255).toByte())
                }
            }
        }
    }

    /** Gradient noise at (x, y, z), repeating every periodX, periodY and periodZ lattice cells. */
    private fun noise(x: Float, y: Float, z: Float, periodX: Int, periodY: Int, periodZ: Int): Float {
        // toInt truncates, which equals floor here because every coordinate passed in is
        // non-negative.
        val cellX = x.toInt()
        val cellY = y.toInt()
        val cellZ = z.toInt()
        val fx = x - cellX
        val fy = y - cellY
        val fz = z - cellZ
        // maxOf keeps a zero frequency from dividing by zero; every coordinate is then 0, so only
        // cell 0 is used.
        val x0 = cellX % maxOf(periodX, 1)
        val y0 = cellY % maxOf(periodY, 1)
        val z0 = cellZ % maxOf(periodZ, 1)
        // Wrapping cell + 1 to 0 at the period blends the last cell into the first, which makes
        // the texture seamless.
        val x1 = (cellX + 1) % maxOf(periodX, 1)
        val y1 = (cellY + 1) % maxOf(periodY, 1)
        val z1 = (cellZ + 1) % maxOf(periodZ, 1)
        // 6t^5 - 15t^4 + 10t^3 has zero first and second derivatives at 0 and 1, so cell borders
        // show no creases.
        val u = fade(fx)
        val v = fade(fy)
        val w = fade(fz)
        fun corner(cx: Int, cy: Int, cz: Int, dx: Float, dy: Float, dz: Float): Float =
            gradient(permutation[permutation[permutation[cx and 255] + (cy and 255)] + (cz and 255)], dx, dy, dz)
        val a = lerp(corner(x0, y0, z0, fx, fy, fz), corner(x1, y0, z0, fx - 1, fy, fz), u)
        val b = lerp(corner(x0, y1, z0, fx, fy - 1, fz), corner(x1, y1, z0, fx - 1, fy - 1, fz), u)
        val c = lerp(corner(x0, y0, z1, fx, fy, fz - 1), corner(x1, y0, z1, fx - 1, fy, fz - 1), u)
        val d = lerp(corner(x0, y1, z1, fx, fy - 1, fz - 1), corner(x1, y1, z1, fx - 1, fy - 1, fz - 1), u)
        return lerp(lerp(a, b, v), lerp(c, d, v), w)
    }

    companion object {
        const val SIZE = 128

        private fun fade(t: Float): Float = t * t * t * (t * (t * 6f - 15f) + 10f)

        private fun lerp(a: Float, b: Float, t: Float): Float = a + t * (b - a)

        private fun gradient(hash: Int, x: Float, y: Float, z: Float): Float {
            // The low 4 bits pick one of the 12 cube-edge gradients; 12 to 15 repeat four of them.
            val h = hash and 15
            val u = if (h < 8) x else y
            val v = if (h < 4) y else if (h == 12 || h == 14) x else z
            return (if (h and 1 == 0) u else -u) + (if (h and 2 == 0) v else -v)
        }
    }
}
