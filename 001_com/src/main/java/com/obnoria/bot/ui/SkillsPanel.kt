/*
 * Shows a per-skill table of XP gained this session. addXp sums incoming deltas into an Entry
 * list, sorts it by gain and hands it to an AbstractTableModel for the JTable. Level, XP to next
 * level and time to level are read from the client's live skill arrays whenever a cell is
 * rendered, so a one-second Swing timer refreshes every row and the session clock. A CardLayout
 * swaps between the table and an empty-state placeholder. addXp posts its changes to the event
 * thread, where the timer and menu handlers also run.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.formatElapsedTime
import com.obnoria.bot.format
import com.obnoria.bot.getUnitsPerHour
import com.obnoria.bot.utils.Skill
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.SkillConstants

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * Live XP-gained tracker for the current session.
 *
 * XP arrives here as deltas, so "Level" and "XP to next level" are read from
 * the client's live skill state at render time rather than accumulated.
 */
class SkillsPanel : JPanel(BorderLayout()) {

    /**
     * startTime starts the rate window, so reset moves it to now as well as clearing gained, which
     * restarts XP / h from zero.
     */
    private class Entry(val skill: Skill) {
        var startTime = System.currentTimeMillis()
        var gained = 0
    }

    /**
     * Kept sorted by gained, highest first, after each addXp. There is no row sorter, so a view
     * row index is also an index into this list, which the mouse handler relies on.
     */
    private val entries = ArrayList<Entry>()
    /**
     * Drives only the header clock; resetAll restarts it.
     */
    private var sessionStart = System.currentTimeMillis()
    private val sessionLabel = label("Session 00:00:00", bold = true)

    private val columns = arrayOf("Skill", "Level", "XP gained", "XP / h", "XP to level", "Time to level")

    private val model = object : AbstractTableModel() {
        override fun getRowCount() = entries.size
        override fun getColumnCount() = columns.size
        override fun getColumnName(column: Int) = columns[column]

        override fun getValueAt(row: Int, column: Int): Any {
            val e = entries[row]
            // Computed on every cell read, for every column, from gained and the entry's own
            // startTime.
            val perHour = getUnitsPerHour(e.gained, e.startTime)
            return when (column) {
                // A name such as FIRE_MAKING becomes Fire_making; underscores are kept.
                0 -> e.skill.name.lowercase().replaceFirstChar { it.uppercase() }
                // A level of 0 or less, including the fallback when the client array has no slot
                // for this ordinal, shows as a dash.
                1 -> currentLevel(e.skill).takeIf { it > 0 }?.toString() ?: "—"
                2 -> e.gained.format()
                3 -> perHour.format()
                4 -> xpToNextLevel(e.skill)?.format() ?: "—"
                5 -> timeToLevel(e.skill, perHour)
                else -> ""
            }
        }
    }

    private val table = AdaptiveTable(model).apply {
        autoCreateRowSorter = false
        // Six widths, one for each entry in columns, in the same order.
        columnWidths(96, 46, 84, 84, 84, 90)
        setDefaultRenderer(Any::class.java, object : DefaultTableCellRenderer() {
            override fun getTableCellRendererComponent(
                t: JTable, value: Any?, sel: Boolean, focus: Boolean, row: Int, col: Int,
            ): Component {
                val c = super.getTableCellRendererComponent(t, value, sel, focus, row, col)
                // The renderer component is shared across cells, so alignment must be set on every
                // call: the skill name goes left and the numbers go right.
                horizontalAlignment = if (col == 0) SwingConstants.LEFT else SwingConstants.RIGHT
                return c
            }
        })
    }

    /** Table when there's data, friendly placeholder when there isn't. */
    private val centerLayout = CardLayout()
    private val center = JPanel(centerLayout)
    private val emptyState = com.obnoria.bot.ui.EmptyState("No XP gained yet this session.")

    init {
        border = Spacing.panelBorder()
        val header = headerRow(
            sessionLabel,
            button("Reset all", "Start every skill's counters from zero") { resetAll() },
        )
        add(padded(header, 0, 0, Spacing.GAP, 0), BorderLayout.NORTH)
        center.isOpaque = false
        center.add(tidy(JScrollPane(table)), "table")
        center.add(emptyState, "empty")
        // Entries start empty, so the placeholder shows until the first addXp.
        centerLayout.show(center, "empty")
        add(center, BorderLayout.CENTER)

        // Right-click a row for per-row actions.
        table.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) = maybeShowMenu(e)
            override fun mouseReleased(e: MouseEvent) = maybeShowMenu(e)

            private fun maybeShowMenu(e: MouseEvent) {
                if (!e.isPopupTrigger) return
                val row = table.rowAtPoint(e.point)
                // A click below the last row gives -1 and is ignored.
                if (row < 0 || row >= entries.size) return
                table.setRowSelectionInterval(row, row)
                val entry = entries[row]
                JPopupMenu().apply {
                    // The actions capture the Entry rather than the row, so they still act on that
                    // skill if the list re-sorts before the click.
                    add(JMenuItem("Reset ${columnValue(entry)}")
                        .apply { addActionListener { reset(entry) } })
                    add(JMenuItem("Remove ${columnValue(entry)}")
                        .apply { addActionListener { remove(entry) } })
                    show(e.component, e.x, e.y)
                }
            }
        })

        // Tick the session clock and refresh the rate readouts every second.
        Timer(1000) {
            sessionLabel.text = "Session ${formatElapsedTime(System.currentTimeMillis(), sessionStart)}"
            // Re-reads every cell, so rates and live levels change even without new XP. It is
            // skipped when empty because the range 0 to -1 is invalid.
            if (entries.isNotEmpty()) model.fireTableRowsUpdated(0, entries.size - 1)
        }.start()
    }

    /** Display name of the entry's skill, capitalised. */
    private fun columnValue(entry: Entry): String =
        entry.skill.name.lowercase().replaceFirstChar { it.uppercase() }

    /** Hops to the EDT before touching the table. */
    fun addXp(skill: Skill, gained: Int) =
        SwingUtilities.invokeLater {
            val existing = entries.find { it.skill == skill }
            val entry = existing ?: Entry(skill).also { entries.add(it) }
            entry.gained += gained
            // sortByDescending is stable, so skills with equal gains keep their earlier order.
            entries.sortByDescending { it.gained }
            model.fireTableDataChanged()
            centerLayout.show(center, "table")
        }

    private fun reset(entry: Entry) {
        // The row stays and is shown with zero gain; only the rate window restarts.
        entry.startTime = System.currentTimeMillis()
        entry.gained = 0
        model.fireTableDataChanged()
    }

    private fun remove(entry: Entry) {
        entries.remove(entry)
        model.fireTableDataChanged()
        if (entries.isEmpty()) centerLayout.show(center, "empty")
    }

    private fun resetAll() {
        sessionStart = System.currentTimeMillis()
        entries.clear()
        model.fireTableDataChanged()
        centerLayout.show(center, "empty")
    }

    // --- live skill reads ----------------------------------------------------

    private fun currentLevel(skill: Skill): Int =
        Client.SKILL_LEVEL_ACTUAL.getOrNull(skill.ordinal) ?: 0

    /** XP remaining to the next level, or null at the level cap / unknown. */
    private fun xpToNextLevel(skill: Skill): Int? {
        val level = currentLevel(skill)
        // Falls back to a cap of 99 when SKILL_MAX_LEVEL has no slot for the ordinal.
        val max = SkillConstants.SKILL_MAX_LEVEL.getOrNull(skill.ordinal) ?: 99
        if (level < 1 || level >= max) return null
        val xp = Client.SKILL_XP.getOrNull(skill.ordinal) ?: return null
        // Indexed by level - 1: at level 10, index 9 is used as the total XP needed for the next
        // level. A current XP already past it is clamped to 0.
        val needed = SkillConstants.SKILL_XP_FOR_LEVEL.getOrNull(level - 1) ?: return null
        return (needed - xp).coerceAtLeast(0)
    }

    private fun timeToLevel(skill: Skill, perHour: Int): String {
        val remaining = xpToNextLevel(skill) ?: return "—"
        // A rate of zero or less, for example with no XP since reset, would divide by zero.
        if (perHour <= 0) return "—"
        // Truncates: 5,000 XP left at 20,000/h gives 15 minutes, "15m"; 50,000 left gives 150
        // minutes, "2h 30m".
        val totalMinutes = (remaining.toDouble() / perHour * 60).toLong()
        val h = totalMinutes / 60
        val m = totalMinutes % 60
        return if (h > 0) "${h}h ${m}m" else "${m}m"
    }
}
