package com.allabex.game.runetek5.core.constants

import kotlin.jvm.JvmField

/**
 * A step of the client's main logic: what the main loop does each pulse (start up, load, show the
 * login screen or the lobby, log in, build the map, run the game). `ClientState.mainLogicStep`
 * holds the current one; `MainLogicStepTransition.setMainLogicStep` moves between them.
 */
public class MainLogicStep private constructor(@JvmField public val stepId: Int, private val name: String) {

    /**
     * Returns the same value as stepId.
     */
    public fun id(): Int = stepId

    /**
     * Gives the constant's name, e.g. "STEP_GAME_SCREEN" for id 10.
     */
    override fun toString(): String = name

    public companion object {
        /**
         * The ids run 0 to 13 in the order listed, with no gaps.
         */
        @JvmField public val STEP_STARTUP: MainLogicStep = MainLogicStep(0, "STEP_STARTUP")
        @JvmField public val STEP_LOADING_1: MainLogicStep = MainLogicStep(1, "STEP_LOADING_1")
        @JvmField public val STEP_LOADING_2: MainLogicStep = MainLogicStep(2, "STEP_LOADING_2")
        @JvmField public val STEP_LOGIN_SCREEN: MainLogicStep = MainLogicStep(3, "STEP_LOGIN_SCREEN")
        @JvmField public val STEP_LOGIN_SCREEN_MAP_BUILD: MainLogicStep = MainLogicStep(4, "STEP_LOGIN_SCREEN_MAP_BUILD")
        @JvmField public val STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY: MainLogicStep = MainLogicStep(5, "STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY")
        @JvmField public val STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME: MainLogicStep = MainLogicStep(6, "STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME")
        @JvmField public val STEP_LOBBY_SCREEN: MainLogicStep = MainLogicStep(7, "STEP_LOBBY_SCREEN")
        @JvmField public val STEP_LOBBY_SCREEN_MAP_BUILD: MainLogicStep = MainLogicStep(8, "STEP_LOBBY_SCREEN_MAP_BUILD")
        @JvmField public val STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME: MainLogicStep = MainLogicStep(9, "STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME")
        @JvmField public val STEP_GAME_SCREEN: MainLogicStep = MainLogicStep(10, "STEP_GAME_SCREEN")
        @JvmField public val STEP_GAME_SCREEN_MAP_BUILD: MainLogicStep = MainLogicStep(11, "STEP_GAME_SCREEN_MAP_BUILD")
        @JvmField public val STEP_RECONNECTING: MainLogicStep = MainLogicStep(12, "STEP_RECONNECTING")
        @JvmField public val STEP_LOGGING_IN_FROM_GAME_TO_LOBBY: MainLogicStep = MainLogicStep(13, "STEP_LOGGING_IN_FROM_GAME_TO_LOBBY")
    }
}
