package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.client.features.SceneTargetToolkit
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.gl.GlState
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.scene.HdFeatures
import com.allabex.game.runetek5.graphics.hd.scene.HdMaterialMaps
import com.allabex.game.runetek5.graphics.hd.scene.HdPost
import com.allabex.game.runetek5.graphics.hd.scene.HdSceneRenderer
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import java.awt.Canvas
import lang.printlnErr
import prinevio.OpenGL

/**
 * The HD flavour of the OpenGL toolkit: the fixed-function toolkit plus the HD content, material
 * maps, scene features and post chain, and the HD texture/framebuffer entry points used by the
 * graphics/hd classes.
 */
class HdToolkit(canvas: Canvas, materials: MaterialProvider, multiSamples: Int) :
    OpenGlToolkit(canvas, materials, multiSamples), SceneTargetToolkit {

    /** The 634HD content (lights, environments, materials, overrides), loaded on first use. */
    val hdContent: HdContent by lazy { HdContent().also { it.loadAll() } }

    val materialMaps: HdMaterialMaps = HdMaterialMaps()

    val hdFeatures: HdFeatures = HdFeatures()

    val hdPost: HdPost = HdPost()

    val sceneRenderer: HdSceneRenderer by lazy { HdSceneRenderer(this) }

    /**
     * HdGl's state on this toolkit's context, made the first time the context is attached (in
     * OpenGlToolkit's constructor, before this class's initializers run) and set again on each attach.
     */
    private lateinit var hdGlState: GlState

    override fun attach() {
        super.attach()
        if (!::hdGlState.isInitialized) {
            hdGlState = HdGl.createState()
            // The context's first viewport is its window's size.
            val viewport = IntArray(4)
            OpenGL.glGetIntegerv(2978, viewport, 0)
            HdGl.setState(hdGlState)
            HdGl.resetWindowState(viewport[2], viewport[3])
        }
        HdGl.setState(hdGlState)
    }

    /**
     * The HD material effects (on HdGl), which renderTexture loads in place of the GL ones; made on
     * first use, which is OpenGlToolkit's constructor (before this class's initializers run).
     */
    private lateinit var hdEffectManager: HdEffectManager
    val effects: HdEffectManager
        get() {
            if (!::hdEffectManager.isInitialized) hdEffectManager = HdEffectManager(this)
            return hdEffectManager
        }

    /** The toolkit's off-screen framebuffer for render-to-texture (cube map faces). */
    val framebuffer: HdFramebuffer by lazy { HdFramebuffer(this) }

    /** Side of the large material texture array. */
    @JvmField
    var size: Int = 128

    /** World units shift from scene coordinates to shadow-map texels. */
    @JvmField
    var shadowScaleShift: Int = 0

    @JvmField
    var visibleTileIndices: IntArray = IntArray(0)

    @JvmField
    var scratchVerticesX: IntArray = IntArray(0)

    @JvmField
    var scratchVerticesY: IntArray = IntArray(0)

    /** The debug overlay mode passed to the frame uniforms (0 = off). */
    @JvmField
    var debugOverlayMode: Int = 0

    private var orthoZoom: Int = 0

    private val targets = ArrayList<HdFramebuffer>()

    private val startNanos: Long = System.nanoTime()

    /** Milliseconds since this toolkit was created, read by the animated material effects. */
    val lastTickMillis: Long
        get() = (System.nanoTime() - startNanos) / 1_000_000L

    override val viewportWidth: Int
        get() = imageProducerWidth

    override val viewportHeight: Int
        get() = imageProducerHeight

    /** Horizontal shadow displacement per height unit (x256), from the sun direction. */
    val sunSlopeX: Int
        get() = if (sunDirection[1] == 0f) 0 else (-sunDirection[0] * 256f / sunDirection[1]).toInt()

    /** Depth shadow displacement per height unit (x256), from the sun direction. */
    val sunSlopeZ: Int
        get() = if (sunDirection[1] == 0f) 0 else (-sunDirection[2] * 256f / sunDirection[1]).toInt()

    /** GL_EXT_framebuffer_object, which OpenGlToolkit keeps in intelGpu (off on Intel drivers). */
    val extFramebufferObject: Boolean
        get() = intelGpu

    val isAmd: Boolean
        get() = radeonGpu

    @JvmField
    var waterPlaneY: Int = 0

    @JvmField
    var waterFogColour: Int = 0

    @JvmField
    var waterIntensity: Int = 0

    /** The scene's off-screen target while the AA pipeline (--msaa, --smaa, --render-scale) runs. */
    private var sceneTarget: HdSceneTarget? = null

    private var smaaFilter: HdSmaaFilter? = null

    /** The framebuffer pushed between beginScene and endScene, null outside a scene. */
    private var sceneDrawn: HdFramebuffer? = null

    private var sceneX = 0
    private var sceneY = 0
    private var sceneWidth = 0
    private var sceneHeight = 0

    /**
     * Draws the scene into a target the display's size times --render-scale, multisampled with
     * --msaa's samples (else the game's), for endScene to resolve, filter and copy back.
     */
    override fun beginScene(x: Int, y: Int, width: Int, height: Int) {
        val display = display
        if (!ClientFeatures.AA_PIPELINE || ClientFeatures.aaPipelineUnavailable || !extFramebufferObject || display == null) return
        val targetWidth = sceneTargetSize(display.getWidth())
        val targetHeight = sceneTargetSize(display.getHeight())
        val samples = Math.max(0, ClientFeatures.sceneSamples(multiSamplesPreference))
        var target = sceneTarget
        if (target == null || target.width != targetWidth || target.height != targetHeight || target.samples != samples) {
            dropSceneTarget()
            // 32856 = GL_RGBA8
            target = HdSceneTarget(this, targetWidth, targetHeight, samples, true, 32856)
            sceneTarget = target
            if (!target.complete) {
                dropSceneTarget()
                ClientFeatures.aaPipelineUnavailable = true
                printlnErr("client.msaa: the scene target is incomplete on this driver; drawing straight to the window")
                return
            }
        }
        sceneX = x
        sceneY = y
        sceneWidth = width
        sceneHeight = height
        val drawn = target.target()!!
        pushTarget(drawn)
        sceneDrawn = drawn
        updateViewportAndCenter()
        defineScissorBox()
    }

    /** Resolves the scene target, runs SMAA over it when --smaa is on and copies it to the window. */
    override fun endScene() {
        val target = sceneTarget ?: return
        val drawn = sceneDrawn ?: return
        sceneDrawn = null
        popTarget(drawn)
        val width = target.width
        val height = target.height
        // 16384 = GL_COLOR_BUFFER_BIT, 9728 = GL_NEAREST, 9729 = GL_LINEAR
        val multisample = target.multisample
        if (multisample != null) {
            multisample.bindRead()
            target.resolve.bindDraw()
            HdGl.glBlitFramebufferEXT(0, 0, width, height, 0, 0, width, height, 16384, 9728)
            target.resolve.unbindDraw()
            multisample.unbindRead()
        }
        var source = target.resolve
        if (ClientFeatures.smaa) {
            val filter = smaaFilter ?: HdSmaaFilter(this).also { smaaFilter = it }
            if (filter.available) {
                filter.apply(target.colour, width, height)
                source = filter.outputTarget!!
            }
        }
        val display = display!!
        val scale = width.toDouble() / display.getWidth()
        val left = viewportOffsetX + sceneX
        val bottom = viewportOffsetY + display.getHeight() - sceneY - sceneHeight
        source.bindRead()
        HdGl.glBindFramebufferEXT(36009, defaultFramebuffer())
        HdGl.glBlitFramebufferEXT(
            (left * scale).toInt(), (bottom * scale).toInt(), ((left + sceneWidth) * scale).toInt(), ((bottom + sceneHeight) * scale).toInt(),
            left, bottom, left + sceneWidth, bottom + sceneHeight, 16384, if (scale == 1.0) 9728 else 9729
        )
        source.unbindRead()
        invalidateScissorCache()
        updateViewportAndCenter()
        defineScissorBox()
    }

    override fun dropSceneTarget() {
        sceneTarget?.release()
        sceneTarget = null
        smaaFilter?.release()
    }

    /** While the scene target is bound, the viewport covers its pixels: the window's times the render scale. */
    override fun updateViewportAndCenter() {
        super.updateViewportAndCenter()
        val target = sceneTarget
        if (sceneDrawn != null && target != null && target.width != display!!.getWidth()) {
            val box = IntArray(4)
            OpenGL.glGetIntegerv(2978, box, 0) // GL_VIEWPORT
            scaleBox(box, target.width.toDouble() / display!!.getWidth())
            OpenGL.glViewport(box[0], box[1], box[2], box[3])
        }
    }

    /** The scissor box likewise, issued afresh each time so it is never scaled twice. */
    override fun defineScissorBox() {
        val target = sceneTarget
        if (sceneDrawn == null || target == null || target.width == display!!.getWidth()) {
            super.defineScissorBox()
            return
        }
        invalidateScissorCache()
        super.defineScissorBox()
        val box = IntArray(4)
        OpenGL.glGetIntegerv(3088, box, 0) // GL_SCISSOR_BOX
        scaleBox(box, target.width.toDouble() / display!!.getWidth())
        OpenGL.glScissor(box[0], box[1], box[2], box[3])
    }

    private fun scaleBox(box: IntArray, scale: Double) {
        for (i in 0 until 4) box[i] = Math.ceil(box[i] * scale).toInt()
    }

    fun setActiveTexture(texture: HdTexture?) {
        if (texture == null) {
            if (texturesEnabled) {
                HdGl.glBindTexture(3553, 0)
            }
            return
        }
        HdGl.glBindTexture(texture.target, texture.id)
    }

    /** The HD side of [texture2d]: a 1x1 texture for draws that only need a bound texture unit. */
    val plainTexture: Hd2DImageTexture by lazy { Hd2DImageTexture.createEmpty(this, 6408, 1, 1) }

    /** The HD environment cube map source (the HD side of sunCubeTextureGenerator). */
    @JvmField
    var environmentSampler: HdEnvironmentSampler? = null

    override fun loadMaterialEffect(effectId: Int, param1: Int, param2: Int, hasLight: Boolean, allowStillWater: Boolean) =
        effects.loadEffect(param1, hasLight, effectId, param2, allowStillWater)

    override fun loadMaterialCombiner(texture: OpenGlTexture?, combineMode: Int): Boolean = effects.bindTexture(combineMode, texture)

    override fun stillwaterEffectLoaded(): Boolean = effects.isStillWaterSupported

    /** The HD toolkit draws its own ground (HD layers, shadow maps and lights). */
    override fun createGround(regionSizeX: Int, regionSizeY: Int, heightsCurrentLvl: Array<IntArray>, heightsNextLvl: Array<IntArray>, tileUnits: Int, floorFunctionMask: Int, waterFunctionMask: Int): Ground {
        return HdGround(this, floorFunctionMask, waterFunctionMask, regionSizeX, regionSizeY, heightsCurrentLvl, heightsNextLvl, tileUnits)
    }

    /** The HD callers' argument order (count, buffer, start) of drawElements(buffer, start, count). */
    fun drawElements(indexCount: Int, elementsBuffer: ElementsBufferGL?, startIndex: Int) {
        drawElements(elementsBuffer!!, startIndex, indexCount)
    }

    /** Loads a material combine mode (0 modulate, 1 replace, 2 interpolate, 3 add, 4 subtract). */
    fun setColourOp(op: Int) {
        loadTextureCombineMode(op)
    }

    fun pushTarget(target: HdFramebuffer?) {
        targets.add(target!!)
        target.bind()
    }

    fun popTarget(target: HdFramebuffer?) {
        if (targets.isEmpty() || targets[targets.size - 1] !== target) {
            throw IllegalStateException("")
        }
        targets.removeAt(targets.size - 1)
        target!!.unbind()
        if (targets.isNotEmpty()) {
            targets[targets.size - 1].bind()
        }
    }

    /** The framebuffer drawn to when no HD target is pushed (the window's). */
    fun defaultFramebuffer(): Int = 0

    fun getBytesPerPixel(format: Int): Int = HdTexture.getBytesPerPixel(format)

    fun getDataTypeSize(type: Int): Int = when (type) {
        5120, 5121 -> 1 // GL_BYTE, GL_UNSIGNED_BYTE
        5122, 5123, 5131 -> 2 // GL_SHORT, GL_UNSIGNED_SHORT, GL_HALF_FLOAT
        5124, 5125, 5126 -> 4 // GL_INT, GL_UNSIGNED_INT, GL_FLOAT
        5130 -> 8 // GL_DOUBLE
        else -> throw IllegalArgumentException("")
    }

    /** Selects the buffer read by copy-to-texture calls: the pushed HD target, else the back buffer. */
    fun beginReadFrame(x: Int, y: Int, width: Int, height: Int) {
        if (targets.isEmpty()) {
            HdGl.glBindFramebufferEXT(36008, defaultFramebuffer())
            HdGl.glReadBuffer(1029)
        } else {
            targets[targets.size - 1].bindRead()
        }
    }

    fun endReadFrame() {
        if (targets.isNotEmpty()) {
            targets[targets.size - 1].unbindRead()
        }
    }

    fun setFog(colour: Int, density: Int, offset: Int) {
        calculateFog(colour, density, offset)
    }

    override fun setOrthoZoom(zoom: Int) {
        orthoZoom = zoom
    }

    /** Like setupMatrixRendering, with an orthographic projection scaled by the ortho zoom. */
    override fun setupOrthoMatrixRendering() {
        setupMatrixRendering()
        val zoom = if (orthoZoom <= 0) 1 else orthoZoom
        val halfWidth = viewportWidth * 512.0 / zoom
        val halfHeight = viewportHeight * 512.0 / zoom
        HdGl.glMatrixMode(5889)
        HdGl.glLoadIdentity()
        HdGl.glOrtho(-halfWidth, halfWidth, -halfHeight, halfHeight, depthClippingNear.toDouble(), depthClippingFar.toDouble())
        HdGl.glMatrixMode(5888)
        functionMask = functionMask and 15.inv()
    }

    fun sceneMultisampled(): Boolean = multiSamplesPreference > 0

    fun debugOverlay(): Int = debugOverlayMode

    fun bloom(): Boolean = HdSettings.bloom

    /** Underwater fog of the still-water ground layers: plane height, colour, depth and intensity. */
    fun EA(planeY: Int, fogColour: Int, depth: Int, intensity: Int) {
        waterPlaneY = planeY
        waterFogColour = fogColour
        waterDepth = depth
        waterIntensity = intensity
    }

    companion object {
        /** When set (system property "hd.debugMaterials"), ground layers print their materials. */
        @JvmField
        val DEBUG_MATERIALS: String? = System.getProperty("hd.debugMaterials")

        /** A side of the scene target: the display's side times --render-scale (1, 1.5 or 2). */
        @JvmStatic
        fun sceneTargetSize(displaySize: Int): Int = Math.ceil(displaySize * ClientFeatures.renderScale).toInt()

        @JvmStatic
        fun create(multiSamples: Int, canvas: Canvas?, textureSource: MaterialProvider?): HdToolkit =
            HdToolkit(canvas!!, textureSource!!, multiSamples)

        /**
         * Free video memory in MB from NVX_gpu_memory_info or ATI_meminfo on the current context,
         * or -1 when neither is available.
         */
        @JvmStatic
        fun freeVideoMemoryMb(): Int {
            return try {
                val extensions = HdGl.glGetString(7939) ?: return -1
                val out = IntArray(4)
                when {
                    extensions.contains("GL_NVX_gpu_memory_info") -> {
                        HdGl.glGetIntegerv(0x9049, out, 0)
                        out[0] shr 10
                    }
                    extensions.contains("GL_ATI_meminfo") -> {
                        HdGl.glGetIntegerv(0x87FC, out, 0)
                        out[0] shr 10
                    }
                    else -> -1
                }
            } catch (e: RuntimeException) {
                -1
            }
        }
    }
}
