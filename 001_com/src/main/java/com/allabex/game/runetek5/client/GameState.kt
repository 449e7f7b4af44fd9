package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.core.constants.MainLogicStep
import kotlin.jvm.JvmStatic

/**
 * The client's game state as the login, lobby and cache-switch code names it. Where a state is
 * one of the main logic steps, [mainLogicStep] names that step, so that setting the state moves
 * the main loop and reading it follows the main loop.
 */
enum class GameState(val mainLogicStep: MainLogicStep?) {
    /**
     * States with no step. forStep never returns them.
     */
    LOADING(null),
    UNK_0(null),
    UNK_1(null),
    /** The loading screen while a cache switch loads the new endpoint's files (CacheSwitch). */
    UNK_4(MainLogicStep.STEP_LOADING_2),
    /** The login screen. */
    UNK_5(MainLogicStep.STEP_LOGIN_SCREEN),
    /** The lobby while its map builds. */
    UNK_6(MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD),
    /** The lobby. */
    UNK_7(MainLogicStep.STEP_LOBBY_SCREEN),
    /** The game connection was lost; the client reconnects. */
    UNK_10(MainLogicStep.STEP_RECONNECTING),
    /** Logging in to the lobby. */
    UNK_12(MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY),
    /** A world was chosen on the login screen; logging in to it. */
    UNK_14(MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME),
    UNK_15(null),
    /** The server moved the player to another world; logging in there. */
    UNK_17(MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY),
    /** Logging in to a world from the lobby. */
    UNK_19(MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME),
    /** Creating an account (AccountCreationStage), on the login screen. */
    IN_ACCOUNT_CREATION(MainLogicStep.STEP_LOGIN_SCREEN),
    /** In the game. */
    LOGGED_INGAME(MainLogicStep.STEP_GAME_SCREEN);

    companion object {
        /** The state that stands for [step], if any. */
        @JvmStatic
        fun forStep(step: MainLogicStep?): GameState? {
            if (step == null) {
                return null
            }
            // The first match wins. UNK_5 and IN_ACCOUNT_CREATION share the login screen step, so
            // that step always maps to UNK_5.
            return entries.firstOrNull { it.mainLogicStep === step }
        }

        /** In the game, with the scene drawn (also while its map builds or it reconnects). */
        @JvmStatic
        fun isRenderingScene(state: GameState?): Boolean =
            state == LOGGED_INGAME || state == UNK_10 || state == UNK_0

        /**
         * Also true while logging in to a world from the lobby (UNK_19).
         */
        @JvmStatic
        fun inLobby(state: GameState?): Boolean = state == UNK_7 || state == UNK_6 || state == UNK_19

        /**
         * UNK_17, UNK_19 and IN_ACCOUNT_CREATION are not counted as logged out.
         */
        @JvmStatic
        fun isLoggedOut(state: GameState?): Boolean =
            state == UNK_5 || state == UNK_12 || state == UNK_14 || state == LOADING || state == UNK_1 || state == UNK_15 || state == UNK_4

        /**
         * The map-building states: UNK_0 in the game, UNK_6 in the lobby.
         */
        @JvmStatic
        fun isLoadingRegion(state: GameState?): Boolean = state == UNK_0 || state == UNK_6

        /** Whether a login may start now: on the login screen or in the lobby, with none running. */
        @JvmStatic
        fun isReadyForLogin(): Boolean {
            val state = Client.gameState
            return (state == UNK_5 || state == UNK_7) && !LoginManager.isLoginInProgress()
        }

        /** Whether toolkit [toolkit] is one of the hardware toolkits (1, 3, 5) that draw a skybox. */
        @JvmStatic
        fun isGamestate135(toolkit: Int): Boolean = toolkit == 1 || toolkit == 3 || toolkit == 5
    }
}
