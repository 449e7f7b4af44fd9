/*
 * Draws sprites by queueing textured quads on the ModernGLToolkit's batched sprite renderer
 * instead of issuing GL draws itself. Most draw methods follow the same order: log diagnostics,
 * set texture filtering through useFilter, count a skip and return when modern rendering is not
 * ready, prepare the sprite batch, drop the draw if the texture has no handle, then submit quads
 * whose texture coordinates run from 0 to s across and from t down to 0 top to bottom. The
 * texture2d state and the sprite's translate, trim and stretched fields come from SpriteGL and are
 * read by every path. The two masked methods instead pass a second texture, taken from a
 * SpriteSurfaceGL, to the toolkit's surface-masked quad and count a skip when that call returns
 * false.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.SpriteSurfaceGL

/**
 * Modern OpenGL SpriteGL implementation using batched rendering
 */
class ModernSpriteGL : SpriteGL {

    /**
     * Each constructor only forwards its arguments to SpriteGL, but it accepts only a
     * ModernGLToolkit, which the cast in modernToolkit assumes.
     */
    constructor(toolkit: ModernGLToolkit, width: Int, height: Int, pixels: IntArray, stride: Int, srcWidth: Int)
            : super(toolkit, width, height, pixels, stride, srcWidth)

    constructor(toolkit: ModernGLToolkit, x: Int, y: Int, width: Int, height: Int)
            : super(toolkit, x, y, width, height)

    constructor(toolkit: ModernGLToolkit, width: Int, height: Int, hasAlpha: Boolean)
            : super(toolkit, width, height, hasAlpha)

    /**
     * The cast runs on every access and throws ClassCastException if toolkit is any other type.
     */
    private val modernToolkit: ModernGLToolkit
        get() = toolkit as ModernGLToolkit

    /**
     * False when the toolkit has no sprite renderer, the renderer is not ready, or modern
     * rendering is switched off. Draw methods check this before dereferencing spriteRenderer with
     * !!.
     */
    private val isModernGLActive: Boolean
        get() {
            val spriteRenderer = modernToolkit.spriteRenderer ?: return false
            return spriteRenderer.isReady() && modernToolkit.isModernRenderingActive
        }

    /**
     * Combine mode 1 draws with a neutral white vertex color; other modes use the given color.
     */
    private fun shaderColor(combineMode: Int, colorArgb: Int): Int =
        if (combineMode == 1) -1 else colorArgb

    /**
     * render.spritediag: logs a limited number of sprite draws that fall inside a fixed screen band,
     * with their texture coordinates, trim/translate, combine mode, color and filtering.
     */
    private val SPRITE_DIAG = System.getProperty("render.spritediag") != null
    /**
     * Belongs to each sprite instance, so a single sprite logs at most 600 lines however often it
     * is drawn.
     */
    private var spriteDiagBudget = 600

    /**
     * Logs only when the system property is set, budget remains, and the point lies inside x
     * 250..520 and y 250..340 inclusive. For example, x=300, y=260 is logged while x=200 is not.
     */
    private fun spriteDiag(method: String, x: Int, y: Int, w: Int, h: Int, combineMode: Int, colorArgb: Int) {
        if (!SPRITE_DIAG || spriteDiagBudget <= 0) return
        if (y < 250 || y > 340 || x < 250 || x > 520) return
        spriteDiagBudget--
        System.err.println(
            "[SpriteDiag] $method x=$x y=$y w=$w h=$h tiled=${texture2d.tiled} stretched=$stretched" +
            " s=${texture2d.s} t=${texture2d.t} single=${texture2d.singleWidth}x${texture2d.singleLength}" +
            " sprite=${spriteWidth}x$spriteHeight translate=$translateX,$translateY trim=$trimRight,$trimBottom" +
            " combine=$combineMode color=${Integer.toHexString(colorArgb)} linear=${texture2d.linearTextureFilter}" +
            " forceNearest=${texture2d.forceNearestFilter} texClass=${texture2d.javaClass.simpleName}"
        )
    }

    /**
     * Flushes pending sprites before changing the texture's linear filtering. forceNearestFilter can keep NEAREST.
     */
    private fun useFilter(linear: Boolean) {
        // forceNearestFilter overrides a request for linear filtering, so effective is true only
        // when both conditions allow it.
        val effective = linear && !texture2d.forceNearestFilter
        // The early return stops the batch from being flushed on every draw when the filter is
        // unchanged, which would defeat batching.
        if (texture2d.linearTextureFilter == effective) return
        // Sprites already queued with this texture are drawn before the filter changes, so they
        // keep the filter they were queued under.
        modernToolkit.spriteRenderer?.flush("filter")
        texture2d.setLinearTextureFilter(effective)
    }

    /**
     * Draws the texture at its own size, singleWidth by singleLength, offset by translate, with
     * nearest filtering and no scaling.
     */
    override fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        spriteDiag("draw", x, y, spriteWidth, spriteHeight, combineMode, colorArgb)
        useFilter(false)
        // The channel mask is not applied on this path.
        channelMaskTexture?.let { modernToolkit.countLegacySkip("SpriteGL.channelMask(approx)") }

        if (!isModernGLActive) {
            modernToolkit.countLegacySkip("SpriteGL.draw(skipped)")
            return
        }
        // The !! relies on isModernGLActive having already returned false when the renderer is
        // null.
        val spriteRenderer = modernToolkit.spriteRenderer!!
        modernToolkit.ensureSpriteBatchForFont()

        val drawX = x + translateX
        val drawY = y + translateY

        val textureHandle = texture2d.activeHandle
        // A sprite with no uploaded texture returns silently here, without the skip count used for
        // the inactive case.
        if (textureHandle <= 0) return

        // The arguments 0, t, s, 0 give the top edge v = t and the bottom edge v = 0, the same
        // vertical mapping that drawAffine uses per corner.
        spriteRenderer.drawSprite(
            textureHandle,
            drawX, drawY,
            drawX + texture2d.singleWidth, drawY + texture2d.singleLength,
            0f, texture2d.t.toFloat(), texture2d.s.toFloat(), 0f,
            shaderColor(combineMode, colorArgb),
            blendMode
        )
    }

    /**
     * Stretched rectangular texture blit with an arbitrary tint colour.
     */
    fun drawStretchedMask(x: Int, y: Int, width: Int, height: Int, colorArgb: Int) {
        // Unlike draw, this path ignores translate, uses colorArgb as given without shaderColor,
        // always uses blend mode 1 and logs no diagnostics.
        useFilter(false)
        if (!isModernGLActive) {
            modernToolkit.countLegacySkip("SpriteGL.drawStretchedMask(skipped)")
            return
        }
        val spriteRenderer = modernToolkit.spriteRenderer!!
        modernToolkit.ensureSpriteBatchForFont()

        val textureHandle = texture2d.activeHandle
        if (textureHandle <= 0) return

        spriteRenderer.drawSprite(
            textureHandle,
            x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(),
            0f, texture2d.t.toFloat(), texture2d.s.toFloat(), 0f,
            colorArgb,
            1
        )
    }

    /**
     * Fills the rectangle x..x+width, y..y+height with repeated copies of the sprite. Tiled,
     * unstretched textures use one quad; every other case is tiled by hand.
     */
    override fun drawScaledColored(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        spriteDiag("scaled", x, y, width, height, combineMode, colorArgb)
        useFilter(false)
        if (!isModernGLActive) {
            modernToolkit.countLegacySkip("SpriteGL.drawScaledColored(skipped)")
            return
        }

        val spriteRenderer = modernToolkit.spriteRenderer!!
        modernToolkit.ensureSpriteBatchForFont()

        val textureHandle = texture2d.activeHandle
        if (textureHandle <= 0) return

        val endX = x + width
        val endY = y + height

        if (texture2d.tiled && !stretched) {
            // The texture range grows with the area so the texture repeats across it. For example,
            // s = 1.0, singleWidth = 32 and width = 96 give s = 3.0, three copies across. This
            // branch does not add translate.
            val t = texture2d.t * height.toFloat() / texture2d.singleLength.toFloat()
            val s = texture2d.s * width.toFloat() / texture2d.singleWidth.toFloat()
            spriteRenderer.drawSprite(
                textureHandle,
                x.toFloat(), y.toFloat(), endX.toFloat(), endY.toFloat(),
                0f, t, s, 0f,
                shaderColor(combineMode, colorArgb),
                blendMode
            )
        } else {
            // Tile the sprite across the area, with partial tiles at the right and bottom edges
            val spriteWidth = this.spriteWidth
            // Each tile quad is singleWidth by singleLength plus translate, but the loops advance
            // by spriteWidth and spriteHeight.
            val spriteHeight = this.spriteHeight
            var currentX = x
            var currentY = y
            var tileEndX = currentX + texture2d.singleWidth
            var tileEndY = currentY + texture2d.singleLength

            // Draws each full row of tiles. Example: x = 0, width = 70, singleWidth = spriteWidth
            // = 32 gives full tiles ending at 32 and 64, then stops because 96 > 70.
            while (tileEndY <= endY) {
                currentX = x
                tileEndX = currentX + texture2d.singleWidth
                while (tileEndX <= endX) {
                    spriteRenderer.drawSprite(
                        textureHandle,
                        currentX + translateX, currentY + translateY,
                        tileEndX + translateX, tileEndY + translateY,
                        0f, texture2d.t.toFloat(), texture2d.s.toFloat(), 0f,
                        shaderColor(combineMode, colorArgb),
                        blendMode
                    )
                    tileEndX += spriteWidth
                    currentX += spriteWidth
                }
                // In that example currentX = 64 < 70, so a 6-pixel-wide partial tile is drawn with
                // s scaled by 6/32. It shows the left part of the texture instead of squashing the
                // whole texture.
                if (currentX < endX) {
                    val s = (texture2d.s * (endX - currentX).toFloat()) / texture2d.singleWidth.toFloat()
                    spriteRenderer.drawSprite(
                        textureHandle,
                        currentX + translateX, currentY + translateY,
                        endX + translateX, tileEndY + translateY,
                        0f, texture2d.t.toFloat(), s, 0f,
                        shaderColor(combineMode, colorArgb),
                        blendMode
                    )
                }
                currentY += spriteHeight
                tileEndY += spriteHeight
            }
            // The leftover bottom strip keeps v from t down to t*(singleLength -
            // remaining)/singleLength. With singleLength 32 and 8 pixels left, v runs from t to
            // 0.75t, which is the top quarter of the texture under this vertical mapping.
            if (currentY < endY) {
                val t = (texture2d.t * (texture2d.singleLength - (endY - currentY)).toFloat()) / texture2d.singleLength.toFloat()
                currentX = x
                tileEndX = currentX + texture2d.singleWidth
                while (tileEndX <= endX) {
                    spriteRenderer.drawSprite(
                        textureHandle,
                        currentX + translateX, currentY + translateY,
                        tileEndX + translateX, endY + translateY,
                        0f, texture2d.t.toFloat(), texture2d.s.toFloat(), t,
                        shaderColor(combineMode, colorArgb),
                        blendMode
                    )
                    tileEndX += spriteWidth
                    currentX += spriteWidth
                }
                // The bottom-right corner tile is cut in both directions, combining the partial s
                // and the partial t.
                if (currentX < endX) {
                    val s = (texture2d.s * (endX - currentX).toFloat()) / texture2d.singleWidth.toFloat()
                    spriteRenderer.drawSprite(
                        textureHandle,
                        currentX + translateX, currentY + translateY,
                        endX + translateX, endY + translateY,
                        0f, texture2d.t.toFloat(), s, t,
                        shaderColor(combineMode, colorArgb),
                        blendMode
                    )
                }
            }
        }
    }

    /**
     * Uses linear filtering, unlike draw and drawScaledColored.
     */
    override fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        spriteDiag("circle", x, y, width, height, combineMode, colorArgb)
        useFilter(true)
        // The channel mask is not applied on this path.
        channelMaskTexture?.let { modernToolkit.countLegacySkip("SpriteGL.channelMask(approx)") }

        if (!isModernGLActive) {
            modernToolkit.countLegacySkip("SpriteGL.drawColoredCircle(skipped)")
            return
        }
        val spriteRenderer = modernToolkit.spriteRenderer!!
        modernToolkit.ensureSpriteBatchForFont()

        val textureHandle = texture2d.activeHandle
        if (textureHandle <= 0) return

        // For stretched sprites, the scale is the target size divided by the sprite size, and
        // translate and texture size are scaled by it. Example: width 64, spriteWidth 32,
        // translateX 2, singleWidth 28 gives drawX = x + 4 and endX = drawX + 56.
        if (stretched) {
            val scaleX = width.toFloat() / spriteWidth.toFloat()
            val scaleY = height.toFloat() / spriteHeight.toFloat()

            val drawX = x + translateX * scaleX
            val drawY = y + translateY * scaleY
            val endX = drawX + (texture2d.singleWidth * scaleX)
            val endY = drawY + (texture2d.singleLength * scaleY)

            spriteRenderer.drawSprite(
                textureHandle,
                drawX, drawY, endX, endY,
                0f, texture2d.t.toFloat(), texture2d.s.toFloat(), 0f,
                shaderColor(combineMode, colorArgb),
                blendMode
            )
        } else {
            // For unstretched sprites, the texture fills the given rectangle exactly and translate
            // is ignored.
            spriteRenderer.drawSprite(
                textureHandle,
                x.toFloat(), y.toFloat(), (x + width).toFloat(), (y + height).toFloat(),
                0f, texture2d.t.toFloat(), texture2d.s.toFloat(), 0f,
                shaderColor(combineMode, colorArgb),
                blendMode
            )
        }
    }

    /**
     * Draws the sprite on a parallelogram defined by three corners and derives the fourth corner
     * from them.
     */
    override fun drawAffine(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float,
                            bottomLeftX: Float, bottomLeftY: Float,
                            combineMode: Int, colorArgb: Int, blendMode: Int) {
        // The diagnostic uses the top edge's x span and the left edge's y span as width and
        // height, truncated to Int.
        spriteDiag("affine", topLeftX.toInt(), topLeftY.toInt(), (topRightX - topLeftX).toInt(), (bottomLeftY - topLeftY).toInt(), combineMode, colorArgb)
        useFilter(true)
        if (!isModernGLActive) {
            modernToolkit.countLegacySkip("SpriteGL.drawAffine(skipped)")
            return
        }
        val spriteRenderer = modernToolkit.spriteRenderer!!
        modernToolkit.ensureSpriteBatchForFont()

        val textureHandle = texture2d.activeHandle
        if (textureHandle <= 0) return

        // Kotlin parameters are read-only, so they are copied into shadowing vars that the
        // stretched branch adjusts.
        var topLeftX = topLeftX
        var topLeftY = topLeftY
        var topRightX = topRightX
        var topRightY = topRightY
        var bottomLeftX = bottomLeftX
        var bottomLeftY = bottomLeftY
        var bottomRightX: Float
        var bottomRightY: Float

        // aX and aY are the screen step per sprite pixel along the top edge, and dX and dY the
        // step along the left edge. Translate moves the near corners inward and trim pulls the far
        // edges back. Example: a top edge from 0 to 64 with spriteWidth 32 gives aX = 2, so
        // translateX 3 moves top-left right by 6 and trimRight 4 moves top-right left by 8.
        if (stretched) {
            val spriteWidth = this.spriteWidth.toFloat()
            val spriteHeight = this.spriteHeight.toFloat()
            val aX = (topRightX - topLeftX) / spriteWidth
            val aY = (topRightY - topLeftY) / spriteWidth
            val dX = (bottomLeftX - topLeftX) / spriteHeight
            val dY = (bottomLeftY - topLeftY) / spriteHeight
            // Shift the corners by the sprite's translation and trim, scaled to the quad's axes
            val translateAdjustX = dX * translateY
            val translateAdjustY = dY * translateY
            val stretchAdjustX = aX * translateX
            val stretchAdjustY = aY * translateX
            val trimAdjustTopRightX = -aX * trimRight
            val trimAdjustTopRightY = -aY * trimRight
            val trimAdjustBottomLeftX = -dX * trimBottom
            val trimAdjustBottomLeftY = -dY * trimBottom
            topLeftX += stretchAdjustX + translateAdjustX
            topLeftY += stretchAdjustY + translateAdjustY
            topRightX += trimAdjustTopRightX + translateAdjustX
            topRightY += trimAdjustTopRightY + translateAdjustY
            bottomLeftX += stretchAdjustX + trimAdjustBottomLeftX
            bottomLeftY += stretchAdjustY + trimAdjustBottomLeftY
        }

        // The bottom-right corner is bottom-left plus the top-edge vector (the y form adds the
        // left-edge vector to top-right, the same sum), which keeps the shape a parallelogram.
        bottomRightX = bottomLeftX + (topRightX - topLeftX)
        bottomRightY = topRightY + (bottomLeftY - topLeftY)

        // Vertices go top-left, bottom-left, bottom-right, top-right, and each carries the texture
        // corner matching draw's mapping.
        spriteRenderer.drawQuad(
            textureHandle,
            topLeftX, topLeftY, 0f, texture2d.t.toFloat(),
            bottomLeftX, bottomLeftY, 0f, 0f,
            bottomRightX, bottomRightY, texture2d.s.toFloat(), 0f,
            topRightX, topRightY, texture2d.s.toFloat(), texture2d.t.toFloat(),
            shaderColor(combineMode, colorArgb),
            blendMode
        )
    }

    override fun captureScreenRegion(offsetX: Int, offsetY: Int, width: Int, height: Int, x: Int, y: Int) {
        // Queued batched draws are flushed first so the captured screen region already contains
        // them.
        modernToolkit.flushAllPendingDraws()
        // This sprite's active texture is bound on its target before SpriteGL's capture runs.
        GLWrapper.bindTexture(texture2d.textureTarget, texture2d.activeHandle)
        super.captureScreenRegion(offsetX, offsetY, width, height, x, y)
    }

    // Draws the sprite masked by the surface's texture through the toolkit's surface-masked quad.
    override fun drawWithSurface(x: Int, y: Int, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        spriteDiag("surface", x, y, spriteWidth, spriteHeight, 0, 0)
        useFilter(false)
        // Only SpriteSurfaceGL surfaces provide a mask texture. Any other surface, or a null
        // texture, is counted as a skip and nothing is drawn.
        val maskTexture = (surface as? SpriteSurfaceGL)?.surface
        if (maskTexture == null) {
            modernToolkit.countLegacySkip("SpriteGL.drawWithSurface(skipped)")
            return
        }

        val baseHandle = texture2d.activeHandle
        val maskHandle = maskTexture.activeHandle
        if (baseHandle <= 0 || maskHandle <= 0) {
            modernToolkit.countLegacySkip("SpriteGL.drawWithSurface(skipped)")
            return
        }

        // The base quad is placed exactly as in draw: offset by translate and sized singleWidth by
        // singleLength.
        val originX = (x + translateX).toFloat()
        val originY = (y + translateY).toFloat()
        val width = texture2d.singleWidth.toFloat()
        val height = texture2d.singleLength.toFloat()
        val endX = originX + width
        val endY = originY + height
        val texturePixelWidth = maskTexture.singleWidth.toFloat()
        val texturePixelHeight = maskTexture.singleLength.toFloat()
        // Mask coordinates come from the screen position relative to the surface offset, scaled by
        // the mask's s and t over its pixel size, with v flipped as t minus the scaled y. Example:
        // mask singleWidth 256, s = 1, surfaceOffsetX 100 and originX 164 give u0 = 0.25.
        val uScale = maskTexture.s / texturePixelWidth
        val vScale = maskTexture.t / texturePixelHeight
        val u0 = (originX - surfaceOffsetX.toFloat()) * uScale
        val v0 = maskTexture.t - ((originY - surfaceOffsetY.toFloat()) * vScale)
        val u1 = (endX - surfaceOffsetX.toFloat()) * uScale
        val v1 = maskTexture.t - ((endY - surfaceOffsetY.toFloat()) * vScale)

        // The quad is submitted in the same corner order as drawAffine, each corner carrying base
        // then mask coordinates. A false return is counted as a skip.
        if (!modernToolkit.drawSurfaceMaskedQuad(
                baseHandle,
                maskHandle,
                originX, originY, 0f, texture2d.t.toFloat(), u0, v0,
                originX, endY, 0f, 0f, u0, v1,
                endX, endY, texture2d.s.toFloat(), 0f, u1, v1,
                endX, originY, texture2d.s.toFloat(), texture2d.t.toFloat(), u1, v0
            )
        ) {
            modernToolkit.countLegacySkip("SpriteGL.drawWithSurface(skipped)")
        }
    }

    override fun drawAffineMasked(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float,
                                  bottomLeftX: Float, bottomLeftY: Float, flags: Int,
                                  surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        // This method does no diagnostic logging and does not check isModernGLActive. It relies on
        // the toolkit call's return value instead.
        val maskTexture = (surface as? SpriteSurfaceGL)?.surface
        if (maskTexture == null) {
            modernToolkit.countLegacySkip("SpriteGL.drawAffineMasked(skipped)")
            return
        }

        val baseHandle = texture2d.activeHandle
        val maskHandle = maskTexture.activeHandle
        if (baseHandle <= 0 || maskHandle <= 0) {
            modernToolkit.countLegacySkip("SpriteGL.drawAffineMasked(skipped)")
            return
        }

        // Bit 0 of flags selects linear filtering. The filter is set directly rather than through
        // useFilter, so there is no flush and forceNearestFilter is not consulted.
        texture2d.setLinearTextureFilter((flags and 1) != 0)

        var adjustedTopLeftX = topLeftX
        var adjustedTopLeftY = topLeftY
        var adjustedTopRightX = topRightX
        var adjustedTopRightY = topRightY
        var adjustedBottomLeftX = bottomLeftX
        var adjustedBottomLeftY = bottomLeftY
        val stretchBase: Boolean = stretched
        // The corners are adjusted for translate and trim with the same math as drawAffine's
        // stretched branch.
        if (stretchBase) {
            val spriteWidth = this.spriteWidth.toFloat()
            val spriteHeight = this.spriteHeight.toFloat()
            val aX = (adjustedTopRightX - adjustedTopLeftX) / spriteWidth
            val aY = (adjustedTopRightY - adjustedTopLeftY) / spriteWidth
            val dX = (adjustedBottomLeftX - adjustedTopLeftX) / spriteHeight
            val dY = (adjustedBottomLeftY - adjustedTopLeftY) / spriteHeight
            // Shift the corners by the sprite's translation and trim, scaled to the quad's axes
            val translateAdjustX = dX * translateY
            val translateAdjustY = dY * translateY
            val stretchAdjustX = aX * translateX
            val stretchAdjustY = aY * translateX
            val trimAdjustTopRightX = -aX * trimRight
            val trimAdjustTopRightY = -aY * trimRight
            val trimAdjustBottomLeftX = -dX * trimBottom
            val trimAdjustBottomLeftY = -dY * trimBottom
            adjustedTopLeftX += stretchAdjustX + translateAdjustX
            adjustedTopLeftY += stretchAdjustY + translateAdjustY
            adjustedTopRightX += trimAdjustTopRightX + translateAdjustX
            adjustedTopRightY += trimAdjustTopRightY + translateAdjustY
            adjustedBottomLeftX += stretchAdjustX + trimAdjustBottomLeftX
            adjustedBottomLeftY += stretchAdjustY + trimAdjustBottomLeftY
        }
        val adjustedBottomRightX = adjustedBottomLeftX + (adjustedTopRightX - adjustedTopLeftX)
        val adjustedBottomRightY = adjustedTopRightY + (adjustedBottomLeftY - adjustedTopLeftY)
        // Each corner's mask coordinate is computed as in drawWithSurface, but from that corner's
        // own adjusted position. The current filter state is passed on as the last argument.
        val surfaceTexturePixelWidth = maskTexture.singleWidth.toFloat()
        val surfaceTexturePixelHeight = maskTexture.singleLength.toFloat()
        val surfaceUScale = maskTexture.s / surfaceTexturePixelWidth
        val surfaceVScale = maskTexture.t / surfaceTexturePixelHeight
        if (!modernToolkit.drawSurfaceMaskedQuad(
                baseHandle, maskHandle,
                adjustedTopLeftX, adjustedTopLeftY, 0f, texture2d.t.toFloat(),
                surfaceUScale * (adjustedTopLeftX - surfaceOffsetX.toFloat()), maskTexture.t - (surfaceVScale * (adjustedTopLeftY - surfaceOffsetY.toFloat())),
                adjustedBottomLeftX, adjustedBottomLeftY, 0f, 0f,
                surfaceUScale * (adjustedBottomLeftX - surfaceOffsetX.toFloat()), maskTexture.t - (surfaceVScale * (adjustedBottomLeftY - surfaceOffsetY.toFloat())),
                adjustedBottomRightX, adjustedBottomRightY, texture2d.s.toFloat(), 0f,
                surfaceUScale * (adjustedBottomRightX - surfaceOffsetX.toFloat()), maskTexture.t - (surfaceVScale * (adjustedBottomRightY - surfaceOffsetY.toFloat())),
                adjustedTopRightX, adjustedTopRightY, texture2d.s.toFloat(), texture2d.t.toFloat(),
                surfaceUScale * (adjustedTopRightX - surfaceOffsetX.toFloat()), maskTexture.t - (surfaceVScale * (adjustedTopRightY - surfaceOffsetY.toFloat())),
                texture2d.linearTextureFilter
            )
        ) {
            modernToolkit.countLegacySkip("SpriteGL.drawAffineMasked(skipped)")
        }
    }
}
