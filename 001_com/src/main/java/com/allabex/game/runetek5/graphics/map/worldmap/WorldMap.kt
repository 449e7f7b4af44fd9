/*
 * Keeps the state for the flat world map and the code that fills and draws it. The first
 * initialize overload loads every map element from the details archive, and fetch picks the
 * current one. initialize() then sizes the per-tile arrays from mapSizeX and mapSizeY, and
 * calculateRunetekPalette must run after it to fill the overlay colours. loadMapTileData decodes
 * the element's area file through prepareMapdata, turns underlay ids into blended colours and
 * collects map categories. Each frame, drawWorldmap derives the visible tiles from the zoom and
 * stores them with setViewportBounds; renderMap then paints floors and walls with renderTile and
 * icons with renderObjectSprites, relative to mapSquareAbsX and mapSquareAbsY.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.JSObjectManager
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.flo.FloType
import com.allabex.game.runetek5.config.flo.FloTypeList
import com.allabex.game.runetek5.config.flu.FluType
import com.allabex.game.runetek5.config.flu.FluTypeList
import com.allabex.game.runetek5.config.mapsprite.MapSpriteType
import com.allabex.game.runetek5.config.mapsprite.MapSpriteTypeList
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.config.mec.MECType
import com.allabex.game.runetek5.config.mec.MECTypeList
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.plugin.PluginWorldMap
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.DebugDisplay
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.vardomain.VarDomain

import java.util.ArrayList

/**
 * Holds all state as mutable fields shared by every method, so the loading calls must have filled
 * the arrays before renderMap reads them.
 */
public object WorldMap {
/** Toolkit id in use when the map was opened (the map runs on toolkit 0), -1 when none is saved. */
@JvmField
public var savedToolkitId: Int = -1


/**
 * Absolute tile X of the map's origin; every per-tile array and the view bounds are relative to
 * it, so absolute X 3300 with an origin of 3200 lands in column 100.
 */
@JvmField
public var mapSquareAbsX: Int = 0

/**
 * Absolute tile Y of the map's origin, used the same way for rows.
 */
@JvmField
public var mapSquareAbsY: Int = 0

/**
 * Red byte of each base-level tile's blended underlay colour; with the matching value in
 * underlayGreenBlue it forms a 24-bit RGB, and 0 in both means no underlay. Allocated by
 * loadMapTileData, not by initialize().
 */
@JvmField
public var underlayRgbColors: ByteArray? = null

/**
 * Leftmost visible tile column relative to mapSquareAbsX; negative when the view reaches past the
 * map's left edge.
 */
@JvmField
public var tileViewStartX: Int = 0

/**
 * Visible tile row at the top of the view, relative to mapSquareAbsY; rows grow upward on screen,
 * so this is the larger Y bound.
 */
@JvmField
public var tileViewEndY: Int = 0

/**
 * drawWorldmap treats this as twice the number of pixels drawn per tile.
 */
@JvmField
public var mapZoom: Float = 0f

@JvmField
public var requestedMapZoom: Float = 0f

/**
 * Random value from -5 to 5: Math.random() * 11 gives 0 up to under 11, truncation gives 0 to 10,
 * then 5 is subtracted.
 */
@JvmField
public var hueRandomisation: Int = (Math.random() * 11.0).toInt() - 5

/**
 * Random value from -8 to 8, derived the same way from a factor of 17.
 */
@JvmField
public var lightnessRandomisation: Int = (Math.random() * 17.0).toInt() - 8

/**
 * Category markers collected by buildMapCategories and loadWorldMapCategories, then given screen
 * positions by positionAllCategories.
 */
@JvmField
public val worldMapCategories: NodeCollection = NodeCollection()

@JvmField
public var MAP_AREA_RESOURCE: Js5ResourceProvider? = null

@JvmField
public var LOCTYPE_LIST: ObjectTypeList? = null

@JvmField
public var MECTYPE_LIST: MECTypeList? = null

@JvmField
public var MAP_SPRITE_TYPE_LIST: MapSpriteTypeList? = null

@JvmField
public var PLAYER_VAR_PROVIDER: VarDomain? = null

@JvmField
public var tileViewEndX: Int = 0

@JvmField
public var tileViewStartY: Int = 0

@JvmField
public var pixelViewStartX: Int = 0

@JvmField
public var pixelViewStartY: Int = 0

@JvmField
public var pixelViewEndX: Int = 0

@JvmField
public var pixelViewEndY: Int = 0

/**
 * Map elements keyed by elementId, filled by the first initialize overload and searched by fetch,
 * poll, getMapDef and getRenderedElements.
 */
@JvmField
public val WORLDMAP_DEFS: IterableNodeMap<WorldMapElement> = IterableNodeMap<WorldMapElement>(16)

/**
 * Element currently shown. When its color is not -1, that colour fills tiles that are outside the
 * map or empty. The parameterless load methods also read from it.
 */
@JvmField
public var staticElement: WorldMapElement? = null

/**
 * One-element scratch array that lets a tile holding a single loc id reuse the array-based
 * renderTile and renderObjectSprites; it is overwritten for every such tile.
 */
@JvmField
public val LOC_ON_TILE: IntArray = IntArray(1)

/**
 * Companion scratch array holding that single loc's shape and rotation byte.
 */
@JvmField
public val SHAPE_AND_ROTATION_ON_TILE: ByteArray = ByteArray(1)

@JvmField
public var FLOTYPE_LIST: FloTypeList? = null

@JvmField
public var FLUTYPE_LIST: FluTypeList? = null

/**
 * Overlay fill patterns indexed by shape minus one, then by rotation, and handed to the toolkit by
 * renderWorldmapTile.
 */
@JvmField
public var tileShapePatterns: Array<Array<ByteArray>>? = null

/**
 * When 0, renderWorldmapTile draws nothing, so shaped overlays larger than one pixel are left out.
 */
@JvmField
public var halfZoomLevel: Int = 0

@JvmField
public var staticElements: StaticElements? = null

/**
 * Map width in tiles; the per-tile arrays use index x + y * mapSizeX, and worldMapTiles has
 * mapSizeX shr 6 columns of 64-tile squares.
 */
@JvmField
public var mapSizeX: Int = 0

@JvmField
public var mapSizeY: Int = 0

/**
 * Base-level underlay id per tile, one-based into FLUTYPE_LIST with 0 meaning none; set to null
 * once loadMapTileData has turned it into colours.
 */
@JvmField
public var underlayIds: ByteArray? = null

/**
 * Base-level overlay id per tile, read as unsigned; 0 means no overlay, and other values index
 * overlayFloorColors directly.
 */
@JvmField
public var overlayIds: ByteArray? = null

/**
 * Base-level overlay shape in the low six bits and its rotation in bits 6 and 7.
 */
@JvmField
public var tileShapeAndRotations: ByteArray? = null

/**
 * Locs on each base-level tile: null for none, a boxed Int for exactly one loc, or a LocOnWorldMap
 * for several.
 */
@JvmField
public var tileDrawInfo: Array<Any?>? = null

/**
 * Shape and rotation byte of the single loc stored as an Int in tileDrawInfo; not read for other
 * tiles.
 */
@JvmField
public var shapesAndRotations: ByteArray? = null

/**
 * Tiles of levels 1 to 3, indexed by level minus one, then by map square column and row relative
 * to the origin's square. Each list holds only the tiles that the area file gave for that level.
 */
@JvmField
public var worldMapTiles: Array<Array<Array<ArrayList<TileOnWorldMap>?>>>? = null

/**
 * Opaque ARGB colour per overlay id. Slot 0 stands for no overlay, and calculateRunetekPalette
 * fills slot n + 1 from FloType n.
 */
@JvmField
public var overlayFloorColors: IntArray? = null

/**
 * Green and blue bytes of each base-level tile's underlay colour, paired with underlayRgbColors.
 */
@JvmField
public var underlayGreenBlue: ShortArray? = null

@JvmField
public var worldmapComponent: Component? = null

/**
 * Stores the config lists and variable provider and rebuilds WORLDMAP_DEFS; the load and draw
 * methods dereference these fields with !!, so this must run before them.
 */
@JvmStatic
public fun initialize(
    areaResource: Js5ResourceProvider,
    floTypeList: FloTypeList,
    fluTypeList: FluTypeList,
    locTypeList: ObjectTypeList,
    mecTypeList: MECTypeList,
    mapSpriteTypeList: MapSpriteTypeList,
    varProvider: VarDomain
  ) {
    MAP_AREA_RESOURCE = areaResource
    FLOTYPE_LIST = floTypeList
    FLUTYPE_LIST = fluTypeList
    LOCTYPE_LIST = locTypeList
    MECTYPE_LIST = mecTypeList
    MAP_SPRITE_TYPE_LIST = mapSpriteTypeList
    PLAYER_VAR_PROVIDER = varProvider
    // Clearing first means a second call replaces the element list instead of adding to it.
    WORLDMAP_DEFS.clear()
    val detailsArchiveId: Int = MAP_AREA_RESOURCE!!.getArchiveId("details")
    // A null id list skips the loading loop, so only the registration below touches the cleared
    // map.
    val archiveFileIds: IntArray? = MAP_AREA_RESOURCE!!.getValidFileIds(detailsArchiveId)
    if (archiveFileIds != null) {
      for (index: Int in 0..<archiveFileIds.size) {
        val mapElement: WorldMapElement =
            WorldMapElement.list(MAP_AREA_RESOURCE!!, detailsArchiveId, archiveFileIds[index])
        // Keyed by the element's own id, so fetch and poll find it by that id rather than by file
        // id.
        WORLDMAP_DEFS.put(mapElement, mapElement.elementId)
      }
    }
    SanctumMapArea.register(WORLDMAP_DEFS)
    // getOverlayFloorColor and decodeUnderlayColors read ColorUtil's tables, so those are set up
    // here before any colour work.
    ColorUtil.initializeTables(true, false)
  }

/**
 * Allocates the base-level arrays and the upper-level square grid for the current mapSizeX and
 * mapSizeY, dropping old contents. mapSizeX, mapSizeY and FLOTYPE_LIST must be set first, and this
 * must run before loadMapTileData and calculateRunetekPalette. Example: a 640 by 512 tile map gets
 * 327680-entry arrays and a 3 by 10 by 8 square grid.
 */
@JvmStatic
public fun initialize() {
    underlayIds = ByteArray(mapSizeX * mapSizeY)
    overlayIds = ByteArray(mapSizeX * mapSizeY)
    tileShapeAndRotations = ByteArray(mapSizeX * mapSizeY)
    // Every tile starts with no loc, and prepareMapdata only overwrites an entry when a tile lists
    // locs.
    tileDrawInfo = Array<Any?>(mapSizeX * mapSizeY) { null }
    shapesAndRotations = ByteArray(mapSizeX * mapSizeY)
    worldMapTiles = Array(3) {
        Array(mapSizeX shr 6) {
            arrayOfNulls<ArrayList<TileOnWorldMap>>(mapSizeY shr 6)
        }
    }
    // One slot more than the overlay count, because overlay ids on tiles are shifted up by one to
    // leave 0 for no overlay.
    overlayFloorColors = IntArray(FLOTYPE_LIST!!.totalFileCount + 1)
}

/**
 * Collects every element that has shouldRender set and whose allElementsInBounds accepts the
 * coordinate, walking WORLDMAP_DEFS with first and next. Returns an empty queue when none match.
 */
@JvmStatic
public fun getRenderedElements(coordX: Int, coordY: Int): Queue<WorldMapElement> {
    val renderedElements: Queue<WorldMapElement> = Queue<WorldMapElement>()
    var mapElement: WorldMapElement? = WORLDMAP_DEFS.first() as? WorldMapElement
    while (mapElement != null) {
      if (mapElement.shouldRender && mapElement.allElementsInBounds(coordX, coordY)) {
          renderedElements.insert(mapElement)
      }
      mapElement = WORLDMAP_DEFS.next() as? WorldMapElement
    }
    return renderedElements
}

/**
 * Makes the element with this id current for the parameterless loaders and the draw code. An
 * unknown id sets staticElement to null, which the later !! reads would reject.
 */
@JvmStatic
public fun fetch(elementId: Int) {
    staticElement = WORLDMAP_DEFS.get(elementId) as? WorldMapElement
}

/**
 * Looks up an element by id without changing staticElement; returns null when the id is unknown.
 */
@JvmStatic
public fun poll(elementId: Int): WorldMapElement? {
    return WORLDMAP_DEFS.get(elementId) as? WorldMapElement
}

/**
 * Draws the visible part of the map. pixelsPerTileX and pixelsPerTileY are 16.16 fixed point, so
 * 262144 means 4 pixels per tile. The base level is painted in two passes, floors and walls first
 * and icons second, so no later floor covers an icon. Each upper level then repeats both passes
 * from its tile lists.
 */
@JvmStatic
public fun renderMap(toolkit: AbstractToolkit, pixelsPerTileX: Int, pixelsPerTileY: Int) {
    // When either alternative renderer reports that it has drawn the frame, the default drawing
    // below is skipped.
    if (SanctumWorldMapArt.render(toolkit, pixelsPerTileX, pixelsPerTileY)) {
        return
    }
    if (WorldMapHd.render(toolkit, pixelsPerTileX, pixelsPerTileY)) {
        return
    }
    var tileCountX: Int = tileViewEndX - tileViewStartX
    var tileCountY: Int = tileViewEndY - tileViewStartY
    // Adds one column for the partly visible tile at the right edge, unless the view already ends
    // at the map's edge. Example: start 10 and end 50 on a 64-wide map give 41 columns.
    if (tileViewEndX < mapSizeX) {
        tileCountX++
    }
    if (tileViewEndY < mapSizeY) {
        tileCountY++
    }
    for (tileX: Int in 0..<tileCountX) {
        // Column edges come from the tile index times the scale, shifted down 16 bits, which
        // spreads rounding evenly. At 1.5 pixels per tile (98304), columns 0, 1 and 2 start at 0,
        // 1 and 3, giving widths 1, 2 and 1.
        val startX: Int = (tileX * pixelsPerTileX shr 16) + pixelViewStartX
        val endX: Int = ((tileX + 1) * pixelsPerTileX shr 16) + pixelViewStartX
        val width: Int = endX - startX
        // Zoomed far out, a column can round to zero pixels, and it is skipped.
        if (width <= 0) {
            continue
        }
        val mapTileX: Int = tileX + tileViewStartX
        // Whole columns outside the map are filled row by row without reading any per-tile array,
        // whose index would be out of range.
        if (mapTileX < 0 || mapTileX >= mapSizeX) {
            // Outside the map: element colour, a checkerboard, or the last overlay colour
            for (tileY: Int in 0..<tileCountY) {
                // Rows are measured up from pixelViewEndY, so tile row 0 sits at the bottom; at 4
                // pixels per tile, row 0 spans pixelViewEndY - 4 to pixelViewEndY.
                val startY: Int = pixelViewEndY - ((pixelsPerTileY * (tileY + 1)) shr 16)
                val endY: Int = pixelViewEndY - ((tileY * pixelsPerTileY) shr 16)
                val height: Int = endY - startY
                // Fallback colour: the element's colour made opaque when it is set. Otherwise bit
                // 2 of tileX + tileViewStartX is compared with bit 2 of tileY + tileViewEndY,
                // alternating 4-tile blocks between a fixed colour and the colour of the last
                // loaded overlay.
                val tileColor: Int =
                    if (staticElement!!.color != -1)
                        -16777216 or staticElement!!.color
                    else if (tileX + tileViewStartX and 4 != tileY + tileViewEndY and 4)
                        -11840664
                    else
                        overlayFloorColors!![FLOTYPE_LIST!!.lastLoadedOverlayId + 1]
                var overlayFloorColor: Int = tileColor
                // A zero colour would draw nothing visible, so it becomes opaque black instead.
                if (overlayFloorColor == 0) {
                    overlayFloorColor = -16777216
                }
                toolkit.drawFilledRectangle(startX, startY, width, height, overlayFloorColor, 0)
            }
            continue
        }
        for (tileY: Int in 0..<tileCountY) {
            val startY: Int = pixelViewEndY - ((pixelsPerTileY * (tileY + 1)) shr 16)
            val endY: Int = pixelViewEndY - ((tileY * pixelsPerTileY) shr 16)
            val height: Int = endY - startY
            if (height <= 0) {
                continue
            }
            val mapTileY: Int = tileY + tileViewStartY
            // Row-major index shared by all base-level arrays: column 5, row 2 on a 64-wide map is
            // 133.
            val tileIndex: Int = mapTileX + mapTileY * mapSizeX
            var underlayColor: Int = 0
            var overlayId: Int = 0
            var drawnTile: Any? = null
            // Rows above or below the map keep the zero defaults, which sends them to the fallback
            // fill below.
            if (mapTileY >= 0 && mapTileY < mapSizeY) {
                // Rebuilds the 24-bit underlay colour from its red byte and green-blue short;
                // opaque alpha is added only when the colour is non-zero, so 0 keeps meaning no
                // underlay.
                underlayColor = (underlayRgbColors!![tileIndex].toInt() and 255) shl 16 or (underlayGreenBlue!![tileIndex].toInt() and 65535)
                if (underlayColor != 0) {
                    underlayColor = underlayColor or -16777216
                }
                overlayId = overlayIds!![tileIndex].toInt() and 255
                drawnTile = tileDrawInfo!![tileIndex]
            }
            // Tiles with no underlay, overlay or loc get the same fallback fill as tiles outside
            // the map.
            if (underlayColor == 0 && overlayId == 0 && drawnTile == null) {
                val tileColor: Int =
                    if (staticElement!!.color != -1)
                        -16777216 or staticElement!!.color
                    else if (tileX + tileViewStartX and 4 != tileY + tileViewEndY and 4)
                        -11840664
                    else
                        overlayFloorColors!![FLOTYPE_LIST!!.lastLoadedOverlayId + 1]
                underlayColor = tileColor
                if (underlayColor == 0) {
                    underlayColor = -16777216
                }
                toolkit.drawFilledRectangle(startX, startY, width, height, underlayColor, 0)
                continue
            }
            if (drawnTile != null) {
                // Several locs already arrive as arrays; a single loc is boxed as Int and copied
                // into the scratch arrays, so renderTile gets one form either way.
                if (drawnTile is LocOnWorldMap) {
                    renderTile(
                        toolkit,
                        startX,
                        startY,
                        width,
                        height,
                        underlayColor,
                        overlayId,
                        tileShapeAndRotations!![tileIndex].toInt(),
                        drawnTile.locIds,
                        drawnTile.shapeAndRotation,
                        true
                    )
                } else {
                    val locId: Int = drawnTile as Int
                    LOC_ON_TILE[0] = locId
                    SHAPE_AND_ROTATION_ON_TILE[0] = shapesAndRotations!![tileIndex]
                    renderTile(
                        toolkit,
                        startX,
                        startY,
                        width,
                        height,
                        underlayColor,
                        overlayId,
                        tileShapeAndRotations!![tileIndex].toInt(),
                        LOC_ON_TILE,
                        SHAPE_AND_ROTATION_ON_TILE,
                        true
                    )
                }
            } else {
                // No locs on this tile, so only the floor is drawn.
                renderTile(
                    toolkit,
                    startX,
                    startY,
                    width,
                    height,
                    underlayColor,
                    overlayId,
                    tileShapeAndRotations!![tileIndex].toInt(),
                    null,
                    null,
                    true
                )
            }
        }
    }
    // Icons are placed in a second loop that reaches 16 tiles past every edge. renderObjectSprites
    // draws upward and rightward from a tile's bottom-left corner, so an icon anchored just
    // outside the view can still draw the part that reaches into it.
    for (tileX: Int in -16..<tileCountX + 16) {
        val startX: Int = (tileX * pixelsPerTileX shr 16) + pixelViewStartX
        val endX: Int = ((tileX + 1) * pixelsPerTileX shr 16) + pixelViewStartX
        val width: Int = endX - startX
        if (width <= 0) {
            continue
        }
        val mapTileX: Int = tileX + tileViewStartX
        // Unlike the first loop, positions outside the map draw nothing here.
        if (mapTileX < 0 || mapTileX >= mapSizeX) {
            continue
        }
        for (tileY: Int in -16..<tileCountY + 16) {
            val startY: Int = pixelViewEndY - ((pixelsPerTileY * (tileY + 1)) shr 16)
            val endY: Int = pixelViewEndY - ((tileY * pixelsPerTileY) shr 16)
            val height: Int = endY - startY
            if (height <= 0) {
                continue
            }
            val mapTileY: Int = tileY + tileViewStartY
            if (mapTileY < 0 || mapTileY >= mapSizeY) {
                continue
            }
            val drawnTile: Any? = tileDrawInfo!![mapTileX + mapTileY * mapSizeX]
            if (drawnTile != null) {
                if (drawnTile is LocOnWorldMap) {
                    renderObjectSprites(
                        toolkit,
                        startX,
                        startY,
                        width,
                        height,
                        drawnTile.locIds,
                        drawnTile.shapeAndRotation
                    )
                } else {
                    val locId: Int = drawnTile as Int
                    LOC_ON_TILE[0] = locId
                    SHAPE_AND_ROTATION_ON_TILE[0] = shapesAndRotations!![mapTileX + mapTileY * mapSizeX]
                    renderObjectSprites(toolkit, startX, startY, width, height, LOC_ON_TILE, SHAPE_AND_ROTATION_ON_TILE)
                }
            } else {
                renderObjectSprites(toolkit, startX, startY, width, height, null, null)
            }
        }
    }
    // Clamps the visible range of 64-tile map squares to the grid, so upper-level lists outside it
    // are never read. Example: a view from column -20 to 300 on a 256-wide map covers squares 0 to
    // 3.
    val mapSquareStartX: Int = tileViewStartX shr 6
    val mapSquareStartY: Int = tileViewStartY shr 6
    val mapSquareStartXClamped: Int = if (mapSquareStartX < 0) 0 else mapSquareStartX
    val mapSquareStartYClamped: Int = if (mapSquareStartY < 0) 0 else mapSquareStartY
    val tmpMapSquareEndX: Int = tileViewEndX shr 6
    var mapSquareEndY: Int = tileViewEndY shr 6
    val mapSquareEndX: Int = if (tmpMapSquareEndX >= worldMapTiles!![0].size)
        worldMapTiles!![0].size - 1
    else
        tmpMapSquareEndX
    if (mapSquareEndY >= worldMapTiles!![0][0].size) {
        mapSquareEndY = worldMapTiles!![0][0].size - 1
    }
    // Planes go from level 1 to level 3 so higher levels paint over lower ones; within each plane,
    // floors come before icons.
    for (plane: Int in 0..<3) {
        for (mapSquareX: Int in mapSquareStartXClamped..mapSquareEndX) {
            for (mapSquareY: Int in mapSquareStartYClamped..mapSquareEndY) {
                val tiles: ArrayList<TileOnWorldMap>? = worldMapTiles!![plane][mapSquareX][mapSquareY]
                if (tiles != null) {
                    // Absolute tile origin of the square is ((mapSquareAbsX shr 6) + mapSquareX)
                    // shl 6: with origin 3200 and square 2, this is 3328.
                    val absX: Int = (mapSquareAbsX shr 6) + mapSquareX shl 6
                    val absY: Int = (mapSquareAbsY shr 6) + mapSquareY shl 6
                    for (tile: TileOnWorldMap in tiles) {
                      // Turns the square origin plus the tile's position inside the square back
                      // into a view-relative column.
                      val viewTileX = absX + tile.mapsquarePosX - mapSquareAbsX - tileViewStartX
                      val viewTileY = absY + tile.mapsquarePosY - mapSquareAbsY - tileViewStartY
                      val pixelX = pixelViewStartX + (viewTileX * pixelsPerTileX shr 16)
                      val pixelEndX = pixelViewStartX + ((viewTileX + 1) * pixelsPerTileX shr 16)
                      val pixelY = pixelViewEndY - ((viewTileY + 1) * pixelsPerTileY shr 16)
                      val pixelEndY = pixelViewEndY - (viewTileY * pixelsPerTileY shr 16)
                      // clearPixels is false here, so empty underlays and overlays on an upper
                      // level leave the lower level showing through.
                      renderTile(
                            toolkit,
                            pixelX,
                            pixelY,
                            pixelEndX - pixelX,
                            pixelEndY - pixelY,
                          tile.underlayIdOrColor,
                          tile.overlayId.toInt() and 255,
                          tile.tileShapeAndRotation.toInt(),
                          tile.locIds,
                          tile.shapeAndRotations,
                          false
                      )
                    }
                }
            }
        }
        for (mapSquareX: Int in mapSquareStartXClamped..mapSquareEndX) {
            for (mapSquareY: Int in mapSquareStartYClamped..mapSquareEndY) {
                val tiles: ArrayList<TileOnWorldMap>? = worldMapTiles!![plane][mapSquareX][mapSquareY]
                if (tiles != null) {
                    val absX: Int = (mapSquareAbsX shr 6) + mapSquareX shl 6
                    val absY: Int = (mapSquareAbsY shr 6) + mapSquareY shl 6
                    for (tile: TileOnWorldMap in tiles) {
                      val viewTileX = absX + tile.mapsquarePosX - mapSquareAbsX - tileViewStartX
                      val viewTileY = absY + tile.mapsquarePosY - mapSquareAbsY - tileViewStartY
                      val pixelX = pixelViewStartX + (viewTileX * pixelsPerTileX shr 16)
                      val pixelEndX = pixelViewStartX + ((viewTileX + 1) * pixelsPerTileX shr 16)
                      val pixelY = pixelViewEndY - ((viewTileY + 1) * pixelsPerTileY shr 16)
                      val pixelEndY = pixelViewEndY - (viewTileY * pixelsPerTileY shr 16)
                      renderObjectSprites(
                            toolkit,
                            pixelX,
                            pixelY,
                            pixelEndX - pixelX,
                            pixelEndY - pixelY,
                            tile.locIds,
                          tile.shapeAndRotations
                      )
                    }
                }
            }
        }
    }
}

/**
 * Fills overlayFloorColors for every FloType id, writing id n to slot n + 1 with the given hue and
 * lightness offsets. initialize() must first have allocated the array with totalFileCount + 1
 * slots.
 */
@JvmStatic
public fun calculateRunetekPalette(materialProvider: MaterialProvider, hueOffset: Int, lightnessOffset: Int) {
    val totalFileCount: Int = FLOTYPE_LIST!!.totalFileCount
    for (overlayId: Int in 0..<totalFileCount) {
      overlayFloorColors!![overlayId + 1] =
          getOverlayFloorColor(materialProvider, overlayId, hueOffset, lightnessOffset)
    }
}

/**
 * Derives the 16.16 scale from the current view bounds, as the single-argument renderMap does, and
 * positions every stored category with it. Example: 400 pixels over 100 tiles gives 262144.
 */
@JvmStatic
public fun getViewportCategories(): NodeCollection {
    val tileCountX: Int = tileViewEndX - tileViewStartX
    val tileCountY: Int = tileViewEndY - tileViewStartY
    val pixelsPerTileX: Int = (pixelViewEndX - pixelViewStartX shl 16) / tileCountX
    val pixelsPerTileY: Int = (pixelViewEndY - pixelViewStartY shl 16) / tileCountY
    return positionAllCategories(pixelsPerTileX, pixelsPerTileY)
}

/**
 * Adds categories for the loaded tiles to the shared worldMapCategories.
 */
@JvmStatic
public fun buildMapCategories() {
    buildMapCategories(worldMapCategories)
}

/**
 * Adds a WorldMapCategory at map-relative tile coordinates for every loc on every level whose map
 * category is not -1. A loc with alternative ids is first swapped for the variant that
 * PLAYER_VAR_PROVIDER selects, keeping its own category when none is selected. Entries go to the
 * front, and the collection is not cleared first, so each call adds to what is already there.
 */
@JvmStatic
public fun buildMapCategories(categories: NodeCollection) {
    for (x: Int in 0..<mapSizeX) {
        for (y: Int in 0..<mapSizeY) {
            // Base-level locs come from tileDrawInfo, whose null, Int or LocOnWorldMap form
            // decides how the ids are read.
            val drawInfo: Any? = tileDrawInfo!![x + y * mapSizeX]
            if (drawInfo != null) {
                var locType: ObjectType
                var mecId: Int
                if (drawInfo is LocOnWorldMap) {
                    for (index: Int in 0..<drawInfo.locIds.size) {
                        locType = LOCTYPE_LIST!!.list(drawInfo.locIds[index])!!
                        mecId = locType.mapCategoryid
                        if (locType.alternativeIds != null) {
                            // The variant's category replaces the base one whenever a variant
                            // exists, so a variant with category -1 hides the marker.
                            val multiLoc: ObjectType? = locType.getMultiLoc(PLAYER_VAR_PROVIDER!!)
                            if (multiLoc != null) {
                                locType = multiLoc
                                mecId = locType.mapCategoryid
                            }
                        }
                        if (mecId != -1) {
                            val category: WorldMapCategory = WorldMapCategory(mecId)
                            category.absX = x
                            category.absY = y
                            categories.addFirst(category)
                        }
                    }
                } else {
                    val locId: Int = drawInfo as Int
                    locType = LOCTYPE_LIST!!.list(locId)!!
                    mecId = locType.mapCategoryid
                    if (locType.alternativeIds != null) {
                        val multiLoc: ObjectType? = locType.getMultiLoc(PLAYER_VAR_PROVIDER!!)
                        if (multiLoc != null) {
                            locType = multiLoc
                            mecId = locType.mapCategoryid
                        }
                    }
                    if (mecId != -1) {
                        val category: WorldMapCategory = WorldMapCategory(mecId)
                        category.absX = x
                        category.absY = y
                        categories.addFirst(category)
                    }
                }
            }
        }
    }
    // Upper-level tiles store their position inside the square, so their map coordinates are
    // rebuilt from the square's absolute origin.
    for (plane: Int in 0..<3) {
        for (mapSquareX: Int in 0..<worldMapTiles!![0].size) {
            for (mapSquareY: Int in 0..<worldMapTiles!![0][0].size) {
                val tiles: ArrayList<TileOnWorldMap>? = worldMapTiles!![plane][mapSquareX][mapSquareY]
                if (tiles != null) {
                    for (tile: TileOnWorldMap in tiles) {
                        if (tile.locIds == null) {
                            continue
                        }
                        for (index: Int in 0..<tile.locIds!!.size) {
                            var locType: ObjectType =
                                LOCTYPE_LIST!!.list(tile.locIds!![index])!!
                            var mecId: Int = locType.mapCategoryid
                            if (locType.alternativeIds != null) {
                                val multiLoc: ObjectType? = locType.getMultiLoc(PLAYER_VAR_PROVIDER!!)
                                if (multiLoc != null) {
                                    locType = multiLoc
                                    mecId = locType.mapCategoryid
                                }
                            }
                            if (mecId != -1) {
                                val category: WorldMapCategory = WorldMapCategory(mecId)
                                // Same formula that renderMap uses: square origin plus position in
                                // the square, minus the map origin.
                                category.absX = ((mapSquareAbsX shr 6) + mapSquareX shl 6) + tile.mapsquarePosX - mapSquareAbsX
                                category.absY = ((mapSquareAbsY shr 6) + mapSquareY shl 6) + tile.mapsquarePosY - mapSquareAbsY
                                categories.addFirst(category)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Drops the per-tile arrays. Element definitions, staticElement and the view bounds stay, and
 * initialize() must run again before the next load.
 */
@JvmStatic
public fun reset() {
    underlayIds = null
    underlayRgbColors = null
    underlayGreenBlue = null
    overlayIds = null
    tileShapeAndRotations = null
    tileDrawInfo = null
    shapesAndRotations = null
    worldMapTiles = null
    overlayFloorColors = null
}

/**
 * Stores the view in map-relative tiles and in pixels. The parameters come in the order start X,
 * end Y, end X, start Y, where end Y is the top of the view because rows grow upward. Example:
 * absolute start X 3250 with origin 3200 gives tileViewStartX 50.
 */
@JvmStatic
public fun setViewportBounds(
    absTileStartX: Int,
    absTileEndY: Int,
    absTileEndX: Int,
    absTileStartY: Int,
    pixelStartX: Int,
    pixelStartY: Int,
    pixelEndX: Int,
    pixelEndY: Int
  ) {
    tileViewStartX = absTileStartX - mapSquareAbsX
    tileViewEndY = absTileEndY - mapSquareAbsY
    tileViewEndX = absTileEndX - mapSquareAbsX
    tileViewStartY = absTileStartY - mapSquareAbsY
    pixelViewStartX = pixelStartX
    pixelViewStartY = pixelStartY
    pixelViewEndX = pixelEndX
    pixelViewEndY = pixelEndY
}

/**
 * Paints one tile's floor and its wall lines into a pixel rectangle; icons are drawn separately by
 * renderObjectSprites. With clearPixels true, the floor is always painted. With it false, as for
 * upper levels, a tile with no underlay or overlay draws nothing and a zero overlay colour is
 * skipped, so lower levels show through.
 */
@JvmStatic
public fun renderTile(
    toolkit: AbstractToolkit,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    underlayColor: Int,
    overlayId: Int,
    tileShapeAndRotation: Int,
    locIds: IntArray?,
    locShapesAndRotations: ByteArray?,
    clearPixels: Boolean
  ) {
    if (clearPixels || underlayColor != 0 || overlayId > 0) {
        // Without an overlay the whole rectangle takes the underlay colour, which may be 0 when
        // clearPixels forced the draw.
        if (overlayId == 0) {
            toolkit.drawFilledRectangle(x, y, width, height, underlayColor, 0)
        } else {
            val shape: Int = tileShapeAndRotation and 63
            // Unshaped overlays, and tiles only one pixel wide or high where a pattern cannot
            // show, are filled flat with the overlay colour.
            if (shape == 0 || width <= 1 || height <= 1) {
                val floorColor: Int = overlayFloorColors!![overlayId]
                if (clearPixels || floorColor != 0) {
                    toolkit.drawFilledRectangle(x, y, width, height, floorColor, 0)
                }
            } else {
                // clearType is 0 for base-level tiles and 1 for upper-level ones, and it is passed
                // on to the toolkit's pattern fill.
                val clearType: Int = if (clearPixels) 0 else 1
                renderWorldmapTile(
                    toolkit,
                    tileShapePatterns!!,
                    halfZoomLevel,
                    x,
                    y,
                    underlayColor,
                    overlayFloorColors!![overlayId],
                    width,
                    height,
                    shape,
                    tileShapeAndRotation shr 6 and 3,
                    clearType
                )
            }
        }
    }
    if (locIds != null) {
        // Last pixel column and row inside the rectangle, where right and bottom walls are drawn.
        val endX: Int = if (width == 1) x else x + width - 1
        val endY: Int = if (height == 1) y else y + height - 1
        for (index: Int in 0..<locIds.size) {
            // Only the four wall shapes become lines here; locs of other shapes draw nothing in
            // this method.
            val shape: Int = locShapesAndRotations!![index].toInt() and 63
            if (
                shape != ObjectShapes.WALL_STRAIGHT.shape &&
                shape != ObjectShapes.WALL_WHOLE_CORNER.shape &&
                shape != ObjectShapes.WALL_STRAIGHT_CORNER.shape &&
                shape != ObjectShapes.WALL_INTERACT.shape
              ) {
                continue
            }
            val locType: ObjectType = LOCTYPE_LIST!!.list(locIds[index])!!
            // A loc that has a map icon is left to renderObjectSprites and draws no line.
            if (locType.mapIconId != -1) {
                continue
            }
            var color: Int = -3355444
            // Locs whose hasActions equals 1 use a second line colour.
            if (locType.hasActions == 1) {
                color = -3407872
            }
            // Rotation sits in bits 6 and 7 of the same byte as the shape.
            val rotation = locShapesAndRotations[index].toInt() shr 6 and 3
            // Straight walls: rotation 0 draws the left edge, 1 the top, 2 the right and 3 the
            // bottom.
            if (shape == ObjectShapes.WALL_STRAIGHT.shape) {
                when (rotation) {
                    0 -> toolkit.drawTransparentVerticalLine(x, y, height, color, 0)
                    1 -> toolkit.drawTransparentHorizontalLine(x, y, width, color, 0)
                    2 -> toolkit.drawTransparentVerticalLine(endX, y, height, color, 0)
                    else -> toolkit.drawTransparentHorizontalLine(x, endY, width, color, 0)
                }
            } else if (shape == ObjectShapes.WALL_WHOLE_CORNER.shape) {
                // Whole corners draw a vertical edge in colour -1 plus a horizontal edge in the
                // wall colour. The corner turns clockwise from top-left at rotation 0 to
                // bottom-left at rotation 3.
                when (rotation) {
                    0 -> {
                        toolkit.drawTransparentVerticalLine(x, y, height, -1, 0)
                        toolkit.drawTransparentHorizontalLine(x, y, width, color, 0)
                    }
                    1 -> {
                        toolkit.drawTransparentVerticalLine(endX, y, height, -1, 0)
                        toolkit.drawTransparentHorizontalLine(x, y, width, color, 0)
                    }
                    2 -> {
                        toolkit.drawTransparentVerticalLine(endX, y, height, -1, 0)
                        toolkit.drawTransparentHorizontalLine(x, endY, width, color, 0)
                    }
                    else -> {
                        toolkit.drawTransparentVerticalLine(x, y, height, -1, 0)
                        toolkit.drawTransparentHorizontalLine(x, endY, width, color, 0)
                    }
                }
            } else if (shape == ObjectShapes.WALL_STRAIGHT_CORNER.shape) {
                // Straight corners are a single pixel: top-left for rotation 0, moving clockwise
                // to bottom-left for rotation 3.
                when (rotation) {
                    0 -> toolkit.drawTransparentHorizontalLine(x, y, 1, color, 0)
                    1 -> toolkit.drawTransparentHorizontalLine(endX, y, 1, color, 0)
                    2 -> toolkit.drawTransparentHorizontalLine(endX, endY, 1, color, 0)
                    else -> toolkit.drawTransparentHorizontalLine(x, endY, 1, color, 0)
                }
            } else if (shape == ObjectShapes.WALL_INTERACT.shape) {
                // Diagonal walls step one pixel per row for height rows. Rotations 0 and 2 run
                // from bottom-left to top-right, while 1 and 3 run from top-left to bottom-right.
                if (rotation == 0 || rotation == 2) {
                    for (i1: Int in 0..<height) {
                        toolkit.drawTransparentHorizontalLine(i1 + x, endY - i1, 1, color, 0)
                    }
                } else {
                    for (i1: Int in 0..<height) {
                        toolkit.drawTransparentHorizontalLine(i1 + x, i1 + y, 1, color, 0)
                    }
                }
            }
        }
    }
}

/**
 * Adds the static element markers of the current element to the shared worldMapCategories.
 */
@JvmStatic
public fun loadWorldMapCategories() {
    loadWorldMapCategories(staticElement!!, staticElements!!, worldMapCategories)
}

/**
 * Adds a WorldMapCategory for each static element that element.gameToMapCoordsForPlane places on
 * this map, converted to map-relative tiles; elements it rejects are skipped.
 */
@JvmStatic
public fun loadWorldMapCategories(element: WorldMapElement, elements: StaticElements, categories: NodeCollection) {
    val placement: IntArray = IntArray(3)
    for (index: Int in 0..<elements.elementCount) {
        // Unpacks the plane from bits 28 and 29, X from bits 14 to 27 and Y from the low 14 bits;
        // plane 1 at 3200, 3210 is packed as (1 shl 28) or (3200 shl 14) or 3210.
        val addToMap: Boolean =
            element.gameToMapCoordsForPlane(
                elements.bitpackedPlacement[index] shr 28 and 3,
                elements.bitpackedPlacement[index] shr 14 and 16383,
                elements.bitpackedPlacement[index] and 16383,
                placement
            )
        if (addToMap) {
            val category: WorldMapCategory = WorldMapCategory(elements.mapCategoryIds[index])
            // placement[1] and placement[2] hold the mapped X and Y written by
            // gameToMapCoordsForPlane; slot 0 is not read here.
            category.absX = placement[1] - mapSquareAbsX
            category.absY = placement[2] - mapSquareAbsY
            categories.addFirst(category)
        }
    }
}

/**
 * Converts a category's map-relative tile position to screen pixels with the 16.16 scale,
 * measuring Y up from pixelViewEndY. Example: tile 30 with view start 10 at 262144 lands 80 pixels
 * right of pixelViewStartX.
 */
@JvmStatic
public fun positionCategory(category: WorldMapCategory, pixelsPerTileX: Int, pixelsPerTileY: Int) {
    category.screenX =
        pixelViewStartX + (pixelsPerTileX * (category.absX - tileViewStartX) shr 16)
    category.screenY =
        pixelViewEndY - (pixelsPerTileY * (category.absY - tileViewStartY) shr 16)
}

/**
 * Draws a category's outline from its MEC type. offsets holds X,Y tile offset pairs from the
 * category's tile; these are mapped to pixels, filled as a polygon, then stroked edge by edge,
 * closing from the last point back to the first. Nothing is drawn when offsets is null.
 */
@JvmStatic
public fun renderCategoryLines(toolkit: AbstractToolkit, category: WorldMapCategory, mecType: MECType) {
    if (mecType.offsets != null) {
        val polygonPoints: IntArray = IntArray(mecType.offsets!!.size)
        for (index: Int in 0..<(polygonPoints.size / 2)) {
            val tmpPolygonX: Int = category.absX + mecType.offsets!![index * 2]
            val tmpPolygonY: Int = category.absY + mecType.offsets!![index * 2 + 1]
            // Uses a plain integer proportion instead of the 16.16 scale: with 400 pixels over 100
            // tiles, a point 25 tiles in lands 100 pixels from the left.
            polygonPoints[index * 2] =
                pixelViewStartX +
                        (pixelViewEndX - pixelViewStartX) * (tmpPolygonX - tileViewStartX) /
                        (tileViewEndX - tileViewStartX)
            polygonPoints[index * 2 + 1] =
                pixelViewEndY -
                        (pixelViewEndY - pixelViewStartY) * (tmpPolygonY - tileViewStartY) /
                        (tileViewEndY - tileViewStartY)
        }
        WorldMapRasterManager.fillPolygon(toolkit, polygonPoints, mecType.lineColor)
        if (mecType.dashLineSpacing > 0) {
            var startX: Int
            var startY: Int
            var endX: Int
            var endY: Int
            var tmpX: Int
            var tmpY: Int
            // Dashed edges: edge i runs from point i to point i + 1 and takes its colour through
            // colorPointers[i].
            for (index: Int in 0..<polygonPoints.size / 2 - 1) {
                startX = polygonPoints[index * 2]
                startY = polygonPoints[index * 2 + 1]
                endX = polygonPoints[(index + 1) * 2]
                endY = polygonPoints[(index + 1) * 2 + 1]
                // The ends are swapped so each dashed edge starts at its left end, or at its upper
                // end when vertical, whatever order the points are listed in.
                if (endX < startX) {
                    tmpX = startX
                    tmpY = startY
                    startX = endX
                    startY = endY
                    endX = tmpX
                    endY = tmpY
                } else if (endX == startX && endY < startY) {
                    tmpY = startY
                    startY = endY
                    endY = tmpY
                }
                toolkit.drawLine(
                    startX,
                    startY,
                    endX,
                    endY,
                    mecType.colors!![mecType.colorPointers!![index].toInt() and 255],
                    mecType.dashLineSpacing,
                    mecType.dashLineLength,
                    mecType.dashLineOffset
                )
            }
            // Closing edge from the last point to the first, coloured by the last colorPointers
            // entry.
            startX = polygonPoints[polygonPoints.size - 2]
            startY = polygonPoints[polygonPoints.size - 1]
            endX = polygonPoints[0]
            endY = polygonPoints[1]
            if (endX < startX) {
                tmpX = startX
                tmpY = startY
                startX = endX
                startY = endY
                endX = tmpX
                endY = tmpY
            } else if (endX == startX && endY < startY) {
                tmpY = startY
                startY = endY
                endY = tmpY
            }
            toolkit.drawLine(
                startX,
                startY,
                endX,
                endY,
                mecType.colors!![mecType.colorPointers!![mecType.colorPointers!!.size - 1].toInt() and 255],
                mecType.dashLineSpacing,
                mecType.dashLineLength,
                mecType.dashLineOffset
            )
        } else {
            // Solid edges use the same pairing and colours but keep the ends in listed order.
            for (index: Int in 0..<polygonPoints.size / 2 - 1) {
                val startX = polygonPoints[index * 2]
                val startY = polygonPoints[index * 2 + 1]
                val endX = polygonPoints[(index + 1) * 2]
                val endY = polygonPoints[(index + 1) * 2 + 1]
                toolkit.drawOpaqueLine(
                    startX,
                    startY,
                    endX,
                    endY,
                    mecType.colors!![mecType.colorPointers!![index].toInt() and 255]
                )
            }
            val startX = polygonPoints[polygonPoints.size - 2]
            val startY = polygonPoints[polygonPoints.size - 1]
            val endX = polygonPoints[0]
            val endY = polygonPoints[1]
            toolkit.drawOpaqueLine(
                startX,
                startY,
                endX,
                endY,
                mecType.colors!![mecType.colorPointers!![mecType.colorPointers!!.size - 1].toInt() and 255]
            )
        }
    }
}

/**
 * Reads one tile record from buffer and stores it at map-relative x, y. The base level goes into
 * the flat arrays, and levels 1 to 3 go into worldMapTiles under the given absolute map square.
 * The first byte selects a compact form when bit 0 is clear and a full form when it is set.
 */
@JvmStatic
public fun prepareMapdata(
    buffer: Packet,
    mapSquareX: Int,
    mapSquareY: Int,
    x: Int,
    y: Int,
    underlayIdTable: IntArray,
    overlayIdTable: IntArray
  ) {
    val flags: Int = buffer.readUByte()
    // Compact form: bit 1 chooses underlay (clear) or overlay (set), and bits 2 to 7 hold a
    // palette slot. Slot 62 leaves the tile untouched, and 63 means an explicit id byte follows.
    // Example: flags 20 is an underlay from underlayIdTable[5].
    if (flags and 1 == 0) {
        val isUnderlay: Boolean = flags and 2 == 0
        var floorId: Int = flags shr 2 and 63
        if (floorId != 62) {
            floorId = if (floorId == 63) {
                buffer.readUByte()
            } else if (isUnderlay) {
                underlayIdTable[floorId]
            } else {
                overlayIdTable[floorId]
            }
            // An underlay clears the overlay; an overlay resets the shape to 0 and reads the
            // underlay id as a raw byte.
            if (isUnderlay) {
                underlayIds!![y * mapSizeX + x] = floorId.toByte()
                overlayIds!![y * mapSizeX + x] = 0
            } else {
                overlayIds!![y * mapSizeX + x] = floorId.toByte()
                tileShapeAndRotations!![y * mapSizeX + x] = 0
                underlayIds!![y * mapSizeX + x] = buffer.readByte()
            }
        }
    } else {
        // Full form: bits 1 and 2 give one to four levels, bit 3 means each level has overlay and
        // shape bytes, and bit 4 means each has a loc count. Example: flags 27 means two levels,
        // each with an overlay and locs.
        val levelCount: Int = (flags shr 1 and 3) + 1
        val hasOverlay: Boolean = flags and 8 != 0
        val hasLocs: Boolean = flags and 16 != 0
        var overlayId: Int
        var tileShapeAndRotation: Int
        var locCount: Int
        var locIds: IntArray?
        var locShapesAndRotations: ByteArray?
        for (level: Int in 0..<levelCount) {
            val underlayId: Int = buffer.readUByte()
            overlayId = 0
            tileShapeAndRotation = 0
            if (hasOverlay) {
                overlayId = buffer.readUByte()
                tileShapeAndRotation = buffer.readUByte()
            }
            locCount = 0
            if (hasLocs) {
                locCount = buffer.readUByte()
            }
            locIds = null
            locShapesAndRotations = null
            // Level 0 fills the flat arrays; a tile with no locs keeps whatever tileDrawInfo
            // already held.
            if (level == 0) {
                underlayIds!![y * mapSizeX + x] = underlayId.toByte()
                overlayIds!![y * mapSizeX + x] = overlayId.toByte()
                tileShapeAndRotations!![y * mapSizeX + x] =
                    tileShapeAndRotation.toByte()
                // One loc is stored as a boxed Int, with its shape byte in shapesAndRotations;
                // several locs go into a LocOnWorldMap.
                if (locCount == 1) {
                    tileDrawInfo!![y * mapSizeX + x] = buffer.readBigSmart()
                    shapesAndRotations!![y * mapSizeX + x] = buffer.readByte()
                } else if (locCount > 1) {
                    locIds = IntArray(locCount)
                    locShapesAndRotations = ByteArray(locCount)
                  for (index: Int in 0..<locCount) {
                    locIds[index] = buffer.readBigSmart()
                    locShapesAndRotations[index] = buffer.readByte()
                  }
                  tileDrawInfo!![y * mapSizeX + x] =
                        LocOnWorldMap(locIds, locShapesAndRotations)
                }
            } else {
                if (locCount > 0) {
                    locIds = IntArray(locCount)
                    locShapesAndRotations = ByteArray(locCount)
                  for (index: Int in 0..<locCount) {
                    locIds[index] = buffer.readBigSmart()
                    locShapesAndRotations[index] = buffer.readByte()
                  }
                } else {
                    locIds = null
                    locShapesAndRotations = null
                }
                // Upper levels are filed under the map square relative to the origin's square, and
                // the list is created on first use.
                if (worldMapTiles!![level - 1][mapSquareX - (mapSquareAbsX shr 6)][mapSquareY - (mapSquareAbsY shr 6)] == null) {
                    worldMapTiles!![level - 1][mapSquareX - (mapSquareAbsX shr 6)][mapSquareY - (mapSquareAbsY shr 6)] =
                        ArrayList<TileOnWorldMap>()
                }
                // Only the tile's position inside its 64-tile square is kept; for x = 200, x and
                // 63 is 8.
                val tile: TileOnWorldMap =
                    TileOnWorldMap(
                        x and 63,
                        y and 63,
                        underlayId,
                        overlayId,
                        tileShapeAndRotation,
                        locIds,
                        locShapesAndRotations
                    )
                worldMapTiles!![level - 1][mapSquareX - (mapSquareAbsX shr 6)][mapSquareY - (mapSquareAbsY shr 6)]!!.add(tile)
            }
        }
    }
}

/**
 * Returns the opaque ARGB colour of an overlay, or 0 when the FloType is missing or has no colour.
 * A minimap HSL value comes first. Otherwise a texture's material colour is used, unless that
 * material is detailsOnly. Failing both, the tile HSL is used, where -1 means none. The hue and
 * lightness offsets apply to both HSL paths but not to the material colour.
 */
@JvmStatic
public fun getOverlayFloorColor(
    materialProvider: MaterialProvider,
    overlayId: Int,
    hueOffset: Int,
    lightnessOffset: Int
  ): Int {
    val flo: FloType = FLOTYPE_LIST!!.list(overlayId) ?: return 0
    var textureId: Int = flo.texture
    if (textureId >= 0) {
        val material: MaterialType? = materialProvider.getMaterial(textureId)
        if (material!!.detailsOnly) {
            textureId = -1
        }
    }
    return if (flo.minimapColorHsl >= 0) {
        val colorHsl: Int = flo.minimapColorHsl
        // Lightness is the low 7 bits plus the offset, clamped to 0 to 127; 120 with offset 8
        // becomes 127.
        var lightness: Int = (colorHsl and 127) + lightnessOffset
        if (lightness < 0) {
            lightness = 0
        } else if (lightness > 127) {
            lightness = 127
        }
        // Rebuilds the HSL value from the clamped lightness, bits 10 to 15 of the value with the
        // hue offset added, and bits 7 to 9 as they were.
        val modifiedHsl: Int =
            lightness +
                    (colorHsl + hueOffset and 64512) +
                    (colorHsl and 896)
        -16777216 or ColorUtil.getHsvToRgbTable()!![ColorUtil.adjustHsv(ColorUtil.repackHslWithSentinel(modifiedHsl, 96)) and 65535]
    } else if (textureId >= 0) {
        -16777216 or
                ColorUtil.getHsvToRgbTable()!![ColorUtil.adjustHsv(ColorUtil.repackHslWithSentinel(materialProvider.getMaterial(textureId)!!.colorHsl.toInt(), 96)) and 0xFFFF]
    } else if (flo.tileColorHsl == -1) {
        0
    } else {
        val colorHsl: Int = flo.tileColorHsl
        var lightness: Int = (colorHsl and 127) + lightnessOffset
        if (lightness < 0) {
            lightness = 0
        } else if (lightness > 127) {
            lightness = 127
        }
        val modifiedHsl: Int =
            lightness +
                    (colorHsl + hueOffset and 64512) +
                    (colorHsl and 896)
        -16777216 or ColorUtil.getHsvToRgbTable()!![
                ColorUtil.adjustHsv(ColorUtil.repackHslWithSentinel(modifiedHsl, 96)) and 0xFFFF
                ]
    }
}

/**
 * Draws map icons for the locs on one tile. Each loc with a map icon becomes a rotated, possibly
 * flipped sprite, sized from the tile's pixel rectangle and anchored at its bottom-left corner.
 * Locs without an icon, or whose sprite cannot be created, are skipped.
 */
@JvmStatic
public fun renderObjectSprites(
    toolkit: AbstractToolkit,
    x: Int,
    y: Int,
    width: Int,
    height: Int,
    locIds: IntArray?,
    locShapesAndRotations: ByteArray?
  ) {
    if (locIds != null) {
        for (index: Int in locIds.indices) {
            val locType: ObjectType = LOCTYPE_LIST!!.list(locIds[index])!!
            val mapIconId: Int = locType.mapIconId
            if (mapIconId == -1) {
                continue
            }
            val mapSpriteType: MapSpriteType = MAP_SPRITE_TYPE_LIST!!.list(mapIconId)!!
            // The loc's rotation turns the icon only when mapIconRotates is set, and flipping
            // needs both mapIconFlipped and inverted.
            val rotation = if (locType.mapIconRotates) locShapesAndRotations!![index].toInt() shr 6 and 3 else 0
            val nativeSprite: NativeSprite =
                mapSpriteType.createRotatedNativeSprite(
                    toolkit,
                    rotation,
                  locType.mapIconFlipped && locType.inverted
                ) ?: continue
            // The default size is a quarter of the sprite's size per pixel of tile: a 16-pixel
            // sprite draws 16 wide on a 4-pixel tile and 8 wide on a 2-pixel tile.
            var drawWidth = width * nativeSprite.getSpriteWidth() shr 2
            var drawHeight = height * nativeSprite.getSpriteHeight() shr 2
            // Sprites flagged requiresUpscaling instead cover the loc's footprint. An odd rotation
            // swaps sizeX and sizeY, so a 2 by 1 loc turned once covers 1 by 2 tiles.
            if (mapSpriteType.requiresUpscaling) {
                var tmpSizeX = locType.sizeX
                var tmpSizeY = locType.sizeY
                if (locShapesAndRotations!![index].toInt() shr 6 and 1 == 1) {
                    val tmpSize = tmpSizeX
                    tmpSizeX = tmpSizeY
                    tmpSizeY = tmpSize
                }
                drawWidth = tmpSizeX * width
                drawHeight = tmpSizeY * height
            }
            // On tiny tiles a size can round to 0, and then nothing is drawn.
            if (drawWidth == 0 || drawHeight == 0) {
                continue
            }
            if (mapSpriteType.backgroundColor != 0) {
                // Drawn from y + height - drawHeight, so taller icons grow upward from the tile's
                // bottom edge; a non-zero backgroundColor is passed on made opaque.
                nativeSprite.drawCircle(
                    x,
                    y + height - drawHeight,
                    drawWidth,
                    drawHeight,
                    0,
                    -16777216 or mapSpriteType.backgroundColor,
                    1
                )
            } else {
                nativeSprite.drawCircle(x, y + height - drawHeight, drawWidth, drawHeight)
            }
        }
    }
}

/**
 * Returns the first element, in WORLDMAP_DEFS iteration order, that getRenderedElements would also
 * include, or null when none matches.
 */
@JvmStatic
public fun getMapDef(coordX: Int, coordY: Int): WorldMapElement? {
    var mapElement: WorldMapElement? = WORLDMAP_DEFS.first() as? WorldMapElement
    while (mapElement != null) {
        if (mapElement.shouldRender && mapElement.allElementsInBounds(coordX, coordY)) {
            return mapElement
        }
        mapElement = WORLDMAP_DEFS.next() as? WorldMapElement
    }
    return null
}

/**
 * Recomputes screen positions for every stored category with the given scale and returns the
 * shared collection itself, not a copy.
 */
@JvmStatic
public fun positionAllCategories(pixelsPerTileX: Int, pixelsPerTileY: Int): NodeCollection {
    var category: WorldMapCategory? = worldMapCategories.getFirst() as? WorldMapCategory
    while (category != null) {
        positionCategory(category, pixelsPerTileX, pixelsPerTileY)
        category = worldMapCategories.next() as? WorldMapCategory
    }
    return worldMapCategories
}

/**
 * Derives the 16.16 scale from the view bounds, so setViewportBounds must have run first; 512
 * pixels over 128 tiles gives 262144, which is 4 pixels per tile.
 */
@JvmStatic
public fun renderMap(toolkit: AbstractToolkit) {
    val tileCountX: Int = tileViewEndX - tileViewStartX
    val tileCountY: Int = tileViewEndY - tileViewStartY
    val pixelsPerTileX: Int = (pixelViewEndX - pixelViewStartX shl 16) / tileCountX
    val pixelsPerTileY: Int = (pixelViewEndY - pixelViewStartY shl 16) / tileCountY
    renderMap(toolkit, pixelsPerTileX, pixelsPerTileY)
}

/**
 * Loads the current element's tiles, adding their categories to the shared collection.
 */
@JvmStatic
public fun loadMapTileData(hueOffset: Int, lightnessOffset: Int) {
    loadMapTileData(staticElement!!, hueOffset, lightnessOffset, worldMapCategories)
}

/**
 * Decodes the element's area file into the arrays allocated by initialize(), converts underlay ids
 * into blended colours on every level and adds loc categories. underlayIds is null afterwards, so
 * initialize() must run again before another load. calculateRunetekPalette is still needed for the
 * overlay colours.
 */
@JvmStatic
public fun loadMapTileData(element: WorldMapElement, hueOffset: Int, lightnessOffset: Int, categories: NodeCollection) {
    val buffer: Packet =
        Packet(
            MAP_AREA_RESOURCE!!.getNamedFile(element.filenamePrefix, "area")!!
        )
    // Two small palettes follow the header; compact tile records refer to their slots instead of
    // full ids.
    val underlayCount: Int = buffer.readUByte()
    val underlayIdTable: IntArray = IntArray(underlayCount)
    for (index: Int in 0..<underlayCount) {
        underlayIdTable[index] = buffer.readUByte()
    }
    val overlayCount: Int = buffer.readUByte()
    val overlayIdTable: IntArray = IntArray(overlayCount)
    for (index: Int in 0..<overlayCount) {
        overlayIdTable[index] = buffer.readUByte()
    }
    // Records run to the end of the file: type 0 is a whole 64 by 64 square, and any other type is
    // one 8 by 8 chunk inside a square.
    while (buffer.currentPosition < buffer.buffer.size) {
        if (buffer.readUByte() == 0) {
            val mapSquareX: Int = buffer.readUByte()
            val mapSquareY: Int = buffer.readUByte()
            // Records are read column by column, with tileY varying fastest, so the second record
            // is tile 0, 1.
            for (tileX: Int in 0..<64) {
                for (tileY: Int in 0..<64) {
                    // Map-relative position: with an origin of 3200, tile 0 of square 51 lands at
                    // column 64.
                    val x: Int = mapSquareX * 64 + tileX - mapSquareAbsX
                    val y: Int = mapSquareY * 64 + tileY - mapSquareAbsY
                    prepareMapdata(buffer, mapSquareX, mapSquareY, x, y, underlayIdTable, overlayIdTable)
                }
            }
        } else {
            val mapSquareX: Int = buffer.readUByte()
            val mapSquareY: Int = buffer.readUByte()
            val chunkX: Int = buffer.readUByte()
            val chunkY: Int = buffer.readUByte()
            for (chunkPosX: Int in 0..<8) {
                for (chunkPosY: Int in 0..<8) {
                    // Chunk 2, 3 in square 50, 50 starts at absolute tile 3216, 3224 before the
                    // origin is subtracted.
                    val x: Int = mapSquareX * 64 + chunkPosX + chunkX * 8 - mapSquareAbsX
                    val y: Int = mapSquareY * 64 + chunkPosY + chunkY * 8 - mapSquareAbsY
                    prepareMapdata(buffer, mapSquareX, mapSquareY, x, y, underlayIdTable, overlayIdTable)
                }
            }
        }
    }
    // The colour arrays serve as scratch space for each upper level before they end up holding the
    // base level's colours.
    underlayRgbColors = ByteArray(mapSizeX * mapSizeY)
    underlayGreenBlue = ShortArray(mapSizeX * mapSizeY)
    // For each upper level, its underlay ids are laid out in a full-map array and blended, and the
    // resulting RGB is copied into each tile's underlayIdOrColor in place of the id.
    for (plane: Int in 0..<3) {
        // A fresh array per level, so positions where this level has no tile count as no underlay.
        val underlays: ByteArray = ByteArray(mapSizeX * mapSizeY)
        for (mapSquareX: Int in 0..<worldMapTiles!![plane].size) {
            for (mapSquareY: Int in 0..<worldMapTiles!![plane][0].size) {
                val tiles: ArrayList<TileOnWorldMap>? = worldMapTiles!![plane][mapSquareX][mapSquareY]
                if (tiles != null) {
                    for (tile: TileOnWorldMap in tiles) {
                        underlays[mapSquareX * 64 + tile.mapsquarePosX + (mapSquareY * 64 + tile.mapsquarePosY) * mapSizeX] =
                            tile.underlayIdOrColor.toByte()
                    }
                }
            }
        }
        decodeUnderlayColors(underlays, underlayRgbColors!!, underlayGreenBlue!!, hueOffset, lightnessOffset)
        for (mapSquareX: Int in 0..<worldMapTiles!![plane].size) {
            for (mapSquareY: Int in 0..<worldMapTiles!![plane][0].size) {
                val tiles: ArrayList<TileOnWorldMap>? = worldMapTiles!![plane][mapSquareX][mapSquareY]
                if (tiles != null) {
                    for (tile: TileOnWorldMap in tiles) {
                        val tileIndex: Int = mapSquareX * 64 + tile.mapsquarePosX + (mapSquareY * 64 + tile.mapsquarePosY) * mapSizeX
                        tile.underlayIdOrColor = (underlayRgbColors!![tileIndex].toInt() and 255) shl 16 or (underlayGreenBlue!![tileIndex].toInt() and 65535)
                        if (tile.underlayIdOrColor != 0) {
                            tile.underlayIdOrColor = tile.underlayIdOrColor or -16777216
                        }
                    }
                }
            }
        }
    }
    // The base level is decoded last, so the colour arrays end up holding the colours that
    // renderMap reads.
    decodeUnderlayColors(underlayIds!!, underlayRgbColors!!, underlayGreenBlue!!, hueOffset, lightnessOffset)
    underlayIds = null
    val categoriesStart = System.nanoTime()
    buildMapCategories(categories)
    WorldMapTrace.span("buildMapCategories", categoriesStart)
}

/**
 * Blends underlay colours with running box sums. Per-row totals of hue, saturation, lightness, hue
 * divisor and tile count are updated as x advances, then summed along the rows. The window for
 * tile x, y is columns x - 4 to x + 5 and rows y - 4 to y + 5, clipped to the map. Hue is averaged
 * weighted by each FluType's hueMultiplier; saturation and lightness are averaged by tile count.
 */
@JvmStatic
public fun decodeUnderlayColors(
    tileUnderlayIds: ByteArray,
    tileRed: ByteArray,
    tileGreenBlue: ShortArray,
    hueOffset: Int,
    lightnessOffset: Int
  ) {
    // Underlay colours are averaged over the tiles up to five steps away on each axis
    val underlayHue: IntArray = IntArray(mapSizeY)
    val underlaySaturation: IntArray = IntArray(mapSizeY)
    val underlayLightness: IntArray = IntArray(mapSizeY)
    val underlayDivisor: IntArray = IntArray(mapSizeY)
    val underlayTileCount: IntArray = IntArray(mapSizeY)
    var underlayId: Int
    var underlay: FluType
    // Starting at -5 brings columns 0 to 4 in before the first output column, so column 0 sees
    // columns 0 to 5.
    for (x: Int in -5..<mapSizeX) {
        val positiveX: Int = x + 5
        val negativeX: Int = x - 5
        for (y: Int in 0..<mapSizeY) {
            if (positiveX < mapSizeX) {
                underlayId = tileUnderlayIds[positiveX + y * mapSizeX].toInt() and 255
                // Ids are one-based with 0 meaning no underlay, so id n reads FluType n - 1.
                if (underlayId > 0) {
                    underlay = FLUTYPE_LIST!!.list(underlayId - 1)!!
                    underlayHue[y] += underlay.hue
                    underlaySaturation[y] += underlay.saturation
                    underlayLightness[y] += underlay.lightness
                    underlayDivisor[y] += underlay.hueMultiplier
                    underlayTileCount[y]++
                }
            }
            if (negativeX >= 0) {
                underlayId = tileUnderlayIds[negativeX + y * mapSizeX].toInt() and 255
                if (underlayId > 0) {
                    underlay = FLUTYPE_LIST!!.list(underlayId - 1)!!
                    underlayHue[y] -= underlay.hue
                    underlaySaturation[y] -= underlay.saturation
                    underlayLightness[y] -= underlay.lightness
                    underlayDivisor[y] -= underlay.hueMultiplier
                    underlayTileCount[y]--
                }
            }
        }
        // Only real columns produce output; the negative ones just fill the window.
        if (x >= 0) {
            var hue = 0
            var saturation = 0
            var lightness = 0
            var divisor = 0
            var tileCount = 0
            for (y: Int in -5..<mapSizeY) {
                val positiveY: Int = y + 5
                if (positiveY < mapSizeY) {
                    hue += underlayHue[positiveY]
                    saturation += underlaySaturation[positiveY]
                    lightness += underlayLightness[positiveY]
                    divisor += underlayDivisor[positiveY]
                    tileCount += underlayTileCount[positiveY]
                }
                val negativeY: Int = y - 5
                if (negativeY >= 0) {
                    hue -= underlayHue[negativeY]
                    saturation -= underlaySaturation[negativeY]
                    lightness -= underlayLightness[negativeY]
                    divisor -= underlayDivisor[negativeY]
                    tileCount -= underlayTileCount[negativeY]
                }
                // Tiles with nothing in their window are not written.
                if (y >= 0 && tileCount > 0) {
                    // A tile with no underlay of its own gets 0, even when its neighbours
                    // contribute colour.
                    if (tileUnderlayIds[x + y * mapSizeX].toInt() and 255 == 0) {
                        val tileIndex = x + y * mapSizeX
                        tileRed[tileIndex] = 0
                        tileGreenBlue[tileIndex] = 0
                    } else {
                        val hsl24 =
                            if (divisor == 0)
                                0
                            else
                                ColorUtil.hsl16to24(hue * 256 / divisor, saturation / tileCount, lightness / tileCount)
                        var clampedLightness = (hsl24 and 127) + lightnessOffset
                        if (clampedLightness < 0) {
                            clampedLightness = 0
                        } else if (clampedLightness > 127) {
                            clampedLightness = 127
                        }
                        // Same lightness clamp and hue offset as getOverlayFloorColor; the result
                        // is split into a red byte and a green-blue short.
                        val modifiedHsl = clampedLightness + (hueOffset + hsl24 and 64512) + (hsl24 and 896)
                        val tileIndex = x + y * mapSizeX
                        val rgb = ColorUtil.getHsvToRgbTable()!![ColorUtil.adjustHsv(ColorUtil.repackHslSafe(modifiedHsl, 96)) and 65535]
                        tileRed[tileIndex] = (rgb shr 16 and 255).toByte()
                        tileGreenBlue[tileIndex] = (rgb and 65535).toShort()
                    }
                }
            }
        }
    }
}

/**
 * Draws a shaped overlay through the toolkit's pattern fill, and does nothing when the shape or
 * halfZoomLevel is 0. Shapes 9, 10 and 11 reuse the patterns of shapes 1 and 8 with a turned
 * rotation; shape 10 at rotation 2 becomes shape 1 at rotation 1.
 */
@JvmStatic
public fun renderWorldmapTile(
    toolkit: AbstractToolkit,
    tileShapePatterns: Array<Array<ByteArray>>,
    halfZoomLevel: Int,
    x: Int,
    y: Int,
    underlayColor: Int,
    overlayColor: Int,
    width: Int,
    height: Int,
    tileShape: Int,
    tileRotation: Int,
    clearType: Int
  ) {
    var shape = tileShape
    var rotation = tileRotation
    if (shape != 0 && halfZoomLevel != 0) {
        when (tileShape) {
            9 -> {
                shape = 1
                rotation = tileRotation + 1 and 3
            }
            10 -> {
                shape = 1
                rotation = tileRotation + 3 and 3
            }
            11 -> {
                shape = 8
                rotation = tileRotation + 3 and 3
            }
        }
        // Pattern lookup by shape minus one, then rotation.
        val bs = tileShapePatterns[shape - 1][rotation]
        toolkit.renderWorldmapTile(x, y, width, height, underlayColor, overlayColor, bs, halfZoomLevel, clearType)
    }
}

/**
 * Advances WorldMapDisplay.categoryIterator to the next category whose MEC type exists, is visible
 * and passes shouldDraw for the current variables, skipping the rest. Returns null when the
 * iterator runs out, leaving it consumed.
 */
@JvmStatic
public fun getNextActiveCategory(): WorldMapCategory? {
    var category: WorldMapCategory? = WorldMapDisplay.categoryIterator.next() as? WorldMapCategory
    while (category != null) {
        val mecType = MECTYPE_LIST!!.list(category.mecId)
        if (mecType != null && mecType.visible && mecType.shouldDraw(PLAYER_VAR_PROVIDER!!)) {
            return category
        }
        category = WorldMapDisplay.categoryIterator.next() as? WorldMapCategory
    }
    return null
}

/**
 * Draws the world map into the given screen rectangle: a loading bar while map assets are below
 * 100 percent, otherwise the map, its category information and the plugin overlay. Clipping is set
 * to the rectangle and is not reset here.
 */
@JvmStatic
public fun drawWorldmap(toolkit: AbstractToolkit, materials: MaterialProvider, left: Int, top: Int, width: Int, height: Int) {
    // While assets are incomplete, each call advances their loading once.
    if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
        WorldMapDisplay.loadAssets(toolkit, materials)
    }
    toolkit.setClipping(left, top, left + width, top + height)
    if (ComponentMinimap.mapAssetLoadingPercentage < 100) {
        val textOffsetY: Byte = 20
        val centerX = width / 2 + left
        val centerY = top + height / 2 - 18 - textOffsetY
        toolkit.drawFilledRectangle(left, top, width, height, -16777216, 0)
        var color = Client.DEBUG_BG_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX]
        // The bar is a 304 by 34 outline around a fill of up to 300 pixels at 3 pixels per
        // percent, so 40 percent fills 120.
        toolkit.drawRectangleOutline(centerX - 152, centerY, 304, 34, color!!.rgb, 0)
        val loadedWidth = ComponentMinimap.mapAssetLoadingPercentage * 3
        color = Client.DEBUG_LOAD_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX]
        toolkit.drawFilledRectangle(centerX - 150, centerY + 2, loadedWidth, 30, color!!.rgb, 0)
        MiniMenu.minimenuHeader!!.renderCentered(
            LocalizedText.LOADING.translate(Client.CURRENT_LANGUAGE!!),
            centerX,
            textOffsetY + centerY,
            Client.DEBUG_TEXT_COLOR[Client.DEBUG_DISPLAY_COLOR_INDEX]!!.rgb,
            -1
        )
    } else {
        val traceStart = System.nanoTime()
        // Each side of the centre spans width / mapZoom tiles: width 800 at zoom 4 gives columns
        // from the centre - 200 to the centre + 200, so 2 pixels per tile.
        val viewLeftTileX = WorldMapDisplay.mapCenterX - (width.toFloat() / mapZoom).toInt()
        // Rows grow upward, so the top edge lies above the centre row and the bottom edge below
        // it.
        val viewTopTileY = (height.toFloat() / mapZoom).toInt() + WorldMapDisplay.mapCenterY
        val viewRightTileX = (width.toFloat() / mapZoom).toInt() + WorldMapDisplay.mapCenterX
        val viewBottomTileY = WorldMapDisplay.mapCenterY - (height.toFloat() / mapZoom).toInt()
        DebugDisplay.worldMapViewLeftTileX = WorldMapDisplay.mapCenterX - (width.toFloat() / mapZoom).toInt()
        WorldMapDisplay.viewBottomTileY = WorldMapDisplay.mapCenterY - (height.toFloat() / mapZoom).toInt()
        StaticMethods.worldMapViewWidth = (width.toFloat() * 2f / mapZoom).toInt()
        ComponentMinimap.mapViewportScale = (height.toFloat() * 2f / mapZoom).toInt()
        // The view is passed in absolute tiles, which setViewportBounds turns back into
        // map-relative ones; the pixel bottom is one past top + height.
        WorldMap.setViewportBounds(
            viewLeftTileX + mapSquareAbsX,
            viewTopTileY + mapSquareAbsY,
            viewRightTileX + mapSquareAbsX,
            viewBottomTileY + mapSquareAbsY,
            left,
            top,
            left + width,
            top + height + 1
        )
        val baseStart = System.nanoTime()
        // The base map is drawn before the categories are positioned and drawn over it.
        WorldMap.renderMap(toolkit)
        WorldMapTrace.onBaseDrawn(baseStart)
        WorldMapTour.onFrame(System.nanoTime() - baseStart)
        val categories = getViewportCategories()
        WorldMapDisplay.renderInformation(toolkit, categories)
        PluginWorldMap.drawn(left, top, width, height, viewLeftTileX + mapSquareAbsX, viewTopTileY + mapSquareAbsY, mapZoom)
        WorldMapTrace.onMapDrawn(traceStart)
        // While highlightFlashCycles is positive, every 20 frames of this counter use up one flash
        // cycle.
        if (JSObjectManager.highlightFlashCycles > 0) {
            ServerEnvironment.flashCycleCounter--
            if (ServerEnvironment.flashCycleCounter == 0) {
                JSObjectManager.highlightFlashCycles--
                ServerEnvironment.flashCycleCounter = 20
            }
        }
        if (Client.DRAW_DEBUG) {
            var textX = left + width - 5
            var textY = top + height - 8
            FontManager.debugOverlayFont!!.renderLeftAligned("Fps:" + GameShell.FPS, textX, textY, 16776960, -1)
            textY -= 15
            val runtime: Runtime = Runtime.getRuntime()
            val usedMemoryKb = ((runtime.totalMemory() - runtime.freeMemory()) / 1024L).toInt()
            var textColor = 16776960
            // Memory use above 65536 KB, which is 64 MB, switches the text to a second colour.
            if (usedMemoryKb > 65536) {
                textColor = 16711680
            }
            FontManager.debugOverlayFont!!.renderLeftAligned("Mem:" + usedMemoryKb + "k", textX, textY, textColor, -1)
            textY -= 15
        }
    }
}
}
