/*
 * Backs out of an in-progress login step by moving to the screen the attempt started from. It goes
 * through setMainLogicStep, so the usual transition work runs, and any other step is left
 * unchanged.
 */
package unnamed

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep

import org.openrs2.deob.annotation.OriginalMember

object LoginStepRollback {

    @OriginalMember(owner = "client!ol", name = "a", descriptor = "(B)V")
    @JvmStatic
    fun revertLoginStep() {
        if (ClientState.mainLogicStep === MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY)
        } else if (ClientState.mainLogicStep === MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY || ClientState.mainLogicStep === MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN)
        } else if (ClientState.mainLogicStep === MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN)
        }
    }
}
