package com.obnoria.bot.ui

import com.obnoria.bot.scripts.Script
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.ScriptLoadException
import com.obnoria.bot.scripts.ScriptMetadata
import com.obnoria.bot.scripts.ScriptRepository
import com.obnoria.bot.scripts.getScriptsDirectory
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.Component
import java.awt.Desktop
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridLayout
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class ScriptsPanel(
    private val openSettings: (ScriptMetadata, Script) -> Unit,
    private val onInstanceReplaced: (ScriptMetadata, Script) -> Unit = { _, _ -> },
) : JPanel(BorderLayout()) {

    private companion object {
        const val ALL_CATEGORIES = "All categories"
    }

    private val search = searchField("Search by name or author", 14)
    private val categoryFilter = JComboBox<String>()
    private val statusFilter = JComboBox(arrayOf("All", "Running", "Stopped"))
    private val stopAllButton: JButton
    private val updateButton: JButton

    private val list = VerticalListPanel().apply { isOpaque = false }
    private val emptyState = EmptyState("No scripts found")
    private val centerLayout = CardLayout()
    private val center = JPanel(centerLayout)

    private val cards = LinkedHashMap<String, ScriptCard>()
    private val compiling = HashSet<String>()

    // Non-repeating: every keystroke restarts the 200 ms wait, so typing "auth" quickly causes one
    // rebuild, not four.
    private val rebuildDebounce = Timer(200) { rebuild() }.apply { isRepeats = false }

    val runningCount: Int
        get() = ScriptExecutor.scripts.values.count { it.running }

    private var lastRunningSet: Set<String> = emptySet()

    // Filling or restoring the combo boxes fires their action listeners. This flag stops those
    // programmatic changes from being saved as preferences or queuing a rebuild.
    private var restoringFilters = false

    init {
        border = Spacing.panelBorder()

        stopAllButton = button("Stop all", "Stop every running script") {
            ScriptExecutor.scripts.values
                .mapNotNull { it.runningClass() }
                .forEach { ScriptExecutor.deactivate(it) }
            refreshCards()
        }

        updateButton = button("Update scripts", "Fetch the latest scripts from GitLab, then reload") {
            updateScripts()
        }

        val filters = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)

            add(headerRow(search).apply { alignmentX = Component.LEFT_ALIGNMENT })
            add(Box.createVerticalStrut(6))
            add(toolbarRow(label("Category", secondary = true), categoryFilter, label("Status", secondary = true), statusFilter)
                .apply { alignmentX = Component.LEFT_ALIGNMENT })
            add(toolbarRow(
                button("Reload scripts", "Reload every script from disk, including .kts files") { reloadScripts() },
                updateButton,
                stopAllButton,
                button("Open scripts folder", "Open the scripts folder in your file manager") { openScriptsFolder() },
            ).apply { alignmentX = Component.LEFT_ALIGNMENT })
        }
        add(filters, BorderLayout.NORTH)

        center.isOpaque = false
        center.add(tidy(JScrollPane(list)).apply {
            horizontalScrollBarPolicy = javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            viewport.isOpaque = false
            isOpaque = false
        }, "list")
        center.add(emptyState, "empty")
        add(center, BorderLayout.CENTER)

        search.document.addDocumentListener(object : DocumentListener {
            override fun insertUpdate(e: DocumentEvent) = rebuildDebounce.restart()
            override fun removeUpdate(e: DocumentEvent) = rebuildDebounce.restart()
            override fun changedUpdate(e: DocumentEvent) = rebuildDebounce.restart()
        })
        categoryFilter.addActionListener { if (!restoringFilters) { persistFilters(); rebuildDebounce.restart() } }
        statusFilter.addActionListener { if (!restoringFilters) { persistFilters(); rebuildDebounce.restart() } }

        populateCategories()
        restoreFilters()
        rebuild()

        // invokeLater keeps the combo and list updates on the event thread, whichever thread fires
        // the reload listener.
        ScriptExecutor.addReloadListener {
            SwingUtilities.invokeLater {
                populateCategories()
                rebuild()
            }
        }

        // Ticks every second so runtimes stay current and start or stop changes made elsewhere are
        // noticed.
        Timer(1000) { refreshCards() }.start()
    }

    private fun populateCategories() {
        restoringFilters = true
        try {
            val previous = categoryFilter.selectedItem as? String
            categoryFilter.removeAllItems()
            categoryFilter.addItem(ALL_CATEGORIES)
            ScriptExecutor.scripts.values.map { it.category }.distinct()
                .sortedBy { it.readableName }
                .forEach { categoryFilter.addItem(it.readableName) }
            // Keeps the user's category if it still exists after a reload; otherwise falls back to
            // all categories.
            categoryFilter.selectedItem = if (previous != null && hasItem(categoryFilter, previous)) previous else ALL_CATEGORIES
        } finally {
            restoringFilters = false
        }
    }

    private fun hasItem(combo: JComboBox<String>, item: String): Boolean =
        (0 until combo.itemCount).any { combo.getItemAt(it) == item }

    private fun restoreFilters() {
        restoringFilters = true
        try {
            // A stored value is applied only if it matches a current item, so a category that no
            // longer exists is ignored.
            UiPreferences.getString("scripts.category")?.takeIf { hasItem(categoryFilter, it) }
                ?.let { categoryFilter.selectedItem = it }
            UiPreferences.getString("scripts.status")?.takeIf { hasItem(statusFilter, it) }
                ?.let { statusFilter.selectedItem = it }
        } finally {
            restoringFilters = false
        }
    }

    private fun persistFilters() {
        UiPreferences.put("scripts.category", categoryFilter.selectedItem)
        UiPreferences.put("scripts.status", statusFilter.selectedItem)
    }

    private fun reloadScripts() {
        try {
            println("Reloading scripts...")
            ScriptExecutor.loadScripts()
            populateCategories()
            rebuild()
            JOptionPane.showMessageDialog(
                this,
                "Loaded ${ScriptExecutor.scripts.size} script(s).",
                "Scripts reloaded",
                JOptionPane.INFORMATION_MESSAGE
            )
        } catch (e: Exception) {
            e.printStackTrace()
            JOptionPane.showMessageDialog(
                this,
                "Failed to reload scripts:\n${e.message}",
                "Reload failed",
                JOptionPane.ERROR_MESSAGE
            )
        }
    }

    private fun updateScripts() {
        updateButton.isEnabled = false
        // Rebuilds before the sync starts so an empty list can show the "Updating scripts" message
        // while ScriptRepository.syncing is set.
        rebuild()
        ScriptRepository.syncAsync { outcome ->
            println(outcome.message)
            try {
                ScriptExecutor.loadScripts()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The sync callback is not assumed to run on the event thread, so the button and
            // dialog are handled through invokeLater.
            SwingUtilities.invokeLater {
                updateButton.isEnabled = true
                JOptionPane.showMessageDialog(
                    this,
                    outcome.message,
                    "Update scripts",
                    if (outcome.ok) JOptionPane.INFORMATION_MESSAGE else JOptionPane.ERROR_MESSAGE
                )
            }
        }
    }

    private fun openScriptsFolder() {
        try {
            val dir = getScriptsDirectory()
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir)
            } else {
                JOptionPane.showMessageDialog(
                    this,
                    "Scripts folder:\n${dir.absolutePath}",
                    "Scripts folder",
                    JOptionPane.INFORMATION_MESSAGE
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Applies the search text to name and author, case-insensitively, and also applies the
    // category and status filters. Results are sorted with running scripts first, then favourites,
    // then by name. For example, a stopped favourite "B" comes before a stopped "A".
    private fun visibleScripts(): List<ScriptMetadata> {
        val query = search.text.trim().lowercase()
        val category = categoryFilter.selectedItem as? String ?: ALL_CATEGORIES
        val status = statusFilter.selectedItem as? String ?: "All"

        return ScriptExecutor.scripts.values
            .filter { script ->
                val running = script.running
                (query.isBlank() ||
                        script.name.lowercase().contains(query) ||
                        script.author.lowercase().contains(query)) &&
                        (category == ALL_CATEGORIES || script.category.readableName == category) &&
                        when (status) {
                            "Running" -> running
                            "Stopped" -> !running
                            else -> true
                        }
            }
            .sortedWith(
                compareByDescending<ScriptMetadata> { it.running }
                    .thenByDescending { ScriptFavorites.contains(it.className) }
                    .thenBy { it.name }
            )
    }

    // Discards and recreates every card. Six-pixel struts go only between cards, so 3 cards get 2
    // struts. The trailing glue keeps the cards packed at the top.
    fun rebuild() {
        val scripts = visibleScripts()

        list.removeAll()
        cards.clear()
        scripts.forEachIndexed { index, script ->
            val card = ScriptCard(script)
            cards[script.id] = card
            if (index > 0) {
                list.add(Box.createVerticalStrut(6))
            }
            list.add(card)
        }
        list.add(Box.createVerticalGlue())
        // Records the running set that this layout was built from, so the next refreshCards tick
        // does not trigger a second rebuild for the same state.
        lastRunningSet = runningClasses()

        // Message priority: an ongoing sync first, then no scripts loaded at all, then nothing
        // matching the filters.
        if (scripts.isEmpty()) {
            emptyState.message = (
                when {
                    ScriptRepository.syncing -> "Updating scripts from GitLab..."
                    ScriptExecutor.scripts.isEmpty() ->
                        "<html><center>No scripts loaded.<br>Press Update scripts to fetch the public ones,<br>" +
                        "or drop .kts or .jar files into<br>${getScriptsDirectory().absolutePath}<br>" +
                        "and press Reload scripts.</center></html>"
                    else -> "No scripts match the current filters."
                }
            )
            centerLayout.show(center, "empty")
        } else {
            centerLayout.show(center, "list")
        }
        list.revalidate()
        list.repaint()
    }

    private fun runningClasses(): Set<String> =
        ScriptExecutor.scripts.values.filter { it.running }.map { it.id }.toSet()

    // A change in which scripts are running alters the sort order and the Status filter result, so
    // it needs a full rebuild. Otherwise only the labels and runtimes are refreshed in place.
    private fun refreshCards() {
        val running = runningClasses()
        if (running != lastRunningSet) {
            lastRunningSet = running
            rebuild()
            return
        }
        cards.values.forEach { it.refresh() }
        stopAllButton.isEnabled = running.isNotEmpty()
        // The label shows the count, for example "Stop all (3)", and the button is disabled when
        // nothing is running.
        stopAllButton.text = if (running.isEmpty()) "Stop all" else "Stop all (${running.size})"
    }

    private inner class ScriptCard(private val metadata: ScriptMetadata) : CardPanel() {
        private val starButton = flatButton("\u2606", null) {
            ScriptFavorites.toggle(metadata.className)
            // Favourites affect the sort order, so the whole list is rebuilt.
            rebuild()
        }
        private val statusLabel = label("", size = 11f)
        private val toggleButton = JButton().apply {
            preferredSize = Dimension(96, 28)
            addActionListener { toggle() }
        }
        /**
         * Only configurable scripts get a Settings button; the grid then holds just the toggle.
         */
        private val settingsButton: JButton? = if (metadata.configurable) {
            JButton("Settings").apply {
                preferredSize = Dimension(96, 28)
                toolTipText = "Configure this script"
                addActionListener {
                    whenCompiled {
                        try {
                            openSettings(metadata, ScriptInstances.current(metadata))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        } else {
            null
        }

        init {
            layout = BorderLayout(6, 0)
            border = cardBorder()
            background = Palette.cardBackground
            isOpaque = true

            starButton.font = starButton.font.deriveFont(16f)

            add(JPanel(BorderLayout()).apply { isOpaque = false }.also { it.add(starButton, BorderLayout.NORTH) }, BorderLayout.WEST)

            add(JPanel().apply {
                isOpaque = false
                layout = BoxLayout(this, BoxLayout.Y_AXIS)

                add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
                    isOpaque = false
                    alignmentX = Component.LEFT_ALIGNMENT
                    add(label(metadata.name, bold = true, size = 14f))
                    add(label("v${metadata.version}", secondary = true, size = 11f))
                })

                add(label("by ${metadata.author}  ·  ${metadata.category.readableName}",
                    secondary = true, size = 11f).apply { alignmentX = Component.LEFT_ALIGNMENT })

                if (metadata.description.isNotBlank()) {
                    add(Box.createVerticalStrut(4))
                    add(WrappingText(metadata.description).apply {
                        alignmentX = Component.LEFT_ALIGNMENT
                        foreground = Palette.text
                    })
                }

                add(Box.createVerticalStrut(4))
                statusLabel.alignmentX = Component.LEFT_ALIGNMENT
                add(statusLabel)
            }, BorderLayout.CENTER)

            add(JPanel(BorderLayout()).apply {
                isOpaque = false
                add(JPanel(GridLayout(0, 1, 0, 4)).apply {
                    isOpaque = false
                    add(toggleButton)
                    settingsButton?.let { add(it) }
                }, BorderLayout.NORTH)
            }, BorderLayout.EAST)

            refresh()
        }

        /**
         * Stops the script if it is running. Otherwise it compiles the script if needed and starts
         * it.
         */
        private fun toggle() {
            metadata.runningClass()?.let {
                ScriptExecutor.deactivate(it)
                SwingUtilities.invokeLater { refreshCards() }
                return
            }

            whenCompiled {
                try {
                    val before = ScriptInstances.current(metadata)
                    val instance = ScriptInstances.startable(metadata)
                    ScriptExecutor.activate(instance)
                    // startable may hand back a different instance from the current one. The owner
                    // is told so it stops using the old instance.
                    if (instance !== before) {
                        onInstanceReplaced(metadata, instance)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                refreshCards()
            }
        }

        /**
         * Runs the action at once when the script is already loaded. Otherwise it compiles the
         * script on a background thread and runs the action on the event thread afterwards. If
         * nothing goes wrong, a click never blocks the UI on compilation.
         */
        private fun whenCompiled(action: () -> Unit) {
            if (metadata.loaded) {
                action()
                return
            }

            // The add fails when this id is already compiling. A second click during compilation
            // is dropped, not queued, so the action runs at most once per compile.
            if (!compiling.add(metadata.id)) {
                return
            }

            // Called after the id is in compiling, so the card shows "Compiling..." and disables
            // its buttons before the thread starts.
            refresh()
            Thread({
                val result = runCatching { metadata.load() }
                val failure = result.exceptionOrNull()
                SwingUtilities.invokeLater {
                    // Always removed on the event thread, the same thread that added it, so
                    // compiling needs no locking as long as whenCompiled is called from listeners.
                    compiling.remove(metadata.id)
                    if (failure == null) {
                        action()
                    } else {
                        // A ScriptLoadException is reported by its message only; any other failure
                        // also prints its stack trace.
                        if (failure !is ScriptLoadException) {
                            failure.printStackTrace()
                        }
                        JOptionPane.showMessageDialog(
                            this@ScriptsPanel,
                            "${metadata.name} failed to compile:\n${failure.message}",
                            "Script error",
                            JOptionPane.ERROR_MESSAGE
                        )
                    }
                    // Rebuilds whether compilation worked or failed, so the compiling state clears
                    // and cards pick up the new loaded or running state.
                    rebuild()
                }
            }, "script-compile-${metadata.className}").apply {
                // A daemon thread, so a compile still in progress does not keep the JVM alive on
                // exit.
                isDaemon = true
                start()
            }
        }

        /**
         * Status priority is running, then compiling, then stopped. Both buttons stay disabled
         * while compiling.
         */
        fun refresh() {
            val running = metadata.running
            val building = metadata.id in compiling
            val favourite = ScriptFavorites.contains(metadata.className)

            starButton.text = if (favourite) "\u2605" else "\u2606"
            starButton.foreground = if (favourite) Palette.favourite else Palette.secondaryText
            starButton.toolTipText = if (favourite) "Remove from favourites" else "Add to favourites"

            toggleButton.text = if (running) "Stop" else "Start"
            toggleButton.toolTipText = if (running) "Stop ${metadata.name}" else "Start ${metadata.name}"
            toggleButton.background = if (running) Palette.dangerFill else Palette.successFill
            toggleButton.foreground = Color.WHITE
            toggleButton.isEnabled = !building
            settingsButton?.isEnabled = !building

            when {
                running -> {
                    // Shows "00:00:00" if no running class is available to time.
                    val runtime = metadata.runningClass()?.let { ScriptExecutor.getScriptRuntimeFormatted(it) } ?: "00:00:00"
                    statusLabel.text = "●  Running  $runtime"
                    statusLabel.foreground = Palette.success
                    statusLabel.font = statusLabel.font.deriveFont(Font.BOLD)
                }
                building -> {
                    statusLabel.text = "◌  Compiling..."
                    statusLabel.foreground = Palette.secondaryText
                    statusLabel.font = statusLabel.font.deriveFont(Font.ITALIC)
                }
                else -> {
                    statusLabel.text = "○  Stopped"
                    statusLabel.foreground = Palette.secondaryText
                    statusLabel.font = statusLabel.font.deriveFont(Font.PLAIN)
                }
            }
        }
    }
}
