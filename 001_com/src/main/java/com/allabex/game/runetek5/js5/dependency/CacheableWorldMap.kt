/*
 * Reports the loading progress of the provider's "details" archive as a LABELS dependency.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class CacheableWorldMap(@JvmField val resourceProvider: Js5ResourceProvider) : IDependencyLoader {
    @JvmField
    val archiveName : String = "details"

    override fun getDependencyType(): DependencyType {
        return DependencyType.LABELS
    }

    override fun getCompletion(): Int {
        // A cached archive reports 100 directly; otherwise the provider's percentage for that
        // archive passes through unchanged.
        return if (resourceProvider.isCached(archiveName)) 100 else resourceProvider.getArchiveLoadingPercent(archiveName)
    }
}
