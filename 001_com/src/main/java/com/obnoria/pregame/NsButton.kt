package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RadialGradientPaint
import java.awt.geom.Ellipse2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JButton
import javax.swing.SwingConstants
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Every clickable thing in the pregame screens, painted by hand.
 *
 *   · PRIMARY    — a gold plate (art, or a gradient fallback) with two gems.
 *   · SECONDARY  — a dark stone plate with a gold rim and metal studs.
 *   · GHOST      — bare gold label, underlined when hovered or focused.
 *   · LINK       — body-size text, underlined when hovered or focused.
 *   · NAV        — tab label; the active tab glows and carries a gem.
 *   · ICON       — a round broach holding a glyph; Discord gets a breathing glow.
 *   · TOGGLE     — a sliding switch with an ON / OFF caption.
 *
 * The plate label's ink colours are fixed rather than taken from the button's
 * foreground.
 *
 * Every button lights while the cursor is over it, and when it is focused.
 */
class NsButton(
    label: String,
    val look: Look,
    /** Icon-glyph, painted to the left of the label. */
    var glyph: Glyph? = null,
) : JButton(label) {

    /** Whether this tab is the current screen (NAV). */
    var active = false
    /** Current value (TOGGLE). */
    var on = false
    /** Makes a plate shimmer and glow to mark the main action. */
    var pulse = false
    /** The home window's scale, so every hard-coded stroke and gap can breathe with it. */
    var uiScale = 1f
    /** How far the button has faded in, 0..1. */
    var reveal: () -> Float = { 1f }
    /** Kind of the gems set into the gold plate. */
    var tint: GemKind = GemKind.EMERALD

    /** The button's name in the tree, and the label a screen reader will give it. */
    init {
        name = label
        accessibleContext?.accessibleName = label
    }

    private val hover = Ease(11f)
    private val focusGlow = Ease(10f)
    private val born = System.nanoTime()

    init {
        isOpaque = false
        isContentAreaFilled = false
        isBorderPainted = false
        isFocusPainted = false
        isRolloverEnabled = true
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        border = javax.swing.border.EmptyBorder(0, 0, 0, 0)
    }

    override fun paintComponent(graphics: Graphics) {
        // This paints on a copy, so the clip, composite and stroke changes below never leak to
        // later painters. The finally block disposes of it.
        val g = graphics.create() as Graphics2D
        try {
            Ornament.hints(g)
            // Armed counts as hovered, so a press keeps the button lit. A disabled button never
            // lights.
            val h = hover.toward(if (isEnabled && (model.isRollover || model.isArmed)) 1f else 0f)
            val f = focusGlow.toward(if (isFocusOwner) 1f else 0f)
            // A disabled button draws at 42% of its reveal. E.g. a half-revealed disabled button
            // draws at 0.5 × 0.42 = 0.21.
            val alpha = reveal().coerceIn(0f, 1f) * (if (isEnabled) 1f else 0.42f)
            // At full opacity the composite is left alone, so nothing extra is set.
            if (alpha < 1f) g.composite = AlphaComposite.SrcOver.derive(alpha.coerceIn(0f, 1f))
            // Seconds since construction. It drives the pulse, shimmer and breathing, so every
            // button has its own phase.
            val t = (System.nanoTime() - born) / 1_000_000_000.0
            when (look) {
                Look.PRIMARY -> paintPlate(g, h, f, t, gold = true)
                Look.SECONDARY -> paintPlate(g, h, f, t, gold = false)
                Look.GHOST -> paintGhost(g, h, f)
                Look.LINK -> paintLink(g, h, f)
                Look.NAV -> paintNav(g, h, f)
                Look.ICON -> paintIcon(g, h, f, t)
                Look.TOGGLE -> paintToggle(g, h, f)
            }
        } finally {
            g.dispose()
        }
    }

    private fun paintPlate(g: Graphics2D, h: Float, f: Float, t: Double, gold: Boolean) {
        val s = uiScale
        val pad = 3f * s
        val w = width - pad * 2
        val hgt = height - pad * 2
        val bevel = hgt * 0.36f
        val shape = Ornament.plate(pad, pad, w, hgt, bevel)

        // A press counts only while the pointer is still over the button, the same rule JButton
        // uses to fire.
        val pressed = model.isPressed && model.isArmed
        val file = if (gold) "button-gold.png" else "button-stone.png"

        // A soft halo around the whole plate when it is hovered, pulsing or focused.
        val halo = (if (gold) 0.32f * h else 0.16f * h) +
            (if (pulse && isEnabled) 0.10f + 0.10f * sin(t * 2.4).toFloat() else 0f) + 0.22f * f
        if (halo > 0.01f) {
            // Wider strokes go down first at the faintest alpha (halo·0.22/i), so the glow builds
            // toward the edge.
            for (i in 3 downTo 1) {
                g.color = Pal.a(if (gold) Pal.GOLD else Pal.GOLD_MID, halo * 0.22f / i)
                g.stroke = BasicStroke(i * 5f * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(shape)
            }
        }

        // — the plate itself: the art when we have it, a gradient rendering when we don't.
        val artwork = Ornament.art(file)
        if (artwork != null) {
            // The art carries the plate; only the text is drawn on top.
            g.drawImage(artwork, pad.roundToInt(), pad.roundToInt(), w.roundToInt(), hgt.roundToInt(), null)
            if (h > 0.01f || pressed) {
                // Hover brightens the plate; a press darkens it.
                g.color = if (pressed) Color(0, 0, 0, 60) else Color(255, 244, 214, (46 * h).roundToInt())
                // The overlay is the plate shape rather than the image bounds, so the tint stays
                // inside the bevels.
                g.fill(shape)
            }
        } else if (gold) {
            val top = if (pressed) Color(214, 176, 104) else Pal.mix(Color(246, 222, 160), Color(255, 240, 196), h)
            val mid = if (pressed) Color(176, 132, 64) else Pal.mix(Color(214, 172, 96), Color(230, 192, 118), h)
            g.paint = LinearGradientPaint(0f, pad, 0f, pad + hgt,
                floatArrayOf(0f, 0.46f, 0.54f, 1f),
                arrayOf(top, mid,
                    if (pressed) Color(150, 108, 48) else Color(186, 140, 70),
                    if (pressed) Color(98, 66, 26) else Color(126, 88, 38)))
            g.fill(shape)
            // A glaze across the top half of the plate.
            val c = g.clip
            g.clip(shape)
            g.paint = LinearGradientPaint(0f, pad, 0f, pad + hgt * 0.5f,
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 252, 236, 110), Color(255, 252, 236, 0)))
            g.fill(java.awt.geom.Rectangle2D.Float(0f, pad, width.toFloat(), hgt * 0.5f))
            // A highlight that steals across the face when it's lit.
            if (h > 0.02f || pulse) {
                // The sweep position runs from 0 to 1 every 2.6s. It moves from −0.3w to 1.3w, so
                // it enters and leaves the face fully.
                val p = (t % 2.6 / 2.6).toFloat()
                val sx = -w * 0.3f + p * w * 1.6f
                // A pulsing plate shimmers at half strength or more even when not hovered.
                val strength = max(h, if (pulse) 0.5f else 0f)
                g.paint = LinearGradientPaint(sx - 46f * s, 0f, sx + 46f * s, 0f,
                    floatArrayOf(0f, 0.5f, 1f),
                    arrayOf(Color(255, 255, 255, 0), Color(255, 255, 240, (120 * strength).roundToInt()), Color(255, 255, 255, 0)))
                g.fill(java.awt.geom.Rectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat()))
            }
            g.clip = c
            // Two edges: a bright bevel on the lit side, engraved shadow on the other.
            g.stroke = BasicStroke(1f * s)
            g.paint = LinearGradientPaint(0f, pad + 3 * s, 0f, pad + hgt - 3 * s,
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 244, 210, 150), Color(90, 58, 18, 150)))
            g.draw(Ornament.plate(pad + 4 * s, pad + 3.5f * s, w - 8 * s, hgt - 7 * s, bevel - 1.5f * s))
            g.color = Color(58, 36, 12, 240)
            g.stroke = BasicStroke(1.2f * s)
            g.draw(shape)
            // Two gems set into the plate.
            Ornament.gem(g, pad + bevel * 0.62f, pad + hgt / 2, 3.6f * s, 5.2f * s, tint, 0.35f + 0.6f * h)
            Ornament.gem(g, pad + w - bevel * 0.62f, pad + hgt / 2, 3.6f * s, 5.2f * s, tint, 0.35f + 0.6f * h)
        } else {
            // Stone: dark slate that lightens a touch as it rolls on.
            g.paint = LinearGradientPaint(0f, pad, 0f, pad + hgt,
                floatArrayOf(0f, 0.5f, 1f),
                arrayOf(Pal.mix(Color(32, 52, 64), Color(44, 70, 82), h),
                    Pal.mix(Color(14, 28, 38), Color(22, 40, 52), h),
                    Color(6, 14, 20)))
            g.fill(shape)
            val c = g.clip
            g.clip(shape)
            g.paint = LinearGradientPaint(0f, pad, 0f, pad + hgt * 0.5f,
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 255, 255, 28), Color(255, 255, 255, 0)))
            g.fill(java.awt.geom.Rectangle2D.Float(0f, pad, width.toFloat(), hgt * 0.5f))
            g.clip = c
            g.color = Pal.a(Pal.GOLD, 0.18f + 0.2f * h)
            g.stroke = BasicStroke(0.9f * s)
            g.draw(Ornament.plate(pad + 4 * s, pad + 3.5f * s, w - 8 * s, hgt - 7 * s, bevel - 1.5f * s))
            g.paint = LinearGradientPaint(0f, pad, 0f, pad + hgt,
                floatArrayOf(0f, 1f),
                arrayOf(Pal.mix(Pal.GOLD, Pal.GOLD_HI, h), Pal.mix(Pal.GOLD_LO, Pal.GOLD_MID, h)))
            g.stroke = BasicStroke(1.2f * s)
            g.draw(shape)
            // Metal studs at either end of the plate.
            g.paint = Ornament.metal(pad + hgt / 2 - 4 * s, pad + hgt / 2 + 4 * s)
            g.fill(Ornament.rhombus(pad + bevel * 0.62f, pad + hgt / 2, 2.6f * s, 3.6f * s))
            g.fill(Ornament.rhombus(pad + w - bevel * 0.62f, pad + hgt / 2, 2.6f * s, 3.6f * s))
        }

        // — the label, led by the glyph where the button has one.
        val text = text.uppercase()

        val fontL = plateFont(g)
        val textW = Type.width(g, text, fontL)
        // With a glyph, the glyph and its gap are centred together with the text.
        val composite = textW + if (glyph != null) fontL.size2D * 1.15f + 9f * s else 0f
        val showGlyph = glyph != null
        val span = composite
        val lx = (width - span) / 2f
        // This centres the cap height on the button's midline. A press drops the text 1px, which
        // matches the darker plate.
        val baseline = height / 2f + (g.getFontMetrics(fontL).ascent - g.getFontMetrics(fontL).descent) / 2f +
            (if (pressed) 1f else 0f)
        val ink = if (gold) Color(44, 26, 8) else Pal.mix(Pal.GOLD_HI, Pal.IVORY, h)
        if (showGlyph) {
            val gs = fontL.size2D * 1.15f
            // The 2f argument is passed through to Icons.draw unchanged.
            Icons.draw(g, glyph!!, lx, baseline - gs * 0.86f, gs, ink, 2f)
        }
        val tx = lx + if (showGlyph) fontL.size2D * 1.15f + 9f * s else 0f
        if (gold) {
            // The highlight is drawn first, a pixel lower, so the real ink covers all but its
            // lower edge and the letters look cut into the gold.
            Type.draw(g, text, tx, baseline + 1f * s, fontL, Color(255, 242, 204, 120))  // engraved highlight
        } else {
            Type.draw(g, text, tx, baseline + 1.2f * s, fontL, Color(0, 0, 0, 150))
        }
        Type.draw(g, text, tx, baseline, fontL, ink)
    }

    /** The plate label's font, shrunk until it fits the room it has — and never below 9pt. */
    private fun plateFont(g: Graphics2D): Font {
        val s = uiScale
        val text = text.uppercase()
        val room = labelRoom()
        var fontL = NsFonts.label(font.size2D, bold = true, tracking = 0.14f)
        // Zero or negative room, as on a button not yet laid out, skips shrinking and keeps the
        // full size.
        while (room > 0f && fontL.size2D > 9f) {
            val w = Type.width(g, text, fontL) + if (glyph != null) fontL.size2D * 1.15f + 9f * s else 0f
            if (w <= room) break
            // Each pass scales the size by room / width, since width grows roughly with size, then
            // takes 0.25pt more so rounding can't leave it a hair too wide. E.g. 14pt at 200px in
            // 160px of room gives 14 × 0.8 − 0.25 = 10.95pt. The floor of 9 makes the loop end
            // even when the label never fits.
            fontL = NsFonts.label(max(9f, fontL.size2D * room / w - 0.25f), bold = true, tracking = 0.12f)
        }
        return fontL
    }

    /** px of width the label is painted at, the glyph and its gap included. */
    internal fun paintedLabelWidth(g: Graphics2D): Float {
        val s = uiScale
        return when (look) {
        Look.PRIMARY, Look.SECONDARY -> {
            val text = text.uppercase()
            // This must use the same font and glyph allowance as paintPlate, or the measured width
            // will differ from what is painted.
            Type.width(g, text, plateFont(g)) + if (glyph != null) plateFont(g).size2D * 1.15f + 9f * s else 0f
        }
        Look.GHOST -> {
            val text = text.uppercase()
            Type.width(g, text, ghostFont(g))
        }
        else -> 0f
    }
    }

    /** The ghost label's font, shrunk until it fits the room it has — and never below 7pt. */
    private fun ghostFont(g: Graphics2D): Font {
        val text = text.uppercase()
        val roomW = labelRoom()
        var fontG = NsFonts.label(font.size2D, tracking = 0.14f)
        while (roomW > 0f && fontG.size2D > 7f) {
            val w = Type.width(g, text, fontG)
            if (w <= roomW) break
            // Same shrink rule as the plate font, floored at 7pt. When the label can't fit even at
            // 7pt, the loop stops because the size test fails.
            fontG = NsFonts.label(max(7f, fontG.size2D * roomW / w - 0.25f), tracking = 0.14f)
        }
        return fontG
    }

    /** px available to the label; on a plate, kept clear of the bevelled ends. */
    internal fun labelRoom(): Float = when (look) {
        Look.PRIMARY, Look.SECONDARY -> {
            // Keep the bevelled flanks clear, plus a little breathing room.
            val s = uiScale
            // This must match the bevel in paintPlate, (height − 2·pad) × 0.36 with pad = 3·s. If
            // the two disagree, the label is sized for room it doesn't have.
            val bevel = (height - 6f * s) * 0.36f
            // Each flank gets 1.1 bevels, plus 8·s of slack. E.g. a 40px high, 200px wide plate at
            // scale 1: bevel = 34 × 0.36 = 12.24, room = 200 − 6 − 26.9 − 8 ≈ 159px.
            width - 6f * s - bevel * 2.2f - 8f * s
        }
        else -> width - 6f * uiScale
    }

    /** Whether [ghostFont] had to shrink the label to fit. */
    internal fun ghostLabelShrunk(g: Graphics2D): Boolean =
        look == Look.GHOST && ghostFont(g).size2D < font.size2D

    private fun paintGhost(g: Graphics2D, h: Float, f: Float) {
        val s = uiScale
        val fontG = ghostFont(g)
        val text = text.uppercase()

        val m = g.getFontMetrics(fontG)
        val baseline = height / 2f + (m.ascent - m.descent) / 2f
        val w = Type.width(g, text, fontG)
        val lx = (width - w) / 2f
        val col = Pal.mix(Pal.GOLD, Pal.GOLD_HI, max(h, f))
        Type.shadowed(g, text, lx, baseline, fontG, col, strength = 0.7f)
        if (h > 0.01f || f > 0.01f) {
            val p = max(h, f)
            // A gold underline and a small gem beside the label.
            g.paint = LinearGradientPaint(lx, 0f, lx + w, 0f,
                floatArrayOf(0f, 0.5f, 1f),
                arrayOf(Pal.a(Pal.GOLD, 0f), Pal.a(Pal.GOLD_HI, 0.9f * p),
                    Pal.a(Pal.GOLD, 0f)))
            g.fill(java.awt.geom.Rectangle2D.Float(lx, baseline + 5f * s, w, 1.2f * s))
            // The gem grows with hover or focus from nothing, so it appears rather than popping
            // in.
            Ornament.gem(g, lx - 10f * s, baseline - m.ascent * 0.36f, 2.6f * s * p, 3.4f * s * p)
        }
        // The glyph sits a fixed 26·s left of the label, outside the width used for centring.
        glyph?.let { Icons.draw(g, it, lx - 26f * s, baseline - fontG.size2D, fontG.size2D * 1.1f, col) }
    }

    private fun paintLink(g: Graphics2D, h: Float, f: Float) {
        val s = uiScale
        val fontL = NsFonts.body(font.size2D)
        val m = g.getFontMetrics(fontL)
        val baseline = height / 2f + (m.ascent - m.descent) / 2f
        val text = text
        val w = Type.width(g, text, fontL)
        // Only LINK honours the horizontal alignment. Text wider than the button is clipped or
        // overflows on the aligned side.
        val lx = when (horizontalAlignment) {
            SwingConstants.LEFT, SwingConstants.LEADING -> 0f
            SwingConstants.RIGHT, SwingConstants.TRAILING -> width - w
            else -> (width - w) / 2f
        }
        val col = Pal.mix(Pal.GOLD, Pal.GOLD_HI, max(h, f))
        Type.shadowed(g, text, lx, baseline, fontL, col, strength = 0.6f)
        if (h > 0.01f || f > 0.01f) {
            g.color = Pal.a(Pal.GOLD_HI, 0.8f * max(h, f))
            g.fill(java.awt.geom.Rectangle2D.Float(lx, baseline + 3f * s, w, 1f * s))
        }
    }

    /** Small-caps tab navigation; the active tab sits in a field of gold light. */
    private fun paintNav(g: Graphics2D, h: Float, f: Float) {
        val s = uiScale
        val fontN = NsFonts.label(font.size2D, bold = active, tracking = 0.15f)
        val text = text.uppercase()

        val m = g.getFontMetrics(fontN)
        // The text is lifted 3·s so the underline and gem below it stay inside the tab.
        val baseline = height / 2f + (m.ascent - m.descent) / 2f - 3f * s
        val w = Type.width(g, text, fontN)
        val lx = (width - w) / 2f
        val col = if (active) Pal.GOLD_HI else Pal.mix(Pal.a(Pal.PARCH, 0.85f), Pal.IVORY, max(h, f))
        if (active) {
            // A pool of warmth behind the active tab.
            g.paint = RadialGradientPaint(width / 2f, baseline - m.ascent / 3f, w * 0.7f,
                floatArrayOf(0f, 1f),
                arrayOf(Color(255, 214, 140, 34), Color(255, 214, 140, 0)))
            g.fill(java.awt.geom.Rectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat()))
        }
        Type.shadowed(g, text, lx, baseline, fontN, col, strength = 0.8f)
        // The underline — full for the active tab, a glimmer for the others.
        val lineY = baseline + 9f * s
        val lineA = if (active) 1f else max(h, f) * 0.7f
        if (lineA > 0.01f) {
            g.paint = LinearGradientPaint(lx - 8 * s, 0f, lx + w + 8 * s, 0f,
                floatArrayOf(0f, 0.5f, 1f),
                arrayOf(Pal.a(Pal.GOLD, 0f), Pal.a(Pal.GOLD_HI, lineA),
                    Pal.a(Pal.GOLD, 0f)))
            g.fill(java.awt.geom.Rectangle2D.Float(lx - 8 * s, lineY, w + 16 * s, 1.3f * s))
        }
        // The gem sits on the underline's centre.
        if (active) Ornament.gem(g, width / 2f, lineY + 0.6f * s, 3.4f * s, 4.4f * s, GemKind.EMERALD, 0.8f)
    }

    private fun paintIcon(g: Graphics2D, h: Float, f: Float, t: Double) {
        val s = uiScale
        // The disc fits the shorter side, so the broach stays round at any aspect.
        val d = min(width, height) - 4f * s
        val cx = width / 2f
        val cy = height / 2f
        val disc = Ellipse2D.Float(cx - d / 2, cy - d / 2, d, d)

        // A missing glyph is drawn as HELP, so it also counts as not Discord.
        val discord = (glyph ?: Glyph.HELP) == Glyph.DISCORD
        val ink = if (discord) Pal.mix(Pal.DISCORD, Pal.DISCORD_HI, h)
                  else Pal.mix(Pal.GOLD, Pal.GOLD_HI, h)
        // The Discord broach breathes a slow glow even at rest, and hover strengthens it;
        // the others glow only when hovered or focused.
        if (discord) {
            // This breathes between 0.1 and 1.0 with period 2π/1.9 ≈ 3.3s. At rest, the glow
            // strength still varies from 0.34 to 0.62.
            val breathe = 0.55f + 0.45f * sin(t * 1.9).toFloat()
            val r = d * (1.3f + 0.16f * breathe)
            val strength = (0.5f + 0.5f * breathe) * (0.62f + 0.38f * h)
            g.paint = RadialGradientPaint(cx, cy, r,
                floatArrayOf(0f, 0.5f, 1f),
                arrayOf(Pal.a(Pal.DISCORD_GLOW, 0.42f * strength),
                    Pal.a(Pal.DISCORD, 0.18f * strength),
                    Pal.a(Pal.DISCORD, 0f)))
            g.fill(Ellipse2D.Float(cx - r, cy - r, r * 2, r * 2))
        } else if (h > 0.01f || f > 0.01f) {
            g.paint = RadialGradientPaint(cx, cy, d * 0.9f,
                floatArrayOf(0f, 1f),
                arrayOf(Pal.a(Pal.GOLD, 0.25f * max(h, f)), Pal.a(Pal.GOLD, 0f)))
            g.fill(Ellipse2D.Float(cx - d * 0.9f, cy - d * 0.9f, d * 1.8f, d * 1.8f))
        }
        g.paint = LinearGradientPaint(0f, cy - d / 2, 0f, cy + d / 2,
            floatArrayOf(0f, 1f),
            arrayOf(Pal.mix(Color(28, 48, 60, 235), Color(40, 66, 78, 245), h),
                Color(6, 14, 20, 240)))
        g.fill(disc)
        g.paint = Ornament.metal(cy - d / 2, cy + d / 2, lit = h * 0.6f)
        g.stroke = BasicStroke(1.2f * s)
        g.draw(disc)
        // the inner ring
        g.color = if (discord) Pal.a(ink, 0.55f + 0.35f * h) else Pal.a(Pal.GOLD, 0.2f)
        g.stroke = BasicStroke(0.8f * s)
        g.draw(Ellipse2D.Float(cx - d / 2 + 3.5f * s, cy - d / 2 + 3.5f * s, d - 7f * s, d - 7f * s))

        val gs = d * (if (discord) 0.58f else 0.5f)
        Icons.draw(g, glyph ?: Glyph.HELP, cx - gs / 2, cy - gs / 2, gs, ink, weight = 1.8f)
        if (active) Ornament.gem(g, cx + d * 0.36f, cy - d * 0.36f, 2.6f * s, 3.2f * s, GemKind.EMERALD, 0.8f)
    }

    private fun paintToggle(g: Graphics2D, h: Float, f: Float) {
        val s = uiScale
        // The switch is capped at 56·s by 26·s and pinned to the right edge with a 2·s margin. The
        // caption sits to its left.
        val tw = min(width.toFloat(), 56f * s)
        val th = min(height - 4f * s, 26f * s)
        val x = width - tw - 2f * s
        val y = (height - th) / 2f
        val trough = RoundRectangle2D.Float(x, y, tw, th, th, th)
        g.paint = if (on) LinearGradientPaint(0f, y, 0f, y + th,
                floatArrayOf(0f, 1f), arrayOf(Color(40, 140, 92), Color(14, 76, 48)))
            else LinearGradientPaint(0f, y, 0f, y + th,
                floatArrayOf(0f, 1f), arrayOf(Color(10, 20, 28), Color(20, 34, 44)))
        g.fill(trough)
        g.color = Pal.a(if (on) Pal.GOLD_HI else Pal.GOLD_MID, 0.7f + 0.3f * max(h, f))
        g.stroke = BasicStroke(1.1f * s)
        g.draw(trough)
        // the knob
        val k = th - 6f * s
        val kx = if (on) x + tw - k - 3f * s else x + 3f * s
        g.paint = Ornament.metal(y + 3f * s, y + 3f * s + k, lit = h * 0.5f)
        g.fill(Ellipse2D.Float(kx, y + 3f * s, k, k))
        g.color = Pal.a(Pal.GOLD_DEEP, 0.8f)
        g.stroke = BasicStroke(0.8f * s)
        g.draw(Ellipse2D.Float(kx, y + 3f * s, k, k))
        // ON / OFF caption
        val fontN = NsFonts.label(font.size2D * 0.85f, tracking = 0.16f)
        val m = g.getFontMetrics(fontN)
        // The caption is right-aligned 10·s before the trough, so ON and OFF end at the same
        // place.
        val lx = x - 10f * s
        Type.draw(g, if (on) "ON" else "OFF", lx,
            height / 2f + (m.ascent - m.descent) / 2f, fontN, if (on) Pal.EMERALD_HI else Pal.DIM, align = Align.RIGHT)
    }
}
