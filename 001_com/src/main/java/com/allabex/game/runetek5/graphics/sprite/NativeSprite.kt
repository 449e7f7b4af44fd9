package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpIrregularBricks
import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * A sprite made by a toolkit (software or GL). The image may sit inside transparent padding, so
 * the sprite size ([getSpriteWidth], [getSpriteHeight]) can exceed the image size ([getWidth],
 * [getHeight]).
 *
 * combineMode: 0 multiplies by colorArgb's RGB, 1 uses the pixel as is, 2 weights the pixel by
 * colorArgb's alpha, 3 adds colorArgb. blendMode 1 is alpha blending.
 */
abstract class NativeSprite {

    /** Sets the transparent padding: left, top, right and bottom. */
    abstract fun setSize(minX: Int, minY: Int, maxX: Int, maxY: Int)

    /** The image width and height, without padding. */
    abstract fun getWidth(): Int
    abstract fun getHeight(): Int

    /** The sprite width and height, padding included. */
    abstract fun getSpriteWidth(): Int
    abstract fun getSpriteHeight(): Int

    /** Writes the padding (left, top, right, bottom) into [sizeOut]. */
    abstract fun cacheSizeInto(sizeOut: IntArray)

    abstract fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int)

    abstract fun drawWithSurface(x: Int, y: Int, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int)

    abstract fun drawScaledColored(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int)

    abstract fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int)

    /** Draws the sprite onto the parallelogram with the given top-left, top-right and bottom-left corners. */
    abstract fun drawAffine(
        topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float,
        combineMode: Int, colorArgb: Int, blendMode: Int,
    )

    /** [drawAffine] under the name the native toolkit's line drawing uses. */
    fun drawAffineTransformed(
        topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float,
        combineMode: Int, colorArgb: Int, blendMode: Int,
    ) = drawAffine(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, combineMode, colorArgb, blendMode)

    abstract fun drawAffineMasked(
        topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float,
        combineMode: Int, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int,
    )

    abstract fun getFramebuffer(): FrameBuffer

    abstract fun pixelTransfer()

    /** Copies a screen region into the sprite. */
    abstract fun captureScreenRegion(offsetX: Int, offsetY: Int, width: Int, height: Int, x: Int, y: Int)

    /** The sprite size as properties. */
    val spriteWidth: Int
        /**
         * JvmName avoids a JVM signature clash: the default getter would be getSpriteWidth(), the
         * same as the abstract method.
         */
        @JvmName("spriteWidthValue") get() = getSpriteWidth()
    val spriteHeight: Int
        @JvmName("spriteHeightValue") get() = getSpriteHeight()
    val width: Int
        @JvmName("widthValue") get() = getWidth()
    val height: Int
        @JvmName("heightValue") get() = getHeight()

    /**
     * Defaults to the padded sprite size; subclasses may override it.
     */
    open fun scaleWidth(): Int = getSpriteWidth()
    open fun scaleHeight(): Int = getSpriteHeight()

    /** Draws the sprite as it is at (x, y). */
    fun draw(x: Int, y: Int) {
        // Combine mode 1 keeps the pixel, so the colour -1 is ignored. Blend mode 1 alpha-blends.
        draw(x, y, 1, -1, 1)
    }

    open fun render(x: Int, y: Int, op: Int, color: Int, mode: Int) {
        draw(x, y, op, color, mode)
    }

    fun render(x: Int, y: Int) {
        render(x, y, 1, -1, 1)
    }

    /** Draws the sprite stretched to width by height at (x, y). */
    fun drawCircle(x: Int, y: Int, width: Int, height: Int) {
        drawColoredCircle(x, y, width, height, 1, -1, 1)
    }

    fun drawCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        drawColoredCircle(x, y, width, height, combineMode, colorArgb, blendMode)
    }

    /** Draws the sprite scaled to width by height, as it is. */
    fun drawTintedScaled(x: Int, y: Int, width: Int, height: Int) {
        drawScaledColored(x, y, width, height, 1, -1, 1)
    }

    /**
     * Fills width by height at (x, y) with copies of the sprite in rows and columns; copies at the
     * right and bottom edges are squeezed to the space left.
     */
    fun drawTiled(x: Int, y: Int, width: Int, height: Int) {
        val tileWidth = getSpriteWidth()
        val tileHeight = getSpriteHeight()
        // A zero-sized tile would never advance the loops, so in that case nothing is drawn.
        if (tileWidth <= 0 || tileHeight <= 0 || width <= 0 || height <= 0) return
        var top = 0
        while (top < height) {
            // Example: height 50 with tiles 20 high gives full rows at 0 and 20 and one row at 40
            // squeezed to 10.
            val rowHeight = minOf(tileHeight, height - top)
            var left = 0
            while (left < width) {
                val columnWidth = minOf(tileWidth, width - left)
                // Full-sized copies are drawn without scaling.
                if (columnWidth == tileWidth && rowHeight == tileHeight) {
                    draw(x + left, y + top)
                } else {
                    drawScaledColored(x + left, y + top, columnWidth, rowHeight, 1, -1, 1)
                }
                left += tileWidth
            }
            top += tileHeight
        }
    }

    /**
     * Draws the sprite rotated by [angle] (65536 to a full turn) and scaled by [scale] (4096 is
     * 1.0) about its centre, placed at (centreX, centreY).
     */
    fun drawRotatedCenter(centreX: Float, centreY: Float, scale: Int, angle: Int) {
        drawRotated(centreX, centreY, getSpriteWidth() / 2.0f, getSpriteHeight() / 2.0f, scale, angle, 1, -1, null, 0, 0)
    }

    /** [drawRotatedCenter] with the sprite tinted by [colorArgb] (its alpha fades the sprite). */
    fun drawRotatedCenterColored(centreX: Float, centreY: Float, scale: Int, angle: Int, colorArgb: Int) {
        drawRotated(centreX, centreY, getSpriteWidth() / 2.0f, getSpriteHeight() / 2.0f, scale, angle, 0, colorArgb, null, 0, 0)
    }

    /**
     * Draws the sprite rotated by [angle] (65536 to a full turn) and scaled by [scale] (4096 is
     * 1.0) about its pixel (pivotX, pivotY), which is placed at (centreX, centreY); only the pixels
     * inside [surface], placed at (surfaceX, surfaceY), are drawn (the minimap's map image).
     */
    fun rotate(centreX: Float, centreY: Float, pivotX: Int, pivotY: Int, scale: Int, angle: Int, surface: ComponentSurface, surfaceX: Int, surfaceY: Int) {
        drawRotated(centreX, centreY, pivotX.toFloat(), pivotY.toFloat(), scale, angle, 1, -1, surface, surfaceX, surfaceY)
    }

    /** Draws the sprite rotated by [angle] about its centre, placed at (centreX, centreY), inside [surface] (the compass). */
    fun drawRotatedSprite(centreX: Float, centreY: Float, angle: Int, surface: ComponentSurface, surfaceX: Int, surfaceY: Int) {
        drawRotated(centreX, centreY, getSpriteWidth() / 2.0f, getSpriteHeight() / 2.0f, 4096, angle, 1, -1, surface, surfaceX, surfaceY)
    }

    private fun drawRotated(
        centreX: Float, centreY: Float, pivotX: Float, pivotY: Float, scale: Int, angle: Int,
        combineMode: Int, colorArgb: Int, surface: ComponentSurface?, surfaceX: Int, surfaceY: Int,
    ) {
        // 65536 units make a full turn, so 16384 is a quarter turn. A scale of 8192 doubles the
        // size.
        val radians = angle * (Math.PI * 2.0 / 65536.0)
        val factor = scale / 4096.0
        val cos = (Math.cos(radians) * factor).toFloat()
        val sin = (Math.sin(radians) * factor).toFloat()
        // Corners relative to the pivot, rotated: top-left, top-right and bottom-left.
        val left = -pivotX
        val top = -pivotY
        val right = getSpriteWidth() - pivotX
        val bottom = getSpriteHeight() - pivotY
        // This is a 2D rotation about the pivot. Example: a 20 by 10 sprite with the pivot at its
        // centre, angle 16384 and scale 4096 gives cos about 0 and sin 1, so top-left lands at
        // centre + (5, -10).
        val topLeftX = centreX + (left * cos - top * sin)
        val topLeftY = centreY + (left * sin + top * cos)
        val topRightX = centreX + (right * cos - top * sin)
        val topRightY = centreY + (right * sin + top * cos)
        val bottomLeftX = centreX + (left * cos - bottom * sin)
        val bottomLeftY = centreY + (left * sin + bottom * cos)
        // Three corners fix the parallelogram, so bottom-right is not computed. The masked form
        // takes no colour or blend mode, so colorArgb is unused on that path.
        if (surface == null) {
            drawAffine(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, combineMode, colorArgb, 1)
        } else {
            drawAffineMasked(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY, combineMode, surface, surfaceX, surfaceY)
        }
    }

    /**
     * Overload for an integer centreY.
     */
    fun drawRotatedCenter(centreX: Float, centreY: Int, scale: Int, angle: Int) {
        drawRotatedCenter(centreX, centreY.toFloat(), scale, angle)
    }

    companion object {
        /** A small random amount (0..23) taken off the mini menu's row highlight alpha, chosen when the menu opens. */
        @JvmField
        var alphaJitter: Int = 0

        /** The sprite file of the tile the mini menu and loading bar backgrounds are filled with. */
        @JvmField
        var loadingBarTileSpriteId: Int = -1

        /** The mini menu body's transparency (0 opaque), set with its colour by the menu format op. */
        @JvmField
        var backgroundTransparency: Int = 0

        /**
         * Draws a styled mini menu's frame without its borders: the body below the title in the
         * format's background colour and transparency, the title bar (the background sprite at the
         * left, its horizontal flip as the edge at the right, as the menu borders flip theirs, and
         * the tile sprite repeated between; built once both files are cached) and the title text in
         * the menu text colour, centred in the title bar's height.
         */
        @JvmStatic
        fun drawLoadingBarBackground(toolkit: AbstractToolkit, x: Int, y: Int, width: Int, height: Int, titleHeight: Int, font: AbstractFontRenderer, metrics: FontMetrics, title: String?) {
            // Built only when a sprite is missing and both files are cached. Until then the bar is
            // drawn without its sprites, and this check runs again on every call.
            if ((StaticMedia.loadingBarBackgroundSprite == null || StaticMethods.loadingBarTileSprite == null)
                && Resource.SPRITES!!.isFileCached(StaticMethods.loadingBarBackgroundSpriteId) && Resource.SPRITES!!.isFileCached(loadingBarTileSpriteId)) {
                val spriteType = SpriteDataProvider.listSingle(Resource.SPRITES, StaticMethods.loadingBarBackgroundSpriteId, 0)
                StaticMedia.loadingBarBackgroundSprite = toolkit.generateSprite(spriteType, true)
                // Flipped only after the unflipped sprite is made: the flip changes the type in place.
                spriteType!!.flipHorizontal()
                StaticMedia.loadingBarEdgeSprite = toolkit.generateSprite(spriteType, true)
                StaticMethods.loadingBarTileSprite = toolkit.generateSprite(SpriteDataProvider.listSingle(Resource.SPRITES, loadingBarTileSpriteId, 0), true)
            }
            // The top byte is 255 minus the transparency: transparency 0 gives alpha 255, and 255
            // gives alpha 0.
            toolkit.drawFilledRectangle(x, y + titleHeight, width, height - titleHeight, TextureOpIrregularBricks.backgroundColor or ((255 - backgroundTransparency) shl 24), 1)
            val background = StaticMedia.loadingBarBackgroundSprite
            val edge = StaticMedia.loadingBarEdgeSprite
            val tile = StaticMethods.loadingBarTileSprite
            // The edge sprite is made together with the background, so all three are set or the
            // bar is skipped. The body and title are drawn either way.
            if (background != null && edge != null && tile != null) {
                background.draw(x, y)
                // Tiles start after the background's image width and stop once the next would
                // start at or past the edge's position. The last tile may reach under the edge,
                // which is drawn afterwards on top.
                var tileX = x + background.getWidth()
                while (tileX < x + width - edge.getWidth()) {
                    tile.draw(tileX, y)
                    tileX += tile.getWidth()
                }
                edge.draw(x + width - edge.getWidth(), y)
            }
            // Example: titleHeight 20, topPadding 12 and bottomPadding 4 put the text at y + 14.
            font.renderPlain(title, x + 3, y + (titleHeight + metrics.topPadding - metrics.bottomPadding) / 2, MiniMenu.menuTextColor, -1)
        }

        /**
         * Whether sprites can be read from the gzipped image index. The only sprite decoder here,
         * SpriteDataProvider, reads the palette format, so the fonts are taken from the index that
         * holds that format.
         */
        @JvmStatic
        fun supportsGzippedSprites(): Boolean = false

        /** The active toolkit's sprite of the first image of sprite file [id], or null when not available. */
        @JvmStatic
        fun fromJs5(resource: Js5ResourceProvider?, id: Int): NativeSprite? {
            // When listSingle gives null, this returns null.
            val type = SpriteDataProvider.listSingle(resource, id) ?: return null
            // Needs an active toolkit; a null one throws.
            return Renderers.activeToolkit!!.generateSprite(type, true)
        }
    }
}
