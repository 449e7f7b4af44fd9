package com.allabex.game.runetek5.entity.gameobject

import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * An interface which defines a set of methods that all game objects in the scene graph should have.
 */
interface GameObject {
  /**
   * Adds a shadow to the object.
   *
   * @param toolkit The toolkit to link to the object.
   */
  fun addShadow(toolkit: AbstractToolkit)

  /**
   * Gets the id of the object.
   *
   * @return The id.
   */
  val id: Int

  /**
   * Gets the shape of the object.
   *
   * @return The shape.
   */
  val shape: Int

  /**
   * Gets the rotation of the object.
   *
   * @return The rotation.
   */
  fun getRotation(): Int

  /**
   * Uploads the object.
   */
  fun upload()

  /**
   * Checks if the object has a rendering shadow.
   *
   * @return A flag indicating whether or not the object has a rendering shadow.
   */
  fun hasRenderingShadow(): Boolean

  /**
   * Removes a shadow from the object.
   *
   * @param toolkit The toolkit attached to the object.
   */
  fun removeShadow(toolkit: AbstractToolkit)
}
