package com.allabex.game.runetek5.graphics.hd.gl

/**
 * These mode values match the OpenGL primitive constants so callers can pass GL modes directly.
 */
const val GL_QUADS = 0x7
const val GL_QUAD_STRIP = 0x8
const val GL_POLYGON = 0x9

private const val GL_LINES = 0x1
private const val GL_LINE_LOOP = 0x2
private const val GL_LINE_STRIP = 0x3

// -- Vertex layout --------------------------------------------------------------------------------------------------

// Vertex layout in the float buffer (16 floats per vertex):
//   0-2   position (x, y, z)
//   3-6   color    (r, g, b, a)
//   7-9   tex0     (u0, v0, r0)
//  10-12  normal   (nx, ny, nz)
//  13-15  tex1     (u1, v1, r1)
private const val FLOATS_PER_VERTEX = 16

/**
 * Offsets index floats within one vertex; vertex n's color starts at n * 16 + 3, e.g. vertex 2 at
 * 35.
 */
private const val OFFSET_COLOR = 3
private const val OFFSET_TEXCOORD0 = 7
private const val OFFSET_NORMAL = 10
private const val OFFSET_TEXCOORD1 = 13

// -- Capacity -------------------------------------------------------------------------------------------------------

private const val INITIAL_VERTEX_CAPACITY = 4096
/**
 * Index buffer capacity is sized in vertices spanned, grown independently of the vertex float
 * buffer.
 */
private const val INITIAL_INDEX_VERTEX_SPAN = 256

// -- Synthetic index tables ----------------------------------------------------------------------------------------

/**
 * The two triangles covering a quad with vertices `0, 1, 2, 3`.
 */
private val QUAD_TRIANGLES = intArrayOf(0, 1, 2, 0, 2, 3)

/**
 * Emulates glBegin/glEnd on a core profile. Vertices are collected with the current colour,
 * texture coordinates and normal, each primitive is turned into triangles (or line segments), and
 * the batch is drawn when [flushPending] runs: before any other GL call (CoreGl flushes pending
 * immediate geometry first) or before a matrix change.
 */
class ImmediateModeEmulator(private val gl: CoreGl, private val state: GlState) {

    private var vertices = FloatArray(INITIAL_VERTEX_CAPACITY * FLOATS_PER_VERTEX)
    private var vertexCount = 0
    private var indices = IntArray(INITIAL_INDEX_VERTEX_SPAN * 6)
    private var indexCount = 0

    /** The primitive being built and where its first vertex is. */
    private var mode = -1
    private var primitiveStart = 0

    /** True when the pending batch holds line segments rather than triangles. */
    private var pendingLines = false

    private var vertexBuffer: WebGLBuffer? = null
    private var indexBuffer: WebGLBuffer? = null

    fun begin(mode: Int) {
        val lines = mode == GL_LINES || mode == GL_LINE_LOOP || mode == GL_LINE_STRIP
        // Lines and triangles cannot share one draw, so switching kind flushes first.
        if (indexCount > 0 && lines != pendingLines) flushPending()
        pendingLines = lines
        this.mode = mode
        primitiveStart = vertexCount
    }

    fun vertex(x: Float, y: Float, z: Float) {
        if (mode < 0) return
        if ((vertexCount + 1) * FLOATS_PER_VERTEX > vertices.size) vertices = vertices.copyOf(vertices.size * 2)
        val base = vertexCount * FLOATS_PER_VERTEX
        vertices[base] = x
        vertices[base + 1] = y
        vertices[base + 2] = z
        System.arraycopy(state.currentColor, 0, vertices, base + OFFSET_COLOR, 4)
        System.arraycopy(state.currentTexCoord, 0, vertices, base + OFFSET_TEXCOORD0, 3)
        System.arraycopy(state.currentNormal, 0, vertices, base + OFFSET_NORMAL, 3)
        System.arraycopy(state.currentTexCoord1, 0, vertices, base + OFFSET_TEXCOORD1, 3)
        vertexCount++
    }

    fun end() {
        if (mode < 0) return
        val first = primitiveStart
        val n = vertexCount - first
        when (mode) {
            GL_TRIANGLES -> for (i in 0 until n / 3 * 3) index(first + i)
            GL_TRIANGLE_STRIP -> for (i in 0 until n - 2) {
                // Every other triangle is flipped to keep the winding.
                if (i and 1 == 0) triangle(first + i, first + i + 1, first + i + 2) else triangle(first + i + 1, first + i, first + i + 2)
            }
            GL_TRIANGLE_FAN, GL_POLYGON -> for (i in 1 until n - 1) triangle(first, first + i, first + i + 1)
            GL_QUADS -> for (q in 0 until n / 4) for (t in QUAD_TRIANGLES) index(first + q * 4 + t)
            GL_QUAD_STRIP -> for (q in 0 until (n - 2) / 2) {
                val a = first + q * 2
                triangle(a, a + 1, a + 3)
                triangle(a, a + 3, a + 2)
            }
            GL_LINES -> for (i in 0 until n / 2 * 2) index(first + i)
            GL_LINE_STRIP -> for (i in 0 until n - 1) { index(first + i); index(first + i + 1) }
            GL_LINE_LOOP -> if (n > 1) {
                for (i in 0 until n - 1) { index(first + i); index(first + i + 1) }
                index(first + n - 1); index(first)
            }
            // Points and unknown modes draw nothing.
        }
        mode = -1
        if (indexCount > 0) gl.pendingImmediate = true
    }

    private fun triangle(a: Int, b: Int, c: Int) {
        index(a); index(b); index(c)
    }

    private fun index(i: Int) {
        if (indexCount == indices.size) indices = indices.copyOf(indices.size * 2)
        indices[indexCount++] = i
    }

    /**
     * Draws the collected geometry with the current state, then starts an empty batch. It leaves
     * attribute arrays 0-4 on; fixed-function draws after it need [HdGl.bindClientArrays] first.
     */
    fun flushPending() {
        // Cleared first: the GL calls below must not flush this batch again.
        gl.pendingImmediate = false
        if (indexCount == 0) {
            vertexCount = 0
            return
        }
        val vb = vertexBuffer ?: gl.createBuffer().also { vertexBuffer = it }
        val ib = indexBuffer ?: gl.createBuffer().also { indexBuffer = it }
        gl.bindBuffer(GL_ARRAY_BUFFER, vb)
        gl.bufferData(GL_ARRAY_BUFFER, vertices, vertexCount * FLOATS_PER_VERTEX, GL_STREAM_DRAW)
        val stride = FLOATS_PER_VERTEX * 4
        val offsets = intArrayOf(0, OFFSET_COLOR, OFFSET_TEXCOORD0, OFFSET_NORMAL, OFFSET_TEXCOORD1)
        val sizes = intArrayOf(3, 4, 3, 3, 3)
        for (loc in 0 until ATTRIB_COUNT) {
            if (!state.glAttribEnabled[loc]) {
                gl.enableVertexAttribArray(loc)
                state.glAttribEnabled[loc] = true
            }
            gl.vertexAttribPointer(loc, sizes[loc], GL_FLOAT, false, stride, offsets[loc] * 4L)
            // The shadow copy records this buffer, so the next client-array draw re-specifies.
            state.glAttribBuffer[loc] = vb
            state.glAttribSize[loc] = sizes[loc]
            state.glAttribType[loc] = GL_FLOAT
            state.glAttribStride[loc] = stride
            state.glAttribOffset[loc] = offsets[loc] * 4L
            state.glAttribNormalized[loc] = false
        }
        gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, ib)
        gl.bufferData(GL_ELEMENT_ARRAY_BUFFER, indices, indexCount, GL_STREAM_DRAW)
        state.prepareDraw()
        gl.drawElements(if (pendingLines) GL_LINES else GL_TRIANGLES, indexCount, GL_UNSIGNED_INT, 0L)
        // Restore the buffers the emulated state has bound.
        gl.bindBuffer(GL_ARRAY_BUFFER, state.boundArrayBuffer)
        gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER, state.boundElementArrayBuffer)
        vertexCount = 0
        indexCount = 0
        gl.pendingImmediate = false
    }

    private companion object {
        const val GL_TRIANGLES = 0x4
        const val GL_TRIANGLE_STRIP = 0x5
        const val GL_TRIANGLE_FAN = 0x6
        const val GL_FLOAT = 0x1406
        const val GL_UNSIGNED_INT = 0x1405
        const val GL_ARRAY_BUFFER = 0x8892
        const val GL_ELEMENT_ARRAY_BUFFER = 0x8893
        const val GL_STREAM_DRAW = 0x88E0
    }
}
