/*
 * Delegates the exit test to the collision map's canReachNpc, passing the destination rectangle
 * and clippingFlag, which RouteStrategies.forNpc resets to 0 before each use.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.scene.CollisionMap
import kotlin.jvm.JvmField

class NPCStrategy : RouteStrategy() {
    @JvmField
    var clippingFlag = 0

    override fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean {
        return clipMap.canReachNpc(x, y, size, destinationX, destinationY, destinationSizeX, destinationSizeY, clippingFlag)
    }
}
