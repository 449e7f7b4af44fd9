package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.cache.node.JavaObjSprite
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Image
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.statics.WorldMapPolygonFill

import kotlin.jvm.JvmField
import java.lang.Math.rint
import kotlin.math.sqrt

/**
 * The concrete [Graphics], drawing through the [Toolkit] abstraction the client already uses.
 */
internal object ToolkitGraphics : Graphics {

    /** Explicit font, or null to use the cycle's default. */
    private var font: AbstractFontRenderer? = null

    /** Clip saved by the first clip() call and restored by unclip(). */
    private val savedClip = IntArray(4)
    private var clipped = false

    /** Reused packed vertex buffer for [fillPolygon]. */
    private var polygonScratch = IntArray(64)

    /** Cached sprites by id. */
    private const val MAX_SPRITES = 128
    private val spriteIds = IntArray(MAX_SPRITES)
    private val spriteRefs = arrayOfNulls<NativeSprite>(MAX_SPRITES)
    private var spriteCount = 0

    /** A sprite cache belongs to one toolkit; drop it whenever the backend changes. */
    private var spriteToolkit: Toolkit? = null

    /** Item icons requested this cycle, so asking again before next cycle doesn't re-request. */
    private const val MAX_PENDING_ICONS = 64

    /** (item, qty) packed into one long: id in the high 32 bits, quantity in the low. */
    private val pendingIcons = LongArray(MAX_PENDING_ICONS)
    private var pendingIconCount = 0

    /** Item-icon shadow colour, and the alpha at which icons draw without blending. */
    private const val ICON_SHADOW = 0xFF000000.toInt()
    private const val OPAQUE = 255

    /** Live translate() offset, applied to every drawing op. */
    private var tx = 0
    private var ty = 0

    /** The cycle's default font id. */
    @JvmField
    var defaultFont = 0

    /**
     * An explicit font wins, then the default id, then the shared renderer; null when none is
     * loaded.
     */
    private fun currentFont(): AbstractFontRenderer? =
        font ?: fontFor(defaultFont) ?: Renderers.FONT_RENDERER

    private fun fontFor(font: Int): AbstractFontRenderer? = when (font) {
        1 -> FontManager.p12Font ?: FontManager.debugOverlayFont
        2 -> MiniMenu.minimenuHeader
        else -> null
    }

    override fun line(x1: Int, y1: Int, x2: Int, y2: Int, argb: Int) {
        (ClientState.activeToolkit ?: return)
            .line(x1 + tx, y1 + ty, x2 + tx, y2 + ty, argb, 1)
    }

    /** Filled rectangle via the toolkit's aa primitive. */
    override fun fillRect(x: Int, y: Int, width: Int, height: Int, argb: Int) {
        (ClientState.activeToolkit ?: return)
            .aa(x + tx, y + ty, width, height, argb, 1)
    }

    /** Draws a rectangle outline using the toolkit's stroked-rect primitive. */
    override fun drawRect(x: Int, y: Int, width: Int, height: Int, argb: Int) {
        (ClientState.activeToolkit ?: return)
            .outlineRect(x + tx, y + ty, width, height, argb, 1)
    }

    /** Draws left-aligned text starting at [x], baseline at [y] + the live translation. */
    override fun text(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int) {
        val renderer = currentFont() ?: return
        renderer.drawString(
            text,
            argb,
            y + ty,
            x + tx,
            shadowArgb,
        )
    }

    /** Draws text centered at [x], baseline at [y] + the live translation. */
    override fun textCentered(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int) {
        val renderer = currentFont() ?: return
        renderer.renderCentered(
            x + tx,
            argb,
            text,
            shadowArgb,
            y + ty,
        )
    }

    /** Draws right-aligned text ending at [x], baseline at [y] + the live translation. */
    override fun textRight(x: Int, y: Int, text: String, argb: Int, shadowArgb: Int) {
        val renderer = currentFont() ?: return
        renderer.renderRightAligned(
            text,
            y + ty,
            argb,
            x + tx,
            shadowArgb,
        )
    }

    override fun textWidth(text: String): Int {
        return currentFont()?.fontMetrics?.getTextWidth(text) ?: 0
    }

    override fun fontHeight(): Int {
        return currentFont()?.fontMetrics?.verticalSpacing ?: 0
    }

    /**
     * Only the fallback renderer is checked, not the explicit or default font.
     */
    override fun fontReady(): Boolean = Renderers.FONT_RENDERER != null

    /** Lines wider than one pixel are filled as a quad; thinner ones use the toolkit line. */
    override fun thickLine(x1: Int, y1: Int, x2: Int, y2: Int, width: Int, argb: Int) {
        val toolkit = ClientState.activeToolkit ?: return
        // An alpha byte of zero is read as "no alpha given" and drawn fully opaque rather than
        // invisible.
        val colour = if (argb ushr 24 == 0) argb or 0xFF000000.toInt() else argb
        val dx = (x2 - x1).toDouble()
        val dy = (y2 - y1).toDouble()
        val length = sqrt(dx * dx + dy * dy)
        // Under one pixel of length the direction can't be normalised (division by near zero), so
        // short or thin lines fall back to the plain line.
        if (width <= 1 || length < 1.0) {
            toolkit.line(x1 + tx, y1 + ty, x2 + tx, y2 + ty, colour, 1)
            return
        }
        // Offsets are rounded only at the corners, so odd widths still spread evenly on both
        // sides.
        val half = width / 2.0
        val ux = dx / length * half
        val uy = dy / length * half
        val nx = -uy
        val ny = ux
        val ax = x1 - ux
        val ay = y1 - uy
        val bx = x2 + ux
        val by = y2 + uy
        // The quad extends half the width past each endpoint along the line, so ends are squared
        // off; e.g. (0,0)-(10,0) at width 4 spans x -2..12 and y -2..2.
        lineXs[0] = rint(ax + nx).toInt()
        lineYs[0] = rint(ay + ny).toInt()
        lineXs[1] = rint(bx + nx).toInt()
        lineYs[1] = rint(by + ny).toInt()
        lineXs[2] = rint(bx - nx).toInt()
        lineYs[2] = rint(by - ny).toInt()
        lineXs[3] = rint(ax - nx).toInt()
        lineYs[3] = rint(ay - ny).toInt()
        fillPolygon(lineXs, lineYs, 4, colour)
    }

    private val lineXs = IntArray(4)
    private val lineYs = IntArray(4)

    /** Filled circle via the toolkit's za primitive. */
    override fun fillCircle(x: Int, y: Int, radius: Int, argb: Int) {
        val toolkit = ClientState.activeToolkit ?: return
        toolkit
            .drawCircle(x + tx, y + ty, radius, argb)
    }

    /** Polygon outline, edge by edge through the line op; the last edge closes back to the first vertex. */
    override fun polygon(
        xs: IntArray,
        ys: IntArray,
        count: Int,
        argb: Int,
    ) {
        val toolkit = ClientState.activeToolkit ?: return
        // Two vertices draw the same segment twice, once in each direction.
        if (count < 2 || count > xs.size || count > ys.size) return
        for (i in 0 until count) {
            val j = if (i + 1 == count) 0 else i + 1
            toolkit.line(
                xs[i] + tx,
                ys[i] + ty,
                xs[j] + tx,
                ys[j] + ty,
                argb,
                1,
            )
        }
    }

    /** Filled polygon; see WorldMapPolygonFill.fillPolygon. */
    override fun fillPolygon(
        xs: IntArray,
        ys: IntArray,
        count: Int,
        argb: Int,
    ) {
        val toolkit = ClientState.activeToolkit ?: return
        if (count < 3 || count > xs.size || count > ys.size) return
        // Grows only, never shrinks; the buffer packs x,y pairs, so count vertices need count*2
        // slots.
        if (polygonScratch.size < count * 2) polygonScratch = IntArray(count * 2)
        // Translation is baked in here because the fill routine takes absolute coordinates.
        for (i in 0 until count) {
            polygonScratch[i * 2] = xs[i] + tx
            polygonScratch[i * 2 + 1] = ys[i] + ty
        }
        WorldMapPolygonFill.fillPolygon(
            toolkit,
            polygonScratch,
            count,
            argb,
            null,
            null,
        )
    }

    /**
     * Clips to [x,y, x+w)x[y,y+h) + the translation, saving the outer clip on the first call;
     * the saved clip is restored by [unclip].
     */
    override fun clip(x: Int, y: Int, width: Int, height: Int) {
        val toolkit = ClientState.activeToolkit ?: return
        // Only the outermost clip is saved, so nested clip() calls replace each other and one
        // unclip() restores the original.
        if (!clipped) {
            toolkit.K(savedClip)
            clipped = true
        }
        // KA takes (x1, y1, x2, y2) corners.
        toolkit.KA(
            x + tx,
            y + ty,
            x + tx + width,
            y + ty + height,
        )
    }

    override fun unclip() {
        // Without a saved clip there is nothing to restore, so the toolkit clip is left as is.
        if (!clipped) return
        // Cleared before the toolkit check, so a missing toolkit still ends the clipped state.
        clipped = false
        val toolkit = ClientState.activeToolkit ?: return
        toolkit.KA(
            savedClip[0],
            savedClip[1],
            savedClip[2],
            savedClip[3],
        )
    }

    override fun font(font: Int) {
        // Unknown ids fall back to the default renderer.
        this.font = fontFor(font) ?: Renderers.FONT_RENDERER
    }

    /** Cached sprite for [id], or null; loads it from the sprites archive on a miss. */
    private fun sprite(id: Int): NativeSprite? {
        val toolkit = ClientState.activeToolkit ?: return null
        // Sprites built by one toolkit are dropped when another becomes active, before any lookup.
        if (toolkit !== spriteToolkit) {
            clearSprites()
            spriteToolkit = toolkit
        }
        for (i in 0 until spriteCount) {
            if (spriteIds[i] == id) return spriteRefs[i]
        }
        // Checked after the cache scan, so a negative id never reaches the archive.
        if (id < 0) return null
        val type = SpriteDataProvider.listSingle(Resource.SPRITES, id, 0) ?: return null
        val made = toolkit.generateSprite(type, true) ?: return null
        // When full, the whole cache is flushed rather than evicting one entry.
        if (spriteCount == MAX_SPRITES) clearSprites()
        spriteIds[spriteCount] = id
        spriteRefs[spriteCount] = made
        spriteCount++
        return made
    }

    private fun clearSprites() {
        for (i in 0 until spriteCount) {
            spriteRefs[i] = null
        }
        spriteCount = 0
    }

    override fun sprite(id: Int, x: Int, y: Int): Boolean {
        val sprite = sprite(id) ?: return false
        sprite.render(x + tx, y + ty)
        return true
    }

    override fun spriteScaled(id: Int, x: Int, y: Int, width: Int, height: Int): Boolean {
        val sprite = sprite(id) ?: return false
        sprite.drawScaledColored(
            x + tx,
            y + ty,
            width,
            height,
            1,
            0,
            1,
        )
        return true
    }

    override fun spriteWidth(id: Int): Int {
        val sprite = sprite(id) ?: return 0
        return sprite.scaleWidth()
    }

    override fun spriteHeight(id: Int): Int {
        val sprite = sprite(id) ?: return 0
        return sprite.scaleHeight()
    }

    override fun itemIcon(itemId: Int, quantity: Int, x: Int, y: Int): Boolean =
        itemIconAlpha(itemId, quantity, x, y, OPAQUE)

    override fun itemIconAlpha(itemId: Int, quantity: Int, x: Int, y: Int, alpha: Int): Boolean {
        val toolkit = ClientState.activeToolkit ?: return false
        val types = TypeLists.OBJ ?: return false
        if (itemId < 0) return false
        val icon = types.createNativeSprite(toolkit, itemId, quantity, 0, ICON_SHADOW, Component.StackMode.WHEN_MULTIPLE, null)
        if (icon == null) {
            // Icon missing from cache: ask the unpacker once per cycle.
            val key = (itemId.toLong() shl 32) or (quantity.toLong() and 0xFFFFFFFFL)
            // A key already queued this cycle returns false without queueing the request again.
            for (i in 0 until pendingIconCount) {
                if (pendingIcons[i] == key) return false
            }
            // Past the cap, requests are dropped silently until cycle() resets the count.
            if (pendingIconCount < MAX_PENDING_ICONS) {
                pendingIcons[pendingIconCount++] = key
                Component.ITEMS.addLast(JavaObjSprite(itemId, quantity, 0, ICON_SHADOW, Component.StackMode.WHEN_MULTIPLE, false))
            }
            return false
        }
        // At full alpha the plain render skips blending; zero or negative alpha draws nothing but
        // still returns true.
        if (alpha >= OPAQUE) {
            icon.render(x + tx, y + ty)
        } else if (alpha > 0) {
            // Partial opacity: the alpha goes in the tint's top byte.
            icon.render(
                x + tx,
                y + ty,
                0,
                (alpha shl 24) or 0x00FFFFFF,
                1,
            )
        }
        return true
    }

    override fun translate(dx: Int, dy: Int) {
        tx += dx
        ty += dy
    }

    /** Draws [image]'s sprite, or returns false if it has none. */
    override fun image(image: Image, x: Int, y: Int): Boolean {
        val sprite = (image as? PluginImage)?.sprite() ?: return false
        sprite.render(x + tx, y + ty)
        return true
    }

    /** Stretches [image]'s sprite to width x height (NativeSprite.drawScaledColored). */
    override fun imageScaled(
        image: Image,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
    ): Boolean {
        val sprite = (image as? PluginImage)?.sprite() ?: return false
        sprite.drawScaledColored(
            x + tx,
            y + ty,
            width,
            height,
            1,
            0,
            1,
        )
        return true
    }

    /** Cycle/session reset: restore the clip, default font and translation. */
    fun reset() {
        // Runs before the translation is cleared, so a saved clip is restored with raw
        // coordinates.
        unclip()
        font = null
        tx = 0
        ty = 0
    }

    /** Start of a render cycle: forget the previous cycle's pending item-icon requests. */
    fun cycle() {
        pendingIconCount = 0
    }

    /** The active backend changed: its cached sprites were built for the old toolkit type. */
    fun toolkitChanged() {
        clearSprites()
        spriteToolkit = null
    }
}
