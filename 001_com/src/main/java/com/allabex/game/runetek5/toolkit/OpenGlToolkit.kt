/*
 * Implements the fixed-function OpenGL toolkit. The constructor loads the two native libraries,
 * creates and attaches a context on the canvas, and rejects any context whose capability bits are
 * non-zero. It then applies quirks read from the renderer strings, builds the texture, effect and
 * compositor objects, and sets baseline GL state in prepareForRendering. Drawing methods first
 * call a setup*Rendering method, which records the current 2D or 3D mode in functionMask bits;
 * each state setter compares against a cached copy, calls GL only on change, and clears the
 * functionMask bits of the modes it disturbs, so the next setup call reapplies that mode. Matrices
 * are also kept on the CPU: setViewMatrix and setModelMatrix rebuild viewProjectionMatrix and the
 * frustum planes, which the culling and screen-projection methods read without calling GL. GPU
 * names handed to the synchronized request methods are queued and then deleted in batches of up to
 * 1000 by animateTextures.
 */
package com.allabex.game.runetek5.toolkit

import belrebex.memory.Buffer
import belrebex.memory.Stream
import belrebex.memory.heap.NativeHeap
import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.buffer.NativeMemoryGL
import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.buffer.OpenGlRenderBuffer
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.font.FontRendererGL
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.shader.Texture3DShaderGL
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.AbstractOpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.GlElementsArrayBuffer
import com.allabex.game.runetek5.graphics.texture.OpenGLArbTextureCubeMapGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlArbCubeMapTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.graphics.texture.RectangularTextureGL
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.imageproducer.ImageProducerGL
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.rendering.RenderInfo
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.systeminfo.OperatingSystemInfo
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.GlParticleRenderer
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlVboArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlVboElementsArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import com.allabex.game.runetek5.tools.TimeTools
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import com.allabex.game.runetek5.utils.Utils
import java.awt.Canvas
import java.util.Locale
import kotlin.jvm.JvmField
import kotlin.math.sqrt
import org.lwjgl.opengl.GL13.GL_ACTIVE_TEXTURE
import org.lwjgl.opengl.GL13.GL_COMBINE_ALPHA
import org.lwjgl.opengl.GL13.GL_COMBINE_RGB
import org.lwjgl.opengl.GL13.GL_CONSTANT
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER
import org.lwjgl.opengl.GL11.GL_LIGHT_MODEL_AMBIENT
import org.lwjgl.opengl.GL11.GL_MODELVIEW
import org.lwjgl.opengl.GL11.GL_PROJECTION
import org.lwjgl.opengl.GL11.GL_QUADS
import org.lwjgl.opengl.GL11.GL_SCISSOR_TEST
import org.lwjgl.opengl.GL11.GL_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_SRC_COLOR
import org.lwjgl.opengl.GL11.GL_TEXTURE
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL12.GL_TEXTURE_3D
import org.lwjgl.opengl.GL11.GL_TEXTURE_BINDING_2D
import org.lwjgl.opengl.GL12.GL_TEXTURE_BINDING_3D
import org.lwjgl.opengl.GL13.GL_TEXTURE_BINDING_CUBE_MAP
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP
import org.lwjgl.opengl.GL11.GL_TEXTURE_ENV
import prinevio.OpenGL
import org.openrs2.deob.annotation.OriginalMember
import prinevio.OpenGL.Companion.glBegin
import prinevio.OpenGL.Companion.glColor4ub
import prinevio.OpenGL.Companion.glEnd
import prinevio.OpenGL.Companion.glLineWidth
import prinevio.OpenGL.Companion.glTexCoord2f
import prinevio.OpenGL.Companion.glVertex2f
import prinevio.OpenGL.Companion.glVertex2i




/**
 * The OpenGL (fixed-function) toolkit, drawing on an AWT canvas through prinevio.OpenGL. The class
 * is open for subclassing.
 */
open class OpenGlToolkit(
    canvas: Canvas,
    materials: MaterialProvider,
    multiSamples: Int
) : AbstractToolkit(materials) {

    /**
     * A per-thread pair of growable int arrays handed out by projectionScratch. Growing replaces
     * both arrays with new zero-filled ones, so earlier contents do not survive a call with a
     * larger capacity.
     */
    class ProjectionScratch {
        @JvmField
        var verticesX: IntArray = IntArray(1)
        @JvmField
        var verticesY: IntArray = IntArray(1)
    }

    /**
     * The texture bound on each unit, indexed by glTexturesCursorPos and sized maxTextureUnits in
     * buildTables. setActiveTexture compares against this entry to skip redundant binds and target
     * enable or disable calls. A null entry means no texture target is enabled on that unit.
     */
    @JvmField
    var openglTextures: Array<OpenGlTexture?>? = null
    @JvmField
    var texture2d: OpenGl2DTexture? = null
    @JvmField
    var integratedGraphicsImageProducer: IntegratedGraphicsDisplayGL? = null
    /**
     * The last argument given to setBlendMode; a repeat value returns at once. prepareForRendering
     * sets this and activeBlendType to 1 together with the matching GL calls, so the cache and GL
     * agree from the start.
     */
    @JvmField
    var activeBlendAlpha: Int = 0
    /**
     * The blend type derived in setBlendMode (0 off, 1 to 3 for the three blend functions). It is
     * kept apart from activeBlendAlpha because two blend arguments can share one type.
     */
    @JvmField
    var activeBlendType: Int = 0
    /**
     * Mirrors the GL alpha-test enable. setBlendMode switches it only when the requested mode
     * needs the other value.
     */
    @JvmField
    var alphaTestEnabled: Boolean = false
    @JvmField
    var texturesEnabled: Boolean = true
    /**
     * When false, setBlendMode issues an all-true glColorMask and sets this back to true.
     */
    @JvmField
    var colormaskActive: Boolean = false
    /**
     * The fog colour last applied. prepareForRendering resets it to -1 so the next calculateFog
     * call with another colour reapplies the fog range. A call that passes -1 itself matches and
     * is skipped when density and offset are also unchanged.
     */
    @JvmField
    var fogColor: Int = -1
    /**
     * The sun colour last applied by applyLighting. It is reset to -1 by prepareForRendering, so
     * the next lighting call recomputes the red, green and blue floats.
     */
    @JvmField
    var sunColorRgb: Int = -1
    /**
     * Set after the constructor initialises the ColorUtil tables. shutdown resets those tables
     * only while this is set, then clears it so a second shutdown does nothing more.
     */
    @JvmField
    var colortableReset: Boolean = false
    /**
     * A constant 0, declared with val, so it never changes.
     */
    @JvmField
    val currentTextureSize: Int = 0
    /**
     * Initialised once, in the first setNativeHeap call, after the screen-quad buffer exists;
     * renderParticles delegates to it.
     */
    @JvmField
    val particleRenderer: GlParticleRenderer = GlParticleRenderer()
    @JvmField
    val billboardMatrix: Matrix44 = Matrix44()
    /**
     * Set by generateFlags to 1 shl shadowScale; with the fixed start size of 32 that is 32, with
     * shadowScale 5.
     */
    @JvmField
    var openglFlags: Int = 0
    @JvmField
    var shadowScale: Int = 0
    /**
     * Every NativeMemoryGL returned by getNativeMemory is appended here, so shutdown can
     * deallocate all of them, walking from tail to head.
     */
    @JvmField
    val heapManager: LinkedList = LinkedList()
    /**
     * Display-list queue: each IntNode holds the first list name in pointer and the range in
     * value. animateTextures passes both to glDeleteLists.
     */
    @JvmField
    val listsAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * VBO queue: pointer holds the buffer name and value its byte size. When drained, the size is
     * subtracted from vboBuffersSize.
     */
    @JvmField
    val vboBuffersAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * Texture queue: pointer holds the texture name and value its byte size, subtracted from
     * textureBuffersSize when drained. onTextureDeleted is called for each entry before deletion.
     */
    @JvmField
    val texturesAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * Framebuffer queue. Unlike the other IntNode queues, animateTextures deletes the name stored
     * in value, which is the number given to requestFrameBufferCleanup.
     */
    @JvmField
    val frameBuffersAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * Renderbuffer queue: pointer holds the name and value the byte size, subtracted from
     * renderBuffersSize when drained.
     */
    @JvmField
    val renderBuffersAwaitingRemoval: LinkedList = LinkedList()
    /**
     * ARB program queue; only the pointer field, holding the program name, is read.
     */
    @JvmField
    val arbProgramsAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * Shader program queue; each node's pointer is passed to glDeleteShader.
     */
    @JvmField
    val shaderProgramsAwaitingDeallocation: LinkedList = LinkedList()
    /**
     * setViewMatrix copies the view here and into viewMatrix44. The 4x4 form is multiplied into GL
     * modelview and read by calculateProjection and computeWorldToScreen for view-space depth.
     */
    @JvmField
    val viewMatrix43: Matrix43 = Matrix43()
    @JvmField
    val viewMatrix44: Matrix44 = Matrix44()
    /**
     * Rebuilt in setViewMatrix from inverseSunMatrix43, which starts as a copy of the view and is
     * then passed through updateIdentitiyMatrix.
     */
    @JvmField
    val inverseSunMatrix44: Matrix44 = Matrix44()
    /**
     * Holds the matrix given to setModelMatrix. updateViewProjectionMatrix multiplies it into
     * viewProjectionMatrix, recalculateFogAndProjection reads the fog distances from it, and in
     * depthClippingMode 2 it is loaded, Y-flipped, as the GL projection.
     */
    @JvmField
    val currentModelMatrix: Matrix44 = Matrix44()
    /**
     * Filled by resetOrthoAndDisplay with setOrtho over the display size. In depthClippingMode 1
     * it is loaded, Y-flipped by invertMatrix, as the GL projection for 2D drawing.
     */
    @JvmField
    val orthoProjectionMatrix: Matrix44 = Matrix44()
    /**
     * Starts as identity until the first setViewMatrix or setModelMatrix. The culling and
     * projection methods index its column-major elements: 12 to 15 form the translation column,
     * and 3, 7, 11, 15 give clip-space w.
     */
    @JvmField
    val viewProjectionMatrix: Matrix44 = Matrix44().apply { identity() }
    /**
     * Overwritten by updateViewProjectionMatrix in the order near, far, left, right, bottom, top.
     * The literal values hold only until the first such call.
     */
    @JvmField
    val frustumPlanes: Array<FloatArray> = arrayOf(floatArrayOf(1.0f, -1.0f, -1.0f, -1.0f), floatArrayOf(-1.0f, 1.0f, -1.0f, -1.0f), floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f),
        floatArrayOf(1.0f, 1.0f, 1.0f, -1.0f), floatArrayOf(1.0f, 1.0f, 1.0f, -1.0f), floatArrayOf(-1.0f, -1.0f, -1.0f, -1.0f)
    )
    @JvmField
    val lightParameterBuffer: FloatArray = FloatArray(12)
    /**
     * Used as the GL depth range only in depthClippingMode 2, and as the near and far values of
     * setupOrthoMatrixRendering's glOrtho. resetDepthClippingMask sets them to 0 and 1.
     */
    @JvmField
    var depthClippingNear: Float = 0.0f
    @JvmField
    var depthClippingFar: Float = 0.0f
    /**
     * Read from currentModelMatrix in recalculateFogAndProjection. setFogRange raises the fog
     * start to at least this value.
     */
    @JvmField
    var fogMinimumStartPosition: Float = 0.0f
    /**
     * The far distance taken from currentModelMatrix; setFogRange measures the fog end back from
     * it by fogOffset and fogMin.
     */
    @JvmField
    var fogFarDistance: Float = 0.0f
    @JvmField
    val inverseSunMatrix43: Matrix43 = Matrix43()
    /**
     * Two 4x4 scratch matrices; this class's own methods do not read them.
     */
    @JvmField
    val tempModelMatrix: Matrix44 = Matrix44()
    @JvmField
    val tempProjectionMatrix: Matrix44 = Matrix44()
    @JvmField
    val textureMatrix: FloatArray = FloatArray(16)
    /**
     * One of the two conditions setDepthMask() ANDs together; setDepthBuffering changes it and
     * reapplies the mask at once.
     */
    @JvmField
    var depthBufferingEnabled: Boolean = true
    /**
     * Counts every draw routed through legacyDrawTrace, whatever the toolkit type;
     * legacyDrawTraces caps the printed stack traces at six.
     */
    @JvmField
    var legacyDrawCalls: Long = 0
    private var legacyDrawTraces = 0
    /**
     * The clip rectangle in game pixels: left and top are the first covered pixels, and right and
     * bottom lie one past the last, since width is taken as right minus left. setClipping clamps
     * it to the display, and defineScissorBox turns it into the GL scissor box.
     */
    @JvmField
    var clipTop: Int = 0
    @JvmField
    var clipBottom: Int = 0
    @JvmField
    var clipLeft: Int = 0
    @JvmField
    var clipRight: Int = 0
    /**
     * Extra window offsets set by setViewportOffset. updateViewportAndCenter and defineScissorBox
     * add them to the viewport and scissor origins before toWindow scaling.
     */
    @JvmField
    var viewportOffsetX: Int = 0
    @JvmField
    var viewportOffsetY: Int = 0
    /**
     * The last sun vector given to applyLighting. Only a change recomputes the directions, GL
     * light positions and shadow offsets.
     */
    @JvmField
    val sunPreviousPosition: FloatArray = FloatArray(3)
    /**
     * The negation of sunPreviousPosition, stored alongside it in applyLighting.
     */
    @JvmField
    val antiSunPreviousPosition: FloatArray = FloatArray(3)
    /**
     * The normalised sun vector, given to light 0 as its position by setLightingSourceParams.
     */
    @JvmField
    val sunDirection: FloatArray = FloatArray(3)
    /**
     * The negated sunDirection, given to light 1 as its position.
     */
    @JvmField
    val lightingDirection: FloatArray = FloatArray(3)
    /**
     * Sun colour channels scaled to 0..1 in applyLighting. updateSunColor multiplies them by
     * sunBrightness, and updateSunLightDiffuse by the two intensities.
     */
    @JvmField
    var sunColorRed: Float = 0f
    @JvmField
    var sunColorGreen: Float = 0f
    @JvmField
    var sunColorBlue: Float = 0f
    /**
     * Sun and anti-sun intensities; updateSunLightDiffuse uses the anti-sun one with a minus sign
     * for light 1's diffuse colour.
     */
    @JvmField
    var sunColorIntensity: Float = 0f
    @JvmField
    var antiSunColorIntensity: Float = 0f
    /**
     * Four point-light slots filled by copyLights; renderLights reads the first
     * lastSceneLightCount of them. A light count above four overruns the System.arraycopy bounds,
     * which matches getMaxLights.
     */
    @JvmField
    val lightNodes = arrayOfNulls<PointLight>(4)
    /**
     * Fog density from calculateFog. A negative value keeps fog disabled in toggleFog(), and
     * otherwise, times densityFactor, it sets the fog band length in setFogRange.
     */
    @JvmField
    var fogDensity: Int = 0
    @JvmField
    var fogOffset: Int = 0
    /**
     * Set together with fogMin by configureFog. This factor scales fogDensity, and fogMin pulls
     * the fog end nearer.
     */
    @JvmField
    var densityFactor: Float = 1f
    @JvmField
    var fogMin: Float = 0f
    /**
     * The still-water state that renderTexture last applied. A difference from stillWaterToggled
     * forces renderTexture to reload the material even when the id is unchanged.
     */
    @JvmField
    var renderStillWater: Boolean = false
    /**
     * Cached combine functions of texture unit 0. They start at 0, so the first
     * loadTextureCombineMode call always issues both.
     */
    @JvmField
    var textureCombineRgb: Int = 0
    @JvmField
    var textureCombineAlpha: Int = 0
    /**
     * The two floats read in accumulateCapabilities. drawCircle draws a quad for diameters below
     * fillCirclePointSize, a smoothed point up to outlineCirclePointSize, and a triangle fan above
     * that.
     */
    @JvmField
    var outlineCirclePointSize: Float = 0f
    @JvmField
    var fillCirclePointSize: Float = 0f
    /**
     * MAX_VISIBLE_VERTICES ModelGL slots each, all filled by buildTables.
     */
    @JvmField
    val copySrc: Array<ModelGL?> = arrayOfNulls(MAX_VISIBLE_VERTICES)
    @JvmField
    val copyDst: Array<ModelGL?> = arrayOfNulls(MAX_VISIBLE_VERTICES)
    /**
     * An 8192-byte scratch GlBitBuffer; this class only allocates it.
     */
    @JvmField
    var textureBuffer: GlBitBuffer = GlBitBuffer(8192)

    /**
     * Each thread gets its own ProjectionScratch on first get(), so threads never share these
     * arrays.
     */
    private val projectionScratch: ThreadLocal<ProjectionScratch> = ThreadLocal.withInitial { ProjectionScratch() }
    @JvmField
    var projectedVerticesZ: IntArray = IntArray(MAX_VISIBLE_VERTICES)

    /**
     * A fixed 4096-byte array; this class only allocates it.
     */
    @JvmField
    val shadowTextureData: ByteArray = ByteArray(4096)
    /**
     * The multisample count from the constructor, passed to context creation. hasBloomSupport
     * accepts values above 1 only when advancedFramebuffers is set.
     */
    @JvmField
    var multiSamplesPreference: Int = 0
    /**
     * The native context made in the constructor. attach, extension queries, swap-interval changes
     * and context creation go through it.
     */
    @JvmField
    var activeOpenglInstance: OpenGL? = null
    /**
     * The pixel type passed to glReadPixelsi in copyPixelRectangle, chosen in the constructor from
     * bigEndianess.
     */
    @JvmField
    var pixelType: Int = 0
    /** Holds GL_EXT_framebuffer_object support, cleared again on Intel drivers. */
    @JvmField
    var intelGpu: Boolean = false
    /**
     * Set from the vendor string in the constructor; renderLastFrame copies between buffers only
     * while it is true.
     */
    @JvmField
    var s3Graphics: Boolean = false
    /**
     * Starts from the GL_ARB_texture_float extension; on Radeon renderers it is cleared unless the
     * name parses as HD with a model of at least 4000.
     */
    @JvmField
    var arbTextureFloat: Boolean = false
    /**
     * Created in the constructor. renderTexture looks materials up in it, render refreshes
     * protected textures, animateTextures cycles its bloom cache, and the bloom toggles reset that
     * cache.
     */
    @JvmField
    var textureCache: OpenGLTextureCache? = null
    @JvmField
    var texture3dShader: Texture3DShaderGL? = null
    @JvmField
    var framebufferCompositor: FramebufferCompositor? = null
    /**
     * Starts from GL_ARB_texture_rectangle; on Radeon renderers it is also ANDed with
     * GL_ARB_half_float_pixel support.
     */
    @JvmField
    var arbRectangleTexturesSupported: Boolean = false
    /**
     * A copy of vertexbufferSupported made after the Radeon adjustments. Dynamic buffers go into
     * VBOs only while it is set; static ones need only vertexbufferSupported.
     */
    @JvmField
    var shouldUseArbVbo: Boolean = false
    @JvmField
    var radeonGpu: Boolean = false
    /**
     * The bloom effect. It is kept only when the compositor reports a display and
     * rectangularTextureSupport passes; null means bloomSupported, bloomEnabled and
     * hasBloomSupport all report false.
     */
    @JvmField
    var rectangularTexture: RectangularTextureGL? = null
    @JvmField
    var effectManager: EffectManagerGL? = null
    /**
     * From GL_ARB_vertex_buffer_object, cleared for non-HD Radeon models 7000 to 7999. When false,
     * array and element buffers stay in client memory and the bind calls are skipped.
     */
    @JvmField
    var vertexbufferSupported: Boolean = false
    /**
     * From GL_EXT_texture3D, cleared for non-HD Radeon models 7000 to 9250.
     */
    @JvmField
    var texture3dSupported: Boolean = false
    @JvmField
    var nativeHeap: NativeHeap? = null
    /**
     * The four-vertex screen quad built on the first setNativeHeap call. The two draw buffers
     * below read positions at byte offset 0 and texture coordinates at byte 12 of each 20-byte
     * vertex.
     */
    @JvmField
    var screenQuadArrayBuffer: ArrayBufferGL? = null
    @JvmField
    var quadVertexBuffer: OpenGlArrayDrawBuffer? = null
    @JvmField
    var quadTexCoordBuffer: OpenGlArrayDrawBuffer? = null
    /**
     * Set by addWater (to -1) and addWaterTile. stillWaterToggled opens a window, closed by
     * onTilesDrawn, in which addWaterTile may be called and renderTexture picks effect 3.
     */
    @JvmField
    var waterDepth: Int = 0
    @JvmField
    var waterTile: WaterTile? = null
    @JvmField
    var stillWaterToggled: Boolean = false
    /**
     * The area the 3D view projects into. calculateViewportCenter resets it to the whole display,
     * and setDrawableArea and setPickMatrices set it explicitly.
     */
    @JvmField
    var drawableX: Int = 0
    @JvmField
    var drawableY: Int = 0
    @JvmField
    var imageProducerWidth: Int = 0
    @JvmField
    var imageProducerHeight: Int = 0
    /**
     * Half the drawable width and height. calculateProjection and computeWorldToScreen multiply
     * normalised device x and y by these values.
     */
    @JvmField
    var imageProducerCenterX: Float = 0f
    @JvmField
    var imageProducerCenterY: Float = 0f
    /**
     * Drawable origin plus centre, the screen point where normalised device coordinates are zero.
     * For a drawable at (4,4) of size 512 by 334 it is (260,171).
     */
    @JvmField
    var viewportOriginX: Float = 0f
    @JvmField
    var viewportOriginY: Float = 0f
    /**
     * Multiplies the sun colour in updateSunColor's ambient light model; updateSun reapplies it
     * only on change.
     */
    @JvmField
    var sunBrightness: Float = 0f
    /**
     * Byte counters that the deletion passes in animateTextures decrease; getOffheap reports their
     * sum.
     */
    @JvmField
    var vboBuffersSize: Int = 0
    @JvmField
    var textureBuffersSize: Int = 0
    @JvmField
    var renderBuffersSize: Int = 0
    /**
     * The last animateTextures delta with its sign bit cleared. renderTexture derives the texture
     * scroll offsets from it.
     */
    @JvmField
    var textureAnimatingProgression: Int = 0
    /**
     * 0 after setOrthoMatrixMode, 1 after setProjectionMatrixMode (used by the 2D setups) and 2
     * after setModelViewMatrixMode (3D). It selects the viewport area, depth range and loaded
     * projection, and whether view and light changes go to GL at once.
     */
    @JvmField
    var depthClippingMode: Int = 0
    /**
     * Bits 1, 2, 4 and 8 mark that the shape, sprite, text or 3D matrix setup is fully in effect.
     * Each state setter clears the bits of the modes it disturbs, so the matching setup method
     * reapplies all its state on its next call.
     */
    @JvmField
    var functionMask: Int = 0
    /**
     * Sun x and z over sun y, times 256, truncated, as computed by applyLighting.
     * bakeShadowOffsetX and bakeShadowOffsetZ prefer the current thread's pinned values over
     * these.
     */
    @JvmField
    var shadowOffsetX: Int = 0
    @JvmField
    var shadowOffsetZ: Int = 0
    /**
     * This holds a per-thread pair of ints, null until pinShadowOffsets runs on that thread. A
     * value stored by one thread is never seen by another.
     */
    private val pinnedShadowOffsets: ThreadLocal<IntArray> = ThreadLocal()
    /**
     * Computed by setFogRange and passed to GL as the fog end and start.
     */
    @JvmField
    var fogEndPosition: Float = 0f
    @JvmField
    var fogStartPosition: Float = 0f
    /**
     * The array buffer last bound through setArrayBuffer; an identical buffer skips the bind.
     */
    @JvmField
    var currentArrayBuffer: ArrayBufferGL? = null
    /**
     * True while the GL texture matrix may hold a translation. renderStationaryTexture reloads
     * identity only when it is set, and renderAnimatedTexture uses it to decide whether to reset
     * before translating.
     */
    @JvmField
    var textureUpdate: Boolean = false
    /**
     * The material id renderTexture last applied (-1 when textures are off or none was given).
     * bindTextureForMutation sets it to -2.
     */
    @JvmField
    var lastMaterialId: Int = 0
    /**
     * The active texture unit as last selected through activateTexture. openglTextures and
     * loadTextureCombineMode's caching both key on it.
     */
    @JvmField
    var glTexturesCursorPos: Int = 0
    /**
     * GL lighting is on only when lightingEnabled is true and hideLights is false; toggleLighting
     * applies that pair.
     */
    @JvmField
    var lightingEnabled: Boolean = false
    @JvmField
    var hideLights: Boolean = false
    /**
     * The caller's depth-write request; setDepthMask() ANDs it with depthBufferingEnabled.
     */
    @JvmField
    var enableDepthMask: Boolean = false
    /**
     * How many lights from GL_LIGHT2 upward the last renderLights call left enabled, so the next
     * call can disable those no longer in use.
     */
    @JvmField
    var activeLightCount: Int = 0
    /**
     * The fog enable requested through toggleFog(Boolean); GL fog is on only when this is set and
     * fogDensity is not negative.
     */
    @JvmField
    var fogEnabled: Boolean = false
    /**
     * The alpha texture reused by renderWorldmapTile while it is at least as large as the
     * requested tile.
     */
    @JvmField

    var worldMapTexture: OpenGl2DImageTexture? = null
    /**
     * Lower-cased vendor and renderer strings from accumulateCapabilities, matched by substring in
     * the constructor and in getRenderInfo.
     */
    @JvmField
    var gpuCompanyString: String? = null
    @JvmField
    var gpuNameString: String? = null
    /**
     * Major times 10 plus minor; "2.1.2" gives 21. It stays 0 when the version string cannot be
     * parsed.
     */
    @JvmField
    var openglVersion: Int = 0
    /**
     * Unit counts queried in accumulateCapabilities; any of the three below 2 sets capability bit
     * 16 and aborts construction.
     */
    @JvmField
    var maxTextureUnits: Int = 0
    @JvmField
    var maxTextureCoordinates: Int = 0
    @JvmField
    var maxTextureImageUnits: Int = 0
    /**
     * The native byte order reported by Stream. It chooses the float write order for the screen
     * quad and the pixelType used for reads.
     */
    @JvmField
    var bigEndianess: Boolean = false
    /**
     * Gates every multisample enable and disable; without it, setMultisampleEnabled does nothing.
     */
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
    /** Always false once the context is made; 2D textures read it as "non-power-of-two sizes allowed". */
    @JvmField
    var framebufferObjectSupported: Boolean = false
    /**
     * Each comes from its own framebuffer extension; advancedFramebuffers requires both.
     */
    @JvmField
    var framebufferBlit: Boolean = false
    @JvmField
    var framebufferMultisample: Boolean = false
    @JvmField
    var advancedFramebuffers: Boolean = false
    /**
     * Set when the OS name starts with "mac".
     */
    @JvmField
    var appleOperatingSystem: Boolean = false
    /**
     * The light count given to the last copyLights call; renderLights uploads that many lights
     * from lightNodes.
     */
    @JvmField
    var lastSceneLightCount: Int = 0
    /**
     * Mirrors the GL depth-test enable as set through toggleZbuffer.
     */
    @JvmField
    var depthBuffering: Boolean = false
    /**
     * The generator stored by setSunCubeTexture; getCubeMap returns its cube texture.
     */
    @JvmField
    var sunCubeTextureGenerator: AbstractOpenGlCubeTextureGenerator? = null
    /**
     * The element buffer last bound by setElementsBuffer. Setting it to null forces the next
     * setElementsBuffer to bind again.
     */
    @JvmField
    var currentElementsBuffer: ElementsBufferGL? = null

    /**
     * Increased by each prepareForRendering call.
     */
    @JvmField
    var glContextGeneration: Int = 0

    /**
     * The scissor box GL last received. It starts at -1, and invalidateScissorCache sets it to
     * Int.MIN_VALUE so the next defineScissorBox always reissues glScissor.
     */
    private var scissorBoxX = -1
    private var scissorBoxY = -1
    private var scissorBoxWidth = -1
    private var scissorBoxHeight = -1

    /**
     * Null means the GL scissor-test state is unknown, so either request to setScissorTestEnabled
     * reaches GL.
     */
    private var scissorTestEnabled: Boolean? = null

    /**
     * Set true by prepareForRendering even without multisample support; setMultisampleEnabled
     * checks arbMultisample before reading it.
     */
    private var multisampleEnabled = false
    /**
     * True after applyGlyphCombinerSource has replaced combiner source 0;
     * restoreGlyphCombinerSource puts the texture source back and clears it.
     */
    private var glyphCombinerSourceDirty = false
    /**
     * When false, the next setGlyphColor always issues glColor4ub. Any non-glyph colour change,
     * such as setupTextRendering or prepareForRendering, clears it.
     */
    private var glyphColorValid = false
    private var glyphColorArgb = 0
    /**
     * Cached client-array pointer state in the order vertex, normal, colour, texture coordinate,
     * as used by toggleDrawingClientstates.
     */
    private val clientArrayStates: Array<ClientArrayState> = Array(4) { ClientArrayState() }
    /**
     * When set, the next render skips one present and clears it; no method shown here sets it.
     */
    private var skipNextPresent: Boolean = false
    /**
     * Counts animateTextures calls; the bloom cache cycles when it is a multiple of
     * textureCycleDivider().
     */
    private var textureCycleTick: Int = 0
    /**
     * Accumulated nanoseconds spent in animateTexturesInner.
     */
    private var animateTexturesNs: Long = 0L
    /**
     * A constant false, so the driver cross-check in bindTextureForMutation never runs; when on,
     * it stops after 1024 checks or 12 mismatches.
     */
    private val textureMutationDiag: Boolean = false
    private var textureMutationDiagChecks: Int = 0
    private var textureMutationDiagMismatches: Int = 0
    private val textureMutationDiagState: IntArray = IntArray(64)
    /**
     * The camera and drawable state saved by the first setPickMatrices of a pick pass and restored
     * by endPickPass.
     */
    private val pickSavedModel: Matrix44 = Matrix44()
    private val pickSavedView44: Matrix44 = Matrix44()
    private val pickSavedViewProjection: Matrix44 = Matrix44()
    private val pickSavedView43: Matrix43 = Matrix43()
    private val pickSavedInts: IntArray = IntArray(14)
    private val pickSavedFloats: FloatArray = FloatArray(14)
    /**
     * True between the first setPickMatrices and endPickPass. It keeps later setPickMatrices calls
     * from overwriting the saved state.
     */
    private var pickArmed: Boolean = false
    /**
     * The last pick view-projection and area. pickSerialValue goes up only when either changes, so
     * callers can compare serials to detect a new pick projection.
     */
    private val pickLastViewProjection: FloatArray = FloatArray(16)
    private val pickLastViewport: IntArray = IntArray(4)
    private var pickSerialValue: Long = 0

    // ==========================================================
    //endregion
    // ==========================================================

    init {
        // Any failure below, including the empty RuntimeExceptions thrown on purpose, reaches the
        // catch, which runs cleanupAndShutdown and rethrows.
        try {
            this.multiSamplesPreference = multiSamples

            // Both native libraries must be loaded before the OpenGL wrapper can be created; a
            // missing one prints its name and aborts.
            val loaded =getNativeLibraryLoader().loadIntoMemory("belrebex")
            if (!loaded) {
                println("Missing belrebex")
                throw RuntimeException("")
            }
            if (!getNativeLibraryLoader().loadIntoMemory("prinevio")){
                println("Missing prinevio")
                throw RuntimeException("")
            }

            // Creates the context on the canvas with the preferred sample count; a zero result
            // means creation failed.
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
            if (result == 0L) throw RuntimeException("")

            // The context must be current before any GL query, so attach runs before HardwareProbe
            // and accumulateCapabilities.
            this.attach()
            com.obnoria.graphics.autodetect.HardwareProbe.captureGl()

            // Any capability bit left set aborts construction. With render.allowsoftgl=true, bit 1
            // is masked off, so a software vendor (for example one matching "mesa") on GL 2.1 with
            // all extensions ends at 0 and is accepted.
            var caps = this.accumulateCapabilities()
            val allowLibrarySoftware = System.getProperty("render.allowsoftgl")
            // render.allowsoftgl=true ignores capability bit 1
            if (allowLibrarySoftware != null && allowLibrarySoftware.equals("true", true)) caps =
                caps and 1.inv()
            if (caps != 0) throw RuntimeException("")

            // The pixel type used by copyPixelRectangle, chosen from the byte order detected in
            // accumulateCapabilities.
            this.pixelType = if (bigEndianess) 0x8367 else 5121
            // Radeon renderers are parsed for a model number and an HD marker, which decide the
            // buffer and texture feature cuts below.
            if (this.gpuNameString!!.indexOf("radeon") != -1) {
                // Read the model number and the "x"/"hd" prefixes out of the renderer name
                var radeon_model = 0
                var currentlyHD = false
                var rejectBadBrandingCfBlup = false
                // Slashes count as separators, so "radeon/x800 pro" splits into the same tokens as
                // "radeon x800 pro".
                val sv = Utils.split(this.gpuNameString!!.replace('/', ' '), ' ')
                for (b in sv) {
                    val substring = b
                    try {
                        if (substring.length > 0) {
                            var v: String = substring
                            // A token starting with 'x' loses that prefix, and marks
                            // rejectBadBrandingCfBlup, when Utils.isWrongJava accepts its next two
                            // characters.
                            if (v[0] == 'x' && v.length >= 3) {
                                val nameStart = v.substring(1, 3)
                                if (Utils.isWrongJava(nameStart)) {
                                    v = v.substring(1)
                                    rejectBadBrandingCfBlup = true
                                }
                            }
                            var modelstring = v
                            // A bare "hd" token or an "hd" prefix marks the renderer as HD; the
                            // prefix is stripped before the model number is read.
                            if ("hd" == modelstring) currentlyHD = true
                            else {
                                if (modelstring.startsWith("hd")) {
                                    modelstring = modelstring.substring(2)
                                    currentlyHD = true
                                }
                                // The first four characters of the token are parsed as the model
                                // when Utils.isWrongJava accepts them. The first such token ends
                                // the scan.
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
                // Cuts apply only to unmarked, non-HD names. Model 7500 loses vertex buffers and
                // 3D textures, 9000 loses only 3D textures, and 9300 keeps both.
                if (!rejectBadBrandingCfBlup && !currentlyHD) {
                    if (7000 <= radeon_model && radeon_model < 8000) this.vertexbufferSupported = false
                    if (7000 <= radeon_model && radeon_model < 9251) this.texture3dSupported = false
                }

                // Float textures stay only on HD models of at least 4000; a non-HD name, or an HD
                // model below 4000 such as 3850, clears them.
                if (!currentlyHD || radeon_model < 4000) this.arbTextureFloat = false
                this.arbRectangleTexturesSupported = this.arbRectangleTexturesSupported and activeOpenglInstance!!
                    .supportsExtension("GL_ARB_half_float_pixel")
                this.radeonGpu = true
            }
            // intelGpu holds framebuffer-object support at this point; an "intel" vendor string
            // clears it, which also skips the integrated display producer in buildTables and
            // cube-map blending in drawQuad.
            if (this.gpuCompanyString!!.indexOf("intel") != -1) this.intelGpu = false
            // Copied after the Radeon adjustments, so dynamic buffers follow the same VBO decision
            // as static ones.
            this.shouldUseArbVbo = this.vertexbufferSupported
            this.s3Graphics = "s3 graphics" != this.gpuCompanyString

            // Generates a test buffer name; a throw here is turned into a failed construction.
            if (vertexbufferSupported) {
                try {
                    val array = IntArray(1)
                    OpenGL.glGenBuffersARB(1, array, 0)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    throw RuntimeException("")
                }
            }
            // The colour tables are set up for this toolkit; colortableReset records it so
            // shutdown can reset them.
            ColorUtil.initializeTables(false, true)
            colortableReset = true

            // A null provider throws here; the catch below reports it as a RuntimeException.
            val materialProvider = this.materialProvider
                ?: throw IllegalStateException("OpenGlToolkit requires non-null materialProvider")
            this.textureCache = OpenGLTextureCache(this, materialProvider)
            // buildTables sizes the per-unit texture cache from maxTextureUnits, so it must run
            // after accumulateCapabilities.
            buildTables()

            this.texture3dShader = Texture3DShaderGL(this)
            this.framebufferCompositor = FramebufferCompositor(this)
            // Bloom needs the compositor's display; if the rectangle-texture check then fails, the
            // effect is destroyed and bloom stays unavailable.
            if (this.framebufferCompositor!!.isDisplayAvailable()) {
                this.rectangularTexture = RectangularTextureGL(this)
                if (!(rectangularTexture!!.rectangularTextureSupport())) {
                    this.rectangularTexture!!.destroy()
                    this.rectangularTexture = null
                }
            }

            // The canvas's display producer receives the context handle, and the canvas becomes
            // the active one before any state is set up.
            this.addImageProducer(canvas, ImageProducerGL(this, canvas, result))
            this.setActiveCanvas(canvas)

            // prepareForRendering calls renderTexture, which reaches effectManager through
            // loadMaterialEffect, so the manager must exist first.
            this.effectManager = EffectManagerGL(this)
            this.prepareForRendering()
            // Runs once so that, on S3 renderers, the two buffers start with the same image.
            this.renderLastFrame()
        } catch (throwable: Throwable) {
            // Out-of-memory errors propagate unchanged; every other failure is rethrown as an
            // empty RuntimeException after cleanup.
            throwable.printStackTrace()
            this.cleanupAndShutdown()
            if (throwable is OutOfMemoryError) {
                throw (throwable)
            } else {
                throw RuntimeException("")
            }
        }
    }

    /**
     * Counts each fixed-function draw. Only under ModernGLToolkit, with the render.legacytrace
     * property set, does it print up to nine caller frames for each of the first six calls.
     */
    fun legacyDrawTrace() {
        legacyDrawCalls += 1L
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
     * Returns the calling thread's scratch arrays, sized at least capacity. Growing discards the
     * old contents, so callers must fill the arrays after every call.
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
     * Pins this thread's shadow offsets with the applyLighting formula: sun (64, 128, -32) gives
     * (128, -64). A sunY of 0 makes the float quotient infinite, which toInt turns into
     * Int.MAX_VALUE or Int.MIN_VALUE.
     */
    fun pinShadowOffsets(sunX: Float, sunY: Float, sunZ: Float) {
        pinnedShadowOffsets.set(
            intArrayOf(
                (sunX * 256.0f / sunY).toInt(),
                (sunZ * 256.0f / sunY).toInt()
            )
        )
    }

    /**
     * Prefers the offset pinned on the current thread; threads that never pinned read the shared
     * shadowOffsetX.
     */
    fun bakeShadowOffsetX(): Int {
        val offsets = pinnedShadowOffsets.get()
        return if (offsets != null) offsets[0] else shadowOffsetX
    }

    /**
     * The z counterpart of bakeShadowOffsetX, with the same per-thread preference.
     */
    fun bakeShadowOffsetZ(): Int {
        val offsets = pinnedShadowOffsets.get()
        return if (offsets != null) offsets[1] else shadowOffsetZ
    }

    /**
     * Forces the next defineScissorBox and setScissorTestEnabled to reach GL. Use it after
     * anything outside these methods changes scissor state.
     */
    fun invalidateScissorCache() {
        scissorBoxX = Int.MIN_VALUE
        scissorBoxY = Int.MIN_VALUE
        scissorBoxWidth = Int.MIN_VALUE
        scissorBoxHeight = Int.MIN_VALUE
        scissorTestEnabled = null
    }

    /**
     * Marks all four client arrays as unknown, so the next toggleDrawingClientstates reissues
     * every pointer and enable.
     */
    fun resetClientArrayCache() {
        for (state in clientArrayStates) {
            state.reset()
        }
    }

    /**
     * An override hook, called by animateTextures for each texture name just before it is deleted.
     */
    open fun onTextureDeleted(glTextureId: Int) {}

    open fun onProtectedTextureChanged(materialId: Int) {}

    /**
     * An empty or inverted clip, or no display, gives a zero box. Otherwise y is flipped to GL's
     * bottom-left origin: on a 503-pixel display, a clip from top 10 to bottom 110 gives y 393,
     * height 100, before window scaling.
     */
    open fun defineScissorBox() {
        val scissorBoxX = toWindow(if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            viewportOffsetX + clipLeft
        } else {
            0
        })
        val scissorBoxY = toWindow(if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            viewportOffsetY + this.display!!.getHeight() - clipBottom
        } else {
            0
        })
        val scissorBoxWidth = toWindow(if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            clipRight - clipLeft
        } else {
            0
        })
        val scissorBoxHeight = toWindow(if (this.display != null && clipLeft < clipRight && clipTop < clipBottom) {
            clipBottom - clipTop
        } else {
            0
        })

        // Skips glScissor when the scaled box equals the last one sent.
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

    /**
     * Cached, so repeated requests for the same state issue no GL call; a null cache value always
     * issues one.
     */
    open fun setScissorTestEnabled(enabled: Boolean) {
        if (this.scissorTestEnabled != enabled) {
            if (enabled) {
                OpenGL.glEnable(GL_SCISSOR_TEST)
            } else {
                OpenGL.glDisable(GL_SCISSOR_TEST)
            }
            this.scissorTestEnabled = enabled
        }
    }

    /**
     * Tries attach up to seven times, sleeping one second after each of the first six failures,
     * then throws.
     */
    open fun attach() {
        var retries = 0
        while (!this.activeOpenglInstance!!.attach()) {
            if (retries++ > 5) throw RuntimeException("")
            TimeTools.sleep(1000)
        }
    }

    /**
     * Must run after accumulateCapabilities, because openglTextures is sized by maxTextureUnits.
     */
    fun buildTables() {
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
        // Fills all MAX_VISIBLE_VERTICES source and destination model slots.
        for (index in 0..6) {
            copySrc[index] = ModelGL(this)
            copyDst[index] = ModelGL(this)
        }
        // Builds the integrated-graphics display producer only while intelGpu is still set after
        // the vendor check.
        if (intelGpu) {
            integratedGraphicsImageProducer = IntegratedGraphicsDisplayGL(this)
            IntegratedGraphicsDisplayGL(this)
        }
    }

    /**
     * Puts GL into the baseline state the caches assume and invalidates the caches that cannot be
     * trusted, so it must follow context creation or any state change made outside this class.
     */
    fun prepareForRendering() {
        glContextGeneration++
        invalidateScissorCache()
        resetClientArrayCache()
        currentElementsBuffer = null
        glyphColorValid = false
        // Enables the same capability setMultisampleEnabled toggles, and only when multisample is
        // supported.
        if (arbMultisample) {
            OpenGL.glEnable(32925)
        }
        multisampleEnabled = true
        // Material -2 differs from the initial lastMaterialId of 0, so the effect and combiner are
        // loaded for the no-texture case.
        renderTexture(-2)
        // Walks units from the highest down to 0, so unit 0 stays active afterwards; each unit is
        // unbound and given the same env mode.
        var textureUnit = maxTextureUnits - 1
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
        // Sets unit 0's combine functions through the cache and fixes combiner argument 2.
        loadTextureCombineMode(8448, 8448)
        setTexture(2, 34168, 770)
        renderStationaryTexture()
        // Blending and alpha testing are set directly here, with the cache fields updated to
        // match, so setBlendMode(1) is then a no-op.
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
        // These go through cached setters, so on a repeat call a flag already at the wanted value
        // issues no GL call.
        toggleFog(true)
        setLightingEnabled(true)
        toggleZbuffer(true)
        setDepthMask(true)
        resetDepthClippingMask()
        setOrthoMatrixMode()
        // Swap interval 0 turns vertical sync off for this context.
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
        // Gives eight lights, counting up from handle 16384, a zero ambient term and zero linear
        // and quadratic settings before any light is used.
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
        // Lights 0 and 1 are the sun and anti-sun lights configured by updateSunLightDiffuse and
        // setLightingSourceParams.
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
        // The -1 sentinels make the next fog or lighting call with a real colour reapply its
        // state.
        fogColor = -1
        sunColorRgb = -1
        // Resets the drawable to the full display and recomputes the viewport, then clears the
        // clip to the display bounds.
        calculateViewportCenter()
        resetClipping()
    }

    /**
     * Presents through the delegating display, printing rather than propagating any exception,
     * then advances materials and protected textures. Finally it invalidates the scissor and
     * client-array caches, so the next frame's first calls reissue that state.
     */
    override fun render() {
        try {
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

    /**
     * Frees every native memory block handed out by getNativeMemory, shuts down the compositor and
     * resets the colour tables once.
     */
    override fun shutdown() {
        var heapNode: Node<*>? = heapManager.tail
        while (heapNode != null) {
            (heapNode as NativeMemoryGL).deallocate()
            heapNode = heapManager.previous
        }
        framebufferCompositor?.shutdown()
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

    /**
     * Bloom needs the rectangle-texture effect; with multisampling above 1 it also needs
     * advancedFramebuffers.
     */
    override fun hasBloomSupport(): Boolean {
        return rectangularTexture != null && (multiSamplesPreference <= 1 || advancedFramebuffers)
    }

    /**
     * Overridable tuning values for texture caching; the shown code reads only
     * textureCycleDivider, in animateTextures, where it must be non-zero.
     */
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

    /**
     * Reads one row per call, because GL rows run bottom-up. Row h of the request lies at
     * producerHeight - y - h - 1, so y 0 and h 0 on a 503-pixel display read row 502. The result
     * is stored at offset width * h. With no display it returns an empty array.
     */
    override fun copyPixelRectangle(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ): IntArray {
        if (display == null) {
            return IntArray(0)
        }
        val pixels = IntArray(width * height)
        val producerHeight = display!!.getHeight()
        // Rows are read bottom-up, so flip the y coordinate
        for (h in 0 until height) {
            OpenGL.glReadPixelsi(x, producerHeight - y - h - 1, width, 1, 32993, pixelType, pixels, width * h)
        }
        return pixels
    }

    /**
     * Only on S3 renderers: saves the clip and drawable area, draws with a 0..1 orthographic
     * projection, copies the whole display between the two buffers, then restores both. The cached
     * setters leave fog, lighting and depth disabled, as their caches record.
     */
    override fun renderLastFrame() {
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
                display!!.getWidth(),
                display!!.getHeight(),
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

    /**
     * Bit 1 clears colour, bit 2 depth and bit 4 the third buffer. Each colour channel is scaled
     * to 0..1 by dividing by its own mask (1.671168E7 equals 0xff0000), and alpha uses ushr so
     * negative ints give 0..255.
     */
    override fun applyClearFlags(
        functionMask: Int,
        colorArgb: Int
    ) {
        var bufferClearMask = 0
        if (functionMask and 1 != 0) {
            OpenGL.glClearColor(
                (colorArgb and 0xff0000) / 1.671168E7f,
                (colorArgb and 0xff00) / 65280.0f,
                (colorArgb and 0xff) / 255.0f,
                (colorArgb ushr 24) / 255.0f
            )
            bufferClearMask = bufferClearMask or 16384
        }
        if (functionMask and 2 != 0) {
            // Depth writes must be on for the depth clear to take effect, so the mask is raised
            // first. It still stays off while setDepthBuffering(false) is in force.
            setDepthMask(true)
            bufferClearMask = bufferClearMask or 256
        }
        if (functionMask and 4 != 0) {
            bufferClearMask = bufferClearMask or 1024
        }
        OpenGL.glClear(bufferClearMask)
    }

    /**
     * The +0.35 offsets place vertices inside pixels. Right and bottom are width-1 and height-1
     * from the start, so the outline covers the pixels x to x+width-1.
     */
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
        val rightX = leftX + width - 1.0f
        val bottomY = topY + height - 1.0f
        setupShapeRendering()
        setBlendMode(blendMode)
        OpenGL.glColor4ub(
            (colorArgb shr 16).toByte(),
            (colorArgb shr 8).toByte(),
            colorArgb.toByte(),
            (colorArgb shr 24).toByte()
        )
        // Multisampling is turned off for rectangles; setMultisampleEnabled records this, so later
        // draws that want it switch it back on.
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

    /**
     * Cached and gated on arbMultisample, so unsupported contexts and repeated values make no GL
     * call.
     */
    fun setMultisampleEnabled(enabled: Boolean) {
        if (arbMultisample && multisampleEnabled != enabled) {
            if (enabled) {
                OpenGL.glEnable(32925)
            } else {
                OpenGL.glDisable(32925)
            }
            multisampleEnabled = enabled
        }
    }

    /**
     * Unlike the outline, right and bottom add the full width and height, so the quad spans the
     * pixels x to x+width-1.
     */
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

    /**
     * Depth writes need both the caller's request and depth buffering to be enabled.
     */
    fun setDepthMask() {
        OpenGL.glDepthMask(enableDepthMask && depthBufferingEnabled)
    }

    /**
     * Draws one fixed opaque red triangle through the shape state.
     */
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
        depthBufferingEnabled = zbuffer
        setDepthMask()
    }

    fun renderTexture(materialId: Int) {
        renderTexture(
            materialId,
            true
        )
    }

    /**
     * Draws a dashed line: lit runs of lineSpacing length separated by gaps of lineLength. offset
     * is taken modulo their sum, so lineLength + lineSpacing must not be 0. A zero-length line
     * draws nothing.
     */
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
            // With lineLength 4 and lineSpacing 6, offset 13 becomes 3, which is not above 6, so
            // the first dash is shortened to 3. Offset 8 is above 6, so drawing starts 2 units in
            // with a full dash.
            offset1 %= lineLength + lineSpacing
            val dashSpacingX = deltaX * lineSpacing
            val dashSpacingY = deltaY * lineSpacing
            var segStartOffsetX = 0.0f
            var segStartOffsetY = 0.0f
            var segLengthX = dashSpacingX
            var segLengthY = dashSpacingY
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

    /**
     * Draws a solid line textured from the surface, with texture coordinates measured from
     * clipLeft and clipTop. The end is pushed one unit further along the line, and combiner
     * argument 0 is restored afterwards.
     */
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
        // Converts pixel offsets from the clip corner into texture coordinates, using the
        // texture's s and t over its single width and length.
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
        OpenGL.glVertex2f(
            endX + deltaX + 0.35f,
            endY + deltaY + 0.35f
        )
        OpenGL.glEnd()
        setTexture(
            0,
            5890,
            768
        )
    }

    /**
     * A dashed version of drawSurfaceLine, using the same dash arithmetic and end clamping as
     * drawLine. Here the loop breaks, instead of returning, so the combiner restore after it
     * always runs.
     */
    override fun drawTexturedLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        colorArgb: Int,
        surface: ComponentSurface,
        clipLeft: Int,
        clipTop: Int,
        lineSpacing: Int,
        lineLength: Int,
        offset: Int
    ) {
        // Don't try to render lines that have no length
        if (endX == startX && startY == endY) {
            return
        }

        val glTexSurface: SpriteSurfaceGL = surface as SpriteSurfaceGL
        val glTexture: OpenGl2DImageTexture? = glTexSurface.surface
        setupSpriteRendering()
        setActiveTexture(glTexSurface.surface)
        setBlendMode(1)
        loadTextureCombineMode(7681, 8448)
        setTexture(0, 34167, 768)
        val texScaleX: Float = glTexture!!.s / glTexture.singleWidth
        val texScaleY: Float = glTexture.t / glTexture.singleLength
        var startPosX: Float = startX.toFloat()
        var startPosY: Float = startY.toFloat()

        // Calculate the line vector x and y offsets
        var lineDeltaX: Float = (endX - startX).toFloat()
        var lineDeltaY: Float = (endY - startY).toFloat()

        // Calculate the normalized line vector offsets
        val vectorLength: Float = (1.0 / sqrt((lineDeltaX * lineDeltaX + lineDeltaY * lineDeltaY).toDouble())).toFloat()
        lineDeltaX *= vectorLength
        lineDeltaY *= vectorLength

        // Assign the line color to the OpenGL graphics pipeline
        glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())

        // Calculate the actual offset values for x and y
        var actualOffset: Int = offset % (lineLength + lineSpacing)
        var stepLineDeltaX: Float = lineDeltaX * lineSpacing
        var stepLineDeltaY: Float = lineDeltaY * lineSpacing
        var unrepeatedPartOfsetX = 0.0f
        var unrepeatedPartOfsetY = 0.0f
        var unrepeatedPartX: Float = stepLineDeltaX
        var unrepeatedPartY: Float = stepLineDeltaY

        // Calculate the X and Y offsets to add to the start position
        if (actualOffset > lineSpacing) {
            unrepeatedPartOfsetX = lineDeltaX * (lineLength + lineSpacing - actualOffset)
            unrepeatedPartOfsetY = lineDeltaY * (lineLength + lineSpacing - actualOffset)
        } else {
            unrepeatedPartX = lineDeltaX * (lineSpacing - actualOffset)
            unrepeatedPartY = lineDeltaY * (lineSpacing - actualOffset)
        }

        // Do actual line drawing
        startPosX = startPosX + 0.35f + unrepeatedPartOfsetX
        startPosY = startPosY + 0.35f + unrepeatedPartOfsetY
        val unrepeatedPartX2: Float = lineDeltaX * lineLength
        val unrepeatedPartY2: Float = lineDeltaY * lineLength
        do {
            if (endX > startX) {
                if (startPosX > endX + 0.35f) {
                    break
                }
                if (startPosX + unrepeatedPartX > endX) {
                    unrepeatedPartX = endX - startPosX
                }
            } else {
                if (startPosX < endX + 0.35f) {
                    break
                }
                if (startPosX + unrepeatedPartX < endX) {
                    unrepeatedPartX = endX - startPosX
                }
            }
            if (endY > startY) {
                if (startPosY > endY + 0.35f) {
                    break
                }
                if (startPosY + unrepeatedPartY > endY) {
                    unrepeatedPartY = endY - startPosY
                }
            } else {
                if (startPosY < endY + 0.35f) {
                    break
                }
                if (startPosY + unrepeatedPartY < endY) {
                    unrepeatedPartY = endY - startPosY
                }
            }

            // Start passing line-drawing primitives through the graphics pipeline.
            legacyDrawTrace()
            glBegin(1)
            glTexCoord2f(texScaleX * (startPosX - clipLeft), texScaleY * (startPosY - clipTop))
            glVertex2f(startPosX, startPosY)
            glTexCoord2f(texScaleX * (startPosX + unrepeatedPartX - clipLeft), texScaleY * (startPosY + unrepeatedPartY - clipTop))
            glVertex2f(startPosX + unrepeatedPartX, startPosY + unrepeatedPartY)
            glEnd()
            startPosX += unrepeatedPartX2 + unrepeatedPartX
            startPosY += unrepeatedPartY2 + unrepeatedPartY
            unrepeatedPartX = stepLineDeltaX
            unrepeatedPartY = stepLineDeltaY
        } while (true)

        // Restore the texture as the combiner source.
        setTexture(0, 5890, 768)
    }

    /**
     * The width applies only to this line; it is set back to 1 afterwards.
     */
    override fun drawThickLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, lineWidth: Int, blendMode: Int) {
        glLineWidth(lineWidth.toFloat())
        drawTransparentLine(startX, startY, endX, endY, colorArgb, blendMode)
        glLineWidth(1.0f)
    }

    /**
     * Projects without clipping. x, y and w come from viewProjectionMatrix, while depth is the
     * view-space z from viewMatrix44. If normalised x is 0.5 on a 765-wide drawable, the result is
     * viewportOriginX + 191.25. A w of 0 gives infinite or NaN coordinates.
     */
    override fun calculateProjection(worldX: Float, worldY: Float, worldZ: Float, screenCoords: FloatArray) {
        val dataMVP: FloatArray = viewProjectionMatrix.elements
        val dataV: FloatArray = viewMatrix44.elements
        val camW: Float = dataMVP[15] + dataMVP[3] * worldX + dataMVP[7] * worldY + dataMVP[11] * worldZ
        val camX: Float = dataMVP[12] + dataMVP[0] * worldX + dataMVP[4] * worldY + dataMVP[8] * worldZ
        val camY: Float = dataMVP[13] + dataMVP[1] * worldX + dataMVP[5] * worldY + dataMVP[9] * worldZ
        val camZ: Float = dataV[14] + dataV[2] * worldX + dataV[6] * worldY + dataV[10] * worldZ

        // Perform a projective divide by multiplying with the inverse of the W-coordinate,
        // then scale and offset the result into 2D pixel-space.
        val invCamW: Float = 1.0f / camW
        screenCoords[0] = viewportOriginX + imageProducerCenterX * camX * invCamW
        screenCoords[1] = viewportOriginY + imageProducerCenterY * camY * invCamW
        screenCoords[2] = camZ
    }

    /**
     * Like calculateProjection, but a point outside the clip volume in z, x or y, or with NaN
     * values that fail the comparisons, yields three NaNs.
     */
    override fun computeWorldToScreen(worldX: Float, worldY: Float, worldZ: Float, screenCoords: FloatArray) {

        // Calculate the clip-space Z value. Return Float.NaN when it falls outside [-w, w].
        val camZ: Float = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * worldX +
                viewProjectionMatrix.elements[6] * worldY + viewProjectionMatrix.elements[10] * worldZ
        val camW: Float = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * worldX +
                viewProjectionMatrix.elements[7] * worldY + viewProjectionMatrix.elements[11] * worldZ
        if (!(camZ >= -camW && camZ <= camW)) {
            screenCoords[0] = Float.NaN
            screenCoords[1] = Float.NaN
            screenCoords[2] = Float.NaN
            return
        }

        // Calculate the clip-space X value. Return Float.NaN as soon as it falls outside
        // of the horizontal frustum boundaries.
        val camX = (viewProjectionMatrix.elements[12] + viewProjectionMatrix.elements[0] * worldX +
                viewProjectionMatrix.elements[4] * worldY + viewProjectionMatrix.elements[8] * worldZ)
        if (!(camX >= -camW && camX <= camW)) {
            screenCoords[0] = Float.NaN
            screenCoords[1] = Float.NaN
            screenCoords[2] = Float.NaN
            return
        }

        // Calculate the clip-space Y value. Return Float.NaN as soon as it falls outside
        // of the vertical frustum boundaries.
        val camY = (viewProjectionMatrix.elements[13] + viewProjectionMatrix.elements[1] * worldX +
                viewProjectionMatrix.elements[5] * worldY + viewProjectionMatrix.elements[9] * worldZ)
        if (!(camY >= -camW && camY <= camW)) {
            screenCoords[0] = Float.NaN
            screenCoords[1] = Float.NaN
            screenCoords[2] = Float.NaN
            return
        }

        // Calculate the view-space depth, which is returned to the caller.
        val actualCamZ: Float = (viewMatrix44.elements[14] + viewMatrix44.elements[2] * worldX +
                viewMatrix44.elements[6] * worldY + viewMatrix44.elements[10] * worldZ)

        // Set the output pixel X, Y and depth values (in that ordering) in the return array.
        screenCoords[0] = viewportOriginX + imageProducerCenterX * camX / camW
        screenCoords[1] = viewportOriginY + imageProducerCenterY * camY / camW
        screenCoords[2] = actualCamZ
    }

    /**
     * A zero-length line becomes a one-unit line along x. Otherwise the end is pushed one unit
     * further in the line's direction, so the end pixel is covered.
     */
    override fun drawTransparentLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, blendMode: Int) {
        setupShapeRendering()
        setBlendMode(blendMode)
        setMultisampleEnabled(true)
        var lineDeltaX: Float = (endX - startX).toFloat()
        var lineDeltaY: Float = (endY - startY).toFloat()

        // A zero-length line is extended one pixel along x; otherwise normalize the direction.
        if (lineDeltaX == 0.0f && lineDeltaY == 0.0f) {
            lineDeltaX = 1.0f
        } else {
            val vectorLength: Float = (1.0 / sqrt((lineDeltaX * lineDeltaX + lineDeltaY * lineDeltaY).toDouble())).toFloat()
            lineDeltaX *= vectorLength
            lineDeltaY *= vectorLength
        }

        // Assign the line color to the OpenGL graphics pipeline
        glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())

        // Start passing primitives through the graphics pipeline.
        legacyDrawTrace()
        glBegin(1)
        glVertex2f(startX + 0.35f, startY + 0.35f)
        glVertex2f(endX + lineDeltaX + 0.35f, endY + lineDeltaY + 0.35f)
        glEnd()
    }

    /**
     * Every block is registered in heapManager so shutdown can free it.
     */
    override fun getNativeMemory(size: Int): NativeMemoryNode {
        val newNativeMemory: NativeMemoryGL = NativeMemoryGL(size)
        heapManager.insertTail(newNativeMemory)
        return newNativeMemory
    }

    /**
     * Adopts the heap each time. On the first call it also builds the static screen quad: four
     * vertices at (-1,-1), (-1,1), (1,1), (1,-1) with texture coordinates (0,0), (0,1), (1,1),
     * (1,0), in native byte order. Only then is the particle renderer initialised.
     */
    override fun setNativeHeap(nativeMemoryNode: NativeMemoryNode) {
        nativeHeap = (nativeMemoryNode as NativeMemoryGL).nativeHeap
        if (screenQuadArrayBuffer == null) {

            // Four screen quad vertices, each written as x, y, z followed by u, v.
            val dummyVbo = GlBitBuffer(80)
            if (bigEndianess) {
                dummyVbo.writeFloatBigEndian(-1.0f)
                dummyVbo.writeFloatBigEndian(-1.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(-1.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(-1.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
                dummyVbo.writeFloatBigEndian(1.0f)
                dummyVbo.writeFloatBigEndian(0.0f)
            } else {
                dummyVbo.writeFloatLittleEndian(-1.0f)
                dummyVbo.writeFloatLittleEndian(-1.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(-1.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(-1.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
                dummyVbo.writeFloatLittleEndian(1.0f)
                dummyVbo.writeFloatLittleEndian(0.0f)
            }
            // 20-byte stride for five floats per vertex; the 80 written bytes form a static
            // buffer.
            screenQuadArrayBuffer = createArrayBuffer(20, dummyVbo.buffer, dummyVbo.currentPosition, false) // static
            quadVertexBuffer = OpenGlArrayDrawBuffer(screenQuadArrayBuffer!!, 5126, 3, 0)
            quadTexCoordBuffer = OpenGlArrayDrawBuffer(screenQuadArrayBuffer!!, 5126, 2, 12)
            particleRenderer.initialize(this)
        }
    }

    /**
     * The transparent and mipmapped flags are not passed on, apart from transparent to the
     * SpriteGL constructor.
     */
    override fun generateEmptySprite(width: Int, height: Int, transparent: Boolean, mipmapped: Boolean): NativeSprite {

        // Generate a new SpriteGL object and return it.
        return SpriteGL(this, width, height, transparent)
    }

    /**
     * Expands a palette image to ARGB. A separate alpha plane supplies the top byte; without one,
     * colour value 0 becomes transparent and every other colour opaque. Palette indices are read
     * as unsigned bytes.
     */
    override fun generateSprite(spriteType: SpriteType?, hasPalette: Boolean): NativeSprite {

        val colors = IntArray(spriteType!!.width * spriteType.height)

        // Resolve every palette index of the image to its ARGB color.
        var colorIndex = 0
        val pixels: ByteArray = spriteType.pixels!!

        var pixelIndex = 0

        // Now perform the actual value-loading.
        if (spriteType.alpha != null) {
            val spriteHeight: Int = spriteType.height
            for (y in 0 until spriteHeight) {
                val spriteWidth: Int = spriteType.width
                for (x in 0 until spriteWidth) {
                    // shl 24 discards the sign extension of the alpha byte, so alpha 0x80 still
                    // yields 0x80 in the top byte.
                    colors[colorIndex++] = (spriteType.alpha!![pixelIndex].toInt() shl 24
                            ) or spriteType.pallete!![pixels[pixelIndex++].toInt() and 0xFF]
                }
            }
        } else {
            // Without an alpha channel, color 0 is transparent and every other color is opaque.
            val spriteHeight: Int = spriteType.height
            for (y in 0 until spriteHeight) {
                val spriteWidth: Int = spriteType.width
                for (x in 0 until spriteWidth) {
                    val color: Int = spriteType.pallete!![pixels[pixelIndex++].toInt() and 0xFF]
                    // A palette entry 0x00FF00 becomes 0xFF00FF00.
                    colors[colorIndex++] = if (color == 0) 0 else -0x1000000 or color
                }
            }
        }

        // Request a new native sprite from the current toolkit implementation.
        val newNativeSprite: NativeSprite = createNativeSprite(colors, spriteType.width, spriteType.width, spriteType.height)
        // Copies the sprite's offsets and borders onto the native sprite.
        newNativeSprite.setSize(spriteType.minX, spriteType.minY, spriteType.borderX, spriteType.borderY)

        // Return the new native sprite object.
        return newNativeSprite
    }

    /**
     * hasAlpha is not passed on; width is given as SpriteGL's last argument and useWidth and
     * useHeight as its size.
     */
    override fun createNativeSprite(pixels: IntArray, defaultBackgroundColor: Int, width: Int, useWidth: Int, useHeight: Int, hasAlpha: Boolean): NativeSprite {
        return SpriteGL(this, useWidth, useHeight, pixels, defaultBackgroundColor, width)
    }

    override fun createNativeSprite(width: Int, height: Int, textureWidth: Int, textureHeight: Int, hasAlpha: Boolean): NativeSprite {
        return SpriteGL(this, width, height, textureWidth, textureHeight)
    }

    override fun createComponentSurface(sizeX: Int, sizeY: Int, rowStartX: IntArray, rowWidth: IntArray): ComponentSurface {
        return SpriteSurfaceGL.create(this, sizeX, sizeY, rowStartX, rowWidth)
    }

    /**
     * Fills the current clip rectangle with the surface's texture in opaque black, with texture
     * coordinates measured from offsetX and offsetY. Integer vertices are used, without the 0.35
     * offset.
     */
    override fun clearRectangle(surface: ComponentSurface, offsetX: Int, offsetY: Int) {
        val glTexSurface: SpriteSurfaceGL = surface as SpriteSurfaceGL
        val glTexture: OpenGl2DImageTexture? = glTexSurface.surface
        setupSpriteRendering()
        setActiveTexture(glTexSurface.surface)
        setBlendMode(1)
        loadTextureCombineMode(7681, 8448)
        setTexture(0, 34167, 768)
        val texScaleX: Float = glTexture!!.s / glTexture.singleWidth
        val texScaleY: Float = glTexture.t / glTexture.singleLength
        glColor4ub(0x00.toByte(), 0x00.toByte(), 0x00.toByte(), 0xFF.toByte())

        // Draw the clip rectangle as a single quad
        legacyDrawTrace()
        glBegin(7)
        glTexCoord2f(texScaleX * (clipLeft - offsetX), texScaleY * (clipTop - offsetY))
        glVertex2i(clipLeft, clipTop)
        glTexCoord2f(texScaleX * (clipLeft - offsetX), texScaleY * (clipBottom - offsetY))
        glVertex2i(clipLeft, clipBottom)
        glTexCoord2f(texScaleX * (clipRight - offsetX), texScaleY * (clipBottom - offsetY))
        glVertex2i(clipRight, clipBottom)
        glTexCoord2f(texScaleX * (clipRight - offsetX), texScaleY * (clipTop - offsetY))
        glVertex2i(clipRight, clipTop)
        glEnd()

        // Restore the texture as the combiner source.
        setTexture(0, 5890, 768)
    }

    override fun initialize() {}

    override fun createModel(
        mesh: Mesh,
        functionMask: Int,
        preferenceMask: Int,
        ambient: Int,
        contrast: Int,
    ): Model {
        // The constructor takes ambient and contrast before preferenceMask, unlike this method's
        // parameter order.
        return ModelGL(this, mesh, functionMask, ambient, contrast, preferenceMask)
    }

    /**
     * Returns the bits of B that A lacks: A 0b0110 and B 0b0011 give 0b0001.
     */
    override fun mismatchingFunctionMask(functionMaskA: Int, functionMaskB: Int): Int {
        return functionMaskA and functionMaskB xor functionMaskB
    }

    /**
     * Reapplies the fog range and enable only when colour, density or offset changed.
     */
    override fun calculateFog(color: Int, density: Int, offset: Int) {
        if (fogColor != color || density != fogDensity || offset != fogOffset) {

            // Overwrite parameters accordingly.
            fogColor = color
            fogDensity = density
            fogOffset = offset

            // Update the fog range
            setFogRange()

            // Reapply the fog state
            toggleFog()
        }
    }

    override fun getScratchMatrix(): Matrix44 {
        return scratchMatrix
    }

    override fun getRenderingMatrix(): Matrix43 {
        return renderingMatrix
    }

    override fun renderParticles(particleWrapper: ParticleWrapper) {
        particleRenderer.drawParticles(this, particleWrapper)
    }

    /**
     * Opens the still-water window for this tile pass; renderTexture then uses effect 3 until
     * onTilesDrawn closes it.
     */
    override fun addWater(waterTile: WaterTile) {
        waterDepth = -1
        this.waterTile = waterTile
        stillWaterToggled = true
    }

    /**
     * Must follow addWater within the same pass, or it throws. While renderTexture has still water
     * active, it enables and activates the water effect at once.
     */
    override fun addWaterTile(waterDepth: Int, waterTile: WaterTile) {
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

    /**
     * A depth renderbuffer with a 24-bit depth format.
     */
    override fun getRenderBuffer(width: Int, height: Int): RenderBuffer {
        return OpenGlRenderBuffer(this, GLFormat.DEPTH, GLActionFormat.DEPTH_COMPONENT_24, width, height)
    }

    /**
     * Makes the whole display the drawable area; without a display nothing changes.
     */
    override fun calculateViewportCenter() {
        if (display == null) {
            return
        }

        drawableX = 0
        drawableY = 0

        imageProducerWidth = display!!.getWidth()
        imageProducerHeight = display!!.getHeight()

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
     * Writes left, top, right and bottom into the first four slots.
     */
    override fun getClipping(clipping: IntArray) {
        clipping[0] = clipLeft
        clipping[1] = clipTop
        clipping[2] = clipRight
        clipping[3] = clipBottom
    }

    /**
     * Also disables the scissor test, so drawing is bounded only by the viewport.
     */
    override fun resetClipping() {
        if (display != null) {
            clipLeft = 0
            clipTop = 0
            clipRight = display!!.getWidth()
            clipBottom = display!!.getHeight()
            setScissorTestEnabled(false)
        }
    }

    /**
     * Left and top are clamped to at least 0, right and bottom to at most the display size. The
     * scissor is then enabled and reissued; without a display nothing changes.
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

            if (right1 > display!!.getWidth()) {
                right1 = display!!.getWidth()
            }

            if (top1 < 0) {
                top1 = 0
            }

            if (bottom1 > display!!.getHeight()) {
                bottom1 = display!!.getHeight()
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
     * Each edge only moves inward, so the result is the overlap of the current clip and the given
     * rectangle. There is no display check and no clamp to the display here.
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

    /**
     * Window pixels per game pixel: the client's scale (`--scale`) while the canvas's display is drawn
     * to, so that the game's pixels fill the scaled canvas; framebuffer displays are drawn 1:1.
     */
    open fun windowScale(): Double = if (display is ImageProducerGL && ClientFeatures.scaled()) ClientFeatures.SCALE else 1.0

    /** A viewport or scissor coordinate in game pixels, in the pixels drawn to. */
    fun toWindow(value: Int): Int = Math.round(value * windowScale()).toInt()

    /**
     * Mode 2 uses the drawable area; other modes use the whole display. Sizes below 1 become 1 for
     * GL. y is flipped to GL's origin: a drawable at y 10, height 100, on a 503-pixel display gets
     * viewport y 393.
     */
    open fun updateViewportAndCenter() {
        if (display == null) {
            return
        }

        var viewX: Int
        var viewY: Int
        var viewWidth: Int
        var viewHeight: Int
        if (depthClippingMode == 2) {
            viewX = drawableX
            viewY = drawableY
            viewWidth = imageProducerWidth
            viewHeight = imageProducerHeight
        } else {
            viewX = 0
            viewY = 0
            viewWidth = display!!.getWidth()
            viewHeight = display!!.getHeight()
        }
        var width = viewWidth
        var height = viewHeight

        if (width < 1) {
            width = 1
        }

        if (height < 1) {
            height = 1
        }

        OpenGL.glViewport(toWindow(viewX + viewportOffsetX), toWindow(viewportOffsetY + display!!.getHeight() - viewY - height), toWindow(width), toWindow(height))
        // The centre and origin use the unclamped drawable size, even when the viewport is the
        // whole display.
        imageProducerCenterX = (imageProducerWidth / 2.0f)
        imageProducerCenterY = (imageProducerHeight / 2.0f)
        viewportOriginX = (drawableX + imageProducerCenterX)
        viewportOriginY = (drawableY + imageProducerCenterY)
    }

    /**
     * Deletes buffers, textures, framebuffers, renderbuffers, display lists and programs queued for deallocation.
     */
    @Synchronized
    override fun animateTextures(delta: Int) {
        // The request methods take the same lock, so handles cannot be queued while a drain is in
        // progress.
        val t0 = System.nanoTime()
        animateTexturesInner(delta)
        animateTexturesNs += System.nanoTime() - t0
    }

    /**
     * Drains each deletion queue in batches of up to 1000 names in the shared HANDLE_BUFFER. It
     * then cycles the bloom cache every textureCycleDivider() calls and stores the animation time.
     */
    private fun animateTexturesInner(delta: Int) {
        var handleCount = 0
        var deletedVboBuffers = false
        // Clearing the sign bit keeps the animation time non-negative: -1 becomes Int.MAX_VALUE.
        val maskedDelta = delta and Int.MAX_VALUE
        var node: Node<*>?
        var handle: IntNode
        while (!vboBuffersAwaitingDeallocation.isEmpty()) {
            node = vboBuffersAwaitingDeallocation.popTail()
            handle = node as IntNode
            HANDLE_BUFFER[handleCount++] = handle.pointer.toInt()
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
        // Deleted buffer names can be reused by GL, so the cached client pointers and element
        // binding are dropped after any VBO deletion.
        if (deletedVboBuffers) {
            resetClientArrayCache()
            currentElementsBuffer = null
        }
        while (!texturesAwaitingDeallocation.isEmpty()) {
            node = texturesAwaitingDeallocation.popTail()
            handle = node as IntNode
            // Lets subclasses forget state tied to the name before GL can reuse it.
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
            // Framebuffer entries are deleted by their value field, not by pointer.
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
        // The list queue is drained both before and after the program queues.
        while (!listsAwaitingDeallocation.isEmpty()) {
            node = listsAwaitingDeallocation.popTail()
            handle = node as IntNode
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
        // textureCycleDivider() must not return 0, or the modulo throws.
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
        // A negative radius is mirrored. Circles wholly outside the clip rectangle are skipped
        // before any state is changed.
        var radius = radius
        if (radius < 0) {
            radius = -radius
        }

        if (radius + x >= clipLeft && x - radius <= clipRight) {
            if (radius + y >= clipTop && y - radius <= clipBottom) {
                setupShapeRendering()
                setBlendMode(1)
                setMultisampleEnabled(true)
                OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())
                val centerX = x + 0.35f
                val centerY = y + 0.35f
                // The diameter chooses the draw method; it is compared with the two limits read in
                // accumulateCapabilities.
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
                        // The angle step in table entries, where 16384 is a full turn, is clamped
                        // to 64..512 before furtestBitValue: radius 10 gives 4369, clamped to 512;
                        // radius 1000 gives 43, raised to 64.
                        var angleStep = 262144 / (radius * 6)
                        if (angleStep <= 64) {
                            angleStep = 64
                        } else if (angleStep > 512) {
                            angleStep = 512
                        }

                        angleStep = MathUtils.furtestBitValue(angleStep)
                        OpenGL.glVertex2f(centerX + radius, centerY)
                        // Starts at angle 0, then steps backward through the table so the fan
                        // closes at angle 0 again; a step of 512 gives 33 rim vertices.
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

    /**
     * Loads into whichever GL matrix stack is current.
     */
    fun loadMatrix(matrix4x4: Matrix44) {
        OpenGL.glLoadMatrixf(matrix4x4.elements, 0)
    }

    /**
     * Keeps both view forms and rebuilds the combined matrix and frustum planes. GL modelview and
     * the lights are updated at once unless in 2D mode 1, where setModelViewMatrixMode later
     * catches up.
     */
    override fun setViewMatrix(viewMatrix: Matrix43) {
        viewMatrix43.copyFrom(viewMatrix)
        viewMatrix44.fromMatrix(viewMatrix43)
        inverseSunMatrix43.copyFrom(viewMatrix)
        inverseSunMatrix43.updateIdentitiyMatrix()
        inverseSunMatrix44.fromMatrix(inverseSunMatrix43)
        updateViewProjectionMatrix()

        if (depthClippingMode != 1) {
            updateModelViewAndLights()
        }
    }

    /**
     * Both return new copies, so callers can change them without affecting the toolkit's state.
     */
    override fun copyViewMatrix(): Matrix43 {
        return Matrix43(viewMatrix43)
    }

    override fun copyModelMatrix(): Matrix44 {
        return Matrix44(currentModelMatrix)
    }

    /**
     * Mode 0 has no projection of its own; it resizes the viewport to the display, uses the 0..1
     * depth range, and clears all four mode bits.
     */
    fun setOrthoMatrixMode() {
        if (depthClippingMode != 0) {
            depthClippingMode = 0
            updateViewportAndCenter()
            updateDepthRange()
            functionMask = functionMask and 15.inv()
        }
    }

    /**
     * Used by the 2D setups: loads the Y-flipped ortho projection, an identity modelview and the
     * full-display viewport, and clears the 3D mode bit.
     */
    fun setProjectionMatrixMode() {
        if (depthClippingMode != 1) {
            depthClippingMode = 1
            recalculateFogAndProjection()
            updateViewportAndCenter()
            updateDepthRange()
            OpenGL.glMatrixMode(5888) // GL_MODELVIEW
            OpenGL.glLoadIdentity()
            functionMask = functionMask and 8.inv()
        }
    }

    /**
     * Refreshes the fog distances, then reloads the projection for the current mode; in mode 0
     * only the fog is updated.
     */
    fun recalculateFogAndProjection() {
        fogFarDistance = currentModelMatrix.getDepthPerspectiveCD()
        fogMinimumStartPosition = currentModelMatrix.getNearClipDistance()
        setFogRange()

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

    override fun hasShadows(): Boolean = true

    /**
     * Changes the ambient light only when the brightness changes.
     */
    override fun updateSun(sunBrightness: Float) {
        if (this.sunBrightness != sunBrightness) {
            this.sunBrightness = sunBrightness
            updateSunColor()
        }
    }

    /**
     * Recomputes colours and diffuse terms only on a change of colour or intensity, and directions
     * only on a change of position. For sun (0,-3,4): the direction is (0,-0.6,0.8), light 1 gets
     * (0,0.6,-0.8), shadowOffsetX is 0, and shadowOffsetZ is 4*256/-3 truncated to -341.
     */
    public override fun applyLighting(
        sunColor: Int,
        intensity: Float,
        antiIntensity: Float,
        x: Float,
        y: Float,
        z: Float,
    ) {
        val calculateSunColor = sunColorRgb != sunColor
        if (calculateSunColor || sunColorIntensity != intensity || antiSunColorIntensity != antiIntensity) {
            this.sunColorRgb = sunColor
            this.sunColorIntensity = intensity
            this.antiSunColorIntensity = antiIntensity

            if (calculateSunColor) {
                // Each channel is divided by its own mask, so 0xff in any channel gives 1.0.
                sunColorRed = (sunColorRgb and 0xff0000).toFloat() / 1.671168E7f
                sunColorGreen = (sunColorRgb and 0xff00).toFloat() / 65280.0f
                sunColorBlue = (sunColorRgb and 0xff).toFloat() / 255.0f

                updateSunColor()
            }
            updateSunLightDiffuse()
        }

        if (sunPreviousPosition[0] != x || sunPreviousPosition[1] != y || sunPreviousPosition[2] != z) {
            sunPreviousPosition[0] = x
            sunPreviousPosition[1] = y
            sunPreviousPosition[2] = z

            antiSunPreviousPosition[0] = -x
            antiSunPreviousPosition[1] = -y
            antiSunPreviousPosition[2] = -z

            // A zero vector makes this infinite, and the directions then become NaN.
            val inverseMagnitude: Float = (1.0 / sqrt((x * x + y * y + z * z).toDouble())).toFloat()

            sunDirection[0] = x * inverseMagnitude
            sunDirection[1] = y * inverseMagnitude
            sunDirection[2] = z * inverseMagnitude

            lightingDirection[0] = -sunDirection[0]
            lightingDirection[1] = -sunDirection[1]
            lightingDirection[2] = -sunDirection[2]

            setLightingSourceParams()

            shadowOffsetX = (x * 256.0f / y).toInt()
            shadowOffsetZ = (z * 256.0f / y).toInt()
        }
    }

    // Clip flags: 1/2 outside left/right, 4/8 outside bottom/top, 0x10/0x20 outside near/far.
    public override fun isColumnOnScreen(x: Int, z: Int, yLow: Int, yHigh: Int): Int {
        // Tests a vertical column at (x, z) from yLow to yHigh. A flag is set only when both ends
        // lie outside the same plane, so a column crossing the frustum returns 0.
        val m = viewProjectionMatrix.elements
        var clipFlags = 0

        val fx = x.toFloat()
        val fz = z.toFloat()

        // The x and z terms are shared by both ends, so only the y terms differ between the low
        // and high points.
        val zBase = m[14] + m[2] * fx + m[10] * fz
        val wBase = m[15] + m[3] * fx + m[11] * fz
        val xBase = m[12] + m[0] * fx + m[8] * fz
        val yBase = m[13] + m[1] * fx + m[9] * fz

        val loY = yLow.toFloat()
        val hiY = yHigh.toFloat()

        val clipZMin = zBase + m[6] * loY
        val clipZMax = zBase + m[6] * hiY
        val clipWMin = wBase + m[7] * loY
        val clipWMax = wBase + m[7] * hiY

        // Near and far exclude each other here; the side tests do not, but one end cannot be both
        // left and right of the same w.
        if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
            clipFlags = clipFlags or 0x10
        } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
            clipFlags = clipFlags or 0x20
        }

        val clipXMin = xBase + m[4] * loY
        val clipXMax = xBase + m[4] * hiY

        if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
            clipFlags = clipFlags or 1
        }
        if (clipXMin > clipWMin && clipXMax > clipWMax) {
            clipFlags = clipFlags or 2
        }

        val clipYMin = yBase + m[5] * loY
        val clipYMax = yBase + m[5] * hiY

        if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
            clipFlags = clipFlags or 4
        }
        if (clipYMin > clipWMin && clipYMax > clipWMax) {
            clipFlags = clipFlags or 8
        }

        return clipFlags
    }

    /**
     * The batched form of isColumnOnScreen for a run at one x. out[i] gets the flags for zs[i],
     * yLow[i] and yHigh[i], and all arrays must hold at least count entries.
     */
    public override fun isColumnRunOnScreen(
        x: Int,
        zs: IntArray,
        yLow: IntArray,
        yHigh: IntArray,
        out: IntArray,
        count: Int
    ) {
        val m = viewProjectionMatrix.elements
        val m0: Float = m[0]; val m1: Float = m[1]; val m2: Float = m[2]; val m3: Float = m[3]
        val m4: Float = m[4]; val m5: Float = m[5]; val m6: Float = m[6]; val m7: Float = m[7]
        val m8: Float = m[8]; val m9: Float = m[9]; val m10: Float = m[10]; val m11: Float = m[11]

        val fx = x.toFloat()
        // Terms that depend only on x are computed once outside the loop.
        val zBaseX = m[14] + m2 * fx
        val wBaseX = m[15] + m3 * fx
        val xBaseX = m[12] + m0 * fx
        val yBaseX = m[13] + m1 * fx

        for (i in 0 until count) {
            val fz = zs[i].toFloat()

            val zBase = zBaseX + m10 * fz
            val wBase = wBaseX + m11 * fz
            val xBase = xBaseX + m8 * fz
            val yBase = yBaseX + m9 * fz

            val loY = yLow[i].toFloat()
            val hiY = yHigh[i].toFloat()

            val clipWMin = wBase + m7 * loY
            val clipWMax = wBase + m7 * hiY

            val clipZMin = zBase + m6 * loY
            val clipZMax = zBase + m6 * hiY

            var clipFlags = 0

            if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
                clipFlags = clipFlags or 0x10
            } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
                clipFlags = clipFlags or 0x20
            }

            val clipXMin = xBase + m4 * loY
            val clipXMax = xBase + m4 * hiY

            if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
                clipFlags = clipFlags or 1
            }
            if (clipXMin > clipWMin && clipXMax > clipWMax) {
                clipFlags = clipFlags or 2
            }

            val clipYMin = yBase + m5 * loY
            val clipYMax = yBase + m5 * hiY

            if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
                clipFlags = clipFlags or 4
            }
            if (clipYMin > clipWMin && clipYMax > clipWMax) {
                clipFlags = clipFlags or 8
            }

            out[i] = clipFlags
        }
    }

    /**
     * Tests only the corners (minX, minY, minZ) and (maxX, maxY, maxZ). A flag is set when both
     * lie outside the same plane.
     */
    override fun isOnScreen(
        minX: Int,
        minY: Int,
        minZ: Int,
        maxX: Int,
        maxY: Int,
        maxZ: Int
    ): Int {
        var clipFlags = 0

        val clipZMin = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * minX + viewProjectionMatrix.elements[6] * minY + viewProjectionMatrix.elements[10] * minZ
        val clipZMax = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * maxX + viewProjectionMatrix.elements[6] * maxY + viewProjectionMatrix.elements[10] * maxZ
        val clipWMin = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * minX + viewProjectionMatrix.elements[7] * minY + viewProjectionMatrix.elements[11] * minZ
        val clipWMax = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * maxX + viewProjectionMatrix.elements[7] * maxY + viewProjectionMatrix.elements[11] * maxZ

        if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
            clipFlags = clipFlags or 0x10
        } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
            clipFlags = clipFlags or 0x20
        }

        val clipXMin = viewProjectionMatrix.elements[12] + viewProjectionMatrix.elements[0] * minX + viewProjectionMatrix.elements[4] * minY + viewProjectionMatrix.elements[8] * minZ
        val clipXMax = viewProjectionMatrix.elements[12] + viewProjectionMatrix.elements[0] * maxX + viewProjectionMatrix.elements[4] * maxY + viewProjectionMatrix.elements[8] * maxZ

        if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
            clipFlags = clipFlags or 1
        }
        if (clipXMin > clipWMin && clipXMax > clipWMax) {
            clipFlags = clipFlags or 2
        }

        val clipYMin = viewProjectionMatrix.elements[13] + viewProjectionMatrix.elements[1] * minX + viewProjectionMatrix.elements[5] * minY + viewProjectionMatrix.elements[9] * minZ
        val clipYMax = viewProjectionMatrix.elements[13] + viewProjectionMatrix.elements[1] * maxX + viewProjectionMatrix.elements[5] * maxY + viewProjectionMatrix.elements[9] * maxZ

        if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
            clipFlags = clipFlags or 4
        }
        if (clipYMin > clipWMin && clipYMax > clipWMax) {
            clipFlags = clipFlags or 8
        }

        return clipFlags
    }

    /**
     * Both arguments must be non-null; the non-null assertions throw otherwise.
     */
    override fun createFontRenderer(
        fontMetrics: FontMetrics?,
        spriteTypes: Array<SpriteType>?,
        isPlain: Boolean
    ): AbstractFontRenderer = FontRendererGL(this, fontMetrics!!, spriteTypes!!, isPlain)

    /**
     * Stores the factor and minimum distance, then recomputes the fog range.
     */
    fun configureFog(densityFactor: Float, fogMinDistance: Float) {
        this.densityFactor = densityFactor
        fogMin = fogMinDistance

        setFogRange()
    }

    /**
     * Light 0's diffuse colour is the sun colour times its intensity; light 1's is the same colour
     * times minus the anti-sun intensity.
     */
    fun updateSunLightDiffuse() {
        BUFFER_4F[0] = sunColorIntensity * sunColorRed
        BUFFER_4F[1] = sunColorIntensity * sunColorGreen
        BUFFER_4F[2] = sunColorIntensity * sunColorBlue
        BUFFER_4F[3] = 1.0f

        // GL_LIGHT0, GL_DIFFUSE
        OpenGL.glLightfv(16384, 4609, BUFFER_4F, 0)

        BUFFER_4F[0] = -antiSunColorIntensity * sunColorRed
        BUFFER_4F[1] = -antiSunColorIntensity * sunColorGreen
        BUFFER_4F[2] = -antiSunColorIntensity * sunColorBlue
        BUFFER_4F[3] = 1.0f;

        // GL_LIGHT1, GL_DIFFUSE
        OpenGL.glLightfv(16385, 4609, BUFFER_4F, 0)
    }

    /**
     * Light positions are transformed by the modelview current at the time of the call, so these
     * must be set after the view is loaded.
     */
    fun setLightingSourceParams() {
        // GL_LIGHT0 / GL_LIGHT1, GL_POSITION
        OpenGL.glLightfv(16384, 4611, sunDirection, 0)
        OpenGL.glLightfv(16385, 4611, lightingDirection, 0)
    }

    /**
     * end = far - offset - fogMin, and start = end - density * factor, raised to the minimum
     * start. With far 3500, offset 0, fogMin 0, density 1000 and factor 1, fog runs from 2500 to
     * 3500.
     */
    open fun setFogRange() {
        fogEndPosition = fogFarDistance - fogOffset - fogMin
        fogStartPosition = fogEndPosition - fogDensity * densityFactor

        if (fogStartPosition < fogMinimumStartPosition) {
            fogStartPosition = fogMinimumStartPosition
        }

        // GL_FOG_START, GL_FOG_END
        OpenGL.glFogf(2915, fogStartPosition)
        OpenGL.glFogf(2916, fogEndPosition)

        BUFFER_4F[0] = (fogColor and 0xff0000).toFloat() / 1.671168E7f
        BUFFER_4F[1] = (fogColor and 0xff00).toFloat() / 65280.0f
        BUFFER_4F[2] = (fogColor and 0xff).toFloat() / 255.0f

        // GL_FOG_COLOR
        OpenGL.glFogfv(2918, BUFFER_4F, 0)
    }

    /**
     * Sets the source and operand of one combiner argument; the first parameter is added to the
     * base names, and the callers here pass 0 or 2.
     */
    fun setTexture(activeUnit: Int, source: Int, operand: Int) {
        // GL_TEXTURE_ENV, GL_SOURCE0_RGB + unit / GL_OPERAND0_RGB + unit
        OpenGL.glTexEnvi(8960, activeUnit + 34176, source)
        OpenGL.glTexEnvi(8960, activeUnit + 34192, operand)
    }

    /**
     * Without cube-map support it throws instead of returning a generator.
     */
    override fun createCubeTexture(
        materialAtPositiveX: Int,
        materialAtNegativeX: Int,
        materialAtPositiveY: Int,
        materialAtNegativeY: Int,
        materialAtPositiveZ: Int,
        materialAtNegativeZ: Int
    ): AbstractCubeTextureGenerator {
        if (arbTextureCubeMap) {
            return OpenGLArbTextureCubeMapGenerator(
                this,
                materialAtPositiveX, materialAtNegativeX, materialAtPositiveY, materialAtNegativeY,
                materialAtPositiveZ, materialAtNegativeZ
            )
        } else {
            throw UnsupportedOperationException("Cube map not supported")
        }
    }

    /**
     * Blends two cube maps only when both exist, cube maps are supported and intelGpu is still
     * set. In every other case, and when the blend fails, it returns A for alpha below 0.5 and B
     * otherwise, so alpha 0.3 yields A.
     */
    override fun drawQuad(
        cubeTexA: AbstractCubeTextureGenerator?,
        cubeTexB: AbstractCubeTextureGenerator?,
        alpha: Float,
        previousResult: AbstractCubeTextureGenerator?
    ): AbstractCubeTextureGenerator? {
        if (cubeTexA == null || cubeTexB == null || !arbTextureCubeMap || !intelGpu) {
            return if (alpha < 0.5f) cubeTexA else cubeTexB
        }

        val cubeGenA = cubeTexA as AbstractOpenGlCubeTextureGenerator
        val cubeGenB = cubeTexB as AbstractOpenGlCubeTextureGenerator

        val cubeTextureA = cubeGenA.cubeTexture ?: return if (alpha < 0.5f) cubeTexA else cubeTexB
        val cubeTextureB = cubeGenB.cubeTexture ?: return if (alpha < 0.5f) cubeTexA else cubeTexB

        val largestMaterialSize = Math.max(cubeTextureA.largestMaterialSize, cubeTextureB.largestMaterialSize)

        // Reuses the previous result only when it is neither input and has the same largest
        // material size; otherwise a new generator is made.
        var result: OpenGlCubeTextureGenerator? =
            if (cubeTexA != previousResult && cubeTexB != previousResult && previousResult is OpenGlCubeTextureGenerator && previousResult.largestMaterialSize == largestMaterialSize) {
                previousResult
            } else {
                null
            }

        if (result == null) {
            result = OpenGlCubeTextureGenerator(this, largestMaterialSize)
        }

        return if (result.drawQuad(cubeTextureA, cubeTextureB, alpha)) {
            result
        } else {
            if (alpha < 0.5f) cubeTexA else cubeTexB
        }
    }

    fun getCubeMap(): OpenGlArbCubeMapTexture? {
        val sunCubeTextureGenerator = this.sunCubeTextureGenerator
        return sunCubeTextureGenerator?.cubeTexture
    }

    /**
     * Setting the render.bloom property to "false" disables bloom. Otherwise an inactive bloom
     * effect is added to the compositor, and the bloom cache is reset, before reporting support.
     */
    override fun bloomSupported(): Boolean {
        val property = System.getProperty("render.bloom")
        if (property != null && property.equals("false", true)) {
            return false
        }
        if (rectangularTexture != null) {
            if (!rectangularTexture!!.isActive) {
                if (!framebufferCompositor!!.addEffect(rectangularTexture!!)) {
                    return false
                }
                textureCache?.resetBloomCache()
            }
            return true
        }

        return false
    }

    /**
     * Removes the effect only while it is active, and resets the bloom cache then.
     */
    override fun resetBloom() {
        if (rectangularTexture != null) {
            if (rectangularTexture!!.isActive) {
                framebufferCompositor!!.removeEffect(rectangularTexture!!)
                textureCache?.resetBloomCache()
            }
        }
    }

    override fun bloomEnabled(): Boolean {
        if (rectangularTexture != null) {
            if (rectangularTexture!!.isActive) {
                return true
            }
        }

        return false
    }

    /**
     * Sets static fields of RectangularTextureGL, so the values apply to every instance.
     */
    override fun setBloomFilter(whitePoint: Float, bloom: Float, brightpass: Float) {
        RectangularTextureGL.whitePoint = whitePoint
        RectangularTextureGL.bloom = bloom
        RectangularTextureGL.brightpass = brightpass
    }

    override fun compositeBloomEffects() {
        framebufferCompositor?.compositeEffects()
    }

    /**
     * Builds a new producer on each call.
     */
    override fun getImageProducer(): DirectDisplay = IntegratedGraphicsDisplayGL(this)

    /**
     * Combines the view and the stored model matrix, then extracts the six frustum planes from the
     * result.
     */
    fun updateViewProjectionMatrix() {
        this.viewProjectionMatrix.copyFrom(this.viewMatrix44)
        this.viewProjectionMatrix.multiplyBy(this.currentModelMatrix)
        this.viewProjectionMatrix.extractNearPlane(frustumPlanes[0])
        this.viewProjectionMatrix.extractFarPlane(frustumPlanes[1])
        this.viewProjectionMatrix.extractLeftPlane(frustumPlanes[2])
        this.viewProjectionMatrix.extractRightPlane(frustumPlanes[3])
        this.viewProjectionMatrix.extractBottomPlane(frustumPlanes[4])
        this.viewProjectionMatrix.extractTopPlane(frustumPlanes[5])
    }

    /**
     * Uses a VBO when buffers are supported and the data is static, or when dynamic data is
     * allowed in VBOs; otherwise it uses client memory.
     */
    fun createElementsArrayBuffer(
        data: ByteArray,
        size: Int,
        isDynamic: Boolean
    ): ElementsBufferGL {
        return if (this.vertexbufferSupported && (!isDynamic || this.shouldUseArbVbo)) {
            GlVboElementsArrayBuffer(this, data, size, isDynamic)
        } else {
            GlElementsArrayBuffer(this, data, size)
        }
    }

    /**
     * Uses the same VBO rule as createElementsArrayBuffer. On the VBO path a null buffer becomes a
     * zero-filled array of position bytes.
     */
    fun createArrayBuffer(
        size: Int,
        buffer: ByteArray?,
        position: Int,
        isDynamic: Boolean
    ): ArrayBufferGL {
        val gl: ArrayBufferGL

        if (this.vertexbufferSupported && (!isDynamic || this.shouldUseArbVbo)) {
            gl = GlVboArrayBuffer(
                this,
                size,
                buffer ?: ByteArray(position),
                position,
                isDynamic
            )
        } else {
            gl = GlArrayBuffer(this, size, buffer, position)
        }

        return gl
    }

    /**
     * Chooses only on vertexbufferSupported, without the dynamic-buffer rule.
     */
    fun createDataArrayBuffer(
        stride: Int,
        buffer: Buffer,
        size: Int
    ): ArrayBufferGL {
        return if (!this.vertexbufferSupported) {
            GlArrayBuffer(this, stride, buffer)
        } else {
            GlVboArrayBuffer(this, stride, buffer, size)
        }
    }

    /**
     * Set the array buffer
     *
     * @param arrayBuffer The array buffer [ArrayBufferGL]
     */
    fun setArrayBuffer(arrayBuffer: ArrayBufferGL) {
        // Binds only on change. Without VBO support only the cache is updated, because pointers
        // are then client addresses.
        if (arrayBuffer !== this.currentArrayBuffer) {
            if (this.vertexbufferSupported) {
                OpenGL.glBindBufferARB(
                    OpenGLConstants.GL_ARRAY_BUFFER,
                    arrayBuffer.id
                )
            }
            this.currentArrayBuffer = arrayBuffer
        }
    }

    override fun resetTextureState() {}

    /**
     * Adds a translation to the texture matrix. The matrix is reset first only if a previous
     * translation may remain, and textureUpdate is then set, so renderStationaryTexture knows to
     * clear it.
     */
    fun renderAnimatedTexture(
        x: Float,
        y: Float
    ) {
        /* bind the animated texture matrix */
        OpenGL.glMatrixMode(OpenGLConstants.GL_TEXTURE)

        if (this.textureUpdate) {
            OpenGL.glLoadIdentity()
        }

        OpenGL.glTranslatef(x, y, 0.0f)
        OpenGL.glMatrixMode(OpenGLConstants.GL_MODELVIEW)
        this.textureUpdate = true
    }

    /**
     * Draws count vertices from index 0 of the currently set arrays as quads.
     */
    fun drawArrays(count: Int) {
        legacyDrawTrace()
        OpenGL.glDrawArrays(OpenGLConstants.GL_QUADS, 0, count)
    }

    // ==== Rendering ====

    open fun setupShapeRendering() {
        // Sets the untextured 2D state: 2D projection, no fog, lighting or depth, no texture on
        // the current unit and combine mode 1. The mode bit is written last, because the calls
        // before it clear functionMask bits.
        if (this.functionMask != 1) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            setActiveTexture(null)
            renderTexture(-2)
            loadTextureCombineMode(1)
            functionMask = 1
        }
    }

    /**
     * Like the shape setup but keeps the bound texture and combine mode, which each sprite draw
     * sets itself.
     */
    open fun setupSpriteRendering() {
        if (this.functionMask != 2) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            renderTexture(-2)
            functionMask = 2
        }
    }

    /**
     * Also sets alpha blending and invalidates the cached glyph colour, because other draws change
     * the GL colour.
     */
    open fun setupTextRendering() {
        if (functionMask != 4) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            renderTexture(-2)
            setBlendMode(1)
            functionMask = 4
            this.glyphColorValid = false
        }
    }

    /**
     * Sets the 3D state: perspective mode, fog, depth test and writes, alpha blending, and
     * combiner source 0 back to the texture.
     */
    fun setupMatrixRendering() {
        if (this.functionMask != 8) {
            setModelViewMatrixMode()
            toggleFog(true)
            toggleZbuffer(true)
            setDepthMask(true)
            setBlendMode(1)
            restoreGlyphCombinerSource()
            setMultisampleEnabled(true)
            this.functionMask = 8
        }
    }

    /** The drawable size the viewport and the minimap floor projection are taken from. */
    open val viewportWidth: Int
        get() = imageProducerWidth

    open val viewportHeight: Int
        get() = imageProducerHeight

    private var orthoZoom: Int = 0

    /**
     * Stored for setupOrthoMatrixRendering; values of 0 or less act as 1.
     */
    open fun setOrthoZoom(zoom: Int) {
        orthoZoom = zoom
    }

    /** Like setupMatrixRendering, with an orthographic projection scaled by the ortho zoom. */
    open fun setupOrthoMatrixRendering() {
        // Replaces the GL projection with an orthographic box of viewportWidth * 512 / zoom on
        // each side of the centre: width 512 at zoom 4 gives ±65536. All mode bits are cleared, so
        // the next setup call rebuilds its projection.
        setupMatrixRendering()
        val zoom = if (orthoZoom <= 0) 1 else orthoZoom
        val halfWidth = viewportWidth * 512.0 / zoom
        val halfHeight = viewportHeight * 512.0 / zoom
        OpenGL.glMatrixMode(GL_PROJECTION)
        OpenGL.glLoadIdentity()
        OpenGL.glOrtho(-halfWidth, halfWidth, -halfHeight, halfHeight, depthClippingNear.toDouble(), depthClippingFar.toDouble())
        OpenGL.glMatrixMode(GL_MODELVIEW)
        functionMask = functionMask and 15.inv()
    }

    /**
     * Switches combiner argument 0 of the current unit to the previous stage once; repeated calls
     * do nothing until restoreGlyphCombinerSource runs.
     */
    fun applyGlyphCombinerSource() {
        if (!this.glyphCombinerSourceDirty) {
            setTexture(
                0,
                OpenGLConstants.GL_PREVIOUS,
                OpenGLConstants.GL_SRC_COLOR
            )
            this.glyphCombinerSourceDirty = true
        }
    }

    /**
     * Restores argument 0 on unit 0, then re-selects the unit that was active.
     */
    fun restoreGlyphCombinerSource() {
        if (this.glyphCombinerSourceDirty) {
            val activeUnit = this.glTexturesCursorPos
            activateTexture(0)
            setTexture(
                0,
                OpenGLConstants.GL_TEXTURE,
                OpenGLConstants.GL_SRC_COLOR
            )
            this.glyphCombinerSourceDirty = false
            activateTexture(activeUnit)
        }
    }

    /**
     * Sends the colour only when it differs from the last glyph colour, or when that colour is no
     * longer valid.
     */
    fun setGlyphColor(colorArgb: Int) {
        if (!this.glyphColorValid || this.glyphColorArgb != colorArgb) {
            OpenGL.glColor4ub(
                (colorArgb shr 16).toByte(),
                (colorArgb shr 8).toByte(),
                colorArgb.toByte(),
                (colorArgb shr 24).toByte(),
            )
            this.glyphColorArgb = colorArgb
            this.glyphColorValid = true
        }
    }

    fun renderTexture(materialId: Int, hasLight: Boolean) {
        renderTexture(materialId, hasLight, true)
    }

    /**
     * Applies a material's texture, scroll, effect and combiner. With textures disabled every id
     * becomes -1, and a repeat of the last id under the same still-water state only clears the
     * mode bits.
     */
    fun renderTexture(
        materialId: Int,
        hasLight: Boolean,
        allowStillWater: Boolean
    ) {
        restoreGlyphCombinerSource()
        setMultisampleEnabled(true)

        val materialId = if (this.texturesEnabled) materialId else -1

        if (this.lastMaterialId == materialId && this.renderStillWater == this.stillWaterToggled) {
            this.functionMask = this.functionMask and 7.inv()
            return
        }

        var texture: OpenGl2DTexture? = null
        var combineMode = 0
        var effectId: Int
        var effectParam1 = 0
        var effectParam2 = 0

        // Effect 3 is used while still water is toggled, and then the material's own effect
        // parameters are ignored.
        if (this.stillWaterToggled) {
            effectId = 3
        } else {
            effectId = 0
        }

        if (materialId < 0) {
            renderStationaryTexture()
        } else {
            texture = this.textureCache!![materialId]

            val material = this.materialProvider!!.getMaterial(materialId)

            if (material.textureSpeedU == 0 && material.textureSpeedV == 0) {
                renderStationaryTexture()
            } else {
                // Scroll offset = (progression mod 128000) / 1000 * speed / 64, mod 1. Progression
                // 10500 with speed 32 gives 5.25, so the offset is 0.25.
                val animateU =
                    ((this.textureAnimatingProgression % 128000) / 1000.0f)
                val animateV =
                    ((this.textureAnimatingProgression % 128000) / 1000.0f)
                renderAnimatedTexture(
                    (animateU * material.textureSpeedU) / 64.0f % 1.0f,
                    (animateV * material.textureSpeedV) / 64.0f % 1.0f
                )
            }

            if (!this.stillWaterToggled) {
                effectParam1 = material.effectParam1
                effectParam2 = material.effectParam2
                effectId = material.effectId
            }

            combineMode = material.combineMode
        }

        loadMaterialEffect(
            effectId,
            effectParam1,
            effectParam2,
            hasLight,
            allowStillWater
        )

        // When the effect manager does not handle the combiner, the texture is bound and the
        // material's combine mode is set here.
        if (!loadMaterialCombiner(texture, combineMode)) {
            setActiveTexture(texture)
            loadTextureCombineMode(combineMode)
        }

        // Recorded only after loading, so a failure above leaves the previous state, and the next
        // call tries again.
        this.renderStillWater = this.stillWaterToggled
        this.lastMaterialId = materialId

        this.functionMask = this.functionMask and 7.inv()
    }

    /** The material effect of renderTexture; the HD toolkit puts its own effect manager here. */
    open fun loadMaterialEffect(effectId: Int, param1: Int, param2: Int, hasLight: Boolean, allowStillWater: Boolean) =
        effectManager!!.loadEffect(effectId, param1, param2, hasLight, allowStillWater)

    open fun loadMaterialCombiner(texture: OpenGlTexture?, combineMode: Int): Boolean = effectManager!!.loadCombiner(texture, combineMode)

    /**
     * Switches the active unit only on change; per-unit caches follow glTexturesCursorPos.
     */
    fun activateTexture(textureUnit: Int) {
        if (this.glTexturesCursorPos != textureUnit) {
            OpenGL.glActiveTexture(textureUnit + OpenGLConstants.GL_TEXTURE0)
            this.glTexturesCursorPos = textureUnit
        }
    }

    /**
     * Indices are unsigned shorts, so startIndex 30 begins 60 bytes past the buffer address.
     */
    fun drawElements(
        elementsBuffer: ElementsBufferGL,
        startIndex: Int,
        indexCount: Int
    ) {
        setElementsBuffer(elementsBuffer)
        legacyDrawTrace()
        OpenGL.glDrawElements(
            OpenGLConstants.GL_TRIANGLES,
            indexCount,
            OpenGLConstants.GL_UNSIGNED_SHORT,
            elementsBuffer.bufferAddress + startIndex * 2L
        )
    }

    /**
     * Maps combine modes 0 to 4 to GL functions for RGB and alpha; any other mode changes nothing.
     */
    fun loadTextureCombineMode(mode: Int) {
        when (mode) {
            0 -> loadTextureCombineMode(
                OpenGLConstants.GL_MODULATE,
                OpenGLConstants.GL_MODULATE
            )

            1 -> loadTextureCombineMode(
                OpenGLConstants.GL_REPLACE,
                OpenGLConstants.GL_REPLACE
            )

            2 -> loadTextureCombineMode(
                OpenGLConstants.GL_INTERPOLATE,
                OpenGLConstants.GL_REPLACE
            )

            3 -> loadTextureCombineMode(
                OpenGLConstants.GL_ADD,
                OpenGLConstants.GL_MODULATE
            )

            4 -> loadTextureCombineMode(
                OpenGLConstants.GL_SUBTRACT,
                OpenGLConstants.GL_SUBTRACT
            )
        }
    }

    /**
     * Like loadTextureCombineMode, but unknown modes throw IllegalArgumentException.
     */
    fun getCombineModeEffectType(mode: Int): Int {
        when (mode) {
            0 -> return OpenGLConstants.GL_MODULATE
            1 -> return OpenGLConstants.GL_REPLACE
            2 -> return OpenGLConstants.GL_INTERPOLATE
            3 -> return OpenGLConstants.GL_ADD
            4 -> return OpenGLConstants.GL_SUBTRACT
        }

        throw IllegalArgumentException()
    }

    /**
     * Sets the alpha source of one combiner argument and uses its alpha as the operand.
     */
    fun setTextureTransparency(
        textureUnit: Int,
        alpha: Int
    ) {
        OpenGL.glTexEnvi(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_SRC0_ALPHA + textureUnit,
            alpha
        )
        OpenGL.glTexEnvi(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_OPERAND0_ALPHA + textureUnit,
            OpenGLConstants.GL_SRC_ALPHA
        )
    }

    /**
     * Each channel is scaled to 0..1 by its own mask, and alpha uses ushr so the top byte reads as
     * unsigned.
     */
    fun setTextureEnvColor(textureColorArgb: Int) {
        BUFFER_4F[0] = (textureColorArgb and 0xff0000) / 16711680f
        BUFFER_4F[1] = (textureColorArgb and 0xff00) / 65280f
        BUFFER_4F[2] = (textureColorArgb and 0xff) / 255f
        BUFFER_4F[3] = (textureColorArgb ushr 24) / 255f

        OpenGL.glTexEnvfv(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_TEXTURE_ENV_COLOR,
            BUFFER_4F,
            0
        )
    }

    /**
     * Resets the texture matrix only if an animated texture may have changed it.
     */
    fun renderStationaryTexture() {
        if (this.textureUpdate) {
            OpenGL.glMatrixMode(OpenGLConstants.GL_TEXTURE)
            OpenGL.glLoadIdentity()
            OpenGL.glMatrixMode(OpenGLConstants.GL_MODELVIEW)
            this.textureUpdate = false
        }
    }

    /**
     * Changing the lighting request invalidates the shape, sprite and text modes, which all
     * require lighting off.
     */
    fun setLightingEnabled(enabled: Boolean) {
        if (this.lightingEnabled != enabled) {
            this.lightingEnabled = enabled
            toggleLighting()
            this.functionMask = this.functionMask and 7.inv()
        }
    }

    fun setHideLights(enabled: Boolean) {
        if (this.hideLights != enabled) {
            this.hideLights = enabled
            toggleLighting()
        }
    }

    fun toggleLighting() {
        if (this.lightingEnabled && !this.hideLights) {
            OpenGL.glEnable(OpenGLConstants.GL_LIGHTING)
        } else {
            OpenGL.glDisable(OpenGLConstants.GL_LIGHTING)
        }
    }

    /**
     * A change reapplies the combined mask and invalidates all four modes.
     */
    fun setDepthMask(enableMask: Boolean) {
        if (this.enableDepthMask != enableMask) {
            this.enableDepthMask = enableMask
            setDepthMask()
            this.functionMask = this.functionMask and 0xf.inv()
        }
    }

    /**
     * Mode 1 is alpha blending with alpha test, 2 is additive without test, 128 is
     * destination-colour multiply with test, and anything else turns blending off. Switching 1 to
     * 2 disables the alpha test, sets one-one blending and invalidates the text and 3D modes.
     */
    fun setBlendMode(blendAlpha: Int) {
        if (this.activeBlendAlpha == blendAlpha) {
            return
        }

        val blendType: Int
        val testAlpha: Boolean

        when (blendAlpha) {
            1 -> {
                blendType = 1
                testAlpha = true
            }

            2 -> {
                blendType = 2
                testAlpha = false
            }

            128 -> {
                blendType = 3
                testAlpha = true
            }

            else -> {
                blendType = 0
                testAlpha = false
            }
        }

        if (!this.colormaskActive) {
            OpenGL.glColorMask(
                true,
                true,
                true,
                true
            )
            this.colormaskActive = true
        }

        if (testAlpha != this.alphaTestEnabled) {
            if (testAlpha) {
                OpenGL.glEnable(OpenGLConstants.GL_ALPHA_TEST)
            } else {
                OpenGL.glDisable(OpenGLConstants.GL_ALPHA_TEST)
            }
            this.alphaTestEnabled = testAlpha
        }

        if (blendType != this.activeBlendType) {
            when (blendType) {
                1 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_SRC_ALPHA,
                        OpenGLConstants.GL_ONE_MINUS_SRC_ALPHA
                    )
                }

                2 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_ONE,
                        OpenGLConstants.GL_ONE
                    )
                }

                3 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_DST_COLOR,
                        OpenGLConstants.GL_ONE
                    )
                }

                else -> {
                    OpenGL.glDisable(OpenGLConstants.GL_BLEND)
                }
            }

            this.activeBlendType = blendType
        }

        this.activeBlendAlpha = blendAlpha
        this.functionMask = this.functionMask and 0xc.inv()
    }

    /**
     * Sums the VBO, texture and renderbuffer byte counters.
     */
    override fun getOffheap(): Int {
        return this.vboBuffersSize + this.textureBuffersSize + this.renderBuffersSize
    }

    override fun replaceCanvasOnDisplayUpdate(): Boolean {
        return false
    }

    // Queues a texture handle and its size for deallocation
    @Synchronized
    fun requestTextureCleanup(
        handle: Int,
        sizeRequirement: Int
    ) {
        // value holds the size subtracted from textureBuffersSize on deletion, and pointer holds
        // the GL name.
        val handleAwaitingRemoval = IntNode(sizeRequirement)
        handleAwaitingRemoval.pointer = handle.toLong()
        this.texturesAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    /**
     * Only the pointer is set; animateTextures passes it to glDeleteShader.
     */
    @Synchronized
    fun requestShaderProgramCleanup(programHandle: Long) {
        val handleAwaitingRemoval = Node<Any>()
        handleAwaitingRemoval.pointer = programHandle
        this.shaderProgramsAwaitingDeallocation.insertTail(
            handleAwaitingRemoval
        )
    }

    @Synchronized
    fun requestArbProgramCleanup(programHandle: Int) {
        val handleAwaitingRemoval = Node<Any>()
        handleAwaitingRemoval.pointer = programHandle.toLong()
        this.arbProgramsAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    /**
     * value holds the size subtracted from vboBuffersSize, and pointer holds the buffer name.
     */
    @Synchronized
    fun requestArbBufferCleanup(
        bufferHandle: Int,
        bufferSize: Int
    ) {
        val handleAwaitingRemoval = IntNode(bufferSize)
        handleAwaitingRemoval.pointer = bufferHandle.toLong()
        this.vboBuffersAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    /**
     * Only the value is stored, and animateTextures deletes a framebuffer by that value.
     */
    @Synchronized
    fun requestFrameBufferCleanup(bufferSize: Int) {
        val handleAwaitingRemoval = IntNode(bufferSize)
        this.frameBuffersAwaitingDeallocation.insertTail(
            handleAwaitingRemoval
        )
    }

    /**
     * Pushes before multiplying, so each call must be matched by popMatrix.
     */
    fun multiMatrix(matrix44: Matrix44) {
        OpenGL.glPushMatrix()
        OpenGL.glMultMatrixf(matrix44.elements, 0)
    }

    /**
     * Sets the texture environment colour from four floats, already in 0..1.
     */
    fun updatePointSizeRange(
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        BUFFER_4F[0] = red
        BUFFER_4F[1] = green
        BUFFER_4F[2] = blue
        BUFFER_4F[3] = alpha
        OpenGL.glTexEnvfv(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_TEXTURE_ENV_COLOR,
            BUFFER_4F,
            0
        )
    }

    /**
     * Uploads the scene's point lights to GL lights from GL_LIGHT2 upward, as positional lights (w
     * = 1) with quadratic falloff 1 / size2d². The diffuse values are channel times alpha/255, not
     * normalised: 0x804020 at full alpha gives 128, 64, 32. Lights left over from the previous
     * call are disabled.
     */
    fun renderLights() {
        var lightIndex = 0

        // When the render.pointlights property is "false", the count is forced to 0, so every
        // previously enabled light is turned off.
        if (POINT_LIGHTS_DISABLED) {
            this.lastSceneLightCount = 0
        }

        while (lightIndex < this.lastSceneLightCount) {
            val activeLight = this.lightNodes[lightIndex]
            val lightHandle = lightIndex + OpenGLConstants.GL_LIGHT2

            LIGHT_MATRIX[0] = activeLight!!.x.toFloat()
            LIGHT_MATRIX[1] = activeLight.y.toFloat()
            LIGHT_MATRIX[2] = activeLight.z.toFloat()
            LIGHT_MATRIX[3] = 1.0f

            OpenGL.glLightfv(
                lightHandle,
                OpenGLConstants.GL_POSITION,
                LIGHT_MATRIX,
                0
            )
            val color = activeLight.color
            val alphaMultiplier = activeLight.alpha / 255.0f
            LIGHT_MATRIX[0] =
                (((color shr 16) and 0xff) * alphaMultiplier)
            LIGHT_MATRIX[1] =
                (((color shr 8) and 0xff) * alphaMultiplier)
            LIGHT_MATRIX[2] = ((color and 0xff) * alphaMultiplier)

            OpenGL.glLightfv(
                lightHandle,
                OpenGLConstants.GL_DIFFUSE,
                LIGHT_MATRIX,
                0
            )
            OpenGL.glLightf(
                lightHandle,
                OpenGLConstants.GL_QUADRATIC_ATTENUATION,
                1.0f / (activeLight.size2d * activeLight.size2d)
            )
            OpenGL.glEnable(lightHandle)
            lightIndex++
        }

        while (lightIndex < this.activeLightCount) {
            OpenGL.glDisable(lightIndex + OpenGLConstants.GL_LIGHT2)
            lightIndex++
        }

        this.activeLightCount = this.lastSceneLightCount
    }

    /**
     * Rebuilds the 2D projection for the current display size, then resets the viewport, the mode
     * and the clip.
     */
    fun resetOrthoAndDisplay() {
        if (display == null) {
            return
        }
        orthoProjectionMatrix.setOrtho(
            0f,
            display!!.getWidth().toFloat(),
            0f,
            display!!.getHeight().toFloat(),
            -1f,
            1f
        )
        calculateViewportCenter()
        setOrthoMatrixMode()
        resetClipping()
    }

    /**
     * Reapplies the viewport and scissor with the new offsets.
     */
    fun setViewportOffset(offsetX: Int, offsetY: Int) {
        viewportOffsetX = offsetX
        viewportOffsetY = offsetY
        updateViewportAndCenter()
        defineScissorBox()
    }

    fun popMatrix() = OpenGL.glPopMatrix()

    /**
     * A change reapplies GL fog and invalidates all four modes.
     */
    fun toggleFog(enableFog: Boolean) {
        if (fogEnabled != enableFog) {
            fogEnabled = enableFog
            toggleFog()
            functionMask = functionMask and 0xf.inv()
        }
    }

    /**
     * Halving 32 down to 1 takes five steps, so shadowScale is 5 and openglFlags is 32.
     */
    override fun generateFlags() {
        var shadowSize = 32
        shadowScale = 0
        while (shadowSize > 1) {
            shadowSize = shadowSize shr 1
            shadowScale++
        }
        openglFlags = 1 shl shadowScale
    }

    /**
     * Switches to 3D: loads the Y-flipped model matrix as projection, loads the view and lights,
     * fits the viewport to the drawable area and applies the clip depth range.
     */
    fun setModelViewMatrixMode() {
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

    /**
     * Sets the vertex, normal, colour and texture-coordinate arrays. Each is compared with its
     * cached state and reissued only on a difference; a null argument disables that array. The
     * array buffer is bound before each pointer call, because pointers refer to the bound buffer.
     */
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

        var state = clientArrayStates[0]
        buffer = vertices?.buffer
        if (buffer != null) {
            size = vertices!!.size
            val type = vertices.type
            stride = buffer.stride
            address = buffer.bufferAddress + vertices.offset
            bufferId = buffer.id
            // A null enabled state never matches, so after resetClientArrayCache both the pointer
            // and the enable are reissued.
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.size == size && state.type == type && state.stride == stride)
            ) {
                setArrayBuffer(buffer)
                OpenGL.glVertexPointer(size, type, stride, address)
                if (state.enabled != true) {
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
            if (!(state.enabled == true && state.bufferId == bufferId && state.address == address &&
                    state.type == type && state.stride == stride)
            ) {
                // Normals have no component count, so size is not part of this cache check.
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

    /**
     * Draws from x to x+width along one row, offset by 0.35 into the pixel.
     */
    override fun drawTransparentHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int) {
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
        OpenGL.glVertex2f(modifiedX + width, modifiedY)
        OpenGL.glEnd()
    }

    /**
     * Restores the full 0..1 depth range for 3D drawing.
     */
    override fun resetDepthClippingMask() {
        depthClippingNear = 0f
        depthClippingFar = 1f
        updateDepthRange()
    }

    /**
     * Draws from y to y+height along one column, offset by 0.35 into the pixel.
     */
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
        // Bits: 1 for a software vendor (microsoft, brian paul or mesa), 2 for a version below 12,
        // 4 for an unparsable version, 8 for no multitexture, 16 for fewer than two units, 32 for
        // no env combine. The same call also fills the feature flags.
        var capabilityFlags = 0
        this.gpuCompanyString = OpenGL.glGetString(7936).lowercase()
        this.gpuNameString = OpenGL.glGetString(7937).lowercase()
        if (this.gpuCompanyString!!.indexOf("microsoft") != -1) {
            capabilityFlags = capabilityFlags or 1
        }
        if (this.gpuCompanyString!!.indexOf("brian paul") != -1 || this.gpuCompanyString!!.indexOf("mesa") != -1) {
            capabilityFlags = capabilityFlags or 1
        }
        // "2.1.2 NVIDIA" becomes "2 1 2 NVIDIA", and its first two tokens give 21. A failed parse
        // sets bit 4 and leaves the version at 0, so bit 2 is also set.
        val version = OpenGL.glGetString(7938)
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
        if (maxTextureUnits < 2 || maxTextureCoordinates < 2 || maxTextureImageUnits < 2) {
            capabilityFlags = capabilityFlags or 16
        }
        // Extension and platform flags read once; the constructor later narrows some of them for
        // specific renderers.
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
        // This flag is never set to true; framebuffer-object support goes into intelGpu instead.
        framebufferObjectSupported = false
        intelGpu = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_object")
        framebufferBlit = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_blit")
        framebufferMultisample = activeOpenglInstance!!.supportsExtension("GL_EXT_framebuffer_multisample")
        advancedFramebuffers = framebufferBlit and framebufferMultisample
        appleOperatingSystem = OperatingSystemInfo.OS_NAME.startsWith("mac")
        // Two floats read into the shared buffer, giving the two diameter limits drawCircle
        // compares against.
        OpenGL.glGetFloatv(2834, BUFFER_4F, 0)
        fillCirclePointSize = BUFFER_4F[0]
        outlineCirclePointSize = BUFFER_4F[1]
        return capabilityFlags
    }

    /**
     * Binds a texture on the current unit for data changes. It selects the unit and binds again
     * even when the cache already matches, so GL and the cache agree before the upload.
     */
    fun bindTextureForMutation(texture: OpenGlTexture) {
        val cachedSame = openglTextures?.getOrNull(glTexturesCursorPos) === texture
        setActiveTexture(texture)
        // Optional check that the driver's active unit and binding match the cached texture state
        if (textureMutationDiag && textureMutationDiagChecks < 1024 && textureMutationDiagMismatches < 12) {
            ++textureMutationDiagChecks
            val binding = when (texture.textureTarget) {
                3552 -> 32872 // GL_TEXTURE_1D -> GL_TEXTURE_BINDING_1D
                GL_TEXTURE_2D -> GL_TEXTURE_BINDING_2D
                GL_TEXTURE_3D -> GL_TEXTURE_BINDING_3D
                34037 -> 34038 // GL_TEXTURE_RECTANGLE -> GL_TEXTURE_BINDING_RECTANGLE
                GL_TEXTURE_CUBE_MAP -> GL_TEXTURE_BINDING_CUBE_MAP
                else -> 0
            }
            if (binding != 0) {
                OpenGL.glGetIntegerv(GL_ACTIVE_TEXTURE, textureMutationDiagState, 0)
                val actualUnit = textureMutationDiagState[0] - GL_TEXTURE0
                OpenGL.glGetIntegerv(binding, textureMutationDiagState, 0)
                val actualHandle = textureMutationDiagState[0]
                if (actualUnit != glTexturesCursorPos || actualHandle != texture.activeHandle) {
                    ++textureMutationDiagMismatches
                    System.err.println(
                        "[TextureMutation] repaired cachedSame=$cachedSame " +
                            "target=${texture.textureTarget} unit=$glTexturesCursorPos/$actualUnit " +
                            "handle=${texture.activeHandle}/$actualHandle"
                    )
                }
            }
            if (textureMutationDiagChecks == 1024 || textureMutationDiagMismatches == 12) {
                System.err.println(
                    "[TextureMutation] diagnostics complete: checks=$textureMutationDiagChecks " +
                        "mismatches=$textureMutationDiagMismatches"
                )
            }
        }
        // The bind is repeated after setActiveTexture, whose cache check may have skipped it.
        OpenGL.glActiveTexture(GL_TEXTURE0 + glTexturesCursorPos)
        OpenGL.glBindTexture(texture.textureTarget, texture.activeHandle)
        // The unit no longer holds the last material's texture: the next renderTexture sets it again.
        lastMaterialId = -2
    }

    /**
     * Swaps the current unit's texture. It changes target enables only when the target kind
     * differs, disables the old target for null, and always invalidates the shape mode, which
     * requires no texture.
     */
    open fun setActiveTexture(replacingCombiner: OpenGlTexture?) {
        val currentCombiner = openglTextures!![glTexturesCursorPos]
        if (currentCombiner !== replacingCombiner) {
            if (replacingCombiner != null) {
                if (currentCombiner != null) {
                    if (currentCombiner.textureTarget != replacingCombiner.textureTarget) {
                        OpenGL.glDisable(currentCombiner.textureTarget)
                        OpenGL.glEnable(replacingCombiner.textureTarget)
                    }
                } else {
                    OpenGL.glEnable(replacingCombiner.textureTarget)
                }
                OpenGL.glBindTexture(replacingCombiner.textureTarget, replacingCombiner.activeHandle)
            } else {
                OpenGL.glDisable(currentCombiner!!.textureTarget)
            }
            openglTextures!![glTexturesCursorPos] = replacingCombiner
        }
        functionMask = functionMask and 1.inv()
    }

    /**
     * Cached; a change invalidates all four modes.
     */
    fun toggleZbuffer(zbuffer: Boolean) {
        if (depthBuffering != zbuffer) {
            if (zbuffer) {
                OpenGL.glEnable(GL_DEPTH_TEST)
            } else {
                OpenGL.glDisable(GL_DEPTH_TEST)
            }
            depthBuffering = zbuffer
            functionMask = functionMask and 0xf.inv()
        }
    }

    /**
     * Binds only on change, and only when VBOs exist; otherwise the buffer's address is used
     * directly by drawElements.
     */
    fun setElementsBuffer(elementsBuffer: ElementsBufferGL) {
        if (elementsBuffer !== currentElementsBuffer) {
            if (vertexbufferSupported) {
                OpenGL.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER, elementsBuffer.id)
            }
            currentElementsBuffer = elementsBuffer
        }
    }

    override fun createGround(regionSizeX: Int, regionSizeY: Int, heightsCurrentLvl: Array<IntArray>, heightsNextLvl: Array<IntArray>, tileUnits: Int, floorFunctionMask: Int, waterFunctionMask: Int): Ground {
        return GroundGL(this, floorFunctionMask, waterFunctionMask, regionSizeX, regionSizeY, tileUnits, heightsCurrentLvl, heightsNextLvl)
    }

    override fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay {
        return ImageProducerGL(this, canvas)
    }

    /**
     * Only mode 2 uses the custom near and far range; 2D modes use the full range.
     */
    fun updateDepthRange() {
        if (depthClippingMode == 2) {
            OpenGL.glDepthRange(depthClippingNear, depthClippingFar)
        } else {
            OpenGL.glDepthRange(0.0f, 1.0f)
        }
    }

    override fun getRenderInfo(): RenderInfo {
        // Substring order matters: "ati" appears inside "nvidia corporation" and "intel
        // corporation", so those vendors are checked first. An unmatched vendor reports -1.
        var gpuVendorIdentifier = -1
        // PCI vendor ids
        if (gpuCompanyString!!.indexOf("nvidia") != -1) {
            gpuVendorIdentifier = 4318
        } else if (gpuCompanyString!!.indexOf("intel") != -1) {
            gpuVendorIdentifier = 32902
        } else if (gpuCompanyString!!.indexOf("ati") != -1) {
            gpuVendorIdentifier = 4098
        }
        return RenderInfo(gpuVendorIdentifier, "OpenGL", openglVersion, gpuNameString!!, 0L)
    }

    /**
     * The ambient light model is the sun colour scaled by sunBrightness.
     */
    fun updateSunColor() {
        BUFFER_4F[0] = sunBrightness * sunColorRed
        BUFFER_4F[1] = sunBrightness * sunColorGreen
        BUFFER_4F[2] = sunBrightness * sunColorBlue
        BUFFER_4F[3] = 1.0f
        OpenGL.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, BUFFER_4F, 0)
    }

    /**
     * Draws an alpha-only tile: texture alpha weights the constant textureEnvColor against the
     * combiner's other argument, and the settings are restored afterwards.
     */
    override fun renderWorldmapTile(startX: Int, startY: Int, width: Int, height: Int, colorArgb: Int, textureEnvColor: Int, pixelData: ByteArray, tileWidth: Int, blendMode: Int) {
        val texture = this.worldMapTexture
        val tiletex: OpenGl2DImageTexture
        val textureCoordV: Float
        val textureCoordU: Float
        // A large enough texture is reused, with only the used part uploaded. A 100-wide tile in a
        // 256-wide texture uses s * 100 / 256 as its right coordinate. Otherwise a new texture of
        // exactly the tile size is made, without repeat.
        if (texture != null && texture.width >= width && texture.length >= height) {
            tiletex = texture
            tiletex.uploadTextureData(0, width, height, pixelData, GLFormat.ALPHA, false)
            textureCoordV = texture.t * height / texture.length.toFloat()
            textureCoordU = texture.s * width / texture.width.toFloat()
        } else {
            this.worldMapTexture = OpenGl2DImageTexture.createSurface(this, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, width, height, pixelData, GLFormat.ALPHA)
            tiletex = this.worldMapTexture!!
            tiletex.setRepeat(false, false)
            textureCoordV = tiletex.t
            textureCoordU = tiletex.s
        }

        setupSpriteRendering()
        setActiveTexture(tiletex)
        setBlendMode(blendMode)

        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), (colorArgb).toByte(), (colorArgb shr 24).toByte())
        setTextureEnvColor(textureEnvColor)

        // GL_INTERPOLATE for both colour and alpha
        loadTextureCombineMode(34165, 34165)
        // Argument 0 is the constant colour and argument 2 the texture alpha, for both colour and
        // alpha.
        setTexture(0, GL_CONSTANT, GL_SRC_COLOR)
        setTexture(2, GL_TEXTURE, GL_SRC_ALPHA)
        setTextureTransparency(0, GL_CONSTANT)
        setTextureTransparency(2, GL_TEXTURE)

        val xA = startX.toFloat()
        val yA = startY.toFloat()
        val xB = xA + width
        val yB = yA + height

        legacyDrawTrace()
        OpenGL.glBegin(GL_QUADS)
        OpenGL.glTexCoord2f(0f, 0f)
        OpenGL.glVertex2f(xA, yA)
        OpenGL.glTexCoord2f(0f, textureCoordV)
        OpenGL.glVertex2f(xA, yB)
        OpenGL.glTexCoord2f(textureCoordU, textureCoordV)
        OpenGL.glVertex2f(xB, yB)
        OpenGL.glTexCoord2f(textureCoordU, 0f)
        OpenGL.glVertex2f(xB, yA)
        OpenGL.glEnd()

        // Puts arguments 0 and 2 back to texture and constant.
        setTexture(0, GL_TEXTURE, GL_SRC_COLOR)
        setTexture(2, GL_CONSTANT, GL_SRC_ALPHA)
        setTextureTransparency(0, GL_TEXTURE)
        setTextureTransparency(2, GL_CONSTANT)
    }

    /**
     * A count above zero with a null array still sets the count without copying. In 2D mode 1 the
     * lights are stored but not uploaded.
     */
    override fun copyLights(lightCount: Int, lights: Array<PointLight?>?) {
        if (lightCount > 0 && lights != null) {
            System.arraycopy(lights, 0, lightNodes, 0, lightCount)
        }
        lastSceneLightCount = lightCount
        if (depthClippingMode != 1) {
            renderLights()
        }
    }

    open fun stillwaterEffectLoaded(): Boolean {
        return effectManager!!.stillwaterEffectLoaded()
    }

    override fun getMaxLights(): Int = 4

    /**
     * value holds the size subtracted from renderBuffersSize, and pointer holds the renderbuffer
     * name.
     */
    @Synchronized
    fun requestRenderBufferCleanup(handle: Int, bufferSize: Int) {
        val handleAwaitingRemoval = IntNode(bufferSize)
        handleAwaitingRemoval.pointer = handle.toLong()
        renderBuffersAwaitingRemoval.insertTail(handleAwaitingRemoval)
    }

    override fun setSunCubeTexture(cubeTextureGenerator: AbstractCubeTextureGenerator?) {
        sunCubeTextureGenerator = cubeTextureGenerator as AbstractOpenGlCubeTextureGenerator?
    }

    /**
     * Only unit 0 is cached. A change there invalidates the shape, text and 3D modes and restores
     * the glyph combiner source. Other units always reissue both functions.
     */
    fun loadTextureCombineMode(combineRgb: Int, combineAlpha: Int) {
        if (glTexturesCursorPos == 0) {
            var hasCombining = false
            if (textureCombineRgb != combineRgb) {
                OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, combineRgb)
                textureCombineRgb = combineRgb
                hasCombining = true
            }
            if (combineAlpha != textureCombineAlpha) {
                OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, combineAlpha)
                textureCombineAlpha = combineAlpha
                hasCombining = true
            }
            if (hasCombining) {
                functionMask = functionMask and 0xd.inv()
                restoreGlyphCombinerSource()
            }
        } else {
            OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, combineRgb)
            OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, combineAlpha)
        }
    }

    /**
     * Copies the matrix, negates elements 1, 5, 9 and 13 (the second row in column-major order),
     * which flips clip-space y, and loads the result as the GL projection. The modelview stack is
     * left current.
     */
    fun invertMatrix(matrix: FloatArray) {
        val invertedMatrix = FloatArray(16)
        System.arraycopy(matrix, 0, invertedMatrix, 0, 16)
        invertedMatrix[1] = -invertedMatrix[1]
        invertedMatrix[5] = -invertedMatrix[5]
        invertedMatrix[9] = -invertedMatrix[9]
        invertedMatrix[13] = -invertedMatrix[13]
        OpenGL.glMatrixMode(GL_PROJECTION)
        OpenGL.glLoadMatrixf(invertedMatrix, 0)
        OpenGL.glMatrixMode(GL_MODELVIEW)
    }

    override fun hasTextures(): Boolean {
        return true
    }

    /**
     * Stores the matrix, then updates the CPU view-projection, the fog and the GL projection for
     * the current mode.
     */
    override fun setModelMatrix(modelMatrix: Matrix44) {
        currentModelMatrix.copyFrom(modelMatrix)
        updateViewProjectionMatrix()
        recalculateFogAndProjection()
    }

    /**
     * With LIGHT_PICK_PASS off it defers to the base class. Otherwise it swaps in the pick camera
     * and area on the CPU side only, saving the previous state once per pass.
     */
    override fun setPickMatrices(
        model: Matrix44,
        view: Matrix43,
        areaX: Int,
        areaY: Int,
        areaWidth: Int,
        areaHeight: Int
    ) {
        if (!LIGHT_PICK_PASS) {
            super.setPickMatrices(model, view, areaX, areaY, areaWidth, areaHeight)
            return
        }
        // Only the first call of a pass saves state, so nested calls still restore the frame's
        // original camera.
        if (!pickArmed) {
            pickSavedModel.copyFrom(currentModelMatrix)
            pickSavedView44.copyFrom(viewMatrix44)
            pickSavedViewProjection.copyFrom(viewProjectionMatrix)
            pickSavedView43.copyFrom(viewMatrix43)
            pickSavedInts[0] = drawableX
            pickSavedInts[1] = drawableY
            pickSavedInts[2] = imageProducerWidth
            pickSavedInts[3] = imageProducerHeight
            pickSavedFloats[0] = imageProducerCenterX
            pickSavedFloats[1] = imageProducerCenterY
            pickSavedFloats[2] = viewportOriginX
            pickSavedFloats[3] = viewportOriginY
            pickArmed = true
        }
        currentModelMatrix.copyFrom(model)
        viewMatrix43.copyFrom(view)
        viewMatrix44.fromMatrix(viewMatrix43)
        viewProjectionMatrix.copyFrom(viewMatrix44)
        viewProjectionMatrix.multiplyBy(currentModelMatrix)
        drawableX = areaX
        drawableY = areaY
        imageProducerWidth = areaWidth
        imageProducerHeight = areaHeight
        imageProducerCenterX = areaWidth / 2.0f
        imageProducerCenterY = areaHeight / 2.0f
        viewportOriginX = areaX + imageProducerCenterX
        viewportOriginY = areaY + imageProducerCenterY
        // The serial advances only when the combined matrix or the pick area differs from the last
        // pick.
        val vp = viewProjectionMatrix.elements
        if (!vp.contentEquals(pickLastViewProjection) ||
            pickLastViewport[0] != areaX ||
            pickLastViewport[1] != areaY ||
            pickLastViewport[2] != areaWidth ||
            pickLastViewport[3] != areaHeight
        ) {
            vp.copyInto(pickLastViewProjection)
            pickLastViewport[0] = areaX
            pickLastViewport[1] = areaY
            pickLastViewport[2] = areaWidth
            pickLastViewport[3] = areaHeight
            pickSerialValue++
        }
    }

    /**
     * Restores the saved state only if a pick pass is armed; otherwise nothing happens.
     */
    override fun endPickPass() {
        if (!pickArmed) {
            return
        }
        pickArmed = false
        currentModelMatrix.copyFrom(pickSavedModel)
        viewMatrix44.copyFrom(pickSavedView44)
        viewProjectionMatrix.copyFrom(pickSavedViewProjection)
        viewMatrix43.copyFrom(pickSavedView43)
        drawableX = pickSavedInts[0]
        drawableY = pickSavedInts[1]
        imageProducerWidth = pickSavedInts[2]
        imageProducerHeight = pickSavedInts[3]
        imageProducerCenterX = pickSavedFloats[0]
        imageProducerCenterY = pickSavedFloats[1]
        viewportOriginX = pickSavedFloats[2]
        viewportOriginY = pickSavedFloats[3]
    }

    /**
     * Returns -1 when the legacy pick path is selected.
     */
    override fun pickSerial(): Long = if (LIGHT_PICK_PASS) pickSerialValue else -1L

    /**
     * Multisampling is reported only when bloom is off, or when advancedFramebuffers lets it work
     * together with bloom.
     */
    override fun hasAntiAliasing(): Boolean {
        return arbMultisample && (!bloomEnabled() || advancedFramebuffers)
    }

    // 2912 = GL_FOG
    fun toggleFog() {
        // Fog needs both the enable request and a non-negative density.
        if (fogEnabled && fogDensity >= 0) {
            OpenGL.glEnable(2912)
        } else {
            OpenGL.glDisable(2912)
        }
    }

    /**
     * Assumes the modelview matrix is current. The view is loaded before the light positions are
     * sent, so they are transformed into the view.
     */
    fun updateModelViewAndLights() {
        OpenGL.glLoadIdentity()
        OpenGL.glMultMatrixf(viewMatrix44.elements, 0)
        if (renderStillWater) {
            effectManager!!.waterEffect.enable()
        }
        setLightingSourceParams()
        renderLights()
    }

    /**
     * Merging is a plain bitwise OR.
     */
    override fun mergeFunctionMasks(base: Int, mask: Int): Int = base or mask

    /**
     * One cached client-array pointer; -1 values and a null enable mean unknown, so no real state
     * matches them.
     */
    private class ClientArrayState {

        var enabled: Boolean? = null

        var bufferId = -1

        var address = -1L

        var size = -1

        var type = -1

        var stride = -1

        fun reset() {
            enabled = null
            bufferId = -1
            address = -1L
            size = -1
            type = -1
            stride = -1
        }
    }

    companion object {
        /** The number of model copy slots (copySrc, copyDst) and projected depths. */
        const val MAX_VISIBLE_VERTICES = 7

        /**
         * Read once at class load; only the value "false", in any case, disables point lights.
         */
        private val POINT_LIGHTS_DISABLED: Boolean =
            System.getProperty("render.pointlights")?.equals("false", ignoreCase = true) ?: false

        /**
         * Defaults to "light"; only "legacy", in any case and with surrounding spaces trimmed,
         * turns the light pick pass off.
         */
        @JvmField
        val LIGHT_PICK_PASS: Boolean =
            System.getProperty("ui.pickpass", "light").trim().lowercase(Locale.ROOT) != "legacy"

        /**
         * Shared by all instances as the batch array for animateTextures' deletions.
         */
        @JvmField
        val HANDLE_BUFFER: IntArray = IntArray(1000)
        const val INITIAL_LIGHT_COUNT: Int = 4
        /**
         * A shared four-float scratch buffer that each GL parameter call overwrites; its contents
         * are valid only until the next such call.
         */
        @JvmField
        val BUFFER_4F: FloatArray = FloatArray(4)

        @JvmField
        val LIGHT_MATRIX: FloatArray = FloatArray(4)

        @JvmField
        val SINE: FloatArray = FloatArray(16384)

        @JvmField
        val COSINE: FloatArray = FloatArray(16384)

        /**
         * 16384 entries per full turn, so index 4096 is a quarter turn.
         */
        init {
            // Sine/cosine lookup tables with 16384 steps over a full turn
            val angle = 0.0003834951969714103
            for (index in 0 until 16384) {
                SINE[index] = Math.sin(index * angle).toFloat()
                COSINE[index] = Math.cos(index * angle).toFloat()
            }
        }

        /**
         * Builds the native HD toolkit on its own context. Every failure, including out-of-memory,
         * is rethrown as an empty RuntimeException, and all nullable arguments must be non-null.
         */
        @JvmStatic
        fun createToolkitHd(
            gameCanvas: Canvas?,
            materialProvider: MaterialProvider?,
            resourceProvider: Js5ResourceProvider?,
            multiSamples: Int
        ): AbstractToolkit {
            try {
                val belrebexLoaded = AbstractToolkit.isBelrebexLoaded()
                if (!belrebexLoaded) {
                    throw RuntimeException("")
                }
                val loadedPrinevio = AbstractToolkit.getNativeLibraryLoader().loadIntoMemory("prinevio")
                if (!loadedPrinevio) {
                    throw RuntimeException("")
                }
                AbstractToolkit.setIgnoreRepaint(gameCanvas!!)
                val opengl = OpenGL()
                val createdUid = opengl.init(gameCanvas, 8, 8, 8, 24, 0, multiSamples)
                if (createdUid == 0L) {
                    throw RuntimeException("")
                }
                // The toolkit's tables are initialised before it is returned.
                val toolkit = OpenGLNativeToolkit(
                    opengl,
                    gameCanvas,
                    createdUid,
                    materialProvider!!,
                    resourceProvider!!,
                    multiSamples
                )
                toolkit.initializeTables()
                return toolkit
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                throw RuntimeException("")
            }
        }

        /**
         * Builds this fixed-function toolkit; both arguments must be non-null.
         */
        @JvmStatic
        fun createToolkitLd(
            canvas: Canvas?,
            materialProvider: MaterialProvider?,
            multiSamples: Int
        ): AbstractToolkit {
            return OpenGlToolkit(canvas!!, materialProvider!!, multiSamples)
        }

        /**
         * Maps a GLFormat's formatType to its pixel format; types outside 0, 1, 4, 5, 6 and 8
         * throw.
         */
        @JvmStatic
        fun format(pixelFormat: GLFormat): Int {
            return when (pixelFormat.formatType) {
                0 -> 6409
                1 -> 6406
                4 -> 6410
                5 -> 6407
                6 -> 6408
                8 -> 6402
                else -> throw IllegalStateException()
            }
        }

        /**
         * Each action format accepts its own set of format types, and any other pair throws. Type
         * 8 is accepted for the texture and 24-bit depth formats, not for the pixel or float
         * formats.
         */
        @JvmStatic
        fun getInternalTextureFormat(
            internalFormat: GLFormat,
            actionFormat: GLActionFormat
        ): Int {
            return when {
                actionFormat === GLActionFormat.PIXEL_FORMAT -> {
                    when (internalFormat.formatType) {
                        0 -> 6409
                        1 -> 6406
                        4 -> 6410
                        5 -> 6407
                        6 -> 6408
                        else -> throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.TEXTURE_FORMAT -> {
                    when (internalFormat.formatType) {
                        0 -> 32834
                        1 -> 32830
                        4 -> 36219
                        5 -> 32852
                        6 -> 32859
                        8 -> 33189
                        else -> throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.DEPTH_COMPONENT_24 -> {
                    if (internalFormat.formatType == 8) {
                        33190
                    } else {
                        throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.FLOAT_16_ARB -> {
                    when (internalFormat.formatType) {
                        0 -> 34846
                        1 -> 34844
                        4 -> 34847
                        5 -> 34843
                        6 -> 34842
                        else -> throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.FLOAT_32_ARB -> {
                    when (internalFormat.formatType) {
                        0 -> 34840
                        1 -> 34838
                        4 -> 34841
                        5 -> 34837
                        6 -> 34836
                        else -> throw IllegalArgumentException()
                    }
                }
                else -> throw IllegalArgumentException()
            }
        }
    }
}
