package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.NativeMemoryGL
import com.allabex.game.runetek5.buffer.NativeMemoryNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.model.Model
import com.allabex.game.runetek5.graphics.model.ModelGL
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.opengl.GlParticleRenderer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlBitBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.OpenGlArrayDrawBuffer
import belrebex.memory.heap.NativeHeap
import prinevio.OpenGL.Companion.glBegin
import prinevio.OpenGL.Companion.glColor4ub
import prinevio.OpenGL.Companion.glEnd
import prinevio.OpenGL.Companion.glLineWidth
import prinevio.OpenGL.Companion.glTexCoord2f
import prinevio.OpenGL.Companion.glVertex2f
import prinevio.OpenGL.Companion.glVertex2i
import kotlin.math.sqrt

/**
 * OpenGL toolkit that draws lines and rectangle fills in immediate mode. It builds its shared
 * screen quad and particle renderer on the first setNativeHeap() call.
 */
open class OpenGlToolkit : AbstractToolkit() {

    // Current fog color; -1 until calculateFog() sets one.
    @JvmField
    var fogColor = -1

    // Particle renderer, initialized once setNativeHeap() builds the screen quad.
    @JvmField
    val particleRenderer: GlParticleRenderer = GlParticleRenderer()

    // Scratch matrix returned by getScratchMatrix().
    @JvmField
    val scratchMatrix : Matrix44 = Matrix44()

    // Rendering matrix returned by getRenderingMatrix().
    @JvmField
    val renderingMatrix : Matrix43 = Matrix43()

    // Holds the native memory nodes created by getNativeMemory().
    @JvmField
    val heapManager : LinkedList = LinkedList()

    // Holds the Matrix44 instance that represents the current 'view' matrix.
    @JvmField
    val viewMatrix44 : Matrix44 = Matrix44()

    // Holds the combined view-projection matrix used for projecting world points.
    @JvmField
    val viewProjectionMatrix : Matrix44 = Matrix44()

    // Top edge of the current clip rectangle.
    @JvmField
    var clipTop = 0

    // Bottom edge of the current clip rectangle.
    @JvmField
    var clipBottom = 0

    // Left edge of the current clip rectangle.
    @JvmField
    var clipLeft = 0

    // Right edge of the current clip rectangle.
    @JvmField
    var clipRight = 0

    // Holds the current fog density. This value was passed to calculateFog().
    @JvmField
    var fogDensity = 0

    // Holds the current fog offset. This value was passed to calculateFog().
    @JvmField
    var fogOffset = 0

    // Native heap taken from the node passed to setNativeHeap().
    @JvmField
    var nativeHeap: NativeHeap? = null

    // Array buffer holding the screen quad vertices. Null until setNativeHeap() creates it.
    @JvmField
    var screenQuadArrayBuffer: ArrayBufferGL? = null

    // Draw buffer for the vertex positions (3 floats at offset 0) in the screenQuadArrayBuffer. Null until
    // setNativeHeap() creates it.
    @JvmField
    var quadVertexBuffer: OpenGlArrayDrawBuffer? = null

    // Draw buffer for the texcoords (2 floats at offset 12) in the screenQuadArrayBuffer. Null until
    // setNativeHeap() creates it.
    @JvmField
    var quadTexCoordBuffer: OpenGlArrayDrawBuffer? = null

    // Horizontal scale applied to projected x coordinates.
    @JvmField
    var imageProducerCenterX: Float = 0f

    // Vertical scale applied to projected y coordinates.
    @JvmField
    var imageProducerCenterY: Float = 0f

    // Screen x offset added to projected x coordinates.
    @JvmField
    var viewportOriginX: Float = 0f

    // Screen y offset added to projected y coordinates.
    @JvmField
    var viewportOriginY: Float = 0f

    // Whether the quad vertex buffer in setNativeHeap() is written big-endian.
    @JvmField
    var bigEndianess: Boolean = false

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
            // Besides skipping empty work, this keeps the normalization below from computing
            // 1/sqrt(0).
            return
        }

        val glTexSurface: SpriteSurfaceGL = surface as SpriteSurfaceGL
        val glTexture: OpenGl2DImageTexture? = glTexSurface.surface
        setupSpriteRendering()
        setActiveTexture(glTexSurface.surface)
        setBlendMode(1)
        loadTextureCombineMode(7681, 8448)
        // The combiner source is switched here and switched back at the end of the method, since
        // texture environment state persists into later draws.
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
        // Dashes alternate with gaps along the unit direction. Each drawn piece is lineSpacing
        // long and each skipped gap is lineLength long, so the pattern repeats every lineLength +
        // lineSpacing pixels. That sum must not be zero, because the integer remainder above would
        // throw.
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
        // Each axis stops once the position passes the end plus the same 0.35 bias, and the last
        // dash is clipped to stop exactly at the end point. On an axis where start and end are
        // equal, the position stays at start + 0.35 and the delta is zero. That axis never breaks,
        // so the other axis ends the loop.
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
            // clipLeft and clipTop here are the parameters, not the fields of the same name.
            // Texture coordinates are the pixel position relative to that origin, scaled by
            // texScaleX and texScaleY.
            glTexCoord2f(texScaleX * (startPosX - clipLeft), texScaleY * (startPosY - clipTop))
            glVertex2f(startPosX, startPosY)
            glTexCoord2f(texScaleX * (startPosX + unrepeatedPartX - clipLeft), texScaleY * (startPosY + unrepeatedPartY - clipTop))
            glVertex2f(startPosX + unrepeatedPartX, startPosY + unrepeatedPartY)
            glEnd()
            // Step past the dash just drawn plus a lineLength gap. Every later dash is a full
            // lineSpacing long until clipped.
            startPosX += unrepeatedPartX2 + unrepeatedPartX
            startPosY += unrepeatedPartY2 + unrepeatedPartY
            unrepeatedPartX = stepLineDeltaX
            unrepeatedPartY = stepLineDeltaY
        } while (true)

        // Restore the texture as the combiner source.
        setTexture(0, 5890, 768)
    }

    override fun drawThickLine(startX: Int, startY: Int, endX: Int, endY: Int, colorArgb: Int, lineWidth: Int, blendMode: Int) {
        // Line width is GL state that persists, so it is reset to 1 afterward and later lines are
        // not drawn thick.
        glLineWidth(lineWidth.toFloat())
        drawTransparentLine(startX, startY, endX, endY, colorArgb, blendMode)
        glLineWidth(1.0f)
    }

    /**
     * Applies viewProjectionMatrix with its translation terms at elements 12 to 15 and no clipping
     * test, then divides by w. The depth output is the z from viewMatrix44, not the projected z.
     * Example: camX 0.5, camW 1, imageProducerCenterX 400 and viewportOriginX 400 give x = 600. A
     * w of zero yields infinite or NaN coordinates.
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
     * Same projection as calculateProjection, but only for points inside the clip volume. Depth is
     * tested first, then x, then y, so a rejected point skips the remaining sums.
     */
    override fun computeWorldToScreen(worldX: Float, worldY: Float, worldZ: Float, screenCoords: FloatArray) {

        // Calculate the clip-space Z value. Return Float.NaN when it falls outside [-w, w].
        val camZ: Float = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * worldX +
                viewProjectionMatrix.elements[6] * worldY + viewProjectionMatrix.elements[10] * worldZ
        val camW: Float = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * worldX +
                viewProjectionMatrix.elements[7] * worldY + viewProjectionMatrix.elements[11] * worldZ
        // The in-range test is negated so that a NaN coordinate also counts as outside. A negative
        // camW leaves no value in [-camW, camW], so every such point is rejected. All three
        // outputs become NaN, so a caller can test any one of them.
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
        // The end is pushed one unit further along the line direction, so the segment reaches one
        // pixel past (endX, endY). Both ends carry the same 0.35 bias.
        glVertex2f(endX + lineDeltaX + 0.35f, endY + lineDeltaY + 0.35f)
        glEnd()
    }

    override fun getNativeMemory(size: Int): NativeMemoryNode {
        val newNativeMemory: NativeMemoryGL = NativeMemoryGL(size)
        // Every allocation is appended to heapManager in allocation order.
        heapManager.insertTail(newNativeMemory)
        return newNativeMemory
    }

    override fun setNativeHeap(nativeMemoryNode: NativeMemoryNode) {
        // Throws ClassCastException for any node that is not a NativeMemoryGL.
        nativeHeap = (nativeMemoryNode as NativeMemoryGL).nativeHeap
        // The heap is replaced on every call, but the quad buffers and particle renderer are built
        // only on the first call.
        if (screenQuadArrayBuffer == null) {

            // Four screen quad vertices, each written as x, y, z followed by u, v.
            val dummyVbo = GlBitBuffer(80)
            // 80 bytes = 4 vertices × 5 floats × 4 bytes. The vertices run (-1,-1), (-1,1), (1,1),
            // (1,-1) at z 0, with texcoords (0,0), (0,1), (1,1), (1,0), covering the whole -1..1
            // square. Byte order follows bigEndianess.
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
            // 20 is the stride in bytes per vertex. The texcoord view starts 12 bytes in, after
            // the three position floats.
            screenQuadArrayBuffer = createArrayBuffer(20, dummyVbo.buffer, dummyVbo.currentPosition, false) // static
            quadVertexBuffer = OpenGlArrayDrawBuffer(screenQuadArrayBuffer!!, 5126, 3, 0)
            quadTexCoordBuffer = OpenGlArrayDrawBuffer(screenQuadArrayBuffer!!, 5126, 2, 12)
            particleRenderer.initialize(this)
        }
    }

    override fun generateEmptySprite(width: Int, height: Int, transparent: Boolean, mipmapped: Boolean): NativeSprite {

        // Generate a new SpriteGL object and return it.
        return SpriteGL(this, width, height, transparent)
    }

    override fun generateSprite(spriteType: SpriteType?, hasPalette: Boolean): NativeSprite {

        // Throws on a null spriteType. Holds one color per pixel in row-major order.
        val colors = IntArray(spriteType!!.width * spriteType.height)

        // Resolve every palette index of the image to its ARGB color.
        var colorIndex = 0
        val pixels: ByteArray = spriteType.pixels

        var pixelIndex = 0

        // Now perform the actual value-loading.
        if (spriteType.alpha != null) {
            val spriteHeight: Int = spriteType.height
            for (y in 0 until spriteHeight) {
                val spriteWidth: Int = spriteType.width
                for (x in 0 until spriteWidth) {
                    // The alpha byte is sign-extended by toInt(), but shl 24 discards the extra
                    // bits, so alpha 0x80 becomes 0x80000000. The pixel byte is masked with 0xFF
                    // so that indices 128 to 255 stay positive.
                    colors[colorIndex++] = (spriteType.alpha!![pixelIndex].toInt() shl 24
                            ) or spriteType.pallete[pixels[pixelIndex++].toInt() and 0xFF]
                }
            }
        } else {
            // Without an alpha channel, color 0 is transparent and every other color is opaque.
            val spriteHeight: Int = spriteType.height
            for (y in 0 until spriteHeight) {
                val spriteWidth: Int = spriteType.width
                for (x in 0 until spriteWidth) {
                    val color: Int = spriteType.pallete[pixels[pixelIndex++].toInt() and 0xFF]
                    // A palette entry of exactly 0 stays fully transparent; any other entry gets
                    // alpha 0xFF.
                    colors[colorIndex++] = if (color == 0) 0 else -0x1000000 or color
                }
            }
        }

        // Request a new native sprite from the current toolkit implementation.
        val newNativeSprite: NativeSprite = createNativeSprite(colors, spriteType.width, spriteType.width, spriteType.height)
        newNativeSprite.setSize(spriteType.minX, spriteType.minY, spriteType.borderX, spriteType.borderY)

        // Return the new native sprite object.
        return newNativeSprite
    }

    override fun createNativeSprite(pixels: IntArray, defaultBackgroundColor: Int, width: Int, useWidth: Int, useHeight: Int, hasAlpha: Boolean): NativeSprite {
        // Arguments reach SpriteGL in a different order than received: useWidth and useHeight
        // first, then pixels, defaultBackgroundColor and width.
        return SpriteGL(this, useWidth, useHeight, pixels, defaultBackgroundColor, width)
    }

    override fun createNativeSprite(width: Int, height: Int, textureWidth: Int, textureHeight: Int, hasAlpha: Boolean): NativeSprite {
        return SpriteGL(this, width, height, textureWidth, textureHeight)
    }

    override fun createComponentSurface(sizeX: Int, sizeY: Int, rowStartX: IntArray, rowWidth: IntArray): ComponentSurface {
        return SpriteSurfaceGL.create(this, sizeX, sizeY, rowStartX, rowWidth)
    }

    /**
     * Fills the current clip rectangle held in the fields, not a rectangle taken from the
     * arguments. offsetX and offsetY only shift the texture coordinates. The vertex color is
     * opaque black.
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
        return ModelGL(this, mesh, functionMask, ambient, contrast, preferenceMask)
    }

    override fun mismatchingFunctionMask(functionMaskA: Int, functionMaskB: Int): Int {
        // Kotlin infix calls are left-associative, so this is (A and B) xor B, which equals B and
        // not A: the bits set in B but not in A. Example: A 0b0110 and B 0b0011 give 0b0001.
        return functionMaskA and functionMaskB xor functionMaskB
    }

    override fun calculateFog(color: Int, density: Int, offset: Int) {
        // fogColor starts at -1, so a first call with color -1, density 0 and offset 0 changes
        // nothing. The fields are stored before setFogRange() and toggleFog() run.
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

    /**
     * Returns the same instance on every call; its contents are whatever the last user left there.
     */
    override fun getScratchMatrix(): Matrix44 {
        return scratchMatrix
    }

    override fun getRenderingMatrix(): Matrix43 {
        return renderingMatrix
    }
}
