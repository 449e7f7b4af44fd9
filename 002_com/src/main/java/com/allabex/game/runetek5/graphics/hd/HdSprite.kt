/*
 * Wraps one GL texture as a sprite that can be drawn at native size, stretched into a rectangle,
 * tiled across an area, or mapped onto a parallelogram, optionally clipped by a mask surface.
 * Every draw path binds state through the HdToolkit, emits one glBegin/glEnd batch of quads, and
 * restores any second-unit state it changed before returning. The four padding fields set by
 * setSize shift and shrink the drawn quad so the texture sits inside a larger logical box.
 * copyAlpha captures a second texture that switches draw and drawColoredCircle to a two-texture
 * path. Texture T runs bottom-up: the top edge of each quad uses t and the bottom edge uses 0.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glBegin
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glColor3f
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glColor4ub
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glEnd
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glMultiTexCoord2f
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glPixelTransferf
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glPopMatrix
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glPushMatrix
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glTexCoord2f
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glTranslatef
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glVertex2f
import com.allabex.game.runetek5.graphics.hd.gl.HdGl.glVertex2i
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.NativeRenderBuffer

/**
 * Both toolkit and texture2d are fixed at construction, and every method dereferences them with
 * !!, so a null toolkit or a failed texture creation shows up as a NullPointerException on first
 * use.
 */
class HdSprite : NativeSprite {

    private val toolkit: HdToolkit?
    private val texture2d: Hd2DImageTexture?
    private var channelMaskTexture: Hd2DImageTexture? = null
    /**
     * Picks one of four parameter sets in setupChannelMaskRendering; only copyAlpha sets it, and
     * any value outside 0..3 skips that call entirely.
     */
    private var channelMaskIndex: Int = 0
    /**
     * Left padding in pixels; it is added to the draw position and counted in getSpriteWidth.
     */
    private var translateX: Int = 0
    /**
     * Top padding in pixels; it is added to the draw position and counted in getSpriteHeight.
     */
    private var translateY: Int = 0
    /**
     * Right padding; it only enlarges getSpriteWidth and, when stretched, pulls the right edge of
     * the affine quad inward.
     */
    private var trimRight: Int = 0
    /**
     * Bottom padding; it only enlarges getSpriteHeight and, when stretched, pulls the bottom edge
     * of the affine quad inward.
     */
    private var trimBottom: Int = 0
    /**
     * Set by setSize; true when any of the four paddings is non-zero. The parallelogram and
     * scaled paths then shrink the drawn quad so only the texture's own pixels cover their share
     * of the padded scaleWidth() by scaleHeight() box.
     */
    private var stretched: Boolean = false

    /**
     * Allocates a blank texture of the given pixel size; hasAlpha picks between two internal
     * formats.
     */
    constructor(glToolkit: HdToolkit?, width: Int, height: Int, hasAlpha: Boolean) {
        toolkit = glToolkit
        texture2d = Hd2DImageTexture.createEmpty(glToolkit, if (hasAlpha) 6408 else 6407, width, height)
    }

    /**
     * Fills the texture by capturing the width by height screen region at x, y; the factory takes
     * its arguments in x, width, y, height order.
     */
    constructor(glToolkit: HdToolkit?, x: Int, y: Int, width: Int, height: Int) {
        toolkit = glToolkit
        texture2d = Hd2DImageTexture.createFromScreenCapture(glToolkit, x, width, y, height)
    }

    /**
     * Uploads width by height pixels from the array, starting at pixelOffset with rowLength
     * entries per row; the factory's argument order differs from this constructor's.
     */
    constructor(glToolkit: HdToolkit?, width: Int, height: Int, pixels: IntArray?, pixelOffset: Int, rowLength: Int) {
        toolkit = glToolkit
        texture2d = Hd2DImageTexture.createFromPixels(pixels, pixelOffset, rowLength, height, width, glToolkit)
    }

    /**
     * Maps the texture onto the parallelogram given by three corners and completes the fourth from
     * them, using linear filtering and the caller's blend and colour-combine modes.
     */
    override fun drawAffine(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float, combineMode: Int, colorArgb: Int, blendMode: Int) {
        var topLeftX1 = topLeftX
        var topLeftY1 = topLeftY
        var topRightX1 = topRightX
        var topRightY1 = topRightY
        var bottomLeftX1 = bottomLeftX
        var bottomLeftY1 = bottomLeftY
        val unused1 = 0.0f
        val unused2 = 0.0f
        // When padded, each corner moves along the parallelogram's own axes. For example, with
        // scaleWidth() of 20, a top edge from x 0 to x 40 gives uX 2, so a left padding of 3 moves
        // the left corners right by 6 and a right padding of 2 moves the right corner left by 4.
        if (stretched) {
            val spriteWidth = scaleWidth().toFloat()
            val spriteHeight = scaleHeight().toFloat()
            // u is the screen step per padded-box pixel along the width, and v is the step per
            // pixel along the height; a zero scaleWidth() or scaleHeight() would make them
            // non-finite.
            val uX = (topRightX1 - topLeftX1) / spriteWidth
            val uY = (topRightY1 - topLeftY1) / spriteWidth
            val vX = (bottomLeftX1 - topLeftX1) / spriteHeight
            val vY = (bottomLeftY1 - topLeftY1) / spriteHeight
            val padTopX = translateY * vX
            val padTopY = translateY * vY
            val padLeftX = translateX * uX
            val padLeftY = translateX * uY
            val trimRightX = -uX * trimRight
            val trimRightY = trimRight * -uY
            val trimBottomX = -vX * trimBottom
            bottomLeftX1 = trimBottomX + bottomLeftX1 + padLeftX
            topRightX1 = topRightX1 + trimRightX + padTopX
            val trimBottomY = trimBottom * -vY
            topRightY1 = topRightY1 + trimRightY + padTopY
            topLeftX1 = topLeftX1 + padLeftX + padTopX
            topLeftY1 = padTopY + padLeftY + topLeftY1
            bottomLeftY1 = trimBottomY + bottomLeftY1 + padLeftY
        }
        // The fourth corner completes the parallelogram: TL (10,20), TR (50,20) and BL (10,60)
        // give BR (50,60).
        val bottomRightX = topRightX1 + bottomLeftX1 - topLeftX1
        val bottomRightY = bottomLeftY1 + topRightY1 - topLeftY1
        texture2d!!.setLinearFilter(true)
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setBlendMode(blendMode)
        toolkit.setColourOp(combineMode)
        // Splits ARGB into the R, G, B, A byte order; toByte keeps the low 8 bits, so 0x80FF0000
        // becomes red 0xFF, green 0, blue 0, alpha 0x80.
        glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), (colorArgb).toByte(), (colorArgb shr 24).toByte())
        // Vertices go TL, BL, BR, TR, with T flipped so a bottom-up texture appears upright.
        glBegin(7)
        glTexCoord2f(0.0f, texture2d.t)
        glVertex2f(topLeftX1, topLeftY1)
        glTexCoord2f(0.0f, 0.0f)
        glVertex2f(bottomLeftX1, bottomLeftY1)
        glTexCoord2f(texture2d.s, 0.0f)
        glVertex2f(bottomRightX, bottomRightY)
        glTexCoord2f(texture2d.s, texture2d.t)
        glVertex2f(topRightX1, topRightY1)
        glEnd()
    }

    /**
     * Binds the sprite on unit 1 and the captured channel mask on unit 0, then applies the
     * parameter set chosen by channelMaskIndex. Callers must give both units the same coordinates
     * and call resetChannelMaskState after glEnd.
     */
    private fun setupChannelMaskRendering(combineMode: Int) {
        val toolkit = toolkit!!
        // Unit 1 is configured first and unit 0 last, so unit 0 is the active unit when the
        // vertices are sent.
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(texture2d)
        toolkit.loadTextureCombineMode(toolkit.getCombineModeEffectType(combineMode), 7681)
        toolkit.setTexture(34167, 768, 1)
        toolkit.setTextureTransparency(0, 34168)
        toolkit.activateTexture(0)
        toolkit.setActiveTexture(channelMaskTexture)
        toolkit.loadTextureCombineMode(34479, 7681)
        toolkit.setTexture(34166, 768, 1)
        when (channelMaskIndex) {
            0 -> toolkit.updatePointSizeRange(0.0f, 1.0f, 0.5f, 0.5f)
            1 -> toolkit.updatePointSizeRange(0.0f, 0.5f, 0.5f, 1.0f)
            2 -> toolkit.updatePointSizeRange(0.0f, 0.5f, 1.0f, 0.5f)
            3 -> toolkit.updatePointSizeRange(0.0f, 128.5f, 128.5f, 128.5f)
        }
    }

    /**
     * Undoes setupChannelMaskRendering: it clears unit 1's texture and restores its combine
     * settings, then leaves unit 0 active with its settings restored. The mask texture stays bound
     * on unit 0 until the next setActiveTexture.
     */
    private fun resetChannelMaskState() {
        val toolkit = toolkit!!
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(null as HdTexture?)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setTexture(34168, 768, 1)
        toolkit.setTextureTransparency(0, 5890)
        toolkit.activateTexture(0)
        toolkit.setTexture(34168, 768, 1)
    }

    /**
     * Uses the same corner math as drawAffine, but the colour op, blend mode and white vertex
     * colour are fixed. A second coordinate set samples the mask surface on unit 1 at each
     * vertex's screen position, measured from maskX, maskY.
     */
    override fun drawAffineMasked(x0: Float, y0: Float, x1: Float, y1: Float, x2: Float, y2: Float, combineMode: Int, mask: ComponentSurface, maskX: Int, maskY: Int) {
        var x01 = x0
        var y01 = y0
        var x11 = x1
        var y11 = y1
        var x21 = x2
        var y21 = y2
        // Any other ComponentSurface type throws ClassCastException here, and a null surface fails
        // at the !! below.
        val mask1 = mask as HdClippingMask
        val surface = mask1.surface
        val unused1 = 0.0f
        val unused2 = 0.0f
        val unused3 = 0.0f
        val unused4 = 0.0f
        if (stretched) {
            val spriteWidth = scaleWidth().toFloat()
            val spriteHeight = scaleHeight().toFloat()
            val uX = (x11 - x01) / spriteWidth
            val uY = (y11 - y01) / spriteWidth
            val vX = (x21 - x01) / spriteHeight
            val vY = (y21 - y01) / spriteHeight
            val padTopX = vX * translateY
            val padTopY = vY * translateY
            val padLeftX = translateX * uX
            val padLeftY = translateX * uY
            val trimRightX = -uX * trimRight
            val trimRightY = -uY * trimRight
            val trimBottomX = -vX * trimBottom
            y11 = y11 + trimRightY + padTopY
            x11 = trimRightX + x11 + padTopX
            x21 = trimBottomX + padLeftX + x21
            x01 = padLeftX + x01 + padTopX
            y01 = padTopY + y01 + padLeftY
            val trimBottomY = -vY * trimBottom
            y21 = padLeftY + y21 + trimBottomY
        }
        val x3 = x11 + x21 - x01
        texture2d!!.setLinearFilter(true)
        val y3 = y21 + y11 - y01
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setColourOp(1)
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(surface)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(34168, 768, 0)
        toolkit.setBlendMode(1)
        // Converts screen pixels to mask texture units. For example, a surface 100 pixels wide
        // with s 1.0 gives 0.01 per pixel, so x 30 with maskX 10 samples s 0.2.
        val maskScaleS = surface!!.s / surface.singleWidth
        val maskScaleT = surface.t / surface.singleLength
        glBegin(7)
        glColor3f(1.0f, 1.0f, 1.0f)
        glMultiTexCoord2f(33984, 0.0f, texture2d.t)
        // Mask T is measured down from the surface's top edge: surface.t minus the scaled distance
        // below maskY.
        glMultiTexCoord2f(33985, maskScaleS * (x01 - maskX), surface.t - maskScaleT * (-maskY + y01))
        glVertex2f(x01, y01)
        glMultiTexCoord2f(33984, 0.0f, 0.0f)
        glMultiTexCoord2f(33985, (-maskX + x21) * maskScaleS, surface.t - maskScaleT * (y21 - maskY))
        glVertex2f(x21, y21)
        glMultiTexCoord2f(33984, texture2d.s, 0.0f)
        glMultiTexCoord2f(33985, (x3 - maskX) * maskScaleS, surface.t - maskScaleT * (y3 - maskY))
        glVertex2f(x3, y3)
        glMultiTexCoord2f(33984, texture2d.s, texture2d.t)
        glMultiTexCoord2f(33985, maskScaleS * (-maskX + x11), surface.t - maskScaleT * (y11 - maskY))
        glVertex2f(x11, y11)
        glEnd()
        // Unit 1 is restored before switching back, so later draws that bind only unit 0 are not
        // clipped by the mask.
        toolkit.setTexture(5890, 768, 0)
        toolkit.setColourOp(0)
        toolkit.setActiveTexture(null as HdTexture?)
        toolkit.activateTexture(0)
    }

    /**
     * Draws at native pixel size with nearest filtering, shifted by the left and top padding; once
     * a channel mask has been captured, it takes the two-unit path.
     */
    override fun draw(x: Int, y: Int, op: Int, color: Int, mode: Int) {
        texture2d!!.setLinearFilter(false)
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setBlendMode(mode)
        glColor4ub((color shr 16).toByte(), (color shr 8).toByte(), (color).toByte(), (color shr 24).toByte())
        // With setSize(4, 2, 0, 0), draw(100, 50) puts the texture's top-left corner at 104, 52.
        val drawX = x + translateX
        val drawY = y + translateY
        if (channelMaskTexture == null) {
            toolkit.setActiveTexture(texture2d)
            toolkit.setColourOp(op)
            glBegin(7)
            glTexCoord2f(0.0f, texture2d.t)
            glVertex2i(drawX, drawY)
            glTexCoord2f(0.0f, 0.0f)
            glVertex2i(drawX, drawY + texture2d.singleLength)
            glTexCoord2f(texture2d.s, 0.0f)
            glVertex2i(texture2d.singleWidth + drawX, texture2d.singleLength + drawY)
            glTexCoord2f(texture2d.s, texture2d.t)
            glVertex2i(texture2d.singleWidth + drawX, drawY)
            glEnd()
        } else {
            // Both coordinate sets get identical values, so the mask lines up pixel for pixel with
            // the sprite; the state is reset after glEnd.
            setupChannelMaskRendering(op)
            channelMaskTexture!!.setLinearFilter(false)
            glBegin(7)
            glMultiTexCoord2f(33985, 0.0f, texture2d.t)
            glTexCoord2f(0.0f, texture2d.t)
            glVertex2i(drawX, drawY)
            glMultiTexCoord2f(33985, 0.0f, 0.0f)
            glTexCoord2f(0.0f, 0.0f)
            glVertex2i(drawX, drawY + texture2d.singleLength)
            glMultiTexCoord2f(33985, texture2d.s, 0.0f)
            glTexCoord2f(texture2d.s, 0.0f)
            glVertex2i(texture2d.singleWidth + drawX, texture2d.singleLength + drawY)
            glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
            glTexCoord2f(texture2d.s, texture2d.t)
            glVertex2i(drawX + texture2d.singleWidth, drawY)
            glEnd()
            resetChannelMaskState()
        }
    }

    /**
     * Fits the sprite into a width by height rectangle with linear filtering; when padded, the
     * padding is scaled by the same factor, so the texture covers only its share of the rectangle.
     */
    override fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        texture2d!!.setLinearFilter(true)
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setBlendMode(blendMode)
        glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), (colorArgb).toByte(), (colorArgb shr 24).toByte())
        if (stretched) {
            // For example, width 200 with scaleWidth() 100 gives scaleX 2, so a left padding of 5
            // starts the quad at x + 10, and a singleWidth of 90 makes it 180 wide.
            val scaleX = width.toFloat() / scaleWidth()
            val scaleY = height.toFloat() / scaleHeight()
            val x0 = x + scaleX * translateX
            val y0 = translateY * scaleY + y
            val x1 = x0 + scaleX * texture2d.singleWidth
            val y1 = y0 + texture2d.singleLength * scaleY
            if (channelMaskTexture == null) {
                toolkit.setActiveTexture(texture2d)
                toolkit.setColourOp(combineMode)
                glBegin(7)
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2f(x0, y0)
                glTexCoord2f(0.0f, 0.0f)
                glVertex2f(x0, y1)
                glTexCoord2f(texture2d.s, 0.0f)
                glVertex2f(x1, y1)
                glTexCoord2f(texture2d.s, texture2d.t)
                glVertex2f(x1, y0)
                glEnd()
            } else {
                setupChannelMaskRendering(combineMode)
                channelMaskTexture!!.setLinearFilter(true)
                glBegin(7)
                glMultiTexCoord2f(33985, 0.0f, texture2d.t)
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2f(x0, y0)
                glMultiTexCoord2f(33985, 0.0f, 0.0f)
                glTexCoord2f(0.0f, 0.0f)
                glVertex2f(x0, y1)
                glMultiTexCoord2f(33985, texture2d.s, 0.0f)
                glTexCoord2f(texture2d.s, 0.0f)
                glVertex2f(x1, y1)
                glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
                glTexCoord2f(texture2d.s, texture2d.t)
                glVertex2f(x1, y0)
                glEnd()
                resetChannelMaskState()
            }
        } else if (channelMaskTexture == null) {
            toolkit.setActiveTexture(texture2d)
            toolkit.setColourOp(combineMode)
            glBegin(7)
            glTexCoord2f(0.0f, texture2d.t)
            glVertex2i(x, y)
            glTexCoord2f(0.0f, 0.0f)
            glVertex2i(x, y + height)
            glTexCoord2f(texture2d.s, 0.0f)
            glVertex2i(width + x, height + y)
            glTexCoord2f(texture2d.s, texture2d.t)
            glVertex2i(x + width, y)
            glEnd()
        } else {
            setupChannelMaskRendering(combineMode)
            channelMaskTexture!!.setLinearFilter(true)
            glBegin(7)
            glMultiTexCoord2f(33985, 0.0f, texture2d.t)
            glTexCoord2f(0.0f, texture2d.t)
            glVertex2i(x, y)
            glMultiTexCoord2f(33985, 0.0f, 0.0f)
            glTexCoord2f(0.0f, 0.0f)
            glVertex2i(x, height + y)
            glMultiTexCoord2f(33985, texture2d.s, 0.0f)
            glTexCoord2f(texture2d.s, 0.0f)
            glVertex2i(x + width, y + height)
            glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
            glTexCoord2f(texture2d.s, texture2d.t)
            glVertex2i(width + x, y)
            glEnd()
            resetChannelMaskState()
        }
    }

    /**
     * Forwards to copyTextureSubImage with the arguments reordered, so any change here must follow
     * that method's parameter order.
     */
    override fun captureScreenRegion(x: Int, y: Int, width: Int, height: Int, op: Int, colour: Int) {
        texture2d!!.copyTextureSubImage(x, height, colour, y, op, width)
    }

    /**
     * Padded height: top 2, texture 30 and bottom 3 give 35.
     */
    override fun getSpriteHeight(): Int {
        return translateY + texture2d!!.singleLength + trimBottom
    }

    override fun getSpriteWidth(): Int {
        return translateX + texture2d!!.singleWidth + trimRight
    }

    /**
     * x1 and y1 are the left and top paddings, x2 and y2 the right and bottom. stretched is
     * recomputed on every call, so setSize(0, 0, 0, 0) returns the sprite to the plain paths.
     */
    override fun setSize(x1: Int, y1: Int, x2: Int, y2: Int) {
        translateX = x1
        trimRight = x2
        translateY = y1
        trimBottom = y2
        stretched = translateX != 0 || translateY != 0 || trimRight != 0 || trimBottom != 0
    }

    /**
     * The output order is left, top, right, bottom, which is the reverse pairing of the order
     * setSize receives them in. The array needs at least 4 elements.
     */
    override fun cacheSizeInto(destination: IntArray) {
        destination[1] = translateY
        destination[3] = trimBottom
        destination[0] = translateX
        destination[2] = trimRight
    }

    /**
     * Covers the width by height area from x, y with copies of the sprite, clipping the last
     * column and row to the area's edge.
     */
    override fun drawScaledColored(x: Int, y: Int, width: Int, height: Int, op: Int, colour: Int, mode: Int) {
        val endX = width + x
        val endY = height + y
        texture2d!!.setLinearFilter(false)
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setBlendMode(mode)
        toolkit.setColourOp(op)
        glColor4ub((colour shr 16).toByte(), (colour shr 8).toByte(), (colour).toByte(), (colour shr 24).toByte())
        // Fast path: texture coordinates past s and t let the texture repeat in one quad. For
        // example, height 90 with singleLength 30 and t 1.0 gives tileT 3.0, which is three copies
        // down.
        if (texture2d.tiled && !stretched) {
            val tileT = texture2d.t * height / texture2d.singleLength
            val tileS = width * texture2d.s / texture2d.singleWidth
            glBegin(7)
            glTexCoord2f(0.0f, tileT)
            glVertex2i(x, y)
            glTexCoord2f(0.0f, 0.0f)
            glVertex2i(x, endY)
            glTexCoord2f(tileS, 0.0f)
            glVertex2i(endX, endY)
            glTexCoord2f(tileS, tileT)
            glVertex2i(endX, y)
            glEnd()
            return
        }
        // Manual tiling: the matrix shifts the whole grid by the padding, while tile bounds are
        // tested in untranslated coordinates.
        glPushMatrix()
        glTranslatef(translateX.toFloat(), translateY.toFloat(), 0.0f)
        // Tiles step by the padded size, but each quad spans only the texture's pixels, so
        // adjacent copies are separated by the padding.
        val spriteWidth = scaleWidth()
        val spriteHeight = scaleHeight()
        var tileEndY = y + texture2d.singleLength
        var tileY = y
        var unusedInt = 0
        glBegin(7)
        // This loop draws only rows that fit completely; a partial last row is drawn after it. All
        // quads share the one glBegin batch.
        while (tileEndY <= endY) {
            var tileEndX = x + texture2d.singleWidth
            var tileX = x
            while (endX >= tileEndX) {
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2i(tileX, tileY)
                glTexCoord2f(0.0f, 0.0f)
                glVertex2i(tileX, tileEndY)
                glTexCoord2f(texture2d.s, 0.0f)
                glVertex2i(tileEndX, tileEndY)
                glTexCoord2f(texture2d.s, texture2d.t)
                glVertex2i(tileEndX, tileY)
                tileX += spriteWidth
                tileEndX += spriteWidth
            }
            // A leftover column is cut by texture width. For example, 8 pixels left with
            // singleWidth 32 gives partialS of s/4.
            if (tileX < endX) {
                val partialS = (endX - tileX) * texture2d.s / texture2d.singleWidth
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2i(tileX, tileY)
                glTexCoord2f(0.0f, 0.0f)
                glVertex2i(tileX, tileEndY)
                glTexCoord2f(partialS, 0.0f)
                glVertex2i(endX, tileEndY)
                glTexCoord2f(partialS, texture2d.t)
                glVertex2i(endX, tileY)
            }
            tileEndY += spriteHeight
            tileY += spriteHeight
        }
        if (endY > tileY) {
            // Because T is flipped, the cut row samples from t downward. For example, with
            // singleLength 30 and 10 rows left, partialT is 20t/30, which keeps the top third of
            // the image.
            val partialT = texture2d.t * (texture2d.singleLength + tileY - endY) / texture2d.singleLength
            var tileEndX = x + texture2d.singleWidth
            var tileX = x
            while (tileEndX <= endX) {
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2i(tileX, tileY)
                glTexCoord2f(0.0f, partialT)
                glVertex2i(tileX, endY)
                glTexCoord2f(texture2d.s, partialT)
                glVertex2i(tileEndX, endY)
                glTexCoord2f(texture2d.s, texture2d.t)
                glVertex2i(tileEndX, tileY)
                tileEndX += spriteWidth
                tileX += spriteWidth
            }
            if (endX > tileX) {
                val partialS = (endX - tileX) * texture2d.s / texture2d.singleWidth
                glTexCoord2f(0.0f, texture2d.t)
                glVertex2i(tileX, tileY)
                glTexCoord2f(0.0f, partialT)
                glVertex2i(tileX, endY)
                glTexCoord2f(partialS, partialT)
                glVertex2i(endX, endY)
                glTexCoord2f(partialS, texture2d.t)
                glVertex2i(endX, tileY)
            }
        }
        glEnd()
        glPopMatrix()
    }

    /**
     * Texture pixel height without padding; getSpriteHeight adds the padding.
     */
    override fun getHeight(): Int {
        return texture2d!!.singleLength
    }

    /**
     * Texture pixel width without padding; getSpriteWidth adds the padding.
     */
    override fun getWidth(): Int {
        return texture2d!!.singleWidth
    }

    /**
     * 0.5 scale with 0.499 bias remaps each colour channel from 0..1 to about 0.5..1 while
     * capturing. Skipping the reset would leave every later pixel transfer scaled too.
     */
    // Index 3 weighs all three channels alike (see setupChannelMaskRendering).
    override fun pixelTransfer() = copyAlpha(3)

    /**
     * Exposes the texture as a render target. deallocate does nothing, so the texture stays with
     * this sprite, and the reported size is the texture's width and length rather than singleWidth
     * and singleLength.
     */
    override fun getFramebuffer(): FrameBuffer = object : NativeRenderBuffer {
        // 36160 = GL_FRAMEBUFFER_EXT
        override fun getFrameRenderBuffer(colorAttachmentSlot: Int) = texture2d!!.attachToFramebuffer(36160, colorAttachmentSlot)
        override fun deallocate() {}
        override fun getUseWidth(): Int = texture2d!!.width
        override fun getUseHeight(): Int = texture2d!!.length
    }

    /**
     * Captures a singleWidth by singleLength region starting at the screen origin into
     * channelMaskTexture and records channel. From then on, draw and drawColoredCircle use the
     * two-unit path, and each call replaces the earlier mask.
     */
    fun copyAlpha(channel: Int) {
        // Scale and bias the colour channels while capturing the mask, then restore the defaults.
        glPixelTransferf(3348, 0.5f)
        glPixelTransferf(3349, 0.499f)
        glPixelTransferf(3352, 0.5f)
        glPixelTransferf(3353, 0.499f)
        glPixelTransferf(3354, 0.5f)
        glPixelTransferf(3355, 0.499f)
        // Reads from 0, 0, so whatever should become the mask must already be drawn at the origin
        // at the sprite's size.
        channelMaskTexture = Hd2DImageTexture.createFromScreenCapture(toolkit, 0, texture2d!!.singleWidth, 0, texture2d.singleLength)
        channelMaskIndex = channel
        glPixelTransferf(3348, 1.0f)
        glPixelTransferf(3349, 0.0f)
        glPixelTransferf(3352, 1.0f)
        glPixelTransferf(3353, 0.0f)
        glPixelTransferf(3354, 1.0f)
        glPixelTransferf(3355, 0.0f)
    }

    /**
     * Works like drawAffineMasked, but axis-aligned at native size with nearest filtering,
     * using the mask surface on unit 1 as a clip.
     */
    override fun drawWithSurface(x: Int, y: Int, clippingMask: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        // As in drawAffineMasked, any other mask type throws, and surface must be non-null.
        val glMask = clippingMask as HdClippingMask
        val surface = glMask.surface
        texture2d!!.setLinearFilter(false)
        val toolkit = toolkit!!
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setColourOp(1)
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(surface)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(34168, 768, 0)
        toolkit.setBlendMode(1)
        // Native-size placement uses the left and top padding, as in draw.
        val drawX = x + translateX
        val drawY = y + translateY
        val endX = texture2d.singleWidth + drawX
        val endY = drawY + texture2d.singleLength
        val sPerPixel = surface!!.s / surface.singleWidth
        val tPerPixel = surface.t / surface.singleLength
        // The mask S coordinate is the screen offset from surfaceOffsetX times the per-pixel step.
        val s0 = sPerPixel * (drawX - surfaceOffsetX)
        val s1 = sPerPixel * (endX - surfaceOffsetX)
        // T counts down from the top. For example, a surface 100 pixels tall with t 1.0, drawY 40
        // and offset 10 gives t0 0.7.
        val t0 = surface.t - tPerPixel * (drawY - surfaceOffsetY)
        val t1 = surface.t - (endY - surfaceOffsetY) * tPerPixel
        glBegin(7)
        glColor3f(1.0f, 1.0f, 1.0f)
        glMultiTexCoord2f(33984, 0.0f, texture2d.t)
        glMultiTexCoord2f(33985, s0, t0)
        glVertex2i(drawX, drawY)
        glMultiTexCoord2f(33984, 0.0f, 0.0f)
        glMultiTexCoord2f(33985, s0, t1)
        glVertex2i(drawX, drawY + texture2d.singleLength)
        glMultiTexCoord2f(33984, texture2d.s, 0.0f)
        glMultiTexCoord2f(33985, s1, t1)
        glVertex2i(drawX + texture2d.singleWidth, texture2d.singleLength + drawY)
        glMultiTexCoord2f(33984, texture2d.s, texture2d.t)
        glMultiTexCoord2f(33985, s1, t0)
        glVertex2i(texture2d.singleWidth + drawX, drawY)
        glEnd()
        // Unit 1 is restored before unit 0 is reactivated, so later single-texture draws are not
        // clipped.
        toolkit.setTexture(5890, 768, 0)
        toolkit.setColourOp(0)
        toolkit.setActiveTexture(null as HdTexture?)
        toolkit.activateTexture(0)
    }
}
