/*
 * Holds the ground triangles that share one material and draws them with per-vertex colours.
 * Callers first mark triangles with addTriangle, then fill colours with initColours,
 * setVertexColour or setVertexOpaque, and finishColours, in that order. render expects
 * finishColours to have run, because it uses the colour buffer built there. Each render call
 * writes the index list for the chosen tiles into the toolkit's shared texture buffer, uploads it
 * to indexBuffer and issues one draw.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer

import belrebex.memory.Buffer
import belrebex.memory.Stream
import belrebex.memory.heap.NativeHeapBuffer

import kotlin.jvm.JvmField

class HdGroundLayer(
    glGround: HdGround?,
    materialId: Int,
    textureScale: Int,
    @JvmField val waterFogColour: Int,
    @JvmField val waterDepth: Int,
    @JvmField val waterIntensity: Int
) : Node<Any>() {
    private val glGround: HdGround
    /**
     * One bitmask per tile at index x + z * width of the ground. Bit n set means the tile's nth
     * triangle belongs to this layer, so an Int covers at most 32 triangles per tile.
     */
    private val tileTriangleMasks: IntArray
    /**
     * Only non-null between initColours and finishColours; the colour setters throw a
     * NullPointerException outside that window.
     */
    private var colourWriter: Stream? = null
    @JvmField
    val textureScale: Float
    private val glToolkit: HdToolkit?
    @JvmField
    val materialId: Int
    private var colourHeapBuffer: NativeHeapBuffer? = null
    private var colourDrawBuffer: OpenGlArrayDrawBuffer? = null
    private val indexBuffer: HdElementsArrayBuffer

    init {
        // A null ground throws here, so every later access can assume it exists.
        this.glGround = glGround!!
        tileTriangleMasks = IntArray((glGround.width * glGround.length))
        this.textureScale = textureScale.toFloat()
        glToolkit = glGround.glToolkit
        this.materialId = materialId
        indexBuffer = HdElementsArrayBuffer(glToolkit, 5123, null, 1)
    }

    fun addTriangle(tileX: Int, tileZ: Int, triangle: Int) {
        // The mask is ORed, so adding the same triangle twice leaves it unchanged.
        tileTriangleMasks[tileX + tileZ * glGround.width] = tileTriangleMasks[tileX + tileZ * glGround.width] or (1 shl triangle)
    }

    fun initColours(vertexCount: Int) {
        val heap = glToolkit!!.nativeHeap!!
        // Reserves 4 bytes per vertex: red, green and blue from setVertexColour, and a fourth byte
        // from setVertexOpaque.
        colourHeapBuffer = heap.createBuffer((4 * vertexCount), true)
        colourWriter = Stream(colourHeapBuffer as Buffer)
    }

    fun render(tileCount: Int, tileIndices: IntArray?) {
        var indexCount = 0
        val gpuPacket = glToolkit!!.textureBuffer!!
        // The packet is shared toolkit scratch space, so its position is reset before this call
        // fills it again.
        gpuPacket.currentPosition = 0
        var vertexIndices: ShortArray? = null
        var triangle = 0
        var pos = 0
        var mask = 0
        var tileIndex = 0
        // Both branches build the same triangle list and differ only in the byte order of each
        // 16-bit index, which must match the toolkit's byte order.
        if (glToolkit.bigEndianess) {
            for (i in 0 until tileCount) {
                tileIndex = tileIndices!![i]
                vertexIndices = glGround.tileVertexIndices[tileIndex]
                mask = tileTriangleMasks[tileIndex]
                if (mask != 0 && vertexIndices != null) {
                    triangle = 0
                    pos = 0
                    while (vertexIndices.size > pos) {
                        // Each triangle takes three consecutive entries, and unselected ones are
                        // skipped by 3. For example, mask 0b101 over 9 entries writes triangles 0
                        // and 2, giving 6 indices.
                        if ((mask and (1 shl triangle++)) == 0) pos += 3
                        else {
                            gpuPacket.writeShort(vertexIndices[pos++].toInt() and 0xffff)
                            indexCount++
                            gpuPacket.writeShort((vertexIndices[pos++].toInt() and 0xffff))
                            indexCount++
                            indexCount++
                            gpuPacket.writeShort(vertexIndices[pos++].toInt() and 0xffff)
                        }
                    }
                }
            }
        } else {
            for (i in 0 until tileCount) {
                tileIndex = tileIndices!![i]
                mask = tileTriangleMasks[tileIndex]
                vertexIndices = glGround.tileVertexIndices[tileIndex]
                if (mask != 0 && vertexIndices != null) {
                    triangle = 0
                    pos = 0
                    while (pos < vertexIndices.size) {
                        if ((mask and (1 shl triangle++)) == 0) pos += 3
                        else {
                            indexCount++
                            gpuPacket.writeShortLE((vertexIndices[pos++].toInt() and 0xffff))
                            gpuPacket.writeShortLE((vertexIndices[pos++].toInt() and 0xffff))
                            indexCount++
                            indexCount++
                            gpuPacket.writeShortLE((vertexIndices[pos++].toInt() and 0xffff))
                        }
                    }
                }
            }
        }
        // Returns early when no listed tile has a selected triangle, so nothing is uploaded or
        // drawn.
        if (indexCount <= 0) return
        indexBuffer.putElements(gpuPacket.buffer, gpuPacket.currentPosition)
        glToolkit.toggleDrawingClientstates(
            glGround.vertexBuffer, glGround.normalsBuffer, colourDrawBuffer,
            glGround.textureCoordinatesBuffer
        )
        glToolkit.renderTexture(
            materialId, ((glGround.featureFlags and 7) != 0),
            ((glGround.featureFlags and 8) != 0)
        )
        // Water fog is set up only while the toolkit's still-water toggle is on.
        if (glToolkit.stillWaterToggled) {
            glToolkit.EA(2147483647, waterFogColour, waterDepth, waterIntensity)
        }
        // The matrix selected by mode 5890 is pushed and scaled in x and y by 1/textureScale for
        // this draw. It is popped after the draw so the scale does not carry into later draws.
        HdGl.glMatrixMode(5890)
        HdGl.glPushMatrix()
        HdGl.glScalef((1.0f / textureScale), (1.0f / textureScale), 1.0f)
        HdGl.glMatrixMode(5888)
        glToolkit.toggleDrawingClientstates(
            glGround.vertexBuffer, glGround.normalsBuffer, colourDrawBuffer,
            glGround.textureCoordinatesBuffer
        )
        glToolkit.drawElements(indexCount, indexBuffer as ElementsBufferGL, 0)
        HdGl.glMatrixMode(5890)
        HdGl.glPopMatrix()
        HdGl.glMatrixMode(5888)
    }

    fun setVertexColour(vertex: Int, lightness: Int, colour: Int, brightness: Float) {
        var colour = colour
        if (materialId != -1) {
            val materialProvider = glToolkit!!.materialProvider!!
            val metrics = materialProvider.getMaterial(materialId)!!
            val alpha = metrics.alpha.toInt() and 255
            // The material's alpha blends the vertex colour toward a grey built from lightness,
            // unless the alpha is zero or the effect id is 4.
            if (alpha != 0 && metrics.effectId != 4) {
                var lightnessColour = 0
                if (lightness < 0) lightnessColour = 0
                else if (lightness > 127) lightnessColour = 16777215
                else lightnessColour = lightness * 131586
                if (alpha == 256) colour = lightnessColour
                else {
                    // Each channel becomes (colour * (256 - a) + grey * a) / 256. With a = 128, a
                    // red of 200 over a grey of 100 gives 150.
                    val oneMinusAlpha = 256 - alpha
                    // blend red/blue and green channels separately, then shift back down
                    colour = ((oneMinusAlpha * (colour and 16711935) + (lightnessColour and 16711935) * alpha and -16711936) +
                        (oneMinusAlpha * (colour and 65280) + alpha * (lightnessColour and 65280) and 16711680)) shr 8
                }
            }
            var materialBrightness = metrics.brightness.toInt() and 255
            // Each channel is multiplied by brightness + 256, capped at 65535, and its high byte
            // is kept. For example, brightness 64 and channel 200 give 64000, which becomes 250.
            if (materialBrightness != 0) {
                materialBrightness += 256
                var red = (colour shr 16 and 255) * materialBrightness
                if (red > 65535) red = 65535
                var green = (colour shr 8 and 255) * materialBrightness
                if (green > 65535) green = 65535

                var blue = (colour and 255) * materialBrightness
                if (blue > 65535) blue = 65535
                colour = (green and 65280) + (((red and 0xfa00ff00.toInt()) shl 8) + (blue shr 8))
            }
        }
        colourWriter!!.setOffset((4 * vertex))
        // A factor other than 1 scales each channel and clamps it to 0..255; 0.5 turns 200 into
        // 100.
        if (brightness != 1.0f) {
            var red = (colour shr 16) and 255
            var green = (colour shr 8) and 255
            var blue = colour and 255
            var nR = (red.toFloat() * brightness).toInt()
            if (nR < 0) nR = 0
            else if (nR > 255) nR = 255

            var nG = ((green.toFloat()) * brightness).toInt()
            var nB = ((blue.toFloat()) * brightness).toInt()
            if (nG < 0) nG = 0
            else if (nG > 255) nG = 255

            if (nB < 0) nB = 0
            else if (nB > 255) nB = 255

            colour = nG shl 8 or (nR shl 16) or nB
        }
        // Writes red, green and blue into the first three bytes of the vertex's 4-byte record.
        colourWriter!!.putByte(colour shr 16)
        colourWriter!!.putByte(colour shr 8)
        colourWriter!!.putByte(colour)
    }

    fun setVertexOpaque(vertex: Int) {
        // Touches only the fourth byte of the record and leaves the colour written by
        // setVertexColour as it is.
        colourWriter!!.setOffset((3 + (4 * vertex)))
        colourWriter!!.putByte(255)
    }

    fun finishColours(vertexCount: Int) {
        colourWriter!!.flush()
        // Turns the filled heap memory into an array buffer of 4-byte records. Clearing the writer
        // and heap afterwards means more colour writes need a new initColours call.
        val colourArrayBuffer = glToolkit!!.createDataArrayBuffer(
            4, colourHeapBuffer as Buffer,
            (4 * vertexCount)
        )
        colourDrawBuffer = OpenGlArrayDrawBuffer(colourArrayBuffer, 5121, 4, 0)
        colourWriter = null
        colourHeapBuffer = null
    }
}
