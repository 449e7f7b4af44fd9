/*
 * Defines the abstract base for entities placed in a scene. It adds a plane, a collision plane,
 * pick polygons and a child link to a scene graph node, and exposes the node's position as integer
 * x, y and z. Drawing, picking, shadowing and lighting are left to subclasses. Lights for a tile
 * come from a packed per-tile uid.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.graphics.light.FlickeringEffect
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.FaceBuffer
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

abstract class SceneGraphEntity(scene: Scene?) : SceneGraphNode() {

    @JvmField var scene: Scene? = scene
    @JvmField var plane: Byte = 0
    @JvmField var collisionPlane: Byte = 0
    /**
     * These are the polygons that RenderedEntity.hovered tests. Null means the entity can never be
     * hovered. They are filled by setupBoundingBox.
     */
    @JvmField var boundingBoxPolygons: Array<BoundingBoxPolygon>? = null
    @JvmField var child: SceneGraphEntity? = null
    @JvmField var floorDepth = 0
    @JvmField var modernRetained = false

    /**
     * The fine scene position and plane under the names the old-world scene code reads and
     * writes; a write moves the base position as setBasePosition does.
     */
    var x: Int
        get() = absolutePosition.coords.x.toInt()
        set(value) = setBasePosition(value.toFloat(), basePosition.coords.y, basePosition.coords.z)
    var y: Int
        get() = absolutePosition.coords.y.toInt()
        set(value) = setBasePosition(basePosition.coords.x, value.toFloat(), basePosition.coords.z)
    var z: Int
        get() = absolutePosition.coords.z.toInt()
        set(value) = setBasePosition(basePosition.coords.x, basePosition.coords.y, value.toFloat())
    var level: Int
        get() = plane.toInt()
        set(value) { plane = value.toByte() }

    abstract fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean

    /** Projects the faces of the pick model into [out]; false where the entity has no pick shape. */
    open fun pickShape(toolkit: AbstractToolkit?, out: FaceBuffer): Boolean = false

    abstract fun removeTileShadow()

    abstract fun hasTileShadow(): Boolean

    abstract fun disregardTextureMovement(): Boolean

    abstract fun hasAlpha(): Boolean

    abstract fun draw(toolkit: AbstractToolkit): RenderedEntity?

    abstract fun particleCycle(toolkit: AbstractToolkit)

    abstract fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette?

    abstract fun canRender(): Boolean

    abstract fun getActiveLights(lights: Array<PointLight?>): Int

    abstract fun getMinY(): Int

    abstract fun isSoftHidden(toolkit: AbstractToolkit): Boolean

    /**
     * This is the left shift applied to each pick polygon's size during hover tests. The default
     * of 0 leaves sizes unchanged.
     */
    open fun getMaxSizeShift(): Int {
        return 0
    }

    /**
     * The icon height is the negated lowest y. A min y of -120 gives 120.
     */
    open fun getIconHeight(): Int {
        return -getMinY()
    }

    open fun getActiveLights(x: Int, y: Int, lights: Array<PointLight?>): Int {
        // Without a scene no lights are found, and the array is left untouched.
        if (scene == null) {
            return 0
        }

        // Each tile's long packs up to four 16-bit light uids, read from the lowest bits upward.
        val tileLightUid = scene!!.tileLightUids!![plane.toInt()][x][y]
        var lightCount = 0

        for (shift in 0..48 step 16) {
            // A uid of 0 ends the list. A tile value of (3 shl 16) or 1 yields uids 1 and 3, then
            // stops.
            val lightUid = (tileLightUid shr shift).toInt() and 65535
            if (lightUid <= 0) {
                break
            }

            // Uids are one-based indices into lightSlotOccupant.
            lights[lightCount++] = scene!!.lightSlotOccupant!![lightUid - 1]!!.pointLight
        }

        // Unused slots up to four are cleared, so the array needs at least four entries.
        for (i in lightCount until 4) {
            lights[i] = null
        }

        return lightCount
    }

    protected fun setupBoundingBox(amount: Int) {
        // Any existing polygons are replaced with amount new ones.
        boundingBoxPolygons = Array(amount) {
            BoundingBoxPolygon()
        }
    }

    abstract fun castShadow(node: SceneGraphEntity, width: Int, length: Int, height: Int, renderTypeAdjustment: Boolean)
}
