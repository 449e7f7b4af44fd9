package com.obnoria.bot.ui

import com.obnoria.bot.BotUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JMenuItem
import javax.swing.JSplitPane
import javax.swing.SwingUtilities

/**
 * Hosts the bot sidebar next to the game client in a split pane and remembers the sidebar side,
 * width and visibility as well as the window bounds between runs.
 */
class BotWorkspace(
    private val frame: JFrame,
    private val clientPanel: JComponent,
    private val sidebar: BotUI,
) {
    enum class Side(val label: String) {
        LEFT("Left"),
        RIGHT("Right")
    }

    private val split = JSplitPane(JSplitPane.HORIZONTAL_SPLIT).apply {
        isOneTouchExpandable = true
        isContinuousLayout = true
        // A resize weight of 1.0 sends all extra width to the left component, so the right-hand
        // sidebar keeps its width when the window grows; layoutSplit uses 0.0 for the left side.
        resizeWeight = 1.0
        border = null
    }
    /**
     * Captured before layoutSplit sets the size to 0 for a hidden sidebar, so showing it again
     * restores the look-and-feel default.
     */
    private val defaultDividerSize = split.dividerSize

    /** Narrow button shown in place of the hidden sidebar; click it to bring the sidebar back. */
    private val showHandle = JButton().apply {
        toolTipText = "Show bot sidebar"
        putClientProperty("JButton.variant", "borderless")
        putClientProperty("JButton.square", true)
        margin = Insets(0, 0, 0, 0)
        preferredSize = Dimension(HANDLE_WIDTH, 0)
        isFocusable = false
        addActionListener { sidebarVisible = true }
    }

    /** True while we are the ones moving the divider, so it can't be mistaken for the user dragging it. */
    private var applyingLayout = false

    /**
     * The saved width is raised to the minimum so a bad stored value can never give a sidebar
     * narrower than the drag listener would accept.
     */
    private val savedSidebarWidth = UiPreferences.getInt("sidebar.width", DEFAULT_SIDEBAR_WIDTH).coerceAtLeast(MIN_SIDEBAR_WIDTH)
    private val savedWindowBounds = UiPreferences.getRectangle("window.bounds")
    private val savedMaximized = UiPreferences.getBoolean("window.maximized", false)

    var side: Side =
        Side.entries.firstOrNull { it.name == UiPreferences.getString("sidebar.side") } ?: Side.RIGHT
        set(value) {
            if (field == value) return
            field = value
            UiPreferences.put("sidebar.side", value.name)
            layoutSplit()
        }

    var sidebarVisible: Boolean = UiPreferences.getBoolean("sidebar.visible", true)
        set(value) {
            if (field == value) return
            field = value
            UiPreferences.put("sidebar.visible", value)
            layoutSplit()
        }

    /**
     * Kept separately from the divider location because the divider moves whenever the sidebar is
     * hidden, and restoring to a bare pixel count would leave the sidebar at the wrong width after
     * a move to the other side.
     */
    private var sidebarWidth = savedSidebarWidth

    /** Gate for anything that persists. Nothing is saved until the frame has its final bounds. */
    private var persistenceEnabled = false

    fun install() {
        sidebar.workspace = this
        sidebar.minimumSize = Dimension(MIN_SIDEBAR_WIDTH, 0)
        clientPanel.minimumSize = Dimension(MIN_GAME_WIDTH, 0)

        frame.contentPane.add(split, BorderLayout.CENTER)
        layoutSplit()

        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY) {
            // Ignores moves made by layout code, moves while hidden (the divider then sits at the
            // handle width), and events before the pane has a width.
            if (!persistenceEnabled || applyingLayout || !sidebarVisible || split.width == 0) return@addPropertyChangeListener
            val width = currentSidebarWidth()
            // With side RIGHT, a 1200-wide split, divider at 670 and divider size 10, the width is
            // 1200 - 670 - 10 = 520.
            if (width >= MIN_SIDEBAR_WIDTH) {
                sidebarWidth = width
                UiPreferences.put("sidebar.width", width)
            }
        }

        frame.addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) = rememberWindow()
            override fun componentMoved(e: ComponentEvent) = rememberWindow()
        })

        sidebar.dock.extraMenuItems = { workspaceMenuItems() }
    }

    fun onFrameShown() {
        // Only restore saved bounds that still overlap a connected screen.
        if (savedWindowBounds != null && isOnScreen(savedWindowBounds)) {
            frame.bounds = savedWindowBounds
        }
        if (savedMaximized) frame.extendedState = frame.extendedState or Frame.MAXIMIZED_BOTH

        // Validating first gives the split a real width before applyDivider runs, since
        // applyDivider does nothing at width 0.
        frame.validate()
        SwingUtilities.invokeLater {
            applyDivider()
            // Enabled only after the divider is placed, so the placement itself is not saved as a
            // user drag.
            persistenceEnabled = true
            rememberWindow()
            sidebar.dock.restorePopOuts()
        }
    }

    fun resetLayout() {
        UiPreferences.clear("sidebar.")
        UiPreferences.clear("window.")
        // Set before side and sidebarVisible change so the layouts they trigger use the default
        // width.
        sidebarWidth = DEFAULT_SIDEBAR_WIDTH
        sidebar.dock.resetLayout()
        side = Side.RIGHT
        sidebarVisible = true
        layoutSplit()
    }

    fun workspaceMenuItems(): List<JMenuItem> = listOf(
        JMenuItem(if (side == Side.RIGHT) "Move sidebar to the left" else "Move sidebar to the right")
            .apply { addActionListener { side = if (side == Side.RIGHT) Side.LEFT else Side.RIGHT } },
        JMenuItem("Hide sidebar").apply {
            addActionListener { sidebarVisible = false }
        },
        JMenuItem("Reset layout").apply {
            toolTipText = "Restore the default sidebar side, width, tab order and window size"
            addActionListener { resetLayout() }
        }
    )

    private fun layoutSplit() {
        applyingLayout = true
        try {
            // Both components are detached first, because a component can sit on only one side and
            // would otherwise be moved while still attached.
            split.leftComponent = null
            split.rightComponent = null
            val sideComponent: JComponent = if (sidebarVisible) sidebar else showHandle
            showHandle.text = if (side == Side.RIGHT) "◀" else "▶"

            if (side == Side.RIGHT) {
                split.leftComponent = clientPanel
                split.rightComponent = sideComponent
            } else {
                split.leftComponent = sideComponent
                split.rightComponent = clientPanel
            }
            // A zero divider size and a disabled pane keep the hidden state from being dragged
            // open.
            split.dividerSize = if (sidebarVisible) defaultDividerSize else 0
            split.resizeWeight = if (side == Side.RIGHT) 1.0 else 0.0
            split.isEnabled = sidebarVisible
            split.revalidate()
            split.repaint()
        } finally {
            applyingLayout = false
        }
        // Deferred until the revalidation above has run, so the divider is computed from the
        // current split width.
        SwingUtilities.invokeLater { applyDivider() }
    }

    private fun applyDivider() {
        if (split.width == 0) return
        applyingLayout = true
        try {
            val width = if (sidebarVisible) sidebarWidth else HANDLE_WIDTH
            split.dividerLocation =
                if (side == Side.RIGHT) split.width - width - split.dividerSize else width
        } finally {
            applyingLayout = false
        }
    }

    private fun currentSidebarWidth(): Int =
        if (side == Side.RIGHT) split.width - split.dividerLocation - split.dividerSize
        else split.dividerLocation

    private fun rememberWindow() {
        // Events from restoring bounds before persistence is on, or while the frame is hidden, are
        // not saved.
        if (!persistenceEnabled || !frame.isShowing) return
        val maximized = frame.extendedState and Frame.MAXIMIZED_BOTH != 0
        UiPreferences.put("window.maximized", maximized)
        // Remember the shape to restore into, not the maximized rect that replaced it.
        if (!maximized) UiPreferences.put("window.bounds", frame.bounds)
    }

    private fun isOnScreen(r: Rectangle): Boolean =
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .any { it.defaultConfiguration.bounds.intersects(r) }

    private companion object {
        const val DEFAULT_SIDEBAR_WIDTH = 520
        const val MIN_SIDEBAR_WIDTH = 300
        const val MIN_GAME_WIDTH = 400
        const val HANDLE_WIDTH = 18
    }
}
