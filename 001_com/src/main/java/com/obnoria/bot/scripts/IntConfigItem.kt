/*
 * An integer setting; ScriptConfigStore.applyTo drops a saved value outside min..max and keeps the
 * declared one, and reset returns to initialValue.
 */
package com.obnoria.bot.scripts

class IntConfigItem(
    override val name: String,
    override val description: String,
    private val initialValue: Int = 0,
    val min: Int = Int.MIN_VALUE,
    val max: Int = Int.MAX_VALUE,
) : ConfigItem<Int>, ActionableConfig<Int> {
    override var value = initialValue
    override var action: ConfigAction<Int>? = null

    override fun reset() {
        value = initialValue
    }
}
