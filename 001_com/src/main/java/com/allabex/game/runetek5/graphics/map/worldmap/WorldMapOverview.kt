/*
 * Draws the whole-map overview into a box. It clears and clips the box, fits the map's aspect
 * ratio inside it, draws a cached rendering of the map and marks the current view rectangle. While
 * a highlight flash is active, it also blinks markers on matching map elements. The cached image
 * lives in ComponentMinimap.worldMapOverviewSprite and is rendered again only when it is missing
 * or the fitted size changes. Nothing beyond the clear is drawn until map assets report 100
 * percent loaded.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.DebugDisplay
import kotlin.jvm.JvmStatic

object WorldMapOverview {
    @JvmStatic
    fun drawWorldmapOverview(toolkit: AbstractToolkit, x: Int, y: Int, width: Int, height: Int) {
        toolkit.setClipping(x, y, width + x, y + height)
        toolkit.clearPixels(x, y, width, height, -16777216)

        if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
            return
        }

        // Fits the map inside the box. With a 1000x500 map and a 400x400 box, the ratio 0.5 gives
        // scaledHeight 200, and adjustedY then centres the image 100 px down.
        val aspectRatio = WorldMap.mapSizeY.toFloat() / WorldMap.mapSizeX.toFloat()
        var scaledWidth = width
        var scaledHeight = height

        if (aspectRatio < 1.0f) {
            scaledHeight = (aspectRatio * width).toInt()
        } else {
            scaledWidth = (height / aspectRatio).toInt()
        }

        var adjustedX = x + (width - scaledWidth) / 2
        var adjustedY = y + (height - scaledHeight) / 2

            if (ComponentMinimap.worldMapOverviewSprite == null || ComponentMinimap.worldMapOverviewSprite!!.spriteWidth != scaledWidth || ComponentMinimap.worldMapOverviewSprite!!.spriteHeight != scaledHeight) {
                // The map top (mapSquareAbsY + mapSizeY) goes to the screen top, so map Y grows
                // upward while screen Y grows downward. The rendered result is then captured as a
                // sprite at the same place.
                WorldMap.setViewportBounds(
                    WorldMap.mapSquareAbsX,
                    WorldMap.mapSquareAbsY + WorldMap.mapSizeY,
                    WorldMap.mapSquareAbsX + WorldMap.mapSizeX,
                    WorldMap.mapSquareAbsY,
                    adjustedX,
                    adjustedY,
                    adjustedX + scaledWidth,
                    adjustedY + scaledHeight
                )
                WorldMap.renderMap(toolkit)
                ComponentMinimap.worldMapOverviewSprite = toolkit.createNativeSprite(adjustedX, adjustedY, scaledWidth, scaledHeight, false)
            }

            ComponentMinimap.worldMapOverviewSprite!!.draw(adjustedX, adjustedY)
            // Scales the view rectangle from tiles to overview pixels. Its Y is flipped the same
            // way and measured up from the overview's bottom edge.
            val backgroundWidth = scaledWidth * StaticMethods.worldMapViewWidth / WorldMap.mapSizeX
            val backgroundHeight = scaledHeight * ComponentMinimap.mapViewportScale / WorldMap.mapSizeY
            val backgroundX = adjustedX + (scaledWidth * DebugDisplay.worldMapViewLeftTileX / WorldMap.mapSizeX)
            val backgroundY = adjustedY + scaledHeight - (scaledHeight * WorldMapDisplay.viewBottomTileY / WorldMap.mapSizeY) - backgroundHeight
            var backgroundColor = -1996554240

            // One other Client.CURRENT_GAME value uses a different overlay colour.
            if (Game.STELLAR_DAWN == Client.CURRENT_GAME) {
                backgroundColor = -1996488705
            }

            toolkit.drawFilledRectangle(backgroundX, backgroundY, backgroundWidth, backgroundHeight, backgroundColor, 1)
            toolkit.drawRectangleOutline(backgroundX, backgroundY, backgroundWidth, backgroundHeight, backgroundColor, 0)

            if (JSObjectManager.highlightFlashCycles > 0) {
                val randomizedColor: Int
                // Turns the counter into a rise-and-fall value for the colour's top byte. For
                // example, 20 gives 100, 50 gives 250 and 80 gives 100.
                if (ServerEnvironment.flashCycleCounter > 50) {
                    randomizedColor = 500 - ServerEnvironment.flashCycleCounter * 5
                } else {
                    randomizedColor = ServerEnvironment.flashCycleCounter * 5
                }

                var mapCategory = WorldMap.worldMapCategories.getFirst() as WorldMapCategory?

                while (mapCategory != null) {
                    // Throws if MECTYPE_LIST has not been set.
                    val list = WorldMap.MECTYPE_LIST!!
                    val mectype = list.list(mapCategory.mecId)
                    if (WorldMapDisplay.shouldDraw(mectype)) {
                        // An exact mecId match is checked first. Otherwise an element is marked
                        // when its type's category equals the highlighted category, a test that is
                        // skipped while that id is -1.
                        if (mapCategory.mecId == WorldMapDisplay.someMecId) {
                            val mecStartX = adjustedX + (scaledWidth * mapCategory.absX / WorldMap.mapSizeX)
                            val mecStartY = adjustedY + (scaledHeight * (WorldMap.mapSizeY - mapCategory.absY) / WorldMap.mapSizeY)
                            // Draws a 4x4 marker centred on the element's overview position, using
                            // the same Y flip, with the flash value shifted into the top byte of
                            // the colour.
                            toolkit.clearPixels(mecStartX - 2, mecStartY - 2, 4, 4, (randomizedColor shl 24) or 16776960)
                        } else if (WorldMapDisplay.highlightedCategoryId != -1 && mectype!!.categoryId == WorldMapDisplay.highlightedCategoryId) {
                            val mecStartX = adjustedX + (scaledWidth * mapCategory.absX / WorldMap.mapSizeX)
                            val mecStartY = adjustedY + (scaledHeight * (WorldMap.mapSizeY - mapCategory.absY) / WorldMap.mapSizeY)
                            toolkit.clearPixels(mecStartX - 2, mecStartY - 2, 4, 4, (randomizedColor shl 24) or 16776960)
                        }
                    }
                    mapCategory = WorldMap.worldMapCategories.next() as WorldMapCategory?
                }
            }
    }
}
