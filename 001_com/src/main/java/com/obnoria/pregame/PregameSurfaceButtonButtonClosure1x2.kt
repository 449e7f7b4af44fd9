package com.obnoria.pregame

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to the surface's reveal(); the receiver is cast back to PregameSurface on each
 * call.
 */
internal class PregameSurfaceButtonButtonClosure1x2(receiver: Any) : FunctionReferenceImpl(0, receiver, PregameSurface::class.java, "reveal", "reveal()F", 0), Function0<Float> {
    override fun invoke(): Float = (receiver as PregameSurface).reveal()
}
