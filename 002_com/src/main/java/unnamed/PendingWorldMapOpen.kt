/*
 * Opens the world map for a pending map element if one is set, then resets the pending id to -1 so
 * each request opens only once.
 */
package unnamed

import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

public object PendingWorldMapOpen {
    @JvmStatic
    @OriginalMember(owner = "client!ab", name = "a", descriptor = "(I)V")
    public fun openPendingWorldMap() {
        if (WorldMapDisplay.pendingMapElementId != -1) {
            WorldMapOpener.setWorldMap(false, -1, -1, WorldMapDisplay.pendingMapElementId)
            WorldMapDisplay.pendingMapElementId = -1
        }
    }

}
