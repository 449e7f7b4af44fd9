package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Text drawing helpers:
 *
 *  - **Caching.** Every distinct (string, font, antialias) gets one
 *    [TextLayout], looked up by a cheap key, so repeated draws re-use the
 *    laid-out glyphs instead of shaping the text again.
 *  - **Sub-pixel positioning.** Layouts draw at float coordinates.
 *  - **Vector effects.** [gold] fills the text outline with a glow, a dark
 *    offset shadow and a vertical gilt gradient.
 */
object Type {
    /** Bounded cache of laid-out text keyed by content, font and antialiasing.
     * Access order with eviction of the eldest entry keeps at most 160 layouts. */
    private val layouts = object : LinkedHashMap<Triple<String, Font, Boolean>, TextLayout>(64, 0.75f, true) {
        // Returning true after an insert drops the least recently accessed layout, so the map
        // never holds more than 160 entries.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Triple<String, Font, Boolean>, TextLayout>?) =
            size > 160
    }

    fun layout(g: Graphics2D, text: String, font: Font): TextLayout {
        val safe = text.ifEmpty { " " } // TextLayout cannot lay out an empty string
        // Antialiasing is part of the key because a layout built for one render context has
        // different glyph metrics from one built for another.
        val key = Triple(safe, font, g.fontRenderContext.isAntiAliased)
        // The map is reordered on every get, so even lookups must hold the lock.
        return synchronized(layouts) {
            layouts.getOrPut(key) { TextLayout(key.first, font, g.fontRenderContext) }
        }
    }

    fun width(g: Graphics2D, text: String, font: Font): Float =
        if (text.isEmpty()) 0f else layout(g, text, font).advance

    /**
     * Draws [text] with its origin at [x]/[y]. [align] resolves the anchor using
     * the measured advance, not a re-measured string.
     */
    fun draw(
        g: Graphics2D,
        text: String,
        x: Float,
        y: Float,
        font: Font,
        color: Color,
        align: Align = Align.LEFT
    ) {
        if (text.isEmpty()) return
        val lay = layout(g, text, font)
        g.color = color
        // For CENTER with an advance of 80, the text starts at x - 40, so x marks the middle of
        // the ink.
        lay.draw(g, x - offset(lay.advance, align), y)
    }

    /**
     * Text with a soft two-tone black shadow beneath it. [strength] scales the
     * shadow's opacity.
     */
    fun shadowed(
        g: Graphics2D,
        text: String,
        x: Float,
        y: Float,
        font: Font,
        color: Color,
        align: Align = Align.LEFT,
        strength: Float = 1f
    ) {
        if (text.isEmpty()) return
        val lay = layout(g, text, font)
        val ox = x - offset(lay.advance, align)
        g.color = Color(0, 0, 0, (90 * strength).roundToInt().coerceIn(0, 255))
        // The first shadow pass sits 2.2 px down at opacity 90 * strength, and the second sits 1.2
        // px right and 3.6 px down at 50 * strength. Both alphas are clamped so a large strength
        // cannot exceed 255.
        lay.draw(g, ox, y + 2.2f)
        g.color = Color(0, 0, 0, (50 * strength).roundToInt().coerceIn(0, 255))
        lay.draw(g, ox + 1.2f, y + 3.6f)
        g.color = color
        lay.draw(g, ox, y)
    }

    /**
     * Gilt lettering: the cached [TextLayout]'s outline is filled with a vertical
     * gold gradient over a dark offset shadow, with an optional [glow] and an
     * overall [alpha].
     */
    fun gold(
        g: Graphics2D,
        text: String,
        x: Float,
        y: Float,
        font: Font,
        align: Align = Align.LEFT,
        alpha: Float = 1f,
        glow: Float = 0f
    ) {
        if (text.isEmpty() || alpha <= 0f) return
        val lay = layout(g, text, font)
        val ox = x - offset(lay.advance, align)
        // The outline is already moved to the final position, so its bounds, the gradient and the
        // shadow offset all use device coordinates.
        val outline = lay.getOutline(AffineTransform.getTranslateInstance(ox.toDouble(), y.toDouble()))
        val b = outline.bounds2D
        val old = g.composite
        // The original composite is saved above and restored at the end, so the alpha applies only
        // to this text.
        if (alpha < 1f) g.composite = AlphaComposite.SrcOver.derive(alpha)

        if (glow > 0f) {
            g.color = Pal.a(Pal.GOLD, .10f * glow)
            // The glow strokes scale with the text height. A 40 px tall outline gets an 8.8 px
            // halo and then a 4.4 px halo.
            g.stroke = BasicStroke((b.height * .22).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(outline)
            g.stroke = BasicStroke((b.height * .11).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(outline)
        }

        g.color = Color(0, 0, 0, 120)
        // The shadow drops by 5.5% of the text height, but never less than 1.6 px.
        val shadow = AffineTransform.getTranslateInstance(0.0, max(1.6, b.height * .055))
        g.fill(shadow.createTransformedShape(outline))

        val top = b.minY.toFloat()
        // The gradient needs the end point to differ from the start, so a zero-height outline is
        // stretched to at least 1 px.
        val bottom = b.maxY.toFloat().coerceAtLeast(b.minY.toFloat() + 1f)
        g.paint = java.awt.LinearGradientPaint(
            0f, top, 0f, bottom,
            floatArrayOf(0f, .38f, .52f, .78f, 1f),
            arrayOf(Pal.GOLD_HI, Color(240, 210, 145), Pal.GOLD, Pal.GOLD_MID, Color(150, 108, 52))
        )
        g.fill(outline)
        g.color = Color(52, 33, 12, 170)
        g.stroke = BasicStroke(max(.6f, (b.height * .018).toFloat()))
        g.draw(outline)
        g.composite = old
    }

    /**
     * Greedy word wrap: returns the lines [width] px can hold. Width is measured
     * with the cached [TextLayout] advance, so proportional fonts wrap by ink,
     * not by character count. Explicit newlines in [text] are honoured.
     */
    fun wrap(g: Graphics2D, text: String, font: Font, width: Float): List<String> {
        val out = ArrayList<String>()
        for (paragraph in text.split('\n')) {
            var line = StringBuilder()
            for (word in paragraph.split(' ').filter { it.isNotEmpty() }) {
                val candidate = if (line.isEmpty()) word else "$line $word"
                // A line that is still empty always takes the next word, so one word wider than
                // the width gets its own line instead of looping or being dropped.
                if (line.isNotEmpty() && width(g, candidate, font) > width) {
                    out.add(line.toString())
                    line = StringBuilder(word)
                } else {
                    line = StringBuilder(candidate)
                }
            }
            // Every paragraph adds a line, so an empty paragraph or a blank line in the text
            // becomes an empty string in the output.
            out.add(line.toString())
        }
        return out
    }

    /**
     * Draws [text] word-wrapped into [width] px starting at [x]/[y], advancing by
     * [leading], for at most [maxLines] lines. Returns the y just below the last
     * line.
     */
    fun paragraph(
        g: Graphics2D,
        text: String,
        x: Float,
        y: Float,
        width: Float,
        font: Font,
        color: Color,
        leading: Float = font.size2D * 1.55f,
        align: Align = Align.LEFT,
        maxLines: Int = 8,
        shadow: Boolean = false
    ): Float {
        var cy = y
        for (line in wrap(g, text, font, width).take(maxLines)) {
            if (shadow) shadowed(g, line, x, cy, font, color, align, strength = 0.8f)
            else draw(g, line, x, cy, font, color, align)
            // The y still advances when a line is empty, so blank lines take up vertical space.
            cy += leading
        }
        return cy
    }

    private fun offset(advance: Float, align: Align) = when (align) {
        Align.LEFT -> 0f
        Align.CENTER -> advance / 2f
        Align.RIGHT -> advance
    }
}
