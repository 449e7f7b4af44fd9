package com.allabex.game.runetek5.client.loading.loader

/** What a loading requirement waits for: a native library, a cache archive, one group or one file. */
enum class LoadingRequirementType {
    NATIVE_LIBRARY,
    JS5,
    /**
     * JS5_GROUP and JS5_FILE wait for one part of an archive, not all of it.
     */
    JS5_GROUP,
    JS5_FILE,
}
