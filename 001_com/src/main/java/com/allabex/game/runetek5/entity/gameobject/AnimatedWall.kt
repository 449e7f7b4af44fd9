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

/**
 * Animated wall; the cull type passed to AbstractWall comes from the shape type and rotation, and
 * drawing goes to gameObject.
 */
class AnimatedWall(
  scene: Scene,
  toolkit: AbstractToolkit,
  locTypeList: ObjectTypeList,
  locType: ObjectType,
  plane: Int,
  collisionPlane: Int,
  x: Int,
  y: Int,
  z: Int,
  hideOverlay: Boolean,
  type: Int,
  rotation: Int,
  sequenceId: Int
) : AbstractWall(scene, x, y, z, plane, collisionPlane, ObjectShapes.getWallCullType(type, rotation)), GameObject {

  /**
   * The animated object contained in this entity.
   */
  @JvmField
  val gameObject: AnimatedGameObject = AnimatedGameObject(
    toolkit, locTypeList, locType, type, rotation,
    plane, collisionPlane, this, hideOverlay, sequenceId
  )

  /**
   * A flag indicating whether or not this wall is drawn with alpha.
   */
  var priorityRender = true

  /**
   * A bounding box representing this wall.
   */
  var silhouette: Silhouette? = null
    /**
     * Sets the bounding box for this object.
     *
     * @param silhouette The silhouette to set.
     */
    set

  /**
   * A flag indicating whether or not this entity can be interacted with.
   */
  val interactable: Boolean

  init {
    // Walls whose overlay is hidden are never interactable, even when the loc type has actions.
    interactable = locType.hasActions != 0 && !hideOverlay
    // Must come after gameObject is built, since bounding-box setup may read the object's model
    // state.
    setupBoundingBox(1)
  }

  override val id: Int
    get() = gameObject.locId

  override val shape: Int
    /**
     * Gets the shape of this object.
     *
     * @return The shape.
     */
    get() = gameObject.type

  override fun getRotation(): Int =
    /**
     * Gets the rotation of this object.
     *
     * @return The rotation.
     */
    gameObject.rotation

  override fun addShadow(toolkit: AbstractToolkit) {
    // add an animated shadow on the gameobject
    gameObject.getAnimatedShadowedModel(toolkit)
  }

  override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
    var model = gameObject.getAnimatedModel(
      toolkit,
      2048, false, true
    )
    if (model == null) {
      // nothing to render without a model
      return null
    }
    val matrix = projectionMatrix
    val position = absolutePosition
    val entity = RenderedEntityCache.generate(interactable)
    // get the x and z of the tile this wall exists on
    val sceneX = position.coords.x.toInt() shr 9
    val sceneZ = position.coords.z.toInt() shr 9
    // animate
    gameObject.animateParticles(toolkit, model, matrix, true)
    // draw the model
    model.drawMatrixThreaded(matrix, boundingBoxPolygons!![0], 0)
    if (gameObject.particleSystem != null) {
      toolkit.renderParticles(gameObject.particleSystem!!.getAllParticles())
    }
    // Kept between frames so hasAlpha reflects the last draw; it starts true so the wall is
    // treated as alpha before it is first drawn.
    priorityRender = model.accountForLayers() || gameObject.particleSystem != null

    // set the bounding box
    if (silhouette == null) {
      silhouette = Silhouette.generate(
        position.coords.x.toInt(), position.coords.y.toInt(), position.coords.z.toInt(), model
      )
    } else {
      Silhouette.set(
        silhouette!!, position.coords.x.toInt(), position.coords.y.toInt(), position.coords.z.toInt(), model
      )
    }
    return entity
  }

  override fun disregardTextureMovement(): Boolean {
    return false
  }

  override fun hasAlpha(): Boolean {
    // return whether or not this entity has alpha
    return priorityRender
  }

  override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
    // pass the bounding box for this object
    return silhouette
  }

  /**
   * Adds customisation presets to this object.
   */
  fun addCustomisation(customisation: ObjectTypeCustomisation?) {
    // add the presets to the underlying game object
    gameObject.addCustomisation(customisation)
  }

  override fun particleCycle(toolkit: AbstractToolkit) {
    // set up the particles of the model
    val model = gameObject
      .getAnimatedModel(toolkit, 262144, true, true)
    if (model != null) {
      val matrix = projectionMatrix
      val position = absolutePosition
      val sceneX = position.coords.x.toInt() shr 9
      val sceneZ = position.coords.z.toInt() shr 9
      gameObject.animateParticles(toolkit, model, matrix, false)
    }
  }

  override fun hasTileShadow(): Boolean {
    return false
  }

  override fun removeTileShadow() {
    // Walls never have tile shadows, so removing one is an illegal call.
    throw IllegalStateException()
  }

  override fun upload() {}
  override fun hasRenderingShadow(): Boolean {
    return gameObject.hasRenderingShadow()
  }

  override fun removeShadow(toolkit: AbstractToolkit) {
    gameObject.removeShadow()
  }

  override fun getIconHeight(): Int {
    return gameObject.negativeMinY
  }

  override fun getMinY(): Int {
    return gameObject.minY
  }

  override fun calculateProjection(toolkit: AbstractToolkit, cameraX: Int, cameraY: Int): Boolean {
    val model = gameObject.getAnimatedModel(
      toolkit,
      131072, false, false
    )
    if (model != null) {
      // calculate the projection for the entity
      return model.calculateProjection(cameraX, cameraY, projectionMatrix, false, 0)
    }
    return false
  }

  override fun castShadow(entity: SceneGraphEntity, x: Int, y: Int, z: Int, renderTypeAdjustment: Boolean) {
    // Not supported for this entity type.
    throw IllegalStateException()
  }
}
