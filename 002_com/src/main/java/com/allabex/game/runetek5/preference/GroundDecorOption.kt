package com.allabex.game.runetek5.preference

import com.allabex.game.runetek5.utils.MathUtils

/** The 16384-step sine and cosine tables, which stand in [MathUtils], under the name some callers use. */
object GroundDecorOption {
    /**
     * Read from MathUtils when this object is first used.
     */
    @JvmField
    val SINE: IntArray = MathUtils.SINE

    @JvmField
    val COSINE: IntArray = MathUtils.COSINE
}
