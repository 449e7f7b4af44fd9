package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.shader.Texture3DShaderGL
import com.allabex.game.runetek5.graphics.texture.AbstractOpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.RectangularTextureGL
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GlParticleRenderer
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import belrebex.memory.heap.NativeHeap

import prinevio.OpenGL
import java.util.Locale
import kotlin.jvm.JvmField

/**
 * The constructor is internal, so instances can only be created from within the same module. The
 * class is open for subclassing.
 */
open class OpenGlToolkit internal constructor() : AbstractToolkit() {

    /**
     * Both arrays start with length 1.
     */
    class ProjectionScratch {
        @JvmField
        var verticesX: IntArray = IntArray(1)
        @JvmField
        var verticesY: IntArray = IntArray(1)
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
    var texturesEnabled: Boolean = true
    @JvmField
    var colormaskActive: Boolean = false
    @JvmField
    var fogColor: Int = -1
    @JvmField
    var sunColorRgb: Int = -1
    @JvmField
    var colortableReset: Boolean = false
    /**
     * This is a val, so it stays 0 for the lifetime of every instance.
     */
    @JvmField
    val currentTextureSize: Int = 0
    @JvmField
    val particleRenderer: GlParticleRenderer = GlParticleRenderer()
    @JvmField
    val scratchMatrix: Matrix44 = Matrix44()
    @JvmField
    val billboardMatrix: Matrix44 = Matrix44()
    @JvmField
    val renderingMatrix: Matrix43 = Matrix43()
    @JvmField
    var openglFlags: Int = 0
    @JvmField
    var shadowScale: Int = 0
    @JvmField
    val heapManager: LinkedList = LinkedList()
    @JvmField
    val listsAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val vboBuffersAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val texturesAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val frameBuffersAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val renderBuffersAwaitingRemoval: LinkedList = LinkedList()
    @JvmField
    val arbProgramsAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val shaderProgramsAwaitingDeallocation: LinkedList = LinkedList()
    @JvmField
    val viewMatrix43: Matrix43 = Matrix43()
    @JvmField
    val viewMatrix44: Matrix44 = Matrix44()
    @JvmField
    val inverseSunMatrix44: Matrix44 = Matrix44()
    @JvmField
    val currentModelMatrix: Matrix44 = Matrix44()
    @JvmField
    val orthoProjectionMatrix: Matrix44 = Matrix44()
    /**
     * Unlike the other matrices here, this one starts as an identity matrix rather than a
     * default-constructed Matrix44.
     */
    @JvmField
    val viewProjectionMatrix: Matrix44 = Matrix44.createIdentityMatrix44()
    /**
     * Six rows of four floats each. The rows are separate arrays, so each one can be overwritten
     * in place.
     */
    @JvmField
    val frustumPlanes: Array<FloatArray> = arrayOf(floatArrayOf(1.0f, -1.0f, -1.0f, -1.0f), floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f), floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f),
        floatArrayOf(1.0f, 1.0f, 1.0f, -1.0f), floatArrayOf(1.0f, 1.0f, 1.0f, -1.0f), floatArrayOf(-1.0f, -1.0f, -1.0f, -1.0f)
    )
    @JvmField
    val lightParameterBuffer: FloatArray = FloatArray(12)
    @JvmField
    var depthClippingNear: Float = 0.0f
    @JvmField
    var depthClippingFar: Float = 0.0f
    @JvmField
    var fogMinimumStartPosition: Float = 0.0f
    @JvmField
    var fogFarDistance: Float = 0.0f
    @JvmField
    val inverseSunMatrix43: Matrix43 = Matrix43()
    @JvmField
    val tempModelMatrix: Matrix44 = Matrix44()
    @JvmField
    val tempProjectionMatrix: Matrix44 = Matrix44()
    @JvmField
    val textureMatrix: FloatArray = FloatArray(16)
    @JvmField
    var depthBufferingEnabled: Boolean = false
    @JvmField
    var legacyDrawCalls: Long = 0
    private var legacyDrawTraces = 0
    @JvmField
    var clipTop: Int = 0
    @JvmField
    var clipBottom: Int = 0
    @JvmField
    var clipLeft: Int = 0
    @JvmField
    var clipRight: Int = 0
    @JvmField
    var viewportOffsetX: Int = 0
    @JvmField
    var viewportOffsetY: Int = 0
    @JvmField
    val sunPreviousPosition: FloatArray = FloatArray(3)
    @JvmField
    val antiSunPreviousPosition: FloatArray = FloatArray(3)
    @JvmField
    val sunDirection: FloatArray = FloatArray(3)
    @JvmField
    val lightingDirection: FloatArray = FloatArray(3)
    @JvmField
    var sunColorRed: Float = 0f
    @JvmField
    var sunColorGreen: Float = 0f
    @JvmField
    var sunColorBlue: Float = 0f
    @JvmField
    var sunColorIntensity: Float = 0f
    @JvmField
    var antiSunColorIntensity: Float = 0f
    /**
     * The number of point lights is fixed at six instances, allocated once with the toolkit and
     * reused.
     */
    @JvmField
    val lightNodes: Array<PointLight> = arrayOf(PointLight(), PointLight(), PointLight(), PointLight(), PointLight(), PointLight())
    @JvmField
    var fogDensity: Int = 0
    @JvmField
    var fogOffset: Int = 0
    @JvmField
    var densityFactor: Float = 0f
    @JvmField
    var fogMin: Float = 0f
    @JvmField
    var renderStillWater: Boolean = false
    @JvmField
    var textureCombineRgb: Int = 0
    @JvmField
    var textureCombineAlpha: Int = 0
    @JvmField
    var outlineCirclePointSize: Float = 0f
    @JvmField
    var fillCirclePointSize: Float = 0f
    /**
     * This array has the same length as copyDst and projectedVerticesZ, all sized by
     * MAX_VISIBLE_VERTICES.
     */
    @JvmField
    val copySrc: Array<ModelGL?> = arrayOfNulls(MAX_VISIBLE_VERTICES)
    @JvmField
    val copyDst: Array<ModelGL?> = arrayOfNulls(MAX_VISIBLE_VERTICES)
    @JvmField
    var textureBuffer: GlBitBuffer = GlBitBuffer(256, 512)

    /**
     * Each thread gets its own scratch arrays, created on that thread's first get(), so
     * projections running on different threads never write into the same arrays.
     */
    private val projectionScratch: ThreadLocal<ProjectionScratch> = ThreadLocal.withInitial { ProjectionScratch() }
    @JvmField
    var projectedVerticesZ: IntArray = IntArray(MAX_VISIBLE_VERTICES)

    @JvmField
    val shadowTextureData: ByteArray = ByteArray(4096)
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
    var vertexbufferSupported: Boolean = false
    @JvmField
    var texture3dSupported: Boolean = false
    @JvmField
    var nativeHeap: NativeHeap? = null
    @JvmField
    var screenQuadArrayBuffer: ArrayBufferGL? = null
    @JvmField
    var quadVertexBuffer: OpenGlArrayDrawBuffer? = null
    @JvmField
    var quadTexCoordBuffer: OpenGlArrayDrawBuffer? = null
    @JvmField
    var waterDepth: Int = 0
    @JvmField
    var waterTile: WaterTile? = null
    @JvmField
    var stillWaterToggled: Boolean = false
    @JvmField
    var drawableX: Int = 0
    @JvmField
    var drawableY: Int = 0
    @JvmField
    var imageProducerWidth: Int = 0
    @JvmField
    var imageProducerHeight: Int = 0
    @JvmField
    var imageProducerCenterX: Float = 0f
    @JvmField
    var imageProducerCenterY: Float = 0f
    @JvmField
    var viewportOriginX: Float = 0f
    @JvmField
    var viewportOriginY: Float = 0f
    @JvmField
    var sunBrightness: Float = 0f
    @JvmField
    var vboBuffersSize: Int = 0
    @JvmField
    var textureBuffersSize: Int = 0
    @JvmField
    var renderBuffersSize: Int = 0
    @JvmField
    var textureAnimatingProgression: Int = 0
    @JvmField
    var depthClippingMode: Int = 0
    @JvmField
    var functionMask: Int = 0
    @JvmField
    var shadowOffsetX: Int = 0
    @JvmField
    var shadowOffsetZ: Int = 0
    /**
     * This holds a per-thread pair of ints, created on first access. A value stored by one thread
     * is never seen by another.
     */
    private val pinnedShadowOffsets: ThreadLocal<IntArray> = ThreadLocal.withInitial { IntArray(2) }
    @JvmField
    var fogEndPosition: Float = 0f
    @JvmField
    var fogStartPosition: Float = 0f
    @JvmField
    var currentArrayBuffer: ArrayBufferGL? = null
    @JvmField
    var textureUpdate: Boolean = false
    @JvmField
    var lastMaterialId: Int = 0
    @JvmField
    var glTexturesCursorPos: Int = 0
    @JvmField
    var lightingEnabled: Boolean = false
    @JvmField
    var hideLights: Boolean = false
    @JvmField
    var enableDepthMask: Boolean = false
    @JvmField
    var activeLightCount: Int = 0
    @JvmField
    var fogEnabled: Boolean = false
    @JvmField

    var worldMapTexture: OpenGl2DImageTexture? = null
    @JvmField
    var gpuCompanyString: String? = null
    @JvmField
    var gpuNameString: String? = null
    @JvmField
    var openglVersion: Int = 0
    @JvmField
    var maxTextureUnits: Int = 0
    @JvmField
    var maxTextureCoordinates: Int = 0
    @JvmField
    var maxTextureImageUnits: Int = 0
    @JvmField
    var bigEndianess: Boolean = false
    @JvmField
    var arbMultisample: Boolean = false
    @JvmField
    var arbVertexProgram: Boolean = false
    @JvmField
    var arbVertexShader: Boolean = false
    @JvmField
    var arbFragmentShader: Boolean = false
    @JvmField
    var arbTextureCubeMap: Boolean = false
    @JvmField
    var framebufferObjectSupported: Boolean = false
    @JvmField
    var framebufferBlit: Boolean = false
    @JvmField
    var framebufferMultisample: Boolean = false
    @JvmField
    var advancedFramebuffers: Boolean = false
    @JvmField
    var appleOperatingSystem: Boolean = false
    @JvmField
    var lastSceneLightCount: Int = 0
    @JvmField
    var depthBuffering: Boolean = false
    @JvmField
    var sunCubeTextureGenerator: AbstractOpenGlCubeTextureGenerator? = null
    @JvmField
    var currentElementsBuffer: ElementsBufferGL? = null

    @JvmField
    var glContextGeneration: Int = 0

    /**
     * -1 is the stored value for all four box fields until something assigns them.
     */
    private var scissorBoxX = -1
    private var scissorBoxY = -1
    private var scissorBoxWidth = -1
    private var scissorBoxHeight = -1

    /**
     * Nullable, so it has a third state, null, that is distinct from both true and false. It
     * starts as null.
     */
    private var scissorTestEnabled: Boolean? = null

    private var multisampleEnabled = false
    private var glyphCombinerSourceDirty = false
    private var glyphColorValid = false
    private var glyphColorArgb = 0
    /**
     * There are exactly four client array states, built with indices 0 to 3 in array order. The
     * position in this array matches the index each state was constructed with.
     */
    private val clientArrayStates: Array<ClientArrayState> = arrayOf(ClientArrayState(0), ClientArrayState(1), ClientArrayState(2), ClientArrayState(3))
    private var skipNextPresent: Boolean = false
    private var textureCycleTick: Int = 0
    private var animateTexturesNs: Long = 0L
    /**
     * This is a val set to false, so it cannot be turned on at runtime. The counters and state
     * array below it belong to this diagnostic.
     */
    private val textureMutationDiag: Boolean = false
    private var textureMutationDiagChecks: Int = 0
    private var textureMutationDiagMismatches: Int = 0
    private val textureMutationDiagState: IntArray = IntArray(64)
    private val pickSavedModel: Matrix44 = Matrix44()
    private val pickSavedView44: Matrix44 = Matrix44()
    private val pickSavedViewProjection: Matrix44 = Matrix44()
    private val pickSavedView43: Matrix43 = Matrix43()
    private val pickSavedInts: IntArray = IntArray(14)
    private val pickSavedFloats: FloatArray = FloatArray(14)
    private var pickArmed: Boolean = false
    private val pickLastViewProjection: FloatArray = FloatArray(16)
    private val pickLastViewport: IntArray = IntArray(4)
    private var pickSerialValue: Long = 0

    companion object {
        /**
         * This is true only when "render.pointlights" is set to "false", in any letter case. An
         * absent property or any other value leaves point lights enabled. The property is read
         * once, when the class is initialised, so later changes to it have no effect.
         */
        private val POINT_LIGHTS_DISABLED: Boolean =
            System.getProperty("render.pointlights")?.equals("false", ignoreCase = true) ?: false

        /**
         * This is true unless "ui.pickpass" is exactly "legacy" after trimming and lowercasing.
         * The default "light" and any unknown value therefore select the light pick pass.
         * Locale.ROOT keeps the lowercasing independent of the user's locale, so the Turkish
         * dotless i cannot break the match.
         */
        @JvmField
        val LIGHT_PICK_PASS: Boolean =
            System.getProperty("ui.pickpass", "light").trim().lowercase(Locale.ROOT) != "legacy"

        /**
         * This array lives in the companion object, so it is one array shared by every toolkit
         * instance, not one per instance.
         */
        @JvmField
        val HANDLE_BUFFER: IntArray = IntArray(1000)
        const val INITIAL_LIGHT_COUNT: Int = 4
        /**
         * This four-float scratch array is likewise shared by every instance through the companion
         * object.
         */
        @JvmField
        val BUFFER_4F: FloatArray = FloatArray(4)

        /**
         * This is shared companion scratch too, holding four floats.
         */
        @JvmField
        val LIGHT_MATRIX: FloatArray = FloatArray(4)

        @JvmField
        val SINE: FloatArray = FloatArray(16384)

        @JvmField
        val COSINE: FloatArray = FloatArray(16384)

        /**
         * The step 0.0003834951969714103 is 2π / 16384, so the entries cover one full turn. Index
         * 4096 is a quarter turn, where SINE is 1 and COSINE is about 0. Valid indices run from 0
         * to 16383, so any angle used to look up a value must first be reduced into that range.
         */
        init {
            // Sine/cosine lookup tables with 16384 steps over a full turn
            val angle = 0.0003834951969714103
            for (index in 0 until 16384) {
                SINE[index] = Math.sin(index * angle).toFloat()
                COSINE[index] = Math.cos(index * angle).toFloat()
            }
        }
    }

}
