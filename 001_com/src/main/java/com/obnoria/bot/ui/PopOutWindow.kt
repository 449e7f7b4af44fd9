/*
 * Shows a dockable's component in a modeless dialog under a header band with its title and a
 * "Dock" button. Both that button and the window's close box call onDock, leaving the docking
 * itself to the caller. Every move or resize saves the dialog's bounds under a key built from the
 * dockable's id, and later dialogs for the same id reuse them. After discard, bounds are no longer
 * recorded.
 */
package com.obnoria.bot.ui

import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JDialog
import javax.swing.WindowConstants

/**
 * A dialog hosting a popped-out [Dockable]. Closing it or pressing "Dock"
 * asks for the panel to be docked again; its bounds are remembered per
 * dockable.
 */
internal class PopOutWindow(
    private val dockable: Dockable,
    owner: Window?,
    private val onDock: () -> Unit,
) : JDialog(owner, dockable.title) {

    init {
        // The X on the dialog docks the widget back rather than closing it.
        defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
        modalityType = Dialog.ModalityType.MODELESS
        contentPane.layout = BorderLayout()

        contentPane.add(headerRow(
            label(dockable.title, bold = true).padded(0, 6, 0, 0),
            button("Dock", "Return this panel to the sidebar") { onDock() },
        ).apply {
            border = BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Palette.border),
                BorderFactory.createEmptyBorder(4, 4, 4, 4))
            background = Palette.headerBackground
            isOpaque = true
        }, BorderLayout.NORTH)
        contentPane.add(dockable.component, BorderLayout.CENTER)

        minimumSize = Dimension(280, 200)
        // Saved bounds are reused only if they still touch a connected screen; otherwise the
        // dialog opens at 460×560, centred on the owner.
        val saved = UiPreferences.getRectangle("popout.${dockable.id}.bounds")
        if (saved != null && isOnScreen(saved)) {
            bounds = saved
        } else {
            size = Dimension(460, 560)
            setLocationRelativeTo(owner)
        }
        addWindowListener(object : WindowAdapter() {
            override fun windowClosing(e: WindowEvent) = onDock()
        })
        addComponentListener(object : ComponentAdapter() {
            override fun componentMoved(e: ComponentEvent) = remember()
            override fun componentResized(e: ComponentEvent) = remember()
        })
    }

    private var discarded = false

    /**
     * Skips hidden or discarded dialogs so that only bounds the user could see are stored.
     */
    private fun remember() {
        if (!discarded && isShowing) UiPreferences.put("popout.${dockable.id}.bounds", bounds)
    }

    /** Releases the dockable's component and closes the dialog. */
    fun discard() {
        discarded = true
        // Detaches the dockable's component before disposal so the caller can put it back in the
        // sidebar.
        contentPane.remove(dockable.component)
        dispose()
    }

    /**
     * Any overlap with a device's bounds counts, so a window that is mostly off-screen is still
     * accepted.
     */
    private fun isOnScreen(r: Rectangle): Boolean =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .any { it.defaultConfiguration.bounds.intersects(r) }
}
