package com.allabex.game.runetek5.scene

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound function reference that calls openPredrawLease on the AsyncMapLoader it was created with;
 * receiver must be that loader or invoke throws.
 */
internal class AsyncMapLoaderBuildSpeculative2(receiver: Any) :
    FunctionReferenceImpl(0, receiver, AsyncMapLoader::class.java, "openPredrawLease", "openPredrawLease()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as AsyncMapLoader).openPredrawLease()
    }
}
