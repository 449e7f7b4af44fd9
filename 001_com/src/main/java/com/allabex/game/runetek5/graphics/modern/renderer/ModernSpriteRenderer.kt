/*
 * Batches 2D quads into one vertex buffer and draws them with as few indexed draw calls as
 * possible. initialize() builds the shader, vertex layout and a fixed index buffer, then each
 * frame begin() sets an orthographic projection and blend state. Each draw call appends four
 * vertices to vertexData, and end() draws whatever is left. A batch is drawn early by flush() when
 * the blend mode changes, when MAX_QUADS quads are queued, or when a ninth distinct texture is
 * needed. All batching state (quadCount, textureSlots, currentBlendMode, clip) lives in the
 * instance, so calls must come between begin() and end() on one GL context.
 */
package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.ByteBuffer
import kotlin.jvm.JvmField
import kotlin.math.sqrt
import org.joml.Matrix4f
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil

class ModernSpriteRenderer {
    companion object {
        @JvmField
        var captureFlushState: Boolean = false
        /**
         * 2 position floats (bytes 0–7), 2 texcoord floats (8–15), 4 colour bytes (16–19), 1
         * texture-slot float (20–23) and 4 clip floats (24–39).
         */
        const val BYTES_PER_VERTEX: Int = 40
        private const val VERTICES_PER_QUAD = 4
        private const val INDICES_PER_QUAD = 6
        private const val ATTRIB_TEX_INDEX = 4
        private const val ATTRIB_CLIP = 5
        /**
         * Clip bound large enough that quads drawn after clearClipRect() fall inside it.
         */
        private const val NO_CLIP = 1e8f
        private const val MAX_QUADS = 4096
        /**
         * 4096 quads give at most 16384 vertices, so every vertex index fits in the unsigned short
         * index type; vertexData is 16384 * 40 = 655360 bytes.
         */
        private const val MAX_VERTICES = MAX_QUADS * VERTICES_PER_QUAD
        private const val MAX_INDICES = MAX_QUADS * INDICES_PER_QUAD
        private const val MAX_TEXTURE_SLOTS = 8
        /**
         * Holds 0..7 so one uniform1iv call points sampler array element i at texture unit i.
         */
        private val SAMPLER_UNIT_INDICES = IntArray(MAX_TEXTURE_SLOTS)
        init {
            for (i in SAMPLER_UNIT_INDICES.indices) {
                SAMPLER_UNIT_INDICES[i] = i
            }
        }
    }
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var shader: ShaderProgram? = null
    private var vertexData: ByteBuffer? = null
    private var uProjectionLocation = -1
    /**
     * Stays -1 for any element the shader does not expose.
     */
    private var uTextureLocations = IntArray(MAX_TEXTURE_SLOTS) { -1 }
    private var uTexturesBaseLocation = -1
    private val projectionMatrix = Matrix4f()
    /**
     * Texture names bound to units 0..textureSlotCount-1 for the batch being built; a quad's slot
     * index is its position here.
     */
    private val textureSlots = IntArray(MAX_TEXTURE_SLOTS)
    private var textureSlotCount = 0
    /**
     * -1 matches no real mode, so the first draw after begin() always applies its blend mode.
     */
    private var currentBlendMode = -1
    private var quadCount = 0
    private var isBatching = false
    private var batchScreenWidth = 0
    private var batchScreenHeight = 0
    private var isInitialized = false
    private var drawCallsThisFrame = 0
    private var quadsThisFrame = 0
    @JvmField var lastFlushFbo: Int = -1
    @JvmField var lastFlushViewport: IntArray = IntArray(4)
    @JvmField var lastFlushScissorEnabled: Boolean = false
    @JvmField var lastFlushScissorBox: IntArray = IntArray(4)
    /** Invoked after each draw call; the scissor test is disabled while the batch is drawn. */
    @JvmField var scissorRestore: (() -> Unit)? = null
    private var clipX0 = 0f
    private var clipY0 = 0f
    private var clipX1 = NO_CLIP
    private var clipY1 = NO_CLIP
    /**
     * Counts, by cause string, only the flushes that had quads to draw; neither this nor
     * flushQuads is reset here.
     */
    @JvmField val flushCauses: HashMap<String, Int> = java.util.HashMap()
    @JvmField var flushQuads: Long = 0
    fun initialize() {
        if (isInitialized) return
        shader = ShaderProgram.createFromResources("/shaders/sprite.vert", "/shaders/sprite.frag")
        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.STATIC, IndexBuffer.IndexType.UNSIGNED_SHORT)
        vao!!.bind()
        vbo!!.bind()
        // Attribute 1 is not configured; offsets match the layout described on BYTES_PER_VERTEX.
        vao!!.setAttribute(
            index = 0, // POSITION
            size = 2,
            type = GL33.GL_FLOAT,
            normalized = false,
            stride = BYTES_PER_VERTEX,
            offset = 0,
        )
        vao!!.setAttribute(
            index = 2, // TEXCOORD
            size = 2,
            type = GL33.GL_FLOAT,
            normalized = false,
            stride = BYTES_PER_VERTEX,
            offset = 8,
        )
        vao!!.setAttribute(
            index = 3, // COLOR
            size = 4,
            type = GL33.GL_UNSIGNED_BYTE,
            normalized = true,
            stride = BYTES_PER_VERTEX,
            offset = 16,
        )
        vao!!.setAttribute(
            index = 4, // TEX_INDEX
            size = 1,
            type = GL33.GL_FLOAT,
            normalized = false,
            stride = BYTES_PER_VERTEX,
            offset = 20,
        )
        vao!!.setAttribute(
            index = 5, // CLIP
            size = 4,
            type = GL33.GL_FLOAT,
            normalized = false,
            stride = BYTES_PER_VERTEX,
            offset = 24,
        )
        // Binding the index buffer while the VAO is bound stores it in the VAO state.
        ibo!!.bind()
        vao!!.unbind()
        vertexData = MemoryUtil.memAlloc(MAX_VERTICES * BYTES_PER_VERTEX)
        val staticIndices = ShortArray(MAX_INDICES)
        // Each quad q uses vertices 4q..4q+3 as triangles (0,1,2) and (0,2,3); for q = 1 that is
        // 4,5,6,4,6,7. The pattern never changes, so it is uploaded once.
        for (q in 0 until MAX_QUADS) {
            val base = (q * VERTICES_PER_QUAD).toShort()
            val idx = q * INDICES_PER_QUAD
            staticIndices[idx + 0] = base
            staticIndices[idx + 1] = (base + 1).toShort()
            staticIndices[idx + 2] = (base + 2).toShort()
            staticIndices[idx + 3] = base
            staticIndices[idx + 4] = (base + 2).toShort()
            staticIndices[idx + 5] = (base + 3).toShort()
        }
        ibo!!.upload(staticIndices)
        cacheUniformLocations()
        isInitialized = true
    }
    private fun cacheUniformLocations() {
        // Leaves the cached locations at -1 if there is no shader.
        val shader = shader ?: return
        shader.bind()
        uProjectionLocation = shader.getUniformLocation("uProjection")
        for (i in 0 until MAX_TEXTURE_SLOTS) {
            uTextureLocations[i] = shader.getUniformLocation("uTextures[$i]")
        }
        // Prefers the location of element 0 so the whole array can be set in one call; otherwise
        // it tries the bare array name.
        uTexturesBaseLocation = uTextureLocations[0].takeIf { it >= 0 }
            ?: shader.getUniformLocation("uTextures")
        shader.unbind()
    }
    fun begin(screenWidth: Int, screenHeight: Int) {
        if (!isInitialized) {
            throw IllegalStateException("ModernSpriteRenderer not initialized. Call initialize() first.")
        }
        if (isBatching) {
            throw IllegalStateException("begin() called while already batching. Call end() first.")
        }
        isBatching = true
        quadCount = 0
        textureSlotCount = 0
        // Top is 0 and bottom is screenHeight, so (0,0) is the top-left corner and y grows
        // downward in screen pixels.
        projectionMatrix.identity().ortho(
            0f,
            screenWidth.toFloat(),
            screenHeight.toFloat(),
            0f,
            -1f,
            1f,
        )
        val shader = shader!!
        shader.bind()
        shader.setUniformMatrix4(uProjectionLocation, projectionMatrix)
        // If neither array location is found, the loop sets each element the shader exposes on its
        // own.
        if (uTexturesBaseLocation >= 0) {
            GLWrapper.uniform1iv(uTexturesBaseLocation, SAMPLER_UNIT_INDICES)
        } else {
            for (i in 0 until MAX_TEXTURE_SLOTS) {
                if (uTextureLocations[i] >= 0) {
                    shader.setUniform(uTextureLocations[i], i)
                }
            }
        }
        batchScreenWidth = screenWidth
        batchScreenHeight = screenHeight
        GLWrapper.disable(GL33.GL_DEPTH_TEST)
        GLWrapper.depthMask(false)
        GLWrapper.enable(GL33.GL_BLEND)
        GLWrapper.blendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA)
        GLWrapper.disable(GL33.GL_CULL_FACE)
        // Forces the first draw to reapply its blend mode after begin() sets standard alpha
        // blending.
        currentBlendMode = -1
        vertexData!!.clear()
    }
    fun drawSprite(textureId: Int, x0: Int, y0: Int, x1: Int, y1: Int, u0: Float, v0: Float, u1: Float, v1: Float, colorArgb: Int, blendMode: Int) =
        drawSprite(textureId, x0.toFloat(), y0.toFloat(), x1.toFloat(), y1.toFloat(), u0, v0, u1, v1, colorArgb, blendMode)
    /**
     * Calls outside begin()/end() are dropped. The blend flush must come before the vertices are
     * written, because a flush draws the queued quads with whatever blend state is active.
     */
    fun drawSprite(textureId: Int, x0: Float, y0: Float, x1: Float, y1: Float, u0: Float, v0: Float, u1: Float, v1: Float, colorArgb: Int, blendMode: Int) {
        if (!isBatching) return
        if (blendMode != currentBlendMode) {
            flush("blend")
            applyBlendMode(blendMode)
        }
        // This runs before the slot lookup, so if resolveTextureSlot also flushes, the new quad
        // still starts a fresh buffer.
        if (quadCount >= MAX_QUADS) flush("quadsFull")
        val texSlotIndex = resolveTextureSlot(textureId)
        val effColor = effectiveColor(colorArgb, blendMode)
        // Colour is written as r, g, b, a bytes; for 0x80FF2010 that is FF, 20, 10, 80.
        val r = (effColor ushr 16 and 0xFF).toByte()
        val g = (effColor ushr 8 and 0xFF).toByte()
        val b = (effColor and 0xFF).toByte()
        val a = (effColor ushr 24 and 0xFF).toByte()
        val texIdxFloat = texSlotIndex.toFloat()
        val vb = vertexData!!
        // The current clip rectangle is copied into every vertex, so changing it between quads
        // does not need a flush.
        val cx0 = clipX0; val cy0 = clipY0; val cx1 = clipX1; val cy1 = clipY1
        // v0: top-left  (x0, y0, u0, v0)
        vb.putFloat(x0).putFloat(y0).putFloat(u0).putFloat(v0)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        // v1: quad bottom-left (x0, y1, u0, v1)
        vb.putFloat(x0).putFloat(y1).putFloat(u0).putFloat(v1)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        // v2: quad bottom-right (x1, y1, u1, v1)
        vb.putFloat(x1).putFloat(y1).putFloat(u1).putFloat(v1)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        // v3: quad top-right (x1, y0, u1, v0)
        vb.putFloat(x1).putFloat(y0).putFloat(u1).putFloat(v0)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        quadCount++
    }
    /**
     * Takes four arbitrary corners in order. They become triangles (0,1,2) and (0,2,3) through the
     * shared index buffer, so they should wind around the quad rather than cross it.
     */
    fun drawQuad(
        textureId: Int,
        x0: Float, y0: Float, u0: Float, v0: Float,
        x1: Float, y1: Float, u1: Float, v1: Float,
        x2: Float, y2: Float, u2: Float, v2: Float,
        x3: Float, y3: Float, u3: Float, v3: Float,
        colorArgb: Int, blendMode: Int,
    ) {
        if (!isBatching) return
        if (blendMode != currentBlendMode) {
            flush(cause = "blend")
            applyBlendMode(blendMode)
        }
        if (quadCount >= MAX_QUADS) flush(cause = "quadsFull")
        val texSlotIndex = resolveTextureSlot(textureId)
        val effColor = effectiveColor(colorArgb, blendMode)
        val r = (effColor ushr 16 and 0xFF).toByte()
        val g = (effColor ushr 8 and 0xFF).toByte()
        val b = (effColor and 0xFF).toByte()
        val a = (effColor ushr 24 and 0xFF).toByte()
        val texIdxFloat = texSlotIndex.toFloat()
        val vb = vertexData!!
        val cx0 = clipX0; val cy0 = clipY0; val cx1 = clipX1; val cy1 = clipY1

        vb.putFloat(x0).putFloat(y0).putFloat(u0).putFloat(v0)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        vb.putFloat(x1).putFloat(y1).putFloat(u1).putFloat(v1)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        vb.putFloat(x2).putFloat(y2).putFloat(u2).putFloat(v2)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        vb.putFloat(x3).putFloat(y3).putFloat(u3).putFloat(v3)
            .put(r).put(g).put(b).put(a).putFloat(texIdxFloat)
            .putFloat(cx0).putFloat(cy0).putFloat(cx1).putFloat(cy1)
        quadCount++
    }
    /**
     * Draws untextured (slot -1) with corners moved 0.35 units off the integer grid, the same
     * offset used by the other outline and line helpers.
     */
    fun drawFilledRect(x: Int, y: Int, width: Int, height: Int, colorArgb: Int, blendMode: Int) {
        val x0 = x + 0.35f
        val y0 = y + 0.35f
        val x1 = x0 + width
        val y1 = y0 + height
        drawSprite(0, x0, y0, x1, y1, 0f, 0f, 0f, 0f, colorArgb, blendMode)
    }
    /**
     * For x=10, y=20, width=5, height=4 the strips cover y 20.35–21.35 (top), y 23.35–24.35
     * (bottom), x 10.35–11.35 (left) and x 14.35–15.35 (right).
     */
    fun drawRectOutline(x: Int, y: Int, width: Int, height: Int, colorArgb: Int, blendMode: Int) {
        val x0 = x + 0.35f
        val y0 = y + 0.35f
        // x1 is the outline's right edge at x + width, and y1 sits one unit inside y + height.
        // Each of the four strips is one unit thick.
        val x1 = x0 + width
        val y1 = y0 + height - 1f
        drawSprite(0, x0, y0, x1, y0 + 1f, 0f, 0f, 0f, 0f, colorArgb, blendMode)
        drawSprite(0, x0, y1, x1, y1 + 1f, 0f, 0f, 0f, 0f, colorArgb, blendMode)
        drawSprite(0, x0, y0, x0 + 1f, y1, 0f, 0f, 0f, 0f, colorArgb, blendMode)
        drawSprite(0, x1 - 1f, y0, x1, y1, 0f, 0f, 0f, 0f, colorArgb, blendMode)
    }
    fun drawHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int) {
        val x0 = x + 0.35f
        val y0 = y + 0.35f
        val x1 = x0 + width
        val y1 = y0 + 1f
        drawSprite(0, x0, y0, x1, y1, 0f, 0f, 0f, 0f, colorArgb, blendMode)
    }
    fun drawVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int, blendMode: Int) {
        val x0 = x + 0.35f
        val y0 = y + 0.35f
        val x1 = x0 + 1f
        val y1 = y0 + height
        drawSprite(0, x0, y0, x1, y1, 0f, 0f, 0f, 0f, colorArgb, blendMode)
    }
    /**
     * Builds a one-unit-wide quad along the unit direction. The end is pushed one unit further
     * along the line so the last pixel is covered.
     */
    fun drawLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, blendMode: Int) {
        if (!isBatching) return
        var deltaX = (endX - startX).toFloat()
        var deltaY = (endY - startY).toFloat()
        // A zero-length line uses direction (1,0) and so draws a single 1x1 square.
        if (deltaX == 0f && deltaY == 0f) {
            deltaX = 1f
        } else {
            val invLen = (1.0 / sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())).toFloat()
            deltaX *= invLen
            deltaY *= invLen
        }
        val sx = startX + 0.35f; val sy = startY + 0.35f
        val ex = endX + deltaX + 0.35f; val ey = endY + deltaY + 0.35f
        // Half-width perpendicular. For (0,0)→(3,4) the direction is (0.6,0.8), the perpendicular
        // is (-0.4,0.3) and the far end becomes (3.95,5.15).
        val perpX = -deltaY * 0.5f; val perpY = deltaX * 0.5f
        val x0 = sx + perpX; val y0 = sy + perpY
        val x1 = sx - perpX; val y1 = sy - perpY
        val x2 = ex - perpX; val y2 = ey - perpY
        val x3 = ex + perpX; val y3 = ey + perpY
        drawQuad(0, x0, y0, 0f, 0f, x1, y1, 0f, 0f, x2, y2, 0f, 0f, x3, y3, 0f, 0f, colorArgb, blendMode)
    }
    /**
     * Unlike drawLine, this uses no 0.35 offset and does not extend the end point. u0,v0 is
     * applied at both start corners and u1,v1 at both end corners.
     */
    fun drawTexturedLine(startX: Float, startY: Float, endX: Float, endY: Float, textureId: Int, u0: Float, v0: Float, u1: Float, v1: Float, colorArgb: Int, blendMode: Int) {
        if (!isBatching) return
        var deltaX = endX - startX
        var deltaY = endY - startY
        if (deltaX == 0f && deltaY == 0f) {
            deltaX = 1f
        } else {
            val invLen = (1.0 / sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())).toFloat()
            deltaX *= invLen
            deltaY *= invLen
        }
        val perpX = -deltaY * 0.5f; val perpY = deltaX * 0.5f
        val x0 = startX + perpX; val y0 = startY + perpY
        val x1 = startX - perpX; val y1 = startY - perpY
        val x2 = endX - perpX; val y2 = endY - perpY
        val x3 = endX + perpX; val y3 = endY + perpY
        drawQuad(textureId, x0, y0, u0, v0, x1, y1, u0, v0, x2, y2, u1, v1, x3, y3, u1, v1, colorArgb, blendMode)
    }
    /**
     * Does nothing if no batch is open, so a second end() is harmless.
     */
    fun end() {
        if (!isBatching) return
        flush("end")
        isBatching = false
        shader?.unbind()
        vao?.unbind()
    }
    /**
     * Modes 1 and 128 keep the caller's alpha; every other mode forces it to 0xFF, so 0x80FF0000
     * in mode 2 becomes 0xFFFF0000.
     */
    private fun effectiveColor(colorArgb: Int, blendMode: Int): Int {
        return when (blendMode) {
            1, 128 -> colorArgb
            else -> colorArgb or 0xFF_000000.toInt()
        }
    }
    private fun resolveTextureSlot(textureId: Int): Int {
        // Zero or negative ids give slot -1, which the draw methods write as the vertex texture
        // index for untextured quads.
        if (textureId <= 0) return -1
        for (i in 0 until textureSlotCount) {
            if (textureSlots[i] == textureId) return i
        }
        // All eight units are taken by other textures. The flush draws the queued quads and resets
        // textureSlotCount to 0, so this texture gets unit 0.
        if (textureSlotCount >= MAX_TEXTURE_SLOTS) {
            flush("slotsFull")
        }
        val slotIndex = textureSlotCount
        textureSlots[slotIndex] = textureId
        textureSlotCount++
        GLWrapper.activeTexture(GL33.GL_TEXTURE0 + slotIndex)
        GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, textureId)
        return slotIndex
    }
    fun setClipRect(x: Int, y: Int, width: Int, height: Int) {
        clipX0 = x.toFloat()
        clipY0 = y.toFloat()
        // Stored as absolute screen edges: x=10, width=20 gives 10..30.
        clipX1 = (x + width).toFloat()
        clipY1 = (y + height).toFloat()
    }
    fun clearClipRect() {
        clipX0 = 0f
        clipY0 = 0f
        clipX1 = NO_CLIP
        clipY1 = NO_CLIP
    }
    /**
     * Empty flushes are not counted but still reach flush(), which clears the texture slots.
     */
    fun flush(cause: String) {
        if (quadCount != 0) {
            flushCauses[cause] = (flushCauses[cause] ?: 0) + 1
            flushQuads += quadCount.toLong()
        }
        flush()
    }
    fun flush() {
        // Clearing slots on an empty flush is harmless, since no queued quad refers to them.
        if (quadCount == 0) {
            textureSlotCount = 0
            return
        }
        val vb = vertexData!!
        // flip() sets the limit to the bytes written, so upload sends only quadCount * 160 bytes.
        vb.flip()
        if (batchScreenWidth > 0 && batchScreenHeight > 0) {
            GLWrapper.viewport(0, 0, batchScreenWidth, batchScreenHeight)
        }
        if (captureFlushState) {
            lastFlushFbo = GL33.glGetInteger(GL33.GL_DRAW_FRAMEBUFFER_BINDING)
            GL33.glGetIntegerv(GL33.GL_VIEWPORT, lastFlushViewport)
            lastFlushScissorEnabled = GL33.glIsEnabled(GL33.GL_SCISSOR_TEST)
            GL33.glGetIntegerv(GL33.GL_SCISSOR_BOX, lastFlushScissorBox)
        }
        vbo!!.upload(vb)
        val shader = shader!!
        shader.bind()
        if (uTexturesBaseLocation >= 0) {
            GLWrapper.uniform1iv(uTexturesBaseLocation, SAMPLER_UNIT_INDICES)
        }
        // Rebinds each slot's texture so the units match textureSlots at draw time, even if other
        // code changed the bindings since they were resolved.
        for (i in 0 until textureSlotCount) {
            GLWrapper.activeTexture(GL33.GL_TEXTURE0 + i)
            GLWrapper.bindTexture(GL33.GL_TEXTURE_2D, textureSlots[i])
        }
        vao!!.bind()
        ibo!!.bind()
        // Six indices per quad, read from the start of the static index buffer.
        val indexCount = quadCount * INDICES_PER_QUAD
        // Scissor is off during the draw; the per-vertex clip rectangle is what bounds the quads,
        // and scissorRestore lets the caller put its own scissor state back.
        GLWrapper.disable(GL33.GL_SCISSOR_TEST)
        GLWrapper.drawElements(GL33.GL_TRIANGLES, indexCount, GL33.GL_UNSIGNED_SHORT, 0L)
        scissorRestore?.invoke()
        drawCallsThisFrame++
        quadsThisFrame += quadCount
        vao!!.unbind()
        // The program is unbound after every flush; the next flush binds it again before drawing.
        GLWrapper.useProgram(0)
        quadCount = 0
        textureSlotCount = 0
        // Resets position and limit so the next quad is written at byte 0.
        vb.clear()
    }
    private fun applyBlendMode(blendMode: Int) {
        // Guards against redundant GL calls; callers already check the mode before calling.
        if (blendMode == currentBlendMode) return
        currentBlendMode = blendMode
        when (blendMode) {
            1 -> {
                GLWrapper.enable(GL33.GL_BLEND)
                GLWrapper.blendFunc(GL33.GL_SRC_ALPHA, GL33.GL_ONE_MINUS_SRC_ALPHA)
            }
            128 -> {
                GLWrapper.enable(GL33.GL_BLEND)
                // The result is source × destination colour added to the destination.
                GLWrapper.blendFunc(GL33.GL_DST_COLOR, GL33.GL_ONE)
            }
            2 -> {
                GLWrapper.enable(GL33.GL_BLEND)
                // Adds the source to the destination at full weight.
                GLWrapper.blendFunc(GL33.GL_ONE, GL33.GL_ONE)
            }
            else -> {
                // Any other mode draws opaque; effectiveColor has already set alpha to 0xFF.
                GLWrapper.disable(GL33.GL_BLEND)
            }
        }
    }
    fun getFrameStats(): FrameStats {
        // textureSlots is the live slot count, which is 0 right after any flush.
        return FrameStats(drawCallsThisFrame, quadsThisFrame, textureSlotCount)
    }
    fun resetFrameStats() {
        drawCallsThisFrame = 0
        quadsThisFrame = 0
    }
    data class FrameStats(val drawCalls: Int, val quads: Int, val textureSlots: Int)
    fun isBatching(): Boolean = isBatching
    fun isReady(): Boolean = isInitialized
    /**
     * Also sets isInitialized to false, so initialize() can build everything again.
     */
    fun destroy() {
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()
        vertexData?.let { MemoryUtil.memFree(it) }
        shader = null
        vao = null
        vbo = null
        ibo = null
        vertexData = null
        isInitialized = false
    }
}
