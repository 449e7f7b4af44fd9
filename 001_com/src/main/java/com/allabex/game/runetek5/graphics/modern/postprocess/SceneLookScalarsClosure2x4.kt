/*
 * Wraps SceneLook.hazeFromFog in a property-reference object whose get and set act on the shared
 * SceneLook value.
 */
package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.jvm.internal.MutablePropertyReference0Impl

/** Mutable reference to [SceneLook.hazeFromFog]. */
internal class SceneLookScalarsClosure2x4(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, SceneLook::class.java, "hazeFromFog", "getHazeFromFog()F", 0) {
  override fun get(): Any? = SceneLook.hazeFromFog

  override fun set(value: Any?) {
    // Any Number is accepted, so Int 2 is stored as 2.0f.
    SceneLook.hazeFromFog = (value as Number).toFloat()
  }
}
