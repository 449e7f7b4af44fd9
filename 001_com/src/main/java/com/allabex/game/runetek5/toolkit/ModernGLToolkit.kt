package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.client.features.SceneTargetToolkit
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.modern.batch.ModelCache
import com.allabex.game.runetek5.graphics.modern.debug.GeometryDiff
import com.allabex.game.runetek5.graphics.modern.framebuffer.Framebuffer
import com.allabex.game.runetek5.graphics.modern.grass.GrassRenderer
import com.allabex.game.runetek5.graphics.modern.material.TextureScroll
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffects
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneLook
import com.allabex.game.runetek5.graphics.modern.postprocess.SunHandover
import com.allabex.game.runetek5.graphics.modern.renderer.ModernFontRenderer
import com.allabex.game.runetek5.graphics.modern.renderer.ModernGroundRenderer
import com.allabex.game.runetek5.graphics.modern.renderer.ModernSpriteRenderer
import com.allabex.game.runetek5.graphics.modern.renderer.ModernSurfaceMaskRenderer
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowContinuity
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadows
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.graphics.sprite.ModernSpriteGL
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.opengl.GroundMaterialGL
import java.awt.Canvas

/**
 * Render mode 3: the GL toolkit drawing through the modern (shader) renderers. 2D draws go into the
 * sprite batch, ground layers through [ModernGroundRenderer] on the ground's own vertex buffer;
 * translucent ground layers are held back and drawn by [drawTranslucentPass] before the 2D pass.
 * Region loads stage ground buffers and material textures ahead of the swap (the prebuild).
 * A scene (between [beginScene] and [endScene]) gets the sky behind its first ground layer; at its
 * end the grass, then [SceneEffects] (atmosphere, post effects, embers, ribbons, decals) with the
 * held translucent ground, and the sun's shadow map for the next frame.
 */
class ModernGLToolkit(canvas: Canvas, materials: MaterialProvider, multiSamples: Int) :
    OpenGlToolkit(canvas, materials, multiSamples), SceneTargetToolkit {

    /** A directed prebuild: the budget and byte cap, and the live footprint's inner box to skip. */
    class PrebuildPlan(
        @JvmField val generation: Int,
        @JvmField val budgetNs: Long,
        @JvmField val capBytes: Long,
        @JvmField val maxModels: Int,
        @JvmField val attach: Boolean,
        @JvmField val running: Boolean,
        @JvmField val innerMinX: Int,
        @JvmField val innerMinY: Int,
        @JvmField val innerMaxX: Int,
        @JvmField val innerMaxY: Int,
        @JvmField val centreX: Int,
        @JvmField val centreY: Int,
        @JvmField val prewarmTextures: Boolean,
    )

    /** A translucent ground layer held back for [drawTranslucentPass]. */
    private class HeldLayer(
        val ground: GroundGL, val indices: ByteArray, val count: Int,
        val textureHandle: Int, val textureScale: Float, val hasNormals: Boolean,
    )

    /** Null when the shaders could not be built; every sprite path then counts a skip. */
    var spriteRenderer: ModernSpriteRenderer? = null
        private set
    private var surfaceMaskRenderer: ModernSurfaceMaskRenderer? = null
    private var groundRenderer: ModernGroundRenderer? = null
    var grass: GrassRenderer? = null
        private set

    private val modelCache = ModelCache()
    private val prebuiltModels = HashMap<Long, ModelCache.CachedModel>()
    private val residentGrounds = LinkedHashSet<GroundGL>()
    private val preparedGeneration = HashMap<GroundGL, Int>()
    private val heldLayers = ArrayList<HeldLayer>()
    private var prebuildRaster = true
    private var prebuiltSets = 0
    private var expiredSets = 0

    /** Material ids the last finished frame's ground walk drew, in draw order. */
    var lastWalkMaterials: Set<Int> = emptySet()
        private set
    private val walkMaterials = LinkedHashSet<Int>()

    /** Retained static-scene captures: all, priority ones, and the ones evicted again. */
    @JvmField var retainedCaptures = 0L
    @JvmField var retainedCapturesPriority = 0L
    @JvmField var retainedCapturesEvicted = 0L

    /** Legacy draw paths skipped under this toolkit, per call site. */
    private val legacySkips = HashMap<String, Long>()

    /** The scene's sky, atmosphere and post effects. */
    private val effects = SceneEffects()
    private val sunHandover = SunHandover()
    private val sunShadows = SunShadows()
    private val shadowContinuity = SunShadowContinuity()
    private val sunShadow = SunShadowState()
    private val sceneSun = FloatArray(3)
    private val shadowFocus = FloatArray(3)

    /**
     * The scene target (colour and the depth-stencil the effects copy), the framebuffer the scene
     * goes back to, the window's viewport that the scene's projection covers and the game area in it.
     */
    private var sceneTarget: Framebuffer? = null
    private var sceneWindow = 0
    private val sceneViewport = IntArray(4)
    private val sceneArea = IntArray(4)

    /** Whether a scene is open, and whether its drawing has begun. */
    private var sceneOpen = false
    private var sceneDrawing = false

    init {
        // The shader renderers sample every sprite and surface as a 0..1 GL_TEXTURE_2D: 2D textures
        // take their own non-power-of-two sizes here, never a rectangle texture addressed in texels.
        framebufferObjectSupported = true
        // A renderer that fails to build leaves itself and those after it null; the ones built
        // before it stay.
        try {
            spriteRenderer = ModernSpriteRenderer().also { it.initialize() }
            surfaceMaskRenderer = ModernSurfaceMaskRenderer().also { it.initialize() }
            groundRenderer = ModernGroundRenderer().also { it.initialize() }
            grass = GrassRenderer()
            // The ground renderer reads the same shadow state that each scene end publishes into.
            groundRenderer?.sunShadow = sunShadow
        } catch (e: RuntimeException) {
            System.err.println("[ModernGL] modern renderers unavailable: $e")
        }
    }

    val isModernRenderingActive: Boolean
        get() = spriteRenderer?.isReady() == true

    /**
     * Without a display the image producer's size is used.
     */
    private val screenWidth: Int get() = display?.getWidth() ?: imageProducerWidth
    private val screenHeight: Int get() = display?.getHeight() ?: imageProducerHeight

    /** Everything still batched reaches the frame before it is presented. */
    override fun render() {
        flushAllPendingDraws()
        // A frame without ground (login, loading) keeps the previous walk.
        if (walkMaterials.isNotEmpty()) {
            // Copied because walkMaterials is cleared for the next frame.
            lastWalkMaterials = LinkedHashSet(walkMaterials)
            walkMaterials.clear()
        }
        super.render()
    }

    override fun shutdown() {
        dropSceneTarget()
        effects.destroy()
        sunShadows.destroy()
        dropPrebuiltGeometry()
        modelCache.clear()
        grass?.release()
        groundRenderer?.destroy()
        surfaceMaskRenderer?.destroy()
        spriteRenderer?.destroy()
        super.shutdown()
    }

    override fun generateEmptySprite(width: Int, height: Int, transparent: Boolean, mipmapped: Boolean): NativeSprite =
        ModernSpriteGL(this, width, height, transparent)

    override fun createNativeSprite(pixels: IntArray, defaultBackgroundColor: Int, width: Int, useWidth: Int, useHeight: Int, hasAlpha: Boolean): NativeSprite =
        ModernSpriteGL(this, useWidth, useHeight, pixels, defaultBackgroundColor, width)

    override fun createNativeSprite(width: Int, height: Int, textureWidth: Int, textureHeight: Int, hasAlpha: Boolean): NativeSprite =
        ModernSpriteGL(this, width, height, textureWidth, textureHeight)

    override fun createFontRenderer(fontMetrics: FontMetrics?, spriteTypes: Array<SpriteType>?, isPlain: Boolean): AbstractFontRenderer =
        ModernFontRenderer(this, fontMetrics!!, spriteTypes!!, isPlain)

    /** The open sprite batch, or null when the shaders are missing and the GL path draws instead. */
    private fun shapeBatch(): ModernSpriteRenderer? {
        if (!isModernRenderingActive) return null
        ensureSpriteBatchForFont()
        return spriteRenderer
    }

    override fun drawFilledRectangle(x: Int, y: Int, width: Int, height: Int, colorArgb: Int, blendMode: Int) {
        // The batch call returns Unit, which is never null, so the base toolkit draws only when
        // there is no batch.
        shapeBatch()?.drawFilledRect(x, y, width, height, colorArgb, blendMode)
            ?: super.drawFilledRectangle(x, y, width, height, colorArgb, blendMode)
    }

    override fun drawRectangleOutline(x: Int, y: Int, width: Int, height: Int, colorArgb: Int, blendMode: Int) {
        shapeBatch()?.drawRectOutline(x, y, width, height, colorArgb, blendMode)
            ?: super.drawRectangleOutline(x, y, width, height, colorArgb, blendMode)
    }

    override fun drawTransparentHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int) {
        shapeBatch()?.drawHorizontalLine(x, y, width, colorArgb, blendMode)
            ?: super.drawTransparentHorizontalLine(x, y, width, colorArgb, blendMode)
    }

    override fun drawTransparentVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int, blendMode: Int) {
        shapeBatch()?.drawVerticalLine(x, y, height, colorArgb, blendMode)
            ?: super.drawTransparentVerticalLine(x, y, height, colorArgb, blendMode)
    }

    // The scissor box applies when a batch is drawn, so quads batched under the old clip go first.
    override fun setClipping(left: Int, top: Int, right: Int, bottom: Int) {
        spriteRenderer?.flush("clip")
        super.setClipping(left, top, right, bottom)
    }

    override fun expandClipping(left: Int, top: Int, right: Int, bottom: Int) {
        spriteRenderer?.flush("clip")
        super.expandClipping(left, top, right, bottom)
    }

    override fun resetClipping() {
        spriteRenderer?.flush("clip")
        super.resetClipping()
    }

    fun countLegacySkip(callsite: String) {
        legacySkips.merge(callsite, 1L, ModernGLToolkitCountLegacySkipClosure)
    }

    /** Opens the sprite batch for 2D drawing; the scene drawn so far is finished first, under it. */
    fun ensureSpriteBatchForFont() {
        val sr = spriteRenderer ?: return
        if (sr.isBatching()) return
        // The open scene is finished and copied back first, so the 2D batch draws over it.
        if (sceneDrawing) endScene()
        drawTranslucentPass()
        // The batch turns depth test and writes off behind the toolkit's back; its cached state is
        // told so, or the scene's depth clear and setup after it skip the calls that turn them on.
        toggleZbuffer(false)
        setDepthMask(false)
        sr.begin(screenWidth, screenHeight)
    }

    /** Draws everything still batched, so the framebuffer holds the whole frame so far. */
    fun flushAllPendingDraws() {
        // endScene draws the held translucent ground inside the effects; the pass after it catches
        // layers held outside a scene.
        endScene()
        drawTranslucentPass()
        closeBatches()
    }

    /**
     * Closes the ground and sprite batches for the fixed-function draws after them (a model's). An
     * open scene stays open, its drawing begun (the sky behind), so the model goes into the scene target.
     */
    fun closeBatches() {
        // An open scene gets its sky before any model draw lands in it.
        beginSceneDrawing()
        groundRenderer?.closeGroundBatch()
        spriteRenderer?.end()
        // The batches bound their own programs, array buffers and texture units: the fixed-function
        // draws after them run with none, on the toolkit's own unit, and bind their buffers again.
        GLWrapper.useProgram(0)
        GLWrapper.activeTexture(GLWrapper.GL_TEXTURE0 + glTexturesCursorPos)
        resetClientArrayCache()
        currentArrayBuffer = null
        currentElementsBuffer = null
    }

    fun drawSurfaceMaskedQuad(
        baseHandle: Int, maskHandle: Int,
        x0: Float, y0: Float, b0u: Float, b0v: Float, m0u: Float, m0v: Float,
        x1: Float, y1: Float, b1u: Float, b1v: Float, m1u: Float, m1v: Float,
        x2: Float, y2: Float, b2u: Float, b2v: Float, m2u: Float, m2v: Float,
        x3: Float, y3: Float, b3u: Float, b3v: Float, m3u: Float, m3v: Float,
        baseLinearFilter: Boolean? = null,
    ): Boolean {
        val mask = surfaceMaskRenderer ?: return false
        // The masked quad has its own shader, so the sprites batched before it are drawn first.
        spriteRenderer?.flush("surface mask")
        mask.drawMaskedQuad(
            baseHandle, maskHandle, screenWidth, screenHeight,
            x0, y0, b0u, b0v, m0u, m0v, x1, y1, b1u, b1v, m1u, m1v,
            x2, y2, b2u, b2v, m2u, m2v, x3, y3, b3u, b3v, m3u, m3v, baseLinearFilter,
        )
        return true
    }

    private fun material(materialId: Int): MaterialType? =
        if (materialId < 0) null else materialProvider?.getMaterial(materialId)

    fun lookupTextureHandle(materialId: Int): Int =
        if (materialId < 0) 0 else textureCache?.get(materialId)?.activeHandle ?: 0

    fun lookupCombineMode(materialId: Int): Int = material(materialId)?.combineMode ?: 0

    fun lookupTextureScroll(materialId: Int): Int = material(materialId)?.let { TextureScroll.pack(it) } ?: TextureScroll.NONE

    /** Blended as MaterialAdapter decides: a partial or negative alpha, or an HDR material. */
    fun materialNeedsBlend(materialId: Int): Boolean {
        val m = material(materialId) ?: return false
        return m.alpha < 0 || (m.alpha and 0xFF) in 1..254 || m.hdr
    }

    /** The texture is built with alpha unless it got the opaque (z-buffer) hint, as in the texture cache. */
    fun materialTextureHasAlpha(materialId: Int): Boolean {
        val m = material(materialId) ?: return false
        return !(m.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(m.effectId))
    }

    /**
     * Draws one ground material layer: the tiles' triangles whose function-mask bits are set, from
     * the ground's staged vertex buffer. Translucent layers are held for [drawTranslucentPass].
     */
    fun renderGroundMaterialModern(
        layer: GroundMaterialGL, ground: GroundGL, tileIndices: IntArray, tileCount: Int,
        functionMask: IntArray, materialId: Int, textureScale: Float, hasNormals: Boolean,
    ): Boolean {
        val gr = groundRenderer ?: return false
        beginSceneDrawing()
        // A ground not yet staged is staged here with no deadline; while it has no vertex buffer
        // the layer is not drawn.
        if (ground.modernVboId == 0 && !stageGroundVbo(ground, Long.MAX_VALUE, Int.MAX_VALUE)) return false
        var count = 0
        val out = java.io.ByteArrayOutputStream()
        for (t in 0 until tileCount) {
            val tile = tileIndices[t]
            val tris = ground.materialIndices[tile] ?: continue
            val mask = functionMask[tile]
            var i = 0
            while (i + 2 < tris.size) {
                // Bit n of the tile's mask selects the tile's n-th triangle.
                if (mask and (1 shl (i / 3)) != 0) {
                    for (k in 0..2) {
                        val v = tris[i + k].toInt()
                        // Indices are written as 16-bit little-endian pairs; write keeps the low 8
                        // bits, so index 300 gives 0x2C then 0x01.
                        out.write(v)
                        out.write(v shr 8)
                    }
                    count += 3
                }
                i += 3
            }
        }
        // When nothing is drawn the ground keeps its prebuild generation and can still expire with
        // it.
        if (count == 0) return false
        // A drawn ground is live: it no longer expires with its prebuild.
        preparedGeneration -= ground
        walkMaterials += materialId
        val handle = lookupTextureHandle(materialId)
        val bytes = out.toByteArray()
        val layerDraw = HeldLayer(ground, bytes, count, handle, textureScale, hasNormals)
        // Blended layers wait so they are drawn after the opaque geometry, inside the effects
        // pass.
        if (materialNeedsBlend(materialId)) heldLayers += layerDraw else drawGroundLayer(gr, layerDraw)
        return true
    }

    private fun drawGroundLayer(gr: ModernGroundRenderer, h: HeldLayer) {
        // A ground without a vertex buffer is skipped.
        val buffer = h.ground.vertexBuffer?.buffer ?: return
        // The ground shader replaces the sprite one: batched sprites are drawn and the batch closed.
        spriteRenderer?.end()
        gr.renderWithExternalVBOs(
            h.ground.modernVboId, buffer.stride, h.ground.textureBuffer?.size ?: 2, h.indices, h.indices.size, h.count,
            h.textureHandle, h.textureScale, h.hasNormals, viewProjectionMatrix, false,
        )
    }

    /** Draws the translucent ground layers held back this frame, in the order they came. */
    fun drawTranslucentPass() {
        val gr = groundRenderer
        if (heldLayers.isEmpty() || gr == null) return
        for (h in heldLayers) drawGroundLayer(gr, h)
        // The held layers are drawn once only; the list is emptied after the batch closes.
        gr.closeGroundBatch()
        heldLayers.clear()
    }

    /**
     * Opens a scene, drawn into the scene target for [endScene] to copy back over the game area;
     * the geometry diff (-Dgeodiff) runs at the first scene after the configs load.
     */
    override fun beginScene(x: Int, y: Int, width: Int, height: Int) {
        GeometryDiff.runOnce(this)
        val display = display ?: return
        // The scene's projection spans the display (centred on the game area), and so do the effects.
        sceneViewport[0] = viewportOffsetX
        sceneViewport[1] = viewportOffsetY
        sceneViewport[2] = display.getWidth()
        sceneViewport[3] = display.getHeight()
        sceneArea[0] = viewportOffsetX + x
        // GL rows count from the bottom: with a display 600 high, y 100 and height 300, the area
        // starts at row 200 (plus the offset).
        sceneArea[1] = viewportOffsetY + display.getHeight() - y - height
        sceneArea[2] = width
        sceneArea[3] = height
        // The framebuffer bound now is where the scene is copied back and drawing resumes.
        sceneWindow = GLWrapper.getInteger(GLWrapper.GL_DRAW_FRAMEBUFFER_BINDING)
        val targetWidth = viewportOffsetX + display.getWidth()
        val targetHeight = viewportOffsetY + display.getHeight()
        // The target matches the window's size including the offset, so it is rebuilt whenever
        // that changes.
        if (sceneTarget.let { it == null || it.width != targetWidth || it.height != targetHeight }) {
            dropSceneTarget()
            // Without a complete target the scene is drawn straight into the window.
            sceneTarget = Framebuffer(targetWidth, targetHeight).addColorAttachment().addDepthRenderbuffer().takeIf { it.create() }
        }
        GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, sceneTarget?.id ?: sceneWindow)
        sceneOpen = true
    }

    /** The scene's first ground layer: the camera is set and nothing drawn yet, so the sky goes first. */
    private fun beginSceneDrawing() {
        // Runs once per scene, at the first draw that needs the scene begun.
        if (!sceneOpen || sceneDrawing) return
        sceneDrawing = true
        spriteRenderer?.end()
        effects.captureScene(viewProjectionMatrix.elements, viewMatrix44.elements, currentModelMatrix.elements)
        effects.drawSky(sceneViewport, GLWrapper.isEnabled(GLWrapper.GL_DEPTH_TEST), GLWrapper.isEnabled(GLWrapper.GL_BLEND))
        // Without grass there is no grass view to fill.
        val grassView = grass?.frame?.viewProjection ?: return
        viewProjectionMatrix.elements.copyInto(grassView)
        // Clip y flipped, as the modern programs take it.
        for (i in 1..13 step 4) grassView[i] = -grassView[i]
    }

    /** Ends the scene: its drawing is finished, and the scene target copied back over the game area. */
    override fun endScene() {
        if (!sceneOpen) return
        // Cleared first, so a nested call through ensureSpriteBatchForFont or flushAllPendingDraws
        // returns at once.
        sceneOpen = false
        val target = sceneTarget?.id ?: sceneWindow
        if (sceneDrawing) drawSceneEnd(target)
        sceneDrawing = false
        // The target shares the window's layout, so the game area is copied at the same
        // coordinates and size; nearest filtering loses nothing.
        if (target != sceneWindow) {
            GLWrapper.bindFramebuffer(GLWrapper.GL_READ_FRAMEBUFFER, target)
            GLWrapper.bindFramebuffer(GLWrapper.GL_DRAW_FRAMEBUFFER, sceneWindow)
            val (x, y, width, height) = sceneArea
            GLWrapper.blitFramebuffer(x, y, x + width, y + height, x, y, x + width, y + height, GLWrapper.GL_COLOR_BUFFER_BIT, GLWrapper.GL_NEAREST)
            GLWrapper.bindFramebuffer(GLWrapper.GL_FRAMEBUFFER, sceneWindow)
        }
        // The effects leave depth testing off behind the toolkit's cached state.
        toggleZbuffer(false)
    }

    /** The grass, the effects over it with the held translucent ground, then the sun's shadow map for the next frame. */
    private fun drawSceneEnd(target: Int) {
        // The ground batch is closed before the grass binds its own program.
        groundRenderer?.closeGroundBatch()
        // The passes write alpha as it comes: no blending, and no alpha test dropping the open sky.
        setBlendMode(0)
        val camera = SceneLook.cameraPosition
        val player = PlayerUpdate.MY_PLAYER?.getAbsolutePosition()?.coords
        effects.sunDirectionInto(sceneSun)
        grass?.let {
            it.frame.cameraX = camera[0]
            it.frame.cameraY = camera[1]
            it.frame.cameraZ = camera[2]
            // NaN marks a missing player for the grass.
            it.frame.playerX = player?.x ?: Float.NaN
            it.frame.playerZ = player?.z ?: Float.NaN
            sceneSun.copyInto(it.frame.sunDirection)
            it.draw(sunShadow)
        }
        // The effects read from and write to the same target.
        effects.apply(target, target, sceneViewport[0] + sceneViewport[2], sceneViewport[1] + sceneViewport[3], sceneViewport) {
            // The effects turn depth testing and blending off; the translucent ground is drawn with both.
            GLWrapper.enable(GLWrapper.GL_DEPTH_TEST)
            GLWrapper.enable(GLWrapper.GL_BLEND)
            drawTranslucentPass()
        }
        // The map is cast around the player (else ahead of the camera), unless a jump holds the last one.
        effects.focusAhead(shadowFocus, 1f, 0f)
        val casting = SceneEffectSettings.shadows
        val hold = shadowContinuity.shouldHold(
            player?.x ?: Float.NaN, player?.z ?: Float.NaN, camera[0], camera[2],
            shadowFocus[0] - camera[0], shadowFocus[2] - camera[2], casting, sunShadows.newestTexture != 0,
        )
        if (player != null) {
            shadowFocus[0] = player.x
            shadowFocus[1] = player.y
            shadowFocus[2] = player.z
        }
        if (casting && !hold && sunShadows.begin(sceneSun, shadowFocus[0], shadowFocus[1], shadowFocus[2], SceneEffectSettings.shadowRangeTiles * 512f)) {
            sunShadows.drawCasters { grass?.drawShadow(it) }
            sunShadows.end()
        }
        // Published every frame, even when held; with shadows off the strength is 0.
        sunShadows.publish(sunShadow, if (casting) SceneEffectSettings.shadowStrength else 0f)
    }

    override fun dropSceneTarget() {
        sceneTarget?.destroy()
        sceneTarget = null
    }

    /** The sun of the modern scene follows render.sunelevation and render.sunazimuth, eased on a change. */
    override fun setSceneAtmosphere(
        fogColour: Int, fogDepth: Int, sunColour: Int, sunX: Float, sunY: Float, sunZ: Float,
        mapTilesX: Int, mapTilesY: Int, skybox: Boolean, underground: Boolean,
    ) {
        val sun = sunHandover.update(SceneEffectSettings.sunElevation, SceneEffectSettings.sunAzimuth, System.nanoTime())
        effects.setAtmosphere(fogColour, fogDepth, sunColour, sun[0], sun[1], sun[2], mapTilesX, mapTilesY, skybox, underground)
    }

    /**
     * Makes the ground's vertex buffer resident for the modern path. The ground uploads its own
     * buffer when it is built, so staging adopts that buffer; false while it has none yet.
     */
    fun stageGroundVbo(ground: GroundGL, deadlineNs: Long, sliceBytes: Int): Boolean {
        if (ground.modernVboId != 0) return true
        val id = ground.vertexBuffer?.buffer?.id ?: 0
        // Staging only adopts the ground's existing buffer; the deadline and slice size only
        // decide whether it may happen now.
        if (id == 0 || sliceBytes <= 0 || System.nanoTime() > deadlineNs) return false
        ground.modernVboId = id
        residentGrounds += ground
        return true
    }

    fun releaseGroundVbo(ground: GroundGL) {
        ground.modernVboId = 0
        residentGrounds -= ground
        preparedGeneration -= ground
    }

    /** Releases the staged grounds not in [keep]; returns how many. */
    fun pruneResidentGroundVbos(keep: Set<Any>): Int {
        // Collected first, because releasing removes from residentGrounds.
        val drop = residentGrounds.filter { it !in keep }
        drop.forEach(::releaseGroundVbo)
        return drop.size
    }

    fun residentGroundCount(): Int = residentGrounds.size

    /** 0: the texture was resident, 1: uploaded now, 2: it could not be made. */
    fun prewarmTexture(materialId: Int): Int {
        val cache = textureCache ?: return 2
        // The node map is read directly so the check uploads nothing; the indexed get below may
        // build the texture.
        if (cache.textureCache.nodeMap.get(materialId)?.getValue() != null) return 0
        return if (cache[materialId] != null) 1 else 2
    }

    fun groundRendererForShadows(): ModernGroundRenderer? = groundRenderer

    /** A ground with water layers (feature bit 3, water fog) draws HD water. */
    fun groundHasHdWater(ground: Ground?): Boolean = ground is GroundGL && (ground.waterFunctionMask and 8) != 0

    private fun sceneGrounds(scene: Scene): List<GroundGL> =
        (scene.surfaceHeightmap.asList() + (scene.underwaterHeightmap?.asList() ?: emptyList())).filterIsInstance<GroundGL>()

    /** Stages the scene's grounds and their textures inside [budgetNs]; returns how many it staged. */
    private fun prebuild(scene: Scene, budgetNs: Long, maxItems: Int, generation: Int, textures: Boolean): Int {
        val deadline = System.nanoTime() + budgetNs
        var done = 0
        for (g in sceneGrounds(scene)) {
            // The budget and item count are checked per ground; grounds already staged do not
            // count.
            if (done >= maxItems || System.nanoTime() >= deadline) break
            if (g.modernVboId == 0 && stageGroundVbo(g, deadline, Int.MAX_VALUE)) {
                // Undirected prebuilds record generation -1, which expirePrebuilt (range
                // 0..generation) never releases.
                preparedGeneration[g] = generation
                done++
            }
            if (!textures) continue
            g.goundMaterialNodes?.forEach { layer ->
                if (layer != null && System.nanoTime() < deadline) prewarmTexture(layer.materialId)
            }
        }
        if (done > 0) prebuiltSets++
        return done
    }

    fun zoneStageStep(scene: Scene, budgetNs: Long) {
        prebuild(scene, budgetNs, Int.MAX_VALUE, -1, false)
    }

    fun setPrebuildRaster(raster: Boolean) {
        prebuildRaster = raster
    }

    fun hasWarmModelCache(): Boolean = modelCache.getSize() > 0 || residentGrounds.isNotEmpty()

    fun prebuildSceneGeometry(scene: Scene, budgetNs: Long, maxModels: Int): Int =
        prebuild(scene, budgetNs, maxModels, -1, !prebuildRaster)

    fun prebuildSceneDirected(scene: Scene, plan: PrebuildPlan): Int =
        prebuild(scene, plan.budgetNs, plan.maxModels, plan.generation, plan.prewarmTextures)

    /** Geometry built ahead of time for [key], handed over once. */
    fun takePrebuiltGeometry(model: ModelGL, key: Long): ModelCache.CachedModel? = prebuiltModels.remove(key)

    fun dropPrebuiltGeometry() {
        prebuiltModels.values.forEach { it.free() }
        prebuiltModels.clear()
        // Copied, because releasing removes from preparedGeneration.
        preparedGeneration.keys.toList().forEach(::releaseGroundVbo)
    }

    /** Moves prebuilt models into the model cache inside [budgetNs]. */
    fun pumpPrebuiltGeometry(budgetNs: Long) {
        val deadline = System.nanoTime() + budgetNs
        val it = prebuiltModels.entries.iterator()
        while (it.hasNext() && System.nanoTime() < deadline) {
            val (key, cached) = it.next()
            modelCache.getOrCreate(cached, key) { cached }
            // The entry leaves the pending map once handed to the cache.
            it.remove()
        }
    }

    fun publishPrebuildSnapshot() {
        modelCache.publishKeySnapshot()
    }

    /** Releases the grounds staged by [generation] or an earlier directed prebuild that were never drawn. */
    fun expirePrebuilt(generation: Int) {
        // Copied before releasing for the same reason; negative generations are never selected.
        val stale = preparedGeneration.filterValues { it in 0..generation }.keys.toList()
        stale.forEach(::releaseGroundVbo)
        if (stale.isNotEmpty()) expiredSets++
    }

    fun prebuiltStatistics(): String =
        "prebuiltSets=$prebuiltSets expired=$expiredSets residentGrounds=${residentGrounds.size} " +
            "pendingModels=${prebuiltModels.size} modelCache=${modelCache.getSize()} skips=${legacySkips.values.sum()}"

    /** Grows the model cache to hold one entry per four tiles of the scene. */
    fun sizeModelCacheForScene(sizeX: Int, sizeY: Int) {
        // A 104 by 104 scene gives 2704 entries and a byte limit of 2704 × 24 KiB = 66,453,504.
        val entries = sizeX * sizeY / 4
        modelCache.growLimits(entries, entries * 24L * 1024L)
    }

    companion object {
        @JvmStatic
        fun createToolkit(canvas: Canvas?, materialProvider: MaterialProvider?, multiSamples: Int): AbstractToolkit =
            ModernGLToolkit(canvas!!, materialProvider!!, multiSamples)
    }
}
