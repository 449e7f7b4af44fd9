/*
 * A Float function that returns reveal() of the receiver, which it casts to PregameSurface.
 */
package com.obnoria.pregame


internal class PregameSurfaceFieldClosure(private val receiver: Any) : () -> Float {
    override fun invoke(): Float = (receiver as PregameSurface).reveal()
}
