/*
 * Implements the toolkit entirely in software: drawing calls clip against a rectangle and write
 * ARGB ints into the colour array handed over by bind, and a float depth array, cleared to
 * Float.MAX_VALUE, lets particles be depth-tested against earlier drawing. The camera and
 * projection matrices are multiplied into floorMatrix, which isOnScreen, renderParticles,
 * calculateProjection and computeWorldToScreen use to map world points into clip space and then to
 * pixels around the drawable area's centre. Viewport, clip, fog, depth-buffering and water
 * settings are pushed under the toolkit's lock into one ThreadResourceSM per rendering Runnable.
 * Sprites, fonts, models and ground are made as their software classes, and render shows the
 * finished buffer through the delegating display.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.RenderBuffer
import com.allabex.game.runetek5.framebuffer.SafeModeRenderBuffer
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.font.FontRendererSM
import com.allabex.game.runetek5.graphics.font.OpaqueFontRendererSM
import com.allabex.game.runetek5.graphics.font.TransparentFontRendererSM
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelSM
import com.allabex.game.runetek5.graphics.model.particle.ParticleWrapper
import com.allabex.game.runetek5.graphics.model.particle.PointEntity
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.OpaqueSpriteSM
import com.allabex.game.runetek5.graphics.sprite.PaletteSpriteSM
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.sprite.TransparentSpriteSM
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.imageproducer.BufferedImageProducerSM
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.imageproducer.SafeModeDirectDisplay
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.rendering.RenderInfo
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundSM
import com.allabex.game.runetek5.scene.tile.WaterTile
import com.allabex.game.runetek5.toolkit.safemode.ThreadResourceSM
import com.allabex.game.runetek5.utils.ColorUtil
import java.awt.Canvas
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * The software (pure Java) toolkit: everything is drawn into an int pixel buffer with a float
 * depth buffer beside it, handed over by the bound display (bind), and shown on the canvas by a
 * BufferedImage producer. Coordinates are pixels of that buffer; the clip rectangle is
 * clipLeft..clipRight-1 by clipTop..clipBottom-1.
 */
class SafeModeToolkit(
    @JvmField val canvas: Canvas,
    materialProvider: MaterialProvider?,
    width: Int,
    height: Int,
) : AbstractToolkit(materialProvider) {

    /**
     * Row-major ARGB pixels, pixel (x, y) at index y * viewportWidth + x; null before bind and
     * after shutdown, in which case every drawing method returns without drawing.
     */
    @JvmField var colourBuffer: IntArray? = null
    /**
     * Same layout as colourBuffer; a smaller value is nearer, and clearDepth resets it to
     * Float.MAX_VALUE so the first test always passes.
     */
    @JvmField var depthBuffer: FloatArray? = null
    /**
     * Size of the bound buffers; viewportWidth is also the row stride used for every index, and
     * both bound setClipping.
     */
    @JvmField var viewportWidth = 0
    @JvmField var viewportHeight = 0
    /**
     * Changed only by bind, resetClipping, setClipping and expandClipping, each of which calls
     * updateViewport so every thread resource sees the new rectangle.
     */
    @JvmField var clipLeft = 0
    @JvmField var clipTop = 0
    @JvmField var clipRight = 0
    @JvmField var clipBottom = 0

    /**
     * The area whose centre is the projection origin; set by bind, calculateViewportCenter and
     * setDrawableArea, and independent of the clip rectangle.
     */
    @JvmField var drawableX = 0
    @JvmField var drawableY = 0
    @JvmField var drawableWidth = 0
    @JvmField var drawableHeight = 0
    /**
     * Derived by updateViewport only: the drawable area's centre in buffer pixels and its half
     * size, which scale normalised clip coordinates into pixels.
     */
    @JvmField var viewportOriginX = 0f
    @JvmField var viewportOriginY = 0f
    @JvmField var halfWidth = 0f
    @JvmField var halfHeight = 0f

    /** Light direction scaled by 32768 and the ambient level scaled by 65536, read by GroundSM. */
    @JvmField var lightX = 0
    @JvmField var lightY = -32768
    @JvmField var lightZ = 0
    @JvmField var lightIntensity = 65536
    /**
     * Set by updateSun, which also stores the same value scaled by 65536 in lightIntensity.
     */
    @JvmField var sunBrightness = 1f
    /**
     * lightColor and antiLightIntensity are stored by applyLighting even when the light position
     * has zero length.
     */
    @JvmField var lightColor = 0xffffff
    @JvmField var antiLightIntensity = 0f

    /**
     * Raw values as last given to calculateFog; the thread resources get the derived start
     * distance and range instead.
     */
    @JvmField var fogColor = 0
    @JvmField var fogDensity = 0
    @JvmField var fogOffset = 0

    /** The projection ("model") matrix, the camera matrix and their product. */
    @JvmField val projectionMatrix = Matrix44()
    @JvmField val viewMatrix43 = Matrix43()
    @JvmField val viewMatrix44 = Matrix44()
    /**
     * View and projection combined, refreshed by updateFloorMatrix whenever setModelMatrix or
     * setViewMatrix runs; every world-to-screen helper here reads this matrix.
     */
    @JvmField var floorMatrix: Matrix44? = Matrix44()

    /** Edge length of the square texel arrays the rasterizer samples. */
    @JvmField val textureSize = 128
    /**
     * Texel cache keyed by material id; emptied by animateTextures, debugModeChanged,
     * resetTextureState and shutdown so the provider is sampled again.
     */
    private val materialPixels = HashMap<Int, IntArray>()
    /**
     * One resource per rendering Runnable (the main Thread counts as one); the methods that walk
     * it take the toolkit's lock, as getThreadResource does.
     */
    private val threadResources = HashMap<Runnable, ThreadResourceSM>()
    /**
     * The resource of the thread that built the toolkit, registered in threadResources under that
     * Thread.
     */
    private val mainThreadResource: ThreadResourceSM
    /**
     * The array given to copyLights is kept itself, not copied, together with the count of used
     * entries.
     */
    @JvmField var lights: Array<PointLight?>? = null
    @JvmField var lightCount = 0
    @JvmField var waterTile: WaterTile? = null
    /**
     * Stored by setNativeHeap, while getNativeMemory gives null and utilisesNativeHeap reports
     * false.
     */
    @JvmField var nativeHeap: NativeMemoryNode? = null
    @JvmField var sunCubeTexture: AbstractCubeTextureGenerator? = null
    @JvmField var bloomWhitepoint = 0f
    @JvmField var bloomIntensity = 0f
    @JvmField var bloomBrightpass = 0f
    /**
     * Volatile so a thread other than the one calling shutdown sees the flag through
     * hasBeenShutdown.
     */
    @Volatile private var shutdown = false

    /**
     * The main thread's resource is registered before calculateViewportCenter and resetClipping
     * run, so both push their viewport values to it.
     */
    init {
        projectionMatrix.identity()
        viewMatrix44.identity()
        floorMatrix!!.identity()
        mainThreadResource = ThreadResourceSM(this)
        mainThreadResource.setRunnable(Thread.currentThread())
        threadResources[Thread.currentThread()] = mainThreadResource
        val producer = BufferedImageProducerSM(this, canvas, width, height)
        addImageProducer(canvas, producer)
        setActiveCanvas(canvas)
        calculateViewportCenter()
        resetClipping()
    }

    fun hasBeenShutdown(): Boolean = shutdown

    /**
     * Takes the colour and depth arrays of the active display; either may be null for a
     * colour-only or depth-only target. The clip returns to the whole buffer.
     */
    fun bind(width: Int, height: Int, colorBuffer: IntArray?, depthBuffer: FloatArray?) {
        // Buffer size, drawable area and clip are all reset together, so the projection centre
        // becomes the middle of the new buffer until setDrawableArea changes it.
        viewportWidth = width
        viewportHeight = height
        colourBuffer = colorBuffer
        this.depthBuffer = depthBuffer
        drawableX = 0
        drawableY = 0
        drawableWidth = width
        drawableHeight = height
        clipLeft = 0
        clipTop = 0
        clipRight = width
        clipBottom = height
        updateViewport()
    }

    /** The per-thread state of a rendering thread, made on first use. */
    @Synchronized
    fun getThreadResource(runnable: Runnable): ThreadResourceSM? {
        // Runs under the same lock as updateViewport, so a resource is never half-registered while
        // the viewport is being pushed.
        var resource = threadResources[runnable]
        if (resource == null) {
            resource = ThreadResourceSM(this)
            resource.setRunnable(runnable)
            threadResources[runnable] = resource
            // Only the viewport reaches a new resource here; fog, depth-buffering and water values
            // reach it on the next call of those setters.
            pushViewport(resource)
        }
        return resource
    }

    /** The material's 16-bit HSL colour. */
    fun getMaterialColor(materialId: Int): Int {
        // Without a provider every material reads as colour 0; the mask keeps the low 16 bits of
        // the colour.
        val provider = materialProvider ?: return 0
        return provider.getMaterial(materialId).colorHsl.toInt() and 0xffff
    }

    /** The material's texels, textureSize squared, or null while they are not loaded. */
    fun getMaterialPixels(materialId: Int): IntArray? {
        // A hit returns the same array each time, so callers see one shared texel array per
        // material until the cache is cleared.
        val cached = materialPixels[materialId]
        if (cached != null) {
            return cached
        }
        val provider = materialProvider ?: return null
        // Nothing is cached while the provider has not loaded the material, so the next call asks
        // again.
        if (!provider.isCached(materialId)) {
            return null
        }
        // Sampled at the current ColorUtil.brightness; a brightness change shows only after the
        // cache is cleared.
        val pixels = provider.getPixels(materialId, ColorUtil.brightness.toFloat(), textureSize, textureSize, false)
        materialPixels[materialId] = pixels
        return pixels
    }

    /** Resets the depth of the clip rectangle to the far end. */
    fun clearDepth() {
        val depth = depthBuffer ?: return
        // Only the clip rectangle is reset, row by row, using viewportWidth as the stride.
        for (y in clipTop until clipBottom) {
            val row = y * viewportWidth
            java.util.Arrays.fill(depth, row + clipLeft, row + clipRight, Float.MAX_VALUE)
        }
    }

    private fun updateViewport() {
        // Example: drawable area x 0, width 765 gives halfWidth 382.5 and viewportOriginX 382.5,
        // the middle of the area.
        halfWidth = drawableWidth / 2.0f
        halfHeight = drawableHeight / 2.0f
        viewportOriginX = drawableX + halfWidth
        viewportOriginY = drawableY + halfHeight
        // Locked because getThreadResource may add resources from other threads while this loop
        // runs.
        synchronized(this) {
            for (resource in threadResources.values) {
                pushViewport(resource)
            }
        }
    }

    private fun pushViewport(resource: ThreadResourceSM) {
        // Centres are given relative to the clip corner: origin 400 with clipLeft 100 gives
        // centerX 300, while offsets stay the half size of the drawable area.
        resource.centerX = viewportOriginX - clipLeft
        resource.centerY = viewportOriginY - clipTop
        resource.offsetX = halfWidth
        resource.offsetY = halfHeight
        resource.clipWidth = clipRight - clipLeft
        resource.rasterizer?.setViewport(
            viewportOriginX - clipLeft, viewportOriginY - clipTop, halfWidth, halfHeight,
            clipRight - clipLeft, clipBottom - clipTop,
        )
    }

    private fun updateFloorMatrix() {
        // Copies the view matrix first and then multiplies in the projection, so floorMatrix
        // always reflects both latest matrices.
        val floor = floorMatrix!!
        floor.copyFrom(viewMatrix44)
        floor.multiplyBy(projectionMatrix)
    }

    /** Writes colorArgb at index: mode 0 replaces, 1 mixes by the colour's alpha, 2 adds it scaled by its alpha. */
    fun blendPixel(pixels: IntArray, index: Int, colorArgb: Int, blendMode: Int) {
        // Any mode other than 0 and 2 takes the alpha-mixing branch, just as mode 1 does.
        when (blendMode) {
            // Mode 0 ignores the source alpha and forces the pixel opaque.
            0 -> pixels[index] = colorArgb or -16777216
            2 -> {
                val alpha = colorArgb ushr 24
                val dst = pixels[index]
                // Additive: each channel adds source times alpha over 256 and is capped at 255;
                // destination red 200 plus source red 100 at alpha 128 adds 50, giving 250.
                val r = minOf(255, (dst shr 16 and 0xff) + ((colorArgb shr 16 and 0xff) * alpha shr 8))
                val g = minOf(255, (dst shr 8 and 0xff) + ((colorArgb shr 8 and 0xff) * alpha shr 8))
                val b = minOf(255, (dst and 0xff) + ((colorArgb and 0xff) * alpha shr 8))
                pixels[index] = -16777216 or (r shl 16) or (g shl 8) or b
            }
            else -> {
                val alpha = colorArgb ushr 24
                // Alpha 255 copies the colour as given, alpha 0 leaves the pixel untouched, and
                // anything between mixes through ColorUtil.blendColorsWithAlpha with the result
                // made opaque.
                if (alpha == 255) {
                    pixels[index] = colorArgb
                } else if (alpha != 0) {
                    pixels[index] = -16777216 or ColorUtil.blendColorsWithAlpha(pixels[index], colorArgb, alpha)
                }
            }
        }
    }

    private inline fun plot(x: Int, y: Int, colorArgb: Int, blendMode: Int) {
        // Clip is tested before the buffer, so points outside the rectangle never touch the array
        // and need no bounds check of their own.
        if (x < clipLeft || x >= clipRight || y < clipTop || y >= clipBottom) {
            return
        }
        val pixels = colourBuffer ?: return
        blendPixel(pixels, y * viewportWidth + x, colorArgb, blendMode)
    }

    /** Steps from start to end one pixel at a time, handing each pixel and its distance along the line to draw. */
    private inline fun walkLine(startX: Int, startY: Int, endX: Int, endY: Int, draw: (Int, Int, Int) -> Unit) {
        // Integer line stepping: from (0,0) to (3,1), dx 3, dy 1 and err 2 visit (0,0), (1,0),
        // (2,1), (3,1) with steps 0 to 3; both end points are always drawn.
        val dx = abs(endX - startX)
        val dy = abs(endY - startY)
        val sx = if (startX < endX) 1 else -1
        val sy = if (startY < endY) 1 else -1
        var err = dx - dy
        var x = startX
        var y = startY
        var step = 0
        while (true) {
            draw(x, y, step++)
            if (x == endX && y == endY) {
                break
            }
            // Doubling err lets one comparison per axis decide whether x, y or both advance
            // without fractions.
            val e2 = err shl 1
            if (e2 > -dy) {
                err -= dy
                x += sx
            }
            if (e2 < dx) {
                err += dx
                y += sy
            }
        }
    }

    private fun insideSurface(surface: ComponentSurface, x: Int, y: Int, maskLeft: Int, maskTop: Int): Boolean {
        // The surface must be a ComponentDimensionSM; each row stores where its covered span
        // starts and how wide it is, relative to the mask corner.
        val mask = surface as ComponentDimensionSM
        val row = y - maskTop
        // Rows above or below the mask count as outside, so the mask's height is the length of its
        // row arrays.
        if (row < 0 || row >= mask.rowStartX.size) {
            return false
        }
        val column = x - maskLeft
        val start = mask.rowStartX[row]
        // Example: maskLeft 100, maskTop 10, y 12 reads row 2; with start 5 and width 4, x from
        // 105 to 108 is inside.
        return column >= start && column < start + mask.rowWidth[row]
    }

    override fun getRenderInfo(): RenderInfo = RenderInfo(0, "Pure Java", 0, "CPU", 0L)

    override fun awaitRenderCompletion() {}

    override fun shutdown() {
        // The flag is set first, then the buffers are dropped, so later drawing calls find null
        // and return.
        shutdown = true
        colourBuffer = null
        depthBuffer = null
        materialPixels.clear()
        synchronized(this) {
            threadResources.clear()
        }
    }

    /** Animated materials are resampled from the provider on their next use. */
    override fun animateTextures(delta: Int) {
        materialPixels.clear()
    }

    /**
     * The capability answers below send callers down software paths: no native heap, shadows,
     * bloom, hardware rendering or anti-aliasing, while textures are reported as drawn.
     */
    override fun getOffheap(): Int = 0
    override fun utilisesNativeHeap(): Boolean = false
    override fun hasShadows(): Boolean = false
    override fun hasBloomSupport(): Boolean = false
    override fun hasHardwareRendering(): Boolean = false
    override fun hasAntiAliasing(): Boolean = false
    override fun hasTextures(): Boolean = true

    override fun drawFilledRectangle(x: Int, y: Int, width: Int, height: Int, color: Int, type: Int) {
        val pixels = colourBuffer ?: return
        // The rectangle is cut to the clip; a zero or negative width or height leaves an empty
        // range and draws nothing.
        val left = maxOf(x, clipLeft)
        val top = maxOf(y, clipTop)
        val right = minOf(x + width, clipRight)
        val bottom = minOf(y + height, clipBottom)
        for (row in top until bottom) {
            val base = row * viewportWidth
            for (column in left until right) {
                blendPixel(pixels, base + column, color, type)
            }
        }
    }

    override fun replaceCanvasOnDisplayUpdate(): Boolean = false

    override fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay =
        BufferedImageProducerSM(this, canvas, width, height)

    /**
     * A new SafeModeDirectDisplay is made on each call.
     */
    override fun getImageProducer(): DirectDisplay = SafeModeDirectDisplay(this)

    override fun getRenderBuffer(width: Int, height: Int): RenderBuffer = SafeModeRenderBuffer(width, height)

    override fun copyPixelRectangle(x: Int, y: Int, width: Int, height: Int): IntArray {
        // Bounds are the whole buffer, not the clip; pixels outside it, or all of them when there
        // is no buffer, stay 0 in the result.
        val result = IntArray(width * height)
        val pixels = colourBuffer ?: return result
        for (row in 0 until height) {
            val sy = y + row
            if (sy < 0 || sy >= viewportHeight) continue
            for (column in 0 until width) {
                val sx = x + column
                if (sx < 0 || sx >= viewportWidth) continue
                result[row * width + column] = pixels[sy * viewportWidth + sx]
            }
        }
        return result
    }

    /** The software buffer is kept between frames, so the last frame is shown again as is. */
    override fun renderLastFrame() {
        delegatingDisplay?.draw()
    }

    override fun calculateViewportCenter() {
        // Without a display nothing changes; otherwise the drawable area becomes the whole display
        // and the centre is pushed to every thread.
        val display = display ?: return
        drawableX = 0
        drawableY = 0
        drawableWidth = display.getWidth()
        drawableHeight = display.getHeight()
        updateViewport()
    }

    override fun resetDepthClippingMask() {
        // Unlike the other loops over threadResources, this one runs without taking the toolkit's
        // lock.
        for (resource in threadResources.values) {
            resource.rasterizer?.depthRangeNear = 0.5f
            resource.rasterizer?.depthRangeFar = 0.5f
        }
    }

    override fun resetClipping() {
        clipLeft = 0
        clipTop = 0
        // Restores the clip to the whole bound buffer; before bind both sizes are 0 and the clip
        // is empty.
        clipRight = viewportWidth
        clipBottom = viewportHeight
        updateViewport()
    }

    override fun expandClipping(screenLeft: Int, screenTop: Int, screenRight: Int, screenBottom: Int) {
        // Each edge only moves inward, so the result is the intersection of the current clip with
        // the given rectangle and stays inside the buffer.
        if (clipLeft < screenLeft) clipLeft = screenLeft
        if (clipRight > screenRight) clipRight = screenRight
        if (clipTop < screenTop) clipTop = screenTop
        if (clipBottom > screenBottom) clipBottom = screenBottom
        updateViewport()
    }

    override fun getClipping(cacheInto: IntArray) {
        // Order in the array is left, top, right, bottom, the same order setClipping takes, so a
        // saved clip can be restored directly.
        cacheInto[0] = clipLeft
        cacheInto[1] = clipTop
        cacheInto[2] = clipRight
        cacheInto[3] = clipBottom
    }

    override fun setClipping(left: Int, top: Int, right: Int, bottom: Int) {
        // Edges are clamped to the buffer but not ordered; a left past the right leaves an empty
        // clip that every loop skips.
        clipLeft = maxOf(0, left)
        clipTop = maxOf(0, top)
        clipRight = minOf(viewportWidth, right)
        clipBottom = minOf(viewportHeight, bottom)
        updateViewport()
    }

    /** Bit 1 clears the clip rectangle to the colour, bit 2 its depth. */
    override fun applyClearFlags(functionMask: Int, backgroundColorArgb: Int) {
        if (functionMask and 1 != 0) {
            val pixels = colourBuffer
            if (pixels != null) {
                for (y in clipTop until clipBottom) {
                    val row = y * viewportWidth
                    // The colour is made opaque before filling, whatever alpha it was given.
                    java.util.Arrays.fill(pixels, row + clipLeft, row + clipRight, backgroundColorArgb or -16777216)
                }
            }
        }
        if (functionMask and 2 != 0) {
            clearDepth()
        }
    }

    override fun setModelMatrix(matrix: Matrix44) {
        // The incoming matrix is copied, so later changes to the caller's matrix have no effect
        // until this is called again.
        projectionMatrix.copyFrom(matrix)
        updateFloorMatrix()
    }

    override fun drawRectangleOutline(x: Int, y: Int, width: Int, height: Int, color: Int, alpha: Int) {
        // Top and bottom rows take the full width; the sides start one row lower and are two rows
        // shorter, so no corner pixel is blended twice.
        drawTransparentHorizontalLine(x, y, width, color, alpha)
        drawTransparentHorizontalLine(x, y + height - 1, width, color, alpha)
        drawTransparentVerticalLine(x, y + 1, height - 2, color, alpha)
        drawTransparentVerticalLine(x + width - 1, y + 1, height - 2, color, alpha)
    }

    override fun drawCircle(x: Int, y: Int, radius: Int, colorArgb: Int) {
        val pixels = colourBuffer ?: return
        // Fills a disc, not a ring: radius 2 includes offset (2,0) since 4 <= 4 but not (2,1)
        // since 5 > 4; every pixel uses blend mode 1.
        val radiusSquared = radius * radius
        for (dy in -radius..radius) {
            val py = y + dy
            if (py < clipTop || py >= clipBottom) continue
            for (dx in -radius..radius) {
                val px = x + dx
                if (px < clipLeft || px >= clipRight) continue
                if (dx * dx + dy * dy <= radiusSquared) {
                    blendPixel(pixels, py * viewportWidth + px, colorArgb, 1)
                }
            }
        }
    }

    override fun drawTransparentHorizontalLine(x: Int, y: Int, width: Int, colorArgb: Int, blendMode: Int) {
        // A row outside the clip draws nothing; otherwise the span x to x + width - 1 is cut to
        // the clip.
        if (y < clipTop || y >= clipBottom) return
        val pixels = colourBuffer ?: return
        val left = maxOf(x, clipLeft)
        val right = minOf(x + width, clipRight)
        val row = y * viewportWidth
        for (column in left until right) {
            blendPixel(pixels, row + column, colorArgb, blendMode)
        }
    }

    override fun drawTransparentVerticalLine(x: Int, y: Int, height: Int, colorArgb: Int, blendMode: Int) {
        if (x < clipLeft || x >= clipRight) return
        val pixels = colourBuffer ?: return
        // Same as the horizontal line, turned: the column must be inside the clip and the span y
        // to y + height - 1 is cut to it.
        val top = maxOf(y, clipTop)
        val bottom = minOf(y + height, clipBottom)
        for (row in top until bottom) {
            blendPixel(pixels, row * viewportWidth + x, colorArgb, blendMode)
        }
    }

    override fun drawTransparentLine(x: Int, y: Int, width: Int, height: Int, color: Int, alpha: Int) {
        // The last two coordinates are used as the line's end point, and the alpha argument is
        // passed as the blend mode.
        walkLine(x, y, width, height) { px, py, _ -> plot(px, py, color, alpha) }
    }

    /** Dashed line: lineSpacing pixels drawn, lineLength skipped, the pattern shifted by offset. */
    override fun drawLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, lineSpacing: Int, lineLength: Int, offset: Int) {
        // Example: lineSpacing 3 and lineLength 2 give period 5, so steps 0 to 2 are drawn and 3
        // and 4 skipped; offset 1 draws steps 0, 1 and 4.
        val period = lineSpacing + lineLength
        if (period <= 0) {
            return
        }
        walkLine(startX, startY, endX, endY) { px, py, step ->
            if ((step + offset) % period < lineSpacing) {
                plot(px, py, colorArgb, 1)
            }
        }
    }

    /** Clip flags as the GL toolkit gives them: 1/2 left/right, 4/8 above/below, 0x10/0x20 near/far. */
    override fun isOnScreen(minX: Int, minY: Int, minZ: Int, maxX: Int, maxY: Int, maxZ: Int): Int {
        // Elements are read column by column: m[0], m[4], m[8], m[12] give clip x, and m[3], m[7],
        // m[11], m[15] give w.
        val m = floorMatrix!!.elements
        var clipFlags = 0
        val zMin = m[14] + m[2] * minX + m[6] * minY + m[10] * minZ
        val zMax = m[14] + m[2] * maxX + m[6] * maxY + m[10] * maxZ
        val wMin = m[15] + m[3] * minX + m[7] * minY + m[11] * minZ
        val wMax = m[15] + m[3] * maxX + m[7] * maxY + m[11] * maxZ
        // A plane flag is set only when both the min and the max corner lie outside that same
        // plane; the box is judged by those two points alone.
        if (zMin < -wMin && zMax < -wMax) {
            clipFlags = clipFlags or 0x10
        } else if (zMin > wMin && zMax > wMax) {
            clipFlags = clipFlags or 0x20
        }
        val xMin = m[12] + m[0] * minX + m[4] * minY + m[8] * minZ
        val xMax = m[12] + m[0] * maxX + m[4] * maxY + m[8] * maxZ
        if (xMin < -wMin && xMax < -wMax) clipFlags = clipFlags or 1
        if (xMin > wMin && xMax > wMax) clipFlags = clipFlags or 2
        val yMin = m[13] + m[1] * minX + m[5] * minY + m[9] * minZ
        val yMax = m[13] + m[1] * maxX + m[5] * maxY + m[9] * maxZ
        if (yMin < -wMin && yMax < -wMax) clipFlags = clipFlags or 4
        if (yMin > wMin && yMax > wMax) clipFlags = clipFlags or 8
        return clipFlags
    }

    override fun getNativeMemory(capacity: Int): NativeMemoryNode? = null

    override fun setNativeHeap(nativeMemoryNode: NativeMemoryNode) {
        nativeHeap = nativeMemoryNode
    }

    override fun createNativeSprite(pixels: IntArray, defaultBackgroundColor: Int, width: Int, useWidth: Int, useHeight: Int, hasAlpha: Boolean): NativeSprite {
        return if (hasAlpha) {
            TransparentSpriteSM(this, pixels, defaultBackgroundColor, width, useWidth, useHeight)
        } else {
            OpaqueSpriteSM(this, pixels, defaultBackgroundColor, width, useWidth, useHeight, true)
        }
    }

    override fun createNativeSprite(width: Int, height: Int, textureWidth: Int, textureHeight: Int, hasAlpha: Boolean): NativeSprite {
        return if (hasAlpha) TransparentSpriteSM(this, width, height) else OpaqueSpriteSM(this, width, height)
    }

    override fun generateEmptySprite(width: Int, height: Int, transparent: Boolean, mipmapped: Boolean): NativeSprite {
        return if (transparent) TransparentSpriteSM(this, width, height) else OpaqueSpriteSM(this, width, height)
    }

    /** Alpha sprites become ARGB sprites; the others keep their palette (index 0 transparent). */
    override fun generateSprite(spriteType: SpriteType?, hasPalette: Boolean): NativeSprite {
        // Every part is required: a null sprite type, pixel array or palette throws here.
        val type = spriteType!!
        val pixels = type.pixels!!
        val palette = type.pallete!!
        val sprite: NativeSprite
        val alpha = type.alpha
        if (alpha != null) {
            val colors = IntArray(type.width * type.height)
            for (index in colors.indices) {
                // Palette index is read as unsigned, 0 to 255; the alpha value is shifted into the
                // top byte and the palette colour's own alpha is dropped.
                val color = palette[pixels[index].toInt() and 0xff]
                colors[index] = (alpha[index].toInt() shl 24) or (color and 0xffffff)
            }
            sprite = TransparentSpriteSM(this, colors, 0, type.width, type.width, type.height)
        } else {
            sprite = PaletteSpriteSM(this, pixels, palette, type.width, type.height)
        }
        // The offsets and borders are applied to either kind of sprite after it is built.
        sprite.setSize(type.minX, type.minY, type.borderX, type.borderY)
        return sprite
    }

    /**
     * Fonts with alpha glyphs blend; plain (single-colour) fonts draw their glyph masks; the rest
     * draw their palette colours.
     */
    override fun createFontRenderer(fontMetrics: FontMetrics?, spriteTypes: Array<SpriteType>?, isPlain: Boolean): AbstractFontRenderer {
        val sprites = spriteTypes!!
        // Sizes are read per glyph sprite, in the same order as the array given to the renderer.
        val widths = IntArray(sprites.size) { sprites[it].width }
        val heights = IntArray(sprites.size) { sprites[it].height }
        var hasAlpha = false
        for (sprite in sprites) {
            // One glyph with alpha is enough to pick the blending renderer, which wins over
            // isPlain.
            if (sprite.alpha != null) {
                hasAlpha = true
                break
            }
        }
        return if (hasAlpha) {
            TransparentFontRendererSM(this, fontMetrics!!, sprites, widths, heights)
        } else if (isPlain) {
            OpaqueFontRendererSM(this, fontMetrics!!, sprites, widths, heights)
        } else {
            FontRendererSM(this, fontMetrics!!, sprites, widths, heights)
        }
    }

    override fun getScratchMatrix(): Matrix44 = scratchMatrix

    override fun getRenderingMatrix(): Matrix43 = renderingMatrix

    override fun createModel(mesh: Mesh, functionMask: Int, preferenceMask: Int, ambient: Int, contrast: Int): Model =
        ModelSM(this, mesh, functionMask, preferenceMask, ambient, contrast)

    /**
     * Keeps the bits of B that A lacks: A 0110 and B 0011 give 0010 xor 0011, which is 0001.
     */
    override fun mismatchingFunctionMask(functionMaskA: Int, functionMaskB: Int): Int = functionMaskA and functionMaskB xor functionMaskB

    override fun copyModelMatrix(): Matrix44 = Matrix44(projectionMatrix)

    override fun extendBuildArea(): Boolean = false

    /** Each particle is a square of its colour, centred on its projected position and depth-tested. */
    override fun renderParticles(particleWrapper: ParticleWrapper) {
        val pixels = colourBuffer ?: return
        val depth = depthBuffer
        val m = floorMatrix!!.elements
        val tree = particleWrapper.particleBinaryTree.current
        // The child links are walked until null or until they lead back to the tree node itself,
        // which ends the loop.
        var node = tree.child
        while (node != null && node !== tree) {
            val particle = node as PointEntity
            // Positions are shifted right by 12, dropping the low 12 bits before projection.
            val x = (particle.x shr 12).toFloat()
            val y = (particle.y shr 12).toFloat()
            val z = (particle.z shr 12).toFloat()
            val w = m[15] + m[3] * x + m[7] * y + m[11] * z
            // Particles with w of zero or below are skipped, which also keeps the divisions below
            // from using a zero w.
            if (w > 0f) {
                val sx = viewportOriginX + halfWidth * (m[12] + m[0] * x + m[4] * y + m[8] * z) / w
                val sy = viewportOriginY + halfHeight * (m[13] + m[1] * x + m[5] * y + m[9] * z) / w
                // Depth maps clip z from -1..1 to 0..1, the range compared with the depth buffer.
                val sz = 0.5f + 0.5f * (m[14] + m[2] * x + m[6] * y + m[10] * z) / w
                // Example: size 64 after the shift, halfWidth 400 and w 800 give 32 pixels, so
                // half is 16 and the square runs from sx - 16 to sx + 15; it never falls below 1.
                val half = maxOf(1, ((particle.size shr 12) * halfWidth / w).toInt() / 2)
                val left = maxOf(clipLeft, sx.toInt() - half)
                val right = minOf(clipRight, sx.toInt() + half)
                val top = maxOf(clipTop, sy.toInt() - half)
                val bottom = minOf(clipBottom, sy.toInt() + half)
                for (py in top until bottom) {
                    for (px in left until right) {
                        val index = py * viewportWidth + px
                        // A particle farther than the stored depth is hidden, but its own depth is
                        // never written, so particles do not hide each other.
                        if (depth != null && sz > depth[index]) continue
                        blendPixel(pixels, index, particle.colorArgb, 1)
                    }
                }
            }
            node = particle.child
        }
    }

    override fun setViewMatrix(viewMatrix: Matrix43) {
        // The 4x3 camera is kept and also widened into viewMatrix44, whose z row gives
        // camera-space depth to the projection helpers.
        viewMatrix43.copyFrom(viewMatrix)
        viewMatrix44.fromMatrix(viewMatrix43)
        updateFloorMatrix()
    }

    override fun copyViewMatrix(): Matrix43 = Matrix43(viewMatrix43)

    override fun setDepthBuffering(enabled: Boolean) {
        // Only resources that exist now are changed; a resource made later keeps its own default.
        synchronized(this) {
            for (resource in threadResources.values) {
                resource.zbuffering = enabled
            }
        }
    }

    override fun initialize() {
        // The clip goes back to the whole buffer first, so the depth of the entire buffer is
        // cleared.
        resetClipping()
        clearDepth()
    }

    override fun updateSun(brightness: Float) {
        sunBrightness = brightness
        // Brightness 1.0 gives 65536 and 0.5 gives 32768, the ambient scale GroundSM reads.
        lightIntensity = (brightness * 65536f).toInt()
    }

    override fun applyLighting(color: Int, intensity: Float, antiIntensity: Float, positionX: Float, positionY: Float, positionZ: Float) {
        lightColor = color
        antiLightIntensity = antiIntensity
        val length = sqrt(positionX * positionX + positionY * positionY + positionZ * positionZ)
        // A zero-length position leaves the previous direction in place.
        if (length == 0f) {
            return
        }
        // Normalises the position and scales it by intensity times 32768: (0, -3, 4) at intensity
        // 1 has length 5 and gives (0, -19660, 26214), the fractions truncated.
        val scale = intensity * 32768f / length
        lightX = (positionX * scale).toInt()
        lightY = (positionY * scale).toInt()
        lightZ = (positionZ * scale).toInt()
    }

    override fun generateFlags() {
        // Same table set-up as createToolkit runs before building the toolkit.
        ColorUtil.initializeTables(false, true)
    }

    override fun getMaxLights(): Int = 0

    override fun supportsFullscreen(): Boolean = false

    /** The software toolkit has no cube maps. */
    override fun createCubeTexture(
        materialAtPositiveX: Int, materialAtNegativeX: Int, materialAtPositiveY: Int,
        materialAtNegativeY: Int, materialAtPositiveZ: Int, materialAtNegativeZ: Int,
    ): AbstractCubeTextureGenerator? = null

    override fun drawQuad(
        sourceA: AbstractCubeTextureGenerator?, sourceB: AbstractCubeTextureGenerator?, alpha: Float,
        existing: AbstractCubeTextureGenerator?,
    ): AbstractCubeTextureGenerator? = existing

    override fun bloomSupported(): Boolean = false
    override fun bloomEnabled(): Boolean = false

    /** No bloom pass exists in software, so there is nothing to composite. */
    override fun compositeBloomEffects() {
        bloomIntensity = 0f
    }

    override fun addWater(waterTile: WaterTile) {
        this.waterTile = waterTile
    }

    override fun addWaterTile(waterColor: Int, waterTile: WaterTile) {
        // Besides storing the tile, each current thread resource gets the water colour and a flag
        // that it changed.
        this.waterTile = waterTile
        synchronized(this) {
            for (resource in threadResources.values) {
                resource.lastWaterColor = waterColor
                resource.hasWaterUpdate = true
            }
        }
    }

    override fun setSunCubeTexture(cubeTexture: AbstractCubeTextureGenerator?) {
        sunCubeTexture = cubeTexture
    }

    override fun createGround(
        regionSizeX: Int, regionSizeY: Int, tileheightsCurrentLvl: Array<IntArray>, tileheightsNextLvl: Array<IntArray>,
        tileUnits: Int, floorFunctionMask: Int, waterFunctionMask: Int,
    ): Ground = GroundSM(this, floorFunctionMask, regionSizeX, regionSizeY, tileUnits, tileheightsCurrentLvl, tileheightsNextLvl)

    /** Screen x, y and camera-space depth of a world point. */
    override fun calculateProjection(width: Float, height: Float, length: Float, matrix: FloatArray) {
        val m = floorMatrix!!.elements
        val v = viewMatrix44.elements
        // Screen x and y divide by w with no check, so a point with w of zero or below gives
        // infinite or mirrored values.
        val w = m[15] + m[3] * width + m[7] * height + m[11] * length
        val x = m[12] + m[0] * width + m[4] * height + m[8] * length
        val y = m[13] + m[1] * width + m[5] * height + m[9] * length
        val inverseW = 1.0f / w
        // Example: drawable width 800 from x 0 gives origin 400 and halfWidth 400, so clip x equal
        // to w lands on pixel 800 and x of zero on 400.
        matrix[0] = viewportOriginX + halfWidth * x * inverseW
        matrix[1] = viewportOriginY + halfHeight * y * inverseW
        // The third value comes from the camera matrix alone, so it is depth in camera space
        // rather than the projected depth.
        matrix[2] = v[14] + v[2] * width + v[6] * height + v[10] * length
    }

    override fun debugModeChanged() {
        materialPixels.clear()
    }

    override fun resetBloom() {
        bloomWhitepoint = 0f
        bloomIntensity = 0f
        bloomBrightpass = 0f
    }

    override fun drawThickLine(leftX: Int, topY: Int, rightX: Int, bottomY: Int, colorArgb: Int, lineWidth: Int, blendMode: Int) {
        val steep = abs(bottomY - topY) > abs(rightX - leftX)
        // The copies are centred on the line: width 3 shifts by -1, 0, 1 and width 4 by -1 to 2;
        // width 0 or less still draws one line.
        val first = -(lineWidth - 1) / 2
        for (shift in first until first + maxOf(1, lineWidth)) {
            // Steep lines are widened sideways in x and shallow ones up and down in y, so the
            // added width stays across the line.
            if (steep) {
                drawTransparentLine(leftX + shift, topY, rightX + shift, bottomY, colorArgb, blendMode)
            } else {
                drawTransparentLine(leftX, topY + shift, rightX, bottomY + shift, colorArgb, blendMode)
            }
        }
    }

    /** Software tiles need no per-frame water state, so the water of the last tiles is dropped. */
    override fun onTilesDrawn() {
        waterTile = null
    }

    /** Like calculateProjection, but NaN for points outside the view volume. */
    override fun computeWorldToScreen(x: Float, y: Float, z: Float, screenCoords: FloatArray) {
        val m = floorMatrix!!.elements
        val cz = m[14] + m[2] * x + m[6] * y + m[10] * z
        val cw = m[15] + m[3] * x + m[7] * y + m[11] * z
        val cx = m[12] + m[0] * x + m[4] * y + m[8] * z
        val cy = m[13] + m[1] * x + m[5] * y + m[9] * z
        // A negative w makes every range empty and NaN fails every comparison, so points behind
        // the eye and NaN input also give NaN.
        if (!(cz >= -cw && cz <= cw) || !(cx >= -cw && cx <= cw) || !(cy >= -cw && cy <= cw)) {
            screenCoords[0] = Float.NaN
            screenCoords[1] = Float.NaN
            screenCoords[2] = Float.NaN
            return
        }
        val v = viewMatrix44.elements
        // Inside the volume the mapping is the same as calculateProjection: around the drawable
        // centre, scaled by half its size.
        screenCoords[0] = viewportOriginX + halfWidth * cx / cw
        screenCoords[1] = viewportOriginY + halfHeight * cy / cw
        screenCoords[2] = v[14] + v[2] * x + v[6] * y + v[10] * z
    }

    /** Stores the fog and hands it to every thread: density is where fog starts, offset its range. */
    override fun calculateFog(color: Int, density: Int, offset: Int) {
        fogColor = color
        fogDensity = density
        fogOffset = offset
        synchronized(this) {
            for (resource in threadResources.values) {
                resource.fogColor = color and 0xffffff
                // Density of 0 or less turns fog off and leaves the start and range from before in
                // place.
                resource.fogEnabled = density > 0
                if (density > 0) {
                    // Example: density 512 and offset 1024 give start 2.0 and range 4.0; an offset
                    // of 0 or less gives a range of 1/256.
                    resource.fogStartDistance = density / 256f
                    resource.fogRange = maxOf(1f, offset.toFloat()) / 256f
                }
            }
        }
    }

    override fun beginBloomCapture(screenCanvasWidth: Int, screenCanvasHeight: Int) {
        bloomWhitepoint = screenCanvasWidth.toFloat()
        bloomBrightpass = screenCanvasHeight.toFloat()
    }

    /** Blackens the pixels of the clip rectangle that the mask (placed at clipLeft, clipTop) covers. */
    override fun clearRectangle(dimension: ComponentSurface, clipLeft: Int, clipTop: Int) {
        val pixels = colourBuffer ?: return
        // The clipLeft and clipTop parameters shadow the fields: the names with this. are the clip
        // rectangle, the bare ones are the mask corner.
        for (y in this.clipTop until this.clipBottom) {
            for (x in this.clipLeft until this.clipRight) {
                if (insideSurface(dimension, x, y, clipLeft, clipTop)) {
                    // Written directly as opaque black, not through blendPixel.
                    pixels[y * viewportWidth + x] = -16777216
                }
            }
        }
    }

    override fun mergeFunctionMasks(functionMaskA: Int, functionMaskB: Int): Int = functionMaskA or functionMaskB

    override fun copyLights(lightCount: Int, lights: Array<PointLight?>?) {
        this.lightCount = lightCount
        this.lights = lights
    }

    /** Shows the finished frame on the canvas. */
    override fun render() {
        // The frame is shown first and the material provider cycled after.
        delegatingDisplay?.draw()
        materialProvider?.cycle()
    }

    override fun drawTexturedLine(
        startX: Int, startY: Int, endX: Int, endY: Int, color: Int, surface: ComponentSurface,
        clipLeft: Int, clipTop: Int, lineSpacing: Int, lineLength: Int, offset: Int,
    ) {
        val period = lineSpacing + lineLength
        // Unlike drawLine, a line with equal end points draws nothing here.
        if ((endX == startX && startY == endY) || period <= 0) {
            return
        }
        walkLine(startX, startY, endX, endY) { px, py, step ->
            if ((step + offset) % period < lineSpacing && insideSurface(surface, px, py, clipLeft, clipTop)) {
                plot(px, py, color, 1)
            }
        }
    }

    override fun resetTextureState() {
        materialPixels.clear()
    }

    override fun setBloomFilter(whitepoint: Float, bloom: Float, brightpass: Float) {
        bloomWhitepoint = whitepoint
        bloomIntensity = bloom
        bloomBrightpass = brightpass
    }

    override fun setDrawableArea(x: Int, y: Int, width: Int, height: Int) {
        // Unlike bind, the clip is left as it is; only the centre and half sizes move.
        drawableX = x
        drawableY = y
        drawableWidth = width
        drawableHeight = height
        updateViewport()
    }

    override fun createComponentSurface(sizeX: Int, sizeY: Int, rowStartX: IntArray, rowWidth: IntArray): ComponentSurface =
        ComponentDimensionSM(rowStartX, rowWidth)

    /** Fills the whole buffer once, so a slow machine is seen before the first frame. */
    override fun benchmark() {
        val pixels = colourBuffer ?: return
        // The whole buffer is filled, ignoring the clip.
        java.util.Arrays.fill(pixels, -16777216)
    }

    override fun forceFixedScreenmode(): Boolean = true

    /**
     * Draws a world map tile whose bytes are coverage: each pixel mixes colorArgb (the underlay)
     * toward textureEnvColor (the overlay) by its byte, as the GL toolkit's interpolation does,
     * then blends by the result's alpha. The bytes are a square pattern of side tileSize (the
     * world map's halfZoomLevel), stretched over the tile.
     */
    override fun renderWorldmapTile(
        startX: Int, startY: Int, width: Int, height: Int, colorArgb: Int, textureEnvColor: Int,
        pixels: ByteArray, tileSize: Int, blendMode: Int,
    ) {
        val buffer = colourBuffer ?: return
        for (row in 0 until height) {
            val y = startY + row
            if (y < clipTop || y >= clipBottom) continue
            for (column in 0 until width) {
                val x = startX + column
                if (x < clipLeft || x >= clipRight) continue
                // Integer division maps the tile onto the pattern: width and height 32 with
                // tileSize 8 send row 5 to pattern row 1 and column 20 to column 5, index 13.
                val coverage = pixels[row * tileSize / height * tileSize + column * tileSize / width].toInt() and 0xff
                val rgb = ColorUtil.blendColorsWithAlpha(colorArgb, textureEnvColor, coverage)
                // Alpha is mixed the same way as the colour: underlay alpha 255, overlay 0 and
                // coverage 51 give (255 * 204) / 255 = 204.
                val alpha = ((colorArgb ushr 24) * (255 - coverage) + (textureEnvColor ushr 24) * coverage) / 255
                blendPixel(buffer, y * viewportWidth + x, (alpha shl 24) or rgb, blendMode)
            }
        }
    }

    override fun drawSurfaceLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, surface: ComponentSurface, clipLeft: Int, clipTop: Int) {
        // A solid line, unlike drawTexturedLine: every pixel inside the surface mask is plotted,
        // and equal end points plot one pixel.
        walkLine(startX, startY, endX, endY) { px, py, _ ->
            if (insideSurface(surface, px, py, clipLeft, clipTop)) {
                plot(px, py, colorArgb, 1)
            }
        }
    }

    companion object {
        @JvmStatic
        fun createToolkit(canvas: Canvas?, materialProvider: MaterialProvider?, width: Int, height: Int): AbstractToolkit {
            // The software toolkit needs the HSL table for its shaded triangles.
            ColorUtil.initializeTables(false, true)
            // A null canvas throws here rather than building a toolkit without one.
            return SafeModeToolkit(canvas!!, materialProvider, width, height)
        }
    }
}
