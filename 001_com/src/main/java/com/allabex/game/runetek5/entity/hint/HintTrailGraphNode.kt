/*
 * Places a hint trail's stationary model in the scene as an interactive entity that can never be
 * picked and casts no shadow. The constructor shifts x and z right by 9 bits to get tile
 * coordinates, so one tile spans 512 units. The model is fetched lazily on the first draw and
 * cached. Until then, the transparency and texture-animation queries report their defaults. draw
 * renders directly through the toolkit and returns null instead of a RenderedEntity.
 */
package com.allabex.game.runetek5.entity.hint

import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

class HintTrailGraphNode(
	scene: Scene,
	@JvmField val hintTrail: HintTrail,
	plane: Int,
	collisionPlane: Int,
	x: Int,
	y: Int,
	z: Int
) : AbstractInteractiveEntity(
	scene,
	plane,
	collisionPlane,
	x,
	y,
	z,
	x shr 9,
	x shr 9,
	z shr 9,
	z shr 9,
	false,
	0
) {
	@JvmField
	var model: Model? = null

	override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean = false

	override fun hasTileShadow(): Boolean = false

	override fun disregardTextureMovement(): Boolean = model == null || !model!!.hasAnimatedTexture()

	override fun hasAlpha(): Boolean = model != null && model!!.accountForLayers()

	override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {}

	override fun removeTileShadow() {}

	override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
		// Retried on every draw while getStationaryModel yields null, so the node stays invisible
		// until a model exists.
		if (model == null) model = hintTrail.getStationaryModel(toolkit)
		if (model != null) {
			val renderingMatrix = toolkit.getRenderingMatrix()
			val projectionMatrix = projectionMatrix
			val abs = absolutePosition
			renderingMatrix.copyFrom(projectionMatrix)
			// Finds the tile under the absolute position; a ground decoration there lifts the
			// model by its floor offset so it sits on top.
			val tile = scene!!.tiles[plane.toInt()][abs.coords.x.toInt() shr 9][abs.coords.z.toInt() shr 9]
			if (tile != null) {
				val decoration = tile.groundDecoration
				if (decoration != null) renderingMatrix.translate(0.0f, -decoration.floorOffsetY.toFloat(), 0.0f)
			}
			model!!.drawMatrixThreaded(renderingMatrix, null, 0)
		}
		return null
	}

	override fun getMinY(): Int = if (model != null) model!!.minY else 0

	override fun particleCycle(toolkit: AbstractToolkit) {}

	override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? = null
}
