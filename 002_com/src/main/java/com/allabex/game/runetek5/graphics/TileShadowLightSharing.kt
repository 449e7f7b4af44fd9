/*
 * Finds the walls and interactive objects that should receive light or shadow from an entity whose
 * tile footprint begins at (startX, startZ) on basePlane, and passes each one to
 * entity.shareLight. It scans that plane and the plane above over the footprint grown by one tile
 * on the high x side, on both z sides and, on the upper plane, on the low x side. It reads the
 * shared Scene.tiles and Scene.grounds grids and the bounds in Scene.sceneWidth and
 * Camera.sceneLength. For each object it passes the ground height difference and a position
 * relative to the footprint.
 */
package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.entity.Entity
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.culling.Culling

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object TileShadowLightSharing {

    @JvmStatic
    @OriginalMember(owner = "client!jc", name = "a", descriptor = "(Lclient!ga;IIIII)V")
    fun castShadow(
        @OriginalArg(0) entity: Entity?,
        @OriginalArg(1) basePlane: Int,
        @OriginalArg(2) startX: Int,
        @OriginalArg(3) startZ: Int,
        @OriginalArg(4) width: Int,
        @OriginalArg(5) length: Int
    ) {
        var isSamePlane = true
        var lowestX = startX
        val highestX = startX + width
        val lowestZ = startZ - 1
        val highestZ = startZ + length
        // Plane basePlane + 1 is skipped when it equals Scene.length, so the upper plane is only
        // visited when it exists.
        for (plane in basePlane..basePlane + 1) {
            if (plane != Scene.length) {
                for (x in lowestX..highestX) {
                    if (x >= 0 && x < Scene.sceneWidth) {
                        for (z in lowestZ..highestZ) {
                            if (z >= 0 && z < Camera.sceneLength) {
                                // On the base plane, tiles inside the footprint are skipped, as is
                                // (startX, startZ - 1). For startX=10, startZ=20, width=1,
                                // length=1 the scan covers x 10..11 and z 19..21, and only
                                // (10,21), (11,19), (11,20) and (11,21) are processed.
                                if (isSamePlane && x < highestX && z < highestZ && (z >= startZ || x == startX)) {
                                    continue
                                }
                                // These non-null assertions require the tile grid to be loaded for
                                // every plane and column in range.
                                val tileGrid = Scene.tiles!!
                                val tilesPlane = tileGrid[plane]!!
                                val tileRow = tilesPlane[x]!!
                                val tile = tileRow[z]
                                if (tile != null) {
                                    val grounds = Scene.grounds!!
                                    // Sums the ground heights at the tile's four corners, read
                                    // from its own plane.
                                    val height =
                                        grounds[plane]!!.getHeight(z, x) + grounds[plane]!!.getHeight(z, x + 1) + grounds[plane]!!.getHeight(
                                            z + 1,
                                            x
                                        ) + grounds[plane]!!.getHeight(z + 1, x + 1)
                                    // Each sum of four corners is divided by 4 before subtracting,
                                    // giving the tile's average corner height minus the start
                                    // tile's average on basePlane.
                                    val heightDelta =
                                        height / 4 - (grounds[basePlane]!!.getHeight(startZ, startX) + grounds[basePlane]!!.getHeight(
                                            startZ,
                                            startX + 1
                                        ) + grounds[basePlane]!!.getHeight(startZ + 1, startX) + grounds[basePlane]!!.getHeight(
                                            startZ + 1,
                                            startX + 1
                                        )) / 4
                                    val wall = tile.primaryWall
                                    val secondWall = tile.secondaryWall
                                    if (wall != null && wall.hasTileShadow()) {
                                        // Entity may be null only if no shadowed object is found.
                                        // The last two arguments are z and x offsets in world
                                        // units: with length=1 the first term is zero, so z=21 and
                                        // startZ=20 give one fullTileDimension.
                                        entity!!.shareLight(
                                            Scene.toolkit,
                                            heightDelta,
                                            isSamePlane,
                                            wall,
                                            (1 - length) * Scene.halfTileOffset + (z - startZ) * Culling.fullTileDimension,
                                            (1 - width) * Scene.halfTileOffset + (x - startX) * Culling.fullTileDimension
                                        )
                                    }
                                    if (secondWall != null && secondWall.hasTileShadow()) {
                                        entity!!.shareLight(
                                            Scene.toolkit,
                                            heightDelta,
                                            isSamePlane,
                                            secondWall,
                                            (1 - length) * Scene.halfTileOffset + (z - startZ) * Culling.fullTileDimension,
                                            (1 - width) * Scene.halfTileOffset + (x - startX) * Culling.fullTileDimension
                                        )
                                    }
                                    var interactiveNode = tile.interactives
                                    while (interactiveNode != null) {
                                        val positionEntity = interactiveNode.interactiveObject
                                        // An object covering several tiles is handled once, on its
                                        // start tile, or on the first scanned column or row when
                                        // that start lies outside the scan.
                                        if (positionEntity != null
                                            && positionEntity.hasTileShadow()
                                            && (x == positionEntity.startX || x == lowestX)
                                            && (z == positionEntity.startZ || z == lowestZ)
                                        ) {
                                            // Sizes count tiles inclusively, so startX=5 and
                                            // endX=6 give sizeX=2.
                                            val sizeX = 1 + positionEntity.endX - positionEntity.startX
                                            val sizeZ = 1 + positionEntity.endZ - positionEntity.startZ
                                            entity!!.shareLight(
                                                Scene.toolkit,
                                                heightDelta,
                                                isSamePlane,
                                                positionEntity,
                                                Scene.halfTileOffset * (sizeZ - length) + (positionEntity.startZ - startZ) * Culling.fullTileDimension,
                                                Scene.halfTileOffset * (sizeX - width) + (positionEntity.startX - startX) * Culling.fullTileDimension
                                            )
                                        }
                                        // Interactives on a tile form a list linked through child,
                                        // ending at null.
                                        interactiveNode = interactiveNode.child
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only for a plane that was scanned: the upper plane starts one column
                // lower and skips no footprint tiles.
                lowestX--
                isSamePlane = false
            }
        }
    }

}
