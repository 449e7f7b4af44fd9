/*
 * Delegates the exit test to canReachLoc with the destination tile, the shape's value and the
 * rotation; the destination sizes are not passed on.
 */
package com.allabex.game.runetek5.movement.pathfinding

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.scene.CollisionMap
import kotlin.jvm.JvmField

class NormalObjectStrategy : RouteStrategy() {
    @JvmField
    var rotation = 0

    @JvmField
    var locShape: ObjectShapes? = null
    /**
     * locShape must be set first, as forInteractiveObject does; a null shape throws
     * NullPointerException here.
     */
    override fun canExit(size: Int, x: Int, y: Int, clipMap: CollisionMap): Boolean {
        return clipMap.canReachLoc(
                x, y, size, destinationX, destinationY, locShape!!.value, rotation
        )
    }
}
