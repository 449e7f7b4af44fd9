package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

/**
 * Scene entity for an animated object that takes up a footprint from startX..endX by startY..endY;
 * all model, animation, particle and shadow work goes to activeGameObject, and this class keeps
 * only the per-draw alpha flag and bounding box.
 */
class AnimatedInteractiveObject(
  scene: Scene,
  toolkit: AbstractToolkit,
  loctypeList: ObjectTypeList,
  loctype: ObjectType,
  plane: Int,
  collisionPlane: Int,
  x: Int,
  y: Int,
  z: Int,
  overlayHidden: Boolean,
  startX: Int,
  endX: Int,
  startY: Int,
  endY: Int,
  type: Int,
  objRotation: Int,
  sequenceId: Int
) : AbstractInteractiveEntity(
  scene, plane, collisionPlane, x, y, z, startX, endX, startY, endY, loctype.supportsItems == 1,
  ObjectShapes.getRotatedWall(type, objRotation)
), GameObject {

  /**
   * The animated game object that represents this interactive object.
   */
  @JvmField
  val activeGameObject: AnimatedGameObject = AnimatedGameObject(
    toolkit, loctypeList, loctype, type, objRotation, plane, collisionPlane,
    this, overlayHidden, sequenceId
  )

  /**
   * A flag indicating whether or not this object is drawn with alpha.
   */
  var hasParticles = true

  /**
   * The bounding box around this object.
   */
  var axisAlignedBoundingBox: Silhouette? = null
    /**
     * Sets the bounding box of this object.
     *
     * @param axisAlignedBoundingBox The bounding box.
     */
    set

  /**
   * A flag indicating whether or not this entity can be interacted with.
   */
  val canInteract = loctype.hasActions != 0 && !overlayHidden

  init {
    // Runs after activeGameObject and canInteract are initialised, because property initialisers
    // run in declaration order before this block.
    setupBoundingBox(1)
  }

  override val id: Int
    /**
     * Gets the id of this object.
     *
     * @return The id.
     */
    get() = activeGameObject.locId
  override val shape: Int
    /**
     * Gets the shape of this object.
     *
     * @return The shape.
     */
    get() =  activeGameObject.type

  override fun getRotation(): Int =
    /**
     * Gets the rotation of this object.
     *
     * @return The rotation.
     */
    activeGameObject.rotation

  override fun addShadow(toolkit: AbstractToolkit) {
    // add an animated shadow on the object's model
    activeGameObject.getAnimatedShadowedModel(toolkit)
  }

  override fun disregardTextureMovement(): Boolean {
    return false
  }

  override fun getMinY(): Int {
    return activeGameObject.minY
  }

  override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
    return axisAlignedBoundingBox
  }

  override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
    // Each draw fetches the animated model again, so this returns null and draws nothing while the
    // model is not available.
    val model = activeGameObject.getAnimatedModel(toolkit, 2048, false, true)
    if (model == null) {
      // nothing to render without a model
      return null
    }
    val matrix = projectionMatrix
    // create a new entity ref
    val entity = RenderedEntityCache.generate(canInteract)
    // animate
    activeGameObject.animateParticles(toolkit, model, matrix, true)
    // draw the model
    model.drawMatrixThreaded(matrix, boundingBoxPolygons!![0], 0)
    if (activeGameObject.particleSystem != null) {
      toolkit.renderParticles(activeGameObject.particleSystem!!.getAllParticles())
    }
    // Recomputed after every draw, so hasAlpha reports the state of the last drawn frame; it
    // starts true so the object counts as alpha before its first draw.
    hasParticles = model.accountForLayers() || activeGameObject.particleSystem != null
    // get the position and set the bounding box
    val position = absolutePosition
    // The first draw creates the silhouette and later draws refill the same instance, so
    // getAxisAlignedBoundingBox returns null until the first successful draw.
    if (axisAlignedBoundingBox == null) {
      axisAlignedBoundingBox = Silhouette.generate(
        position.coords.x.toInt(), position.coords.y.toInt(), position.coords.z.toInt(), model
      )
    } else {
      Silhouette.set(
        axisAlignedBoundingBox!!, position.coords.x.toInt(), position.coords.y.toInt(), position.coords.z.toInt(),
        model
      )
    }
    return entity
  }

  override fun particleCycle(toolkit: AbstractToolkit) {
    // Same model lookup as draw but with a different first argument and second flag, and particles
    // are animated with false in place of draw's true.
    val model = activeGameObject.getAnimatedModel(toolkit, 262144, true, true)
    if (model != null) {
      activeGameObject.animateParticles(toolkit, model, projectionMatrix, false)
    }
  }

  /**
   * Adds a [ObjectTypeCustomisation] to this object.
   */
  fun addCustomisation(customisation: ObjectTypeCustomisation?) {
    // pass the presets to the active game object
    activeGameObject.addCustomisation(customisation)
  }

  override fun calculateProjection(toolkit: AbstractToolkit, cameraX: Int, cameraY: Int): Boolean {
    // Uses its own argument set from draw; if no model is available, the object is reported as not
    // projected.
    val model = activeGameObject.getAnimatedModel(
      toolkit,
      131072, false, false
    )
    if (model != null) {
      // calculate the projection for the entity
      return model.calculateProjection(cameraX, cameraY, projectionMatrix, false, 0)
    }
    return false
  }

  override fun hasTileShadow(): Boolean {
    return false
  }

  override fun removeTileShadow() {
    // This entity never reports a tile shadow, so callers must not ask to remove one.
    throw IllegalStateException()
  }

  override fun upload() {}
  override fun hasRenderingShadow(): Boolean {
    return activeGameObject.hasRenderingShadow()
  }

  override fun removeShadow(toolkit: AbstractToolkit) {
    activeGameObject.removeShadow()
  }

  override fun hasAlpha(): Boolean {
    return hasParticles
  }

  override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
    // Shadow casting onto this entity is not supported; callers must not route it here.
    throw IllegalStateException()
  }

  override fun getIconHeight(): Int {
    return activeGameObject.negativeMinY
  }
}
