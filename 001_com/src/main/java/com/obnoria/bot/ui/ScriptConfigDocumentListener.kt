/*
 * Copies a text field's contents into a string config item on every document edit, then notifies
 * the wrapper.
 */
package com.obnoria.bot.ui

import com.obnoria.bot.scripts.ConfigItem
import com.obnoria.bot.scripts.StringConfigItem
import javax.swing.JTextField
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener

class ScriptConfigDocumentListener(
    private val item: ConfigItem<*>,
    private val textField: JTextField,
    private val wrapper: ScriptConfigWrapper
) : DocumentListener {

    /**
     * Requires item to be a StringConfigItem; any other ConfigItem makes the cast throw.
     */
    private fun push() {
        (item as StringConfigItem).value = textField.text
        wrapper.onChanged()
    }

    override fun insertUpdate(e: DocumentEvent) = push()
    override fun removeUpdate(e: DocumentEvent) = push()
    override fun changedUpdate(e: DocumentEvent) = push()
}
