package com.obnoria.bot.ui

import java.awt.BorderLayout
import java.awt.Component
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.JToggleButton
import javax.swing.border.Border

/** A rounded "card" border used to lift grouped controls off the panel background. */
fun cardBorder(): Border {
    // The line border's rounded flag is on, and the 8px empty inner border keeps content clear of
    // the rounded edge.
    return BorderFactory.createCompoundBorder(
        BorderFactory.createLineBorder(Palette.border, 1, true),
        BorderFactory.createEmptyBorder(8, 8, 8, 8)
    )
}

/**
 * Only non-default options change the label; with all defaults it keeps the look-and-feel font and
 * colour.
 */
fun label(
    text: String,
    secondary: Boolean = false,
    bold: Boolean = false,
    size: Float? = null
): JLabel {
    val l = JLabel(text)
    if (secondary) l.foreground = Palette.secondaryText
    var f = l.font
    if (bold) f = f.deriveFont(Font.BOLD)
    // deriveFont(Float) changes only the size, so a bold style applied just before is kept.
    if (size != null) f = f.deriveFont(size)
    l.font = f
    return l
}

/** A small secondary caption rendered in bold uppercase. */
fun sectionHeader(text: String): JLabel =
    label(text.uppercase(), secondary = true, bold = true, size = 11f).apply {
        border = BorderFactory.createEmptyBorder(6, 0, 2, 0)
    }

fun button(text: String, tooltip: String? = null, action: () -> Unit): JButton {
    val b = JButton(text)
    b.toolTipText = tooltip
    b.addActionListener { action() }
    return b
}

// Flat, borderless, non-focusable button with a tight margin.
fun flatButton(text: String, tooltip: String? = null, action: () -> Unit): JButton {
    val b = button(text, tooltip, action)
    // These client properties are read by FlatLaf; other look-and-feels ignore them and draw a
    // normal button.
    b.putClientProperty("JButton.variant", "borderless")
    b.putClientProperty("JButton.square", true)
    b.margin = Insets(2, 4, 2, 4)
    // Not focusable, so clicking it leaves keyboard focus where it was.
    b.isFocusable = false
    return b
}

/**
 * A labelled on/off switch rendered as a FlatLaf slider toggle.
 */
fun toggleSwitch(
    text: String,
    selected: Boolean,
    tooltip: String? = null,
    onChange: (Boolean) -> Unit
): JToggleButton {
    val b = JToggleButton(text, selected)
    b.putClientProperty("JToggleButton.variant", "slider")
    b.toolTipText = tooltip
    b.isFocusable = false
    // Reads isSelected inside the listener, after the click has toggled it, so onChange gets the
    // new state.
    b.addActionListener { onChange(b.isSelected) }
    return b
}

/** A FlatLaf "search" styled text field with a clear affordance and placeholder. */
fun searchField(placeholder: String, columns: Int = 12): JTextField {
    val f = JTextField(columns)
    f.putClientProperty("JTextField.variant", "search")
    f.putClientProperty("JTextField.showClear", true)
    // FlatLaf draws this as placeholder text only while the field is empty; the tooltip repeats it
    // for when it is hidden.
    f.putClientProperty("JTextComponent.defaultText", placeholder)
    f.toolTipText = placeholder
    return f
}

fun JComponent.padded(top: Int, left: Int, bottom: Int, right: Int): JComponent {
    // Replaces any existing border rather than adding to it.
    border = BorderFactory.createEmptyBorder(top, left, bottom, right)
    return this
}

/**
 * A horizontal control row that wraps onto a new line instead of overflowing once
 * the components outgrow the available width. Left-aligned.
 */
fun toolbarRow(vararg components: Component): JPanel {
    // Non-opaque so the parent's background (for example a card) shows through the row.
    val p = JPanel(WrapLayout(FlowLayout.LEFT, 6, 2)).apply { isOpaque = false }
    components.forEach { p.add(it) }
    return p
}

/**
 * A header row with a label-ish [left] that absorbs slack and right-aligned action
 * [right] components.
 */
fun headerRow(left: Component, vararg right: Component): JPanel {
    val p = JPanel(BorderLayout(6, 0)).apply { isOpaque = false }
    p.add(left, BorderLayout.CENTER)
    // With no right components the EAST slot stays empty and left takes the full width.
    if (right.isNotEmpty()) {
        val east = JPanel(FlowLayout(FlowLayout.RIGHT, 6, 0)).apply { isOpaque = false }
        right.forEach { east.add(it) }
        p.add(east, BorderLayout.EAST)
    }
    return p
}

/**
 * Makes a [JScrollPane] tidy inside a panel: removes the scroll pane and viewport
 * borders and raises the scroll unit increment.
 */
fun JScrollPane.tidy(): JScrollPane {
    border = null
    viewportBorder = null
    // Raised from Swing's small default so one wheel notch moves 24 pixels.
    verticalScrollBar.unitIncrement = 24
    horizontalScrollBar.unitIncrement = 24
    return this
}

/** [JScrollPane.tidy] called as a function. */
@JvmName("tidyPane")
fun tidy(pane: JScrollPane): JScrollPane = pane.tidy()

/** [JComponent.padded] called as a function. */
@JvmName("paddedComponent")
fun padded(component: JComponent, top: Int, left: Int, bottom: Int, right: Int): JComponent =
    component.padded(top, left, bottom, right)
