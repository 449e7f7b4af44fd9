package com.obnoria.bot.scripts

/** A script that shows some of its settings only when others have certain values. */
interface ConfigVisibilityProvider {
    /** Whether the setting held in field [fieldName] is shown now. */
    fun isConfigItemVisible(fieldName: String, item: ConfigItem<*>): Boolean
}
