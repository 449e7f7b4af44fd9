package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeResult
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.graphics.shadow.Shadow
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import kotlin.jvm.JvmField

/**
 * These are game objects which have an object id with the orientation
 * set from the ground decoration object shape.
 */
class StationaryGroundDecoration(
	scene: Scene,
	toolkit: AbstractToolkit,
	@JvmField val locTypeLst: ObjectTypeList,
	loctype: ObjectType,
	plane: Int,
	collisionPlane: Int,
	x: Int,
	y: Int,
	z: Int,
	@JvmField val underwater: Boolean,
	rotation: Int,
	hasShadow: Boolean
) : AbstractGroundDecoration(scene, x, y, z, plane, collisionPlane, loctype.groundDecorationHeight), GameObject {

	/**
	 * The identifier of the object which this game object represents.
	 */
	override val id: Int

	/**
	 * The orientation of the game object.
	 */
	@JvmField
	val currentRotation: Byte

	/**
	 * The model of the ground decoration.
	 */
	@JvmField
	var model: Model? = null

	/**
	 * The shadow of the ground decoration.
	 */
	@JvmField
	var primaryShadow: Shadow? = null

	/**
	 * The axis aligned bounding box of the ground decoration.
	 */
	@JvmField
	var axisAlignedBoundingBox: Silhouette? = null

	@JvmField
	var hasTileShadow: Boolean = false

	/**
	 * The shape of the ground decoration.
	 */
	override val shape: Int

	@JvmField
	val interactive: Boolean

	@JvmField
	val hasShadow: Boolean

	init {
		this.id = loctype.id
		currentRotation = rotation.toByte()
		// Only types with actions that are not underwater can be clicked. For example, hasActions
		// 0 makes this false regardless of water.
		interactive = !(loctype.hasActions == 0 || underwater)
		// The flag needs toolkit shadow support, a dynamic shadow on the type, a tile that is not
		// underwater, and a non-zero scenery shadow preference. It throws if the preferences or
		// that setting are not loaded yet.
		this.hasShadow = (toolkit.hasShadows()
				&& loctype.dynamicShadow && !underwater
				) && PreferenceManager.preferences!!.sceneryShadows!!.getValue() != 0
		shape = ObjectShapes.GROUND_DECORATION.shape
		/*Build the function mask from the shadow and dynamic tint flags.*/
		var functionmask = 2048
		// Inside init this reads the constructor argument, not the property assigned just above.
		// The same applies to the getLocresult call below.
		if (hasShadow) {
			functionmask = functionmask or 0x10000
		}
		if (loctype.dynamicTint) {
			functionmask = functionmask or 0x80000
		}
		val gameObject = getLocresult(toolkit, functionmask, hasShadow)
		if (gameObject != null) {
			model = gameObject.mainObject as Model?
			primaryShadow = gameObject.companionObject as Shadow?
			/*If the object has shadows or a dynamic tint on it.*/
			if (hasShadow || loctype.dynamicTint) {
				// The shadow and tint bits are applied to a copy built with functionmask, so the
				// original model returned by getLocresult is left unchanged.
				model = model!!.copy(0, functionmask, false)
				/*If the object has a dynamic tint on it.*/
				if (loctype.dynamicTint) {
					// Throws if no map region is loaded. Only types with dynamicTint reach this
					// line.
					val dynamicTint = Resource.mapRegion!!.dynamicTint
					model!!.tint(dynamicTint.hue, dynamicTint.saturation, dynamicTint.lightness, dynamicTint.opacity)
				}
			}
		}
		this.hasTileShadow = hasShadow
		// This creates the single polygon set that draw reads at index 0.
		setupBoundingBox(1)
	}

	override fun addShadow(toolkit: AbstractToolkit) {
		//Use the shadow that hasn't yet been used, if necessary get a model with shadows.
		val shadow: Shadow? = if (primaryShadow == null && hasShadow) {
			// This mask is used here only to obtain the companion shadow. The model returned with
			// it is ignored.
			val gameObject = this.getLocresult(toolkit, 262144, true)
			if (gameObject != null) gameObject.companionObject as Shadow? else null
		} else {
			// The stored shadow is handed out once and then cleared. Later add or remove calls
			// rebuild it through getLocresult.
			val temp = primaryShadow
			primaryShadow = null
			temp
		}
		val absolutePosition = getAbsolutePosition().coords
		if (null != shadow) {
			scene!!.renderShadows(shadow, collisionPlane, absolutePosition.x.toInt(), absolutePosition.z.toInt(), null)
		}
	}

	/**
	 * Gets the minimum possible y-coordinate represented by this renderable.
	 */
	override fun getMinY(): Int {
		// A decoration without a model reports 0 as its lowest point.
		return if (model != null) model!!.getMinY() else 0
	}

	override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
		if (model == null) return null
		val modelMatrix = projectionMatrix
		val model1 = RenderedEntityCache.generate(interactive)
		// The entity is taken from the cache before the model is queued. Its interactive flag
		// decides whether it can be picked.
		model!!.drawMatrixThreaded(modelMatrix, boundingBoxPolygons!![0], 0)
		return model1
	}

	/**
	 * Gets the model and shadow that the ground decoration needs for the given function mask,
	 * using the heightmaps of its current and next level.
	 */
	fun getLocresult(toolkit: AbstractToolkit, functionMask: Int, hasShadow: Boolean): TypeResult? {
		val loctype = locTypeLst.list(id)
		val currentLevel = collisionPlane
		var heightmap: Ground?
		var lowerPlane: Ground? = null
		// An underwater decoration uses the underwater heightmap for its level and surface level 0
		// as the second heightmap.
		if (underwater) {
			heightmap = scene!!.underwaterHeightmap!![currentLevel]!!
			lowerPlane = scene!!.surfaceHeightmap[0]
		} else {
			heightmap = scene!!.surfaceHeightmap[currentLevel]!!
			// There is no plane above level 3, so at level 3 the second heightmap stays null.
			if (currentLevel < 3) {
				lowerPlane = scene!!.surfaceHeightmap[currentLevel + 1]
			}
		}
		val absolutePosition = getAbsolutePosition().coords
		return loctype.getPair(toolkit, functionMask, ObjectShapes.GROUND_DECORATION.shape, currentRotation.toInt(), heightmap, lowerPlane, absolutePosition.x.toInt(), absolutePosition.y.toInt(), absolutePosition.z.toInt(), hasShadow, null)
	}

	override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
		val absolutePosition = getAbsolutePosition().coords
		if (axisAlignedBoundingBox == null) {
			// The silhouette is built once, from the model at mask 0, and cached. Later model
			// changes do not rebuild it.
			axisAlignedBoundingBox = Silhouette.generate(absolutePosition.x.toInt(), absolutePosition.y.toInt(), absolutePosition.z.toInt(), adjustToFunctionmask(toolkit, 0))
		}
		return axisAlignedBoundingBox
	}

	override fun particleCycle(toolkit: AbstractToolkit) {}

	override fun removeShadow(toolkit: AbstractToolkit) {
		val shadow: Shadow? = if (primaryShadow == null && hasShadow) {
			val gameObject = this.getLocresult(toolkit, 262144, true)
			if (gameObject != null) gameObject.companionObject as Shadow? else null
		} else {
			val temp = primaryShadow
			primaryShadow = null
			temp
		}
		val absolutePosition = getAbsolutePosition().coords
		if (shadow != null) {
			scene!!.removeShadow(shadow, collisionPlane, absolutePosition.x.toInt(), absolutePosition.z.toInt(), null)
		}
	}

	override fun castShadow(renderedGraphNode: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
		// Shading only applies between two stationary ground decorations that both have models.
		// Any other entity is ignored.
		if (renderedGraphNode is StationaryGroundDecoration && null != model && null != renderedGraphNode.model) {
			model!!.applyShading(renderedGraphNode.model!!, x, y, z, renderTypeAdjustment)
		}
	}

	/**
	 * Remove the main shadow cast on this model
	 */
	override fun removeTileShadow() {
		this.hasTileShadow = false
		if (model != null) {
			// This clears the same 0x10000 bit that the constructor sets when the decoration has a
			// shadow.
			model!!.applyShading(model!!.functionMask and 0x10000.inv())
		}
	}

	/**
	 * Configure the model for the functionmask required.
	 */
	fun adjustToFunctionmask(toolkit: AbstractToolkit, functionMask: Int): Model? {
		if (model != null) {
			// A result of 0 means the current model already satisfies the mask, so no new model is
			// fetched.
			if (toolkit.mismatchingFunctionMask(model!!.functionMask, functionMask) == 0) {
				return model
			}
		}
		//Otherwise fetch a model built for the requested function mask.
		val gameObject = this.getLocresult(toolkit, functionMask, false)
		return if (gameObject != null) gameObject.mainObject as Model? else null
	}

	override fun getRotation(): Int {
		return currentRotation.toInt()
	}

	override fun disregardTextureMovement(): Boolean {
		// Texture movement is ignored unless a model exists and has an animated texture.
		return !(model != null && model!!.hasAnimatedTexture())
	}

	override fun hasTileShadow(): Boolean {
		return hasTileShadow
	}

	override fun hasRenderingShadow(): Boolean {
		return hasShadow
	}

	override fun upload() {
		if (this.model != null) {
			model!!.uploadToGpu()
		}
	}

	override fun hasAlpha(): Boolean {
		return model != null && model!!.accountForLayers()
	}

	/**
	 * Check if this entity shall be affected by mouse clicks.
	 */
	override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
		// Picking asks for a model that satisfies this mask, which may differ from the drawn
		// model.
		val model = adjustToFunctionmask(toolkit, 131072)
		if (model != null) {
			return model.calculateProjection(mouseX, mouseY, projectionMatrix, false, 0)
		}
		return false
	}
}
