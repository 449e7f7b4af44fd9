package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.math.MatrixRotations
import java.nio.ByteBuffer
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.system.MemoryUtil

/**
 * Single-instance immediate-mode renderer for 3D billboard quads. Each draw call
 * streams ONE quad (4 vertices, 6 indices) to a dedicated VAO/VBO.
 *
 * Storage convention: vertex data uploaded as `aPosition(vec3 float32) +
 * aTexCoord(vec2 float32) + aColor(vec4 normalized ubyte)` = 24 bytes/vertex.
 *
 * Per-draw state set:
 * - uViewProjection (mat4) — the matrix stored by [setFrame].
 * - uTexture / uTextureEnabled / uCombineMode — single-texture bind and combine mode.
 * - uFogEnabled / uFogStart / uFogEnd / uFogColor — the fog state stored by [setFrame].
 * - blend mode: 1 = alpha, 2 = additive, 128 = multiplicative, anything else disables blending.
 * - depth test on, depth write as passed in, face culling off.
 *
 * After each draw the depth mask is set back to true and alpha blending is re-enabled.
 */
class ModernBillboardRenderer {

    private var shader: ShaderProgram? = null
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null

    private var vertexData: ByteBuffer? = null

    private var isInitialized: Boolean = false

    private var uViewProjectionLocation: Int = -1
    private var uTextureLocation: Int = -1
    private var uTextureEnabledLocation: Int = -1
    private var uCombineModeLocation: Int = -1
    private var uFogEnabledLocation: Int = -1
    private var uFogStartLocation: Int = -1
    private var uFogEndLocation: Int = -1
    private var uFogColorLocation: Int = -1

    /** Per-frame camera ViewProjection matrix. Every [setFrame] call copies the
     *  caller's values into this private buffer and negates the Y components;
     *  consumed by every subsequent [drawOne]. */
    private val vp = FloatArray(16)

    /** Number of [drawOne] calls since the last [setFrame]. */
    @JvmField
    var drawsThisFrame: Int = 0

    /** Scene fog parameters, stored by [setFrame] and applied on every [drawOne]. */
    private var fogEnabled: Boolean = false
    private var fogStart: Float = 0f
    private var fogEnd: Float = 0f
    private var fogR: Float = 0f
    private var fogG: Float = 0f
    private var fogB: Float = 0f

    /** Initialize GPU resources. Does nothing if already initialized. */
    fun initialize() {
        // A second call would leak the first shader, buffers and vertex memory, so it returns
        // early.
        if (isInitialized) return

        shader = ShaderProgram.createFromResources("/shaders/particle.vert", "/shaders/particle.frag")

        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.STATIC, IndexBuffer.IndexType.UNSIGNED_SHORT)

        vao!!.bind()
        vbo!!.bind()

        // Layout: vec3 pos + vec2 uv + ubyte4 color (normalized) = 24 bytes/vertex.
        vao!!.setAttribute(0, 3, GL11.GL_FLOAT, false, BYTES_PER_VERTEX, 0L)
        // Attribute location 1 is skipped; locations 0, 2 and 3 must match the particle shader's
        // inputs, and offsets 0, 12 and 20 follow from the 12-byte position and 8-byte UV.
        vao!!.setAttribute(2, 2, GL11.GL_FLOAT, false, BYTES_PER_VERTEX, 12L)
        vao!!.setAttribute(3, 4, GL11.GL_UNSIGNED_BYTE, true, BYTES_PER_VERTEX, 20L)

        // Static index buffer for one quad: two triangles.
        val indexData = MemoryUtil.memAllocShort(6)
        // Corners are written in the order (-1,-1), (-1,1), (1,1), (1,-1), so indices 0-1-2 and
        // 2-3-0 split the quad along that diagonal into two triangles.
        indexData.put(0).put(1).put(2).put(2).put(3).put(0)
        // Flip sets the limit to 6 shorts so the upload sends exactly the written indices.
        indexData.flip()
        ibo!!.upload(indexData)
        MemoryUtil.memFree(indexData)

        vao!!.unbind()

        // Sized for exactly one quad (96 bytes); drawOne clears and refills it on every call, so
        // it is never grown.
        vertexData = MemoryUtil.memAlloc(VERTEX_BUFFER_BYTES)

        shader!!.bind()
        uViewProjectionLocation = shader!!.getUniformLocation("uViewProjection")
        uTextureLocation = shader!!.getUniformLocation("uTexture")
        uTextureEnabledLocation = shader!!.getUniformLocation("uTextureEnabled")
        uCombineModeLocation = shader!!.getUniformLocation("uCombineMode")
        uFogEnabledLocation = shader!!.getUniformLocation("uFogEnabled")
        uFogStartLocation = shader!!.getUniformLocation("uFogStart")
        uFogEndLocation = shader!!.getUniformLocation("uFogEnd")
        uFogColorLocation = shader!!.getUniformLocation("uFogColor")

        // Billboards are unlit: full ambient.
        val uAmbientLocation = shader!!.getUniformLocation("uAmbient")
        // Set once here because no draw call changes uAmbient afterwards.
        shader!!.setUniform(uAmbientLocation, 1.0f, 1.0f, 1.0f)

        shader!!.unbind()

        isInitialized = true
    }

    /**
     * Stash the per-frame camera and fog state and reset [drawsThisFrame].
     * `projectionFloats` is the caller's 16-float VP matrix; its Y components
     * (indices 1, 5, 9, 13) are negated in the stored copy.
     */
    fun setFrame(
        projectionFloats: FloatArray,
        fogEnabled: Boolean,
        fogStart: Float,
        fogEnd: Float,
        fogR: Float,
        fogG: Float,
        fogB: Float
    ) {
        // Throws if projectionFloats holds fewer than 16 values; any extra values are ignored.
        for (i in 0 until 16) vp[i] = projectionFloats[i]
        // Indices 1, 5, 9 and 13 form the second row of a column-major matrix, so negating them
        // flips clip-space Y, which mirrors the image vertically.
        vp[1]  = -vp[1]
        vp[5]  = -vp[5]
        vp[9]  = -vp[9]
        vp[13] = -vp[13]
        this.fogEnabled = fogEnabled
        this.fogStart = fogStart
        this.fogEnd = fogEnd
        this.fogR = fogR; this.fogG = fogG; this.fogB = fogB
        // Runs on every frame, even when no draws follow, so the counter always measures a single
        // frame.
        drawsThisFrame = 0
    }

    /**
     * Emit one billboard quad. The quad is generated on the CPU as 4 corners:
     * centre ± (halfW, halfH) under optional rotation, with fixed UVs
     * `{0,0}, {0,1}, {1,1}, {1,0}`. `rotation` indexes the 14-bit
     * [MatrixRotations] tables; 0 means no rotation.
     */
    fun drawOne(
        ex: Float, ey: Float, ez: Float,
        halfW: Int, halfH: Int,
        rotation: Int,
        argb: Int,
        textureHandle: Int,
        blendMode: Int,
        depthWrite: Boolean,
        combineMode: Int = 0
    ) {
        // Drawing before initialize or after destroy does nothing at all.
        if (!isInitialized) return
        val s = shader ?: return

        val cos: Float
        val sin: Float
        if (rotation != 0) {
            // Masking to 14 bits wraps any angle, including negative ones, into 0..16383, so the
            // table index always stays in range.
            cos = MatrixRotations.COS[rotation and 0x3fff]
            sin = MatrixRotations.SIN[rotation and 0x3fff]
        } else {
            // Skips the table lookup; the identity pair gives the same axis-aligned quad that a
            // zero angle would.
            cos = 1.0f
            sin = 0.0f
        }

        val vb = vertexData!!
        vb.clear()
        // The color is written as bytes R, G, B, A, which is the order the normalized ubyte4
        // attribute reads them in.
        val r = (argb shr 16 and 0xFF).toByte()
        val g = (argb shr 8 and 0xFF).toByte()
        val b = (argb and 0xFF).toByte()
        // An unsigned shift leaves the top byte non-negative before it is masked.
        val a = (argb ushr 24 and 0xFF).toByte()

        // Writes one rotated corner: position, uv and color.
        fun corner(cx: Float, cy: Float, u: Float, v: Float) {
            // Scales the unit corner by the half extents and then rotates it in the XY plane; Z
            // stays at ez, so the quad always lies flat in a constant-Z plane.
            val x = cx * cos * halfW - cy * sin * halfH
            val y = cx * sin * halfW + cy * cos * halfH
            vb.putFloat(ex + x).putFloat(ey + y).putFloat(ez)
            vb.putFloat(u).putFloat(v)
            vb.put(r).put(g).put(b).put(a)
        }

        corner(-1.0f, -1.0f, 0.0f, 0.0f)
        corner(-1.0f, 1.0f, 0.0f, 1.0f)
        corner(1.0f, 1.0f, 1.0f, 1.0f)
        corner(1.0f, -1.0f, 1.0f, 0.0f)
        // Sets the limit to 96 bytes so that only this quad is uploaded.
        vb.flip()

        s.bind()
        GLWrapper.uniformMatrix4fv(uViewProjectionLocation, false, vp)
        s.setUniform(uTextureLocation, 0)
        s.setUniform(uCombineModeLocation, combineMode)
        s.setUniform(uFogEnabledLocation, if (fogEnabled) 1 else 0)
        // The fog range and color are only sent while fog is on; otherwise the shader keeps its
        // previous values and uFogEnabled = 0 disables their use.
        if (fogEnabled) {
            s.setUniform(uFogStartLocation, fogStart)
            s.setUniform(uFogEndLocation, fogEnd)
            s.setUniform(uFogColorLocation, fogR, fogG, fogB, 1.0f)
        }
        // A handle of 0 or below counts as "no texture" and leaves the currently bound unit-0
        // texture alone.
        if (textureHandle > 0) {
            GLWrapper.activeTexture(GL13.GL_TEXTURE0)
            GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, textureHandle)
            s.setUniform(uTextureEnabledLocation, 1)
        } else {
            s.setUniform(uTextureEnabledLocation, 0)
        }

        when (blendMode) {
            1 -> {
                GLWrapper.enable(GL11.GL_BLEND)
                GLWrapper.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
            }
            2 -> {
                GLWrapper.enable(GL11.GL_BLEND)
                GLWrapper.blendFunc(GL11.GL_ONE, GL11.GL_ONE)
            }
            128 -> {
                GLWrapper.enable(GL11.GL_BLEND)
                // Result = src*dst + dst, which brightens the destination in proportion to its own
                // color.
                GLWrapper.blendFunc(GL11.GL_DST_COLOR, GL11.GL_ONE)
            }
            else -> GLWrapper.disable(GL11.GL_BLEND)
        }
        GLWrapper.enable(GL11.GL_DEPTH_TEST)
        GLWrapper.depthMask(depthWrite)
        // Culling is off because a rotation can reverse the winding order, and quads should be
        // visible from both sides.
        GLWrapper.disable(GL11.GL_CULL_FACE)

        // Upload the quad and draw it.
        vao!!.bind()
        // The element buffer is bound while the VAO is bound, so the VAO records it for the draw.
        vbo!!.upload(vb)
        ibo!!.bind()
        GLWrapper.drawElements(GL11.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_SHORT, 0L)
        vao!!.unbind()
        s.unbind()

        // Restore default depth write and alpha blending.
        GLWrapper.depthMask(true)
        GLWrapper.enable(GL11.GL_BLEND)
        GLWrapper.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)

        drawsThisFrame++
    }

    /**
     * Release GPU resources.
     */
    fun destroy() {
        // The vertex memory is allocated off-heap and has to be freed by hand; setting the field
        // to null prevents a second free.
        vertexData?.let { MemoryUtil.memFree(it) }
        vertexData = null
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()
        shader?.destroy()
        vao = null
        vbo = null
        ibo = null
        shader = null
        // Allows initialize to run again later and build fresh resources.
        isInitialized = false
    }

    companion object {
        /** Bytes per vertex: vec3 pos (12) + vec2 uv (8) + ubyte4 color (4) = 24. */
        private const val BYTES_PER_VERTEX: Int = 24

        /** Single quad = 4 vertices. */
        private const val VERTEX_BUFFER_BYTES: Int = 4 * BYTES_PER_VERTEX
    }
}
