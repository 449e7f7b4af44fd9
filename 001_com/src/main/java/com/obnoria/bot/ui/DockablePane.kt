package com.obnoria.bot.ui

import com.github.weisj.darklaf.components.ClosableTabbedPane
import com.github.weisj.darklaf.components.TabEvent
import com.github.weisj.darklaf.components.TabListener
import java.awt.BorderLayout
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTabbedPane
import javax.swing.SwingUtilities
import javax.swing.Timer

/**
 * Tabbed panel where every tab can be popped out into its own window and docked back
 * again; the tab order, selection and popped-out state are saved to [UiPreferences].
 */
class DockablePane(private val ownerWindow: () -> Window?) : JPanel(BorderLayout()) {

    val tabs: ClosableTabbedPane = ClosableTabbedPane().apply {
        putClientProperty("JTabbedPane.dndEnabled", true)
        tabLayoutPolicy = JTabbedPane.SCROLL_TAB_LAYOUT
    }

    private val dockables = LinkedHashMap<String, Dockable>()
    private val popOuts = HashMap<String, PopOutWindow>()

    /** Set while we programmatically remove tabs so their close event isn't treated as a close(). */
    private var suppressCloseEvents = 0
    /**
     * A single timer with no repeat that is restarted on each change. A burst of tab, selection or
     * pop-out events ends in one save, 300 ms after the last event.
     */
    private val persistTimer = Timer(300) { persistLayout() }.apply { isRepeats = false }

    /** Extra items appended to the per-pane ⋮ menu. */
    var extraMenuItems: () -> List<JMenuItem> = { emptyList() }

    /** Notified whenever a pane is closed. */
    var onClosed: (Dockable) -> Unit = {}

    init {
        add(tabs, BorderLayout.CENTER)

        tabs.addTabListener(object : TabListener {
            override fun tabOpened(e: TabEvent) = schedulePersist()
            override fun tabClosing(e: TabEvent) = Unit
            override fun tabClosed(e: TabEvent) {
                // This is a counter and not a flag, so removals inside one another leave it raised
                // until the outermost one has finished.
                if (suppressCloseEvents > 0) return
                val removed = e.component
                // The check is deferred to the next event-loop turn, because a drag removes the
                // tab and then inserts it again in separate steps.
                SwingUtilities.invokeLater {
                    // The component may have been re-added in the meantime (e.g. by a tab drag);
                    // only treat it as closed if it's really gone.
                    if (tabs.indexOfComponent(removed) != -1) return@invokeLater
                    val dockable = dockables.values.firstOrNull { it.component === removed } ?: return@invokeLater
                    // The tab strip is left by popOut. This skip keeps a floating pane from being
                    // dropped from dockables.
                    if (popOuts.containsKey(dockable.id)) return@invokeLater // dock() handles popped-out panes
                    dockables.remove(dockable.id)
                    onClosed(dockable)
                    schedulePersist()
                }
            }
        })
        tabs.addChangeListener { schedulePersist() }
        tabs.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = maybeShowMenu(e)
            override fun mouseReleased(e: MouseEvent) = maybeShowMenu(e)
            override fun mouseClicked(e: MouseEvent) {
                if (SwingUtilities.isMiddleMouseButton(e)) {
                    val idx = tabs.indexAtLocation(e.x, e.y)
                    // Middle-click closes only panes that are marked closable.
                    if (idx >= 0) dockableAt(idx)?.let { if (it.closable) close(it.id) }
                }
            }
            private fun maybeShowMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val idx = tabs.indexAtLocation(e.x, e.y)
                if (idx < 0) return
                val dockable = dockableAt(idx) ?: return
                // The right-clicked tab is selected first, so the menu acts on the tab that is
                // visibly selected.
                tabs.selectedIndex = idx
                buildMenu(dockable).show(tabs, e.x, e.y)
            }
        })

        // ⋮ always present in the tab strip: pane menu (pop out / dock / extras) or just the
        // extra items when no pane is selected.
        val overflow = flatButton("⋮", "Sidebar menu") { }
        overflow.addActionListener {
            val current = current()
            if (current != null) {
                buildMenu(current).show(overflow, 0, overflow.height)
            } else {
                JPopupMenu().apply {
                    extraMenuItems().forEach { add(it) }
                }.show(overflow, 0, overflow.height)
            }
        }
        tabs.putClientProperty("JTabbedPane.trailingComponent", overflow)
    }

    fun all(): List<Dockable> = dockables.values.toList()
    fun get(id: String): Dockable? = dockables[id]

    fun current(): Dockable? {
        val idx = tabs.selectedIndex
        return if (idx >= 0) dockableAt(idx) else null
    }

    /**
     * Adds a pane. If it already exists, just selects it. [index] positions it in the tab strip
     * (clamped); default appends at the end.
     */
    fun add(dockable: Dockable, select: Boolean = false, index: Int = -1) {
        val existing = dockables[dockable.id]
        // If the id is already present, the new Dockable instance is thrown away. Its component is
        // never added.
        if (existing != null) {
            select(dockable.id)
            return
        }
        dockables[dockable.id] = dockable
        // A negative index appends. Any other index is clamped to 0..tabCount, so index 99 with 3
        // tabs is inserted at 3.
        insertTab(dockable, if (index < 0) tabs.tabCount else index.coerceIn(0, tabs.tabCount))
        if (select) select(dockable.id)
        schedulePersist()
    }

    fun select(id: String) {
        val dockable = dockables[id] ?: return
        // A pane that is popped out has no tab, so selecting it brings its window to the front
        // instead.
        popOuts[id]?.let { it.toFront(); it.requestFocus(); return }
        val idx = tabs.indexOfComponent(dockable.component)
        if (idx >= 0) tabs.selectedIndex = idx
    }

    /** Removes a pane entirely (also closes its popped-out window). */
    fun close(id: String) {
        // The pane leaves dockables first. If a close event fires later, it finds no entry and
        // cannot call onClosed a second time.
        val dockable = dockables.remove(id) ?: return
        popOuts.remove(id)?.discard()
        val idx = tabs.indexOfComponent(dockable.component)
        if (idx >= 0) {
            // Closing events are suppressed during this removal, because close() calls onClosed
            // itself.
            suppressCloseEvents++
            try { tabs.removeTabAt(idx) } finally { suppressCloseEvents-- }
        }
        onClosed(dockable)
        schedulePersist()
    }

    fun isPoppedOut(id: String): Boolean = popOuts.containsKey(id)

    /** Pops a pane out into its own window (removing it from the tab strip). */
    fun popOut(id: String) {
        val dockable = dockables[id] ?: return
        if (popOuts.containsKey(id)) {
            select(id)
            return
        }
        val idx = tabs.indexOfComponent(dockable.component)
        if (idx >= 0) {
            suppressCloseEvents++
            try { tabs.removeTabAt(idx) } finally { suppressCloseEvents-- }
        }
        // The window's own close callback docks the pane, so closing the window never loses the
        // pane.
        val window = PopOutWindow(dockable, ownerWindow()) { dock(id) }
        popOuts[id] = window
        window.isVisible = true
        UiPreferences.put("popout.$id.open", true)
        schedulePersist()
    }

    /** Docks a popped-out pane back into the tab strip, restoring its last dock position. */
    fun dock(id: String) {
        val dockable = dockables[id] ?: return
        // This does nothing unless the pane is popped out at the moment.
        val window = popOuts.remove(id) ?: return
        window.discard()
        UiPreferences.put("popout.$id.open", false)
        insertTab(dockable, dockIndexFor(id))
        select(id)
        schedulePersist()
    }

    /** Docks every popped-out pane back into the tab strip. */
    fun dockAll() {
        // The keys are copied first, because dock() removes entries from popOuts while the loop
        // runs.
        for (id in popOuts.keys.toList()) dock(id)
    }

    /** Restores the saved tab order and the previously selected pane. */
    fun restoreLayout() {
        val savedOrder = UiPreferences.getList("tabs.order")
        if (savedOrder.isNotEmpty()) {
            // Ids that are saved but not registered are dropped. Registered panes that are missing
            // from the saved order keep their order of registration and go at the end.
            val ordered = savedOrder.mapNotNull { dockables[it] } +
                    dockables.values.filter { it.id !in savedOrder }
            suppressCloseEvents++
            try {
                // Every tab is rebuilt with close events suppressed, so the reordering is not
                // taken as the user closing panes.
                tabs.removeAll()
                ordered.forEach { insertTab(it, tabs.tabCount) }
            } finally {
                suppressCloseEvents--
            }
        }
        UiPreferences.getString("tabs.selected")?.let { select(it) }
    }

    /** Pops out every pane that was floating last run; call after panes are registered + restored. */
    fun restorePopOuts() {
        // The keys are copied first, because popOut goes through the map and changes pane state.
        for (id in dockables.keys.toList()) {
            if (UiPreferences.getBoolean("popout.$id.open", false)) popOut(id)
        }
    }

    fun resetLayout() {
        dockAll()
        // Both prefixes are cleared after docking, because dock() writes popout.<id>.open = false
        // again.
        UiPreferences.clear("tabs.")
        UiPreferences.clear("popout.")
    }

    // --- internals ---

    private fun insertTab(dockable: Dockable, index: Int) {
        tabs.insertTab(dockable.title, null, dockable.component, dockable.tooltip, index)
        tabs.setTabComponentAt(index, dockable.tabLabel)
        tabs.setTabClosable(index, dockable.closable)
    }

    private fun dockableAt(index: Int): Dockable? {
        val component = tabs.getComponentAt(index)
        return dockables.values.firstOrNull { it.component === component }
    }

    /** Where to re-insert a docking pane: keep its saved relative order among the docked panes. */
    private fun dockIndexFor(id: String): Int {
        // If nothing has been saved yet, the order of registration is used as a fallback.
        val order = UiPreferences.getList("tabs.order").ifEmpty { dockables.keys.toList() }
        val pos = order.indexOf(id)
        // An id that is not in the order is appended at the end.
        if (pos < 0) return tabs.tabCount
        // Put it right after the nearest currently-docked pane that precedes it in the saved order.
        for (i in pos - 1 downTo 0) {
            val prev = dockables[order[i]] ?: continue
            val prevIdx = tabs.indexOfComponent(prev.component)
            if (prevIdx >= 0) return prevIdx + 1
        }
        return 0
    }

    private fun buildMenu(dockable: Dockable): JPopupMenu {
        val menu = JPopupMenu()
        if (popOuts.containsKey(dockable.id)) {
            menu.add(JMenuItem("Dock \"${dockable.title}\" back into sidebar").apply { addActionListener { dock(dockable.id) } })
        } else {
            menu.add(JMenuItem("Pop out \"${dockable.title}\" into a window").apply { addActionListener { popOut(dockable.id) } })
        }
        if (dockable.closable) {
            menu.add(JMenuItem("Close \"${dockable.title}\"").apply { addActionListener { close(dockable.id) } })
        }
        if (popOuts.isNotEmpty()) {
            menu.add(JMenuItem("Dock all windows").apply { addActionListener { dockAll() } })
        }
        val extra = extraMenuItems()
        if (extra.isNotEmpty()) {
            menu.addSeparator()
            extra.forEach { menu.add(it) }
        }
        return menu
    }

    private fun schedulePersist() {
        persistTimer.restart()
    }

    private fun persistLayout() {
        // Only tabs backed by a registered Dockable are saved.
        val docked = (0 until tabs.tabCount).mapNotNull { dockableAt(it)?.id }
        // Panes that are popped out keep their earlier place in the saved order, and panes popped
        // out for the first time go last. This lets dockIndexFor put a pane back between its old
        // neighbours, for example saved [a, b, c] with b floating gives docked [a, c] + [b].
        val floating = UiPreferences.getList("tabs.order").filter { it in popOuts } + popOuts.keys.filter { it !in UiPreferences.getList("tabs.order") }
        UiPreferences.put("tabs.order", docked + floating.distinct())
        // When no tab is selected, the selection saved before is kept.
        current()?.let { UiPreferences.put("tabs.selected", it.id) }
    }

}
