package com.allabex.game.runetek5.movement.combat

/**
 * How heavy a weapon family's back step is: the step's length in [seconds] and its [travel] in
 * body units (512 per tile). Heavier weapons step back slower and shorter.
 */
enum class BackStepWeight(@JvmField val seconds: Double, @JvmField val travel: Double) {
    /**
     * 256 is half a tile, so travel is 512, 448 and 384 body units.
     */
    LIGHT(0.55, 2.0 * 256.0),
    SHIELD(0.65, 1.75 * 256.0),
    HEAVY(0.75, 1.5 * 256.0),
}
