/*
 * Renders each row of a Swing list of PregameWorld with one reused panel.
 * getListCellRendererComponent only stores the row's world, selection and index in fields and
 * returns this same instance, so paintComponent draws whatever row was stored last. Every size and
 * offset is multiplied by scale(), which is read once per paint. Drawing goes to a copy of the
 * Graphics that is disposed at the end, so the hints, composite, paint and stroke set here do not
 * carry over to the list.
 */
package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.geom.Rectangle2D
import javax.swing.JPanel

/**
 * The world browser's rows: a world number badge, title plus activity,
 * population and ping meters, the world type, and a highlight on the
 * selected row.
 */
class WorldCell(private val scale: () -> Float) : JPanel(), javax.swing.ListCellRenderer<PregameWorld> {

    /**
     * Placeholder world used until the list first calls the renderer.
     */
    private var world: PregameWorld = PregameWorld(0)
    private var selected = false
    private var index = 0

    init {
        // Not opaque, so the list's own background shows wherever this row paints nothing, such as
        // odd-indexed unselected rows.
        isOpaque = false
    }

    override fun getListCellRendererComponent(
        list: javax.swing.JList<out PregameWorld>,
        value: PregameWorld,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        world = value
        selected = isSelected
        this.index = index
        return this
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        Ornament.hints(g)
        val s = scale()
        val w = width.toFloat()
        val h = height.toFloat()
        val dim = !world.available

        if (selected) {
            g.paint = java.awt.LinearGradientPaint(
                0f, 0f, w, 0f,
                floatArrayOf(0f, 0.6f, 1f),
                arrayOf(Color(221, 183, 112, 64), Color(221, 183, 112, 18), Color(221, 183, 112, 4))
            )
            g.fill(Rectangle2D.Float(0f, 0f, w, h))
            g.paint = Ornament.metal(0f, h)
            g.fill(Rectangle2D.Float(0f, 0f, 3f * s, h))
        } else if (index % 2 == 0) {
            g.color = Color(255, 255, 255, 7)
            g.fill(Rectangle2D.Float(0f, 0f, w, h))
        }

        g.color = Pal.a(Pal.GOLD, 0.14f)
        g.fill(Rectangle2D.Float(0f, h - 1f, w, 1f))

        // Offline worlds draw everything from here on (badge, text and meters) at 45% opacity. The
        // row background and the bottom rule above stay at full strength.
        if (dim) g.composite = AlphaComposite.SrcOver.derive(0.45f)

        val cy = h / 2f
        val badge = 22f * s
        // The plate starts at x=22s, is 58s wide and is centred on the row. With s=1 and h=60,
        // cy=30 and it spans y 15 to 45.
        val plate = Ornament.plate(badge, cy - 15f * s, 58f * s, 30f * s, 9f * s)
        g.paint = java.awt.LinearGradientPaint(
            0f, cy - 15f * s, 0f, cy + 15f * s,
            floatArrayOf(0f, 1f),
            arrayOf(Color(30, 52, 64), Color(8, 18, 26))
        )
        g.fill(plate)
        g.paint = Ornament.metal(cy - 15f * s, cy + 15f * s, if (selected) 0.5f else 0f)
        g.stroke = BasicStroke(1.1f * s)
        g.draw(plate)

        val numberFont = NsFonts.display(16f * s, true)
        val nm = g.getFontMetrics(numberFont)
        // The number is centred at 22s+29s, the plate's midpoint. Offsetting the baseline by half
        // of (ascent − descent) centres the glyphs vertically on cy.
        Type.draw(g, world.id.toString(), badge + 29f * s, cy + (nm.ascent - nm.descent) / 2f, numberFont,
            if (selected) Pal.GOLD_HI else Pal.GOLD, Align.CENTER)

        val nameFont = NsFonts.display(19f * s, selected)
        Type.draw(g, world.name, 102f * s, cy - 3f * s, nameFont, if (selected) Pal.IVORY else Pal.PARCH)
        // A blank activity falls back to a label chosen by the pvp flag. The result is cut to 34
        // characters.
        val activity = world.activity.ifBlank { if (world.pvp) "Player vs player" else "Adventure" }
        Type.draw(g, activity.take(34), 102f * s, cy + 17f * s, NsFonts.body(13f * s), Pal.MUTED)

        // The population, ping and type columns sit at 43%, 63% and 79% of the row width.
        val populationX = w * 0.43f
        Ornament.populationBar(g, populationX, cy + 6f * s, 110f * s, world.players)
        Type.draw(
            g,
            when {
                // Offline takes precedence over the count. A negative player count shows a dash.
                !world.available -> "Offline"
                world.players >= 0 -> "${world.players} online"
                else -> "—"
            },
            populationX, cy - 4f * s, NsFonts.body(14f * s), Pal.IVORY
        )

        val pingX = w * 0.63f
        Ornament.signal(g, pingX, cy + 7f * s, world.ping)
        // A ping outside 0..999 shows a dash, and negative values fall in that range.
        Type.draw(g, if (world.ping in 0..999) "${world.ping} ms" else "—", pingX + 26f * s, cy + 6f * s,
            NsFonts.body(14f * s), Pal.IVORY)

        val typeX = w * 0.79f
        if (world.members) {
            Icons.draw(g, Glyph.STAR, typeX, cy - 9f * s, 16f * s, Pal.GOLD)
            Type.draw(g, "Members", typeX + 22f * s, cy + 5f * s, NsFonts.body(14f * s), Pal.PARCH)
        } else {
            Type.draw(g, "Free to play", typeX, cy + 5f * s, NsFonts.body(14f * s), Pal.MUTED)
        }
        // The PvP marker is drawn below the members or free line, in the same column.
        if (world.pvp) {
            Icons.draw(g, Glyph.SKULL, typeX, cy + 9f * s, 15f * s, Pal.RUBY)
            Type.draw(g, "PvP", typeX + 22f * s, cy + 22f * s, NsFonts.body(12f * s), Pal.RUBY)
        }
        g.dispose()
    }
}
