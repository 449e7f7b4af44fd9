/*
 * Builds a password field from shared FieldChrome painting, plus an eye toggle that switches
 * between masked and plain text and a CAPS LOCK badge. Mouse listeners treat the rightmost 42 *
 * uiScale pixels as the eye's hit zone, flip the echo character there and repaint. paintComponent
 * layers the output in order: chrome behind, the field's own text, chrome in front, the eye, then
 * the badge. Everything is drawn under the chrome's reveal alpha.
 */
package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Toolkit
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.JPasswordField
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The password field: engraved etched-well chrome (the shared [FieldChrome]), a gilded eye toggle
 * (peek / re-mask), and an amber CAPS LOCK note when the caps lock is on.
 */
class NsPasswordField(placeholder: String) : JPasswordField() {
    val chrome = FieldChrome(this, Glyph.LOCK, placeholder)
    private var revealed = false
    private var overEye = false

    init {
        isOpaque = false
        echoChar = '•'
        foreground = Pal.IVORY
        caretColor = Pal.GOLD_HI
        selectedTextColor = Pal.INK
        selectionColor = Pal.GOLD
        // The 46 passed here is passed again in rescale; the two calls must stay in sync.
        border = chrome.insets(1f, 46f)

        val reactor = object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { chrome.hovering = true }
            override fun mouseExited(e: MouseEvent) {
                chrome.hovering = false
                overEye = false
                cursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR)
            }
            override fun mouseMoved(e: MouseEvent) {
                // mousePressed uses the same hit test; a repaint happens only when the hover state
                // over the eye changes.
                val isEye = e.x > width - 42 * chrome.uiScale
                if (isEye != overEye) {
                    overEye = isEye
                    cursor = Cursor.getPredefinedCursor(if (isEye) Cursor.HAND_CURSOR else Cursor.TEXT_CURSOR)
                    repaint()
                }
            }
            override fun mousePressed(e: MouseEvent) {
                if (e.x > width - 42 * chrome.uiScale) {
                    revealed = !revealed
                    // An echo character of 0 makes JPasswordField show its plain text.
                    echoChar = if (revealed) 0.toChar() else '•'
                    e.consume()
                    repaint()
                }
            }
        }
        addMouseListener(reactor)
        addMouseMotionListener(reactor)
    }

    /** Rescales the chrome and the themed caret width. */
    fun rescale(s: Float) {
        chrome.uiScale = s
        border = chrome.insets(s, 46f)
        // Swing's caret reads caretWidth from this client property. At s = 1.5 the width is 2.4,
        // which rounds to 2; max keeps it at least 1 pixel.
        putClientProperty("caretWidth", max(1, (1.6f * s).roundToInt()))
    }

    /** Re-mask the field. */
    fun conceal() {
        // Also resets the icon, which paints as EYE again on the next repaint.
        revealed = false
        echoChar = '•'
    }

    override fun paintComponent(graphics: Graphics) {
        val g = graphics.create() as Graphics2D
        // The composite is set before any drawing, so the chrome, the text and the badge all fade
        // together.
        val rev = chrome.reveal().coerceIn(0f, 1f)
        if (rev < 1f) {
            g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, rev)
        }
        chrome.paintBehind(g)
        // super paints the text between the two chrome layers, so the text sits over the well.
        super.paintComponent(g)

        val p = password
        val empty = p.isEmpty()
        // getPassword returns a new array, which is needed here only for the emptiness test, so it
        // is zeroed right after.
        p.fill('\u0000')
        chrome.paintFront(g, empty)

        // gilded eye toggle (right)
        val s = chrome.uiScale
        val eyeSize = 18f * s
        Icons.draw(
            g, if (revealed) Glyph.EYE_OFF else Glyph.EYE, width - 32f * s, (height - eyeSize) / 2f,
            eyeSize, if (overEye) Pal.GOLD_HI else Pal.a(Pal.GOLD_MID, 0.85f), 1.6f,
        )

        // CAPS LOCK note
        val capsOn = isFocusOwner && runCatching {
            // getLockingKeyState can throw UnsupportedOperationException on some platforms; that
            // case counts as caps off.
            Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK)
        }.getOrDefault(false)
        if (capsOn) {
            // The floor of 9 applies when s < 0.9; at s = 0.8 the size is 9, not 8.
            val f = NsFonts.label(max(9f, 10f * s), bold = true, tracking = 0.12f)
            val tw = Type.width(g, "CAPS LOCK", f)
            // The badge spans tw + 12s, so its right edge lands at width - 44s, just left of the
            // eye drawn from width - 32s.
            val bx = width - 44f * s - tw - 12f * s
            val by = height / 2f - 9f * s
            g.color = Color(70, 46, 8, 220)
            g.fill(RoundRectangle2D.Float(bx, by, tw + 12f * s, 18f * s, 6f * s, 6f * s))
            g.color = Pal.AMBER
            g.stroke = BasicStroke(0.8f * s)
            g.draw(RoundRectangle2D.Float(bx, by, tw + 12f * s, 18f * s, 6f * s, 6f * s))
            Type.draw(g, "CAPS LOCK", bx + 6f * s, by + 13f * s, f, Pal.AMBER)
        }
        g.dispose()
    }
}
