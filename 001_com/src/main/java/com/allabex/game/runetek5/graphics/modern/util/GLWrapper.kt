/*
 * Forwards the rendering code's OpenGL calls one-to-one to LWJGL's GL33 bindings and exposes GL
 * enum numbers twice: as GL_-prefixed top-level constants and as unprefixed names in the nested
 * Constants object. The object holds no fields other than constants, so all state lives in the
 * current GL context. Binding calls such as bindBuffer, bindTexture, bindFramebuffer, useProgram
 * and bindVertexArray must therefore come before the calls that act on whatever is bound. Methods
 * that need a native out-buffer or a sized copy of an array push a MemoryStack frame and read
 * their results out before the frame pops, because that memory is reused afterwards.
 */
package com.allabex.game.runetek5.graphics.modern.util

import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.nio.ShortBuffer
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryStack

/**
 * Thin pass-through over LWJGL 3's OpenGL 3.3 bindings. Every call maps
 * straight to the matching `gl*` function; calls that need an out-buffer or a
 * sized upload use a `MemoryStack` frame.
 *
 * Every call must be made on a thread with a current GL context.
 */
object GLWrapper {
    // -----------------------------------------------------------------------
    // GL enum values, mirrored from `GL33.GL_*`.
    // -----------------------------------------------------------------------

    // GL enum values under their GL names, as the framebuffer and post-process code reads them.
    const val GL_BACK: Int = org.lwjgl.opengl.GL11.GL_BACK
    /**
     * Pairs with blendFunc or blendFuncSeparate; those factors only take effect while this
     * capability is enabled.
     */
    const val GL_BLEND: Int = org.lwjgl.opengl.GL11.GL_BLEND
    const val GL_CLAMP_TO_EDGE: Int = org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
    /**
     * Further colour attachments are numbered consecutively from this value, so attachment n is
     * GL_COLOR_ATTACHMENT0 + n.
     */
    const val GL_COLOR_ATTACHMENT0: Int = org.lwjgl.opengl.GL30.GL_COLOR_ATTACHMENT0
    const val GL_COLOR_BUFFER_BIT: Int = org.lwjgl.opengl.GL11.GL_COLOR_BUFFER_BIT
    const val GL_CULL_FACE: Int = org.lwjgl.opengl.GL11.GL_CULL_FACE
    const val GL_CURRENT_PROGRAM: Int = org.lwjgl.opengl.GL20.GL_CURRENT_PROGRAM
    /**
     * Internal format packing 24 depth bits and 8 stencil bits; when allocated through texImage2D
     * it pairs with format GL_DEPTH_STENCIL and type GL_UNSIGNED_INT_24_8, and it attaches at
     * GL_DEPTH_STENCIL_ATTACHMENT.
     */
    const val GL_DEPTH24_STENCIL8: Int = org.lwjgl.opengl.GL30.GL_DEPTH24_STENCIL8
    const val GL_DEPTH_ATTACHMENT: Int = org.lwjgl.opengl.GL30.GL_DEPTH_ATTACHMENT
    const val GL_DEPTH_BUFFER_BIT: Int = org.lwjgl.opengl.GL11.GL_DEPTH_BUFFER_BIT
    const val GL_DEPTH_COMPONENT: Int = org.lwjgl.opengl.GL11.GL_DEPTH_COMPONENT
    const val GL_DEPTH_COMPONENT24: Int = org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24
    const val GL_DEPTH_STENCIL: Int = org.lwjgl.opengl.GL30.GL_DEPTH_STENCIL
    const val GL_DEPTH_STENCIL_ATTACHMENT: Int = org.lwjgl.opengl.GL30.GL_DEPTH_STENCIL_ATTACHMENT
    const val GL_DEPTH_TEST: Int = org.lwjgl.opengl.GL11.GL_DEPTH_TEST
    /**
     * Separate read and draw targets let blitFramebuffer copy between two framebuffers, while
     * binding GL_FRAMEBUFFER sets both at once.
     */
    const val GL_DRAW_FRAMEBUFFER: Int = org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER
    /**
     * Query name for getInteger, which returns the framebuffer id bound to that target (0 for the
     * default framebuffer), so a caller can restore the binding afterwards.
     */
    const val GL_DRAW_FRAMEBUFFER_BINDING: Int = org.lwjgl.opengl.GL30.GL_DRAW_FRAMEBUFFER_BINDING
    const val GL_EQUAL: Int = org.lwjgl.opengl.GL11.GL_EQUAL
    const val GL_FLOAT: Int = org.lwjgl.opengl.GL11.GL_FLOAT
    const val GL_FRAMEBUFFER: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER
    /**
     * Queried through getFramebufferAttachmentParameteri; a result of 0 means the attachment
     * carries no stencil bits.
     */
    const val GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE
    /**
     * checkFramebufferStatus returns this when the bound framebuffer can be drawn to; the four
     * constants after it are failure codes it may return instead.
     */
    const val GL_FRAMEBUFFER_COMPLETE: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_COMPLETE
    const val GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT
    const val GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT
    const val GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_INCOMPLETE_MULTISAMPLE
    const val GL_FRAMEBUFFER_UNSUPPORTED: Int = org.lwjgl.opengl.GL30.GL_FRAMEBUFFER_UNSUPPORTED
    const val GL_LINEAR: Int = org.lwjgl.opengl.GL11.GL_LINEAR
    const val GL_NEAREST: Int = org.lwjgl.opengl.GL11.GL_NEAREST
    const val GL_NOTEQUAL: Int = org.lwjgl.opengl.GL11.GL_NOTEQUAL
    const val GL_READ_FRAMEBUFFER: Int = org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER
    const val GL_READ_FRAMEBUFFER_BINDING: Int = org.lwjgl.opengl.GL30.GL_READ_FRAMEBUFFER_BINDING
    const val GL_RENDERBUFFER: Int = org.lwjgl.opengl.GL30.GL_RENDERBUFFER
    const val GL_RGBA: Int = org.lwjgl.opengl.GL11.GL_RGBA
    /**
     * Half-float colour format, so values outside 0..1 survive, whereas GL_RGBA8 clamps written
     * values to 0..1.
     */
    const val GL_RGBA16F: Int = org.lwjgl.opengl.GL30.GL_RGBA16F
    const val GL_RGBA8: Int = org.lwjgl.opengl.GL11.GL_RGBA8
    const val GL_SCISSOR_TEST: Int = org.lwjgl.opengl.GL11.GL_SCISSOR_TEST
    const val GL_STENCIL: Int = org.lwjgl.opengl.GL11.GL_STENCIL
    const val GL_STENCIL_ATTACHMENT: Int = org.lwjgl.opengl.GL30.GL_STENCIL_ATTACHMENT
    const val GL_STENCIL_BUFFER_BIT: Int = org.lwjgl.opengl.GL11.GL_STENCIL_BUFFER_BIT
    const val GL_STENCIL_TEST: Int = org.lwjgl.opengl.GL11.GL_STENCIL_TEST
    const val GL_TEXTURE0: Int = org.lwjgl.opengl.GL13.GL_TEXTURE0
    const val GL_TEXTURE_2D: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_2D
    /**
     * Read through getInteger, it reports only the texture bound to GL_TEXTURE_2D on the currently
     * active unit.
     */
    const val GL_TEXTURE_BINDING_2D: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D
    const val GL_TEXTURE_MAG_FILTER: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_MAG_FILTER
    const val GL_TEXTURE_MIN_FILTER: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_MIN_FILTER
    const val GL_TEXTURE_WRAP_S: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S
    const val GL_TEXTURE_WRAP_T: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T
    const val GL_TRIANGLES: Int = org.lwjgl.opengl.GL11.GL_TRIANGLES
    const val GL_UNSIGNED_BYTE: Int = org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
    const val GL_UNSIGNED_INT_24_8: Int = org.lwjgl.opengl.GL30.GL_UNSIGNED_INT_24_8
    const val GL_VERTEX_ARRAY_BINDING: Int = org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING
    /**
     * This query yields four integers (x, y, width, height), so it needs getIntegers with an array
     * of at least 4 elements.
     */
    const val GL_VIEWPORT: Int = org.lwjgl.opengl.GL11.GL_VIEWPORT

    /**
     * Same GL enum numbers under unprefixed names; LWJGL's GL33 inherits the older GLxx fields, so
     * for example Constants.TEXTURE_2D equals GL_TEXTURE_2D above and either may be passed.
     */
    object Constants {
        // Shader types
        const val VERTEX_SHADER: Int = GL33.GL_VERTEX_SHADER

        const val FRAGMENT_SHADER: Int = GL33.GL_FRAGMENT_SHADER

        // Shader/program parameters
        const val COMPILE_STATUS: Int = GL33.GL_COMPILE_STATUS

        /**
         * Read with getProgramiv after linkProgram; 1 means linked, 0 means failed, and
         * getProgramInfoLog gives the reason.
         */
        const val LINK_STATUS: Int = GL33.GL_LINK_STATUS

        // Buffer targets / usages
        const val ARRAY_BUFFER: Int = GL33.GL_ARRAY_BUFFER

        const val ELEMENT_ARRAY_BUFFER: Int = GL33.GL_ELEMENT_ARRAY_BUFFER

        const val UNIFORM_BUFFER: Int = GL33.GL_UNIFORM_BUFFER

        /**
         * Usage hints for bufferData: STATIC for data written once, DYNAMIC for repeated updates,
         * STREAM for data written about once per use; GL treats them only as hints and they do not
         * forbid later writes.
         */
        const val STATIC_DRAW: Int = GL33.GL_STATIC_DRAW

        const val DYNAMIC_DRAW: Int = GL33.GL_DYNAMIC_DRAW

        const val STREAM_DRAW: Int = GL33.GL_STREAM_DRAW

        // Element types
        const val FLOAT: Int = GL33.GL_FLOAT

        const val INT: Int = GL33.GL_INT

        /**
         * drawElements accepts UNSIGNED_BYTE, UNSIGNED_SHORT and UNSIGNED_INT as index types; the
         * chosen type also fixes the byte size used when computing its offset.
         */
        const val UNSIGNED_INT: Int = GL33.GL_UNSIGNED_INT

        const val UNSIGNED_BYTE: Int = GL33.GL_UNSIGNED_BYTE

        const val UNSIGNED_SHORT: Int = GL33.GL_UNSIGNED_SHORT

        const val BYTE: Int = GL33.GL_BYTE

        const val SHORT: Int = GL33.GL_SHORT

        // Primitive modes
        const val POINTS: Int = GL33.GL_POINTS

        const val LINES: Int = GL33.GL_LINES

        const val LINE_STRIP: Int = GL33.GL_LINE_STRIP

        const val LINE_LOOP: Int = GL33.GL_LINE_LOOP

        const val TRIANGLES: Int = GL33.GL_TRIANGLES

        const val TRIANGLE_STRIP: Int = GL33.GL_TRIANGLE_STRIP

        const val TRIANGLE_FAN: Int = GL33.GL_TRIANGLE_FAN

        // Texture targets / parameters / filters / wrap modes
        const val TEXTURE_2D: Int = GL33.GL_TEXTURE_2D

        const val TEXTURE_3D: Int = GL33.GL_TEXTURE_3D

        const val TEXTURE_CUBE_MAP: Int = GL33.GL_TEXTURE_CUBE_MAP

        const val TEXTURE_MIN_FILTER: Int = GL33.GL_TEXTURE_MIN_FILTER

        const val TEXTURE_MAG_FILTER: Int = GL33.GL_TEXTURE_MAG_FILTER

        const val TEXTURE_WRAP_S: Int = GL33.GL_TEXTURE_WRAP_S

        const val TEXTURE_WRAP_T: Int = GL33.GL_TEXTURE_WRAP_T

        const val LINEAR: Int = GL33.GL_LINEAR

        const val NEAREST: Int = GL33.GL_NEAREST

        /**
         * Valid only as a min filter; sampling with it needs the mip chain built by
         * generateMipmap, otherwise the texture is incomplete.
         */
        const val LINEAR_MIPMAP_LINEAR: Int = GL33.GL_LINEAR_MIPMAP_LINEAR

        const val CLAMP_TO_EDGE: Int = GL33.GL_CLAMP_TO_EDGE

        const val REPEAT: Int = GL33.GL_REPEAT

        // Texture formats / internal formats
        const val RGBA: Int = GL33.GL_RGBA

        const val RGB: Int = GL33.GL_RGB

        const val RGBA8: Int = GL33.GL_RGBA8

        const val RGB8: Int = GL33.GL_RGB8

        // Texture units
        const val TEXTURE0: Int = GL33.GL_TEXTURE0

        // Framebuffers / attachments
        const val FRAMEBUFFER: Int = GL33.GL_FRAMEBUFFER

        const val READ_FRAMEBUFFER: Int = GL33.GL_READ_FRAMEBUFFER

        const val DRAW_FRAMEBUFFER: Int = GL33.GL_DRAW_FRAMEBUFFER

        const val RENDERBUFFER: Int = GL33.GL_RENDERBUFFER

        const val COLOR_ATTACHMENT0: Int = GL33.GL_COLOR_ATTACHMENT0

        const val DEPTH_ATTACHMENT: Int = GL33.GL_DEPTH_ATTACHMENT

        const val DEPTH_STENCIL_ATTACHMENT: Int = GL33.GL_DEPTH_STENCIL_ATTACHMENT

        const val FRAMEBUFFER_COMPLETE: Int = GL33.GL_FRAMEBUFFER_COMPLETE

        const val DEPTH24_STENCIL8: Int = GL33.GL_DEPTH24_STENCIL8

        // Depth texture formats
        const val DEPTH_COMPONENT: Int = GL33.GL_DEPTH_COMPONENT

        const val DEPTH_COMPONENT24: Int = GL33.GL_DEPTH_COMPONENT24

        // Capabilities
        const val DEPTH_TEST: Int = GL33.GL_DEPTH_TEST

        const val BLEND: Int = GL33.GL_BLEND

        const val CULL_FACE: Int = GL33.GL_CULL_FACE

        const val SCISSOR_TEST: Int = GL33.GL_SCISSOR_TEST

        const val MULTISAMPLE: Int = GL33.GL_MULTISAMPLE

        // Blend factors
        const val SRC_ALPHA: Int = GL33.GL_SRC_ALPHA

        const val ONE_MINUS_SRC_ALPHA: Int = GL33.GL_ONE_MINUS_SRC_ALPHA

        const val ONE: Int = GL33.GL_ONE

        const val ZERO: Int = GL33.GL_ZERO

        const val DST_COLOR: Int = GL33.GL_DST_COLOR

        // Depth functions
        const val LESS: Int = GL33.GL_LESS

        const val LEQUAL: Int = GL33.GL_LEQUAL

        const val GREATER: Int = GL33.GL_GREATER

        const val ALWAYS: Int = GL33.GL_ALWAYS

        // Cull modes / front faces
        const val BACK: Int = GL33.GL_BACK

        const val FRONT: Int = GL33.GL_FRONT

        const val FRONT_AND_BACK: Int = GL33.GL_FRONT_AND_BACK

        /**
         * CCW is GL's default front face; together with cullFace(BACK) it discards triangles that
         * appear clockwise on screen.
         */
        const val CCW: Int = GL33.GL_CCW

        const val CW: Int = GL33.GL_CW

        // glClear mask bits
        const val COLOR_BUFFER_BIT: Int = GL33.GL_COLOR_BUFFER_BIT

        const val DEPTH_BUFFER_BIT: Int = GL33.GL_DEPTH_BUFFER_BIT

        const val STENCIL_BUFFER_BIT: Int = GL33.GL_STENCIL_BUFFER_BIT

        // Polygon modes
        const val FILL: Int = GL33.GL_FILL

        const val LINE: Int = GL33.GL_LINE

        const val POINT: Int = GL33.GL_POINT

        // glGetString identifiers
        const val VENDOR: Int = GL33.GL_VENDOR

        const val RENDERER: Int = GL33.GL_RENDERER

        const val VERSION: Int = GL33.GL_VERSION

        const val SHADING_LANGUAGE_VERSION: Int = GL33.GL_SHADING_LANGUAGE_VERSION

        // glGetInteger pnames
        const val MAX_TEXTURE_SIZE: Int = GL33.GL_MAX_TEXTURE_SIZE

        /**
         * Upper bound on n in activeTexture(TEXTURE0 + n) for samplers read in fragment shaders.
         */
        const val MAX_TEXTURE_IMAGE_UNITS: Int = GL33.GL_MAX_TEXTURE_IMAGE_UNITS
    }

    // -----------------------------------------------------------------------
    // Shader lifecycle
    // -----------------------------------------------------------------------

    fun createShader(type: Int): Int = GL33.glCreateShader(type)

    /**
     * Replaces any source already set on the shader; nothing is compiled until compileShader runs.
     */
    fun shaderSource(shader: Int, source: String) {
        GL33.glShaderSource(shader, source)
    }

    /**
     * A compile failure raises no exception; callers learn of it only by reading COMPILE_STATUS
     * through getShaderiv and the text from getShaderInfoLog.
     */
    fun compileShader(shader: Int) {
        GL33.glCompileShader(shader)
    }

    /**
     * Reads a shader integer parameter (e.g. [Constants.COMPILE_STATUS])
     * through a one-element stack-allocated buffer.
     */
    fun getShaderiv(shader: Int, pname: Int): Int = MemoryStack.stackPush().use { stack ->
        val out = stack.mallocInt(1)
        GL33.glGetShaderiv(shader, pname, out)
        // The absolute get reads the value GL wrote before use() pops the frame; after the pop the
        // same memory may be handed to the next stack allocation.
        out[0]
    }

    fun getShaderInfoLog(shader: Int): String = GL33.glGetShaderInfoLog(shader)

    /**
     * While the shader is still attached to a program, GL only flags it and frees it on detach, so
     * deleting it after linking leaves the linked program working.
     */
    fun deleteShader(shader: Int) {
        GL33.glDeleteShader(shader)
    }

    // -----------------------------------------------------------------------
    // Program lifecycle
    // -----------------------------------------------------------------------

    fun createProgram(): Int = GL33.glCreateProgram()

    fun attachShader(program: Int, shader: Int) {
        GL33.glAttachShader(program, shader)
    }

    fun detachShader(program: Int, shader: Int) {
        GL33.glDetachShader(program, shader)
    }

    /**
     * Linking uses the shaders attached at this moment; detaching or deleting them afterwards does
     * not change the linked program.
     */
    fun linkProgram(program: Int) {
        GL33.glLinkProgram(program)
    }

    /**
     * For LINK_STATUS the result is 1 on success and 0 on failure.
     */
    fun getProgramiv(program: Int, pname: Int): Int = MemoryStack.stackPush().use { stack ->
        val out = stack.mallocInt(1)
        GL33.glGetProgramiv(program, pname, out)
        out[0]
    }

    fun getProgramInfoLog(program: Int): String = GL33.glGetProgramInfoLog(program)

    /**
     * Every uniform* call below writes into the program made current here; passing 0 leaves no
     * program current.
     */
    fun useProgram(program: Int) {
        GL33.glUseProgram(program)
    }

    /**
     * If the program is current, GL defers its deletion until another program is made current.
     */
    fun deleteProgram(program: Int) {
        GL33.glDeleteProgram(program)
    }

    // -----------------------------------------------------------------------
    // Uniforms & attributes
    // -----------------------------------------------------------------------

    fun getUniformLocation(program: Int, name: String): Int =
        GL33.glGetUniformLocation(program, name)

    /**
     * Both lookups return -1 for names that are not active in the linked program, such as a
     * uniform the compiler removed; GL silently ignores uniform calls given location -1.
     */
    fun getAttribLocation(program: Int, name: String): Int =
        GL33.glGetAttribLocation(program, name)

    /**
     * Also sets sampler uniforms, whose value is the unit index n, not TEXTURE0 + n.
     */
    fun uniform1i(location: Int, value: Int) {
        GL33.glUniform1i(location, value)
    }

    fun uniform1iv(location: Int, values: IntArray) {
        GL33.glUniform1iv(location, values)
    }

    fun uniform1f(location: Int, value: Float) {
        GL33.glUniform1f(location, value)
    }

    fun uniform2f(location: Int, x: Float, y: Float) {
        GL33.glUniform2f(location, x, y)
    }

    fun uniform3f(location: Int, x: Float, y: Float, z: Float) {
        GL33.glUniform3f(location, x, y, z)
    }

    fun uniform4f(location: Int, x: Float, y: Float, z: Float, w: Float) {
        GL33.glUniform4f(location, x, y, z, w)
    }

    /**
     * LWJGL derives the count from the array length, values.size / 3; a 7-float array sends 2
     * vec3s and ignores the last float.
     */
    fun uniform3fv(location: Int, values: FloatArray) {
        GL33.glUniform3fv(location, values)
    }

    /**
     * Uploads the first [count] vec3s of [values] (which may be larger) to a
     * uniform array through a stack-allocated buffer. Does nothing when
     * [count] is not positive.
     */
    fun uniform3fv(location: Int, values: FloatArray, count: Int) {
        // A zero or negative count returns before any stack frame is pushed or GL call is made.
        if (count <= 0) return
        // Example: count = 2 copies values[0..5] into a 6-float stack buffer; flip() sets position
        // 0 and limit 6, and LWJGL derives 6 / 3 = 2 vec3s from remaining(). Without flip()
        // remaining would be 0 and nothing would upload. values must hold at least count * 3
        // floats, or put throws IndexOutOfBoundsException.
        MemoryStack.stackPush().use { stack ->
            GL33.glUniform3fv(location, stack.mallocFloat(count * 3).put(values, 0, count * 3).flip())
        }
    }

    fun uniform4fv(location: Int, values: FloatArray) {
        GL33.glUniform4fv(location, values)
    }

    /**
     * As [uniform3fv], but for vec4 uniform arrays.
     */
    fun uniform4fv(location: Int, values: FloatArray, count: Int) {
        if (count <= 0) return
        // Example: count = 3 copies 12 floats, and remaining() / 4 gives 3 vec4s.
        MemoryStack.stackPush().use { stack ->
            GL33.glUniform4fv(location, stack.mallocFloat(count * 4).put(values, 0, count * 4).flip())
        }
    }

    /**
     * Expects 9 floats per mat3; a longer array fills consecutive elements of a mat3 uniform
     * array.
     */
    fun uniformMatrix3fv(location: Int, transpose: Boolean, values: FloatArray) {
        GL33.glUniformMatrix3fv(location, transpose, values)
    }

    /**
     * transpose = false means values are read column-major, 16 floats per mat4; 32 floats set two
     * consecutive mat4 array elements.
     */
    fun uniformMatrix4fv(location: Int, transpose: Boolean, values: FloatArray) {
        GL33.glUniformMatrix4fv(location, transpose, values)
    }

    // -----------------------------------------------------------------------
    // Buffers
    // -----------------------------------------------------------------------

    fun genBuffers(): Int = GL33.glGenBuffers()

    /**
     * Generates [count] GL buffer ids in one call. The ids are written into a
     * stack-allocated `IntBuffer` and copied out into a fresh `IntArray`.
     */
    fun genBuffers(count: Int): IntArray = MemoryStack.stackPush().use { stack ->
        val out = stack.mallocInt(count)
        GL33.glGenBuffers(out)
        val result = IntArray(count)
        // glGenBuffers fills all count slots from position 0, and get(result) copies them out
        // because the stack memory is reused once use() returns.
        out.get(result)
        result
    }

    /**
     * An ELEMENT_ARRAY_BUFFER binding is stored in the currently bound VAO, while the ARRAY_BUFFER
     * binding is global state that is only captured when vertexAttribPointer runs.
     */
    fun bindBuffer(target: Int, buffer: Int) {
        GL33.glBindBuffer(target, buffer)
    }

    /**
     * Uploads the elements between the buffer's position and limit, so a buffer filled with put
     * must be flipped first; the GL byte size is remaining() * 4.
     */
    fun bufferData(target: Int, data: FloatBuffer, usage: Int) {
        GL33.glBufferData(target, data, usage)
    }

    fun bufferData(target: Int, data: IntBuffer, usage: Int) {
        GL33.glBufferData(target, data, usage)
    }

    /**
     * The byte size is remaining(), so the position and limit decide exactly which bytes are sent.
     */
    fun bufferData(target: Int, data: ByteBuffer, usage: Int) {
        GL33.glBufferData(target, data, usage)
    }

    fun bufferData(target: Int, data: ShortBuffer, usage: Int) {
        GL33.glBufferData(target, data, usage)
    }

    /** Allocates storage without uploading data (size in bytes, null data). */
    fun bufferData(target: Int, size: Long, usage: Int) {
        // The contents start undefined until bufferSubData fills them; for example, 1024 vec4s of
        // floats need size 1024 * 16 = 16384.
        GL33.glBufferData(target, size, usage)
    }

    /**
     * offset counts bytes, not elements: writing floats from element 10 needs offset 40, and
     * offset plus the data size must stay within the size given to bufferData.
     */
    fun bufferSubData(target: Int, offset: Long, data: FloatBuffer) {
        GL33.glBufferSubData(target, offset, data)
    }

    fun bufferSubData(target: Int, offset: Long, data: ByteBuffer) {
        GL33.glBufferSubData(target, offset, data)
    }

    fun bufferSubData(target: Int, offset: Long, data: ShortBuffer) {
        GL33.glBufferSubData(target, offset, data)
    }

    fun bufferSubData(target: Int, offset: Long, data: IntBuffer) {
        GL33.glBufferSubData(target, offset, data)
    }

    /**
     * GL silently ignores 0 and names that are not buffer objects.
     */
    fun deleteBuffers(buffer: Int) {
        GL33.glDeleteBuffers(buffer)
    }

    /**
     * Batched counterpart to `genBuffers(count)` -- one `glDeleteBuffers`
     * call for all ids. The `IntArray` is copied into a stack-allocated
     * `IntBuffer` for the LWJGL binding.
     */
    fun deleteBuffers(buffers: IntArray) {
        // stack.ints copies the array into a buffer whose limit equals buffers.size, which LWJGL
        // passes as n; an empty array deletes nothing.
        MemoryStack.stackPush().use { stack ->
            GL33.glDeleteBuffers(stack.ints(*buffers))
        }
    }

    // -----------------------------------------------------------------------
    // Vertex array objects (VAOs)
    // -----------------------------------------------------------------------

    fun genVertexArrays(): Int = GL33.glGenVertexArrays()

    /**
     * Attribute enables, pointers and the element buffer binding set after this call are recorded
     * into this VAO; binding 0 stops recording into it.
     */
    fun bindVertexArray(array: Int) {
        GL33.glBindVertexArray(array)
    }

    fun deleteVertexArrays(array: Int) {
        GL33.glDeleteVertexArrays(array)
    }

    // -----------------------------------------------------------------------
    // Vertex attributes & buffer binding
    // -----------------------------------------------------------------------

    fun enableVertexAttribArray(index: Int) {
        // Recorded in the bound VAO, like the pointer set by vertexAttribPointer.
        GL33.glEnableVertexAttribArray(index)
    }

    fun disableVertexAttribArray(index: Int) {
        GL33.glDisableVertexAttribArray(index)
    }

    /**
     * [offset] is the byte offset into the bound ARRAY_BUFFER.
     */
    fun vertexAttribPointer(
        index: Int,
        size: Int,
        type: Int,
        normalized: Boolean,
        stride: Int,
        offset: Long,
    ) {
        // GL captures the buffer bound to ARRAY_BUFFER at this moment, so rebinding ARRAY_BUFFER
        // later leaves the attribute unchanged. Example: interleaved position (3 floats) and uv (2
        // floats) use stride 20 with offsets 0 and 12.
        GL33.glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    /**
     * Integer-attribute counterpart of [vertexAttribPointer] (GL33's
     * `glVertexAttribIPointer`), for integer vertex inputs.
     */
    fun vertexAttribIPointer(
        index: Int,
        size: Int,
        type: Int,
        stride: Int,
        offset: Long,
    ) {
        // Values reach the shader as integers with no conversion to float; type must be an integer
        // type such as INT or UNSIGNED_BYTE.
        GL33.glVertexAttribIPointer(index, size, type, stride, offset)
    }

    // -----------------------------------------------------------------------
    // Textures
    // -----------------------------------------------------------------------

    fun genTextures(): Int = GL33.glGenTextures()

    /**
     * Binds on the unit last chosen with activeTexture; texParameteri, texImage2D and
     * generateMipmap then act on whatever is bound to the target.
     */
    fun bindTexture(target: Int, texture: Int) {
        GL33.glBindTexture(target, texture)
    }

    fun deleteTextures(texture: Int) {
        GL33.glDeleteTextures(texture)
    }

    /**
     * Takes TEXTURE0 + n: for unit 3, pass TEXTURE0 + 3 and set the sampler uniform to 3.
     */
    fun activeTexture(unit: Int) {
        GL33.glActiveTexture(unit)
    }

    fun texParameteri(target: Int, pname: Int, param: Int) {
        GL33.glTexParameteri(target, pname, param)
    }

    /** Sets a float-array texture parameter (e.g. GL_TEXTURE_BORDER_COLOR). */
    fun texParameterfv(target: Int, pname: Int, values: FloatArray) {
        // LWJGL passes the whole array; a border colour takes 4 floats.
        GL33.glTexParameterfv(target, pname, values)
    }

    fun texImage2D(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        border: Int,
        format: Int,
        type: Int,
        data: ByteBuffer?,
    ) {
        // With null data it allocates width x height storage without uploading anything. With
        // data, format and type describe the bytes read; for example, RGBA with UNSIGNED_BYTE
        // reads width * height * 4 bytes.
        GL33.glTexImage2D(target, level, internalFormat, width, height, border, format, type, data)
    }

    fun texSubImage2D(
        target: Int,
        level: Int,
        xOffset: Int,
        yOffset: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: ByteBuffer,
    ) {
        // Updates a region of an existing level without reallocating it; the rectangle must lie
        // inside that level.
        GL33.glTexSubImage2D(target, level, xOffset, yOffset, width, height, format, type, data)
    }

    fun generateMipmap(target: Int) {
        // Builds every smaller level from level 0 of the texture bound to target, so it must run
        // again after level 0 changes.
        GL33.glGenerateMipmap(target)
    }

    // -----------------------------------------------------------------------
    // Framebuffers & renderbuffers
    // -----------------------------------------------------------------------

    fun genFramebuffers(): Int = GL33.glGenFramebuffers()

    fun bindFramebuffer(target: Int, framebuffer: Int) {
        // FRAMEBUFFER sets both the read and the draw binding; 0 returns to the default
        // framebuffer.
        GL33.glBindFramebuffer(target, framebuffer)
    }

    fun deleteFramebuffers(framebuffer: Int) {
        GL33.glDeleteFramebuffers(framebuffer)
    }

    fun framebufferTexture2D(
        target: Int,
        attachment: Int,
        textarget: Int,
        texture: Int,
        level: Int,
    ) {
        // level selects the mip level to attach, with 0 being the full-size image; the texture
        // needs storage for that level before the framebuffer can be complete.
        GL33.glFramebufferTexture2D(target, attachment, textarget, texture, level)
    }

    /**
     * Checks the framebuffer bound to target and returns FRAMEBUFFER_COMPLETE or a failure code
     * such as the INCOMPLETE_* and UNSUPPORTED values above; call it after all attachments are
     * made and before drawing.
     */
    fun checkFramebufferStatus(target: Int): Int = GL33.glCheckFramebufferStatus(target)

    fun getFramebufferAttachmentParameteri(target: Int, attachment: Int, pname: Int): Int =
        GL33.glGetFramebufferAttachmentParameteri(target, attachment, pname)

    fun genRenderbuffers(): Int = GL33.glGenRenderbuffers()

    fun bindRenderbuffer(target: Int, renderbuffer: Int) {
        GL33.glBindRenderbuffer(target, renderbuffer)
    }

    fun renderbufferStorage(target: Int, internalFormat: Int, width: Int, height: Int) {
        // Calling it again on the bound renderbuffer replaces its storage, for example when the
        // target size changes.
        GL33.glRenderbufferStorage(target, internalFormat, width, height)
    }

    fun framebufferRenderbuffer(
        target: Int,
        attachment: Int,
        renderbuffertarget: Int,
        renderbuffer: Int,
    ) {
        GL33.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer)
    }

    fun deleteRenderbuffers(renderbuffer: Int) {
        GL33.glDeleteRenderbuffers(renderbuffer)
    }

    fun renderbufferStorageMultisample(
        target: Int,
        samples: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
    ) {
        // samples = 0 gives a single-sampled renderbuffer, and the implementation may round
        // samples up. The result cannot be sampled as a texture and is resolved with
        // blitFramebuffer instead.
        GL33.glRenderbufferStorageMultisample(target, samples, internalFormat, width, height)
    }

    fun blitFramebuffer(
        srcX0: Int,
        srcY0: Int,
        srcX1: Int,
        srcY1: Int,
        dstX0: Int,
        dstY0: Int,
        dstX1: Int,
        dstY1: Int,
        mask: Int,
        filter: Int,
    ) {
        // Copies from the READ_FRAMEBUFFER binding to the DRAW_FRAMEBUFFER binding. When mask
        // includes depth or stencil bits, filter must be NEAREST. Unequal rectangles scale the
        // image (0,0,800,600 to 0,0,400,300 halves it), while resolving a multisampled source
        // needs equal rectangles.
        GL33.glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter)
    }

    fun drawBuffers(buffers: IntArray) {
        // The ids are copied into a stack buffer whose limit gives n. The list applies to the
        // bound draw framebuffer, so [COLOR_ATTACHMENT0, COLOR_ATTACHMENT0 + 1] routes fragment
        // outputs 0 and 1.
        MemoryStack.stackPush().use { stack ->
            GL33.glDrawBuffers(stack.ints(*buffers))
        }
    }

    fun drawBuffer(buffer: Int) {
        GL33.glDrawBuffer(buffer)
    }

    fun readBuffer(buffer: Int) {
        GL33.glReadBuffer(buffer)
    }

    // -----------------------------------------------------------------------
    // Draw calls
    // -----------------------------------------------------------------------

    fun drawArrays(mode: Int, first: Int, count: Int) {
        // Reads count vertices starting at vertex first from the bound VAO's attributes and draws
        // them with the current program.
        GL33.glDrawArrays(mode, first, count)
    }

    /**
     * Indexed draw. [offset] is the byte offset into the bound
     * ELEMENT_ARRAY_BUFFER.
     */
    fun drawElements(mode: Int, count: Int, type: Int, offset: Long) {
        // Example: with UNSIGNED_SHORT indices, starting at index 6 needs offset 6 * 2 = 12.
        GL33.glDrawElements(mode, count, type, offset)
    }

    /**
     * GL 3.3 instanced counterpart of [drawElements] (glDrawElementsInstanced).
     */
    fun drawElementsInstanced(mode: Int, count: Int, type: Int, offset: Long, instanceCount: Int) {
        // Repeats the same indexed draw instanceCount times; attributes with a non-zero divisor
        // advance per instance.
        GL33.glDrawElementsInstanced(mode, count, type, offset, instanceCount)
    }

    fun vertexAttribDivisor(index: Int, divisor: Int) {
        // Divisor 0 advances per vertex, 1 per instance, and n once every n instances; the setting
        // is stored in the bound VAO.
        GL33.glVertexAttribDivisor(index, divisor)
    }

    // -----------------------------------------------------------------------
    // Pipeline state
    // -----------------------------------------------------------------------

    fun enable(cap: Int) {
        GL33.glEnable(cap)
    }

    fun disable(cap: Int) {
        GL33.glDisable(cap)
    }

    /**
     * Example: SRC_ALPHA with ONE_MINUS_SRC_ALPHA gives result = src * a + dst * (1 - a).
     */
    fun blendFunc(sfactor: Int, dfactor: Int) {
        GL33.glBlendFunc(sfactor, dfactor)
    }

    /**
     * Separate colour/alpha blend-factor state.
     */
    fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        // Lets alpha use different factors from colour; for example, ZERO and ONE for alpha keep
        // the destination alpha unchanged.
        GL33.glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha)
    }

    fun depthFunc(func: Int) {
        GL33.glDepthFunc(func)
    }

    fun depthMask(flag: Boolean) {
        // false stops depth writes, including by clear(DEPTH_BUFFER_BIT), while depth testing
        // itself continues.
        GL33.glDepthMask(flag)
    }

    fun cullFace(mode: Int) {
        GL33.glCullFace(mode)
    }

    fun frontFace(mode: Int) {
        GL33.glFrontFace(mode)
    }

    fun viewport(x: Int, y: Int, width: Int, height: Int) {
        GL33.glViewport(x, y, width, height)
    }

    fun scissor(x: Int, y: Int, width: Int, height: Int) {
        // Restricts drawing and clear only while SCISSOR_TEST is enabled; the origin is the
        // bottom-left corner.
        GL33.glScissor(x, y, width, height)
    }

    /**
     * Sets the per-channel colour-write mask.
     */
    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        // Also applies to clear, so a channel set to false keeps its old value.
        GL33.glColorMask(red, green, blue, alpha)
    }

    fun clear(mask: Int) {
        // Clear respects the enabled scissor rectangle and the colour, depth and stencil write
        // masks; combine bits with or, such as COLOR_BUFFER_BIT or DEPTH_BUFFER_BIT.
        GL33.glClear(mask)
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        // Only stores the colour used by later clear calls; nothing is cleared here.
        GL33.glClearColor(red, green, blue, alpha)
    }

    fun clearDepth(depth: Double) {
        // The value is clamped to 0..1; clearing to 1.0 lets depthFunc LESS pass for the first
        // fragment drawn.
        GL33.glClearDepth(depth)
    }

    fun polygonMode(face: Int, mode: Int) {
        GL33.glPolygonMode(face, mode)
    }

    fun polygonOffset(factor: Float, units: Float) {
        // Offset = factor * depth slope + units * smallest resolvable depth step, applied only
        // while polygon offset is enabled for the polygon mode in use.
        GL33.glPolygonOffset(factor, units)
    }

    fun stencilFunc(func: Int, ref: Int, mask: Int) {
        // The test compares ref AND mask with the stored value AND mask using func; for example,
        // EQUAL with ref 1 and mask 0xFF passes only where the stencil value is 1.
        GL33.glStencilFunc(func, ref, mask)
    }

    fun stencilOp(fail: Int, depthFail: Int, pass: Int) {
        // The three operations apply, in order, when the stencil test fails, when it passes but
        // the depth test fails, and when both pass.
        GL33.glStencilOp(fail, depthFail, pass)
    }

    fun stencilMask(mask: Int) {
        // Bits set to 0 in mask are protected from writes, including by clear(STENCIL_BUFFER_BIT).
        GL33.glStencilMask(mask)
    }

    fun clearStencil(value: Int) {
        GL33.glClearStencil(value)
    }

    fun lineWidth(width: Float) {
        GL33.glLineWidth(width)
    }

    fun pointSize(size: Float) {
        GL33.glPointSize(size)
    }

    // -----------------------------------------------------------------------
    // Debug / queries
    // -----------------------------------------------------------------------

    fun getError(): Int = GL33.glGetError()

    /**
     * Returns null if the query fails, for example for an unknown name.
     */
    fun getString(name: Int): String? = GL33.glGetString(name)

    /**
     * Reads a single integer GL state value (e.g. [Constants.MAX_TEXTURE_SIZE])
     * through a one-element stack-allocated buffer.
     */
    fun getInteger(pname: Int): Int = MemoryStack.stackPush().use { stack ->
        val out = stack.mallocInt(1)
        GL33.glGetIntegerv(pname, out)
        out[0]
    }

    /**
     * Reads a single float GL state value through a one-element
     * stack-allocated buffer.
     */
    fun getFloat(pname: Int): Float = MemoryStack.stackPush().use { stack ->
        val out = stack.mallocFloat(1)
        // Same one-value stack pattern as getInteger, for state that GL reports as a float.
        GL33.glGetFloatv(pname, out)
        out[0]
    }

    /**
     * Array variant of [getInteger]: `glGetIntegerv` writes the values of
     * [pname] directly into the caller-supplied [out] array.
     */
    fun getIntegers(pname: Int, out: IntArray) {
        // out must be large enough for every value of pname; GL_VIEWPORT needs 4, filled as x, y,
        // width, height.
        GL33.glGetIntegerv(pname, out)
    }

    /**
     * Reflects the context's current state, so a caller can save a capability such as DEPTH_TEST
     * before a pass and restore it afterwards.
     */
    fun isEnabled(cap: Int): Boolean = GL33.glIsEnabled(cap)
}
