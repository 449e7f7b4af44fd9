/*
 * Switches toolkits through ToolkitRebuild.loadAssets, passing the loading-please-wait message in
 * the client's current language as the localized text.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.tools.LocalizedText

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object ToolkitSwitch {

    @JvmStatic
    @OriginalMember(owner = "client!ld", name = "a", descriptor = "(ZBI)V")
    fun loadAssets(skipSettingsVerification: Boolean, toolkitId: Int) {
        ToolkitRebuild.loadAssets(
            LocalizedText.loadingPleaseWaitMessage.get(ClientState.language),
            skipSettingsVerification,
            toolkitId
        )
    }
}
