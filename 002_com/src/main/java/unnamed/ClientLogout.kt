/*
 * Tears down the in-game session, either back to the lobby or out to the login screen. The
 * connection is closed, and login state, feature screens, type caches, the map region, world map
 * caches, audio, player, NPC and ground item tables, camera, player vars and ping state are all
 * reset. The main logic step changes only at the end. Only the login-screen path notifies the
 * hosting page.
 */
package unnamed

import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.scene.RegionLoadingType
import com.allabex.game.runetek5.MidiChannelVolumeReset
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PingWorker
import com.allabex.game.runetek5.client.features.HdOptionsScreen
import com.allabex.game.runetek5.client.features.LootTrackerScreen
import com.allabex.game.runetek5.client.features.PluginManagerScreen
import com.allabex.game.runetek5.client.features.XpTrackerScreen
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.login.LoginStep
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.sound.player.song.SongPlayer
import com.allabex.game.runetek5.statics.BrowserJavaScript
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import kotlin.jvm.JvmStatic

import lang.gc

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

internal object ClientLogout {
    @OriginalMember(owner = "client!cfa", name = "a", descriptor = "(ZB)V")
    @JvmStatic
    fun logout(@OriginalArg(0) toLobby: Boolean) {
        // The connection is closed only if one exists, and it is nulled so later checks see none.
        if (Connection.connection != null) {
            Connection.connection!!.close()
            Connection.connection = null
        }

        LoginManager.loginStep = LoginStep.IDLE
        HdOptionsScreen.reset()
        PluginManagerScreen.reset()
        LootTrackerScreen.reset()
        XpTrackerScreen.reset()
        TypeLists.resetAllCaches()
        // Drops the scene and resets the collision maps of all four levels.
        Resource.mapRegion?.clear()

        GraphicsCache.resetWorldmapCaches(false)
        // gc runs after the caches and the region have been cleared, so their memory can be
        // reclaimed.
        gc()
        SongPlayer.fadeOutMusic()
        SoundEffectPlayer.soundJinglePlaying = false
        AreaSoundPlayer.currentMusicArchive = -1
        MidiChannelVolumeReset.resetChannelVolumes()
        AmbientSound.unlinkSounds(true)
        // The region's base, loading type and keys go back to none; the next rebuild sets them.
        Resource.mapRegion?.let { region ->
            region.baseCoordinates = CoordGrid(0, 0, 0)
            region.loadingType = RegionLoadingType.STANDARD
            region.xteas = emptyArray()
        }
        NPCList.previousAreaMode = 0

        // Every hint arrow slot is emptied, whatever the array's length.
        for (i in 0 until PlayerUpdate.HINT_ARROWS.size) {
            PlayerUpdate.HINT_ARROWS[i] = null
        }

        PlayerUpdate.reset()

        // Clears player slots 0 through 2047.
        for (i in 0 until 2048) {
            PlayerUpdate.players[i] = null
        }

        // The NPC index, map and count are reset together, so the next session starts with an
        // empty NPC list.
        Client.NPC_UPDATE_INDEX = 0
        Client.NPC_MAP.clear()
        Client.npcCount = 0
        Client.GROUND_ITEMS.clear()
        Camera.reset()
        PlayerVarDomain.varVerifyId = 0
        PlayerVarDomain.playerVarProvider!!.reset()
        WorldMapExitToolkitRestore.releaseWorldMapRestoreToolkit()
        WorldMapDisplay.clearHiddenElements()
        // A zero next-ping time and no pending ping leave no ping state from this session.
        BufferedConnectionContext.NEXT_PING_UPDATE_TO_SERVER = 0L
        PingWorker.pendingPing = null

        // The step change comes last, after all state has been reset.
        if (toLobby) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGGING_IN_FROM_GAME_TO_LOBBY)
        } else {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN)
            // Any Throwable from the browser call is ignored, so the logout finishes even when no
            // page can be called.
            try {
                BrowserJavaScript.callJavaScript(GameShell.applet, "loggedout")
            } catch (ignored: Throwable) {
            }
        }
    }
}
