package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.HdSettings
import com.allabex.game.runetek5.client.features.SceneTargetToolkit
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.hd.content.HdContent
import com.allabex.game.runetek5.graphics.hd.content.HdMaterialProvider
import com.allabex.game.runetek5.graphics.hd.gl.GlState
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.hd.scene.HdFeatures
import com.allabex.game.runetek5.graphics.hd.scene.HdFrameUniforms
import com.allabex.game.runetek5.graphics.hd.scene.HdGpuParticles
import com.allabex.game.runetek5.graphics.hd.scene.HdMaterialMaps
import com.allabex.game.runetek5.graphics.hd.scene.HdPost
import com.allabex.game.runetek5.graphics.hd.scene.HdSceneRenderer
import com.allabex.game.runetek5.graphics.hd.scene.HdSoftParticles
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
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

    /** The HD frame's uniform block: hdFeatures prepares it and it is uploaded at each scene's end. */
    val frameUniforms: HdFrameUniforms = HdFrameUniforms()

    /** The light emitters' particles, drawn over the scene with the soft particles' fade around them. */
    val gpuParticles: HdGpuParticles = HdGpuParticles()

    val softParticles: HdSoftParticles = HdSoftParticles()

    private var frameNumber = 0

    /**
     * Reading hdContent here runs loadAll during construction. A provider of any other type gets
     * no HD content.
     */
    init {
        // The HD materials (HdToolkit.create puts the provider in front of the game's) read the pack's content.
        (materialProvider as? HdMaterialProvider)?.content = hdContent
    }

    /**
     * HdGl's state on this toolkit's context, made the first time the context is attached (in
     * OpenGlToolkit's constructor, before this class's initializers run) and set again on each attach.
     */
    private lateinit var hdGlState: GlState

    override fun attach() {
        super.attach()
        // hdGlState must stay lateinit with no initializer. This first runs inside OpenGlToolkit's
        // constructor, and an initializer would run later and replace the state made here.
        if (!::hdGlState.isInitialized) {
            hdGlState = HdGl.createState()
            // The context's first viewport is its window's size.
            val viewport = IntArray(4)
            OpenGL.glGetIntegerv(2978, viewport, 0)
            // The state is made current before resetWindowState, so the window size goes into it.
            HdGl.setState(hdGlState)
            HdGl.resetWindowState(viewport[2], viewport[3])
        }
        // HdGl holds one current state, so each attach makes this context's state current again.
        HdGl.setState(hdGlState)
    }

    /**
     * The HD material effects (on HdGl), which renderTexture loads in place of the GL ones; made on
     * first use, which is OpenGlToolkit's constructor (before this class's initializers run).
     */
    private lateinit var hdEffectManager: HdEffectManager
    val effects: HdEffectManager
        get() {
            // A by lazy delegate would still be null when the superclass constructor first reads
            // this, so the field is checked by hand.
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

    /** The post chain's output at the scene target's size, which endScene copies to the window. */
    private var postTarget: HdSceneTarget? = null

    /** The framebuffer pushed between beginScene and endScene, null outside a scene. */
    private var sceneDrawn: HdFramebuffer? = null

    private var sceneX = 0
    private var sceneY = 0
    private var sceneWidth = 0
    private var sceneHeight = 0

    /**
     * Begins the HD frame (its viewport and material maps) and, with the AA pipeline or an HD finishing
     * pass on, draws the scene into a target the display's size times --render-scale, multisampled
     * with --msaa's samples (else the game's), for endScene to resolve, finish and copy back.
     */
    override fun beginScene(x: Int, y: Int, width: Int, height: Int) {
        hdFeatures.beginFrame(this, x, y, width, height)
        materialMaps.prepare(hdContent)
        val display = display
        // Draws straight to the window when neither AA nor post processing is on, when the AA
        // pipeline has failed before, without framebuffer objects, or without a display.
        if (!(ClientFeatures.AA_PIPELINE || HdSettings.postProcessing()) || ClientFeatures.aaPipelineUnavailable || !extFramebufferObject || display == null) return
        val targetWidth = sceneTargetSize(display.getWidth())
        val targetHeight = sceneTargetSize(display.getHeight())
        // Negative sample counts become 0, which gives a single-sampled target.
        val samples = Math.max(0, ClientFeatures.sceneSamples(multiSamplesPreference))
        // 32856 = GL_RGBA8; under the tone map 35907 = GL_SRGB8_ALPHA8, so that the scene's colours
        // (drawn as the display shows them) read back linear, as the tone map takes them.
        val format = if (HdSettings.tonemap != 0) 35907 else 32856
        var target = sceneTarget
        // Rebuilt when the size, samples or format change. dropSceneTarget also frees the post
        // target and the SMAA filter, which endScene remakes at the new size.
        if (target == null || target.width != targetWidth || target.height != targetHeight || target.samples != samples || target.format != format) {
            dropSceneTarget()
            target = HdSceneTarget(this, targetWidth, targetHeight, samples, true, format)
            sceneTarget = target
            if (!target.complete) {
                dropSceneTarget()
                // The flag stays set, so later frames skip the pipeline instead of retrying.
                ClientFeatures.aaPipelineUnavailable = true
                printlnErr("client.msaa: the scene target is incomplete on this driver; drawing straight to the window")
                return
            }
        }
        // Kept for endScene, which copies this box back to the window.
        sceneX = x
        sceneY = y
        sceneWidth = width
        sceneHeight = height
        val drawn = target.target()!!
        pushTarget(drawn)
        // Set before the two calls below, whose overrides scale the viewport and scissor only
        // while sceneDrawn is non-null.
        sceneDrawn = drawn
        updateViewportAndCenter()
        defineScissorBox()
    }

    /**
     * Ends the HD frame over the scene, then resolves the scene target, runs the HD post chain (tone
     * map, grading, bloom) into the post target and SMAA over that when --smaa is on, and copies the
     * result to the window.
     */
    override fun endScene() {
        // The HD frame is drawn even when no target was pushed. Only the copy below needs one.
        drawFrame()
        val target = sceneTarget ?: return
        val drawn = sceneDrawn ?: return
        // Cleared before the copy, so windowScale and the viewport and scissor overrides go back
        // to the window's values.
        sceneDrawn = null
        popTarget(drawn)
        val width = target.width
        val height = target.height
        // 16384 = GL_COLOR_BUFFER_BIT, 9728 = GL_NEAREST, 9729 = GL_LINEAR
        val multisample = target.multisample
        if (multisample != null) {
            multisample.bindRead()
            target.resolve.bindDraw()
            // Resolves the samples into the single-sampled target of the same size. Nearest
            // filtering is enough for a 1:1 blit.
            HdGl.glBlitFramebufferEXT(0, 0, width, height, 0, 0, width, height, 16384, 9728)
            target.resolve.unbindDraw()
            multisample.unbindRead()
        }
        var source = target.resolve
        var colour = target.colour
        if (HdSettings.postProcessing()) {
            var post = postTarget
            if (post == null || post.width != width || post.height != height) {
                post?.release()
                post = HdSceneTarget(this, width, height, 0, true, 32856)
                postTarget = post
            }
            pushTarget(post.resolve)
            // Composed at the target's size. frameNumber counts the composed frames.
            hdPost.compose(HdGl.state.textures.get(colour.id)!!.id, width, height, 0, 0, width, height, frameNumber++)
            // Leaves no program bound for the fixed-function draws that follow.
            HdGl.glUseProgramObjectARB(0L)
            popTarget(post.resolve)
            source = post.resolve
            colour = post.colour
        }
        if (ClientFeatures.smaa) {
            val filter = smaaFilter ?: HdSmaaFilter(this).also { smaaFilter = it }
            if (filter.available) {
                filter.apply(colour, width, height)
                // When the filter is unavailable, the unfiltered image is copied instead.
                source = filter.outputTarget!!
            }
        }
        val display = display!!
        // Converts window coordinates to target texels. Example: a 1920-wide target over a
        // 1280-wide display gives 1.5.
        val scale = width.toDouble() / display.getWidth()
        val left = viewportOffsetX + sceneX
        // GL counts rows from the bottom. Example: display height 600, sceneY 10 and sceneHeight
        // 400 give 190 before the offset.
        val bottom = viewportOffsetY + display.getHeight() - sceneY - sceneHeight
        // The window's viewport and scissor box before the copy, which the scissor test clips: the
        // target's box would cut a window larger than the target (--scale) short.
        invalidateScissorCache()
        updateViewportAndCenter()
        defineScissorBox()
        source.bindRead()
        // 36009 is GL_DRAW_FRAMEBUFFER. The blit filters with nearest only when target and window
        // pixels match 1:1, and linearly otherwise.
        HdGl.glBindFramebufferEXT(36009, defaultFramebuffer())
        // Into the window at the client's scale (--scale), as the 2D drawn over it.
        HdGl.glBlitFramebufferEXT(
            (left * scale).toInt(), (bottom * scale).toInt(), ((left + sceneWidth) * scale).toInt(), ((bottom + sceneHeight) * scale).toInt(),
            toWindow(left), toWindow(bottom), toWindow(left + sceneWidth), toWindow(bottom + sceneHeight), 16384, if (scale == windowScale()) 9728 else 9729
        )
        source.unbindRead()
    }

    /**
     * The HD frame over the scene drawn since beginScene: the toolkit's projection, view, sun and
     * ambient go into HdGl's state, from which hdFeatures prepares the frame's uniforms; then the HD
     * scene's retained objects are drawn, the sky fills what the scene left at the far plane, and the
     * emitters' particles go over it, faded against a copy of the scene's depth.
     */
    private fun drawFrame() {
        setupMatrixRendering()
        val projection = FloatArray(16)
        // Read back after setupMatrixRendering has loaded the toolkit's projection.
        OpenGL.glGetFloatv(2983, projection, 0) // GL_PROJECTION_MATRIX
        // Pushed, so HdGl's own passes after the frame (SMAA's quads) find the matrices they left.
        HdGl.glMatrixMode(5889)
        HdGl.glPushMatrix()
        HdGl.glLoadMatrixf(projection, 0)
        HdGl.glMatrixMode(5888)
        HdGl.glPushMatrix()
        // The view matrix is loaded before the light, so GL_LIGHT0's position below is taken in
        // world space.
        HdGl.glLoadMatrixf(viewMatrix44.elements, 0)
        // GL_LIGHT0's position and diffuse, and the ambient, as the inherited sun updates set them.
        HdGl.glLightfv(16384, 4611, floatArrayOf(sunDirection[0], sunDirection[1], sunDirection[2], 0f), 0)
        HdGl.glLightfv(16384, 4609, floatArrayOf(sunColorIntensity * sunColorRed, sunColorIntensity * sunColorGreen, sunColorIntensity * sunColorBlue, 1f), 0)
        HdGl.glLightModelfv(2899, floatArrayOf(sunBrightness * sunColorRed, sunBrightness * sunColorGreen, sunBrightness * sunColorBlue, 1f), 0)
        HdGl.glEnable(16384)
        hdFeatures.prepare(this, frameUniforms)
        frameUniforms.upload(HdSettings.shadows)
        sceneRenderer.flushOpaque()
        sceneRenderer.endPass()
        if (HdSettings.sky) hdPost.drawSky(projection)
        val target = sceneTarget
        // The soft particles' fade is begun only while the scene target is bound, since it reads
        // that target's depth.
        if (sceneDrawn != null && target != null) softParticles.begin(target.width, target.height)
        gpuParticles.draw(hdFeatures.lights, hdFeatures.worldToView)
        softParticles.end()
        HdGl.glUseProgramObjectARB(0L)
        // Pops in the reverse order of the pushes, leaving GL_MODELVIEW current.
        HdGl.glPopMatrix()
        HdGl.glMatrixMode(5889)
        HdGl.glPopMatrix()
        HdGl.glMatrixMode(5888)
    }

    /**
     * The inherited fog update, whose values HdGl's state keeps for the HD frame. With the HD fog on,
     * the fog drawn is the frame's (its environment's colour and end, over a band of its depth in
     * tiles for every 10 tiles of the end, as HdFeatures scales it) in place of the game's.
     */
    override fun setFogRange() {
        super.setFogRange()
        // 2915 is GL_FOG_START, 2916 GL_FOG_END and 2918 GL_FOG_COLOR.
        HdGl.glFogf(2915, fogStartPosition)
        HdGl.glFogf(2916, fogEndPosition)
        HdGl.glFogfv(2918, BUFFER_4F, 0)
        val fog = hdFeatures.fog
        if (!HdSettings.fog || fog[4] <= 0f) return
        // Example: fog[3] 1 and an end of 5120 (10 tiles of 512) give a depth of 1 tile, so fog
        // starts at 4608. The factor stops growing at 90 tiles.
        val depth = fog[3] * Math.min(fog[4] / 512f, 90f) / 10f
        // The HD fog goes straight to OpenGL, over what super set, and never starts before
        // fogMinimumStartPosition.
        OpenGL.glFogf(2915, Math.max(fogMinimumStartPosition, fog[4] - depth * 512f))
        OpenGL.glFogf(2916, fog[4])
        OpenGL.glFogfv(2918, floatArrayOf(fog[0], fog[1], fog[2], 1f), 0)
    }

    /** The HD side of the cube maps: a generator over six materials' pixels. */
    override fun createCubeTexture(
        materialAtPositiveX: Int, materialAtNegativeX: Int, materialAtPositiveY: Int,
        materialAtNegativeY: Int, materialAtPositiveZ: Int, materialAtNegativeZ: Int
    ): AbstractCubeTextureGenerator {
        if (!arbTextureCubeMap) throw UnsupportedOperationException("Cube map not supported")
        return HdArbTextureCubeMapGenerator(this, materialAtPositiveX, materialAtNegativeX, materialAtPositiveY, materialAtNegativeY, materialAtPositiveZ, materialAtNegativeZ)
    }

    /** Blends two HD cube maps by alpha into a cube generator, as the GL toolkit blends its own. */
    override fun drawQuad(
        cubeTexA: AbstractCubeTextureGenerator?, cubeTexB: AbstractCubeTextureGenerator?,
        alpha: Float, previousResult: AbstractCubeTextureGenerator?
    ): AbstractCubeTextureGenerator? {
        val nearest = if (alpha < 0.5f) cubeTexA else cubeTexB
        // Without both inputs, cube maps or framebuffer objects, the input nearer by alpha is
        // returned unblended.
        if (cubeTexA == null || cubeTexB == null || !arbTextureCubeMap || !extFramebufferObject) return nearest
        val cubeA = (cubeTexA as HdEnvironmentSampler).cubeTexture ?: return nearest
        val cubeB = (cubeTexB as HdEnvironmentSampler).cubeTexture ?: return nearest
        val size = Math.max(cubeA.size, cubeB.size)
        // The previous result is reused only at the same size and only when it is neither input,
        // since the blend reads both inputs.
        val result = if (cubeTexA !== previousResult && cubeTexB !== previousResult && previousResult is HdCubeTextureGenerator && previousResult.size == size) {
            previousResult
        } else {
            HdCubeTextureGenerator(this, size)
        }
        // A failed blend also falls back to the nearer input.
        return if (result.blendCubeTextures(cubeA, alpha, cubeB)) result else nearest
    }

    /** The sun's cube map, which the HD reflecting materials sample. */
    override fun setSunCubeTexture(cubeTextureGenerator: AbstractCubeTextureGenerator?) {
        environmentSampler = cubeTextureGenerator as HdEnvironmentSampler?
    }

    override fun dropSceneTarget() {
        sceneTarget?.release()
        sceneTarget = null
        postTarget?.release()
        postTarget = null
        smaaFilter?.release()
        smaaFilter = null
    }

    /** The scene target is drawn at its own scale (the overrides below), not at the window's. */
    override fun windowScale(): Double = if (sceneDrawn != null) 1.0 else super.windowScale()

    /** While the scene target is bound, the viewport covers its pixels: the window's times the render scale. */
    override fun updateViewportAndCenter() {
        super.updateViewportAndCenter()
        val target = sceneTarget
        // Example: a 1280-wide display at render scale 1.5 gives a 1920-wide target, so a 1280 by
        // 720 viewport becomes 1920 by 1080.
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
        // ceil rounds partial pixels up. Example: 333 at scale 1.5 gives 500.
        for (i in 0 until 4) box[i] = Math.ceil(box[i] * scale).toInt()
    }

    fun setActiveTexture(texture: HdTexture?) {
        if (texture == null) {
            // Null unbinds only GL_TEXTURE_2D, and only while texturing is enabled.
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
        // Targets form a stack, and the newest one is bound.
        targets.add(target!!)
        target.bind()
    }

    fun popTarget(target: HdFramebuffer?) {
        // Only the top target may be popped. The one below it is then bound again.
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

    /**
     * Unknown types throw, unlike getBytesPerPixel, which falls back to 4.
     */
    fun getDataTypeSize(type: Int): Int = when (type) {
        5120, 5121 -> 1 // GL_BYTE, GL_UNSIGNED_BYTE
        5122, 5123, 5131 -> 2 // GL_SHORT, GL_UNSIGNED_SHORT, GL_HALF_FLOAT
        5124, 5125, 5126 -> 4 // GL_INT, GL_UNSIGNED_INT, GL_FLOAT
        5130 -> 8 // GL_DOUBLE
        else -> throw IllegalArgumentException("")
    }

    /** Selects the buffer read by copy-to-texture calls: the pushed HD target, else the back buffer. */
    fun beginReadFrame(x: Int, y: Int, width: Int, height: Int) {
        // 36008 is GL_READ_FRAMEBUFFER and 1029 GL_BACK.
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
        // A zoom of 0 or less counts as 1. Example: viewport width 800 and zoom 4 give a half
        // width of 102400.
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

        /**
         * The game's provider is wrapped in HdMaterialProvider, which the init block hands the HD
         * content.
         */
        @JvmStatic
        fun create(multiSamples: Int, canvas: Canvas?, textureSource: MaterialProvider?): HdToolkit =
            HdToolkit(canvas!!, HdMaterialProvider(textureSource!!), multiSamples)

        /**
         * Free video memory in MB from NVX_gpu_memory_info or ATI_meminfo on the current context,
         * or -1 when neither is available.
         */
        @JvmStatic
        fun freeVideoMemoryMb(): Int {
            // Any RuntimeException from the queries also gives -1. 7939 is GL_EXTENSIONS, and NVX
            // is checked first when both extensions are listed.
            return try {
                val extensions = HdGl.glGetString(7939) ?: return -1
                val out = IntArray(4)
                when {
                    extensions.contains("GL_NVX_gpu_memory_info") -> {
                        // The driver reports kilobytes, so shr 10 gives MB. Example: 4194304 KB is
                        // 4096 MB.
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
