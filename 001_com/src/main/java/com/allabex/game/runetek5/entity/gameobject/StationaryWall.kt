/*
 * A wall placed in the scene that requests its model and optional shadow from its loc type when it
 * is built, then serves them for drawing, picking, shading against neighbours and adding or
 * removing shadows. getTypeResult gathers the heightmap for the wall's plane and the plane above
 * it, plus storey and eave data, and asks the loc type for a model and shadow pair. The
 * constructor, getModel, addShadow and removeShadow all go through it. The shadow fetched at
 * construction is used once by addShadow or removeShadow and then dropped. When shading or tinting
 * applies, the wall holds its own copy of the model.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.cinematic.CinematicDoors
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.graphics.model.EaveMeet
import com.allabex.game.runetek5.graphics.model.FaceBuffer
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.Soffits
import com.allabex.game.runetek5.graphics.model.StoreySlit
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The culling bits are worked out from shape and rotation in the companion object before any field
 * exists, because the superclass constructor needs them.
 */
class StationaryWall(
    scene: Scene,
    toolkit: AbstractToolkit,
    @JvmField
    val locTypeList: ObjectTypeList,
    locType: ObjectType,
    plane: Int,
    collisionPlane: Int,
    x: Int,
    y: Int,
    z: Int,
    @JvmField
    val overlayHidden: Boolean,
    override val shape: Int,
    rotation: Int,
    delayShading: Boolean
) :
    AbstractWall(scene, x, y, z, plane, collisionPlane, getCullingType(shape, rotation)),
    GameObject {
    override val id = locType.id
    /**
     * Kept apart from id so getTypeResult can look the type up again in locTypeList by this value.
     */
    @JvmField
    val locId = locType.id
    @JvmField
    val shapeAsByte = this.shape.toByte()
    /**
     * Stored as a byte. getCullingType uses only the low two bits (rotation and 0x3), so for
     * example 5 behaves like 1 there.
     */
    @JvmField
    val rotation = rotation.toByte()
    /**
     * True only when the type has actions and the overlay is not hidden. draw passes it to
     * RenderedEntityCache.generate.
     */
    @JvmField
    val interactive: Boolean
    /**
     * Needs toolkit shadow support, the type's dynamicShadow flag, a visible overlay and a nonzero
     * sceneryShadows preference. The preferences must already be loaded.
     */
    @JvmField
    val hasDynamicShadow: Boolean
    /**
     * The shadow requested in the constructor. The first addShadow or removeShadow uses it and
     * sets it back to null.
     */
    @JvmField
    var cachedShadow: Shadow? = null
    @JvmField
    var model: Model? = null
    @JvmField
    var axisAlignedBoundingBox: Silhouette? = null
    /**
     * Starts as delayShading. It adds the 0x10000 bit to the model mask, and removeTileShadow
     * clears it.
     */
    @JvmField
    var shadowed = delayShading

    init {
        this.interactive = locType.hasActions != 0 && !overlayHidden
        this.hasDynamicShadow = toolkit.hasShadows() && locType.dynamicShadow && !overlayHidden &&
            PreferenceManager.preferences!!.sceneryShadows!!.value != 0

        // The base mask is 0x800. For example, a shadowed wall with dynamic tint ends up with
        // 0x800 | 0x10000 | 0x80000 = 0x90800.
        var functionMask = 2048
        if (this.shadowed) {
            functionMask = functionMask or 0x10000
        }
        if (locType.dynamicTint) {
            functionMask = functionMask or 0x80000
        }

        // Passing hasDynamicShadow lets the same request return the shadow as its companion
        // object, which is then kept in cachedShadow.
        val typeResult = getTypeResult(toolkit, functionMask, this.hasDynamicShadow)
        if (typeResult != null) {
            this.model = typeResult.mainObject as Model?
            this.cachedShadow = typeResult.companionObject as Shadow?
            if (this.shadowed || locType.dynamicTint) {
                // Copy the shared model so per-instance shading/tinting does not affect the cached one
                this.model = this.model!!.copy(0, functionMask, false)
                // The tint values come from the current map region, so they are fixed when the
                // wall is constructed.
                if (locType.dynamicTint) {
                    val tint = Resource.mapRegion!!.dynamicTint
                    this.model!!.tint(tint.hue, tint.saturation, tint.lightness, tint.opacity)
                }
            }
        }
        setupBoundingBox(1)
    }

    /**
     * If no cached shadow is left and dynamic shadows are on, a new one is requested with mask
     * 0x40000 (262144). Only its companion object is kept.
     */
    override fun addShadow(toolkit: AbstractToolkit) {
        var collisionSprite = this.cachedShadow
        if (collisionSprite == null && this.hasDynamicShadow) {
            collisionSprite = getTypeResult(
                toolkit,
                262144,
                true
            )?.companionObject as Shadow?
        }

        // Cleared before use, so every later call fetches a fresh shadow from the type.
        this.cachedShadow = null
        val position = getAbsolutePosition().coords
        if (collisionSprite != null) {
            this.scene!!.renderShadows(
                collisionSprite,
                this.collisionPlane.toInt(),
                position.x.toInt(),
                position.z.toInt(),
                null
            )
        }
    }

    /**
     * Mirrors addShadow: the same lookup order and the same clearing of the cache, but it calls
     * the scene's removeShadow.
     */
    override fun removeShadow(toolkit: AbstractToolkit) {
        var collisionSprite = this.cachedShadow
        if (collisionSprite == null && this.hasDynamicShadow) {
            collisionSprite = getTypeResult(
                toolkit,
                262144,
                true
            )?.companionObject as Shadow?
        }

        this.cachedShadow = null
        val position = getAbsolutePosition().coords
        if (collisionSprite != null) {
            this.scene!!.removeShadow(
                collisionSprite,
                this.collisionPlane.toInt(),
                position.x.toInt(),
                position.z.toInt(),
                null
            )
        }
    }

    /**
     * Returns false while CinematicDoors claims this wall. Otherwise it returns true when there is
     * no model or the model has no animated texture.
     */
    override fun disregardTextureMovement(): Boolean =
        if (CinematicDoors.claims(this)) false else model == null || !model!!.hasAnimatedTexture()

    /**
     * Builds the model and shadow pair from the current position. It does not store the result;
     * each caller decides what to keep.
     */
    fun getTypeResult(
        toolkit: AbstractToolkit,
        functionMask: Int,
        hasShadow: Boolean
    ): TypeResult? {
        val type = this.locTypeList.list(this.locId)
        var currentLevel: Ground
        var nextLevel: Ground?
        if (this.overlayHidden) {
            currentLevel = this.scene!!.underwaterHeightmap!![this.collisionPlane.toInt()]!!
            nextLevel = this.scene!!.surfaceHeightmap[0]
        } else {
            currentLevel = this.scene!!.surfaceHeightmap!![this.collisionPlane.toInt()]!!
            // Plane 3 has no level above it, so nextLevel is null, and that also turns off the
            // storey check below.
            nextLevel =
                if (this.collisionPlane < 3) this.scene!!.surfaceHeightmap[this.collisionPlane + 1] else null
        }

        val position = getAbsolutePosition().coords
        var storeyAbove = false

        // Positions are shifted right by 9 to get tile coordinates. For example, x = 2560 gives
        // tile 5.
        if (!this.overlayHidden && nextLevel != null && StoreySlit.enabled) {
            val storeyCover = this.scene!!.storeyCover
            if (storeyCover != null) {
                storeyAbove = storeyCover.storeyAbove(
                    this.collisionPlane.toInt(),
                    position.x.toInt() shr 9,
                    position.z.toInt() shr 9,
                    this.shapeAsByte.toInt(),
                    this.rotation.toInt()
                )
            }
        }

        var sheets: EaveMeet.Sheets? = null
        if (!this.overlayHidden && EaveMeet.enabled) {
            sheets = EaveMeet.sheets(
                this.scene!!.roofs,
                this.locTypeList,
                this.scene!!.surfaceHeightmap,
                this.collisionPlane.toInt(),
                position.x.toInt() shr 9,
                position.z.toInt() shr 9
            )
        }

        // The last argument asks for soffit geometry only when the overlay is visible and Soffits
        // wants this shape on this plane.
        return type.getPair(
            toolkit,
            functionMask,
            this.shapeAsByte.toInt(),
            this.rotation.toInt(),
            currentLevel,
            nextLevel,
            position.x.toInt(),
            position.y.toInt(),
            position.z.toInt(),
            hasShadow,
            null,
            storeyAbove,
            sheets,
            !this.overlayHidden && Soffits.wantsWall(this.shapeAsByte.toInt(), this.collisionPlane.toInt())
        )
    }

    /**
     * Reuses the stored model when the toolkit reports no mismatch between its mask and the
     * requested one. Otherwise it builds a new model without a shadow and does not store it.
     */
    fun getModel(toolkit: AbstractToolkit, functionMask: Int): Model? {
        if (this.model != null && toolkit.mismatchingFunctionMask(
                this.model!!.functionMask,
                functionMask
            ) == 0
        ) {
            return this.model
        }

        val result = getTypeResult(toolkit, functionMask, false)
        return if (result == null) null else result.mainObject as Model?
    }

    /**
     * Built once, with mask 0 and the position at the first call, and then always returned from
     * the cache.
     */
    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        val position = getAbsolutePosition().coords
        if (this.axisAlignedBoundingBox == null) {
            this.axisAlignedBoundingBox = Silhouette.generate(
                position.x.toInt(),
                position.y.toInt(),
                position.z.toInt(),
                getModel(toolkit, 0)
            )
        }

        return this.axisAlignedBoundingBox
    }

    override fun upload() {
        if (this.model != null) {
            this.model!!.uploadToGpu()
        }
    }

    override fun particleCycle(toolkit: AbstractToolkit) {}

    override fun hasTileShadow(): Boolean = this.shadowed

    /**
     * Clears the 0x10000 bit from the model's mask and applies shading again, undoing the tile
     * shadow that the constructor added.
     */
    override fun removeTileShadow() {
        this.shadowed = false
        if (this.model != null) {
            this.model!!.applyShading(this.model!!.functionMask and 0x10000.inv())
        }
    }

    override fun getRotation(): Int = this.rotation.toInt()

    override fun hasRenderingShadow(): Boolean = this.hasDynamicShadow

    /**
     * A matrix from CinematicDoors replaces the projection matrix when there is one. Drawing uses
     * the first bounding box polygon.
     */
    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        if (this.model == null) {
            return null
        } else {
            val baseMatrix = this.projectionMatrix
            val matrix =
                CinematicDoors.matrixFor(this, baseMatrix) ?: baseMatrix
            val cache = RenderedEntityCache.generate(this.interactive)
            this.model!!.drawMatrixThreaded(matrix, this.boundingBoxPolygons!![0], 0)

            return cache
        }
    }

    override fun castShadow(
        sceneGraphEntity: SceneGraphEntity,
        x: Int,
        y: Int,
        z: Int,
        renderTypeAdjustment: Boolean
    ) {
        // Shading is applied only from another StationaryWall's model or a
        // StationaryInteractiveObject's interactive model. Other entities, or a missing model on
        // either side, leave this wall unchanged.
        if (sceneGraphEntity is StationaryWall) {
            if (this.model != null && sceneGraphEntity.model != null) {
                this.model!!.applyShading(sceneGraphEntity.model!!, x, y, z, renderTypeAdjustment)
            }
        } else if (sceneGraphEntity is StationaryInteractiveObject) {
            if (this.model != null && sceneGraphEntity.interactiveModel != null) {
                this.model!!.applyShading(
                    sceneGraphEntity.interactiveModel!!,
                    x,
                    y,
                    z,
                    renderTypeAdjustment
                )
            }
        }
    }

    override fun hasAlpha(): Boolean = this.model != null && this.model!!.accountForLayers()

    override fun getMinY(): Int = if (this.model != null) this.model!!.minY else 0

    override fun pickShape(toolkit: AbstractToolkit?, out: FaceBuffer): Boolean {
        // Picking is skipped in orthographic projection or when there is no toolkit.
        if (toolkit == null || OrthoMode.orthographicProjection) {
            return false
        }
        // The same mask 0x20000 as the pick test below.
        val model = getModel(toolkit, 0x20000) ?: return false
        return model.projectFaces(this.projectionMatrix, out)
    }

    override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        // 131072 is 0x20000, the same mask that pickShape uses.
        val model = getModel(toolkit, 131072)
        return model?.calculateProjection(
            mouseX,
            mouseY,
            this.projectionMatrix,
            false, 0
        )
            ?: false
    }

    companion object {
        @JvmField
        var submenuHeight = 0

        @JvmField
        val WALL_STRAIGHT_CULLING_BITS = intArrayOf(1, 2, 4, 8)
        @JvmField
        val WALL_CORNER_CULLING_BITS = intArrayOf(16, 32, 64, 128)

        @JvmStatic
        fun getCullingType(shape: Int, rotation: Int): Int {
            return if (shape != ObjectShapes.WALL_DIAGONAL_CORNER.shape && shape != ObjectShapes.WALL_STRAIGHT_CORNER.shape) {
                WALL_STRAIGHT_CULLING_BITS[rotation and 0x3]
            } else WALL_CORNER_CULLING_BITS[rotation and 0x3]
        }
    }
}
