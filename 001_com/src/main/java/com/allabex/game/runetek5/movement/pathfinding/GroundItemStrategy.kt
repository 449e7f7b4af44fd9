/*
 * Delegates to the static CollisionMap.canReach, passing the mover's size as both width and height
 * along with the destination rectangle.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.scene.CollisionMap

class GroundItemStrategy : RouteStrategy() {
    override fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean = CollisionMap.canReach(x, y, size, size, destinationX, destinationY, destinationSizeX, destinationSizeY)
}
