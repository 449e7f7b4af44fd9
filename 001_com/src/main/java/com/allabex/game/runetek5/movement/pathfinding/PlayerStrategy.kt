/*
 * Delegates to the collision map's walkable, passing the mover's size as width and height, the
 * destination rectangle and clippingFlag, which forPlayer resets to 0.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.scene.CollisionMap
import kotlin.jvm.JvmField

class PlayerStrategy : RouteStrategy() {
    @JvmField
    var clippingFlag = 0

    override fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean {
        return clipMap.walkable(x, y, size, size, destinationX, destinationY, destinationSizeX, destinationSizeY, clippingFlag)
    }
}
