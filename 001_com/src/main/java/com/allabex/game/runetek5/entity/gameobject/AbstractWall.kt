/*
 * Base class for walls in the scene graph, storing plane, collision plane, base position and a
 * cullingType value. The visibility and frustum tests use the wall's own tile. Light lookup picks
 * either that tile or one neighbouring tile, depending on where the camera sits relative to the
 * wall.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

abstract class AbstractWall(
    scene: Scene, x: Int, y: Int, z: Int, plane: Int, collisionPlane: Int, cullingType: Int
) : SceneGraphEntity(scene) {

    /**
     * Used both as a bit set tested against SETTING_MASKS and as an exact single-bit value that
     * selects a neighbour tile.
     */
    @JvmField val cullingType: Short

    init {
        this.plane = plane.toByte()
        this.collisionPlane = collisionPlane.toByte()
        this.cullingType = cullingType.toShort()
        setBasePosition(Vector3(x, y, z))
    }

    override fun isSoftHidden(toolkit: AbstractToolkit): Boolean {
        val coords = absolutePosition.coords
        // The culling check receives the wall instance itself as well as its collision plane and
        // tile.
        return scene!!.culling.hideWall(
            this,
            collisionPlane.toInt(),
            coords.x.toInt() shr scene!!.tileUnits,
            coords.z.toInt() shr scene!!.tileUnits
        )
    }

    override fun canRender(): Boolean {
        val coords = absolutePosition.coords
        val tileX = (coords.x.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionX + scene!!.visibleTiles
        val tileZ = (coords.z.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionY + scene!!.visibleTiles
        return scene!!.tileInFrustum[tileX][tileZ]
    }

    override fun getActiveLights(lights: Array<PointLight?>): Int {
        val coords = absolutePosition.coords
        val tileX = coords.x.toInt() shr scene!!.tileUnits
        val tileZ = coords.z.toInt() shr scene!!.tileUnits

        // position is a 0..8 index. The column part adds 0, 1 or 2 when the camera grid X is
        // greater than, equal to or less than tileX. The row part adds 0, 3 or 6 when the camera
        // grid Y is less than, equal to or greater than tileZ. For example, camera (10,10) and
        // wall tile (12,10) give 2 + 3 = 5.
        var position = 0
        if (scene!!.cameraGridPositionX == tileX) {
            position++
        } else if (scene!!.cameraGridPositionX < tileX) {
            position += 2
        }

        if (scene!!.cameraGridPositionY == tileZ) {
            position += 3
        } else if (scene!!.cameraGridPositionY > tileZ) {
            position += 6
        }

        val settingMask = SETTING_MASKS[position]
        // If cullingType shares a bit with the mask for that camera position, lights come from the
        // wall's own tile. Otherwise an exact cullingType of 1, 4, 8, 2, 16, 32, 128 or 64 moves
        // to one adjacent or diagonal tile, with each step guarded against leaving the scene
        // bounds.
        if ((cullingType.toInt() and settingMask) != 0) {
            return getActiveLights(tileX, tileZ, lights)
        } else if (cullingType == (1).toShort() && tileX > 0) {
            return getActiveLights(tileX - 1, tileZ, lights)
        } else if (cullingType == (4).toShort() && tileX <= scene!!.sceneDimensionX) {
            return getActiveLights(tileX + 1, tileZ, lights)
        } else if (cullingType == (8).toShort() && tileZ > 0) {
            return getActiveLights(tileX, tileZ - 1, lights)
        } else if (cullingType == (2).toShort() && tileZ <= scene!!.sceneDimensionY) {
            return getActiveLights(tileX, tileZ + 1, lights)
        } else if (cullingType == (16).toShort() && tileX > 0 && tileZ <= scene!!.sceneDimensionY) {
            return getActiveLights(tileX - 1, tileZ + 1, lights)
        } else if (cullingType == (32).toShort() && tileX <= scene!!.sceneDimensionX && tileZ <= scene!!.sceneDimensionY) {
            return getActiveLights(tileX + 1, tileZ + 1, lights)
        } else if (cullingType == (128).toShort() && tileX > 0 && tileZ > 0) {
            return getActiveLights(tileX - 1, tileZ - 1, lights)
        } else if (cullingType == (64).toShort() && tileX <= scene!!.sceneDimensionX && tileZ > 0) {
            return getActiveLights(tileX + 1, tileZ - 1, lights)
        } else {
            // Reached when cullingType matches none of those single-bit values, or when the needed
            // neighbour fails its bounds guard.
            throw RuntimeException("")
        }
    }

    companion object {
        @JvmField val SETTING_MASKS = intArrayOf(19, 55, 38, 155, 255, 110, 137, 205, 76)
    }

}
