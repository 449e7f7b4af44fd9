package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.FlipException
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.js5.MessageBoxBackgroundSprite
import com.allabex.game.runetek5.load.LoadingScreenAlignmentX
import com.allabex.game.runetek5.load.LoadingScreenAlignmentY

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

/**
 * Draws the message box, either in a custom style built from configured
 * sprites and a configured font, or as a plain outlined box.
 *
 * The custom style's assets are loaded lazily by [loadAssets] and are reset
 * whenever [setupMessageBox] is called.
 */
public object MessageBox {
    /**
     * The text colour of the text.
     */
    @JvmField
    @OriginalMember(owner = "client!lea", name = "c", descriptor = "I")
    public var textColour: Int = 0

    /**
     * The minimum height of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!ur", name = "b", descriptor = "I")
    public var minHeight: Int = 0

    /**
     * The minimum width of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!vs", name = "i", descriptor = "I")
    public var minWidth: Int = 0

    /**
     * The horizontal offset added to the aligned position of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!cd", name = "g", descriptor = "I")
    public var offsetX: Int = 0

    /**
     * The vertical offset added to the aligned position of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!jaa", name = "B", descriptor = "I")
    public var offsetY: Int = 0

    /**
     * The height the vertical alignment positions the messagebox within.
     */
    @JvmField
    @OriginalMember(owner = "client!qo", name = "td", descriptor = "I")
    public var paddingTop: Int = 503

    /**
     * Whether the messagebox is drawn in the configured custom style.
     */
    @JvmField
    @OriginalMember(owner = "client!wc", name = "m", descriptor = "Z")
    public var hasCustomStyle: Boolean = false

    /**
     * The horizontal alignment of the messagebox on screen.
     */
    @JvmField
    @OriginalMember(owner = "client!maa", name = "d", descriptor = "Lclient!sd;")
    public var loadingScreenAlignmentX: LoadingScreenAlignmentX? = null

    /**
     * The vertical alignment of the messagebox on screen.
     */
    @JvmField
    @OriginalMember(owner = "client!fo", name = "p", descriptor = "Lclient!ec;")
    public var loadingScreenAlignmentY: LoadingScreenAlignmentY? = null

    /**
     * The sprite id of the background.
     */
    @JvmField
    @OriginalMember(owner = "client!wc", name = "l", descriptor = "I")
    public var backgroundSpriteId: Int = 0

    /**
     * The sprite id of the edge sprites.
     */
    @JvmField
    @OriginalMember(owner = "client!qw", name = "z", descriptor = "I")
    public var edgeSpriteId: Int = 0

    /**
     * The sprite id of the corner sprites.
     */
    @JvmField
    @OriginalMember(owner = "client!sc", name = "g", descriptor = "I")
    public var cornerSpriteId: Int = 0

    /**
     * The id of the font metrics and of the font sprites.
     */
    @JvmField
    @OriginalMember(owner = "client!hia", name = "b", descriptor = "I")
    public var fontId: Int = 0

    /**
     * The loaded font sprites, used during rendering.
     */
    @JvmField
    @OriginalMember(owner = "client!ww", name = "J", descriptor = "[Lclient!rh;")
    public var fontSprites: Array<SpriteType>? = null

    /**
     * The loaded font metrics, used during rendering.
     */
    @JvmField
    @OriginalMember(owner = "client!vea", name = "f", descriptor = "Lclient!oea;")
    public var loadedFontMetrics: FontMetrics? = null

    /**
     * The sprite for the edges of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!gda", name = "q", descriptor = "Lclient!rh;")
    public var edgeSprite: SpriteType? = null

    /**
     * The sprite for the corners of the messagebox.
     */
    @JvmField
    @OriginalMember(owner = "client!aia", name = "O", descriptor = "Lclient!rh;")
    public var cornerSprite: SpriteType? = null

    @JvmField
    @OriginalMember(owner = "client!oga", name = "a", descriptor = "I")
    public var queryResultsCursor: Int = 0

    /**
     * Configures the custom messagebox style, drops any previously loaded
     * sprites, starts loading the new assets and enables the custom style.
     */
    @JvmStatic
    @OriginalMember(owner = "client!uu", name = "a", descriptor = "(IILclient!sd;Lclient!ec;IIIBIIII)V")
    public fun setupMessageBox(
        textColour: Int,
        minHeight: Int,
        loadingScreenAlignmentX: LoadingScreenAlignmentX?,
        loadingScreenAlignmentY: LoadingScreenAlignmentY?,
        edgeSpriteId: Int,
        cornerSpriteId: Int,
        minWidth: Int,
        fontId: Int,
        offsetX: Int,
        offsetY: Int,
        backgroundSpriteId: Int
    ) {
        // Only the corner, edge and background sprites are cleared here, so the next loadAssets
        // call fetches them again under the new ids.
        this.loadingScreenAlignmentX = loadingScreenAlignmentX
        this.offsetY = offsetY
        this.loadingScreenAlignmentY = loadingScreenAlignmentY
        this.textColour = textColour

        edgeSprite = null
        this.backgroundSpriteId = backgroundSpriteId
        cornerSprite = null
        this.minWidth = minWidth
        this.fontId = fontId
        this.minHeight = minHeight
        this.cornerSpriteId = cornerSpriteId
        this.offsetX = offsetX
        MessageBoxBackgroundSprite.backgroundSprite = null
        this.edgeSpriteId = edgeSpriteId
        // The result is not checked here; draw calls loadAssets again and draws nothing until it
        // returns true.
        loadAssets()
        hasCustomStyle = true
    }

    /**
     * Draws the messagebox.
     *
     * @param fontMetrics The font metrics used to size the text of the plain box.
     * @param string The string to draw as the text.
     */
    @JvmStatic
    @OriginalMember(owner = "client!fg", name = "a", descriptor = "(ZLclient!da;Lclient!oea;Ljava/lang/String;ILclient!ha;)V")
    public fun draw(
        renderFrame: Boolean,
        font: AbstractFontRenderer?,
        fontMetrics: FontMetrics?,
        string: String?,
        toolkit: Toolkit?
    ) {
        // a custom style can only be drawn once all of its assets are loaded
        val ready = !hasCustomStyle || loadAssets()
        // While custom assets are still loading, nothing is drawn and no frame is presented.
        if (!ready) {
            return
        }

        var boxWidth = 0
        var boxHeight = 0
        if (hasCustomStyle && ready) {
            val font2 = toolkit!!.createFontRenderer(loadedFontMetrics, fontSprites)
            // Text wraps at 250 pixels. For example, a text width of 200 with an edge sprite 8
            // wide gives an inset of 12 and a box width of 224, raised to minWidth if that is
            // larger.
            boxWidth = loadedFontMetrics!!.getTextWidthMultiline(string, 250, null)
            boxHeight = loadedFontMetrics!!.getTextHeightMultiline(null, loadedFontMetrics!!.verticalSpacing, 250, string)
            val borderWidth = edgeSprite!!.width
            // The text sits 4 pixels inside the border on every side.
            val textInset = borderWidth + 4
            boxHeight += textInset * 2
            boxWidth += textInset * 2
            if (minHeight > boxHeight) {
                boxHeight = minHeight
            }

            if (boxWidth < minWidth) {
                boxWidth = minWidth
            }

            // The box is aligned within GAME_WIDTH horizontally and within paddingTop vertically,
            // and the offsets are added after alignment.
            var drawX = loadingScreenAlignmentX!!.getX(GameShell.GAME_WIDTH, boxWidth) + offsetX
            var drawY = loadingScreenAlignmentY!!.getY(paddingTop, boxHeight) + offsetY

            if (OrthoMode.orthoEnabled) {
                drawX += OrthoMode.getOrthoOffsetX()
                drawY += OrthoMode.getOrthoDrawOffsetY()
            }

            // The background fills only the interior between the corners. For example, a box 224
            // wide with corners 16 wide gives a background 192 wide.
            toolkit.generateSprite(MessageBoxBackgroundSprite.backgroundSprite, false)!!.drawScaledColored(
                drawX + cornerSprite!!.width,
                drawY + cornerSprite!!.height,
                boxWidth - cornerSprite!!.width * 2,
                -(cornerSprite!!.height * 2) + boxHeight,
                1,
                0,
                0
            )
            // the corner and edge sprites are flipped and rotated in place, ending back in their original orientation
            toolkit.generateSprite(cornerSprite, true)!!.render(drawX, drawY)
            // The shared corner sprite is mutated in place. After the first render it is flipped
            // horizontally for top-right, vertically for bottom-right, horizontally for
            // bottom-left, and vertically again to restore it. A new native sprite is generated
            // after each flip.
            cornerSprite!!.flipHorizontal()
            val nativeSprite = toolkit.generateSprite(cornerSprite, true)!!
            nativeSprite.render(drawX + boxWidth - borderWidth, drawY)
            cornerSprite!!.flipVertical()
            val nativeSprite2 = toolkit.generateSprite(cornerSprite, true)!!
            // drawY - -boxHeight is drawY + boxHeight.
            nativeSprite2.render(drawX + boxWidth - borderWidth, drawY - -boxHeight - borderWidth)
            cornerSprite!!.flipHorizontal()
            val nativeSprite3 = toolkit.generateSprite(cornerSprite, true)!!
            nativeSprite3.render(drawX, drawY + boxHeight - borderWidth)
            cornerSprite!!.flipVertical()
            val nativeSprite4 = toolkit.generateSprite(edgeSprite, true)!!
            // The edge sprite is drawn as loaded for the left edge. It is then rotated left for
            // the top, right and bottom edges, and the fourth rotation restores its original
            // orientation.
            nativeSprite4.drawTiled(drawX, drawY + cornerSprite!!.height, borderWidth, boxHeight - cornerSprite!!.height * 2)
            edgeSprite!!.rotate90DegLeft()
            val nativeSprite5 = toolkit.generateSprite(edgeSprite, true)!!
            nativeSprite5.drawTiled(drawX + cornerSprite!!.width, drawY, boxWidth - cornerSprite!!.width * 2, borderWidth)
            edgeSprite!!.rotate90DegLeft()
            val nativeSprite6 = toolkit.generateSprite(edgeSprite, true)!!
            nativeSprite6.drawTiled(drawX + boxWidth - borderWidth, drawY + cornerSprite!!.height, borderWidth, boxHeight - cornerSprite!!.height * 2)
            edgeSprite!!.rotate90DegLeft()
            val nativeSprite7 = toolkit.generateSprite(edgeSprite, true)!!
            nativeSprite7.drawTiled(drawX + cornerSprite!!.width, drawY - borderWidth - -boxHeight, boxWidth - cornerSprite!!.width * 2, borderWidth)
            edgeSprite!!.rotate90DegLeft()
            // OR-ing with -0x1000000 sets the top byte, so the text colour is drawn fully opaque
            // whatever alpha textColour holds.
            font2!!.drawText(null, 0, -1, null, textColour or -0x1000000, 1, boxHeight - textInset * 2, null, drawY + textInset, 0, 0, boxWidth - textInset * 2, drawX + textInset, 1, string)
            InterfaceRectangles.inboundsComponentToTop(drawX, boxWidth, drawY, boxHeight)
        } else {
            boxWidth = fontMetrics!!.getTextWidthMultiline(string, 250, null)
            // Each line of the plain box takes 13 pixels, so 3 lines give a height of 39.
            boxHeight = fontMetrics.getLineCount(null, string, 250) * 13
            // The plain box sits at (6, 6) with 4 pixels of padding on each side, so the text
            // starts at 10. It is filled with opaque black and outlined with -1 (all bits set).
            toolkit!!.aa(6, 6, boxWidth + 8, boxHeight + 8, -16777216, 0)
            toolkit.outlineRect(6, 6, boxWidth + 8, boxHeight + 8, -1, 0)
            font!!.drawText(null, 0, -1, null, -1, 1, boxHeight, null, 10, 0, 0, boxWidth, 10, 1, string)
            InterfaceRectangles.inboundsComponentToTop(6, boxWidth + 8, 6, boxHeight + 8)
        }

        // When renderFrame is false, the caller is responsible for presenting the frame.
        if (!renderFrame) {
            return
        }

        try {
            // In ortho mode the frame is presented by flipping the ortho buffer instead of the
            // toolkit.
            if (OrthoMode.orthoEnabled) {
                OrthoMode.flipOrtho()
            } else {
                toolkit.renderFrame()
            }
        } catch (ignored: FlipException) {
            // a failed flip is ignored
        }
    }

    /**
     * Loads any custom style assets that are not loaded yet.
     *
     * @return whether all assets are loaded.
     */
    @JvmStatic
    @OriginalMember(owner = "client!f", name = "a", descriptor = "(Z)Z")
    public fun loadAssets(): Boolean {
        // Each asset is checked on its own, so one asset that is not ready does not stop the
        // others from loading in this call. Assets already loaded are kept, so repeated calls only
        // fetch what is missing.
        var allLoaded = true
        if (cornerSprite == null) {
            if (Resource.SPRITES!!.isFileReady(cornerSpriteId)) {
                cornerSprite = SpriteDataProvider.listSingle(Resource.SPRITES, cornerSpriteId)
            } else {
                allLoaded = false
            }
        }

        if (edgeSprite == null) {
            if (Resource.SPRITES!!.isFileReady(edgeSpriteId)) {
                edgeSprite = SpriteDataProvider.listSingle(Resource.SPRITES, edgeSpriteId)
            } else {
                allLoaded = false
            }
        }

        if (MessageBoxBackgroundSprite.backgroundSprite == null) {
            if (Resource.SPRITES!!.isFileReady(backgroundSpriteId)) {
                MessageBoxBackgroundSprite.backgroundSprite = SpriteDataProvider.listSingle(Resource.SPRITES, backgroundSpriteId)
            } else {
                allLoaded = false
            }
        }

        if (loadedFontMetrics == null) {
            if (Resource.FONT_METRICS!!.isFileReady(fontId)) {
                loadedFontMetrics = FontMetrics.list(fontId, Resource.FONT_METRICS)
            } else {
                allLoaded = false
            }
        }

        if (fontSprites == null) {
            // The font sprites use the same fontId as the font metrics, but are read from the
            // sprites archive as a group.
            if (Resource.SPRITES!!.isFileReady(fontId)) {
                fontSprites = SpriteType.listGroup(Resource.SPRITES, fontId)
            } else {
                allLoaded = false
            }
        }

        return allLoaded
    }
}
