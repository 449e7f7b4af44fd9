/*
 * Holds fixed-point sine and cosine tables with 16384 steps per full turn, filled once when the
 * object loads. It also converts those step units to radians, picks a random value spread evenly
 * in log2 between two bounds, and offers integer bit tricks and an integer power.
 */
package com.allabex.game.runetek5.utils

object MathUtils {
    @JvmField
    val SINE = IntArray(16384)

    @JvmField
    val COSINE = IntArray(16384)

    /**
     * Masks to 0..16383 and then scales to radians, so 4096 gives 0.25 × 2π ≈ 1.5708; 6.2831855f
     * is 2π as a float.
     */
    @JvmStatic
    fun getTheta(rotation: Int): Float {
        return (rotation and 16383).toFloat() / 16384.0f * 6.2831855f
    }

    /**
     * The exponent is drawn evenly between log2(maxDelay) and log2(minDelay) and then rounded with
     * +0.5; with max 8 and min 2 the exponent lies in (1, 3], so the result falls between 2 and 8.
     */
    @JvmStatic
    fun calculateSampleRate(maxDelay: Int, minDelay: Int): Int {
        val logMinDelay = Math.log(minDelay.toDouble()) / Math.log(2.0)
        val logMaxDelay = Math.log(maxDelay.toDouble()) / Math.log(2.0)
        return (Math.pow(2.0, (logMinDelay - logMaxDelay) * Math.random() + logMaxDelay) + 0.5).toInt()
    }

    // Keeps only the highest set bit of value
    @JvmStatic
    fun furtestBitValue(value: Int): Int {
        // The shifts copy the top bit into every lower position: 22 (10110) becomes 11111, and
        // after ushr 1 and inv() the mask keeps only 10000 = 16.
        var result = value
        result = result or (result ushr 1)
        result = result or (result ushr 1)
        result = result or (result ushr 2)
        result = result or (result ushr 4)
        result = result or (result ushr 8)
        result = result or (result ushr 16)
        return value and (result ushr 1).inv()
    }

    @JvmStatic
    fun nextPowerOfTwo(value: Int): Int {
        // Subtracting 1 first keeps exact powers: 16 → 15 → 15 → 16, while 17 → 16 → 31 → 32; an
        // input of 0 becomes -1 (all bits set) and returns 0.
        var powerOfTwo = value - 1
        powerOfTwo = powerOfTwo or (powerOfTwo ushr 1)
        powerOfTwo = powerOfTwo or (powerOfTwo ushr 2)
        powerOfTwo = powerOfTwo or (powerOfTwo ushr 4)
        powerOfTwo = powerOfTwo or (powerOfTwo ushr 8)
        powerOfTwo = powerOfTwo or (powerOfTwo ushr 16)
        return powerOfTwo + 1
    }

    /**
     * Square-and-multiply that stops at exponent 1 to skip a final squaring, e.g. 3^5: exponent 5
     * sets result 3 and base 9, exponent 2 sets base 81, and the exponent-1 exit gives 81 × 3 =
     * 243. Exponents of 0 or below return 1, and overflow wraps as Int arithmetic does.
     */
    @JvmStatic
    fun power(base: Int, exponent: Int): Int {
        var currentBase = base
        var currentExp = exponent
        var result = 1
        while (currentExp > 1) {
            if (currentExp and 0x1 != 0) {
                result = currentBase * result
            }
            currentBase *= currentBase
            currentExp = currentExp shr 1
        }

        return if (currentExp == 1) (currentBase * result) else result
    }

    // Fixed-point sine/cosine tables, 16384 steps per full turn, scaled by 16384
    init {
        for (i in 0 until 16384) {
            // The step 3.834951969714103E-4 is 2π/16384, and toInt truncates toward zero, so
            // SINE[4096] is 16384.
            SINE[i] = (16384.0 * Math.sin(i.toDouble() * 3.834951969714103E-4)).toInt()
            COSINE[i] = (16384.0 * Math.cos(i.toDouble() * 3.834951969714103E-4)).toInt()
        }
    }
}
