/*
 * Plain mutable holder of one player's update fields, all defaulting to false or zero.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

import kotlin.jvm.JvmField

class PlayerUpdateEntry {
    @JvmField var pMapdot: Boolean = false
    @JvmField var rotation: Int = 0
    @JvmField var packedCoordinates: Int = 0
    @JvmField var faceEntity: Int = 0
    @JvmField var reduceAttackPriority: Boolean = false
}
