/*
 * Maps one rectangle of game tiles on a plane onto a rectangle of world map tiles by a fixed
 * offset. The bounds tests include both ends, and the two conversion methods apply the offset in
 * opposite directions without checking bounds themselves.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField

class WorldMapPlacement(
    @JvmField val plane: Int,
    @JvmField val startX: Int,
    @JvmField val startY: Int,
    @JvmField val endX: Int,
    @JvmField val endY: Int,
    @JvmField val mapMinX: Int,
    @JvmField val mapMinY: Int,
    @JvmField val mapMaxX: Int,
    @JvmField val mapMaxY: Int
) : Node<WorldMapPlacement>() {

    fun withinPlaneBounds(plane: Int, x: Int, y: Int): Boolean {
        return this.plane == plane && x >= startX && x <= endX && y >= startY && y <= endY
    }

    fun withinMapBounds(mapX: Int, mapY: Int): Boolean {
        return mapX >= mapMinX && mapX <= mapMaxX && mapY >= mapMinY && mapY <= mapMaxY
    }

    /**
     * With startX 3200 and mapMinX 1000, map X 1010 becomes game X 3210, and cache reverses this.
     */
    fun mapToGameCoords(mapX: Int, mapY: Int, position: IntArray) {
        position[0] = plane
        position[1] = startX - mapMinX + mapX
        position[2] = startY - mapMinY + mapY
    }

    fun cache(gameX: Int, gameY: Int, position: IntArray) {
        // Always writes plane 0, not this placement's plane.
        position[0] = 0
        position[1] = mapMinX - startX + gameX
        position[2] = mapMinY - startY + gameY
    }

    fun withinBounds(x: Int, y: Int): Boolean {
        return x >= startX && x <= endX && y >= startY && y <= endY
    }
}
