package com.obnoria.bot.scripts

/**
 * A button shown beside a setting. [run] gives the setting's new value, or null to leave it
 * unchanged.
 */
class ConfigAction<T>(val label: String, private val action: () -> T?) {
    /**
     * Exceptions thrown by the action reach the caller.
     */
    fun run(): T? = action()
}
