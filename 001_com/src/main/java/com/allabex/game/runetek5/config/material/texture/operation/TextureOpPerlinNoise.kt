/*
 * Generates tiling fractal gradient noise one raster row at a time, as a monochrome texture
 * operation. decode fills the parameters from opcodes. postDecode then seeds the random byte
 * table, derives per-step weights and frequencies, and drops negligible trailing steps.
 * computeNoiseStep(y, pixels) sums computeNoise samples over every kept step into a row, and
 * monochromeOutput calls it only when the row cache is dirty. The companion builds two fixed noise
 * tables, holding the material generation lock when one exists while it resizes the shared
 * TextureRaster.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.config.material.texture.TextureOperation
import com.allabex.game.runetek5.config.material.texture.TextureRaster
import com.allabex.game.runetek5.graphics.texture.water.WaterTextureGenerator
import com.allabex.game.runetek5.utils.ArrayUtils
import kotlin.concurrent.withLock
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.pow

class TextureOpPerlinNoise : TextureOperation(0, true) {
    /**
     * Random byte table whose entries serve both as row base offsets (masked to 0..255) and,
     * through their low two bits, as the gradient choice for each lattice corner; postDecode
     * replaces it using randomSeed.
     */
    @JvmField
    var noiseArray: ByteArray = ByteArray(512)

    /**
     * Number of noise steps summed per pixel; decode opcode 1 sets it, and postDecode may lower it
     * but stops at 1.
     */
    @JvmField
    var numNoiseSteps: Int = 4

    /**
     * A positive value generates geometric step weights in 4096-based fixed point; a negative
     * value read by decode means explicit weights follow in the packet.
     */
    @JvmField
    var noiseAmplitude: Int = 1638

    @JvmField
    var texCoordScaleY: Int = 4

    /**
     * Multiplies the raster's horizontal coordinates and, times the step frequency, sets the
     * lattice width at which X wraps back to 0, so the texture tiles.
     */
    @JvmField
    var texCoordScaleX: Int = 4

    @JvmField
    var randomSeed: Int = 0

    /**
     * Per-step weight in fixed point where 4096 is 1.0; any step whose weight lies between -8 and
     * 8 is skipped.
     */
    @JvmField
    var stepMultipliers: ShortArray? = null

    /**
     * When true, the finished sum is halved and offset by 2048; when false, pixels hold the signed
     * sum.
     */
    @JvmField
    var useFogEffect: Boolean = true

    /**
     * Per-step frequency factor, 2 to the power of the step index, shifted left 12 before use.
     */
    @JvmField
    var amplitudeMultipliers: ShortArray? = null

    /**
     * The order matters: the table is rebuilt from the seed that decode read, the weights are
     * derived next, and trimming needs those weights. Trimming leaves the last kept step with a
     * weight outside -8..8, so the final step's loop, where the fog offset is applied, is not
     * skipped.
     */
    public override fun postDecode() {
       this.noiseArray = ArrayUtils.generateRandomlySeededBytearray(this.randomSeed)
        this.computeNoiseStep()
        // Drop trailing steps whose multiplier is too small to contribute
        var newNumNoiseSteps: Int = this.numNoiseSteps - 1
        // Index 0 is never removed. With weights 4096, 2048, 4, 0 the loop cuts numNoiseSteps from
        // 4 to 2.
        while (newNumNoiseSteps >= 1 && this.stepMultipliers!![newNumNoiseSteps].toInt() <= 8 && this.stepMultipliers!![newNumNoiseSteps].toInt() >= -8) {
            this.numNoiseSteps--
            newNumNoiseSteps--
        }
    }

    // Gradient noise at one point, interpolated between two noise rows
    fun computeNoise(
        coordX: Int,
        coordY: Int,
        noiseRowA: Int,
        noiseRowB: Int,
        lerpY: Int,
        rangeX: Int
    ): Int {
        // coordX is fixed point: its high bits pick the lattice cell and its low 12 bits the
        // position inside it. coordY arrives already reduced to the fraction within its row cell,
        // and noiseRowA and noiseRowB are row offsets into noiseArray.
        var posX: Int = coordX shr 12
        var nextPosX: Int = posX + 1
        // Wrapping the right neighbour at rangeX makes the last cell blend back into cell 0, so
        // the row tiles horizontally.
        if (nextPosX >= rangeX) {
            nextPosX = 0
        }

        val fracX: Int = coordX and 0xfff
        posX = posX and 0xff
        nextPosX = nextPosX and 0xff
        // Each corner's gradient uses the point's position relative to that corner, so the right
        // and lower corners see coordinates shifted by -4096.
        val coordPrimeX: Int = fracX - 4096
        val coordPrimeY: Int = coordY - 4096
        // Weight for the X blend, taken from WaterTextureGenerator.SINE_WAVE and used as a
        // 4096-based fraction in the blends below.
        val lerpX: Int = WaterTextureGenerator.SINE_WAVE[fracX]

        val gradientType: Int = noiseArray[posX + noiseRowA].toInt()
        // The low two bits choose one of four diagonal gradients, giving x+y, y-x, x-y or -x-y for
        // this corner.
        var gradientA: Int = if ((gradientType and 3) <= 1) {
           if ((gradientType and 3) == 0) fracX + coordY else coordY - fracX
        } else if ((gradientType and 3) == 2) {
            fracX - coordY
        } else {
            -fracX - coordY
        }

        val gradientType2: Int = noiseArray[nextPosX + noiseRowA].toInt()
        var gradientB: Int = if ((gradientType2 and 3) <= 1) {
            if ((gradientType2 and 3) == 0) coordPrimeX + coordY else coordY - coordPrimeX
        } else if ((gradientType2 and 3) == 2) {
            coordPrimeX - coordY
        } else {
            -coordPrimeX - coordY
        }

        // A linear blend in 12-bit fixed point. With gradientA 100, gradientB 300 and lerpX 2048
        // the result is 100 + (200*2048 shr 12) = 200.
        val interpX: Int = gradientA + ((gradientB - gradientA) * lerpX shr 12)
        val gradientType3: Int = noiseArray[noiseRowB + posX].toInt()
        gradientA = if ((gradientType3 and 3) <= 1) {
            if ((gradientType3 and 3) == 0) coordPrimeY + fracX else coordPrimeY - fracX
        } else if ((gradientType3 and 3) == 2) {
            fracX - coordPrimeY
        } else {
            -fracX - coordPrimeY
        }

        val gradientType4: Int = noiseArray[noiseRowB + nextPosX].toInt()
        gradientB = if ((gradientType4 and 3) <= 1) {
            if ((gradientType4 and 3) == 0) coordPrimeX + coordPrimeY else coordPrimeY - coordPrimeX
        } else if ((gradientType4 and 3) == 2) {
            coordPrimeX - coordPrimeY
        } else {
            -coordPrimeX - coordPrimeY
        }

        val interpY: Int = gradientA + ((gradientB - gradientA) * lerpX shr 12)
        // The upper-row and lower-row results are blended using lerpY, the weight the caller
        // derived from the Y fraction.
        return interpX + (lerpY * (interpY - interpX) shr 12)
    }

    /**
     * Each opcode sets one field, and opcodes not listed read nothing. A null packet throws at the
     * !! below.
     */
    override fun decode(packet: Packet?, opcode: Int) {
        val buffer = packet!!
        when (opcode) {
            0 -> this.useFogEffect = buffer.readUByte() == 1
            1 -> this.numNoiseSteps = buffer.readUByte()
            // A negative amplitude is followed by one signed short per step, counted with the
            // current numNoiseSteps, so opcode 1 has to come before opcode 2 for the count to
            // match.
            2 -> {
                this.noiseAmplitude = buffer.readShort()
                if (this.noiseAmplitude < 0) {
                    this.stepMultipliers = ShortArray(this.numNoiseSteps)
                    for (indx in 0 until this.numNoiseSteps) {
                        stepMultipliers?.set(indx, buffer.readShort().toShort())
                    }
                }
            }
            // Opcode 3 writes one byte to both scales.
            3 -> this.texCoordScaleY = buffer.readUByte()
                .also { this.texCoordScaleX = it }
            4 -> this.randomSeed = buffer.readUByte()
            5 -> this.texCoordScaleX = buffer.readUByte()
            6 -> this.texCoordScaleY = buffer.readUByte()
        }
    }

    /**
     * With a positive amplitude, the weight for step s is (amplitude/4096)^s*4096 and its
     * frequency is 2^s, so an amplitude of 2048 gives weights 4096, 2048, 1024, 512 over four
     * steps. Otherwise weights already read by decode are kept, and frequencies are built only if
     * their count still equals numNoiseSteps.
     */
    fun computeNoiseStep() {
        if (this.noiseAmplitude > 0) {
            this.stepMultipliers = ShortArray(this.numNoiseSteps)
            this.amplitudeMultipliers = ShortArray(this.numNoiseSteps)
            for (step in 0 until this.numNoiseSteps) {
                this.stepMultipliers?.set(step, ((this.noiseAmplitude / 4096.0f).toDouble().pow(step.toDouble()) * 4096.0).toInt().toShort())
                this.amplitudeMultipliers?.set(step, 2.0.pow(step).toInt().toShort())
            }
        } else if (this.stepMultipliers != null && this.stepMultipliers!!.size == this.numNoiseSteps) {
            this.amplitudeMultipliers = ShortArray(this.numNoiseSteps)
            for (step in 0 until this.numNoiseSteps) {
                this.amplitudeMultipliers?.set(step, 2.0.pow(step).toInt().toShort())
            }
        }
    }

    /**
     * Fills the pixels for raster row y: each kept step samples computeNoise at its frequency,
     * scales the sample by its weight and adds it in. It reads TextureRaster's verticalTable,
     * horizontalTable and currentWidth, so the raster dimensions must be set first.
     */
    fun computeNoiseStep(y: Int, pixels: IntArray) {
       val scaledY: Int = TextureRaster.Companion.verticalTable!![y] * texCoordScaleY
        if (this.numNoiseSteps == 1) {
           val stepMult: Int = this.stepMultipliers!![0].toInt()
            val ampScale: Int = this.amplitudeMultipliers!![0].toInt() shl 12
            // Lattice size in cells at this frequency. With texCoordScaleY 4 and an amplitude
            // multiplier of 2, rangeY = (2 shl 12)*4 shr 12 = 8.
            val rangeY: Int = ampScale * texCoordScaleY shr 12
            val rangeX: Int = ampScale * texCoordScaleX shr 12
            // Scales the row coordinate by the step frequency; gridY is its cell and the masked
            // low bits are the fraction passed on as coordY.
            var coordY: Int = ampScale * scaledY shr 12
            val gridY: Int = coordY shr 12
            var nextGridY: Int = gridY + 1
            if (nextGridY >= rangeY) {
                nextGridY = 0
            }

            coordY = coordY and 0xfff
           val fracY: Int = WaterTextureGenerator.SINE_WAVE[coordY]
           // Row offsets come from the random table, masked as unsigned so negative bytes map into
           // 0..255.
           val noiseRowA: Int = noiseArray[gridY and 0xff].toInt() and 0xff
           val noiseRowB: Int = noiseArray[nextGridY and 0xff].toInt() and 0xff
            var noiseValue: Int
            if (this.useFogEffect) {
                for (x in 0 until TextureRaster.Companion.currentWidth) {
                    val scaledX: Int = TextureRaster.Companion.horizontalTable!![x] * texCoordScaleX
                    noiseValue = this.computeNoise(ampScale * scaledX shr 12, coordY, noiseRowA, noiseRowB, fracY, rangeX)
                    noiseValue = stepMult * noiseValue shr 12
                    // Halving and adding 2048 moves the signed result onto a range centred at
                    // 2048.
                    pixels[x] = (noiseValue shr 1) + 2048
                }
            } else {
                for (x in 0 until TextureRaster.Companion.currentWidth) {
                    val scaledX: Int = TextureRaster.Companion.horizontalTable!![x] * texCoordScaleX
                    noiseValue = this.computeNoise(ampScale * scaledX shr 12, coordY, noiseRowA, noiseRowB, fracY, rangeX)
                    pixels[x] = stepMult * noiseValue shr 12
                }
            }
        } else {
            // Step 0 writes pixels outright and later steps add into them, so step 0 has to run
            // first in each call.
            var stepMult: Int = this.stepMultipliers!![0].toInt()
            if (stepMult > 8 || stepMult < -8) {
                val ampScale: Int = this.amplitudeMultipliers!![0].toInt() shl 12
                val rangeY: Int = ampScale * texCoordScaleY shr 12
                val rangeX: Int = ampScale * texCoordScaleX shr 12
                var coordY: Int = scaledY * ampScale shr 12
                val gridY: Int = coordY shr 12
                var nextGridY: Int = gridY + 1
                if (nextGridY >= rangeY) {
                    nextGridY = 0
                }

                coordY = coordY and 0xfff
                val fracY: Int = WaterTextureGenerator.SINE_WAVE[coordY]
                val noiseRowA: Int = noiseArray[gridY and 0xff].toInt() and 0xff
                val noiseRowB: Int = noiseArray[nextGridY and 0xff].toInt() and 0xff
                for (x in 0 until TextureRaster.Companion.currentWidth) {
                    val scaledX: Int = TextureRaster.Companion.horizontalTable!![x] * texCoordScaleX
                    val noiseValue: Int = this.computeNoise(ampScale * scaledX shr 12, coordY, noiseRowA, noiseRowB, fracY, rangeX)
                    pixels[x] = noiseValue * stepMult shr 12
                }
            }

            for (step in 1 until this.numNoiseSteps) {
                stepMult = this.stepMultipliers!![step].toInt()
                if (stepMult > 8 || stepMult < -8) {
                    val ampScale: Int = this.amplitudeMultipliers!![step].toInt() shl 12
                    val rangeY: Int = ampScale * texCoordScaleY shr 12
                    val rangeX: Int = ampScale * texCoordScaleX shr 12
                    var coordY: Int = scaledY * ampScale shr 12
                    val gridY: Int = coordY shr 12
                    var nextGridY: Int = gridY + 1
                    if (nextGridY >= rangeY) {
                        nextGridY = 0
                    }

                    coordY = coordY and 0xfff
                    val fracY: Int = WaterTextureGenerator.SINE_WAVE[coordY]
                    val noiseRowA: Int = noiseArray[gridY and 0xff].toInt() and 0xff
                    val noiseRowB: Int = noiseArray[nextGridY and 0xff].toInt() and 0xff
                    var accumulated: Int
                    // The fog offset is applied once, after the final step's contribution has been
                    // added.
                    if (this.useFogEffect && step == this.numNoiseSteps - 1) {
                        for (x in 0 until TextureRaster.Companion.currentWidth) {
                            val scaledX: Int = TextureRaster.Companion.horizontalTable!![x] * texCoordScaleX
                            accumulated = this.computeNoise(scaledX * ampScale shr 12, coordY, noiseRowA, noiseRowB, fracY, rangeX)
                            accumulated = pixels[x] + (stepMult * accumulated shr 12)
                            pixels[x] = (accumulated shr 1) + 2048
                        }
                    } else {
                        for (x in 0 until TextureRaster.Companion.currentWidth) {
                            val scaledX: Int = TextureRaster.Companion.horizontalTable!![x] * texCoordScaleX
                            accumulated = this.computeNoise(ampScale * scaledX shr 12, coordY, noiseRowA, noiseRowB, fracY, rangeX)
                            pixels[x] += accumulated * stepMult shr 12
                        }
                    }
                }
            }
        }
    }

    /**
     * Row y is recomputed only when the cache is marked dirty; otherwise the cached array is
     * returned as is.
     */
    public override fun monochromeOutput(y: Int): IntArray {
        val output: IntArray = monochromeImageCache!![y]!!
        if (monochromeImageCache!!.dirty) {
            this.computeNoiseStep(y, output)
        }

        return output
    }

    companion object {
        @JvmStatic
        fun generateNoiseMap(): Array<IntArray> {
            // 256 rows of 64 values, matching the raster dimensions set below.
            val noiseMap: Array<IntArray> = Array(256) { IntArray(64) }

            val noise: TextureOpPerlinNoise = TextureOpPerlinNoise()
            // With no fog offset the map holds signed sums; randomSeed keeps its default of 0.
            noise.useFogEffect = false
            noise.texCoordScaleX = 4
            noise.texCoordScaleY = 4
            noise.numNoiseSteps = 3
            noise.noiseAmplitude = 1638
            noise.postDecode()

            withSharedRaster {
                // TextureRaster's dimensions and tables are shared companion state, so the resize
                // and every row run inside the block.
                TextureRaster.Companion.setDimensions(64, 256)

                for (row in 0 until 256) {
                    noise.computeNoiseStep(row, noiseMap[row])
                }
            }

            return noiseMap
        }

        @JvmStatic
        fun generateFlickeringEffect(): IntArray {
            // A single row 2048 wide, with the fog offset applied to its values.
            val flickeringEffect = IntArray(2048)
            val noise = TextureOpPerlinNoise()
            noise.randomSeed = 35
            noise.useFogEffect = true
            noise.texCoordScaleX = 8
            noise.texCoordScaleY = 8
            noise.numNoiseSteps = 4
            noise.noiseAmplitude = 1638
            noise.postDecode()

            withSharedRaster {
                TextureRaster.Companion.setDimensions(2048, 1)

                noise.computeNoiseStep(0, flickeringEffect)
            }

            return flickeringEffect
        }

        // Runs the block under the material list's generation lock when there is one
        private inline fun withSharedRaster(block: () -> Unit) {
            TypeLists.MATERIALS.let { provider ->
                (provider as? MaterialTypeList)?.generationLock?.let { lock ->
                    lock.withLock { block() }
                    // Because the lambda is inlined, this return leaves withSharedRaster itself,
                    // so block is not run a second time without the lock below.
                    return
                }
            }

            // Reached only when MATERIALS is not a MaterialTypeList or has no lock; block then
            // runs unlocked.
            block()
        }
    }
}
