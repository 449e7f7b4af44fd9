/*
 * Tests how SnapCorner lays out packed overlays and how it saves a dragged corner. Placement
 * repeats OverlayLayout's two calls for each overlay: nextDrawPosition gives the draw point, then
 * shift pushes the corner's edge past the overlay with a gap of 2. setPosition starts a new pass
 * and keeps the previous pass's widest width and total height, which cornerBox and cornerContains
 * use. The second test stores a moved corner in a PluginConfigImpl under a temporary home and
 * checks that a default corner leaves no keys.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.OverlayPosition
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SnapCornerTest {
    /**
     * all() is indexed by ordinal, so its order must follow OverlayPosition; the check fails if it
     * does not.
     */
    private fun corner(position: OverlayPosition) = SnapCorner.all()[position.ordinal].also {
        assertEquals(position, it.position)
    }

    /** What OverlayLayout does for each packed overlay: ask where to draw, then push the edge on. */
    private fun place(corner: SnapCorner, width: Int, height: Int): IntArray {
        val at = IntArray(2)
        corner.nextDrawPosition(width, height, at)
        corner.shift(at[0], at[1], width, height, 2)
        return at
    }

    @Test
    fun `overlays stack away from their corner and the corner box follows the stack`() {
        val above = corner(OverlayPosition.ABOVE_CHATBOX_RIGHT) // right and bottom aligned, grows up
        above.setPosition(500, 300)
        // Right and bottom aligned at 500,300: 500-50=450 and 300-20=280.
        assertArrayEquals(intArrayOf(450, 280), place(above, 50, 20))
        // Stacked upward past the first one and the gap: x 500-30=470, y 280-2-10=268.
        assertArrayEquals(intArrayOf(470, 268), place(above, 30, 10))
        above.setPosition(500, 300)
        assertEquals(50, above.lastWidth)
        // The pass's width is the widest overlay, 50, and its height is 20 and 10 plus a gap of 2
        // after each: 34.
        assertEquals(34, above.lastHeight)
        val box = IntArray(4)
        above.cornerBox(box)
        // A 90 by 90 box ending at 500,300; it holds its top-left corner but not the far corner
        // 500,300.
        assertArrayEquals(intArrayOf(410, 210, 90, 90), box)
        assertTrue(above.cornerContains(410, 210))
        assertFalse(above.cornerContains(500, 300))

        val bottomRight = corner(OverlayPosition.BOTTOM_RIGHT) // grows left
        bottomRight.setPosition(500, 300)
        assertArrayEquals(intArrayOf(450, 280), place(bottomRight, 50, 20))
        // Growing left from the first overlay: x 450-2-30=418, bottom-aligned y 300-10=290.
        assertArrayEquals(intArrayOf(418, 290), place(bottomRight, 30, 10))
    }

    @Test
    fun `a dragged corner is saved and restored, and a default one is not stored`() {
        val home = Files.createTempDirectory("home").toFile()
        PluginPaths.homeOverride = home.path
        try {
            val config = PluginConfigImpl("overlay-layout")
            val moved = corner(OverlayPosition.TOP_LEFT)
            moved.curX = 40
            moved.curY = 60
            moved.save(config)
            val restored = corner(OverlayPosition.TOP_LEFT)
            restored.load(config)
            assertEquals(40, restored.curX)
            assertEquals(60, restored.curY)
            restored.reset()
            restored.save(config)
            // After reset the corner is at its default, so saving it leaves the config with no
            // keys.
            assertEquals(0, config.keys().size)
        } finally {
            PluginPaths.homeOverride = null
            home.deleteRecursively()
        }
    }
}
