/*
 * Builds a GL index buffer from the vertex indices of one square chunk of ground tiles, and draws
 * it with a 128x128 alpha texture derived from a window of a shadow map. The constructor counts
 * the indices, then packs them in the toolkit's byte order. drawShadow draws the stored indices,
 * while drawShadowWithIndices first uploads indices from the caller into a second buffer. Both
 * paths call updateTexture, which rebuilds the texture only while needsTextureRegeneration is set
 * and the hash of occupied shadow pixels has changed.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.Packet
import kotlin.jvm.JvmField

public class HdShadowTile(
    glToolkit: HdToolkit?,
    glShadowMap: HdShadowMap?,
    glGround: HdGround?,
    chunkX: Int,
    chunkY: Int,
    sizeShift: Int,
    tileLength: Int,
    tileWidth: Int
) {

    private val toolkit: HdToolkit? = glToolkit

    private val shadowMapper: HdShadowMap? = glShadowMap

    /**
     * Column of the shadow-map window; tileWidth is its row, so the window starts at tileLength +
     * tileWidth * map width.
     */
    private val tileLength: Int

    private val tileWidth: Int

    private var elementsBuffer: ElementsBufferGL? = null

    /**
     * Total number of indices gathered from the chunk, not a count of materials; zero makes
     * drawShadow do nothing.
     */
    private val materialCount: Int

    private var indexBuffer: HdElementsArrayBuffer? = null

    private var cachedTexture: Hd2DTexture? = null

    /**
     * Starts true so the first draw builds the texture; updateTexture clears it, so later draws
     * re-examine the shadow map only after it is set true again.
     */
    @JvmField
    public var needsTextureRegeneration: Boolean = true

    private var lastModifiedPixelCount: Int = -1

    init {
        this.tileLength = tileLength
        this.tileWidth = tileWidth

        // A chunk is 2^sizeShift tiles per side, e.g. sizeShift 3 with chunkX 1, chunkY 2 covers
        // tiles x 8..15, y 16..23.
        val chunkSize = 1 shl sizeShift
        var indicesCount = 0
        val chunkStartX = chunkX shl sizeShift
        val chunkStartY = chunkY shl sizeShift

        for (y in 0 until chunkSize) {
            // Row-major tile index: with ground width 104 the first row above starts at 104 * 16 +
            // 8 = 1672.
            var tileIndex = glGround!!.width * (y + chunkStartY) + chunkStartX

            for (x in 0 until chunkSize) {
                val materialIndices = glGround.tileVertexIndices[tileIndex++]

                if (materialIndices != null) {
                    indicesCount += materialIndices.size
                }
            }
        }

        this.materialCount = indicesCount

        // With no indices no buffers are created, so both buffers stay null.
        if (indicesCount <= 0) {
            this.cachedTexture = null
        } else {
            // Two bytes per index.
            val packet = Packet(indicesCount * 2)

            var x: Int
            var materialIndices: ShortArray? = null
            var tileIndex = 0

            // Both branches walk the same tiles in the same order as the counting loop, so the
            // packet holds exactly indicesCount shorts, written in the byte order the toolkit
            // reports.
            if (toolkit!!.bigEndianess) {
                for (z in 0 until chunkSize) {
                    tileIndex = chunkStartX + (z + chunkStartY) * glGround!!.width
                    x = 0
                    while (x < chunkSize) {
                        materialIndices = glGround.tileVertexIndices[tileIndex++]
                        if (materialIndices != null) {
                            var i = 0
                            while (i < materialIndices.size) {
                                packet.writeShort(materialIndices[i].toInt() and 0xFFFF)
                                i++
                            }
                        }
                        x++
                    }
                }
            } else {
                for (z in 0 until chunkSize) {
                    tileIndex = (chunkStartY + z) * glGround!!.width + chunkStartX
                    x = 0
                    while (x < chunkSize) {
                        materialIndices = glGround.tileVertexIndices[tileIndex++]
                        if (materialIndices != null) {
                            var i = 0
                            while (i < materialIndices.size) {
                                packet.writeShortLE(materialIndices[i].toInt() and 0xFFFF)
                                i++
                            }
                        }
                        x++
                    }
                }
            }

            // currentPosition is the number of bytes written, i.e. indicesCount * 2.
            this.elementsBuffer = toolkit.createElementsArrayBuffer(packet.buffer, packet.currentPosition, false)
            // 5123 = GL_UNSIGNED_SHORT
            this.indexBuffer = HdElementsArrayBuffer(toolkit, 5123, null, 1)
        }
    }

    public fun drawShadowWithIndices(data: ByteArray?, indexCount: Int) {
        // Byte length is indexCount times the size of an unsigned short, so data must hold at
        // least that many bytes.
        indexBuffer!!.putElements(data!!, indexCount * toolkit!!.getDataTypeSize(5123))
        drawShadowElements(indexBuffer, indexCount)
    }

    public fun drawShadow() {
        drawShadowElements(elementsBuffer, materialCount)
    }

    private fun drawShadowElements(glBinding: ElementsBufferGL?, indexCount: Int) {
        // A zero count skips both the texture update and the draw.
        if (indexCount != 0) {
            updateTexture()
            toolkit!!.setActiveTexture(cachedTexture as HdTexture?)
            toolkit.drawElements(indexCount, glBinding, 0)
        }
    }

    private fun updateTexture() {
        if (!needsTextureRegeneration) {
            return
        }

        needsTextureRegeneration = false
        val mapData = shadowMapper!!.shadowMapperData!!
        val shadowTextureData = toolkit!!.shadowTextureData
        var modifiedPixelCount = 0
        val shadowMapperWidth = this.shadowMapper.width

        var shadowOffset = this.tileLength + this.tileWidth * this.shadowMapper.width

        // Rolling hash of the occupied shadow pixels, used to skip regenerating an unchanged texture
        for (y in -128 until 0) {
            // Multiplies the running hash by 255 before adding this row's occupied-pixel count.
            modifiedPixelCount = (modifiedPixelCount shl 8) - modifiedPixelCount

            for (x in -128 until 0) {
                if (mapData[shadowOffset++].toInt() != 0) {
                    modifiedPixelCount++
                }
            }

            // Skips the map columns outside the window to reach the next row's start.
            shadowOffset += shadowMapperWidth - 128
        }

        // An existing texture with an unchanged hash is reused as is.
        if (cachedTexture != null && modifiedPixelCount == lastModifiedPixelCount) {
            needsTextureRegeneration = false
            return
        }

        lastModifiedPixelCount = modifiedPixelCount
        shadowOffset = this.tileLength + shadowMapperWidth * this.tileWidth
        var texelIndex = 0

        for (y in -128 until 0) {
            for (x in -128 until 0) {
                // Empty pixels get 17 per occupied edge neighbour (0 to 68) and occupied pixels
                // get 68, e.g. an empty pixel with two occupied neighbours stores 34. Neighbour
                // reads reach one pixel past the window, so the map must extend at least that far
                // on every side.
                if (mapData[shadowOffset].toInt() == 0) {
                    var neighborCount = 0

                    if (mapData[shadowOffset - 1].toInt() != 0) {
                        neighborCount++
                    }

                    if (mapData[shadowOffset + 1].toInt() != 0) {
                        neighborCount++
                    }

                    if (mapData[shadowOffset - shadowMapperWidth].toInt() != 0) {
                        neighborCount++
                    }

                    if (mapData[shadowOffset + shadowMapperWidth].toInt() != 0) {
                        neighborCount++
                    }

                    shadowTextureData!![texelIndex++] = (neighborCount * 17).toByte()
                } else {
                    shadowTextureData!![texelIndex++] = 68
                }

                shadowOffset++
            }

            shadowOffset += this.shadowMapper.width - 128
        }

        // 3553 = GL_TEXTURE_2D, 6406 = GL_ALPHA
        if (cachedTexture == null) {
            // Built once from the toolkit's shadowTextureData, which this method has just filled,
            // with no repeat and linear filtering.
            cachedTexture = Hd2DTexture(toolkit, 3553, 6406, 128, 128, false, toolkit.shadowTextureData,
                6406, false)
            cachedTexture!!.setRepeat(false, false)
            cachedTexture!!.setLinearFilter(true)
        } else {
            // Later rebuilds re-upload the same toolkit buffer into the existing texture.
            cachedTexture!!.uploadTextureData(128, false, 128, 6406, toolkit.shadowTextureData)
        }
    }
}
