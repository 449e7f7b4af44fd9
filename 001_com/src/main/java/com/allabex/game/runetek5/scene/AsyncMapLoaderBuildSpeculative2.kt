/*
 * Zero-argument callback that casts its receiver to AsyncMapLoader and calls openPredrawLease.
 */
package com.allabex.game.runetek5.scene


internal class AsyncMapLoaderBuildSpeculative2(private val receiver: Any) :
    () -> Unit {
    override fun invoke() {
        (receiver as AsyncMapLoader).openPredrawLease()
    }
}
