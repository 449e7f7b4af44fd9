/*
 * Lets generic property-reference code read and write SceneLook.keyIntensity, with writes landing
 * in shared SceneLook state.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.keyIntensity]. */
internal class SceneLookScalarsClosure2x5(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "keyIntensity", "getKeyIntensity()F", 0) {
  override fun get(): Any? = SceneLook.keyIntensity

  override fun set(value: Any?) {
    // A null or non-numeric value fails this cast before anything is written.
    SceneLook.keyIntensity = (value as Number).toFloat()
  }
}
