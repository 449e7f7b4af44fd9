/*
 * Makes sure the loading-screen renderer exists, starting it through LoadingScreenThreadStart when
 * absent, and can then ask that renderer for a full repaint.
 */
package unnamed

import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object LoadingScreenRepaint {
    @OriginalMember(owner = "client!pia", name = "a", descriptor = "(ZI)V")
    @JvmStatic
    public fun initialize(@OriginalArg(0) fullRepaint: Boolean) {
        if (ActiveLoadingScreenRenderer.aClass8_1 == null) {
            LoadingScreenThreadStart.initialize()
        }
        if (fullRepaint) {
            // If aClass8_1 is still null after the start-up step above, this !! throws; a false
            // argument skips the repaint request entirely.
            ActiveLoadingScreenRenderer.aClass8_1!!.requestFullRepaint()
        }
    }
}
