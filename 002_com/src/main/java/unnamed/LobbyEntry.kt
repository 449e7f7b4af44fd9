package unnamed

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import kotlin.jvm.JvmStatic

/**
 * Puts the client into the lobby state: the lobby window becomes the root interface (as the login
 * screen does with its own in [LoginScreenEntry]), and the menu and cursor are reset.
 */
object LobbyEntry {

    @JvmStatic
    fun openLobby(prepareWindow: Boolean) {
        // Only when the lobby window is not already the root; otherwise the open interfaces stay.
        if (prepareWindow) {
            // -1 means no root window is loaded, so there is nothing to unload.
            if (ClientState.BASE_WINDOW_ID != -1) {
                Interface.unloadInterface(ClientState.BASE_WINDOW_ID)
            }
            var subInterface = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
            while (subInterface != null) {
                // Closing one can unlink others, so a node that left the table restarts the walk.
                if (!subInterface.isLinked()) {
                    subInterface = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
                    if (subInterface == null) {
                        break
                    }
                }
                SubInterfaceCloser.closeSubInterface(true, false, subInterface)
                subInterface = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
            }
            ClientState.BASE_WINDOW_ID = -1
            // Replacing the table drops whatever entries are still in it after the loop.
            InterfaceManager.OPEN_INTERFACES = IterableHashTable(8)
            InterfaceManager.resetInterfaces()
            // ENTITY_DEFAULTS must be loaded by now, or this throws after the old interfaces are
            // already closed.
            ClientState.BASE_WINDOW_ID = Client.ENTITY_DEFAULTS!!.lobbyWindow
            // Lays out the new root before the rectangles are invalidated and its scripts run.
            WindowMode.interfaceResize(false)
            InterfaceRectangles.invalidateAllRectangles()
            Component.runScriptsIfLoaded(ClientState.BASE_WINDOW_ID, null)
        }
        // These steps run even without prepareWindow, so the menu and cursor are reset on every
        // call.
        LoginManager.currentlyInLobby = true
        MiniMenu.addCancelOption()
        Cursor.interfaceCursorId = -1
        CursorManager.setCursor(CursorManager.defaultCursorId)
    }
}
