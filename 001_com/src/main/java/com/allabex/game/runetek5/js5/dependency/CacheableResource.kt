/*
 * Reports a JS5 resource provider's startup loading progress as a CONFIG dependency.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

class CacheableResource(@JvmField val resourceProvider: Js5ResourceProvider) : IDependencyLoader {
    override fun getDependencyType(): DependencyType {
        return DependencyType.CONFIG
    }

    /**
     * Returns 100 once fullyLoadedForStartup holds, without waiting for the percentage itself to
     * reach 100.
     */
    override fun getCompletion(): Int = if (resourceProvider.fullyLoadedForStartup()) 100 else resourceProvider.getStartupLoadingPercentage()
}
