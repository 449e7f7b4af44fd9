package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapDisplay
import kotlin.math.floor

/**
 * Geometry handoff between the world map renderer and panel plugins.
 *
 * The renderer records the screen area and tile origin of each frame here and plugins read it back,
 * using the current world map area's own conversions between source and display tiles.
 */
object PluginWorldMap {

    /**
     * Screen rectangle of the last drawn frame; project and tileAt test points against left/top
     * inclusive and left+width/top+height exclusive.
     */
    private var left = 0
    private var top = 0
    private var width = 0
    private var height = 0
    private var tileLeft = 0
    private var tileTop = 0
    private var pixelsPerTile = 0f

    /**
     * Starts at -1 so shown() stays false until drawn() has been called at least once.
     */
    private var drawnCycle = -1
    /**
     * Shared output buffer for the area conversions, holding [level, x, y]; calls are not
     * reentrant.
     */
    private val scratch = IntArray(3)

    /**
     * Records the area the map was just drawn into.
     */
    @JvmStatic
    fun drawn(
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        tileLeft: Int,
        tileTop: Int,
        zoom: Float
    ) {
        this.left = left
        this.top = top
        this.width = width
        this.height = height
        this.tileLeft = tileLeft
        this.tileTop = tileTop
        // Half the zoom gives screen pixels per tile, e.g. zoom 8 gives 4 pixels per tile.
        pixelsPerTile = zoom / 2f
        drawnCycle = ClientState.clientCycle
    }

    /**
     * Counts as shown when drawn this cycle or the one before, so a read just after a cycle tick
     * still gets the last frame's geometry.
     */
    @JvmStatic
    fun shown(): Boolean = drawnCycle >= ClientState.clientCycle - 1 && pixelsPerTile > 0f

    /** Writes `[left, top, width, height]` of the visible map. Returns false if there is none. */
    @JvmStatic
    fun area(out: IntArray): Boolean {
        if (!shown() || out.size < 4) return false
        out[0] = left; out[1] = top; out[2] = width; out[3] = height
        return true
    }

    /** Projects a tile onto the map. Returns false when it cannot be placed or falls off the map area. */
    @JvmStatic
    fun project(x: Int, y: Int, level: Int, out: IntArray): Boolean =
        project(x, y, level, out, true)

    /**
     * Projects a tile onto the map.
     *
     * @param x scene tile X
     * @param y scene tile Y
     * @param level plane to project on; a negative value skips the source-to-display conversion
     * @param out writes `[screenX, screenY]`
     * @param onScreen when true, a projection outside the map area returns false. Pass false to get a
     * position for off-screen tiles and clip at render time instead.
     */
    @JvmStatic
    fun project(x: Int, y: Int, level: Int, out: IntArray, onScreen: Boolean): Boolean {
        if (!shown() || out.size < 2) return false
        var sourceX = x
        var sourceY = y
        val worldMapArea = WorldMapDisplay.getWorldMapArea()
        if (worldMapArea != null) {
            val converted = if (level >= 0) {
                // If the source-to-display conversion fails, this falls back to converting the raw
                // tile; note the (y, x) argument order both calls pass to that conversion.
                worldMapArea.gameToMapCoordsForPlane(level, x, y, scratch) ||
                    worldMapArea.gameToMapCoords(y, x, scratch)
            } else {
                worldMapArea.gameToMapCoords(y, x, scratch)
            }
            // A tile the area cannot map is never projected, even with onScreen false.
            if (!converted) return false
            sourceX = scratch[1]
            sourceY = scratch[2]
        }
        // The 0.5 puts the point at the tile centre, e.g. tile 10 with tileLeft 8 and 4 pixels per
        // tile lands at left + 10.
        val screenX = left + ((sourceX - tileLeft + 0.5f) * pixelsPerTile).toInt()
        // Map tile Y grows upward while screen Y grows downward, so this subtracts from tileTop.
        val screenY = top + ((tileTop - sourceY + 0.5f) * pixelsPerTile).toInt()
        if (onScreen && (screenX < left || screenY < top || screenX >= left + width || screenY >= top + height)) {
            return false
        }
        out[0] = screenX
        out[1] = screenY
        return true
    }

    /**
     * The scene tile under a screen point on the map.
     *
     * Writes `[tileX, tileY, level]` to [out].
     *
     * @return false when the point is off the map or cannot be converted
     */
    @JvmStatic
    fun tileAt(screenX: Int, screenY: Int, out: IntArray): Boolean {
        // Points outside the drawn rectangle are rejected before any division, so pixelsPerTile is
        // known to be positive here.
        if (!shown() || out.size < 3 || screenX < left || screenY < top ||
            screenX >= left + width || screenY >= top + height
        ) {
            return false
        }
        // floor rounds toward negative infinity instead of toward zero, so each screen pixel maps
        // into exactly one tile column.
        val displayTileX = tileLeft + floor(((screenX - left) / pixelsPerTile).toDouble()).toFloat().toInt()
        val displayTileY = tileTop - floor(((screenY - top) / pixelsPerTile).toDouble()).toFloat().toInt()
        val worldMapArea = WorldMapDisplay.getWorldMapArea()
        if (worldMapArea == null) {
            out[0] = displayTileX
            out[1] = displayTileY
            // With no world map area, the display tile is returned as-is on level 0.
            out[2] = 0
            return true
        }
        if (!worldMapArea.mapToGameCoords(displayTileY, displayTileX, scratch)) return false
        out[0] = scratch[1]
        out[1] = scratch[2]
        // scratch holds [level, x, y], so it is reordered into [x, y, level].
        out[2] = scratch[0]
        return true
    }
}
