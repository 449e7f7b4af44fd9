package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.OpenGlToolkit

/**
 * Modern OpenGL font renderer backed by a pre-uploaded OpenGL texture atlas.
 * Delegates drawing to the toolkit's [ModernSpriteRenderer].
 *
 * ## Glyph Atlas Layout
 *
 * All 256 glyphs are packed into a single [OpenGl2DImageTexture] at startup, using
 * a 16 × 16 grid of square cells whose side is the largest glyph width or height.
 * For non-plain fonts each glyph's palette colours are baked into the atlas pixels,
 * with the glyph's alpha map (if any) in the alpha channel.
 *
 * For plain fonts the atlas holds white pixels whose alpha comes from the glyph's
 * alpha map, or is fully opaque for every non-zero pixel byte. At draw time the
 * caller's `colorArgb` is passed as the per-vertex color.
 *
 * @property toolkit Graphics toolkit providing the modern sprite renderer.
 * @property fontMetrics Font metrics defining glyph dimensions and character widths.
 * @property characterSprites 256 [SpriteType] glyph sprites.
 * @property isPlain `true` for plain (single-colour) fonts, `false` for palette fonts.
 */
class ModernFontRenderer(
    override val toolkit: ModernGLToolkit,
    fontMetrics: FontMetrics,
    characterSprites: Array<SpriteType>,
    private val isPlain: Boolean,
) : AbstractFontRenderer(toolkit, fontMetrics) {

    /** OpenGL object handle for the glyph atlas texture. One per font renderer. */
    private val atlasTextureHandle: Int

    /** Per-character glyph data, pre-computed (UV, offsets). */
    private val glyphs: Array<GlyphData>

    /**
     * Dimensions, offsets and UV region for a single character in the shared atlas.
     *
     * @property offsetX Horizontal offset for glyph positioning (from `sprite.minX`)
     * @property offsetY Vertical offset for glyph positioning (from `sprite.minY`)
     * @property width Glyph width in pixels (`sprite.width`)
     * @property height Glyph height in pixels (`sprite.height`)
     * @property u0 Left UV coordinate of the glyph
     * @property v0 Top UV coordinate of the glyph
     * @property u1 Right UV coordinate of the glyph
     * @property v1 Bottom UV coordinate of the glyph
     */
    private data class GlyphData(
        val offsetX: Int,
        val offsetY: Int,
        val width: Int,
        val height: Int,
        val u0: Float,
        val v0: Float,
        val u1: Float,
        val v1: Float,
    )

    init {
        // ---- Compute atlas cell dimensions ----
        // The cell side is the largest width or height over all 256 glyphs, so every
        // atlas cell has the same square size.
        var blockWidthPx = 0
        // Assumes characterSprites has at least 256 entries; a shorter array throws.
        for (c in 0 until 256) {
            val sprite = characterSprites[c]
            // Using one square cell of the largest dimension lets any glyph index map to its cell
            // with just % 16 and / 16.
            if (sprite.height > blockWidthPx) blockWidthPx = sprite.height
            if (sprite.width > blockWidthPx) blockWidthPx = sprite.width
        }

        // ---- Build packed RGBA atlas pixels ----
        // Atlas dimensions: 16 cells in each direction.
        val atlasW = blockWidthPx * 16
        // For example, a largest glyph of 12 px gives a 192 × 192 atlas.
        val atlasH = blockWidthPx * 16
        val originalTexture: OpenGl2DImageTexture

        if (isPlain) {
            // Plain font: every glyph pixel is white; only its alpha varies.
            val atlasPixels = IntArray(atlasW * atlasH)
            for (c in 0 until 256) {
                val sprite = characterSprites[c]

                val spriteHeight = sprite.height
                val spriteWidth = sprite.width

                val charColumn = c % 16
                val charRow = c / 16
                val cellCol = blockWidthPx * charColumn
                val cellRow = blockWidthPx * charRow

                var srcI = 0
                // Row-major index of the top-left pixel of the cell; c = 17 with 12 px cells gives
                // 12 + 192·12 = 2316.
                var dstBase = cellCol + atlasW * cellRow

                val alpha = sprite.alpha

                if (alpha != null) {
                    // Alpha map present: white RGB with the glyph's alpha.
                    for (row in 0 until spriteHeight) {
                        for (col in 0 until spriteWidth) {
                            val alpha0 = alpha[srcI].toInt() and 0xFF
                            // Alpha goes in the top byte and RGB is white, so the per-vertex color
                            // fully decides the glyph's hue.
                            atlasPixels[dstBase] = (alpha0 shl 24) or 0xFFFFFF
                            dstBase++; srcI++
                        }
                        // Moves from just past the glyph's row to the start of the same cell
                        // column on the next atlas row.
                        dstBase += atlasW - spriteWidth
                    }
                } else {
                    for (row in 0 until spriteHeight) {
                        for (col in 0 until spriteWidth) {
                            // pixels byte: 0 = transparent, otherwise opaque white
                            atlasPixels[dstBase] = if (sprite.pixels!![srcI] == 0.toByte()) 0 else -1
                            dstBase++; srcI++
                        }
                        dstBase += atlasW - spriteWidth
                    }
                }
            }
            originalTexture = OpenGl2DImageTexture.createFromPixels(
                toolkit as OpenGlToolkit,
                atlasW,
                atlasH,
                atlasPixels,
                0,
                0
            )
        } else {
            // Non-plain font: expand each palette index to its palette colour,
            // taking the alpha from the alpha map if present.
            val atlasPixels = IntArray(atlasW * atlasH)
            for (c in 0 until 256) {
                val sprite = characterSprites[c]
                val pal = sprite.pallete!!
                val alphaData = sprite.alpha
                val pix = sprite.pixels!!
                val spriteHeight = sprite.height
                val spriteWidth = sprite.width

                val charColumn = c % 16
                val charRow = c / 16
                val cellCol = blockWidthPx * charColumn
                val cellRow = blockWidthPx * charRow

                var srcI = 0
                var dstBase = cellCol + atlasW * cellRow

                if (alphaData != null) {
                    for (row in 0 until spriteHeight) {
                        for (col in 0 until spriteWidth) {
                            // The alpha byte replaces whatever top byte the palette entry holds.
                            val srcAIdx = alphaData[srcI].toInt() and 0xFF
                            // Look up the palette colour by palette index.
                            val srcRgbA = pal[pix[srcI].toInt() and 0xFF]
                            // Store as (alphaByte << 24) | palette colour.
                            atlasPixels[dstBase] = (srcAIdx shl 24) or srcRgbA
                            dstBase++; srcI++
                        }
                        dstBase += atlasW - spriteWidth
                    }
                } else {
                    for (row in 0 until spriteHeight) {
                        for (col in 0 until spriteWidth) {
                            // pixels byte: 0 = transparent, else index into palette
                            // drawn fully opaque.
                            val ci = pix[srcI].toInt()
                            // Palette index 0 always gives a fully transparent pixel, whatever
                            // pal[0] contains.
                            atlasPixels[dstBase] = if (ci == 0) 0 else 0xFF000000.toInt() or pal[ci and 0xFF]
                            dstBase++; srcI++
                        }
                        dstBase += atlasW - spriteWidth
                    }
                }
            }
            originalTexture = OpenGl2DImageTexture.createFromPixels(
                toolkit as OpenGlToolkit,
                atlasW,
                atlasH,
                atlasPixels,
                0,
                0
            )
        }

        // Nearest filtering: glyphs are drawn at 1:1.
        originalTexture.setLinearTextureFilter(false)
        // Only the GL handle is kept; the texture object itself is not held by this renderer.
        atlasTextureHandle = originalTexture.activeHandle

        // ---- Build per-glyph UV rects ----
        val texS = originalTexture.s / originalTexture.singleWidth
        // texS and texT convert atlas pixels to texture coordinates; s and t are the used fraction
        // of a texture that may be larger than the atlas.
        val texT = originalTexture.t / originalTexture.singleLength
        glyphs = Array(256) { i ->
            val sprite = characterSprites[i]

            // Actual glyph content dimensions (not the atlas cell dimensions).
            val glyphHeight = sprite.height
            val glyphWidth = sprite.width

            // `minY` / `minX` position the glyph when drawn.
            val glyphMinY = sprite.minY
            val glyphMinX = sprite.minX

            // Atlas position of this glyph's cell (left/top edge), in pixels.
            val originCol = blockWidthPx * (i % 16)
            val originRow = blockWidthPx * (i / 16)

            // Glyph UV rect:
            //   u0/v0 = left edge, TOP
            //   u1/v1 = right edge, BOTTOM
            val u0 = originCol.toFloat() * texS
            // V is measured from t downward, so v0 is numerically larger than v1. The row flip
            // handles GL's bottom-left texture origin.
            val v0Gl = originalTexture.t - originRow.toFloat() * texT
            val u1 = (originCol + glyphWidth).toFloat() * texS
            val v1Gl = originalTexture.t - (originRow + glyphHeight).toFloat() * texT

            GlyphData(glyphMinX, glyphMinY, glyphWidth, glyphHeight, u0, v0Gl, u1, v1Gl)
        }
    }

    /**
     * Enqueue a single glyph as a textured quad through the toolkit's sprite renderer.
     *
     * Non-plain fonts draw with `-1` (white) so the atlas colours show unchanged,
     * except in the shadow pass, which uses the caller's `colorArgb`. Plain fonts
     * always use the caller's `colorArgb`.
     */
    override fun drawChar(charIndex: Int, translateX: Int, translateY: Int, colorArgb: Int, isShadow: Boolean) {
        if (charIndex in 0..255) {
            val glyph = glyphs[charIndex]
            val w = glyph.width
            val h = glyph.height
            // Empty glyphs, such as a space, produce no quad, but their advance is still handled
            // by the caller.
            if (w > 0 && h > 0) {
                val x0 = (translateX + glyph.offsetX).toFloat()
                val y0 = (translateY + glyph.offsetY).toFloat()
                val x1 = (x0 + w).toFloat()
                val y1 = (y0 + h).toFloat()

                val sr = toolkit.spriteRenderer ?: return
                if (!sr.isReady()) return
                // Must run before the isBatching check, because it is what opens a batch for font
                // drawing.
                toolkit.ensureSpriteBatchForFont()
                // Glyphs are only drawn into an open sprite batch; otherwise the
                // draw is skipped and counted.
                if (!sr.isBatching()) { toolkit.countLegacySkip("ModernFontRenderer.drawChar(skipped)"); return }

                // With white vertex color, palette glyphs keep their baked colours; shadows and
                // plain fonts are tinted by colorArgb.
                val vertColor = if (!isPlain && !isShadow) -1 else colorArgb

                sr.drawSprite(
                    atlasTextureHandle, x0, y0, x1, y1, glyph.u0, glyph.v0, glyph.u1, glyph.v1,
                    vertColor, 1,
                )
            }
        }
    }

    /**
     * Surface-aware variant; the surface and its offsets are ignored.
     */
    override fun drawChar(
        charIndex: Int, translateX: Int, translateY: Int, colorArgb: Int, isShadow: Boolean,
        surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ) {
        // The surface clip and its offsets have no effect on the result here.
        drawChar(charIndex, translateX, translateY, colorArgb, isShadow)
    }
}
