package com.obnoria.bot.ui

import javax.swing.BoxLayout

/**
 * A [ScrollableColumn] that stacks its children vertically with a BoxLayout.
 */
open class VerticalListPanel : ScrollableColumn() {
    init {
        // The layout needs this panel as its target, so it is set in init, not passed to a
        // constructor.
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }
}
