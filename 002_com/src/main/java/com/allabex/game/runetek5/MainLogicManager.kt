/*
 * Groups MainLogicStep values into screen and phase categories and reacts to player variable
 * changes that carry a client code. The predicates test a step against fixed sets independently,
 * so one step can satisfy several; for example, STEP_LOGIN_SCREEN passes isLoginScreenShown,
 * isLoginScreenStep and isLoginLobbyOrGameScreen. Only isPastStartup reads ClientState itself; the
 * others take the step as an argument and return false for null.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.varp.VarpType
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object MainLogicManager {

    /**
     * Ambient sound is updated on every change, even for vars with client code 0. Code 5 copies
     * the active value into MiniMenu.menuOpenMode and code 6 into OverlayManager.chatEffectsMode;
     * other codes do nothing. For example, a code-6 var whose value is 2 sets chatEffectsMode to
     * 2. The type lookup throws if the list has no entry for varId.
     */
    @JvmStatic
    @OriginalMember(owner = "client!pb", name = "b", descriptor = "(ZI)V")
    public fun onVarChange(@OriginalArg(1) varId: Int) {
        AmbientSound.update()
        val varType: VarpType = TypeLists.VAR!!.list(varId)!!

        val clientCode: Int = varType.clientCode
        if (clientCode == 0) {
            return
        }

        val value: Int = PlayerVarDomain.playerVarProvider!!.activeVars[varId]
        if (clientCode == 5) {
            MiniMenu.menuOpenMode = value
        }

        if (clientCode == 6) {
            OverlayManager.chatEffectsMode = value
        }
    }

    // client!oba
    @JvmStatic
    @OriginalMember(owner = "client!oba", name = "a", descriptor = "(IB)Z")
    public fun isLoadingStep(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // Covers startup and both loading steps; map builds do not count.
        return (mainLogicStep == MainLogicStep.STEP_STARTUP || mainLogicStep == MainLogicStep.STEP_LOADING_1 || mainLogicStep == MainLogicStep.STEP_LOADING_2)
    }

    // client!uo
    @JvmStatic
    @OriginalMember(owner = "client!uo", name = "a", descriptor = "(IB)Z")
    public fun isMapBuildStep(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // One map build step for each of the login, lobby and game screens.
        return (mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD || mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD || mainLogicStep == MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
    }

    // client!qia::a
    @JvmStatic
    @OriginalMember(owner = "client!qia", name = "a", descriptor = "(IB)Z")
    public fun isLobbyScreenShown(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // Unlike inLobby, this leaves out the lobby map build.
        return (mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME)
    }

    @JvmStatic
    @OriginalMember(owner = "client!vh", name = "a", descriptor = "(IZ)Z")
    public fun isLoginScreenShown(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // Unlike isLoginScreenStep, this leaves out the login map build.
        return (mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME)
    }

    @JvmStatic
    @OriginalMember(owner = "client!qia", name = "c", descriptor = "(II)Z")
    public fun isLoginScreenStep(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // The steps of isLoginScreenShown plus the login map build.
        return (mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN || mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME)
    }

    @JvmStatic
    @OriginalMember(owner = "client!dk", name = "a", descriptor = "(ZI)Z")
    public fun isInGameStep(@OriginalArg(1) mainLogicStep: MainLogicStep?): Boolean {
        // The game-to-lobby transition still counts as in game here.
        return (mainLogicStep == MainLogicStep.STEP_GAME_SCREEN || mainLogicStep == MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY)
    }

    @JvmStatic
    @OriginalMember(owner = "client!eb", name = "a", descriptor = "(II)Z")
    public fun inLobby(@OriginalArg(0) mainLogicStep: MainLogicStep?): Boolean {
        // Lobby screen, its map build and the login from lobby to game.
        return (mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN || mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD || mainLogicStep == MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME)
    }

    @JvmStatic
    @OriginalMember(owner = "client!ufa", name = "a", descriptor = "(BI)Z")
    public fun isLoginLobbyOrGameScreen(@OriginalArg(1) step: MainLogicStep?): Boolean {
        // Only the three settled screens pass; map builds and login transitions return false.
        if (step == MainLogicStep.STEP_LOGIN_SCREEN) {
            return true
        }
        if (step == MainLogicStep.STEP_LOBBY_SCREEN) {
            return true
        }
        return step == MainLogicStep.STEP_GAME_SCREEN
    }

    @JvmStatic
    @OriginalMember(owner = "client!vb", name = "a", descriptor = "(B)Z")
    public fun isPastStartup(): Boolean {
        // True for every step except startup, including both loading steps that isLoadingStep also
        // accepts.
        return ClientState.mainLogicStep != MainLogicStep.STEP_STARTUP
    }
}
