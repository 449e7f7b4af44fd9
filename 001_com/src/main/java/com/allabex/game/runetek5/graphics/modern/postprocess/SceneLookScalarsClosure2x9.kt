/*
 * Wraps SceneLook.particleAmbient as a property reference, so generic code can get and set that
 * shared value.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.particleAmbient]. */
internal class SceneLookScalarsClosure2x9(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "particleAmbient", "getParticleAmbient()F", 0) {
  override fun get(): Any? = SceneLook.particleAmbient

  override fun set(value: Any?) {
    // Accepts any Number and stores its Float form; null or non-numeric input fails the cast.
    SceneLook.particleAmbient = (value as Number).toFloat()
  }
}
