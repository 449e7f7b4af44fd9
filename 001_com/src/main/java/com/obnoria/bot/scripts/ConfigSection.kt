package com.obnoria.bot.scripts

/**
 * A collapsible heading: the settings declared after it, up to the next section, are shown under
 * it. [value] is whether it is open.
 */
class ConfigSection(
    override val name: String,
    override val description: String = "",
    val defaultOpen: Boolean = true,
) : ConfigItem<Boolean> {
    /**
     * Starts at defaultOpen; the open state is saved and restored like any other setting.
     */
    override var value = defaultOpen

    override fun reset() {
        value = defaultOpen
    }
}
