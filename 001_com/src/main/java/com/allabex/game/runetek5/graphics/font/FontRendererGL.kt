/*
 * Builds a fixed-function OpenGL font renderer: the constructor packs 256 glyph sprites into one
 * square texture atlas, either as a single-channel alpha image or as ARGB pixels from each
 * sprite's palette, then records one display list per glyph that draws a textured quad. The
 * drawChar overloads bind the atlas, pick a texture combine setup, set the glyph colour, translate
 * and replay the glyph's display list. The surface overload also binds the target surface on a
 * second texture unit and uses generated texture coordinates to map screen positions onto it. Both
 * overloads only count a skip and return when the toolkit is a ModernGLToolkit.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.SpriteSurfaceGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.GlListUtils

import prinevio.OpenGL

class FontRendererGL : AbstractFontRenderer {

    /**
     * Plane equations reused by every surface draw; only indices 0 and 3 of S and 1 and 3 of T are
     * written, so the rest stay zero.
     */
    private val texGenPlaneS = FloatArray(4)
    private val texGenPlaneT = FloatArray(4)

    override val toolkit: OpenGlToolkit

    @JvmField
    val texture: OpenGl2DImageTexture

    @JvmField
    val isAlphaOnlyTexture: Boolean

    @JvmField
    val listUtils: GlListUtils

    constructor(toolkit: OpenGlToolkit, fontMetrics: FontMetrics, characterSprites: Array<SpriteType>, isAlphaOnly: Boolean) : super(toolkit, fontMetrics) {
        // The largest width or height over all 256 sprites sets the square cell size;
        // characterSprites must hold at least 256 entries.
        var maxDim = 0

        for (i in 0 until 256) {
            val sprite = characterSprites[i]

            if (sprite.height > maxDim) {
                maxDim = sprite.height
            }

            if (sprite.width > maxDim) {
                maxDim = sprite.width
            }
        }

        // Glyphs are packed into a 16x16 grid of maxDim-sized cells
        val atlasSize = maxDim * 16
        this.toolkit = toolkit

        if (isAlphaOnly) {
            // One byte per texel, zero-filled, so unused cell space is fully transparent.
            val pixels = ByteArray(atlasSize * atlasSize)

            for (i in 0 until 256) {
                val sprite = characterSprites[i]
                val width = sprite.height
                val height = sprite.width
                val widthOffset = maxDim * (i % 16)
                val heightOffset = maxDim * (i / 16)
                // Cell start in the row-major atlas; with maxDim 12 the atlas is 192 wide, and
                // glyph 17 (column 1, row 1) starts at 12 + 12 * 192 = 2316.
                var oPos = widthOffset + heightOffset * atlasSize
                var iPos = 0

                if (sprite.alpha == null) {
                    val spritePixels = sprite.pixels!!

                    for (y in 0 until width) {
                        for (x in 0 until height) {
                            // Without a separate alpha channel, any non-zero pixel becomes fully
                            // opaque and zero stays transparent.
                            pixels[oPos++] = when (spritePixels[iPos++]) {
                                0.toByte() -> 0.toByte()
                                else -> 255.toByte()
                            }
                        }

                        // Skips the rest of the atlas row so the next sprite row lands directly
                        // under the previous one inside the cell.
                        oPos += atlasSize - height
                    }
                } else {
                    val spriteAlpha = sprite.alpha!!

                    for (y in 0 until width) {
                        for (x in 0 until height) {
                            pixels[oPos++] = spriteAlpha[iPos++]
                        }

                        oPos += atlasSize - height
                    }
                }
            }

            texture = OpenGl2DImageTexture.createSurface(toolkit, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, atlasSize, atlasSize, pixels, GLFormat.ALPHA)
            isAlphaOnlyTexture = true
        } else {
            // Zero-initialised ARGB texels, so skipped pixels and cell padding stay fully
            // transparent.
            val pixels = IntArray(atlasSize * atlasSize)

            for (i in 0 until 256) {
                val sprite = characterSprites[i]
                val pallete = sprite.pallete!!
                val alpha = sprite.alpha
                val spritePixels = sprite.pixels!!

                val width = sprite.height
                val height = sprite.width
                val widthOffset = maxDim * (i % 16)
                val heightOffset = maxDim * (i / 16)

                var oPos = widthOffset + heightOffset * atlasSize
                var iPos = 0

                if (alpha != null) {
                    for (y in 0 until width) {
                        for (x in 0 until height) {
                            // Palette colour takes its top byte from the sprite's alpha value;
                            // this assumes the palette entries leave the top byte clear.
                            pixels[oPos++] = pallete[0xFF and spritePixels[iPos].toInt()] or (alpha[iPos++].toInt() shl 24)
                        }

                        oPos += atlasSize - height
                    }
                } else {
                    for (y in 0 until width) {
                        for (x in 0 until height) {
                            // Palette index zero is left transparent; every other index is drawn
                            // fully opaque.
                            if (spritePixels[iPos++].toInt() != 0) {
                                pixels[oPos++] = pallete[0xFF and spritePixels[iPos - 1].toInt()] or (255 shl 24)
                            } else {
                                oPos++
                            }
                        }

                        oPos += atlasSize - height
                    }
                }
            }

            texture = OpenGl2DImageTexture.createFromPixels(toolkit, atlasSize, atlasSize, pixels,0,0)
            isAlphaOnlyTexture = false
        }

        // Disabling linear filtering keeps neighbouring cells from bleeding into each other's
        // edges.
        texture.setLinearTextureFilter(false)
        listUtils = GlListUtils(256)

        // Scale factors turning atlas pixel positions into the texture's coordinate range.
        val startXOff = texture.s / texture.singleWidth
        val startYOff = texture.t / texture.singleLength

        for (i in 0 until 256) {
            val sprite = characterSprites[i]

            val height = sprite.height
            val width = sprite.width

            val startX = sprite.minY
            val startY = sprite.minX
            val atlasX = (maxDim * (i % 16)).toFloat()
            val atlasY = (maxDim * (i / 16)).toFloat()
            // Texture rectangle covering just the sprite's pixels in its cell, not the whole cell.
            val xOff = atlasX * startXOff
            val yOff = atlasY * startYOff
            val x1 = xOff
            val y1 = yOff
            val x2 = (atlasX + width.toFloat()) * startXOff
            val y2 = (atlasY + height.toFloat()) * startYOff

            // Each glyph's display list is stored under its character index, which drawChar later
            // replays.
            listUtils.newList(i)

            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            // T coordinates are taken as texture.t minus the offset, flipping the atlas rows
            // vertically.
            OpenGL.glTexCoord2f(x1, texture.t - y1)
            // The quad is placed at the sprite's own minX and minY offsets, so drawChar only needs
            // the pen position.
            OpenGL.glVertex2i(startY, startX)
            OpenGL.glTexCoord2f(x1, texture.t - y2)
            OpenGL.glVertex2i(startY, startX + height)
            OpenGL.glTexCoord2f(x2, texture.t - y2)
            OpenGL.glVertex2i(startY + width, startX + height)
            OpenGL.glTexCoord2f(x2, texture.t - y1)
            OpenGL.glVertex2i(startY + width, startX)
            OpenGL.glEnd()

            listUtils.endList()
        }
    }

    override fun drawChar(charIndex: Int, translateX: Int, translateY: Int, colorArgb: Int, isShadow: Boolean, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        (toolkit as? ModernGLToolkit)?.let { tk ->
            tk.countLegacySkip("legacy FontRendererGL.drawChar")
            return
        }
        val surface = (surface as SpriteSurfaceGL).surface
        toolkit.setupTextRendering()
        toolkit.setActiveTexture(texture as OpenGlTexture)

        // Selects one of two combine setups: one for coloured glyphs not drawn as a shadow, the
        // other for alpha-only fonts and shadows.
        if (!isAlphaOnlyTexture && !isShadow) {
            toolkit.loadTextureCombineMode(7681, 7681)
            toolkit.restoreGlyphCombinerSource()
        } else {
            toolkit.loadTextureCombineMode(7681, 8448)
            toolkit.applyGlyphCombinerSource()
        }

        // Texture unit 1 holds the target surface so the glyph is combined with what is already on
        // it.
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(surface as OpenGlTexture)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(0, 34168, 768)

        OpenGL.glTexGeni(8192, 9472, 9216)
        OpenGL.glTexGeni(8193, 9472, 9216)

        val sXOff = surface.s / surface.singleWidth
        val tYOff = surface.t / surface.singleLength

        // Generated coordinates give s = (x - surfaceOffsetX) * sXOff; with surfaceOffsetX 40 and
        // sXOff 0.01, a vertex at x 50 samples s = 0.1.
        texGenPlaneS[0] = sXOff
        texGenPlaneS[3] = -surfaceOffsetX * sXOff
        texGenPlaneT[1] = tYOff
        texGenPlaneT[3] = -surfaceOffsetY * tYOff

        OpenGL.glTexGenfv(8192, 9474, texGenPlaneS, 0)
        OpenGL.glTexGenfv(8193, 9474, texGenPlaneT, 0)

        // Coordinate generation is turned on only around this draw and switched off again straight
        // after the list call.
        OpenGL.glEnable(3168)
        OpenGL.glEnable(3169)

        toolkit.setGlyphColor(colorArgb)

        OpenGL.glTranslatef(translateX.toFloat(), translateY.toFloat(), 0.0f)
        listUtils.callList(charIndex)
        // Resetting to identity undoes the translation, so each glyph is positioned only by its
        // own translateX and translateY.
        OpenGL.glLoadIdentity()
        OpenGL.glDisable(3168)
        OpenGL.glDisable(3169)

        // Restores the texture unit 1 settings and combine mode and unbinds the surface, then
        // returns to unit 0 so later draws start from the usual state.
        toolkit.setTexture(0, 5890, 768)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setActiveTexture(null as OpenGlTexture?)
        toolkit.activateTexture(0)
    }

    override fun drawChar(charIndex: Int, translateX: Int, translateY: Int, colorArgb: Int, isShadow: Boolean) {
        (toolkit as? ModernGLToolkit)?.let { tk ->
            tk.countLegacySkip("legacy FontRendererGL.drawChar")
            return
        }
        // Same setup as the surface overload without the second texture unit, so glyphs draw
        // straight onto the current target.
        toolkit.setupTextRendering()
        toolkit.setActiveTexture(texture as OpenGlTexture)

        if (!isAlphaOnlyTexture && !isShadow) {
            toolkit.loadTextureCombineMode(7681, 7681)
            toolkit.restoreGlyphCombinerSource()
        } else {
            toolkit.loadTextureCombineMode(7681, 8448)
            toolkit.applyGlyphCombinerSource()
        }

        toolkit.setGlyphColor(colorArgb)
        OpenGL.glTranslatef(translateX.toFloat(), translateY.toFloat(), 0.0f)
        listUtils.callList(charIndex)
        OpenGL.glLoadIdentity()
    }

}
