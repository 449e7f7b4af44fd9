/*
 * Base class for the rendering backends. On construction it claims one of eight shared render-unit
 * slots. It tracks which display frames are drawn into, and declares the drawing, model, lighting,
 * bloom and sprite operations each backend implements. Each canvas maps to a delegating display:
 * setActiveCanvas picks the base one, while setDisplay and resizeDisplay push and pop up to four
 * direct displays above it, and display names the current target. renderFrame guards render()
 * against a disposed or replaced toolkit, and cleanupAndShutdown releases the slot, cleans up the
 * canvas producers and calls shutdown once. Short aliases forward to the abstract operations under
 * other names and argument orders, and the companion picks a backend by render mode, holds a
 * native library loader that may be set only once, and sizes the game viewport and field of view.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.client.Client
import org.openrs2.deob.annotation.OriginalMember
import org.openrs2.deob.annotation.OriginalArg
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.modern.debug.AutoLogin
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.imageproducer.AbstractDisplay
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.js5.library.INativeLibraryLoader
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.rendering.RenderInfo
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.FrameRenderException
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.utils.ColorUtil

import java.awt.Canvas
import java.util.Hashtable

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * materialProvider is kept exactly as passed in. Construction throws IllegalStateException when
 * all eight render-unit slots are already held.
 */
abstract class AbstractToolkit protected constructor(@JvmField val materialProvider: MaterialProvider?) :
    AutoCloseable {

    /**
     * Index of the slot this instance holds in ACTIVE_RENDER_UNITS. It is 0 to 7 once construction
     * succeeds, because the init block throws rather than leave it at -1.
     */
    @JvmField
    var renderId: Int = -1

    /**
     * The current drawing target: either delegatingDisplay or the top entry of directDisplays.
     * setActiveCanvas, setDisplay and resizeDisplay reassign it.
     */
    @JvmField
    var display: AbstractDisplay? = null

    /**
     * Base display of the active canvas, set by setActiveCanvas. resizeDisplay restores it as
     * display once the direct-display stack is empty.
     */
    @JvmField
    protected var delegatingDisplay: DelegatingDisplay? = null

    /**
     * Holds one producer per canvas. removeCanvas and cleanupAndShutdown call cleanup on the
     * entries, and the canvas methods throw RuntimeException for a canvas missing here.
     */
    @JvmField
    val canvasToProducerMap: Hashtable<Canvas, DelegatingDisplay> = Hashtable()

    /**
     * Index of the top entry in directDisplays, with -1 meaning the stack is empty. setDisplay and
     * resizeDisplay keep it between -1 and 3.
     */
    @JvmField
    var directDisplayCursorPosition: Int = -1

    /**
     * Storage for the direct-display stack. setDisplay refuses a fifth push, so four entries
     * suffice.
     */
    @JvmField
    val directDisplays = arrayOfNulls<DirectDisplay>(4)

    /**
     * Volatile so that a renderFrame running on another thread sees the flag that
     * cleanupAndShutdown sets.
     */
    @Volatile
    private var isDisposed = false

    init {
        // Claim the first free render unit slot
        for (index in 0 until 8) {
            // The first free slot wins: with slots 0 and 1 held, this instance takes renderId 2
            // and marks slot 2 as held.
            if (!ACTIVE_RENDER_UNITS[index]) {
                ACTIVE_RENDER_UNITS[index] = true
                renderId = index
                break
            }
        }
        // Reached only when all eight slots were already true.
        if (renderId == -1) {
            throw IllegalStateException("")
        }
    }

    abstract fun getRenderInfo(): RenderInfo

    @Throws(FrameRenderException::class)
    open fun renderFrame() {
        // Checked before AutoLogin.tick as well, so a disposed toolkit neither ticks nor renders.
        if (isDisposed) {
            return
        }

        // The disposed flag is checked again after the tick, because the toolkit may be shut down
        // or replaced (-Dautologin.toolkit) while the tick runs. Rendering a disposed or replaced
        // toolkit must not happen: its canvas is gone.
        AutoLogin.tick()
        if (isDisposed || this !== Renderers.activeToolkit) {
            return
        }

        // Only reached by the active toolkit while it is not disposed; backends draw the frame
        // here.
        render()
    }

    protected fun isDisposed(): Boolean = isDisposed

    abstract fun awaitRenderCompletion()

    @Synchronized
    fun cleanupAndShutdown() {
        // Later calls return at once, so the slot is freed and shutdown runs once per instance;
        // @Synchronized keeps concurrent callers from both passing this check.
        if (isDisposed) {
            return
        }
        // Set before any teardown so that a renderFrame in progress bails out at its second check.
        isDisposed = true
        // Frees the slot for the next toolkit constructed.
        ACTIVE_RENDER_UNITS[renderId] = false

        // Every registered producer is cleaned up, but the entries stay in the map.
        val canvasProducerMapping = canvasToProducerMap.keys()
        while (canvasProducerMapping.hasMoreElements()) {
            val canvas = canvasProducerMapping.nextElement()
            val producer = canvasToProducerMap[canvas]
            producer?.cleanup()
        }

        // Backend-specific teardown runs last, after all canvas producers are cleaned up.
        shutdown()
    }

    abstract fun shutdown()

    abstract fun animateTextures(delta: Int)

    abstract fun getOffheap(): Int

    /**
     * Lets a use block or try-with-resources end with the same one-time teardown.
     */
    override fun close() {
        cleanupAndShutdown()
    }

    abstract fun utilisesNativeHeap(): Boolean
    abstract fun hasShadows(): Boolean
    abstract fun hasBloomSupport(): Boolean
    abstract fun hasHardwareRendering(): Boolean
    abstract fun hasAntiAliasing(): Boolean
    abstract fun hasTextures(): Boolean
    abstract fun drawFilledRectangle(x: Int, y: Int, width: Int, height: Int, color: Int, type: Int)
    abstract fun replaceCanvasOnDisplayUpdate(): Boolean

    /**
     * Writes the width into index 0 and the height into index 1, so the array needs at least two
     * elements; without an active canvas both are 0.
     */
    open fun accumulateViewportDimensions(cacheInto: IntArray) {
        val delegating = delegatingDisplay
        if (delegating != null) {
            cacheInto[0] = delegating.getWidth()
            cacheInto[1] = delegating.getHeight()
        } else {
            cacheInto[1] = 0
            cacheInto[0] = 0
        }
    }

    /**
     * Does nothing for an unregistered canvas; otherwise the producer is cleaned up before its
     * entry is removed.
     */
    fun removeCanvas(canvas: Canvas) {
        if (canvasToProducerMap.containsKey(canvas)) {
            val producer = canvasToProducerMap[canvas]
            producer?.cleanup()
            canvasToProducerMap.remove(canvas)
        }
    }

    /**
     * A null producer throws RuntimeException. A canvas that already has an entry gets it
     * overwritten.
     */
    fun addImageProducer(canvas: Canvas, producer: DelegatingDisplay?) {
        if (producer == null) {
            throw RuntimeException()
        }
        canvasToProducerMap[canvas] = producer
    }

    /**
     * The canvas must already be registered through addImageProducer, addCanvas or
     * ensureImageproducerCreated, or this throws RuntimeException.
     */
    fun setActiveCanvas(canvas: Canvas) {
        val display = canvasToProducerMap[canvas] ?: throw RuntimeException()
        val delegating = display

        // Refuses to switch while direct displays are pushed: from the first push on, display is a
        // direct display rather than delegatingDisplay.
        if (directDisplayCursorPosition > 0 || delegatingDisplay != this.display) {
            throw RuntimeException()
        }
        // The outgoing target gets setDepthStencilSurface before the switch; setDisplay and
        // resizeDisplay follow the same pattern.
        this.display?.setDepthStencilSurface()
        // display moves to the new canvas only when no direct display is on top of the base.
        if (directDisplayCursorPosition < 0) {
            this.display = delegating as AbstractDisplay
        }
        // The new base display is reloaded after it is recorded.
        delegatingDisplay = delegating
        delegating.reload()
    }

    fun resizeGameCanvas(
        gameCanvas: Canvas,
        screenCanvasWidth: Int,
        screenCanvasHeight: Int
    ) {
        // An unregistered canvas throws RuntimeException. Only that canvas's producer is resized;
        // the active selection does not change.
        val display = canvasToProducerMap[gameCanvas]
        if (display == null) {
            throw RuntimeException()
        } else {
            val imageProducer = display as DelegatingDisplay
            imageProducer.resize(screenCanvasWidth, screenCanvasHeight)
        }
    }

    /**
     * Pops the direct-display stack. The argument must be the current top; anything else,
     * including any call on an empty stack, throws RuntimeException.
     */
    open fun resizeDisplay(directDisplay: DirectDisplay) {
        if (directDisplayCursorPosition < 0 || directDisplay != directDisplays[directDisplayCursorPosition]) {
            throw RuntimeException()
        } else {
            // Clears the top slot and then decrements. For example, with the cursor at 1, slot 1
            // becomes null, the cursor becomes 0 and directDisplays[0] becomes the target again.
            directDisplays[directDisplayCursorPosition--] = null
            directDisplay.setDepthStencilSurface()

            // The next display down becomes current and is reloaded; with none left, the base
            // delegating display takes over.
            if (directDisplayCursorPosition >= 0) {
                this.display = directDisplays[directDisplayCursorPosition] as AbstractDisplay?
                directDisplays[directDisplayCursorPosition]?.reload()
            } else {
                // With the stack empty, drawing returns to the active canvas's display.
                this.display = delegatingDisplay as AbstractDisplay?
                delegatingDisplay?.reload()
            }
        }
    }

    abstract fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay

    abstract fun getImageProducer(): DirectDisplay

    abstract fun getRenderBuffer(width: Int, height: Int): RenderBuffer

    abstract fun copyPixelRectangle(x: Int, y: Int, width: Int, height: Int): IntArray

    abstract fun renderLastFrame()

    abstract fun calculateViewportCenter()

    abstract fun resetDepthClippingMask()

    abstract fun resetClipping()

    abstract fun expandClipping(
        screenLeft: Int,
        screenTop: Int,
        screenRight: Int,
        screenBottom: Int
    )

    abstract fun getClipping(cacheInto: IntArray)

    abstract fun applyClearFlags(functionMask: Int, backgroundColorArgb: Int)

    /**
     * The default ignores all atmosphere settings; backends that use them override this.
     */
    open fun setSceneAtmosphere(
        fogColour: Int,
        fogDepth: Int,
        sunColour: Int,
        sunX: Float,
        sunY: Float,
        sunZ: Float,
        mapTilesX: Int,
        mapTilesY: Int,
        skybox: Boolean,
        underground: Boolean
    ) {
        // Default no-op
    }

    /**
     * Flag 3 combines flag 1 (the colour clear GA uses) with flag 2 (the depth clear ya uses),
     * filling both with fogColour.
     */
    open fun drawSky(fogColour: Int) {
        applyClearFlags(3, fogColour)
    }

    /**
     * The default does nothing.
     */
    open fun finishSceneGeometry() {}

    abstract fun setModelMatrix(matrix: Matrix44)

    /**
     * setClipping takes edges, so width and height are turned into right and bottom (areaX 10 with
     * width 20 gives right 30), while setDrawableArea keeps the width and height form.
     */
    open fun setPickMatrices(
        model: Matrix44,
        view: Matrix43,
        areaX: Int,
        areaY: Int,
        areaWidth: Int,
        areaHeight: Int
    ) {
        setModelMatrix(model)
        setViewMatrix(view)
        setClipping(areaX, areaY, areaX + areaWidth, areaY + areaHeight)
        setDrawableArea(areaX, areaY, areaWidth, areaHeight)
    }

    /**
     * The default does nothing; pickSerial below returns -1 by default.
     */
    open fun endPickPass() {}

    open fun pickSerial(): Long = -1

    /**
     * Fills with blend mode 1, the same mode the opaque helpers pass.
     */
    open fun clearPixels(x: Int, y: Int, width: Int, height: Int, color: Int) {
        drawFilledRectangle(x, y, width, height, color, 1)
    }

    /**
     * The opaque helpers all pass blend mode 1 to the transparent primitive.
     */
    fun drawOpaqueVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int) = 
        drawTransparentVerticalLine(x, y, height, colorArgb, 1)
        
    fun drawOpaqueLine(x: Int, y: Int, width: Int, height: Int, colorArgb: Int) =
        drawTransparentLine(x, y, width, height, colorArgb, 1)

    abstract fun drawRectangleOutline(x: Int, y: Int, width: Int, height: Int, color: Int, alpha: Int)
    abstract fun drawCircle(x: Int, y: Int, radius: Int, colorArgb: Int)
    abstract fun drawTransparentHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int)
    abstract fun drawTransparentVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int, blendMode: Int)
    abstract fun drawTransparentLine(x: Int, y: Int, width: Int, height: Int, color: Int, alpha: Int)

    abstract fun drawLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        colorArgb: Int,
        lineSpacing: Int,
        lineLength: Int,
        offset: Int
    )

    abstract fun isOnScreen(
        minX: Int,
        minY: Int,
        minZ: Int,
        maxX: Int,
        maxY: Int,
        maxZ: Int
    ): Int

    abstract fun getNativeMemory(capacity: Int): NativeMemoryNode?

    abstract fun setNativeHeap(nativeMemoryNode: NativeMemoryNode)

    /**
     * Transparent and not mipmapped.
     */
    fun generateEmptySprite(width: Int, height: Int) = 
        generateEmptySprite(width, height, true, false)

    abstract fun createNativeSprite(
        pixels: IntArray,
        defaultBackgroundColor: Int,
        width: Int,
        useWidth: Int,
        useHeight: Int,
        hasAlpha: Boolean
    ): NativeSprite

    abstract fun generateSprite(spriteType: SpriteType?, hasPalette: Boolean): NativeSprite

    abstract fun createFontRenderer(
        fontMetrics: FontMetrics?,
        spriteTypes: Array<SpriteType>?,
        isPlain: Boolean
    ): AbstractFontRenderer

    /** A font renderer whose glyphs take the colour they are drawn with. */
    fun createFontRenderer(fontMetrics: FontMetrics?, spriteTypes: Array<SpriteType>?): AbstractFontRenderer =
        createFontRenderer(fontMetrics, spriteTypes, true)

    abstract fun getScratchMatrix(): Matrix44
    abstract fun getRenderingMatrix(): Matrix43

    /** A reusable scratch matrix; every toolkit's getScratchMatrix() hands out this one. */
    @JvmField
    val scratchMatrix = Matrix44()

    /** A reusable model matrix; every toolkit's getRenderingMatrix() hands out this one. */
    @JvmField
    val renderingMatrix = Matrix43()

    abstract fun createModel(
        mesh: Mesh,
        functionMask: Int,
        preferenceMask: Int,
        ambient: Int,
        contrast: Int
    ): Model

    abstract fun mismatchingFunctionMask(functionMaskA: Int, functionMaskB: Int): Int
    abstract fun copyModelMatrix(): Matrix44
    abstract fun extendBuildArea(): Boolean
    /**
     * The default is always ready.
     */
    open fun readyForRendering(): Boolean = true
    abstract fun renderParticles(particleWrapper: ParticleWrapper)
    abstract fun setViewMatrix(viewMatrix: Matrix43)
    abstract fun copyViewMatrix(): Matrix43
    abstract fun setDepthBuffering(enabled: Boolean)
    abstract fun initialize()

    /**
     * Subclasses read the base display through this accessor, which can return null before any
     * setActiveCanvas.
     */
    protected open fun getDelegatingDisplay(): DelegatingDisplay? = delegatingDisplay

    abstract fun updateSun(brightness: Float)
    abstract fun applyLighting(
        color: Int,
        intensity: Float,
        antiIntensity: Float,
        positionX: Float,
        positionY: Float,
        positionZ: Float
    )
    abstract fun generateFlags()
    abstract fun getMaxLights(): Int
    abstract fun supportsFullscreen(): Boolean

    abstract fun createCubeTexture(
        materialAtPositiveX: Int,
        materialAtNegativeX: Int,
        materialAtPositiveY: Int,
        materialAtNegativeY: Int,
        materialAtPositiveZ: Int,
        materialAtNegativeZ: Int
    ): AbstractCubeTextureGenerator?

    abstract fun drawQuad(
        sourceA: AbstractCubeTextureGenerator?,
        sourceB: AbstractCubeTextureGenerator?,
        alpha: Float,
        existing: AbstractCubeTextureGenerator?
    ): AbstractCubeTextureGenerator?

    open fun drawMapCategory(x: Int, y: Int, radius: Int, colorArgb: Int) {
        // The default draws a plain circle; backends may override it.
        drawCircle(x, y, radius, colorArgb)
    }

    abstract fun bloomSupported(): Boolean
    abstract fun bloomEnabled(): Boolean

    open fun updateBloomFilter(whitepoint: Float, bloom: Float, brightpass: Float) {
        // The default forwards unchanged.
        setBloomFilter(whitepoint, bloom, brightpass)
    }

    abstract fun compositeBloomEffects()

    abstract fun addWater(waterTile: WaterTile)

    abstract fun addWaterTile(waterColor: Int, waterTile: WaterTile)

    abstract fun setSunCubeTexture(cubeTexture: AbstractCubeTextureGenerator?)

    abstract fun createGround(
        regionSizeX: Int,
        regionSizeY: Int,
        tileheightsCurrentLvl: Array<IntArray>,
        tileheightsNextLvl: Array<IntArray>,
        tileUnits: Int,
        floorFunctionMask: Int,
        waterFunctionMask: Int
    ): Ground

    abstract fun calculateProjection(width: Float, height: Float, length: Float, matrix: FloatArray)
    /**
     * The default is true; backends override it.
     */
    open fun usesFixedFunctionLights(): Boolean = true

    /**
     * Tests a zero-width column from (x, yLow, z) to (x, yHigh, z) using isOnScreen's min and max
     * corners.
     */
    open fun isColumnOnScreen(x: Int, z: Int, yLow: Int, yHigh: Int): Int {
        return isOnScreen(x, yLow, z, x, yHigh, z)
    }

    open fun isColumnRunOnScreen(
        x: Int,
        zs: IntArray,
        yLow: IntArray,
        yHigh: IntArray,
        out: IntArray,
        count: Int
    ) {
        // Handles count entries, so zs, yLow, yHigh and out must each have at least count
        // elements; out[i] gets column i's result.
        for (i in 0 until count) {
            out[i] = isColumnOnScreen(x, zs[i], yLow[i], yHigh[i])
        }
    }

    abstract fun debugModeChanged()
    abstract fun resetBloom()

    abstract fun drawThickLine(
        leftX: Int,
        topY: Int,
        rightX: Int,
        bottomY: Int,
        colorArgb: Int,
        lineWidth: Int,
        blendMode: Int
    )

    abstract fun setClipping(left: Int, top: Int, right: Int, bottom: Int)
    abstract fun onTilesDrawn()
    abstract fun computeWorldToScreen(x: Float, y: Float, z: Float, screenCoords: FloatArray)
    abstract fun calculateFog(color: Int, density: Int, offset: Int)

    fun getDisplay(): AbstractDisplay? = display

    /**
     * Only the first call for a canvas creates a display; later calls with other sizes change
     * nothing, and resizeGameCanvas does the resizing.
     */
    fun ensureImageproducerCreated(gameCanvas: Canvas, screenWidth: Int, screenHeight: Int) {
        if (!canvasToProducerMap.containsKey(gameCanvas)) {
            // Turns off AWT repainting before the display is attached.
            setIgnoreRepaint(gameCanvas)
            addImageProducer(gameCanvas, createDelegatingDisplay(gameCanvas, screenWidth, screenHeight))
        }
    }

    abstract fun beginBloomCapture(screenCanvasWidth: Int, screenCanvasHeight: Int)

    abstract fun clearRectangle(
        dimension: ComponentSurface,
        clipLeft: Int,
        clipTop: Int
    )

    abstract fun mergeFunctionMasks(functionMaskA: Int, functionMaskB: Int): Int

    abstract fun copyLights(lightCount: Int, lights: Array<PointLight?>?)

    /**
     * Uses background 0 and hasAlpha true; the overload below takes the same values with width
     * first.
     */
    fun createNativeSprite(
        pixels: IntArray,
        width: Int,
        useWidth: Int,
        useHeight: Int
    ): NativeSprite = createNativeSprite(pixels, 0, width, useWidth, useHeight, true)

    /** [createNativeSprite] with the row length first, as the minimap and sky callers pass it. */
    fun createNativeSprite(width: Int, pixels: IntArray, useWidth: Int, useHeight: Int): NativeSprite =
        createNativeSprite(pixels, 0, width, useWidth, useHeight, true)

    @Throws(FrameRenderException::class)
    abstract fun render()

    /**
     * Draws an outline, not a fill, with blend mode 1.
     */
    fun drawOpaqueRectangle(x: Int, y: Int, width: Int, height: Int, color: Int) =
        drawRectangleOutline(x, y, width, height, color, 1)

    abstract fun drawTexturedLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        color: Int,
        surface: ComponentSurface,
        clipLeft: Int,
        clipTop: Int,
        lineSpacing: Int,
        lineLength: Int,
        offset: Int
    )

    abstract fun resetTextureState()
    abstract fun setBloomFilter(whitepoint: Float, bloom: Float, brightpass: Float)

    /**
     * The default builds a plain PointLight from the arguments.
     */
    open fun createPointLight(x: Int, y: Int, z: Int, size2d: Int, color: Int): PointLight? {
        return PointLight(x, y, z, size2d, color)
    }

    abstract fun setDrawableArea(x: Int, y: Int, width: Int, height: Int)

    abstract fun createComponentSurface(
        sizeX: Int,
        sizeY: Int,
        rowStartX: IntArray,
        rowWidth: IntArray
    ): ComponentSurface

    /**
     * Pushes a direct display. With four already on the stack (cursor 3) this throws
     * RuntimeException.
     */
    open fun setDisplay(activeDisplay: DirectDisplay) {
        if (directDisplayCursorPosition >= 3) {
            throw RuntimeException()
        }
        // The outgoing target gets setDepthStencilSurface: the previous top, or the base display
        // when the stack is empty.
        if (directDisplayCursorPosition >= 0) {
            directDisplays[directDisplayCursorPosition]?.setDepthStencilSurface()
        } else {
            delegatingDisplay?.setDepthStencilSurface()
        }

        // The pre-increment means the first push, from cursor -1, writes slot 0.
        directDisplays[++directDisplayCursorPosition] = activeDisplay
        // The pushed display becomes current at once and is reloaded.
        display = activeDisplay as AbstractDisplay
        activeDisplay.reload()
    }

    abstract fun generateEmptySprite(
        width: Int,
        height: Int,
        transparent: Boolean,
        mipmapped: Boolean
    ): NativeSprite

    abstract fun benchmark()

    fun drawOpaqueHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int) =
        drawTransparentHorizontalLine(x, y, width, colorArgb, 1)

    abstract fun forceFixedScreenmode(): Boolean

    abstract fun renderWorldmapTile(
        startX: Int,
        startY: Int,
        width: Int,
        height: Int,
        colorArgb: Int,
        textureEnvColor: Int,
        pixels: ByteArray,
        pixelOffset: Int,
        blendMode: Int
    )

    abstract fun createNativeSprite(
        width: Int,
        height: Int,
        textureWidth: Int,
        textureHeight: Int,
        hasAlpha: Boolean
    ): NativeSprite

    abstract fun drawSurfaceLine(
        startX: Int,
        startY: Int,
        endX: Int,
        endY: Int,
        colorArgb: Int,
        surface: ComponentSurface,
        clipLeft: Int,
        clipTop: Int
    )


    // The same operations under the names the game's callers use for them (graphics.Toolkit).

    /** Removes the clipping area. */
    fun la() = resetClipping()

    /** Clips to left, top (inclusive) and right, bottom (exclusive). */
    fun KA(left: Int, top: Int, right: Int, bottom: Int) = setClipping(left, top, right, bottom)

    /** Writes the clipping area (left, top, right, bottom) into [cacheInto]. */
    fun K(cacheInto: IntArray) = getClipping(cacheInto)

    /** Fills width by height at (x, y) with [color], opaque. */
    fun fillRect(width: Int, x: Int, y: Int, height: Int, color: Int) = drawFilledRectangle(x, y, width, height, color, 1)

    /**
     * Unlike fillRect, aa keeps the caller's blend mode and takes x first.
     */
    fun aa(x: Int, y: Int, width: Int, height: Int, color: Int, blendMode: Int) = drawFilledRectangle(x, y, width, height, color, blendMode)

    /** Clears the colour buffer to [color]. */
    fun GA(color: Int) = applyClearFlags(1, color)

    /**
     * Takes its arguments in the order x, color, height, y and reorders them.
     */
    fun verticalLine(x: Int, color: Int, height: Int, y: Int) = drawOpaqueVerticalLine(x, y, height, color)

    /**
     * Takes its arguments in the order width, y, color, x and reorders them.
     */
    fun horizontalLine(width: Int, y: Int, color: Int, x: Int) = drawOpaqueHorizontalLine(x, y, width, color)

    fun U(x: Int, y: Int, width: Int, color: Int, blendMode: Int) = drawTransparentHorizontalLine(x, y, width, color, blendMode)

    fun outlineRect(x: Int, y: Int, width: Int, height: Int, color: Int, blendMode: Int) = drawRectangleOutline(x, y, width, height, color, blendMode)

    /**
     * The third and fourth arguments are passed on as drawTransparentLine's width and height.
     */
    fun line(startX: Int, startY: Int, endX: Int, endY: Int, color: Int, blendMode: Int) = drawTransparentLine(startX, startY, endX, endY, color, blendMode)

    /** The pixels of width by height at (x, y). */
    fun na(x: Int, y: Int, width: Int, height: Int): IntArray = copyPixelRectangle(x, y, width, height)

    /** Fills the area of [surface] placed at (x, y) with opaque black. */
    fun A(color: Int, surface: ComponentSurface, x: Int, y: Int) = clearRectangle(surface, x, y)

    fun createMask(sizeX: Int, sizeY: Int, rowStartX: IntArray, rowWidth: IntArray): ComponentSurface =
        createComponentSurface(sizeX, sizeY, rowStartX, rowWidth)

    fun L(fogColour: Int, fogDensity: Int, fogOffset: Int) = calculateFog(fogColour, fogDensity, fogOffset)

    fun xa(brightness: Float) = updateSun(brightness)

    fun ZA(color: Int, intensity: Float, antiIntensity: Float, positionX: Float, positionY: Float, positionZ: Float) =
        applyLighting(color, intensity, antiIntensity, positionX, positionY, positionZ)

    fun compareFunctionMasks(functionMaskA: Int, functionMaskB: Int): Int = mismatchingFunctionMask(functionMaskA, functionMaskB)

    fun combineFunctionMasks(functionMaskA: Int, functionMaskB: Int): Int = mergeFunctionMasks(functionMaskA, functionMaskB)

    /**
     * The JvmName gives this getter a distinct JVM name, because its default name would clash with
     * the abstract getMaxLights().
     */
    val maxLights: Int
        @JvmName("maxLightsValue") get() = getMaxLights()

    fun supportsBloom(): Boolean = bloomSupported()

    fun setBloomParams(whitepoint: Float, bloom: Float, brightpass: Float) = setBloomFilter(whitepoint, bloom, brightpass)

    fun hardShadow(): Boolean = hasShadows()

    /** Shuts the toolkit down and frees its render slot. */
    fun free() = cleanupAndShutdown()

    /** Waits until the frame's drawing is done. */
    fun finish() = awaitRenderCompletion()

    /** Clears the depth buffer. */
    fun ya() = applyClearFlags(2, 0)

    /** A new model/view matrix for the scene code (camera, interface models). */
    fun createMatrix(): Matrix43 = Matrix43()

    /** Sets the camera (view) matrix the scene is drawn with. */
    fun setCamera(camera: Matrix43?) = setViewMatrix(camera!!)

    /**
     * Perspective projection for the scene: centre (centerX, centerY) and focal scales on the
     * canvas, over the current map region's view range (the native toolkit's default range without one).
     */
    fun DA(centerX: Int, centerY: Int, scaleX: Int, scaleY: Int) {
        // With no map region loaded, the view range defaults to 50 through 3584.
        val region = Resource.mapRegion
        // The shared scratchMatrix is overwritten on each call, so anything still holding it sees
        // the new projection.
        scratchMatrix.setPerspective(
            centerX.toFloat(), centerY.toFloat(), scaleX.toFloat(), scaleY.toFloat(),
            (region?.getViewRangeStart() ?: 50).toFloat(), (region?.getViewRangeEnd() ?: 3584).toFloat(),
            GameShell.screenCanvasWidth.toFloat(), GameShell.screenCanvasHeight.toFloat(),
        )
        // The projection is installed through setModelMatrix.
        setModelMatrix(scratchMatrix)
    }

    /** Readies the toolkit for the plugin overlays drawn over the finished frame: the whole screen is drawable again. */
    fun beginOverlayFrame() = resetClipping()

    fun renderer(): RenderInfo = getRenderInfo()

    /** The render unit slot this toolkit holds. */
    val index: Int
        get() = renderId

    /**
     * Same value as index.
     */
    fun getRenderId(): Int = renderId

    fun createHeap(capacity: Int): NativeMemoryNode? = getNativeMemory(capacity)

    fun setHeap(nativeMemoryNode: NativeMemoryNode) = setNativeHeap(nativeMemoryNode)

    /**
     * A null canvas fails at the non-null assertion with NullPointerException; the aliases below
     * do the same.
     */
    fun setCanvas(canvas: Canvas?) = setActiveCanvas(canvas!!)

    /**
     * Unlike ensureImageproducerCreated, this always builds a new display, replaces any existing
     * entry, and does not call setIgnoreRepaint.
     */
    fun addCanvas(canvas: Canvas?, width: Int, height: Int) = addImageProducer(canvas!!, createDelegatingDisplay(canvas, width, height))

    fun releaseSurface(canvas: Canvas?) = removeCanvas(canvas!!)

    fun resizeCanvas(canvas: Canvas?, width: Int, height: Int) = resizeGameCanvas(canvas!!, width, height)

    companion object {
        // Shared by every instance; true marks a slot held by a live toolkit.
        @JvmField
        val ACTIVE_RENDER_UNITS = BooleanArray(8)

        @JvmField
        var activeRenderMode: Int = -1

        // Reads the canvas size and converts it to game pixels; a null canvas passes 0 by 0.
        @JvmStatic
        fun create(
            renderMode: Int,
            canvasToDrawOn: Canvas?,
            materialProvider: MaterialProvider?,
            shaderResource: Js5ResourceProvider?,
            multiSamples: Int
        ): AbstractToolkit {
            var screenWidth = 0
            var screenHeight = 0
            if (canvasToDrawOn != null) {
                // The canvas is in screen pixels; the toolkit draws in game pixels.
                val dimension = canvasToDrawOn.size
                screenWidth = ClientFeatures.unscale(dimension.width)
                screenHeight = ClientFeatures.unscale(dimension.height)
            }
            return toolkitForType(
                renderMode,
                canvasToDrawOn,
                materialProvider,
                shaderResource,
                multiSamples,
                screenWidth,
                screenHeight
            )
        }

        // @Synchronized on the companion, so only one backend is built at a time.
        @JvmStatic
        @Synchronized
        fun toolkitForType(
            renderMode: Int,
            gameCanvas: Canvas?,
            materialProvider: MaterialProvider?,
            shaderIndex: Js5ResourceProvider?,
            multiSamples: Int,
            screenWidth: Int,
            screenHeight: Int
        ): AbstractToolkit {
            // The label only feeds the log line below; the dispatch that follows decides what gets
            // built.
            val mode = when (renderMode) {
                0 -> "SM"
                3 -> "Modern GL"
                5 -> "GL"
                // Modes 1 and 5 both use the GL toolkit, as low and high detail; mode 6 is its HD
                // flavour. Any mode not listed throws.
                1 -> "GL"
                6 -> "HD"
                else -> "UNKNOWN"
            }

            println("[AbstractToolkit] Entering render mode: $renderMode = $mode")

            // Only mode 5 receives the shader resource, and only mode 0 receives the screen size.
            return when (renderMode) {
                0 -> SafeModeToolkit.createToolkit(gameCanvas, materialProvider, screenWidth, screenHeight)
                5 -> OpenGlToolkit.createToolkitHd(gameCanvas, materialProvider, shaderIndex, multiSamples)
                1 -> OpenGlToolkit.createToolkitLd(gameCanvas, materialProvider, multiSamples)
                3 -> ModernGLToolkit.createToolkit(gameCanvas, materialProvider, multiSamples)
                6 -> HdToolkit.create(multiSamples, gameCanvas, materialProvider)
                else -> throw IllegalArgumentException("Invalid toolkit option: $renderMode")
            }
        }

        // Set once through setNativeLibraryLoader; getNativeLibraryLoader throws while it is null.
        @JvmField
        var nativeLibraryLoader: INativeLibraryLoader? = null

        @JvmStatic
        fun isBelrebexLoaded(): Boolean {
            // Asks the loader to load the library named here and returns its answer; without a
            // loader this throws IllegalStateException.
            return getNativeLibraryLoader().loadIntoMemory("belrebex")
        }

        @JvmStatic
        fun setNativeLibraryLoader(nativeLibraryLoader: INativeLibraryLoader) {
            // A second call throws IllegalStateException, even with the same loader.
            if (AbstractToolkit.nativeLibraryLoader != null) {
                throw IllegalStateException("")
            }
            AbstractToolkit.nativeLibraryLoader = nativeLibraryLoader
        }

        @JvmStatic
        fun getNativeLibraryLoader(): INativeLibraryLoader {
            return nativeLibraryLoader ?: throw IllegalStateException("")
        }

        // Fills the whole box with colorArgb, then draws a black band and a black outline inside
        // it.
        @JvmStatic
        fun drawOutlinedFilledOpaqueRectangle(
            toolkit: AbstractToolkit,
            x: Int,
            y: Int,
            width: Int,
            height: Int,
            colorArgb: Int
        ) {
            toolkit.clearPixels(x, y, width, height, colorArgb)
            // A black band 16 pixels tall, inset by 1: with width 100 it spans x+1 to x+99 and y+1
            // to y+17.
            toolkit.clearPixels(x + 1, y + 1, width - 2, 16, -16777216)
            // The outline starts at y+18 with height height-19: a box 50 tall gives 31, ending at
            // y+49.
            toolkit.drawOpaqueRectangle(x + 1, y + 18, width - 2, height - 19, -16777216)
        }

        // The method is looked up by reflection, and any failure is swallowed, so repainting
        // simply stays on.
        @JvmStatic
        fun setIgnoreRepaint(gameCanvas: Canvas) {
            try {
                val clazz = Class.forName("java.awt.Canvas")
                val method = clazz.getMethod("setIgnoreRepaint", Boolean::class.javaPrimitiveType)
                method.invoke(gameCanvas, true)
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Fits the game area to the field-of-view limits in Client, writes the results back to
        // Client, and draws any bars through Renderers.activeToolkit.
        @JvmStatic
        fun calculateGameArea(x: Int, y: Int, width: Int, height: Int, resetPixels: Boolean) {
            var x = x
            var y = y
            var w = width
            var h = height

            // Clamping to 1 keeps the later divisions by w and h nonzero.
            if (w < 1) w = 1
            if (h < 1) h = 1

            // The height above 334 is capped at 100: h 384 gives 50, h 300 gives 0, h 500 gives
            // 100.
            var heightScaleFactor = h - 334
            if (heightScaleFactor < 0) {
                heightScaleFactor = 0
            } else if (heightScaleFactor > 100) {
                heightScaleFactor = 100
            }

            // Interpolates between the FOV bounds: with bounds 256 and 320 and a factor of 50,
            // fovScale is 64*50/100 + 256 = 288.
            var fovScale = (Client.viewportFovMax - Client.viewportFovMin) * heightScaleFactor / 100 + Client.viewportFovMin
            // With h 400, w 800 and fovScale 288: 400*288*512 / (800*334) = 58982400 / 267200,
            // which truncates to 220.
            val aspectFov = h * fovScale * 512 / (w * 334)
            var adjustedDimension: Int
            var aspectFovLimit: Short
            var padding = 0

            // When aspectFov is below the minimum, fovScale is solved back from the limit so that
            // aspectFov would equal it.
            if (aspectFov < Client.aspectFovMin) {
                aspectFovLimit = Client.aspectFovMin
                fovScale = aspectFovLimit * w * 334 / (h * 512)
                // If that FOV exceeds the cap, the width is narrowed instead: adjustedDimension is
                // the width that fits, and half the rest pads each side. For example, w 800 and
                // adjustedDimension 600 give padding 100, x += 100 and w = 600.
                if (fovScale > Client.fovScaleMax) {
                    fovScale = Client.fovScaleMax.toInt()
                    adjustedDimension = h * fovScale * 512 / (aspectFovLimit * 334)
                    padding = (w - adjustedDimension) / 2
                    // Clears clipping first so the black side bars cover the full padding strips.
                    if (resetPixels) {
                        Renderers.activeToolkit!!.resetClipping()
                        Renderers.activeToolkit!!.clearPixels(x, y, padding, h, -16777216)
                        Renderers.activeToolkit!!.clearPixels(x + w - padding, y, padding, h, -16777216)
                    }

                    x += padding
                    w -= padding * 2
                }
            } else if (aspectFov > Client.aspectFovMax) {
                // The same solve for the maximum limit.
                fovScale = Client.aspectFovMax * w * 334 / (h * 512)
                // Below the FOV floor, the height is trimmed top and bottom instead, by the same
                // halving as above.
                if (fovScale < Client.fovScaleMin) {
                    fovScale = Client.fovScaleMin.toInt()
                    aspectFovLimit = Client.aspectFovMax
                    adjustedDimension = aspectFovLimit * w * 334 / (fovScale * 512)
                    padding = (h - adjustedDimension) / 2
                    if (resetPixels) {
                        Renderers.activeToolkit!!.resetClipping()
                        Renderers.activeToolkit!!.clearPixels(x, y, w, padding, -16777216)
                        Renderers.activeToolkit!!.clearPixels(x, h + y - padding, w, padding, -16777216)
                    }

                    y += padding
                    h -= padding * 2
                }
            }

            // The FOV is scaled by the final height: h 334 with fovScale 288 gives 288, and h 668
            // gives 576.
            Client.viewportScaledFov = h * fovScale / 334
            Client.hintArrowOffsetX = x
            Client.hintArrowOffsetY = y
            Client.gameAreaWidth = w
            Client.gameAreaHeight = h
        }

        /**
         * Computes the game viewport and field of view, shrinking the area (and optionally
         * drawing black borders) when the aspect ratio falls outside the camera's limits.
         */
        @JvmStatic
        @OriginalMember(owner = "client!lk", name = "a", descriptor = "(IIIZBI)V")
        fun calculateGameArea(@OriginalArg(0) x: Int, @OriginalArg(1) y: Int, @OriginalArg(2) width: Int, @OriginalArg(3) drawBorders: Boolean, @OriginalArg(5) height: Int) {
            // Differs from the overload above in three ways: it reads and writes Camera and
            // GameShell, applies the optional zoom offset, and clamps to fovScaleMin and
            // fovScaleMax before the aspect check.
            var internalX = x
            var internalY = y
            var internalWidth = width
            var internalHeight = height
            if (internalWidth < 1) {
                internalWidth = 1
            }
            if (internalHeight < 1) {
                internalHeight = 1
            }
            var aspectHeightPercentage = internalHeight - 334
            if (aspectHeightPercentage < 0) {
                aspectHeightPercentage = 0
            } else if (aspectHeightPercentage > 100) {
                aspectHeightPercentage = 100
            }
            // Same interpolation: the factor, 0 to 100, places the FOV between
            // Camera.viewportFovMin and viewportFovMax.
            var viewportScaledFov = (Camera.viewportFovMax - Camera.viewportFovMin) * aspectHeightPercentage / 100 + Camera.viewportFovMin
            if (ClientFeatures.ZOOM) {
                // Zoom is bounded below by a quarter of the minimum FOV, but never below 100, and
                // above by four times the maximum FOV.
                var min = maxOf(Camera.viewportFovMin / 4, 100)
                var max = Camera.viewportFovMax * 4
                // Swapped so coerceIn always receives a valid range.
                if (min > max) {
                    val swap = min
                    min = max
                    max = swap
                }
                // The offset is clamped together with the base FOV, and the offset actually
                // applied is stored back. For example, base 300, offset 2000 and max 1280 give
                // 1280, and zoomOffset becomes 980, so it cannot run past the range.
                val offsetFov = (viewportScaledFov + ClientFeatures.zoomOffset).coerceIn(min..max)
                ClientFeatures.zoomOffset = offsetFov - viewportScaledFov
                viewportScaledFov = offsetFov
            }

            // Clamping here means the aspect branches below start from an FOV already inside the
            // scale limits.
            if (Camera.fovScaleMin > viewportScaledFov) {
                viewportScaledFov = Camera.fovScaleMin.toInt()
            } else if (Camera.fovScaleMax < viewportScaledFov) {
                viewportScaledFov = Camera.fovScaleMax.toInt()
            }

            // Same value as the other overload's aspectFov: h 400, w 800 and FOV 288 give 220.
            val aspectFov: Int = viewportScaledFov * 512 * internalHeight / (internalWidth * 334)
            var aspectOffset: Int
            var axisHeight: Int
            var aspectLimit: Short

            // On this branch the side bars are drawn and x and width are narrowed, as in the
            // overload above.
            if (aspectFov < Camera.aspectFovMin) {
                aspectLimit = Camera.aspectFovMin
                viewportScaledFov = aspectLimit * internalWidth * 334 / (internalHeight * 512)
                if (viewportScaledFov > Camera.fovScaleMax) {
                    viewportScaledFov = Camera.fovScaleMax.toInt()
                    axisHeight = viewportScaledFov * internalHeight * 512 / (aspectLimit * 334)
                    aspectOffset = (internalWidth - axisHeight) / 2
                    if (drawBorders) {
                        ClientState.activeToolkit!!.la()
                        // fillRect takes the width first, so aspectOffset here is the bar's width.
                        ClientState.activeToolkit!!.fillRect(aspectOffset, internalX, internalY, internalHeight, 0xff000000.toInt())
                        ClientState.activeToolkit!!.fillRect(aspectOffset, internalX + internalWidth - aspectOffset, internalY, internalHeight, 0xff000000.toInt())
                    }
                    internalX += aspectOffset
                    internalWidth -= aspectOffset * 2
                }
            } else if (Camera.aspectFovMax < aspectFov) {
                aspectLimit = Camera.aspectFovMax
                viewportScaledFov = internalWidth * aspectLimit * 334 / (internalHeight * 512)
                if (Camera.fovScaleMin > viewportScaledFov) {
                    viewportScaledFov = Camera.fovScaleMin.toInt()
                    axisHeight = aspectLimit * internalWidth * 334 / (viewportScaledFov * 512)
                    aspectOffset = (internalHeight - axisHeight) / 2
                    if (drawBorders) {
                        ClientState.activeToolkit!!.la()
                        // Top bar: full width and aspectOffset tall; the call after it draws the
                        // matching strip at the bottom.
                        ClientState.activeToolkit!!.fillRect(internalWidth, internalX, internalY, aspectOffset, 0xff000000.toInt())
                        ClientState.activeToolkit!!.fillRect(internalWidth, internalX, internalHeight + internalY - aspectOffset, aspectOffset, 0xff000000.toInt())
                    }
                    internalY += aspectOffset
                    internalHeight -= aspectOffset * 2
                }
            }
            // Results go to Camera, except the width, which goes to GameShell as a Short.
            Camera.viewportScaledFov = internalHeight * viewportScaledFov / 334
            Camera.gameAreaY = internalY
            Camera.gameAreaHeight = internalHeight
            GameShell.gameAreaWidth = internalWidth.toShort()
            Camera.gameAreaX = internalX
        }

        @JvmStatic
        fun drawFadingFilledRectangle(
            toolkit: AbstractToolkit,
            baseLight: Int,
            baseSaturation: Int,
            component: Component,
            hue: Int
        ) {
            // Draws 8 by 128 cells: saturation runs down the rows and lightness across the
            // columns.
            for (saturation in 7 downTo 0) {
                for (lightness in 127 downTo 0) {
                    // Packs hue into 6 bits, saturation into 3 and lightness into 7: hue 5,
                    // saturation 7, lightness 127 give 5120 + 896 + 127 = 6143.
                    val hsl = ((hue and 63) shl 10) or ((saturation and 7) shl 7) or (lightness and 127)
                    // The tables are initialised and reset around every single lookup, so each of
                    // the 1024 cells does both.
                    ColorUtil.initializeTables(false, true)
                    val hslToRgb = ColorUtil.getHslToRgb()
                    val rgb = hslToRgb!![hsl]
                    ColorUtil.resetTables(false, true)
                    // baseLight offsets x and baseSaturation offsets y. With width 256 the cells
                    // sit 2 pixels apart and are 3 wide, so the +1 overlaps neighbours and no gaps
                    // appear. With height 80 the rows sit 10 apart and are 11 tall, and saturation
                    // 7 is drawn at the top.
                    toolkit.drawFilledRectangle(
                        (lightness * component.width shr 7) + baseLight,
                        baseSaturation + ((7 - saturation) * component.height shr 3),
                        (component.width shr 7) + 1,
                        (component.height shr 3) + 1,
                        rgb,
                        0
                    )
                }
            }
        }

        // True once setNativeLibraryLoader has run; it does not check whether any library has
        // loaded.
        @JvmStatic
        fun nativeLibraryLoaded(): Boolean = nativeLibraryLoader != null
    }
}
