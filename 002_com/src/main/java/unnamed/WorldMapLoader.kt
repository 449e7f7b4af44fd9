/*
 * Builds the world map over many calls during the loading screen, running one stage per call. The
 * stage is chosen by ComponentMinimap.mapAssetLoadingPercentage, which each stage moves forward,
 * so the caller must keep calling until it reaches 100. Results are left in shared fields of
 * WorldMap, WorldMapRenderer, WorldMapDisplay, MapList and the per-size font holders. Once the
 * area's data group is ready, WorldMapMemoryRelease.resetSceneAndCaches frees the scene before the
 * map is set up, and a keep-alive is sent after each heavy stage.
 */
package unnamed

import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.core.datastruct.key.Deque
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.statics.WorldMapRenderer

import java.awt.Component

import lang.gc

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

import util.random

internal object WorldMapLoader {
    /**
     * Handles multi-stage loading of world map assets and core components during the loading screen.
     *
     * Each call advances one stage, tracked by the loading percentage.
     *
     * **Loading Stages**:
     * - **below 10%**: Wait for the map area group, then reset the scene and caches
     * - **10%**: Initialize map coordinates, centre, zoom, overlay colours and cache sizes
     * - **20%**: Render the map
     * - **60%**: Load static elements and world map categories
     * - **70-88%**: Initialize Helvetica font variants at various sizes
     * - **otherwise**: Load the last font, complete loading, perform garbage collection
     *
     * Original method name: `a`
     *
     * @param textureSource The material provider used for the overlay colours.
     * @param toolkit The graphics toolkit used to render the map and create the fonts.
     */
    @JvmStatic
    @OriginalMember(
        owner = "client!rba",
        name = "a",
        descriptor = "(Lclient!d;Lclient!ha;I)V",
    )
    fun loadAssets(
        @OriginalArg(0) textureSource: MaterialProvider?,
        @OriginalArg(1) toolkit: Toolkit?,
    ) {
        // With no area selected nothing happens and the percentage keeps its value, so later calls
        // wait here.
        if (WorldMap.area == null) {
            return
        }
        // When the group is ready, the percentage becomes 10 without returning, so this same call
        // goes on into the set-up stage below.
        if (ComponentMinimap.mapAssetLoadingPercentage < 10) {
            val mapAreaResource = MapList.MAP_AREA_RESOURCE!!
            val mapArea = WorldMap.area!!
            val areaData = mapAreaResource.isGroupReady(mapArea.filenamePrefix)
            if (areaData) {
                WorldMapMemoryRelease.resetSceneAndCaches()
                ComponentMinimap.mapAssetLoadingPercentage = 10
            } else {
                val loadingPercentage = Resource.WORLD_MAP!!
                val groupCompletePercentage = loadingPercentage.getGroupCompletePercentage(mapArea.filenamePrefix)
                // This maps the group's download progress into 0-9, so the next call checks again;
                // for example, 57 becomes 5.
                ComponentMinimap.mapAssetLoadingPercentage = groupCompletePercentage / 10
                return
            }
        }
        if (ComponentMinimap.mapAssetLoadingPercentage == 10) {
            val locationArray = IntArray(3)
            var homeX = -1
            var homeY = -1
            val mapArea = WorldMap.area!!
            // The shift pair rounds down to a multiple of 64, so a displayMinZ of 3210 gives 3200
            // (3210 shr 6 = 50, then 50 shl 6 = 3200).
            WorldMap.mapSquareAbsX = (mapArea.displayMinZ shr 6) shl 6
            WorldMap.mapSquareAbsY = (mapArea.boundsMinX shr 6) shl 6
            // The size runs from the rounded origin to the end of the 64-tile square holding the
            // maximum: origin 3200 and max 3300 give 3264 + 64 - 3200 = 128.
            WorldMapRenderer.mapSizeX = ((mapArea.displayMaxX shr 6) shl 6) + 64 - WorldMap.mapSquareAbsX
            WorldMapRenderer.mapSizeY = ((mapArea.displayZ2 shr 6) shl 6) + 64 - WorldMap.mapSquareAbsY
            val sceneX = MapRegion.sceneBaseX
            val localPlayer = PlayerUpdate.MY_PLAYER!!
            // Shifting right by 9 divides the player's fine coordinate by 512 before the scene
            // base is added.
            val mapViewX = sceneX + (localPlayer.x shr 9)
            val mapViewZ = MapRegion.sceneBaseY + (localPlayer.z shr 9)
            // On success, slots 1 and 2 hold the display coordinates; they are made relative to
            // the map origin, and slot 0 is not read here.
            if (mapArea.convertSourceToDisplay(locationArray, mapViewX, mapViewZ, localPlayer.level)) {
                homeX = locationArray[1] - WorldMap.mapSquareAbsX
                homeY = locationArray[2] - WorldMap.mapSquareAbsY
            }
            // The player's own position centres the map only when no target position is flagged
            // and both offsets lie inside the map size.
            if (!LoginManager.worldMapUseTargetPosition && homeX >= 0 && WorldMapRenderer.mapSizeX > homeX && homeY >= 0 && WorldMapRenderer.mapSizeY > homeY) {
                // If random() returns values in [0, 1), each offset falls between -5 and 4, so the
                // centre lands a few tiles off the player.
                val noiseOffsetX = (random() * 10.0).toInt() - 5
                homeX += noiseOffsetX
                val noiseOffsetY = (random() * 10.0).toInt() - 5
                homeY += noiseOffsetY
                WorldMapDisplay.mapCenterX = homeX
                WorldMapDisplay.mapCenterY = homeY
            } else if (InterfaceComponentRenderer.worldMapRequestedScrollX != -1 && WorldMapDisplay.worldMapRequestedScrollY != -1) {
                val requestedScrollX = InterfaceComponentRenderer.worldMapRequestedScrollX
                val requestedScrollY = WorldMapDisplay.worldMapRequestedScrollY
                mapArea.convertDisplayToSource(locationArray, requestedScrollY, requestedScrollX)
                WorldMapDisplay.worldMapRequestedScrollY = -1
                InterfaceComponentRenderer.worldMapRequestedScrollX = -1
                WorldMapDisplay.mapCenterX = locationArray[1] - WorldMap.mapSquareAbsX
                WorldMapDisplay.mapCenterY = locationArray[2] - WorldMap.mapSquareAbsY
                LoginManager.worldMapUseTargetPosition = false
            } else {
                // The low 14 bits and the next 14 bits are unpacked; for example, (5 shl 14) or
                // 100 gives targetZoom 100 and targetMode 5.
                val targetZoom = mapArea.bitpackedPlacement and 0x3FFF
                val targetMode = mapArea.bitpackedPlacement shr 14 and 0x3FFF
                mapArea.convertDisplayToSource(locationArray, targetZoom, targetMode)
                WorldMapDisplay.mapCenterY = locationArray[2] - WorldMap.mapSquareAbsY
                WorldMapDisplay.mapCenterX = locationArray[1] - WorldMap.mapSquareAbsX
            }
            // A defaultZoom of 37, 50, 75, 100 or 200 maps to 3, 4, 6, 8 or 16; any other value
            // falls back to 8. The requested and current zoom are both set to it.
            if (mapArea.defaultZoom == 37) {
                WorldMapRenderer.requestedMapZoom = 3.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            } else if (mapArea.defaultZoom == 50) {
                WorldMapRenderer.requestedMapZoom = 4.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            } else if (mapArea.defaultZoom == 75) {
                WorldMapRenderer.requestedMapZoom = 6.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            } else if (mapArea.defaultZoom == 100) {
                WorldMapRenderer.requestedMapZoom = 8.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            } else if (mapArea.defaultZoom == 200) {
                WorldMapRenderer.requestedMapZoom = 16.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            } else {
                WorldMapRenderer.requestedMapZoom = 8.0f
                WorldMap.mapZoom = WorldMapRenderer.requestedMapZoom
            }
            // The truncated zoom is halved: 8.0 gives 4, 3.0 gives 1, and 16.0 gives 8.
            WorldMap.tileSize = WorldMap.mapZoom.toInt() shr 1
            WorldMap.tileShapePatterns = WorldMap.createTileShapePatterns(WorldMap.tileSize)
            // Clamping comes after the centre, the map size and the zoom are all set.
            WorldMapDisplay.clampMapCenter()
            WorldMap.allocateBuffers()
            // A new deque drops any click zones left from an earlier map.
            WorldMapInteraction.MEC_CLICKZONES = Deque()
            // Each load moves the hue offset by -2 to 2, and the change builds up across loads, so
            // it is clamped to [-8, 8] (lightness below to [-16, 16]).
            val noise = (random() * 5.0).toInt() - 2
            WorldMapRenderer.hueRandomisation += noise
            if (WorldMapRenderer.hueRandomisation < -8) {
                WorldMapRenderer.hueRandomisation = -8
            }
            if (WorldMapRenderer.hueRandomisation > 8) {
                WorldMapRenderer.hueRandomisation = 8
            }
            WorldMapRenderer.lightnessRandomisation += (random() * 5.0).toInt() - 2
            if (WorldMapRenderer.lightnessRandomisation < -16) {
                WorldMapRenderer.lightnessRandomisation = -16
            }
            if (WorldMapRenderer.lightnessRandomisation > 16) {
                WorldMapRenderer.lightnessRandomisation = 16
            }
            // Hue is divided by 4 and then shifted left by 10, so 5 gives 1024 and -8 gives -2048.
            // Lightness is halved with an arithmetic shift, so -3 gives -2.
            WorldMap.initOverlayColours(textureSource, WorldMapRenderer.hueRandomisation shr 2 shl 10, WorldMapRenderer.lightnessRandomisation shr 1)
            val mecTypeList = WorldMap.MECTYPE_LIST!!
            mecTypeList.setCacheSize(256, 1024)
            val mapSpriteTypeList = MapList.MAP_SPRITE_TYPE_LIST!!
            mapSpriteTypeList.setCacheSize(256, 256)
            val locTypeList = MapList.LOCTYPE_LIST!!
            locTypeList.setCacheSize(4096)
            val varbitTypeList = TypeLists.VARPBIT!!
            varbitTypeList.setCacheSize(256)
            // Setting 20 here means rendering waits for the next call.
            ComponentMinimap.mapAssetLoadingPercentage = 20
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 20) {
            // Keep-alives go out both before and after the render, so the connection gets one on
            // each side of it.
            BufferedConnectionContext.sendKeepAlive(true)
            MapList.renderMap(toolkit, WorldMapRenderer.hueRandomisation, WorldMapRenderer.lightnessRandomisation)
            // The next stage starts on the following call.
            ComponentMinimap.mapAssetLoadingPercentage = 60
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 60) {
            val mapAreaResource = MapList.MAP_AREA_RESOURCE!!
            val mapArea = WorldMap.area!!
            // The static elements group is optional. When it exists but is not yet ready, the call
            // returns with the percentage still at 60 and tries again next call.
            if (mapAreaResource.groupExists(mapArea.filenamePrefix + "_staticelements")) {
                val ready = mapAreaResource.isGroupReady(mapArea.filenamePrefix + "_staticelements")
                if (!ready) {
                    return
                }
                MapList.staticElements =
                    StaticElements.load(
                        mapAreaResource,
                        mapArea.filenamePrefix + "_staticelements",
                        LoginManager.memberWorld,
                    )
            } else {
                // With no such group, an empty StaticElements is used, so later code always finds
                // one set.
                MapList.staticElements = StaticElements(0)
            }
            // World map categories load only after the static elements are in place.
            MapList.loadWorldMapCategories()
            ComponentMinimap.mapAssetLoadingPercentage = 70
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 70) {
            // One font is built per call, and the percentage steps by 3 through 70, 73, 76, 79,
            // 82, 85 and 88 for sizes 11, 12, 14, 17, 19, 22 and 26.
            WorldMapHelvetica11.helvetica11Font = HelveticaFont(toolkit, 11, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 73
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 73) {
            WorldMapHelvetica12.helvetica12Font = HelveticaFont(toolkit, 12, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 76
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 76) {
            WorldMapHelvetica14.helvetica14Font = HelveticaFont(toolkit, 14, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 79
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 79) {
            WorldMapHelvetica17.helvetica17Font = HelveticaFont(toolkit, 17, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 82
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 82) {
            WorldMapHelvetica19.helvetica19Font = HelveticaFont(toolkit, 19, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 85
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 85) {
            WorldMapHelvetica22.helvetica22Font = HelveticaFont(toolkit, 22, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 88
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else if (ComponentMinimap.mapAssetLoadingPercentage == 88) {
            WorldMapHelvetica26.helvetica26Font = HelveticaFont(toolkit, 26, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 91
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
        } else {
            WorldMapHelvetica30.helvetica30Font = HelveticaFont(toolkit, 30, true, GameShell.gameCanvas as Component)
            ComponentMinimap.mapAssetLoadingPercentage = 100
            BufferedConnectionContext.sendKeepAlive(true)
            GameShell.resetDrawCache()
            gc()
        }
    }
}
