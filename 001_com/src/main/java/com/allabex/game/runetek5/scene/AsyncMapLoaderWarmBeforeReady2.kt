package com.allabex.game.runetek5.scene

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Same target as the speculative-build reference, kept as a separate type; receiver must be an
 * AsyncMapLoader.
 */
internal class AsyncMapLoaderWarmBeforeReady2(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AsyncMapLoader::class.java, "openPredrawLease", "openPredrawLease()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as AsyncMapLoader).openPredrawLease()
    }
}
