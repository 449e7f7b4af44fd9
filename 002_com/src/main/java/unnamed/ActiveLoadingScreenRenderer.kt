/*
 * Holds global, nullable references to the current asset loading screen renderer and its thread.
 * AbstractLoadingBar reads progress fields through this renderer.
 */
package unnamed

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object ActiveLoadingScreenRenderer {
    @OriginalMember(owner = "client!iv", name = "F", descriptor = "Lclient!ae;")
    @JvmField
    var assetLoadingScreenRenderer: AssetLoadingScreenRenderer? = null

    @OriginalMember(owner = "client!qw", name = "I", descriptor = "Ljava/lang/Thread;")
    @JvmField
    var loadingScreenThread: Thread? = null
}
