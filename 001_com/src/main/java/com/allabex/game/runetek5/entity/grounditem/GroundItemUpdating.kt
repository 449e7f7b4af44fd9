/*
 * Keeps ground item piles and the scene in step. addGroundItem files each item into a per-tile
 * wrapper in Client.GROUND_ITEMS, keyed by plane, y and x packed into one long and kept in order
 * of value. removeGroundItem rebuilds one scene tile's displayed GroundItem from that ordered
 * list, or clears the tile when the list is absent or empty. refreshSceneGroundItems walks every
 * wrapper, maps the ones inside the scene to tile indices and rebuilds each distinct tile once.
 * When the render.grounditemverify property is set, it also rebuilds every tile and prints both
 * scene signatures for comparison.
 */
package com.allabex.game.runetek5.entity.grounditem

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.RegionLoadingType

import kotlin.jvm.JvmStatic

object GroundItemUpdating {

    /**
     * Read once, when the object initialises, from a JVM system property. It is false unless the
     * property is set to true.
     */
    private val VERIFY: Boolean = java.lang.Boolean.getBoolean("render.grounditemverify")

    @JvmStatic()
    fun refreshSceneGroundItems(sizeX: Int, sizeY: Int) {
        val mapRegion = Resource.mapRegion!!
        val base = mapRegion.baseCoordinates

        // Scene-local tile indices of all wrappers inside the scene bounds
        var positions = IntArray(32)
        var positionCount = 0
        // GroundItemWrapper.uid packs plane (bits 28-29), y (bits 14-27) and x (bits 0-13)
        var groundItemWrapper = Client.GROUND_ITEMS.first() as GroundItemWrapper?
        while (groundItemWrapper != null) {
            // This is the wrapper's map key. The masks below undo the packing that addGroundItem
            // and removeGroundItem use, and subtracting the scene base gives scene-local
            // coordinates, which are negative or too large for piles outside the scene.
            val groundItemId = groundItemWrapper.pointer

            val level = ((groundItemId shr 28) and 3L).toInt()
            val locX = (groundItemId and 0x3fff).toInt() - base.x
            val locZ = ((groundItemId shr 14) and 0x3fff).toInt() - base.y
            if (locX >= 0 && locZ >= 0 && locX < sizeX && locZ < sizeY) {
                // Grow the buffer when it is full
                if (positionCount == positions.size) {
                    positions = positions.copyOf(positionCount * 2)
                }
                // Packs the plane and local tile into one int, so a plain sort groups equal tiles
                // together. With sizeX = sizeY = 104, plane 1, x 5 and z 7 give (1*104+5)*104+7 =
                // 11343.
                positions[positionCount++] = ((level * sizeX + locX) * sizeY + locZ)
            }

            groundItemWrapper = Client.GROUND_ITEMS.next() as GroundItemWrapper?
        }

        // All positions are collected before any rebuild, which keeps the map walk apart from the
        // lookups that removeGroundItem makes. Only the filled prefix is sorted, and the rest of
        // the buffer is ignored.
        positions.sort(0, positionCount)
        for (i in 0 until positionCount) {
            val position = positions[i]
            if (i <= 0 || position != positions[i - 1]) {
                // Decodes the packed index: 11343 / 10816 = 1 gives the plane, 11343 / 104 % 104 =
                // 5 gives x and 11343 % 104 = 7 gives z. Equal neighbours after sorting are
                // skipped, so each tile is rebuilt once.
                removeGroundItem(position / (sizeX * sizeY), position / sizeY % sizeX, position % sizeY)
            }
        }

        if (VERIFY) {
            // after is the signature of the scene as the incremental pass left it. The loops below
            // then rebuild every tile on all four planes, and old is the signature of that full
            // rebuild, so equal hashes show that both passes produced the same items.
            val after = sceneGroundItemSignature(sizeX, sizeY)
            for (level in 0 until 4) {
                for (locX in 0 until sizeX) {
                    for (locZ in 0 until sizeY) {
                        removeGroundItem(level, locX, locZ)
                    }
                }
            }
            val old = sceneGroundItemSignature(sizeX, sizeY)
            System.err.println(
                String.format(
                    "[GroundItemVerify] new=%d old=%d entries=%d sameItems=%b",
                    after[0],
                    old[0],
                    positionCount,
                    after[1] == old[1]
                )
            )
        }
    }

    private fun sceneGroundItemSignature(sizeX: Int, sizeY: Int): LongArray {
        // Returns [count, hash] for the scene's ground objects, or [0, 0] when no scene is loaded.
        // The number of planes is capped by the size of the scene's tile array.
        val scene = Resource.mapRegion!!.scene ?: return longArrayOf(0L, 0L)
        var itemCount = 0L
        var hash = 1L
        for (level in 0 until minOf(4, scene.tiles.size)) {
            for (locX in 0 until sizeX) {
                for (locZ in 0 until sizeY) {
                    val groundItem = scene.getGroundItem(level, locX, locZ) ?: continue
                    itemCount++
                    hash = 31 * hash + ((level * sizeX + locX) * sizeY + locZ)
                    // Objects that are not a GroundItem add only their tile index to the hash.
                    if (groundItem is GroundItem) {
                        hash = 31 * hash + groundItem.nodeId
                        hash = 31 * hash + groundItem.nodeAmount
                        hash = 31 * hash + groundItem.lastId
                        hash = 31 * hash + groundItem.lastAmount
                        hash = 31 * hash + groundItem.itemId
                        hash = 31 * hash + groundItem.amount
                    }
                }
            }
        }
        return longArrayOf(itemCount, hash)
    }

    @JvmStatic()
    fun addGroundItem(z: Int, x: Int, y: Int, addedGroundItem: GroundItemNode) {
        // GroundItemWrapper.uid
        val uid = (((z.toLong()) shl 28) or ((y.toLong()) shl 14) or (x.toLong()))
        // Here x and y are absolute coordinates, while removeGroundItem takes scene-local ones and
        // adds the base itself. Only the pile list changes in this method; the scene object is
        // rebuilt by removeGroundItem.
        var groundItemWrapper = Client.GROUND_ITEMS.get(uid) as GroundItemWrapper?
        if(groundItemWrapper == null) {
            groundItemWrapper = GroundItemWrapper()
            Client.GROUND_ITEMS.put(groundItemWrapper, uid)
        } else {
            val addedObjType = TypeLists.OBJ!!.list(addedGroundItem.id)
            var addedItemValue = addedObjType.value
            if(addedObjType.stackable == 1) {
                // Stackable items are ranked by value times (amount + 1). For example, value 10
                // with amount 4 ranks 50, so a non-stackable item of value 100 is placed in front
                // of it.
                addedItemValue *= (addedGroundItem.amount + 1)
            }
            var existingGroundItem = groundItemWrapper.groundItems.first as GroundItemNode?
            while (existingGroundItem != null) {
                val existingObjType = TypeLists.OBJ!!.list(existingGroundItem.id)
                var existingItemValue = existingObjType.value
                if(existingObjType.stackable == 1) {
                    existingItemValue *= (existingGroundItem.amount + 1)
                }
                // The comparison is strictly greater, so an added item lands after every existing
                // item of equal or higher value, and the list stays ordered from most to least
                // valuable.
                if(addedItemValue > existingItemValue) {
                    Node.insertBefore(addedGroundItem, existingGroundItem)
                    return
                }
                existingGroundItem = groundItemWrapper.groundItems.next() as GroundItemNode?
            }
        }
        // Reached for a new wrapper, or when nothing outranks the added item. An item worth no
        // more than any existing one goes to the back (NodeCollection.addFirst appends).
        groundItemWrapper.groundItems.addFirst(addedGroundItem)
    }

    @JvmStatic()
    fun removeGroundItem(plane: Int, x: Int, y: Int) {
        val mapRegion = Resource.mapRegion!!
        val base = mapRegion.baseCoordinates

        val locX = base.x + x
        val locZ = base.y + y

        val scene = mapRegion.scene

        // Nothing happens for an unloaded scene, a cutscene region, or a tile outside the scene
        // bounds.
        if(scene == null || mapRegion.loadingType == RegionLoadingType.CUTSCENE || x < 0 || y < 0 || x >= mapRegion.sceneSizeX || y >= mapRegion.sceneSizeY) return

        // GroundItemWrapper.uid
        val uid = (((plane.toLong()) shl 28) or ((locZ.toLong()) shl 14) or (locX.toLong()))
        val node = Client.GROUND_ITEMS.get(uid) as GroundItemWrapper?
        if(node == null) {
            scene.removeGroundItem(plane, x, y)
        } else {

            val groundItemNode = node.groundItems.first as GroundItemNode?
            if(groundItemNode != null) {

                // The tile's previous object is reused when there is one. A reused item has both
                // extra ids reset to -1, so ids from a pile that once held more distinct items do
                // not carry over.
                var groundItem = scene.removeGroundItem(plane, x, y) as GroundItem?
                if(groundItem == null) {
                    val ground = scene.localHeightmap!![plane]!!
                    // Tiles are 512 units wide, so x shl 9 is the tile's corner in world units.
                    groundItem = GroundItem(scene, x shl 9, ground.getHeight(x, y), y shl 9, plane, plane)
                } else {
                    groundItem.itemId = -1
                    groundItem.lastId = -1
                    groundItem.scene = scene
                }
                // The head of the list is the most valuable item, because addGroundItem keeps the
                // list ordered by value.
                groundItem.nodeId = groundItemNode.id
                groundItem.nodeAmount = groundItemNode.amount

                // Find the first node whose id differs from the top item
                var pileItem = node.groundItems.first as GroundItemNode?
                while (pileItem != null) {
                    if(pileItem.id != groundItem.nodeId) {
                        break
                    }
                    pileItem = node.groundItems.next() as GroundItemNode?
                }

                if(pileItem != null) {
                    groundItem.lastId = pileItem!!.id
                    groundItem.lastAmount = pileItem!!.amount

                    // The last remaining node that differs from both shown items wins
                    pileItem = node.groundItems.next() as GroundItemNode?
                    while (pileItem != null) {
                        if(pileItem!!.id != groundItem.nodeId && groundItem.lastId != pileItem!!.id) {
                            groundItem.itemId = pileItem!!.id
                            groundItem.amount = pileItem!!.amount
                        }
                        pileItem = node.groundItems.next() as GroundItemNode?
                    }
                }

                // Height is sampled at the tile centre: for x = 3, 3 shl 9 or 256 gives 1792,
                // while the position itself stays on the tile corner at 1536.
                val height = MapRegion.tileheightForAbsolutePosition(x shl 9 or 256, y shl 9 or 256, plane)
                groundItem.setBasePosition(x shl 9, height, y shl 9)
                groundItem.tileHeightOffset = 0
                groundItem.plane = plane.toByte()
                groundItem.collisionPlane = plane.toByte()

                // Raise the collision plane where roofs are hidden
                if (mapRegion.settingsBits.areRoofsHidden(x, y)) {
                    groundItem.collisionPlane++
                }
                // Adding the dynamic object to the scene
                scene.addGroundItem(plane, x, y, height, groundItem)

            } else {
                scene.removeGroundItem(plane, x, y)
            }
        }
    }
}
