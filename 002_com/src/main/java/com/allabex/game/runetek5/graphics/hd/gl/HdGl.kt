/*
 * Emulates a legacy fixed-function and ARB-extension OpenGL API on a core-profile context. Each
 * recordable gl* entry point either appends a closure to the display list being compiled or
 * applies its effect now. Vertex attributes, matrices, lights, fog, texture environment and texgen
 * settings are stored in the shared GlState `state` and flagged dirty for later code to apply,
 * while blend, depth, stencil and other raster state goes straight to CoreGl. Integer or long
 * names given to callers are mapped to driver objects through tables in GlState, and legacy
 * formats, quads, client-memory indices and window scaling are translated into core equivalents. A
 * GlState, such as one built by createState, must be installed with setState before any entry
 * point that reads `state` runs.
 */
package com.allabex.game.runetek5.graphics.hd.gl

import com.allabex.game.runetek5.graphics.hd.scene.HdShadows
import java.awt.image.BufferedImage
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Hashtable
import javax.imageio.ImageIO
import prinevio.GlScratch
import org.lwjgl.opengl.GL33C
import org.lwjgl.opengl.GL12.GL_ALIASED_POINT_SIZE_RANGE
import org.lwjgl.opengl.GL11.GL_ALPHA_SCALE
import org.lwjgl.opengl.GL11.GL_ALPHA_TEST
import org.lwjgl.opengl.GL11.GL_AMBIENT
import org.lwjgl.opengl.ARBVertexBufferObject.GL_ARRAY_BUFFER_ARB
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL11.GL_COLOR_ARRAY
import org.lwjgl.opengl.GL30.GL_DEPTH24_STENCIL8
import org.lwjgl.opengl.GL14.GL_DEPTH_COMPONENT24
import org.lwjgl.opengl.GL30.GL_DEPTH_STENCIL
import org.lwjgl.opengl.GL11.GL_DIFFUSE
import org.lwjgl.opengl.ARBVertexBufferObject.GL_ELEMENT_ARRAY_BUFFER_ARB
import org.lwjgl.opengl.GL11.GL_EXTENSIONS
import org.lwjgl.opengl.GL11.GL_EYE_PLANE
import org.lwjgl.opengl.GL11.GL_FOG
import org.lwjgl.opengl.GL11.GL_FOG_COLOR
import org.lwjgl.opengl.GL11.GL_FOG_END
import org.lwjgl.opengl.GL11.GL_FOG_START
import org.lwjgl.opengl.GL11.GL_LIGHT0
import org.lwjgl.opengl.GL11.GL_LIGHTING
import org.lwjgl.opengl.GL11.GL_LIGHT_MODEL_AMBIENT
import org.lwjgl.opengl.GL11.GL_NORMAL_ARRAY
import org.lwjgl.opengl.GL30.GL_NUM_EXTENSIONS
import org.lwjgl.opengl.ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB
import org.lwjgl.opengl.GL11.GL_OBJECT_PLANE
import org.lwjgl.opengl.GL11.GL_POSITION
import org.lwjgl.opengl.GL11.GL_RGB8
import org.lwjgl.opengl.GL13.GL_RGB_SCALE
import org.lwjgl.opengl.GL11.GL_SCISSOR_BOX
import org.lwjgl.opengl.ARBVertexBufferObject.GL_STREAM_DRAW_ARB
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TEXTURE_COORD_ARRAY
import org.lwjgl.opengl.GL11.GL_TEXTURE_ENV
import org.lwjgl.opengl.GL11.GL_TEXTURE_ENV_COLOR
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_MODE
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_Q
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_R
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_S
import org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_T
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT
import org.lwjgl.opengl.GL11.GL_VERSION
import org.lwjgl.opengl.GL11.GL_VERTEX_ARRAY
import org.lwjgl.opengl.GL20.GL_VERTEX_SHADER

object HdGl {
    /**
     * Every entry point reads this without a check, so calling one before setState throws
     * UninitializedPropertyAccessException. setState replaces the whole object, so switching
     * contexts switches all emulated state at once.
     */
    lateinit var state: GlState

    /** The GL context each thread has current, so a thread's state can be found again. */
    internal val sharedTable: MutableMap<Thread, HdContext> = java.util.concurrent.ConcurrentHashMap()

    /** Makes [newState] the state every emulated GL call works on. */
    internal fun setState(newState: GlState) {
        state = newState
    }

    // GL enum values under their GL names, for the code that reads them through HdGl.
    const val GL_TEXTURE_CUBE_MAP: Int = org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP
    const val GL_TEXTURE_3D: Int = org.lwjgl.opengl.GL12.GL_TEXTURE_3D
    const val GL_COLOR_MATERIAL: Int = org.lwjgl.opengl.GL11.GL_COLOR_MATERIAL
    const val GL_CONSTANT_ATTENUATION: Int = org.lwjgl.opengl.GL11.GL_CONSTANT_ATTENUATION
    const val GL_LINEAR_ATTENUATION: Int = org.lwjgl.opengl.GL11.GL_LINEAR_ATTENUATION
    const val GL_QUADRATIC_ATTENUATION: Int = org.lwjgl.opengl.GL11.GL_QUADRATIC_ATTENUATION
    const val GL_PROGRAM_ERROR_POSITION_ARB: Int = org.lwjgl.opengl.ARBVertexProgram.GL_PROGRAM_ERROR_POSITION_ARB
    const val GL_ALPHA_TEST: Int = org.lwjgl.opengl.GL11.GL_ALPHA_TEST
    const val GL_BLEND: Int = org.lwjgl.opengl.GL11.GL_BLEND
    const val GL_COMPILE: Int = org.lwjgl.opengl.GL11.GL_COMPILE
    const val GL_ELEMENT_ARRAY_BUFFER: Int = org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
    const val GL_FOG: Int = org.lwjgl.opengl.GL11.GL_FOG
    const val GL_FRAGMENT_PROGRAM_ARB: Int = org.lwjgl.opengl.ARBFragmentProgram.GL_FRAGMENT_PROGRAM_ARB
    const val GL_LIGHT0: Int = org.lwjgl.opengl.GL11.GL_LIGHT0
    const val GL_LIGHT7: Int = org.lwjgl.opengl.GL11.GL_LIGHT7
    const val GL_LIGHTING: Int = org.lwjgl.opengl.GL11.GL_LIGHTING
    const val GL_OBJECT_INFO_LOG_LENGTH_ARB: Int = org.lwjgl.opengl.ARBShaderObjects.GL_OBJECT_INFO_LOG_LENGTH_ARB
    const val GL_OBJECT_LINK_STATUS_ARB: Int = org.lwjgl.opengl.ARBShaderObjects.GL_OBJECT_LINK_STATUS_ARB
    const val GL_RENDERBUFFER_EXT: Int = org.lwjgl.opengl.EXTFramebufferObject.GL_RENDERBUFFER_EXT
    const val GL_STREAM_DRAW: Int = org.lwjgl.opengl.GL15.GL_STREAM_DRAW
    const val GL_TEXTURE0: Int = org.lwjgl.opengl.GL13.GL_TEXTURE0
    const val GL_TEXTURE_2D: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_2D
    const val GL_TEXTURE_GEN_Q: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_Q
    const val GL_TEXTURE_GEN_R: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_R
    const val GL_TEXTURE_GEN_S: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_S
    const val GL_TEXTURE_GEN_T: Int = org.lwjgl.opengl.GL11.GL_TEXTURE_GEN_T
    const val GL_TRIANGLES: Int = org.lwjgl.opengl.GL11.GL_TRIANGLES
    const val GL_UNSIGNED_INT: Int = org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
    const val GL_VERTEX_PROGRAM_ARB: Int = org.lwjgl.opengl.ARBVertexProgram.GL_VERTEX_PROGRAM_ARB

    /**
     * Returns the CoreGl singleton on every access; every forwarded driver call in this object
     * goes through it. Calls that must bypass it use GL33C directly.
     */
    internal val gl: CoreGl
        get() = CoreGl

    /**
     * Answers in a fixed order. A null name or a forced "extension" failure gives false. Next,
     * CORE_EXTENSIONS and UNSUPPORTED_EXTENSIONS decide without asking the driver. Only a name in
     * neither set is looked up in the driver's indexed extension list, which needs a current
     * context.
     */
    fun hasExtension(extension: String?): Boolean {
        if (extension == null) {
            return false
        }
        // This test hook runs before the CORE_EXTENSIONS check, so while it is set even core
        // extensions report as missing.
        if (HdContext.FORCED_FAILURE == "extension") {
            return false
        }
        if (extension in CORE_EXTENSIONS) {
            return true
        }
        if (extension in UNSUPPORTED_EXTENSIONS) {
            return false
        }
        // Core profiles list extensions only by index through glGetStringi. glGetString below
        // returns an empty string for GL_EXTENSIONS, so this loop is the only place the driver's
        // list is consulted.
        val count = GL33C.glGetInteger(GL_NUM_EXTENSIONS)
        for (i in 0 until count) {
            if (extension == GL33C.glGetStringi(GL_EXTENSIONS, i)) {
                return true
            }
        }
        return false
    }

    /**
     * Creates a vertex array object and binds it before GlState is built, because a core profile
     * cannot draw without a bound VAO. The VAO stays bound for all later attribute setup. The new
     * state gets its own immediate-mode emulator and fixed-function shader. The result is not
     * installed; pass it to setState.
     */
    internal fun createState(): GlState {
        val vao = gl.createVertexArray()
        gl.bindVertexArray(vao)
        val newState = GlState(gl)
        newState.vertexArray = vao
        // ImmediateModeEmulator receives the state it belongs to, so it can only be created once
        // newState exists.
        newState.immediateMode = ImmediateModeEmulator(gl, newState)
        newState.fixedFunctionShader = FixedFunctionShader(gl)
        return newState
    }

    /**
     * Resets the window-relative bookkeeping for a window of width by height. Pending glPushAttrib
     * entries are dropped, the viewport and scissor cover the whole window, and both framebuffer
     * trackers return to the window, so drawScale and readScale go back to windowScale. No GL call
     * is made, so the driver's viewport and scissor keep their old values until the next
     * glViewport, glScissor or framebuffer bind.
     */
    internal fun resetWindowState(width: Int, height: Int) {
        attribStack.clear()
        viewportX = 0
        viewportY = 0
        viewportW = width
        viewportH = height
        scissorX = 0
        scissorY = 0
        scissorW = width
        scissorH = height
        readFramebuffer = null
        drawFramebuffer = null
    }

    // legacy unsized and luminance/alpha formats map onto core sized red/rg formats
    private fun coreInternalFormat(format: Int): Int {
        return when (format) {
            // Legacy GL also accepted bare component counts 1 to 4 as internal formats, and they
            // are mapped here too. 1 shares a target with the single-channel legacy formats, 2
            // with the luminance-alpha formats, and 3 and 4 get their own. Anything not listed
            // passes through unchanged.
            1, GL_ALPHA, GL_LUMINANCE, GL_ALPHA8, GL_LUMINANCE8, GL_INTENSITY, GL_INTENSITY8 -> 33321
            2, GL_LUMINANCE_ALPHA, GL_LUMINANCE8_ALPHA8 -> 33323
            3 -> 32849
            4 -> GL_RGBA8
            else -> format
        }
    }

    /**
     * Translates the pixel-transfer format in step with coreInternalFormat. The three
     * single-channel legacy formats share one value and GL_LUMINANCE_ALPHA gets another; every
     * other format passes unchanged. Every upload, copy and readback in this object passes its
     * format through here before the driver sees it.
     */
    private fun coreFormat(format: Int): Int {
        return when (format) {
            GL_ALPHA, GL_LUMINANCE, GL_INTENSITY -> 6403
            GL_LUMINANCE_ALPHA -> 33319
            else -> format
        }
    }

    // the red/rg core formats are swizzled back into the legacy channel layout
    private fun applySwizzle(face: Int, internalFormat: Int) {
        // Texture parameters belong to the whole texture, not a face, so any cube-map face is
        // widened to the cube-map target. Targets other than 2D, 3D and cube map get no swizzle at
        // all.
        val target = if (face >= GL_CUBE_MAP_POSITIVE_X && face <= GL_CUBE_MAP_NEGATIVE_Z) GL_TEXTURE_CUBE_MAP else face
        if (target != GL_TEXTURE_2D && target != GL_TEXTURE_3D && target != GL_TEXTURE_CUBE_MAP) {
            return
        }
        val r = 6403
        val g = 6404
        val one = 1
        val zero = 0
        // Example: an upload with GL_LUMINANCE8 reads r into red, green and blue and takes alpha
        // from `one`, so a shader sees the grey value in all three colour channels. GL_ALPHA8 puts
        // r into alpha and `zero` into the colours. Every other format gets r and g in their own
        // slots plus two further fixed values. This means re-uploading with a non-legacy format
        // overwrites a swizzle left by an earlier legacy upload.
        when (internalFormat) {
            1, GL_LUMINANCE, GL_LUMINANCE8 -> swizzle(target, r, r, r, one)
            2, GL_LUMINANCE_ALPHA, GL_LUMINANCE8_ALPHA8 -> swizzle(target, r, r, r, g)
            GL_ALPHA, GL_ALPHA8 -> swizzle(target, zero, zero, zero, r)
            GL_INTENSITY, GL_INTENSITY8 -> swizzle(target, r, r, r, r)
            else -> swizzle(target, r, g, 6405, 6406)
        }
    }

    /**
     * Sets four texture parameters on the texture bound to target, one per output channel in r, g,
     * b, a order. It calls GL33C directly, so nothing in GlState records the result.
     */
    private fun swizzle(target: Int, r: Int, g: Int, b: Int, a: Int) {
        GL33C.glTexParameteri(target, 36418, r)
        GL33C.glTexParameteri(target, 36419, g)
        GL33C.glTexParameteri(target, 36420, b)
        GL33C.glTexParameteri(target, 36421, a)
    }

    /**
     * Size of one pixel in bytes. The two packed 8_8_8_8 types are four bytes whatever the format.
     * Otherwise the size is the component count from format times the per-component size from
     * type, and unknown formats count as one component. Example: GL_RGB with GL_UNSIGNED_BYTE
     * falls to the default size of 1, giving 3; GL_BGRA with a type from the four-byte group gives
     * 16.
     */
    private fun bytesPerPixel(format: Int, type: Int): Int {
        when (type) {
            GL_UNSIGNED_INT_8_8_8_8, GL_UNSIGNED_INT_8_8_8_8_REV -> return 4
        }
        val components = when (format) {
            GL_RGB, GL_BGR -> 3
            GL_RGBA, GL_BGRA -> 4
            GL_LUMINANCE_ALPHA, 33319 -> 2
            else -> 1
        }
        val size = when (type) {
            5122, 5123, 5131 -> 2
            5124, 5125, 5126 -> 4
            else -> 1
        }
        return components * size
    }

    /**
     * Bytes the driver reads for an upload, with each row rounded up to unpackAlignment as GL
     * unpacking does. Example: width 3 of GL_RGB unsigned bytes is a 9-byte row, rounded up to 12
     * at alignment 4, so a 3×2 image needs 24 bytes, not 18. The byte uploads pass this as the
     * reserve for their scratch copy so the padding fits.
     */
    private fun imageBytes(width: Int, height: Int, depth: Int, format: Int, type: Int): Int {
        val row = width * bytesPerPixel(format, type)
        val aligned = (row + unpackAlignment - 1) / unpackAlignment * unpackAlignment
        return aligned * height * depth
    }

    /**
     * The viewport in unscaled legacy coordinates, set only by glViewport (also reached through
     * glPopAttrib) and resetWindowState. applyViewport multiplies it by drawScale before it
     * reaches the driver.
     */
    internal var viewportX = 0
        private set
    internal var viewportY = 0
        private set
    internal var viewportW = 0
        private set
    internal var viewportH = 0
        private set
    /**
     * The scissor box in the same unscaled units. It is kept so applyScissor can reissue it when a
     * framebuffer bind changes drawScale.
     */
    private var scissorX = 0
    private var scissorY = 0
    private var scissorW = 0
    private var scissorH = 0

    /**
     * Framebuffers bound for reading and for drawing, where null means the window.
     * glBindFramebufferEXT updates one or both depending on target, and they decide readScale and
     * drawScale.
     */
    private var readFramebuffer: WebGLFramebuffer? = null
    private var drawFramebuffer: WebGLFramebuffer? = null

    /**
     * Only capabilities in this list reach the driver's enable and disable calls. Any capability
     * that glEnable or glDisable has not already handled, and that is not listed here, is dropped
     * without a driver call.
     */
    internal fun isCoreCap(cap: Int): Boolean {
        return when (cap) {
            2848, 2881, 2884, 2929, 2960, 3024, 3042, 3058, 3089, 10753, 10754, 32823, 32926, 32927, 32928,
            34370, 34383, 34895, 35977, 36281, 36765 -> true
            else -> false
        }
    }

    /**
     * Integer factor between legacy window coordinates and real window pixels. Viewport, scissor,
     * blits, wideShot and glReadPixelsi multiply by it whenever the window is the target. Changing
     * it does not reapply the current viewport or scissor by itself.
     */
    @JvmField
    var windowScale = 1

    /**
     * Drawing to the window multiplies legacy-GL coordinates by [windowScale];
     * a bound framebuffer is addressed 1:1.
     */
    internal val drawScale: Int get() = if (drawFramebuffer == null) windowScale else 1

    /**
     * Uses the same rule as drawScale for the read side: reading from the window uses windowScale,
     * and reading from a bound framebuffer uses 1.
     */
    private val readScale: Int get() = if (readFramebuffer == null) windowScale else 1

    /**
     * Example: with windowScale 2 and no draw framebuffer, a stored viewport of (0, 0, 640, 480)
     * reaches the driver as (0, 0, 1280, 960). With a framebuffer bound it is passed unchanged.
     */
    private fun applyViewport() {
        val n = drawScale
        gl.viewport(viewportX * n, viewportY * n, viewportW * n, viewportH * n)
    }

    /**
     * Scales the stored scissor box by drawScale, the same way applyViewport scales the viewport.
     * glScissor calls it, and so do framebuffer binds that change the scale.
     */
    private fun applyScissor() {
        val n = drawScale
        gl.scissor(scissorX * n, scissorY * n, scissorW * n, scissorH * n)
    }

    /**
     * Records [op] into the display list being compiled, or runs it at once.
     */
    private fun exec(op: () -> Unit) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlExecClosure(op))
        } else {
            op()
        }
    }

    /**
     * Every recordable entry point follows this pattern. While a display list is compiling, a
     * closure carrying the arguments is appended and nothing else happens. Otherwise the call
     * takes effect at once. Here begin starts collecting vertices in the immediate-mode emulator
     * until glEnd.
     */
    fun glBegin(mode: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlBeginInlinedExecClosure(mode))
        } else {
            state.immediateMode.begin(mode)
        }
    }

    fun glEnd() {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlEndInlinedExecClosure())
        } else {
            state.immediateMode.end()
        }
    }

    /**
     * Integer coordinates are converted to floats and z is set to 0, as in the two-component
     * legacy vertex calls.
     */
    fun glVertex2i(x: Int, y: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlVertex2iInlinedExecClosure(x, y))
        } else {
            state.immediateMode.vertex(x.toFloat(), y.toFloat(), 0f)
        }
    }

    fun glVertex2f(x: Float, y: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlVertex2fInlinedExecClosure(x, y))
        } else {
            state.immediateMode.vertex(x, y, 0f)
        }
    }

    fun glVertex3f(x: Float, y: Float, z: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlVertex3fInlinedExecClosure(x, y, z))
        } else {
            state.immediateMode.vertex(x, y, z)
        }
    }

    /**
     * Only the current colour in state is updated. bindClientArrays sends it as the constant value
     * of attribute 1 whenever the colour array is disabled. The three-component form sets alpha to
     * 1.
     */
    fun glColor3f(r: Float, g: Float, b: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlColor3fInlinedExecClosure(r, g, b))
        } else {
            state.currentColor[0] = r
            state.currentColor[1] = g
            state.currentColor[2] = b
            state.currentColor[3] = 1f
        }
    }

    fun glColor4f(r: Float, g: Float, b: Float, a: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlColor4fInlinedExecClosure(r, g, b, a))
        } else {
            state.currentColor[0] = r
            state.currentColor[1] = g
            state.currentColor[2] = b
            state.currentColor[3] = a
        }
    }

    /**
     * Each byte is read as unsigned by masking with 0xFF before dividing. The byte -1 therefore
     * becomes 255 and maps to 1.0 instead of a negative value; 128 maps to about 0.502.
     */
    fun glColor3ub(r: Byte, g: Byte, b: Byte) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlColor3ubInlinedExecClosure(r, g, b))
        } else {
            state.currentColor[0] = (r.toInt() and 0xFF) / 255f
            state.currentColor[1] = (g.toInt() and 0xFF) / 255f
            state.currentColor[2] = (b.toInt() and 0xFF) / 255f
            state.currentColor[3] = 1f
        }
    }

    fun glColor4ub(r: Byte, g: Byte, b: Byte, a: Byte) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlColor4ubInlinedExecClosure(r, g, b, a))
        } else {
            state.currentColor[0] = (r.toInt() and 0xFF) / 255f
            state.currentColor[1] = (g.toInt() and 0xFF) / 255f
            state.currentColor[2] = (b.toInt() and 0xFF) / 255f
            state.currentColor[3] = (a.toInt() and 0xFF) / 255f
        }
    }

    /**
     * Writes unit 0's current coordinate, which glMultiTexCoord with GL_TEXTURE0 writes as well.
     * The third component is reset to 0, so a value from an earlier three-component call does not
     * carry over.
     */
    fun glTexCoord2f(s: Float, t: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexCoord2fInlinedExecClosure(s, t))
        } else {
            state.currentTexCoord[0] = s
            state.currentTexCoord[1] = t
            state.currentTexCoord[2] = 0f
        }
    }

    fun glTexCoord2i(s: Int, t: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexCoord2iInlinedExecClosure(s, t))
        } else {
            state.currentTexCoord[0] = s.toFloat()
            state.currentTexCoord[1] = t.toFloat()
            state.currentTexCoord[2] = 0f
        }
    }

    fun glTexCoord3f(s: Float, t: Float, r: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexCoord3fInlinedExecClosure(s, t, r))
        } else {
            state.currentTexCoord[0] = s
            state.currentTexCoord[1] = t
            state.currentTexCoord[2] = r
        }
    }

    fun glTexCoord3i(s: Int, t: Int, r: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexCoord3iInlinedExecClosure(s, t, r))
        } else {
            state.currentTexCoord[0] = s.toFloat()
            state.currentTexCoord[1] = t.toFloat()
            state.currentTexCoord[2] = r.toFloat()
        }
    }

    /**
     * bindClientArrays sends the stored normal as the constant of attribute 3 while the normal
     * array is disabled.
     */
    fun glNormal3f(x: Float, y: Float, z: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlNormal3fInlinedExecClosure(x, y, z))
        } else {
            state.currentNormal[0] = x
            state.currentNormal[1] = y
            state.currentNormal[2] = z
        }
    }

    fun glRasterPos2i(x: Int, y: Int) {
    }

    /**
     * Only selects which stack later matrix calls act on. It does not call matrixWillChange,
     * because selecting a mode changes no matrix.
     */
    fun glMatrixMode(mode: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlMatrixModeInlinedExecClosure(mode))
        } else {
            state.matrixStack.mode = mode
        }
    }

    /**
     * Every matrix-changing call runs matrixWillChange before touching the stack. As a result,
     * queued immediate-mode vertices are flushed before a non-modelview matrix changes under them.
     */
    fun glLoadIdentity() {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlLoadIdentityInlinedExecClosure())
        } else {
            matrixWillChange()
            state.matrixStack.loadIdentity()
        }
    }

    /**
     * slice takes the 16 values at offset before the recording check, so the recorded closure
     * stores that result rather than the caller's array and offset.
     */
    fun glLoadMatrixf(data: FloatArray?, offset: Int) {
        val m = slice(data, offset, 16)
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlLoadMatrixfInlinedExecClosure(m))
        } else {
            matrixWillChange()
            state.matrixStack.loadMatrix(m)
        }
    }

    fun glMultMatrixf(data: FloatArray?, offset: Int) {
        val m = slice(data, offset, 16)
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlMultMatrixfInlinedExecClosure(m))
        } else {
            matrixWillChange()
            state.matrixStack.mult(m)
        }
    }

    /**
     * Push and pop also run matrixWillChange, because popping brings back a different matrix.
     */
    fun glPushMatrix() {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlPushMatrixInlinedExecClosure())
        } else {
            matrixWillChange()
            state.matrixStack.push()
        }
    }

    fun glPopMatrix() {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlPopMatrixInlinedExecClosure())
        } else {
            matrixWillChange()
            state.matrixStack.pop()
        }
    }

    fun glTranslatef(x: Float, y: Float, z: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTranslatefInlinedExecClosure(x, y, z))
        } else {
            matrixWillChange()
            state.matrixStack.translate(x, y, z)
        }
    }

    fun glScalef(x: Float, y: Float, z: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlScalefInlinedExecClosure(x, y, z))
        } else {
            matrixWillChange()
            state.matrixStack.scale(x, y, z)
        }
    }

    fun glRotatef(angle: Float, x: Float, y: Float, z: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlRotatefInlinedExecClosure(angle, x, y, z))
        } else {
            matrixWillChange()
            state.matrixStack.rotate(angle, x, y, z)
        }
    }

    fun glOrtho(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlOrthoInlinedExecClosure(left, right, bottom, top, near, far))
        } else {
            matrixWillChange()
            state.matrixStack.ortho(left, right, bottom, top, near, far)
        }
    }

    fun glFrustum(left: Double, right: Double, bottom: Double, top: Double, near: Double, far: Double) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlFrustumInlinedExecClosure(left, right, bottom, top, near, far))
        } else {
            matrixWillChange()
            state.matrixStack.frustum(left, right, bottom, top, near, far)
        }
    }

    /**
     * The display-list management calls are never recorded themselves. glNewList passes only list
     * to the store, and from then on recordable calls append to it until glEndList.
     */
    fun glGenLists(range: Int): Int = state.displayLists.genLists(range)

    fun glDeleteLists(list: Int, range: Int) {
        state.displayLists.deleteLists(list, range)
    }

    fun glNewList(list: Int, mode: Int) {
        state.displayLists.newList(list)
    }

    fun glEndList() {
        state.displayLists.endList()
    }

    /**
     * Calling a list while another is compiling records the call itself, so the inner list runs
     * each time the outer one is replayed.
     */
    fun glCallList(list: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlCallListInlinedExecClosure(list))
        } else {
            state.displayLists.callList(list)
        }
    }

    /**
     * Pending immediate-mode vertices are flushed before any matrix other than
     * the modelview changes.
     */
    internal fun matrixWillChange() {
        if (gl.pendingImmediate && state.matrixStack.mode != GL_MODELVIEW) {
            state.immediateMode.flushPending()
        }
    }

    /**
     * Forces queued immediate-mode vertices to be drawn now; it does nothing when nothing is
     * pending.
     */
    fun flushImmediate() {
        if (gl.pendingImmediate) {
            state.immediateMode.flushPending()
        }
    }

    /**
     * Maps the active texture unit to an index into the per-unit fixed-function arrays, which
     * cover units 0 to 2. For unit 3 and above it returns null, and every fixed-function texture
     * call on that unit is ignored. This matches the 3 that glGetIntegerv reports for
     * GL_MAX_TEXTURE_UNITS.
     */
    internal fun texturingUnitIndex(): Int? {
        return when (state.activeTextureUnit) {
            0 -> 0
            1 -> 1
            2 -> 2
            else -> null
        }
    }

    /**
     * Fixed-function capabilities only set fields in state and raise a dirty flag for later code
     * to act on. Each is guarded by a change check, so enabling something already on marks nothing
     * dirty. Blending is both tracked and forwarded. Any other capability reaches the driver only
     * if isCoreCap lists it.
     */
    fun glEnable(cap: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlEnableInlinedExecClosure(cap))
        } else {
            when (cap) {
                GL_VERTEX_PROGRAM_ARB -> state.vertexProgramEnabled = true
                GL_FRAGMENT_PROGRAM_ARB -> {}
                GL_LIGHTING -> {
                    if (!state.lightingEnabled) {
                        state.lightingEnabled = true
                        state.ffpLightingDirty = true
                    }
                }
                // Texturing is tracked per unit. Enabling any of the four texture targets records
                // fixTarget(cap) as the unit's target. Switching target on a unit that is already
                // enabled also marks its texture environment dirty.
                GL_TEXTURE_2D, GL_TEXTURE_CUBE_MAP, GL_TEXTURE_1D, GL_TEXTURE_3D -> {
                    texturingUnitIndex()?.let { unit ->
                        val target = fixTarget(cap)
                        if (!state.texturingEnabled[unit] || state.textureTarget[unit] != target) {
                            state.texturingEnabled[unit] = true
                            state.textureTarget[unit] = target
                            state.texEnvDirty[unit] = true
                        }
                    }
                }
                GL_TEXTURE_GEN_S, GL_TEXTURE_GEN_T, GL_TEXTURE_GEN_R, GL_TEXTURE_GEN_Q -> {
                    texturingUnitIndex()?.let { unit ->
                        if (!state.texGenEnabled[unit][cap - GL_TEXTURE_GEN_S]) {
                            state.texGenEnabled[unit][cap - GL_TEXTURE_GEN_S] = true
                            state.texGenDirty[unit] = true
                        }
                    }
                }
                GL_FOG -> {
                    if (!state.fogEnabled) {
                        state.fogEnabled = true
                        state.ffpStateDirty = true
                    }
                }
                GL_ALPHA_TEST -> {
                    if (!state.alphaTestEnabled) {
                        state.alphaTestEnabled = true
                        state.ffpStateDirty = true
                    }
                }
                in GL_LIGHT0..GL_LIGHT7 -> {
                    // GL_LIGHT0 to GL_LIGHT7 are consecutive, so i is the light index. A change
                    // ORs bit i into lightDirtyMask so only that light is marked. Example:
                    // enabling GL_LIGHT2 ORs 1 shl 2 = 4 into the mask.
                    val i = cap - GL_LIGHT0
                    if (i in 0 until 8 && !state.lightEnabled[i]) {
                        state.lightEnabled[i] = true
                        state.lightDirtyMask = state.lightDirtyMask or (1 shl i)
                    }
                }
                // These capabilities are absorbed here, so they never reach the driver's enable
                // call.
                GL_COLOR_MATERIAL, 2977, 32925 -> {
                }
                // Blending is recorded in state as well as forwarded, so the emulator can tell
                // whether blending is on without querying the driver.
                GL_BLEND -> {
                    state.blendEnabled = true
                    gl.enable(cap)
                }
                else -> {
                    if (isCoreCap(cap)) {
                        gl.enable(cap)
                    }
                }
            }
        }
    }

    /**
     * Mirrors glEnable: each fixed-function flag is cleared only if it was set, so redundant
     * disables leave the dirty flags alone. Disabling any texture target turns texturing off on
     * the unit whichever target was passed, and leaves textureTarget as it was.
     */
    fun glDisable(cap: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlDisableInlinedExecClosure(cap))
        } else {
            when (cap) {
                GL_VERTEX_PROGRAM_ARB -> state.vertexProgramEnabled = false
                GL_FRAGMENT_PROGRAM_ARB -> {}
                GL_LIGHTING -> {
                    if (state.lightingEnabled) {
                        state.lightingEnabled = false
                        state.ffpLightingDirty = true
                    }
                }
                GL_TEXTURE_2D, GL_TEXTURE_CUBE_MAP, GL_TEXTURE_1D, GL_TEXTURE_3D -> {
                    texturingUnitIndex()?.let { unit ->
                        if (state.texturingEnabled[unit]) {
                            state.texturingEnabled[unit] = false
                            state.texEnvDirty[unit] = true
                        }
                    }
                }
                GL_TEXTURE_GEN_S, GL_TEXTURE_GEN_T, GL_TEXTURE_GEN_R, GL_TEXTURE_GEN_Q -> {
                    texturingUnitIndex()?.let { unit ->
                        if (state.texGenEnabled[unit][cap - GL_TEXTURE_GEN_S]) {
                            state.texGenEnabled[unit][cap - GL_TEXTURE_GEN_S] = false
                            state.texGenDirty[unit] = true
                        }
                    }
                }
                GL_FOG -> {
                    if (state.fogEnabled) {
                        state.fogEnabled = false
                        state.ffpStateDirty = true
                    }
                }
                GL_ALPHA_TEST -> {
                    if (state.alphaTestEnabled) {
                        state.alphaTestEnabled = false
                        state.ffpStateDirty = true
                    }
                }
                in GL_LIGHT0..GL_LIGHT7 -> {
                    val i = cap - GL_LIGHT0
                    if (i in 0 until 8 && state.lightEnabled[i]) {
                        state.lightEnabled[i] = false
                        // Disabling sets the same per-light dirty bit as enabling.
                        state.lightDirtyMask = state.lightDirtyMask or (1 shl i)
                    }
                }
                GL_COLOR_MATERIAL, 2977, 32925 -> {
                }
                GL_BLEND -> {
                    state.blendEnabled = false
                    gl.disable(cap)
                }
                else -> {
                    if (isCoreCap(cap)) {
                        gl.disable(cap)
                    }
                }
            }
        }
    }

    fun glShadeModel(mode: Int) {
    }

    fun glColorMaterial(face: Int, mode: Int) {
    }

    /**
     * Only the fragment-shader derivative hint is forwarded; every other hint target is dropped
     * without a driver call.
     */
    fun glHint(target: Int, mode: Int) {
        if (target == GL_FRAGMENT_SHADER_DERIVATIVE_HINT) {
            gl.hint(target, mode)
        }
    }

    /**
     * Last width given to glLineWidth, readable inside the module; the driver receives the same
     * value.
     */
    internal var lineWidth = 1f
        private set

    fun glPointSize(size: Float) {
    }

    fun glLineWidth(width: Float) {
        lineWidth = width
        gl.lineWidth(width)
    }

    fun glPolygonMode(face: Int, mode: Int) {
    }

    /**
     * Holds one entry per glPushAttrib: the saved viewport when the mask had GL_VIEWPORT_BIT,
     * otherwise null. Because an entry is pushed either way, pushes and pops stay paired even for
     * masks that save nothing.
     */
    private val attribStack = ArrayList<IntArray?>()

    @JvmField
    val lookupTable: Hashtable<Any, Any> = Hashtable()

    /**
     * Only the viewport bit is honoured. Every other attribute group in mask is ignored, but an
     * entry is still pushed.
     */
    fun glPushAttrib(mask: Int) {
        attribStack += if ((mask and GL_VIEWPORT_BIT) != 0) {
            intArrayOf(viewportX, viewportY, viewportW, viewportH)
        } else {
            null
        }
    }

    /**
     * removeLastOrNull returns null both for an empty stack and for an entry pushed without the
     * viewport bit, and in both cases nothing is restored. Otherwise the saved viewport goes back
     * through glViewport, so it is reapplied at the current drawScale.
     */
    fun glPopAttrib() {
        val saved = attribStack.removeLastOrNull() ?: return
        glViewport(saved[0], saved[1], saved[2], saved[3])
    }

    /**
     * The driver is never called here. The alpha function and reference are stored, and
     * ffpStateDirty is set only when either value changed.
     */
    fun glAlphaFunc(func: Int, ref: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlAlphaFuncInlinedExecClosure(func, ref))
        } else {
            if (state.alphaFunc != func || state.alphaRef != ref) {
                state.alphaFunc = func
                state.alphaRef = ref
                state.ffpStateDirty = true
            }
        }
    }

    /**
     * Runs at once even while a display list is compiling. The factors are kept in state and also
     * sent to the driver.
     */
    fun glBlendFunc(src: Int, dst: Int) {
        state.blendSrc = src
        state.blendDst = dst
        gl.blendFunc(src, dst)
    }

    fun glDepthFunc(func: Int) {
        gl.depthFunc(func)
    }

    fun glDepthMask(flag: Boolean) {
        gl.depthMask(flag)
    }

    fun glCullFace(mode: Int) {
        gl.cullFace(mode)
    }

    fun glColorMask(r: Boolean, g: Boolean, b: Boolean, a: Boolean) {
        gl.colorMask(r, g, b, a)
    }

    /**
     * Stores the box in unscaled units and applies it scaled, so it can be reissued when drawScale
     * changes.
     */
    fun glScissor(x: Int, y: Int, width: Int, height: Int) {
        scissorX = x
        scissorY = y
        scissorW = width
        scissorH = height
        applyScissor()
    }

    fun glStencilFunc(func: Int, ref: Int, mask: Int) {
        gl.stencilFunc(func, ref, mask)
    }

    fun glStencilOp(fail: Int, zfail: Int, zpass: Int) {
        gl.stencilOp(fail, zfail, zpass)
    }

    /**
     * Optional recorder. It is told before each buffer write, and while it is recording it is
     * given the geometry of qualifying triangle draws from glDrawElements. When null, both are
     * skipped.
     */
    @JvmField
    var shadows: HdShadows? = null

    /**
     * Like glScissor, keeps the unscaled values, both for glPushAttrib and for reapplying after a
     * framebuffer bind changes drawScale.
     */
    fun glViewport(x: Int, y: Int, width: Int, height: Int) {
        viewportX = x
        viewportY = y
        viewportW = width
        viewportH = height
        applyViewport()
    }

    fun glClearColor(r: Float, g: Float, b: Float, a: Float) {
        gl.clearColor(r, g, b, a)
    }

    fun glClearDepth(depth: Float) {
        gl.clearDepth(depth)
    }

    fun glClear(mask: Int) {
        gl.clear(mask)
    }

    fun glFinish() {
        gl.finish()
    }

    fun glFlush() {
        gl.flush()
    }

    /**
     * Handles only the three attenuation factors. A light outside GL_LIGHT0 to GL_LIGHT7, or any
     * other pname, returns with nothing stored. Example: GL_LINEAR_ATTENUATION on GL_LIGHT1 writes
     * lightAttenuation[1][1] and, if the value changed, ORs 2 into lightDirtyMask.
     */
    fun glLightf(light: Int, pname: Int, value: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlLightfInlinedExecClosure(light, pname, value))
        } else {
            val i = light - GL_LIGHT0
            if (i !in 0 until 8) {
                return
            }
            // The else branch returns from the whole function, not just the when, so an unknown
            // pname also skips the dirty marking.
            val component = when (pname) {
                GL_CONSTANT_ATTENUATION -> 0
                GL_LINEAR_ATTENUATION -> 1
                GL_QUADRATIC_ATTENUATION -> 2
                else -> return
            }
            if (state.lightAttenuation[i][component] != value) {
                state.lightAttenuation[i][component] = value
                state.lightDirtyMask = state.lightDirtyMask or (1 shl i)
            }
        }
    }

    /**
     * slice takes four values at offset before the recording check. When not recording, the call
     * goes straight to lightfv.
     */
    fun glLightfv(light: Int, pname: Int, data: FloatArray?, offset: Int) {
        val v = slice(data, offset, 4)
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlLightfvInlinedExecClosure(light, pname, v))
        } else {
            lightfv(light, pname, v)
        }
    }

    /**
     * Stores a light parameter and marks the light dirty only when a value changed.
     */
    internal fun lightfv(light: Int, pname: Int, v: FloatArray) {
        val i = light - GL_LIGHT0
        if (i !in 0 until 8) {
            return
        }
        val changed = when (pname) {
            GL_AMBIENT -> copyIfChanged(v, state.lightAmbient[i])
            GL_DIFFUSE -> copyIfChanged(v, state.lightDiffuse[i])
            // A position is compared after state.transformLightPosition, so equality is judged on
            // the transformed value rather than on v. Any pname other than ambient, diffuse and
            // position is ignored and marks nothing.
            GL_POSITION -> copyIfChanged(state.transformLightPosition(v), state.lightPosition[i])
            else -> false
        }
        if (changed) {
            state.lightDirtyMask = state.lightDirtyMask or (1 shl i)
        }
    }

    /**
     * Compares the first dst.size elements and copies them over only if one differs, returning
     * whether it copied. Callers use the result to decide whether to raise a dirty flag. src must
     * hold at least dst.size elements. Example: src (1, 0, 0, 1) against an equal dst returns
     * false and writes nothing.
     */
    internal fun copyIfChanged(src: FloatArray, dst: FloatArray): Boolean {
        var same = true
        for (i in dst.indices) {
            if (src[i] != dst[i]) {
                same = false
                break
            }
        }
        if (same) {
            return false
        }
        src.copyInto(dst, 0, 0, dst.size)
        return true
    }

    /**
     * Only GL_LIGHT_MODEL_AMBIENT is kept. Because this ambient term applies to all lights, a
     * change sets ffpLightingDirty rather than a per-light bit.
     */
    fun glLightModelfv(pname: Int, data: FloatArray?, offset: Int) {
        val v = slice(data, offset, 4)
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlLightModelfvInlinedExecClosure(pname, v))
        } else {
            if (pname != GL_LIGHT_MODEL_AMBIENT) {
                return
            }
            if (copyIfChanged(v, state.globalAmbient)) {
                state.ffpLightingDirty = true
            }
        }
    }

    fun glMaterialfv(face: Int, pname: Int, data: FloatArray?, offset: Int) {
    }

    /**
     * Only fog start and end are stored, and a change sets ffpStateDirty; every other fog
     * parameter is ignored.
     */
    fun glFogf(pname: Int, value: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlFogfInlinedExecClosure(pname, value))
        } else {
            when (pname) {
                GL_FOG_START -> {
                    if (state.fogStart != value) {
                        state.fogStart = value
                        state.ffpStateDirty = true
                    }
                }
                GL_FOG_END -> {
                    if (state.fogEnd != value) {
                        state.fogEnd = value
                        state.ffpStateDirty = true
                    }
                }
            }
        }
    }

    fun glFogi(pname: Int, value: Int) {
    }

    /**
     * Reduces the arguments to what can be replayed: four floats for GL_FOG_COLOR, one scalar for
     * start or end, and nulls otherwise. A null scalar, from null data, leaves the current start
     * or end value in place.
     */
    fun glFogfv(pname: Int, data: FloatArray?, offset: Int) {
        val color = if (pname == GL_FOG_COLOR) slice(data, offset, 4) else null
        val scalar = when (pname) {
            GL_FOG_START, GL_FOG_END -> data?.get(offset)
            else -> null
        }
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlFogfvInlinedExecClosure(pname, color, scalar))
        } else {
            when (pname) {
                GL_FOG_START -> {
                    val v = scalar ?: state.fogStart
                    if (state.fogStart != v) {
                        state.fogStart = v
                        state.ffpStateDirty = true
                    }
                }
                GL_FOG_END -> {
                    val v = scalar ?: state.fogEnd
                    if (state.fogEnd != v) {
                        state.fogEnd = v
                        state.ffpStateDirty = true
                    }
                }
                GL_FOG_COLOR -> {
                    if (copyIfChanged(color!!, state.fogColor)) {
                        state.ffpStateDirty = true
                    }
                }
            }
        }
    }

    /**
     * Stores the generation mode for coordinate coord on the active unit. GL_S to GL_Q are
     * consecutive, so coord - GL_S indexes S, T, R and Q as 0 to 3. Only GL_TEXTURE_GEN_MODE is
     * kept, and a change marks texGenDirty for the unit.
     */
    fun glTexGeni(coord: Int, pname: Int, param: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexGeniInlinedExecClosure(pname, coord, param))
        } else {
            if (pname != GL_TEXTURE_GEN_MODE || coord !in GL_S..GL_Q) {
                return
            }
            val unit = texturingUnitIndex() ?: return
            if (state.texGenMode[unit][coord - GL_S] != param) {
                state.texGenMode[unit][coord - GL_S] = param
                state.texGenDirty[unit] = true
            }
        }
    }

    /**
     * Validation runs before the recording check, so an invalid call is never recorded. The four
     * plane coefficients are copied from offset before the branch.
     */
    fun glTexGenfv(coord: Int, pname: Int, data: FloatArray?, offset: Int) {
        if (data == null || coord !in GL_S..GL_Q) {
            return
        }
        when (pname) {
            GL_OBJECT_PLANE, GL_EYE_PLANE -> {
            }
            else -> return
        }
        val plane = floatArrayOf(
            data[offset],
            data[offset + 1],
            data[offset + 2],
            data[offset + 3]
        )
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexGenfvInlinedExecClosure(coord, pname, plane))
        } else {
            val unit = texturingUnitIndex() ?: return
            val index = coord - GL_S
            if (pname == GL_OBJECT_PLANE) {
                if (!copyIfChanged(plane, state.texGenObjectPlane[unit][index])) {
                    return
                }
            } else {
                // An eye plane is multiplied by the inverse of the modelview current at this call,
                // as legacy GL does, so later modelview changes do not move it. A modelview with
                // no inverse falls back to identity, and the plane is then stored unchanged. Each
                // dst[j] is the sum of plane[i] times the i-th entry of the j-th group of four in
                // inv.
                val inv = Mat4.invert(state.matrixStack.modelview()) ?: Mat4.identity()
                val dst = state.texGenEyePlane[unit][index]
                for (j in 0 until 4) {
                    var sum = 0f
                    for (i in 0 until 4) {
                        sum += plane[i] * inv[j * 4 + i]
                    }
                    dst[j] = sum
                }
            }
            // Eye planes reach this line without a change check, so every eye-plane call marks the
            // unit dirty; object planes only do so when copyIfChanged copied.
            state.texGenPlaneDirty[unit] = true
        }
    }

    /**
     * Picks the per-unit array for the combiner pname, then stores param at the active unit and
     * marks texEnvDirty only if the value changed. The two scale pnames are converted to float and
     * go through setEnvScale. Any other pname is ignored.
     */
    fun glTexEnvi(target: Int, pname: Int, param: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexEnviInlinedExecClosure(target, pname, param))
        } else {
            if (target != GL_TEXTURE_ENV) {
                return
            }
            val unit = texturingUnitIndex() ?: return
            val values = when (pname) {
                GL_COMBINE_RGB -> state.combineRgb
                GL_COMBINE_ALPHA -> state.combineAlpha
                GL_SOURCE0_RGB -> state.source0Rgb
                GL_SOURCE1_RGB -> state.source1Rgb
                GL_SOURCE2_RGB -> state.source2Rgb
                GL_SOURCE0_ALPHA -> state.source0Alpha
                GL_SOURCE1_ALPHA -> state.source1Alpha
                GL_SOURCE2_ALPHA -> state.source2Alpha
                GL_OPERAND0_RGB -> state.operand0Rgb
                GL_OPERAND1_RGB -> state.operand1Rgb
                GL_OPERAND2_RGB -> state.operand2Rgb
                GL_OPERAND0_ALPHA -> state.operand0Alpha
                GL_OPERAND1_ALPHA -> state.operand1Alpha
                GL_OPERAND2_ALPHA -> state.operand2Alpha
                GL_RGB_SCALE -> {
                    setEnvScale(state.rgbScale, unit, param.toFloat())
                    return
                }
                GL_ALPHA_SCALE -> {
                    setEnvScale(state.alphaScale, unit, param.toFloat())
                    return
                }
                else -> return
            }
            if (values[unit] != param) {
                values[unit] = param
                state.texEnvDirty[unit] = true
            }
        }
    }

    /**
     * Shared by the int and float texture-environment setters. scales is rgbScale or alphaScale,
     * and unit comes from texturingUnitIndex, so it is 0 to 2.
     */
    internal fun setEnvScale(scales: FloatArray, unit: Int, value: Float) {
        if (scales[unit] != value) {
            scales[unit] = value
            state.texEnvDirty[unit] = true
        }
    }

    /**
     * Only the two scale pnames have a float form here; other float pnames do nothing.
     */
    fun glTexEnvf(target: Int, pname: Int, param: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexEnvfInlinedExecClosure(target, pname, param))
        } else {
            if (target != GL_TEXTURE_ENV) {
                return
            }
            val unit = texturingUnitIndex() ?: return
            when (pname) {
                GL_RGB_SCALE -> setEnvScale(state.rgbScale, unit, param)
                GL_ALPHA_SCALE -> setEnvScale(state.alphaScale, unit, param)
            }
        }
    }

    /**
     * Only the environment colour is stored, compared per unit with copyIfChanged. slice runs
     * before the target check, so it reads four values even for calls that are then ignored.
     */
    fun glTexEnvfv(target: Int, pname: Int, data: FloatArray?, offset: Int) {
        val color = slice(data, offset, 4)
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexEnvfvInlinedExecClosure(target, pname, color))
        } else {
            if (target != GL_TEXTURE_ENV || pname != GL_TEXTURE_ENV_COLOR) {
                return
            }
            val unit = texturingUnitIndex() ?: return
            if (copyIfChanged(color, state.textureEnvColor[unit])) {
                state.texEnvDirty[unit] = true
            }
        }
    }

    /**
     * Used only for renderbuffer storage, which takes sized formats. Unsized depth, colour and
     * depth-stencil formats get sized equivalents, luminance and alpha map to the numeric values
     * listed, and any other format passes unchanged.
     */
    private fun sizedInternalFormat(format: Int): Int{
        return when (format) {
            GL_DEPTH_COMPONENT -> GL_DEPTH_COMPONENT24
            GL_RGB -> GL_RGB8
            GL_RGBA -> GL_RGBA8
            GL_LUMINANCE -> 33321
            GL_LUMINANCE_ALPHA -> 33323
            GL_ALPHA -> 33321
            GL_DEPTH_STENCIL -> GL_DEPTH24_STENCIL8
            else -> format
        }
    }

    /**
     * Rewrites some legacy query names before the driver is asked. GL_POINT_SIZE_RANGE becomes
     * GL_ALIASED_POINT_SIZE_RANGE, and both texture-unit limits share one numeric replacement.
     */
    private fun translatePname(pname: Int): Int {
        return when (pname) {
            GL_POINT_SIZE_RANGE -> GL_ALIASED_POINT_SIZE_RANGE
            GL_MAX_TEXTURE_UNITS, GL_MAX_TEXTURE_COORDS -> 34930
            else -> pname
        }
    }

    fun glGetError(): Int = gl.getError()

    /**
     * GL_VERSION is reported as 2.1.0 with the driver's own version string appended, so a caller
     * parsing the leading number reads 2.1. GL_EXTENSIONS always comes back empty, which leaves
     * hasExtension as the way to test extensions. A null driver answer becomes an empty string.
     */
    fun glGetString(name: Int): String? {
        if (name == GL_VERSION) {
            val string = gl.getString(GL_VERSION) ?: ""
            return "2.1.0 634HD on $string"
        } else if (name == GL_EXTENSIONS) {
            return ""
        }
        return gl.getString(name) ?: ""
    }

    /**
     * GL_PROGRAM_ERROR_POSITION_ARB comes from the emulated ARB program state. The light and
     * texture-unit limits are fixed at 8 and 3, matching the light indices and the three units
     * state tracks. Everything else is asked of the driver after translatePname. The count of ints
     * copied back is four for the viewport and scissor box, two for the numbered pname, and one
     * otherwise.
     */
    fun glGetIntegerv(pname: Int, data: IntArray?, offset: Int) {
        if (pname == GL_PROGRAM_ERROR_POSITION_ARB) {
            data?.set(offset, state.arbErrorPosition)
            return
        }
        if (data == null) {
            return
        }
        when (pname) {
            GL_MAX_LIGHTS -> {
                data[offset] = 8
                return
            }
            GL_MAX_TEXTURE_UNITS -> {
                data[offset] = 3
                return
            }
        }
        val values = when (pname) {
            3386 -> 2
            GL_VIEWPORT, GL_SCISSOR_BOX -> 4
            else -> 1
        }
        // The driver writes its answer into native scratch memory; 64 bytes covers the four ints
        // that are the most any branch here reads back.
        val address = GlScratch.space(64)
        GL33C.nglGetIntegerv(translatePname(pname), address)
        GlScratch.readInts(data, offset, values)
    }

    /**
     * The three matrix queries are answered from the emulated matrix stack, because a core profile
     * keeps no fixed-function matrices. The texture matrix used is the one for
     * matrixStack.textureUnit, which glActiveTexture keeps in step. Other pnames go to the driver
     * and return two floats for the point size ranges and one otherwise.
     */
    fun glGetFloatv(pname: Int, data: FloatArray?, offset: Int) {
        when (pname) {
            GL_MODELVIEW_MATRIX_PNAME -> {
                val m = state.matrixStack.modelview()
                for (i in m.indices) {
                    data?.set(offset + i, m[i])
                }
                return
            }
            GL_PROJECTION_MATRIX_PNAME -> {
                val m = state.matrixStack.projection()
                for (i in m.indices) {
                    data?.set(offset + i, m[i])
                }
                return
            }
            GL_TEXTURE_MATRIX_PNAME -> {
                val m = state.matrixStack.textureMatrix(state.matrixStack.textureUnit)
                for (i in m.indices) {
                    data?.set(offset + i, m[i])
                }
                return
            }
        }

        if (data == null) {
            return
        }
        val address = GlScratch.space(64)
        GL33C.nglGetFloatv(translatePname(pname), address)
        val values = when (pname) {
            GL_POINT_SIZE_RANGE, GL_ALIASED_POINT_SIZE_RANGE -> 2
            else -> 1
        }
        GlScratch.readFloats(data, offset, values)
    }

    /**
     * Each new driver texture gets a small integer id from state.textures, and that id is written
     * to data. Every texture call takes these ids, not driver handles.
     */
    fun glGenTextures(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            val id = state.textures.allocate(gl.createTexture()!!)
            data?.set(offset + i, id)
        }
    }

    /**
     * Any id found in data is released from the table, whether or not it maps to a texture.
     * Nothing happens when data is null.
     */
    fun glDeleteTextures(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            if (data != null) {
                val id = data[offset + i]
                val texture = state.textures.get(id)
                if (texture != null) {
                    gl.deleteTexture(texture)
                }
                state.textures.release(id)
            }
        }
    }

    /**
     * The 2D binding per unit is cached in state.boundTexture2D, and the driver call is skipped
     * when it would rebind the same texture. Cube-map and other binds always reach the driver.
     * Binding also records fixed as the unit's textureTarget and marks the environment dirty when
     * it differs. Texture 0 unbinds.
     */
    fun glBindTexture(target: Int, texture: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlBindTextureInlinedExecClosure(target, texture))
        } else {
            val fixed = fixTarget(target)
            val tex = if (texture == 0) null else state.textures.get(texture)
            val unit = state.activeTextureUnit
            if (fixed == GL_TEXTURE_2D) {
                if (state.boundTexture2D[unit] != tex) {
                    gl.bindTexture(fixed, tex)
                }
                // The cache is written even when the driver call was skipped, so it always matches
                // the last requested binding.
                state.boundTexture2D[unit] = tex
            } else {
                gl.bindTexture(fixed, tex)
                when (fixed) {
                    GL_TEXTURE_CUBE_MAP -> state.boundTextureCubeMap[unit] = tex
                    GL_TEXTURE_3D -> state.boundTexture3D[unit] = tex
                }
            }
            texturingUnitIndex()?.let {
                if (state.textureTarget[it] != fixed) {
                    state.textureTarget[it] = fixed
                    state.texEnvDirty[it] = true
                }
            }
        }
    }

    /**
     * Core profiles have no GL_GENERATE_MIPMAP, so it becomes a flag on the bound texture object,
     * which texImage2D and texSubImage2D check after level-0 uploads. GL_CLAMP, also absent from
     * core, is replaced by GL_CLAMP_TO_EDGE wherever it appears as param.
     */
    fun glTexParameteri(target: Int, pname: Int, param: Int) {
        if (pname == GL_GENERATE_MIPMAP) {
            val texture = state.boundTextureFor(fixTarget(target))
            if (texture != null) {
                texture.generateMipmap = param != 0
            }
            return
        }
        gl.texParameteri(fixTarget(target), pname, if (param == GL_CLAMP) GL_CLAMP_TO_EDGE else param)
    }

    /**
     * Handles the mipmap flag the same way as the int form; no GL_CLAMP substitution is done for
     * float parameters.
     */
    fun glTexParameterf(target: Int, pname: Int, param: Float) {
        if (pname == GL_GENERATE_MIPMAP) {
            val texture = state.boundTextureFor(fixTarget(target))
            if (texture != null) {
                texture.generateMipmap = param != 0f
            }
            return
        }
        gl.texParameterf(fixTarget(target), pname, param)
    }

    fun glGenerateMipmapEXT(target: Int) {
        gl.generateMipmap(fixTarget(target))
    }

    /**
     * Keeps three copies of the unit in step: state.activeTextureUnit for the per-unit arrays,
     * matrixStack.textureUnit for texture-matrix calls, and the driver's active unit. texture is
     * an enum such as GL_TEXTURE1, so the index is texture - GL_TEXTURE0.
     */
    fun glActiveTexture(texture: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlActiveTextureInlinedExecClosure(texture))
        } else {
            state.activeTextureUnit = texture - GL_TEXTURE0
            state.matrixStack.textureUnit = state.activeTextureUnit
            gl.activeTexture(texture)
        }
    }

    fun glClientActiveTexture(texture: Int) {
    }

    /**
     * Only units 0 and 1 have current coordinates. Unit 0 shares currentTexCoord with glTexCoord;
     * unit 1 uses currentTexCoord1, which bindClientArrays sends as the constant of attribute 4.
     * Calls for other units do nothing.
     */
    fun glMultiTexCoord2f(target: Int, s: Float, t: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlMultiTexCoord2fInlinedExecClosure(target, s, t))
        } else {
            when (target - GL_TEXTURE0) {
                0 -> {
                    state.currentTexCoord[0] = s
                    state.currentTexCoord[1] = t
                    state.currentTexCoord[2] = 0f
                }
                1 -> {
                    state.currentTexCoord1[0] = s
                    state.currentTexCoord1[1] = t
                    state.currentTexCoord1[2] = 0f
                }
            }
        }
    }

    fun glMultiTexCoord2i(target: Int, s: Int, t: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlMultiTexCoord2iInlinedExecClosure(target, s, t))
        } else {
            when (target - GL_TEXTURE0) {
                0 -> {
                    state.currentTexCoord[0] = s.toFloat()
                    state.currentTexCoord[1] = t.toFloat()
                    state.currentTexCoord[2] = 0f
                }
                1 -> {
                    state.currentTexCoord1[0] = s.toFloat()
                    state.currentTexCoord1[1] = t.toFloat()
                    state.currentTexCoord1[2] = 0f
                }
            }
        }
    }

    fun glMultiTexCoord3i(target: Int, s: Int, t: Int, r: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlMultiTexCoord3iInlinedExecClosure(target, s, t, r))
        } else {
            when (target - GL_TEXTURE0) {
                0 -> {
                    state.currentTexCoord[0] = s.toFloat()
                    state.currentTexCoord[1] = t.toFloat()
                    state.currentTexCoord[2] = r.toFloat()
                }
                1 -> {
                    state.currentTexCoord1[0] = s.toFloat()
                    state.currentTexCoord1[1] = t.toFloat()
                    state.currentTexCoord1[2] = r.toFloat()
                }
            }
        }
    }

    /**
     * A 1D image is uploaded as a GL_TEXTURE_2D image one texel high through the 2D byte path.
     */
    fun glTexImage1Dub(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        border: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        glTexImage2Dub(GL_TEXTURE_2D, level, internalFormat, width, 1, border, format, type, data, offset)
    }

    /**
     * Null data allocates storage without contents and reaches texImage2D as address 0. Otherwise
     * the bytes are staged in native scratch memory, with room for the row padding that imageBytes
     * computes.
     */
    fun glTexImage2Dub(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        border: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        val address = if (data == null) {
            0L
        } else {
            GlScratch.bytes(data, offset, reserve = imageBytes(width, height, 1, format, type))
        }
        texImage2D(fixTarget(target), level, internalFormat, width, height, format, type, address)
    }

    fun glTexImage2Di(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        border: Int,
        format: Int,
        type: Int,
        data: IntArray?,
        offset: Int
    ) {
        // Int and float data are staged without the alignment reserve that the byte path passes.
        val address = if (data == null) 0L else GlScratch.ints(data, offset)
        texImage2D(fixTarget(target), level, internalFormat, width, height, format, type, address)
    }

    fun glTexImage2Df(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        border: Int,
        format: Int,
        type: Int,
        data: FloatArray?,
        offset: Int
    ) {
        val address = if (data == null) 0L else GlScratch.floats(data, offset)
        texImage2D(fixTarget(target), level, internalFormat, width, height, format, type, address)
    }

    /**
     * Uploads with the legacy formats translated for core, always sending border 0. After a
     * level-0 upload it swizzles the texture back to its legacy channel layout and records the
     * internal format and size in state. It also generates mipmaps when the bound texture has the
     * flag set and real data was given.
     */
    private fun texImage2D(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        address: Long
    ) {
        gl.texImage2D(
            target,
            level,
            coreInternalFormat(internalFormat),
            width,
            height,
            0,
            coreFormat(format),
            type,
            address
        )

        if (level == 0) {
            applySwizzle(target, internalFormat)
            state.recordTextureInternalFormat(target, internalFormat)
            state.recordTextureSize(target, width, height)
            val texture = state.boundTextureFor(target)
            // Address 0 means no data, so allocating empty storage never triggers mipmap
            // generation.
            if (texture != null && texture.generateMipmap && address != 0L) {
                gl.generateMipmap(target)
            }
        }
    }

    /**
     * Unlike the 2D path, target is passed as given and level 0 only applies the swizzle; no size,
     * format or mipmap bookkeeping is done.
     */
    fun glTexImage3Dub(
        target: Int,
        level: Int,
        internalFormat: Int,
        width: Int,
        height: Int,
        depth: Int,
        border: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        val address = if (data == null) {
            0L
        } else {
            GlScratch.bytes(data, offset, reserve = imageBytes(width, height, depth, format, type))
        }
        gl.texImage3D(
            target,
            level,
            coreInternalFormat(internalFormat),
            width,
            height,
            depth,
            0,
            coreFormat(format),
            type,
            address
        )

        if (level == 0) {
            applySwizzle(target, internalFormat)
        }
    }

    /**
     * With null data there is nothing to write, so the call returns before any upload.
     */
    fun glTexSubImage2Dub(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        val address = GlScratch.bytes(data, offset, reserve = imageBytes(width, height, 1, format, type))
        texSubImage2D(fixTarget(target), level, xoffset, yoffset, width, height, format, type, address)
    }

    /**
     * After the update, images of four bytes per pixel also go through replicateSpriteEdges, which
     * may copy their edge pixels into the texels just outside the updated rectangle.
     */
    fun glTexSubImage2Di(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: IntArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        val address = GlScratch.ints(data, offset)
        texSubImage2D(fixTarget(target), level, xoffset, yoffset, width, height, format, type, address)
        if (bytesPerPixel(format, type) == 4) {
            replicateSpriteEdges(fixTarget(target), level, xoffset, yoffset, width, height, format, type, data, offset)
        }
    }

    fun glTexSubImage2Df(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: FloatArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        texSubImage2D(
            fixTarget(target),
            level,
            xoffset,
            yoffset,
            width,
            height,
            format,
            type,
            GlScratch.floats(data, offset)
        )
    }

    /**
     * After every level-0 update, regenerates the mip chain when the bound texture has the mipmap
     * flag, so the smaller levels follow sub-image changes.
     */
    private fun texSubImage2D(
        target: Int,
        level: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        address: Long
    ) {
        gl.texSubImage2D(target, level, x, y, width, height, coreFormat(format), type, address)
        if (level == 0) {
            val texture = state.boundTextureFor(target)
            if (texture != null && texture.generateMipmap) {
                gl.generateMipmap(target)
            }
        }
    }

    /**
     * Applies only to a level-0 image uploaded at the origin that is smaller than its texture. The
     * column at x = w gets a copy of the image's last column, and the row at y = h a copy of its
     * last row, so texels just past the image edge repeat its edge colours. Example: a 30×20 image
     * in a 32×32 texture writes a 1×20 column at (30, 0) and a 31×1 row at (0, 20).
     */
    private fun replicateSpriteEdges(
        target: Int,
        level: Int,
        x: Int,
        y: Int,
        w: Int,
        h: Int,
        format: Int,
        type: Int,
        data: IntArray,
        offset: Int
    ) {
        if (level != 0 || x != 0 || y != 0 || w <= 0 || h <= 0) {
            return
        }
        val texture = state.boundTextureFor(target) ?: return
        if (texture.width < 0) {
            return
        }
        val padRight = w < texture.width
        val padBottom = h < texture.height
        if (!padRight && !padBottom) {
            return
        }
        // Returns when fewer than w × h ints follow offset, so the edge reads below stay inside
        // data.
        if (data.size - offset < w * h) {
            return
        }

        // The pads are uploaded with alignment 4 and row length 0, so each scratch array is read
        // as one tightly packed run. The alignment is set back from unpackAlignment at the end.
        val previousAlignment = unpackAlignment
        gl.pixelStorei(GL_UNPACK_ALIGNMENT, 4)
        gl.pixelStorei(GL_UNPACK_ROW_LENGTH, 0)
        if (padRight) {
            val column = edgeScratch(h)
            for (j in 0 until h) {
                column[j] = data[offset + j * w + (w - 1)]
            }
            gl.texSubImage2D(target, 0, w, 0, 1, h, coreFormat(format), type, GlScratch.ints(column, 0, h))
        }
        if (padBottom) {
            // When both pads apply, the row is one texel longer and its extra last texel repeats
            // the image's bottom-right pixel, which fills the corner at (w, h).
            val rowWidth = if (padRight) w + 1 else w
            val row = edgeScratch(rowWidth)
            for (i in 0 until w) {
                row[i] = data[offset + (h - 1) * w + i]
            }
            if (padRight) {
                row[w] = data[offset + (h - 1) * w + (w - 1)]
            }
            gl.texSubImage2D(target, 0, 0, h, rowWidth, 1, coreFormat(format), type, GlScratch.ints(row, 0, rowWidth))
        }
        gl.pixelStorei(GL_UNPACK_ALIGNMENT, previousAlignment)
    }

    /**
     * Reused buffer for the padding column and row; it is replaced by a larger array when needed
     * and never shrinks.
     */
    private var edgePixels = IntArray(256)

    /**
     * Grows to at least size, doubling when that is larger: a request for 300 with 256 allocated
     * gives 512. Old contents are not cleared, so callers upload only the elements they have just
     * written.
     */
    private fun edgeScratch(size: Int): IntArray {
        if (edgePixels.size < size) {
            edgePixels = IntArray(maxOf(size, edgePixels.size * 2))
        }
        return edgePixels
    }

    /**
     * Copies from the read buffer with the same format translation and level-0 swizzle and
     * bookkeeping as texImage2D, but without mipmap generation.
     */
    fun glCopyTexImage2D(
        target: Int,
        level: Int,
        internalFormat: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        border: Int
    ) {
        val fixed = fixTarget(target)
        gl.copyTexImage2D(fixed, level, coreInternalFormat(internalFormat), x, y, width, height, 0)
        if (level == 0) {
            applySwizzle(fixed, internalFormat)
            state.recordTextureInternalFormat(fixed, internalFormat)
            state.recordTextureSize(fixed, width, height)
        }
    }

    fun glCopyTexSubImage2D(
        target: Int,
        level: Int,
        xoffset: Int,
        yoffset: Int,
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {
        gl.copyTexSubImage2D(fixTarget(target), level, xoffset, yoffset, x, y, width, height)
    }

    /**
     * Debug capture that runs only when the system property client.test.hdWideShot names a file
     * and the read side is the scaled window. It reads the region at full scaled resolution and
     * writes it as a PNG with alpha dropped. With readScale 1 or an empty region it returns
     * without reading.
     */
    fun wideShot(x: Int, y: Int, width: Int, height: Int) {
        val path = System.getProperty("client.test.hdWideShot") ?: return
        val n = readScale
        if (n == 1 || width <= 0 || height <= 0) {
            return
        }
        val w = width * n
        val h = height * n
        val pixels = IntArray(w * h)

        val address = GlScratch.space(pixels.size * 4)

        gl.readPixels(x * n, y * n, w, h, GL_BGRA, GL_UNSIGNED_BYTE, address)

        GlScratch.readInts(pixels, 0, pixels.size)
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (row in 0 until h) {
            for (col in 0 until w) {
                // framebuffer rows are bottom-up, PNG rows top-down
                image.setRGB(col, row, pixels[(h - 1 - row) * w + col] and 0xFFFFFF)
            }
        }
        ImageIO.write(image, "png", File(path))
    }

    /**
     * With readScale 1 it reads straight into data. Otherwise it reads the scaled rectangle and
     * keeps the first pixel of each n×n block, the lowest row and leftmost column in GL order.
     * Example: with n = 2 and width 3, output (row 1, col 2) comes from wide index 1·2·6 + 2·2 =
     * 16, which is row 2, column 4 of the 6-wide read.
     */
    fun glReadPixelsi(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: IntArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        if (width <= 0 || height <= 0) {
            return
        }
        val n = readScale
        if (n == 1) {
            val address = GlScratch.space(width * height * 4)
            gl.readPixels(x, y, width, height, coreFormat(format), type, address)
            GlScratch.readInts(data, offset, width * height)
            return
        }

        val wide = IntArray((width * n) * (height * n))
        val address = GlScratch.space(wide.size * 4)
        gl.readPixels(x * n, y * n, width * n, height * n, coreFormat(format), type, address)
        GlScratch.readInts(wide, 0, wide.size)

        for (row in 0 until height) {
            for (col in 0 until width) {
                data[offset + row * width + col] = wide[row * n * (width * n) + col * n]
            }
        }
    }

    /**
     * Unlike glReadPixelsi, the coordinates reach the driver without readScale, and the byte count
     * comes from bytesPerPixel for the given format and type.
     */
    fun glReadPixelsub(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        if (width <= 0 || height <= 0) {
            return
        }
        val bytes = width * height * bytesPerPixel(format, type)
        val address = GlScratch.space(bytes + 64)
        gl.readPixels(x, y, width, height, coreFormat(format), type, address)
        GlScratch.readBytes(data, offset, bytes)
    }

    fun glCopyTexSubImage3D( target: Int, level: Int, xoffset: Int, yoffset: Int, zoffset: Int, x: Int, y: Int, width: Int, height: Int) {
        gl.copyTexSubImage3D(target, level, xoffset, yoffset, zoffset, x, y, width, height)
    }

    /**
     * The scratch is sized to the bytes left in data after offset, and the result is copied back
     * from there.
     */
    fun glGetTexImageub(
        target: Int,
        level: Int,
        format: Int,
        type: Int,
        data: ByteArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        val address = GlScratch.space(data.size - offset)
        GL33C.nglGetTexImage(fixTarget(target), level, coreFormat(format), type, address)
        GlScratch.readBytes(data, offset)
    }

    /**
     * The scratch is sized in bytes for the ints left in data after offset, at four bytes each.
     */
    fun glGetTexImagei(
        target: Int,
        level: Int,
        format: Int,
        type: Int,
        data: IntArray?,
        offset: Int
    ) {
        if (data == null) {
            return
        }
        val bytes = (data.size - offset) * 4
        val address = GlScratch.space(bytes)
        GL33C.nglGetTexImage(fixTarget(target), level, coreFormat(format), type, address)
        GlScratch.readInts(data, offset)
    }

    /**
     * Buffers use the same id-table scheme as textures, through state.buffers.
     */
    fun glGenBuffersARB(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            val id = state.buffers.allocate(gl.createBuffer())
            data?.set(offset + i, id)
        }
    }

    fun glDeleteBuffersARB(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            if (data != null) {
                val id = data[offset + i]
                val buffer = state.buffers.get(id)
                if (buffer != null) {
                    gl.deleteBuffer(buffer)
                }
                state.buffers.release(id)
            }
        }
    }

    /**
     * The array and element bindings are mirrored in state. bindClientArrays and glDrawArrays
     * temporarily bind other buffers and restore these afterwards, and bufferWritten uses them to
     * find the buffer being written. Buffer 0 unbinds.
     */
    fun glBindBufferARB(target: Int, buffer: Int) {
        val buf = if (buffer == 0) null else state.buffers.get(buffer)
        gl.bindBuffer(target, buf)
        when (target) {
            GL_ARRAY_BUFFER_ARB -> state.boundArrayBuffer = buf
            GL_ELEMENT_ARRAY_BUFFER_ARB -> state.boundElementArrayBuffer = buf
        }
    }

    /**
     * Every buffer write first goes through bufferWritten, which lets shadows react and bumps the
     * buffer's version, even when no data is given. Address 0 allocates size bytes without
     * contents.
     */
    fun glBufferDataARBa(target: Int, size: Int, address: Long, usage: Int) {
        bufferWritten(target)
        if (address == 0L) {
            gl.bufferData(target, size, usage)
        } else {
            gl.bufferDataAddress(target, size, address, usage)
        }
    }

    fun glBufferDataARBub(target: Int, size: Int, data: ByteArray?, offset: Int, usage: Int) {
        bufferWritten(target)
        if (data == null) {
            gl.bufferData(target, size, usage)
            return
        }
        gl.bufferData(target, data, offset, size, usage)
    }

    fun glBufferSubDataARBa(target: Int, offset: Int, size: Int, address: Long) {
        bufferWritten(target)
        if (address == 0L) {
            return
        }
        gl.bufferSubDataAddress(target, offset, size, address)
    }

    fun glBufferSubDataARBub(target: Int, offset: Int, size: Int, data: ByteArray?, dataOffset: Int) {
        bufferWritten(target)
        if (data == null) {
            return
        }
        gl.bufferSubData(target, offset, data, dataOffset, size)
    }

    fun glMapBufferARB(target: Int, access: Int): Long = 0
    fun glUnmapBufferARB(target: Int): Boolean = true

    /**
     * Client arrays are emulated as generic vertex attributes. Enabling only sets the flag in
     * state.clientArrays, and bindClientArrays applies it at the next array draw.
     */
    fun glEnableClientState(cap: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlEnableClientStateInlinedExecClosure(cap))
        } else {
            attribForClientState(cap)?.let { loc -> state.clientArrays[loc].enabled = true }
        }
    }

    fun glDisableClientState(cap: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlDisableClientStateInlinedExecClosure(cap))
        } else {
            attribForClientState(cap)?.let { loc -> state.clientArrays[loc].enabled = false }
        }
    }

    /**
     * Fixed attribute locations: vertex 0, colour 1, texture coordinate 2, normal 3. No
     * client-state enum maps to location 4, which bindClientArrays fills with unit 1's coordinate
     * as a constant. Unknown enums return null and are ignored.
     */
    internal fun attribForClientState(cap: Int): Int? {
        return when (cap) {
            GL_VERTEX_ARRAY -> 0
            GL_NORMAL_ARRAY -> 3
            GL_COLOR_ARRAY -> 1
            GL_TEXTURE_COORD_ARRAY -> 2
            else -> null
        }
    }

    /**
     * offset is a byte offset into the array buffer bound at this call, which is captured as
     * sourceBuffer. Binding another buffer later does not change which buffer this array reads
     * from.
     */
    fun glVertexPointer(size: Int, type: Int, stride: Int, offset: Long) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlVertexPointerInlinedExecClosure(size, type, stride, offset))
        } else {
            val p = state.clientArrays[0]
            p.size = size
            p.type = type
            p.stride = stride
            p.offset = offset
            p.sourceBuffer = state.boundArrayBuffer
        }
    }

    fun glColorPointer(size: Int, type: Int, stride: Int, offset: Long) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlColorPointerInlinedExecClosure(size, type, stride, offset))
        } else {
            val p = state.clientArrays[1]
            p.size = size
            p.type = type
            p.stride = stride
            p.offset = offset
            // Unsigned-byte colours are normalized, so 255 reads as 1.0 in the shader; other types
            // are passed unnormalized.
            p.normalized = type == GL_UNSIGNED_BYTE
            p.sourceBuffer = state.boundArrayBuffer
        }
    }

    fun glTexCoordPointer(size: Int, type: Int, stride: Int, offset: Long) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlTexCoordPointerInlinedExecClosure(size, type, stride, offset))
        } else {
            val p = state.clientArrays[2]
            p.size = size
            p.type = type
            p.stride = stride
            p.offset = offset
            p.sourceBuffer = state.boundArrayBuffer
        }
    }

    /**
     * The legacy normal array always has three components, so size is fixed at 3.
     */
    fun glNormalPointer(type: Int, stride: Int, offset: Long) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlNormalPointerInlinedExecClosure(type, stride, offset))
        } else {
            val p = state.clientArrays[3]
            p.size = 3
            p.type = type
            p.stride = stride
            p.offset = offset
            p.sourceBuffer = state.boundArrayBuffer
        }
    }

    /**
     * glDrawArrays and glDrawElements call this before drawing. For each of the five locations it
     * enables or disables the attribute to match the client array. It reissues the pointer only
     * when buffer, size, type, normalization, stride or offset differ from the cached glAttrib
     * values. Disabled locations 1 to 4 get the current colour, coordinates or normal as
     * constants. The array binding is switched only when needed and restored at the end.
     */
    internal fun bindClientArrays() {
        var bound = state.boundArrayBuffer
        for (loc in 0 until 5) {
            val p = state.clientArrays[loc]
            if (p.enabled) {
                if (!state.glAttribEnabled[loc]) {
                    gl.enableVertexAttribArray(loc)
                    state.glAttribEnabled[loc] = true
                }
                val sameSource = state.glAttribBuffer[loc] === p.sourceBuffer &&
                    state.glAttribSize[loc] == p.size &&
                    state.glAttribType[loc] == p.type &&
                    state.glAttribNormalized[loc] == p.normalized &&
                    state.glAttribStride[loc] == p.stride &&
                    state.glAttribOffset[loc] == p.offset
                if (!sameSource) {
                    // glVertexAttribPointer takes its buffer from the current GL_ARRAY_BUFFER
                    // binding, so the source buffer must be bound before the call.
                    if (bound !== p.sourceBuffer) {
                        gl.bindBuffer(GL_ARRAY_BUFFER_ARB, p.sourceBuffer)
                        bound = p.sourceBuffer
                    }
                    gl.vertexAttribPointer(loc, p.size, p.type, p.normalized, p.stride, p.offset)
                    state.glAttribBuffer[loc] = p.sourceBuffer
                    state.glAttribSize[loc] = p.size
                    state.glAttribType[loc] = p.type
                    state.glAttribNormalized[loc] = p.normalized
                    state.glAttribStride[loc] = p.stride
                    state.glAttribOffset[loc] = p.offset
                }
            } else {
                if (state.glAttribEnabled[loc]) {
                    gl.disableVertexAttribArray(loc)
                    state.glAttribEnabled[loc] = false
                }
                when (loc) {
                    1 -> setAttribConstant(loc, state.currentColor, 4)
                    2 -> setAttribConstant(loc, state.currentTexCoord, 3)
                    3 -> setAttribConstant(loc, state.currentNormal, 3)
                    4 -> setAttribConstant(loc, state.currentTexCoord1, 3)
                }
            }
        }
        if (bound !== state.boundArrayBuffer) {
            gl.bindBuffer(GL_ARRAY_BUFFER_ARB, state.boundArrayBuffer)
        }
    }

    /**
     * Skips the driver call when the cached constant already equals v. With size 3 it compares and
     * sends three components and leaves the cached fourth as it was.
     */
    private fun setAttribConstant(loc: Int, v: FloatArray, size: Int) {
        val c = state.glAttribConstant[loc]
        if (c[0] == v[0] && c[1] == v[1] && c[2] == v[2] && (size == 3 || c[3] == v[3])) {
            return
        }
        c[0] = v[0]
        c[1] = v[1]
        c[2] = v[2]
        if (size == 4) {
            c[3] = v[3]
            gl.vertexAttrib4f(loc, v[0], v[1], v[2], v[3])
        } else {
            gl.vertexAttrib3f(loc, v[0], v[1], v[2])
        }
    }

    /**
     * Core profiles have no quads, quad strips or polygons. quadIndices turns those modes into
     * triangle indices, which are streamed into state.quadIndexBuffer and drawn indexed. Every
     * other mode is drawn directly. The caller's element buffer binding is restored afterwards.
     */
    fun glDrawArrays(mode: Int, first: Int, count: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlDrawArraysInlinedExecClosure(mode, first, count))
        } else {
            bindClientArrays()
            state.prepareDraw()

            val indexCount = quadIndices(mode, first, count)
            if (indexCount < 0) {
                gl.drawArrays(mode, first, count)
            } else {
                gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER_ARB, state.quadIndexBuffer)
                // The index buffer is refilled with stream usage on every such draw, sending
                // indexCount ints from the scratch array.
                gl.bufferData(GL_ELEMENT_ARRAY_BUFFER_ARB, quadIndexScratch, indexCount, GL_STREAM_DRAW_ARB)
                gl.drawElements(GL_TRIANGLES, indexCount, GL_UNSIGNED_INT, 0)
                gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER_ARB, state.boundElementArrayBuffer)
            }
        }
    }

    /**
     * Index scratch shared by quadIndices and glDrawArrays. Its size is its capacity, not the
     * number of valid indices, which quadIndices returns.
     */
    internal var quadIndexScratch = IntArray(0)

    /**
     * Starts at exactly the required size when empty, and otherwise doubles from the current size
     * until it fits. Example: size 6 needing 40 grows to 12, 24 and then 48.
     */
    private fun ensureQuadIndexCapacity(required: Int) {
        if (required <= quadIndexScratch.size) {
            return
        }
        var newSize = if (quadIndexScratch.isEmpty()) required else quadIndexScratch.size * 2
        while (newSize < required) {
            newSize *= 2
        }
        quadIndexScratch = IntArray(newSize)
    }

    /**
     * Builds triangle indices for quads, quad strips and polygons into the index scratch
     * and returns their count, or -1 for modes that are drawn natively.
     */
    internal fun quadIndices(mode: Int, first: Int, count: Int): Int {
        // Counts: 10 vertices of GL_QUADS give 2 whole quads and 12 indices, and the 2 leftover
        // vertices are ignored. A 6- or 7-vertex quad strip gives 2 quads, 2·2·3 = 12 indices. A
        // 5-vertex polygon gives 3 triangles, 9 indices. Fewer than 4 strip vertices or 3 polygon
        // vertices give 0.
        val maxOut = when (mode) {
            GL_QUADS -> count / 4 * 6
            GL_QUAD_STRIP -> if (count >= 4) 2 * ((count - 2) / 2) * 3 else 0
            GL_POLYGON -> if (count >= 3) (count - 2) * 3 else 0
            else -> return -1
        }
        ensureQuadIndexCapacity(maxOut)
        var out = 0
        when (mode) {
            GL_QUADS -> {
                // Each quad b to b+3 becomes triangles (b, b+1, b+2) and (b, b+2, b+3), which
                // share the diagonal from b to b+2.
                var i = 0
                while (i + 4 <= count) {
                    val b = first + i
                    quadIndexScratch[out++] = b; quadIndexScratch[out++] = b + 1; quadIndexScratch[out++] = b + 2
                    quadIndexScratch[out++] = b; quadIndexScratch[out++] = b + 2; quadIndexScratch[out++] = b + 3
                    i += 4
                }
            }
            GL_QUAD_STRIP -> {
                var i = 0
                while (i + 4 <= count) {
                    val b = first + i
                    // a[b] b[b+1] c[b+2] d[b+3] -> triangles (a b d)(a d c)
                    quadIndexScratch[out++] = b; quadIndexScratch[out++] = b + 1; quadIndexScratch[out++] = b + 3
                    quadIndexScratch[out++] = b; quadIndexScratch[out++] = b + 3; quadIndexScratch[out++] = b + 2
                    // The strip advances two vertices per quad, so neighbouring quads share an
                    // edge.
                    i += 2
                }
            }
            GL_POLYGON -> {
                // Builds a fan from the first vertex. For 5 vertices: (f, f+1, f+2), (f, f+2,
                // f+3), (f, f+3, f+4).
                var i = 1
                while (i <= count - 2) {
                    quadIndexScratch[out++] = first; quadIndexScratch[out++] = first + i; quadIndexScratch[out++] = first + i + 1
                    i++
                }
            }
        }
        // out is the number of indices written, which equals maxOut for all three modes.
        return out
    }

    /**
     * Finds the buffer bound to target: the element buffer for GL_ELEMENT_ARRAY_BUFFER_ARB, the
     * array buffer for any other target. It lets shadows act before the contents change, then
     * increments the write count that bufferVersion reports. With nothing bound it does nothing.
     */
    private fun bufferWritten(target: Int) {
        val buffer = (if (target == GL_ELEMENT_ARRAY_BUFFER_ARB) state.boundElementArrayBuffer else state.boundArrayBuffer) ?: return
        shadows?.beforeWrite(buffer.id)
        bufferWrites[buffer.id] = (bufferWrites[buffer.id] ?: 0) + 1
    }

    /**
     * Write counts keyed by buffer id; a buffer never written reports version 0.
     */
    private val bufferWrites = HashMap<Int, Int>()

    fun bufferVersion(name: Int): Int = bufferWrites[name] ?: 0

    /**
     * With an element buffer bound, indices is an offset into it and the draw goes straight to the
     * driver. Without one, indices is a native address of client memory: its contents are copied
     * into state.clientElementBuffer and drawn from offset 0. Either way, while shadows is
     * recording with hdScene non-zero and hdGround zero, triangle draws are also passed on with
     * the vertex array layout and current modelview.
     */
    fun glDrawElements(mode: Int, count: Int, type: Int, indices: Long) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlDrawElementsInlinedExecClosure(type, mode, indices, count))
        } else {
            bindClientArrays()
            if (state.boundElementArrayBuffer != null) {
                state.prepareDraw()
                gl.drawElements(mode, count, type, indices)

                val recorder = shadows
                if (recorder != null && recorder.recording && state.hdScene != 0 && state.hdGround == 0 && mode == GL_TRIANGLES) {
                    val p = state.clientArrays[0]
                    if (p.enabled && p.sourceBuffer != null) {
                        val sourceBuffer = p.sourceBuffer ?: return
                        val boundElementArrayBuffer =
                            state.boundElementArrayBuffer ?: return
                        recorder.record(
                            sourceBuffer.id, p.size, p.type,
                            p.stride, p.offset, boundElementArrayBuffer.id,
                            count, type, indices,
                            state.matrixStack.modelview(), state,
                        )
                    }
                }
                return
            }

            // client-memory indices are staged into the client element buffer and drawn indexed
            val bytesPerIndex = when (type) {
                GL_UNSIGNED_BYTE -> 1
                GL_UNSIGNED_SHORT -> 2
                else -> 4
            }

            val recorder = shadows
            if (recorder != null && recorder.recording && state.hdScene != 0 && state.hdGround == 0 && mode == GL_TRIANGLES && indices != 0L) {
                val p = state.clientArrays[0]
                if (p.enabled && p.sourceBuffer != null) {
                    val sourceBuffer = p.sourceBuffer ?: return
                    recorder.recordIndices(
                        sourceBuffer.id, p.size, p.type,
                        p.stride, p.offset, indices,
                        count * bytesPerIndex, count, type,
                        state.matrixStack.modelview(), state,
                    )
                }
            }

            gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER_ARB, state.clientElementBuffer)
            // When indices is 0, nothing is copied and the draw reads whatever the client element
            // buffer already holds. Otherwise count × bytesPerIndex bytes are copied; for example,
            // 300 unsigned shorts copy 600 bytes.
            if (indices != 0L) {
                gl.bufferDataAddress(GL_ELEMENT_ARRAY_BUFFER_ARB, count * bytesPerIndex, indices, GL_STREAM_DRAW_ARB)
            }
            state.prepareDraw()
            gl.drawElements(mode, count, type, 0)
            // The element binding is cleared to null afterwards. That matches this branch, which
            // only runs when no element buffer was bound.
            gl.bindBuffer(GL_ELEMENT_ARRAY_BUFFER_ARB, null)
        }
    }

    /**
     * Mirrors the driver's GL_UNPACK_ALIGNMENT as set through glPixelStorei, starting at GL's
     * default of 4. imageBytes and replicateSpriteEdges read it.
     */
    private var unpackAlignment = 4

    fun glPixelStorei(pname: Int, param: Int) {
        if (pname == GL_UNPACK_ALIGNMENT) {
            unpackAlignment = param
        }
        gl.pixelStorei(pname, param)
    }

    fun glPixelTransferf(pname: Int, param: Float) {
    }

    fun glPixelZoom(xfactor: Float, yfactor: Float) {
    }

    fun glCopyPixels(x: Int, y: Int, width: Int, height: Int, type: Int) {
    }

    fun glDrawPixelsi(width: Int, height: Int, format: Int, type: Int, data: IntArray?, offset: Int) {
    }

    fun glDrawPixelsub(width: Int, height: Int, format: Int, type: Int, data: ByteArray?, offset: Int) {
    }

    /**
     * Framebuffers, and renderbuffers below, use the same id-table scheme as textures.
     */
    fun glGenFramebuffersEXT(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            val id = state.framebuffers.allocate(gl.createFramebuffer()!!)
            data?.set(offset + i, id)
        }
    }

    fun glDeleteFramebuffersEXT(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            if (data != null) {
                val id = data[offset + i]
                val framebuffer = state.framebuffers.get(id)
                if (framebuffer != null) {
                    gl.deleteFramebuffer(framebuffer)
                }
                state.framebuffers.release(id)
            }
        }
    }

    /**
     * GL_FRAMEBUFFER sets both sides, GL_READ_FRAMEBUFFER only the read side, and
     * GL_DRAW_FRAMEBUFFER only the draw side, as in GL. When the draw side switches between window
     * and framebuffer, drawScale changes, so the stored viewport and scissor are reissued.
     * Example: with windowScale 2, binding a framebuffer turns a 640×480 viewport from 1280×960
     * back into 640×480.
     */
    fun glBindFramebufferEXT(target: Int, framebuffer: Int) {
        val fb = if (framebuffer == 0) null else state.framebuffers.get(framebuffer)
        gl.bindFramebuffer(target, fb)
        state.boundFramebuffer = fb
        if (target != GL_DRAW_FRAMEBUFFER) {
            readFramebuffer = fb
        }
        if (target != GL_READ_FRAMEBUFFER) {
            val scaleChanged = (drawFramebuffer == null) != (fb == null)
            drawFramebuffer = fb
            if (scaleChanged && windowScale != 1) {
                applyViewport()
                applyScissor()
            }
        }
    }

    fun glFramebufferTexture2DEXT(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) {
        val tex = if (texture == 0) null else state.textures.get(texture)
        gl.framebufferTexture2D(target, attachment, fixTarget(textarget), tex, level)
    }

    /**
     * The texture layer is attached through framebufferTextureLayer, with zoffset choosing the
     * layer; textarget plays no part in that call.
     */
    fun glFramebufferTexture3DEXT(
        target: Int,
        attachment: Int,
        textarget: Int,
        texture: Int,
        level: Int,
        zoffset: Int
    ) {
        val tex = if (texture == 0) null else state.textures.get(texture)
        gl.framebufferTextureLayer(target, attachment, tex, level, zoffset)
    }

    fun glFramebufferRenderbufferEXT(target: Int, attachment: Int, renderbuffertarget: Int, renderbuffer: Int) {
        val rb = if (renderbuffer == 0) null else state.renderbuffers.get(renderbuffer)
        gl.framebufferRenderbuffer(target, attachment, renderbuffertarget, rb)
    }

    fun glCheckFramebufferStatusEXT(target: Int): Int = gl.checkFramebufferStatus(target)

    /**
     * Source coordinates are scaled by readScale and destination coordinates by drawScale, each on
     * its own. Example: with windowScale 2, a blit of 0..640 from a framebuffer to the window
     * keeps the source at 0..640 and sends the destination as 0..1280.
     */
    fun glBlitFramebufferEXT(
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
        val r = readScale
        val d = drawScale
        gl.blitFramebuffer(
            srcX0 * r,
            srcY0 * r,
            srcX1 * r,
            srcY1 * r,
            dstX0 * d,
            dstY0 * d,
            dstX1 * d,
            dstY1 * d,
            mask,
            filter,
        )
    }

    fun glDrawBuffer(mode: Int) {
        gl.drawBuffer(mode)
    }

    fun glDrawBuffersARB(n: Int, data: IntArray?, offset: Int) {
        gl.drawBuffers(slice(data, offset, n))
    }

    fun glReadBuffer(mode: Int) {
        gl.readBuffer(mode)
    }

    fun glGenRenderbuffersEXT(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            val id = state.renderbuffers.allocate(gl.createRenderbuffer()!!)
            data?.set(offset + i, id)
        }
    }

    fun glDeleteRenderbuffersEXT(n: Int, data: IntArray?, offset: Int) {
        for (i in 0 until n) {
            if (data != null) {
                val id = data[offset + i]
                val renderbuffer = state.renderbuffers.get(id)
                if (renderbuffer != null) {
                    gl.deleteRenderbuffer(renderbuffer)
                }
                state.renderbuffers.release(id)
            }
        }
    }

    fun glBindRenderbufferEXT(target: Int, renderbuffer: Int) {
        gl.bindRenderbuffer(target, if (renderbuffer == 0) null else state.renderbuffers.get(renderbuffer))
    }

    fun glRenderbufferStorageEXT(target: Int, internalFormat: Int, width: Int, height: Int) {
        gl.renderbufferStorage(target, sizedInternalFormat(internalFormat), width, height)
    }

    fun glRenderbufferStorageMultisampleEXT(
        target: Int,
        samples: Int,
        internalFormat: Int,
        width: Int,
        height: Int
    ) {
        gl.renderbufferStorageMultisample(target, samples, sizedInternalFormat(internalFormat), width, height)
    }

    /**
     * ARB handle-based shader and program objects are emulated with long handles from
     * state.glObjects, each mapping to a driver shader or program. A shader remembers its type,
     * which is used to translate its source and to tell at link time whether a vertex shader is
     * attached. A failed create returns handle 0.
     */
    fun glCreateShaderObjectARB(type: Int): Long {
        val shader = gl.createShader(type) ?: return 0L
        return state.glObjects.allocate(ShaderOrProgram.Shader(shader, type))
    }

    fun glShaderSourceARB(handle: Long, source: String?) {
        val obj = state.glObjects.get(handle) as? ShaderOrProgram.Shader ?: return
        // Legacy GLSL passes through translateLegacyGlsl with the shader's type before the driver
        // sees it. A null source is translated as an empty string.
        gl.shaderSource(obj.shader, translateLegacyGlsl(source ?: "", obj.type))
    }

    /**
     * Raw source bytes are decoded as UTF-8 by decodeToString before translation.
     */
    fun glShaderSourceRawARB(handle: Long, source: ByteArray?) {
        val obj = state.glObjects.get(handle) as? ShaderOrProgram.Shader ?: return
        gl.shaderSource(obj.shader, translateLegacyGlsl(source?.decodeToString() ?: "", obj.type))
    }

    fun glCompileShaderARB(handle: Long) {
        (state.glObjects.get(handle) as? ShaderOrProgram.Shader)?.let { shader ->
            gl.compileShader(shader.shader)
        }
    }

    fun glCreateProgramObjectARB(): Long {
        val program = gl.createProgram() ?: return 0L
        return state.glObjects.allocate(ShaderOrProgram.Program(program))
    }

    /**
     * attachedTypes gains the shader's type on attach and loses it on detach, so glLinkProgramARB
     * can tell whether a vertex shader is present.
     */
    fun glAttachObjectARB(programHandle: Long, shaderHandle: Long) {
        val obj = state.glObjects.get(programHandle) as? ShaderOrProgram.Program ?: return
        val shaderObj = state.glObjects.get(shaderHandle) as? ShaderOrProgram.Shader ?: return
        gl.attachShader(obj.program, shaderObj.shader)
        obj.attachedTypes += shaderObj.type
    }

    fun glDetachObjectARB(programHandle: Long, shaderHandle: Long) {
        val obj = state.glObjects.get(programHandle) as? ShaderOrProgram.Program ?: return
        val shaderObj = state.glObjects.get(shaderHandle) as? ShaderOrProgram.Shader ?: return
        gl.detachShader(obj.program, shaderObj.shader)
        obj.attachedTypes -= shaderObj.type
    }

    /**
     * A program linked without a vertex shader of its own gets state.syntheticVertexShader
     * attached. hasSyntheticVertexShader stops it from being attached again on relinks.
     * CompatUniformLocations is rebuilt after every link, because uniform locations are known only
     * once a program is linked.
     */
    fun glLinkProgramARB(handle: Long) {
        (state.glObjects.get(handle) as? ShaderOrProgram.Program)?.let { obj ->
            if (GL_VERTEX_SHADER !in obj.attachedTypes && !obj.hasSyntheticVertexShader) {
                gl.attachShader(obj.program, state.syntheticVertexShader)
                obj.hasSyntheticVertexShader = true
            }
            gl.linkProgram(obj.program)
            obj.compat = CompatUniformLocations(gl, obj.program)
        }
    }

    /**
     * state.useProgram receives the driver program, or null for handle 0 or a handle that is not a
     * program. The program and its wrapper object are also kept in state.
     */
    fun glUseProgramObjectARB(handle: Long) {
        val obj = if (handle == 0L) {
            null
        } else {
            state.glObjects.get(handle) as? ShaderOrProgram.Program
        }
        state.useProgram(obj?.program)
        state.boundProgram = obj?.program
        state.boundProgramObj = obj
    }

    /**
     * A handle that maps to nothing returns without releasing anything. A known handle deletes the
     * driver object and then frees its slot.
     */
    fun glDeleteObjectARB(handle: Long) {
        when (val obj = state.glObjects.get(handle) as ShaderOrProgram?) {
            is ShaderOrProgram.Program -> gl.deleteProgram(obj.program)
            is ShaderOrProgram.Shader -> gl.deleteShader(obj.shader)
            null -> return
        }
        state.glObjects.release(handle)
    }

    /**
     * GL_OBJECT_INFO_LOG_LENGTH_ARB is the log length plus one for the terminating zero that the
     * ARB interface counts, so an empty or missing log reports 1. Other pnames are asked of the
     * driver, and an unknown handle reports 0.
     */
    fun glGetObjectParameterivARB(handle: Long, pname: Int, data: IntArray?, offset: Int) {
        val obj = state.glObjects.get(handle) as ShaderOrProgram?
        if (pname == GL_OBJECT_INFO_LOG_LENGTH_ARB) {
            val infoLog = when (obj) {
                is ShaderOrProgram.Program -> gl.getProgramInfoLog(obj.program)
                is ShaderOrProgram.Shader -> gl.getShaderInfoLog(obj.shader)
                null -> null
            }
            data?.set(offset, (infoLog?.length ?: 0) + 1)
            return
        }

        val parameter = when (obj) {
            is ShaderOrProgram.Program -> gl.getProgramParameter(obj.program, pname)
            is ShaderOrProgram.Shader -> gl.getShaderParameter(obj.shader, pname)
            null -> 0
        }
        data?.set(offset, parameter)
    }

    /**
     * Copies at most maxLength bytes of the UTF-8 encoded log, without a terminating zero, and
     * reports that count through length. An unknown handle yields an empty log and a length of 0.
     */
    fun glGetInfoLogARB(
        handle: Long,
        maxLength: Int,
        length: IntArray?,
        lengthOffset: Int,
        infoLog: ByteArray?,
        infoLogOffset: Int
    ) {
        val log = when (val obj = state.glObjects.get(handle) as ShaderOrProgram?) {
            is ShaderOrProgram.Program -> gl.getProgramInfoLog(obj.program)
            is ShaderOrProgram.Shader -> gl.getShaderInfoLog(obj.shader)
            null -> null
        } ?: ""
        val bytes = log.encodeToByteArray()
        val n = minOf(bytes.size, maxLength)
        length?.set(lengthOffset, n)
        if (infoLog != null) {
            for (i in 0 until n) {
                infoLog[infoLogOffset + i] = bytes[i]
            }
        }
    }

    /**
     * Only the error position is answered from state; every other query reports 0.
     */
    fun glGetProgramivARB(target: Int, pname: Int, data: IntArray?, offset: Int) {
        if (pname == GL_PROGRAM_ERROR_POSITION_ARB) {
            data?.set(offset, state.arbErrorPosition)
            return
        }
        data?.set(offset, 0)
    }

    /**
     * Returns -1, GL's value for an unknown uniform, when the handle is not a program.
     */
    fun glGetUniformLocationARB(handle: Long, name: String?): Int {
        val program = (state.glObjects.get(handle) as? ShaderOrProgram.Program)?.program ?: return -1
        return gl.getUniformLocation(program, name ?: "")
    }

    /**
     * Uniform calls go to whichever program the driver has current, so glUseProgramObjectARB must
     * run first.
     */
    fun glUniform1iARB(location: Int, v0: Int) {
        gl.uniform1i(location, v0)
    }

    fun glUniform1fARB(location: Int, v0: Float) {
        gl.uniform1f(location, v0)
    }

    fun glUniform2fARB(location: Int, v0: Float, v1: Float) {
        gl.uniform2f(location, v0, v1)
    }

    fun glUniform3fARB(location: Int, v0: Float, v1: Float, v2: Float) {
        gl.uniform3f(location, v0, v1, v2)
    }

    fun glUniform4fARB(location: Int, v0: Float, v1: Float, v2: Float, v3: Float) {
        gl.uniform4f(location, v0, v1, v2, v3)
    }

    /**
     * Takes count matrices as 4·count floats from offset; for example, count 2 reads 8 floats.
     */
    fun glUniformMatrix2fvARB(location: Int, count: Int, transpose: Boolean, data: FloatArray?, offset: Int) {
        gl.uniformMatrix2fv(location, transpose, slice(data, offset, 4 * count))
    }

    fun glUniformMatrix3fvARB(location: Int, count: Int, transpose: Boolean, data: FloatArray?, offset: Int) {
        gl.uniformMatrix3fv(location, transpose, slice(data, offset, 9 * count))
    }

    fun glUniformMatrix4fvARB(location: Int, count: Int, transpose: Boolean, data: FloatArray?, offset: Int) {
        gl.uniformMatrix4fv(location, transpose, slice(data, offset, 16 * count))
    }

    /**
     * ARB assembly programs are held as ArbProgramRuntime objects under integer ids. Only the
     * vertex target is bound, loaded or given parameters here.
     */
    fun glGenProgramARB(): Int = state.arbPrograms.allocate(ArbProgramRuntime())

    fun glDeleteProgramARB(id: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlDeleteProgramARBInlinedExecClosure(id))
        } else {
            val runtime = state.arbPrograms.get(id)
            if (runtime != null) {
                runtime.delete(state.gl)
            }
            state.arbPrograms.release(id)
        }
    }

    /**
     * A bind for any target other than GL_VERTEX_PROGRAM_ARB is accepted and changes nothing.
     */
    fun glBindProgramARB(target: Int, id: Int) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlBindProgramARBInlinedExecClosure(target, id))
        } else {
            if (target == GL_VERTEX_PROGRAM_ARB) {
                state.boundVertexProgram = if (id == 0) null else state.arbPrograms.get(id)
            }
        }
    }

    fun glProgramStringARB(target: Int, format: Int, text: String?) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlProgramStringARBInlinedExecClosure(target, format, text))
        } else {
            loadArbProgram(target, format, text, 0)
        }
    }

    /**
     * Raw text is decoded and cut at the first NUL, so a zero-terminated byte array loads only its
     * text. A null array sets the error position to 0 and loads nothing.
     */
    fun glProgramRawARB(target: Int, format: Int, text: ByteArray?) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlProgramRawARBInlinedExecClosure(text, target, format))
        } else {
            if (text == null) {
                state.arbErrorPosition = 0
            } else {
                loadArbProgram(target, format, text.decodeToString().substringBefore('\u0000'), 0)
            }
        }
    }

    /**
     * Reports through state.arbErrorPosition, where -1 means success, following the ARB program
     * convention. A vertex program with ASCII format and non-empty text is loaded into the bound
     * runtime, and on failure the runtime's errorLine becomes the position. Other formats, empty
     * text or no bound program give position 0. The program cache is invalidated after every load
     * attempt, whether or not it succeeded.
     */
    internal fun loadArbProgram(target: Int, format: Int, text: String?, line: Int) {
        if (target != GL_VERTEX_PROGRAM_ARB) {
            // Fragment programs are accepted as no-ops and report success through -1. Any other
            // target reports the given line.
            state.arbErrorPosition = if (target == GL_FRAGMENT_PROGRAM_ARB) -1 else line
            return
        }

        if (format != GL_PROGRAM_FORMAT_ASCII_ARB || text.isNullOrEmpty()) {
            state.arbErrorPosition = 0
            return
        }
        val runtime = state.boundVertexProgram
        if (runtime == null) {
            state.arbErrorPosition = 0
            return
        }
        // The position is set to -1 before loading, so it stays -1 when the load succeeds.
        state.arbErrorPosition = -1
        val loaded = runtime.loadSource(state.gl, text, line)
        state.invalidateProgramCache()
        if (!loaded) {
            state.arbErrorPosition = runtime.errorLine
        }
    }

    /**
     * Sets a local parameter of the bound vertex program. With no program bound, or a target other
     * than the vertex target, nothing happens.
     */
    fun glProgramLocalParameter4fARB(target: Int, index: Int, x: Float, y: Float, z: Float, w: Float) {
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlProgramLocalParameter4fARBInlinedExecClosure(target, index, x, y, z, w))
        } else {
            if (target != GL_VERTEX_PROGRAM_ARB) {
                return
            }
            val runtime = state.boundVertexProgram
            runtime?.setLocalParameter(index, x, y, z, w)
        }
    }

    /**
     * The four values are range-checked and read before the recording check. The recorded closure
     * therefore holds plain floats, and a call with a bad offset or a non-vertex target is never
     * recorded.
     */
    fun glProgramLocalParameter4fvARB(target: Int, index: Int, data: FloatArray?, offset: Int) {
        if (target != GL_VERTEX_PROGRAM_ARB || data == null || offset < 0 || offset + 4 > data.size) {
            return
        }
        val x = data[offset]
        val y = data[offset + 1]
        val z = data[offset + 2]
        val w = data[offset + 3]
        if (state.displayLists.isRecording) {
            state.displayLists.record(HdGlGlProgramLocalParameter4fvARBInlinedExecClosure(index, x, y, z, w))
        } else {
            val runtime = state.boundVertexProgram
            runtime?.setLocalParameter(index, x, y, z, w)
        }
    }

    private const val GL_INTENSITY = 0x8049
    private const val GL_ALPHA8 = 0x803C
    private const val GL_LUMINANCE8 = 0x8040
    private const val GL_LUMINANCE8_ALPHA8 = 0x8045
    private const val GL_INTENSITY8 = 0x804B
    private const val GL_BGR = 0x80E0
    private const val GL_CLAMP = 0x2900
    private const val GL_GENERATE_MIPMAP = 0x8191
    /**
     * The only attribute mask bit that glPushAttrib tests.
     */
    private const val GL_VIEWPORT_BIT = 0x00000800

    private const val GL_BGRA = 0x80E1
    private const val GL_RGBA = 0x1908
    private const val GL_UNSIGNED_INT_8_8_8_8_REV = 0x8367
    private const val GL_RGB = 0x1907
    private const val GL_COLOR_BUFFER_BIT = 0x4000
    private const val GL_SCISSOR_TEST = 0x0C11
    private const val GL_COLOR_CLEAR_VALUE = 0x0C22
    private const val GL_COLOR_WRITEMASK = 0x0C23
    private const val GL_FRAMEBUFFER = 0x8D40
    private const val GL_FRAMEBUFFER_BINDING = 0x8CA6

    private const val GL_MAX_TEXTURE_UNITS = 0x84E2
    private const val GL_MAX_LIGHTS = 0x0D31
    private const val GL_MAX_TEXTURE_COORDS = 0x8871
    private const val GL_POINT_SIZE_RANGE = 0x0B12
    private const val GL_UNPACK_ROW_LENGTH = 0x0CF2
    private const val GL_UNPACK_ALIGNMENT = 0x0CF5
    private const val GL_LUMINANCE_ALPHA = 0x190A
    private const val GL_LUMINANCE = 0x1909
    private const val GL_ALPHA = 0x1906
    private const val GL_READ_FRAMEBUFFER = 0x8CA8
    private const val GL_DRAW_FRAMEBUFFER = 0x8CA9
    private const val GL_COLOR_ATTACHMENT0 = 0x8CE0
    private const val GL_NEAREST = 0x2600
    private const val GL_RGBA8 = 0x8058
    private const val GL_TEXTURE_MIN_FILTER = 0x2801
    private const val GL_TEXTURE_MAG_FILTER = 0x2800
    private const val GL_RASTERIZER_DISCARD = 0x8C89
    private const val GL_PACK_ALIGNMENT = 0x0D05
    private const val GL_UNSIGNED_INT_8_8_8_8 = 0x8035
    internal const val GL_UNSIGNED_BYTE = 0x1401
    private const val GL_CUBE_MAP_POSITIVE_X = 0x8515
    private const val GL_CUBE_MAP_NEGATIVE_Z = 0x851A

    /**
     * Query names for the three fixed-function matrices, which glGetFloatv answers from the
     * emulated matrix stack.
     */
    private const val GL_MODELVIEW_MATRIX_PNAME = 0x0BA6
    private const val GL_PROJECTION_MATRIX_PNAME = 0x0BA7
    private const val GL_TEXTURE_MATRIX_PNAME = 0x0BA8
}

private const val GL_CONSTANT_ATTENUATION = 0x1207
private const val GL_LINEAR_ATTENUATION = 0x1208
private const val GL_QUADRATIC_ATTENUATION = 0x1209
private const val GL_VIEWPORT = 0x0BA2
private const val GL_TEXTURE_CUBE_MAP = 0x8513
private const val GL_DEPTH_COMPONENT = 0x1902
private const val GL_COLOR_MATERIAL = 0x0B57
private const val GL_FRAGMENT_SHADER_DERIVATIVE_HINT = 0x8B8B
/**
 * GL_S and GL_Q bound the coordinate range that glTexGeni and glTexGenfv accept.
 */
private const val GL_S = 0x2000
private const val GL_Q = 0x2003

/**
 * Texture-environment combiner pnames that glTexEnvi maps to per-unit arrays in state.
 */
private const val GL_COMBINE_RGB = 0x8571
private const val GL_COMBINE_ALPHA = 0x8572
private const val GL_SOURCE0_RGB = 0x8580
private const val GL_SOURCE1_RGB = 0x8581
private const val GL_SOURCE2_RGB = 0x8582
private const val GL_SOURCE0_ALPHA = 0x8588
private const val GL_SOURCE1_ALPHA = 0x8589
private const val GL_SOURCE2_ALPHA = 0x858A
private const val GL_OPERAND0_RGB = 0x8590
private const val GL_OPERAND1_RGB = 0x8591
private const val GL_OPERAND2_RGB = 0x8592
private const val GL_OPERAND0_ALPHA = 0x8598
private const val GL_OPERAND1_ALPHA = 0x8599
private const val GL_OPERAND2_ALPHA = 0x859A
