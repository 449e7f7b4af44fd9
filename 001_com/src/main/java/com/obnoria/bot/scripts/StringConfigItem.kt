/*
 * Holds a named, described text setting with an optional action; reset puts back the value given
 * at construction.
 */
package com.obnoria.bot.scripts

class StringConfigItem(
    override val name: String,
    override val description: String,
    private val initialValue: String = "",
) : ConfigItem<String>, ActionableConfig<String> {
    override var value = initialValue
    override var action: ConfigAction<String>? = null

    override fun reset() {
        value = initialValue
    }
}
