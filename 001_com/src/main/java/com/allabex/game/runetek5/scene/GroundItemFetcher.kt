/*
 * Resolves a ground item at a world coordinate by finding the tile's entry in Client.GROUND_ITEMS,
 * converting the coordinate into scene-local space against the current map region, checking that
 * an item with the requested id is listed there, and then asking the scene for that tile's ground
 * item.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.grounditem.GroundItem
import com.allabex.game.runetek5.entity.grounditem.GroundItemNode
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.movement.CoordGrid

import kotlin.jvm.JvmField

class GroundItemFetcher(@JvmField val itemPosition: CoordGrid, @JvmField val groundItemId: Int) {
    fun getGroundItem(): GroundItem? {
        // key is packed as plane << 28 | y << 14 | x
        val wrapper: GroundItemWrapper? = Client.GROUND_ITEMS.get(
            (itemPosition.plane.toLong() shl 28) or (itemPosition.y.toLong() shl 14) or itemPosition.x.toLong()
        ) as GroundItemWrapper?
        if (wrapper != null) {
            // Converts world coordinates to scene-local ones; for example, base x 3200 and item x
            // 3250 give sceneX 50. The !! throws NullPointerException when no map region is
            // loaded.
            val baseCoord = Resource.mapRegion!!.baseCoordinates
            val sceneX = itemPosition.x - baseCoord.x
            val sceneY = itemPosition.y - baseCoord.y
            // The tile must lie inside [0, sceneSize) on both axes, or the scene lookup below is
            // skipped.
            if (sceneX >= 0 && sceneY >= 0) {
                if (sceneX < Resource.mapRegion!!.sceneSizeX) {
                    if (sceneY < Resource.mapRegion!!.sceneSizeY) {
                        // getFirst and next share the list's iteration cursor, so this walk must
                        // not interleave with another traversal of the same list.
                        var node: GroundItemNode? = wrapper.groundItems.getFirst() as GroundItemNode?
                        while (node != null) {
                            if (node.id == this.groundItemId) {
                                // The scene lookup uses plane and tile only, not the id, and
                                // yields null if the result is not a GroundItem.
                                return Resource.mapRegion!!.scene?.getGroundItem(itemPosition.plane, sceneX, sceneY) as? GroundItem
                            }
                            node = wrapper.groundItems.next() as GroundItemNode?
                        }
                    }
                }
            }
        }

        // Reached when there is no entry for the key, the tile is outside the scene, or no node
        // matches the id.
        return null
    }
}
