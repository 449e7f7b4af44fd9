/*
 * Provides the base for items lying on the ground: the constructor records plane, collision plane
 * and base position. Frustum, lighting and hiding tests turn world x and z into tile coordinates
 * by shifting right by scene.tileUnits. Tile shadows are not supported: hasTileShadow reports
 * false and both shadow operations throw.
 */
package com.allabex.game.runetek5.entity.grounditem

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

abstract class AbstractGroundItem(scene: Scene, x: Int, y: Int, z: Int, plane: Int, collisionPlane: Int) :
    SceneGraphEntity(scene) {
    init {
        this.plane = plane.toByte()
        this.collisionPlane = collisionPlane.toByte()
        setBasePosition(Vector3(x, y, z))
    }

    override fun canRender(): Boolean {
        // The tile index is offset so that the camera's tile lands at index visibleTiles. For
        // example, world x 6656 with tileUnits 9 gives tile 13; with camera grid x 10 and
        // visibleTiles 25, the index is 28. Items outside the frustum array's range throw.
        val x = (absolutePosition.coords.x.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionX + scene!!.visibleTiles
        val z = (absolutePosition.coords.z.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionY + scene!!.visibleTiles

        return scene!!.tileInFrustum[x][z]
    }

    override fun hasTileShadow(): Boolean {
        return false
    }

    override fun castShadow(
        entity: SceneGraphEntity,
        x: Int,
        y: Int,
        z: Int,
        renderTypeAdjustment: Boolean
    ) {
        // Throws IllegalStateException whenever it is invoked, matching hasTileShadow returning
        // false.
        throw IllegalStateException()
    }

    override fun removeTileShadow() {
        throw IllegalStateException()
    }

    override fun getActiveLights(lightNodes: Array<PointLight?>): Int {
        val p = absolutePosition.coords
        val sceneX = p.x.toInt() shr scene!!.tileUnits
        val sceneZ = p.z.toInt() shr scene!!.tileUnits
        // Passes the item's tile coordinates to the tile-based overload.
        return getActiveLights(sceneX, sceneZ, lightNodes)
    }

    override fun isSoftHidden(toolkit: AbstractToolkit): Boolean {
        val p = absolutePosition.coords
        val x = p.x.toInt() shr scene!!.tileUnits
        val z = p.z.toInt() shr scene!!.tileUnits

        // Looks up the interactive objects on the item's own plane and tile.
        val ios = scene!!.getInteractiveObjects(plane.toInt(), x, z)

        // Items resting on an interactive object that supports them are tested at its height
        if (ios != null && ios.interactiveObject!!.supportsItems) {
            return scene!!.culling.isTileHidden(
                plane.toInt(),
                x,
                z,
                ios.interactiveObject!!.getMinY() + getMinY()
            )
        }
        // Without a supporting object, the tile is tested without any height offset.
        return scene!!.culling.isTileHidden(plane.toInt(), x, z)
    }
}
