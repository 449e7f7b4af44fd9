/*
 * Gives reflective access to SceneLook.daylight, so one shared value is read and written through
 * this reference.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.daylight]. */
internal class SceneLookScalarsClosure2x8(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "daylight", "getDaylight()F", 0) {
  override fun get(): Any? = SceneLook.daylight

  override fun set(value: Any?) {
    // Widens or narrows any Number, so Long 1 becomes 1.0f.
    SceneLook.daylight = (value as Number).toFloat()
  }
}
