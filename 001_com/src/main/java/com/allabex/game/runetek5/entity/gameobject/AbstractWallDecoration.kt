/*
 * Base class for decorations attached to walls. Alongside plane, collision plane and base
 * position, it stores positionX and positionY offsets. It uses the tile under its absolute
 * position for light lookup, the frustum test and soft-hiding. The soft-hide check also passes
 * getMinY, which subclasses supply. Tile shadows are unsupported: hasTileShadow reports false and
 * the shadow operations throw.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

abstract class AbstractWallDecoration protected constructor(
    scene: Scene,
    x: Int,
    y: Int,
    z: Int,
    plane: Int,
    collisionPlane: Int,
    positionX: Int,
    positionY: Int
) : SceneGraphEntity(scene) {

    /**
     * Unlike the other constructor values these are mutable, so the offsets can change after
     * construction; as Shorts, larger Ints wrap.
     */
    @JvmField var positionX: Short
    @JvmField var positionY: Short

    init {
        this.positionX = positionX.toShort()
        this.positionY = positionY.toShort()
        this.plane = plane.toByte()
        this.collisionPlane = collisionPlane.toByte()
        setBasePosition(Vector3(x, y, z))
    }

    override fun isSoftHidden(toolkit: AbstractToolkit): Boolean {
        val coords = absolutePosition.coords
        return scene!!.culling.isTileHidden(
            collisionPlane.toInt(),
            coords.x.toInt() shr scene!!.tileUnits,
            coords.z.toInt() shr scene!!.tileUnits,
            getMinY()
        )
    }

    /**
     * Throws for every call; hasTileShadow returning false marks this type as having no tile
     * shadow to remove.
     */
    override fun removeTileShadow() {
        throw IllegalStateException()
    }

    override fun hasTileShadow(): Boolean {
        return false
    }

    override fun getActiveLights(lights: Array<PointLight?>): Int {
        val coords = absolutePosition.coords
        val tileX = coords.x.toInt() shr scene!!.tileUnits
        val tileZ = coords.z.toInt() shr scene!!.tileUnits
        return getActiveLights(tileX, tileZ, lights)
    }

    override fun canRender(): Boolean {
        val coords = absolutePosition.coords
        return scene!!.tileInFrustum[(coords.x.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionX + scene!!.visibleTiles][
            (coords.z.toInt() shr scene!!.tileUnits) - scene!!.cameraGridPositionY + scene!!.visibleTiles]
    }

    /**
     * Also throws IllegalStateException whatever the arguments, unless a subclass overrides it.
     */
    override fun castShadow(
        node: SceneGraphEntity,
        width: Int,
        length: Int,
        height: Int,
        renderTypeAdjustment: Boolean
    ) {
        throw IllegalStateException()
    }

}
