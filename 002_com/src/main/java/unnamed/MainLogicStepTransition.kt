/*
 * Changes the client's main logic step and performs the side effects of leaving the old step and
 * entering the new one. Setting the current step again does nothing. Otherwise it starts any login
 * the new step needs and closes the game connection unless reconnecting. It opens the login or
 * lobby window, switches resource load types around map-build steps, and swaps title music and the
 * logged-in flag when crossing between in-game and out-of-game steps. ClientState.mainLogicStep
 * keeps the old step until every check is done, then is replaced before plugins and the pregame
 * host are notified.
 */
package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientStartup
import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.MapBuildStep
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.MidiChannelVolumeReset
import com.allabex.game.runetek5.UnloadedLocCount
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.PregameHost
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.defaults.EntityDefaults
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object MainLogicStepTransition {

    @OriginalMember(owner = "client!cea", name = "k", descriptor = "(II)V")
    @JvmStatic
    fun setMainLogicStep(@OriginalArg(1) step: MainLogicStep?) {
        // Returning early keeps a repeated request from starting a second login or restarting
        // music.
        if (step === ClientState.mainLogicStep) {
            return
        }

        // A non-null ssKey selects the stored-credential login; otherwise username and password
        // are sent. The same choice is made for each login step below.
        if (step === MainLogicStep.STEP_RECONNECTING) {
            if (LoginManager.ssKey == null) {
                LoginManager.worldLogin(LoginManager.loginPassword, LoginManager.loginWorld, LoginManager.loginUsername)
            } else {
                LoginManager.worldLoginWithStoredCredentials(LoginManager.loginWorld)
            }
        }

        // Reconnecting keeps the existing game connection; every other new step closes it and
        // clears the reference.
        if (step !== MainLogicStep.STEP_RECONNECTING && WorldConnection.gameConnection != null) {
            WorldConnection.gameConnection!!.close()
            WorldConnection.gameConnection = null
        }

        if (step === MainLogicStep.STEP_LOGIN_SCREEN) {
            // Passing true only when the login window is not already the base window avoids
            // tearing down and reloading the same interface.
            // The login screen entry is ClientStartup's (the run path's copy of LoginScreenEntry).
            ClientStartup.preparePlayer(ClientState.BASE_WINDOW_ID != Client.ENTITY_DEFAULTS!!.loginInterfaceId)
        }

        // As for the login screen, true is passed only when the lobby window is not already the
        // base window.
        if (step === MainLogicStep.STEP_LOBBY_SCREEN) {
            LobbyEntry.openLobby(Client.ENTITY_DEFAULTS!!.lobbyWindow != ClientState.BASE_WINDOW_ID)
        }

        // Steps ending in the lobby start a lobby login; those ending in the game start a world
        // login on loginWorld.
        if (step === MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_LOBBY) {
            if (LoginManager.ssKey == null) {
                LoginManager.lobbyLogin(LoginManager.loginUsername, LoginManager.loginPassword)
            } else {
                LoginManager.lobbyLoginWithStoredCredentials()
            }
        } else if (step === MainLogicStep.STEP_LOGGING_IN_FROM_LOGINSCREEN_TO_GAME) {
            if (LoginManager.ssKey == null) {
                LoginManager.worldLogin(LoginManager.loginPassword, LoginManager.loginWorld, LoginManager.loginUsername)
            } else {
                LoginManager.worldLoginWithStoredCredentials(LoginManager.loginWorld)
            }
        } else if (step === MainLogicStep.STEP_LOGGING_IN_FROM_LOBBYSCREEN_TO_GAME) {
            if (LoginManager.ssKey == null) {
                LoginManager.worldLogin(LoginManager.loginPassword, LoginManager.loginWorld, LoginManager.loginUsername)
            } else {
                LoginManager.worldLoginWithStoredCredentials(LoginManager.loginWorld)
            }
        } else if (step === MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY) {
            if (LoginManager.ssKey == null) {
                LoginManager.lobbyLogin(LoginManager.loginUsername, LoginManager.loginPassword)
            } else {
                LoginManager.lobbyLoginWithStoredCredentials()
            }
        }

        // Leaving a map-build step sets loadType 2 on these resources, and entering one sets 1. If
        // both old and new steps are map builds, this block runs and the next overwrites it,
        // leaving 1.
        if (MainLogicManager.isMapBuildStep(ClientState.mainLogicStep)) {
            Resource.CONFIG!!.loadType = 2
            Resource.ENUM!!.loadType = 2
            Resource.LOC!!.loadType = 2
            Resource.NPC!!.loadType = 2
            Resource.OBJ!!.loadType = 2
            Resource.SEQ!!.loadType = 2
            Resource.GFX!!.loadType = 2
        }

        if (MainLogicManager.isMapBuildStep(step)) {
            // Map-build progress counters restart from zero, the max unloaded loc count and total
            // map count are set to 1, and the worldmap caches are reset.
            MapBuildStep.maxUnloadedLocCount = 1
            MapBuildStep.mapLoadingStage = 0
            MapBuildStep.totalMapCount = 1
            UnloadedLocCount.unloadedLocCount = 0
            MapBuildStep.pendingMapFileCount = 0
            GraphicsCache.resetWorldmapCaches(true)
            Resource.CONFIG!!.loadType = 1
            Resource.ENUM!!.loadType = 1
            Resource.LOC!!.loadType = 1
            Resource.NPC!!.loadType = 1
            Resource.OBJ!!.loadType = 1
            Resource.SEQ!!.loadType = 1
            Resource.GFX!!.loadType = 1
        }

        if (step === MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD || step === MainLogicStep.STEP_LOGIN_SCREEN) {
            ToolbarRefresh.refreshToolbar()
        }

        // Outside-game means STEP_LOADING_2, a login-screen step or a lobby step. Login screen to
        // lobby keeps both flags true and changes nothing; lobby to a game step flips them, fading
        // music out and sending logged-in true.
        val isOutsideGame = step === MainLogicStep.STEP_LOADING_2 || MainLogicManager.isLoginScreenStep(step) || MainLogicManager.inLobby(step)
        val wasOutsideGame = ClientState.mainLogicStep === MainLogicStep.STEP_LOADING_2 || MainLogicManager.isLoginScreenStep(ClientState.mainLogicStep) || MainLogicManager.inLobby(ClientState.mainLogicStep)
        if (isOutsideGame != wasOutsideGame) {
            if (isOutsideGame) {
                AreaSoundPlayer.currentMusicArchive = AreaSoundPlayer.titlescreenMusicArchive
                val uid = GamePreferences.uid!!
                val musicVolume = uid.musicVolume!!
                // A music volume of 0 only fades music out; any other volume starts the
                // title-screen archive at that volume and resets the MIDI channel volumes.
                if (musicVolume.value == 0) {
                    SongPlayer.fadeOutMusic()
                } else {
                    AreaSoundPlayer.musicSourceUpdate(Resource.MUSIC!!, AreaSoundPlayer.titlescreenMusicArchive, musicVolume.value)
                    MidiChannelVolumeReset.resetChannelVolumes()
                }
                Resource.remoteFileRequesterJs5!!.writeLoggedIn(false)
            } else {
                SongPlayer.fadeOutMusic()
                Resource.remoteFileRequesterJs5!!.writeLoggedIn(true)
            }
        }

        // Map-build and reconnecting steps render the last frame before the step switches.
        if (MainLogicManager.isMapBuildStep(step) || step === MainLogicStep.STEP_RECONNECTING) {
            ClientState.activeToolkit!!.renderLastFrame()
        }

        // Assigned last because every check above compares against the old step; the listeners
        // then see the new one.
        ClientState.mainLogicStep = step
        PluginRuntime.stepChanged()
        PregameHost.stepChanged(step)
    }
}
