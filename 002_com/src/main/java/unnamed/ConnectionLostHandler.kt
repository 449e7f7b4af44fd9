/*
 * Handles a lost connection according to the current step. From the lobby it logs out fully to the
 * login screen. Otherwise it keeps the dropped connection as the game connection, clears the
 * current one and moves to reconnecting.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.network.WorldConnection

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

internal object ConnectionLostHandler {
    @OriginalMember(owner = "client!uu", name = "b", descriptor = "(I)V")
    @JvmStatic
    fun handleConnectionLost() {
        if (ClientState.mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN) {
            ClientLogout.logout(false)
        } else {
            WorldConnection.gameConnection = Connection.connection
            Connection.connection = null
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_RECONNECTING)
        }
    }
}
