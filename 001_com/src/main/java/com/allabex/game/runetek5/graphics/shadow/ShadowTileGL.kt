/*
 * Builds the index buffer and alpha shadow texture for one square chunk of ground and draws them.
 * The constructor gathers the 16-bit material indices of every non-null entry in a (1 shl
 * sizeShift)-wide chunk into a static elements buffer. It also creates an empty, reusable index
 * buffer for indices that callers supply. Both draw paths go through drawShadowElements, which
 * calls regenerateTexture to rebuild the 128x128 texture when it is flagged and its pixels have
 * changed, then binds the texture and draws. The texture is staged in the toolkit's shared
 * shadowTextureData array before upload.
 */
package com.allabex.game.runetek5.graphics.shadow

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.graphics.texture.GlElementsArrayBuffer
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import kotlin.jvm.JvmField

public class ShadowTileGL(
    toolkit: OpenGlToolkit,
    shadowMapper: ShadowMapperGL,
    ground: GroundGL,
    chunkX: Int,
    chunkY: Int,
    sizeShift: Int,
    tileWidth: Int,
    tileLength: Int
) {

    @JvmField
    public val toolkit: OpenGlToolkit
    @JvmField
    public val shadowMapper: ShadowMapperGL
    /**
     * Pixel offsets of the 128x128 region in the shadow mapper's data: tileWidth is the column and
     * tileLength the row.
     */
    @JvmField
    public val tileWidth: Int
    @JvmField
    public val tileLength: Int
    /**
     * regenerateTexture does work only while this is true, and it resets it; it starts true so the
     * first draw builds the texture.
     */
    @JvmField
    public var needsTextureRegeneration: Boolean
    /**
     * Row hash of the region at the last texture build; -1 until the first build.
     */
    @JvmField
    public var lastModifiedPixelCount: Int
    @JvmField
    public var cachedTexture: OpenGl2DTexture? = null
    /**
     * Number of 16-bit indices in elementsBuffer; when it is zero, no buffers are created and
     * drawShadow draws nothing.
     */
    @JvmField
    public val materialCount: Int
    @JvmField
    public var elementsBuffer: ElementsBufferGL? = null
    @JvmField
    public var indexBuffer: GlElementsArrayBuffer? = null

    init {
        this.toolkit = toolkit
        this.shadowMapper = shadowMapper
        this.tileWidth = tileWidth
        this.tileLength = tileLength
        needsTextureRegeneration = true
        lastModifiedPixelCount = -1
        // Chunk coordinates are scaled by the chunk size to find the first tile; e.g. sizeShift 3
        // and chunkX 2 give chunkSize 8 and chunkStartX 16.
        val chunkSize = 1 shl sizeShift
        var count = 0
        val chunkStartX = chunkX shl sizeShift
        val chunkStartY = chunkY shl sizeShift
        for (dy in 0..<chunkSize) {
            // ground.materialIndices is a row-major grid ground.width wide; null entries are
            // skipped.
            var materialOffset = ground.width * (chunkStartY + dy) + chunkStartX
            for (dx in 0..<chunkSize) {
                val materialIndices = ground.materialIndices[materialOffset++] ?: continue
                count += materialIndices!!.size
            }
        }
        materialCount = count
        // The first pass only counts, so the packet can be sized exactly at two bytes per index.
        if (count > 0) {
            val buffer = Packet(count * 2)
            var materialIndices: ShortArray? = null
            // Indices are written in the toolkit's byte order. Both branches walk the tiles in the
            // same order as the counting pass.
            if (this.toolkit.bigEndianess) {
                for (dy in 0..<chunkSize) {
                    var materialOffset = ground.width * (chunkStartY + dy) + chunkStartX
                    for (dx in 0..<chunkSize) {
                        materialIndices = ground.materialIndices[materialOffset++] ?: continue
                        val length = materialIndices!!.size
                        for (matIdx in 0..<length) {
                            // Masking gives the unsigned value 0..65535, so indices above 32767
                            // are not sign-extended.
                            buffer.writeShort(materialIndices!![matIdx].toInt() and 65535)
                        }
                    }
                }
            } else {
                for (dy in 0..<chunkSize) {
                    var materialOffset = ground.width * (chunkStartY + dy) + chunkStartX
                    for (dx in 0..<chunkSize) {
                        materialIndices = ground.materialIndices[materialOffset++] ?: continue
                        val length = materialIndices!!.size
                        for (matIdx in 0..<length) {
                            buffer.writeShortLittle(materialIndices!![matIdx].toInt() and 65535)
                        }
                    }
                }
            }
            // Uploads currentPosition bytes, which equals count * 2 once every index is written.
            elementsBuffer =
                this.toolkit.createElementsArrayBuffer(
                    buffer.buffer,
                    buffer.currentPosition,
                    false
                )
            indexBuffer = GlElementsArrayBuffer(
                this.toolkit, null, 1
            )
        } else {
            cachedTexture = null
        }
    }

    public fun drawShadow() {
        drawShadowElements(elementsBuffer, materialCount)
    }

    /**
     * Copies indexCount indices (indexCount * 2 bytes) from indexData into indexBuffer and draws
     * them; indexBuffer exists only when the constructor found at least one index.
     */
    public fun drawShadowWithIndices(indexData: ByteArray, indexCount: Int) {
        (indexBuffer as GlElementsArrayBuffer?)!!.putElements(indexData, indexCount * 2)
        drawShadowElements(indexBuffer as ElementsBufferGL, indexCount)
    }

    public fun regenerateTexture() {
        // Returns at once unless flagged, so an unchanged tile costs nothing per draw.
        if (needsTextureRegeneration) {
            needsTextureRegeneration = false
            val shadowMapperData = shadowMapper.shadowMapperData
            val shadowTextureData = toolkit.shadowTextureData
            var modifiedPixelCount = 0
            val shadowMapperWidth = shadowMapper.width
            var shadowOffset = tileWidth + shadowMapper.width * tileLength
            // Hash of the tile's shadow pixels, used to skip rebuilding an unchanged texture
            var y = -128
            while (y < 0) {
                // Each row multiplies the hash by 255 ((h shl 8) - h) and adds that row's count of
                // nonzero pixels; e.g. h 2 followed by a row with 3 set pixels gives 513.
                modifiedPixelCount =
                    (modifiedPixelCount shl 8) - modifiedPixelCount
                for (x in -128..<0) {
                    if (shadowMapperData[shadowOffset++].toInt() != 0) {
                        modifiedPixelCount++
                    }
                }
                // Skips the rest of the mapper row to reach the same column one row down.
                shadowOffset = shadowOffset + (shadowMapperWidth - 128)
                y++
            }
            // Rebuilds only on first use or when the hash differs; different pixel layouts that
            // hash equally count as unchanged.
            if (cachedTexture == null || modifiedPixelCount != lastModifiedPixelCount) {
                lastModifiedPixelCount = modifiedPixelCount
                var texelIndex = 0
                shadowOffset = shadowMapperWidth * tileLength + tileWidth
                var y = -128
                while (y < 0) {
                    for (x in -128..<0) {
                        // A set pixel gets alpha 68. An unset pixel gets 17 per set four-way
                        // neighbour, from 0 to 68; e.g. 2 neighbours give 34.
                        if (shadowMapperData[shadowOffset].toInt() != 0) {
                            shadowTextureData[texelIndex++] = 68.toByte()
                        } else {
                            var neighborCount = 0
                            // Neighbour reads reach one pixel outside the region, so the mapper
                            // data needs a row above and below it.
                            if (shadowMapperData[shadowOffset - 1].toInt() != 0) {
                                neighborCount++
                            }
                            if (shadowMapperData[shadowOffset + 1].toInt() != 0) {
                                neighborCount++
                            }
                            if (shadowMapperData[shadowOffset - shadowMapperWidth].toInt() != 0) {
                                neighborCount++
                            }
                            if (shadowMapperData[shadowOffset + shadowMapperWidth].toInt() != 0) {
                                neighborCount++
                            }
                            shadowTextureData[texelIndex++] = (neighborCount * 17).toByte()
                        }
                        shadowOffset++
                    }
                    shadowOffset = shadowOffset + (shadowMapper.width - 128)
                    y++
                }
              // The first build creates a 128x128 alpha texture with no repeat and linear
              // filtering; later builds re-upload into the same texture.
              if (cachedTexture == null) {
                    cachedTexture =
                        OpenGl2DTexture(
                            toolkit,
                            3553,
                            GLFormat.ALPHA,
                            GLActionFormat.PIXEL_FORMAT,
                            128,
                            128,
                            false,
                            toolkit.shadowTextureData,
                            GLFormat.ALPHA,
                            false
                        )
                    cachedTexture!!.setRepeat(false, false)
                    cachedTexture!!.setLinearTextureFilter(true)
                } else {
                    cachedTexture!!.uploadTextureData(
                        0,
                        128,
                        128,
                        toolkit.shadowTextureData,
                        GLFormat.ALPHA,
                        false
                    )
                }
            }
        }
    }

    public fun drawShadowElements(
        elements: ElementsBufferGL?,
        indexCount: Int
    ) {
        // With zero indices nothing runs, so a tile whose materialCount is 0 never dereferences
        // its null elementsBuffer.
        if (indexCount != 0) {
            // Must run before binding, since it may create cachedTexture.
            regenerateTexture()
            toolkit.setActiveTexture(cachedTexture as OpenGlTexture?)
            toolkit.drawElements(elements!!, 0, indexCount)
        }
    }
}
