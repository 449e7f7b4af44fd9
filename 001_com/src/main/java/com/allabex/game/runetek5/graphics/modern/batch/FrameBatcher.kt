/*
 * Collects triangles for one frame in CPU-side native buffers, groups them by texture id, then
 * uploads everything once and issues one indexed draw per texture. Calls must run in order:
 * initialize once, then beginFrame, any number of addFace and endModel calls, then endFrame, which
 * clears the active-frame flag so the next beginFrame is allowed. Each face writes three fresh
 * 36-byte vertices and appends their indices to the list for its texture, so vertices are never
 * shared between faces. At endFrame the per-texture lists are laid out one after another in the
 * index buffer, and each contiguous range becomes one draw call.
 */
package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexFormats
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.lwjgl.opengl.GL11.GL_BACK
import org.lwjgl.opengl.GL11.GL_CCW
import org.lwjgl.opengl.GL11.GL_CULL_FACE
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL13
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.nio.IntBuffer

class FrameBatcher {

    private var shader: ShaderProgram? = null
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null

    private var uTextureLocation = -1
    private var uTextureEnabledLocation = -1
    private var uAlphaThresholdLocation = -1

    private var vertexBuffer: ByteBuffer? = null
    private var indexBuffer: IntBuffer? = null
    /**
     * Maps each normalized texture id to the vertex indices of its faces; insertion order is also
     * tracked in sortedTextureIds, which endFrame sorts.
     */
    private val materialIndices = LinkedHashMap<Int, MutableList<Int>>()
    private val sortedTextureIds = ArrayList<Int>()
    private var totalVertexCount = 0
    private var totalIndexCount = 0

    private var isInitialized = false
    private var isFrameActive = false

    private var drawCallsThisFrame = 0
    private var trianglesThisFrame = 0
    private var stateChangesThisFrame = 0
    private var modelsThisFrame = 0

    fun initialize() {
        if (isInitialized) return

        // Uniform locations are looked up once here and reused on every frame.
        shader = ShaderProgram.createFromResources("/shaders/batched.vert", "/shaders/batched.frag")

        shader!!.bind()
        uTextureLocation = shader!!.getUniformLocation("uTexture")
        uTextureEnabledLocation = shader!!.getUniformLocation("uTextureEnabled")
        uAlphaThresholdLocation = shader!!.getUniformLocation("uAlphaThreshold")
        shader!!.unbind()

        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.STREAM, IndexBuffer.IndexType.UNSIGNED_INT)

        // The format setup and the index buffer binding happen while the VAO is bound, so the VAO
        // records both and endFrame only needs to bind it again.
        vao!!.bind()
        vbo!!.bind()
        VertexFormats.setupModelFormat(vao!!)
        ibo!!.bind()
        vao!!.unbind()

        // The starting vertex storage is 262144 * 36 = 9437184 bytes, and it grows on demand
        // through ensureVertexCapacity.
        vertexBuffer = MemoryUtil.memAlloc(INITIAL_VERTEX_CAPACITY * BYTES_PER_VERTEX)
        indexBuffer = MemoryUtil.memAllocInt(INITIAL_INDEX_CAPACITY)

        isInitialized = true
    }

    fun beginFrame() {
        if (!isInitialized) throw IllegalStateException("FrameBatcher not initialized")
        if (isFrameActive) throw IllegalStateException("Frame already active - call endFrame() first")

        // Setting the position back to zero makes the new frame overwrite the previous frame's
        // bytes. The index buffer is reset in endFrame instead.
        vertexBuffer!!.clear()
        materialIndices.clear()
        sortedTextureIds.clear()
        totalVertexCount = 0
        totalIndexCount = 0

        drawCallsThisFrame = 0
        trianglesThisFrame = 0
        stateChangesThisFrame = 0
        modelsThisFrame = 0

        isFrameActive = true
    }

    fun addFace(
        textureId: Int,
        x0: Float, y0: Float, z0: Float,
        nx0: Float, ny0: Float, nz0: Float,
        u0: Float, v0: Float,
        r0: Byte, g0: Byte, b0: Byte, a0: Byte,
        x1: Float, y1: Float, z1: Float,
        nx1: Float, ny1: Float, nz1: Float,
        u1: Float, v1: Float,
        r1: Byte, g1: Byte, b1: Byte, a1: Byte,
        x2: Float, y2: Float, z2: Float,
        nx2: Float, ny2: Float, nz2: Float,
        u2: Float, v2: Float,
        r2: Byte, g2: Byte, b2: Byte, a2: Byte
    ) {
        // Faces added outside beginFrame/endFrame are dropped silently rather than raising an
        // error.
        if (!isFrameActive) return

        // This may swap in a larger buffer, so the local reference is taken only after the call.
        ensureVertexCapacity(3)

        val vb = vertexBuffer!!
        // Untextured faces (id <= 0) all share material 0
        val normalizedTextureId = if (textureId <= 0) 0 else textureId
        // The first face with a new texture creates its index list and records the id once for
        // later sorting.
        val indices = materialIndices.getOrPut(normalizedTextureId) {
            sortedTextureIds.add(normalizedTextureId)
            ArrayList()
        }
        val baseVertex = totalVertexCount

        // Each vertex is position (12 bytes), normal (12), uv (8) and RGBA (4), which gives 36
        // bytes and matches BYTES_PER_VERTEX.
        vb.putFloat(x0).putFloat(y0).putFloat(z0)
        vb.putFloat(nx0).putFloat(ny0).putFloat(nz0)
        vb.putFloat(u0).putFloat(v0)
        vb.put(r0).put(g0).put(b0).put(a0)

        vb.putFloat(x1).putFloat(y1).putFloat(z1)
        vb.putFloat(nx1).putFloat(ny1).putFloat(nz1)
        vb.putFloat(u1).putFloat(v1)
        vb.put(r1).put(g1).put(b1).put(a1)

        vb.putFloat(x2).putFloat(y2).putFloat(z2)
        vb.putFloat(nx2).putFloat(ny2).putFloat(nz2)
        vb.putFloat(u2).putFloat(v2)
        vb.put(r2).put(g2).put(b2).put(a2)

        // Indices are absolute vertex numbers across the whole frame. For example, the third face
        // added has base vertex 6 and stores 6, 7 and 8 in its texture's list.
        indices.add(baseVertex)
        indices.add(baseVertex + 1)
        indices.add(baseVertex + 2)

        totalVertexCount += 3
        totalIndexCount += 3
    }

    fun endModel() {
        modelsThisFrame++
    }

    /**
     * textureCache turns a texture id into a GL texture handle, and a handle of zero or less draws
     * that batch untextured. A frame with no faces just ends without touching the GPU.
     */
    fun endFrame(textureCache: (Int) -> Int) {
        if (!isFrameActive) throw IllegalStateException("No active frame")
        if (totalIndexCount == 0) {
            isFrameActive = false
            return
        }

        val sh = shader ?: return

        vertexBuffer!!.flip()

        ensureIndexCapacity(totalIndexCount)
        val ib = indexBuffer!!
        ib.clear()

        // Untextured batch is drawn first, then textures in ascending id order
        if (sortedTextureIds.size > 1) {
            // Id 0 is mapped to Int.MIN_VALUE so that it sorts ahead of every positive id. For
            // example, [7, 0, 3] becomes [0, 3, 7].
            sortedTextureIds.sortBy { textureId ->
                if (textureId == 0) Int.MIN_VALUE else textureId
            }
        }

        val batchInfos = LinkedHashMap<Int, BatchInfo>()
        var currentOffset = 0

        // Each texture's indices are copied in one after another. For example, with 6 indices for
        // id 0 and 9 for id 3, the batches are (0, 6) and (6, 9).
        for (textureId in sortedTextureIds) {
            val indices = materialIndices[textureId] ?: continue
            if (indices.isEmpty()) continue

            batchInfos[textureId] = BatchInfo(currentOffset, indices.size)
            for (idx in indices) {
                ib.put(idx)
            }
            currentOffset += indices.size
        }

        ib.flip()
        vbo!!.upload(vertexBuffer!!)
        ibo!!.upload(ib)

        sh.bind()

        // Back faces are culled, and counter-clockwise winding counts as front, so faces must be
        // supplied in that winding to be visible.
        GLWrapper.enable(GL_CULL_FACE)
        GLWrapper.cullFace(GL_BACK)
        GLWrapper.frontFace(GL_CCW)

        // The sampler always reads texture unit 0, which is why the loop below binds to
        // GL_TEXTURE0.
        sh.setUniform(uTextureLocation, 0)
        sh.setUniform(uAlphaThresholdLocation, 0.0f)

        vao!!.bind()
        ibo!!.bind()

        // Starting at -1 guarantees the first batch sets the texture state, because no real handle
        // or untextured zero equals -1.
        var lastTextureHandle = -1

        for (textureId in sortedTextureIds) {
            val info = batchInfos[textureId] ?: continue
            if (info.indexCount == 0) continue

            val textureHandle: Int
            if (textureId > 0) {
                textureHandle = textureCache(textureId)
            } else {
                textureHandle = 0
            }

            // Consecutive ids that the cache maps to the same handle skip the rebind and the
            // uniform update, and only a real change is counted as a state change.
            if (textureHandle != lastTextureHandle) {
                if (textureHandle > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL_TEXTURE_2D, textureHandle)
                    sh.setUniform(uTextureEnabledLocation, 1)
                } else {
                    sh.setUniform(uTextureEnabledLocation, 0)
                }
                lastTextureHandle = textureHandle
                stateChangesThisFrame++
            }

            // Offset is in bytes: 4 bytes per unsigned int index
            GLWrapper.drawElements(GL_TRIANGLES, info.indexCount, GL_UNSIGNED_INT, info.startIndex.toLong() * 4)
            // A batch starting at index 6 uses byte offset 24.
            drawCallsThisFrame++
            trianglesThisFrame += info.indexCount / 3
        }

        vao!!.unbind()
        sh.unbind()

        isFrameActive = false
    }

    fun isActive(): Boolean = isFrameActive

    /**
     * This is false outside a frame even if vertices from the last frame are still counted.
     */
    fun hasPendingGeometry(): Boolean = isFrameActive && totalVertexCount > 0

    /**
     * Draw, triangle, state-change and model counts come from the last frame drawn. Material count
     * and byte sizes reflect the data collected since beginFrame, so they also describe the last
     * frame after endFrame.
     */
    fun getStats(): FrameStats {
        return FrameStats(
            drawCallsThisFrame,
            trianglesThisFrame,
            stateChangesThisFrame,
            modelsThisFrame,
            materialIndices.size,
            totalVertexCount * BYTES_PER_VERTEX,
            totalIndexCount * 4
        )
    }

    /**
     * Native buffers come from MemoryUtil and are not garbage collected, so they are freed here
     * explicitly. After this, initialize must run again before another frame.
     */
    fun destroy() {
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()

        vertexBuffer?.let { MemoryUtil.memFree(it) }
        indexBuffer?.let { MemoryUtil.memFree(it) }

        shader = null
        vao = null
        vbo = null
        ibo = null
        vertexBuffer = null
        indexBuffer = null
        isInitialized = false
    }

    /**
     * Growth at least doubles the capacity. flip exposes the bytes written so far, and put copies
     * them, leaving the new buffer's position at the end of the copied data so writing continues
     * where it stopped.
     */
    private fun ensureVertexCapacity(additionalVertices: Int) {
        val requiredBytes = (totalVertexCount + additionalVertices) * BYTES_PER_VERTEX
        val vb = vertexBuffer!!

        if (requiredBytes > vb.capacity()) {
            val newCapacity = (vb.capacity() * 2).coerceAtLeast(requiredBytes)
            val newBuffer = MemoryUtil.memAlloc(newCapacity)
            vb.flip()
            newBuffer.put(vb)
            MemoryUtil.memFree(vb)
            vertexBuffer = newBuffer
        }
    }

    private fun ensureIndexCapacity(additionalIndices: Int) {
        val required = totalIndexCount + additionalIndices
        val ib = indexBuffer!!

        if (required > ib.capacity()) {
            val newCapacity = (ib.capacity() * 2).coerceAtLeast(required)
            val newBuffer = MemoryUtil.memAllocInt(newCapacity)
            ib.flip()
            newBuffer.put(ib)
            MemoryUtil.memFree(ib)
            indexBuffer = newBuffer
        }
    }

    /**
     * startIndex and indexCount are counted in indices, not bytes, within the uploaded index
     * buffer.
     */
    private data class BatchInfo(val startIndex: Int, val indexCount: Int)

    data class FrameStats(
        val drawCalls: Int,
        val triangles: Int,
        val stateChanges: Int,
        val models: Int,
        val uniqueMaterials: Int,
        val vertexBytes: Int,
        val indexBytes: Int
    ) {
        /**
         * Values are in mebibytes. For example, 9437184 vertex bytes give 9.0.
         */
        val vertexMB: Float get() = vertexBytes / (1024f * 1024f)
        val indexMB: Float get() = indexBytes / (1024f * 1024f)
        val totalMB: Float get() = vertexMB + indexMB
    }

    companion object {
        const val BYTES_PER_VERTEX = 36

        private const val INITIAL_VERTEX_CAPACITY = 262144
        private const val INITIAL_INDEX_CAPACITY = 524288
        private const val MAX_BATCHES = 256
    }
}
