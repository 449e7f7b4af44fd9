/*
 * Owns at most one OpenGL context and forwards the renderer's GL calls to LWJGL. An instance keeps
 * the context made by init and an extension set that is filled on first use. The attach, surface,
 * swap and release calls all go through that context, and each one does nothing or returns a
 * default (false, -1) when no context exists. release clears both fields, so a later init starts
 * from nothing. The companion's static methods take Java arrays with an offset; they pass them to
 * native code through GlScratch addresses, and query calls read the result back into the array
 * afterwards. Generated names and shader logs use a MemoryStack frame or a heap block that is
 * freed instead.
 */
package prinevio

import java.awt.Canvas

import org.lwjgl.opengl.ARBShaderObjects
import org.lwjgl.opengl.ARBVertexBufferObject
import org.lwjgl.opengl.ARBVertexProgram
import org.lwjgl.opengl.EXTFramebufferBlit
import org.lwjgl.opengl.EXTFramebufferMultisample
import org.lwjgl.opengl.EXTFramebufferObject
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL12
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.system.MemoryStack
import org.lwjgl.system.MemoryUtil

/**
 * The OpenGL binding the toolkits call: one context per instance (made on a canvas by [init], with
 * further canvases as surfaces), and the GL entry points as static calls that hand on to LWJGL.
 * Arrays with an offset are passed through per-thread direct buffers ([GlScratch]).
 */
class OpenGL {

    /**
     * This is null before a successful init and again after release. Every instance method checks
     * it first, so calls made without a context return a default and change nothing.
     */
    private var context: GlContext? = null
    /**
     * This holds the cached names from the first supportsExtension call. release clears it, so a
     * context built by a later init is queried again instead of answering from the old list.
     */
    private var extensions: Set<String>? = null

    /**
     * Create the context on [canvas] with the given colour, [depth] and [stencil] bits and
     * [samples] of multi-sampling; returns the main surface handle, or 0 when no context can be made.
     */
    fun init(canvas: Canvas, red: Int, green: Int, blue: Int, depth: Int, stencil: Int, samples: Int): Long {
        // Both Exception and LinkageError are caught. Native-library failures such as
        // UnsatisfiedLinkError are Errors, not Exceptions, and would otherwise escape. In either
        // case the stack trace is printed and 0 is returned.
        return try {
            val created = GlContext.create(canvas, red, green, blue, depth, stencil, samples)
            // The field is assigned only after create returns. A failed init therefore leaves any
            // earlier context in place and does not replace it with null.
            context = created
            created.mainHandle
        } catch (e: Exception) {
            e.printStackTrace()
            0L
        } catch (e: LinkageError) {
            // LinkageError gets the same handling as Exception: the trace is printed and 0 is
            // returned, so callers see one failure value whatever the cause.
            e.printStackTrace()
            0L
        }
    }

    /**
     * This returns false when no context exists; otherwise it returns whatever the context's own
     * attach reports.
     */
    fun attach(): Boolean = context?.attach() ?: false

    fun detach() {
        context?.detach()
    }

    fun release() {
        // The context is released before the fields are cleared. After this call, every instance
        // method takes its no-context path until init succeeds again.
        context?.release()
        context = null
        extensions = null
    }

    /**
     * This returns -1 when there is no context. That value differs from the 0 that a failed init
     * returns for the main surface.
     */
    fun prepareSurface(canvas: Canvas): Long = context?.prepareSurface(canvas) ?: -1L

    /**
     * This returns false when there is no context; otherwise it returns the context's answer for
     * the given handle.
     */
    fun setSurface(handle: Long): Boolean = context?.setSurface(handle) ?: false

    fun releaseSurface(canvas: Canvas, handle: Long) {
        context?.releaseSurface(handle)
    }

    /** The platform canvases follow their AWT canvas's size, so a resize needs only a re-bind of the surface. */
    fun surfaceResized(handle: Long) {
        // Only the surface is bound again; no size is passed on. With no context the call does
        // nothing.
        context?.setSurface(handle)
    }

    fun swapBuffers(handle: Long) {
        val gl = context ?: return
        // The given surface is bound before the swap, so the swap acts on that surface and not on
        // whichever one was current before. With no context the method returns before either step.
        gl.setSurface(handle)
        gl.swapBuffers()
    }

    fun setSwapInterval(interval: Int) {
        // The interval goes straight to the context; without one the call is ignored.
        context?.setSwapInterval(interval)
    }

    /** Whether the current context names [name] among its extensions; read once, after [attach]. */
    fun supportsExtension(name: String): Boolean {
        // The set is built once from the context that is current at the first call. It is kept
        // until release, so later calls only do a set lookup.
        var known = extensions
        if (known == null) {
            val names = HashSet<String>()
            // The legacy query returns all names in one space-separated string. Splitting on ' '
            // and dropping empty pieces handles doubled or trailing spaces; for example, "A  B "
            // gives {A, B}.
            val list = GL11.glGetString(GL11.GL_EXTENSIONS)
            if (list != null) {
                list.split(' ').filterTo(names) { it.isNotEmpty() }
            } else {
                // This is the fallback when the single string is null, as happens in core
                // profiles. It asks for each name by index from 0 to GL_NUM_EXTENSIONS - 1 and
                // skips any index that yields null.
                val count = GL11.glGetInteger(GL30.GL_NUM_EXTENSIONS)
                for (index in 0 until count) GL30.glGetStringi(GL11.GL_EXTENSIONS, index)?.let { names.add(it) }
            }
            known = names
            extensions = known
        }
        // Matching is exact and case-sensitive, so callers must pass the full extension name, for
        // example "GL_ARB_vertex_buffer_object".
        return name in known
    }

    companion object {
        const val GL_FALSE = 0
        const val GL_COLOR_BUFFER_BIT = 0x4000
        const val GL_DEPTH_BUFFER_BIT = 0x100
        const val GL_QUADS = 7
        const val GL_TEXTURE = 0x1702
        const val GL_MODELVIEW = 0x1700
        const val GL_PROJECTION = 0x1701
        const val GL_NEAREST = 0x2600
        const val GL_RGBA = 0x1908
        const val GL_BGRA = 0x80E1
        const val GL_DEPTH_COMPONENT = 0x1902
        const val GL_UNSIGNED_BYTE = 0x1401
        const val GL_FLOAT = 0x1406
        const val GL_VERSION = 0x1F02
        const val GL_UNPACK_ROW_LENGTH = 0x0CF2
        const val GL_UNPACK_ALIGNMENT = 0x0CF5
        const val GL_TEXTURE1 = 0x84C1
        /**
         * The ARB and NV rectangle names share one value, so code written against either extension
         * selects the same texture target.
         */
        const val GL_TEXTURE_RECTANGLE_ARB = 0x84F5
        const val GL_TEXTURE_RECTANGLE_NV = 0x84F5
        const val GL_ARRAY_BUFFER = 0x8892
        const val GL_ELEMENT_ARRAY_BUFFER = 0x8893
        const val GL_STREAM_DRAW = 0x88E0
        const val GL_STATIC_DRAW = 0x88E4
        const val GL_WRITE_ONLY = 0x88B9
        const val GL_FRAMEBUFFER_EXT = 0x8D40
        const val GL_FRAGMENT_SHADER = 0x8B30
        const val GL_VERTEX_SHADER = 0x8B31
        const val GL_COMPILE_STATUS = 0x8B81
        const val GL_LINK_STATUS = 0x8B82
        const val GL_INFO_LOG_LENGTH = 0x8B84

        // Fixed-function state and drawing.
        @JvmStatic fun glEnable(cap: Int) = GL11.glEnable(cap)
        @JvmStatic fun glDisable(cap: Int) = GL11.glDisable(cap)
        @JvmStatic fun glEnableClientState(array: Int) = GL11.glEnableClientState(array)
        @JvmStatic fun glDisableClientState(array: Int) = GL11.glDisableClientState(array)
        @JvmStatic fun glBegin(mode: Int) = GL11.glBegin(mode)
        @JvmStatic fun glEnd() = GL11.glEnd()
        @JvmStatic fun glVertex2f(x: Float, y: Float) = GL11.glVertex2f(x, y)
        @JvmStatic fun glVertex2i(x: Int, y: Int) = GL11.glVertex2i(x, y)
        @JvmStatic fun glVertex3f(x: Float, y: Float, z: Float) = GL11.glVertex3f(x, y, z)
        @JvmStatic fun glNormal3f(x: Float, y: Float, z: Float) = GL11.glNormal3f(x, y, z)
        @JvmStatic fun glTexCoord2f(s: Float, t: Float) = GL11.glTexCoord2f(s, t)
        @JvmStatic fun glTexCoord3i(s: Int, t: Int, r: Int) = GL11.glTexCoord3i(s, t, r)
        @JvmStatic fun glMultiTexCoord2f(unit: Int, s: Float, t: Float) = GL13.glMultiTexCoord2f(unit, s, t)
        @JvmStatic fun glMultiTexCoord3i(unit: Int, s: Int, t: Int, r: Int) = GL13.glMultiTexCoord3i(unit, s, t, r)
        @JvmStatic fun glColor3f(r: Float, g: Float, b: Float) = GL11.glColor3f(r, g, b)
        @JvmStatic fun glColor4ub(r: Byte, g: Byte, b: Byte, a: Byte) = GL11.glColor4ub(r, g, b, a)
        @JvmStatic fun glColorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) = GL11.glColorMask(r, g, b, a)
        @JvmStatic fun glColorMaterial(face: Int, mode: Int) = GL11.glColorMaterial(face, mode)
        @JvmStatic fun glLineWidth(width: Float) = GL11.glLineWidth(width)
        @JvmStatic fun glPointSize(size: Float) = GL11.glPointSize(size)
        @JvmStatic fun glPolygonMode(face: Int, mode: Int) = GL11.glPolygonMode(face, mode)
        @JvmStatic fun glShadeModel(mode: Int) = GL11.glShadeModel(mode)
        @JvmStatic fun glCullFace(mode: Int) = GL11.glCullFace(mode)
        @JvmStatic fun glHint(target: Int, mode: Int) = GL11.glHint(target, mode)
        @JvmStatic fun glAlphaFunc(func: Int, ref: Float) = GL11.glAlphaFunc(func, ref)
        @JvmStatic fun glBlendFunc(src: Int, dst: Int) = GL11.glBlendFunc(src, dst)
        @JvmStatic fun glDepthFunc(func: Int) = GL11.glDepthFunc(func)
        @JvmStatic fun glDepthMask(flag: Boolean) = GL11.glDepthMask(flag)
        /**
         * LWJGL's GL11 depth range takes doubles, so this float overload widens both ends before
         * the call. The Double overload below passes them unchanged.
         */
        @JvmStatic fun glDepthRange(near: Float, far: Float) = GL11.glDepthRange(near.toDouble(), far.toDouble())
        @JvmStatic fun glDepthRange(near: Double, far: Double) = GL11.glDepthRange(near, far)
        @JvmStatic fun glClear(mask: Int) = GL11.glClear(mask)
        @JvmStatic fun glClearColor(r: Float, g: Float, b: Float, a: Float) = GL11.glClearColor(r, g, b, a)
        /**
         * As with the depth range, the float clear depth is widened to double for LWJGL.
         */
        @JvmStatic fun glClearDepth(depth: Float) = GL11.glClearDepth(depth.toDouble())
        @JvmStatic fun glClearDepth(depth: Double) = GL11.glClearDepth(depth)
        @JvmStatic fun glScissor(x: Int, y: Int, width: Int, height: Int) = GL11.glScissor(x, y, width, height)
        @JvmStatic fun glViewport(x: Int, y: Int, width: Int, height: Int) = GL11.glViewport(x, y, width, height)
        @JvmStatic fun glDrawBuffer(mode: Int) = GL11.glDrawBuffer(mode)
        @JvmStatic fun glReadBuffer(mode: Int) = GL11.glReadBuffer(mode)
        @JvmStatic fun glRasterPos2i(x: Int, y: Int) = GL11.glRasterPos2i(x, y)
        @JvmStatic fun glCopyPixels(x: Int, y: Int, width: Int, height: Int, type: Int) = GL11.glCopyPixels(x, y, width, height, type)
        @JvmStatic fun glPixelStorei(pname: Int, param: Int) = GL11.glPixelStorei(pname, param)
        @JvmStatic fun glPixelTransferf(pname: Int, param: Float) = GL11.glPixelTransferf(pname, param)
        @JvmStatic fun glPushAttrib(mask: Int) = GL11.glPushAttrib(mask)
        @JvmStatic fun glPopAttrib() = GL11.glPopAttrib()
        @JvmStatic fun glFlush() = GL11.glFlush()
        @JvmStatic fun glFinish() = GL11.glFinish()
        /**
         * This never returns null. When LWJGL yields null, callers get an empty string instead and
         * need no null check.
         */
        @JvmStatic fun glGetString(name: Int): String = GL11.glGetString(name) ?: ""
        @JvmStatic fun glFogf(pname: Int, param: Float) = GL11.glFogf(pname, param)
        @JvmStatic fun glFogi(pname: Int, param: Int) = GL11.glFogi(pname, param)
        /**
         * This and the other four-float setters below (light, light model, texture environment,
         * texture generation) stage four floats from offset through GlScratch. Each passes that
         * address to the native entry, whatever pname is.
         */
        @JvmStatic fun glFogfv(pname: Int, params: FloatArray, offset: Int) = GL11.nglFogfv(pname, GlScratch.floats(params, offset, 4))
        @JvmStatic fun glLightf(light: Int, pname: Int, param: Float) = GL11.glLightf(light, pname, param)
        @JvmStatic fun glLightfv(light: Int, pname: Int, params: FloatArray, offset: Int) = GL11.nglLightfv(light, pname, GlScratch.floats(params, offset, 4))
        @JvmStatic fun glLightModelfv(pname: Int, params: FloatArray, offset: Int) = GL11.nglLightModelfv(pname, GlScratch.floats(params, offset, 4))
        @JvmStatic fun glTexEnvf(target: Int, pname: Int, param: Float) = GL11.glTexEnvf(target, pname, param)
        @JvmStatic fun glTexEnvi(target: Int, pname: Int, param: Int) = GL11.glTexEnvi(target, pname, param)
        @JvmStatic fun glTexEnvfv(target: Int, pname: Int, params: FloatArray, offset: Int) = GL11.nglTexEnvfv(target, pname, GlScratch.floats(params, offset, 4))
        @JvmStatic fun glTexGeni(coord: Int, pname: Int, param: Int) = GL11.glTexGeni(coord, pname, param)
        @JvmStatic fun glTexGenfv(coord: Int, pname: Int, params: FloatArray, offset: Int) = GL11.nglTexGenfv(coord, pname, GlScratch.floats(params, offset, 4))

        // Matrices.
        @JvmStatic fun glMatrixMode(mode: Int) = GL11.glMatrixMode(mode)
        @JvmStatic fun glLoadIdentity() = GL11.glLoadIdentity()
        @JvmStatic fun glPushMatrix() = GL11.glPushMatrix()
        @JvmStatic fun glPopMatrix() = GL11.glPopMatrix()
        /**
         * Sixteen floats from offset are staged, which is one 4x4 matrix in OpenGL's column-major
         * order. The multiply call below stages the same count.
         */
        @JvmStatic fun glLoadMatrixf(matrix: FloatArray, offset: Int) = GL11.nglLoadMatrixf(GlScratch.floats(matrix, offset, 16))
        @JvmStatic fun glMultMatrixf(matrix: FloatArray, offset: Int) = GL11.nglMultMatrixf(GlScratch.floats(matrix, offset, 16))
        @JvmStatic fun glTranslatef(x: Float, y: Float, z: Float) = GL11.glTranslatef(x, y, z)
        @JvmStatic fun glScalef(x: Float, y: Float, z: Float) = GL11.glScalef(x, y, z)
        @JvmStatic fun glRotatef(angle: Float, x: Float, y: Float, z: Float) = GL11.glRotatef(angle, x, y, z)
        @JvmStatic fun glOrtho(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) =
            GL11.glOrtho(left, right, bottom, top, near, far)

        // Queries. The array is copied in first, so entries the query does not write keep their values.
        @JvmStatic fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
            // Sixteen entries from offset are staged, filled by the native query and read back
            // through the same slot. This happens even for a pname that yields a single value.
            val address = GlScratch.ints(params, offset, 16, slot = 1)
            GL11.nglGetIntegerv(pname, address)
            GlScratch.readInts(params, offset, 16, slot = 1)
        }
        @JvmStatic fun glGetFloatv(pname: Int, params: FloatArray, offset: Int) {
            val address = GlScratch.floats(params, offset, 16, slot = 1)
            GL11.nglGetFloatv(pname, address)
            GlScratch.readFloats(params, offset, 16, slot = 1)
        }
        /**
         * Despite the iv name, this returns the single value instead of filling an array.
         */
        @JvmStatic fun glGetTexLevelParameteriv(target: Int, level: Int, pname: Int): Int = GL11.glGetTexLevelParameteri(target, level, pname)

        // Display lists.
        @JvmStatic fun glGenLists(range: Int): Int = GL11.glGenLists(range)
        @JvmStatic fun glDeleteLists(list: Int, range: Int) = GL11.glDeleteLists(list, range)
        @JvmStatic fun glNewList(list: Int, mode: Int) = GL11.glNewList(list, mode)
        @JvmStatic fun glEndList() = GL11.glEndList()
        @JvmStatic fun glCallList(list: Int) = GL11.glCallList(list)

        // Vertex arrays, with pointers as addresses (a bound buffer object takes an offset).
        @JvmStatic fun glVertexPointer(size: Int, type: Int, stride: Int, pointer: Long) = GL11.nglVertexPointer(size, type, stride, pointer)
        @JvmStatic fun glNormalPointer(type: Int, stride: Int, pointer: Long) = GL11.nglNormalPointer(type, stride, pointer)
        @JvmStatic fun glColorPointer(size: Int, type: Int, stride: Int, pointer: Long) = GL11.nglColorPointer(size, type, stride, pointer)
        @JvmStatic fun glTexCoordPointer(size: Int, type: Int, stride: Int, pointer: Long) = GL11.nglTexCoordPointer(size, type, stride, pointer)
        @JvmStatic fun glDrawArrays(mode: Int, first: Int, count: Int) = GL11.glDrawArrays(mode, first, count)
        @JvmStatic fun glDrawElements(mode: Int, count: Int, type: Int, indices: Long) = GL11.nglDrawElements(mode, count, type, indices)

        // Textures.
        @JvmStatic fun glActiveTexture(unit: Int) = GL13.glActiveTexture(unit)
        @JvmStatic fun glBindTexture(target: Int, texture: Int) = GL11.glBindTexture(target, texture)
        @JvmStatic fun glTexParameteri(target: Int, pname: Int, param: Int) = GL11.glTexParameteri(target, pname, param)
        /**
         * Names come back through gen, which writes n names into textures starting at offset.
         */
        @JvmStatic fun glGenTextures(n: Int, textures: IntArray, offset: Int) = gen(n, textures, offset) { count, address -> GL11.nglGenTextures(count, address) }
        /**
         * The n names from offset are staged in slot 1 for deletion. Nothing is read back.
         */
        @JvmStatic fun glDeleteTextures(n: Int, textures: IntArray, offset: Int) = GL11.nglDeleteTextures(n, GlScratch.ints(textures, offset, n, slot = 1))
        /**
         * The image uploads pass no length to GlScratch; only the array and offset are given. The
         * compressed upload below is different and passes imageSize.
         */
        @JvmStatic fun glTexImage1Dub(target: Int, level: Int, internalFormat: Int, width: Int, border: Int, format: Int, type: Int, pixels: ByteArray?, offset: Int) =
            GL11.nglTexImage1D(target, level, internalFormat, width, border, format, type, GlScratch.bytes(pixels, offset))
        @JvmStatic fun glTexImage2Dub(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, pixels: ByteArray?, offset: Int) =
            GL11.nglTexImage2D(target, level, internalFormat, width, height, border, format, type, GlScratch.bytes(pixels, offset))
        @JvmStatic fun glTexImage2Di(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, pixels: IntArray?, offset: Int) =
            GL11.nglTexImage2D(target, level, internalFormat, width, height, border, format, type, GlScratch.ints(pixels, offset))
        @JvmStatic fun glTexImage2Df(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, type: Int, pixels: FloatArray?, offset: Int) =
            GL11.nglTexImage2D(target, level, internalFormat, width, height, border, format, type, GlScratch.floats(pixels, offset))
        @JvmStatic fun glTexImage3Dub(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, depth: Int, border: Int, format: Int, type: Int, pixels: ByteArray?, offset: Int) =
            GL12.nglTexImage3D(target, level, internalFormat, width, height, depth, border, format, type, GlScratch.bytes(pixels, offset))
        @JvmStatic fun glTexSubImage2Dub(target: Int, level: Int, x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: ByteArray?, offset: Int) =
            GL11.nglTexSubImage2D(target, level, x, y, width, height, format, type, GlScratch.bytes(pixels, offset))
        @JvmStatic fun glTexSubImage2Di(target: Int, level: Int, x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: IntArray?, offset: Int) =
            GL11.nglTexSubImage2D(target, level, x, y, width, height, format, type, GlScratch.ints(pixels, offset))
        @JvmStatic fun glTexSubImage2Df(target: Int, level: Int, x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: FloatArray?, offset: Int) =
            GL11.nglTexSubImage2D(target, level, x, y, width, height, format, type, GlScratch.floats(pixels, offset))
        /**
         * imageSize is passed to GL and also bounds how many bytes are staged from data at offset.
         */
        @JvmStatic fun glCompressedTexImage2Dub(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, imageSize: Int, data: ByteArray?, offset: Int) =
            GL13.nglCompressedTexImage2D(target, level, internalFormat, width, height, border, imageSize, GlScratch.bytes(data, offset, imageSize))
        @JvmStatic fun glCopyTexImage2D(target: Int, level: Int, internalFormat: Int, x: Int, y: Int, width: Int, height: Int, border: Int) =
            GL11.glCopyTexImage2D(target, level, internalFormat, x, y, width, height, border)
        @JvmStatic fun glCopyTexSubImage2D(target: Int, level: Int, xOffset: Int, yOffset: Int, x: Int, y: Int, width: Int, height: Int) =
            GL11.glCopyTexSubImage2D(target, level, xOffset, yOffset, x, y, width, height)
        @JvmStatic fun glCopyTexSubImage3D(target: Int, level: Int, xOffset: Int, yOffset: Int, zOffset: Int, x: Int, y: Int, width: Int, height: Int) =
            GL12.glCopyTexSubImage3D(target, level, xOffset, yOffset, zOffset, x, y, width, height)
        @JvmStatic fun glGetTexImageub(target: Int, level: Int, format: Int, type: Int, pixels: ByteArray, offset: Int) {
            // The staging space is sized by the room left in pixels, not by the texture's
            // dimensions. For example, a 1024-byte array with offset 24 gives 1000 bytes;
            // readBytes then copies slot 1 back from offset.
            GL11.nglGetTexImage(target, level, format, type, GlScratch.space(pixels.size - offset, slot = 1))
            GlScratch.readBytes(pixels, offset, slot = 1)
        }
        @JvmStatic fun glGetTexImagei(target: Int, level: Int, format: Int, type: Int, pixels: IntArray, offset: Int) {
            // Each int takes four bytes, so the space is (size - offset) * 4. For example, 256
            // ints at offset 0 give 1024 bytes before readInts copies them back.
            GL11.nglGetTexImage(target, level, format, type, GlScratch.space((pixels.size - offset) * 4, slot = 1))
            GlScratch.readInts(pixels, offset, slot = 1)
        }
        @JvmStatic fun glReadPixelsi(x: Int, y: Int, width: Int, height: Int, format: Int, type: Int, pixels: IntArray, offset: Int) {
            // The space is sized by the array's room, but only width * height ints are copied
            // back, one int per pixel. For example, a 64 x 32 read returns 2048 ints starting at
            // offset.
            GL11.nglReadPixels(x, y, width, height, format, type, GlScratch.space((pixels.size - offset) * 4, slot = 1))
            GlScratch.readInts(pixels, offset, width * height, slot = 1)
        }

        // Buffer objects (ARB_vertex_buffer_object).
        @JvmStatic fun glGenBuffersARB(n: Int, buffers: IntArray, offset: Int) = gen(n, buffers, offset) { count, address -> ARBVertexBufferObject.nglGenBuffersARB(count, address) }
        @JvmStatic fun glDeleteBuffersARB(n: Int, buffers: IntArray, offset: Int) = ARBVertexBufferObject.nglDeleteBuffersARB(n, GlScratch.ints(buffers, offset, n, slot = 1))
        @JvmStatic fun glBindBufferARB(target: Int, buffer: Int) = ARBVertexBufferObject.glBindBufferARB(target, buffer)
        @JvmStatic fun glBufferDataARBub(target: Int, size: Int, data: ByteArray?, offset: Int, usage: Int) =
            ARBVertexBufferObject.nglBufferDataARB(target, size.toLong(), if (data == null) 0L else GlScratch.bytes(data, offset, size, reserve = size), usage)
        @JvmStatic fun glBufferDataARBa(target: Int, size: Int, address: Long, usage: Int) =
            ARBVertexBufferObject.nglBufferDataARB(target, size.toLong(), address, usage)
        @JvmStatic fun glBufferSubDataARBub(target: Int, bufferOffset: Int, size: Int, data: ByteArray, offset: Int) =
            ARBVertexBufferObject.nglBufferSubDataARB(target, bufferOffset.toLong(), size.toLong(), GlScratch.bytes(data, offset, size, reserve = size))
        @JvmStatic fun glBufferSubDataARBa(target: Int, bufferOffset: Int, size: Int, address: Long) =
            ARBVertexBufferObject.nglBufferSubDataARB(target, bufferOffset.toLong(), size.toLong(), address)
        /** Maps the bound buffer and returns its address, 0 on failure. */
        @JvmStatic fun glMapBufferARB(target: Int, access: Int): Long = ARBVertexBufferObject.nglMapBufferARB(target, access)
        /**
         * Per the extension, this returns false when the buffer's contents were lost while it was
         * mapped, and the caller must then upload them again.
         */
        @JvmStatic fun glUnmapBufferARB(target: Int): Boolean = ARBVertexBufferObject.glUnmapBufferARB(target)

        // Frame and render buffers (EXT_framebuffer_object, _blit, _multisample).
        @JvmStatic fun glGenFramebuffersEXT(n: Int, framebuffers: IntArray, offset: Int) = gen(n, framebuffers, offset) { count, address -> EXTFramebufferObject.nglGenFramebuffersEXT(count, address) }
        /**
         * The n names from offset are staged in slot 1 for deletion, the same way textures and
         * buffers are deleted.
         */
        @JvmStatic fun glDeleteFramebuffersEXT(n: Int, framebuffers: IntArray, offset: Int) = EXTFramebufferObject.nglDeleteFramebuffersEXT(n, GlScratch.ints(framebuffers, offset, n, slot = 1))
        @JvmStatic fun glBindFramebufferEXT(target: Int, framebuffer: Int) = EXTFramebufferObject.glBindFramebufferEXT(target, framebuffer)
        @JvmStatic fun glCheckFramebufferStatusEXT(target: Int): Int = EXTFramebufferObject.glCheckFramebufferStatusEXT(target)
        @JvmStatic fun glFramebufferTexture2DEXT(target: Int, attachment: Int, textureTarget: Int, texture: Int, level: Int) =
            EXTFramebufferObject.glFramebufferTexture2DEXT(target, attachment, textureTarget, texture, level)
        @JvmStatic fun glFramebufferRenderbufferEXT(target: Int, attachment: Int, renderbufferTarget: Int, renderbuffer: Int) =
            EXTFramebufferObject.glFramebufferRenderbufferEXT(target, attachment, renderbufferTarget, renderbuffer)
        /**
         * Renderbuffer names also come back through gen.
         */
        @JvmStatic fun glGenRenderbuffersEXT(n: Int, renderbuffers: IntArray, offset: Int) = gen(n, renderbuffers, offset) { count, address -> EXTFramebufferObject.nglGenRenderbuffersEXT(count, address) }
        @JvmStatic fun glDeleteRenderbuffersEXT(n: Int, renderbuffers: IntArray, offset: Int) = EXTFramebufferObject.nglDeleteRenderbuffersEXT(n, GlScratch.ints(renderbuffers, offset, n, slot = 1))
        @JvmStatic fun glBindRenderbufferEXT(target: Int, renderbuffer: Int) = EXTFramebufferObject.glBindRenderbufferEXT(target, renderbuffer)
        @JvmStatic fun glRenderbufferStorageEXT(target: Int, internalFormat: Int, width: Int, height: Int) =
            EXTFramebufferObject.glRenderbufferStorageEXT(target, internalFormat, width, height)
        @JvmStatic fun glRenderbufferStorageMultisampleEXT(target: Int, samples: Int, internalFormat: Int, width: Int, height: Int) =
            EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(target, samples, internalFormat, width, height)
        @JvmStatic fun glBlitFramebufferEXT(srcX0: Int, srcY0: Int, srcX1: Int, srcY1: Int, dstX0: Int, dstY0: Int, dstX1: Int, dstY1: Int, mask: Int, filter: Int) =
            EXTFramebufferBlit.glBlitFramebufferEXT(srcX0, srcY0, srcX1, srcY1, dstX0, dstY0, dstX1, dstY1, mask, filter)
        @JvmStatic fun glGenerateMipmapEXT(target: Int) = EXTFramebufferObject.glGenerateMipmapEXT(target)

        // Assembly programs (ARB_vertex_program).
        @JvmStatic fun glGenProgramARB(): Int = ARBVertexProgram.glGenProgramsARB()
        @JvmStatic fun glDeleteProgramARB(program: Int) = ARBVertexProgram.glDeleteProgramsARB(intArrayOf(program))
        @JvmStatic fun glBindProgramARB(target: Int, program: Int) = ARBVertexProgram.glBindProgramARB(target, program)
        @JvmStatic fun glProgramStringARB(target: Int, format: Int, source: String) {
            // The source is encoded as ASCII without a terminating zero, because the call takes
            // the buffer's length. The buffer is allocated off the Java heap, so the finally block
            // frees it even when the GL call throws.
            val text = MemoryUtil.memASCII(source, false)
            try {
                ARBVertexProgram.glProgramStringARB(target, format, text)
            } finally {
                MemoryUtil.memFree(text)
            }
        }

        // Shaders (GL 2.0, and the ARB_shader_objects calls with their handles).
        @JvmStatic fun glCreateShader(type: Int): Int = GL20.glCreateShader(type)
        @JvmStatic fun glDeleteShader(shader: Int) = GL20.glDeleteShader(shader)
        @JvmStatic fun glShaderSource(shader: Int, source: String) = GL20.glShaderSource(shader, source)
        @JvmStatic fun glCompileShader(shader: Int) = GL20.glCompileShader(shader)
        @JvmStatic fun glCreateProgram(): Int = GL20.glCreateProgram()
        @JvmStatic fun glDeleteProgram(program: Int) = GL20.glDeleteProgram(program)
        @JvmStatic fun glAttachShader(program: Int, shader: Int) = GL20.glAttachShader(program, shader)
        @JvmStatic fun glDetachShader(program: Int, shader: Int) = GL20.glDetachShader(program, shader)
        @JvmStatic fun glLinkProgram(program: Int) = GL20.glLinkProgram(program)
        @JvmStatic fun glUseProgram(program: Int) = GL20.glUseProgram(program)
        @JvmStatic fun glGetShaderiv(shader: Int, pname: Int, params: IntArray, offset: Int) {
            // Exactly one entry at offset is written, unlike glGetIntegerv's sixteen-entry
            // staging. The program query below does the same.
            params[offset] = GL20.glGetShaderi(shader, pname)
        }
        @JvmStatic fun glGetProgramiv(program: Int, pname: Int, params: IntArray, offset: Int) {
            params[offset] = GL20.glGetProgrami(program, pname)
        }
        @JvmStatic fun glGetShaderInfoLog(shader: Int, maxLength: Int, length: IntArray?, lengthOffset: Int, log: ByteArray, logOffset: Int) =
            infoLog(maxLength, length, lengthOffset, log, logOffset) { size, lengthAddress, logAddress -> GL20.nglGetShaderInfoLog(shader, size, lengthAddress, logAddress) }
        @JvmStatic fun glGetProgramInfoLog(program: Int, maxLength: Int, length: IntArray?, lengthOffset: Int, log: ByteArray, logOffset: Int) =
            infoLog(maxLength, length, lengthOffset, log, logOffset) { size, lengthAddress, logAddress -> GL20.nglGetProgramInfoLog(program, size, lengthAddress, logAddress) }
        @JvmStatic fun glGetUniformLocation(program: Int, name: String): Int = GL20.glGetUniformLocation(program, name)
        @JvmStatic fun glUniform1i(location: Int, value: Int) = GL20.glUniform1i(location, value)
        @JvmStatic fun glUniform1f(location: Int, value: Float) = GL20.glUniform1f(location, value)
        @JvmStatic fun glUniform2f(location: Int, x: Float, y: Float) = GL20.glUniform2f(location, x, y)
        @JvmStatic fun glUniform3f(location: Int, x: Float, y: Float, z: Float) = GL20.glUniform3f(location, x, y, z)
        @JvmStatic fun glUniform4f(location: Int, x: Float, y: Float, z: Float, w: Float) = GL20.glUniform4f(location, x, y, z, w)
        @JvmStatic fun glUniform2fv(location: Int, count: Int, values: FloatArray, offset: Int) = GL20.nglUniform2fv(location, count, GlScratch.floats(values, offset, count * 2))
        @JvmStatic fun glUniform3fv(location: Int, count: Int, values: FloatArray, offset: Int) = GL20.nglUniform3fv(location, count, GlScratch.floats(values, offset, count * 3))
        @JvmStatic fun glUniform4fv(location: Int, count: Int, values: FloatArray, offset: Int) = GL20.nglUniform4fv(location, count, GlScratch.floats(values, offset, count * 4))
        /**
         * The Long overloads narrow the handle with toInt, which keeps only the low 32 bits. For
         * example, 0x1_0000_0005L becomes 5.
         */
        @JvmStatic fun glUseProgramObjectARB(program: Long) = ARBShaderObjects.glUseProgramObjectARB(program.toInt())
        @JvmStatic fun glUseProgramObjectARB(program: Int) = ARBShaderObjects.glUseProgramObjectARB(program)
        @JvmStatic fun glGetUniformLocationARB(program: Long, name: String): Int = ARBShaderObjects.glGetUniformLocationARB(program.toInt(), name)
        @JvmStatic fun glGetUniformLocationARB(program: Int, name: String): Int = ARBShaderObjects.glGetUniformLocationARB(program, name)
        @JvmStatic fun glUniform1iARB(location: Int, value: Int) = ARBShaderObjects.glUniform1iARB(location, value)
        @JvmStatic fun glUniform4fARB(location: Int, x: Float, y: Float, z: Float, w: Float) = ARBShaderObjects.glUniform4fARB(location, x, y, z, w)

        /** Names made by a glGen* call into [names] from [offset]. */
        private inline fun gen(n: Int, names: IntArray, offset: Int, call: (Int, Long) -> Unit) {
            // The int buffer lives in a MemoryStack frame that is popped when use ends, so no heap
            // allocation is made. This inline helper serves the glGen* wrappers.
            MemoryStack.stackPush().use { stack ->
                val buffer = stack.mallocInt(n)
                call(n, MemoryUtil.memAddress(buffer))
                // This is a relative get from position 0, so it copies the n generated names into
                // names[offset until offset + n].
                buffer.get(names, offset, n)
            }
        }

        /** An info log into [log] from [logOffset], with its length into [length] when given. */
        private inline fun infoLog(maxLength: Int, length: IntArray?, lengthOffset: Int, log: ByteArray, logOffset: Int, call: (Int, Long, Long) -> Unit) {
            // The size is capped by maxLength and by the room after logOffset, and it never goes
            // below 0. For example, maxLength 1024, log.size 512 and logOffset 12 give 500.
            val size = minOf(maxLength, log.size - logOffset).coerceAtLeast(0)
            // At least one byte is requested even when size is 0, so memAlloc never gets a
            // zero-size request.
            val text = MemoryUtil.memAlloc(maxOf(size, 1))
            try {
                MemoryStack.stackPush().use { stack ->
                    val written = stack.mallocInt(1)
                    // GL writes the log into text and puts in written the number of characters it
                    // wrote, not counting the terminating zero.
                    call(size, MemoryUtil.memAddress(written), MemoryUtil.memAddress(text))
                    val count = written.get(0)
                    // The length slot gets count exactly as GL reported it. It is written only
                    // when an array is given.
                    if (length != null) length[lengthOffset] = count
                    // This copies min(count, size) bytes into log from logOffset. For example,
                    // with count 120 and size 500, 120 bytes are copied.
                    text.get(0, log, logOffset, minOf(count, size))
                }
            } finally {
                // The log buffer is freed here even if the native call or the copy throws.
                MemoryUtil.memFree(text)
            }
        }
    }
}
