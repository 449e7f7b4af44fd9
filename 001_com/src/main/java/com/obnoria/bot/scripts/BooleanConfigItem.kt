/*
 * On/off config setting whose value can change and later be reset to the constructor's default.
 */
package com.obnoria.bot.scripts

class BooleanConfigItem(
    override val name: String,
    override val description: String,
    private val initialValue: Boolean = false
) : ConfigItem<Boolean>, ActionableConfig<Boolean> {
    override var value = initialValue
    override var action: ConfigAction<Boolean>? = null

    /**
     * Restores initialValue and leaves action as it is.
     */
    override fun reset() {
        value = initialValue
    }
}
