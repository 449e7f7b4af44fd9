package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.systeminfo.OperatingSystemInfo
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.utils.Utils
import belrebex.memory.Stream
import prinevio.OpenGL
import kotlin.jvm.JvmField

open class OpenGlToolkit : AbstractToolkit() {
    /** OpenGL binding */
    @JvmField
    var activeOpenglInstance: OpenGL? = null

    @JvmField
    var viewportOffsetX = 0

    @JvmField
    var viewportOffsetY = 0

    lateinit var orthoProjectionMatrix: Matrix44

    @JvmField var depthClippingMode = 0

    @JvmField var depthClippingNear = 0f

    @JvmField var depthClippingFar = 0f

    lateinit var currentModelMatrix: Matrix44
    @JvmField var outlineCirclePointSize: Float = 0f

    @JvmField var bigEndianess = false

    @JvmField var fogEnabled = false
    @JvmField var gpuCompanyString: String? = null

    @JvmField var gpuNameString: String? = null

    @JvmField var openglVersion = 0

    @JvmField var vertexbufferSupported = false

    @JvmField var arbMultisample = false

    @JvmField var arbVertexProgram = false

    @JvmField var arbVertexShader = false

    @JvmField var arbFragmentShader = false

    @JvmField var texture3dSupported = false

    @JvmField var arbRectangleTexturesSupported = false

    @JvmField var arbTextureCubeMap = false

    @JvmField var arbTextureFloat = false

    private lateinit var clientArrayStates: Array<ClientArrayState>
    @JvmField var functionMask = 0

    @JvmField var openglFlags = 0

    @JvmField var shadowScale = 0

    @JvmField var framebufferObjectSupported = false

    @JvmField var framebufferBlit = false

    @JvmField var framebufferMultisample = false

    @JvmField var advancedFramebuffers = false

    @JvmField var maxTextureUnits = 0

    @JvmField var maxTextureCoordinates = 0

    @JvmField var maxTextureImageUnits = 0

    @JvmField var appleOperatingSystem = false

    @JvmField var intelGpu = false
    @JvmField var fillCirclePointSize: Float = 0f

    fun resetOrthoAndDisplay() {
        // Without a display this does nothing, and the ortho matrix keeps its previous bounds.
        if (display == null) {
            return
        }
        // This maps pixel coordinates onto the display: x from 0 to width, y from 0 to height,
        // depth from -1 to 1.
        orthoProjectionMatrix.setOrtho(
            0f,
            display!!.width.toFloat(),
            0f,
            display!!.height.toFloat(),
            -1f,
            1f
        )
        calculateViewportCenter()
        setOrthoMatrixMode()
        resetClipping()
    }

    fun setViewportOffset(offsetX: Int, offsetY: Int) {
        // The offsets are stored first, because the viewport and scissor updates that follow both
        // use them.
        viewportOffsetX = offsetX
        viewportOffsetY = offsetY
        updateViewportAndCenter()
        defineScissorBox()
    }

    fun popMatrix() = OpenGL.glPopMatrix()

    fun toggleFog(enableFog: Boolean) {
        // functionMask is changed only on a real change. Repeated calls with the same value leave
        // it intact.
        if (fogEnabled != enableFog) {
            fogEnabled = enableFog
            toggleFog()
            functionMask = functionMask and 0xf.inv()
        }
    }

    override fun generateFlags() {
        // The loop computes log2(32): 32→16→8→4→2→1 gives shadowScale 5, so openglFlags becomes
        // 32.
        var shadowSize = 32
        shadowScale = 0
        while (shadowSize > 1) {
            shadowSize = shadowSize shr 1
            shadowScale++
        }
        openglFlags = 1 shl shadowScale
    }

    fun setModelViewMatrixMode() {
        // This runs only when switching into mode 2; staying in mode 2 skips the matrix inversion
        // and the updates.
        if (depthClippingMode != 2) {
            depthClippingMode = 2
            invertMatrix(currentModelMatrix.elements)
            updateModelViewAndLights()
            updateViewportAndCenter()
            updateDepthRange()
            functionMask = functionMask and 7.inv()
        }
    }

    override fun debugModeChanged() {}

    fun toggleDrawingClientstates(
        vertices: OpenGlArrayDrawBuffer?,
        normals: OpenGlArrayDrawBuffer?,
        colors: OpenGlArrayDrawBuffer?,
        textureCoordinates: OpenGlArrayDrawBuffer?
    ) {
        var buffer: ArrayBufferGL?
        var address: Long
        var size: Int
        var bufferId: Int
        var stride: Int

        // The four cached entries follow a fixed order: 0 vertex, 1 normal, 2 color, 3 texture
        // coordinate. Each entry records the last pointer sent, so an unchanged array costs no GL
        // call.
        var state = clientArrayStates[0]
        buffer = vertices?.buffer
        if (buffer != null) {
            size = vertices!!.size
            val type = vertices.type
            stride = buffer.stride
            address = buffer.bufferAddress + vertices.offset
            bufferId = buffer.id
            // An `enabled` value that is neither true nor false counts as unknown. It forces a
            // pointer upload, and a null argument forces a disable, so the first call always syncs
            // GL with the cache.
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.size == size && state.type == type && state.stride == stride)
            ) {
                // The buffer must be bound before the pointer call, because GL reads the pointer
                // against the array buffer bound at that moment.
                setArrayBuffer(buffer)
                OpenGL.glVertexPointer(size, type, stride, address)
                if (state.enabled != true) {
                    // 32884, 32885, 32886 and 32888 are the GL vertex, normal, color and
                    // texture-coordinate client arrays.
                    OpenGL.glEnableClientState(32884)
                }
                state.enabled = true
                state.bufferId = bufferId
                state.address = address
                state.size = size
                state.type = type
                state.stride = stride
            }
        } else if (state.enabled != false) {
            OpenGL.glDisableClientState(32884)
            state.enabled = false
        }
        state = clientArrayStates[1]
        buffer = normals?.buffer
        if (buffer != null) {
            val type = normals!!.type
            stride = buffer.stride
            address = buffer.bufferAddress + normals.offset
            bufferId = buffer.id
            // There is no size check here, because glNormalPointer takes no component count.
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.type == type && state.stride == stride)
            ) {
                setArrayBuffer(buffer)
                OpenGL.glNormalPointer(type, stride, address)
                if (state.enabled != true) {
                    OpenGL.glEnableClientState(32885)
                }
                state.enabled = true
                state.bufferId = bufferId
                state.address = address
                state.type = type
                state.stride = stride
            }
        } else if (state.enabled != false) {
            OpenGL.glDisableClientState(32885)
            state.enabled = false
        }
        state = clientArrayStates[2]
        buffer = colors?.buffer
        if (buffer != null) {
            size = colors!!.size
            val type = colors.type
            stride = buffer.stride
            address = buffer.bufferAddress + colors.offset
            bufferId = buffer.id
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.size == size && state.type == type && state.stride == stride)
            ) {
                setArrayBuffer(buffer)
                OpenGL.glColorPointer(size, type, stride, address)
                if (state.enabled != true) {
                    OpenGL.glEnableClientState(32886)
                }
                state.enabled = true
                state.bufferId = bufferId
                state.address = address
                state.size = size
                state.type = type
                state.stride = stride
            }
        } else if (state.enabled != false) {
            OpenGL.glDisableClientState(32886)
            state.enabled = false
        }
        state = clientArrayStates[3]
        buffer = textureCoordinates?.buffer
        if (buffer != null) {
            size = textureCoordinates!!.size
            val type = textureCoordinates.type
            stride = buffer.stride
            address = buffer.bufferAddress + textureCoordinates.offset
            bufferId = buffer.id
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.size == size && state.type == type && state.stride == stride)
            ) {
                setArrayBuffer(buffer)
                OpenGL.glTexCoordPointer(size, type, stride, address)
                if (state.enabled != true) {
                    OpenGL.glEnableClientState(32888)
                }
                state.enabled = true
                state.bufferId = bufferId
                state.address = address
                state.size = size
                state.type = type
                state.stride = stride
            }
        } else if (state.enabled != false) {
            OpenGL.glDisableClientState(32888)
            state.enabled = false
        }
    }

    override fun drawTransparentHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int) {
        setupShapeRendering()
        setBlendMode(blendMode)
        setMultisampleEnabled(true)
        // The 0.35 offset moves both endpoints into the pixel's interior instead of onto its
        // corner.
        val modifiedX = x.toFloat() + 0.35f
        val modifiedY = y.toFloat() + 0.35f

        // Packed ARGB is reordered into glColor4ub's r, g, b, a. Each toByte keeps only the low 8
        // bits of its channel.
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        legacyDrawTrace()
        // Mode 1 draws one line segment from the two vertices that follow.
        OpenGL.glBegin(1)
        OpenGL.glVertex2f(modifiedX, modifiedY)
        OpenGL.glVertex2f(modifiedX + width, modifiedY)
        OpenGL.glEnd()
    }

    override fun resetDepthClippingMask() {
        depthClippingNear = 0f
        // This restores the full 0–1 depth range.
        depthClippingFar = 1f
        updateDepthRange()
    }

    override fun drawTransparentVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int, blendMode: Int) {
        setupShapeRendering()
        setBlendMode(blendMode)
        setMultisampleEnabled(true)
        val modifiedX = x.toFloat() + 0.35f
        val modifiedY = y.toFloat() + 0.35f
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        legacyDrawTrace()
        OpenGL.glBegin(1)
        OpenGL.glVertex2f(modifiedX, modifiedY)
        OpenGL.glVertex2f(modifiedX, modifiedY + height)
        OpenGL.glEnd()
    }

    /**
     * Calculates the OpenGL capability mask of the current graphics card
     *
     * @return the capability mask of the graphics card.
     */
    @Suppress("DEPRECATION")
    fun accumulateCapabilities(): Int {
        var capabilityFlags = 0
        this.gpuCompanyString = OpenGL.glGetString(7936).lowercase()
        this.gpuNameString = OpenGL.glGetString(7937).lowercase()
        // Vendor names are lowercased first, so matching ignores case. A Microsoft or Mesa vendor
        // string sets bit 1.
        if (this.gpuCompanyString!!.indexOf("microsoft") != -1) {
            capabilityFlags = capabilityFlags or 1
        }
        if (this.gpuCompanyString!!.indexOf("brian paul") != -1 || this.gpuCompanyString!!.indexOf("mesa") != -1) {
            capabilityFlags = capabilityFlags or 1
        }
        val version = OpenGL.glGetString(7938)
        // Dots become spaces, so "2.1.0 Vendor" splits into "2", "1", ... and gives openglVersion
        // 21.
        val versionStrings = Utils.split(version.replace('.', ' '), ' ')
        if (versionStrings.size >= 2) {
            try {
                val majorVersion = Utils.parseInt(versionStrings[0])
                val minorVersion = Utils.parseInt(versionStrings[1])
                openglVersion = majorVersion * 10 + minorVersion
            } catch (ex: NumberFormatException) {
                capabilityFlags = capabilityFlags or 4
            }
        } else {
            capabilityFlags = capabilityFlags or 4
        }
        // Bit 2 marks a version below 1.2, bit 4 an unreadable version string, bit 8 no
        // multitexture, bit 32 no texture_env_combine.
        if (openglVersion < 12) {
            capabilityFlags = capabilityFlags or 2
        }
        if (!activeOpenglInstance!!.supportsExtension("GL_ARB_multitexture")) {
            capabilityFlags = capabilityFlags or 8
        }
        if (!activeOpenglInstance!!.supportsExtension("GL_ARB_texture_env_combine")) {
            capabilityFlags = capabilityFlags or 32
        }
        val textureInfo = IntArray(1)
        OpenGL.glGetIntegerv(34018, textureInfo, 0)
        maxTextureUnits = textureInfo[0]
        OpenGL.glGetIntegerv(34929, textureInfo, 0)
        maxTextureCoordinates = textureInfo[0]
        OpenGL.glGetIntegerv(34930, textureInfo, 0)
        maxTextureImageUnits = textureInfo[0]
        // Bit 16 is set when any texture unit, coordinate or image-unit limit is below 2.
        if (maxTextureUnits < 2 || maxTextureCoordinates < 2 || maxTextureImageUnits < 2) {
            capabilityFlags = capabilityFlags or 16
        }
        bigEndianess = Stream.bigEndianessEnabled()
        vertexbufferSupported = activeOpenglInstance!!.supportsExtension("GL_ARB_vertex_buffer_object")
        arbMultisample = activeOpenglInstance!!.supportsExtension("GL_ARB_multisample")
        arbVertexProgram = activeOpenglInstance!!.supportsExtension("GL_ARB_vertex_program")
        activeOpenglInstance!!.supportsExtension("GL_ARB_fragment_program")

        arbVertexShader = activeOpenglInstance!!.supportsExtension("GL_ARB_vertex_shader")
        arbFragmentShader = activeOpenglInstance!!.supportsExtension("GL_ARB_fragment_shader")

        texture3dSupported = activeOpenglInstance!!.supportsExtension("GL_EXT_texture3D")
        arbRectangleTexturesSupported = activeOpenglInstance!!.supportsExtension("GL_ARB_texture_rectangle")
        arbTextureCubeMap = activeOpenglInstance!!.supportsExtension("GL_ARB_texture_cube_map")

        arbTextureFloat = activeOpenglInstance!!.supportsExtension("GL_ARB_texture_float")
        framebufferObjectSupported = false
        intelGpu = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_object")
        framebufferBlit = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_blit")
        framebufferMultisample = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_multisample")
        advancedFramebuffers = framebufferBlit and framebufferMultisample
        appleOperatingSystem = OperatingSystemInfo.OS_NAME.startsWith("mac")
        // 2834 is the point size range, so the first two floats are the minimum and maximum
        // supported point sizes.
        OpenGL.glGetFloatv(2834, BUFFER_4F, 0)
        fillCirclePointSize = BUFFER_4F[0]
        outlineCirclePointSize = BUFFER_4F[1]
        return capabilityFlags
    }

    companion object {

        /**
         * This is a shared scratch array for glGetFloatv results of up to four values. Callers
         * must read it before the next query overwrites it.
         */
        @JvmField
        val BUFFER_4F =  FloatArray(4)
    }
}
