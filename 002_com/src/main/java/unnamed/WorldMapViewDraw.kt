/*
 * Draws the world map panel for one frame. While ComponentMinimap.mapAssetLoadingPercentage is
 * below 100, it keeps asking WorldMapLoader for assets and shows a progress bar instead of the
 * map. Once loading is done, it works out the visible map rectangle from the centre and the zoom,
 * stores it in WorldMap and Camera, and passes it to WorldMap.setView. It then draws tiles,
 * element information and the plugin overlay, in that order. It also advances the highlight flash
 * timer and can draw a frame rate and memory readout.
 */
package unnamed

import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.plugin.PluginWorldMap
import com.allabex.game.runetek5.scene.culling.Culling
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.client.menu.MiniMenu

import lang.PlatformRuntime

/**
 * Draws the world map view, or a loading bar while its assets are still loading.
 */
object WorldMapViewDraw {

    @JvmStatic
    fun drawWorldmap(left: Int, width: Int, height: Int, toolkit: Toolkit?, top: Int, textureSource: MaterialProvider?) {
        var viewLeft: Int
        var viewRight: Int
        var viewBottom: Int
        var viewTop: Int

        // Loading is retried on every call, so the percentage can reach 100 during this frame and
        // the map is then drawn right away.
        if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
            WorldMapLoader.loadAssets(textureSource, toolkit)
        }
        toolkit!!.KA(left, top, left + width, top + height)

        if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
            val panelCenterX = left + width / 2
            val panelTop = top + height / 2 - 18 - 20
            toolkit.aa(left, top, width, height, 0xFF000000.toInt(), 0)
            toolkit.outlineRect(panelCenterX - 152, panelTop, 304, 34, AwtLoadingScreen.DEBUG_LOAD_OUTLINE_COLOR!![AwtLoadingScreen.DEBUG_DISPLAY_COLOR_INDEX]!!.rgb, 0)
            // The bar grows 3 pixels per percent inside the 304 pixel outline, so 50 percent fills
            // 150 of at most 300 pixels.
            toolkit.aa(panelCenterX - 150, panelTop + 2, 3 * ComponentMinimap.mapAssetLoadingPercentage, 30, AwtLoadingScreen.DEBUG_LOAD_COLOR!![AwtLoadingScreen.DEBUG_DISPLAY_COLOR_INDEX]!!.rgb, 0)
            MiniMenu.minimenuHeader!!.renderCentered(panelCenterX, AwtLoadingScreen.DEBUG_LOAD_TEXT_COLOR!![AwtLoadingScreen.DEBUG_DISPLAY_COLOR_INDEX]!!.rgb, LocalizedText.LOADING_MAP.get(ClientState.language), -1, panelTop + 20)
            return
        }

        // Half the view extent in map units is the panel size divided by mapZoom: a width of 800
        // at zoom 4.0 gives 200 on each side of the centre, a total of 400.
        val newMapViewX2 = WorldMapDisplay.mapCenterX + (width / WorldMap.mapZoom).toInt()
        val newMapViewY2: Int = (height / WorldMap.mapZoom).toInt() + WorldMapDisplay.mapCenterY
        val newCameraX = WorldMapDisplay.mapCenterX - (width / WorldMap.mapZoom).toInt()
        WorldMap.worldMapViewMinY = WorldMapDisplay.mapCenterY - (height / WorldMap.mapZoom).toInt()
        Camera.worldMapViewMinX = newCameraX
        val newCameraY = WorldMapDisplay.mapCenterY - (height / WorldMap.mapZoom).toInt()
        WorldMap.worldMapViewHeight = (2 * height / WorldMap.mapZoom).toInt()
        WorldMap.worldMapViewWidth = (2 * width / WorldMap.mapZoom).toInt()

        // Adding the map square origin turns these relative bounds into absolute coordinates;
        // viewTop takes the larger Y and viewBottom the smaller one.
        viewLeft = newCameraX + WorldMap.mapSquareAbsX
        viewTop = WorldMap.mapSquareAbsY + newMapViewY2
        viewRight = newMapViewX2 + WorldMap.mapSquareAbsX
        viewBottom = WorldMap.mapSquareAbsY + newCameraY
        WorldMap.setView(viewLeft, viewTop, viewRight, viewBottom, left, top, left + width, height + top + 1)
        MapList.drawTiles(toolkit)

        // The deque built while positioning elements goes straight to the information pass, so
        // positioning has to come first.
        val pendingLocs: Deque = MapList.positionElements(toolkit)
        WorldMapElementPass.renderInformation(pendingLocs, toolkit)
        PluginWorldMap.drawn(left, top, width, height, viewLeft, viewTop, WorldMap.mapZoom)

        // While flash cycles remain, each call counts down; whenever the counter reaches zero, one
        // cycle is used up and the counter restarts at 20.
        if (JSObjectManager.highlightFlashCycles > 0) {
            ServerEnvironment.flashCycleCounter--
            if (ServerEnvironment.flashCycleCounter == 0) {
                JSObjectManager.highlightFlashCycles--
                ServerEnvironment.flashCycleCounter = 20
            }
        }

        // Debug overlay with frame rate and memory use in the bottom-right corner.
        if (Culling.wallCullingEnabled) {
            val textX = left + width - 5
            var textY = height + top - 8
            FontManager.aClass68_4!!.renderRightAligned("Fps:" + Camera.fps, textY, 0xFFFF00, textX, -1)
            textY -= 15
            // Used heap is shown in KB and is drawn red above 65536 KB.
            val usedMemoryKb = ((PlatformRuntime.totalMemory() - PlatformRuntime.freeMemory()) / 1024L).toInt()
            val memoryColor = if (usedMemoryKb > 65536) 0xFF0000 else 0xFFFF00
            FontManager.aClass68_4!!.renderRightAligned("Mem:" + usedMemoryKb + "k", textY, memoryColor, textX, -1)
            textY -= 15
        }
    }
}
