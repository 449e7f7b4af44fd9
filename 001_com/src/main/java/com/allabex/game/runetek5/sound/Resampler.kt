/*
 * Converts 8-bit or 16-bit PCM between two sample rates by spreading each input sample over 14
 * output slots, using a precomputed fixed-point windowed-sinc table. The constructor divides both
 * rates by their greatest common divisor and builds one table row per reduced input phase. The two
 * resample methods then walk that table with an integer phase accumulator. When the rates are
 * equal no table is built, and every method returns its argument unchanged, so callers can use the
 * same object either way.
 */
package com.allabex.game.runetek5.sound

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

class Resampler(inputSampleRate: Int, outputSampleRate: Int) {
    /**
     * Holds the rate divided by the common divisor, not the constructor argument, and stays 0 when
     * both rates match.
     */
    @JvmField var inputSampleRate: Int = 0
    @JvmField var outputSampleRate: Int = 0
    @JvmField var resampleTable: Array<IntArray>? = null

    init {
        if (outputSampleRate != inputSampleRate) {
            // Dividing by the common divisor keeps the table small: 22050 to 44100 gives a divisor
            // of 22050, so there is one row, with input 1 and output 2.
            val gcd = step(inputSampleRate, outputSampleRate)
            this.inputSampleRate = inputSampleRate / gcd
            this.outputSampleRate = outputSampleRate / gcd
            // Windowed-sinc filter: one row of 14 taps per input phase.
            this.resampleTable = Array<IntArray>(this.inputSampleRate) { IntArray(14) }
            for (phaseIndex in 0 until this.inputSampleRate) {
                val coefficients = resampleTable!![phaseIndex]
                // The tap for this phase is centred 6 slots into the row, moved forward by the
                // fraction phaseIndex/inputSampleRate.
                val centerPosition = phaseIndex.toDouble() / this.inputSampleRate + 6.0
                var windowStart = floor(centerPosition - 7.0 + 1.0).toInt()
                if (windowStart < 0) {
                    windowStart = 0
                }
                // Clamping start and end to 0..14 keeps the taps inside the row, and any tap
                // outside the range stays 0.
                var windowEnd = ceil(centerPosition + 7.0).toInt()
                if (windowEnd > 14) {
                    windowEnd = 14
                }
                val gainFactor = this.outputSampleRate.toDouble() / this.inputSampleRate.toDouble()
                for (tapIndex in windowStart until windowEnd) {
                    val sincArg = ((tapIndex.toDouble() - centerPosition) * 3.141592653589793)
                    var tapValue: Double
                    // Near zero the limit of sin(x)/x, which is 1, is used in place of dividing by
                    // a tiny number.
                    if (sincArg < -1.0E-4 || sincArg > 1.0E-4) {
                        tapValue = gainFactor * (sin(sincArg) / sincArg)
                    } else {
                        tapValue = gainFactor
                    }
                    // Multiplying by 0.54 plus 0.46 times a cosine tapers the taps toward the
                    // edges of the window.
                    tapValue *= 0.54 + 0.46 * cos(0.2243994752564138 * (tapIndex.toDouble() - centerPosition))
                    // Stores the tap as 16.16 fixed point, rounded to nearest.
                    coefficients[tapIndex] = floor(tapValue * 65536.0 + 0.5).toInt()
                }
            }
        }
    }

    fun resample(inputSignal: ByteArray): ByteArray {
        var outputSignal = inputSignal
        if (this.resampleTable != null) {
            // The 14 extra slots leave room for the last input's taps, which reach up to 13 slots
            // past its output index.
            val outputLength = ((outputSignal.size.toLong() * this.outputSampleRate.toLong()) / this.inputSampleRate + 14L).toInt()
            val resampledData = IntArray(outputLength)
            var outputIndex = 0
            var phaseAccumulator = 0
            val length = outputSignal.size
            for (inputIndex in 0 until length) {
                val inputSample = outputSignal[inputIndex]
                // phaseAccumulator is always below inputSampleRate here, so it always picks a
                // valid row.
                var resampleCoefficients = this.resampleTable!![phaseAccumulator]
                for (tapIndex in 0..13) {
                    resampledData[outputIndex + tapIndex] += inputSample * resampleCoefficients[tapIndex]
                }
                // Adds the output rate, moves the output index by the whole steps and keeps the
                // remainder as the next phase. For 44100 to 22050 (input 2, output 1) the index
                // advances on every second input sample.
                phaseAccumulator += this.outputSampleRate
                val phaseAdvance = phaseAccumulator / this.inputSampleRate
                outputIndex += phaseAdvance
                phaseAccumulator -= phaseAdvance * this.inputSampleRate
            }
            outputSignal = ByteArray(outputLength)
            for (sampleIndex in 0 until outputLength) {
                // Adding half of 65536 before shifting right by 16 rounds the fixed-point sum, and
                // the result is then clamped to the signed byte range.
                var clampedSample = (resampledData[sampleIndex] + 32768) shr 16
                if (clampedSample < -128) {
                    clampedSample = -128
                } else if (clampedSample > 127) {
                    clampedSample = 127
                }
                outputSignal[sampleIndex] = clampedSample.toByte()
            }
            return outputSignal
        } else {
            // Equal rates return the same array object, not a copy.
            return outputSignal
        }
    }

    fun resample(inputSignal: ShortArray): ShortArray {
        var outputSignal = inputSignal
        if (this.resampleTable != null) {
            val outputLength = ((outputSignal.size.toLong() * this.outputSampleRate.toLong()) / this.inputSampleRate + 14).toInt()
            val resampledData = IntArray(outputLength)
            var outputIndex = 0
            var phaseAccumulator = 0
            val length = outputSignal.size
            for (inputIndex in 0 until length) {
                val inputSample = outputSignal[inputIndex]
                var resampleCoefficients = this.resampleTable!![phaseAccumulator]
                for (tapIndex in 0..13) {
                    // Each product is shifted right by 2 before it is summed, and the final shift
                    // by 14 brings the total shift back to 16.
                    resampledData[tapIndex + outputIndex] += (resampleCoefficients[tapIndex] * inputSample) shr 2
                }
                phaseAccumulator += this.outputSampleRate
                val phaseAdvance = phaseAccumulator / this.inputSampleRate
                outputIndex += phaseAdvance
                phaseAccumulator -= phaseAdvance * this.inputSampleRate
            }
            outputSignal = ShortArray(outputLength)
            for (sampleIndex in 0 until outputLength) {
                // Adding 8192 rounds the value before the shift by 14, and the sum is then clamped
                // to the 16-bit range.
                var resampledSample = (resampledData[sampleIndex] + 8192) shr 14
                if (resampledSample < -32768) {
                    resampledSample = -32768
                } else if (resampledSample > 32767) {
                    resampledSample = 32767
                }
                outputSignal[sampleIndex] = resampledSample.toShort()
            }
            return outputSignal
        } else {
            return outputSignal
        }
    }

    /**
     * Scales a rate by output/input, so 22050 becomes 44100 in the 1-to-2 case; the rate is
     * unchanged when no table exists.
     */
    fun scaleRate(sampleRate: Int): Int {
        var rate = sampleRate
        if (this.resampleTable != null) {
            rate = ((rate.toLong() * this.outputSampleRate) / this.inputSampleRate).toInt()
        }
        return rate
    }

    fun scalePosition(position: Int): Int {
        var pos = position
        if (this.resampleTable != null) {
            // The extra 6 accounts for the filter centre sitting 6 slots into each tap row, so the
            // output lags the input by that many samples.
            pos = (((pos.toLong() * this.outputSampleRate) / this.inputSampleRate).toInt()) + 6
        }
        return pos
    }

    companion object {
        /** Greatest common divisor of the two rates. */
        @JvmStatic
        fun step(inputSampleRate: Int, outputSampleRate: Int): Int {
            var input = inputSampleRate
            var output = outputSampleRate
            if (outputSampleRate > input) {
                val tmp = output
                output = input
                input = tmp
            }
            while (output != 0) {
                val tmp = input % output
                input = output
                output = tmp
            }
            return input
        }
    }
}
