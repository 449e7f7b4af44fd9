package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.OpenGlRenderBuffer
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.GlParticleRenderer
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.utils.MathUtils
import prinevio.OpenGL
import kotlin.jvm.JvmField

open class OpenGlToolkit : AbstractToolkit() {

    @JvmField val particleRenderer: GlParticleRenderer = GlParticleRenderer()

    @JvmField val listsAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField val viewMatrix43: Matrix43 = Matrix43()

    @JvmField val viewMatrix44: Matrix44 = Matrix44()

    @JvmField val inverseSunMatrix44: Matrix44 = Matrix44()

    @JvmField val currentModelMatrix: Matrix44 = Matrix44()

    @JvmField val orthoProjectionMatrix: Matrix44 = Matrix44()

    @JvmField var fogMinimumStartPosition: Float = 0.0f

    @JvmField var fogFarDistance: Float = 0.0f

    @JvmField val inverseSunMatrix43: Matrix43 = Matrix43()

    @JvmField var clipTop: Int = 0

    @JvmField var clipBottom: Int = 0

    @JvmField var clipLeft: Int = 0

    @JvmField var clipRight: Int = 0

    @JvmField var viewportOffsetX: Int = 0

    @JvmField var viewportOffsetY: Int = 0

    @JvmField var renderStillWater: Boolean = false

    @JvmField var outlineCirclePointSize: Float = 0.0f

    @JvmField var fillCirclePointSize: Float = 0.0f

    @JvmField var textureCache: OpenGLTextureCache? = null
    @JvmField var framebufferCompositor: FramebufferCompositor? = null

    @JvmField var effectManager: EffectManagerGL? = null

    @JvmField var waterDepth: Int = 0

    @JvmField var waterTile: WaterTile? = null

    @JvmField var stillWaterToggled: Boolean = false

    @JvmField var drawableX: Int = 0

    @JvmField var drawableY: Int = 0

    @JvmField var imageProducerWidth: Int = 0

    @JvmField var imageProducerHeight: Int = 0

    @JvmField var imageProducerCenterX: Float = 0.0f

    @JvmField var imageProducerCenterY: Float = 0.0f

    @JvmField var viewportOriginX: Float = 0.0f

    @JvmField var viewportOriginY: Float = 0.0f

    @JvmField val vboBuffersAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField val texturesAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField val frameBuffersAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField val renderBuffersAwaitingRemoval: LinkedList = LinkedList()

    @JvmField val arbProgramsAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField val shaderProgramsAwaitingDeallocation: LinkedList = LinkedList()

    @JvmField var vboBuffersSize: Int = 0

    @JvmField var textureBuffersSize: Int = 0

    @JvmField var renderBuffersSize: Int = 0

    @JvmField var textureAnimatingProgression: Int = 0

    @JvmField var depthClippingMode: Int = 0

    @JvmField var functionMask: Int = 0

    @JvmField var currentElementsBuffer: ElementsBufferGL? = null

    override fun renderParticles(particleWrapper: ParticleWrapper) {
        particleRenderer.drawParticles(this, particleWrapper)
    }

    override fun addWater(waterTile: WaterTile) {
        // A depth of -1 marks that only the water tile has been set and no depth has been given
        // yet.
        waterDepth = -1
        this.waterTile = waterTile
        stillWaterToggled = true
    }

    override fun addWaterTile(waterDepth: Int, waterTile: WaterTile) {
        // Water tiles are accepted only between addWater and the next onTilesDrawn. Any other call
        // is rejected with an exception.
        if (!stillWaterToggled) {
            throw RuntimeException("")
        }

        this.waterDepth = waterDepth
        this.waterTile = waterTile

        if (renderStillWater) {
            val effectManager = this.effectManager!!
            effectManager.waterEffect.enable()
            val effectManager1 = this.effectManager!!
            effectManager1.waterEffect.activate()
        }
    }

    override fun getRenderBuffer(width: Int, height: Int): RenderBuffer {
        return OpenGlRenderBuffer(this, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, width, height)
    }

    override fun calculateViewportCenter() {
        if (display == null) {
            return
        }

        drawableX = 0
        drawableY = 0

        imageProducerWidth = display!!.width
        imageProducerHeight = display!!.height

        updateViewportAndCenter()
    }

    override fun setDrawableArea(x: Int, y: Int, width: Int, height: Int) {
        drawableX = x
        drawableY = y
        imageProducerWidth = width
        imageProducerHeight = height

        updateViewportAndCenter()
    }

    /**
     * The array must hold at least 4 entries, which are filled in left, top, right, bottom order.
     */
    override fun getClipping(clipping: IntArray) {
        clipping[0] = clipLeft
        clipping[1] = clipTop
        clipping[2] = clipRight
        clipping[3] = clipBottom
    }

    /**
     * The clip is restored to the full display and the scissor test is switched off.
     */
    override fun resetClipping() {
        if (display != null) {
            clipLeft = 0
            clipTop = 0
            clipRight = display!!.width
            clipBottom = display!!.height
            setScissorTestEnabled(false)
        }
    }

    /**
     * The requested box is clamped to the display bounds. Without a display the call does nothing
     * and the scissor state is left unchanged.
     */
    override fun setClipping(left: Int, top: Int, right: Int, bottom: Int) {
        var left1 = left
        if (display != null) {
            var top1 = top
            var right1 = right
            var bottom1 = bottom
            if (left1 < 0) {
                left1 = 0
            }

            if (right1 > display!!.width) {
                right1 = display!!.width
            }

            if (top1 < 0) {
                top1 = 0
            }

            if (bottom1 > display!!.height) {
                bottom1 = display!!.height
            }

            clipLeft = left1
            clipTop = top1
            clipRight = right1
            clipBottom = bottom1
            setScissorTestEnabled(true)
            defineScissorBox()
        }
    }

    /**
     * This only shrinks the clip. Each edge moves inward to the given bound, so the result is the
     * intersection of the current clip and the given box. It is not clamped to the display.
     */
    override fun expandClipping(left: Int, top: Int, right: Int, bottom: Int) {
        if (clipLeft < left) {
            clipLeft = left
        }

        if (clipRight > right) {
            clipRight = right
        }

        if (clipTop < top) {
            clipTop = top
        }

        if (clipBottom > bottom) {
            clipBottom = bottom
        }

        setScissorTestEnabled(true)
        defineScissorBox()
    }

    override fun onTilesDrawn() {
        stillWaterToggled = false
    }

    fun updateViewportAndCenter() {
        if (display == null) {
            return
        }

        var viewX: Int
        var viewY: Int
        var viewWidth: Int
        var viewHeight: Int
        // In mode 2 the viewport follows the drawable area. Every other mode uses the whole
        // display.
        if (depthClippingMode == 2) {
            viewX = drawableX
            viewY = drawableY
            viewWidth = imageProducerWidth
            viewHeight = imageProducerHeight
        } else {
            viewX = 0
            viewY = 0
            viewWidth = display!!.width
            viewHeight = display!!.height
        }
        var width = viewWidth
        var height = viewHeight

        // Width and height are kept at least 1 so that glViewport never receives a zero or
        // negative size.
        if (width < 1) {
            width = 1
        }

        if (height < 1) {
            height = 1
        }

        // The GL viewport origin is bottom-left, so y is flipped against the display height. For
        // example, with display height 600, viewY 50 and height 200, y is 350 plus
        // viewportOffsetY.
        OpenGL.glViewport(viewX + viewportOffsetX, viewportOffsetY + display!!.height - viewY - height, width, height)
        // The centre is always taken from the drawable size, even when the viewport covers the
        // whole display.
        imageProducerCenterX = (imageProducerWidth / 2.0f)
        imageProducerCenterY = (imageProducerHeight / 2.0f)
        viewportOriginX = (drawableX + imageProducerCenterX)
        viewportOriginY = (drawableY + imageProducerCenterY)
    }

    private var textureCycleTick: Int = 0

    var animateTexturesNs: Long = 0L

    /**
     * Deletes buffers, textures, framebuffers, renderbuffers, display lists and programs queued for deallocation.
     */
    @Synchronized
    override fun animateTextures(delta: Int) {
        val t0 = System.nanoTime()
        animateTexturesInner(delta)
        // The elapsed time adds up across calls and is never reset here.
        animateTexturesNs += System.nanoTime() - t0
    }

    /**
     * Each queue is drained in chunks of at most 1000 names, the size of HANDLE_BUFFER. The last
     * partial chunk is flushed after each loop, and handleCount is reset before the next queue
     * reuses the buffer.
     */
    private fun animateTexturesInner(delta: Int) {
        var handleCount = 0
        var deletedVboBuffers = false
        // Clearing the sign bit keeps textureAnimatingProgression non-negative. For example, a
        // delta of -1 is stored as 2147483647.
        val maskedDelta = delta and Int.MAX_VALUE
        var node: Node?
        var handle: IntNode
        while (!vboBuffersAwaitingDeallocation.isEmpty()) {
            node = vboBuffersAwaitingDeallocation.popTail()
            handle = node as IntNode
            HANDLE_BUFFER[handleCount++] = handle.pointer.toInt()
            // For these nodes, pointer holds the GL name and value holds the size that was counted
            // into the running total.
            vboBuffersSize -= handle.value
            if (handleCount == 1000) {
                OpenGL.glDeleteBuffersARB(1000, HANDLE_BUFFER, 0)
                handleCount = 0
                deletedVboBuffers = true
            }
        }
        if (handleCount > 0) {
            OpenGL.glDeleteBuffersARB(handleCount, HANDLE_BUFFER, 0)
            handleCount = 0
            deletedVboBuffers = true
        }
        // Deleted buffer names can be handed out again by GL, so the cached client-array and
        // element-buffer bindings are dropped to force a fresh bind.
        if (deletedVboBuffers) {
            resetClientArrayCache()
            currentElementsBuffer = null
        }
        while (!texturesAwaitingDeallocation.isEmpty()) {
            node = texturesAwaitingDeallocation.popTail()
            handle = node as IntNode
            onTextureDeleted(handle.pointer.toInt())
            HANDLE_BUFFER[handleCount++] = handle.pointer.toInt()
            textureBuffersSize -= handle.value
            if (handleCount == 1000) {
                OpenGL.glDeleteTextures(1000, HANDLE_BUFFER, 0)
                handleCount = 0
            }
        }
        if (handleCount > 0) {
            OpenGL.glDeleteTextures(handleCount, HANDLE_BUFFER, 0)
            handleCount = 0
        }
        while (!frameBuffersAwaitingDeallocation.isEmpty()) {
            node = frameBuffersAwaitingDeallocation.popTail()
            handle = node as IntNode
            HANDLE_BUFFER[handleCount++] = handle.value
            if (handleCount == 1000) {
                OpenGL.glDeleteFramebuffersEXT(1000, HANDLE_BUFFER, 0)
                handleCount = 0
            }
        }
        if (handleCount > 0) {
            OpenGL.glDeleteFramebuffersEXT(handleCount, HANDLE_BUFFER, 0)
            handleCount = 0
        }
        while (!renderBuffersAwaitingRemoval.isEmpty()) {
            node = renderBuffersAwaitingRemoval.popTail()
            handle = node as IntNode
            HANDLE_BUFFER[handleCount++] = handle.pointer.toInt()
            renderBuffersSize -= handle.value
            if (handleCount == 1000) {
                OpenGL.glDeleteRenderbuffersEXT(1000, HANDLE_BUFFER, 0)
                handleCount = 0
            }
        }
        if (handleCount > 0) {
            OpenGL.glDeleteRenderbuffersEXT(handleCount, HANDLE_BUFFER, 0)
        }
        while (!listsAwaitingDeallocation.isEmpty()) {
            node = listsAwaitingDeallocation.popTail()
            handle = node as IntNode
            // pointer is the first display list name and value is the count of consecutive lists,
            // matching the glDeleteLists(list, range) arguments.
            OpenGL.glDeleteLists(handle.pointer.toInt(), handle.value)
        }
        while (!arbProgramsAwaitingDeallocation.isEmpty()) {
            node = arbProgramsAwaitingDeallocation.popTail()
            OpenGL.glDeleteProgramARB(node!!.pointer.toInt())
        }
        while (!shaderProgramsAwaitingDeallocation.isEmpty()) {
            node = shaderProgramsAwaitingDeallocation.popTail()
            OpenGL.glDeleteShader(node!!.pointer.toInt())
        }
        while (!listsAwaitingDeallocation.isEmpty()) {
            node = listsAwaitingDeallocation.popTail()
            handle = node as IntNode
            OpenGL.glDeleteLists(handle.pointer.toInt(), handle.value)
        }
        textureCycleTick++
        if (textureCycleTick % textureCycleDivider() == 0) {
            val textureCache = this.textureCache
            if (textureCache != null) {
                textureCache.cycleBloomCache()
            }
        }
        textureAnimatingProgression = maskedDelta
    }

    /**
     * Draws a filled circle: a small quad for tiny radii, a smoothed point for medium radii
     * and a triangle fan for large radii.
     */
    override fun drawCircle(x: Int, y: Int, radius: Int, colorArgb: Int) {
        var radius = radius
        if (radius < 0) {
            radius = -radius
        }

        // This is a trivial reject: nothing is drawn unless the circle's bounding box overlaps the
        // current clip rectangle.
        if (radius + x >= clipLeft && x - radius <= clipRight) {
            if (radius + y >= clipTop && y - radius <= clipBottom) {
                setupShapeRendering()
                setBlendMode(1)
                setMultisampleEnabled(true)
                // colorArgb is packed as ARGB, and GL takes the channels in R, G, B, A order.
                OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())
                val centerX = x + 0.35f
                val centerY = y + 0.35f
                // pointSize is the diameter. Below fillCirclePointSize a 2x2 quad is drawn, up to
                // outlineCirclePointSize a smoothed point is drawn, and above that a triangle fan
                // is drawn.
                val pointSize = radius shl 1
                if (pointSize < fillCirclePointSize) {
                    legacyDrawTrace()
                    OpenGL.glBegin(7) // GL_QUADS
                    OpenGL.glVertex2f(centerX + 1.0f, centerY + 1.0f)
                    OpenGL.glVertex2f(centerX + 1.0f, centerY - 1.0f)
                    OpenGL.glVertex2f(centerX - 1.0f, centerY - 1.0f)
                    OpenGL.glVertex2f(centerX - 1.0f, centerY + 1.0f)
                    OpenGL.glEnd()
                } else {
                    val nativeCircle: Boolean = pointSize <= outlineCirclePointSize
                    if (nativeCircle) {
                        OpenGL.glEnable(2832) // GL_POINT_SMOOTH
                        OpenGL.glPointSize(pointSize.toFloat())
                        legacyDrawTrace()
                        OpenGL.glBegin(0) // GL_POINTS
                        OpenGL.glVertex2f(centerX, centerY)
                        OpenGL.glEnd()
                        OpenGL.glDisable(2832) // GL_POINT_SMOOTH
                    } else {
                        legacyDrawTrace()
                        OpenGL.glBegin(6) // GL_TRIANGLE_FAN
                        OpenGL.glVertex2f(centerX, centerY)
                        // The step scales inversely with radius and is clamped to 64..512. Over
                        // 16384 table entries that gives 32 to 256 segments. For example, radius
                        // 100 gives 262144 / 600 = 436, radius 10 clamps to 512, and radius 1000
                        // clamps to 64.
                        var angleStep = 262144 / (radius * 6)
                        if (angleStep <= 64) {
                            angleStep = 64
                        } else if (angleStep > 512) {
                            angleStep = 512
                        }

                        angleStep = MathUtils.furtestBitValue(angleStep)
                        // The fan starts and ends on the same rim vertex so that it closes. The
                        // loop stops before index 0, so that vertex is not emitted twice.
                        OpenGL.glVertex2f(centerX + radius, centerY)
                        var i = 16384 - angleStep
                        while (i > 0) {
                            OpenGL.glVertex2f(centerX + COSINE[i] * radius, centerY + SINE[i] * radius)
                            i -= angleStep
                        }
                        OpenGL.glVertex2f(centerX + radius, centerY)
                        OpenGL.glEnd()
                    }
                }
            }
        }
    }

    fun loadMatrix(matrix4x4: Matrix44) {
        OpenGL.glLoadMatrixf(matrix4x4.elements, 0)
    }

    override fun setViewMatrix(viewMatrix: Matrix43) {
        viewMatrix43.copyFrom(viewMatrix)
        viewMatrix44.fromMatrix(viewMatrix43)
        inverseSunMatrix43.copyFrom(viewMatrix)
        inverseSunMatrix43.updateIdentitiyMatrix()
        inverseSunMatrix44.fromMatrix(inverseSunMatrix43)
        updateViewProjectionMatrix()

        // In mode 1 the model-view matrix is left as the identity loaded by
        // setProjectionMatrixMode, so lights and model-view are not refreshed here.
        if (depthClippingMode != 1) {
            updateModelViewAndLights()
        }
    }

    override fun copyViewMatrix(): Matrix43 {
        return Matrix43(viewMatrix43)
    }

    override fun copyModelMatrix(): Matrix44 {
        return Matrix44(currentModelMatrix)
    }

    fun setOrthoMatrixMode() {
        // The work runs only on an actual mode change. It clears the low four bits of
        // functionMask.
        if (depthClippingMode != 0) {
            depthClippingMode = 0
            updateViewportAndCenter()
            updateDepthRange()
            functionMask = functionMask and 15.inv()
        }
    }

    fun setProjectionMatrixMode() {
        if (depthClippingMode != 1) {
            depthClippingMode = 1
            // depthClippingMode is already 1 at this point, so the fog recalculation inverts
            // orthoProjectionMatrix rather than currentModelMatrix.
            recalculateFogAndProjection()
            updateViewportAndCenter()
            updateDepthRange()
            OpenGL.glMatrixMode(5888) // GL_MODELVIEW
            OpenGL.glLoadIdentity()
            // Only bit 8 of functionMask is cleared here, unlike the four bits cleared when
            // switching to mode 0.
            functionMask = functionMask and 8.inv()
        }
    }

    fun recalculateFogAndProjection() {
        fogFarDistance = currentModelMatrix.depthPerspectiveCD
        fogMinimumStartPosition = currentModelMatrix.nearClipDistance
        setFogRange()

        // Mode 2 inverts the current model matrix, mode 1 inverts the ortho projection, and any
        // other mode inverts nothing.
        if (depthClippingMode == 2) {
            invertMatrix(currentModelMatrix.elements)
        } else if (depthClippingMode == 1) {
            invertMatrix(orthoProjectionMatrix.elements)
        }
    }

    override fun utilisesNativeHeap(): Boolean {
        return true
    }

    override fun beginBloomCapture(screenCanvasWidth: Int, screenCanvasHeight: Int) {
        framebufferCompositor?.prepareForRendering(screenCanvasWidth, screenCanvasHeight)
    }

    companion object {
        @JvmField val HANDLE_BUFFER: IntArray = IntArray(1000)

        @JvmField val SINE: FloatArray = FloatArray(16384)

        @JvmField val COSINE: FloatArray = FloatArray(16384)

    }
}
