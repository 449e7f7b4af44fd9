package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.LocType
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.cache.node.lru.Shadow
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.constants.LocShapes
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.graphics.ModelAndShadow
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.model.FaceBuffer
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A wall location in the scene, built once from a loc type and placed at x, y, z. It keeps the
 * model and optional hard shadow made in init and serves rendering, picking, lighting and shadow
 * requests from them. When the cached model's function mask doesn't match a request, a fresh model
 * is built and not stored.
 */
@OriginalClass("client!ge")
class StaticWall
/**
 * The Wall superclass gets its side mask from LocShapes.getWallSideMask(rotation, shape). Note
 * that the superclass takes x, y, z, level, virtualLevel, which is not the order the constructor
 * receives them in.
 */
@OriginalMember(
	owner = "client!ge",
	name = "<init>",
	descriptor = "(Lclient!ha;Lclient!iv;IIIIIZIIZ)V"
) constructor(
	@OriginalArg(0) toolkit: Toolkit?,
	@OriginalArg(1) locType: LocType?,
	@OriginalArg(2) level: Int,
	@OriginalArg(3) virtualLevel: Int,
	@OriginalArg(4) x: Int,
	@OriginalArg(5) y: Int,
	@OriginalArg(6) z: Int,
	@OriginalArg(7) underwater: Boolean,
	@OriginalArg(8) shape: Int,
	@OriginalArg(9) rotation: Int,
	@OriginalArg(10) copyNormals: Boolean
) : Wall(x, y, z, level, virtualLevel, LocShapes.getWallSideMask(rotation, shape)), GameObject {

	/**
	 * The silhouette of this location.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "db",
		descriptor = "Lclient!hw;"
	)
	// Built lazily by getCylinder and then reused; no other method here assigns it.
	private var cylinder: Silhouette? = null

	/**
	 * The location id.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "cb",
		descriptor = "S"
	)
	// Stored as a Short, so getId and getModelAndShadow mask it with 0xFFFF; for example an id of
	// 40000 is stored as -25536 and read back as 40000.
	private val id: Short

	/**
	 * If we are on the underwater grounds this location resides on.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "M",
		descriptor = "Z"
	)
	private val underwater: Boolean

	/**
	 * Whether or not we need to inherit the tile shadow of the map.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "lb",
		descriptor = "Z"
	)
	// Starts as the copyNormals argument and can only be turned off, by removeTileShadow.
	private var tileShadow: Boolean

	/**
	 * If we can be interacted with by the player.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "X",
		descriptor = "Z"
	)
	private val interactive: Boolean

	/**
	 * The model shape we were initialized with.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "ab",
		descriptor = "B"
	)
	private var shape: Byte

	/**
	 * The model rotation we were initialized with.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "I",
		descriptor = "B"
	)
	private val rotation: Byte

	/**
	 * If we use a hard shadow or not, which depends on the toolkit, the location type
	 * and the user preference.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "K",
		descriptor = "Z"
	)
	private val hardShadow: Boolean

	/**
	 * The shadow.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "pb",
		descriptor = "Lclient!r;"
	)
	// Filled in init only when hard shadows are enabled, then handed out once by addShadow or
	// removeShadow, which both set it back to null.
	private var shadow: Shadow? = null

	/**
	 * The model.
	 */
	@OriginalMember(
		owner = "client!ge",
		name = "S",
		descriptor = "Lclient!ka;"
	)
	@JvmField
	var model: Model? = null

	@OriginalMember(owner = "client!ge", name = "b", descriptor = "(I)I")
	override fun getShape(): Int {
		return shape.toInt()
	}

	@OriginalMember(owner = "client!ge", name = "c", descriptor = "(I)V")
	override fun upload() {
		if (model != null) {
			model!!.uploadToGpu()
		}
	}

	override fun pickShape(toolkit: Toolkit?, out: FaceBuffer): Boolean {
		// No toolkit, or orthographic projection, means no face projection and a false result.
		if (toolkit == null || OrthoMode.orthographicProjection) {
			return false
		}

		// Mask 0x20000 may not match the cached model's mask, in which case getModel builds a
		// temporary one for this call.
		val model = getModel(toolkit, 0x20000)
		if (model == null) {
			return false
		}

		// The scratch matrix is only translated to the wall's position; no rotation is applied
		// here, because the loc type builds the model with the rotation already in it.
		val matrix = toolkit.scratchMatrix()!!
		matrix.applyTranslation(x, y, z)
		return model.projectFaces(matrix, out)
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(Lclient!ha;III)Z")
	override fun picked(
		@OriginalArg(0) toolkit: Toolkit?,
		@OriginalArg(1) mouseY: Int,
		@OriginalArg(2) mouseX: Int
	): Boolean {
		val model = getModel(toolkit, 0x20000)
		if (model == null) {
			return false
		}

		val matrix = toolkit!!.scratchMatrix()!!
		matrix.applyTranslation(x, y, z)
		// Orthographic picking also passes HintArrow.scaledOrthoZoom; perspective picking doesn't
		// need it.
		return if (OrthoMode.orthographicProjection) {
			model.pickedOrtho(mouseX, mouseY, matrix, false, 0, HintArrow.scaledOrthoZoom)
		} else {
			model.picked(mouseX, mouseY, matrix, false, 0)
		}
	}

	// Walls have nothing to advance per cycle, so this is empty.
	@OriginalMember(owner = "client!ge", name = "c", descriptor = "(Lclient!ha;I)V")
	override fun particleCycle(@OriginalArg(0) toolkit: Toolkit?) {
	}

	@OriginalMember(owner = "client!ge", name = "d", descriptor = "(I)I")
	override fun getRotation(): Int {
		return rotation.toInt()
	}

	@OriginalMember(owner = "client!ge", name = "b", descriptor = "(Z)V")
	override fun removeTileShadow() {
		tileShadow = false
		if (model != null) {
			// Clears the same 0x10000 bit that init adds to the function mask when tileShadow is
			// set, keeping the model's mask in line with the flag.
			model!!.functionMask = model!!.functionMask and 0x10000.inv()
		}
	}

	@OriginalMember(owner = "client!ge", name = "b", descriptor = "(Lclient!ha;I)Lclient!hw;")
	override fun getCylinder(@OriginalArg(0) toolkit: Toolkit?): Silhouette? {
		if (cylinder == null) {
			// fromModel takes its arguments as x, model, z, y. Mask 0 reuses the cached model
			// whenever the toolkit treats the masks as equal.
			cylinder = Silhouette.fromModel(x, getModel(toolkit, 0), z, y)
		}
		return cylinder
	}

	@OriginalMember(owner = "client!ge", name = "e", descriptor = "(I)I")
	override fun getId(): Int {
		return id.toInt() and 0xFFFF
	}

	@OriginalMember(owner = "client!ge", name = "i", descriptor = "(I)I")
	override fun getMinY(@OriginalArg(0) check: Int): Int {
		if (check != -25675) {
			shape = 53
		}
		return if (model == null) {
			0
		} else {
			model!!.minY
		}
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(I)Z")
	override fun hardShadow(): Boolean {
		return hardShadow
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(Lclient!ha;IZLclient!ga;IBI)V")
	override fun shareLight(
		@OriginalArg(0) toolkit: Toolkit?,
		@OriginalArg(1) offsetY: Int,
		@OriginalArg(2) hideSharedFaces: Boolean,
		@OriginalArg(3) entity: Entity?,
		@OriginalArg(4) offsetZ: Int,
		@OriginalArg(6) offsetX: Int
	) {
		// Light is shared only with another StaticWall or a StaticLocation, and only when both
		// sides have a model; any other entity is ignored.
		if (entity is StaticWall) {
			if (model != null && entity.model != null) {
				model!!.shareLight(entity.model, offsetX, offsetY, offsetZ, hideSharedFaces)
			}
		} else if (entity is StaticLocation && model != null && entity.model != null) {
			model!!.shareLight(entity.model, offsetX, offsetY, offsetZ, hideSharedFaces)
		}
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(ILclient!ha;)V")
	override fun addShadow(@OriginalArg(1) toolkit: Toolkit?) {
		// If nothing is stored but hard shadows are on, a shadow is rebuilt with mask 0x40000.
		// Otherwise the stored one, which may be null, is taken and the field cleared. So the
		// first call after init uses the init shadow, and later calls rebuild it.
		val shadow = if (this.shadow == null && hardShadow) {
			val modelAndShadow = getModelAndShadow(true, 0x40000, toolkit)
			modelAndShadow?.shadow
		} else {
			this.shadow.also { this.shadow = null }
		}

		if (shadow != null) {
			Shadow.renderShadows(shadow, virtualLevel, x, z, null)
		}
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(ZIILclient!ha;)Lclient!ak;")
	private fun getModelAndShadow(
		@OriginalArg(0) withShadow: Boolean,
		@OriginalArg(1) functionMask: Int,
		@OriginalArg(3) toolkit: Toolkit?
	): ModelAndShadow? {
		// The id is masked to its unsigned value before the lookup.
		val locType = TypeLists.LOC!!.list(id.toInt() and 0xFFFF)

		var ground: Ground? = null
		val ground2: Ground?
		if (underwater) {
			ground = Scene.groundsByLevel!![0]
			ground2 = Scene.underwaterGrounds!![virtualLevel]
		} else {
			ground2 = Scene.groundsByLevel!![virtualLevel]
			if (virtualLevel < 3) {
				ground = Scene.groundsByLevel!![virtualLevel + 1]
			}
		}

		return locType!!.getModelAndShadow(
			toolkit, ground, shape, functionMask, x, withShadow, ground2,
			y, z, rotation
		)
	}

	@OriginalMember(owner = "client!ge", name = "b", descriptor = "(ILclient!ha;)Lclient!jda;")
	override fun render(@OriginalArg(1) toolkit: Toolkit?): PickableEntity? {
		// With no model there is nothing to draw or pick, so no PickableEntity is obtained.
		if (model == null) {
			return null
		}

		val matrix = toolkit!!.scratchMatrix()!!
		matrix.applyTranslation(x, y, z)
		// One bounding polygon slot is requested and filled by the model's render call;
		// interactive decides whether the result can be picked.
		val entity = PickableEntity.obtain(1, interactive)
		if (OrthoMode.orthographicProjection) {
			model!!.renderOrtho(matrix, entity.boundingBoxPolygons!![0], HintArrow.scaledOrthoZoom, 0)
		} else {
			model!!.render(matrix, entity.boundingBoxPolygons!![0], 0)
		}
		return entity
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(Lclient!ha;BI)Lclient!ka;")
	private fun getModel(@OriginalArg(0) toolkit: Toolkit?, @OriginalArg(2) functionMask: Int): Model? {
		// The cached model is reused only when compareFunctionMasks returns 0. Otherwise a
		// shadowless model is built for the requested mask and returned without replacing the
		// field.
		if (model != null && toolkit!!.compareFunctionMasks(model!!.functionMask, functionMask) == 0) {
			return model
		}

		val modelAndShadow = getModelAndShadow(false, functionMask, toolkit)
		return modelAndShadow?.model
	}

	@OriginalMember(owner = "client!ge", name = "c", descriptor = "(Z)I")
	override fun getModelMinY(): Int {
		return if (model == null) {
			0
		} else {
			model!!.modelMinY
		}
	}

	@OriginalMember(owner = "client!ge", name = "j", descriptor = "(I)Z")
	override fun hasTileShadow(): Boolean {
		return tileShadow
	}

	@OriginalMember(owner = "client!ge", name = "b", descriptor = "(B)Z")
	override fun hasAlpha(): Boolean {
		return if (model == null) {
			false
		} else {
			model!!.hasAlpha()
		}
	}

	@OriginalMember(owner = "client!ge", name = "g", descriptor = "(I)Z")
	override fun isStationary(): Boolean {
		// A wall with no model counts as stationary; otherwise this is the inverse of the model's
		// isDynamic.
		return if (model == null) {
			true
		} else {
			!model!!.isDynamic
		}
	}

	@OriginalMember(owner = "client!ge", name = "a", descriptor = "(Lclient!ha;I)V")
	override fun removeShadow(@OriginalArg(0) toolkit: Toolkit?) {
		// Same take-or-rebuild logic as addShadow, but the shadow is removed from the scene
		// instead of drawn.
		val shadow = if (this.shadow == null && hardShadow) {
			val modelAndShadow = getModelAndShadow(true, 0x40000, toolkit)
			modelAndShadow?.shadow
		} else {
			this.shadow.also { this.shadow = null }
		}

		if (shadow != null) {
			Scene.removeShadow(shadow, virtualLevel, x, z, null)
		}
	}

	init {
		this.id = locType!!.id.toShort()
		this.underwater = underwater
		this.tileShadow = copyNormals
		this.x = x
		// Walls are interactive only when the loc type has actions and they are not underwater.
		this.interactive = locType.hasActions != 0 && !underwater
		this.z = z
		this.shape = shape.toByte()
		this.rotation = rotation.toByte()

		// Hard shadows need all four: toolkit support, the loc type's dynamicShadow, a wall that
		// is not underwater, and a non-zero hardShadows preference.
		val hardShadowEnabled = toolkit!!.hardShadow() && locType.dynamicShadow && !underwater &&
				GamePreferences.uid!!.hardShadows!!.value != 0

		hardShadow = hardShadowEnabled
		// The base mask is 0x800; tileShadow adds 0x10000, the bit that removeTileShadow later
		// clears.
		var functionMask = 0x800
		if (tileShadow) {
			functionMask = functionMask or 0x10000
		}

		val modelAndShadow = getModelAndShadow(hardShadowEnabled, functionMask, toolkit)
		if (modelAndShadow != null) {
			shadow = modelAndShadow.shadow
			model = modelAndShadow.model
			if (tileShadow) {
				// With tile shadows on, the model is replaced by the result of copy using the same
				// function mask.
				model = model!!.copy(0, functionMask, false)
			}
		}
	}
}
