/*
 * Wraps LWJGL's GL 3.3 core calls in a singleton whose methods take WebGL-style handle objects,
 * pass a null handle as GL name 0 and hand arrays to GL as native addresses obtained from
 * GlScratch. Every method first calls beforeGl, which flushes HdGl's pending immediate-mode
 * vertices when pendingImmediate is set, so queued immediate geometry reaches GL ahead of whatever
 * call follows it. The draw methods also bump RenderStats counters for draw calls, per-category
 * calls and triangles before issuing the draw. The constants at the end re-export GL enums under
 * WebGL-style names.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.client.features.RenderStats
import prinevio.GlScratch
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.lwjgl.PointerBuffer
import org.lwjgl.opengl.GL33C.*
import org.lwjgl.system.MemoryStack

/**
 * WebGL-style wrappers over LWJGL's raw GL 3.3 core bindings. Every call first flushes any pending immediate-mode vertices.
 */
object CoreGl {
    /**
     * Read only by beforeGl. While it is true, every method in this object flushes the
     * immediate-mode vertices before issuing its own GL call.
     */
    @JvmField
    var pendingImmediate: Boolean = false
    /** Flushes pending immediate-mode vertices before a GL call is issued. */
    @JvmStatic fun beforeGl() {
        // The flag is only checked here, not cleared.
        if (pendingImmediate) HdGl.state.immediateMode.flushPending()
    }

    // --- Buffers ---

    fun createBuffer(): WebGLBuffer { beforeGl(); return WebGLBuffer(glGenBuffers()) }
    /**
     * A null buffer binds name 0, which unbinds the target; the other handle-taking bind, use and
     * framebuffer-attach methods map null the same way.
     */
    fun bindBuffer(target: Int, buffer: WebGLBuffer?) { beforeGl(); glBindBuffer(target, buffer?.id ?: 0) }
    /**
     * Allocates size bytes on the bound buffer without uploading data; size is widened to Long for
     * the binding.
     */
    fun bufferData(target: Int, size: Int, usage: Int) { beforeGl(); glBufferData(target, size.toLong(), usage) }
    /**
     * Uploads size bytes straight from a caller-owned native address, which must stay valid for
     * the length of the call.
     */
    fun bufferDataAddress(target: Int, size: Int, address: Long, usage: Int) { beforeGl(); nglBufferData(target, size.toLong(), address, usage) }

    /**
     * The byte size is count * 4L, a Long product so large counts cannot overflow Int; for count 6
     * that is 24 bytes. Only the first count floats are sent, from the address GlScratch.floats
     * returns for data starting at index 0.
     */
    fun bufferData(target: Int, data: FloatArray, count: Int, usage: Int) {
        beforeGl()
        nglBufferData(target, (count * 4L), GlScratch.floats(data, 0, count), usage)
    }

    /**
     * Same rule as the float overload: count ints from index 0 of data, count * 4 bytes in all.
     */
    fun bufferData(target: Int, data: IntArray, count: Int, usage: Int) {
        beforeGl()
        nglBufferData(target, (count * 4L), GlScratch.ints(data, 0, count), usage)
    }

    /**
     * Byte arrays carry their own start offset, so count bytes from data[offset] are uploaded and
     * the size is count with no scaling.
     */
    fun bufferData(target: Int, data: ByteArray, offset: Int, count: Int, usage: Int) {
        beforeGl()
        nglBufferData(target, count.toLong(), GlScratch.bytes(data, offset, count), usage)
    }

    /**
     * offset is a byte offset into the bound buffer while count is in floats: offset 16 with count
     * 4 writes bytes 16 to 31.
     */
    fun bufferSubData(target: Int, offset: Int, data: FloatArray, count: Int) {
        beforeGl()
        nglBufferSubData(target, offset.toLong(), (count * 4L), GlScratch.floats(data, 0, count))
    }

    /**
     * offset places the write in the buffer and dataOffset picks the start in data; all three
     * values are in bytes.
     */
    fun bufferSubData(target: Int, offset: Int, data: ByteArray, dataOffset: Int, count: Int) {
        beforeGl()
        nglBufferSubData(target, offset.toLong(), count.toLong(), GlScratch.bytes(data, dataOffset, count))
    }

    fun bufferSubDataAddress(target: Int, offset: Int, size: Int, address: Long) { beforeGl(); nglBufferSubData(target, offset.toLong(), size.toLong(), address) }

    /**
     * Deleting null does nothing, and the handle's id is left as it was, so callers must drop the
     * handle themselves.
     */
    fun deleteBuffer(buffer: WebGLBuffer?) { beforeGl(); buffer?.let { glDeleteBuffers(it.id) } }

    // --- Textures ---

    fun createTexture(): WebGLTexture { beforeGl(); return WebGLTexture(glGenTextures()) }
    fun deleteTexture(texture: WebGLTexture?) { beforeGl(); texture?.let { glDeleteTextures(it.id) } }
    /**
     * Binds to the currently active texture unit, so activeTexture has to pick the unit first.
     */
    fun bindTexture(target: Int, texture: WebGLTexture?) { beforeGl(); glBindTexture(target, texture?.id ?: 0) }
    fun texParameteri(target: Int, pname: Int, param: Int) { beforeGl(); glTexParameteri(target, pname, param) }
    fun texParameterf(target: Int, pname: Int, param: Float) { beforeGl(); glTexParameterf(target, pname, param) }
    fun generateMipmap(target: Int) { beforeGl(); glGenerateMipmap(target) }
    /**
     * texture is the full enum, TEXTURE0 plus the unit index, not the bare index; unit 2 is
     * TEXTURE0 + 2.
     */
    fun activeTexture(texture: Int) { beforeGl(); glActiveTexture(texture) }

    /**
     * address is a native pointer to the pixel rows, read according to the current pixelStorei
     * settings; with address 0 and no pixel-unpack buffer bound, GL only allocates the level.
     */
    fun texImage2D(
            target: Int,
            level: Int,
            internalformat: Int,
            width: Int,
            height: Int,
            border: Int,
            format: Int,
            type: Int,
            address: Long,
    ) {
        beforeGl()
        nglTexImage2D(target, level, internalformat, width, height, border, format, type, address)
    }

    /**
     * Same pointer contract as texImage2D, with depth giving the number of layers for 3D and array
     * textures.
     */
    fun texImage3D(
            target: Int,
            level: Int,
            internalformat: Int,
            width: Int,
            height: Int,
            depth: Int,
            border: Int,
            format: Int,
            type: Int,
            address: Long,
    ) {
        beforeGl()
        nglTexImage3D(target, level, internalformat, width, height, depth, border, format, type, address)
    }

    fun texSubImage2D(target: Int, level: Int, xoffset: Int, yoffset: Int, width: Int, height: Int, format: Int, type: Int, address: Long) {
        beforeGl(); nglTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, address)
    }

    /**
     * Copies from the read buffer of the currently bound read framebuffer, which bindFramebuffer
     * and readBuffer(mode) select.
     */
    fun copyTexImage2D(target: Int, level: Int, internalformat: Int, x: Int, y: Int, width: Int, height: Int, border: Int) {
        beforeGl(); glCopyTexImage2D(target, level, internalformat, x, y, width, height, border)
    }

    fun copyTexSubImage2D(target: Int, level: Int, xoffset: Int, yoffset: Int, x: Int, y: Int, width: Int, height: Int) {
        beforeGl(); glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height)
    }

    fun copyTexSubImage3D(target: Int, level: Int, xoffset: Int, yoffset: Int, zoffset: Int, x: Int, y: Int, width: Int, height: Int) {
        beforeGl(); glCopyTexSubImage3D(target, level, xoffset, yoffset, zoffset, x, y, width, height)
    }

    // --- Vertex attributes & drawing ---

    fun enableVertexAttribArray(index: Int) { beforeGl(); glEnableVertexAttribArray(index) }
    fun disableVertexAttribArray(index: Int) { beforeGl(); glDisableVertexAttribArray(index) }

    /**
     * offset is a byte offset into the buffer bound to ARRAY_BUFFER at the time of this call;
     * values are converted to float, so integer attributes go through vertexAttribIPointer
     * instead.
     */
    fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, offset: Long) {
        beforeGl(); glVertexAttribPointer(index, size, type, normalized, stride, offset)
    }

    /**
     * Sets the constant value the shader sees for index while its array is disabled.
     */
    fun vertexAttrib3f(index: Int, x: Float, y: Float, z: Float) { beforeGl(); glVertexAttrib3f(index, x, y, z) }
    fun vertexAttrib4f(index: Int, x: Float, y: Float, z: Float, w: Float) { beforeGl(); glVertexAttrib4f(index, x, y, z, w) }

    fun drawArrays(mode: Int, first: Int, count: Int) {
        // One GL draw call; triangles are only counted for GL_TRIANGLES.
        beforeGl()
        // RenderStats.category indexes categoryDrawCalls, so it must be a valid index whenever a
        // draw is issued. For GL_TRIANGLES with count 9 the triangle total rises by 3, while
        // strips and fans add nothing.
        RenderStats.drawCalls++
        RenderStats.categoryDrawCalls[RenderStats.category]++
        if (mode == GL_TRIANGLES) RenderStats.triangles += count / 3
        glDrawArrays(mode, first, count)
    }

    /**
     * count is the number of indices and offset is a byte offset into the bound
     * ELEMENT_ARRAY_BUFFER; triangles are tallied from count as in drawArrays.
     */
    fun drawElements(mode: Int, count: Int, type: Int, offset: Long) {
        beforeGl()
        RenderStats.drawCalls++
        RenderStats.categoryDrawCalls[RenderStats.category]++
        if (mode == GL_TRIANGLES) RenderStats.triangles += count / 3
        glDrawElements(mode, count, type, offset)
    }

    // --- Fixed-function state ---

    fun enable(cap: Int) { beforeGl(); glEnable(cap) }
    fun disable(cap: Int) { beforeGl(); glDisable(cap) }
    /**
     * A pure query, yet it still flushes immediate vertices first like every other method.
     */
    fun isEnabled(cap: Int): Boolean { beforeGl(); return glIsEnabled(cap) }
    fun hint(target: Int, mode: Int) { beforeGl(); glHint(target, mode) }
    /**
     * The width argument is ignored and the GL line width is always set to 1.
     */
    fun lineWidth(@Suppress("UNUSED_PARAMETER") width: Float) { beforeGl(); glLineWidth(1F) }

    fun blendFunc(sfactor: Int, dfactor: Int) { beforeGl(); glBlendFunc(sfactor, dfactor) }
    fun depthFunc(func: Int) { beforeGl(); glDepthFunc(func) }
    fun depthMask(flag: Boolean) { beforeGl(); glDepthMask(flag) }
    fun cullFace(mode: Int) { beforeGl(); glCullFace(mode) }
    fun colorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) { beforeGl(); glColorMask(r, g, b, a) }
    fun scissor(x: Int, y: Int, width: Int, height: Int) { beforeGl(); glScissor(x, y, width, height) }
    fun stencilFunc(func: Int, ref: Int, mask: Int) { beforeGl(); glStencilFunc(func, ref, mask) }
    fun stencilOp(fail: Int, zfail: Int, zpass: Int) { beforeGl(); glStencilOp(fail, zfail, zpass) }
    fun viewport(x: Int, y: Int, width: Int, height: Int) { beforeGl(); glViewport(x, y, width, height) }
    fun clearColor(r: Float, g: Float, b: Float, a: Float) { beforeGl(); glClearColor(r, g, b, a) }
    /**
     * Widens to Double because the core binding takes a double depth.
     */
    fun clearDepth(depth: Float) { beforeGl(); glClearDepth(depth.toDouble()) }
    fun clear(mask: Int) { beforeGl(); glClear(mask) }
    fun finish() { beforeGl(); glFinish() }
    fun flush() { beforeGl(); glFlush() }

    /**
     * Returns and clears one error flag; calling until it returns 0 drains all pending errors.
     */
    fun getError(): Int { beforeGl(); return glGetError() }
    fun getInteger(pname: Int): Int { beforeGl(); return glGetInteger(pname) }
    /**
     * out must be large enough for every value pname yields, since GL writes that many.
     */
    fun getIntegers(pname: Int, out: IntArray) { beforeGl(); glGetIntegerv(pname, out) }
    fun getFloats(pname: Int, out: FloatArray) { beforeGl(); glGetFloatv(pname, out) }
    /**
     * LWJGL returns null here if the query fails, so callers must handle null.
     */
    fun getString(pname: Int): String? { beforeGl(); return glGetString(pname) }

    fun pixelStorei(pname: Int, param: Int) { beforeGl(); glPixelStorei(pname, param) }

    fun readPixels(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, address: Long) {
        beforeGl(); nglReadPixels(x, y, width, height, format, type, address)
    }

    // --- Framebuffers & renderbuffers ---

    fun createFramebuffer(): WebGLFramebuffer { beforeGl(); return WebGLFramebuffer(glGenFramebuffers()) }
    fun deleteFramebuffer(framebuffer: WebGLFramebuffer?) { beforeGl(); framebuffer?.let { glDeleteFramebuffers(it.id) } }
    fun bindFramebuffer(target: Int, framebuffer: WebGLFramebuffer?) { beforeGl(); glBindFramebuffer(target, framebuffer?.id ?: 0) }

    /**
     * A null texture passes name 0, which detaches whatever is at attachment.
     */
    fun framebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: WebGLTexture?, level: Int) {
        beforeGl(); glFramebufferTexture2D(target, attachment, textarget, texture?.id ?: 0, level)
    }

    /**
     * Attaches a single layer of an array or 3D texture, such as one allocated through texImage3D.
     */
    fun framebufferTextureLayer(target: Int, attachment: Int, texture: WebGLTexture?, level: Int, layer: Int) {
        beforeGl(); glFramebufferTextureLayer(target, attachment, texture?.id ?: 0, level, layer)
    }

    fun framebufferRenderbuffer(target: Int, attachment: Int, renderbuffertarget: Int, renderbuffer: WebGLRenderbuffer?) {
        beforeGl(); glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer?.id ?: 0)
    }

    /**
     * Drawing to or reading from the bound framebuffer needs GL_FRAMEBUFFER_COMPLETE here first.
     */
    fun checkFramebufferStatus(target: Int): Int { beforeGl(); return glCheckFramebufferStatus(target) }

    /**
     * mask selects color, depth or stencil; GL rejects depth or stencil blits unless filter is
     * GL_NEAREST.
     */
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
        beforeGl(); glBlitFramebuffer(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter)
    }

    fun drawBuffer(mode: Int) { beforeGl(); glDrawBuffer(mode) }
    /**
     * Entry i of buffers receives fragment output location i.
     */
    fun drawBuffers(buffers: IntArray) { beforeGl(); glDrawBuffers(buffers) }
    fun readBuffer(mode: Int) { beforeGl(); glReadBuffer(mode) }

    fun createRenderbuffer(): WebGLRenderbuffer { beforeGl(); return WebGLRenderbuffer(glGenRenderbuffers()) }
    fun deleteRenderbuffer(renderbuffer: WebGLRenderbuffer?) { beforeGl(); renderbuffer?.let { glDeleteRenderbuffers(it.id) } }
    fun bindRenderbuffer(target: Int, renderbuffer: WebGLRenderbuffer?) { beforeGl(); glBindRenderbuffer(target, renderbuffer?.id ?: 0) }
    fun renderbufferStorage(target: Int, internalformat: Int, width: Int, height: Int) { beforeGl(); glRenderbufferStorage(target, internalformat, width, height) }
    fun renderbufferStorageMultisample(target: Int, samples: Int, internalformat: Int, width: Int, height: Int) {
        beforeGl(); glRenderbufferStorageMultisample(target, samples, internalformat, width, height)
    }

    // --- Shaders & programs ---

    fun createShader(type: Int): WebGLShader { beforeGl(); return WebGLShader(glCreateShader(type)) }
    fun shaderSource(shader: WebGLShader, source: String) { beforeGl(); glShaderSource(shader.id, source) }
    fun compileShader(shader: WebGLShader) { beforeGl(); glCompileShader(shader.id) }
    fun deleteShader(shader: WebGLShader?) { beforeGl(); shader?.let { glDeleteShader(it.id) } }
    /**
     * Any nonzero compile status counts as success; on failure getShaderInfoLog holds the compiler
     * messages.
     */
    fun shaderCompiled(shader: WebGLShader): Boolean { beforeGl(); return glGetShaderi(shader.id, GL_COMPILE_STATUS) != 0 }
    fun getShaderParameter(shader: WebGLShader, pname: Int): Int { beforeGl(); return glGetShaderi(shader.id, pname) }

    fun getShaderInfoLog(shader: WebGLShader): String { beforeGl(); return glGetShaderInfoLog(shader.id) }

    fun createProgram(): WebGLProgram { beforeGl(); return WebGLProgram(glCreateProgram()) }
    fun attachShader(program: WebGLProgram, shader: WebGLShader) { beforeGl(); glAttachShader(program.id, shader.id) }
    fun detachShader(program: WebGLProgram, shader: WebGLShader) { beforeGl(); glDetachShader(program.id, shader.id) }
    fun linkProgram(program: WebGLProgram) { beforeGl(); glLinkProgram(program.id) }
    /**
     * A null program leaves no program in use.
     */
    fun useProgram(program: WebGLProgram?) { beforeGl(); glUseProgram(program?.id ?: 0) }
    fun deleteProgram(program: WebGLProgram?) { beforeGl(); program?.let { glDeleteProgram(it.id) } }
    fun programLinked(program: WebGLProgram): Boolean { beforeGl(); return glGetProgrami(program.id, GL_LINK_STATUS) != 0 }
    fun getProgramParameter(program: WebGLProgram, pname: Int): Int { beforeGl(); return glGetProgrami(program.id, pname) }

    fun getProgramInfoLog(program: WebGLProgram): String { beforeGl(); return glGetProgramInfoLog(program.id) }

    /**
     * Returns -1 when name is not an active uniform, and GL ignores uniform calls made with -1.
     */
    fun getUniformLocation(program: WebGLProgram, name: String): Int { beforeGl(); return glGetUniformLocation(program.id, name) }
    /**
     * Both this and bindFragDataLocation take effect only at the next linkProgram, so they must
     * come before linking.
     */
    fun bindAttribLocation(program: WebGLProgram, index: Int, name: String) { beforeGl(); glBindAttribLocation(program.id, index, name) }
    fun bindFragDataLocation(program: WebGLProgram, color: Int, name: String) { beforeGl(); glBindFragDataLocation(program.id, color, name) }

    // --- Uniforms (a null location becomes -1, which glUniform* ignores) ---

    fun uniform1i(location: Int?, x: Int) { beforeGl(); glUniform1i(location ?: -1, x) }
    fun uniform3i(location: Int?, x: Int, y: Int, z: Int) { beforeGl(); glUniform3i(location ?: -1, x, y, z) }
    fun uniform4i(location: Int?, x: Int, y: Int, z: Int, w: Int) { beforeGl(); glUniform4i(location ?: -1, x, y, z, w) }
    fun uniform1f(location: Int?, x: Float) { beforeGl(); glUniform1f(location ?: -1, x) }
    fun uniform2f(location: Int?, x: Float, y: Float) { beforeGl(); glUniform2f(location ?: -1, x, y) }
    fun uniform3f(location: Int?, x: Float, y: Float, z: Float) { beforeGl(); glUniform3f(location ?: -1, x, y, z) }
    fun uniform4f(location: Int?, x: Float, y: Float, z: Float, w: Float) { beforeGl(); glUniform4f(location ?: -1, x, y, z, w) }
    /**
     * Reads only value[0] to value[2] and sends one vec3; extra elements are ignored and a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    fun uniform3fv(location: Int?, value: FloatArray) { beforeGl(); glUniform3f(location ?: -1, value[0], value[1], value[2]) }
    fun uniform4fv(location: Int?, value: FloatArray) { beforeGl(); glUniform4f(location ?: -1, value[0], value[1], value[2], value[3]) }

    /**
     * count is in floats and count / 4 vec4s are uploaded: count 12 sends three vectors, and for
     * count 10 integer division gives 2, so the last two floats are not read.
     */
    fun uniform4fv(location: Int?, value: FloatArray, count: Int) {
        beforeGl(); nglUniform4fv(location ?: -1, count / 4, GlScratch.floats(value, 0, count))
    }

    /**
     * The matrix count comes from value's length: LWJGL divides it by 4, 9 or 16 here and in the
     * two methods below, so 32 floats give two mat4s.
     */
    fun uniformMatrix2fv(location: Int?, transpose: Boolean, value: FloatArray) {
        beforeGl()
        glUniformMatrix2fv(location ?: -1, transpose, value)
    }

    fun uniformMatrix3fv(location: Int?, transpose: Boolean, value: FloatArray) {
        beforeGl()
        glUniformMatrix3fv(location ?: -1, transpose, value)
    }

    fun uniformMatrix4fv(location: Int?, transpose: Boolean, value: FloatArray) {
        beforeGl()
        glUniformMatrix4fv(location ?: -1, transpose, value)
    }

    // --- Misc operations ---

    /** GPU-to-CPU read of [size] bytes from buffer [name] at [offset] into [out], via the copy-read binding point. */
    fun readBuffer(name: Int, offset: Long, size: Int, out: ByteBuffer) {
        // This overload reads buffer contents back to the CPU; readBuffer(mode) above instead
        // selects the framebuffer read buffer.
        beforeGl()
        // The raw target is bound directly, not through bindBuffer, then reset to 0 afterwards, so
        // any buffer previously bound to that target is not restored.
        glBindBuffer(36662, name)
        // clear sets position 0 and limit to capacity, then limit(size) makes remaining() equal
        // size, which decides how many bytes GL writes; a size above capacity throws
        // IllegalArgumentException.
        out.clear()
        out.limit(size)
        // Blocks until the GPU data is available, so the read is synchronous.
        glGetBufferSubData(36662, offset, out)
        glBindBuffer(36662, 0)
    }

    /** The raw GL object name behind a [WebGLBuffer] index (0 if there is none). */
    fun bufferName(handle: Int): Int { beforeGl(); return (HdGl.state.buffers[handle] as WebGLBuffer?)?.id ?: 0 }

    /** The raw GL texture name behind a [WebGLTexture] index (0 if there is none). */
    fun textureName(handle: Int): Int { beforeGl(); return (HdGl.state.textures[handle] as WebGLTexture?)?.id ?: 0 }

    /**
     * Integer variant: values reach the shader as integers, with no float conversion or
     * normalizing.
     */
    fun vertexAttribIPointer(index: Int, size: Int, type: Int, stride: Int, offset: Long) {
        beforeGl()
        glVertexAttribIPointer(index, size, type, stride, offset)
    }

    /**
     * counts and offsets hold one entry per draw range. The whole batch counts as one draw call,
     * and the triangle total comes from the caller instead of being derived from counts.
     */
    fun multiDrawElements(mode: Int, counts: IntBuffer, type: Int, offsets: PointerBuffer, triangles: Int) {
        beforeGl()
        RenderStats.drawCalls++
        RenderStats.categoryDrawCalls[RenderStats.category]++
        RenderStats.triangles += triangles
        glMultiDrawElements(mode, counts, type, offsets)
    }

    /** glGenVertexArrays. */
    fun createVertexArray(): Int { beforeGl(); return glGenVertexArrays() }

    /** glBindVertexArray. */
    fun bindVertexArray(vao: Int) { beforeGl(); glBindVertexArray(vao) }

    /** glGetIntegerv for a single pname through a stack-allocated scratch int. */
    fun queryInt(pname: Int): Int {
        beforeGl()
        // use pops the stack frame when the block exits, including through the return inside it,
        // and b[0] is read before that pop.
        MemoryStack.stackPush().use { s -> val b = s.mallocInt(1); glGetIntegerv(pname, b); return b[0] }
    }

    /**
     * WebGL-style names for GL enums, so callers can write CoreGl.ARRAY_BUFFER; each aliased value
     * equals its GL33C constant.
     */
    const val ARRAY_BUFFER = GL_ARRAY_BUFFER
    const val ELEMENT_ARRAY_BUFFER = GL_ELEMENT_ARRAY_BUFFER
    const val TEXTURE_2D = GL_TEXTURE_2D
    const val TEXTURE_CUBE_MAP = GL_TEXTURE_CUBE_MAP
    const val TEXTURE0 = GL_TEXTURE0
    const val FLOAT = GL_FLOAT
    const val UNSIGNED_BYTE = GL_UNSIGNED_BYTE
    const val UNSIGNED_INT = GL_UNSIGNED_INT
    const val STREAM_DRAW = GL_STREAM_DRAW
    const val STATIC_DRAW = GL_STATIC_DRAW
    const val TRIANGLES = GL_TRIANGLES
    const val TRIANGLE_STRIP = GL_TRIANGLE_STRIP
    const val TRIANGLE_FAN = GL_TRIANGLE_FAN
    const val VERTEX_SHADER = GL_VERTEX_SHADER
    const val FRAGMENT_SHADER = GL_FRAGMENT_SHADER
    const val LINK_STATUS = GL_LINK_STATUS
    const val COMPILE_STATUS = GL_COMPILE_STATUS
    const val MAX_TEXTURE_IMAGE_UNITS = GL_MAX_TEXTURE_IMAGE_UNITS
    /**
     * This value and GENERATE_MIPMAP_HINT are written as integer literals rather than taken from
     * GL33C.
     */
    const val ALIASED_POINT_SIZE_RANGE = 33901
    const val RGBA8 = GL_RGBA8
    const val RGB8 = GL_RGB8
    const val R8 = GL_R8
    const val RG8 = GL_RG8
    const val RED = GL_RED
    const val RG = GL_RG
    const val DEPTH_COMPONENT16 = GL_DEPTH_COMPONENT16
    const val DEPTH_COMPONENT24 = GL_DEPTH_COMPONENT24
    const val DEPTH24_STENCIL8 = GL_DEPTH24_STENCIL8
    const val GENERATE_MIPMAP_HINT = 33170
    const val FRAGMENT_SHADER_DERIVATIVE_HINT = GL_FRAGMENT_SHADER_DERIVATIVE_HINT
    const val BACK = GL_BACK
    const val NONE = GL_NONE
}
