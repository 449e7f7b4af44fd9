package com.obnoria.bot.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

/**
 * The spacing scale.
 */
object Spacing {
    /**
     * Gap between neighbouring elements.
     */
    const val GAP = 6
    /**
     * Inset around panel content.
     */
    const val PANEL = 8

    /** Standard padding around a panel's content. */
    fun panelBorder(): Border = BorderFactory.createEmptyBorder(PANEL, PANEL, PANEL, PANEL)
}
