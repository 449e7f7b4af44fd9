package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.loading.loader.Loader
import com.allabex.game.runetek5.client.loading.loader.LoadingRequirementType
import kotlin.jvm.JvmField

/**
 * One thing the client must load before it starts (a native library or a cache archive): its
 * [loader] once one is attached, and how many archives it stands for in the loading bar.
 */
public class LoadingRequirement(@JvmField public val type: LoadingRequirementType) {

    /**
     * This is null until a loader is attached.
     */
    @JvmField
    public var loader: Loader? = null

    /** How many archives this counts for in the overall progress (1 unless set). */
    @JvmField
    public var archiveCount: Int = 1

    /** The attached loader. */
    public val dependency: Loader?
        get() = loader

    /** Attaches [loader]; it must load this requirement's type. */
    public fun inializeDependency(loader: Loader) {
        // A loader of another requirement type is refused with IllegalArgumentException, so a
        // loader attached here always matches type.
        if (loader.getRequirementType() != type) {
            throw IllegalArgumentException()
        }
        this.loader = loader
    }
}
