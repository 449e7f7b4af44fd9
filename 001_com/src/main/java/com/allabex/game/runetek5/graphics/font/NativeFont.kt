/*
 * Packs 256 glyph sprites into one square texture atlas, a 16 by 16 grid of cells, each as wide
 * and tall as the largest glyph dimension. It also fills a vertex stream with one four-vertex quad
 * per glyph. Drawing a glyph points the toolkit's sprite shader at that atlas and at the glyph's
 * quad, under a pixel-to-clip-space transform. Plain fonts become an alpha mask that the shader
 * tints; other fonts store palette colours with their alpha as ARGB. The init block must create
 * the atlas sampler before it computes the texture-coordinate scales and writes the quads.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import kotlin.jvm.JvmField

/**
 * Indexes characterSprites 0 to 255, so the array needs at least 256 entries; isPlain picks the
 * alpha-mask atlas over the palette-colour atlas.
 */
class NativeFont(
    toolkit: AbstractNativeToolkit,
    fontMetrics: FontMetrics,
    characterSprites: Array<SpriteType>,
    isPlain: Boolean
) : AbstractFontRenderer(toolkit, fontMetrics) {
    @JvmField
    val nativeToolkit: AbstractNativeToolkit = toolkit
    @JvmField
    val glyphAtlasSampler: NativeTextureSampler
    @JvmField
    val glyphVertexStream: NativeStream

    override fun drawChar(charIndex: Int, translateX: Int, translateY: Int, colorArgb: Int, isShadow: Boolean) {
        nativeToolkit.setProjectionMatrixMode()
        nativeToolkit.toggleBlending(1)
        val spriteShader = nativeToolkit.spriteShader!!
        spriteShader.spriteSampler = glyphAtlasSampler
        spriteShader.setColours(3, colorArgb)
        val displayWidth = nativeToolkit.getDisplay()!!.getWidth()
        val displayHeight = nativeToolkit.getDisplay()!!.getHeight()
        // The diagonal scales pixels by 2/width and 2/height, so a span of the full display width
        // maps onto the clip-space range of 2.
        spriteShader.worldViewProjectionMatrix.setDiagonal(2.0f / displayWidth.toFloat(), 2.0f / displayHeight.toFloat(), 1.0f, 1.0f)
        // Maps the pixel origin to clip space as x*2/width - 1, so on an 800-pixel display with no
        // pixel offset, translateX 400 gives 400*2/800 - 1 = 0, the screen centre.
        spriteShader.worldViewProjectionMatrix.elements[12] = ((translateX + nativeToolkit.getPixelOffset()).toFloat() * 2.0f / displayWidth.toFloat()) - 1.0f
        spriteShader.worldViewProjectionMatrix.elements[13] = ((translateY + nativeToolkit.getPixelOffset()).toFloat() * 2.0f / displayHeight.toFloat()) - 1.0f
        spriteShader.worldViewProjectionMatrix.elements[14] = -1.0f
        spriteShader.spriteTexCoordMatrix.identity()
        spriteShader.vertexStream = glyphVertexStream
        // Each glyph wrote exactly four vertices in init, in index order, so character 65 begins
        // at vertex 260.
        spriteShader.startVertex = charIndex * 4
        spriteShader.vertexDeclaration = nativeToolkit.positionTexCoordDeclaration
        spriteShader.loadNormal()
    }

    override fun drawChar(
        charIndex: Int,
        translateX: Int,
        translateY: Int,
        colorArgb: Int,
        isShadow: Boolean,
        surface: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int
    ) {
    }

    init {
        // The largest width or height over all glyphs sets a square cell that any glyph fits, so
        // cells never overlap.
        var maxDimension = 0
        var atlasSize = 0
        for (charIndex in 0 until 256) {
            val charSprite = characterSprites[charIndex]
            if (charSprite.height > maxDimension) {
                maxDimension = charSprite.height
            }
            if (charSprite.width > maxDimension) {
                maxDimension = charSprite.width
            }
        }
        // Sixteen cells per side, so a largest dimension of 12 gives a 192 by 192 atlas.
        atlasSize = maxDimension * 16
        if (isPlain) {
            val pixels = ByteArray(atlasSize * atlasSize)
            for (charIndex in 0 until 256) {
                val charSprite = characterSprites[charIndex]
                val glyphHeight = charSprite.height
                val glyphWidth = charSprite.width
                // Row-major cell placement: glyph 17 lands in column 1 and row 1, at pixel
                // (maxDimension, maxDimension).
                val cellX = maxDimension * (charIndex % 16)
                val cellY = charIndex / 16 * maxDimension
                var atlasIndex = cellX + cellY * atlasSize
                var pixelIndex = 0
                if (charSprite.alpha == null) {
                    val maskBytes = charSprite.pixels!!
                    for (y in 0 until glyphHeight) {
                        for (x in 0 until glyphWidth) {
                            // With no alpha channel, any nonzero palette index becomes a fully
                            // opaque mask byte (-1, that is 0xFF), and index 0 stays transparent.
                            pixels[atlasIndex] = if (maskBytes[pixelIndex] == 0.toByte()) 0 else -1
                            pixelIndex++
                            atlasIndex++
                        }
                        // Skips the rest of the atlas row, so the next glyph row starts in the
                        // same cell column.
                        atlasIndex += atlasSize - glyphWidth
                    }
                } else {
                    val maskBytes = charSprite.alpha!!
                    for (y in 0 until glyphHeight) {
                        for (x in 0 until glyphWidth) {
                            pixels[atlasIndex] = maskBytes[pixelIndex]
                            pixelIndex++
                            atlasIndex++
                        }
                        atlasIndex += atlasSize - glyphWidth
                    }
                }
            }
            // When the ALPHA texture format is unavailable, each mask byte moves into the ARGB
            // alpha channel with zero RGB; -1 shifts to 0xFF000000.
            if (!nativeToolkit.supportsTextureFormat(GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT)) {
                val argbPixels = IntArray(pixels.size)
                for (i in pixels.indices) {
                    argbPixels[i] = pixels[i].toInt() shl 24
                }
                glyphAtlasSampler = nativeToolkit.createTexture(atlasSize, atlasSize, false, argbPixels)
            } else {
                glyphAtlasSampler = nativeToolkit.createTextureSampler(GLFormat.ALPHA, atlasSize, atlasSize, false, pixels)
            }
        } else {
            val pixels = IntArray(atlasSize * atlasSize)
            for (charIndex in 0 until 256) {
                val charSprite = characterSprites[charIndex]
                val palette = charSprite.pallete!!
                val alpha = charSprite.alpha
                val charPixels = charSprite.pixels!!
                val glyphHeight = charSprite.height
                val glyphWidth = charSprite.width
                val cellX = maxDimension * (charIndex % 16)
                val cellY = charIndex / 16 * maxDimension
                var atlasIndex = cellX + cellY * atlasSize
                var pixelIndex = 0
                if (alpha != null) {
                    for (y in 0 until glyphHeight) {
                        for (x in 0 until glyphWidth) {
                            // The palette index is masked with 255 because Kotlin bytes are
                            // signed; the sprite's own alpha byte goes into the top eight bits.
                            pixels[atlasIndex++] = (alpha[pixelIndex].toInt() shl 24) or palette[charPixels[pixelIndex].toInt() and 255]
                            pixelIndex++
                        }
                        atlasIndex += atlasSize - glyphWidth
                    }
                } else {
                    for (y in 0 until glyphHeight) {
                        for (x in 0 until glyphWidth) {
                            val charPixel = charPixels[pixelIndex++]
                            // Index 0 stays as the array's initial zero, fully transparent; every
                            // other index gets the palette colour with full alpha (-16777216 is
                            // 0xFF000000).
                            if (charPixel != 0.toByte()) {
                                pixels[atlasIndex++] = -16777216 or palette[charPixel.toInt() and 255]
                            } else {
                                atlasIndex++
                            }
                        }
                        atlasIndex += atlasSize - glyphWidth
                    }
                }
            }
            glyphAtlasSampler = nativeToolkit.createTexture(atlasSize, atlasSize, false, pixels)
        }
        // Nearest sampling keeps neighbouring cells, which touch with no gap, from bleeding into a
        // glyph's edges.
        glyphAtlasSampler.setSamplerMode(SampleMode.NEAREST)
        glyphVertexStream = nativeToolkit.createStream(false)
        // Sizing: 256 glyphs times 4 vertices times 20 bytes (five floats) is exactly 20480.
        glyphVertexStream.create(20480, 20)
        val vertexBuffer = nativeToolkit.directBuffer
        vertexBuffer.clear()
        // The ratio turns an atlas pixel position into the sampler's texture-coordinate units;
        // whatever those units are, the factor is per pixel.
        val sScale = glyphAtlasSampler.toTextureCoordS(atlasSize.toFloat()) / atlasSize.toFloat()
        val tScale = glyphAtlasSampler.toTextureCoordT(atlasSize.toFloat()) / atlasSize.toFloat()
        for (charIndex in 0 until 256) {
            val charSprite = characterSprites[charIndex]
            val glyphHeight = charSprite.height
            val glyphWidth = charSprite.width
            val minY = charSprite.minY
            val minX = charSprite.minX
            val cellX = (maxDimension * (charIndex % 16)).toFloat()
            val cellY = (charIndex / 16 * maxDimension).toFloat()
            val s0 = cellX * sScale
            val t0 = cellY * tScale
            val s1 = (cellX + glyphWidth.toFloat()) * sScale
            val t1 = (cellY + glyphHeight.toFloat()) * tScale
            // Each vertex is x, y, z = 0, s, t; the corners go top-left, bottom-left,
            // bottom-right, top-right, offset by the glyph's minX and minY.
            vertexBuffer.putFloat(minX.toFloat())
            vertexBuffer.putFloat(minY.toFloat())
            vertexBuffer.putFloat(0.0f)
            vertexBuffer.putFloat(s0)
            vertexBuffer.putFloat(t0)
            vertexBuffer.putFloat(minX.toFloat())
            vertexBuffer.putFloat((minY + glyphHeight).toFloat())
            vertexBuffer.putFloat(0.0f)
            vertexBuffer.putFloat(s0)
            vertexBuffer.putFloat(t1)
            vertexBuffer.putFloat((minX + glyphWidth).toFloat())
            vertexBuffer.putFloat((minY + glyphHeight).toFloat())
            vertexBuffer.putFloat(0.0f)
            vertexBuffer.putFloat(s1)
            vertexBuffer.putFloat(t1)
            vertexBuffer.putFloat((minX + glyphWidth).toFloat())
            vertexBuffer.putFloat(minY.toFloat())
            vertexBuffer.putFloat(0.0f)
            vertexBuffer.putFloat(s1)
            vertexBuffer.putFloat(t0)
        }
        // Uploads position() bytes, 20480 after all 256 quads, starting at vertex 0, matching the
        // charIndex*4 lookup in drawChar.
        glyphVertexStream.upload(0, vertexBuffer.position(), nativeToolkit.directBufferAddress)
        toolkit.getShaderByEffect(12)
    }
}
