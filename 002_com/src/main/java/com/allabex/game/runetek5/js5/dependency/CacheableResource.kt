/*
 * Adapts a Js5ResourceProvider to the Loader interface so that an archive's download progress can
 * be polled during loading. The provider must be non-null, because completePercentage dereferences
 * it with !!. getRequirementType always reports JS5.
 */
package com.allabex.game.runetek5.js5.dependency

import com.allabex.game.runetek5.client.loading.loader.Loader
import com.allabex.game.runetek5.client.loading.loader.LoadingRequirementType
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!w")
class CacheableResource @OriginalMember(owner = "client!w", name = "<init>", descriptor = "(Lclient!in;)V") constructor(
        @field:OriginalMember(owner = "client!w", name = "h", descriptor = "Lclient!in;")
        @OriginalArg(0) private val resourceProvider: Js5ResourceProvider?
): Loader {
    @OriginalMember(owner = "client!w", name = "a", descriptor = "(I)I")
    override fun completePercentage(): Int {
        // fullyLoaded is checked first, so a finished archive reads as exactly 100 whatever
        // getCompletePercentage would return.
        return if (resourceProvider!!.fullyLoaded()) 100 else resourceProvider.getCompletePercentage()
    }

    @OriginalMember(owner = "client!w", name = "b", descriptor = "(I)Lclient!kea;")
    override fun getRequirementType(): LoadingRequirementType? {
        return LoadingRequirementType.JS5
    }
}
