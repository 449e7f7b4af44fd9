/*
 * Closes an open sub-interface and everything layered on it. It resets four feature screens when
 * the interface id is 742, and tells plugins while the record is still linked. It then unlinks the
 * record from InterfaceManager.OPEN_INTERFACES, optionally unloads the interface, clears its
 * settings, repaints its parent component and drops component menu entries. Unless scripts are
 * suppressed it runs base-window hooks in mode 1. Finally it walks the open table and recursively
 * closes every client overlay whose parent component belongs to the closed interface.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.cache.node.HashTableIterator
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

public object SubInterfaceCloser {
    @JvmStatic
    @OriginalMember(owner = "client!ep", name = "a", descriptor = "(ZZLclient!uba;I)V")
    public fun closeSubInterface(
        @OriginalArg(0) unload: Boolean,
        @OriginalArg(1) suppressScripts: Boolean,
        @OriginalArg(2) subInterface: SubInterface?,
    ) {
        // Throws NullPointerException if subInterface is null.
        val type: Int = subInterface!!.interfaceId
        // The key is the parent component hash that SubInterfaceOpener stored the record under, so
        // pointer names the component this interface was mounted in.
        val pointer: Int = subInterface.key.toInt()
        if (type == 742) {
            HdOptionsScreen.reset()
            PluginManagerScreen.reset()
            LootTrackerScreen.reset()
            XpTrackerScreen.reset()
        }

        // Notify plugins before the sub-interface is unlinked.
        PluginRuntime.interfaceClosed(type, pointer, subInterface.openType)

        // From here the record is gone from OPEN_INTERFACES, so later lookups and the overlay walk
        // below no longer find it.
        subInterface.unlink()
        if (unload) {
            Interface.unloadInterface(type)
        }

        Interface.clearInterfaceSettings(type)

        val component: Component? = Interface.getComponent(pointer)
        if (component != null) {
            Component.redrawComponent(component)
        }

        MiniMenu.removeComponentEntries()
        if (!suppressScripts && ClientState.BASE_WINDOW_ID != -1) {
            VorbisStopAndInterfaceHooks.runSubInterfaceHooks(ClientState.BASE_WINDOW_ID, 1)
        }

        // Close client overlays attached to the closed interface; restart from the
        // first entry if a nested close unlinked the current one.
        val it = InterfaceManager.OPEN_INTERFACES
        var child: SubInterface? = it.first() as SubInterface?
        while (child != null) {
            if (!child.isLinked()) {
                child = it.first() as SubInterface?
                if (child == null) {
                    // Nested closes emptied the table, so nothing is left to check.
                    return
                }
            }
            if (child.openType == SubInterfaceType.OVERLAY_CLIENT) {
                val parentHash: Int = child.key.toInt()
                // The high 16 bits of the overlay's parent hash give the parent interface id, e.g.
                // hash 0x01230004 yields 0x0123; a match means the overlay sits inside the
                // interface being closed.
                val parentId: Int = parentHash ushr 16
                if (type == parentId) {
                    // Overlays are always closed with unload set to true, and the caller's
                    // suppressScripts flag is passed down unchanged.
                    SubInterfaceCloser.closeSubInterface(true, suppressScripts, child)
                }
            }
            child = it.next() as SubInterface?
        }
    }
}
