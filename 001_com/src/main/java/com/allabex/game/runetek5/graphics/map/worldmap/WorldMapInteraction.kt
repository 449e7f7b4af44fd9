/*
 * Keeps the shared click-zone collection and turns a zoom percentage into
 * WorldMap.requestedMapZoom, where 100 maps to 8.0 and the other listed steps scale from that.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.NodeCollection
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

object WorldMapInteraction {
    @JvmField var MEC_CLICKZONES: NodeCollection? = null

    @JvmStatic
    fun requestZoomChange(zoomPercent: Int) {
        // Unlisted percentages leave the requested zoom unchanged, but scrollTargetY is reset to
        // -1 in every case.
        when (zoomPercent) {
            37 -> WorldMap.requestedMapZoom = 3.0f
            50 -> WorldMap.requestedMapZoom = 4.0f
            75 -> WorldMap.requestedMapZoom = 6.0f
            100 -> WorldMap.requestedMapZoom = 8.0f
            200 -> WorldMap.requestedMapZoom = 16.0f
        }
        WorldMapDisplay.scrollTargetY = -1
    }
}
