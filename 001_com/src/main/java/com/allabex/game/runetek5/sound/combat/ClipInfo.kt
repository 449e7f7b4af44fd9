package com.allabex.game.runetek5.sound.combat

/** Sound-relevant timings of an animation clip. */
class ClipInfo(
    @JvmField val name: String,
    @JvmField val kind: Int,
    @JvmField val impacts: DoubleArray,   // attack-kind hit times within the clip
    @JvmField val takeoff: Double,        // roll-kind event times within the clip
    @JvmField val landing: Double,
    @JvmField val element: String?,       // element named in the clip name, else null
    @JvmField val sprint: Boolean,        // sprint attack; also plans a lunge event
    @JvmField val rsTimed: Boolean = false,  // indexed even when impacts is empty
) {
    companion object {
        /**
         * Attack clips use impacts and element; takeoff and landing are NaN.
         */
        const val ATTACK = 1
        /**
         * Roll clips use takeoff and landing; impacts is empty.
         */
        const val ROLL = 2
    }
}
