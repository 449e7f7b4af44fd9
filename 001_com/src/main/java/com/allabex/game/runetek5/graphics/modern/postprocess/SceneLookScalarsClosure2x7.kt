/*
 * Turns SceneLook.ambient into a property-reference object whose get and set go straight to
 * SceneLook.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.ambient]. */
internal class SceneLookScalarsClosure2x7(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "ambient", "getAmbient()F", 0) {
  override fun get(): Any? = SceneLook.ambient

  override fun set(value: Any?) {
    // A value that is not a Number fails the cast and leaves ambient unchanged.
    SceneLook.ambient = (value as Number).toFloat()
  }
}
