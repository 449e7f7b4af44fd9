package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.util.Random

/**
 * Draws text with a bitmap font: the toolkit-specific subclass draws single glyphs; this class lays
 * out lines and handles the text tags. Colours are ARGB (a colour with no alpha is drawn opaque);
 * a shadow colour of -1 means no shadow. Positions are the left end of the baseline unless the
 * method says otherwise.
 *
 * Tags: `<col=RRGGBB>`…`</col>` colour, `<shad=RRGGBB>`/`<shad>`…`</shad>` shadow, `<u=RRGGBB>`/`<u>`…
 * `</u>` underline, `<str=RRGGBB>`/`<str>`…`</str>` strike-through, `<img=N>` icon N, `<lt>`/`<gt>`
 * brackets, `<br>` line break (in boxes), and the inline sprite tags of [InlineSprites].
 */
abstract class AbstractFontRenderer(open val toolkit: AbstractToolkit, @JvmField val fontMetrics: FontMetrics) {

    /** Draws glyph [charIndex] with its cell's top left at (x, y). */
    abstract fun drawChar(charIndex: Int, x: Int, y: Int, colorArgb: Int, isShadow: Boolean)

    /** Draws glyph [charIndex] masked by [surface] placed at (surfaceOffsetX, surfaceOffsetY). */
    abstract fun drawChar(charIndex: Int, x: Int, y: Int, colorArgb: Int, isShadow: Boolean, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int)

    /**
     * The current styles, changed by tags while a line is drawn. -1 turns a style off.
     */
    private var colour = 0
    private var shadow = -1
    private var underline = -1
    private var strike = -1
    /**
     * What closing tags return to; set once per draw call.
     */
    private var baseColour = 0
    private var baseShadow = -1

    /**
     * Every draw call starts from these, so tag state from one call never leaks into the next.
     */
    private fun setColours(colorArgb: Int, shadowArgb: Int) {
        baseColour = opaque(colorArgb)
        baseShadow = if (shadowArgb == -1) -1 else opaque(shadowArgb)
        colour = baseColour
        shadow = baseShadow
        underline = -1
        strike = -1
    }

    /**
     * Alpha 0 is taken as opaque: 0x00FF0000 becomes 0xFFFF0000. Any other alpha is kept.
     */
    private fun opaque(argb: Int): Int = if ((argb ushr 24) == 0) argb or -0x1000000 else argb

    /**
     * Tag colours are RGB only and take the base colour's alpha.
     */
    private fun withAlpha(rgb: Int, alphaOf: Int): Int = (alphaOf and -0x1000000) or (rgb and 0xffffff)

    /** Applies a styling tag; whether [tag] was one. */
    private fun applyTag(tag: String): Boolean {
        when {
            // The substring offsets skip "col=", "shad=", "u=" and "str=". An unreadable hex value
            // gives black.
            tag.startsWith("col=") -> colour = withAlpha(hex(tag, 4), baseColour)
            tag == "/col" -> colour = baseColour
            tag.startsWith("shad=") -> shadow = withAlpha(hex(tag, 5), baseColour)
            tag == "shad" -> shadow = withAlpha(0, baseColour)
            tag == "/shad" -> shadow = baseShadow
            tag.startsWith("u=") -> underline = withAlpha(hex(tag, 2), baseColour)
            tag == "u" -> underline = withAlpha(0, baseColour)
            tag == "/u" -> underline = -1
            tag.startsWith("str=") -> strike = withAlpha(hex(tag, 4), baseColour)
            // A bare str defaults to 0x800000, while a bare shad or u defaults to black.
            tag == "str" -> strike = withAlpha(0x800000, baseColour)
            tag == "/str" -> strike = -1
            else -> return false
        }
        return true
    }

    private fun hex(tag: String, from: Int): Int = tag.substring(from).toIntOrNull(16) ?: 0

    /**
     * Draws one line of [text] with its baseline at [baselineY], starting at x. With [jitter], each
     * glyph is moved up to a pixel in either direction. Returns the x after the line.
     */
    private fun drawLine(
        text: String, x: Int, baselineY: Int, icons: Array<out NativeSprite?>?, iconHeights: IntArray?,
        jitter: Random?, surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ): Int {
        val metrics = fontMetrics
        val top = baselineY - metrics.topPadding
        var penX = x
        var previous = -1
        var index = 0
        while (index < text.length) {
            val c = text[index]
            var glyph: Int
            if (c == '<') {
                // A '<' with no closing '>' is drawn as an ordinary glyph.
                val end = text.indexOf('>', index)
                if (end != -1) {
                    val tag = text.substring(index + 1, end)
                    index = end + 1
                    // A tag that has a glyph of its own falls through and is drawn like a
                    // character.
                    glyph = FontMetrics.tagGlyph(tag)
                    if (glyph < 0) {
                        if (tag.startsWith("img=")) {
                            penX += drawIcon(tag.substring(4), penX, baselineY, icons, iconHeights, surface, surfaceOffsetX, surfaceOffsetY)
                            // Kerning restarts after an icon so it never pairs glyphs across it.
                            previous = -1
                        } else if (InlineSprites.isTag(tag)) {
                            penX += InlineSprites.draw(toolkit, tag, penX, baselineY, metrics.topPadding, metrics.verticalSpacing)
                            previous = -1
                        } else {
                            // Unknown tags draw nothing and take no width.
                            applyTag(tag)
                        }
                        continue
                    }
                } else {
                    glyph = FontMetrics.glyphIndex(c)
                    index++
                }
            } else {
                glyph = FontMetrics.glyphIndex(c)
                index++
            }
            penX += metrics.kerningBetween(previous, glyph)
            previous = glyph
            val advance = metrics.advance(glyph)
            var glyphX = penX
            var glyphY = top
            if (jitter != null) {
                // "and 3" gives 0..3, so each offset is -1 to 2 pixels.
                glyphX += (jitter.nextInt() and 3) - 1
                glyphY += (jitter.nextInt() and 3) - 1
            }
            if (shadow != -1) {
                // The shadow is drawn first, one pixel right and down, so the glyph lands on top
                // of it.
                drawGlyph(glyph, glyphX + 1, glyphY + 1, shadow, true, surface, surfaceOffsetX, surfaceOffsetY)
            }
            drawGlyph(glyph, glyphX, glyphY, colour, false, surface, surfaceOffsetX, surfaceOffsetY)
            if (underline != -1) {
                // The lines use penX rather than the jittered position, and span the glyph's
                // advance.
                toolkit.drawTransparentHorizontalLine(penX, baselineY + 1, advance, underline, 1)
            }
            if (strike != -1) {
                // Drawn a third of the top padding above the baseline.
                toolkit.drawTransparentHorizontalLine(penX, baselineY - metrics.topPadding / 3, advance, strike, 1)
            }
            penX += advance
        }
        return penX
    }

    private fun drawGlyph(glyph: Int, x: Int, y: Int, argb: Int, isShadow: Boolean, surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        if (surface == null) {
            drawChar(glyph, x, y, argb, isShadow)
        } else {
            drawChar(glyph, x, y, argb, isShadow, surface, surfaceOffsetX, surfaceOffsetY)
        }
    }

    private fun drawIcon(
        id: String, x: Int, baselineY: Int, icons: Array<out NativeSprite?>?, iconHeights: IntArray?,
        surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ): Int {
        val index = id.toIntOrNull() ?: return 0
        // An unreadable, out-of-range or empty icon id draws nothing and adds no width.
        if (icons == null || index < 0 || index >= icons.size) return 0
        val icon = icons[index] ?: return 0
        // A given height overrides the sprite's own, so the icon's bottom sits on the baseline.
        val height = if (iconHeights != null && index < iconHeights.size) iconHeights[index] else icon.getSpriteHeight()
        val y = baselineY - height
        if (surface == null) {
            icon.draw(x, y)
        } else {
            icon.drawWithSurface(x, y, surface, surfaceOffsetX, surfaceOffsetY)
        }
        return icon.getSpriteWidth()
    }

    private fun widthOf(text: String, icons: Array<out NativeSprite?>?): Int = fontMetrics.getTextWidth(text, icons)

    /** Draws [text] from (x, baseline y). */
    fun renderPlain(text: String?, x: Int, y: Int, colorArgb: Int, shadowArgb: Int) {
        if (text == null) return
        setColours(colorArgb, shadowArgb)
        drawLine(text, x, y, null, null, null, null, 0, 0)
    }

    /** Draws [text] so that it ends at x. */
    fun renderLeftAligned(text: String?, x: Int, y: Int, colorArgb: Int, shadowArgb: Int) {
        if (text == null) return
        setColours(colorArgb, shadowArgb)
        drawLine(text, x - widthOf(text, null), y, null, null, null, null, 0, 0)
    }

    /** Draws [text] centred on x. */
    fun renderCentered(text: String?, x: Int, y: Int, colorArgb: Int, shadowArgb: Int) {
        if (text == null) return
        setColours(colorArgb, shadowArgb)
        // Integer halving: a width of 11 centred on 100 starts at 95.
        drawLine(text, x - widthOf(text, null) / 2, y, null, null, null, null, 0, 0)
    }

    fun renderCentered(x: Int, colorArgb: Int, text: String?, shadowArgb: Int, y: Int) = renderCentered(text, x, y, colorArgb, shadowArgb)

    /** Draws [text] so that it ends at x. */
    fun renderRightAligned(text: String?, y: Int, colorArgb: Int, x: Int, shadowArgb: Int) = renderLeftAligned(text, x, y, colorArgb, shadowArgb)

    /** Draws [text] from (x, baseline y). */
    fun drawString(text: String?, colorArgb: Int, y: Int, x: Int, shadowArgb: Int) = renderPlain(text, x, y, colorArgb, shadowArgb)

    /**
     * Draws [text] from (x, baseline y) with every glyph moved by up to a pixel, as [random] seeded
     * with [seed] decides, so the same text always looks the same.
     */
    fun renderAntiMacroText(text: String?, x: Int, y: Int, colorArgb: Int, random: Random?, seed: Int, icons: Array<out NativeSprite?>?, iconHeights: IntArray?) {
        if (text == null) return
        setColours(colorArgb, -1)
        // Reseeded on every call, so the same seed always gives the same offsets.
        val jitter = random ?: Random()
        jitter.setSeed(seed.toLong())
        drawLine(text, x, y, icons, iconHeights, jitter, null, 0, 0)
    }

    /**
     * Draws [text] into the box at (x, y) of width by height, wrapped to the width: horizontal
     * alignment 0 left, 1 centre, 2 right; vertical 0 top, 1 centre, 2 bottom; [lineSpacing] between
     * baselines (0 for the font's); at most [maxLines] lines (0 for all). Returns the line count.
     */
    fun renderText(
        text: String?, x: Int, y: Int, width: Int, height: Int, colorArgb: Int, shadowArgb: Int,
        horizontalAlignment: Int, verticalAlignment: Int, lineSpacing: Int, maxLines: Int,
        icons: Array<out NativeSprite?>?, iconHeights: IntArray?, surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ): Int = layoutBox(text, x, y, width, height, colorArgb, shadowArgb, horizontalAlignment, verticalAlignment, lineSpacing, maxLines,
        icons, iconHeights, null, null, surface, surfaceOffsetX, surfaceOffsetY)

    /** [renderText] with no line limit. */
    fun drawText(
        text: String?, x: Int, y: Int, width: Int, height: Int, colorArgb: Int, shadowArgb: Int,
        horizontalAlignment: Int, verticalAlignment: Int, lineSpacing: Int,
        icons: Array<out NativeSprite?>?, iconHeights: IntArray?, surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ): Int = renderText(text, x, y, width, height, colorArgb, shadowArgb, horizontalAlignment, verticalAlignment, lineSpacing, 0,
        icons, iconHeights, surface, surfaceOffsetX, surfaceOffsetY)

    /** [drawText] with its arguments in the order of the game's other callers. */
    fun drawText(
        icons: Array<out NativeSprite?>?, lineSpacing: Int, shadowArgb: Int, iconHeights: IntArray?, colorArgb: Int,
        verticalAlignment: Int, height: Int, surface: ComponentSurface?, y: Int, surfaceOffsetX: Int, surfaceOffsetY: Int,
        width: Int, x: Int, horizontalAlignment: Int, text: String?,
    ): Int = drawText(text, x, y, width, height, colorArgb, shadowArgb, horizontalAlignment, verticalAlignment, lineSpacing,
        icons, iconHeights, surface, surfaceOffsetX, surfaceOffsetY)

    /**
     * [renderText] with the anti-macro jitter of [renderAntiMacroText]; the area drawn over is
     * written to [bounds] (x, y, width, height) when given. Returns the line count.
     */
    fun renderTextAntiMacro(
        text: String?, x: Int, y: Int, width: Int, height: Int, colorArgb: Int, shadowArgb: Int,
        horizontalAlignment: Int, verticalAlignment: Int, random: Random?, seed: Int, bounds: IntArray?,
        icons: Array<out NativeSprite?>?, iconHeights: IntArray?,
    ): Int {
        val jitter = random ?: Random()
        jitter.setSeed(seed.toLong())
        return layoutBox(text, x, y, width, height, colorArgb, shadowArgb, horizontalAlignment, verticalAlignment, 0, 0,
            icons, iconHeights, jitter, bounds, null, 0, 0)
    }

    private fun layoutBox(
        text: String?, x: Int, y: Int, width: Int, height: Int, colorArgb: Int, shadowArgb: Int,
        horizontalAlignment: Int, verticalAlignment: Int, lineSpacing: Int, maxLines: Int,
        icons: Array<out NativeSprite?>?, iconHeights: IntArray?, jitter: Random?, bounds: IntArray?,
        surface: ComponentSurface?, surfaceOffsetX: Int, surfaceOffsetY: Int,
    ): Int {
        if (text == null) return 0
        setColours(colorArgb, shadowArgb)
        val metrics = fontMetrics
        val spacing = if (lineSpacing == 0) metrics.verticalSpacing else lineSpacing
        // One slot per character plus one. The count is capped to this size below.
        val buffer = arrayOfNulls<String>(text.length + 1)
        var count = metrics.splitLinesToBuffer(text, intArrayOf(width), buffer, icons)
        count = minOf(count, buffer.size)
        // A maxLines of 0, or one not below the count, leaves the count as it is.
        if (maxLines in 1 until count) count = maxLines
        // Example: 3 lines at spacing 12 with paddings 10 and 3 give 10 + 3 + 24 = 37.
        val textHeight = metrics.topPadding + metrics.bottomPadding + spacing * (count - 1)
        var baseline = when (verticalAlignment) {
            // The first baseline sits topPadding below the top of the text block.
            1 -> y + (height - textHeight) / 2 + metrics.topPadding
            2 -> y + height - textHeight + metrics.topPadding
            else -> y + metrics.topPadding
        }
        var left = Int.MAX_VALUE
        var right = Int.MIN_VALUE
        for (line in 0 until count) {
            val content = buffer[line] ?: ""
            val lineWidth = widthOf(content, icons)
            val lineX = when (horizontalAlignment) {
                1 -> x + (width - lineWidth) / 2
                2 -> x + width - lineWidth
                else -> x
            }
            drawLine(content, lineX, baseline, icons, iconHeights, jitter, surface, surfaceOffsetX, surfaceOffsetY)
            left = minOf(left, lineX)
            right = maxOf(right, lineX + lineWidth)
            baseline += spacing
        }
        // Left untouched when no lines were drawn, since left and right would still hold their
        // sentinels.
        if (bounds != null && bounds.size >= 4 && count > 0) {
            // The baseline has moved spacing x count past the first line; this steps back to the
            // text's top.
            val top = baseline - spacing * count - metrics.topPadding
            // Grown by one pixel on each side.
            bounds[0] = left - 1
            bounds[1] = top - 1
            bounds[2] = right - left + 2
            bounds[3] = textHeight + 2
        }
        return count
    }
}
