/*
 * Builds the sidebar's settings page by appending rows to one two-column grid: section headers,
 * labelled fields and rows of buttons. Each row takes the next grid row from a shared counter, so
 * the constructor's calls set the order rows appear in. Controls write straight to the workspace,
 * the log buffer and stored preferences. A filler below the last row absorbs spare height, and the
 * grid sits in a scroll pane that only scrolls vertically.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.BotUI
import com.obnoria.bot.scripts.ScriptExecutor
import com.obnoria.bot.scripts.scriptsDirectory
import com.obnoria.crash.ClientBuild
import com.obnoria.crash.CrashDialog
import com.obnoria.crash.CrashHandler
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.io.File
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel
import javax.swing.SwingUtilities

/**
 * Preferences for the sidebar itself, plus a handful of quick links. Changes apply live;
 * the log retention is also stored in [UiPreferences].
 */
internal class SettingsPanel(private val botUi: BotUI) : JPanel(BorderLayout()) {

    /** Two-column grid: names on the left, their controls on the right. */
    private val form = ScrollableColumn(GridBagLayout()).apply { isOpaque = false }
    /**
     * Next free grid row; section, field and actions each take one and advance it, and the
     * trailing filler uses the final value.
     */
    private var row = 0
    /**
     * Items are the Side labels in enum order; the listener maps the chosen label back by
     * equality, so labels must be distinct for the right entry to be found.
     */
    private val side = JComboBox(BotWorkspace.Side.entries.map { it.label }.toTypedArray())

    init {
        border = Spacing.panelBorder()


        section("Sidebar")
        side.apply {
            // Runs before the listener is attached, so seeding the initial selection does not push
            // a side back to the workspace.
            showSide()
            addActionListener {
                val chosen = BotWorkspace.Side.entries.first { it.label == selectedItem }
                // With no workspace yet, the choice is not applied.
                botUi.workspace?.side = chosen
            }
        }
        field("Position", side, "Which side of the game the sidebar sits on")

        field("Tabs", WrappingText("Drag tabs to reorder them. Right-click a tab, or use the \u22ee menu, to pop it out into its own window.").apply {
            foreground = Palette.secondaryText
            font = font.deriveFont(11f)
        })

        actions(
            button("Hide sidebar", "Collapse the sidebar to a slim handle; click the handle to bring it back") {
                botUi.workspace?.sidebarVisible = false
            },
            button("Dock all windows", "Return every popped-out panel to the sidebar") { botUi.dock.dockAll() },
            button("Reset layout", "Restore the default side, width, tab order and window size") { botUi.workspace?.resetLayout() },
        )


        section("Logs")
        // Range 500 to 20,000 in steps of 500, starting at the current capacity;
        // SpinnerNumberModel throws if that starting value lies outside the range.
        field("Lines kept", JSpinner(SpinnerNumberModel(LogBus.capacity, 500, 20_000, 500)).apply {
            addChangeListener {
                // The model was built from Int arguments, so its value is an Int; the stored
                // preference is read back from LogBus after assignment.
                LogBus.capacity = value as Int
                UiPreferences.put("logs.maxLines", LogBus.capacity)
            }
        }, "How many recent lines the Logs tab keeps in memory")

        // The path is captured once here, so the label does not change if a log file is attached
        // later.
        val logFile = WrappingText((botUi.logFile?.absolutePath) ?: "Not attached").apply {
            foreground = Palette.secondaryText
        }
        field("Log file", logFile)


        section("Folders")
        actions(
            button("Open data folder", UiPreferences.dataDir.absolutePath) { open(UiPreferences.dataDir) },
            button("Open scripts folder", scriptsDirectory.absolutePath) { open(scriptsDirectory) },
            button("Open logs folder", File(UiPreferences.dataDir, "logs").absolutePath) {
                // mkdirs inside open creates the logs folder if it does not exist yet.
                open(File(UiPreferences.dataDir, "logs"))
            },
        )

        section("About")
        field("Client", label("New School 99 client", bold = true))
        field("Build", label(ClientBuild.describe(), bold = true))
        val scripts = label("${ScriptExecutor.scripts.size} loaded", bold = true)
        field("Scripts", scripts)
        // The count is recomputed on each reload and the label update is posted to the Swing event
        // thread.
        ScriptExecutor.addReloadListener { SwingUtilities.invokeLater { scripts.text = "${ScriptExecutor.scripts.size} loaded" } }
        actions(button("Report a bug…", "Copy a short report (version, system, recent console output) and open Discord") {
            // The report is saved before the dialog opens, and the saved result is handed to the
            // dialog.
            val report = CrashHandler.userReport("Report a bug button in the bot sidebar")
            CrashDialog.show(report, report.save(), CrashDialog.Mode.REPORT)
        })

        // Anything left over goes below the rows, instead of stretching them apart.
        form.add(JPanel().apply { isOpaque = false }, GridBagConstraints().apply {
            // Placed one row past the last content row; weighty 1.0 gives it all extra height,
            // keeping the rows packed at the top.
            gridx = 0; gridy = row; gridwidth = 2; weightx = 1.0; weighty = 1.0; fill = GridBagConstraints.BOTH
        })

        // Vertical scrolling only.
        add(tidy(JScrollPane(form)).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }, BorderLayout.CENTER)
    }

    /** Shows the workspace's side (Right until the workspace is set). */
    fun showSide() {
        // Falls back to Right's label when no workspace exists.
        side.selectedItem = (botUi.workspace?.side ?: BotWorkspace.Side.RIGHT).label
    }

    private fun section(title: String) {
        form.add(sectionHeader(title), GridBagConstraints().apply {
            // row is incremented before insets is evaluated, so row == 1 only for the first
            // header: it gets no top gap, and later headers get 8 pixels.
            gridx = 0; gridy = row++; gridwidth = 2
            weightx = 1.0; anchor = GridBagConstraints.WEST; fill = GridBagConstraints.HORIZONTAL
            insets = Insets(if (row == 1) 0 else 8, 0, 2, 0)
        })
    }

    private fun field(name: String, component: JComponent, tooltip: String? = null) {
        // A null tooltip keeps whatever tooltip the component already had.
        component.toolTipText = tooltip ?: component.toolTipText
        form.add(label(name), GridBagConstraints().apply {
            gridx = 0; gridy = row; anchor = GridBagConstraints.NORTHWEST
            insets = Insets(4, 0, 4, 8)
        })
        form.add(component, GridBagConstraints().apply {
            gridx = 1; gridy = row++; weightx = 1.0; anchor = GridBagConstraints.WEST
            // Text stretches across the row; other controls keep their preferred size.
            fill = if (component is WrappingText || component is JLabel)
                // Labels and wrapping text fill the row's width; spinners and combos stay at
                // preferred size.
                GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE
            insets = Insets(2, 0, 2, 0)
        })
    }

    private fun actions(vararg buttons: JComponent) {
        form.add(toolbarRow(*buttons), GridBagConstraints().apply {
            gridx = 0; gridy = row++; gridwidth = 2; weightx = 1.0; anchor = GridBagConstraints.WEST
            // The negative left inset shifts the button row 6 pixels left of the column edge.
            fill = GridBagConstraints.HORIZONTAL; insets = Insets(2, -6, 2, 0)
        })
    }

    private fun open(dir: File) {
        try {
            // The folder is created first so a not-yet-existing folder can be opened; if the
            // desktop is unsupported or opening fails, the path is printed instead.
            dir.mkdirs()
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(dir) else println("Folder: ${dir.absolutePath}")
        } catch (e: Exception) {
            println("Folder: ${dir.absolutePath}")
        }
    }
}
