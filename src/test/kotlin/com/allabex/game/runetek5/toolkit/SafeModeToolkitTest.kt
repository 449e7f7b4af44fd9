/*
 * Renders into the software toolkit's pixel buffer and reads the pixels back, checking sprites, a
 * font, a model, clipping and the shut-down state. Each test gets a fresh toolkit from toolkit(),
 * which clears colour and depth first, and use closes it when the test ends. Pixels are addressed
 * as y * 64 + x because the canvas is 64 pixels wide.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.math.Matrix43
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class SafeModeToolkitTest {
    /**
     * Has the alpha bits set, so it equals what count produces for any white pixel.
     */
    private val white = 0xffffff or -0x1000000

    /** The software toolkit as the client's start makes it (render mode 0) on a 64x48 canvas. */
    private fun toolkit(): SafeModeToolkit {
        val canvas = Canvas().apply { setSize(64, 48) }
        val toolkit = AbstractToolkit.create(0, canvas, null, null, 0) as SafeModeToolkit
        toolkit.applyClearFlags(3, 0) // colour and depth, as a frame starts
        return toolkit
    }

    /**
     * Forces the alpha byte on before comparing, so a pixel matches whatever alpha it was written
     * with; the colour passed in must also carry full alpha.
     */
    private fun SafeModeToolkit.count(colour: Int) = colourBuffer!!.count { it or -0x1000000 == colour }

    @Test
    fun `draws sprites, text and models into its pixel buffer`(): Unit = toolkit().use { toolkit ->
        val pixels = toolkit.colourBuffer!!
        assertEquals(64 * 48, pixels.size)

        // A 2x2 palette sprite: index 0 is transparent, index 1 red.
        val type = SpriteType().apply {
            width = 2; height = 2
            pallete = intArrayOf(0, 0xff0000)
            this.pixels = byteArrayOf(1, 0, 1, 1)
        }
        // Palette pixels are row-major: (0,0) is red, (1,0) transparent, and (0,1) and (1,1) red.
        // Drawn at x 10, y 5, exactly three pixels turn red and (11,5) keeps its cleared value.
        toolkit.generateSprite(type, true).draw(10, 5, 1, -1, 1)
        assertEquals(0xff0000, pixels[5 * 64 + 10] and 0xffffff)
        assertEquals(0, pixels[5 * 64 + 11] and 0xffffff)
        assertEquals(3, toolkit.count(0xff0000 or -0x1000000))

        // A font whose glyph 'A' is a 3x3 block, drawn in white.
        val metrics = ByteArray(2 + 256 + 3).also { it[2 + 'A'.code] = 4; it[258] = 12; it[259] = 9; it[260] = 3 }
        val glyphs = Array(256) { SpriteType().apply { width = 1; height = 1; pallete = intArrayOf(0, 1); this.pixels = byteArrayOf(0) } }
        glyphs['A'.code].apply { width = 3; height = 3; this.pixels = ByteArray(9) { 1 } }
        val font = toolkit.createFontRenderer(FontMetrics(metrics), glyphs, true)
        font.drawString("A", white, 30, 40, -1)
        // The nine pixels are the solid 3x3 glyph, since every other glyph holds only palette
        // index 0.
        assertEquals(9, toolkit.count(white))

        // One flat triangle facing the viewer, drawn through the rendering matrix.
        val mesh = Mesh(3, 1, 0).apply {
            numVertices = 3; numFaces = 1
            verticesX!![0] = -100; verticesY!![0] = -100
            verticesX!![1] = 100; verticesY!![1] = -100
            verticesX!![2] = 0; verticesY!![2] = 100
            facesA!![0] = 0; facesB!![0] = 1; facesC!![0] = 2
            facesColor!![0] = 127 // hsl 0,0,127: white
        }
        val model = toolkit.createModel(mesh, 0, 0, 64, 768)
        // The snapshot lets the check count every pixel the model changed, whatever colour shading
        // gives it.
        val before = pixels.clone()
        model.drawMatrixThreaded(Matrix43().apply { setScale(1 / 400f, 1 / 400f, 1 / 400f) }, null, 0)
        val changed = pixels.indices.count { pixels[it] != before[it] }
        assertTrue(changed > 20, "the model filled $changed pixels")
        // (32,24) is the canvas centre, which the triangle, scaled down by 400, must cover.
        assertTrue(pixels[24 * 64 + 32] != before[24 * 64 + 32], "the model covers the centre")
    }

    @Test
    fun `clipping bounds every draw and a shut down toolkit refuses sprites`(): Unit = toolkit().use { toolkit ->
        toolkit.setClipping(4, 4, 8, 8)
        toolkit.drawFilledRectangle(0, 0, 64, 48, white, 0)
        // Only a 4x4 block is filled, so the clip spans x 4 to 8 and y 4 to 8, with the far edges
        // excluded.
        assertEquals(16, toolkit.count(white))
        toolkit.resetClipping()
        toolkit.drawFilledRectangle(-10, 40, 200, 200, white, 0)
        // After the reset the rectangle is clipped to the canvas. Rows 40 to 47 across all 64
        // columns add 512 pixels, and none of them lie inside the earlier block.
        assertEquals(16 + 64 * 8, toolkit.count(white))

        val sprite = toolkit.createNativeSprite(IntArray(4) { white }, 0, 2, 2, 2, false)
        toolkit.cleanupAndShutdown()
        // Once the toolkit is shut down, drawing a sprite it made throws IllegalStateException.
        assertFailsWith<IllegalStateException> { sprite.drawAffineMasked(0f, 0f, 2f, 0f, 0f, 2f, 1, toolkit.createComponentSurface(2, 2, IntArray(2), IntArray(2) { 2 }), 0, 0) }
    }
}
