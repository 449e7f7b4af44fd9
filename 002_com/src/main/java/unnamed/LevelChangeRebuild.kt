/*
 * Reacts to the local player's level differing from the one the scene was built for. If
 * animateBackgroundOverride is 0 and the levels differ, it starts a full map build at the current
 * base chunks. Otherwise it only refreshes the minimap's level and, off MY_PLAYER_PLANE, applies
 * the roof override.
 */
package unnamed

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.Scene

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

public object LevelChangeRebuild {
    @JvmStatic
    @OriginalMember(owner = "client!ri", name = "a", descriptor = "(B)V")
    public fun checkLevelChange() {
        // Both the preferences and the override setting must be loaded, or !! throws.
        val uid = GamePreferences.uid!!
        if (uid.animateBackgroundOverride!!.value == 0 && PlayerUpdate.currentLevel != MapRegion.mapBuildLevel) {
            MapBuildStart.performUpdate(MapRegion.mapBaseChunkY, MapRegion.mapCenterChunkX, MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD, false)
        } else {
            ComponentMinimap.updateMinimapLevel(ClientState.activeToolkit)

            if (PlayerUpdate.currentLevel != PlayerUpdate.MY_PLAYER_PLANE) {
                Scene.setRoofOverride()
            }
        }
    }
}
