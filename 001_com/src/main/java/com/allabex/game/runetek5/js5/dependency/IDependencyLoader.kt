package com.allabex.game.runetek5.js5.dependency

/**
 * Polled for progress and checked against a slot's type before it is attached.
 */
interface IDependencyLoader {
    /**
     * Gets the completion percentage between 0 and 100.
     */
    fun getCompletion(): Int

    fun getDependencyType(): DependencyType
}

/** [IDependencyLoader.getCompletion] read as a property. */
val IDependencyLoader.completion: Int get() = getCompletion()
