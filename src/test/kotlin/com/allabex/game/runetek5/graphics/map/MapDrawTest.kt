package com.allabex.game.runetek5.graphics.map

import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapElement
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapInteraction
import com.allabex.game.runetek5.plugin.PluginWorldMap
import com.allabex.game.runetek5.toolkit.BlankMaterials
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import com.allabex.game.runetek5.utils.BufferUtils
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class MapDrawTest {
    /**
     * -0x1000000 is the 0xff000000 alpha byte, so these colours compare equal to what at()
     * returns.
     */
    private val red = 0xff0000 or -0x1000000
    private val blue = 0x0000ff or -0x1000000

    private fun toolkit(): SafeModeToolkit {
        val canvas = Canvas().apply { setSize(32, 32) }
        // Flag 1 clears the colour buffer to 0, so untouched pixels read 0xff000000 through at().
        return (AbstractToolkit.create(0, canvas, null, null, 0) as SafeModeToolkit).also { it.applyClearFlags(1, 0) }
    }

    /**
     * The buffer is row-major. The alpha byte is forced on so the comparison ignores whatever
     * alpha the buffer holds.
     */
    private fun SafeModeToolkit.at(x: Int, y: Int) = colourBuffer!![y * viewportWidth + x] or -0x1000000

    @Test
    fun `the world map draws plain and shaped tiles in the software toolkit`(): Unit = toolkit().use { toolkit ->
        // The zoom the world map display sets up: 8.0 gives 4-pixel tiles and 4x4 shape patterns.
        WorldMap.halfZoomLevel = 4
        WorldMap.tileShapePatterns = BufferUtils.generateBytePatterns(4)
        WorldMap.overlayFloorColors = intArrayOf(0, blue)

        // No overlay: the tile is filled with the underlay.
        WorldMap.renderTile(toolkit, 0, 0, 4, 4, red, 0, 0, null, null, true)
        // The 4x4 tile at the origin covers 16 pixels; it % 4 and it / 4 walk them row by row.
        assertEquals(16, (0 until 16).count { toolkit.at(it % 4, it / 4) == red })

        // Shape 1, rotation 0: the overlay covers the cells on and below the diagonal, the underlay
        // the rest, as the GL toolkit's interpolation draws it.
        WorldMap.renderTile(toolkit, 8, 8, 4, 4, red, 1, 1, null, null, true)
        for (y in 0 until 4) for (x in 0 until 4) {
            // x <= y puts 10 of the 16 cells in the overlay and 6 in the underlay.
            assertEquals(if (x <= y) blue else red, toolkit.at(8 + x, 8 + y), "cell $x,$y")
        }
        // A tile a pixel wider than the pattern (rounding of the zoom) stretches it.
        WorldMap.renderTile(toolkit, 16, 16, 5, 4, red, 1, 1, null, null, true)
        // With width 5 the pattern's bottom-left cell stays overlay, and the added right column at
        // x = 20 stays underlay on the top row.
        assertEquals(blue, toolkit.at(16, 19))
        assertEquals(red, toolkit.at(20, 16))
    }

    @Test
    fun `the minimap image is drawn rotated inside the minimap mask`(): Unit = toolkit().use { toolkit ->
        // The baked minimap image: an 8x8 software sprite, left half red, right half blue.
        val image = toolkit.createNativeSprite(IntArray(64) { if (it % 8 < 4) red else blue }, 0, 8, 8, 8, false)
        // The minimap component's mask: a 16x16 square whose first four rows are cut away.
        val rowStart = IntArray(16)
        // Rows 0 to 3 have width 0, so nothing may be drawn above y = 4.
        val rowWidth = IntArray(16) { if (it < 4) 0 else 16 }
        val mask = toolkit.createComponentSurface(16, 16, rowStart, rowWidth)

        // Unrotated, scale 1: the image's pixel (4, 4) lands on the component's centre (8, 8).
        image.rotate(8f, 8f, 4, 4, 4096, 0, mask, 0, 0)
        assertEquals(red, toolkit.at(5, 6))
        assertEquals(blue, toolkit.at(10, 6))
        assertEquals(0xff000000.toInt(), toolkit.at(5, 2), "outside the mask nothing is drawn")
        // (14, 14) is 6 pixels right of the centre, past the image's 4-pixel half width.
        assertEquals(0xff000000.toInt(), toolkit.at(14, 14), "outside the image nothing is drawn")

        // A half turn swaps the halves.
        toolkit.applyClearFlags(1, 0)
        // 32768 is half of a 65536 full turn.
        image.rotate(8f, 8f, 4, 4, 4096, 32768, mask, 0, 0)
        assertEquals(blue, toolkit.at(5, 6))
        assertEquals(red, toolkit.at(10, 6))
    }

    @Test
    fun `the drawn world map tells the plugins where it lies`(): Unit = toolkit().use { toolkit ->
        // A loaded map of no tiles (all drawn in the element's colour), 8 pixels a tile.
        ComponentMinimap.mapAssetLoadingPercentage = 100
        WorldMap.staticElement = WorldMapElement(0, "", "", 0, 0xff0000, true, 0, 0)
        WorldMap.worldMapTiles = Array(3) { Array(1) { arrayOfNulls(1) } }
        WorldMapInteraction.MEC_CLICKZONES = NodeCollection()
        // Zoom 8 gives 4-pixel tiles, so 16 gives the 8 pixels a tile this test wants.
        WorldMap.mapZoom = 16f
        WorldMap.drawWorldmap(toolkit, BlankMaterials, 0, 0, 32, 32)
        assertEquals(red, toolkit.at(16, 16))
        val area = IntArray(4)
        assertTrue(PluginWorldMap.area(area))
        // The reported area is x, y, width and height, matching the 0, 0, 32, 32 handed to
        // drawWorldmap.
        assertEquals(listOf(0, 0, 32, 32), area.toList())
    }
}
