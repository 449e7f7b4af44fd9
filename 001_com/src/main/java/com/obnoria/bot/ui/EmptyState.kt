/*
 * Centres one secondary-styled label via GridBagLayout, whose default constraints put a lone child
 * in the middle; the message property reads and replaces that label's text.
 */
package com.obnoria.bot.ui

import java.awt.GridBagLayout
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Centre-aligned, muted message shown in place of a panel's content.
 */
class EmptyState(message: String) : JPanel(GridBagLayout()) {

    private val messageLabel: JLabel = label(message, secondary = true).apply {
        horizontalAlignment = SwingConstants.CENTER
    }

    init {
        // Transparent, so the host panel's background shows around the message.
        isOpaque = false
        add(messageLabel)
    }

    var message: String
        get() = messageLabel.text
        set(value) { messageLabel.text = value }
}
