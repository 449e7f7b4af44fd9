package com.allabex.game.runetek5.sound.footsteps

/**
 * Where the resolver reads loc floor geometry from. [LocFloors] samples the loc
 * models in the scene and classifies their faces through a [SurfaceTable].
 *
 * Contract:
 * - A model that cannot be sampled yet may answer [PENDING] rather than [NONE].
 */
interface LocProbe {

    /** Writes the probed loc's signals into [out] and returns one of the codes below. */
    fun probe(plane: Int, x: Int, z: Int, groundY: Int, nearest: Boolean, out: GroundResult): Int

    /**
     * These codes are plain Ints, so callers compare against the constants.
     */
    companion object {
        /** No loc claims this point. */
        const val NONE = 0

        /** A loc occupies this point and [GroundResult.locKind] is known. */
        const val KIND = 1

        /** A loc occupies this point, but its kind is unknown. */
        const val UNKNOWN = 2

        /** A loc may occupy this point but its surface is not known yet. */
        const val PENDING = 3
    }
}
