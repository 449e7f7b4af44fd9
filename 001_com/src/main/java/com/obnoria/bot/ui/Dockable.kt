package com.obnoria.bot.ui

import javax.swing.JComponent
import javax.swing.JLabel

/**
 * A tab in the sidebar dock.
 */
class Dockable(
    val id: String,
    title: String,
    val component: JComponent,
    val closable: Boolean = false,
    val tooltip: String? = null,
) {
    /** The label shown inside the tab header. */
    internal val tabLabel = JLabel(title)

    var title: String
        get() = tabLabel.text
        set(value) {
            tabLabel.text = value
            (tabLabel.parent as? JComponent)?.revalidate()
        }
}
