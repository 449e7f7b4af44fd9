package com.obnoria.bot.scripts

/** A read-only line of text in the settings; an [action] may fill it in. */
class InfoDisplayConfigItem(
    override val name: String,
    override val description: String = "",
    private val initialValue: String = "",
) : ConfigItem<String>, ActionableConfig<String> {
    /**
     * Saved and restored like other text settings, so a filled-in value comes back on the next
     * load.
     */
    override var value = initialValue
    override var action: ConfigAction<String>? = null

    override fun reset() {
        value = initialValue
    }
}
