/*
 * Accumulates interleaved vertices and 16-bit triangle indices in growable native buffers, then
 * draws them as one indexed triangle list. Callers add geometry through addVertex, addTriangle,
 * addQuad or the bulk copy methods. These share the running vertexCount and indexCount and set a
 * dirty flag. render pushes dirty data to the GPU buffers through upload, then issues a single
 * drawElements call. clear rewinds the buffers for reuse without freeing them; destroy releases
 * both the GPU objects and the native memory.
 */
package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexFormats
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.lwjgl.opengl.GL11
import org.lwjgl.system.MemoryUtil

class DrawBatch(
    initialVertexCapacity: Int = 4096,
    initialIndexCapacity: Int = 8192
) {
    companion object {
        /**
         * Eight floats (32 bytes) followed by four color bytes, matching the write order in
         * addVertex.
         */
        const val BYTES_PER_VERTEX = 36
        const val FLOATS_PER_VERTEX = 8
        const val BYTES_PER_INDEX = 2
    }

    private val vao = VertexArray()
    private val vbo = VertexBuffer(VertexBuffer.BufferUsage.DYNAMIC)
    private val ibo = IndexBuffer(IndexBuffer.BufferUsage.DYNAMIC, IndexBuffer.IndexType.UNSIGNED_SHORT)

    /**
     * Native memory from MemoryUtil lives outside the garbage collector, so destroy must free it;
     * the default 4096 vertices give 147456 bytes.
     */
    private var vertexData: ByteBuffer = MemoryUtil.memAlloc(initialVertexCapacity * BYTES_PER_VERTEX)
    private var indexData: ShortBuffer = MemoryUtil.memAllocShort(initialIndexCapacity)

    var vertexCount: Int = 0
        private set

    var indexCount: Int = 0
        private set

    private var isDirty = false

    var textureId: Int = 0
        private set

    var materialId: Int = 0
        private set

    /**
     * The VBO is bound while the VAO is bound so the format setup can use it. Binding the IBO
     * inside the VAO records it as the VAO's element buffer under OpenGL rules.
     */
    init {
        vao.bind()
        vbo.bind()
        VertexFormats.setupModelFormat(vao)
        ibo.bind()
        vao.unbind()
    }

    fun configure(textureId: Int, materialId: Int = 0) {
        this.textureId = textureId
        this.materialId = materialId
    }

    /**
     * Only positions and counts are reset; capacity grown earlier is kept.
     */
    fun clear() {
        vertexData.clear()
        indexData.clear()
        vertexCount = 0
        indexCount = 0
        isDirty = false
    }

    fun addVertex(
        x: Float, y: Float, z: Float,
        nx: Float, ny: Float, nz: Float,
        u: Float, v: Float,
        r: Int, g: Int, b: Int, a: Int
    ): Int {
        ensureVertexCapacity(1)

        vertexData.putFloat(x)
        vertexData.putFloat(y)
        vertexData.putFloat(z)
        vertexData.putFloat(nx)
        vertexData.putFloat(ny)
        vertexData.putFloat(nz)
        vertexData.putFloat(u)
        vertexData.putFloat(v)
        vertexData.put(r.toByte())
        vertexData.put(g.toByte())
        vertexData.put(b.toByte())
        vertexData.put(a.toByte())

        isDirty = true
        // Returns the index of the vertex just written, so the first call after clear returns 0,
        // ready for addTriangle or addQuad.
        return vertexCount++
    }

    fun addTriangle(a: Int, b: Int, c: Int) {
        ensureIndexCapacity(3)
        // Indices are narrowed to Short; values above 32767 become negative here but are read as
        // unsigned by the GL_UNSIGNED_SHORT draw.
        indexData.put(a.toShort())
        indexData.put(b.toShort())
        indexData.put(c.toShort())
        indexCount += 3
        isDirty = true
    }

    /**
     * For example, addQuad(0, 1, 2, 3) writes 0, 1, 2, 0, 2, 3.
     */
    fun addQuad(bl: Int, br: Int, tr: Int, tl: Int) {
        ensureIndexCapacity(6)
        // Triangle 1: bl, br, tr
        indexData.put(bl.toShort())
        indexData.put(br.toShort())
        indexData.put(tr.toShort())
        // Triangle 2: bl, tr, tl
        indexData.put(bl.toShort())
        indexData.put(tr.toShort())
        indexData.put(tl.toShort())
        indexCount += 6
        isDirty = true
    }

    /**
     * Copies raw bytes, already laid out at 36 per vertex, from the source's current position and
     * leaves the source advanced past them. The returned first new vertex index is the baseVertex
     * to pass to copyIndices.
     */
    fun copyVertices(source: ByteBuffer, sourceVertexCount: Int): Int {
        ensureVertexCapacity(sourceVertexCount)

        val baseIndex = vertexCount
        val sourcePos = source.position()
        val bytesToCopy = sourceVertexCount * BYTES_PER_VERTEX

        for (i in 0 until bytesToCopy) {
            vertexData.put(source.get())
        }

        source.position(sourcePos + bytesToCopy)
        vertexCount += sourceVertexCount
        isDirty = true
        return baseIndex
    }

    fun copyIndices(source: ShortBuffer, count: Int, baseVertex: Int) {
        ensureIndexCapacity(count)

        val sourcePos = source.position()
        for (i in 0 until count) {
            val idx = source.get().toInt()
            // Rebases each index onto this batch: source index 2 with baseVertex 100 is stored as
            // 102.
            indexData.put((idx + baseVertex).toShort())
        }

        source.position(sourcePos + count)
        indexCount += count
        isDirty = true
    }

    fun upload() {
        // Skips work when nothing changed or there are no indices, so vertices without triangles
        // are never uploaded.
        if (!isDirty || indexCount == 0) return

        vertexData.flip()
        indexData.flip()

        vbo.upload(vertexData)
        ibo.upload(indexData)

        // flip set the limit to the end of the data and the position to 0. Restoring limit and
        // position lets later appends continue where they stopped.
        vertexData.limit(vertexData.capacity())
        vertexData.position(vertexCount * BYTES_PER_VERTEX)
        indexData.limit(indexData.capacity())
        indexData.position(indexCount)
        isDirty = false
    }

    fun render() {
        if (indexCount == 0) return

        upload()

        vao.bind()
        ibo.bind()
        // No texture or material is bound here; configure only stores textureId and materialId.
        GLWrapper.drawElements(GL11.GL_TRIANGLES, indexCount, GL11.GL_UNSIGNED_SHORT, 0L)
    }

    fun isEmpty(): Boolean = indexCount == 0

    fun destroy() {
        vao.destroy()
        vbo.destroy()
        ibo.destroy()
        MemoryUtil.memFree(vertexData)
        MemoryUtil.memFree(indexData)
    }

    private fun ensureVertexCapacity(additionalVertices: Int) {
        val requiredBytes = (vertexCount + additionalVertices) * BYTES_PER_VERTEX
        if (requiredBytes > vertexData.capacity()) {
            // Doubles capacity unless the request is larger, so a full 4096-vertex buffer grows
            // from 147456 to 294912 bytes. flip then put copies only written bytes and leaves the
            // new buffer positioned after them.
            val newCapacity = maxOf(vertexData.capacity() * 2, requiredBytes)
            val newBuffer = MemoryUtil.memAlloc(newCapacity)
            vertexData.flip()
            newBuffer.put(vertexData)
            MemoryUtil.memFree(vertexData)
            vertexData = newBuffer
        }
    }

    private fun ensureIndexCapacity(additionalIndices: Int) {
        val required = indexCount + additionalIndices
        if (required > indexData.capacity()) {
            // Same growth rule as for vertices, counted in shorts rather than bytes.
            val newCapacity = maxOf(indexData.capacity() * 2, required)
            val newBuffer = MemoryUtil.memAllocShort(newCapacity)
            indexData.flip()
            newBuffer.put(indexData)
            MemoryUtil.memFree(indexData)
            indexData = newBuffer
        }
    }
}
