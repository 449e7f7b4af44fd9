/*
 * Returns the cycle count of the active loading-screen renderer, which must already exist or the
 * !! throws.
 */
package unnamed

import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object LoadingScreenCycleCount {

    @OriginalMember(owner = "client!lp", name = "b", descriptor = "(I)I")
    @JvmStatic
    public fun getCycle(): Int = ActiveLoadingScreenRenderer.aClass8_1!!.getCycles()
}
