/*
 * Opens the world map on an area: it first either clears the world map caches or, when the toolkit
 * preference is not 0, records that toolkit and calls ToolkitSwitch.loadAssets, and then stores
 * the requested scroll position and the target flag before setting the area.
 */
package unnamed

import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.preference.GamePreferences

/**
 * Opens the world map on the given area, resetting the world map caches or switching the toolkit first.
 */
object WorldMapOpener {

    @JvmStatic
    fun setWorldMap(
        useTargetPosition: Boolean,
        scrollY: Int,
        scrollX: Int,
        mapAreaId: Int,
    ) {
        // Passing false discards any pending element id by setting it to -1.
        if (GamePreferences.uid!!.toolkit!!.value == 0) {
            WorldMapRelease.resetWorldmapCaches(false)
        } else {
            WorldMap.savedToolkitId = GamePreferences.uid!!.toolkit!!.value
            ToolkitSwitch.loadAssets(true, 0)
        }

        LoginManager.worldMapUseTargetPosition = useTargetPosition
        WorldMapDisplay.worldMapRequestedScrollY = scrollY
        InterfaceComponentRenderer.worldMapRequestedScrollX = scrollX
        WorldMap.setArea(mapAreaId)
    }
}
