/*
 * Builds a Swing settings form for a script object by reflecting over the script's own fields
 * whose type is a ConfigItem. The items are collected once, and each rebuild lays out the visible
 * ones in one GridBag column. Each ConfigSection collects the items that follow it into a
 * collapsible panel. Every editor writes straight into its item and then calls onChanged, which
 * saves the script, runs its optional onConfigUpdated hook and rebuilds the form when needed. The
 * open or closed state of each section and the last shown field list live across rebuilds.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ActionableConfig
import com.obnoria.bot.scripts.BooleanConfigItem
import com.obnoria.bot.scripts.ConfigItem
import com.obnoria.bot.scripts.ConfigSection
import com.obnoria.bot.scripts.ConfigVisibilityProvider
import com.obnoria.bot.scripts.EnumConfigItem
import com.obnoria.bot.scripts.InfoDisplayConfigItem
import com.obnoria.bot.scripts.IntConfigItem
import com.obnoria.bot.scripts.OptionsConfigItem
import com.obnoria.bot.scripts.ScriptConfigStore
import com.obnoria.bot.scripts.StringConfigItem

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSpinner
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants

class ScriptConfigWrapper(val script: Any) : ScriptConfig {
    /**
     * Only fields declared on the script's own class are read, not inherited ones, and null values
     * are dropped. The item objects are captured here, so if the script later assigns a new item
     * to a field, the form keeps editing the old one.
     */
    private val entries: List<Pair<String, ConfigItem<*>>> = script.javaClass.declaredFields
        .filter { ConfigItem::class.java.isAssignableFrom(it.type) }
        .mapNotNull { field ->
            field.isAccessible = true
            (field.get(script) as? ConfigItem<*>)?.let { field.name to it }
        }

    /**
     * Keyed by the section's field name, with true meaning open. A section seen for the first time
     * takes its defaultOpen value, and later rebuilds reuse the stored state.
     */
    private val openSections = HashMap<String, Boolean>()

    /** The field names of the entries the form shows, as of its last rebuild. */
    private var shownFields: List<String> = emptyList()

    private val form = JPanel(GridBagLayout()).apply { isOpaque = false }
    /**
     * Puts the reset button and the note about live changes above the form rows.
     */
    private val content = ScrollableColumn(BorderLayout(0, 6)).apply {
        border = Spacing.panelBorder()
        add(JPanel(BorderLayout(0, 2)).apply {
            isOpaque = false
            add(
                toolbarRow(
                    button("Reset to defaults", "Put every setting back to the value the script declares") {
                        resetAll()
                    },
                ),
                BorderLayout.NORTH,
            )
            add(
                WrappingText("Changes apply immediately, even while the script is running.").apply {
                    foreground = Palette.secondaryText
                    font = font.deriveFont(11f)
                },
                BorderLayout.CENTER,
            )
        }, BorderLayout.NORTH)
        add(form, BorderLayout.CENTER)
    }

    /**
     * With no horizontal scrollbar, every row must fit the viewport width.
     */
    override val configPanel: JScrollPane = tidy(JScrollPane(content)).apply {
        horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }

    /**
     * Runs after the property initializers above, so entries and form already exist when the first
     * layout is built.
     */
    init {
        rebuild()
    }

    override fun updateConfig() {
    }

    /**
     * The script is saved and notified before any rebuild. For example, if a provider shows field
     * "b" only while "a" is true, unticking "a" turns the visible list from [a, b] into [a]. That
     * list differs from shownFields, so the form is rebuilt.
     */
    internal fun onChanged(rebuildForm: Boolean = false) {
        ScriptConfigStore.save(script)
        invokeOnConfigUpdated(script)
        // A visibility provider may hide or show fields based on any value, so a change rebuilds
        // the form when it alters which fields are visible; otherwise the editors are kept, and a
        // text field being typed in keeps its focus.
        if (rebuildForm || (script is ConfigVisibilityProvider && visibleEntries().map { it.first } != shownFields)) rebuild()
    }

    /**
     * The rebuild is forced because the existing editors still show the values from before the
     * reset.
     */
    private fun resetAll() {
        entries.forEach { it.second.reset() }
        onChanged(rebuildForm = true)
    }

    /**
     * If the visibility check throws for an item, that item is treated as visible, so it stays
     * shown instead of disappearing.
     */
    private fun visibleEntries(): List<Pair<String, ConfigItem<*>>> {
        val visibility = script as? ConfigVisibilityProvider ?: return entries
        return entries.filter { (fieldName, item) ->
            try {
                visibility.isConfigItemVisible(fieldName, item)
            } catch (e: Exception) {
                e.printStackTrace()
                true
            }
        }
    }

    /**
     * Clears and recreates every row, so any editor focus or scroll-local state is lost. The open
     * state of each section survives in openSections.
     */
    private fun rebuild() {
        form.removeAll()
        val visible = visibleEntries()
        shownFields = visible.map { it.first }
        var row = 0

        // Only the message and the filler row are added when nothing is visible.
        if (visible.isEmpty()) {
            form.add(label("This script has no settings.", secondary = true), constraints(0, row++))
        }

        // Each section takes every following item up to the next section. For [s1, a, b, s2, c],
        // s1 gets [a, b] and s2 gets [c]. Items before the first section stand alone as top-level
        // rows.
        var index = 0
        while (index < visible.size) {
            val (fieldName, item) = visible[index]
            if (item is ConfigSection) {
                val end = (index + 1 until visible.size)
                    .firstOrNull { visible[it].second is ConfigSection } ?: visible.size
                form.add(
                    sectionPanel(fieldName, item, visible.subList(index + 1, end)),
                    constraints(0, row++),
                )
                index = end
            } else {
                form.add(itemPanel(fieldName, item), constraints(0, row++))
                index++
            }
        }

        // This filler takes all the spare vertical weight, so the real rows pack at the top
        // instead of spreading out.
        form.add(JPanel().apply { isOpaque = false },
            GridBagConstraints().apply {
                gridx = 0
                gridy = row
                weightx = 1.0
                weighty = 1.0
                fill = GridBagConstraints.BOTH
            }
        )

        form.revalidate()
        form.repaint()
    }

    /**
     * Sets up a full-width cell in the given column and row, anchored to the left.
     */
    private fun constraints(x: Int, y: Int) = GridBagConstraints().apply {
        gridx = x
        gridy = y
        weightx = 1.0
        anchor = GridBagConstraints.WEST
        fill = GridBagConstraints.HORIZONTAL
    }

    private fun sectionPanel(
        fieldName: String,
        section: ConfigSection,
        items: List<Pair<String, ConfigItem<*>>>,
    ): JComponent {
        // Reads the stored open state, falling back to the section's default the first time and
        // saving that value.
        val open = openSections.getOrPut(fieldName) { section.defaultOpen }
        val body = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = BorderFactory.createEmptyBorder(0, 8, 0, 0)
            isVisible = open
            items.forEach { (itemField, item) ->
                add(itemPanel(itemField, item).also { it.alignmentX = Component.LEFT_ALIGNMENT })
            }
        }
        // The button is made with an empty action, and the real toggle is attached below because
        // it has to refer to header itself. The tooltip is null when the description is blank.
        val header = flatButton(headerText(section.name, open), tooltip = section.description.takeIf { it.isNotBlank() }) {}
        header.font = header.font.deriveFont(Font.BOLD)
        header.horizontalAlignment = SwingConstants.LEFT
        header.addActionListener {
            // Collapsing or expanding only flips the body's visibility and records the new state,
            // with no rebuild, so the editors keep their values and focus.
            val nowOpen = !body.isVisible
            openSections[fieldName] = nowOpen
            body.isVisible = nowOpen
            header.text = headerText(section.name, nowOpen)
            form.revalidate()
            form.repaint()
        }
        return JPanel(BorderLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(6, 0, 0, 0)
            add(header, BorderLayout.NORTH)
            add(body, BorderLayout.CENTER)
        }
    }

    /**
     * Returns the name with a down-pointing triangle while the section is open and a
     * right-pointing one while it is closed.
     */
    private fun headerText(name: String, open: Boolean): String = (if (open) "▾ " else "▸ ") + name

    /**
     * Stacks the bold name and its editor (or a single info row), then the description if it is
     * not blank, then a 1-pixel divider.
     */
    private fun itemPanel(fieldName: String, item: ConfigItem<*>): JComponent {
        val panel = JPanel(GridBagLayout()).apply { isOpaque = false }
        var row = 0

        if (item is InfoDisplayConfigItem) {
            panel.add(infoRow(item), constraints(0, row++))
        } else {
            panel.add(
                label(item.name, bold = true),
                constraints(0, row++).apply { insets = Insets(6, 0, 2, 0) },
            )
            val editor = editorFor(fieldName, item)
            (editor as? JComponent)?.toolTipText = item.description
            panel.add(withActionButton(item, editor), constraints(0, row++).apply { insets = Insets(0, 0, 2, 0) })
        }

        if (item.description.isNotBlank()) {
            panel.add(
                WrappingText(item.description).apply {
                    foreground = Palette.secondaryText
                    font = font.deriveFont(11f)
                },
                constraints(0, row++).apply { insets = Insets(0, 0, 2, 0) },
            )
        }
        panel.add(
            JPanel().apply {
                isOpaque = false
                border = BorderFactory.createMatteBorder(1, 0, 0, 0, Palette.border)
                preferredSize = Dimension(0, 1)
            },
            constraints(0, row).apply { insets = Insets(6, 0, 0, 0) },
        )
        return panel
    }

    private fun infoRow(item: InfoDisplayConfigItem): JComponent {
        // Shows "-" in place of an empty value.
        val value = label(item.value.ifEmpty { "-" })
        val row = JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(6, 0, 0, 0)
            add(label(item.name + ":", bold = true))
            add(value)
        }
        item.action?.let { action ->
            row.add(button(action.label, item.description.takeIf { it.isNotBlank() }) {
                // A null result leaves the item unchanged. A non-null result is stored, shown in
                // the label and saved without forcing a rebuild.
                action.run()?.let {
                    item.value = it
                    value.text = it.ifEmpty { "-" }
                    onChanged()
                }
            })
        }
        return row
    }

    private fun withActionButton(item: ConfigItem<*>, editor: Component): JComponent {
        // The editor sits in a FlowLayout wrapper in both branches. The GridBag cell therefore
        // stretches only the wrapper, and the editor keeps its preferred width.
        val action = (item as? ActionableConfig<*>)?.action ?: return JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            add(editor)
        }
        return JPanel(FlowLayout(FlowLayout.LEFT, 6, 0)).apply {
            isOpaque = false
            add(editor)
            add(button(action.label, item.description.takeIf { it.isNotBlank() }) {
                // A rebuild is forced here because the editor would otherwise keep showing the old
                // value.
                action.run()?.let {
                    @Suppress("UNCHECKED_CAST")
                    (item as ConfigItem<Any?>).value = it
                    onChanged(rebuildForm = true)
                }
            })
        }
    }

    /**
     * Each editor writes its new value into the item and then calls onChanged. Item types that
     * match none of these branches get a read-only label.
     */
    private fun editorFor(fieldName: String, item: ConfigItem<*>): Component = when (item) {
        is BooleanConfigItem -> JCheckBox("Enabled", item.value).apply {
            addActionListener { item.value = isSelected; onChanged() }
        }
        is IntConfigItem -> JSpinner(SpinnerNumberModel(item.value, item.min, item.max, 1)).apply {
            (editor as? JSpinner.DefaultEditor)?.textField?.columns = 8
            addChangeListener { item.value = value as Int; onChanged() }
        }
        is StringConfigItem -> JTextField(item.value, 20).apply {
            document.addDocumentListener(ScriptConfigDocumentListener(item, this, this@ScriptConfigWrapper))
        }
        is OptionsConfigItem -> JComboBox(item.options).apply {
            // The selection is set before the listener is added, so filling in the initial value
            // does not save or notify the script.
            selectedItem = item.value
            addActionListener {
                @Suppress("UNCHECKED_CAST")
                (item as ConfigItem<Any?>).value = selectedItem
                onChanged()
            }
        }
        is EnumConfigItem -> JComboBox(item.enumValues).apply {
            selectedItem = item.value
            addActionListener {
                @Suppress("UNCHECKED_CAST")
                (item as ConfigItem<Any?>).value = selectedItem
                onChanged()
            }
        }
        else -> label("${item.name}: ${item.value}", secondary = true)
    }

    companion object {
        /**
         * getMethod finds only a public method with no parameters, which may be inherited. A
         * missing hook is ignored. Any other failure, including one thrown inside the hook, is
         * printed and swallowed, so the save that came before it still stands.
         */
        fun invokeOnConfigUpdated(script: Any) {
            try {
                script.javaClass.getMethod("onConfigUpdated").invoke(script)
            } catch (e: NoSuchMethodException) {
                // The script has no update hook.
            } catch (e: Exception) {
                println("Error invoking onConfigUpdated: ${e.message}")
            }
        }
    }
}
