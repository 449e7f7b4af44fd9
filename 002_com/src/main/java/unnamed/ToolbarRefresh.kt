/*
 * Asks the hosting page to run its tbrefresh JavaScript function through the applet, skipping the
 * LIVE environment and ignoring any failure.
 */
package unnamed

import com.allabex.game.runetek5.ModeWhere
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.statics.BrowserJavaScript

import java.applet.Applet

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

public object ToolbarRefresh {
    @JvmStatic
    @OriginalMember(owner = "client!pda", name = "f", descriptor = "(I)V")
    public fun refreshToolbar() {
        if (ModeWhere.serverEnvironment == ServerEnvironment.LIVE) {
            return
        }
        try {
            // A non-Applet activeClient makes the cast throw, and the catch swallows that too.
            BrowserJavaScript.callJavaScript(ActiveClient.activeClient as Applet, "tbrefresh")
        } catch (t: Throwable) {
        }
    }
}
