package unnamed

import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction

/**
 * Helper owner for the world map release/reset work:
 * - preserve or clear the cached pending area id
 * - clear the active/cached worldmap roots and helper caches
 * - reset the loaded worldmap type-list caches
 * - reset the worldmap font roots and clear the loaded overview sprite
 */
object WorldMapRelease {

    /**
     * Releases the world map state and resets its caches.
     */
    @JvmStatic
    fun resetWorldmapCaches(preserveArea: Boolean) {
        // When preserving, the current area's element id is kept as pending so it can be reopened;
        // otherwise -1 marks no pending area.
        if (preserveArea && WorldMap.area != null) {
            WorldMapDisplay.pendingMapElementId = WorldMap.area!!.elementId
        } else {
            WorldMapDisplay.pendingMapElementId = -1
        }
        WorldMap.area = null

        WorldMap.worldmapComponent = null
        ComponentMinimap.mapAssetLoadingPercentage = 0
        // Clickzones become null here, so markers must not be rendered again until the list is
        // recreated.
        WorldMapInteraction.MEC_CLICKZONES = null
        WorldMap.freeBuffers()
        MapList.worldMapCategories.clear()

        WorldMapHelvetica22.helvetica22Font = null
        WorldMapHelvetica17.helvetica17Font = null
        ComponentMinimap.worldMapOverviewSprite = null
        WorldMapHelvetica11.helvetica11Font = null
        WorldMapHelvetica19.helvetica19Font = null
        WorldMapHelvetica26.helvetica26Font = null
        WorldMapHelvetica14.helvetica14Font = null
        MapList.staticElements = null
        WorldMapHelvetica12.helvetica12Font = null
        WorldMapDisplay.scrollTargetY = -1
        WorldMapDisplay.scrollTargetX = -1
        WorldMapHelvetica30.helvetica30Font = null

        // Type lists that may not be loaded are checked for null; the varbit list is assumed to
        // exist.
        if (WorldMap.MECTYPE_LIST != null) {
            WorldMap.MECTYPE_LIST!!.cacheReset()
            WorldMap.MECTYPE_LIST!!.setCacheSize(64, 128)
        }
        if (MapList.MAP_SPRITE_TYPE_LIST != null) {
            MapList.MAP_SPRITE_TYPE_LIST!!.setCacheSize(64, 64)
        }
        if (MapList.LOCTYPE_LIST != null) {
            MapList.LOCTYPE_LIST!!.setCacheSize(64)
        }
        TypeLists.VARPBIT!!.setCacheSize(64)
    }
}
