/*
 * Base for scene entities covering an inclusive rectangle of tiles on one plane. getActiveLights,
 * canRender and isSoftHidden all test that rectangle against shared Scene state: the packed
 * per-tile light slots, the camera grid position, the frustum table and culling. Each of them uses
 * scene!!, so the entity needs a non-null scene first. Up to four lights are gathered from the
 * footprint, and a rotated entity then keeps only those also present on a neighbouring tile picked
 * by the camera's side.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

/**
 * A class representing an interactive object in the scene such as a game object
 */
abstract class AbstractInteractiveEntity(
    scene: Scene?,
    plane: Int,
    collisionPlane: Int,
    x: Int,
    y: Int,
    z: Int,
    startX: Int,
    endX: Int,
    startY: Int,
    endY: Int,
    @JvmField val supportsItems: Boolean,
    @JvmField val rotation: Byte
) : SceneGraphEntity(scene) {

    /**
     * Inclusive footprint bounds; a one-tile entity has start equal to end.
     */
    @JvmField var startX: Short
    @JvmField var endX: Short
    @JvmField var startZ: Short
    @JvmField var endZ: Short

    init {
        this.plane = plane.toByte()
        this.collisionPlane = collisionPlane.toByte()
        setBasePosition(Vector3(x, y, z))
        this.startX = startX.toShort()
        this.endX = endX.toShort()
        // startY and endY are the second ground axis, not the height passed in y, and are compared
        // with cameraGridPositionY.
        this.startZ = startY.toShort()
        this.endZ = endY.toShort()
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    open fun calculatePosition() {
    }


    /**
     * Fills cycledLightNodes[0..3] and returns how many entries are valid, so the array needs at
     * least four elements.
     */
    override fun getActiveLights(cycledLightNodes: Array<PointLight?>): Int {
        var lightCount = 0
        outer@ for (x in startX..endX) {
            for (y in startZ..endZ) {
                var lightUids = scene!!.tileLightUids!![plane.toInt()][x][y]
                // Up to four 16-bit light slots are packed into each tile's uid
                for (j in 0..3) {
                    // Slot j is bits 16*j..16*j+15 and holds an index plus one into
                    // lightSlotOccupant; a zero slot ends the tile. For 0x00030001 the slots read
                    // 1, 3, 0, so occupants 0 and 2 are used.
                    val lightUid = (lightUids ushr 16 * j and 0xFFFFL).toInt()
                    if (lightUid <= 0) break

                    val positionedLight = scene!!.lightSlotOccupant!![lightUid - 1]!!
                    // One light can cover several footprint tiles, so it is added only once.
                    var contains = false
                    for (k in 0 until lightCount) {
                        val light = cycledLightNodes[k]!!
                        if (light == positionedLight.pointLight) {
                            contains = true
                            break
                        }
                    }
                    if (!contains) {
                        cycledLightNodes[lightCount++] = positionedLight.pointLight
                        // The labelled break leaves both tile loops once four lights are found.
                        if (lightCount == 4) break@outer

                    }
                }
            }
        }
        // No entry past lightCount keeps a light from an earlier call.
        for (i in lightCount until 4) {
            cycledLightNodes[i] = null
        }
        // Rotation 1 compares offsetY with offsetX, and any other nonzero rotation compares it
        // with -offsetX. For example, rotation 1 with start (10,20) and camera grid (5,30) gives
        // offsets 5 and -10, so tiles (10,21) and (9,20) are checked.
        if (rotation.toInt() != 0) {
            val cameraOffsetX = startX - scene!!.cameraGridPositionX
            val cameraOffsetY = startZ - scene!!.cameraGridPositionY
            val integers: IntArray
            if (rotation.toInt() == 1) {
                integers = if (cameraOffsetY > cameraOffsetX) {
                    intArrayOf(startX.toInt(), startZ - 1, startX + 1, startZ.toInt())
                } else {
                    intArrayOf(startX.toInt(), startZ + 1, startX - 1, startZ.toInt())
                }
            } else if (cameraOffsetY > -cameraOffsetX) {
                integers = intArrayOf(startX.toInt(), startZ - 1, startX - 1, startZ.toInt())
            } else {
                integers = intArrayOf(startX.toInt(), startZ + 1, startX + 1, startZ.toInt())
            }
            val startX_adj = integers[0]
            val startY_adj = integers[1]
            val endX_adj = integers[2]
            val endY_adj = integers[3]
            var planeIndex = 0
            // A light found in neither neighbour's slots is removed by shifting the later entries
            // down and decrementing lightCount.
            while (planeIndex < lightCount) {
                var foundInAdjacent = false
                var lightUid = scene!!.tileLightUids!![plane.toInt()][startX_adj][startY_adj]
                while (lightUid != 0L) {
                    val positionedLight = scene!!.lightSlotOccupant!![((lightUid and 0xFFFFL) - 1L).toInt()]!!
                    val light = cycledLightNodes[planeIndex]!!
                    if (light == positionedLight.pointLight) {
                        foundInAdjacent = true
                        break // Match found, exit inner loop
                    }
                    lightUid = lightUid ushr 16
                }
                if (!foundInAdjacent) {
                    lightUid = scene!!.tileLightUids!![plane.toInt()][endX_adj][endY_adj]
                    while (lightUid != 0L) {
                        val positionedLight = scene!!.lightSlotOccupant!![((lightUid and 0xFFFFL) - 1L).toInt()]!!
                        val light = cycledLightNodes[planeIndex]!!
                        if (light == positionedLight.pointLight) {
                            foundInAdjacent = true
                            break // Match found, exit inner loop
                        }
                        lightUid = lightUid ushr 16
                    }
                }
                if (!foundInAdjacent) {
                    for (i1 in planeIndex until lightCount - 1) {
                        cycledLightNodes[i1] = cycledLightNodes[i1 + 1]
                    }
                    --lightCount
                }
                planeIndex++
            }
        }
        return lightCount
    }


    override fun isSoftHidden(toolkit: AbstractToolkit): Boolean {
        // Uses the collision plane, not the render plane, together with the footprint and this
        // entity's bounding box.
        return scene!!.culling.hideTile(collisionPlane.toInt(), startX.toInt(), endX.toInt(), startZ.toInt(), endZ.toInt(), getAxisAlignedBoundingBox(toolkit))
    }

    override fun canRender(): Boolean {
        for (x in startX..endX) {
            for (y in startZ..endZ) {
                // Maps a tile to a tileInFrustum index relative to the camera; for example,
                // visibleTiles 25, camera X 100 and tile x 90 give 15. Out-of-table indices are
                // skipped, and the first visible tile returns true.
                val tileX = scene!!.visibleTiles + (x - scene!!.cameraGridPositionX)
                if (tileX >= 0 && tileX < scene!!.tileInFrustum.size) {
                    val tileY = scene!!.visibleTiles + (y - scene!!.cameraGridPositionY)
                    if (tileY >= 0 && tileY < scene!!.tileInFrustum.size) {
                        if (scene!!.tileInFrustum[tileX][tileY]) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
}
