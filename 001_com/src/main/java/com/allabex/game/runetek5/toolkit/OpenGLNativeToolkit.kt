/*
 * Turns the native toolkit base's abstract render state into fixed-function OpenGL calls on the
 * thread that owns the GL context. That context must already be current when the constructor runs,
 * because the field initialisers and init query the driver. Drawing needs a fixed order:
 * setVertexDeclaration enables the client arrays and remembers the declaration, setStreamSource
 * then points those arrays into a bound buffer, and bindIndexBuffer must come before
 * drawIndexedPrimitive. GL objects freed elsewhere go through the synchronized request methods
 * into four queues, which render() empties after presenting the frame. Many state setters share
 * the four-float scratch array floatBuffer and fill it just before each GL call.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.Texture3DSampler
import com.allabex.game.runetek5.buffer.NativeMemoryGL
import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.buffer.OpenGlNativeRenderBuffer
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.shader.Shader
import com.allabex.game.runetek5.graphics.shader.ShaderGL
import com.allabex.game.runetek5.graphics.shader.ShaderMappingGL
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.MipmapRectangleTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.MipmapTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.MipmapTextureSampler2D
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.RectangleTextureSampler
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.imageproducer.NativeFramebufferDisplayGL
import com.allabex.game.runetek5.imageproducer.NativeImageProducerGL
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.rendering.RenderInfo
import com.allabex.game.runetek5.toolkit.companion.BlendFuncMode
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArbArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArbElementArrayBuffer
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationAction
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationGL

import belrebex.memory.heap.NativeHeap

import prinevio.OpenGL

import java.awt.Canvas

/**
 * The native OpenGL toolkit (mode 5): the OpenGL counterpart of D3DToolkit on the native toolkit
 * base. It draws with the fixed-function pipeline from vertex buffer objects (native heap arrays
 * where the driver lacks them) and runs GLSL shaders where the driver has them. GL objects
 * released from other threads (finalizers) are queued and deleted on the render thread in
 * render().
 */
class OpenGLNativeToolkit(
    @JvmField val opengl: OpenGL,
    canvas: Canvas,
    surfaceHandle: Long,
    materials: MaterialProvider,
    shaders: Js5ResourceProvider,
    multiSampleCount: Int,
) : AbstractNativeToolkit(materials, shaders, multiSampleCount, 0) {
    /**
     * Read once from the driver's extension list while the toolkit is built.
     */
    @JvmField
    var GLARBVertexBufferObject: Boolean = opengl.supportsExtension("GL_ARB_vertex_buffer_object")

    /** The texel type of ARGB int pixels: packed on big-endian machines, bytes (BGRA) otherwise. */
    @JvmField
    var pixelType: Int = if (java.nio.ByteOrder.nativeOrder() == java.nio.ByteOrder.BIG_ENDIAN) 0x8367 else 5121

    /** The texture target enabled on each texture unit (0: none). */
    @JvmField
    var textureSlots: IntArray? = null

    /** The shader mapping whose program is in use. */
    @JvmField
    var activeShaderMapping: ShaderMappingGL? = null

    /**
     * Both strings are lowercased once here, so the substring tests in getRenderInfo match
     * whatever capitalisation the driver reports.
     */
    private val vendorString: String = OpenGL.glGetString(7936).lowercase()
    private val rendererString: String = OpenGL.glGetString(7937).lowercase()
    /**
     * The extension flags are cached at construction; supportsTextureFormat and the shader-support
     * methods return them without asking the driver again.
     */
    private val arbTextureFloat: Boolean = opengl.supportsExtension("GL_ARB_texture_float")
    private val arbDepthTexture: Boolean = opengl.supportsExtension("GL_ARB_depth_texture")
    private val arbVertexShader: Boolean = opengl.supportsExtension("GL_ARB_vertex_shader")
    private val arbFragmentShader: Boolean = opengl.supportsExtension("GL_ARB_fragment_shader")

    /**
     * Each queue holds IntNodes with the GL handle in pointer and the byte size in value. The
     * request methods add to them and deleteQueuedObjects empties them, all under this object's
     * lock, so no queue changes while it is being drained.
     */
    private val texturesAwaitingDeletion = LinkedList()
    private val buffersAwaitingDeletion = LinkedList()
    private val renderBuffersAwaitingDeletion = LinkedList()
    private val shadersAwaitingDeletion = LinkedList()

    /**
     * Set by setVertexDeclaration and read by setStreamSource. A stream set before any declaration
     * fails on the !! there.
     */
    private var vertexDeclarationGL: VertexDeclarationGL? = null
    /**
     * Set by bindIndexBuffer. drawIndexedPrimitive reads its entry size and address, so a buffer
     * must be bound before any indexed draw.
     */
    private var boundIndexBuffer: OpenGlArbElementArrayBuffer? = null
    /**
     * Scratch space for the four-float GL setters. In configureLights the diffuse call writes only
     * entries 0 to 2 and relies on entry 3 still holding the 1.0 written for the position.
     */
    private val floatBuffer = FloatArray(4)

    init {
        // One-element array reused for both integer queries; each result is copied out before the
        // next query overwrites it.
        val units = IntArray(1)
        OpenGL.glGetIntegerv(34018, units, 0)
        maxConcurrentTextures = units[0]
        OpenGL.glGetIntegerv(3377, units, 0)
        maxActiveLights = units[0]
        // Set from the requested sample count, not from an extension query: any count above zero
        // turns it on.
        GLARBMultisample = multiSampleCount > 0
        SUPPORTS_TEXTURE3D = opengl.supportsExtension("GL_EXT_texture3D")
        GLEXTFramebufferObject = opengl.supportsExtension("GL_EXT_framebuffer_object")
        // Allocated only after maxConcurrentTextures is read, giving one slot per texture unit the
        // driver reports.
        textureSlots = IntArray(maxConcurrentTextures)
        OpenGL.glAlphaFunc(516, 0.0f)
        OpenGL.glEnable(2903)
        OpenGL.glColorMaterial(1032, 5634)
        addImageProducer(canvas, NativeImageProducerGL(this, canvas, surfaceHandle))
        setActiveCanvas(canvas)
    }

    // Direct3D-style helpers the samplers and buffers call.

    @Synchronized
    fun requestTextureDeletion(handle: Int, size: Int) = queue(texturesAwaitingDeletion, handle, size)

    /**
     * Buffer handles go to glDeleteBuffersARB, and their sizes come off textureBuffersSizeOccupied
     * when deleted.
     */
    @Synchronized
    fun requestTextureBufferDeletion(handle: Int, size: Int) = queue(buffersAwaitingDeletion, handle, size)

    @Synchronized
    fun requestRenderBufferDeletion(handle: Int, size: Int) = queue(renderBuffersAwaitingDeletion, handle, size)

    /**
     * Shaders are queued with size 0 because no size total is kept for them.
     */
    @Synchronized
    fun requestShaderDeletion(handle: Int) = queue(shadersAwaitingDeletion, handle, 0)

    /**
     * Deletes at once instead of queueing, so this must be called on the thread whose GL context
     * owns the program.
     */
    fun destroyProgram(handle: Int) {
        OpenGL.glDeleteProgram(handle)
    }

    /** The GLSL source of a shader: the first file of the shader group of that name. */
    fun getGLShaderData(name: String): ByteArray? = shaderResource!!.getFile(shaderResource!!.getGroupId(name), 0)

    /**
     * The handle is widened to Long for the node and narrowed back with toInt() when deleted, so
     * every Int handle comes back unchanged. Callers hold the object lock.
     */
    private fun queue(list: LinkedList, handle: Int, size: Int) {
        val node = IntNode(size)
        node.pointer = handle.toLong()
        list.insertTail(node)
    }

    /** Deletes the GL objects queued since the last frame and takes their sizes off the totals. */
    @Synchronized
    private fun deleteQueuedObjects() {
        // A size total drops only when its object is actually deleted: a texture queued with size
        // 65536 lowers texturesSizeOccupied by 65536 during the next render(), not when it was
        // requested.
        val handle = IntArray(1)
        while (!texturesAwaitingDeletion.isEmpty()) {
            val node = texturesAwaitingDeletion.popTail() as IntNode
            handle[0] = node.pointer.toInt()
            OpenGL.glDeleteTextures(1, handle, 0)
            texturesSizeOccupied -= node.value
        }
        while (!buffersAwaitingDeletion.isEmpty()) {
            val node = buffersAwaitingDeletion.popTail() as IntNode
            handle[0] = node.pointer.toInt()
            OpenGL.glDeleteBuffersARB(1, handle, 0)
            textureBuffersSizeOccupied -= node.value
        }
        while (!renderBuffersAwaitingDeletion.isEmpty()) {
            val node = renderBuffersAwaitingDeletion.popTail() as IntNode
            handle[0] = node.pointer.toInt()
            OpenGL.glDeleteRenderbuffersEXT(1, handle, 0)
            renderBufferSizeOccupied -= node.value
        }
        while (!shadersAwaitingDeletion.isEmpty()) {
            // Shader nodes carry size 0, so no total is adjusted here.
            OpenGL.glDeleteShader(shadersAwaitingDeletion.popTail()!!.pointer.toInt())
        }
    }

    override fun getRenderInfo(): RenderInfo {
        // Stays -1 when no substring matches. The first matching test decides the id, and 'ati'
        // can occur inside longer words, so the two earlier tests must keep their place ahead of
        // it.
        var vendorId = -1
        // PCI vendor ids
        if (vendorString.indexOf("nvidia") != -1) {
            vendorId = 4318
        } else if (vendorString.indexOf("intel") != -1) {
            vendorId = 32902
        } else if (vendorString.indexOf("ati") != -1) {
            vendorId = 4098
        }
        return RenderInfo(vendorId, "OpenGL", 0, rendererString, 0L)
    }

    /**
     * glFinish blocks until every GL command issued so far has finished.
     */
    override fun awaitRenderCompletion() {
        OpenGL.glFinish()
    }

    /**
     * A fresh drawing surface is prepared for the canvas and wrapped in a new producer bound to
     * this toolkit.
     */
    override fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay =
        NativeImageProducerGL(this, canvas, opengl.prepareSurface(canvas))

    /** An off-screen display; it needs framebuffer objects. */
    override fun getImageProducer(): DirectDisplay {
        // Callers get an exception, not null, when the driver lacks framebuffer objects.
        if (!GLEXTFramebufferObject) {
            throw UnsupportedOperationException("getImageProducer needs framebuffer objects")
        }
        return NativeFramebufferDisplayGL(this)
    }

    /**
     * The render buffer always holds depth data with 24-bit components, whatever it is used for.
     */
    override fun getRenderBuffer(width: Int, height: Int): RenderBuffer =
        OpenGlNativeRenderBuffer(this, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, width, height)

    /** Brings the viewport and the 2D projection up to the size of the display just made current. */
    fun displayChanged() {
        calculateViewportCenter()
        invalidateOrthoProjection()
        setViewport()
    }

    override fun copyPixelRectangle(x: Int, y: Int, width: Int, height: Int): IntArray {
        // With no display there is nothing to read, so the result is an empty array rather than
        // width*height zeros.
        if (display == null) {
            return IntArray(0)
        }
        val pixels = IntArray(width * height)
        val displayHeight = display!!.getHeight()
        // Rows are read bottom-up, so the y coordinate is flipped row by row.
        for (h in 0 until height) {
            // Example: displayHeight 600 and y 10 read GL row 589 for h 0 and row 588 for h 1.
            // Each row is stored at offset width*h, so the returned array runs top-down.
            OpenGL.glReadPixelsi(x, displayHeight - y - h - 1, width, 1, 32993, pixelType, pixels, width * h)
        }
        return pixels
    }

    // Bit 1 clears colour, bit 2 depth and bit 4 stencil.
    override fun applyClearFlags(functionMask: Int, backgroundColorArgb: Int) {
        // When functionMask has none of the three bits set, glClear is still called, with mask 0,
        // and clears nothing.
        var mask = 0
        if ((functionMask and 1) != 0) {
            // Example: 0x80FF0000 gives red 1.0, green 0, blue 0 and alpha 128/255, about 0.502.
            // ushr keeps the alpha byte from being sign-extended into a negative value.
            OpenGL.glClearColor(
                ((backgroundColorArgb shr 16) and 0xff) / 255.0f,
                ((backgroundColorArgb shr 8) and 0xff) / 255.0f,
                (backgroundColorArgb and 0xff) / 255.0f,
                (backgroundColorArgb ushr 24) / 255.0f,
            )
            mask = mask or 16384
        }
        if ((functionMask and 2) != 0) {
            // glClear leaves the depth buffer untouched while depth writes are masked off, so
            // writes are switched on before a depth clear.
            setDepthMaskEnabled(true)
            mask = mask or 256
        }
        if ((functionMask and 4) != 0) {
            mask = mask or 1024
        }
        OpenGL.glClear(mask)
    }

    override fun debugModeChanged() {
        // The fixed-function state does not depend on the debug mode.
    }

    /**
     * The frame is presented first and the queued deletions follow on the same thread. With no
     * delegating display, only the deletions happen.
     */
    override fun render() {
        delegatingDisplay?.draw()
        deleteQueuedObjects()
    }

    override fun renderLastFrame() {
        // Each frame is drawn into the back buffer and presented whole, so nothing is redrawn.
    }

    override fun supportsArbVertexShader(): Boolean = arbVertexShader

    override fun supportsArbFragmentShader(): Boolean = arbFragmentShader

    /** The shader definition is the first file of the shader group of that name. */
    override fun loadShader(shaderName: String): Shader? {
        // Returns null when createShader yields nothing for the shader data. It throws if no
        // shader resource provider is set.
        val loader = createShader(shaderResource!!.getFile(shaderResource!!.getGroupId(shaderName), 0)) ?: return null
        return ShaderGL(this, loader)
    }

    override fun setMatrixTransform(modelMatrix: Matrix44, viewMatrix: Matrix44, projectionMatrix: Matrix44) {
        OpenGL.glMatrixMode(5888)
        OpenGL.glLoadMatrixf(viewMatrix.elements, 0)
        // View is loaded first and model multiplied on its right, so vertices are transformed by
        // the model matrix and then by the view matrix.
        OpenGL.glMultMatrixf(modelMatrix.elements, 0)
        OpenGL.glMatrixMode(5889)
        OpenGL.glLoadMatrixf(projectionMatrix.elements, 0)
        // Every matrix setter here ends with 5888 (GL_MODELVIEW) selected, so later matrix calls
        // start from the same mode.
        OpenGL.glMatrixMode(5888)
    }

    // The whole transform goes in as the projection, with an identity model-view.
    override fun loadWorldViewProjectionMatrix(cacheInto: Matrix44) {
        OpenGL.glMatrixMode(5888)
        OpenGL.glLoadIdentity()
        OpenGL.glMatrixMode(5889)
        OpenGL.glLoadMatrixf(cacheInto.elements, 0)
        // Restores model-view as the current mode, as setMatrixTransform and setTextureMatrix also
        // do.
        OpenGL.glMatrixMode(5888)
    }

    override fun blendDrawBuffer() {
        if (BlendFuncMode.ALPHA_BLENDING == blendFuncMode) {
            // 770 and 771 are GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA: the result is src*a +
            // dst*(1-a).
            OpenGL.glBlendFunc(770, 771)
        } else if (blendFuncMode == BlendFuncMode.OPAQUE_BLENDING) {
            // GL_ONE, GL_ONE: source and destination are summed.
            OpenGL.glBlendFunc(1, 1)
        } else if (BlendFuncMode.COLOR_BLENDING == blendFuncMode) {
            // GL_DST_COLOR, GL_ONE: the result is src*dst + dst. Any mode not tested here leaves
            // the previous blend function in place.
            OpenGL.glBlendFunc(774, 1)
        }
    }

    override fun getPixelOffset(): Float = 0.0f

    override fun createNativeMemory(capacity: Int): NativeMemoryNode = NativeMemoryGL(capacity)

    /**
     * Throws ClassCastException for nodes not made by createNativeMemory.
     */
    override fun extractNativeHeap(nativeMemoryNode: NativeMemoryNode): NativeHeap = (nativeMemoryNode as NativeMemoryGL).nativeHeap

    override fun toggleBlending() = toggle(3042, enableBlending)

    override fun setViewport() {
        // With no display the viewport becomes 0 by 0.
        OpenGL.glViewport(viewportOffsetX, viewportOffsetY, display?.getWidth() ?: 0, display?.getHeight() ?: 0)
    }

    // The clip rectangle is top-down; GL's scissor box is bottom-up.
    override fun setScissorRect() {
        val displayHeight = display?.getHeight() ?: 0
        // Example: display height 600, zero offsets and clip left 50, top 100, right 250, bottom
        // 300 give glScissor(50, 300, 200, 200), with the box's lower edge 300 pixels from the
        // bottom.
        OpenGL.glScissor(viewportOffsetX + cLeft, viewportOffsetY + displayHeight - cBottom, cRight - cLeft, cBottom - cTop)
    }

    override fun toggleScissorTest() = toggle(3089, boundsCalculated)

    override fun drawPrimitive(primitiveType: PrimitiveDrawMode, startVertex: Int, primitiveCount: Int) {
        // Example: a TRIANGLE_STRIP of 10 primitives draws 12 vertices starting at startVertex.
        OpenGL.glDrawArrays(glMode(primitiveType), startVertex, vertexCount(primitiveType, primitiveCount))
    }

    override fun drawIndexedPrimitive(quadType: PrimitiveDrawMode, baseVertexIndex: Int, vertexCount: Int, startIndex: Int, primitiveCount: Int) {
        val indices = boundIndexBuffer!!
        // Two-byte entries use 5123 (GL_UNSIGNED_SHORT); every other entry size is drawn with
        // 5125.
        val indexType = if (indices.actionFormat.bytesPerEntry == 2) 5123 else 5125
        // Without buffer objects the indices are read from the buffer's native heap copy.
        val offset = startIndex.toLong() * indices.actionFormat.bytesPerEntry + indices.getBufferAddress()
        // Example: startIndex 30 with two-byte entries starts 60 bytes past the buffer's address.
        OpenGL.glDrawElements(glMode(quadType), vertexCount(quadType, primitiveCount), indexType, offset)
    }

    override fun setFogColorAndIntensity() {
        // Sends the base light colour scaled by lightIntensity, with alpha 1, as a light-model
        // parameter. Red 0.5 at intensity 1.2 gives 0.6.
        floatBuffer[0] = baseLightColorRed * lightIntensity
        floatBuffer[1] = baseLightColorGreen * lightIntensity
        floatBuffer[2] = baseLightColorBlue * lightIntensity
        floatBuffer[3] = 1.0f
        OpenGL.glLightModelfv(2899, floatBuffer, 0)
    }

    // Light 0 is the sun and light 1 the anti-sun; the anti-sun's diffuse is negative light.
    override fun setSunParameters() {
        // With the sun off, both lights are left enabled but get a black diffuse colour, not
        // switched off.
        val sunIntensity = if (sunEnabled) sunColorIntensity else 0.0f
        // Example: antiSunColorIntensity 0.3 makes the anti-sun's diffuse -0.3 times the base
        // colour, which darkens the faces it reaches.
        val antiSunIntensity = if (sunEnabled) -antiSunColorIntensity else 0.0f
        // 4609 is GL_DIFFUSE; both lights share the base light colour and differ only in
        // intensity.
        setLightColour(16384, 4609, sunIntensity)
        setLightColour(16385, 4609, antiSunIntensity)
    }

    private fun setLightColour(light: Int, parameter: Int, intensity: Float) {
        floatBuffer[0] = baseLightColorRed * intensity
        floatBuffer[1] = baseLightColorGreen * intensity
        floatBuffer[2] = baseLightColorBlue * intensity
        floatBuffer[3] = 1.0f
        OpenGL.glLightfv(light, parameter, floatBuffer, 0)
    }

    override fun setLightPosition() {
        // GL_POSITION (4611) reads four floats from each array, and GL transforms the position by
        // the model-view matrix current at this call. The matrix state at call time therefore
        // decides which space the lights sit in.
        OpenGL.glLightfv(16384, 4611, sunPosition, 0)
        OpenGL.glLightfv(16385, 4611, lightPosition, 0)
    }

    /**
     * Only the sun and anti-sun are enabled here; point lights are enabled in configureLights.
     */
    override fun enableLights() {
        OpenGL.glEnable(16384)
        OpenGL.glEnable(16385)
    }

    /**
     * Never disables anything: it re-sends both colours and then enables both lights, so a
     * disabled sun is rendered black.
     */
    override fun toggleSun() {
        setSunParameters()
        enableLights()
    }

    // Point lights use lights 2 and up, because 0 and 1 hold the sun and anti-sun. Lights left
    // over from the previous count are switched off.
    override fun configureLights() {
        // The first lastSceneLightCount entries of lightSources must be non-null, or the !! throws
        // partway through setting up the lights.
        var lightIndex = 0
        while (lightIndex < lastSceneLightCount) {
            val pointLight = lightSources!![lightIndex]!!
            // 16386 is GL_LIGHT2, so point light 0 uses GL light 2, light 1 uses GL light 3, and
            // so on.
            val light = 16386 + lightIndex
            floatBuffer[0] = pointLight.x.toFloat()
            floatBuffer[1] = pointLight.y.toFloat()
            floatBuffer[2] = pointLight.z.toFloat()
            // A w of 1 makes GL treat the light as positional, not directional.
            floatBuffer[3] = 1.0f
            OpenGL.glLightfv(light, 4611, floatBuffer, 0)
            val colour = pointLight.color
            // Example: colour 0xFF8000 with alpha 51 gives scale 0.2 and a diffuse of (51, 25.6,
            // 0). Channels are not divided by 255.
            val intensityScale = pointLight.alpha / 255.0f
            floatBuffer[0] = ((colour shr 16) and 255) * intensityScale
            floatBuffer[1] = ((colour shr 8) and 255) * intensityScale
            floatBuffer[2] = (colour and 255) * intensityScale
            OpenGL.glLightfv(light, 4609, floatBuffer, 0)
            // GL_QUADRATIC_ATTENUATION is set to 1/size². With GL's default constant term of 1 and
            // linear term of 0, size2d 64 halves the light at distance 64.
            OpenGL.glLightf(light, 4617, 1.0f / (pointLight.size2d * pointLight.size2d))
            OpenGL.glEnable(light)
            ++lightIndex
        }
        // Example: lastSceneLightCount 2 and currentSceneLightCount 5 set up GL lights 2 and 3 and
        // disable lights 4, 5 and 6. When the current count is not above the last, nothing is
        // disabled.
        while (currentSceneLightCount > lightIndex) {
            OpenGL.glDisable(16386 + lightIndex)
            ++lightIndex
        }
    }

    /**
     * Depth formats depend only on the depth-texture extension, whatever the component type.
     */
    override fun supportsTextureFormat(format: GLFormat, actionFormat: GLActionFormat): Boolean {
        if (format === GLFormat.DEPTH) {
            return arbDepthTexture
        }
        // The pixel and texture component types are always accepted; any other type, such as a
        // float type, needs the float-texture extension.
        return actionFormat === GLActionFormat.PIXEL_FORMAT || actionFormat === GLActionFormat.TEXTURE_FORMAT || arbTextureFloat
    }

    override fun supports3DTextureFormat(format: GLFormat, actionFormat: GLActionFormat): Boolean =
        SUPPORTS_TEXTURE3D && supportsTextureFormat(format, actionFormat)

    override fun toggleDepthTest() = toggle(2929, enableDepthTest)

    override fun createNativeTexture(format: GLFormat, width: Int, length: Int, pixels: FloatArray): NativeTextureSampler =
        MipmapTextureSampler2D(this, format, width, length, pixels)

    /**
     * The size is always 128 by 128 by 16 whatever data holds, so data must cover that many texels
     * in the format's layout.
     */
    override fun create3DTexture(format: GLFormat, data: ByteArray): Texture3DSampler = Texture3DGL(this, format, 128, 128, 16, data)

    /**
     * With no sampler on the slot, the target recorded for it is unbound and disabled, then reset
     * to 0. Repeated calls on an empty slot make no GL calls.
     */
    override fun setTextureOnCurrentSlot() {
        val sampler = textureSamplers!![currentTextureSlot]
        if (sampler != null) {
            sampler.bindTexture()
        } else {
            val target = textureSlots!![currentTextureSlot]
            if (target != 0) {
                OpenGL.glBindTexture(target, 0)
                OpenGL.glDisable(target)
                textureSlots!![currentTextureSlot] = 0
            }
        }
    }

    // Source n of the combiner (n = stage) reads the given input, as its colour.
    override fun setTextureStageState(stage: Int, state: TextureStageState) {
        // Combiner settings apply to the texture unit made active by activateCurrentTexture. Here
        // stage picks the combiner argument, not the unit.
        OpenGL.glTexEnvi(8960, 34176 + stage, combineSource(state))
        // 768 is GL_SRC_COLOR: the argument reads the source's colour.
        OpenGL.glTexEnvi(8960, 34192 + stage, 768)
    }

    // Source n of the combiner reads the given input, as its alpha.
    override fun setTextureAlphaStage(stage: Int, state: TextureStageState) {
        // 34184 is GL_SRC0_ALPHA. Example: stage 2 with PREVIOUS sets enum 34186 to 34168
        // (GL_PREVIOUS).
        OpenGL.glTexEnvi(8960, 34184 + stage, combineSource(state))
        // 770 is GL_SRC_ALPHA: the argument reads the source's alpha.
        OpenGL.glTexEnvi(8960, 34200 + stage, 770)
    }

    override fun activateCurrentTexture() {
        // 33984 is GL_TEXTURE0, so slot 3 activates 33987. This must come before the per-unit
        // binding, matrix and combiner calls, or they affect another unit.
        OpenGL.glActiveTexture(33984 + currentTextureSlot)
    }

    override fun setTextureColorStage() {
        // Both combine-function setters first put the unit's environment into the same combiner
        // mode, so either may run first. The no-argument setTextureAlphaStage picks the alpha
        // function; the two-argument one wires an alpha source.
        OpenGL.glTexEnvi(8960, 8704, 34160)
        // textureRgbCombineModes must hold a mode for currentTextureSlot; combineFunction maps it
        // to the matching GL constant.
        OpenGL.glTexEnvi(8960, 34161, combineFunction(textureRgbCombineModes!![currentTextureSlot]))
    }

    override fun setTextureAlphaStage() {
        OpenGL.glTexEnvi(8960, 8704, 34160)
        OpenGL.glTexEnvi(8960, 34162, combineFunction(textureAlphaCombineModes!![currentTextureSlot]))
    }

    // Bits 1, 2, 4 and 8 enable red, green, blue and alpha writes.
    override fun colorMask(flags: Int) {
        // Example: flags 7 write red, green and blue but leave alpha untouched.
        OpenGL.glColorMask((flags and 1) != 0, (flags and 2) != 0, (flags and 4) != 0, (flags and 8) != 0)
    }

    /**
     * Unpacks envColor from ARGB into RGBA floats for GL_TEXTURE_ENV_COLOR (8705), the colour a
     * CONSTANT combiner source reads.
     */
    override fun setTextureEnvironmentColor() {
        floatBuffer[0] = ((envColor shr 16) and 0xff) / 255.0f
        floatBuffer[1] = ((envColor shr 8) and 0xff) / 255.0f
        floatBuffer[2] = (envColor and 0xff) / 255.0f
        floatBuffer[3] = (envColor ushr 24) / 255.0f
        OpenGL.glTexEnvfv(8960, 8705, floatBuffer, 0)
    }

    /**
     * Fog is on only when supported and enabled and fogDistance is not negative.
     */
    override fun toggleFog() = toggle(2912, fogSupported && fogEnabled && fogDistance >= 0)

    override fun toggleMultisampling(state: Boolean) = toggle(32925, state)

    /**
     * Index buffers made here always hold SHORT entries; drawIndexedPrimitive picks its index type
     * from the entry size.
     */
    override fun createIndexBuffer(dynamic: Boolean): NativeToolkitBuffer = OpenGlArbElementArrayBuffer(this, GLActionFormat.SHORT, dynamic)

    override fun createStream(dynamic: Boolean): NativeStream = OpenGlArbArrayBuffer(this, dynamic)

    /**
     * The spread copies the components into a new array, so later changes to the caller's array do
     * not reach the declaration.
     */
    override fun createVertexDeclaration(components: Array<out VertexDeclarationComponent>): VertexDeclaration =
        VertexDeclarationGL(arrayOf(*components))

    // Enables the client arrays the declaration uses; setStreamSource points them at the data.
    override fun setVertexDeclaration(vertexDeclaration: VertexDeclaration) {
        // Throws ClassCastException for declarations not made by createVertexDeclaration.
        vertexDeclarationGL = vertexDeclaration as VertexDeclarationGL
        var position = false
        var normal = false
        var colour = false
        var texCoord = false
        // Any action other than position, normal or colour counts as texture coordinates.
        for (component in vertexDeclaration.vertexDeclarationComponents) {
            for (i in 0 until component.getSize()) {
                when (component.getAction(i)) {
                    VertexDeclarationAction.POSITION -> position = true
                    VertexDeclarationAction.NORMAL_POINTER_ACTION -> normal = true
                    VertexDeclarationAction.COLOR -> colour = true
                    else -> texCoord = true
                }
            }
        }
        // Arrays the declaration does not use are disabled, so GL reads no pointer left over from
        // an earlier declaration.
        toggleClientState(32884, position)
        toggleClientState(32885, normal)
        toggleClientState(32886, colour)
        toggleClientState(32888, texCoord)
    }

    override fun bindIndexBuffer(indexBuffer: NativeToolkitBuffer) {
        // Throws ClassCastException for buffers not made by createIndexBuffer.
        boundIndexBuffer = indexBuffer as OpenGlArbElementArrayBuffer
        boundIndexBuffer!!.bind()
    }

    // Fog ends fogOffset before the far plane and starts fogDistance before that, but never nearer
    // than camNear.
    override fun configureFog() {
        // Example: camFar 3000, fogOffset 200 and fogDistance 1000 give end 2800 and start 1800.
        // With fogDistance 3000 the start would be -200 and is raised to camNear.
        fogEnd = camFar - fogOffset
        fogStart = fogEnd - fogDistance
        if (fogStart < camNear) {
            fogStart = camNear
        }
        OpenGL.glFogi(2917, 9729)
        OpenGL.glFogf(2915, fogStart)
        OpenGL.glFogf(2916, fogEnd)
        // The top byte of fogColorRgb is ignored; fog alpha is always 1.
        floatBuffer[0] = ((fogColorRgb shr 16) and 0xff) / 255.0f
        floatBuffer[1] = ((fogColorRgb shr 8) and 0xff) / 255.0f
        floatBuffer[2] = (fogColorRgb and 0xff) / 255.0f
        floatBuffer[3] = 1.0f
        OpenGL.glFogfv(2918, floatBuffer, 0)
    }

    override fun generateNativeCubeTexture(size: Int, mipmapping: Boolean, pixels: Array<IntArray>): CubeTextureSampler =
        CubeTextureGL(this, size, mipmapping, pixels)

    // No blending happens here; a or b is returned, whichever is nearer to alpha.
    override fun drawQuad(sourceA: AbstractCubeTextureGenerator?, sourceB: AbstractCubeTextureGenerator?, alpha: Float, existing: AbstractCubeTextureGenerator?): AbstractCubeTextureGenerator? {
        // At exactly 0.5, sourceB is returned.
        return if (alpha < 0.5f) sourceA else sourceB
    }

    override fun setDepthRenderState() {
        // Depth writes happen only when depth buffering and the depth mask are both on.
        OpenGL.glDepthMask(depthBufferingEnabled && depthMaskEnabled)
    }

    override fun createRectangleTexture(textureType: GLFormat, format: GLActionFormat, width: Int, height: Int): RectangleTextureSampler =
        MipmapRectangleTextureSampler(this, textureType, format, width, height)

    override fun createNativeTexture2D(internalFormat: GLFormat, format: GLActionFormat, width: Int, height: Int): NativeTextureSampler =
        MipmapTextureSampler2D(this, internalFormat, format, width, height)

    override fun createTextureSampler(width: Int, height: Int, mipmapped: Boolean, pixels: IntArray, offset: Int, rowLength: Int): NativeTextureSampler =
        MipmapTextureSampler2D(this, width, height, mipmapped, pixels, offset, rowLength)

    override fun setPolygonMode(mode: Int) {
        OpenGL.glPolygonMode(1032, mode)
    }

    /**
     * Throws if pixels is null.
     */
    override fun createNativeTextureSampler(textureFormat: GLFormat, alignmentWidth: Int, alignHeight: Int, normalizedTextureCoordinates: Boolean, pixels: ByteArray?): NativeTextureSampler =
        MipmapTextureSampler2D(this, textureFormat, alignmentWidth, alignHeight, normalizedTextureCoordinates, pixels!!)

    override fun createModel(vertexCount: Int, triangleCount: Int, hasNormals: Boolean, hasTexCoords: Boolean): Model {
        // Every call throws; models are not built by this toolkit.
        throw UnsupportedOperationException("createModel not implemented for this toolkit")
    }

    // Points the client arrays of component streamNumber of the declaration at the stream.
    override fun setStreamSource(streamNumber: Int, stream: NativeStream) {
        // The buffer is bound first because GL takes the pointer addresses below relative to the
        // bound array buffer.
        val buffer = stream as OpenGlArbArrayBuffer
        buffer.bind()
        val component = vertexDeclarationGL!!.vertexDeclarationComponents[streamNumber]
        // Example: actions with steps 12, 12 and 8 give a stride of 32, and their pointers start
        // at address, address+12 and address+24.
        var stride = 0
        for (i in 0 until component.getSize()) {
            stride += component.getAction(i).pointerOffsetStep
        }
        // Without buffer objects the arrays are read from the stream's native heap copy.
        var address = buffer.getBufferAddress()
        for (i in 0 until component.getSize()) {
            val action = component.getAction(i)
            when (action) {
                // Positions take three components and colours four; texture coordinates take the
                // action's componentCount.
                VertexDeclarationAction.POSITION -> OpenGL.glVertexPointer(3, 5126, stride, address)
                VertexDeclarationAction.NORMAL_POINTER_ACTION -> OpenGL.glNormalPointer(5126, stride, address)
                VertexDeclarationAction.COLOR -> OpenGL.glColorPointer(4, 5121, stride, address)
                else -> OpenGL.glTexCoordPointer(action.componentCount, 5126, stride, address)
            }
            address += action.pointerOffsetStep
        }
    }

    /**
     * forceLightsDisabled keeps GL_LIGHTING (2896) off even while lightingEnabled is set.
     */
    override fun toggleLights() = toggle(2896, lightingEnabled && !forceLightsDisabled)

    override fun setTextureMatrix() {
        OpenGL.glMatrixMode(5890)
        // 5890 selects the GL_TEXTURE stack. A slot still in the INITIALIZE state gets the
        // identity matrix, not its stored matrix.
        if (textureStates!![currentTextureSlot] != TextureState.INITIALIZE) {
            OpenGL.glLoadMatrixf(textureMatrices!![currentTextureSlot].elements, 0)
        } else {
            OpenGL.glLoadIdentity()
        }
        OpenGL.glMatrixMode(5888)
    }

    override fun toggleAlpha() = toggle(3008, enableAlphaTest)

    private fun toggle(capability: Int, enabled: Boolean) {
        // Shared by every toggle method; GL ignores repeated enables or disables of the same
        // capability.
        if (enabled) OpenGL.glEnable(capability) else OpenGL.glDisable(capability)
    }

    private fun toggleClientState(array: Int, enabled: Boolean) {
        if (enabled) OpenGL.glEnableClientState(array) else OpenGL.glDisableClientState(array)
    }

    /** A 3D texture of width x height x depth texels, made from bytes of the format. */
    private class Texture3DGL(toolkit: OpenGLNativeToolkit, format: GLFormat, width: Int, height: Int, depth: Int, data: ByteArray) :
        MipmapTextureSampler(toolkit, 32879, format, GLActionFormat.PIXEL_FORMAT, width * height * depth, false), Texture3DSampler {
        init {
            activeToolkit.setTextureSampler(this)
            // glTexImage3D fills whichever texture is bound at the time, so the sampler is handed
            // to the toolkit before the upload. Only level 0 is loaded, matching the false mipmap
            // flag above.
            OpenGL.glTexImage3Dub(32879, 0, texture2dInternalFormat(format, GLActionFormat.PIXEL_FORMAT), width, height, depth, 0, texture2dFormat(format), 5121, data, 0)
        }
    }

    /** A cube texture of six size x size ARGB faces. */
    private class CubeTextureGL(toolkit: OpenGLNativeToolkit, size: Int, mipmapping: Boolean, pixels: Array<IntArray>) :
        MipmapTextureSampler(toolkit, 34067, GLFormat.RGBA, GLActionFormat.PIXEL_FORMAT, size * size * 6, mipmapping), CubeTextureSampler {
        init {
            activeToolkit.setTextureSampler(this)
            for (face in 0 until 6) {
                if (mipmapping) {
                    // 34069 plus face picks each of the six cube faces in turn. Each pixels[face]
                    // must hold size*size ARGB ints.
                    generateMipmaps(34069 + face, size, size, pixels[face])
                } else {
                    // pixelType matches the int layout to the machine's byte order, as in the
                    // field above.
                    OpenGL.glTexImage2Di(34069 + face, 0, 6408, size, size, 0, 32993, activeToolkit.pixelType, pixels[face], 0)
                }
            }
        }
    }

    companion object {
        /** The internal format of a texture of the given format and component type. */
        @JvmStatic
        fun texture2dInternalFormat(format: GLFormat, actionFormat: GLActionFormat): Int = OpenGlToolkit.getInternalTextureFormat(format, actionFormat)

        /** The pixel format of texture data of the given format. */
        @JvmStatic
        fun texture2dFormat(format: GLFormat): Int = OpenGlToolkit.format(format)

        /** The GL component type of the given action format. */
        @JvmStatic
        fun actionFormatDataType(actionFormat: GLActionFormat): Int = when {
            // PIXEL_FORMAT and BYTE share one GL type. TEXTURE_FORMAT and SHORT both map to 5123
            // (GL_UNSIGNED_SHORT). Any other format throws IllegalArgumentException.
            actionFormat === GLActionFormat.PIXEL_FORMAT || actionFormat === GLActionFormat.BYTE -> 5121
            actionFormat === GLActionFormat.TEXTURE_FORMAT || actionFormat === GLActionFormat.SHORT -> 5123
            actionFormat === GLActionFormat.FLOAT_16_ARB -> 5131
            actionFormat === GLActionFormat.FLOAT_32_ARB -> 5126
            actionFormat === GLActionFormat.DEPTH_COMPONENT_24 || actionFormat === GLActionFormat.UNSIGNED_INT -> 5125
            actionFormat === GLActionFormat.INT -> 5124
            else -> throw IllegalArgumentException()
        }

        /** Creates the toolkit on the canvas (mode 5). */
        @JvmStatic
        fun createToolkit(canvas: Canvas?, materials: MaterialProvider?, shaders: Js5ResourceProvider?, multiSamples: Int): AbstractToolkit =
            OpenGlToolkit.createToolkitHd(canvas, materials, shaders, multiSamples)

        /**
         * With no else branch, this when compiles only while it covers every PrimitiveDrawMode
         * constant. A new mode therefore needs a case here and in vertexCount.
         */
        private fun glMode(mode: PrimitiveDrawMode): Int = when (mode) {
            PrimitiveDrawMode.GL_POINTS -> 0
            PrimitiveDrawMode.LINES -> 1
            PrimitiveDrawMode.LINE_STRIP -> 3
            PrimitiveDrawMode.TRIANGLES -> 4
            PrimitiveDrawMode.TRIANGLE_STRIP -> 5
            PrimitiveDrawMode.TRIANGLE_FAN -> 6
        }

        /**
         * Examples: 5 LINES use 10 vertices, 5 LINE_STRIP segments use 6, and 5 TRIANGLES use 15.
         */
        private fun vertexCount(mode: PrimitiveDrawMode, primitiveCount: Int): Int = when (mode) {
            PrimitiveDrawMode.GL_POINTS -> primitiveCount
            PrimitiveDrawMode.LINES -> primitiveCount * 2
            PrimitiveDrawMode.LINE_STRIP -> primitiveCount + 1
            PrimitiveDrawMode.TRIANGLES -> primitiveCount * 3
            PrimitiveDrawMode.TRIANGLE_STRIP, PrimitiveDrawMode.TRIANGLE_FAN -> primitiveCount + 2
        }

        /**
         * 5890 is GL_TEXTURE and 34168 is GL_PREVIOUS. Any other state throws
         * IllegalArgumentException.
         */
        private fun combineSource(state: TextureStageState): Int = when {
            state === TextureStageState.TEXTURE -> 5890
            state === TextureStageState.PRIMARY_COLOR -> 34167
            state === TextureStageState.PREVIOUS -> 34168
            state === TextureStageState.CONSTANT -> 34166
            else -> throw IllegalArgumentException()
        }

        /**
         * The five values are GL_REPLACE, GL_MODULATE, GL_ADD, GL_SUBTRACT and GL_INTERPOLATE,
         * matching OpenGLConstants.
         */
        private fun combineFunction(mode: TextureCombineMode): Int = when (mode) {
            TextureCombineMode.REPLACE -> 7681
            TextureCombineMode.MODULATE -> 8448
            TextureCombineMode.ADD -> 260
            TextureCombineMode.SUBTRACT -> 34023
            TextureCombineMode.INTERPOLATE -> 34165
        }
    }
}
