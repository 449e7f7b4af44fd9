package com.obnoria.pregame

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.Paint
import java.awt.RadialGradientPaint
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.Path2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

/**
 * The shared chrome of the pregame and onboarding screens: gold metal, bevelled plates, gems and
 * dividers, drawn in the [Pal] colours.
 */
object Ornament {
    /** Most players a world holds; the population bar is full at this count. */
    private const val WORLD_CAPACITY = 2000

    /**
     * Missing art is stored as NONE because ConcurrentHashMap cannot hold null; each file is
     * looked up once.
     */
    private val artCache = ConcurrentHashMap<String, Any>()
    private val NONE = Any()

    /** Turns on antialiasing and quality rendering for [g]. */
    fun hints(g: Graphics2D) {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE)
    }

    /** A rectangle with its four corners cut off at 45 degrees by [cut]. */
    fun chamfered(x: Float, y: Float, w: Float, h: Float, cut: Float): Shape {
        // Capped at half the shorter side so opposite cuts never cross.
        val c = cut.coerceIn(0f, minOf(w, h) / 2f)
        return Path2D.Float().apply {
            moveTo(x + c, y)
            lineTo(x + w - c, y)
            lineTo(x + w, y + c)
            lineTo(x + w, y + h - c)
            lineTo(x + w - c, y + h)
            lineTo(x + c, y + h)
            lineTo(x, y + h - c)
            lineTo(x, y + c)
            closePath()
        }
    }

    /**
     * A plate: a rectangle whose left and right ends come to a bevelled point [corner] deep, like a
     * banner or a button.
     */
    fun plate(x: Float, y: Float, w: Float, h: Float, corner: Float): Shape {
        // Capped at half the width; at that value the two points meet in the middle.
        val c = corner.coerceIn(0f, w / 2f)
        val mid = y + h / 2f
        return Path2D.Float().apply {
            moveTo(x + c, y)
            lineTo(x + w - c, y)
            lineTo(x + w, mid)
            lineTo(x + w - c, y + h)
            lineTo(x + c, y + h)
            lineTo(x, mid)
            closePath()
        }
    }

    /** A diamond centred on [cx], [cy] with half-width [rx] and half-height [ry]. */
    fun rhombus(cx: Float, cy: Float, rx: Float, ry: Float): Shape = Path2D.Float().apply {
        moveTo(cx, cy - ry)
        lineTo(cx + rx, cy)
        lineTo(cx, cy + ry)
        lineTo(cx - rx, cy)
        closePath()
    }

    /**
     * Weathered gold running from [top] to [bottom]: bright at the top edge, dark below the middle.
     * [lit] (0 to 1) brightens it, for hover.
     */
    fun metal(top: Float, bottom: Float, lit: Float = 0f): Paint {
        val k = lit.coerceIn(0f, 1f)
        // LinearGradientPaint rejects a start and end that coincide, so a zero or inverted range
        // is made 1 px tall.
        val y1 = if (bottom > top) bottom else top + 1f
        return LinearGradientPaint(
            0f, top, 0f, y1,
            floatArrayOf(0f, 0.35f, 0.55f, 1f),
            arrayOf(
                Pal.mix(Pal.GOLD_HI, Color.WHITE, k * 0.5f),
                Pal.mix(Pal.GOLD, Pal.GOLD_HI, k),
                Pal.mix(Pal.GOLD_MID, Pal.GOLD, k),
                Pal.mix(Pal.GOLD_LO, Pal.GOLD_MID, k),
            ),
        )
    }

    private fun gemColours(kind: GemKind): Triple<Color, Color, Color> = when (kind) {
        GemKind.EMERALD -> Triple(Pal.EMERALD_HI, Pal.EMERALD, Pal.EMERALD_LO)
        GemKind.RUBY -> Triple(Color(255, 170, 150), Pal.RUBY, Color(96, 20, 14))
        GemKind.SAPPHIRE -> Triple(Color(190, 232, 255), Pal.RUNE, Color(20, 58, 104))
        GemKind.AMBER -> Triple(Color(255, 226, 150), Pal.AMBER, Color(110, 66, 12))
        GemKind.DARK -> Triple(Pal.STONE, Pal.NIGHT_2, Pal.INK)
    }

    /**
     * A cut gem set in gold at [cx], [cy], [rx] by [ry]; [glow] (0 to 1) adds a halo of its
     * colour around it.
     */
    fun gem(g: Graphics2D, cx: Float, cy: Float, rx: Float, ry: Float, kind: GemKind = GemKind.EMERALD, glow: Float = 0f) {
        val (hi, mid, lo) = gemColours(kind)
        val old = g.paint
        val glowing = glow.coerceIn(0f, 1f)
        if (glowing > 0.01f) {
            // The halo reaches three times the larger half-size of the gem.
            val r = maxOf(rx, ry) * 3f
            g.paint = RadialGradientPaint(cx, cy, r, floatArrayOf(0f, 1f), arrayOf(Pal.a(mid, 0.55f * glowing), Pal.a(mid, 0f)))
            g.fill(Rectangle2D.Float(cx - r, cy - r, r * 2f, r * 2f))
        }
        // The gold setting is 1.2 px wider and 1.4 px taller than the stone, showing as a rim.
        val setting = rhombus(cx, cy, rx + 1.2f, ry + 1.4f)
        g.paint = metal(cy - ry - 1.4f, cy + ry + 1.4f)
        g.fill(setting)
        val stone = rhombus(cx, cy, rx, ry)
        g.paint = LinearGradientPaint(cx - rx, cy - ry, cx + rx, cy + ry, floatArrayOf(0f, 0.45f, 1f), arrayOf(hi, mid, lo))
        g.fill(stone)
        // A facet highlight on the upper left.
        g.color = Pal.a(Color.WHITE, 0.35f + 0.4f * glowing)
        g.fill(rhombus(cx - rx * 0.3f, cy - ry * 0.35f, rx * 0.28f, ry * 0.22f))
        // Restores the caller's paint; the colour set above had replaced it.
        g.paint = old
    }

    /**
     * A horizontal rule centred on [cx] at [y], [width] long, fading out at both ends with a small
     * diamond in the middle.
     */
    fun divider(g: Graphics2D, cx: Float, y: Float, width: Float, alpha: Float = 1f) {
        val a = alpha.coerceIn(0f, 1f)
        val half = width / 2f
        val old = g.paint
        g.paint = LinearGradientPaint(
            cx - half, y, cx + half, y,
            floatArrayOf(0f, 0.5f, 1f),
            arrayOf(Pal.a(Pal.GOLD, 0f), Pal.a(Pal.GOLD, 0.85f * a), Pal.a(Pal.GOLD, 0f)),
        )
        g.fill(Rectangle2D.Float(cx - half, y - 0.6f, width, 1.2f))
        g.paint = old
        g.color = Pal.a(Pal.GOLD_HI, a)
        g.fill(rhombus(cx, y, 3.5f, 3.5f))
    }

    /** A dark translucent panel with a thin gold border and rounded [corner]s. */
    fun panel(g: Graphics2D, x: Float, y: Float, w: Float, h: Float, corner: Float = 12f, alpha: Float = 0.8f) {
        // The arc sizes are diameters, hence corner * 2.
        val shape = RoundRectangle2D.Float(x, y, w, h, corner * 2f, corner * 2f)
        val a = alpha.coerceIn(0f, 1f)
        val old = g.paint
        val oldStroke = g.stroke
        g.paint = LinearGradientPaint(
            0f, y, 0f, y + maxOf(h, 1f),
            floatArrayOf(0f, 1f),
            arrayOf(Pal.a(Pal.NIGHT_2, a), Pal.a(Pal.INK, a)),
        )
        g.fill(shape)
        g.color = Pal.a(Pal.GOLD_MID, 0.55f * a + 0.2f)
        g.stroke = BasicStroke(1.2f)
        g.draw(shape)
        g.color = Pal.a(Pal.GOLD_HI, 0.12f)
        // A faint inner line, 3 px in, with slightly tighter corners.
        g.draw(RoundRectangle2D.Float(x + 3f, y + 3f, w - 6f, h - 6f, corner * 1.6f, corner * 1.6f))
        g.paint = old
        g.stroke = oldStroke
    }

    /**
     * A world's population at [x], [y], [width] long: the share of [WORLD_CAPACITY] in use, green
     * when quiet, amber when busy, red when nearly full. A negative count draws an empty track.
     */
    fun populationBar(g: Graphics2D, x: Float, y: Float, width: Float, players: Int) {
        val h = 5f
        val track = RoundRectangle2D.Float(x, y - h / 2f, width, h, h, h)
        g.color = Color(0, 0, 0, 150)
        g.fill(track)
        if (players > 0) {
            // A share of at least 4 % keeps a few players visible: 1000 of 2000 gives 0.5
            // (emerald), 1800 gives 0.9 (ruby).
            val share = (players.toFloat() / WORLD_CAPACITY).coerceIn(0.04f, 1f)
            g.color = when {
                share < 0.6f -> Pal.EMERALD
                share < 0.85f -> Pal.AMBER
                else -> Pal.RUBY
            }
            g.fill(RoundRectangle2D.Float(x, y - h / 2f, width * share, h, h, h))
        }
        g.color = Pal.a(Pal.GOLD, 0.35f)
        g.stroke = BasicStroke(0.8f)
        g.draw(track)
    }

    /**
     * Four signal bars at [x], [y] (their baseline): more are lit the lower [ping] is. A negative
     * ping (unknown) lights none.
     */
    fun signal(g: Graphics2D, x: Float, y: Float, ping: Int) {
        val lit = when {
            // Example: 120 ms lights 3 bars in emerald.
            ping < 0 -> 0
            ping < 80 -> 4
            ping < 150 -> 3
            ping < 250 -> 2
            else -> 1
        }
        val colour = when (lit) {
            4, 3 -> Pal.EMERALD
            2 -> Pal.AMBER
            else -> Pal.RUBY
        }
        for (i in 0 until 4) {
            // Bars are 4, 7, 10 and 13 px tall, 5 px apart.
            val bh = 4f + i * 3f
            // Unlit bars are a faint white, so all four always show.
            g.color = if (i < lit) colour else Color(255, 255, 255, 30)
            g.fill(Rectangle2D.Float(x + i * 5f, y - bh, 3.5f, bh))
        }
    }

    /** The artwork `/ns99/[file]`, or null when it is not bundled (callers then draw the gradient). */
    fun art(file: String): BufferedImage? {
        val cached = artCache.getOrPut(file) {
            // use closes the stream; when ImageIO cannot decode the file, the null becomes NONE
            // too.
            Ornament::class.java.getResourceAsStream("/ns99/$file")?.use { ImageIO.read(it) } ?: NONE
        }
        // NONE fails the cast, so missing art comes back as null.
        return cached as? BufferedImage
    }
}
