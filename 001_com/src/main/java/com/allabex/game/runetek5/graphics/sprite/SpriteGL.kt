/*
 * Draws a sprite held in one OpenGL texture with fixed-function immediate-mode calls: placed,
 * tiled, affine-mapped, scaled or masked. Each draw first asks blockedUnderModernToolkit and
 * returns at once under a ModernGLToolkit. Otherwise it sets filtering, sprite rendering, the
 * bound texture and the blend and combine modes on the shared toolkit before it emits groups of
 * four vertices. Every draw shares the padding set by setSize: it widens getSpriteWidth and
 * getSpriteHeight and, through stretched, picks between plain and padded placement. A mask
 * captured by pixelTransfer switches draw and drawColoredCircle to a two-texture path that
 * setupChannelMaskRendering prepares and resetChannelMaskState undoes around the vertices.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.SpriteSurfaceGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

public open class SpriteGL : NativeSprite {

    /**
     * Padding in pixels to the left of the image; draws shift the image right by it, and
     * getSpriteWidth counts it.
     */
    @JvmField
    public var translateX: Int = 0

    /**
     * Padding above the image; draws shift the image down by it, and getSpriteHeight counts it.
     */
    @JvmField
    public var translateY: Int = 0

    /**
     * Padding to the right of the image; it counts only in the padded width and, in the affine
     * draws, pulls the right edge inward.
     */
    @JvmField
    public var trimRight: Int = 0

    /**
     * Padding below the image; it counts only in the padded height and, in the affine draws, pulls
     * the bottom edge inward.
     */
    @JvmField
    public var trimBottom: Int = 0

    /**
     * setSize keeps this equal to whether any of the four padding values is nonzero; writing the
     * padding fields directly leaves it stale.
     */
    @JvmField
    public var stretched: Boolean = false

    @JvmField
    public val toolkit: OpenGlToolkit

    /**
     * Holds the image: singleWidth and singleLength are its size in pixels, and every quad here
     * maps s to the image's right edge and t to its top edge, with 0 at the left and bottom.
     */
    @JvmField
    public val texture2d: OpenGl2DImageTexture

    /**
     * Null until pixelTransfer captures one; while it is null, draw and drawColoredCircle take the
     * single-texture path.
     */
    @JvmField
    public var channelMaskTexture: OpenGl2DImageTexture? = null

    /**
     * Read only by setupChannelMaskRendering to pick channel weights; pixelTransfer sets 3, and a
     * value outside 0 to 3 makes no weight call.
     */
    @JvmField
    public var channelMaskIndex: Int = 0

    /**
     * Returns true and reports [callsite] to the toolkit when it is a [ModernGLToolkit]; the legacy
     * draw paths use immediate-mode GL and are skipped there.
     */
    protected fun blockedUnderModernToolkit(callsite: String): Boolean {
        val tk = toolkit
        if (tk is ModernGLToolkit) {
            tk.countLegacySkip(callsite)
            return true
        }
        return false
    }

    /**
     * Uploads width by height pixels from pixels, starting at pixelOffset and stepping rowLength
     * ints per row, so rowLength may exceed width when the image is a sub-rectangle of a larger
     * buffer.
     */
    public constructor(
        glToolkit: OpenGlToolkit,
        width: Int,
        height: Int,
        pixels: IntArray,
        pixelOffset: Int,
        rowLength: Int
    ) : super() {
        this.toolkit = glToolkit
        // The factory takes rowLength before pixelOffset, the reverse of this constructor's
        // parameter order.
        this.texture2d = OpenGl2DImageTexture.createFromPixels(glToolkit, width, height, pixels, rowLength, pixelOffset)
    }

    /**
     * Fills the texture from the width by height screen area at x, y.
     */
    public constructor(glToolkit: OpenGlToolkit, x: Int, y: Int, width: Int, height: Int) : super() {
        this.toolkit = glToolkit
        this.texture2d = OpenGl2DImageTexture.createFromScreenCapture(glToolkit, x, y, width, height)
    }

    /**
     * Allocates an empty texture, with an alpha channel only when hasAlpha is set.
     */
    public constructor(glToolkit: OpenGlToolkit, width: Int, height: Int, hasAlpha: Boolean) : super() {
        this.toolkit = glToolkit
        this.texture2d = OpenGl2DImageTexture.createEmpty(
            glToolkit, if (hasAlpha) GLFormat.RGBA else GLFormat.RGB,
            GLActionFormat.PIXEL_FORMAT, width, height
        )
    }

    /**
     * Records the padding and recomputes stretched; offsets of 0, 0, 0, 0 clear stretched, so the
     * scaled, affine and tiled draws skip the padding arithmetic.
     */
    override fun setSize(offsetX: Int, offsetY: Int, rightTrim: Int, bottomTrim: Int) {
        this.translateX = offsetX
        this.translateY = offsetY
        this.trimRight = rightTrim
        this.trimBottom = bottomTrim
        this.stretched = this.translateX != 0 || this.translateY != 0 || this.trimRight != 0 || this.trimBottom != 0
    }

    override fun getWidth(): Int {
        return this.texture2d.singleWidth
    }

    override fun getHeight(): Int {
        return this.texture2d.singleLength
    }

    /**
     * Image width plus left and right padding: a 10 pixel image with translateX 3 and trimRight 2
     * reports 15, while getWidth stays 10.
     */
    override fun getSpriteWidth(): Int {
        return this.texture2d.singleWidth + this.translateX + this.trimRight
    }

    override fun getSpriteHeight(): Int {
        return this.texture2d.singleLength + this.translateY + this.trimBottom
    }

    /**
     * Fills the rectangle x, y, width, height with the image using nearest filtering. A tiled,
     * unpadded texture is drawn as one quad whose texture coordinates run past s and t. Otherwise
     * image-sized quads are laid one padded sprite apart.
     */
    override fun drawScaledColored(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        combineMode: Int,
        colorArgb: Int,
        blendMode: Int,
    ) {
        if (blockedUnderModernToolkit("legacy SpriteGL.drawScaledColored")) return
        val endX = x + width
        val endY = y + height
        texture2d.setLinearTextureFilter(false)
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setBlendMode(blendMode)
        toolkit.loadTextureCombineMode(combineMode)
        // colorArgb is unpacked as ARGB, and toByte keeps the low eight bits of each shift, so
        // 0x80FF0000 gives red 255, green 0, blue 0 and alpha 128.
        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())
        if (texture2d.tiled && !stretched) {
            // Coordinates grow with the area: with singleLength 32 and height 96, this t is three
            // times texture2d.t, so the image repeats three times down the rectangle.
            val t = texture2d.t * height / texture2d.singleLength
            val s = texture2d.s * width / texture2d.singleWidth
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            OpenGL.glTexCoord2f(0.0f, t)
            OpenGL.glVertex2i(x, y)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(x, endY)
            OpenGL.glTexCoord2f(s, 0.0f)
            OpenGL.glVertex2i(endX, endY)
            OpenGL.glTexCoord2f(s, t)
            OpenGL.glVertex2i(endX, y)
            OpenGL.glEnd()
        } else {
            // The push and pop around this branch keep the translate by the left and top padding
            // local to this draw.
            OpenGL.glPushMatrix()
            OpenGL.glTranslatef(translateX.toFloat(), translateY.toFloat(), 0.0f)
            val spriteWidth = getSpriteWidth()
            val spriteHeight = getSpriteHeight()
            // tileEndX and tileEndY are the far edges of the current tile; a loop stops once a
            // full image-sized tile would pass endX or endY.
            var tileEndY = texture2d.singleLength + y
            var tileX = 0
            var tileY = 0
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            tileY = y
            // This loop draws only whole rows. Each quad is image-sized but steps by the padded
            // size, which leaves a gap of padding pixels between tiles.
            while (tileEndY <= endY) {
                var tileEndX = texture2d.singleWidth + x
                tileX = x
                while (tileEndX <= endX) {
                    OpenGL.glTexCoord2f(0.0f, texture2d.t)
                    OpenGL.glVertex2i(tileX, tileY)
                    OpenGL.glTexCoord2f(0.0f, 0.0f)
                    OpenGL.glVertex2i(tileX, tileEndY)
                    OpenGL.glTexCoord2f(texture2d.s, 0.0f)
                    OpenGL.glVertex2i(tileEndX, tileEndY)
                    OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
                    OpenGL.glVertex2i(tileEndX, tileY)
                    tileEndX += spriteWidth
                    tileX += spriteWidth
                }
                // A leftover column narrower than the image gets its s cut by the same fraction.
                // With singleWidth 16, spriteWidth 20, x 0 and width 50, full tiles go at 0 and
                // 20, then this quad covers 40 to 50 with s times 10/16.
                if (tileX < endX) {
                    val s = texture2d.s * (endX - tileX) / texture2d.singleWidth
                    OpenGL.glTexCoord2f(0.0f, texture2d.t)
                    OpenGL.glVertex2i(tileX, tileY)
                    OpenGL.glTexCoord2f(0.0f, 0.0f)
                    OpenGL.glVertex2i(tileX, tileEndY)
                    OpenGL.glTexCoord2f(s, 0.0f)
                    OpenGL.glVertex2i(endX, tileEndY)
                    OpenGL.glTexCoord2f(s, texture2d.t)
                    OpenGL.glVertex2i(endX, tileY)
                }
                tileY += spriteHeight
                tileEndY += spriteHeight
            }
            // A leftover strip shorter than the image shows the image's top part, from texture2d.t
            // down to this t. With singleLength 16 and 4 pixels left, t is 12/16 of texture2d.t,
            // so the top quarter is drawn.
            if (tileY < endY) {
                val t = texture2d.t * (texture2d.singleLength - (endY - tileY)) /
                    texture2d.singleLength
                var tileEndX = texture2d.singleWidth + x
                tileX = x
                while (tileEndX <= endX) {
                    OpenGL.glTexCoord2f(0.0f, texture2d.t)
                    OpenGL.glVertex2i(tileX, tileY)
                    OpenGL.glTexCoord2f(0.0f, t)
                    OpenGL.glVertex2i(tileX, endY)
                    OpenGL.glTexCoord2f(texture2d.s, t)
                    OpenGL.glVertex2i(tileEndX, endY)
                    OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
                    OpenGL.glVertex2i(tileEndX, tileY)
                    tileEndX += spriteWidth
                    tileX += spriteWidth
                }
                if (tileX < endX) {
                    val s = texture2d.s * (endX - tileX) / texture2d.singleWidth
                    OpenGL.glTexCoord2f(0.0f, texture2d.t)
                    OpenGL.glVertex2i(tileX, tileY)
                    OpenGL.glTexCoord2f(0.0f, t)
                    OpenGL.glVertex2i(tileX, endY)
                    OpenGL.glTexCoord2f(s, t)
                    OpenGL.glVertex2i(endX, endY)
                    OpenGL.glTexCoord2f(s, texture2d.t)
                    OpenGL.glVertex2i(endX, tileY)
                }
            }
            OpenGL.glEnd()
            OpenGL.glPopMatrix()
        }
    }

    /**
     * Undoes setupChannelMaskRendering. It selects index 1, clears its texture and restores its
     * combine and source settings, then reselects index 0 and restores the same source setting
     * there, so index 0 is active for the next draw.
     */
    public fun resetChannelMaskState() {
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(null as OpenGlTexture?)
        toolkit.loadTextureCombineMode(8448, 8448)
        toolkit.setTexture(1, 34168, 768)
        toolkit.setTextureTransparency(0, 5890)
        toolkit.activateTexture(0)
        toolkit.setTexture(1, 34168, 768)
    }

    override fun getFramebuffer(): FrameBuffer {
        return texture2d.createFrameBuffer()
    }

    /**
     * Maps the image onto a parallelogram given by three corners, using linear filtering unlike
     * the pixel-placed draws. The fourth corner is bottomLeft plus the top edge vector, so (0,0),
     * (100,0) and (0,50) give (100,50).
     */
    override fun drawAffine(
        topLeftX: Float,
        topLeftY: Float,
        topRightX: Float,
        topRightY: Float,
        bottomLeftX: Float,
        bottomLeftY: Float,
        combineMode: Int,
        colorArgb: Int,
        blendMode: Int,
    ) {
        if (blockedUnderModernToolkit("legacy SpriteGL.drawAffine")) return
        var x = topLeftX
        var y = topLeftY
        // width and height hold the top-right corner; padRight and padBottom hold first the padded
        // size and then the fourth corner.
        var width = topRightX
        var height = topRightY
        var x2 = bottomLeftX
        var y2 = bottomLeftY
        var padRight = 0.0f
        var padBottom = 0.0f
        // With padding, the corners describe the whole padded sprite, so each is pulled inward
        // along its edges. Top-left (0,0) and top-right (100,0) with spriteWidth 20, translateX 5
        // and trimRight 5 give 5 units per pixel; x moves to 25 and the right edge to 75, so the
        // 10 pixel image spans 50 units.
        if (stretched) {
            padRight = getSpriteWidth().toFloat()
            padBottom = getSpriteHeight().toFloat()
            val alongXx = (width - x) / padRight
            val alongXy = (height - y) / padRight
            val alongYx = (x2 - x) / padBottom
            val alongYy = (y2 - y) / padBottom
            val topShiftX = alongYx * translateY
            val topShiftY = alongYy * translateY
            val leftShiftX = alongXx * translateX
            val leftShiftY = alongXy * translateX
            val rightShiftX = -alongXx * trimRight
            val rightShiftY = -alongXy * trimRight
            val bottomShiftX = -alongYx * trimBottom
            val bottomShiftY = -alongYy * trimBottom
            x = x + leftShiftX + topShiftX
            y = y + leftShiftY + topShiftY
            width = width + rightShiftX + topShiftX
            height = height + rightShiftY + topShiftY
            x2 = x2 + leftShiftX + bottomShiftX
            y2 = y2 + leftShiftY + bottomShiftY
        }
        // The fourth corner is computed after any padding shift, so it stays on the shifted
        // parallelogram.
        padRight = x2 + (width - x)
        padBottom = height + (y2 - y)
        texture2d.setLinearTextureFilter(true)
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.setBlendMode(blendMode)
        toolkit.loadTextureCombineMode(combineMode)
        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())
        toolkit.legacyDrawTrace()
        OpenGL.glBegin(7)
        OpenGL.glTexCoord2f(0.0f, texture2d.t)
        OpenGL.glVertex2f(x, y)
        OpenGL.glTexCoord2f(0.0f, 0.0f)
        OpenGL.glVertex2f(x2, y2)
        OpenGL.glTexCoord2f(texture2d.s, 0.0f)
        OpenGL.glVertex2f(padRight, padBottom)
        OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
        OpenGL.glVertex2f(width, height)
        OpenGL.glEnd()
    }

    /**
     * Draws the image unscaled at x, y plus padding, together with a second texture from the
     * surface. That texture's coordinates come from screen position, so it stays anchored at
     * surfaceOffsetX, surfaceOffsetY instead of moving with the sprite.
     */
    public override fun drawWithSurface(
        x: Int,
        y: Int,
        surface: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int,
    ) {
        if (blockedUnderModernToolkit("legacy SpriteGL.drawWithSurface")) return
        // The cast needs a SpriteSurfaceGL; any other ComponentSurface throws ClassCastException
        // here.
        val channelMaskGL = (surface as SpriteSurfaceGL).surface
        texture2d.setLinearTextureFilter(false)
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.loadTextureCombineMode(1)
        // Index 1 is selected before the mask is bound, so the mask sits beside texture2d, and the
        // combine and source settings that follow apply to index 1.
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(channelMaskGL)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(0, 34168, 768)
        toolkit.setBlendMode(1)
        val left = x + translateX
        val top = y + translateY
        val right = left + texture2d.singleWidth
        val bottom = top + texture2d.singleLength
        // Screen pixels map to mask coordinates linearly: with singleWidth 100, s 1.0 and
        // surfaceOffsetX 10, a left edge at 30 gets s 0.2.
        val sPerX = channelMaskGL.s / channelMaskGL.singleWidth
        val tPerY = channelMaskGL.t / channelMaskGL.singleLength
        val leftS = (left - surfaceOffsetX) * sPerX
        val rightS = (right - surfaceOffsetX) * sPerX
        // t is measured down from the mask's top, which matches the image's orientation with t at
        // the top edge.
        val topT = channelMaskGL.t - (top - surfaceOffsetY) * tPerY
        val bottomT = channelMaskGL.t - (bottom - surfaceOffsetY) * tPerY
        toolkit.legacyDrawTrace()
        OpenGL.glBegin(7)
        OpenGL.glColor3f(1.0f, 1.0f, 1.0f)
        OpenGL.glMultiTexCoord2f(33984, 0.0f, texture2d.t)
        OpenGL.glMultiTexCoord2f(33985, leftS, topT)
        OpenGL.glVertex2i(left, top)
        OpenGL.glMultiTexCoord2f(33984, 0.0f, 0.0f)
        OpenGL.glMultiTexCoord2f(33985, leftS, bottomT)
        OpenGL.glVertex2i(left, bottom)
        OpenGL.glMultiTexCoord2f(33984, texture2d.s, 0.0f)
        OpenGL.glMultiTexCoord2f(33985, rightS, bottomT)
        OpenGL.glVertex2i(right, bottom)
        OpenGL.glMultiTexCoord2f(33984, texture2d.s, texture2d.t)
        OpenGL.glMultiTexCoord2f(33985, rightS, topT)
        OpenGL.glVertex2i(right, top)
        OpenGL.glEnd()
        // State is restored in reverse order, so later draws find index 0 active and nothing bound
        // on index 1.
        toolkit.setTexture(0, 5890, 768)
        toolkit.loadTextureCombineMode(0)
        toolkit.setActiveTexture(null as OpenGlTexture?)
        toolkit.activateTexture(0)
    }

    override fun pixelTransfer() {
        // Capture the screen into the channel mask with each colour channel scaled by 0.5 and biased
        // by 0.499, then restore the default scale and bias.
        OpenGL.glPixelTransferf(3348, 0.5f)
        OpenGL.glPixelTransferf(3349, 0.499f)
        OpenGL.glPixelTransferf(3352, 0.5f)
        OpenGL.glPixelTransferf(3353, 0.499f)
        OpenGL.glPixelTransferf(3354, 0.5f)
        OpenGL.glPixelTransferf(3355, 0.499f)
        // Captures a region the size of the image from the screen origin and replaces any earlier
        // mask; from here on draw and drawColoredCircle take the masked path.
        this.channelMaskTexture = OpenGl2DImageTexture.createFromScreenCapture(
            this.toolkit,
            0,
            0,
            this.texture2d.singleWidth,
            this.texture2d.singleLength
        )
        // 3 selects the equal weights of 128.5 in setupChannelMaskRendering.
        this.channelMaskIndex = 3
        OpenGL.glPixelTransferf(3348, 1.0f)
        OpenGL.glPixelTransferf(3349, 0.0f)
        OpenGL.glPixelTransferf(3352, 1.0f)
        OpenGL.glPixelTransferf(3353, 0.0f)
        OpenGL.glPixelTransferf(3354, 1.0f)
        OpenGL.glPixelTransferf(3355, 0.0f)
    }

    /**
     * Binds texture2d on index 1 and the captured mask on index 0, the reverse of drawWithSurface,
     * and maps combineMode through getCombineModeEffectType for index 1. Callers emit their
     * vertices next and then call resetChannelMaskState.
     */
    public fun setupChannelMaskRendering(combineMode: Int) {
        this.toolkit.activateTexture(1)
        this.toolkit.setActiveTexture(this.texture2d)
        this.toolkit.loadTextureCombineMode(this.toolkit.getCombineModeEffectType(combineMode), 7681)
        this.toolkit.setTexture(1, 34167, 768)
        this.toolkit.setTextureTransparency(0, 34168)
        this.toolkit.activateTexture(0)
        this.toolkit.setActiveTexture(this.channelMaskTexture)
        this.toolkit.loadTextureCombineMode(34479, 7681)
        this.toolkit.setTexture(1, 34166, 768)
        // Channel weights chosen by channelMaskIndex: index 3 gives 128.5 to all three, and each
        // other index gives one channel 1.0 and the rest 0.5.
        when (this.channelMaskIndex) {
            0 -> this.toolkit.updatePointSizeRange(1.0f, 0.5f, 0.5f, 0.0f)
            1 -> this.toolkit.updatePointSizeRange(0.5f, 1.0f, 0.5f, 0.0f)
            2 -> this.toolkit.updatePointSizeRange(0.5f, 0.5f, 1.0f, 0.0f)
            3 -> this.toolkit.updatePointSizeRange(128.5f, 128.5f, 128.5f, 0.0f)
        }
    }

    /**
     * Combines drawAffine's parallelogram mapping with drawWithSurface's screen-anchored mask.
     * Each corner's mask coordinate comes from that corner's own position, so the mask stays fixed
     * while the image is skewed.
     */
    override fun drawAffineMasked(
        topLeftX: Float,
        topLeftY: Float,
        topRightX: Float,
        topRightY: Float,
        bottomLeftX: Float,
        bottomLeftY: Float,
        combineMode: Int,
        surface: ComponentSurface,
        surfaceOffsetX: Int,
        surfaceOffsetY: Int,
    ) {
        if (blockedUnderModernToolkit("legacy SpriteGL.drawAffineMasked")) return
        val channelMaskGL = (surface as SpriteSurfaceGL).surface
        var x = topLeftX
        var y = topLeftY
        var width = topRightX
        var height = topRightY
        var x2 = bottomLeftX
        var y2 = bottomLeftY
        var sPerX = 0.0f
        var tPerY = 0.0f
        var padRight = 0.0f
        var padBottom = 0.0f
        if (stretched) {
            padRight = getSpriteWidth().toFloat()
            padBottom = getSpriteHeight().toFloat()
            val alongXx = (width - x) / padRight
            val alongXy = (height - y) / padRight
            val alongYx = (x2 - x) / padBottom
            val alongYy = (y2 - y) / padBottom
            val topShiftX = alongYx * translateY
            val topShiftY = alongYy * translateY
            val leftShiftX = alongXx * translateX
            val leftShiftY = alongXy * translateX
            val rightShiftX = -alongXx * trimRight
            val rightShiftY = -alongXy * trimRight
            val bottomShiftX = -alongYx * trimBottom
            val bottomShiftY = -alongYy * trimBottom
            x = x + leftShiftX + topShiftX
            y = y + leftShiftY + topShiftY
            width = width + rightShiftX + topShiftX
            height = height + rightShiftY + topShiftY
            x2 = x2 + leftShiftX + bottomShiftX
            y2 = y2 + leftShiftY + bottomShiftY
        }
        padRight = x2 + (width - x)
        padBottom = height + (y2 - y)
        // Here combineMode only picks filtering: bit 0 set means linear, so 1 filters and 2 does
        // not, because index 0 always gets combine mode 1.
        texture2d.setLinearTextureFilter((combineMode and 1) != 0)
        toolkit.setupSpriteRendering()
        toolkit.setActiveTexture(texture2d)
        toolkit.loadTextureCombineMode(1)
        toolkit.activateTexture(1)
        toolkit.setActiveTexture(channelMaskGL)
        toolkit.loadTextureCombineMode(7681, 8448)
        toolkit.setTexture(0, 34168, 768)
        toolkit.setBlendMode(1)
        sPerX = channelMaskGL.s / channelMaskGL.singleWidth
        tPerY = channelMaskGL.t / channelMaskGL.singleLength
        toolkit.legacyDrawTrace()
        OpenGL.glBegin(7)
        OpenGL.glColor3f(1.0f, 1.0f, 1.0f)
        OpenGL.glMultiTexCoord2f(33984, 0.0f, texture2d.t)
        // Mask coordinates use the same linear screen mapping as drawWithSurface, evaluated at
        // each corner after the padding shift.
        OpenGL.glMultiTexCoord2f(33985, sPerX * (x - surfaceOffsetX),
            channelMaskGL.t - tPerY * (y - surfaceOffsetY))
        OpenGL.glVertex2f(x, y)
        OpenGL.glMultiTexCoord2f(33984, 0.0f, 0.0f)
        OpenGL.glMultiTexCoord2f(33985, sPerX * (x2 - surfaceOffsetX),
            channelMaskGL.t - tPerY * (y2 - surfaceOffsetY))
        OpenGL.glVertex2f(x2, y2)
        OpenGL.glMultiTexCoord2f(33984, texture2d.s, 0.0f)
        OpenGL.glMultiTexCoord2f(33985, sPerX * (padRight - surfaceOffsetX),
            channelMaskGL.t - tPerY * (padBottom - surfaceOffsetY))
        OpenGL.glVertex2f(padRight, padBottom)
        OpenGL.glMultiTexCoord2f(33984, texture2d.s, texture2d.t)
        OpenGL.glMultiTexCoord2f(33985, sPerX * (width - surfaceOffsetX),
            channelMaskGL.t - tPerY * (height - surfaceOffsetY))
        OpenGL.glVertex2f(width, height)
        OpenGL.glEnd()
        toolkit.setTexture(0, 5890, 768)
        toolkit.loadTextureCombineMode(0)
        toolkit.setActiveTexture(null as OpenGlTexture?)
        toolkit.activateTexture(0)
    }

    /**
     * Draws the image unscaled with its top-left at x plus translateX and y plus translateY; the
     * trim values do not change this placement.
     */
    public override fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        if (blockedUnderModernToolkit("legacy SpriteGL.draw")) return
        texture2d.setLinearTextureFilter(false)
        toolkit.setupSpriteRendering()
        toolkit.setBlendMode(blendMode)
        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(), (colorArgb shr 24).toByte())
        val left = x + translateX
        val top = y + translateY
        if (channelMaskTexture == null) {
            toolkit.setActiveTexture(texture2d)
            toolkit.loadTextureCombineMode(combineMode)
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            OpenGL.glTexCoord2f(0.0f, texture2d.t)
            OpenGL.glVertex2i(left, top)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(left, top + texture2d.singleLength)
            OpenGL.glTexCoord2f(texture2d.s, 0.0f)
            OpenGL.glVertex2i(left + texture2d.singleWidth, top + texture2d.singleLength)
            OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
            OpenGL.glVertex2i(left + texture2d.singleWidth, top)
            OpenGL.glEnd()
        } else {
            // Both coordinate sets carry the same values, so the mask, captured at the image's
            // size, is sampled at the same point as the image.
            setupChannelMaskRendering(combineMode)
            channelMaskTexture!!.setLinearTextureFilter(false)
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            OpenGL.glMultiTexCoord2f(33985, 0.0f, texture2d.t)
            OpenGL.glTexCoord2f(0.0f, texture2d.t)
            OpenGL.glVertex2i(left, top)
            OpenGL.glMultiTexCoord2f(33985, 0.0f, 0.0f)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(left, top + texture2d.singleLength)
            OpenGL.glMultiTexCoord2f(33985, texture2d.s, 0.0f)
            OpenGL.glTexCoord2f(texture2d.s, 0.0f)
            OpenGL.glVertex2i(left + texture2d.singleWidth, top + texture2d.singleLength)
            OpenGL.glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
            OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
            OpenGL.glVertex2i(left + texture2d.singleWidth, top)
            OpenGL.glEnd()
            resetChannelMaskState()
        }
    }

    /**
     * Writes the padding in the order of setSize's parameters; sizeOut needs at least four slots.
     */
    override fun cacheSizeInto(sizeOut: IntArray) {
        sizeOut[0] = translateX
        sizeOut[1] = translateY
        sizeOut[2] = trimRight
        sizeOut[3] = trimBottom
    }

    /**
     * Copies the width by height screen area at x, y into the texture at offsetX and at a row that
     * paddedRow derives from offsetY and the texture's heights. On Apple systems it reads the
     * pixels into memory and uploads them, instead of calling copyTextureSubImage.
     */
    override fun captureScreenRegion(
        offsetX: Int,
        offsetY: Int,
        width: Int,
        height: Int,
        x: Int,
        y: Int,
    ) {
        val baseY = OpenGl2DImageTexture.paddedRow(offsetY, texture2d.singleLength, texture2d.length)
        if (toolkit.appleOperatingSystem) {
            val pixels = toolkit.copyPixelRectangle(x, y, width, height)
            if (pixels != null) {
                val length = pixels.size
                for (i in 0..<length) {
                    // -16777216 sets the top eight bits, the alpha byte in ARGB, so every read
                    // pixel becomes opaque; a null read leaves the texture unchanged.
                    pixels[i] = pixels[i] or -16777216
                }
                updateTextureRegion(offsetX, baseY, width, height, pixels, width)
            }
        } else {
            texture2d.copyTextureSubImage(offsetX, baseY, width, height, x, y)
        }
    }

    public fun updateTextureRegion(x: Int, y: Int, width: Int, height: Int, pixels: IntArray, rowLength: Int) {
        texture2d.updateTextureRegion(x, y, width, height, pixels, rowLength)
    }

    /**
     * Draws the image scaled into the rectangle x, y, width, height with linear filtering. When
     * the sprite is padded, the rectangle stands for the whole padded sprite and the image fills
     * only its scaled inner part.
     */
    public override fun drawColoredCircle(
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        combineMode: Int,
        colorArgb: Int,
        blendMode: Int,
    ) {
        if (blockedUnderModernToolkit("legacy SpriteGL.drawColoredCircle")) return
        texture2d.setLinearTextureFilter(true)
        toolkit.setupSpriteRendering()
        toolkit.setBlendMode(blendMode)
        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), colorArgb.toByte(),
            (colorArgb shr 24).toByte())
        if (stretched) {
            // Padding scales with the rectangle: width 30 over spriteWidth 15 gives a scale of 2,
            // so translateX 3 moves the image 6 right and a 10 pixel image spans 20.
            val scaleX = width.toFloat() / getSpriteWidth()
            val scaleY = height.toFloat() / getSpriteHeight()
            val drawX = x + translateX * scaleX
            val drawY = y + translateY * scaleY
            val extentX = drawX + texture2d.singleWidth * scaleX
            val extentY = drawY + texture2d.singleLength * scaleY
            if (channelMaskTexture == null) {
                toolkit.setActiveTexture(texture2d)
                toolkit.loadTextureCombineMode(combineMode)
                toolkit.legacyDrawTrace()
                OpenGL.glBegin(7)
                OpenGL.glTexCoord2f(0.0f, texture2d.t)
                OpenGL.glVertex2f(drawX, drawY)
                OpenGL.glTexCoord2f(0.0f, 0.0f)
                OpenGL.glVertex2f(drawX, extentY)
                OpenGL.glTexCoord2f(texture2d.s, 0.0f)
                OpenGL.glVertex2f(extentX, extentY)
                OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
                OpenGL.glVertex2f(extentX, drawY)
                OpenGL.glEnd()
            } else {
                setupChannelMaskRendering(combineMode)
                channelMaskTexture!!.setLinearTextureFilter(true)
                toolkit.legacyDrawTrace()
                OpenGL.glBegin(7)
                OpenGL.glMultiTexCoord2f(33985, 0.0f, texture2d.t)
                OpenGL.glTexCoord2f(0.0f, texture2d.t)
                OpenGL.glVertex2f(drawX, drawY)
                OpenGL.glMultiTexCoord2f(33985, 0.0f, 0.0f)
                OpenGL.glTexCoord2f(0.0f, 0.0f)
                OpenGL.glVertex2f(drawX, extentY)
                OpenGL.glMultiTexCoord2f(33985, texture2d.s, 0.0f)
                OpenGL.glTexCoord2f(texture2d.s, 0.0f)
                OpenGL.glVertex2f(extentX, extentY)
                OpenGL.glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
                OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
                OpenGL.glVertex2f(extentX, drawY)
                OpenGL.glEnd()
                resetChannelMaskState()
            }
        } else if (channelMaskTexture == null) {
            toolkit.setActiveTexture(texture2d)
            toolkit.loadTextureCombineMode(combineMode)
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            OpenGL.glTexCoord2f(0.0f, texture2d.t)
            OpenGL.glVertex2i(x, y)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(x, y + height)
            OpenGL.glTexCoord2f(texture2d.s, 0.0f)
            OpenGL.glVertex2i(width + x, y + height)
            OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
            OpenGL.glVertex2i(width + x, y)
            OpenGL.glEnd()
        } else {
            setupChannelMaskRendering(combineMode)
            channelMaskTexture!!.setLinearTextureFilter(true)
            toolkit.legacyDrawTrace()
            OpenGL.glBegin(7)
            OpenGL.glMultiTexCoord2f(33985, 0.0f, texture2d.t)
            OpenGL.glTexCoord2f(0.0f, texture2d.t)
            OpenGL.glVertex2i(x, y)
            OpenGL.glMultiTexCoord2f(33985, 0.0f, 0.0f)
            OpenGL.glTexCoord2f(0.0f, 0.0f)
            OpenGL.glVertex2i(x, y + height)
            OpenGL.glMultiTexCoord2f(33985, texture2d.s, 0.0f)
            OpenGL.glTexCoord2f(texture2d.s, 0.0f)
            OpenGL.glVertex2i(width + x, y + height)
            OpenGL.glMultiTexCoord2f(33985, texture2d.s, texture2d.t)
            OpenGL.glTexCoord2f(texture2d.s, texture2d.t)
            OpenGL.glVertex2i(width + x, y)
            OpenGL.glEnd()
            resetChannelMaskState()
        }
    }

}
