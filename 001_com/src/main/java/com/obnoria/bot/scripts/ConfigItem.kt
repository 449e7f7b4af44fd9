package com.obnoria.bot.scripts

/**
 * One setting of a [ConfigurableScript], declared as a field of the script. The settings panel
 * shows [name] and [description] and edits [value].
 */
interface ConfigItem<T> {
    val name: String
    val description: String
    /**
     * ScriptConfigStore saves and restores this under the field's name, not under name.
     */
    var value: T

    /** Puts [value] back to the value the script declared. */
    fun reset()
}
