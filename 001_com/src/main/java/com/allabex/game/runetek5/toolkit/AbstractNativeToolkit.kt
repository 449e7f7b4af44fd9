package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.WeakReferenceMappingCache
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.NativeMaterialCache
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.NativeBloomRenderer
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.font.NativeFont
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.shader.Shader
import com.allabex.game.runetek5.graphics.shader.ShaderLoader
import com.allabex.game.runetek5.graphics.shader.program.AbstractBloomShader
import com.allabex.game.runetek5.graphics.shader.program.AbstractEnvironmentShader
import com.allabex.game.runetek5.graphics.shader.program.AbstractParticleShader
import com.allabex.game.runetek5.graphics.shader.program.AbstractSpriteShader
import com.allabex.game.runetek5.graphics.shader.program.AbstractWaterShader
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeEnvironmentShaderHd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeEnvironmentShaderLd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeEvtWaterMapper
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeFilterBloomShader
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeParticleShaderHd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeParticleShaderLd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeSpriteShaderHd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeSpriteShaderLd
import com.allabex.game.runetek5.graphics.shader.program.impl.NativeWaterfall
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.AbstractNativeCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.NativeCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.TextureStageState
import com.allabex.game.runetek5.graphics.texture.TextureState
import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.RectangleTextureSampler
import com.allabex.game.runetek5.Texture3DSampler
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.graphics.texture.water.NativeWaterTexture
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.math.Vector3
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.companion.Binding
import com.allabex.game.runetek5.toolkit.companion.BlendFuncMode
import com.allabex.game.runetek5.toolkit.companion.MatrixMode
import com.allabex.game.runetek5.toolkit.companion.NativeStream
import com.allabex.game.runetek5.toolkit.companion.PrimitiveDrawMode
import com.allabex.game.runetek5.toolkit.companion.TextureCombineMode
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclaration
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationAction
import com.allabex.game.runetek5.toolkit.vertexdeclaration.VertexDeclarationComponent
import com.allabex.game.runetek5.utils.ColorUtil

import belrebex.memory.DirectBufferHelper
import belrebex.memory.Stream
import belrebex.memory.heap.NativeHeap
import belrebex.memory.heap.NativeHeapBuffer

import java.nio.ByteBuffer
import java.nio.ByteOrder

import sun.misc.Unsafe

abstract class AbstractNativeToolkit(
    materials: MaterialProvider?,
    shaders: Js5ResourceProvider?,
    multiSampleCount: Int,
    endiannessType: Int
) : AbstractToolkit(materials) {
    /**
     * Size of all textures in off-heap.
     */
    @JvmField
    var texturesSizeOccupied = 0

    /**
     * Size of all texture buffers in off-heap.
     */
    @JvmField
    var textureBuffersSizeOccupied = 0

    /**
     * Whether the framebuffer object extension is supported.
     */
    @JvmField
    var GLEXTFramebufferObject = false

    /**
     * The amount of texture slots that can be used at once.
     */
    @JvmField
    var maxConcurrentTextures = 0

    /**
     * The view matrix in four dimensions.
     */
    @JvmField
    val particleMatrix = Matrix44()

    /**
     * The projection matrix currently in use.
     */
    @JvmField
    val projectionMatrix = Matrix44()

    /**
     * Frustum clip matrix, for telling whether or not we are within the view-frustum.
     */
    @JvmField
    val frustumClipMatrix = Matrix44()

    /**
     * Sun position.
     */
    @JvmField
    val sunPosition = floatArrayOf(0f, 0f, 1f, 0f)

    /**
     * The light color of the lighting.
     */
    @JvmField
    var baseLightColorRed = 1f

    /**
     * The light color of the lighting.
     */
    @JvmField
    var baseLightColorGreen = 1f

    /**
     * The light color of the lighting.
     */
    @JvmField
    var baseLightColorBlue = 1f

    /**
     * The values of a light source.
     */
    @JvmField
    var sunColorIntensity = -1f

    /**
     * The level of anti-aliasing we are currently using.
     */
    @JvmField
    var multiSampleCount = 0

    /**
     * The reference to the unsafe API.
     */
    @JvmField
    var theUnsafe: Unsafe? = null

    /**
     * The direct byte buffer of memory we can play with.
     */
    @JvmField
    var directBuffer: ByteBuffer

    /**
     * The native address of [directBuffer].
     */
    @JvmField
    var directBufferAddress: Long = 0

    /**
     * Current texture cycle.
     */
    @JvmField
    var animatingCycle: Int = 0

    /**
     * Current texture being used.
     */
    @JvmField
    var activeTextureSampler: NativeTextureSampler? = null

    /**
     * Size of all buffered vertices in off-heap.
     */
    @JvmField
    var renderBufferSizeOccupied: Int = 0

    /**
     * Max active lights.
     */
    @JvmField
    var maxActiveLights: Int = 0

    /**
     * Calculated fog start distance of the current scene.
     */
    @JvmField
    var fogStart = 0f

    /**
     * Calculated fog end distance of the current scene.
     */
    @JvmField
    var fogEnd = 0f

    /**
     * Whether this [AbstractToolkit] supports native texture 3d.
     */
    @JvmField
    var SUPPORTS_TEXTURE3D = false

    /**
     * Whether ARB multisampling is supported.
     */
    @JvmField
    var GLARBMultisample = false

    /**
     * The perspective matrix of the current scene being rendered.
     */
    @JvmField
    val perspectiveMatrix = Matrix44()

    /**
     * The depth range near and far.
     */
    @JvmField
    var depthRangeNear = 0f
    @JvmField
    var depthRangeFar = 1f

    /**
     * Camera data.
     */
    @JvmField
    var camNear = 50f
    @JvmField
    var camFar = 3584f

    /**
     * The left, right, top, and bottom area on the screen that we are currently drawing in.
     */
    @JvmField
    var cTop = 0
    @JvmField
    var cBottom = 0
    @JvmField
    var cLeft = 0
    @JvmField
    var cRight = 0

    /**
     * The x offset coordinate of the viewport.
     */
    @JvmField
    var glViewportX = 0

    /**
     * The y offset coordinate of the viewport.
     */
    @JvmField
    var glViewportY = 0

    /**
     * The width of the viewport.
     */
    @JvmField
    var glViewportWidth = 0

    /**
     * The height of the viewport.
     */
    @JvmField
    var glViewportHeight = 0

    /**
     * The x offset coordinate of the viewport.
     */
    @JvmField
    var viewportOffsetX = 0

    /**
     * The y offset coordinate of the viewport.
     */
    @JvmField
    var viewportOffsetY = 0

    /**
     * TRUE if we are drawing depth buffers.
     */
    @JvmField
    var depthBufferingEnabled = true

    /**
     * TRUE if we write to the depth buffers.
     */
    @JvmField
    var depthMaskEnabled = false

    /**
     * TRUE if we should enable depth testing.
     */
    @JvmField
    var enableDepthTest = false

    /**
     * TRUE if we are currently using lighting.
     */
    @JvmField
    var lightingEnabled = false

    /**
     * Hd components.
     */
    @JvmField
    val sunEnabled = true

    /**
     * Whether lights are forcibly disabled or not.
     */
    @JvmField
    var forceLightsDisabled = false

    /**
     * Hd components.
     */
    @JvmField
    val lightPosition = floatArrayOf(0f, 0f, -1f, 0f)

    /**
     * Hd components.
     */
    @JvmField
    var lightIntensity = 1f

    /**
     * The values of an anti-sun light source.
     */
    @JvmField
    var antiSunColorIntensity = -1f

    /**
     * The current texture slot we are using.
     */
    @JvmField
    var currentTextureSlot = 0

    /**
     * Whether this [AbstractToolkit] supports fog rendering.
     */
    @JvmField
    val fogSupported = true

    /**
     * Fog related.
     */
    @JvmField
    var fogColorRgb = -1

    /**
     * The fog it's distance that goes from the camera.
     */
    @JvmField
    var fogDistance = -1

    /**
     * Fog offsets.
     */
    @JvmField
    var fogOffset = 0

    /**
     * The current blend function mode in useage.
     */
    @JvmField
    var blendFuncMode = BlendFuncMode.ALPHA_BLENDING

    /**
     * Are we using alpha blending currently?
     */
    @JvmField
    var enableBlending = true

    /**
     * Are we testing alpha or not?
     */
    @JvmField
    var enableAlphaTest = true

    /**
     * The alpha blend mode?
     */
    @JvmField
    var alphaBlendMode = -1

    /**
     * If lights should be enabled (set when falling back to the LD shaders)
     */
    @JvmField
    var enableLights = false

    /**
     * Whether the scissor clipping bounds are active.
     */
    @JvmField
    var boundsCalculated = false

    /**
     * The amount of sources we are using currently (for statistics)
     */
    @JvmField
    var currentSceneLightCount = 0

    /**
     * The amount of sources (sources used, incremented every tick)
     */
    @JvmField
    var lastSceneLightCount = 0

    /**
     * The texture environment colour.
     */
    @JvmField
    var envColor = 0

    /**
     * TRUE if fog is currently enabled.
     */
    @JvmField
    var fogEnabled = false

    /**
     * All the current textures we are using and their transformation matrices.
     */
    @JvmField
    var textureMatrices: Array<Matrix44>? = null

    /**
     * All the current textures we are using and their texture states.
     */
    @JvmField
    var textureStates: Array<TextureState>? = null

    /**
     * All the current textures we are using and their texture rgb combine stages.
     */
    @JvmField
    var textureRgbCombineModes: Array<TextureCombineMode>? = null

    /**
     * All the current textures we are using and their texture alpha combine stages.
     */
    @JvmField
    var textureAlphaCombineModes: Array<TextureCombineMode>? = null

    /**
     * The light nodes that happen to be in the scene or close by.
     */
    @JvmField
    var lightSources: Array<PointLight?>? = null

    /**
     * Weak reference tracker for all active [Binding]s.
     */
    @JvmField
    val weakReferences = WeakReferenceMappingCache()

    /**
     * A list of all the native memory in order of age.
     */
    @JvmField
    val activeNativeMemory = LinkedList()

    /**
     * The local model matrix.
     */
    @JvmField
    val localModelMatrix43 = Matrix43()

    /**
     * The model matrix for setting the scene ourselves.
     */
    @JvmField
    val modelMatrix = Matrix44()

    /**
     * The scene view matrix in three dimensions.
     */
    @JvmField
    var viewMatrix43 = Matrix43()

    /**
     * The inverse sun matrix in three dimensions.
     */
    @JvmField
    val inverseSunMatrix43 = Matrix43()

    /**
     * The inverse sun matrix in four dimensions.
     */
    @JvmField
    val inverseSunMatrix44 = Matrix44()

    /**
     * Model/view combination for rendering.
     */
    @JvmField
    val combinedModelViewMatrix43 = Matrix43()

    /**
     * Model/view combination for rendering.
     */
    @JvmField
    val modelViewMatrix = Matrix44()

    @JvmField
    val unsure = Matrix43()

    @JvmField
    val unusedMatrix = Matrix44()

    /**
     * The light position calculated for nearby point lights to calculate lighting updates.
     */
    @JvmField
    val pointLightVector = Vector3()

    /**
     * A reusable float buffer used for light parameters.
     */
    @JvmField
    val lightParameterBuffer = FloatArray(4)

    /**
     * Is the view position calibrated?
     */
    @JvmField
    var viewPositionCalibrated = false

    /**
     * The current modelview/orthographic matrix mode.
     */
    @JvmField
    var matrixMode: MatrixMode = MatrixMode.ORTHO

    /**
     * Do we have an updated orthographic matrix?
     */
    @JvmField
    var isOrthoProjectionValid = false

    /**
     * The orthographic matrix for rendering 2d.
     */
    @JvmField
    val screenOrthoMatrix = Matrix44()

    /**
     * The combination of orthographic matrix and the current projection matrix for the scene.
     */
    @JvmField
    val worldViewProjectionMatrix = Matrix44()

    /**
     * Roughly determining whether the scene has a valid model view matrix.
     */
    @JvmField
    var isModelViewValid = false

    /**
     * An accelerated matrix that represents the current model matrix being used.
     */
    @JvmField
    val currentModelMatrix = Matrix44()

    /**
     * The current orthographic/projection matrix in use.
     */
    @JvmField
    val orthoProjectionMatrix = Matrix44()

    /**
     * The matrix the projection is currently sourced from.
     */
    @JvmField
    var activeProjectionSource: Matrix44 = orthoProjectionMatrix

    /**
     * The current transformation matrix in use.
     */
    @JvmField
    val transformMatrix = Matrix44()

    /**
     * The current frustrum planes in use ([near,far, left, right, bottom, top])
     */
    @JvmField
    val frustumPlanes = Array(6) { FloatArray(4) }

    /**
     * The near and far depth range clipping.
     */
    @JvmField
    var depthRangeNearOverride = 0f
    @JvmField
    var depthRangeFarOverride = 1f

    /**
     * The viewport view for the scene.
     */
    @JvmField
    var viewportX = 0
    @JvmField
    var viewportY = 0
    @JvmField
    var viewportWidth = 0
    @JvmField
    var viewportHeight = 0

    /**
     * Half of the viewport width and height.
     */
    @JvmField
    var viewportCenterX = 0f
    @JvmField
    var viewportCenterY = 0f

    /**
     * Relative viewport origin position. (x and y + their offsets for centering)
     */
    @JvmField
    var viewportOriginX = 0f
    @JvmField
    var viewportOriginY = 0f

    /**
     * The base light position and its inverse. [x,y,z,w]
     */
    @JvmField
    val baseLightPosition = floatArrayOf(0f, 0f, 1f, 0f)
    @JvmField
    val baseLightInvertedPosition = floatArrayOf(0f, 0f, 1f, 0f)

    /**
     * The current lighting colour.
     */
    @JvmField
    var baseLightColor = 0xFFFFFF

    /**
     * Flags derived from [shadowSizeShift].
     */
    @JvmField
    var activeFlags = 8

    /**
     * The shadow size shift mask.
     */
    @JvmField
    var shadowSizeShift = 3
    @JvmField
    val materialSize = 128

    /**
     * Water shaders available for using (index is the water effect)
     */
    @JvmField
    val waterShadersByEffect = arrayOfNulls<AbstractWaterShader>(16)

    /**
     * Bloom shader manager containing the loaded bloom shaders.
     */
    @JvmField
    val bloomManager = arrayOfNulls<AbstractBloomShader>(2)

    /**
     * Is water shader effect effectively being rendered? (only set if hd)
     */
    @JvmField
    var hasWaterShaderEffect = false

    /**
     * The current blend function type.
     */
    @JvmField
    var blendFuncType = 1

    /**
     * Are we shutdown?
     */
    @JvmField
    var isShutdown = false

    /**
     * Source models per model type.
     */
    @JvmField
    val copyByTypeSrc = arrayOfNulls<Model>(7)

    /**
     * Destination models per model type.
     */
    @JvmField
    val copyByTypeDst = arrayOfNulls<Model>(7)

    /**
     * The shader content js5 which provides us with the shaders.
     */
    @JvmField
    var shaderResource: Js5ResourceProvider? = null

    /**
     * The endianness type.
     */
    @JvmField
    var endiannessType = 0

    /**
     * Material resource fetching and caching.
     */
    @JvmField
    var materialCache: NativeMaterialCache? = null

    /**
     * The hsl to rgb colour table, chosen by [endiannessType].
     */
    @JvmField
    var hslToRgb: IntArray? = null

    /**
     * The water texture.
     */
    @JvmField
    var waterTexture: NativeWaterTexture? = null

    /**
     * Environment shader for rendering the world itself.
     */
    @JvmField
    var environmentShader: AbstractEnvironmentShader? = null

    /**
     * Sprite shader for components all that jazz.
     */
    @JvmField
    var spriteShader: AbstractSpriteShader? = null

    /**
     * The particle shader.
     */
    @JvmField
    var abstractParticleShader: AbstractParticleShader? = null

    /**
     * evt texture to world map data algorithm mapper.
     */
    @JvmField
    var nativeEvtWaterMapper: NativeEvtWaterMapper? = null

    /**
     * The waterfall mapper.
     */
    @JvmField
    var nativeWaterfall: NativeWaterfall? = null

    /**
     * The bloom renderer, all tasks are handled by this instance.
     */
    @JvmField
    var bloomRenderer: NativeBloomRenderer? = null

    /**
     * The current active water shader that handles water rendering effects.
     */
    @JvmField
    var activeWaterShader: AbstractWaterShader? = null

    /**
     * The particle renderer.
     */
    @JvmField
    var particleRenderer: NativeParticleRenderer? = null

    /**
     * Mask of the render state currently set up.
     */
    @JvmField
    var nativeFunctionMask = 0

    /**
     * The shadow map x and z offsets derived from the sun position.
     */
    @JvmField
    var shadowOffsetX = 0
    @JvmField
    var shadowOffsetZ = 0

    /**
     * Our native heap for building models.
     */
    @JvmField
    var nativeHeap: NativeHeap? = null

    /**
     * The sun cube texture generator, used as the environment map.
     */
    @JvmField
    var sunCubeTextureGenerator: AbstractNativeCubeTextureGenerator? = null

    /**
     * Vertex stream holding a unit quad.
     */
    @JvmField
    var quadVertexStream: NativeStream? = null

    /**
     * Vertex declaration for the quad.
     */
    @JvmField
    var quadVertexDeclaration: VertexDeclaration? = null

    /**
     * The current water colour being rendered over the fog.
     */
    @JvmField
    var renderedWaterColor = 0

    /**
     * The current water tile being rendered.
     */
    @JvmField
    var renderedWaterTile: WaterTile? = null

    /**
     * Whether a water colour is awaited for the current water tile.
     */
    @JvmField
    var missingWaterColor = false

    /**
     * vertex stream used for rendering lines.
     */
    @JvmField
    var vertexStream: NativeStream? = null

    /**
     * Vertex declaration for lines.
     */
    @JvmField
    var vertexDeclaration: VertexDeclaration? = null

    /**
     * The texture samplers bound per texture slot.
     */
    @JvmField
    var textureSamplers: Array<TextureSampler?>? = null

    /**
     * A 1x1 black texture sampler.
     */
    @JvmField
    var blackTextureSampler: NativeTextureSampler? = null

    /**
     * The position, texture coord vertex declaration.
     */
    @JvmField
    var positionTexCoordDeclaration: VertexDeclaration? = null

    /**
     * The position, color, texture coordinate, normal declaration.
     */
    @JvmField
    var positionColorTexCoordNormalDeclaration: VertexDeclaration? = null

    /**
     * The position, color, texture coordinate declaration.
     */
    @JvmField
    var positionColorTexCoordDeclaration: VertexDeclaration? = null

    /**
     * the index buffer.
     */
    @JvmField
    var indexBuffer: NativeToolkitBuffer? = null

    /**
     * Sprite used for drawing white pixels.
     */
    @JvmField
    var whitePixelSprite: NativeSprite? = null

    /**
     * Sprite used for drawing black pixels. (generally used for clearing the screen from components)
     */
    @JvmField
    var blackPixelSprite: NativeSprite? = null

    /**
     * Vertex stream for rendering circles.
     */
    @JvmField
    var circleVertexStream: NativeStream? = null

    init {
        Stream()
        try {
            shaderResource = shaders
            this.multiSampleCount = multiSampleCount
            this.endiannessType = endiannessType
            ColorUtil.initializeTables(false, true)
            materialCache = if (materialProvider != null) NativeMaterialCache(this, materialProvider) else null
            hslToRgb = if (endiannessType == 0) ColorUtil.getHslToRgb() else ColorUtil.getUnsignedHslToRgb()

            // acquire the unsafe API through reflection
            try {
                // Unsafe has no public constructor, so its singleton is read through its private
                // static field. Any failure is only printed and leaves theUnsafe null.
                val field = Unsafe::class.java.getDeclaredField("theUnsafe")
                field.isAccessible = true
                theUnsafe = field.get(null) as Unsafe
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // allocate a 4mb direct buffer in native byte order
            directBuffer = ByteBuffer.allocateDirect(4194304)
            directBuffer.order(ByteOrder.nativeOrder())
            // The address stays valid as long as directBuffer is not replaced. Every upload reads
            // from offset 0 at this address.
            directBufferAddress = DirectBufferHelper.getDirectBufferAddress(directBuffer)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            cleanupAndShutdown()
            // OutOfMemoryError is rethrown as it stands. Every other failure is wrapped in a
            // RuntimeException with an empty message once cleanup has run.
            if (throwable is OutOfMemoryError) {
                throw throwable
            }
            throw RuntimeException("")
        }
        // Runs outside the try, so a failure here skips cleanupAndShutdown. initializeTables later
        // replaces this heap with a 256 KiB one.
        setNativeHeap(getNativeMemory(131072))
    }

    val textureMatrix: Matrix44
        get() = textureMatrices!![currentTextureSlot]

    /**
     * Will inform the native toolkit that it should not be concerned with this [binding].
     */
    fun clearReference(binding: Binding) {
        weakReferences.identify(binding)
    }

    fun resetWeakReferences() {
        val identifiedNodes = weakReferences.collect()
        val iterator = identifiedNodes.iterator()
        while (iterator.hasNext()) {
            val objectBase = iterator.next()
            val objectBaseMapping = objectBase as Binding
            objectBaseMapping.deallocate()
        }
    }

    /**
     * Does this [AbstractToolkit] support vertex shaders?
     * @return `true` if it does.
     */
    abstract fun supportsArbVertexShader(): Boolean

    /**
     * Does this [AbstractToolkit] support fragment shaders?
     * @return `true` if it does.
     */
    abstract fun supportsArbFragmentShader(): Boolean

    /**
     * Whether or not lights are enabled or not.
     * We are going to be forcing them 'true' if we are on limited shader support.
     * @return `true` if they are enabled
     */
    fun areLightsEnabled(): Boolean {
        return enableLights
    }

    /**
     * Creates a new shader and fetches the shader file from js5
     * @param shaderName The name of the shader
     * @return A new Shader
     */
    abstract fun loadShader(
        shaderName: String
    ): Shader?

    /**
     * Build a shader for use by the toolkit. These shaders are not nessesarily
     * shader programs, but could be other shaders.
     *
     * @param shaderData the shader filedata to construct
     * @return A new ShaderLoader, or null if it could not be built
     */
    fun createShader(
        shaderData: ByteArray?
    ): ShaderLoader? {
        // Missing data gives null. A parse failure is printed and also gives null.
        if (shaderData == null) {
            return null
        }
        var shaderLoader: ShaderLoader?
        try {
            shaderLoader = ShaderLoader(shaderData)
        } catch (e: Exception) {
            e.printStackTrace()
            shaderLoader = null
        }
        return shaderLoader
    }

    /**
     * The matrix transform.
     *
     * @param modelMatrix The model matrix
     * @param viewMatrix The view matrix
     * @param projectionMatrix The projection matrix
     */
    abstract fun setMatrixTransform(
        modelMatrix: Matrix44,
        viewMatrix: Matrix44,
        projectionMatrix: Matrix44
    )

    internal abstract fun blendDrawBuffer()

    /**
     * Initializes the shaders of this [AbstractToolkit].
     */
    fun initializeShaders() {
        // build up the water texture used by the water related shaders
        waterTexture = NativeWaterTexture(this)

        // by default disable lights as this will be modified if we can't process the shaders in full capacity or not.
        enableLights = false

        // Any exception while building the HD set discards it and falls back to the LD shaders.
        // enableLights = true then marks the LD path.
        try {
            // prepare the HD shaders, falling back to the LD shaders if they fail
            environmentShader = NativeEnvironmentShaderHd(this)
            spriteShader = NativeSpriteShaderHd(this)
            abstractParticleShader = NativeParticleShaderHd(this)
            nativeEvtWaterMapper = NativeEvtWaterMapper(this, waterTexture!!)
            nativeWaterfall = NativeWaterfall(this, waterTexture!!)
        } catch (e: Exception) {
            e.printStackTrace()
            environmentShader = NativeEnvironmentShaderLd(this)
            spriteShader = NativeSpriteShaderLd(this)
            abstractParticleShader = NativeParticleShaderLd(this)
            nativeEvtWaterMapper = null
            nativeWaterfall = null
            enableLights = true
        }

        // build our bloom renderer
        bloomRenderer = NativeBloomRenderer(
            this,
            display?.getWidth() ?: 0,
            display?.getHeight() ?: 0
        )

        // bloom shaders are only available with the HD shaders
        if (!enableLights) {
            bloomManager[1] = NativeFilterBloomShader(this)
            bloomRenderer!!.initialize(bloomManager[1]!!)
        }

        // now clear the active water shader
        if (activeWaterShader != null) {
            activeWaterShader!!.deactivate()
            activeWaterShader = null
        }

        initializeRenderers()
    }

    fun getShaderByEffect(effect: Int): AbstractWaterShader? {
        // effect must be 0..15, or the array access throws.
        return waterShadersByEffect[effect]
    }

    /**
     * Sets up initial states of the default graphics environment.
     */
    fun setupGraphics() {
        // 7 presumably enables three colour channels. The render state is then pushed from the
        // cached fields.
        colorMask(7)

        // reset all render states in order for the 3d camera and the ui to function correctly
        resetAllRenderState()
    }

    fun getRenderedWaterTile(): WaterTile? {
        return renderedWaterTile
    }

    /**
     * Initializes the renderers.
     */
    fun initializeRenderers() {
        // acquire the bloom format
        bloomRenderer!!.getFormat()

        // revalidate shaders
        for (i in bloomManager.indices) {
            if (bloomManager[i] == null) {
                continue
            }
            if (bloomManager[i]!!.isLinked()) {
                bloomManager[i]!!.reloadShader()
            }
        }

        // rebuild our particle renderer
        particleRenderer = NativeParticleRenderer(this)

        // rebuild the streams used for 2d
        initializeQuadStream()
        initializeLineStream()
        initializeCircleStream()

        // initialize our particle resources
        particleRenderer!!.resetVertexStream()
    }

    /**
     * Disposing of all the native memory.
     */
    fun deallocate() {
        // destroy the bloom renderer
        bloomRenderer!!.destroy()

        // ok, release other memory associated
        quadVertexStream!!.deallocate()
        vertexStream!!.deallocate()
        circleVertexStream!!.deallocate()
        for (i in 0..6) {
            // do not release the models.
        }

        // release the particle renderer
        particleRenderer!!.deallocate()

        // release the index stream
        indexBuffer!!.deallocate()
    }

    override fun createNativeSprite(
        width: Int,
        height: Int,
        textureWidth: Int,
        textureHeight: Int,
        hasAlpha: Boolean
    ): NativeSprite {
        throw UnsupportedOperationException("createNativeSprite not implemented for this toolkit")
    }

    override fun utilisesNativeHeap(): Boolean {
        return true
    }

    /**
     * Shutting down this [AbstractToolkit].
     */
    override fun shutdown() {
        // ignore if we are already shutdown
        if (isShutdown) {
            return
        }

        // the deallocate will release the resources but not totally shut down all state.
        deallocate()

        // shutdown the material cache
        materialCache!!.reset()

        // walk the active native memory nodes
        var memory: Node<*>? = activeNativeMemory.getTail()
        while (memory != null) {
            memory = activeNativeMemory.getPrevious()
        }

        // reset the tables across the board.
        ColorUtil.resetTables(false, true)

        // release the water shaders
        for (i in waterShadersByEffect.indices) {
            if (waterShadersByEffect[i] == null) {
                continue
            }
            waterShadersByEffect[i]!!.destroy()
            waterShadersByEffect[i] = null
        }

        // release the bloom manager shaders
        for (i in bloomManager.indices) {
            if (bloomManager[i] == null) {
                continue
            }
            bloomManager[i]!!.onShutdown()
            bloomManager[i] = null
        }

        // reset any remaining weak reference bindings
        resetWeakReferences()

        // reset the texture animation cycle
        animateTextures(0)

        // mark as shutdown
        isShutdown = true
    }

    /**
     * Add an weak reference to the [weakReferences] instance.
     * @param objectBaseMapping The object base mapping for the reference.
     */
    fun addWeakReference(
        objectBaseMapping: Binding
    ) {
        weakReferences.put(objectBaseMapping)
    }

    override fun forceFixedScreenmode(): Boolean {
        return true
    }

    override fun hasBloomSupport(): Boolean {
        return bloomManager[1] != null
    }

    /**
     * Update the scene lights.
     */
    fun updateSceneLights() {
        // only force lights enabled on non HD passes
        if (areLightsEnabled()) {
            configureLights()
        }

        // keep the amount of lights currently used and reset the counter
        currentSceneLightCount = lastSceneLightCount
        // currentSceneLightCount keeps the total from the last batch while the counter restarts
        // for the next one.
        lastSceneLightCount = 0
    }

    /**
     * Attempts to toggle the blending state.
     * @param blendFuncType The blend func type (1 = alpha, 2 = opaque, 128 = colour, otherwise none)
     */
    fun toggleBlending(
        blendFuncType: Int
    ) {
        // if the blendFuncType expectancy is the same, the GL state must be too.
        if (this.blendFuncType != blendFuncType) {
            val blendFuncMode: BlendFuncMode
            val alphaBlendState: Boolean
            val alphaTestState: Boolean
            when (blendFuncType) {
                1 -> {
                    blendFuncMode = BlendFuncMode.ALPHA_BLENDING
                    alphaBlendState = true
                    alphaTestState = true
                }
                2 -> {
                    blendFuncMode = BlendFuncMode.OPAQUE_BLENDING
                    alphaBlendState = true
                    alphaTestState = false
                }
                128 -> {
                    blendFuncMode = BlendFuncMode.COLOR_BLENDING
                    alphaBlendState = true
                    alphaTestState = true
                }
                else -> {
                    blendFuncMode = BlendFuncMode.OPAQUE
                    alphaBlendState = false
                    alphaTestState = false
                }
            }
            if (alphaTestState != enableAlphaTest) {
                // toggle the test alpha gl state
                enableAlphaTest = alphaTestState

                // apply the state
                toggleAlpha()
            }
            if (alphaBlendState != enableBlending) {
                // toggle the blend alpha gl state
                enableBlending = alphaBlendState

                // apply the state
                toggleBlending()
            }

            // apply our blending state function.
            if (blendFuncMode != this.blendFuncMode) {
                this.blendFuncMode = blendFuncMode

                // blended mode for drawing
                blendDrawBuffer()
            }

            // apply to the base
            this.blendFuncType = blendFuncType

            // we have to reset this flag for the sheer sake of blend mode changes via scene rendering
            nativeFunctionMask = nativeFunctionMask and 0xC.inv()
        }
    }

    override fun extendBuildArea(): Boolean {
        return true
    }

    override fun replaceCanvasOnDisplayUpdate(): Boolean {
        return false
    }

    override fun hasAntiAliasing(): Boolean {
        // does the supported have ARB multisampling?
        return GLARBMultisample
    }

    abstract fun getPixelOffset(): Float

    override fun animateTextures(
        cycle: Int
    ) {
        // process the material cache in order to update material related components when ready
        materialCache?.processCycle()

        // apply the material cycle now
        this.animatingCycle = cycle and Int.MAX_VALUE
    }

    fun autoResize2() {
        autoResize()
    }

    fun autoResize() {
        // the ortho projection is now not valid
        invalidateOrthoProjection()

        // the model view is not in a valid state
        invalidateModelView()

        // make sure we are in the ortho matrix mode
        setOrthoMatrixMode()

        // once done, re-calculate the viewport center
        calculateViewportCenter()

        // restore all clipping ranges back to default
        resetClipping()
    }

    override fun bloomSupported(): Boolean {
        // if the shader is under management
        if (bloomManager[1] != null) {
            // if it is not currently in the linked state
            if (!bloomManager[1]!!.isLinked()) {
                // return the result of the initialized task
                val initialised = bloomRenderer!!.initialize(bloomManager[1]!!)
                if (initialised) {
                    // we want to reset materials if we initialised anew here
                    materialCache!!.reset()
                }
                // When the shader is already linked, or no bloom shader exists, the method falls
                // through to false.
                return initialised
            }
        }
        return false
    }

    override fun resetBloom() {
        if (bloomManager[1] != null) {
            if (bloomManager[1]!!.isLinked()) {
                bloomRenderer!!.removeBloomShader(bloomManager[1]!!)
                materialCache!!.reset()
            }
        }
    }

    override fun bloomEnabled(): Boolean {
        if (bloomManager[1] != null) {
            if (bloomManager[1]!!.isLinked()) {
                return true
            }
        }
        return false
    }

    override fun setBloomFilter(
        red: Float,
        green: Float,
        blue: Float
    ) {
        NativeFilterBloomShader.red = red
        NativeFilterBloomShader.green = green
        NativeFilterBloomShader.blue = blue
        NativeFilterBloomShader.baseBlur = 1f
    }

    fun uploadLineVertices(
        x1: Float,
        y1: Float,
        x2: Float,
        y2: Float
    ): Boolean {
        // clear the buffer
        directBuffer.clear()

        // configure the buffer
        directBuffer.putFloat(x1)
        directBuffer.putFloat(y1)
        directBuffer.putFloat(0.0f)
        directBuffer.putFloat(x2)
        directBuffer.putFloat(y2)
        directBuffer.putFloat(0.0f)

        // upload the vertices
        val returnValue = vertexStream!!.upload(0, directBuffer.position(), directBufferAddress)
        return returnValue
    }

    override fun getNativeMemory(
        capacity: Int
    ): NativeMemoryNode {
        // create some memory
        val nativeMemoryNode = createNativeMemory(capacity)

        // insert the native memory into the active pool
        activeNativeMemory.insertTail(nativeMemoryNode)
        return nativeMemoryNode
    }

    /**
     * Creates native memory of the given capacity.
     *
     * @param capacity The capacity of the memory.
     * @return The created native memory.
     */
    protected abstract fun createNativeMemory(
        capacity: Int
    ): NativeMemoryNode

    protected abstract fun extractNativeHeap(
        nativeMemoryNode: NativeMemoryNode
    ): NativeHeap

    /**
     * Sets the native heap from the given memory node.
     */
    override fun setNativeHeap(
        nativeMemoryNode: NativeMemoryNode
    ) {
        this.nativeHeap = extractNativeHeap(nativeMemoryNode)
    }

    fun generateNativeHeapBuffer(
        capacity: Int,
        direct: Boolean
    ): NativeHeapBuffer {
        return nativeHeap!!.createBuffer(capacity, direct)
    }

    fun getOrResizeIndexBuffer(
        capacity: Int
    ): NativeToolkitBuffer {
        // resize if we have to
        if (indexBuffer!!.capacity < capacity * 2) {
            // build expansion
            indexBuffer!!.create(capacity)
        }

        // return the index buffer
        return indexBuffer!!
    }

    override fun getOffheap(): Int {
        return textureBuffersSizeOccupied + texturesSizeOccupied + renderBufferSizeOccupied
    }

    override fun generateSprite(
        spriteType: SpriteType?,
        hasPalette: Boolean
    ): NativeSprite {
        val sprite: NativeSprite
        // Sprites with no type or a zero dimension fall back to a 1×1 sprite.
        if (spriteType != null && spriteType.width != 0 && spriteType.height != 0) {
            val rgb = IntArray(spriteType.width * spriteType.height)
            var pixelIndex = 0
            var index = 0
            if (spriteType.alpha != null) {
                // combine the alpha channel with the palette colour
                for (y in 0 until spriteType.height) {
                    for (x in 0 until spriteType.width) {
                        // The alpha byte goes into the top 8 bits, over the palette colour chosen
                        // by the pixel's index byte.
                        rgb[pixelIndex++] = ((spriteType.alpha!![index].toInt() and 0xff) shl 24) or spriteType.pallete!![spriteType.pixels!![index].toInt() and 0xff]
                        index++
                    }
                }
            } else {
                for (y in 0 until spriteType.height) {
                    for (x in 0 until spriteType.width) {
                        // palette colour 0 is treated as transparent
                        val colour = spriteType.pallete!![spriteType.pixels!![index++].toInt() and 0xff]
                        // Palette entry value 0 stays fully transparent. Every other colour is
                        // forced to alpha 0xFF.
                        rgb[pixelIndex++] = if (colour != 0) 0xFF000000.toInt() or colour else 0
                    }
                }
            }
            // The scanline width equals the width because rgb is packed row after row with no
            // padding.
            sprite = createNativeSprite(rgb, spriteType.width, spriteType.width, spriteType.height)
        } else {
            // fall back to a single pixel sprite
            sprite = createNativeSprite(intArrayOf(1), 1, 1, 1)
        }
        // The size and border are read from spriteType whenever it is present, even on the 1×1 fallback path.
        if (spriteType != null) {
            sprite.setSize(spriteType.minX, spriteType.minY, spriteType.borderX, spriteType.borderY)
        }
        return sprite
    }

    override fun createNativeSprite(
        pixels: IntArray,
        defaultBackgroundColor: Int,
        scanlineWidth: Int,
        useWidth: Int,
        useHeight: Int,
        hasAlpha: Boolean
    ): NativeSprite {
        throw UnsupportedOperationException("createNativeSprite not implemented for this toolkit")
    }

    fun getProjectionMatrix(): Matrix44 {
        return projectionMatrix
    }

    override fun createComponentSurface(
        sizeX: Int,
        sizeY: Int,
        rowStartX: IntArray,
        rowWidth: IntArray
    ): ComponentSurface {
        return MaskedTextureSurface.createFromRowMask(this, sizeX, sizeY, rowStartX, rowWidth)
    }

    internal abstract fun toggleBlending()

    override fun createModel(
        mesh: Mesh,
        functionMask: Int,
        preferenceMask: Int,
        ambient: Int,
        contrast: Int
    ): Model {
        throw UnsupportedOperationException("createModel must be implemented by subclass")
    }

    override fun mergeFunctionMasks(
        a: Int,
        b: Int
    ): Int {
        return a or b
    }

    override fun createGround(
        tileUnitsX: Int,
        tileUnitsZ: Int,
        heights0: Array<IntArray>,
        heights1: Array<IntArray>,
        tileUnit: Int,
        floorFunctionMask: Int,
        waterFunctionMask: Int
    ): Ground {
        throw UnsupportedOperationException("createGround not implemented for this toolkit")
    }

    override fun getRenderingMatrix(): Matrix43 {
        return renderingMatrix
    }

    /**
     * Set the given sun cube texture, or none if it is not a native one.
     */
    override fun setSunCubeTexture(
        generator: AbstractCubeTextureGenerator?
    ) {
        sunCubeTextureGenerator = generator as? AbstractNativeCubeTextureGenerator
    }

    /**
     * Recalculates the viewport center.
     */
    override fun calculateViewportCenter() {
        // ignore if the display is not set
        if (display == null) {
            return
        }

        // otherwise, build up the view port and viewport center
        viewportX = 0
        viewportY = 0
        viewportWidth = display!!.getWidth()
        viewportHeight = display!!.getHeight()
        calculateViewport()
    }

    override fun setDrawableArea(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {
        viewportX = x
        viewportY = y
        viewportWidth = width
        viewportHeight = height
        calculateViewport()
    }

    /**
     * Calculates the viewport to pass onto the [glViewport] method.
     */
    fun calculateViewport() {

        // are we in the model view matrix mode?
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            // copy over the viewport.
            glViewportX = viewportX
            glViewportY = viewportY
            glViewportWidth = viewportWidth
            glViewportHeight = viewportHeight

            // set the depth range of the cone of vision
            depthRangeNear = depthRangeNearOverride
            depthRangeFar = depthRangeFarOverride
        } else {
            // otherwise we use the entire drawing view.
            glViewportX = 0
            glViewportY = 0
            // Outside MODEL_VIEW the whole display is used and the depth overrides are ignored. A
            // missing display yields a 0×0 viewport.
            glViewportWidth = display?.getWidth() ?: 0
            glViewportHeight = display?.getHeight() ?: 0

            // set the depth range of the cone of vision (normalized)
            depthRangeNear = 0f
            depthRangeFar = 1f
        }

        // invoke the viewport
        setViewport()

        // rebuild the viewport center
        viewportCenterX = viewportWidth / 2f
        viewportCenterY = viewportHeight / 2f

        // include the viewport offsets
        viewportOriginX = viewportX + viewportCenterX
        viewportOriginY = viewportY + viewportCenterY
    }

    /**
     * Converts the actual bounds of this instances clipping range into an array.
     * @param target The target instance to convert the bounds into
     */
    override fun getClipping(
        target: IntArray
    ) {
        // The target needs at least four slots and is filled in the order left, top, right,
        // bottom.
        target[0] = cLeft
        target[1] = cTop
        target[2] = cRight
        target[3] = cBottom
    }

    /**
     * Only narrow the current clipping range to the given bounds, never widen it.
     *
     * @param x The minimum x bound
     * @param y The minimum y bound
     * @param w The maximum x bound
     * @param h The maximum y bound
     */
    override fun expandClipping(
        x: Int,
        y: Int,
        w: Int,
        h: Int
    ) {
        // clamp the bounds to the display
        var x = x
        var y = y
        var w = w
        var h = h
        val width: Int
        val height: Int
        if (display != null) {
            width = display!!.getWidth()
            height = display!!.getHeight()
        } else {
            width = 0
            height = 0
        }
        // Bounds are first clamped to the display. After that, each edge only moves inward, so
        // repeated calls intersect and never widen the area.
        x = Math.max(
            0,
            x
        )
        w = Math.min(
            width,
            w
        )
        y = Math.max(
            0,
            y
        )
        h = Math.min(
            height,
            h
        )

        // were we updated?
        var updated = false

        // should we narrow the left side?
        if (cLeft < x) {
            cLeft = x
            updated = true
        }

        // should we narrow the right side?
        if (cRight > w) {
            cRight = w
            updated = true
        }

        // should we narrow the top side?
        if (cTop < y) {
            cTop = y
            updated = true
        }

        // should we narrow the bottom side?
        if (cBottom > h) {
            cBottom = h
            updated = true
        }

        // can we apply it?
        if (updated) {
            // if we are adding new bounds for the first time.
            if (!boundsCalculated) {
                boundsCalculated = true

                // toggle the given state for rendering
                toggleScissorTest()
            }

            // set the scissor rect itself
            setScissorRect()
        }
    }

    fun resetViewportOffsets() {
        // reset the viewport offsets
        viewportOffsetX = 0
        viewportOffsetY = 0

        // reset the viewport itself
        setViewport()

        // reset the scissor rect itself
        setScissorRect()
    }

    internal abstract fun setViewport()

    internal abstract fun setScissorRect()

    internal abstract fun toggleScissorTest()

    abstract fun drawPrimitive(
        primitiveType: PrimitiveDrawMode,
        startVertex: Int,
        primitiveCount: Int
    )

    fun updateFrustumMatrix() {
        // update the transform matrix
        transformMatrix.copyFrom(particleMatrix)
        // The view is multiplied by the model, and the planes and clip tests below all read this
        // product.
        transformMatrix.multiplyBy(currentModelMatrix)

        // extract our frustrum planes
        transformMatrix.extractNearPlane(
            frustumPlanes[0]
        )
        transformMatrix.extractFarPlane(
            frustumPlanes[1]
        )
        transformMatrix.extractLeftPlane(
            frustumPlanes[2]
        )
        transformMatrix.extractRightPlane(
            frustumPlanes[3]
        )
        transformMatrix.extractBottomPlane(
            frustumPlanes[4]
        )
        transformMatrix.extractTopPlane(
            frustumPlanes[5]
        )

        // invoke our frustrum matrix
        frustumClipMatrix.copyFrom(transformMatrix)
        loadWorldViewProjectionMatrix(frustumClipMatrix)
    }

    override fun copyModelMatrix(): Matrix44 {
        return currentModelMatrix
    }

    fun requestViewPositionUpdate() {
        // invalidate the model calculation
        viewPositionCalibrated = false
    }

    fun getModelViewMatrix(): Matrix44 {
        val matrix44: Matrix44
        // Only MODEL_VIEW combines with the view. Other modes hand back the plain modelMatrix.
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            if (!viewPositionCalibrated) {
                // calibrate the view position
                calibrateViewPosition()
            }
            matrix44 = modelViewMatrix
        } else {
            matrix44 = modelMatrix
        }
        return matrix44
    }

    /**
     * Get the current frustrum clip matrix.
     */
    fun getFrustumClipMatrix(): Matrix44 {
        return frustumClipMatrix
    }

    /**
     * Flushes the current world-view-projection matrix state.
     */
    fun loadWorldViewProjectionMatrix() {
        if (!isOrthoProjectionValid) {
            // calculate the 2d component layering
            val frameWidth: Int
            val frameHeight: Int
            if (display != null) {
                frameWidth = display!!.getWidth()
                frameHeight = display!!.getHeight()
            } else {
                frameWidth = 0
                frameHeight = 0
            }
            val orthoScreen =
                screenOrthoMatrix
            // A zero-sized display would make setOrtho divide by zero, so identity is used
            // instead.
            if (frameWidth == 0 || frameHeight == 0) {
                orthoScreen.identity()
            } else {
                orthoScreen.setOrtho(0f, frameWidth.toFloat(), 0f, frameHeight.toFloat(), -1f, 1f)
            }

            // build up the world-view-projection ortho
            val wvp =
                worldViewProjectionMatrix
            wvp.copyFrom(orthoScreen)

            // invoke the clip system
            loadWorldViewProjectionMatrix(wvp)

            // validate the orthographic projection
            isOrthoProjectionValid = true
        }
    }

    abstract fun loadWorldViewProjectionMatrix(
        cacheInto: Matrix44
    )

    /**
     * Invoke matrix mode orthographic
     */
    fun setOrthoMatrixMode() {
        // has the matrix mode changed?
        if (matrixMode != MatrixMode.ORTHO) {
            val lastMatrixMode = matrixMode

            // set the matrix mode
            matrixMode = MatrixMode.ORTHO

            // from model view we have to update the position calibration
            if (lastMatrixMode == MatrixMode.MODEL_VIEW) {
                // we have to calibrate the position here
                requestViewPositionUpdate()
            }

            // invoke
            activeProjectionSource = orthoProjectionMatrix

            // calculate clipping
            calculateViewRange()

            // recalc viewport
            calculateViewport()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0xF.inv()
        }
    }

    fun setProjectionMatrixMode() {

        // has the matrix mode changed?
        if (matrixMode != MatrixMode.PROJECTION) {
            val lastMatrixMode = matrixMode

            // set the matrix mode
            matrixMode = MatrixMode.PROJECTION

            // from model view we have to update the position calibration
            if (lastMatrixMode == MatrixMode.MODEL_VIEW) {
                // we have to calibrate the position here
                requestViewPositionUpdate()
            }

            // ensure we have an ortho projection
            loadWorldViewProjectionMatrix()

            // invoke
            activeProjectionSource = screenOrthoMatrix

            // calculate clipping
            calculateViewRange()

            // recalc viewport
            calculateViewport()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0x8.inv()
        }
    }

    /**
     * Invalidates the orthographic projection, reloading it right away when in projection mode.
     */
    fun invalidateOrthoProjection() {
        isOrthoProjectionValid = false

        // if we are already in projection mode, we will make sure to finalize the projection state
        if (matrixMode == MatrixMode.PROJECTION) {
            // make sure that projection mode gets updated
            loadWorldViewProjectionMatrix()

            // we now have to calibrate the new clipping range for the projection matrix
            calculateViewRange()
        }
    }

    /**
     * Set the matrix mode to model view.
     */
    fun setModelViewMatrixMode() {
        if (matrixMode != MatrixMode.MODEL_VIEW) {
            // set the matrix mode
            matrixMode = MatrixMode.MODEL_VIEW

            // get a calibrated look, where we recalculate model view
            requestViewPositionUpdate()

            // mark the model view valid
            markModelViewValid()

            // invoke the projection matrix source
            activeProjectionSource = currentModelMatrix

            // calculate clipping
            calculateViewRange()

            // recalc viewport
            calculateViewport()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0x7.inv()
        }
    }

    /**
     * Invalidates the current model view matrix.
     */
    fun invalidateModelView() {
        // invalidate the model view
        isModelViewValid = false

        // mark the model view valid again
        markModelViewValid()

        // update the view range when in model view
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            // calibrate the view range, using current bounds
            calculateViewRange()
        }
    }

    fun markModelViewValid() {
        if (!isModelViewValid) {
            isModelViewValid = true
        }
    }

    override fun setDepthBuffering(
        enabled: Boolean
    ) {
        depthBufferingEnabled = enabled
        setDepthRenderState()
    }

    fun toggleDepthTest(
        enabled: Boolean
    ) {
        if (enableDepthTest != enabled) {
            enableDepthTest = enabled
            toggleDepthTest()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0xF.inv()
        }
    }

    fun setDepthMaskEnabled(
        enabled: Boolean
    ) {
        if (depthMaskEnabled != enabled) {
            depthMaskEnabled = enabled
            setDepthRenderState()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0xF.inv()
        }
    }

    fun initializeQuadStream() {
        // create the quad vertex stream
        quadVertexStream = createStream(false)

        // create the stream (5 vertices of 32 bytes each).
        val quadVertexListSize: Short = 160
        // 160 bytes = 5 vertices × 32. Each vertex is 3 position floats (12), one packed colour
        // int (4) and 4 texture floats (16).
        quadVertexStream!!.create(quadVertexListSize.toInt(), 32)

        // reset and initialize the buffer (0,0)
        directBuffer.clear()
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        // -1 packs every channel as 0xFF, so the quad is untinted opaque white.
        directBuffer.putInt(-1)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)

        // initialize the buffer (0,1)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)
        directBuffer.putInt(-1)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(1f)

        // initialize the buffer (1,1)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)
        directBuffer.putInt(-1)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(1f)

        // initialize the buffer (1,0)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putInt(-1)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(1f)
        directBuffer.putFloat(0f)

        // close the quad back at (0,0)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putInt(-1)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)
        directBuffer.putFloat(0f)

        // upload the vertices
        quadVertexStream!!.upload(0, directBuffer.position(), directBufferAddress)

        // build up the quad vertex declaration
        quadVertexDeclaration = createVertexDeclaration(
            arrayOf(
                VertexDeclarationComponent(
                    VertexDeclarationAction.POSITION,
                    VertexDeclarationAction.COLOR,
                    VertexDeclarationAction.TEXCOORD,
                    VertexDeclarationAction.TEXCOORD
                )
            )
        )
    }

    override fun calculateProjection(
        x: Float,
        y: Float,
        z: Float,
        screenSpaceCoos: FloatArray
    ) {

        // convert it to screen coordinates
        val w =
            transformMatrix.elements[15] + transformMatrix.elements[3] * x + transformMatrix.elements[7] * y + transformMatrix.elements[11] * z
        val rawX =
            transformMatrix.elements[12] + transformMatrix.elements[0] * x + transformMatrix.elements[4] * y + transformMatrix.elements[8] * z
        val rawY =
            transformMatrix.elements[13] + transformMatrix.elements[1] * x + transformMatrix.elements[5] * y + transformMatrix.elements[9] * z
        // Depth comes from particleMatrix alone (the view matrix), not the combined transform, so
        // result[2] is a view-space depth and not a clip value.
        val rawZ =
            particleMatrix.elements[14] + particleMatrix.elements[2] * x + particleMatrix.elements[6] * y + particleMatrix.elements[10] * z
        screenSpaceCoos[0] = viewportOriginX + viewportCenterX * rawX / w
        screenSpaceCoos[1] = viewportOriginY + viewportCenterY * rawY / w
        screenSpaceCoos[2] = rawZ
    }

    override fun computeWorldToScreen(
        x: Float,
        y: Float,
        z: Float,
        result: FloatArray
    ) {
        // Calculate the z clipping point
        val transformedZ =
            transformMatrix.elements[14] + transformMatrix.elements[2] * x + transformMatrix.elements[6] * y + transformMatrix.elements[10] * z

        // process the homogenous culling w component first
        val w =
            transformMatrix.elements[15] + transformMatrix.elements[3] * x + transformMatrix.elements[7] * y + transformMatrix.elements[11] * z

        // is this not within the frustrum, it's not renderable on the screen
        if (!(transformedZ >= -w && transformedZ <= w)) {
            result[2] = Float.NaN
            result[1] = result[2]
            result[0] = result[1]
            return
        }

        // attempt to convert the x coordinates quickly
        val transformedX =
            transformMatrix.elements[12] + transformMatrix.elements[0] * x + transformMatrix.elements[4] * y + transformMatrix.elements[8] * z

        // is this not within the frustrum, it's not renderable on the screen
        if (!(transformedX >= -w && transformedX <= w)) {
            result[2] = Float.NaN
            result[1] = result[2]
            result[0] = result[1]
            return
        }

        // finish the rest of the bounds checking
        val transformedY =
            transformMatrix.elements[13] + transformMatrix.elements[1] * x + transformMatrix.elements[5] * y + transformMatrix.elements[9] * z

        // is this not within the frustrum, it's not renderable on the screen
        if (!(transformedY >= -w && transformedY <= w)) {
            result[2] = Float.NaN
            result[1] = result[2]
            result[0] = result[1]
            return
        }

        // the view space depth of the point
        val transformedZPoint =
            particleMatrix.elements[14] + particleMatrix.elements[2] * x + particleMatrix.elements[6] * y + particleMatrix.elements[10] * z

        // now configure the screen spaced coordinates
        result[0] = viewportOriginX + viewportCenterX * transformedX / w
        result[1] = viewportOriginY + viewportCenterY * transformedY / w
        result[2] = transformedZPoint
    }

    /**
     * Toggle lights.
     * @param enabled if they are enabled or disabled.
     */
    fun toggleLights(
        enabled: Boolean
    ) {
        // if the light state has changed.
        if (lightingEnabled != enabled) {
            // apply the lighting state.
            lightingEnabled = enabled

            // invoke the lighting state
            toggleLights()

            // reset projection and model view flags
            nativeFunctionMask = nativeFunctionMask and 0x7.inv()
        }
    }

    /**
     * Update the lights on the graphics pipeline.
     * @param amountValid The valid amount of lights.
     * @param newLightNodes The light node sources.
     */
    override fun copyLights(
        amountValid: Int,
        newLightNodes: Array<PointLight?>?
    ) {
        if (lightSources == null) {
            return
        }
        if (newLightNodes == null) {
            return
        }

        // copy our active array of light nodes from the scene
        if (amountValid >= 0) {
            // amountValid must not exceed the length of either array, or arraycopy throws
            // IndexOutOfBoundsException. Slots past amountValid keep lights from earlier calls.
            System.arraycopy(
                newLightNodes,
                0,
                lightSources!!,
                0,
                amountValid
            )
        }

        // mark the last scene as the valid amount
        lastSceneLightCount = amountValid

        // if we are in model view
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            // ensure the point light nodes are valid
            updateSceneLights()
        }
    }

    /**
     * Updates the sun light intensity.
     */
    override fun updateSun(
        intensity: Float
    ) {
        // update the active light intensity
        if (lightIntensity != intensity) {
            lightIntensity = intensity

            // revalidate the fog and water if there is any
            setFogColorAndIntensity()

            // make sure the lighting is enabled
            enableLights()
        }
    }

    /**
     * Initializes the sun and it's intensity (plus fog color)
     * @param lightColor the color of the light
     * @param sunColorIntensity The sun intensity
     * @param antiSunIntensity the anti sun intensity
     * @param x the x position of the sun
     * @param y the y position of the sun
     * @param z the z position of the sun
     */
    override fun applyLighting(
        lightColor: Int,
        sunColorIntensity: Float,
        antiSunIntensity: Float,
        x: Float,
        y: Float,
        z: Float
    ) {
        // update the active lighting color
        val lightChanged = baseLightColor != lightColor
        if (lightChanged || this.sunColorIntensity != sunColorIntensity || antiSunColorIntensity != antiSunIntensity) {
            baseLightColor = lightColor
            this.sunColorIntensity = sunColorIntensity
            antiSunColorIntensity = antiSunIntensity
            if (lightChanged) {
                // Divides by 0xFF0000 (16711680) instead of shifting, so the masked red lands
                // directly in 0..1. For example, 0x800000 gives 8388608 / 16711680 ≈ 0.502.
                baseLightColorRed = (baseLightColor and 0xFF0000) / 1.671168e7f
                // 65280 is 0xFF00, so the masked green maps to 0..1 the same way without a shift.
                baseLightColorGreen = (baseLightColor and 0xFF00) / 65280f
                baseLightColorBlue = (baseLightColor and 0xFF) / 255f

                // revalidate the fog and water if there is any
                setFogColorAndIntensity()
            }
            setSunParameters()
        }

        // apply the lighting position
        if (baseLightPosition[0] != x || baseLightPosition[1] != y || baseLightPosition[2] != z) {
            baseLightPosition[0] = x
            baseLightPosition[1] = y
            baseLightPosition[2] = z
            baseLightInvertedPosition[0] = -x
            baseLightInvertedPosition[1] = -y
            baseLightInvertedPosition[2] = -z

            // calculate the inverse square root of the distance.
            val invsqrt =
                (1.0 / Math.sqrt((x * x + y * y + z * z).toDouble())).toFloat()
            sunPosition[0] = x * invsqrt
            sunPosition[1] = y * invsqrt
            sunPosition[2] = z * invsqrt
            lightPosition[0] = -sunPosition[0]
            lightPosition[1] = -sunPosition[1]
            lightPosition[2] = -sunPosition[2]

            // apply the light bounds
            setLightPosition()
            // Projects the light direction onto the ground per 256 units of height. For example, x
            // = 128 and y = 512 give 64. When y is 0, the float division gives infinity or NaN,
            // and toInt turns these into Int.MAX_VALUE/MIN_VALUE or 0.
            shadowOffsetX = (x * 256.0f / y).toInt()
            shadowOffsetZ = (z * 256.0f / y).toInt()
        }

        // make sure the lighting is enabled
        enableLights()
    }

    override fun mismatchingFunctionMask(
        maskA: Int,
        maskB: Int
    ): Int {
        // Returns the bits set in maskB but not in maskA. For example, maskA = 0b0110 and maskB =
        // 0b0011 give 0b0010 xor 0b0011 = 0b0001.
        return (maskA and maskB) xor maskB
    }

    fun setColourType(
        type: Int
    ) {
        when (type) {
            0 -> setTextureCombineModes(
                TextureCombineMode.MODULATE,
                TextureCombineMode.MODULATE
            )
            1 -> setTextureCombineModes(
                TextureCombineMode.REPLACE,
                TextureCombineMode.REPLACE
            )
            2 -> setTextureCombineModes(
                TextureCombineMode.INTERPOLATE,
                TextureCombineMode.REPLACE
            )
            3 -> setTextureCombineModes(
                TextureCombineMode.ADD,
                TextureCombineMode.MODULATE
            )
            4 -> setTextureCombineModes(
                TextureCombineMode.SUBTRACT,
                TextureCombineMode.SUBTRACT
            )
        }
    }

    internal abstract fun setFogColorAndIntensity()

    internal abstract fun setSunParameters()

    internal abstract fun setLightPosition()

    internal abstract fun enableLights()

    override fun getMaxLights(): Int {
        // Two light slots are held back from scene point lights, and lightSources is sized to the
        // same maxActiveLights - 2.
        return maxActiveLights - 2
    }

    internal abstract fun toggleSun()

    internal abstract fun configureLights()

    abstract fun supportsTextureFormat(
        format: GLFormat,
        actionFormat: GLActionFormat
    ): Boolean

    abstract fun supports3DTextureFormat(
        format: GLFormat,
        actionFormat: GLActionFormat
    ): Boolean

    internal abstract fun toggleDepthTest()

    /**
     * Creates a native texture sampler.
     * @param textureFormat The texture format.
     * @param alignmentWidth The width of the texture.
     * @param alignmentHeight The height of the texture.
     * @param normalisedTextureCoordinates If mip mapping is enabled.
     * @param data The data to use for texture generation.
     * @return The [NativeTextureSampler].
     */
    fun createTextureSampler(
        textureFormat: GLFormat,
        alignmentWidth: Int,
        alignmentHeight: Int,
        normalisedTextureCoordinates: Boolean,
        data: ByteArray?
    ): NativeTextureSampler {
        return createNativeTextureSampler(
            textureFormat,
            alignmentWidth,
            alignmentHeight,
            normalisedTextureCoordinates,
            data
        )
    }

    /**
     * Create the given HDR texture.
     * @param format The format of the texture.
     * @param width The width of the texture.
     * @param length The length of the texture.
     * @param pixels The texture pixel data.
     * @return The created texture.
     */
    fun createHdrTexture(
        format: GLFormat,
        width: Int,
        length: Int,
        pixels: FloatArray
    ): NativeTextureSampler {
        return createNativeTexture(
            format,
            width,
            length,
            pixels
        )
    }

    fun resetCurrentTextureMatrix() {
        // The matrix is reset and re-applied only when the slot's state is not already INITIALIZE.
        if (textureStates!![currentTextureSlot] != TextureState.INITIALIZE) {
            textureStates!![currentTextureSlot] =
                TextureState.INITIALIZE
            textureMatrices!![currentTextureSlot].identity()
            applyTextureMatrix()
        }
    }

    internal abstract fun createNativeTexture(
        format: GLFormat,
        width: Int,
        length: Int,
        pixels: FloatArray
    ): NativeTextureSampler

    override fun copyViewMatrix(): Matrix43 {
        return viewMatrix43
    }

    /**
     * Create the given 3D Texture.
     */
    abstract fun create3DTexture(
        format: GLFormat,
        data: ByteArray
    ): Texture3DSampler

    override fun resetTextureState() {
    }

    fun getCurrentTextureSlot(): Int {
        return currentTextureSlot
    }

    override fun drawTransparentHorizontalLine(
        x1: Int,
        y1: Int,
        x2: Int,
        rgb: Int,
        opacity: Int
    ) {
        // x2 here is a length, not an end point, so the line runs from x1 to x1 + x2.
        drawTransparentLine(x1, y1, x2 + x1, y1, rgb, opacity)
    }

    /**
     * Applies the current texture on the current active texture slot.
     */
    abstract fun setTextureOnCurrentSlot()

    /**
     * Get the environment map texture.
     */
    fun getEnvironmentMapSampler(): CubeTextureSampler? {
        return if (sunCubeTextureGenerator == null) null else sunCubeTextureGenerator!!.getNativeCubeTexture()
    }

    /**
     * Set the RGB and alpha texture combine modes for the current texture.
     * @param rgbMode The texture combine mode for rgb.
     * @param alphaMode The texture combine mode for alpha.
     */
    fun setTextureCombineModes(
        rgbMode: TextureCombineMode,
        alphaMode: TextureCombineMode
    ) {
        var changed = false
        if (rgbMode != textureRgbCombineModes!![currentTextureSlot]) {
            textureRgbCombineModes!![currentTextureSlot] = rgbMode

            // apply the texture stage state
            setTextureColorStage()
            changed = true
        }
        if (alphaMode != textureAlphaCombineModes!![currentTextureSlot]) {
            textureAlphaCombineModes!![currentTextureSlot] = alphaMode

            // apply the texture stage state
            setTextureAlphaStage()
            changed = true
        }
        if (changed) {
            // reset projection, model view and texture mode flags
            nativeFunctionMask = nativeFunctionMask and 0xD.inv()
        }
    }

    /**
     * Sets the specific texture stage state on the given stage.
     * @param state the [TextureStageState] to set.
     */
    fun setTextureRgbStageState(
        stage: Int,
        state: TextureStageState
    ) {
        setTextureStageState(
            stage,
            state
        )
    }

    internal abstract fun setTextureStageState(
        stage: Int,
        state: TextureStageState
    )

    fun setTextureAlphaStageState(
        stage: Int,
        state: TextureStageState
    ) {
        setTextureAlphaStage(
            stage,
            state
        )
    }

    internal abstract fun setTextureAlphaStage(
        stage: Int,
        state: TextureStageState
    )

    /**
     * Sets the current color of the render state.
     * @param rgb The new color.
     */
    fun setColourValue(
        rgb: Int
    ) {
        // ensure that it is not the same or a redundant operation
        if (envColor != rgb) {
            envColor = rgb
            setTextureEnvironmentColor()
        }
    }

    fun getCurrentTextureMatrix(): Matrix44 {
        return textureMatrices!![currentTextureSlot]
    }

    /**
     * Set the texture state for the current active texture.
     * @param textureState The texture state to apply.
     */
    fun setTextureState(
        textureState: TextureState
    ) {
        textureStates!![currentTextureSlot] = textureState
        applyTextureMatrix()
    }

    /**
     * Resets all render states related to the environment.
     */
    fun resetAllRenderState() {
        // apply the sun parameters
        setFogColorAndIntensity()
        setSunParameters()
        toggleLights()
        updateSceneLights()
        setLightPosition()
        enableLights()
        toggleSun()

        // depth, fog and blending
        toggleDepthTest()
        setDepthRenderState()
        toggleFog()
        configureFog()
        toggleBlending()
        blendDrawBuffer()
        toggleAlpha()

        // loop each texture, reset the textures
        var i = maxConcurrentTextures - 1
        while (i >= 0) {
            // apply the texture slot
            setTextureSlot(i)

            // apply the texture combine state
            setTextureColorStage()
            setTextureAlphaStage()

            // reset the texture matrix
            resetCurrentTextureMatrix()
            i--
        }
        setTextureEnvironmentColor()

        setViewport()
    }

    internal abstract fun activateCurrentTexture()

    internal abstract fun setTextureColorStage()

    internal abstract fun setTextureAlphaStage()

    override fun addWater(
        waterTile: WaterTile
    ) {
        // -1 marks that no colour has arrived yet for this tile.
        renderedWaterColor = -1
        renderedWaterTile = waterTile
        missingWaterColor = true
    }

    fun resetAlphaBlendMode() {
        if (alphaBlendMode != 0) {
            alphaBlendMode = 0

            // apply the blending mode again.
            blendDrawBuffer()
        }
    }

    abstract fun colorMask(
        flags: Int
    )

    /**
     * Reset the clipping rectangle to the dimensions of the current width and height of the gl canvas.
     */
    override fun resetClipping() {
        val height: Int
        val width: Int
        if (display != null) {
            width = display!!.getWidth()
            height = display!!.getHeight()
        } else {
            height = 0
            width = 0
        }
        cRight = width
        cTop = 0
        // Left and top are both 0.
        cLeft = cTop
        cBottom = height

        // should we disable the scissor rect in gl now?
        if (boundsCalculated) {
            boundsCalculated = false

            // disable the scissor test
            toggleScissorTest()
        }
    }

    internal abstract fun setTextureEnvironmentColor()

    /**
     * Toggles fog on and off.
     * @param fogState the fog state.
     */
    fun toggleFog(
        fogState: Boolean
    ) {
        if (fogEnabled != fogState) {
            // toggles the fog state.
            fogEnabled = fogState

            // update it
            toggleFog()

            // reset projection, model view and texture mode flags
            nativeFunctionMask = nativeFunctionMask and 0xF.inv()
        }
    }

    /**
     * Calculate the fog distance and color.
     * @param rgb The color of the fog.
     * @param distance The distance of the fog.
     * @param offset the offset of the fog.
     */
    override fun calculateFog(
        rgb: Int,
        distance: Int,
        offset: Int
    ) {
        // update the fog colour and amounts
        if (fogColorRgb != rgb || distance != fogDistance || offset != fogOffset) {
            fogColorRgb = rgb
            fogDistance = distance
            fogOffset = offset

            // update the fog itself, plus water.
            updateFogAndWater()

            // ensure the fog is enabled
            toggleFog()
        }
    }

    /**
     * Sets the current view matrix for the current scene.
     * @param viewMatrix The view matrix.
     */
    override fun setViewMatrix(
        viewMatrix: Matrix43
    ) {
        // update the view matrix and the inverse variant
        viewMatrix43 = viewMatrix
        // The view is stored by reference, not copied, so later changes made by the caller to
        // viewMatrix also reach viewMatrix43.
        particleMatrix.fromMatrix(viewMatrix43)
        inverseSunMatrix43.copyFrom(viewMatrix)
        inverseSunMatrix43.updateIdentitiyMatrix()
        // The 4×4 inverse is rebuilt from the 4×3 copy, so both always describe the same
        // transform.
        inverseSunMatrix44.fromMatrix(inverseSunMatrix43)

        // update frustrum matrix
        updateFrustumMatrix()

        // if we are in the current model view matrix mode, recalibrate the scene view position. otherwise, wait untill we are.
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            requestViewPositionUpdate()
        }
    }

    internal abstract fun toggleFog()

    internal abstract fun toggleMultisampling(
        state: Boolean
    )

    abstract fun createIndexBuffer(
        dynamic: Boolean
    ): NativeToolkitBuffer

    abstract fun createStream(
        dynamic: Boolean
    ): NativeStream

    abstract fun createVertexDeclaration(
        components: Array<out VertexDeclarationComponent>
    ): VertexDeclaration

    abstract fun setVertexDeclaration(
        vertexDeclaration: VertexDeclaration
    )

    override fun clearRectangle(
        surface: ComponentSurface,
        x: Int,
        y: Int
    ) {
        // Depth buffering is always left on afterwards, whatever its state on entry.
        setDepthBuffering(false)
        blackPixelSprite!!.drawAffineMasked(
            0f,
            0f,
            display!!.getWidth().toFloat(),
            0f,
            0f,
            display!!.getHeight().toFloat(),
            0,
            surface,
            x,
            y
        )
        // Restored to true unconditionally.
        setDepthBuffering(true)
    }

    abstract fun bindIndexBuffer(
        indexBuffer: NativeToolkitBuffer
    )

    /**
     * Outside MODEL_VIEW, callers get the shared identity matrix instead of the inverse view.
     */
    fun getEyePositionOsMatrix(): Matrix44 {
        // ensure we are actually in the model view matrix mode. if not, invoke the identity matrix
        return if (matrixMode == MatrixMode.MODEL_VIEW) inverseSunMatrix44 else IDENTITY_MATRIX
    }

    override fun drawRectangleOutline(
        x1: Int,
        y1: Int,
        w: Int,
        h: Int,
        rgb: Int,
        opacity: Int
    ) {
        // Draws the top, bottom, left and right edges of a w by h box whose corner is (x1, y1).
        drawTransparentLine(x1, y1, w + x1, y1, rgb, opacity)
        drawTransparentLine(x1, y1 + h, w + x1, h + y1, rgb, opacity)
        drawTransparentLine(x1, y1, x1, h + y1, rgb, opacity)
        drawTransparentLine(x1 + w, y1, w + x1, h + y1, rgb, opacity)
    }

    override fun renderWorldmapTile(
        startX: Int,
        startY: Int,
        width: Int,
        height: Int,
        colorArgb: Int,
        textureEnvColor: Int,
        pixels: ByteArray,
        pixelOffset: Int,
        blendMode: Int
    ) {
    }

    override fun benchmark() {
    }

    override fun drawCircle(
        x: Int,
        y: Int,
        radius: Int,
        rgb: Int
    ) {
    }

    override fun drawTransparentLine(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        rgb: Int,
        opacity: Int
    ) {
        drawThickLine(x1, y1, x2, y2, rgb, 1, opacity)
    }

    override fun drawLine(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        rgb: Int,
        startDashes: Int,
        endDashes: Int,
        offset: Int
    ) {
        // calculate our local x and y vector
        var xv = (x2 - x1).toFloat()
        var yv = (y2 - y1).toFloat()

        // do not allow illegal points, it's one or the other.
        if (xv == 0.0f && yv == 0.0f) {
            // Equal endpoints have no direction, so dashes default to running along +x instead of
            // normalising a zero vector.
            xv = 1.0f
        } else {
            // normalise the vector
            val invsqrt =
                (1.0 / Math.sqrt((xv * xv + yv * yv).toDouble())).toFloat()
            xv *= invsqrt
            yv *= invsqrt
        }

        // apply matrix mode
        setProjectionMatrixMode()

        // retrieve the simple shader
        val shader =
            waterShadersByEffect[13]

        // activate the shader and bit
        shader!!.activate()
        shader.prepareForRendering()

        // toggle alpha options
        toggleBlending(1)

        // reload the model matrix
        shader.loadDefaultModelMatrix()

        // disable multisampling
        toggleMultisampling(false)

        // we are offsetting the current offset
        val realOffset = offset % (endDashes + startDashes)
        val dashX = xv * startDashes
        val dashY = yv * startDashes
        var offsetX = 0.0f
        var offsetY = 0.0f
        var segmentX = dashX
        var segmentY = dashY
        // When realOffset equals startDashes, the else branch runs and the first segment has zero
        // length.
        if (realOffset > startDashes) {
            // the offset lies within a gap, so start at the next dash
            offsetX = xv * (endDashes + startDashes - realOffset)
            offsetY = yv * (endDashes + startDashes - realOffset)
        } else {
            // the offset lies within a dash, so shorten the first one
            segmentX = xv * (startDashes - realOffset)
            segmentY = yv * (startDashes - realOffset)
        }

        // now build the loop while rendering the points
        var lastXi = x1 + offsetX
        var lastYi = y1 + offsetY
        val gapX = xv * endDashes
        val gapY = yv * endDashes
        // Stops once the pen passes x2 or y2 in the direction of travel. The last segment is
        // clamped so it never overshoots the end point.
        while (true) {
            if (x2 > x1) {
                if (lastXi > x2) {
                    break
                }
                if (lastXi + segmentX > x2) {
                    segmentX = x2 - lastXi
                }
            } else {
                if (lastXi < x2) {
                    break
                }
                if (lastXi + segmentX < x2) {
                    segmentX = x2 - lastXi
                }
            }
            if (y2 > y1) {
                if (lastYi > y2) {
                    break
                }
                if (lastYi + segmentY > y2) {
                    segmentY = y2 - lastYi
                }
            } else {
                if (lastYi < y2) {
                    break
                }
                if (lastYi + segmentY < y2) {
                    segmentY = y2 - lastYi
                }
            }
            val uploaded = uploadLineVertices(
                lastXi,
                lastYi,
                lastXi + segmentX,
                lastYi + segmentY
            )
            if (!uploaded) {
                return
            }

            // draw the uploaded dash
            drawPrimitiveLines()

            // now update
            lastXi += gapX + segmentX
            lastYi += gapY + segmentY

            // the following dashes have their full length
            segmentX = dashX
            segmentY = dashY
        }

        // enable multisampling again
        toggleMultisampling(true)

        // deactivate it
        shader.deactivate()
    }

    override fun drawTexturedLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        rgb: Int,
        surface: ComponentSurface,
        x: Int,
        y: Int,
        spacing: Int,
        mask: Int,
        offset: Int
    ) {
    }

    override fun drawThickLine(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        rgba: Int,
        lineWidth: Int,
        opacity: Int
    ) {
        // shift the coordinates by one pixel
        var x1 = (x1 + 1.0f).toInt()
        var y1 = (y1 + 1.0f).toInt()
        val x2 = (x2 + 1.0f).toInt()
        val y2 = (y2 + 1.0f).toInt()

        // calculate our local x and y vector
        var xv = (x2 - x1).toFloat()
        var yv = (y2 - y1).toFloat()

        // normalise the vector
        val invsqrt = 1.0f / Math.sqrt((xv * xv + yv * yv).toDouble()).toFloat()
        xv *= invsqrt
        yv *= invsqrt

        // extend the start of the line by one unit
        x1 = (x1 - xv).toInt()
        y1 = (y1 - yv).toInt()

        // half width offsets perpendicular to the line
        val xMod = -yv * (0.5f * lineWidth)
        val yMod = xv * 0.5f * lineWidth

        // forward the result of the points into our simple sprite rendered
        whitePixelSprite!!.drawAffineTransformed(
            x1 - xMod,
            y1 - yMod,
            x2 - xMod,
            y2 - yMod,
            x1 + xMod,
            y1 + yMod,
            0,
            rgba,
            opacity
        )
    }

    override fun renderParticles(
        particleWrapper: ParticleWrapper
    ) {
        particleRenderer!!.render(
            this,
            particleWrapper
        )
    }

    fun drawPrimitiveLines() {
        // set the vertex source and the declaration
        setStreamSource(
            0,
            vertexStream!!
        )
        setVertexDeclaration(vertexDeclaration!!)
        drawPrimitive(
            PrimitiveDrawMode.LINES,
            0,
            1
        )
    }

    fun drawQuadPrimitive(
        quadType: PrimitiveDrawMode
    ) {
        // set the vertex source and the declaration
        setStreamSource(
            0,
            quadVertexStream!!
        )
        setVertexDeclaration(quadVertexDeclaration!!)
        // draw the primitive from vertex 0 with 2 primitives
        drawPrimitive(
            quadType,
            0,
            2
        )
    }

    abstract fun drawIndexedPrimitive(
        quadType: PrimitiveDrawMode,
        baseVertexIndex: Int,
        vertexCount: Int,
        startIndex: Int,
        primitiveCount: Int
    )

    /**
     * Sets up the 2d ui rendering state.
     */
    fun setupUiRenderState() {
        // this doesn't have to be loaded every time we initialize 2d rendering
        if (nativeFunctionMask != 2) {

            // set the matrix mode to the screen projection matrix
            setProjectionMatrixMode()

            // (initial) fog, lighting and depth state when 2d drawing
            toggleFog(false)
            toggleLights(false)
            toggleDepthTest(false)
            setDepthMaskEnabled(false)

            // mark as 2d rendering state
            nativeFunctionMask = 0x2
        }
    }

    /**
     * Sets up the 3d scene rendering state.
     */
    fun setupSceneRenderState() {
        // do we have to re-calibrate the scene state?
        if (nativeFunctionMask != 8) {
            setModelViewMatrixMode()

            // restore the default fog, depth testing/mask and base alpha blending state
            toggleFog(true)
            toggleDepthTest(true)
            setDepthMaskEnabled(true)
            toggleBlending(1)

            // mark as 3d scene rendering state
            nativeFunctionMask = 0x8
        }
    }

    override fun setModelMatrix(
        modelMatrix: Matrix44
    ) {
        // copy over the model matrix
        currentModelMatrix.copyFrom(modelMatrix)

        // update the frustrum matrix
        updateFrustumMatrix()

        // re-calibrate the view range when in model view
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            // Only MODEL_VIEW takes its projection from currentModelMatrix, so other modes skip
            // the recalculation.
            calculateViewRange()
        }
    }

    fun initializeLineStream() {
        // create the line stream resource
        vertexStream = createStream(true)

        // create the stream (2 vertices of 12 bytes each)
        vertexStream!!.create(
            24,
            12
        )

        // build up lines vertex declaration
        vertexDeclaration = createVertexDeclaration(
            arrayOf(
                VertexDeclarationComponent(VertexDeclarationAction.POSITION)
            )
        )
    }

    internal abstract fun configureFog()

    override fun hasHardwareRendering(): Boolean {
        return true
    }

    override fun createCubeTexture(
        back: Int,
        front: Int,
        left: Int,
        right: Int,
        top: Int,
        bottom: Int
    ): AbstractCubeTextureGenerator {
        return NativeCubeTextureGenerator(
            this,
            back,
            front,
            left,
            right,
            top,
            bottom
        )
    }

    /**
     * Create a texture with the given pixels.
     *
     * @param width The texture with.
     * @param length The texture length.
     * @param mipmapped Is the texture mipmapped?
     * @param pixels The pixels.
     * @return The [NativeTextureSampler].
     */
    fun createTexture(
        width: Int,
        length: Int,
        mipmapped: Boolean,
        pixels: IntArray
    ): NativeTextureSampler {
        return createTextureSampler(
            width,
            length,
            mipmapped,
            pixels,
            0,
            0
        )
    }

    override fun resetDepthClippingMask() {
        depthRangeNearOverride = 0f
        depthRangeFarOverride = 1f

        // recalculate the viewport with the reset depth range
        calculateViewport()
    }

    override fun generateFlags() {
        // calculate the shift
        shadowSizeShift = 0
        // Halves 32 until it reaches 1, counting the steps: 32, 16, 8, 4, 2 gives five passes, so
        // shadowSizeShift ends at 5 and activeFlags at 1 shl 5 = 32. The field defaults (3 and 8)
        // hold only until this runs.
        var i = 32
        while (i > 1) {
            // divide by 2
            shadowSizeShift++
            i = i ushr 1
        }
        // calculate the flags
        activeFlags = 1 shl shadowSizeShift
    }

    override fun getScratchMatrix(): Matrix44 {
        return scratchMatrix
    }

    /**
     * Calculates the view range of the current instances [projectionMatrix].
     */
    fun calculateViewRange() { // build up the projection matrix
        projectionMatrix.copyFrom(activeProjectionSource)

        // use the world-view-projection matrix to rebuild state
        loadWorldViewProjectionMatrix(projectionMatrix)

        // set the far and near camera view range
        camFar =
            (projectionMatrix.elements[14] - projectionMatrix.elements[15]) / (projectionMatrix.elements[11] - projectionMatrix.elements[10])
        camNear = -projectionMatrix.elements[14] / projectionMatrix.elements[10]

        // update the fog as well as the water
        updateFogAndWater()
    }

    override fun createFontRenderer(
        metrics: FontMetrics?,
        spriteDefinitions: Array<SpriteType>?,
        hasColor: Boolean
    ): AbstractFontRenderer {
        return NativeFont(
            this,
            metrics!!,
            spriteDefinitions!!,
            hasColor
        )
    }

    /**
     * Generates a native cube texture.
     * @param size The side size of the cube.
     * @param mipmapping If mipmapping is enabled.
     * @param pixels pixels for each cube side.
     */
    abstract fun generateNativeCubeTexture(
        size: Int,
        mipmapping: Boolean,
        pixels: Array<IntArray>
    ): CubeTextureSampler

    /**
     * Set the given texture sampler for the current active texture slot. This does not look into the texture matrix or the texture state.
     *
     * When the sampler is null, the default [activeTextureSampler] is bound instead.
     *
     * @param sampler The nullable texture sampler to bind.
     */
    fun setTextureSampler(
        sampler: TextureSampler?
    ) {
        // Rebinding happens only on change. A null sampler binds activeTextureSampler, the 1×1
        // white texture built in initializeTables.
        if (sampler != textureSamplers!![currentTextureSlot]) {
            // set the texture sampler at the current active texture sampler slot
            textureSamplers!![currentTextureSlot] = sampler

            // bind a texture directly?
            if (sampler != null) {
                sampler.bindTexture()
            } else {
                // bind the pre-defined white pixel texture sampler
                activeTextureSampler!!.bindTexture()
            }
            // Clears bit 1 only. The UI (2) and scene (8) markers are unaffected.
            nativeFunctionMask = nativeFunctionMask and 0x1.inv()
        }
    }

    fun getModelMatrix(): Matrix44 {
        return modelMatrix
    }

    /**
     * Set the given drawing clipping dimensions.
     */
    override fun setClipping(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // get the clipping for this instance.
        val width: Int
        val height: Int
        if (display != null) {
            width = display!!.getWidth()
            height = display!!.getHeight()
        } else {
            width = 0
            height = 0
        }

        // reset clipping, disable the scissor rect
        if (left <= 0 && right >= width - 1 && top <= 0 && bottom >= height - 1) {
            resetClipping()
        } else {
            cLeft =
                Math.max(
                    0,
                    left
                )
            cRight =
                Math.min(
                    width,
                    right
                )
            cTop =
                Math.max(
                    0,
                    top
                )
            cBottom =
                Math.min(
                    height,
                    bottom
                )

            // do we need to enable the scissor rect?
            if (!boundsCalculated) {
                boundsCalculated = true

                // toggle the given state for rendering
                toggleScissorTest()
            }

            // apply the scissor rect
            setScissorRect()
        }
    }

    override fun hasShadows(): Boolean {
        return true
    }

    internal abstract fun setDepthRenderState()

    override fun beginBloomCapture(
        width: Int,
        height: Int
    ) {
        bloomRenderer!!.beginCapture(
            width,
            height
        )
    }

    /**
     * Updates the active water shader and configures the fog.
     */
    fun updateFogAndWater() {
        // update the water state
        activeWaterShader?.updateWaterState()

        // configure the fog state
        configureFog()
    }

    abstract fun createRectangleTexture(
        textureType: GLFormat,
        format: GLActionFormat,
        width: Int,
        height: Int
    ): RectangleTextureSampler

    /**
     * Create a native 2D texture sampler.
     */
    abstract fun createNativeTexture2D(
        internalFormat: GLFormat,
        format: GLActionFormat,
        width: Int,
        height: Int
    ): NativeTextureSampler

    /**
     * Fetch a shader from the js5 stream by it's archive and file name.
     * @param archiveName The name of the archive in the js5 stream.
     * @param fileName The name of the shader in the js5 stream.
     */
    fun fetchShader(
        archiveName: String,
        fileName: String
    ): ByteArray? {
        return shaderResource!!.getNamedFile(
            archiveName,
            fileName
        )
    }

    override fun addWaterTile(
        waterTileColor: Int,
        waterTile: WaterTile
    ) {
        // a water colour must be awaited
        if (!missingWaterColor) {
            // addWater must have run first to set missingWaterColor. onTilesDrawn clears it again,
            // so a tile colour given after that throws.
            throw RuntimeException("")
        }

        // apply the water color first
        renderedWaterColor = waterTileColor
        renderedWaterTile = waterTile

        // begin the water tile on the water shader effect
        if (hasWaterShaderEffect) {
            // Effect slot 3 must be loaded whenever hasWaterShaderEffect is true.
            waterShadersByEffect[3]!!.beginWaterTile()
            waterShadersByEffect[3]!!.updateWaterState()
        }
    }

    /**
     * Create a native texture sampler with the given pixels.
     * @param width The width of the texture.
     * @param height The height of the texture.
     * @param mipmapped If mip mapping is enabled.
     * @param pixels The pixels.
     * @param borderWidth The border width.
     * @param borderHeight The border height.
     * @return The [NativeTextureSampler].
     */
    abstract fun createTextureSampler(
        width: Int,
        height: Int,
        mipmapped: Boolean,
        pixels: IntArray,
        borderWidth: Int,
        borderHeight: Int
    ): NativeTextureSampler

    /**
     * Sets the current polygon mode to be rendered with.
     * @param mode the polygon mode.
     */
    abstract fun setPolygonMode(
        mode: Int
    )

    override fun drawSurfaceLine(
        x1: Int,
        y1: Int,
        x2: Int,
        y2: Int,
        rgb: Int,
        surface: ComponentSurface,
        x: Int,
        y: Int
    ) {
    }

    override fun onTilesDrawn() {
        missingWaterColor = false
    }

    /**
     * Check current state of the frustrum clip space for the given bounds.
     */
    override fun isOnScreen(
        minX: Int,
        minY: Int,
        minZ: Int,
        maxX: Int,
        maxY: Int,
        maxZ: Int
    ): Int {
        var value = 0
        val p0 =
            transformMatrix.elements[14] + transformMatrix.elements[2] * minX + transformMatrix.elements[6] * minY + transformMatrix.elements[10] * minZ
        val p1 =
            transformMatrix.elements[14] + transformMatrix.elements[2] * maxX + transformMatrix.elements[6] * maxY + transformMatrix.elements[10] * maxZ
        val p2 =
            transformMatrix.elements[15] + transformMatrix.elements[3] * minX + transformMatrix.elements[7] * minY + transformMatrix.elements[11] * minZ
        val p3 =
            transformMatrix.elements[15] + transformMatrix.elements[3] * maxX + transformMatrix.elements[7] * maxY + transformMatrix.elements[11] * maxZ
        // Outcode bits: 0x10 both corners in front of near, 0x20 both beyond far, 1 left, 2 right,
        // 4 below, 8 above. Only the min and max corners are tested, so 0 means "not rejected"
        // rather than "fully visible".
        if (p0 < -p2 && p1 < -p3) {
            value = value or 0x10
        } else if (p0 > p2 && p1 > p3) {
            value = value or 0x20
        }
        val p4 =
            transformMatrix.elements[12] + transformMatrix.elements[0] * minX + transformMatrix.elements[4] * minY + transformMatrix.elements[8] * minZ
        val p5 =
            transformMatrix.elements[12] + transformMatrix.elements[0] * maxX + transformMatrix.elements[4] * maxY + transformMatrix.elements[8] * maxZ
        if (p4 < -p2 && p5 < -p3) {
            value = value or 1
        }
        if (p4 > p2 && p5 > p3) {
            value = value or 2
        }
        val p6 =
            transformMatrix.elements[13] + transformMatrix.elements[1] * minX + transformMatrix.elements[5] * minY + transformMatrix.elements[9] * minZ
        val p7 =
            transformMatrix.elements[13] + transformMatrix.elements[1] * maxX + transformMatrix.elements[5] * maxY + transformMatrix.elements[9] * maxZ
        if (p6 < -p2 && p7 < -p3) {
            value = value or 4
        }
        if (p6 > p2 && p7 > p3) {
            value = value or 8
        }
        return value
    }

    fun getViewMatrix(): Matrix44 {
        // identify/return the matrix handle
        return if (matrixMode == MatrixMode.MODEL_VIEW) particleMatrix else IDENTITY_MATRIX
    }

    override fun hasTextures(): Boolean {
        return true
    }

    override fun initialize() {
    }

    /**
     * Acquire a calibrated view position from the matrix mode.
     *
     * @return The part of matrix to use.
     */
    fun calibrateViewPosition(): Matrix43 {
        // pre-identify the component which we will be using
        val renderMatrix43: Matrix43
        // are we in model view matrix mode?
        if (matrixMode == MatrixMode.MODEL_VIEW) {
            // are we required to invoke a calibration sequence?
            if (!viewPositionCalibrated) {
                // combine the model view
                combinedModelViewMatrix43.copyFrom(localModelMatrix43)
                // Local is multiplied by view in this order, giving model-then-view. The result is
                // cached until requestViewPositionUpdate clears viewPositionCalibrated.
                combinedModelViewMatrix43.multiply(viewMatrix43)

                // invoke the model view matrix itself
                modelViewMatrix.fromMatrix(combinedModelViewMatrix43)

                // mark the process as complete
                viewPositionCalibrated = true
            }
            renderMatrix43 = combinedModelViewMatrix43
        } else {
            // otherwise, identify this matrix
            renderMatrix43 = localModelMatrix43
        }
        return renderMatrix43
    }

    fun applyTextureMatrix() {
        setTextureMatrix()
    }

    internal abstract fun createNativeTextureSampler(
        textureFormat: GLFormat,
        alignmentWidth: Int,
        alignHeight: Int,
        normalizedTextureCoordinates: Boolean,
        pixels: ByteArray?
    ): NativeTextureSampler

    override fun supportsFullscreen(): Boolean {
        return true
    }

    override fun generateEmptySprite(
        width: Int,
        height: Int,
        alpha: Boolean,
        mipmapped: Boolean
    ): NativeSprite {
        throw UnsupportedOperationException("generateEmptySprite not implemented for this toolkit")
    }

    protected abstract fun createModel(
        vertexCount: Int,
        triangleCount: Int,
        hasNormals: Boolean,
        hasTexCoords: Boolean
    ): Model

    protected open fun createNativeSprite(
        textureSampler: TextureSampler
    ): NativeSprite {
        throw UnsupportedOperationException("createNativeSprite with TextureSampler not implemented for this toolkit")
    }

    /**
     * Initialize the tables used for rendering.
     */
    fun initializeTables() {
        // initialize the texture samplers
        textureSamplers = arrayOfNulls(maxConcurrentTextures)

        // create and assign the texture matrices
        textureMatrices = Array(maxConcurrentTextures) { Matrix44() }

        // create the texture states as follows
        textureStates = Array(maxConcurrentTextures) { TextureState.INITIALIZE }

        // create and assign the rgb combine states
        textureRgbCombineModes = Array(maxConcurrentTextures) { TextureCombineMode.MODULATE }

        // create and assign the alpha combine states
        textureAlphaCombineModes = Array(maxConcurrentTextures) { TextureCombineMode.MODULATE }

        // initialize the point light stride amount
        lightSources = arrayOfNulls(maxActiveLights - 2)

        // build up the white and black unit textures (the pixel array is reused)
        val defaultPixels = intArrayOf(-0x1)
        // One array serves both samplers. It holds opaque white (-1) for the first, then is
        // rewritten to opaque black (0xFF000000) for the second.
        activeTextureSampler = createTextureSampler(
            1,
            1,
            false,
            defaultPixels,
            0,
            0
        )
        defaultPixels[0] = -0x1000000
        blackTextureSampler = createTextureSampler(
            1,
            1,
            false,
            defaultPixels,
            0,
            0
        )

        // 256kb of native heap to build models from
        setNativeHeap(getNativeMemory(256 * 1024))

        run {
            val vertexDeclarationComponent = VertexDeclarationComponent(
                VertexDeclarationAction.POSITION,
                VertexDeclarationAction.TEXCOORD
            )
            // create the position,texcoord vertex declaration
            positionTexCoordDeclaration = createVertexDeclaration(arrayOf(vertexDeclarationComponent))
        }
        run {
            // create the position,color vertex declaration
            createVertexDeclaration(
                arrayOf(
                    VertexDeclarationComponent(
                        VertexDeclarationAction.POSITION,
                        VertexDeclarationAction.COLOR
                    )
                )
            )
        }
        run {
            // create the position, color texcoord normal declaration.
            val components = arrayOf(
                VertexDeclarationComponent(VertexDeclarationAction.POSITION),
                VertexDeclarationComponent(VertexDeclarationAction.COLOR),
                VertexDeclarationComponent(VertexDeclarationAction.TEXCOORD),
                VertexDeclarationComponent(VertexDeclarationAction.NORMAL_POINTER_ACTION)
            )
            positionColorTexCoordNormalDeclaration = createVertexDeclaration(components)
        }
        run {
            val components = arrayOf(
                VertexDeclarationComponent(VertexDeclarationAction.POSITION),
                VertexDeclarationComponent(VertexDeclarationAction.COLOR),
                VertexDeclarationComponent(VertexDeclarationAction.TEXCOORD)
            )
            positionColorTexCoordDeclaration = createVertexDeclaration(components)
        }

        // for each of the 7 model types create an empty source and destination model
        try {
            for (i in 0..6) {
                copyByTypeSrc[i] = createModel(
                    0,
                    0,
                    hasNormals = false,
                    hasTexCoords = false
                )

                copyByTypeDst[i] = createModel(
                    0,
                    0,
                    hasNormals = true,
                    hasTexCoords = true
                )
            }
        } catch (exception: UnsupportedOperationException) {
        }

        // initialize the shaders
        initializeShaders()

        // create the index buffer
        indexBuffer = createIndexBuffer(true)

        // apply the graphics environment
        setupGraphics()
        getImageProducer()

        // pre-process clipping
        resetClipping()

        // render one refreshing gl screen
        renderLastFrame()

        // build a white pixel sprite.
        whitePixelSprite = createNativeSprite(activeTextureSampler!!)

        // and a black pixel sprite.
        blackPixelSprite = createNativeSprite(blackTextureSampler!!)

        applyClearFlags(
            3,
            0
        )
    }

    fun drawQuadTriangleFan() { // render the primitive
        drawQuadPrimitive(PrimitiveDrawMode.TRIANGLE_FAN)
    }

    abstract fun setStreamSource(
        streamNumber: Int,
        stream: NativeStream
    )

    /**
     * Sets the currently active texture slot.
     * @param textureSlot The texture slot to apply.
     */
    fun setTextureSlot(
        textureSlot: Int
    ) {
        // make sure we don't apply a redundant operation
        if (currentTextureSlot != textureSlot) {
            // register the current texture slot
            currentTextureSlot = textureSlot

            // perform the toggle state
            activateCurrentTexture()
        }
    }

    fun initializeCircleStream() {
        // create the circle vertex stream
        circleVertexStream = createStream(false)

        // create the stream (a center vertex plus 257 rim vertices of 12 bytes each).
        circleVertexStream!!.create(
            3096,
            12
        )

        // reset and initialize the buffer back to 0.
        directBuffer.clear()
        directBuffer.putFloat(0.0f)
        directBuffer.putFloat(0.0f)
        directBuffer.putFloat(0.0f)
        // Point 256 is at 2π, the same position as point 0, so the rim closes on itself.
        for (point in 0..256) {
            val radians = 2 * point * Math.PI / 256
            val cos = Math.cos(radians).toFloat()
            val sin = Math.sin(radians).toFloat()
            // Sin is written to x and cos to y, so point 0 sits at (0, 1).
            directBuffer.putFloat(sin)
            directBuffer.putFloat(cos)
            directBuffer.putFloat(0.0f)
        }

        // upload the vertices
        circleVertexStream!!.upload(0, directBuffer.position(), directBufferAddress)
    }

    override fun drawFilledRectangle(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        rgb: Int,
        opacity: Int
    ) {
        // Depth buffering is switched off just for the draw, then switched back on, but only if it
        // was on before.
        if (depthBufferingEnabled) {
            setDepthBuffering(false)
            whitePixelSprite!!.drawCircle(
                x,
                y,
                width,
                height,
                0,
                rgb,
                opacity
            )
            setDepthBuffering(true)
        } else {
            whitePixelSprite!!.drawCircle(
                x,
                y,
                width,
                height,
                0,
                rgb,
                opacity
            )
        }
    }

    override fun drawTransparentVerticalLine(
        x: Int,
        y1: Int,
        y2: Int,
        rgb: Int,
        lineOpacity: Int
    ) {
        // y2 here is a length, so the line ends at y1 + y2.
        drawTransparentLine(x, y1, x, y2 + y1, rgb, lineOpacity)
    }

    override fun compositeBloomEffects() { // end capture
        bloomRenderer!!.endCapture()
    }

    internal abstract fun toggleLights()

    internal abstract fun setTextureMatrix()

    internal abstract fun toggleAlpha()

    companion object {
        /**
         * An identity matrix.
         */
        @JvmField
        val IDENTITY_MATRIX = Matrix44()

        /**
         * A general world-view-projection matrix.
         */
        @JvmField
        val WORLD_VIEW_PROJECTION_MATRIX = Matrix44()

        /**
         * Draws the 'Loading please wait' interface.
         */
        @JvmStatic
        fun drawLoadingPleaseWaitHardware() {
            // Reset the world map caches.
            GraphicsCache.resetWorldmapCaches(false)

            // load the assets of a pending render mode
            if (AbstractToolkit.activeRenderMode >= 0 && AbstractToolkit.activeRenderMode != 0) {
                Client.loadAssets(
                    AbstractToolkit.activeRenderMode,
                    false
                )
                AbstractToolkit.activeRenderMode = -1
            }
        }
    }
}
