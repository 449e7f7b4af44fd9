package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.graphics.model.particle.Silhouette
import com.allabex.game.runetek5.scene.RenderedEntityCache
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.toolkit.AbstractToolkit

import kotlin.jvm.JvmField

/**
 * Wall decoration with an offset (posX, posY) from its tile origin, which draw applies by
 * translating the matrix.
 */
class AnimatedWallDecoration(
  scene: Scene,
  toolkit: AbstractToolkit,
  locTypeList: ObjectTypeList,
  locType: ObjectType,
  plane: Int,
  collisionPlane: Int,
  x: Int,
  y: Int,
  z: Int,
  overlayHidden: Boolean,
  posX: Int,
  posY: Int,
  type: Int,
  rotation: Int,
  sequenceId: Int
) : AbstractWallDecoration(scene, x, y, z, plane, collisionPlane, posX, posY), GameObject {

  /**
   * The animated game object in this class.
   */
  @JvmField
  val wallDecoration: AnimatedGameObject = AnimatedGameObject(
    toolkit, locTypeList, locType, type, rotation,
    this.plane.toInt(), collisionPlane, this, overlayHidden, sequenceId
  )

  /**
   * A flag indicating whether or not this entity is drawn with alpha.
   */
  @JvmField
  var hasTransparency = true

  /**
   * The bounding box for this entity.
   */
  @JvmField
  var axisAlignedBoundingBox: Silhouette? = null

  /**
   * A flag indicating whether or not this entity can be interacted with.
   */
  @JvmField
  val interactive: Boolean

  init {
    interactive = locType.hasActions != 0 && !overlayHidden
    setupBoundingBox(1)
  }

  override fun addShadow(toolkit: AbstractToolkit) {
    // add an animated shadow on the gameobject
    wallDecoration.getAnimatedShadowedModel(toolkit)
  }

  override fun hasAlpha(): Boolean {
    return hasTransparency
  }

  override fun getAxisAlignedBoundingBox(toolkit: AbstractToolkit): Silhouette? {
    // pass the bounding box for this object
    return axisAlignedBoundingBox
  }

  override fun getIconHeight(): Int {
    return wallDecoration.negativeMinY
  }

  /**
   * Adds customisation presets to this object.
   */
  fun addCustomisation(customisation: ObjectTypeCustomisation?) {
    // add the presets to the underlying game object
    wallDecoration.addCustomisation(customisation)
  }

  override fun draw(toolkit: AbstractToolkit): RenderedEntity? {
    val model = wallDecoration.getAnimatedModel(
      toolkit,
      2048, false, true
    )
    if (model == null) {
      // nothing to render without a model
      return null
    }
    // Copies into the toolkit's shared rendering matrix so the translation below does not alter
    // projectionMatrix, which particleCycle uses untranslated.
    val matrix = toolkit.getRenderingMatrix()
    matrix.copyFrom(projectionMatrix)
    // translate the matrix
    matrix.translate(positionX.toFloat(), 0f, positionY.toFloat())
    // get the absolute position for this object
    val position = absolutePosition
    val entity = RenderedEntityCache.generate(interactive)

    // animate
    wallDecoration.animateParticles(toolkit, model, matrix, true)
    // draw the model
    model.drawMatrixThreaded(matrix, boundingBoxPolygons!![0], 0)
    if (wallDecoration.particleSystem != null) {
      toolkit.renderParticles(wallDecoration.particleSystem!!.getAllParticles())
    }
    // Recomputed on every draw; it starts true so the decoration is treated as alpha until its
    // first draw.
    hasTransparency = model.accountForLayers() || wallDecoration.particleSystem != null
    // set the bounding box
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
    // set up the particles of the model
    val model = wallDecoration
      .getAnimatedModel(toolkit, 262144, false, true)
    if (model != null) {
      // animate the particles
      wallDecoration.animateParticles(toolkit, model, projectionMatrix, false)
    }
  }

  override fun calculateProjection(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int): Boolean {
    val model = wallDecoration.getAnimatedModel(
      toolkit,
      131072, false, false
    )
    // if the model isn't null, calculate the projection of the model over the projection matrix
    if (model != null) {
      // Uses the posX/posY-translated matrix, as draw does.
      val matrix = toolkit.getRenderingMatrix()
      matrix.copyFrom(projectionMatrix)
      matrix.translate(positionX.toFloat(), 0f, positionY.toFloat())
      return model.calculateProjection(mouseX, mouseY, matrix, false, 0)
    }
    return false
  }

  override fun getMinY(): Int {
    return wallDecoration.minY
  }

  override fun upload() {}
  override fun hasRenderingShadow(): Boolean {
    return wallDecoration.hasRenderingShadow()
  }

  override fun removeShadow(toolkit: AbstractToolkit) {
    wallDecoration.removeShadow()
  }

  override fun getRotation(): Int =
    wallDecoration.rotation

  override fun disregardTextureMovement(): Boolean {
    return false
  }

  override val id: Int
    get() = wallDecoration.locId

  override val shape: Int
    get() = wallDecoration.type
}
