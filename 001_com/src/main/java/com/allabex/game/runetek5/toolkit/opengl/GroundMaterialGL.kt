/*
 * Holds one ground material's per-tile triangle selection and per-vertex colour stream, and draws
 * that material's triangles. Callers mark the triangles of each tile that use the material with
 * generateFunctionMask, allocate colour storage with generateNativeBuffer, fill it through
 * writeVertexColor and appendToNativeStream, then upload it with createDataArrayBuffer or
 * uploadDataArrayBuffer, which releases the staging array. drawMaterialTriangles hands the work to
 * ModernGLToolkit when that is the toolkit; otherwise it gathers the selected indices into the
 * toolkit's shared texture buffer and issues one indexed draw under a scaled texture matrix.
 * buildModernChunkLists regroups the same selection into 8x8-tile chunks. System properties read
 * at construction switch on debug colouring, a combine-mode override and probe logging.
 */
package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.texture.GlElementsArrayBuffer
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlVboArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer

import belrebex.memory.Buffer
import belrebex.memory.heap.NativeHeapBuffer

import prinevio.OpenGL

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

import kotlin.math.max
import kotlin.math.min

import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL14
import org.lwjgl.opengl.GL15
import org.lwjgl.system.MemoryUtil

/**
 * scaling becomes the divisor applied to texture coordinates at draw time; waterTile is queued
 * with the toolkit when still water is toggled.
 */
class GroundMaterialGL(
    @JvmField val ground: GroundGL,
    @JvmField val materialId: Int,
    scaling: Int,
    @JvmField val waterTile: WaterTile
) : Node<Any?>() {
    // render.groundcolor accepts "true" or "raw" (case-insensitive); "raw" also
    // disables lighting for the debug draw.
    private val GROUND_COLOR_DEBUG: Boolean
    private val RAW_COLOR_DEBUG: Boolean
    private val GROUND_COMBINE_OVERRIDE: Int
    /**
     * Any value of render.sunprobe, even an empty one, turns probing on; the flag is read once per
     * material.
     */
    private val GROUND_PROBE: Boolean = System.getProperty("render.sunprobe") != null
    /**
     * Counts this material's legacy draws that had indices while probing is on, so each material
     * samples its own log rate.
     */
    private var groundProbeTick = 0

    init {
        val groundColorProperty = System.getProperty("render.groundcolor")
        GROUND_COLOR_DEBUG =
            groundColorProperty != null && (groundColorProperty.equals("true", ignoreCase = true) || groundColorProperty.equals("raw", ignoreCase = true))
        RAW_COLOR_DEBUG =
            System.getProperty("render.groundcolor")?.equals("raw", ignoreCase = true) ?: false
        // -1 when the property is missing or not an integer; any value of 0 or more is applied on
        // every legacy draw.
        GROUND_COMBINE_OVERRIDE =
            System.getProperty("render.groundcombine")?.toIntOrNull() ?: -1
    }

    /**
     * The uploaded colour stream, set by uploadDataArrayBuffer and passed to
     * toggleDrawingClientstates between the normals and texture buffers.
     */
    @JvmField var arrayBufferPointer: OpenGlArrayDrawBuffer? = null
    @JvmField val toolkit: OpenGlToolkit = ground.activeToolkit
    /**
     * Texture coordinates are multiplied by 1/textureScale at draw time, so a scaling of 4 gives
     * 0.25.
     */
    @JvmField val textureScale: Float = scaling.toFloat()
    /**
     * One int per tile, indexed y * width + x; bit t set means triangle t of that tile's
     * materialIndices entry belongs to this material.
     */
    @JvmField val groundFunctionMask: IntArray = IntArray(ground.width * ground.length)
    /**
     * Element buffer reused by every legacy draw; its contents are replaced by putElements each
     * time.
     */
    @JvmField val texture2d: GlElementsArrayBuffer = GlElementsArrayBuffer(toolkit, null, 1)
    /**
     * Only allocated by generateNativeBuffer when the span upload path is not taken; cleared after
     * the whole-stream upload.
     */
    @JvmField var nativeHeapBuffer: NativeHeapBuffer? = null
    /**
     * Four bytes per vertex, red, green and blue at offsets 0 to 2 and alpha at 3; null before
     * generateNativeBuffer and after upload.
     */
    private var colorStaging: ByteArray? = null

    // Upload span: the range of vertex indices recorded by noteDrawnFace, so only
    // that range of the colour stream is uploaded. spanMax < 0 means nothing was recorded.
    private var spanMin = Int.MAX_VALUE
    private var spanMax = -1
    /**
     * Sets the vertex's alpha byte to 0xFF; like writeVertexColor it requires generateNativeBuffer
     * to have run and the upload not to have happened yet.
     */
    fun appendToNativeStream(vertexIndex: Int) {
        colorStaging!![vertexIndex * 4 + 3] = -1
    }

    fun generateFunctionMask(x: Int, y: Int, faceCount: Int) {
        // ORs in the bit for one triangle, so marking the same triangle twice leaves the mask
        // unchanged.
        groundFunctionMask[y * ground.width + x] = groundFunctionMask[y * ground.width + x] or (1 shl faceCount)
    }

    /**
     * Computes a packed 0xRRGGBB colour from color, optionally blends it with a grey derived from
     * lightness, brightens it by the material, scales it by colorMultiplier, and stores the three
     * bytes for the vertex.
     */
    fun writeVertexColor(vertexIndex: Int, color: Int, lightness: Int, colorMultiplier: Float) {
        val evivar = color
        var i = evivar
        if (materialId != -1) {
            val matProvider = toolkit.materialProvider!!
            val materialType = matProvider.getMaterial(materialId)
            val paramone = materialType.alpha and 255
            if (paramone != 0 && materialType.effectId != 4) {
                // Grey level from lightness: below 0 gives black, above 127 gives 16777215,
                // otherwise lightness * 131586; for 127 that is 16711422, a grey of (254,254,254).
                val paramtwo = if (lightness < 0) 0 else (if (lightness > 127) 16777215 else (lightness * 131586))
                val paramthree = 256 - paramone
                // Red and blue are weighted together in one multiply using mask 16711935 and green
                // separately; with alpha 128, red 200 and the grey above, red becomes (254*128 +
                // 128*200) >> 8 = 227.
                val csoutput1 = (((paramtwo and 16711935) * paramone) + (paramthree * (i and 16711935))) and 4278255360.toInt()
                val csoutput2 = ((paramthree * (i and 65280)) + (paramone * (paramtwo and 65280))) and 16711680
                i = (csoutput1 + csoutput2) shr 8
            }
            val paramfour = materialType.brightness and 255
            if (paramfour != 0) {
                // Brightness b scales each channel by (b + 256) / 256, clamped to 255; for b = 64
                // and red 100, 100 * 320 = 32000, and 32000 >> 8 = 125.
                val paramfive = paramfour + 256

                // Red Channel
                var csoutput1 = (i and 16711680) shr 16
                csoutput1 = paramfive * csoutput1
                if (csoutput1 > 65535) csoutput1 = 65535
                // Shifting the product left 8 and masking keeps its high byte in the red position,
                // the same as (product >> 8) << 16.
                csoutput1 = (csoutput1 shl 8) and 16711680

                // Green Channel
                var csoutput2 = (i and 65280) shr 8
                csoutput2 = paramfive * csoutput2
                if (csoutput2 > 65535) csoutput2 = 65535
                csoutput2 = csoutput2 and 65280

                // Blue Channel
                var csoutput3 = i and 255
                csoutput3 = paramfive * csoutput3
                if (csoutput3 > 65535) csoutput3 = 65535
                csoutput3 = csoutput3 shr 8

                i = csoutput3 + csoutput2 + csoutput1
            }
        }
        // Each channel is multiplied and clamped to 0..255, so 200 * 1.5 = 300 becomes 255; a
        // multiplier of exactly 1 leaves the colour unchanged.
        if (colorMultiplier != 1.0f) {
            val paramone = i shr 16 and 255
            val paramtwo = i shr 8 and 255
            val paramthree = i and 255
            var csoutput1 = (paramone * colorMultiplier).toInt()
            if (csoutput1 < 0) csoutput1 = 0 else if (csoutput1 > 255) csoutput1 = 255
            var csoutput2 = (paramtwo * colorMultiplier).toInt()
            if (csoutput2 < 0) csoutput2 = 0 else if (csoutput2 > 255) csoutput2 = 255
            var csoutput3 = (paramthree * colorMultiplier).toInt()
            if (csoutput3 < 0) csoutput3 = 0 else if (csoutput3 > 255) csoutput3 = 255
            i = csoutput1 shl 16 or (csoutput2 shl 8) or csoutput3
        }
        // Only the RGB bytes are written; the alpha byte at offset 3 is left to
        // appendToNativeStream.
        colorStaging!![vertexIndex * 4] = (i shr 16).toByte()
        colorStaging!![vertexIndex * 4 + 1] = (i shr 8).toByte()
        colorStaging!![vertexIndex * 4 + 2] = (i shr 0).toByte()
    }

    /**
     * On the legacy path the triangle list is rebuilt on every call from groundFunctionMask for
     * the given tiles, so mask changes take effect on the next draw.
     */
    fun drawMaterialTriangles(tileIndices: IntArray, tileCount: Int) {
        if (toolkit is ModernGLToolkit) {
            renderGroundMaterialModern(tileIndices, tileCount)
            return
        }
        var counter = 0
        val texturebuffer = toolkit.textureBuffer
        // The toolkit's shared buffer is rewound, overwriting whatever an earlier caller left in
        // it.
        texturebuffer.currentPosition = 0
        // Indices are written as 16-bit values in the byte order the toolkit reports; both
        // branches pick triangles in the same way.
        if (toolkit.bigEndianess) {
            var groundcounter = 0
            while (groundcounter < tileCount) {
                val tileindex = tileIndices[groundcounter]
                val materialarray = ground.materialIndices[tileindex]
                val extractmask = groundFunctionMask[tileindex]
                if (extractmask != 0 && materialarray != null) {
                    var internalcounter = 0
                    var temporary = 0
                    while (temporary < materialarray.size) {
                        // Bit internalcounter selects the current triangle; a tile with two
                        // triangles and mask 2 emits only indices 3 to 5.
                        if ((extractmask and (1 shl internalcounter++)) != 0) {
                            texturebuffer.writeShort(materialarray[temporary++].toInt() and 65535)
                            counter++
                            texturebuffer.writeShort(materialarray[temporary++].toInt() and 65535)
                            counter++
                            texturebuffer.writeShort(materialarray[temporary++].toInt() and 65535)
                            counter++
                        } else {
                            // Unselected triangles are skipped whole, keeping temporary aligned to
                            // a triangle start.
                            temporary += 3
                        }
                    }
                }
                groundcounter++
            }
        } else {
            var groundcounter = 0
            while (groundcounter < tileCount) {
                val tileindex = tileIndices[groundcounter]
                val materialarray_1 = ground.materialIndices[tileindex]
                val extractmask_1 = groundFunctionMask[tileindex]
                if (extractmask_1 != 0 && materialarray_1 != null) {
                    var internalcounter_1 = 0
                    var temporary_1 = 0
                    while (temporary_1 < materialarray_1.size) {
                        if ((extractmask_1 and (1 shl internalcounter_1++)) != 0) {
                            texturebuffer.writeShortLittle(materialarray_1[temporary_1++].toInt() and 65535)
                            counter++
                            texturebuffer.writeShortLittle(materialarray_1[temporary_1++].toInt() and 65535)
                            counter++
                            texturebuffer.writeShortLittle(materialarray_1[temporary_1++].toInt() and 65535)
                            counter++
                        } else {
                            temporary_1 += 3
                        }
                    }
                }
                groundcounter++
            }
        }
        // With no selected triangles in these tiles nothing is bound or drawn.
        if (counter > 0) {
            if (GROUND_PROBE) {
                // Logs state on 40 of every 1200 such draws of this material.
                val pt = groundProbeTick++
                if (pt % 1200 < 40) {
                    val fb = StringBuilder()
                    try {
                        // LWJGL needs capabilities created for the current context before its GL
                        // calls can be made on this thread.
                        GL.createCapabilities()
                        val texHandle = toolkit.textureCache?.get(materialId)?.activeHandle ?: 0
                        fb.append(" tex=$texHandle")
                        if (texHandle > 0) {
                            val ip = IntArray(1)
                            GL11.glGetIntegerv(GL11.GL_TEXTURE_BINDING_2D, ip)
                            val prev = ip[0]
                            // The previous 2D binding is saved and rebound after the queries so
                            // the draw below is not affected.
                            GL11.glBindTexture(GL11.GL_TEXTURE_2D, texHandle)
                            for ((name, pn) in listOf("minF" to GL11.GL_TEXTURE_MIN_FILTER, "magF" to GL11.GL_TEXTURE_MAG_FILTER, "maxLvl" to GL12.GL_TEXTURE_MAX_LEVEL, "baseLvl" to GL12.GL_TEXTURE_BASE_LEVEL)) {
                                GL11.glGetTexParameteriv(GL11.GL_TEXTURE_2D, pn, ip)
                                fb.append(" $name=${ip[0]}")
                            }
                            val fp = FloatArray(1)
                            GL11.glGetTexParameterfv(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_LOD_BIAS, fp)
                            fb.append(" lodBias=${fp[0]}")
                            GL11.glGetTexEnvfv(GL14.GL_TEXTURE_FILTER_CONTROL, GL14.GL_TEXTURE_LOD_BIAS, fp)
                            fb.append(" unitLodBias=${fp[0]}")
                            GL11.glGetTexLevelParameteriv(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT, ip)
                            fb.append(" fmt=${ip[0]}")
                            for (lvl in 0..3) {
                                GL11.glGetTexLevelParameteriv(GL11.GL_TEXTURE_2D, lvl, GL11.GL_TEXTURE_WIDTH, ip)
                                val w = ip[0]
                                if (w <= 0) { fb.append(" L$lvl=none"); continue }
                                val px = ByteBuffer.allocateDirect(w * w * 4).order(ByteOrder.nativeOrder())
                                GL11.glGetTexImage(GL11.GL_TEXTURE_2D, lvl, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px)
                                var sr = 0L; var sg = 0L; var sb2 = 0L; var sa = 0L
                                val pcount = w * w
                                for (k in 0 until pcount) {
                                    sr += px[k * 4].toInt() and 0xff; sg += px[k * 4 + 1].toInt() and 0xff
                                    sb2 += px[k * 4 + 2].toInt() and 0xff; sa += px[k * 4 + 3].toInt() and 0xff
                                }
                                // Per-level average of each channel: two pixels with red 10 and 30
                                // report red 20.
                                val n = (w * w).toLong()
                                fb.append(" L$lvl=${w}px(${sr / n},${sg / n},${sb2 / n},${sa / n})")
                            }
                            GL11.glBindTexture(GL11.GL_TEXTURE_2D, prev)
                        }
                        // texture units 0-2 combine state, then blend, fog, current colour and lighting
                        val ip = IntArray(1); val fp = FloatArray(4)
                        // The active texture unit is saved and restored around the per-unit
                        // queries.
                        GL11.glGetIntegerv(GL13.GL_ACTIVE_TEXTURE, ip); val savedUnit = ip[0]
                        for (u in 0..2) {
                            GL13.glActiveTexture(GL13.GL_TEXTURE0 + u)
                            GL11.glGetIntegerv(GL11.GL_TEXTURE_2D, ip); val en2d = ip[0]
                            GL11.glGetIntegerv(GL11.GL_TEXTURE_BINDING_2D, ip); val bound = ip[0]
                            GL11.glGetIntegerv(0x84F5 /*TEXTURE_RECTANGLE*/, ip); val enRect = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, ip); val mode = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_RGB, ip); val crgb = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL13.GL_COMBINE_ALPHA, ip); val calpha = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL15.GL_SRC0_RGB, ip); val s0 = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL15.GL_SRC1_RGB, ip); val s1 = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL15.GL_SRC2_RGB, ip); val s2 = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND0_RGB, ip); val o0 = ip[0]
                            GL11.glGetTexEnviv(GL11.GL_TEXTURE_ENV, GL13.GL_OPERAND1_RGB, ip); val o1 = ip[0]
                            GL11.glGetTexEnvfv(GL11.GL_TEXTURE_ENV, GL13.GL_RGB_SCALE, fp); val scale = fp[0]
                            GL11.glGetTexEnvfv(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_COLOR, fp)
                            fb.append(" U$u[2d=$en2d rect=$enRect bound=$bound mode=${Integer.toHexString(mode)} rgb=${Integer.toHexString(crgb)} a=${Integer.toHexString(calpha)} src=${Integer.toHexString(s0)},${Integer.toHexString(s1)},${Integer.toHexString(s2)} op=${Integer.toHexString(o0)},${Integer.toHexString(o1)} scale=$scale envCol=${fp.toList()}]")
                        }
                        GL13.glActiveTexture(savedUnit)
                        GL11.glGetIntegerv(GL11.GL_BLEND, ip); fb.append(" blend=${ip[0]}")
                        GL11.glGetIntegerv(GL11.GL_BLEND_SRC, ip); fb.append(" bsrc=${Integer.toHexString(ip[0])}")
                        GL11.glGetIntegerv(GL11.GL_BLEND_DST, ip); fb.append(" bdst=${Integer.toHexString(ip[0])}")
                        GL11.glGetIntegerv(0x0B60, ip); fb.append(" fog=${ip[0]}")
                        GL11.glGetFloatv(0x0B63, fp); fb.append(" fogStart=${fp[0]}")
                        GL11.glGetFloatv(0x0B64, fp); fb.append(" fogEnd=${fp[0]}")
                        GL11.glGetIntegerv(0x0B65, ip); fb.append(" fogMode=${Integer.toHexString(ip[0])}")
                        GL11.glGetFloatv(0x0B66, fp); fb.append(" fogCol=${fp.toList()}")
                        GL11.glGetFloatv(GL11.GL_CURRENT_COLOR, fp); fb.append(" curCol=${fp.toList()}")
                        GL11.glGetIntegerv(GL11.GL_LIGHTING, ip); fb.append(" lighting=${ip[0]}")
                    } catch (t: Throwable) {
                        fb.append(" probeFail=$t")
                    }
                    // Any GL failure above is appended to the same line rather than stopping the
                    // draw.
                    System.err.println("[GroundDraw] legacy mat=$materialId indices=$counter tiles=$tileCount scale=$textureScale$fb")
                }
            }
            // For two specific material ids, logs colour, position and normal of a few vertices on
            // 2 of every 300 draws.
            if (GROUND_PROBE && (materialId == 505 || materialId == 301)) {
                val ptick = groundProbeTick
                if (ptick % 300 < 2) {
                    // The last entry is the first written index, read as low byte then high byte
                    // from the shared buffer.
                    val chunkVerts = intArrayOf(
                        1,
                        54,
                        838,
                        1778,
                        (texturebuffer.buffer[0].toInt() and 255) or ((texturebuffer.buffer[1].toInt() and 255) shl 8)
                    )
                    for (v in chunkVerts) {
                        try {
                            GL.createCapabilities()
                            val col = ByteArray(4)
                            // With a VBO id the colour is read back from GL; without one it is
                            // read from the buffer's client memory address.
                            val cbuf: ArrayBufferGL? = arrayBufferPointer?.buffer
                            val cid = cbuf?.id ?: 0
                            if (cid != 0) {
                                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, cid)
                                val bb = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
                                GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, v.toLong() * 4, bb)
                                bb.get(col)
                            } else if (cbuf != null) {
                                val addr = cbuf.bufferAddress
                                for (b in 0..3) col[b] = MemoryUtil.memGetByte(addr + v * 4 + b)
                            }
                            val vb: ArrayBufferGL? = ground.vertexBuffer?.buffer
                            val vid = vb?.id ?: 0
                            val vstride = vb?.stride ?: 0
                            val pos = FloatArray(8)
                            if (vid != 0 && vstride > 0) {
                                GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, vid)
                                val bb = ByteBuffer.allocateDirect(vstride).order(ByteOrder.nativeOrder())
                                GL15.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, v.toLong() * vstride, bb)
                                pos[0] = bb.getFloat(0); pos[1] = bb.getFloat(4); pos[2] = bb.getFloat(8)
                                // Normals are read at the normals buffer's offset within the
                                // vertex stride, or at byte 24 when there is no normals buffer.
                                val noff = ground.normalsBuffer?.offset?.toInt() ?: 24
                                pos[3] = bb.getFloat(noff); pos[4] = bb.getFloat(noff + 4); pos[5] = bb.getFloat(noff + 8)
                            }
                            val cm = (toolkit.materialProvider!!).getMaterial(materialId).combineMode
                            val hd = (ground.waterFunctionMask and 7) != 0
                            System.err.println("[GroundProbe] legacy mat=$materialId combine=$cm hd=$hd v0=$v colour=(${col[0].toInt() and 255},${col[1].toInt() and 255},${col[2].toInt() and 255},${col[3].toInt() and 255}) pos=(${pos[0]},${pos[1]},${pos[2]}) normal=(${pos[3]},${pos[4]},${pos[5]}) stride=$vstride sunB=${toolkit.sunBrightness}")
                        } catch (t: Throwable) {
                            System.err.println("[GroundProbe] legacy failed: $t")
                        }
                    }
                }
            }
            // Only the bytes written in this call are copied into the element buffer.
            texture2d.putElements(texturebuffer.buffer, texturebuffer.currentPosition)
            toolkit.toggleDrawingClientstates(ground.vertexBuffer, ground.normalsBuffer, arrayBufferPointer, ground.textureBuffer)
            // The two flags come from the low three bits and bit 3 of the ground's
            // waterFunctionMask.
            toolkit.renderTexture(materialId, ground.waterFunctionMask and 7 != 0, ground.waterFunctionMask and 8 != 0)
            if (GROUND_COLOR_DEBUG) {
                // Debug: rebind state for an untextured draw so only vertex colours
                // show; "raw" mode also turns lighting off.
                toolkit.renderTexture(-1, ground.waterFunctionMask and 7 != 0, ground.waterFunctionMask and 8 != 0)
                if (RAW_COLOR_DEBUG) {
                    toolkit.setLightingEnabled(false)
                }
            }
            if (GROUND_COMBINE_OVERRIDE >= 0) {
                // Debug: force the texture combine mode given by render.groundcombine.
                toolkit.loadTextureCombineMode(GROUND_COMBINE_OVERRIDE)
            }
            // Int.MAX_VALUE is passed as the first argument to addWaterTile whenever still water
            // is toggled.
            if (toolkit.stillWaterToggled) {
                toolkit.addWaterTile(Int.MAX_VALUE, waterTile)
            }
            // The texture matrix is pushed, scaled and popped around the draw so the scale does
            // not leak into later draws, and the mode is returned to modelview each time.
            OpenGL.glMatrixMode(GL11.GL_TEXTURE)
            OpenGL.glPushMatrix()
            OpenGL.glScalef(1.0f / textureScale, 1.0f / textureScale, 1.0f)
            OpenGL.glMatrixMode(GL11.GL_MODELVIEW)
            toolkit.toggleDrawingClientstates(ground.vertexBuffer, ground.normalsBuffer, arrayBufferPointer, ground.textureBuffer)
            // counter is the number of indices, three per selected triangle.
            toolkit.drawElements(texture2d, 0, counter)
            OpenGL.glMatrixMode(GL11.GL_TEXTURE)
            OpenGL.glPopMatrix()
            OpenGL.glMatrixMode(GL11.GL_MODELVIEW)
        }
    }

    /**
     * Delegates to ModernGLToolkit with this material's mask, id, scale and the low-water-bits
     * flag; the Boolean result is ignored by drawMaterialTriangles.
     */
    private fun renderGroundMaterialModern(tileIndices: IntArray, tileCount: Int): Boolean {
        return (toolkit as ModernGLToolkit).renderGroundMaterialModern(this, ground, tileIndices, tileCount, groundFunctionMask, materialId, textureScale, (ground.waterFunctionMask and 7) != 0)
    }

    /**
     * Within this class only buildModernChunkLists writes any of these fields: the chunk arrays,
     * modernTilesMaskSize and modernChunkRevision.
     */
    @JvmField var modernIndexStamp: Long = 0
    @JvmField var modernIndexCount = -1
    @JvmField var modernIboId = 0
    @JvmField var modernWaterPlaneY = Float.NaN
    @JvmField var modernIboCapacity = 0
    @JvmField var modernTiles: IntArray? = null
    @JvmField var modernTilesMaskSize = -1
    @JvmField var modernChunkIdx: Array<ShortArray?>? = null // chunk -> triangle indices
    @JvmField var modernChunkTiles: Array<IntArray?>? = null // chunk -> source tiles
    @JvmField var modernChunkTileEnd: Array<IntArray?>? = null // chunk -> cumulative indices per tile
    @JvmField var modernChunkRevision = -1 // revision the chunks were built from

    // Partition this material's ground triangles into 8x8-tile chunks. Each chunk
    // also lists its source tiles with cumulative end offsets into its index list.
    fun buildModernChunkLists(revision: Int) {
        val functionMask = groundFunctionMask
        val gWidth = ground.width
        // With no width the previous chunk lists and revision are kept.
        if (gWidth <= 0) return
        val shift = 3 // chunks are 8x8 tiles
        val chunksX = (gWidth + (1 shl shift) - 1) shr shift
        val totalTiles = functionMask.size
        // Length is derived from the mask array size, which is width * length.
        val gLength = totalTiles / gWidth
        val chunksZ = (gLength + (1 shl shift) - 1) shr shift
        val chunkCount = chunksX * chunksZ
        val matIndices = ground.materialIndices

        // Pass 1: count indices and tiles per chunk.
        val counts = IntArray(chunkCount)
        val tileCounts = IntArray(chunkCount)
        for (ti in 0 until totalTiles) {
            val mask = functionMask[ti]
            if (mask == 0) continue
            val arr = matIndices[ti] ?: continue
            // Tile x and z are each divided by 8; with width 20 there are 3 chunk columns, tile 45
            // (x 5, z 2) is chunk 0 and tile 170 (x 10, z 8) is chunk 4.
            val chunk = (ti % gWidth shr shift) + (ti / gWidth shr shift) * chunksX
            val triCount = arr.size / 3
            // With two triangles allMask is 3; a tile whose mask covers all of them copies its
            // indices in one block.
            val allMask = (1 shl triCount) - 1
            if (mask and allMask == allMask) {
                counts[chunk] += arr.size
            } else {
                for (t in 0 until triCount) {
                    if (mask and (1 shl t) != 0) counts[chunk] += 3
                }
            }
            // A tile is counted whenever its mask is nonzero, even if none of its triangles end up
            // selected.
            tileCounts[chunk]++
        }

        // Pass 2: fill each chunk's index list and source-tile run list.
        val idxArrays = arrayOfNulls<ShortArray>(chunkCount)
        val tileArrays = arrayOfNulls<IntArray>(chunkCount)
        val endArrays = arrayOfNulls<IntArray>(chunkCount)
        val fill = IntArray(chunkCount)
        val tileFill = IntArray(chunkCount)
        for (i in 0 until chunkCount) {
            // Chunks with no indices keep null arrays, and pass 2 skips their tiles.
            if (counts[i] > 0) {
                idxArrays[i] = ShortArray(counts[i])
                tileArrays[i] = IntArray(tileCounts[i])
                endArrays[i] = IntArray(tileCounts[i])
            }
        }
        for (ti in 0 until totalTiles) {
            val mask = functionMask[ti]
            if (mask == 0) continue
            val arr = matIndices[ti] ?: continue
            val chunk = (ti % gWidth shr shift) + (ti / gWidth shr shift) * chunksX
            // Tiles in chunks with no selected indices are skipped here.
            val out = idxArrays[chunk] ?: continue
            val triCount = arr.size / 3
            val allMask = (1 shl triCount) - 1
            if (mask and allMask == allMask) {
                System.arraycopy(arr, 0, out, fill[chunk], arr.size)
                fill[chunk] += arr.size
            } else {
                var off = 0
                for (t in 0 until triCount) {
                    if (mask and (1 shl t) != 0) {
                        out[fill[chunk]] = arr[off]
                        out[fill[chunk] + 1] = arr[off + 1]
                        out[fill[chunk] + 2] = arr[off + 2]
                        fill[chunk] += 3
                    }
                    off += 3
                }
            }
            tileArrays[chunk]!![tileFill[chunk]] = ti
            // Each entry is the running end of the chunk's index list, so tile k's indices span
            // from entry k-1, or 0, up to entry k.
            endArrays[chunk]!![tileFill[chunk]] = fill[chunk]
            tileFill[chunk]++
        }
        // The three arrays and revision are published together after both passes finish.
        modernChunkIdx = idxArrays
        modernChunkTiles = tileArrays
        modernChunkTileEnd = endArrays
        modernTilesMaskSize = totalTiles
        modernChunkRevision = revision
    }
    /**
     * Feeds the first totalTiles * 4 bytes of the staged colours, capped at the array length, into
     * the CRC; does nothing once the staging array has been released.
     */
    fun updateColorCrc(crc: CRC32, totalTiles: Int) {
        colorStaging?.let { staging -> crc.update(staging, 0, min(staging.size, totalTiles * 4)) }
    }
    // Widens the colour upload span to cover a drawn triangle's vertex indices a, b, c.
    fun noteDrawnFace(a: Int, b: Int, c: Int) {
        // For a face 5, 2, 9 the span widens to cover vertices 2 to 9; spans only grow.
        val lo = min(a, min(b, c))
        val hi = max(a, max(b, c))
        if (lo < spanMin) spanMin = lo
        if (hi > spanMax) spanMax = hi
    }
    /**
     * Staging first means that when a heap buffer exists the staging array is emptied, so the
     * upload takes the whole-stream path; without one, staging returns early and the span path
     * runs.
     */
    fun createDataArrayBuffer(totalTiles: Int) {
        stageDataArrayBuffer()
        uploadDataArrayBuffer(totalTiles)
    }

    // Copy the staged colours into the native heap buffer, when both exist
    fun stageDataArrayBuffer() {
        // Returns without change when either the staging array or the heap buffer is missing.
        val staging = colorStaging ?: return
        val heapBuf = nativeHeapBuffer ?: return
        heapBuf.put(staging, 0, 0, staging.size)
        // Clearing the staging array here is what steers uploadDataArrayBuffer away from the span
        // path.
        colorStaging = null
    }

    // Upload the colour stream; returns the number of bytes uploaded
    fun uploadDataArrayBuffer(totalTiles: Int): Int {
        val staging = colorStaging
        // The span path needs staged colours and no heap buffer, which is what
        // generateNativeBuffer leaves when span upload applies.
        if (nativeHeapBuffer == null && staging != null) {
            // Span upload straight from the staging array
            val dataSize = totalTiles * 4
            // Spans are in bytes, clamped to the data size: vertices 2 to 9 of 100 give bytes 8 to
            // 40 and a result of 32; with no recorded face both ends are 0.
            val spanStart = if (spanMax >= 0) minOf(spanMin * 4, dataSize) else 0
            val spanEnd = if (spanMax >= 0) minOf((spanMax + 1) * 4, dataSize) else 0
            arrayBufferPointer = OpenGlArrayDrawBuffer(
                GlVboArrayBuffer.createWithSpan(toolkit, 4, dataSize, staging, spanStart, spanEnd),
                GL11.GL_UNSIGNED_BYTE,
                4,
                0
            )
            // The staging array is released, so later colour writes need a new
            // generateNativeBuffer call.
            colorStaging = null
            return spanEnd - spanStart
        } else {
            // Whole stream through the native heap buffer
            stageDataArrayBuffer()
            // This path requires a heap buffer; it throws if generateNativeBuffer did not allocate
            // one or it was already consumed.
            val finalBuffer = toolkit.createDataArrayBuffer(4, nativeHeapBuffer!! as Buffer, totalTiles * 4)
            // The heap buffer is freed only for a VBO result; for any other buffer type it stays
            // allocated and only this reference is cleared.
            if (finalBuffer is GlVboArrayBuffer) {
                nativeHeapBuffer!!.deallocateBuffer()
            }
            arrayBufferPointer = OpenGlArrayDrawBuffer(finalBuffer, GL11.GL_UNSIGNED_BYTE, 4, 0)
            nativeHeapBuffer = null
            return totalTiles * 4
        }
    }
    /**
     * Allocates four bytes per colour, so 100 colours take 400 bytes; any earlier buffers are
     * replaced.
     */
    fun generateNativeBuffer(colorCount: Int) {
        // A native heap buffer is only needed when the span upload path is not used;
        // the staging array is always allocated.
        if (!SPAN_UPLOAD || toolkit !is ModernGLToolkit || !toolkit.vertexbufferSupported) {
            val heapBuf = toolkit.nativeHeap
            nativeHeapBuffer = heapBuf!!.createBuffer(colorCount * 4, true)
        }
        // The staging array is allocated in every case.
        colorStaging = ByteArray(colorCount * 4)
    }

    /**
     * SPAN_UPLOAD is true unless render.groundspan equals "false" ignoring case; any other value
     * keeps it on.
     */
    companion object {
        // Per-material span upload; opt out with -Drender.groundspan=false.
        private val SPAN_UPLOAD: Boolean = !(System.getProperty("render.groundspan")?.equals("false", ignoreCase = true) ?: false)
    }
}
