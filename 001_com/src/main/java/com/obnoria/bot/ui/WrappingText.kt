package com.obnoria.bot.ui

import java.awt.Rectangle
import javax.swing.JComponent
import javax.swing.JScrollPane
import javax.swing.JTextArea
import javax.swing.SwingUtilities
import javax.swing.text.DefaultCaret

/**
 * A read-only, non-scrolling text area that wraps to the width its parent gives it
 * and grows in height to fit.
 */
class WrappingText(text: String = "") : JTextArea(text) {
    init {
        lineWrap = true
        wrapStyleWord = true
        isEditable = false
        isFocusable = false
        isOpaque = false
        border = null
        cursor = null
        (caret as? DefaultCaret)?.updatePolicy = DefaultCaret.NEVER_UPDATE
    }

    /** Never asks an enclosing viewport to scroll to this component. */
    override fun scrollRectToVisible(aRect: Rectangle) {}

    override fun setBounds(x: Int, y: Int, w: Int, h: Int) {
        // Compared before super.setBounds, which updates width.
        val widthChanged = w != width
        super.setBounds(x, y, w, h)
        // Once the viewport hands us a real width, relay out the enclosing scroller so
        // the now-known preferred height takes effect.
        if (widthChanged) {
            // Deferred so revalidation runs after the current layout pass ends, not inside it.
            SwingUtilities.invokeLater {
                // Falls back to the direct parent when not inside a JScrollPane.
                val host = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, this)
                    ?: parent
                (host as? JComponent)?.revalidate() ?: parent?.revalidate()
            }
        }
    }
}
