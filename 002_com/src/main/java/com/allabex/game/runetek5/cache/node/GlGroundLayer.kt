/*
 * Draws the triangles of a GlGround that share one material and water setting. Tiles are marked
 * triangle by triangle through addTriangle. Per-vertex colours are written into a native heap
 * buffer between initColours and finishColours, and finishColours turns that buffer into
 * colourDrawBuffer. render gathers the marked triangles' vertex indices in the toolkit's shared
 * textureBuffer, uploads them to indexBuffer and draws with glGround's vertex, texture coordinate
 * and normal buffers plus the colours. The calls therefore run as: addTriangle and the colour
 * calls first, then finishColours, then render.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.graphics.gl.GlToolkit
import com.allabex.game.runetek5.scene.ground.GlGround
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlElementsArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer

import belrebex.memory.Buffer
import belrebex.memory.Stream
import belrebex.memory.heap.NativeHeap
import belrebex.memory.heap.NativeHeapBuffer

import prinevio.OpenGL

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `jn.java`
 */
@OriginalClass("client!jn")
class GlGroundLayer(
    @OriginalArg(0) glGround: GlGround?,
    @OriginalArg(1) materialId: Int,
    @OriginalArg(2) textureScale: Int,
    @OriginalArg(3) waterFogColour: Int,
    @OriginalArg(4) waterDepth: Int,
    @OriginalArg(5) waterIntensity: Int,
) : Node<Any>() {

    /**
     * Exists only between initColours and finishColours; finishColours hands it to the toolkit and
     * then clears it.
     */
    @OriginalMember(owner = "client!jn", name = "D", descriptor = "Lclient!belrebex/memory/heap/NativeHeapBuffer;")
    private var colourHeapBuffer: NativeHeapBuffer? = null

    /**
     * Null until finishColours builds it. render passes it alongside glGround's buffers.
     */
    @OriginalMember(owner = "client!jn", name = "I", descriptor = "Lclient!nh;")
    private var colourDrawBuffer: OpenGlArrayDrawBuffer? = null

    @OriginalMember(owner = "client!jn", name = "K", descriptor = "Lclient!belrebex/memory/Stream;")
    private var colourWriter: Stream? = null

    @OriginalMember(owner = "client!jn", name = "C", descriptor = "Lclient!ed;")
    private val glGround: GlGround

    /**
     * One int per tile, at index tileZ * width + tileX. Bit n set means the tile's n-th triangle,
     * the n-th triple in glGround.tileVertexIndices, is drawn by this layer.
     */
    @OriginalMember(owner = "client!jn", name = "G", descriptor = "[I")
    private val tileTriangleMasks: IntArray

    @OriginalMember(owner = "client!jn", name = "o", descriptor = "I")
    @JvmField val waterFogColour: Int

    @OriginalMember(owner = "client!jn", name = "v", descriptor = "F")
    @JvmField val textureScale: Float

    @OriginalMember(owner = "client!jn", name = "u", descriptor = "Lclient!qo;")
    private val glToolkit: GlToolkit?

    @OriginalMember(owner = "client!jn", name = "F", descriptor = "I")
    @JvmField val materialId: Int

    @OriginalMember(owner = "client!jn", name = "w", descriptor = "I")
    @JvmField val waterDepth: Int

    @OriginalMember(owner = "client!jn", name = "p", descriptor = "I")
    @JvmField val waterIntensity: Int

    @OriginalMember(owner = "client!jn", name = "H", descriptor = "Lclient!wv;")
    private val indexBuffer: GlElementsArrayBuffer

    init {
        this.glGround = glGround!!
        this.tileTriangleMasks = IntArray(this.glGround.width * this.glGround.length)
        this.waterFogColour = waterFogColour
        this.textureScale = textureScale.toFloat()
        this.glToolkit = this.glGround.glToolkit
        this.materialId = materialId
        this.waterDepth = waterDepth
        this.waterIntensity = waterIntensity
        indexBuffer = GlElementsArrayBuffer(glToolkit, 5123, null, 1)
    }

    @OriginalMember(owner = "client!jn", name = "a", descriptor = "(IBII)V")
    fun addTriangle(@OriginalArg(0) tileX: Int, @OriginalArg(2) tileZ: Int, @OriginalArg(3) triangle: Int) {
        // With width 64, tileX 3 and tileZ 2, the slot is 131, and triangle 2 sets the bit of
        // value 4. Repeating a call changes nothing.
        tileTriangleMasks[tileZ * glGround.width + tileX] = tileTriangleMasks[tileZ * glGround.width + tileX] or (1 shl triangle)
    }

    @OriginalMember(owner = "client!jn", name = "c", descriptor = "(II)V")
    fun initColours(@OriginalArg(1) vertexCount: Int) {
        val nativeHeap: NativeHeap = glToolkit!!.nativeHeap!!
        // Four bytes per vertex: setVertexColour fills the first three and setVertexOpaque the
        // fourth.
        colourHeapBuffer = nativeHeap.createBuffer(vertexCount * 4, true)
        colourWriter = Stream(colourHeapBuffer as Buffer)
    }

    @OriginalMember(owner = "client!jn", name = "a", descriptor = "(II[I)V")
    fun render(@OriginalArg(1) tileCount: Int, @OriginalArg(2) tileIndices: IntArray?) {
        var indexCount = 0
        // textureBuffer is the toolkit's shared scratch space. Resetting its position makes the
        // indices start at byte 0, overwriting earlier contents.
        val gpuPacket: GlBitBuffer = glToolkit!!.textureBuffer!!
        gpuPacket.currentPosition = 0
        var vertexIndices: ShortArray? = null
        // Both branches write the same indices; only the byte order follows
        // glToolkit.bigEndianess.
        if (glToolkit!!.bigEndianess) {
            for (i in 0 until tileCount) {
                val tileIndex = tileIndices!![i]
                vertexIndices = glGround.tileVertexIndices[tileIndex]
                val mask = tileTriangleMasks[tileIndex]
                // Tiles with no marked triangle or no index list add nothing.
                if (mask == 0 || vertexIndices == null) {
                    continue
                }
                var triangle = 0
                var pos = 0
                // Every three shorts form one triangle, and triangle counts which bit of mask
                // applies. Mask 0b101 on a tile with three triangles writes triangles 0 and 2, six
                // indices, and skips the middle triple.
                while (vertexIndices!!.size > pos) {
                    if ((mask and (1 shl triangle++)) == 0) {
                        pos += 3
                        continue
                    }
                    gpuPacket.writeShort(vertexIndices!![pos++].toInt() and 0xffff)
                    indexCount++
                    gpuPacket.writeShort(vertexIndices!![pos++].toInt() and 0xffff)
                    indexCount++
                    indexCount++
                    gpuPacket.writeShort(vertexIndices!![pos++].toInt() and 0xffff)
                }
            }
        } else {
            for (i in 0 until tileCount) {
                val tileIndex = tileIndices!![i]
                val mask = tileTriangleMasks[tileIndex]
                vertexIndices = glGround.tileVertexIndices[tileIndex]
                if (mask == 0 || vertexIndices == null) {
                    continue
                }
                var triangle = 0
                var pos = 0
                while (pos < vertexIndices!!.size) {
                    if ((mask and (1 shl triangle++)) == 0) {
                        pos += 3
                        continue
                    }
                    indexCount++
                    gpuPacket.writeShortLE(vertexIndices!![pos++].toInt() and 0xffff)
                    gpuPacket.writeShortLE(vertexIndices!![pos++].toInt() and 0xffff)
                    indexCount++
                    indexCount++
                    gpuPacket.writeShortLE(vertexIndices!![pos++].toInt() and 0xffff)
                }
            }
        }
        // When no triangle is marked, the method returns before any GL call.
        if (indexCount <= 0) {
            return
        }
        indexBuffer.putElements(gpuPacket.buffer, gpuPacket.currentPosition)
        glToolkit!!.toggleDrawingClientstates(glGround.vertexBuffer, colourDrawBuffer, glGround.textureCoordinatesBuffer, glGround.normalsBuffer)
        // Passes whether any of the low three featureFlags bits is set and whether bit 3 is set.
        glToolkit!!.renderTexture(glGround.featureFlags and 7 != 0, materialId, glGround.featureFlags and 8 != 0)
        // The water fog parameters are applied only while stillWaterToggled is set.
        if (glToolkit!!.stillWaterToggled) {
            glToolkit!!.EA(Int.MAX_VALUE, waterFogColour, waterDepth, waterIntensity)
        }
        // The matrix selected by mode 5890 is pushed and scaled by 1 / textureScale in its first
        // two axes for the draw, then popped. Mode 5888 is reselected after each change. A
        // textureScale of 4 gives a factor of 0.25.
        OpenGL.glMatrixMode(5890)
        OpenGL.glPushMatrix()
        OpenGL.glScalef(1.0f / textureScale, 1.0f / textureScale, 1.0f)
        OpenGL.glMatrixMode(5888)
        glToolkit!!.toggleDrawingClientstates(glGround.vertexBuffer, colourDrawBuffer, glGround.textureCoordinatesBuffer, glGround.normalsBuffer)
        glToolkit!!.drawElements(indexCount, indexBuffer as ElementsBufferGL, 0)
        OpenGL.glMatrixMode(5890)
        OpenGL.glPopMatrix()
        OpenGL.glMatrixMode(5888)
    }

    @OriginalMember(owner = "client!jn", name = "a", descriptor = "(BIIIF)V")
    fun setVertexColour(@OriginalArg(1) vertex: Int, @OriginalArg(2) lightness: Int, @OriginalArg(3) colour: Int, @OriginalArg(4) brightness: Float) {
        // colour is a packed 0xRRGGBB value that the material steps below may replace before it is
        // written.
        var colour = colour
        var spare1 = 0
        var spare2 = 0
        if (materialId != -1) {
            val materialProvider: MaterialProvider = glToolkit!!.materialProvider!!
            val textureMetrics: MaterialType = materialProvider.getMetrics(materialId)!!
            val alpha = textureMetrics.alpha.toInt() and 255
            val spare3 = 0
            // Blending toward a lightness grey happens only for materials with non-zero alpha
            // whose effectType is not 4.
            if (alpha != 0 && textureMetrics.effectType.toInt() != 4) {
                // lightness is clamped and spread equally to all three channels, so 64 gives
                // 8421504, which is 0x808080.
                val lightnessColour: Int = if (lightness < 0) {
                    0
                } else if (lightness > 127) {
                    16777215
                } else {
                    lightness * 131586
                }
                if (alpha == 256) {
                    colour = lightnessColour
                } else {
                    // Alpha 128 gives an equal mix of the two colours in each channel.
                    val inverseAlpha = 256 - alpha
                    // blend red/blue and green channels separately, then drop the 8 fractional bits
                    colour = ((inverseAlpha * (colour and 0xff00ff) + (lightnessColour and 0xff00ff) * alpha and 0xff00ff.inv())
                            + (inverseAlpha * (colour and 0xff00) + alpha * (lightnessColour and 0xff00) and 0xff0000)) shr 8
                }
            }
            // Each channel is multiplied by brightness + 256, capped at 65535 and shifted back by
            // 8 bits. For example, brightness 64 turns green 200 into 64000, whose high byte 250
            // becomes the new green.
            val materialBrightness = textureMetrics.brightness.toInt() and 255
            if (materialBrightness != 0) {
                var scaledBrightness = materialBrightness
                scaledBrightness += 256
                var red = scaledBrightness * (colour shr 16 and 255)
                if (red > 65535) {
                    red = 65535
                }
                var green = scaledBrightness * (colour shr 8 and 255)
                if (green > 65535) {
                    green = 65535
                }
                var blue = scaledBrightness * (colour and 255)
                if (blue > 65535) {
                    blue = 65535
                }
                colour = (green and 0xff00) + (((red and 0xfa00ff00.toInt()) shl 8) + (blue shr 8))
            }
        }
        // Each vertex owns four bytes, so vertex 10 starts at byte 40.
        colourWriter!!.setOffset(vertex * 4)
        // Otherwise each channel is scaled and clamped to 0..255, so a brightness of 0.5 turns 200
        // into 100 and 2.0 turns it into 255.
        if (brightness == 1.0f) {
            colourWriter!!.putByte((colour shr 16))
            colourWriter!!.putByte((colour shr 8))
            colourWriter!!.putByte(colour)
        } else {
            var red = colour shr 16 and 255
            var green = colour shr 8 and 255
            var blue = colour and 255
            red = (red * brightness).toInt()
            if (red < 0) {
                red = 0
            } else if (red > 255) {
                red = 255
            }
            val colour1 = red
            green = (green * brightness).toInt()
            blue = (blue * brightness).toInt()
            if (green < 0) {
                green = 0
            } else if (green > 255) {
                green = 255
            }
            if (blue < 0) {
                blue = 0
            } else if (blue > 255) {
                blue = 255
            }
            val colour2 = green
            val colour3 = blue
            val theColour = (colour1 shl 16) or (colour2 shl 8) or colour3
            colourWriter!!.putByte((theColour shr 16))
            colourWriter!!.putByte((theColour shr 8))
            colourWriter!!.putByte(theColour)
        }
    }

    @OriginalMember(owner = "client!jn", name = "d", descriptor = "(II)V")
    fun setVertexOpaque(@OriginalArg(1) vertex: Int) {
        // This is byte 3 of the vertex's slot; -1 writes 0xff.
        colourWriter!!.setOffset(vertex * 4 + 3)
        colourWriter!!.putByte(-1)
    }

    @OriginalMember(owner = "client!jn", name = "e", descriptor = "(II)V")
    fun finishColours(@OriginalArg(1) vertexCount: Int) {
        // Pending writes are flushed before the buffer and its vertexCount * 4 size go to the
        // toolkit. Afterwards the writer and heap buffer are null, so a later setVertexColour or
        // setVertexOpaque fails on their non-null assertions.
        colourWriter!!.flush()
        val colourArrayBuffer: ArrayBufferGL = glToolkit!!.createDataArrayBuffer(colourHeapBuffer as Buffer, 4, vertexCount * 4)
        colourDrawBuffer = OpenGlArrayDrawBuffer(colourArrayBuffer, 5121, 4, 0)
        colourWriter = null
        colourHeapBuffer = null
    }
}
