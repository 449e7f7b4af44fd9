package com.allabex.game.runetek5.sound.footsteps

/**
 * Ground probing from loc collisions already in the engine's cache:
 * runs [LocFloors.probe] with [LocFloors.cachedOnly] set, then restores
 * the previous setting.
 */
class FootstepsMapCachedOnlyClosure internal constructor() : LocProbe {

    override fun probe(
        plane: Int,
        x: Int,
        z: Int,
        groundY: Int,
        nearest: Boolean,
        out: GroundResult,
    ): Int {
        val saved = LocFloors.cachedOnly
        LocFloors.cachedOnly = true
        // The finally restores the earlier flag even when probe throws. The flag is shared, so
        // concurrent probes can see each other's setting.
        try { return LocFloors.probe(plane, x, z, groundY, nearest, out) } finally { LocFloors.cachedOnly = saved }
    }
}
