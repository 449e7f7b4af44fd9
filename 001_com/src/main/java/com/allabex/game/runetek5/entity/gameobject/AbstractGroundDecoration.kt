/*
 * Base class for ground-level decorations in the scene graph. The constructor records the plane,
 * collision plane, floor offset and base position. Each override turns the absolute world position
 * into a tile index by shifting right by scene.tileUnits. Light lookup, soft-hiding through the
 * scene's culling, and the frustum grid test all use that tile.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

abstract class AbstractGroundDecoration(
    scene: Scene,
    x: Int,
    y: Int,
    z: Int,
    plane: Int,
    collisionPlane: Int,
    floorOffsetY: Int
) : SceneGraphEntity(scene) {

    /**
     * Stored as a Short, so an Int outside -32768..32767 wraps on conversion.
     */
    @JvmField val floorOffsetY: Short = floorOffsetY.toShort()

    init {
        this.plane = plane.toByte()
        this.collisionPlane = collisionPlane.toByte()
        setBasePosition(Vector3(x, y, z))
    }

    override fun getActiveLights(lights: Array<PointLight?>): Int {
        val coords = absolutePosition.coords
        val tileX = coords.x.toInt() shr scene!!.tileUnits
        val tileZ = coords.z.toInt() shr scene!!.tileUnits
        return getActiveLights(tileX, tileZ, lights)
    }

    override fun isSoftHidden(toolkit: AbstractToolkit): Boolean {
        val coords = absolutePosition.coords
        return scene!!.culling.isTileHidden(
            collisionPlane.toInt(),
            coords.x.toInt() shr scene!!.tileUnits,
            coords.z.toInt() shr scene!!.tileUnits
        )
    }

    override fun canRender(): Boolean {
        val coords = absolutePosition.coords
        // The frustum grid is centred on the camera: subtracting the camera grid position and
        // adding visibleTiles puts the camera's own tile at [visibleTiles][visibleTiles]. For
        // example, tile 52 with camera 50 and visibleTiles 25 reads index 27.
        return scene!!.tileInFrustum[(coords.x.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionX + scene!!.visibleTiles][
            (coords.z.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionY + scene!!.visibleTiles]
    }

}
