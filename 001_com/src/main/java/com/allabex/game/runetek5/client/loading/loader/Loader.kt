package com.allabex.game.runetek5.client.loading.loader

/** Loads one thing the client needs before it can start, and reports how far it got. */
interface Loader {
    /** How much is loaded, 0..100; asking may load more. */
    fun completePercentage(): Int

    /**
     * The kind of requirement this loader waits for, or null.
     */
    fun getRequirementType(): LoadingRequirementType?

    /** The same as [completePercentage]. */
    val completion: Int
        get() = completePercentage()
}
