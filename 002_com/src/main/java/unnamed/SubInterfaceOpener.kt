/*
 * Opens an interface inside a parent component and returns the new SubInterface record. It stores
 * the id and open type under parentHash in InterfaceManager.OPEN_INTERFACES, where
 * SubInterfaceCloser later reads the hash back. It then resets the interface's component
 * sequences, repaints the parent and any active dialogue-continue component, drops component menu
 * entries and lays out the parent. Scripts and base-window hooks run only when suppressScripts is
 * false. Plugins are told last, unlike the closer, which notifies them first.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.features.HdOptionsScreen
import com.allabex.game.runetek5.client.features.LootTrackerScreen
import com.allabex.game.runetek5.client.features.PluginManagerScreen
import com.allabex.game.runetek5.client.features.XpTrackerScreen
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object SubInterfaceOpener {
    @JvmStatic
    @OriginalMember(owner = "client!ea", name = "a", descriptor = "(IIIZI)Lclient!uba;")
    public fun openSubInterface(
        @OriginalArg(0) interfaceId: Int,
        @OriginalArg(1) parentHash: Int,
        @OriginalArg(2) openType: SubInterfaceType?,
        @OriginalArg(3) suppressScripts: Boolean,
    ): SubInterface? {
        // These are the same four screen resets that SubInterfaceCloser performs for id 742.
        if (interfaceId == 742) {
            HdOptionsScreen.reset()
            PluginManagerScreen.reset()
            LootTrackerScreen.reset()
            XpTrackerScreen.reset()
        }

        val child: SubInterface = SubInterface()
        child.interfaceId = interfaceId
        child.openType = openType
        InterfaceManager.OPEN_INTERFACES.put(parentHash, child)

        Interface.resetComponentSequences(interfaceId, null)

        val parent: Component? = Interface.getComponent(parentHash)
        if (parent != null) {
            Component.redrawComponent(parent)
        }

        // The pending dialogue-continue component is repainted and then cleared, so every open
        // drops any pending continue.
        if (InterfaceManager.activeDialogueContinue != null) {
            Component.redrawComponent(InterfaceManager.activeDialogueContinue)
            InterfaceManager.activeDialogueContinue = null
        }

        MiniMenu.removeComponentEntries()
        if (parent != null) {
            // Layout gets !suppressScripts as its first argument, so a suppressed open passes
            // false there as well.
            Component.layoutChildren(!suppressScripts, parent)
        }

        if (!suppressScripts) {
            Component.runScriptsIfLoaded(interfaceId, null)
        }

        if (!suppressScripts && ClientState.BASE_WINDOW_ID != -1) {
            VorbisStopAndInterfaceHooks.runSubInterfaceHooks(ClientState.BASE_WINDOW_ID, 1)
        }

        // Notify plugins that a sub-interface was opened at parentHash.
        PluginRuntime.interfaceOpened(interfaceId, parentHash, openType)

        return child
    }
}
