/*
 * Single-line text field that hands its border insets, hover state and decoration painting to a
 * FieldChrome built around it. Mouse enter and exit flip chrome.hovering. rescale must run
 * whenever the UI scale changes so the chrome, insets and caret width stay in step. Painting goes
 * chrome behind, then the text, then chrome in front.
 */
package com.obnoria.pregame

import java.awt.AlphaComposite
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JTextField

import kotlin.math.roundToInt

/** Enchanted single-line field. All chrome lives in the inset ring painted by [FieldChrome]. */
class NsTextField(glyph: Glyph?, placeholder: String) : JTextField() {

    val chrome = FieldChrome(this, glyph, placeholder)

    init {
        isOpaque = false
        foreground = Pal.IVORY
        caretColor = Pal.GOLD_HI
        selectedTextColor = Pal.INK
        selectionColor = Pal.GOLD
        // Insets start at scale 1 until rescale is called.
        border = chrome.insets(1f)
        addMouseListener(object : MouseAdapter() {
            override fun mouseEntered(e: MouseEvent) { chrome.hovering = true }
            override fun mouseExited(e: MouseEvent) { chrome.hovering = false }
        })
    }

    fun rescale(s: Float) {
        chrome.uiScale = s
        border = chrome.insets(s)
        // DefaultCaret reads this client property; at scale 2 the width is round(3.2) = 3, and
        // never less than 1.
        putClientProperty("caretWidth", maxOf(1, (1.6f * s).roundToInt()))
    }

    override fun paintComponent(graphics: Graphics) {
        // A copy is used so the composite change stays off the caller's Graphics; it is disposed
        // at the end.
        val g = graphics.create() as Graphics2D
        // Reveal-in fade: alpha the whole component.
        val r = chrome.reveal().coerceIn(0f, 1f)
        // The composite only changes mid-fade; at r = 1 normal painting is left alone.
        if (r < 1f) g.composite = java.awt.AlphaComposite.SrcOver.derive(r)
        chrome.paintBehind(g)
        super.paintComponent(g) // the text, via our foreground/selection colours
        val empty = text.isEmpty()
        chrome.paintFront(g, empty)
        g.dispose()
    }
}
