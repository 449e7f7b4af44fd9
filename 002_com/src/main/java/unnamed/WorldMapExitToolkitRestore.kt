package unnamed

import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import kotlin.jvm.JvmStatic

/**
 * The world map runs on toolkit 0: opening it remembers the toolkit in use (WorldMap.savedToolkitId)
 * and switches. Leaving the game with the map open switches back.
 */
public object WorldMapExitToolkitRestore {
    @JvmStatic
    public fun releaseWorldMapRestoreToolkit() {
        val saved = WorldMap.savedToolkitId
        // Only ids above 0 are restored. Clearing to -1 first makes a repeat call do nothing.
        if (saved > 0) {
            WorldMap.savedToolkitId = -1
            ToolkitSwitch.loadAssets(true, saved)
        }
    }
}
