package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.shader.Texture3DShaderGL
import com.allabex.game.runetek5.graphics.texture.RectangularTextureGL
import com.allabex.game.runetek5.imageproducer.ImageProducerGL
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GlParticleRenderer
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.tools.TimeTools
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.Utils

import prinevio.OpenGL

import java.awt.Canvas

open class OpenGlToolkit(
    canvas: Canvas,
    materials: MaterialProvider,
    multiSamples: Int
) : AbstractToolkit(materials) {

    // ==========================================================
    //region OpenGl Variables
    // ==========================================================

    @JvmField
    var colortableReset: Boolean = false
    @JvmField
    val currentTextureSize = 128
    @JvmField
    val particleRenderer = GlParticleRenderer()
    @JvmField
    val scratchMatrix = Matrix44()
    @JvmField
    val billboardMatrix = Matrix44()
    @JvmField
    val renderingMatrix = Matrix43()
    @JvmField
    var openglFlags = 8
    @JvmField
    var shadowScale = 3
    @JvmField
    val heapManager = LinkedList()

    @JvmField
    val listsAwaitingDeallocation = LinkedList()
    @JvmField
    val vboBuffersAwaitingDeallocation = LinkedList()
    @JvmField
    val texturesAwaitingDeallocation = LinkedList()
    @JvmField
    val frameBuffersAwaitingDeallocation = LinkedList()
    @JvmField
    val renderBuffersAwaitingRemoval = LinkedList()
    @JvmField
    val arbProgramsAwaitingDeallocation = LinkedList()
    @JvmField
    val shaderProgramsAwaitingDeallocation = LinkedList()

    @JvmField
    val viewMatrix43 = Matrix43()
    @JvmField
    val viewMatrix44 = Matrix44()
    @JvmField
    val inverseSunMatrix44 = Matrix44()
    @JvmField
    val currentModelMatrix = Matrix44()
    @JvmField
    val orthoProjectionMatrix = Matrix44()
    @JvmField
    val viewProjectionMatrix = Matrix44()
    @JvmField
    val frustumPlanes = Array(6) { FloatArray(4) }
    @JvmField
    val lightParameterBuffer = FloatArray(4)
    @JvmField
    var depthClippingFar = 1f
    @JvmField
    var fogFarDistance = -1f
    @JvmField
    val inverseSunMatrix43 = Matrix43()
    @JvmField
    val tempModelMatrix = Matrix44()
    @JvmField
    val tempProjectionMatrix = Matrix44()
    @JvmField
    val textureMatrix = FloatArray(16)
    @JvmField
    var depthBufferingEnabled = true

    @JvmField
    val sunPreviousPosition = FloatArray(4)
    @JvmField
    val antiSunPreviousPosition = FloatArray(4)
    @JvmField
    val sunDirection = FloatArray(4)
    @JvmField
    val lightingDirection = FloatArray(4)
    @JvmField
    var sunColorRed: Float = 1f
    @JvmField
    var sunColorGreen: Float = 1f
    @JvmField
    var sunColorBlue: Float = 1f
    @JvmField
    var sunColorIntensity: Float = -1f
    @JvmField
    var antiSunColorIntensity: Float = -1f
    @JvmField
    val lightNodes = arrayOfNulls<PointLight>(4)
    @JvmField
    var fogDensity: Int = -1
    @JvmField
    var densityFactor: Float = 1f
    @JvmField
    var textureCombineRgb = GL_MODULATE
    @JvmField
    var textureCombineAlpha = GL_MODULATE
    @JvmField
    var outlineCirclePointSize = -1f
    @JvmField
    var fillCirclePointSize = -1f
    @JvmField
    val copySrc: Array<ModelGL?> = arrayOfNulls<ModelGL>(7)
    @JvmField
    val copyDst: Array<ModelGL?> = arrayOfNulls<ModelGL>(7)
    @JvmField
    var textureBuffer = GlBitBuffer(8192)
    /**
     * One scratch per thread, so projections on different threads never share arrays.
     */
    private val projectionScratch: ThreadLocal<ProjectionScratch> = ThreadLocal.withInitial { ProjectionScratch() }
    @JvmField
    var projectedVerticesZ = IntArray(1)
    @JvmField
    val shadowTextureData = ByteArray(16384)
    @JvmField
    var multiSamplesPreference: Int = 0

    @JvmField
    var activeOpenglInstance: OpenGL? = null
    @JvmField
    var pixelType: Int = 0

    // Hardware Support
    @JvmField
    var intelGpu: Boolean = false
    @JvmField
    var s3Graphics: Boolean = false
    @JvmField
    var arbTextureFloat: Boolean = false
    @JvmField
    var textureCache: OpenGLTextureCache? = null
    @JvmField
    var texture3dShader: Texture3DShaderGL? = null
    @JvmField
    var framebufferCompositor: FramebufferCompositor? = null
    @JvmField
    var arbRectangleTexturesSupported: Boolean = false
    @JvmField
    var shouldUseArbVbo: Boolean = false
    @JvmField
    var radeonGpu: Boolean = false
    @JvmField
    var rectangularTexture: RectangularTextureGL? = null
    @JvmField
    var effectManager: EffectManagerGL? = null
    @JvmField
    var vertexbufferSupported = false
    @JvmField
    var texture3dSupported = false

    /**
     * Shadow offsets pinned for the current thread by [pinShadowOffsets]. While unset,
     * [bakeShadowOffsetX]/[bakeShadowOffsetZ] fall back to [shadowOffsetX]/[shadowOffsetZ].
     */
    private val pinnedShadowOffsets = ThreadLocal<IntArray?>()

    @JvmField
    var gpuCompanyString: String? = null

    // ==========================================================
    //endregion
    // ==========================================================

    init {
        try {
            this.multiSamplesPreference = multiSamples

            val loaded =nativeLibraryLoader.loadIntoMemory("belrebex")
            if (!loaded) {
                println("Missing belrebex")
                throw RuntimeException("")
            }
            if (!nativeLibraryLoader.loadIntoMemory("prinevio")){
                println("Missing prinevio")
                throw RuntimeException("")
            }

            activeOpenglInstance = OpenGL()
            val flags = 0
            val result = activeOpenglInstance!!.init(
                canvas,
                8,
                8,
                8,
                24,
                flags,
                multiSamplesPreference
            )
            // A zero handle means init failed; a nonzero one is later handed to ImageProducerGL.
            if (result == 0L) throw RuntimeException("")

            this.attach()

            var caps = this.accumulateCapabilities()
            val allowLibrarySoftware = System.getProperty("render.allowsoftgl")
            // render.allowsoftgl=true ignores capability bit 1
            if (allowLibrarySoftware != null && allowLibrarySoftware.equals("true", true)) caps =
                caps and 1.inv()
            // Any capability bit left set aborts construction.
            if (caps != 0) throw RuntimeException("")

            // Pixel type is chosen by the platform's byte order.
            this.pixelType = if (bigEndianess) 0x8367 else 5121
            if (this.gpuNameString!!.indexOf("radeon") != -1) {
                // Read the model number and the "x"/"hd" prefixes out of the renderer name
                var radeon_model = 0
                var currentlyHD = false
                var rejectBadBrandingCfBlup = false
                val sv = Utils.split(this.gpuNameString!!.replace('/', ' '), ' ')
                for (b in sv) {
                    val substring = b
                    try {
                        if (substring.length > 0) {
                            var v: String = substring
                            // A token starting with 'x' whose next two characters pass
                            // Utils.isWrongJava loses the 'x' and sets rejectBadBrandingCfBlup.
                            if (v[0] == 'x' && v.length >= 3) {
                                val nameStart = v.substring(1, 3)
                                if (Utils.isWrongJava(nameStart)) {
                                    v = v.substring(1)
                                    rejectBadBrandingCfBlup = true
                                }
                            }
                            var modelstring = v
                            // A standalone "hd" token or an "hd" prefix marks the card as HD; the
                            // prefix is stripped before the model number is read.
                            if ("hd" == modelstring) currentlyHD = true
                            else {
                                if (modelstring.startsWith("hd")) {
                                    modelstring = modelstring.substring(2)
                                    currentlyHD = true
                                }
                                // The first token whose leading four characters pass
                                // Utils.isWrongJava supplies the model, and parsing stops there.
                                if (modelstring.length >= 4) {
                                    val potentialNumber = modelstring.substring(0, 4)
                                    if (Utils.isWrongJava(potentialNumber)) {
                                        radeon_model = Utils.parseInt(modelstring.substring(0, 4))
                                        break
                                    }
                                }
                            }
                        }
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
                // These model-range limits apply only to names with neither the 'x' prefix nor HD:
                // 7000 to 7999 drops vertex buffers, 7000 to 9250 drops 3D textures.
                if (!rejectBadBrandingCfBlup && !currentlyHD) {
                    if (7000 <= radeon_model && radeon_model < 8000) this.vertexbufferSupported = false
                    if (7000 <= radeon_model && radeon_model < 9251) this.texture3dSupported = false
                }

                // Float textures need an HD name with model 4000 or above; if no model was found
                // it stays 0, so they are turned off.
                if (!currentlyHD || radeon_model < 4000) this.arbTextureFloat = false
                this.arbRectangleTexturesSupported = this.arbRectangleTexturesSupported and activeOpenglInstance!!
                    .supportsExtension("GL_ARB_half_float_pixel")
                this.radeonGpu = true
            }
            if (this.gpuCompanyString!!.indexOf("intel") != -1) this.intelGpu = false
            // Copied after the Radeon checks, so it reflects any vertex buffer limit applied
            // there.
            this.shouldUseArbVbo = this.vertexbufferSupported
            this.s3Graphics = "s3 graphics" != this.gpuCompanyString

            // A test buffer allocation; any throwable here aborts construction.
            if (vertexbufferSupported) {
                try {
                    val array = IntArray(1)
                    OpenGL.glGenBuffersARB(1, array, 0)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    throw RuntimeException("")
                }
            }
            ColorUtil.initializeTables(false, true)
            colortableReset = true

            val materialProvider = this.materialProvider
                ?: throw IllegalStateException("OpenGlToolkit requires non-null materialProvider")
            this.textureCache = OpenGLTextureCache(this, materialProvider)
            buildTables()

            this.texture3dShader = Texture3DShaderGL(this)
            this.framebufferCompositor = FramebufferCompositor(this)
            // The rectangular texture exists only with an available display and is dropped again
            // if unsupported, so null means it cannot be used.
            if (this.framebufferCompositor!!.isDisplayAvailable) {
                this.rectangularTexture = RectangularTextureGL(this)
                if (!(rectangularTexture!!.rectangularTextureSupport())) {
                    this.rectangularTexture!!.destroy()
                    this.rectangularTexture = null
                }
            }

            this.addImageProducer(canvas, ImageProducerGL(this, canvas, result))
            this.setActiveCanvas(canvas)

            this.effectManager = EffectManagerGL(this)
            this.prepareForRendering()
            this.renderLastFrame()
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            this.cleanupAndShutdown()
            if (throwable is OutOfMemoryError) {
                throw (throwable)
            } else {
                throw RuntimeException("")
            }
        }
    }

    fun legacyDrawTrace() {
        legacyDrawCalls += 1L
        // Every call is counted, but at most six traces are printed, only under ModernGLToolkit
        // and only when render.legacytrace is set.
        if (this is ModernGLToolkit && legacyDrawTraces < 6 && System.getProperty("render.legacytrace") != null) {
            legacyDrawTraces++
            System.err.println("[LegacyDraw] fixed-function draw under the modern toolkit:")
            // Skip the getStackTrace and legacyDrawTrace frames
            Thread.currentThread().stackTrace.drop(2).take(9).forEach {
                System.err.println("    at $it")
            }
        }
    }

    /**
     * The per-thread arrays only grow, so they may be longer than capacity and still hold values
     * from earlier calls.
     */
    fun projectionScratch(capacity: Int): ProjectionScratch {
        val scratch = projectionScratch.get()
        if (scratch.verticesX.size < capacity) {
            scratch.verticesX = IntArray(capacity)
            scratch.verticesY = IntArray(capacity)
        }
        return scratch
    }

    /**
     * Offsets are the sun's x and z over its height, scaled by 256: sunX 0.5 and sunY 2 give 64. A
     * zero sunY turns a nonzero ratio into Int.MAX_VALUE or Int.MIN_VALUE, and 0/0 into 0.
     */
    fun pinShadowOffsets(sunX: Float, sunY: Float, sunZ: Float) {
        pinnedShadowOffsets.set(
            intArrayOf(
                (sunX * 256.0f / sunY).toInt(),
                (sunZ * 256.0f / sunY).toInt()
            )
        )
    }

    fun bakeShadowOffsetX(): Int {
        val offsets = pinnedShadowOffsets.get()
        return if (offsets != null) offsets[0] else shadowOffsetX
    }

    fun bakeShadowOffsetZ(): Int {
        val offsets = pinnedShadowOffsets.get()
        return if (offsets != null) offsets[1] else shadowOffsetZ
    }

    fun invalidateScissorCache() {
        // Int.MIN_VALUE as a cached value makes the next defineScissorBox issue glScissor again.
        scissorBoxX = Int.MIN_VALUE
        scissorBoxY = Int.MIN_VALUE
        scissorBoxWidth = Int.MIN_VALUE
        scissorBoxHeight = Int.MIN_VALUE
        // A null cached state never equals the requested Boolean, so the next
        // setScissorTestEnabled always reaches GL.
        scissorTestEnabled = null
    }

    fun resetClientArrayCache() {
        for (state in clientArrayStates) {
            state.reset()
        }
    }

    open fun onTextureDeleted(glTextureId: Int) {}

    open fun onProtectedTextureChanged(materialId: Int) {}

    override fun defineScissorBox() {
        // With no display, or an empty or inverted clip rectangle, the box becomes 0x0, which
        // clips all drawing while the scissor test is enabled.
        val scissorBoxX = if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            viewportOffsetX + clipLeft
        } else {
            0
        }
        val scissorBoxY = if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            // GL scissor coordinates start at the bottom-left, so the clip's bottom edge is
            // flipped against the display height: with height 600 and clipBottom 500, y is
            // viewportOffsetY + 100.
            viewportOffsetY + this.display!!.height - clipBottom
        } else {
            0
        }
        val scissorBoxWidth = if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            clipRight - clipLeft
        } else {
            0
        }
        val scissorBoxHeight = if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            clipBottom - clipTop
        } else {
            0
        }

        // glScissor is skipped when the box matches the cached one, so the cache must be reset
        // whenever GL scissor state changes behind this class.
        if (scissorBoxX == this.scissorBoxX && scissorBoxY == this.scissorBoxY && scissorBoxWidth == this.scissorBoxWidth && scissorBoxHeight == this.scissorBoxHeight) {
            // GL already has this scissor region
        } else {
            OpenGL.glScissor(scissorBoxX, scissorBoxY, scissorBoxWidth, scissorBoxHeight)
            this.scissorBoxX = scissorBoxX
            this.scissorBoxY = scissorBoxY
            this.scissorBoxWidth = scissorBoxWidth
            this.scissorBoxHeight = scissorBoxHeight
        }
    }

    override fun setScissorTestEnabled(enabled: Boolean) {
        if (this.scissorTestEnabled != enabled) {
            if (enabled) {
                OpenGL.glEnable(GL_SCISSOR_TEST)
            } else {
                OpenGL.glDisable(GL_SCISSOR_TEST)
            }
            this.scissorTestEnabled = enabled
        }
    }

    fun attach() {
        var retries = 0
        // Up to seven attach attempts with a one-second sleep between them, about six seconds in
        // all, before construction fails; the check reads the count before incrementing it.
        while (!this.activeOpenglInstance!!.attach()) {
            if (retries++ > 5) throw RuntimeException("")
            TimeTools.sleep(1000)
        }
    }

}
