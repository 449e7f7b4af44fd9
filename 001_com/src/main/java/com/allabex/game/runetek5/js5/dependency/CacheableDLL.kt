/*
 * Tracks the loading of one named native library by polling the shared native loader's percentage,
 * and remembers once loading has finished.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.config.Resource

import kotlin.jvm.JvmField

class CacheableDLL(@JvmField val nativeName: String) : IDependencyLoader {

    @JvmField
    var doneLoading: Boolean = false

    override fun getDependencyType(): DependencyType = DependencyType.NATIVE

    override fun getCompletion(): Int {
        if (doneLoading) {
            return 100
        } else {
            val dllLoadProgress = Resource.NATIVE_LIBRARY_LOADER!!.getLibraryLoadingPercent(nativeName)
            // Anything outside 0..100 means the library has finished loading
            return if (dllLoadProgress in 0..100) {
                dllLoadProgress
            } else {
                // Latched: later calls and isReady skip the poll, so a reading of -1 returns 100
                // now and on every later call.
                doneLoading = true
                100
            }
        }
    }

    fun isReady() = doneLoading
}
