package com.allabex.game.runetek5.scene

import kotlin.jvm.functions.Function0

/**
 * Bound function reference that calls openPredrawLease on the AsyncMapLoader it was created with;
 * receiver must be that loader or invoke throws.
 */
internal class AsyncMapLoaderBuildSpeculative2(private val receiver: Any) :
    Function0<Unit> {
    override fun invoke() {
        (receiver as AsyncMapLoader).openPredrawLease()
    }
}
