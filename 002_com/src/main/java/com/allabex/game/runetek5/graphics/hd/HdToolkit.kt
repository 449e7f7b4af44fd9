package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.scene.HdFeatures
import com.allabex.game.runetek5.graphics.hd.scene.HdMaterialMaps
import com.allabex.game.runetek5.graphics.hd.scene.HdPost
import com.allabex.game.runetek5.graphics.hd.scene.HdSceneRenderer
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import java.awt.Canvas

/**
 * The HD flavour of the OpenGL toolkit: the fixed-function toolkit plus the HD content, material
 * maps, scene features and post chain, and the HD texture/framebuffer entry points used by the
 * graphics/hd classes.
 */
class HdToolkit(canvas: Canvas, materials: MaterialProvider, multiSamples: Int) :
    OpenGlToolkit(canvas, materials, multiSamples) {

    /** The 634HD content (lights, environments, materials, overrides), loaded on first use. */
    val hdContent: HdContent by lazy { HdContent().also { it.loadAll() } }

    val materialMaps: HdMaterialMaps = HdMaterialMaps()

    val hdFeatures: HdFeatures = HdFeatures()

    val hdPost: HdPost = HdPost()

    val sceneRenderer: HdSceneRenderer by lazy { HdSceneRenderer(this) }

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

    val extFramebufferObject: Boolean
        get() = framebufferObjectSupported

    val isAmd: Boolean
        get() = radeonGpu

    @JvmField
    var waterPlaneY: Int = 0

    @JvmField
    var waterFogColour: Int = 0

    @JvmField
    var waterIntensity: Int = 0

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

    /** The HD toolkit draws its own ground (HD layers, shadow maps and lights). */
    override fun createGround(regionSizeX: Int, regionSizeY: Int, heightsCurrentLvl: Array<IntArray>, heightsNextLvl: Array<IntArray>, tileUnits: Int, floorFunctionMask: Int, waterFunctionMask: Int): Ground {
        return HdGround(this, floorFunctionMask, waterFunctionMask, regionSizeX, regionSizeY, heightsCurrentLvl, heightsNextLvl, tileUnits)
    }

    /** The HD callers' argument order (count, buffer, start) of drawElements(buffer, start, count). */
    fun drawElements(indexCount: Int, elementsBuffer: ElementsBufferGL?, startIndex: Int) {
        drawElements(elementsBuffer!!, startIndex, indexCount)
    }

    fun setColourOp(op: Int) {
        loadTextureCombineMode(op, textureCombineAlpha)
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
