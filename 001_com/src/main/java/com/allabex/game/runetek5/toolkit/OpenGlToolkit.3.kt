package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.NativeMemoryGL
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.RectangularTextureGL
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.utils.ColorUtil
import prinevio.OpenGL
import kotlin.jvm.JvmField

open class OpenGlToolkit : AbstractToolkit() {

    @JvmField
    var enableDepthMask: Boolean = false

    @JvmField
    var arbMultisample: Boolean = false

    private var multisampleEnabled: Boolean = false

    @JvmField
    var depthBufferingEnabled: Boolean = false

    private var glyphColorValid: Boolean = false

    protected var skipNextPresent: Boolean = false

    fun buildTables() {
        // This array is sized from maxTextureUnits, so that value must be set before this runs.
        openglTextures = arrayOfNulls(maxTextureUnits)
        texture2d = OpenGl2DTexture(
            this,
            3553,
            GLFormat.RGBA,
            GLActionFormat.PIXEL_FORMAT,
            1,
            1
        )
        OpenGl2DTexture(
            this,
            3553,
            GLFormat.RGBA,
            GLActionFormat.PIXEL_FORMAT,
            1,
            1
        )
        OpenGl2DTexture(
            this,
            3553,
            GLFormat.RGBA,
            GLActionFormat.PIXEL_FORMAT,
            1,
            1
        )
        // The range 0..6 fills all 7 slots of copySrc and copyDst allocated in init.
        for (index in 0..6) {
            copySrc[index] = ModelGL(this)
            copyDst[index] = ModelGL(this)
        }
        if (intelGpu) {
            integratedGraphicsImageProducer = IntegratedGraphicsDisplayGL(this)
            IntegratedGraphicsDisplayGL(this)
        }
    }

    fun prepareForRendering() {
        // Every full state reset gets a new generation number. The caches cleared next are dropped
        // because the GL state is about to be set again from scratch.
        glContextGeneration++
        invalidateScissorCache()
        resetClientArrayCache()
        currentElementsBuffer = null
        glyphColorValid = false
        if (arbMultisample) {
            OpenGL.glEnable(32925)
        }
        // This is set even without arbMultisample. That is consistent because
        // setMultisampleEnabled changes nothing when arbMultisample is false.
        multisampleEnabled = true
        renderTexture(-2)
        var textureUnit = maxTextureUnits - 1
        // The units are walked from highest to lowest, so unit 0 is the active unit when the loop
        // ends.
        while (textureUnit >= 0) {
            activateTexture(textureUnit)
            setActiveTexture(null)
            OpenGL.glTexEnvi(
                8960,
                8704,
                34160
            )
            textureUnit--
        }
        loadTextureCombineMode(8448, 8448)
        setTexture(2, 34168, 770)
        renderStationaryTexture()
        // These cached flags are set to match the GL calls made right beside them. Later checks
        // rely on them agreeing with the real GL state.
        activeBlendAlpha = 1
        OpenGL.glEnable(3042)
        OpenGL.glBlendFunc(770, 771)
        activeBlendType = 1
        OpenGL.glEnable(3008)
        OpenGL.glAlphaFunc(516, 0.0f)
        alphaTestEnabled = true
        OpenGL.glColorMask(
            true,
            true,
            true,
            true
        )
        colormaskActive = true
        toggleFog(true)
        setLightingEnabled(true)
        toggleZbuffer(true)
        setDepthMask(true)
        resetDepthClippingMask()
        setOrthoMatrixMode()
        activeOpenglInstance!!.setSwapInterval(0)
        OpenGL.glShadeModel(7425)
        OpenGL.glClearDepth(1.0f)
        OpenGL.glDepthFunc(515)
        OpenGL.glPolygonMode(1028, 6914)
        OpenGL.glEnable(2884)
        OpenGL.glCullFace(1029)
        OpenGL.glMatrixMode(5888)
        OpenGL.glLoadIdentity()
        OpenGL.glColorMaterial(1028, 5634)
        OpenGL.glEnable(2903)
        val defaultAmbient = floatArrayOf(0.0f, 0.0f, 0.0f, 1.0f)
        // This sets up eight consecutive light handles starting at 16384. Only the first two are
        // enabled below.
        for (lightHandleOffset in 0..7) {
            val lightHandle = lightHandleOffset + 16384
            OpenGL.glLightfv(
                lightHandle,
                4608,
                defaultAmbient,
                0
            )
            OpenGL.glLightf(
                lightHandle,
                4615,
                0.0f
            )
            OpenGL.glLightf(
                lightHandle,
                4616,
                0.0f
            )
        }
        OpenGL.glEnable(16384)
        OpenGL.glEnable(16385)
        OpenGL.glFogf(
            2914,
            0.95f
        )
        OpenGL.glFogi(
            2917,
            9729
        )
        OpenGL.glHint(
            3156,
            4353
        )
        // These go back to -1, the same value they start with.
        fogColor = -1
        sunColorRgb = -1
        calculateViewportCenter()
        resetClipping()
    }

    override fun render() {
        try {
            // This skips exactly one present and then clears the flag.
            if (skipNextPresent) {
                skipNextPresent = false
            } else {
                delegatingDisplay?.draw()
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        materialProvider?.cycle()
        textureCache?.refreshProtectedTextures()
        invalidateScissorCache()
        resetClientArrayCache()
        setMultisampleEnabled(true)
    }

    override fun awaitRenderCompletion() {
        OpenGL.glFinish()
    }

    override fun shutdown() {
        // The list is walked from tail to front. Every node in it must be a NativeMemoryGL, or the
        // cast throws.
        var heapNode: Node? = heapManager.tail
        while (heapNode != null) {
            (heapNode as NativeMemoryGL).deallocate()
            heapNode = heapManager.previous
        }
        framebufferCompositor?.shutdown()
        // The colour tables are reset at most once, because the flag is cleared afterwards.
        if (colortableReset) {
            ColorUtil.resetTables(
                false,
                true
            )
            colortableReset = false
        }
    }

    override fun supportsFullscreen(): Boolean {
        return true
    }

    override fun forceFixedScreenmode(): Boolean {
        return true
    }

    override fun hasBloomSupport(): Boolean {
        // Bloom needs a rectangular texture. Multisampling above 1 is allowed only when
        // advancedFramebuffers is set.
        return rectangularTexture != null && (multiSamplesPreference <= 1 || advancedFramebuffers)
    }

    open fun textureCacheCapacity(): Int {
        return 256
    }

    open fun textureRetainCycles(): Int {
        return 5
    }

    open fun textureCycleDivider(): Int {
        return 1
    }

    override fun hasHardwareRendering(): Boolean {
        return true
    }

    fun pushMatrix() {
        OpenGL.glPushMatrix()
    }

    override fun extendBuildArea(): Boolean {
        return true
    }

    fun resetDisplay() {
        resetOrthoAndDisplay()
    }

    override fun copyPixelRectangle(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): IntArray {
        // With no display, the result is an empty array whatever size was asked for.
        if (display == null) {
            return IntArray(0)
        }
        val pixels = IntArray(width * height)
        val producerHeight = display!!.height
        // Rows are read bottom-up, so flip the y coordinate
        for (h in 0 until height) {
            // With producerHeight 100 and y = 10, row h = 0 reads framebuffer row 89. Each row
            // lands at offset width * h in the result.
            OpenGL.glReadPixelsi(x, producerHeight - y - h - 1, width, 1, 32993, pixelType, pixels, width * h)
        }
        return pixels
    }

    override fun renderLastFrame() {
        // The clip rectangle and drawable area are saved here because resetClipping and
        // calculateViewportCenter overwrite them. Both are restored at the end.
        if (s3Graphics && display != null) {
            val left = clipLeft
            val right = clipRight
            val top = clipTop
            val bottom = clipBottom
            resetClipping()
            val savedDrawableX = drawableX
            val savedDrawableY = drawableY
            val savedWidth = imageProducerWidth
            val savedHeight = imageProducerHeight
            calculateViewportCenter()
            OpenGL.glReadBuffer(1028)
            OpenGL.glDrawBuffer(1029)
            setOrthoMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            setActiveTexture(null)
            renderTexture(-2)
            loadTextureCombineMode(1)
            setBlendMode(0)
            OpenGL.glMatrixMode(5889)
            OpenGL.glLoadIdentity()
            // With a unit orthographic projection and an identity modelview, raster position (0,
            // 0) is the lower-left corner. The copy then covers the whole display.
            OpenGL.glOrtho(
                0.0,
                1.0,
                0.0,
                1.0,
                -1.0,
                1.0
            )
            OpenGL.glMatrixMode(5888)
            OpenGL.glLoadIdentity()
            OpenGL.glRasterPos2i(
                0,
                0
            )
            OpenGL.glCopyPixels(
                0,
                0,
                display!!.width,
                display!!.height,
                6144
            )
            OpenGL.glFlush()
            OpenGL.glReadBuffer(1029)
            OpenGL.glDrawBuffer(1029)
            setClipping(
                left,
                top,
                right,
                bottom
            )
            setDrawableArea(
                savedDrawableX,
                savedDrawableY,
                savedWidth,
                savedHeight
            )
        }
    }

    override fun applyClearFlags(
        functionMask: Int,
        colorArgb: Int
    ) {
        // Bit 1 clears colour, bit 2 depth and bit 4 the third buffer. With none of these bits
        // set, glClear is still called with mask 0.
        var bufferClearMask = 0
        if (functionMask and 1 != 0) {
            // Each channel is divided by its own mask instead of being shifted. For 0x80FF8000
            // this gives red 0xff0000/16711680 = 1.0, green 0x8000/65280 ≈ 0.502, blue 0 and alpha
            // 128/255 ≈ 0.502. ushr keeps the alpha positive when the top bit is set.
            OpenGL.glClearColor(
                (colorArgb and 0xff0000) / 1.671168E7f,
                (colorArgb and 0xff00) / 65280.0f,
                (colorArgb and 0xff) / 255.0f,
                (colorArgb ushr 24) / 255.0f
            )
            bufferClearMask = bufferClearMask or 16384
        }
        if (functionMask and 2 != 0) {
            setDepthMask(true)
            bufferClearMask = bufferClearMask or 256
        }
        if (functionMask and 4 != 0) {
            bufferClearMask = bufferClearMask or 1024
        }
        OpenGL.glClear(bufferClearMask)
    }

    override fun drawRectangleOutline(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        colorArgb: Int,
        blendMode: Int
    ) {
        val leftX = x + 0.35f
        val topY = y + 0.35f
        // The outline's far edge is width - 1 past the near one, while the filled rectangle below
        // uses the full width. With x = 10 and width 4, the outline's right edge is at 13.35 and
        // the fill's at 14.35.
        val rightX = leftX + width - 1.0f
        val bottomY = topY + height - 1.0f
        setupShapeRendering()
        setBlendMode(blendMode)
        // toByte keeps only the low 8 bits, so any sign bits that shr drags in are dropped.
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        setMultisampleEnabled(false)
        legacyDrawTrace()
        OpenGL.glBegin(2)
        OpenGL.glVertex2f(
            leftX,
            topY
        )
        OpenGL.glVertex2f(
            leftX,
            bottomY
        )
        OpenGL.glVertex2f(
            rightX,
            bottomY
        )
        OpenGL.glVertex2f(
            rightX,
            topY
        )
        OpenGL.glEnd()
    }

    fun setMultisampleEnabled(enabled: Boolean) {
        // GL is touched only when the requested state differs from the cached one.
        if (arbMultisample && multisampleEnabled != enabled) {
            if (enabled) {
                OpenGL.glEnable(32925)
            } else {
                OpenGL.glDisable(32925)
            }
            multisampleEnabled = enabled
        }
    }

    override fun drawFilledRectangle(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        colorArgb: Int,
        blendMode: Int
    ) {
        val leftX = x + 0.35f
        val topY = y + 0.35f
        val rightX = leftX + width
        val bottomY = topY + height
        setupShapeRendering()
        setBlendMode(blendMode)
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        setMultisampleEnabled(false)
        legacyDrawTrace()
        OpenGL.glBegin(7)
        OpenGL.glVertex2f(
            leftX,
            topY
        )
        OpenGL.glVertex2f(
            leftX,
            bottomY
        )
        OpenGL.glVertex2f(
            rightX,
            bottomY
        )
        OpenGL.glVertex2f(
            rightX,
            topY
        )
        OpenGL.glEnd()
    }

    fun setDepthMask() {
        // Depth writes happen only while both flags are true.
        OpenGL.glDepthMask(enableDepthMask && depthBufferingEnabled)
    }

    override fun benchmark() {
        setupShapeRendering()
        setBlendMode(1)
        setMultisampleEnabled(true)
        legacyDrawTrace()
        OpenGL.glBegin(4)
        OpenGL.glColor4ub(
            -1,
            0,
            0,
            -1
        )
        OpenGL.glVertex3f(
            5.35f,
            10.35f,
            100.0f
        )
        OpenGL.glColor4ub(
            -1,
            0,
            0,
            -1
        )
        OpenGL.glVertex3f(
            75.35f,
            50.35f,
            100.0f
        )
        OpenGL.glColor4ub(
            -1,
            0,
            0,
            -1
        )
        OpenGL.glVertex3f(
            15.35f,
            90.35f,
            100.0f
        )
        OpenGL.glEnd()
    }

    override fun setDepthBuffering(zbuffer: Boolean) {
        // The flag is stored first so the mask is recomputed from the new value.
        depthBufferingEnabled = zbuffer
        setDepthMask()
    }

    fun renderTexture(materialId: Int) {
        renderTexture(
            materialId,
            true
        )
    }

    override fun drawLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        colorArgb: Int,
        lineSpacing: Int,
        lineLength: Int,
        offset: Int
    ) {
        var offset1 = offset
        // A zero-length line draws nothing. This also keeps the normalisation below from dividing
        // by zero.
        if (endX != startX || startY != endY) {
            setupShapeRendering()
            setBlendMode(1)
            setMultisampleEnabled(true)
            var deltaX = (endX - startX).toFloat()
            var deltaY = (endY - startY).toFloat()
            val inverseMagnitude = (1.0 / Math.sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())).toFloat()
            deltaX *= inverseMagnitude
            deltaY *= inverseMagnitude
            OpenGL.glColor4ub(
                (colorArgb shr 16).toByte(),
                (colorArgb shr 8).toByte(),
                colorArgb.toByte(),
                (colorArgb shr 24).toByte()
            )
            offset1 %= lineLength + lineSpacing
            val dashSpacingX = deltaX * lineSpacing
            val dashSpacingY = deltaY * lineSpacing
            var segStartOffsetX = 0.0f
            var segStartOffsetY = 0.0f
            var segLengthX = dashSpacingX
            var segLengthY = dashSpacingY
            // The offset is first reduced to one period (lineLength + lineSpacing), so that sum
            // must not be zero. Past lineSpacing, the start is moved forward by the rest of the
            // period and the first segment keeps full length. Otherwise the first segment is
            // shortened by the offset. With spacing 4, length 2 and offset 5, the start moves 1
            // unit. With offset 3, the first segment is 1 unit long. A negative offset stays
            // negative after %, which makes the first segment longer than lineSpacing.
            if (offset1 > lineSpacing) {
                segStartOffsetX = deltaX * (lineLength + lineSpacing - offset1)
                segStartOffsetY = deltaY * (lineLength + lineSpacing - offset1)
            } else {
                segLengthX = deltaX * (lineSpacing - offset1)
                segLengthY = deltaY * (lineSpacing - offset1)
            }
            var curX = startX + 0.35f + segStartOffsetX
            var curY = startY + 0.35f + segStartOffsetY
            val dashLengthX = deltaX * lineLength
            val dashLengthY = deltaY * lineLength
            // Draws segments of lineSpacing length, skipping lineLength between them, clamped to the end point
            while (true) {
                if (endX > startX) {
                    if (curX > endX + 0.35f) {
                        return
                    }
                    if (curX + segLengthX > endX) {
                        segLengthX = endX - curX
                    }
                } else {
                    if (curX < endX + 0.35f) {
                        return
                    }
                    if (curX + segLengthX < endX) {
                        segLengthX = endX - curX
                    }
                }
                if (endY > startY) {
                    if (curY > endY + 0.35f) {
                        return
                    }
                    if (curY + segLengthY > endY) {
                        segLengthY = endY - curY
                    }
                } else {
                    if (curY < endY + 0.35f) {
                        return
                    }
                    if (curY + segLengthY < endY) {
                        segLengthY = endY - curY
                    }
                }
                legacyDrawTrace()
                OpenGL.glBegin(1)
                OpenGL.glVertex2f(
                    curX,
                    curY
                )
                OpenGL.glVertex2f(
                    curX + segLengthX,
                    curY + segLengthY
                )
                OpenGL.glEnd()
                curX += dashLengthX + segLengthX
                curY += dashLengthY + segLengthY
                segLengthX = dashSpacingX
                segLengthY = dashSpacingY
            }
        }
    }

    override fun drawSurfaceLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        colorArgb: Int,
        surface: ComponentSurface,
        clipLeft: Int,
        clipTop: Int
    ) {
        // Only SpriteSurfaceGL surfaces with a non-null texture are accepted. Any other surface
        // type throws here, and a null texture throws at the !! below.
        val spriteSurface = surface as SpriteSurfaceGL
        val texture: OpenGl2DImageTexture? = spriteSurface.surface
        setupSpriteRendering()
        setActiveTexture(spriteSurface.surface as OpenGlTexture?)
        setBlendMode(1)
        loadTextureCombineMode(7681, 8448)
        setTexture(
            0,
            34167,
            768
        )
        // These scales turn pixel distances, measured from clipLeft/clipTop, into texture
        // coordinates.
        val textureScaleU = texture!!.s / texture.singleWidth
        val textureScaleV = texture.t / texture.singleLength
        var deltaX = (endX - startX).toFloat()
        var deltaY = (endY - startY).toFloat()
        val inverseMagnitude = (1.0 / Math.sqrt((deltaX * deltaX + deltaY * deltaY).toDouble())).toFloat()
        deltaX *= inverseMagnitude
        deltaY *= inverseMagnitude
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        legacyDrawTrace()
        OpenGL.glBegin(1)
        OpenGL.glTexCoord2f(
            textureScaleU * (startX - clipLeft),
            textureScaleV * (startY - clipTop)
        )
        OpenGL.glVertex2f(
            startX + 0.35f,
            startY + 0.35f
        )
        OpenGL.glTexCoord2f(
            textureScaleU * (endX - clipLeft),
            textureScaleV * (endY - clipTop)
        )
        // The end vertex is pushed one unit past (endX, endY) along the line's direction, while
        // its texture coordinate stays at the unextended end.
        OpenGL.glVertex2f(
            endX + deltaX + 0.35f,
            endY + deltaY + 0.35f
        )
        OpenGL.glEnd()
        // This puts back slot 0 of setTexture, which was changed above for this draw.
        setTexture(
            0,
            5890,
            768
        )
    }

    @JvmField
    var openglTextures: Array<OpenGlTexture?>? = null

    @JvmField
    var texture2d: OpenGl2DTexture? = null

    @JvmField
    var integratedGraphicsImageProducer: IntegratedGraphicsDisplayGL? = null

    @JvmField
    var activeBlendAlpha: Int = 0

    @JvmField
    var activeBlendType: Int = 0

    @JvmField
    var alphaTestEnabled: Boolean = false

    @JvmField
    var colormaskActive: Boolean = false

    @JvmField
    var fogColor: Int = -1

    @JvmField
    var sunColorRgb: Int = -1

    @JvmField
    var colortableReset: Boolean = false

    /**
     * The nodes in this list must be NativeMemoryGL, because shutdown casts each one.
     */
    @JvmField
    val heapManager: LinkedList = LinkedList()

    @JvmField
    var clipTop: Int = 0

    @JvmField
    var clipBottom: Int = 0

    @JvmField
    var clipLeft: Int = 0

    @JvmField
    var clipRight: Int = 0

    @JvmField
    val copySrc: Array<ModelGL?>

    @JvmField
    val copyDst: Array<ModelGL?>

    init {
        copySrc = arrayOfNulls(7)
        copyDst = arrayOfNulls(7)
    }

    @JvmField
    var multiSamplesPreference: Int = 0

    @JvmField
    var activeOpenglInstance: OpenGL? = null

    @JvmField
    var pixelType: Int = 0

    @JvmField
    var intelGpu: Boolean = false

    @JvmField
    var s3Graphics: Boolean = false

    @JvmField
    var textureCache: OpenGLTextureCache? = null

    @JvmField
    var framebufferCompositor: FramebufferCompositor? = null

    @JvmField
    var rectangularTexture: RectangularTextureGL? = null

    @JvmField
    var drawableX: Int = 0

    @JvmField
    var drawableY: Int = 0

    @JvmField
    var imageProducerWidth: Int = 0

    @JvmField
    var imageProducerHeight: Int = 0

    @JvmField
    var maxTextureUnits: Int = 0

    @JvmField
    var advancedFramebuffers: Boolean = false

    @JvmField
    var currentElementsBuffer: ElementsBufferGL? = null

    @JvmField
    var glContextGeneration: Int = 0
}
