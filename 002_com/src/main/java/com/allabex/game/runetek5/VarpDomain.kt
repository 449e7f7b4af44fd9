package com.allabex.game.runetek5

import kotlin.jvm.JvmField

/** Shared scratch of the particle effectors: their type's offset turned by their model's matrix (x, y, z). */
object VarpDomain {
    /**
     * The array is shared, so each use overwrites the previous effector's result.
     */
    @JvmField
    val projectedDirection: IntArray = IntArray(3)
}
