package com.obnoria.bot.ui

import java.awt.Component
import java.awt.Dimension
import javax.swing.JPanel

/**
 * Base panel for a section: left-aligned, stretching horizontally but keeping its preferred height.
 */
open class CardPanel : JPanel() {

    init {
        alignmentX = Component.LEFT_ALIGNMENT
    }

    /**
     * A card takes all the width it is given but only its preferred height, so a
     * [javax.swing.BoxLayout] gives each card exactly the room it asked for vertically.
     */
    override fun getMaximumSize(): Dimension = Dimension(Int.MAX_VALUE, preferredSize.height)
}
