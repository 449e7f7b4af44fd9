/*
 * A setting holding one string from a fixed array; without an initial value it starts at the first
 * option, so an empty options array throws on construction.
 */
package com.obnoria.bot.scripts

/** A choice of one of [options]. */
class OptionsConfigItem(
    override val name: String,
    override val description: String,
    val options: Array<String>,
    private val initialValue: String = options.first(),
) : ConfigItem<String>, ActionableConfig<String> {
    override var value = initialValue
    override var action: ConfigAction<String>? = null

    override fun reset() {
        value = initialValue
    }
}
