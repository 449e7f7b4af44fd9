package com.allabex.game.runetek5.statics

/**
 * Where a loc of a copied 8x8 zone lands once the zone is turned by a quarter-turn count. The
 * position is the loc's south-west tile inside the zone; a loc turned by an odd loc rotation has
 * its width and length swapped first.
 */
object ZoneLocRotation {
    @JvmStatic
    fun localOffsetX(z: Int, x: Int, zoneRotation: Int, sizeZ: Int, sizeX: Int, locRotation: Int): Int {
        var width = sizeX
        var length = sizeZ
        if (locRotation and 1 == 1) {
            width = sizeZ
            length = sizeX
        }
        // Only the low two bits count, so 4 acts as 0 and 5 as 1.
        return when (zoneRotation and 3) {
            0 -> x
            1 -> z
            // Mirrored across the zone's 0..7 range, then moved back by the loc's size less one so
            // its south-west tile stays the corner. For example, x 2 with width 3 gives 7 - 2 - 2
            // = 3.
            2 -> 7 - x - (width - 1)
            else -> 7 - z - (length - 1)
        }
    }

    @JvmStatic
    fun localOffsetZ(x: Int, sizeZ: Int, locRotation: Int, sizeX: Int, z: Int, zoneRotation: Int): Int {
        var width = sizeX
        var length = sizeZ
        if (locRotation and 1 == 1) {
            width = sizeZ
            length = sizeX
        }
        return when (zoneRotation and 3) {
            0 -> z
            // Same mirroring as localOffsetX: x 0 with width 1 lands at 7.
            1 -> 7 - x - (width - 1)
            2 -> 7 - z - (length - 1)
            else -> x
        }
    }
}
