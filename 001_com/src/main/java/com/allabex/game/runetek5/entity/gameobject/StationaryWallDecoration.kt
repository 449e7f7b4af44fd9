/*
 * Represents a wall decoration whose model and optional shadow are resolved once, at construction,
 * from its object type and position, and then reused for drawing, mouse picking and shadow
 * placement. The init block works out whether the object casts a shadow and fetches the model
 * through getLocResult. getLocResult picks ground heightmaps by underwater state and collision
 * plane, then passes shape, rotation and position to the type. getAdjustedModel reuses the cached
 * model when the toolkit reports no mask mismatch, and otherwise builds an uncached one. addShadow
 * and removeShadow each hand out the held shadow once and clear it, so any later call generates a
 * new shadow.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit

class StationaryWallDecoration(
    scene: Scene,
    toolkit: AbstractToolkit,
    val locTypeList: ObjectTypeList,
    locType: ObjectType,
    plane: Int,
    collisionPlane: Int,
    x: Int,
    y: Int,
    z: Int,
    belowWater: Boolean,
    positionX: Int,
    positionY: Int,
    type: Int,
    rotation: Int
) : AbstractWallDecoration(scene, x, y, z, plane, collisionPlane, positionX, positionY), GameObject {
    override val id: Int = locType.id
    @JvmField
    val underwater: Boolean = belowWater
    /**
     * Rotation is kept as a byte, and getRotation widens it back, so values outside the byte range
     * wrap: 300 becomes 44.
     */
    val rotationByte: Byte = rotation.toByte()
    override val shape: Int = type
    @JvmField
    val interactive: Boolean = locType.hasActions != 0 && !belowWater
    @JvmField
    val shadowed: Boolean

    @JvmField
    var model: Model? = null
    @JvmField
    var shadow: Shadow? = null

    @JvmField
    var axisAlignedBoundingBox: Silhouette? = null

    override fun getRotation(): Int =
        rotationByte.toInt()

    init {
        // All four conditions must hold. The non-null assertions throw if preferences or the
        // scenery shadow setting are not yet loaded.
        shadowed =
            toolkit.hasShadows() && locType.dynamicShadow && !underwater && PreferenceManager.preferences!!.sceneryShadows!!.getValue() != 0
        // Tinted types add a bit to the base mask: 2048 or 524288 gives 526336.
        var functionMask = 2048
        if (locType.dynamicTint) {
            functionMask = functionMask or 524288
        }
        // A shadow is requested with the model only when shadowed is true.
        val locresult = getLocResult(toolkit, functionMask, shadowed)
        if (locresult != null) {
            model = locresult.mainObject as Model?
            shadow = locresult.companionObject as Shadow?
            if (locType.dynamicTint) {
                // The tint is applied to the value returned by copy with the same mask, and that
                // value replaces the model.
                model = model!!.copy(0, functionMask, false)
                if (locType.dynamicTint) {
                    // Resource.mapRegion must be set before a tinted type is built, or the
                    // assertion throws.
                    val dynamicTint = Resource.mapRegion!!.dynamicTint
                    model!!.tint(
                        dynamicTint.hue,
                        dynamicTint.saturation,
                        dynamicTint.lightness,
                        dynamicTint.opacity
                    )
                }
            }
        }
        this.setupBoundingBox(1)
    }

    override fun addShadow(toolkit: AbstractToolkit) {
        // A shadow held from construction is taken and cleared, so it is used once. Only when none
        // is held and the object is shadowed is a new one generated with mask 262144; otherwise
        // the result is null and nothing is rendered.
        val result: Shadow? = if (shadow != null || !shadowed) {
            val temp = shadow
            shadow = null
            temp
        } else {
            val locresult = getLocResult(toolkit, 262144, true)
            locresult?.companionObject as Shadow?
        }

        val p = absolutePosition.coords

        if (result != null) {
            // The shadow is placed on the collision plane at the object's world x and z.
            this.scene!!.renderShadows(result, collisionPlane.toInt(), p.x.toInt(), p.z.toInt(), null)
        }
    }

    override fun disregardTextureMovement(): Boolean {
        // Reports true when there is no model or the model has no animated texture.
        return if (model == null || !model!!.hasAnimatedTexture()) true else false
    }

    override fun hasAlpha(): Boolean {
        return if (model == null || !model!!.accountForLayers()) {
            false
        } else true
    }

    override fun getMinY(): Int = if (model == null) {
            0
        } else {
            model!!.minY
        }

    fun getAdjustedModel(toolkit: AbstractToolkit, functionMask: Int): Model? {
        // The cached model is returned only when mismatchingFunctionMask yields 0. Otherwise a
        // model is built without a shadow and not stored, so a mismatching mask rebuilds on every
        // call.
        if (model != null && toolkit.mismatchingFunctionMask(
                model!!.functionMask,
                functionMask
            ) == 0
        ) {
            return model
        }
        val locresult = getLocResult(toolkit, functionMask, false)
        return locresult?.mainObject as Model?
    }

    fun getLocResult(toolkit: AbstractToolkit, functionMask: Int, hasShadow: Boolean): TypeResult? {
        // The type is looked up again by id on each call instead of being kept from the
        // constructor.
        val locType: ObjectType = locTypeList.list(id)

        var tile1: Ground? = null
        var tile2: Ground? = null

        // Underwater objects use the underwater heightmap of their plane plus surface plane 0.
        // Others use their surface plane and the one above: plane 1 uses 1 and 2, while plane 3
        // gets no second heightmap.
        if (underwater) {
            tile1 = scene!!.underwaterHeightmap!![collisionPlane.toInt()]!!
            tile2 = scene!!.surfaceHeightmap[0]
        } else {
            tile1 = scene!!.surfaceHeightmap[collisionPlane.toInt()]
            tile2 = if (collisionPlane < 3) {
                scene!!.surfaceHeightmap[collisionPlane + 1]
            } else {
                null
            }
        }

        val p = absolutePosition.coords

        return locType.getPair(
            toolkit,
            functionMask,
            shape,
            rotationByte.toInt(),
            tile1,
            tile2,
            p.x.toInt(),
            p.y.toInt(),
            p.z.toInt(),
            hasShadow,
            null
        )

    }

    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        if (model == null) {
            return null
        }
        val matrix = toolkit.getRenderingMatrix()
        // The toolkit's shared rendering matrix is overwritten with the projection matrix and
        // moved by positionX on x and positionY on z; calculateProjection sets it up the same way.
        matrix.copyFrom(projectionMatrix)
        matrix.translate(positionX.toFloat(), 0.0f, positionY.toFloat())

        val obj = RenderedEntityCache.generate(interactive)
        // boundingBoxPolygons must be non-null here, and its first entry is passed to the model.
        model!!.drawMatrixThreaded(matrix, boundingBoxPolygons!!.get(0), 0)

        return obj

    }

    override fun particleCycle(graphicalrenderer1: AbstractToolkit) {

    }

    override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
        // For picking, the model is requested with mask 131072, so the cached model is used only
        // if the toolkit finds it compatible.
        val model = this.getAdjustedModel(toolkit, 131072)
        if (model != null) {
            val p = toolkit.getRenderingMatrix()
            p.copyFrom(projectionMatrix)
            p.translate(positionX.toFloat(), 0.0f, positionY.toFloat())
            return model.calculateProjection(mouseX, mouseY, p, false, 0)
        }
        return false
    }

    override fun upload() {
        if (model != null) {
            model!!.uploadToGpu()
        }
    }

    override fun removeShadow(toolkit: AbstractToolkit) {
        // Mirrors addShadow: it takes the held shadow if present, or else regenerates one from the
        // same type and position, and removes it from the collision plane.
        val result: Shadow? = if (shadow != null || !shadowed) {
            val temp = shadow
            shadow = null
            temp
        } else {
            val locresult = getLocResult(toolkit, 262144, true)
            locresult?.companionObject as Shadow?
        }

        val p = absolutePosition.coords

        if (result != null) {
            this.scene!!.removeShadow(result, collisionPlane.toInt(), p.x.toInt(), p.z.toInt(), null)
        }
    }

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        val p = this.absolutePosition.coords

        // The silhouette is built only once, from the position and a mask-0 model, so later
        // changes to either are not reflected.
        if (axisAlignedBoundingBox == null) {
            axisAlignedBoundingBox = Silhouette.generate(
                p.x.toInt(),
                p.y.toInt(),
                p.z.toInt(),
                getAdjustedModel(toolkit, 0)
            )
        }
        return axisAlignedBoundingBox
    }

    override fun hasRenderingShadow(): Boolean {
        return shadowed
    }
}
