/*
 * Packs 256 glyph images into one square texture atlas and compiles a textured quad for each glyph
 * into a render list. The atlas is a 16x16 grid of equal square cells, and glyph N's list draws
 * that glyph's cell. Both drawChar overloads set the toolkit's texture and combine state, set the
 * vertex colour, translate to the pen position, replay the glyph's list and then restore state.
 * The overload taking a ComponentSurface also binds that surface's texture on a second texture
 * unit, with generated coordinates, so it modulates the glyph.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.sprite.SpriteType

/**
 * The constructor throws if the toolkit, metrics, image array or any of the first 256 images is
 * null.
 */
class HdFont constructor(
    private val glToolkit: HdToolkit?,
    fontMetrics: FontMetrics?,
    indexedImages: Array<SpriteType?>?,
    isAlphaOnly: Boolean,
) : AbstractFontRenderer(glToolkit!!, fontMetrics!!) {

    private val texture: Hd2DImageTexture
    private val isAlphaOnlyTexture: Boolean
    private val glyphLists: HdRenderList

    init {
        // Because this is true, both drawChar overloads always take their first combine-mode
        // branch and its matching restore.
        isAlphaOnlyTexture = true
        var glyphHeight = 0
        // The cell size is the largest width or height over all glyphs. For example, a tallest
        // glyph of 11 and a widest of 12 give 12-pixel cells and a 192x192 atlas.
        for (glyph in 0 until 256) {
            val image: SpriteType = indexedImages!![glyph]!!
            if (image.height > glyphHeight) glyphHeight = image.height
            if (image.width > glyphHeight) glyphHeight = image.width
        }
        // All 256 glyphs are packed into a 16x16 grid of equally sized cells
        val spriteSize = glyphHeight * 16
        val pixelData = ByteArray(spriteSize * spriteSize)
        for (glyph in 0 until 256) {
            val image: SpriteType = indexedImages!![glyph]!!
            val singleWidth: Int = image.height
            val singleHeight: Int = image.width
            // The cell origin is column glyph % 16 and row glyph / 16. For glyph 17 with 12-pixel
            // cells and a 192-wide atlas, that is 12 + 12 * 192 = 2316.
            var dstOffset = glyph % 16 * glyphHeight + glyph / 16 * glyphHeight * spriteSize
            var pixelIndex = 0
            val source: ByteArray? = image.alpha
            if (source == null) {
                // Without an alpha channel, any non-zero palette index is fully opaque
                val pixels: ByteArray? = image.pixels
                for (row in 0 until singleWidth) {
                    for (col in 0 until singleHeight) {
                        // -1 as a byte is 0xFF, so coverage is either none or full.
                        pixelData[dstOffset++] = if (pixels!![pixelIndex++].toInt() == 0) 0 else -1
                    }
                    // Skips the rest of the atlas row so the next source row starts under the
                    // previous one within the same cell.
                    dstOffset += spriteSize - singleHeight
                }
            } else {
                for (row in 0 until singleWidth) {
                    for (col in 0 until singleHeight) {
                        // An explicit alpha channel is copied byte for byte as the coverage value.
                        pixelData[dstOffset++] = source[pixelIndex++]
                    }
                    dstOffset += spriteSize - singleHeight
                }
            }
        }
        texture = Hd2DImageTexture.createSurface(pixelData, spriteSize, glToolkit, spriteSize)
        // With linear filtering off, each sample takes a single texel and does not blend in pixels
        // from the neighbouring cell.
        texture.setLinearFilter(false)
        glyphLists = HdRenderList(glToolkit, 256)
        // These ratios turn atlas pixel positions into the texture's coordinate range.
        val uScale = texture.s / texture.singleWidth
        val vScale = texture.t / texture.singleLength
        for (glyph in 0 until 256) {
            val image: SpriteType = indexedImages!![glyph]!!
            val singleWidth: Int = image.height
            val singleHeight: Int = image.width
            val minY: Int = image.minY
            val minX: Int = image.minX
            val u0 = (glyph % 16 * glyphHeight).toFloat()
            val v0 = (glyph / 16 * glyphHeight).toFloat()
            val u1 = u0 * uScale
            val v0Scaled = v0 * vScale
            val u1Scaled = (u0 + singleHeight) * uScale
            val v1Scaled = (v0 + singleWidth) * vScale
            // The list index equals the glyph code, which is how drawChar replays a glyph with
            // callList(glyph).
            glyphLists.newList(glyph)
            HdGl.glBegin(7)
            // V is taken as texture.t minus the scaled offset, which flips the atlas vertically.
            // The quad's corners are offset by the glyph's minX and minY from the translated pen
            // position.
            HdGl.glTexCoord2f(u1, texture.t - v0Scaled)
            HdGl.glVertex2i(minX, minY)
            HdGl.glTexCoord2f(u1, texture.t - v1Scaled)
            HdGl.glVertex2i(minX, minY + singleWidth)
            HdGl.glTexCoord2f(u1Scaled, texture.t - v1Scaled)
            HdGl.glVertex2i(minX + singleHeight, minY + singleWidth)
            HdGl.glTexCoord2f(u1Scaled, texture.t - v0Scaled)
            HdGl.glVertex2i(minX + singleHeight, minY)
            HdGl.glEnd()
            glyphLists.endList()
        }
    }

    /**
     * Draws the glyph with the atlas on the current texture unit and the mask surface on unit 1.
     * uvSource must be an HdClippingMask with a non-null surface, otherwise the cast or the !!
     * throws.
     */
    override fun drawChar(
        glyph: Int,
        x: Int,
        y: Int,
        colorRgba: Int,
        shadow: Boolean,
        uvSource: ComponentSurface,
        uOffset: Int,
        vOffset: Int,
    ) {
        val source = uvSource as HdClippingMask?
        val uvSourceSurface = source!!.surface
        val toolkit = glToolkit!!
        toolkit.setupTextRendering()
        toolkit.setActiveTexture(texture as HdTexture)
        if (isAlphaOnlyTexture || shadow) {
            toolkit.loadTextureCombineMode(7681, 8448)
            toolkit.setTexture(34168, 768, 0)
        } else {
            toolkit.loadTextureCombineMode(7681, 7681)
        }
        // From here, texture and combine calls apply to unit 1 until activateTexture(0) is called
        // further down.
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(uvSourceSurface as HdTexture?)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(34168, 768, 0)
        // The mask surface is mapped through generated texture coordinates offset by the mask origin
        HdGl.glTexGeni(8192, 9472, 9216)
        HdGl.glTexGeni(8193, 9472, 9216)
        val sScale = uvSourceSurface!!.s / uvSourceSurface.singleWidth
        val tScale = uvSourceSurface.t / uvSourceSurface.singleLength
        // These planes make a coordinate x become (x - uOffset) * sScale. For example, with
        // uOffset 10 and sScale 0.5, x = 14 gives 2.
        val sParams = floatArrayOf(sScale, 0.0f, 0.0f, -uOffset * sScale)
        HdGl.glTexGenfv(8192, 9474, sParams, 0)
        val tParams = floatArrayOf(0.0f, tScale, 0.0f, -vOffset * tScale)
        HdGl.glTexGenfv(8193, 9474, tParams, 0)
        HdGl.glEnable(3168)
        HdGl.glEnable(3169)
        // Bits 16-23 are red, 8-15 green, 0-7 blue and 24-31 alpha. For example, 0x80FF0000 gives
        // red 255, green 0, blue 0 and alpha 128.
        HdGl.glColor4ub(
            ((colorRgba shr 16) and 0xff).toByte(),
            ((colorRgba shr 8) and 0xff).toByte(),
            (colorRgba and 0xff).toByte(),
            (colorRgba shr 24).toByte(),
        )
        HdGl.glTranslatef(x.toFloat(), y.toFloat(), 0.0f)
        glyphLists.callList(glyph)
        // Resets the current matrix after the list call so the translation does not carry over to
        // the next draw.
        HdGl.glLoadIdentity()
        HdGl.glDisable(3168)
        HdGl.glDisable(3169)
        // Unit 1 is restored and unbound before switching back. After activateTexture(0), the last
        // line then restores unit 0's setting.
        toolkit.setTexture(5890, 768, 0)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setActiveTexture(null as HdTexture?)
        toolkit.activateTexture(0)
        if (isAlphaOnlyTexture || shadow) toolkit.setTexture(5890, 768, 0)
    }

    /**
     * This is the same as the masked overload, using only the atlas and one texture unit.
     */
    override fun drawChar(
        glyph: Int,
        x: Int,
        y: Int,
        colorRgba: Int,
        shadow: Boolean,
    ) {
        val toolkit = glToolkit!!
        toolkit.setupTextRendering()
        toolkit.setActiveTexture(texture as HdTexture)
        if (isAlphaOnlyTexture || shadow) {
            toolkit.loadTextureCombineMode(7681, 8448)
            toolkit.setTexture(34168, 768, 0)
        } else {
            toolkit.loadTextureCombineMode(7681, 7681)
        }
        HdGl.glColor4ub(
            ((colorRgba shr 16) and 0xff).toByte(),
            ((colorRgba shr 8) and 0xff).toByte(),
            (colorRgba and 0xff).toByte(),
            (colorRgba shr 24).toByte(),
        )
        HdGl.glTranslatef(x.toFloat(), y.toFloat(), 0.0f)
        glyphLists.callList(glyph)
        HdGl.glLoadIdentity()
        if (isAlphaOnlyTexture || shadow) {
            toolkit.setTexture(5890, 768, 0)
        }
    }
}
