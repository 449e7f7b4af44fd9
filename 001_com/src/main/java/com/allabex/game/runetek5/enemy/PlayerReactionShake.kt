package com.allabex.game.runetek5.enemy

import kotlin.math.sin

/**
 * The small camera shake of the local player's hit reactions. [kick] adds trauma (0 to 1),
 * [cycle] decays it once per client cycle and recomputes [offsetX], [offsetY] and [roll]: the
 * shake amount is trauma squared, so light kicks stay subtle.
 */
object PlayerReactionShake {

    /** Trauma lost per cycle (a full kick fades over about 1.2 s at 50 cycles a second). */
    private const val DECAY = 1.0 / 60.0

    /** Largest offsets at full trauma, in screen pixels and in yaw units for roll. */
    private const val MAX_OFFSET = 6.0
    private const val MAX_ROLL = 48.0

    @JvmField
    var trauma = 0.0

    @JvmField
    var offsetX = 0.0

    @JvmField
    var offsetY = 0.0

    @JvmField
    var roll = 0.0

    private var phase = 0.0

    fun kick(strength: Double) {
        trauma = (trauma + strength).coerceIn(0.0, 1.0)
    }

    fun cycle() {
        // An idle shake reports zero offsets, so readers never see the last nonzero sample after
        // trauma runs out.
        if (trauma <= 0.0) {
            offsetX = 0.0
            offsetY = 0.0
            roll = 0.0
            return
        }
        phase += 1.0
        // Trauma 0.5 gives an amount of 0.25, so offsets peak at 1.5 pixels and roll peaks at 12.
        val amount = trauma * trauma
        // Three unrelated frequencies so the motion does not look periodic.
        offsetX = MAX_OFFSET * amount * sin(phase * 1.7)
        offsetY = MAX_OFFSET * amount * sin(phase * 2.3 + 1.1)
        roll = MAX_ROLL * amount * sin(phase * 1.3 + 2.7)
        // Decay happens after sampling, so a kick is felt at full strength on its first cycle. A
        // full kick lasts 60 cycles.
        trauma = (trauma - DECAY).coerceAtLeast(0.0)
    }

    fun stop() {
        trauma = 0.0
        offsetX = 0.0
        offsetY = 0.0
        roll = 0.0
    }
}
