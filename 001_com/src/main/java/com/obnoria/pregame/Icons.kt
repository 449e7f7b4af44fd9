/*
 * Icons draws named glyphs into a caller's Graphics2D. Each shape is written in fixed 24-unit
 * coordinates while the context is temporarily translated and scaled. draw() is the single entry
 * point: a when over Glyph chooses the outline, which is stroked or filled in the caller's colour,
 * and the caller's transform and stroke are put back afterwards. The DISCORD case goes to
 * discord(), which tints a lazily loaded image and keeps the tinted copy in two mutable fields
 * shared across calls. star() builds the polygon the STAR glyph fills and is public for other
 * callers too.
 */
package com.obnoria.pregame

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.geom.Arc2D
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

/**
 * A small set of glyphs on a 24x24 grid, drawn with Java2D primitives
 * (the Discord mark comes from a bundled image).
 */
object Icons {
    /**
     * The Discord mark, loaded lazily from /ns99/discord.png. Null if the
     * resource is missing — discord() then falls back to a stroked chat
     * bubble so the button never renders empty.
     */
    private val discordArt: BufferedImage? by lazy {
        // The ?. skips reading when getResourceAsStream finds nothing, and use closes the stream
        // once ImageIO.read returns. ImageIO.read also yields null when no registered reader
        // accepts the data, which leads to the same fallback.
        Icons::class.java.getResourceAsStream("/ns99/discord.png")?.use(ImageIO::read)
    }
    /**
     * ARGB int of the colour the cached copy was tinted with. It only counts when discordTintArt
     * is non-null, which is why discord() checks both fields.
     */
    private var discordTintColor = 0
    /**
     * Tinted copy of discordArt at the source image's own pixel size. Alternating between two
     * colours rebuilds it on every call, because only one colour is remembered.
     */
    private var discordTintArt: BufferedImage? = null

    /** Draw [glyph] at ([x], [y]) scaled to [size]px, in [color]. */
    fun draw(g: Graphics2D, glyph: Glyph, x: Float, y: Float, size: Float, color: Color, weight: Float = 1.7f) {
        // Saving the transform and stroke lets the end of draw() restore the caller's Graphics2D.
        // The colour is changed but not restored, so callers find [color] still set afterwards.
        val old = g.transform
        val oldStroke = g.stroke
        g.translate(x.toDouble(), y.toDouble())
        g.scale(size / 24.0, size / 24.0)
        g.color = color
        // Round caps and joins keep line ends and corners soft at every scale.
        g.stroke = BasicStroke(weight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        when (glyph) {
            Glyph.USER -> {
                g.draw(Ellipse2D.Float(8f, 3.5f, 8f, 8f))
                g.draw(Path2D.Float().apply { moveTo(4f, 21f); curveTo(4.5f, 15f, 8f, 13.5f, 12f, 13.5f); curveTo(16f, 13.5f, 19.5f, 15f, 20f, 21f) })
            }
            Glyph.LOCK -> {
                g.draw(RoundRectangle2D.Float(5f, 10.5f, 14f, 10.5f, 3f, 3f))
                g.draw(Path2D.Float().apply { moveTo(8f, 10.5f); lineTo(8f, 7.5f); curveTo(8f, 2.5f, 16f, 2.5f, 16f, 7.5f); lineTo(16f, 10.5f) })
                g.draw(Line2D.Float(12f, 14.5f, 12f, 17f))
            }
            Glyph.MAIL -> {
                g.draw(RoundRectangle2D.Float(3f, 5.5f, 18f, 13f, 2.5f, 2.5f))
                g.draw(Path2D.Float().apply { moveTo(3.5f, 6.5f); lineTo(12f, 13f); lineTo(20.5f, 6.5f) })
            }
            Glyph.CALENDAR -> {
                g.draw(RoundRectangle2D.Float(3.5f, 5f, 17f, 15.5f, 2.5f, 2.5f))
                g.draw(Line2D.Float(3.5f, 9.5f, 20.5f, 9.5f))
                g.draw(Line2D.Float(8f, 3f, 8f, 6.5f))
                g.draw(Line2D.Float(16f, 3f, 16f, 6.5f))
            }
            Glyph.EYE, Glyph.EYE_OFF -> {
                g.draw(Path2D.Float().apply { moveTo(2.5f, 12f); curveTo(6f, 5.5f, 18f, 5.5f, 21.5f, 12f); curveTo(18f, 18.5f, 6f, 18.5f, 2.5f, 12f) })
                g.draw(Ellipse2D.Float(9f, 9f, 6f, 6f))
                // EYE_OFF reuses the eye outline and adds a slash from bottom-left to top-right.
                if (glyph == Glyph.EYE_OFF) g.draw(Line2D.Float(4f, 20f, 20f, 4f))
            }
            Glyph.GEAR -> {
                g.draw(Ellipse2D.Float(8.5f, 8.5f, 7f, 7f))
                g.draw(Ellipse2D.Float(5f, 5f, 14f, 14f))
                // Eight spokes are drawn every 45 degrees, from radius 7 (the outer circle) out to
                // radius 10 around (12,12). For i = 2, a = π/2, so the spoke runs from (12,19) to
                // (12,22), pointing down because screen y grows downward.
                for (i in 0..7) {
                    val a = i * Math.PI / 4
                    g.draw(Line2D.Float(
                        (12 + Math.cos(a) * 7).toFloat(), (12 + Math.sin(a) * 7).toFloat(),
                        (12 + Math.cos(a) * 10).toFloat(), (12 + Math.sin(a) * 10).toFloat()))
                }
            }
            Glyph.MUSIC, Glyph.MUTE -> {
                g.draw(Path2D.Float().apply { moveTo(9f, 17.5f); lineTo(9f, 4.5f); lineTo(19f, 3f); lineTo(19f, 15.5f) })
                // The note heads are filled rather than stroked, so they take the colour but
                // ignore weight.
                g.fill(Ellipse2D.Float(4f, 15f, 6.5f, 5f))
                g.fill(Ellipse2D.Float(14f, 13f, 6.5f, 5f))
                // MUTE adds a diagonal across the whole grid on top of the note.
                if (glyph == Glyph.MUTE) g.draw(Line2D.Float(3f, 3f, 21f, 21f))
            }
            Glyph.GLOBE -> {
                g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                g.draw(Ellipse2D.Float(8f, 3f, 8f, 18f))
                g.draw(Line2D.Float(3f, 12f, 21f, 12f))
                g.draw(Path2D.Float().apply { moveTo(4.5f, 7.5f); quadTo(12f, 9.5f, 19.5f, 7.5f); moveTo(4.5f, 16.5f); quadTo(12f, 14.5f, 19.5f, 16.5f) })
            }
            Glyph.FRIENDS -> {
                g.draw(Ellipse2D.Float(4f, 5f, 7f, 7f))
                g.draw(Path2D.Float().apply { moveTo(1.5f, 20f); curveTo(2f, 15f, 4.5f, 13.5f, 7.5f, 13.5f); curveTo(10.5f, 13.5f, 13f, 15f, 13.5f, 20f) })
                g.draw(Ellipse2D.Float(13.5f, 4f, 6.5f, 6.5f))
                g.draw(Path2D.Float().apply { moveTo(15f, 12.5f); curveTo(19f, 12.5f, 22f, 14f, 22.5f, 19f) })
            }
            Glyph.CHAT -> {
                // speech bubble with two text lines
                g.draw(Path2D.Float().apply {
                    moveTo(4f, 5f); lineTo(20f, 5f); quadTo(21f, 5f, 21f, 6f)
                    lineTo(21f, 15f); quadTo(21f, 16f, 20f, 16f)
                    lineTo(10f, 16f); lineTo(5.5f, 20f); lineTo(6.5f, 16f); lineTo(4f, 16f)
                    quadTo(3f, 16f, 3f, 15f); lineTo(3f, 6f); quadTo(3f, 5f, 4f, 5f)
                })
                g.draw(Line2D.Float(7f, 9f, 17f, 9f))
                g.draw(Line2D.Float(7f, 12.2f, 14f, 12.2f))
            }
            Glyph.SHIELD -> {
                g.draw(Path2D.Float().apply {
                    moveTo(12f, 2.5f); lineTo(20f, 5.5f); lineTo(20f, 11f)
                    curveTo(20f, 16f, 16.5f, 19.5f, 12f, 21.5f)
                    curveTo(7.5f, 19.5f, 4f, 16f, 4f, 11f); lineTo(4f, 5.5f); closePath()
                })
                g.draw(Line2D.Float(12f, 6f, 12f, 18f))
                g.draw(Line2D.Float(7.5f, 10.5f, 16.5f, 10.5f))
            }
            Glyph.EXIT -> {
                g.draw(Path2D.Float().apply { moveTo(13f, 4f); lineTo(5f, 4f); lineTo(5f, 20f); lineTo(13f, 20f) })
                g.draw(Line2D.Float(10f, 12f, 21f, 12f))
                g.draw(Path2D.Float().apply { moveTo(17f, 8f); lineTo(21f, 12f); lineTo(17f, 16f) })
            }
            Glyph.REFRESH -> {
                // Arc2D angles are in degrees, counter-clockwise from three o'clock. Starting at
                // 30 and sweeping 290 ends at 320, which leaves a 70-degree gap on the right. The
                // start point is about (18.9, 8), right beside the arrowhead drawn next.
                g.draw(Arc2D.Float(4f, 4f, 16f, 16f, 30f, 290f, Arc2D.OPEN))
                g.draw(Path2D.Float().apply { moveTo(20.5f, 3.5f); lineTo(19.8f, 8.6f); lineTo(14.8f, 7.6f) })
            }
            // The star is centred half a unit below the grid middle, with outer radius 10 and
            // inner radius 4.3, and is filled rather than stroked.
            Glyph.STAR -> g.fill(star(12f, 12.5f, 10f, 4.3f))
            Glyph.SKULL -> {
                g.draw(Path2D.Float().apply { moveTo(5f, 15f); curveTo(2.5f, 5f, 21.5f, 5f, 19f, 15f); lineTo(16f, 16f); lineTo(16f, 20f); lineTo(8f, 20f); lineTo(8f, 16f); closePath() })
                g.fill(Ellipse2D.Float(7.5f, 10f, 3.6f, 3.6f))
                g.fill(Ellipse2D.Float(12.9f, 10f, 3.6f, 3.6f))
            }
            Glyph.CHECK -> g.draw(Path2D.Float().apply { moveTo(4.5f, 12.5f); lineTo(9.5f, 17.5f); lineTo(19.5f, 6.5f) })
            Glyph.HELP -> {
                g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                g.draw(Path2D.Float().apply { moveTo(9f, 9.5f); curveTo(9f, 6f, 15f, 6f, 15f, 9.5f); curveTo(15f, 12f, 12f, 12f, 12f, 14.5f) })
                g.fill(Ellipse2D.Float(11f, 16.5f, 2f, 2f))
            }
            Glyph.SCROLL -> {
                // parchment roll with curled ends
                g.draw(Path2D.Float().apply {
                    moveTo(6f, 4f); lineTo(18f, 4f); quadTo(21f, 4f, 21f, 7f)
                    quadTo(21f, 9f, 18f, 9f); lineTo(18f, 19f)
                    quadTo(18f, 21f, 15f, 21f); lineTo(5f, 21f)
                    quadTo(3f, 21f, 3f, 18.5f); quadTo(3f, 16f, 6f, 16f); lineTo(6f, 4f)
                })
                g.draw(Line2D.Float(9f, 9f, 15f, 9f))
                g.draw(Line2D.Float(9f, 12.5f, 15f, 12.5f))
            }
            Glyph.PLAY -> g.fill(Path2D.Float().apply { moveTo(7f, 4f); lineTo(20f, 12f); lineTo(7f, 20f); closePath() })
            Glyph.HOME -> {
                g.draw(Path2D.Float().apply { moveTo(3f, 11.5f); lineTo(12f, 3.5f); lineTo(21f, 11.5f) })
                g.draw(Path2D.Float().apply { moveTo(5.5f, 10f); lineTo(5.5f, 20.5f); lineTo(18.5f, 20.5f); lineTo(18.5f, 10f) })
                g.draw(Path2D.Float().apply { moveTo(10f, 20.5f); lineTo(10f, 14.5f); lineTo(14f, 14.5f); lineTo(14f, 20.5f) })
            }
            Glyph.INFO -> {
                g.draw(Ellipse2D.Float(3f, 3f, 18f, 18f))
                g.draw(Line2D.Float(12f, 11f, 12f, 17f))
                g.fill(Ellipse2D.Float(11f, 6.5f, 2f, 2f))
            }
            Glyph.WARN -> {
                g.draw(Path2D.Float().apply { moveTo(12f, 3f); lineTo(22f, 20.5f); lineTo(2f, 20.5f); closePath() })
                g.draw(Line2D.Float(12f, 9f, 12f, 14.5f))
                g.fill(Ellipse2D.Float(11f, 16.5f, 2f, 2f))
            }
            Glyph.CROWN -> g.draw(Path2D.Float().apply { moveTo(3f, 18f); lineTo(4f, 7f); lineTo(9f, 12f); lineTo(12f, 5f); lineTo(15f, 12f); lineTo(20f, 7f); lineTo(21f, 18f); closePath() })
            // discord() draws while the translate and scale above are still in effect, so it can
            // work in grid units.
            Glyph.DISCORD -> discord(g, color)
        }
        // Restoring the transform before the stroke returns the context exactly as the caller set
        // it, apart from the colour.
        g.transform = old
        g.stroke = oldStroke
    }

    /**
     * Draws the Discord mark from /ns99/discord.png scaled to the 24px grid,
     * tinted in [color]; the tinted copy is cached until the colour changes.
     */
    private fun discord(g: Graphics2D, color: Color) {
        val source = discordArt
        if (source == null) {
            // resource missing — fall back to a stroked chat bubble
            g.draw(Path2D.Float().apply { moveTo(4f, 5f); lineTo(20f, 5f); quadTo(21f, 5f, 21f, 6f); lineTo(21f, 15f); quadTo(21f, 16f, 20f, 16f); lineTo(10f, 16f); lineTo(5.5f, 20f); lineTo(6.5f, 16f); lineTo(4f, 16f); quadTo(3f, 16f, 3f, 15f); lineTo(3f, 6f); quadTo(3f, 5f, 4f, 5f) })
            return
        }
        // The image is rebuilt on first use or when the requested colour's rgb differs from the
        // cached one. Otherwise the earlier tinted copy is reused as is.
        if (discordTintArt == null || discordTintColor != color.rgb) {
            val tinted = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_ARGB)
            val tg = tinted.createGraphics()
            tg.drawImage(source, 0, 0, null)
            // With SrcIn, each result pixel takes the fill colour scaled by the destination's
            // alpha. A source pixel at alpha 128, filled with an opaque colour, becomes that
            // colour at alpha 128, so the mark's shape survives while its own colours are
            // replaced.
            tg.composite = java.awt.AlphaComposite.SrcIn
            tg.color = color
            tg.fillRect(0, 0, tinted.width, tinted.height)
            // Releases the temporary graphics context created on the tinted image.
            tg.dispose()
            discordTintArt = tinted
            discordTintColor = color.rgb
        }
        // The width and height of 24 stretch any source size to the grid square, and the outer
        // scale then maps it to size pixels. A 128x128 source drawn at size 32 ends up 32px
        // square.
        g.drawImage(discordTintArt, 0, 0, 24, 24, null)
    }

    /**
     * Builds a closed ten-vertex star by alternating outer and inner radii at 36-degree steps,
     * starting at -π/2 so the first tip points straight up. With the STAR arguments (12, 12.5,
     * 10), the first vertex is (12, 2.5).
     */
    fun star(cx: Float, cy: Float, outer: Float, inner: Float): Path2D.Float =
        Path2D.Float().apply {
            for (i in 0 until 10) {
                // Even indices are the tips and odd indices the notches between them.
                val r = if (i % 2 == 0) outer else inner
                val a = -Math.PI / 2 + i * Math.PI / 5
                val px = (cx + Math.cos(a) * r).toFloat(); val py = (cy + Math.sin(a) * r).toFloat()
                // The first vertex opens the subpath and the rest are joined to it with straight
                // segments.
                if (i == 0) moveTo(px, py) else lineTo(px, py)
            }
            // Closing links the last notch back to the top tip, so the shape can be filled.
            closePath()
        }
}
