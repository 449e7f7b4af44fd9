/*
 * Puts the client into its login-screen state. When asked to prepare the window, it closes every
 * open sub-interface, replaces the open-interface table, installs the login interface as the base
 * window, then resizes, invalidates rectangles and runs the window's load scripts. In every case
 * it clears the lobby flag and the stored username and password, resets the mini menu and cursor,
 * creates a fresh local player at the scene centre, and places the camera before requesting an
 * environment transition.
 */
package unnamed

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.Cursor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.core.datastruct.key.IterableHashTable
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.environment.EnvironmentManager

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object LoginScreenEntry {

    @OriginalMember(owner = "client!qia", name = "a", descriptor = "(ZB)V")
    @JvmStatic
    fun openLoginScreen(@OriginalArg(0) prepareWindow: Boolean) {

        if (prepareWindow) {
            if (ClientState.BASE_WINDOW_ID != -1) {
                Interface.unloadInterface(ClientState.BASE_WINDOW_ID)
            }
            // Iterates with the table's first()/next() cursor; closing may unlink nodes, so the
            // table is replaced only after the loop finishes.
            var subInterface = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
            while (subInterface != null) {
                // Restart from the head if the current node was unlinked by a previous close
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
            InterfaceManager.OPEN_INTERFACES = IterableHashTable(8)
            InterfaceManager.resetInterfaces()
            // Set only after resetInterfaces, which therefore runs while BASE_WINDOW_ID is -1;
            // runScriptsIfLoaded below reads this id, so it has to stay after this assignment.
            ClientState.BASE_WINDOW_ID = Client.ENTITY_DEFAULTS!!.loginInterfaceId
            WindowMode.interfaceResize(false)
            InterfaceRectangles.invalidateAllRectangles()
            Component.runScriptsIfLoaded(ClientState.BASE_WINDOW_ID, null)
        }

        LoginManager.currentlyInLobby = false
        LoginManager.loginPassword = ""
        LoginManager.loginUsername = ""
        MiniMenu.addCancelOption()
        Cursor.interfaceCursorId = -1
        CursorManager.setCursor(CursorManager.defaultCursorId)
        PlayerUpdate.MY_PLAYER = PlayerEntity()
        val localPlayer = PlayerUpdate.MY_PLAYER!!
        // Centres the player: with sceneSizeX 104, x becomes 104*512/2 = 26624 and
        // movementBaseX[0] becomes 52; z and movementBaseY[0] follow the same rule with
        // sceneSizeY.
        localPlayer.x = MapRegion.sceneSizeX * 512 / 2
        localPlayer.movementBaseX[0] = MapRegion.sceneSizeX / 2
        localPlayer.z = MapRegion.sceneSizeY * 512 / 2
        localPlayer.movementBaseY[0] = MapRegion.sceneSizeY / 2
        Camera.cameraPositionAbsoluteY = 0
        Camera.cameraPositionAbsoluteX = 0
        // Type 2 uses moveToLocalX/Y shifted left by 9, which multiplies by 512 like the player
        // coordinates; any other type computes a cutscene camera position instead.
        if (Camera.cameraCalculationType == 2) {
            Camera.cameraPositionAbsoluteX = Camera.moveToLocalX shl 9
            Camera.cameraPositionAbsoluteY = Camera.moveToLocalY shl 9
        } else {
            Camera.calculateCutsceneCameraPosition()
        }
        EnvironmentManager.requestDirectEnvironmentTransition()
    }
}
