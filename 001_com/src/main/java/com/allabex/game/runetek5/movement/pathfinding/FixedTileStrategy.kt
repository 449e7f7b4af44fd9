/*
 * Accepts a route end only at the exact destination tile; the mover's size and the collision map
 * are ignored.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.scene.CollisionMap

class FixedTileStrategy : RouteStrategy() {
    override fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean = x == destinationX && y == destinationY
}
