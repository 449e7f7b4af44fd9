/*
 * Paints an animated character-customisation overlay on a transparent Swing panel and turns mouse
 * input into actions sent through StudioChannel. State arrives through snapshot, reveal and outro;
 * a StudioLayout, cached for the current size and scroll offsets, supplies every box, and hits()
 * rebuilds the clickable targets from that layout and the snapshot for hover, press and release
 * handling. Hover and selection looks are smoothed by Ease objects kept per target id, and any
 * value still short of its target sets the shared moving flag. animate reads and clears that flag
 * to decide whether another frame is needed, while paintStudio advances the reveal and outro fades
 * and applies them as one alpha to everything it draws.
 */
package com.obnoria.onboarding.studio

import com.obnoria.pregame.Align
import com.obnoria.pregame.Ease
import com.obnoria.pregame.GemKind
import com.obnoria.pregame.NsFonts
import com.obnoria.pregame.Ornament
import com.obnoria.pregame.Pal
import com.obnoria.pregame.Type

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.LinearGradientPaint
import java.awt.RadialGradientPaint
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.geom.Ellipse2D
import java.awt.geom.Rectangle2D
import java.awt.geom.RoundRectangle2D
import java.awt.image.BufferedImage

import javax.swing.JPanel

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Draws the Character Studio chrome: tiles and swatches ease toward their
 * hover/selection state, the Confirm plate pulses and carries a sweeping
 * sheen, and the whole studio fades in on reveal and out on outro. It paints
 * only the chrome around the hero.
 *
 * Sizes come from StudioLayout rather than fixed pixels.
 */
class StudioSurface : JPanel(null) {

    /**
     * The last state received; paint, hit-testing and layout all read from it, and it is replaced
     * whole by snapshot().
     */
    private var snapshot = StudioSnapshot()
    /**
     * Cached layout, reused only while the panel size is unchanged; because it is built from the
     * scroll offsets and snapshot too, every change to those must set it to null.
     */
    private var laidOut: StudioLayout? = null
    /**
     * Index of the first visible row in the kit grid, kept within 0..maxFirstRow of the current
     * layout.
     */
    private var kitScroll = 0
    private var colourScroll = 0
    private var hover: Hit? = null
    private var pressed: Hit? = null
    /**
     * Last x position seen during a hero drag; non-null only between a press on the stage and the
     * release, and used to send incremental drag deltas.
     */
    private var dragX: Int? = null

    /**
     * Current eased reveal fraction; paintStudio moves it toward revealTarget on each paint.
     */
    private var reveal = 0f
    private var revealTarget = 0f
    private val revealEase = Ease(9f)
    /**
     * Nanosecond timestamp of outro(); zero means no outro has started, which is what reveal,
     * hitAt and animate test for.
     */
    private var outroStart = 0L

    /**
     * One Ease per key, created on first use with the speed passed at that time; keys are "h" or
     * "s" plus a hit id, so hover and selection animate independently for each target.
     */
    private val eases = HashMap<String, Ease>()
    /** True while anything is still easing. */
    private var moving = true
    /**
     * Time of the last periodic pulse from animate, used to force a frame at least every 50 ms.
     */
    private var lastPulse = 0L
    /**
     * Construction time; paint derives the seconds value t from it to drive the Confirm plate's
     * breathing and sheen.
     */
    private val born = System.nanoTime()

    /**
     * Non-opaque so Swing paints whatever lies behind the panel before this overlay.
     */
    init { isOpaque = false }

    // ── INPUT ────────────────────────────────────────────────
    internal val input = object : MouseAdapter() {
        override fun mouseMoved(e: MouseEvent) = hoverAt(e.x, e.y)
        // Leaving the panel clears hover so the hovered target eases back to rest.
        override fun mouseExited(e: MouseEvent) { hover = null; moving = true }
        override fun mousePressed(e: MouseEvent) {
            // A hit carrying an action takes the press; otherwise a press inside the stage begins
            // a hero drag, so a single press is never both a click and a drag.
            val h = hitAt(e.x, e.y)
            if (h?.action != null) {
                pressed = h
            } else if (geometry()?.stage?.contains(e.x, e.y) == true) {
                dragX = e.x; setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR))
            }
            moving = true
        }
        override fun mouseDragged(e: MouseEvent) {
            // Sends the movement since the previous event, then records the new x, so deltas add
            // up to the total drag: pressing at 100 and dragging to 110 then 115 sends 10 and then
            // 5.
            dragX?.let { StudioChannel.drag(e.x - it); dragX = e.x }
        }
        override fun mouseReleased(e: MouseEvent) {
            val was = pressed; pressed = null; dragX = null
            val over = hitAt(e.x, e.y)
            // The action fires only if the release lands on the same target that was pressed, so
            // pressing a tile and sliding off before releasing does nothing.
            if (was != null && over?.id == was.id) was.action?.let { StudioChannel.send(it) }
            // Re-runs hover so the cursor returns from the drag cursor now that dragX is cleared.
            hoverAt(e.x, e.y)
            moving = true
        }
        override fun mouseWheelMoved(e: MouseWheelEvent) {
            val l = geometry() ?: return
            // Only the sign of the wheel rotation is used, so each event with a nonzero rotation
            // scrolls exactly one row whatever the wheel's magnitude.
            val dir = when {
                e.wheelRotation > 0 -> 1
                e.wheelRotation < 0 -> -1
                else -> return
            }
            when {
                // Only the grid under the pointer scrolls; wheel events anywhere else are ignored
                // without a repaint.
                l.kits.area.contains(e.x, e.y) -> kitScroll = (kitScroll + dir).coerceIn(0, l.kits.maxFirstRow)
                l.colours.area.contains(e.x, e.y) -> colourScroll = (colourScroll + dir).coerceIn(0, l.colours.maxFirstRow)
                else -> return
            }
            // The cached layout was built with the old scroll offset, so it is dropped and rebuilt
            // on the next geometry() call.
            laidOut = null; moving = true; repaint()
        }
    }

    init {
        // The same adapter serves button, motion and wheel events, so press, drag and hover state
        // stay in one place.
        addMouseListener(input)
        addMouseMotionListener(input)
        addMouseWheelListener(input)
    }

    fun snapshot(next: StudioSnapshot) {
        // A new category or body type means a different kit list, so the kit grid returns to its
        // top row; the colour grid resets only on a category change.
        if (next.category != snapshot.category || next.female != snapshot.female) kitScroll = 0
        if (next.category != snapshot.category) colourScroll = 0
        snapshot = next
        // Cleared before ensureSelectionVisible so the geometry it measures reflects the new
        // snapshot rather than the old one.
        laidOut = null
        ensureSelectionVisible()
        moving = true
        repaint()
    }

    fun reveal(value: Float) {
        // Once an outro has begun, reveal changes are ignored so the fade-out cannot be undone.
        if (outroStart != 0L) return
        revealTarget = value.coerceIn(0f, 1f)
        moving = true
    }

    /**
     * Starts a 350 ms fade that paintStudio computes from this timestamp; hitAt also stops
     * returning targets from now on.
     */
    fun outro() { outroStart = System.nanoTime(); moving = true }

    /**
     * Scrolls each grid so its selected entry is visible, centring it where possible. Example: 4
     * columns, 3 visible rows, selected kit index 17 gives row 4; with kitScroll 0 that row is
     * outside 0..2, so kitScroll becomes 4 - 1 = 3, clamped to maxFirstRow.
     */
    private fun ensureSelectionVisible() {
        val l = geometry() ?: return
        snapshot.kits.indexOfFirst { it.selected }.takeIf { it >= 0 }?.let { index ->
            val row = index / l.kits.columns
            if (row < kitScroll || row >= kitScroll + l.kits.rows) {
                kitScroll = (row - l.kits.rows / 2).coerceIn(0, l.kits.maxFirstRow)
            }
        }
        snapshot.colours.indexOfFirst { it.selected }.takeIf { it >= 0 }?.let { index ->
            val row = index / l.colours.columns
            if (row < colourScroll || row >= colourScroll + l.colours.rows) {
                colourScroll = (row - l.colours.rows / 2).coerceIn(0, l.colours.maxFirstRow)
            }
        }
        // Scroll offsets may have changed above, so the layout built with the old ones is
        // discarded.
        laidOut = null
    }

    private fun geometry(): StudioLayout? {
        // A panel not yet sized has no layout; every caller treats null as nothing to draw or hit.
        if (width <= 0 || height <= 0) return null
        laidOut?.let { if (it.width == width && it.height == height) return it }
        return StudioLayout(width, height, snapshot, kitScroll, colourScroll).also { laidOut = it }
    }

    // ── ANIMATION ────────────────────────────────────────────
    fun animate(): Boolean {
        val now = System.nanoTime()
        // Confirm's breathing and sheen depend on time, not on any Ease, so without this periodic
        // pulse they would freeze whenever nothing else moves; the pulse stops during the outro.
        val pulse = (now - lastPulse) > 50_000_000L && outroStart == 0L
        if (pulse) lastPulse = now
        val was = moving
        // Reading the flag clears it; paint and input set it again whenever something is still in
        // motion.
        moving = false
        return was || pulse
    }

    private fun ease(id: String, target: Float, speed: Float = 14f): Float {
        // Speed is fixed when the Ease is first created for an id; later calls with a different
        // speed reuse the existing one.
        val e = eases.getOrPut(id) { Ease(speed) }
        val v = e.toward(target)
        // Any value not yet at its target keeps moving set, so animate asks for another frame.
        if (v != target) moving = true
        return v
    }

    // ── HIT TARGETS ──────────────────────────────────────────
    private fun hits(): List<Hit> {
        val l = geometry() ?: return emptyList()
        // Order matters: hitAt takes the last match, so later entries win overlaps and Confirm,
        // added last, has top priority. Grid cells that return null, for example rows scrolled out
        // of view, get no hit.
        return buildList {
            add(Hit("male", l.male, StudioAction.Press(62), "Male"))
            add(Hit("female", l.female, StudioAction.Press(63), "Female"))
            snapshot.skins.forEachIndexed { i, s -> l.skins.cell(i)?.let { add(Hit("skin$i", it, StudioAction.Press(65, s.slot), s.name, true)) } }
            snapshot.styles.forEachIndexed { i, s -> l.styles.cell(i)?.let { add(Hit("style$i", it, StudioAction.Press(s.component), s.name)) } }
            snapshot.outfits.forEachIndexed { i, o -> l.outfits.getOrNull(i)?.let { add(Hit("outfit$i", it, StudioAction.Press(o.component), "Outfit ${o.index}")) } }
            snapshot.tabs.forEachIndexed { i, t -> l.tabs.getOrNull(i)?.let { add(Hit("tab$i", it, StudioAction.Category(t.category), t.category.label)) } }
            snapshot.kits.forEachIndexed { i, k -> l.kits.cell(i)?.let { add(Hit("kit$i", it, StudioAction.Press(128, k.slot), k.name)) } }
            snapshot.colours.forEachIndexed { i, c -> l.colours.cell(i)?.let { add(Hit("colour$i", it, StudioAction.Press(132, c.slot), c.name, true)) } }
            add(Hit("confirm", l.confirm, StudioAction.Confirm, "Confirm"))
        }
    }

    /**
     * No targets exist during the outro, so hover and press stop working as the studio fades out.
     */
    private fun hitAt(x: Int, y: Int) = if (outroStart == 0L) hits().lastOrNull { it.box.contains(x, y) } else null

    private fun hoverAt(x: Int, y: Int) {
        val h = hitAt(x, y)
        // Only a change of hovered target sets moving; moving within the same target does not.
        if (h?.id != hover?.id) moving = true
        hover = h
        // Drag cursor wins while dragging, then the hand over a target, then the move cursor over
        // the stage.
        cursor = when {
            dragX != null -> Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
            h != null -> Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            geometry()?.stage?.contains(x, y) == true -> Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR)
            else -> Cursor.getDefaultCursor()
        }
    }

    // ── PAINT ────────────────────────────────────────────────
    override fun paintComponent(graphics: Graphics) {
        // Works on a copy so the composite, clip, paint and stroke changes made while painting do
        // not leak to other painting, and disposes it even if painting throws.
        val g = (graphics.create() as Graphics2D)
        try {
            paintStudio(g, forCapture = false)
        } finally {
            g.dispose()
        }
    }

    /**
     * Paints the whole studio (everything but the hero). Unless [forCapture],
     * it first clears the surface to near-transparency.
     */
    fun paintStudio(g: Graphics2D, forCapture: Boolean) {
        Ornament.hints(g)
        if (!forCapture) {
            // Src replaces pixels instead of blending, so the previous frame's drawing is wiped
            // rather than painted over.
            g.composite = AlphaComposite.Src
            g.color = Color(0, 0, 0, 1)
            g.fillRect(0, 0, width, height)
        }

        // Falls linearly from 1 to 0 over 350 ms after outro(); for example, 175 ms in gives 0.5.
        // moving stays set until it reaches 0.
        val outroP = if (outroStart == 0L) 1f else {
            (1f - (System.nanoTime() - outroStart) / 350_000_000f).coerceIn(0f, 1f)
        }.also { if (outroStart != 0L && it > 0f) moving = true }
        // The reveal animation advances only when a paint runs, which is why moving is set here to
        // ask for the next frame.
        reveal = revealEase.toward(revealTarget); if (reveal != revealTarget) moving = true
        val alpha = (reveal * outroP).coerceIn(0f, 1f)
        // At near-zero alpha nothing is drawn, so a hidden or fully faded studio costs nothing
        // beyond the clear.
        if (alpha <= 0.004f) return
        // Every later fill and draw blends through this composite, so all elements fade together
        // by reveal times outro progress.
        g.composite = AlphaComposite.SrcOver.derive(alpha)

        val l = geometry() ?: return
        // Seconds since construction, as a Double so the sine and modulo timing in confirm keep
        // their precision over long sessions.
        val t = (System.nanoTime() - born) / 1_000_000_000.0

        title(g, l); leftPanel(g, l); rightPanel(g, l)
        // Drawn after both panels so the plate and its aura sit on top of them.
        confirm(g, l.confirm, l.scale, t)
        Type.shadowed(g, "DRAG THE HERO TO TURN", width / 2f, l.hintBaseline,
            NsFonts.label(11f * l.scale, tracking = 0.24f), Pal.a(Pal.MUTED, 0.85f), Align.CENTER)
    }

    private fun title(g: Graphics2D, l: StudioLayout) {
        val s = l.scale
        val cx = width / 2f
        Type.shadowed(g, "NEW SCHOOL 99", cx, l.kickerBaseline, NsFonts.label(13f * s, tracking = 0.34f),
            Pal.a(Pal.GOLD, 0.92f), Align.CENTER)
        Type.gold(g, "Character Studio", cx, l.titleBaseline, NsFonts.display(46f * s, true, 0.03f),
            Align.CENTER)
        // The divider sits 17 units below the title baseline and is 200 units wide, both scaled.
        Ornament.divider(g, cx, l.titleBaseline + 17f * s, 200f * s)
        Type.shadowed(g, "Shape the hero who will stand against the gods.", cx, l.subtitleBaseline,
            NsFonts.body(16f * s), Pal.PARCH, Align.CENTER)
    }

    private fun header(g: Graphics2D, text: String, panel: Box, baseline: Float, divider: Float, s: Float) {
        Type.gold(g, text.uppercase(), panel.cx, baseline, NsFonts.label(19f * s, true, 0.2f), Align.CENTER)
        // Divider width is 36% of the panel width.
        Ornament.divider(g, panel.cx, divider, panel.w * 0.36f, 0.9f)
    }

    private fun label(g: Graphics2D, text: String, x: Float, baseline: Float, s: Float, detail: String = "") {
        Type.draw(g, text.uppercase(), x, baseline, NsFonts.label(11.5f * s, true, 0.22f), Pal.a(Pal.GOLD, 0.95f))
        if (detail.isNotEmpty()) {
            val right = NsFonts.body(13f * s)
            // Detail text starts after the uppercased label's own measured width plus a 10-unit
            // gap, so it lines up with what was drawn.
            Type.draw(g, detail, x + Type.width(g, text.uppercase(), NsFonts.label(11.5f * s, true, 0.22f)) + 10f * s, baseline, right, Pal.IVORY)
        }
    }

    /**
     * Shows the name of the hovered entry of one kind, if any, as a preview; otherwise, or when
     * that name is blank, the fallback describing the current choice.
     */
    private fun named(prefix: String, fallback: String): String =
        hover?.takeIf { it.id.startsWith(prefix) }?.name?.ifBlank { null } ?: fallback

    private fun leftPanel(g: Graphics2D, l: StudioLayout) {
        val s = l.scale; val p = l.left
        Ornament.panel(g, p.x, p.y, p.w, p.h, corner = 16f * s, alpha = 0.72f)
        header(g, "Appearance", p, l.leftHeaderBaseline, l.leftDividerY, s)

        val x = p.x + l.pad
        label(g, "Body", x, l.bodyLabel, s)
        toggle(g, "male", "Male", l.male, !snapshot.female, s)
        toggle(g, "female", "Female", l.female, snapshot.female, s)

        label(g, "Skin tone", x, l.skinLabel, s)
        snapshot.skins.forEachIndexed { i, sw -> l.skins.cell(i)?.let { swatch(g, "skin$i", it, sw.rgb, sw.selected, s) } }

        label(g, "Style", x, l.styleLabel, s)
        // A style tile counts as selected when its index equals snapshot.style, rather than
        // through a per-entry flag as kits and colours use.
        snapshot.styles.forEachIndexed { i, st -> l.styles.cell(i)?.let { tile(g, "style$i", it, StudioArt.sprite(st.sprite), st.index == snapshot.style, s, fit = 1f) } }
        Type.gold(g, named("style", snapshot.styleName), p.cx, l.styleNameBaseline, NsFonts.display(18f * s, true), Align.CENTER)

        label(g, "Outfit", x, l.outfitLabel, s)
        // Placeholder shown when there are no outfits; the loop below then draws nothing.
        if (snapshot.outfits.isEmpty()) {
            Type.draw(g, "Pick a style to see its outfits.", p.cx, l.outfitLabel + 40f * s, NsFonts.body(13f * s), Pal.MUTED, Align.CENTER)
        }
        snapshot.outfits.forEachIndexed { i, o -> l.outfits.getOrNull(i)?.let { tile(g, "outfit$i", it, StudioArt.sprite(o.sprite), o.index == snapshot.outfit, s, fit = 1f) } }
    }

    private fun rightPanel(g: Graphics2D, l: StudioLayout) {
        val s = l.scale; val p = l.right
        Ornament.panel(g, p.x, p.y, p.w, p.h, corner = 16f * s, alpha = 0.72f)
        header(g, "Details", p, l.rightHeaderBaseline, l.rightDividerY, s)

        snapshot.tabs.forEachIndexed { i, t -> l.tabs.getOrNull(i)?.let { tile(g, "tab$i", it, StudioArt.sprite(t.sprite), t.category == snapshot.category, s, 0.78f) } }
        val focus = snapshot.category
        // A hovered tab previews its own name; otherwise the focused category's label, or empty
        // text when there is none.
        Type.gold(g, (hover?.takeIf { it.id.startsWith("tab") }?.name ?: focus?.label.orEmpty()).uppercase(),
            p.cx, l.tabLabelBaseline, NsFonts.label(15f * s, true, 0.24f), Align.CENTER)
        val current = named("kit", snapshot.kitName).takeIf { it.isNotBlank() }
        // Joins the category title and kit name, leaving out whichever is missing so no stray
        // separator appears.
        Type.shadowed(g, listOfNotNull(focus?.title, current).joinToString("  ·  "), p.cx, l.kitTitleBaseline,
            NsFonts.body(14f * s), Pal.IVORY, Align.CENTER, 0.7f)

        if (snapshot.kits.isEmpty()) {
            // An empty kit list shows a note: beard on the female body is explained as
            // unavailable, and any other empty category is shown as loading.
            val note = if (focus == StudioCategory.BEARD && snapshot.female) "Not available for this body." else "Loading choices..."
            Type.draw(g, note, p.cx, l.kits.area.y + 40f * s, NsFonts.body(13f * s), Pal.MUTED, Align.CENTER)
        }
        snapshot.kits.forEachIndexed { i, k -> l.kits.cell(i)?.let { tile(g, "kit$i", it, StudioArt.sprite(k.sprite), k.selected, s, 0.92f) } }
        scrollbar(g, l.kits, s)

        label(g, "Colour", p.x + l.pad, l.colourLabel, s, named("colour", snapshot.colourName))
        snapshot.colours.forEachIndexed { i, c -> l.colours.cell(i)?.let { swatch(g, "colour$i", it, c.rgb, c.selected, s) } }
        scrollbar(g, l.colours, s)
    }

    private fun scrollbar(g: Graphics2D, grid: Grid, s: Float) {
        // No scrollbar when every row fits.
        if (grid.totalRows <= grid.rows) return
        val x = grid.area.right + 7f * s
        val track = grid.area.h
        g.color = Pal.a(Pal.GOLD, 0.14f)
        g.fill(RoundRectangle2D.Float(x, grid.area.y, 3f * s, track, 3f * s, 3f * s))
        // Thumb length is the visible share of the rows and its offset is scaled by firstRow out
        // of maxFirstRow. Example: track 300, 3 of 6 rows visible gives a 150 thumb; firstRow 1 of
        // maxFirstRow 3 puts it 50 down. max(1, ...) avoids dividing by zero.
        val thumb = track * grid.rows / grid.totalRows
        val thumbY = grid.area.y + (track - thumb) * grid.firstRow / max(1, grid.maxFirstRow)
        g.color = Pal.a(Pal.GOLD, 0.7f)
        g.fill(RoundRectangle2D.Float(x, thumbY, 3f * s, thumb, 3f * s, 3f * s))
    }

    private fun toggle(g: Graphics2D, id: String, text: String, box: Box, selected: Boolean, s: Float) {
        // Hover eases at the default speed and selection at the slower 10, so both can be partway
        // at once.
        val h = ease("h$id", if (hover?.id == id) 1f else 0f)
        val sel = ease("s$id", if (selected) 1f else 0f, 10f)
        val shape = Ornament.plate(box.x, box.y, box.w, box.h, corner = box.h * 0.34f)
        // Each colour first blends from rest to hover shade by h, then toward warm gold by sel, so
        // a selected toggle looks the same whether or not it is hovered.
        g.paint = LinearGradientPaint(0f, box.y, 0f, box.bottom, floatArrayOf(0f, 1f), arrayOf(
            Pal.mix(Pal.mix(Color(30, 50, 62, 230), Color(44, 70, 82, 235), h), Color(242, 214, 150), sel),
            Pal.mix(Pal.mix(Color(8, 18, 26, 235), Color(16, 32, 42, 235), h), Color(150, 108, 50), sel)))
        g.fill(shape)
        g.stroke = BasicStroke(1.2f * s)
        g.color = Pal.mix(Pal.a(Pal.GOLD, 0.45f + 0.4f * h), Color(70, 44, 14), sel)
        g.draw(shape)
        val font = NsFonts.label(13f * s, true, 0.18f)
        val fm = g.getFontMetrics(font)
        // Offsetting by half of ascent minus descent centres the capitals vertically within the
        // box.
        Type.draw(g, text.uppercase(), box.cx, box.cy + (fm.ascent - fm.descent) / 2f, font,
            Pal.mix(Pal.mix(Pal.GOLD, Pal.GOLD_HI, h), Color(44, 26, 8), sel), Align.CENTER)
    }

    private fun tile(g: Graphics2D, id: String, box: Box, image: BufferedImage?, selected: Boolean, s: Float, fit: Float) {
        val h = ease("h$id", if (hover?.id == id) 1f else 0f)
        val sel = ease("s$id", if (selected) 1f else 0f, 10f)
        val press = if (pressed?.id == id) 1f * s else 0f
        // Hover lifts the tile up to 2 units and pressing pushes it down 1; with s = 1, a hovered
        // and pressed tile sits 1 unit above rest.
        val lift = -2f * s * h + press
        val b = Box(box.x, box.y + lift, box.w, box.h)
        // Corner cut is 8 units, but never more than 14% of the width, so small tiles keep a
        // visible face.
        val c = min(8f * s, b.w * 0.14f)
        val shape = Ornament.chamfered(b.x, b.y, b.w, b.h, c)
        if (sel > 0.01f) {
            // Widest and faintest stroke first: widths of 12, 8 and 4 units at alpha 0.1·sel
            // divided by 3, 2 and 1 build a soft glow outward from the edge.
            for (i in 3 downTo 1) {
                g.color = Pal.a(Pal.EMERALD, 0.1f * sel / i)
                g.stroke = BasicStroke(4f * i * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g.draw(shape)
            }
        }
        g.paint = LinearGradientPaint(0f, b.y, 0f, b.bottom, floatArrayOf(0f, 1f), arrayOf(
            Pal.mix(Color(24, 42, 54, 225), Color(40, 66, 80, 235), max(h, sel * 0.6f)),
            Pal.mix(Color(6, 14, 20, 235), Color(12, 26, 34, 240), h)))
        g.fill(shape)
        image?.let {
            // fit sets how much of the tile the sprite may fill; with fit 0.78 and a 100-wide tile
            // the inset is 11, and it is never less than 3 units.
            val inner = b.inset(max(3f * s, b.w * (1f - fit) / 2f))
            // The smaller scale factor keeps the sprite's aspect ratio and fits both dimensions
            // inside the inset box, centred.
            val z = min(inner.w / it.width, inner.h / it.height)
            val dw = it.width * z; val dh = it.height * z
            // The clip is saved, narrowed to the tile shape and then restored, so the sprite
            // cannot spill past the chamfered edge.
            val clip = g.clip; g.clip(shape)
            g.drawImage(it, (inner.cx - dw / 2).roundToInt(), (inner.cy - dh / 2).roundToInt(), dw.roundToInt(), dh.roundToInt(), null)
            g.clip = clip
        }
        if (h > 0.01f) { g.color = Color(255, 244, 214, (26 * h).roundToInt()); g.fill(shape) }
        g.stroke = BasicStroke((1f + 1.2f * sel) * s)
        // Past halfway selected, the outline switches from translucent gold to the metal paint.
        g.paint = if (sel > 0.5f) Ornament.metal(b.y, b.bottom, 0.2f * h) else Pal.a(Pal.GOLD, 0.28f + 0.4f * h)
        g.draw(shape)
        // Selection shows an emerald gem on the tile's top edge.
        if (sel > 0.02f) Ornament.gem(g, b.cx, b.y, 3.2f * s * sel, 4.4f * s * sel, GemKind.EMERALD, 0.8f * sel)
    }

    private fun swatch(g: Graphics2D, id: String, box: Box, rgb: Int, selected: Boolean, s: Float) {
        val h = ease("h$id", if (hover?.id == id) 1f else 0f)
        val sel = ease("s$id", if (selected) 1f else 0f, 10f)
        // Hover enlarges the circle by 1.5 units on every side, around the same centre.
        val grow = 1.5f * s * h
        val d = min(box.w, box.h) + grow * 2
        val x = box.cx - d / 2; val y = box.cy - d / 2
        if (sel > 0.01f) {
            val r = d * 0.95f
            // The emerald halo reaches 0.95 of the diameter from the centre, nearly twice the
            // swatch radius, and fades out from 45% of that radius.
            g.paint = RadialGradientPaint(box.cx, box.cy, r, floatArrayOf(0.45f, 1f),
                arrayOf(Pal.a(Pal.EMERALD, 0.45f * sel), Pal.a(Pal.EMERALD, 0f)))
            g.fill(Ellipse2D.Float(box.cx - r, box.cy - r, r * 2, r * 2))
        }
        val colour = Color(rgb)
        // Highlight centre sits up and to the left of the middle, giving the swatch a lit, domed
        // look.
        g.paint = RadialGradientPaint(x + d * 0.35f, y + d * 0.3f, d * 0.8f, floatArrayOf(0f, 1f),
            arrayOf(Pal.mix(colour, Color.WHITE, 0.22f), Pal.mix(colour, Color.BLACK, 0.25f)))
        g.fill(Ellipse2D.Float(x, y, d, d))
        g.stroke = BasicStroke((1.1f + 1.3f * sel) * s)
        g.paint = if (sel > 0.5f) Ornament.metal(y, y + d, 0.25f) else Color(0, 0, 0, 150)
        g.draw(Ellipse2D.Float(x, y, d, d))
        // The ivory hover ring is skipped once the swatch is mostly selected, since the metal
        // outline and halo already mark it.
        if (h > 0.01f && sel < 0.5f) {
            g.color = Pal.a(Pal.IVORY, 0.7f * h); g.stroke = BasicStroke(1.2f * s)
            g.draw(Ellipse2D.Float(x - 2f * s, y - 2f * s, d + 4f * s, d + 4f * s))
        }
    }

    private fun confirm(g: Graphics2D, box: Box, s: Float, t: Double) {
        val h = ease("hconfirm", if (hover?.id == "confirm") 1f else 0f)
        val down = pressed?.id == "confirm"
        val corner = box.h * 0.38f
        val shape = Ornament.plate(box.x, box.y, box.w, box.h, corner)

        // Breathing gold aura behind the plate.
        val breathe = 0.25f + 0.3f * h + 0.12f * (0.5 + 0.5 * sin(t * 2.2)).toFloat()
        // Four widening strokes from 24 down to 6 units, each fainter with width, form the aura.
        for (i in 4 downTo 1) {
            g.color = Pal.a(Pal.GOLD, breathe * 0.2f / i)
            g.stroke = BasicStroke(6f * i * s, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
            g.draw(shape)
        }
        // Stops at 0.46 and 0.54 create a sharp mid-height step between the light upper and dark
        // lower halves; a press swaps in a darker set of colours.
        g.paint = LinearGradientPaint(0f, box.y, 0f, box.bottom, floatArrayOf(0f, 0.46f, 0.54f, 1f), arrayOf(
            if (down) Color(214, 176, 104) else Pal.mix(Color(246, 222, 160), Color(255, 240, 196), h),
            if (down) Color(176, 132, 64) else Pal.mix(Color(214, 172, 96), Color(230, 192, 118), h),
            if (down) Color(150, 108, 48) else Color(186, 140, 70),
            if (down) Color(98, 66, 26) else Color(126, 88, 38)))
        g.fill(shape)

        // Glass highlight band + a periodic sweeping sheen.
        val clip = g.clip; g.clip(shape)
        g.paint = LinearGradientPaint(0f, box.y, 0f, box.y + box.h * 0.5f, floatArrayOf(0f, 1f),
            arrayOf(Color(255, 252, 236, 110), Color(255, 252, 236, 0)))
        g.fill(Rectangle2D.Float(box.x, box.y, box.w, box.h * 0.5f))
        val cycle = 3.2
        val phase = ((t % cycle) / cycle).toFloat()
        // Over each 3.2 s cycle the sheen centre travels from 30% of the width left of the plate
        // to 30% past its right edge, so the 100-unit band enters and leaves fully out of sight.
        val sheenX = box.x - box.w * 0.3f + phase * box.w * 1.6f
        g.paint = LinearGradientPaint(sheenX - 50f * s, 0f, sheenX + 50f * s, 0f, floatArrayOf(0f, 0.5f, 1f),
            arrayOf(Color(255, 255, 255, 0), Color(255, 255, 240, (70 + 60 * h).roundToInt()), Color(255, 255, 255, 0)))
        g.fill(Rectangle2D.Float(box.x, box.y, box.w, box.h))
        g.clip = clip

        g.stroke = BasicStroke(1f * s)
        g.color = Color(255, 244, 210, 150)
        // Thin inner outline inset 5 units horizontally and 4 vertically, with a corner 2 units
        // smaller to stay parallel to the outer edge.
        g.draw(Ornament.plate(box.x + 5f * s, box.y + 4f * s, box.w - 10f * s, box.h - 8f * s, corner - 2f * s))
        g.color = Color(58, 36, 12, 240)
        g.stroke = BasicStroke(1.3f * s)
        g.draw(shape)

        // Emerald gems at both ends.
        Ornament.gem(g, box.x + corner * 0.62f, box.cy, 4.4f * s, 6.2f * s, GemKind.EMERALD, 0.4f + 0.6f * h)
        Ornament.gem(g, box.right - corner * 0.62f, box.cy, 4.4f * s, 6.2f * s, GemKind.EMERALD, 0.4f + 0.6f * h)

        val font = NsFonts.label(21f * s, true, 0.22f)
        val fm = g.getFontMetrics(font)
        // Centred like the toggle text, and shifted down 1 unit while pressed to match the darker,
        // sunken plate.
        val baseline = box.cy + (fm.ascent - fm.descent) / 2f + (if (down) 1f * s else 0f)
        // A light copy 1.2 units lower is drawn first and the dark text over it, leaving a thin
        // embossed highlight under the letters.
        Type.draw(g, "CONFIRM", box.cx, baseline + 1.2f * s, font, Color(255, 242, 204, 120), Align.CENTER)
        Type.draw(g, "CONFIRM", box.cx, baseline, font, Color(44, 26, 8), Align.CENTER)
    }
}
