/*
 * Exposes SceneLook.keyBack through a property reference, so callers holding it read and change
 * the shared value.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.keyBack]. */
internal class SceneLookScalarsClosure2x6(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "keyBack", "getKeyBack()F", 0) {
  override fun get(): Any? = SceneLook.keyBack

  override fun set(value: Any?) {
    // Narrows any Number to Float, so Double 0.25 becomes 0.25f.
    SceneLook.keyBack = (value as Number).toFloat()
  }
}
