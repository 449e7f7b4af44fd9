/*
 * Describes one world map area read from a cache file: its names, flags and zoom, and a list of
 * rectangular placements that each link a block of game tiles to a block of map tiles. list parses
 * the file, fills the placements and then computes the overall map bounds. The conversion methods
 * walk the placements and use the first one that contains the point. renderWorldmapAreaText draws
 * a label whose lines come from WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.graphics.font.HelveticaFont
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.scene.MapSize
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class WorldMapElement(
    elementId: Int,
    filenamePrefix: String,
    displayName: String,
    bitpackedPlacement: Int,
    color: Int,
    shouldRender: Boolean,
    defaultZoomLevel: Int,
    mapsizeId: Int
) : CacheableNode() {

    @JvmField val elementId: Int
    @JvmField val filenamePrefix: String
    @JvmField val displayName: String
    @JvmField val bitpackedPlacement: Int
    @JvmField var shouldRender: Boolean
    @JvmField var defaultZoomLevel: Int
    /**
     * The four bounds fields hold the union of all placements' map rectangles and are filled by
     * recalculateBounds.
     */
    @JvmField var boundsMinX = 0
    @JvmField var boundsMaxX = 0
    @JvmField var boundsMinY = 0
    @JvmField var boundsMaxY = 0
    @JvmField var color = -1
    @JvmField val worldMapPlacements: NodeCollection

    init {
        this.elementId = elementId
        this.filenamePrefix = filenamePrefix
        this.displayName = displayName
        this.bitpackedPlacement = bitpackedPlacement
        this.shouldRender = shouldRender
        this.defaultZoomLevel = -1
        // The minimums start high so that the first placement lowers them. With no placements they
        // stay at 12800 while the maximums stay at 0.
        this.boundsMinX = 12800
        this.boundsMinY = 12800
        this.color = color
        this.defaultZoomLevel = defaultZoomLevel
        // A stored 255 is read as zoom level 0.
        if (this.defaultZoomLevel == 255) {
            this.defaultZoomLevel = 0
        }
        MapSize.get(mapsizeId)
        this.worldMapPlacements = NodeCollection()
    }

    /**
     * Converts a map tile to a game tile by writing [plane, x, y] into position and returning
     * true. If no placement covers the map tile, position is left untouched and the result is
     * false.
     */
    fun mapToGameCoords(mapX: Int, mapY: Int, position: IntArray): Boolean {
        var placement = worldMapPlacements.getFirst() as WorldMapPlacement?
        while (placement != null) {
            if (placement.withinMapBounds(mapX, mapY)) {
                placement.mapToGameCoords(mapX, mapY, position)
                return true
            }
            placement = worldMapPlacements.next() as WorldMapPlacement?
        }
        return false
    }

    /**
     * Converts the other way and ignores the plane. The first placement whose game rectangle holds
     * the tile is used, and position[0] is always set to 0.
     */
    fun gameToMapCoords(x: Int, y: Int, cacheInto: IntArray): Boolean {
        var placement = worldMapPlacements.getFirst() as WorldMapPlacement?
        while (placement != null) {
            if (placement.withinBounds(x, y)) {
                placement.cache(x, y, cacheInto)
                return true
            }
            placement = worldMapPlacements.next() as WorldMapPlacement?
        }
        return false
    }

    /**
     * Works like gameToMapCoords, but only placements on the given plane qualify.
     */
    fun gameToMapCoordsForPlane(plane: Int, x: Int, y: Int, cacheInto: IntArray): Boolean {
        var placement = worldMapPlacements.getFirst() as WorldMapPlacement?
        while (placement != null) {
            if (placement.withinPlaneBounds(plane, x, y)) {
                placement.cache(x, y, cacheInto)
                return true
            }
            placement = worldMapPlacements.next() as WorldMapPlacement?
        }
        return false
    }

    /** gameToMapCoordsForPlane under the name the world map loader and plugins use. */
    fun convertSourceToDisplay(cacheInto: IntArray, x: Int, y: Int, plane: Int): Boolean =
        gameToMapCoordsForPlane(plane, x, y, cacheInto)

    /** gameToMapCoords on any plane, under the callers' name; they pass the tile as (y, x). */
    fun convertDisplayToSource(cacheInto: IntArray, y: Int, x: Int): Boolean =
        gameToMapCoords(x, y, cacheInto)

    fun recalculateBounds() {
        // Resets the bounds before taking the union, so removed or changed placements don't leave
        // old extents behind.
        boundsMinX = 12800
        boundsMaxX = 0
        boundsMinY = 12800
        boundsMaxY = 0

        var placement = worldMapPlacements.getFirst() as WorldMapPlacement?
        while (placement != null) {
            if (placement.mapMinX < boundsMinX) {
                boundsMinX = placement.mapMinX
            }
            if (placement.mapMaxX > boundsMaxX) {
                boundsMaxX = placement.mapMaxX
            }
            if (placement.mapMinY < boundsMinY) {
                boundsMinY = placement.mapMinY
            }
            if (placement.mapMaxY > boundsMaxY) {
                boundsMaxY = placement.mapMaxY
            }
            placement = worldMapPlacements.next() as WorldMapPlacement?
        }
    }

    /**
     * Returns true as soon as any placement's game rectangle holds the tile.
     */
    fun allElementsInBounds(x: Int, y: Int): Boolean {
        var placement = worldMapPlacements.getFirst() as WorldMapPlacement?
        while (placement != null) {
            if (placement.withinBounds(x, y)) {
                return true
            }
            placement = worldMapPlacements.next() as WorldMapPlacement?
        }
        return false
    }

    companion object {
        @JvmStatic
        fun list(resourceProvider: Js5ResourceProvider, arhiveId: Int, fileId: Int): WorldMapElement {
            // The !! throws if the provider returns no file.
            val file = resourceProvider.getFile(arhiveId, fileId)
            val buffer = Packet(file!!)
            // File layout: two strings and two ints, then three unsigned bytes for the render flag
            // (1 means true), the zoom and the map size id.
            val def = WorldMapElement(
                fileId,
                buffer.readString(),
                buffer.readString(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readUByte() == 1,
                buffer.readUByte(),
                buffer.readUByte()
            )
            // A count byte follows, then for each placement one unsigned byte for the plane and
            // eight unsigned shorts in constructor order.
            val count = buffer.readUByte()
            for (index in 0 until count) {
                // addFirst reverses file order, so when placements overlap, the one last in the
                // file is found first by the conversion methods.
                def.worldMapPlacements.addFirst(
                    WorldMapPlacement(
                        buffer.readUByte(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort(),
                        buffer.readUShort()
                    )
                )
            }
            // Runs only after every placement has been added, since the bounds are taken from the
            // list.
            def.recalculateBounds()
            return def
        }

        @JvmStatic
        fun renderWorldmapAreaText(
            toolkit: AbstractToolkit,
            category: WorldMapCategory,
            mectype: MECType,
            lineCount: Int,
            x: Int,
            y: Int,
            maxTextWidth: Int,
            font: HelveticaFont
        ) {
            // The box starts 5 px left of a text block centred on x and is maxTextWidth + 10 wide.
            val rectX = x - maxTextWidth / 2 - 5
            val rectY = y + 2

            if (mectype.backgroundColor != 0) {
                // The height works out to lineCount * lineHeight - 1, so 2 lines of 12 px give 23.
                // The fill and the outline are each drawn only when their colour is non-zero.
                toolkit.clearPixels(rectX, rectY, maxTextWidth + 10, y + lineCount * font.lineHeight - rectY + 1, mectype.backgroundColor)
            }

            if (mectype.outlineColor != 0) {
                toolkit.drawOpaqueRectangle(rectX, rectY, maxTextWidth + 10, y + lineCount * font.lineHeight - rectY + 1, mectype.outlineColor)
            }

            var textColor = mectype.defaultTextColor
            // A mouse-over colour of -1 means the default colour is kept while hovering.
            if (category.isMouseOver && mectype.mouseOverTextColor != -1) {
                textColor = mectype.mouseOverTextColor
            }

            var currentY = y
            for (line in 0 until lineCount) {
                val lineText = WorldMapDisplay.RENDERED_WORLDMAP_AREA_NAMELINES[line]
                // Null lines are skipped and don't advance the Y position.
                if (lineText != null) {
                    // Every line except the last loses its final four characters before it is
                    // drawn.
                    val s: String = if (line < lineCount - 1) {
                        lineText.substring(0, lineText.length - 4)
                    } else {
                        lineText
                    }

                    val areaNameLine = s
                    font.drawClippedText(toolkit, areaNameLine, x, currentY, textColor)
                    currentY += font.lineHeight
                }
            }
        }
    }
}
