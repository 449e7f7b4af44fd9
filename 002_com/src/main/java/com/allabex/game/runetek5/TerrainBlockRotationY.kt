/*
 * Maps a local coordinate inside an 8-by-8 block to its Y value after a quarter-turn rotation.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object TerrainBlockRotationY {

    @JvmStatic
    @OriginalMember(owner = "client!lfa", name = "a", descriptor = "(IZII)I")
    fun rotateTerrainBlockY(
        @OriginalArg(0)
        localX: Int,
        @OriginalArg(2)
        localY: Int,
        @OriginalArg(3)
        rotation: Int
    ): Int {
        // Only the low two bits count, so rotation 5 acts as 1; for example, localX 2 then gives 7
        // - 2 = 5.
        val rotationMasked = rotation and 3

        return when (rotationMasked) {
            0 -> localY
            1 -> 7 - localX
            2 -> 7 - localY
            else -> localX
        }
    }
}
