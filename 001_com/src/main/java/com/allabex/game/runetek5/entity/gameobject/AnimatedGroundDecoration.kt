/*
 * Animated ground decoration backed by an AnimatedGameObject built with the ground-decoration
 * shape, which holds the model, sequence, shadow and particle state. This entity forwards id,
 * shape, rotation, heights, shadows and customisation to that object. calculateProjection passes
 * the entity's projectionMatrix to the animated model, and draw and particleCycle read that same
 * matrix. draw renders the model and any particles, records whether the result has layers or
 * particles (which hasAlpha reports), and refreshes the silhouette that getAxisAlignedBoundingBox
 * returns. Tile shadows are unsupported: hasTileShadow is false, and castShadow and
 * removeTileShadow throw.
 */
package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

class AnimatedGroundDecoration(
    scene: Scene,
    renderer: AbstractToolkit,
    loctypelist: ObjectTypeList,
    loctype: ObjectType,
    logicHeight: Int,
    plane: Int,
    x: Int,
    y: Int,
    z: Int,
    overlayHidden: Boolean,
    objRotation: Int,
    sequenceId: Int
) : AbstractGroundDecoration(scene, x, y, z, logicHeight, plane, loctype.groundDecorationHeight),
    GameObject {

    @JvmField val gameObject: AnimatedGameObject
    /**
     * Starts true, so hasAlpha reports alpha until the first successful draw recomputes it.
     */
    var hasRenderingParticles: Boolean
    /**
     * Null until draw first obtains a model, so getAxisAlignedBoundingBox returns null before
     * then.
     */
    var axisAlignedBoundingBox: Silhouette? = null
    val canInteract: Boolean

    init {
        gameObject = AnimatedGameObject(
            renderer, loctypelist, loctype, ObjectShapes.GROUND_DECORATION.shape,
            objRotation, logicHeight, plane, this, overlayHidden, sequenceId
        )
        hasRenderingParticles = true
        // Interactive only when the type has actions and the overlay is not hidden; draw passes
        // this flag to RenderedEntityCache.generate.
        canInteract = loctype.hasActions != 0 && !overlayHidden
        setupBoundingBox(1)
    }

    override fun addShadow(toolkit: AbstractToolkit) {
        gameObject.getAnimatedShadowedModel(toolkit)
    }

    override fun disregardTextureMovement(): Boolean {
        return false
    }

    override fun hasAlpha(): Boolean {
        return hasRenderingParticles
    }

    override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
        return axisAlignedBoundingBox
    }

    override val id: Int get() {
        return gameObject.locId
    }

    override fun getMinY(): Int {
        return gameObject.minY
    }

    override fun getIconHeight(): Int {
        return gameObject.negativeMinY
    }

    override val shape: Int get() {
        return gameObject.type
    }

    override fun getRotation(): Int {
        return gameObject.rotation
    }

    override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
        // If the animated model cannot be obtained, nothing is drawn and the silhouette and alpha
        // flag keep their previous values.
        val model = gameObject.getAnimatedModel(toolkit, 2048, false, true) ?: return null

        val rasterizationMatrix = projectionMatrix
        val basicModels = boundingBoxPolygons

        val absolutePosition = absolutePosition

        val renderedEntity = RenderedEntityCache.generate(canInteract)
        val modelCellX = absolutePosition.coords.x.toInt() shr 9
        val modelCellY = absolutePosition.coords.z.toInt() shr 9
        gameObject.animateParticles(toolkit, model, rasterizationMatrix, true)
        // Draws against the first bounding-box polygon set; boundingBoxPolygons must be non-null
        // here or the assertion throws NullPointerException.
        model.drawMatrixThreaded(rasterizationMatrix, basicModels!![0], 0)
        if (gameObject.particleSystem != null) {
            val particleSystem = gameObject.particleSystem
            toolkit.renderParticles(particleSystem!!.getAllParticles())
        }
        // Recomputed on every successful draw: true when the model reports layers or a particle
        // system exists.
        hasRenderingParticles = model.accountForLayers() || gameObject.particleSystem != null

        // The silhouette is created once, then updated in place with the current position and
        // model instead of being replaced.
        if (axisAlignedBoundingBox == null) {
            axisAlignedBoundingBox = Silhouette.generate(
                absolutePosition.coords.x.toInt(),
                absolutePosition.coords.y.toInt(),
                absolutePosition.coords.z.toInt(),
                model
            )
        } else {
            Silhouette.set(
                axisAlignedBoundingBox!!,
                absolutePosition.coords.x.toInt(),
                absolutePosition.coords.y.toInt(),
                absolutePosition.coords.z.toInt(),
                model
            )
        }

        return renderedEntity
    }


    override fun particleCycle(toolkit: AbstractToolkit) {
        // Only advances particles against the current projection matrix; no model is drawn and
        // nothing is returned.
        val model = gameObject.getAnimatedModel(toolkit, 262144, true, true)
        if (model != null) {
            val absolutePosition = absolutePosition
            val modelCellX = absolutePosition.coords.x.toInt() shr 9
            val modelCellY = absolutePosition.coords.z.toInt() shr 9
            gameObject.animateParticles(toolkit, model, projectionMatrix, false)
        }
    }

    override fun calculateProjection(toolkit: AbstractToolkit, cameraX: Int, cameraY: Int): Boolean {
        val model = gameObject.getAnimatedModel(toolkit, 131072, false, false)
        // False when no model is available; otherwise the result of the model's own projection.
        return model != null && model.calculateProjection(cameraX, cameraY, projectionMatrix, false, 0)
    }

    override fun hasTileShadow(): Boolean {
        return false
    }

    override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
        throw IllegalStateException()
    }

    fun addCustomisation(locCustomisation: ObjectTypeCustomisation?) {
        gameObject.addCustomisation(locCustomisation)
    }

    override fun upload() {

    }

    override fun removeShadow(toolkit: AbstractToolkit) {
        gameObject.removeShadow()
    }

    override fun hasRenderingShadow(): Boolean {
        return gameObject.hasRenderingShadow()
    }

    override fun removeTileShadow() {
        throw IllegalStateException()
    }
}
