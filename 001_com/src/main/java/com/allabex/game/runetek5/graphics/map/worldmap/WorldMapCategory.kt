/*
 * Holds one placed map element (a mecId at a map-relative tile and plane) as a node in
 * WorldMap.worldMapCategories, and searches that list for the instance of a given mecId nearest to
 * a tile. findNearestElement walks the shared list with getFirst and then next, so another walk of
 * the same list must not run at the same time. The answer is one packed Int, and -2 means there is
 * no answer.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class WorldMapCategory(mecId: Int) : Node<WorldMapCategory>() {
    @JvmField var absX: Int = 0
    @JvmField var plane: Int = 0
    @JvmField var screenX: Int = 0
    @JvmField var screenY: Int = 0
    @JvmField var absY: Int = 0
    @JvmField var mecId: Int = -1
    /**
     * Read by WorldMapElement.renderWorldmapAreaText to pick the hover text colour.
     */
    @JvmField var isMouseOver: Boolean = false

    init {
        this.mecId = mecId
    }

    /** The same fields under the names some callers use: id is mecId, level is plane, x and z are absX and absY. */
    var id: Int
        get() = mecId
        set(value) {
            mecId = value
        }
    var level: Int
        get() = plane
        set(value) {
            plane = value
        }
    var x: Int
        get() = absX
        set(value) {
            absX = value
        }
    var z: Int
        get() = absY
        set(value) {
            absY = value
        }

    companion object {
        @JvmStatic
        fun findNearestElement(mecId: Int, coordX: Int, coordY: Int): Int {
            // Returns -2 until map assets report 100 percent loaded.
            if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
                return -2
            }

            // Stays -2 when no element with this mecId is in the list.
            var nearestCoord = -2
            var nearestDistSq = Int.MAX_VALUE
            // Stored absX and absY are offsets from the map square origin, so the query tile is
            // moved into the same frame before distances are compared.
            val localX = coordX - WorldMap.mapSquareAbsX
            val localY = coordY - WorldMap.mapSquareAbsY

            var category = WorldMap.worldMapCategories.getFirst() as WorldMapCategory?
            while (category != null) {
                if (mecId == category.mecId) {
                    val categoryX = category.absX
                    val categoryY = category.absY
                    // Packs absolute X above bit 14 and absolute Y in the low 14 bits. For
                    // example, X 3200 and Y 3210 give 3200*16384+3210 = 52432010. Y must stay
                    // below 16384.
                    val coord = ((categoryX + WorldMap.mapSquareAbsX) shl 14) or (categoryY + WorldMap.mapSquareAbsY)
                    val distSq = (localX - categoryX) * (localX - categoryX) + (localY - categoryY) * (localY - categoryY)
                    // Strict less-than keeps the first of several equally distant matches.
                    if (nearestCoord < 0 || distSq < nearestDistSq) {
                        nearestCoord = coord
                        nearestDistSq = distSq
                    }
                }
                category = WorldMap.worldMapCategories.next() as WorldMapCategory?
            }
            return nearestCoord
        }
    }
}
