/*
 * Holds the destination tile and size that the RouteStrategies factories write, and declares
 * canExit, which each subclass implements for its kind of target.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.scene.CollisionMap
import kotlin.jvm.JvmField

abstract class RouteStrategy {
    @JvmField
    var destinationX = 0

    @JvmField
    var destinationY = 0

    @JvmField
    var destinationSizeX = 0

    @JvmField
    var destinationSizeY = 0
    abstract fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean
}
