/*
 * A fixed scene object that holds one model and one optional shadow, both fetched from its object
 * type using the heightmaps of its collision plane, and answers the scene's draw, shadow,
 * bounding-box and picking calls. The constructor builds the resident model through getTypeResult
 * with a function mask, copying and tinting it when tile shadows or dynamic tint are needed. Later
 * calls reuse that resident model when its mask fits, or build a fresh one through getModel.
 * addShadow and removeShadow each hand over the stored shadow once and then rebuild it from the
 * type. Picking remembers the last ray per pick serial.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.menu.PickPass
import com.allabex.game.runetek5.client.menu.hasPickData
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.model.EaveMeet
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.Soffits
import com.allabex.game.runetek5.graphics.model.StoreySlit
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * The supertype receives whether the type's supportsItems equals exactly 1, and a wall-interaction
 * byte derived from both shape and rotation.
 */
class StationaryInteractiveObject(
    scene: Scene,
    toolkit: AbstractToolkit,
    @JvmField val locTypeList: ObjectTypeList,
    locType: ObjectType,
    plane: Int,
    collisionPlane: Int,
    x: Int,
    y: Int,
    z: Int,
    @JvmField val overlayHidden: Boolean,
    startX: Int,
    endX: Int,
    startY: Int,
    endY: Int,
    shape: Int,
    rotation: Int,
    hasTileShadow: Boolean,
) : AbstractInteractiveEntity(
    scene,
    plane,
    collisionPlane,
    x,
    y,
    z,
    startX,
    endX,
    startY,
    endY,
    locType.supportsItems == 1,
    ObjectShapes.getWallInteractByte(shape, rotation)
), GameObject {
    /**
     * Filled on the first getAxisAlignedBoundingBox call and returned from then on.
     */
    @JvmField
    var axisAlignedBoundingBox: Silhouette? = null

    /**
     * Only the id is kept; getTypeResult looks the type up again in locTypeList on every call.
     */
    override val id: Int = locType.id
    override val shape: Int = shape

    /**
     * Shape and rotation are stored truncated to bytes, so a value above 127 reads back negative
     * through toInt.
     */
    @JvmField
    val shapeAsByte: Byte = shape.toByte()

    @JvmField
    val rotationAsByte: Byte = rotation.toByte()

    /**
     * Passed to RenderedEntityCache.generate on every draw; objects with hidden overlay are never
     * interactive.
     */
    @JvmField
    val interactive: Boolean = locType.hasActions != 0 && !overlayHidden

    /**
     * Mutable because removeTileShadow clears it after construction.
     */
    @JvmField
    var hasTileShadow: Boolean = hasTileShadow

    /**
     * Evaluated once at construction, so later changes to the scenery shadow preference do not
     * affect existing objects; preferences must already be loaded or the double-bang throws.
     */
    @JvmField
    val hasDynamicShadow: Boolean =
        toolkit.hasShadows() && locType.dynamicShadow && !overlayHidden &&
                PreferenceManager.preferences!!.sceneryShadows!!.getValue() != 0

    /**
     * Stays null when getTypeResult returns null, and every method here then skips model work:
     * draw returns null, hasAlpha returns false, getMinY returns 0.
     */
    @JvmField
    var interactiveModel: Model? = null

    /**
     * Holds the shadow from construction until addShadow or removeShadow takes it and leaves null
     * behind.
     */
    @JvmField
    var currentShadow: Shadow? = null

    // Pick-pass memo: the last (serial, camX, camY) ray answered and its result,
    // so a repeated identical ray is answered without recomputing the projection.
    private var pickMemoSerial = 0L
    private var pickMemoX = 0
    private var pickMemoY = 0
    private var pickMemoResult = false


    /**
     * The mask starts at 0x800 and gains 0x10000 for a tile shadow and 0x80000 for dynamic tint,
     * so an object with both asks for 0x90800.
     */
    init {
        this.collisionPlane = collisionPlane.toByte()
        var functionMask = 0x800
        if (hasTileShadow) {
            functionMask = functionMask or 0x10000
        }
        if (locType.dynamicTint) {
            functionMask = functionMask or 0x80000
        }
        val typeResult = getTypeResult(toolkit, functionMask, hasDynamicShadow)
        if (typeResult != null) {
            interactiveModel = typeResult.mainObject as Model?
            currentShadow = typeResult.companionObject as Shadow?
            if (hasTileShadow || locType.dynamicTint) {
                // The fetched model is replaced by a copy made with the same mask, so the tint
                // below lands on the copy kept here.
                interactiveModel = interactiveModel!!.copy(0.toByte(), functionMask, false)
                if (locType.dynamicTint) {
                    // A dynamic-tint type requires Resource.mapRegion to be set before
                    // construction.
                    val dynamicTint = Resource.mapRegion!!.dynamicTint
                    interactiveModel!!.tint(
                        dynamicTint.hue,
                        dynamicTint.saturation,
                        dynamicTint.lightness,
                        dynamicTint.opacity
                    )
                }
            }
        }
        setupBoundingBox(1)
        // Reset to -1 so that a first pick with serial 0 at camera 0,0 cannot match the zeroed
        // memo fields and return a stale false.
        pickMemoSerial = -1L
    }

    override fun addShadow(toolkit: AbstractToolkit) {
        // When a shadow is stored, or the object has no dynamic shadow, the stored value is used
        // even if null; only a dynamic-shadow object with nothing stored rebuilds one with mask
        // 0x40000.
        val shadow = if (currentShadow != null || !hasDynamicShadow) {
            val shadow = currentShadow
            currentShadow = null
            shadow
        } else {
            val typeResult = getTypeResult(toolkit, 0x40000, true)
            typeResult?.companionObject as Shadow?
        }

        val abs = getAbsolutePosition().coords
        if (shadow != null) {
            scene!!.renderShadows(shadow, collisionPlane.toInt(), abs.x.toInt(), abs.z.toInt(), null)
        }
    }

    override fun hasAlpha(): Boolean {
        return interactiveModel != null && interactiveModel!!.accountForLayers()
    }

    /**
     * A quarter of the model's 2D size, for example 600 gives 150, or 15 when there is no model.
     */
    val shadowDisplacement: Int
        get() = if (interactiveModel != null) {
            interactiveModel!!.getSize2d() / 4
        } else {
            15
        }

    /**
     * The resident model is returned only when the toolkit reports no mismatch with the requested
     * mask; otherwise a new model is built without a shadow and is not stored.
     */
    fun getModel(toolkit: AbstractToolkit, functionMask: Int): Model? {
        return if (interactiveModel == null || toolkit.mismatchingFunctionMask(
                interactiveModel!!.getFunctionMask(), functionMask
            ) != 0
        ) {
            val typeResult = getTypeResult(toolkit, functionMask, false)
            typeResult?.mainObject as Model?
        } else {
            interactiveModel
        }
    }

    fun getTypeResult(toolkit: AbstractToolkit, functionMask: Int, includeShadow: Boolean): TypeResult? {
        val locType = locTypeList.list(this.id)
        val heightmap: Ground
        val roofHeightmap: Ground?
        if (overlayHidden) {
            // With hidden overlay the underwater heightmap of the collision plane is used and
            // surface plane 0 serves as the roof; otherwise the roof is the surface plane above,
            // or null on collision plane 3.
            heightmap = scene!!.underwaterHeightmap!![collisionPlane.toInt()]!!
            roofHeightmap = scene!!.surfaceHeightmap[0]
        } else {
            heightmap = scene!!.surfaceHeightmap[collisionPlane.toInt()]!!
            roofHeightmap = if (collisionPlane < 3) scene!!.surfaceHeightmap[collisionPlane + 1] else null
        }
        // Absolute coordinates are shifted right by 9, that is divided by 512, before the storey,
        // eave and roof lookups, so x 3328 becomes 6.
        val abs = getAbsolutePosition().coords
        // Storey slits only on presented terrain with a ceiling above
        val storeyAbove = if (shapeAsByte.toInt() == ObjectShapes.WALL_INTERACT.shape) {
            !overlayHidden && roofHeightmap != null && StoreySlit.enabled &&
                    (scene!!.storeyCover?.storeyAbove(
                        collisionPlane.toInt(),
                        abs.x.toInt() shr 9,
                        abs.z.toInt() shr 9,
                        shapeAsByte.toInt(),
                        rotationAsByte.toInt()
                    ) ?: false)
        } else {
            false
        }
        // Eave-meet: per-plane sheet presence for the footprint; presented terrain only
        val eaveSheets = if (!overlayHidden && EaveMeet.enabled &&
            shapeAsByte.toInt() == ObjectShapes.WALL_INTERACT.shape
        ) {
            EaveMeet.sheets(
                scene!!.roofs, locTypeList, scene!!.surfaceHeightmap,
                collisionPlane.toInt(), abs.x.toInt() shr 9, abs.z.toInt() shr 9
            )
        } else {
            null
        }
        // Soffit wants: sheet shapes ask the roof edge (treated as an edge when the
        // scene has no roofs), otherwise the wall rule decides; presented terrain only
        val soffit = !overlayHidden && ((EaveMeet.isSheetShape(shapeAsByte.toInt()) && Soffits.wants(
            shapeAsByte.toInt(),
            scene!!.roofs?.isEdge(plane.toInt(), abs.x.toInt() shr 9, abs.z.toInt() shr 9) ?: true
        )) || Soffits.wantsWall(shapeAsByte.toInt(), collisionPlane.toInt()))
        // A ground-interact object is presented to the type as scenery-interact with rotation
        // raised by 4, so rotation 1 is asked for as 5.
        val shape = if (shapeAsByte != ObjectShapes.GROUND_INTERACT.shape.toByte()) {
            shapeAsByte.toInt()
        } else {
            ObjectShapes.SCENERY_INTERACT.shape
        }
        val rotation = if (ObjectShapes.GROUND_INTERACT.shape.toByte() == shapeAsByte) {
            rotationAsByte.toInt() + 4
        } else {
            rotationAsByte.toInt()
        }
        return locType.getPair(
            toolkit, functionMask, shape, rotation, heightmap, roofHeightmap,
            abs.x.toInt(), abs.y.toInt(), abs.z.toInt(), includeShadow, null, storeyAbove, eaveSheets, soffit
        )
    }

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        val abs = getAbsolutePosition().coords
        // The box is built from the mask-0 model at the position current on the first call and is
        // not rebuilt when the position changes.
        if (axisAlignedBoundingBox == null) {
            axisAlignedBoundingBox =
                Silhouette.generate(abs.x.toInt(), abs.y.toInt(), abs.z.toInt(), getModel(toolkit, 0))
        }
        return axisAlignedBoundingBox
    }

    override fun hasTileShadow(): Boolean {
        return hasTileShadow
    }

    override fun castShadow(
        entity: SceneGraphEntity,
        x: Int,
        y: Int,
        z: Int,
        renderTypeAdjustment: Boolean,
    ) {
        // Shading is exchanged only with walls and other interactive objects, and only when both
        // sides have a model; any other entity is ignored.
        if (entity is StationaryWall) {
            if (interactiveModel != null && entity.model != null) {
                interactiveModel!!.applyShading(entity.model!!, x, y, z, renderTypeAdjustment)
            }
        } else if (entity is StationaryInteractiveObject) {
            if (interactiveModel != null && entity.interactiveModel != null) {
                interactiveModel!!.applyShading(entity.interactiveModel!!, x, y, z, renderTypeAdjustment)
            }
        }
    }

    override fun removeTileShadow() {
        hasTileShadow = false
        if (interactiveModel != null) {
            // Reapplies shading with the 0x10000 bit, the one the constructor adds for a tile
            // shadow, removed from the model's current mask.
            interactiveModel!!.applyShading(interactiveModel!!.getFunctionMask() and 0x10000.inv())
        }
    }

    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        return if (interactiveModel == null) {
            null
        } else {
            // Requires boundingBoxPolygons to be set, since its first entry is passed without a
            // null check.
            val projectionMatrix = getProjectionMatrix()
            val entity = RenderedEntityCache.generate(interactive)
            interactiveModel!!.drawMatrixThreaded(
                projectionMatrix,
                boundingBoxPolygons!![0],
                0
            )
            entity
        }
    }

    override fun getRotation(): Int {
        return rotationAsByte.toInt()
    }

    override fun hasRenderingShadow(): Boolean {
        return hasDynamicShadow
    }

    override fun removeShadow(toolkit: AbstractToolkit) {
        // Chooses the shadow exactly as addShadow does, then asks the scene to remove it at the
        // same collision plane and x, z position.
        val shadow =
            if (currentShadow != null || !hasDynamicShadow) {
                val shadow = currentShadow
                currentShadow = null
                shadow
            } else {
                val typeResult = getTypeResult(toolkit, 0x40000, true)
                typeResult?.companionObject as Shadow?
            }

        val abs = getAbsolutePosition().coords
        if (shadow != null) {
            scene!!.removeShadow(shadow, collisionPlane.toInt(), abs.x.toInt(), abs.z.toInt(), null)
        }
    }

    override fun particleCycle(toolkit: AbstractToolkit) {
        // no-op
    }

    override fun disregardTextureMovement(): Boolean {
        // True when there is no model or the model has no animated texture.
        return interactiveModel == null || !interactiveModel!!.hasAnimatedTexture()
    }

    override fun calculateProjection(toolkit: AbstractToolkit, camX: Int, camY: Int): Boolean {
        // Outside a pick pass, project the model for the pick function mask. During a
        // pick pass, answer from the resident GL model when it matches the mask or
        // carries pick data; otherwise build one if the pass allows it, and memoize
        // the result per ray.
        if (!PickPass.active()) {
            return getModel(toolkit, 0x20000)?.let {
                it.calculateProjection(camX, camY, getProjectionMatrix(), false, 0)
            } ?: false
        }
        // A memo hit needs no forced fallback, a non-negative serial equal to the stored one, and
        // the same camX and camY; for example a second call with serial 7 at (100, 200) returns
        // the stored result.
        val pickSerial = toolkit.pickSerial()
        val relief = PickPass.forcedFallback()
        if (!relief && pickSerial >= 0L && pickSerial == pickMemoSerial
            && camX == pickMemoX && camY == pickMemoY
        ) {
            // Identical ray within one pick session
            PickPass.memoHits++
            return pickMemoResult
        }
        val resident = interactiveModel
        val result: Boolean
        // The resident model answers only when it is a ModelGL, and only when it either matches
        // the pick mask 0x20000 or already carries pick data.
        if (!relief && resident is ModelGL &&
            (toolkit.mismatchingFunctionMask(resident.getFunctionMask(), 0x20000) == 0 ||
                PickPass.hasPickData(resident))
        ) {
            PickPass.residentPicks++
            result = resident.calculateProjection(camX, camY, getProjectionMatrix(), false, 0)
        } else if (PickPass.mayBuild()) {
            // Build the model synchronously, charging the time to the pick budget
            val buildStart = System.nanoTime()
            val built = getModel(toolkit, 0x20000)
            // Build time is charged even when the build yields null, and that path returns false
            // without updating the memo.
            PickPass.charge(System.nanoTime() - buildStart)
            if (built == null) {
                return false
            }
            result = built.calculateProjection(camX, camY, getProjectionMatrix(), false, 0)
        } else {
            // When building is not allowed, the result is false and the memo is left unchanged, so
            // the same ray is tried again on the next call.
            PickPass.fallbacks++
            return false
        }
        // The memo is stored only after a projection has actually run.
        pickMemoSerial = pickSerial
        pickMemoX = camX
        pickMemoY = camY
        pickMemoResult = result
        return result
    }

    override fun upload() {
        // Without a model there is nothing to send to the GPU, so the call does nothing.
        if (interactiveModel != null) {
            interactiveModel!!.uploadToGpu()
        }
    }

    override fun getMinY(): Int {
        // Reports 0 when there is no model.
        return if (interactiveModel != null) interactiveModel!!.getMinY() else 0
    }
}
