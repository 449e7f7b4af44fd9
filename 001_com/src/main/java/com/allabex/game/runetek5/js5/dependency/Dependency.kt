/*
 * Pairs a fixed dependency kind with an optional loader and an archive count that starts at 1.
 */
package com.allabex.game.runetek5.js5.dependency

import kotlin.jvm.JvmField

class Dependency(@JvmField var dependencyType: DependencyType) {
    @JvmField
    var dependencyLoader: IDependencyLoader? = null

    @JvmField
    var archiveCount = 1

    val dependency: IDependencyLoader?
        get() = dependencyLoader

    fun getArchiveCount(): Int {
        return archiveCount
    }

    fun setArchiveCount(archiveCount: Int) {
        this.archiveCount = archiveCount
    }

    /**
     * A loader of a different kind throws IllegalArgumentException and leaves the old loader in
     * place; for example, a CacheableHuffman on a CONFIG slot is rejected.
     */
    fun inializeDependency(dependencyLoader: IDependencyLoader) {
        if (dependencyLoader.getDependencyType() != dependencyType) {
            throw IllegalArgumentException()
        } else {
            this.dependencyLoader = dependencyLoader
        }
    }
}
