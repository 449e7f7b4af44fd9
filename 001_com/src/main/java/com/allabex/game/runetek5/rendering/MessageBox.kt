/*
 * Draws a popup text box over the game screen, either as a sprite-framed box or as a plain
 * rectangle with text. `initialize` stores the layout and sprite ids, clears the cached sprites
 * and box graphics, tries a first load and sets `assetsLoaded`. After that, each `draw` call
 * retries `prepareAssets` and draws nothing until every asset is cached. It then reuses or
 * rebuilds the `BoxGraphics` cache for the current toolkit. Before `initialize` has run, or if
 * building the box runs out of memory, `draw` uses the plain fallback at a fixed position.
 */
package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorX
import com.allabex.game.runetek5.graphics.sprite.meta.AnchorY
import com.allabex.game.runetek5.scene.FrameRenderException
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * The popup text box drawn over the screen.
 *
 * Sprites and font metrics are loaded lazily from the resource providers; the
 * native sprites and text renderer built from them are cached in a
 * [BoxGraphics] for the toolkit and metrics they were made with. Until the
 * assets are available, or if the box can't be built, the text is drawn as
 * plain filled/outlined text instead.
 */
public object MessageBox {
    /**
     * Loaded by `prepareAssets` from the font metrics provider under `boxId`. This instance is
     * also the key, together with the toolkit, that decides whether `boxGraphics` can be reused.
     */
    @JvmField
    public var boxFontMetrics: FontMetrics? = null

    /**
     * One id serves two lookups: the font metrics file and the character sprite group, each in its
     * own provider.
     */
    @JvmField
    public var boxId: Int = 0

    /**
     * Lower bound on the box's outer height, including the border inset on both sides.
     */
    @JvmField
    public var minimalTextHeight: Int = 0

    /**
     * Lower bound on the box's outer width, including the border inset on both sides.
     */
    @JvmField
    public var minimalTextWidth: Int = 0

    /**
     * Added to the anchored y after `anchorY` has placed the box.
     */
    @JvmField
    public var paddingTop: Int = 0

    /**
     * Computes the box's left x from its outer width and `Client.GAME_WIDTH`.
     */
    @JvmField
    public var anchorX: AnchorX? = null

    /**
     * Set by `initialize` whatever its first load returned. It stays false until then, so `draw`
     * skips loading and uses the plain fallback.
     */
    @JvmField
    public var assetsLoaded: Boolean = false

    @JvmField
    public var paddingLeft: Int = 0

    @JvmField
    public var anchorY: AnchorY? = null

    @JvmField
    public var filledBackgroundSpriteId: Int = 0

    @JvmField
    public var outlineCornerSpriteId: Int = 0

    /**
     * `draw` ORs this with -16777216, so the top byte of the text colour is always 0xFF, whatever
     * this value holds there.
     */
    @JvmField
    public var textColor: Int = 0

    @JvmField
    public var outlineStraightSideSpriteId: Int = 0

    /**
     * Glyph sprites passed to `createFontRenderer`, loaded as a group under `boxId`.
     */
    @JvmField
    public var boxTextCharacterSprites: Array<SpriteType>? = null

    /**
     * `boxGraphicsFor` flips this shared sprite while it makes the corner variants, then restores
     * it. `initialize` resets it to null.
     */
    @JvmField
    public var outlineCornerSprite: SpriteType? = null

    @JvmField
    public var boxFilledBackground: SpriteType? = null

    @JvmField
    public var outlineStraightSideSprite: SpriteType? = null

    /** How many times [BoxGraphics] has been (re)built. */
    @JvmStatic
    public var boxGraphicsBuilt: Int = 0
        private set

    /*
     * The native sprites and text renderer of the box, valid for a single
     * toolkit and font metrics pair.
     */
    private var boxGraphics: MessageBox.BoxGraphics? = null

    @JvmStatic
    /** [draw] with its arguments in the order of the game's other callers. */
    public fun draw(
        renderFrame: Boolean,
        font: AbstractFontRenderer?,
        fontMetrics: FontMetrics?,
        string: String?,
        toolkit: AbstractToolkit?
    ) = draw(string, renderFrame, toolkit, font, fontMetrics)

    /**
     * Only the sprite path applies `textColor` and the anchor settings. The fallback always uses
     * fixed colours at a fixed spot.
     */
    public fun draw(
        text: String?,
        renderFrame: Boolean,
        toolkit: AbstractToolkit?,
        fontRenderer: AbstractFontRenderer?,
        fontMetrics: FontMetrics?,
    ) {
        // If any argument is null, nothing is drawn and no frame is rendered.
        if (text == null || toolkit == null || fontRenderer == null || fontMetrics
            == null
        ) {
            return
        }

        /*
         * The given metrics and renderer are used unless the sprite box can be
         * built, in which case its own are used instead.
         */
        var metrics = fontMetrics
        var renderer = fontRenderer

        // Load any missing assets; nothing is drawn until they're all cached.
        val loaded = if (assetsLoaded) prepareAssets() else true

        // This is false only when `initialize` has run and some asset is still uncached. In that
        // case the call draws nothing and does not render a frame.
        if (loaded) {
            // Build the sprite box, falling back to plain text on OOM.
            val gfx = if (assetsLoaded) {
                try {
                    // `prepareAssets` returned true just above, so the cached metrics are loaded
                    // by this point.
                    boxGraphicsFor(toolkit, boxFontMetrics!!)
                } catch (e: OutOfMemoryError) {
                    // `boxGraphics` is assigned only when a build succeeds, so the next call tries
                    // again from scratch.
                    null
                }
            } else {
                null
            }

            if (gfx != null) {
                metrics = gfx.metrics
                renderer = gfx.renderer

                // Text wraps at 250 pixels. For example, text measuring 200 by 30 with a 6-pixel
                // border gives an inset of 10 and a box of 220 by 50, which the minima may raise
                // further.
                var textWidth = metrics.getTextWidthMultiline(text, 250, null)
                var textHeight = metrics.getTextHeightMultiline(
                    text,
                    250,
                    metrics.verticalSpacing,
                    null,
                )
                val borderWidth = outlineStraightSideSprite!!.width
                val textInset = borderWidth + 4
                textWidth += textInset * 2
                textHeight += textInset * 2
                if (textWidth < minimalTextWidth) {
                    textWidth = minimalTextWidth
                }
                if (textHeight < minimalTextHeight) {
                    textHeight = minimalTextHeight
                }

                // The anchors place the whole outer box, and the padding is added afterwards.
                val x = anchorX!!.calculateDrawX(textWidth, Client.GAME_WIDTH) + paddingLeft
                val y = anchorY!!.calculateDrawY(textHeight, Client.GAME_HEIGHT) + paddingTop

                val w = outlineCornerSprite!!.width
                val h = outlineCornerSprite!!.height
                // The fill covers the area between the corner sprites. With `textWidth` 220 and a
                // corner width of 8, it starts at x + 8 and is 204 wide.
                gfx.fill.drawScaledColored(w + x, h + y, -2 * w + textWidth, -2 * h + textHeight, 1, 0, 0)
                // The corners go top-left, top-right, bottom-right, then bottom-left. This matches
                // the flip sequence in `boxGraphicsFor`: original, horizontal, both, vertical.
                gfx.corners[0].draw(x, y)
                gfx.corners[1].draw(x + textWidth - borderWidth, y)
                gfx.corners[2].draw(x + textWidth - borderWidth, y + textHeight - borderWidth)
                gfx.corners[3].draw(x, y + textHeight - borderWidth)
                // The four sides are tiled along the left, top, right and bottom edges, each
                // spanning the length between the corners.
                gfx.sides[0].drawTiled(x, y + h, borderWidth, -2 * h + textHeight)
                gfx.sides[1].drawTiled(x + w, y, -2 * w + textWidth, borderWidth)
                gfx.sides[2].drawTiled(x + textWidth - borderWidth, y + h, borderWidth, -2 * h + textHeight)
                gfx.sides[3].drawTiled(x + w, y + textHeight - borderWidth, -2 * w + textWidth, borderWidth)
                // The text is laid out inside the inset, so its area is the box minus the border
                // and 4 pixels on every side.
                renderer.drawText(
                    text,
                    x + textInset,
                    y + textInset,
                    textWidth - textInset * 2,
                    textHeight - textInset * 2,
                    -16777216 or textColor,
                    -1,
                    1,
                    1,
                    0,
                    null,
                    null,
                    null,
                    0,
                    0,
                )
                // Passes the box's full outer rectangle, the same one that was drawn.
                InterfaceComponentRenderer.inboundsComponentToTop(x, y, textWidth, textHeight)
            } else {
                /*
                 * Bare fallback for when the sprite box isn't available: plain
                 * filled/outlined text with no sprites.
                 */
                val textWidth = metrics.getTextWidthMultiline(text, 250, null)
                // Height is a fixed 13 pixels per wrapped line rather than the metrics' spacing.
                val textHeight = metrics.getLineCount(text, 250, null) * 13
                // The text sits at (10, 10) and the rectangle grows by 4 on each side. For text
                // 100 wide on 2 lines, the rectangle is at (6, 6) and measures 108 by 34.
                val x = 10
                val y = 10
                val padding: Byte = 4
                toolkit.drawFilledRectangle(
                    x - padding,
                    y - padding,
                    textWidth + padding + padding,
                    textHeight + padding + padding,
                    -16777216,
                    0,
                )
                toolkit.drawRectangleOutline(
                    x - padding,
                    y - padding,
                    textWidth + padding + padding,
                    textHeight + padding + padding,
                    -1,
                    0,
                )
                renderer.drawText(
                    text,
                    x,
                    y,
                    textWidth,
                    textHeight,
                    -1,
                    -1,
                    1,
                    1,
                    0,
                    null,
                    null,
                    null,
                    0,
                    0,
                )
                InterfaceComponentRenderer.inboundsComponentToTop(
                    x - padding,
                    y - padding,
                    textWidth + padding + padding,
                    textHeight + padding + padding,
                )
            }

            // A `FrameRenderException` is swallowed, so `draw` returns normally even when
            // presenting the frame fails.
            if (renderFrame) {
                try {
                    toolkit.renderFrame()
                } catch (e: FrameRenderException) {
                }
            }
        }
    }

    /**
     * The native sprites and text renderer built for one [toolkit] and
     * [metrics] pair.
     */
    private class BoxGraphics(
        @JvmField val toolkit: AbstractToolkit,
        @JvmField val metrics: FontMetrics,
        @JvmField val renderer: AbstractFontRenderer,
        @JvmField val fill: NativeSprite,
        @JvmField val corners: Array<NativeSprite>,
        @JvmField val sides: Array<NativeSprite>,
    )

    /**
     * Returns the box resources for [toolkit], building them and rebuilding
     * whenever the toolkit or the font metrics instance differs from the cached
     * one.
     *
     * The outline sprites are flipped and rotated only to generate the variants
     * below, and are restored afterwards, so the shared source sprites are left
     * as they were found.
     */
    private fun boxGraphicsFor(toolkit: AbstractToolkit, metrics: FontMetrics): MessageBox.BoxGraphics {
        /**
         * The cache is checked by identity, so equal but distinct toolkit or metrics objects still
         * cause a rebuild.
         */
        val existing = boxGraphics
        if (existing != null && existing.toolkit === toolkit && existing.metrics === metrics) {
            return existing
        }

        val corner = outlineCornerSprite!!
        val side = outlineStraightSideSprite!!
        /**
         * The renderer and fill are made before any sprite is mutated, so a failure here leaves
         * the source sprites untouched.
         */
        val renderer = toolkit.createFontRenderer(metrics, boxTextCharacterSprites, true)
        val fill = toolkit.generateSprite(boxFilledBackground, false)

        /**
         * These counters record exactly which mutations took effect, so the `finally` block can
         * undo them even if a `generateSprite` call throws partway through.
         */
        var horizontalFlips = 0
        var verticalFlips = 0
        var rotations = 0
        try {
            val corner0 = toolkit.generateSprite(corner, true)
            corner.flipHorizontal()
            horizontalFlips++
            val corner1 = toolkit.generateSprite(corner, true)
            corner.flipVertical()
            verticalFlips++
            val corner2 = toolkit.generateSprite(corner, true)
            // The second horizontal flip cancels the first, so `corner3` is the source flipped
            // only vertically.
            corner.flipHorizontal()
            horizontalFlips++
            val corner3 = toolkit.generateSprite(corner, true)

            val side0 = toolkit.generateSprite(side, true)
            // Each `side` variant is turned a further 90 degrees left: 0, 90, 180 and 270.
            side.rotate90DegLeft()
            rotations++
            val side1 = toolkit.generateSprite(side, true)
            side.rotate90DegLeft()
            rotations++
            val side2 = toolkit.generateSprite(side, true)
            side.rotate90DegLeft()
            rotations++
            val side3 = toolkit.generateSprite(side, true)

            val corners = arrayOf(corner0, corner1, corner2, corner3)
            val sides = arrayOf(side0, side1, side2, side3)

            // The cache and the counter change only when all ten sprites were generated.
            return MessageBox.BoxGraphics(toolkit, metrics, renderer, fill, corners, sides).also {
                boxGraphics = it
                boxGraphicsBuilt++
            }
        } finally {
            // After success there are 2 horizontal flips, which cancel, and 1 vertical flip, which
            // is undone here.
            if (horizontalFlips % 2 != 0) {
                corner.flipHorizontal()
            }
            if (verticalFlips % 2 != 0) {
                corner.flipVertical()
            }
            // After success `rotations` is 3, so one more left turn completes a full circle. If
            // generation fails after one rotation, 3 more turns are made.
            var needed = (4 - rotations % 4) % 4
            while (needed-- > 0) {
                side.rotate90DegLeft()
            }
        }
    }

    /**
     * Clears the three outline sprites and `boxGraphics` so they reload under the new ids. The
     * result of the first `prepareAssets` call is ignored, and later `draw` calls keep retrying.
     */
    @JvmStatic
    public fun initialize(
        horizontal: AnchorX,
        vertical: AnchorY,
        paddingLeft: Int,
        paddingTop: Int,
        minimalTextWidth: Int,
        minimalTextHeight: Int,
        outlineCorner: Int,
        outlineStraight: Int,
        outlineFill: Int,
        textColor: Int,
        boxId: Int,
    ) {
        this.anchorX = horizontal
        this.anchorY = vertical
        this.paddingLeft = paddingLeft
        this.paddingTop = paddingTop
        this.minimalTextWidth = minimalTextWidth
        this.minimalTextHeight = minimalTextHeight
        this.outlineCornerSpriteId = outlineCorner
        this.outlineStraightSideSpriteId = outlineStraight
        this.filledBackgroundSpriteId = outlineFill
        this.boxFilledBackground = null
        this.outlineCornerSprite = null
        this.outlineStraightSideSprite = null
        this.textColor = textColor
        this.boxId = boxId
        this.boxGraphics = null
        prepareAssets()
        assetsLoaded = true
    }

    /**
     * Loads the sprite and font-metric assets that are cached, returning true
     * once all of them are loaded.
     */
    @JvmStatic
    public fun prepareAssets(): Boolean {
        // Every missing asset is attempted on each pass rather than stopping at the first miss, so
        // whatever is already cached loads in a single call. A null provider counts as not loaded.
        var allLoaded = true
        if (outlineCornerSprite == null) {
            val provider = Resource.SPRITES
            if (provider == null || !provider.isFileCached(outlineCornerSpriteId)) {
                allLoaded = false
            } else {
                outlineCornerSprite = SpriteType.listSingle(provider, outlineCornerSpriteId)
            }
        }
        if (outlineStraightSideSprite == null) {
            val provider = Resource.SPRITES
            if (provider == null || !provider.isFileCached(outlineStraightSideSpriteId)) {
                allLoaded = false
            } else {
                outlineStraightSideSprite = SpriteType.listSingle(provider, outlineStraightSideSpriteId)
            }
        }
        if (boxFilledBackground == null) {
            val provider = Resource.SPRITES
            if (provider == null || !provider.isFileCached(filledBackgroundSpriteId)) {
                allLoaded = false
            } else {
                boxFilledBackground = SpriteType.listSingle(provider, filledBackgroundSpriteId)
            }
        }
        // Font metrics and character sprites share `boxId` but come from different providers, so
        // one can load while the other is still pending.
        if (boxFontMetrics == null) {
            val provider = Resource.FONT_METRICS
            if (provider == null || !provider.isFileCached(boxId)) {
                allLoaded = false
            } else {
                boxFontMetrics = FontMetrics.list(provider, boxId)
            }
        }
        if (boxTextCharacterSprites == null) {
            val provider = Resource.SPRITES
            if (provider == null || !provider.isFileCached(boxId)) {
                allLoaded = false
            } else {
                boxTextCharacterSprites = SpriteType.listGroup(provider, boxId)
            }
        }
        return allLoaded
    }
}
