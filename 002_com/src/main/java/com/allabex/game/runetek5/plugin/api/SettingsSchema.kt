package com.allabex.game.runetek5.plugin.api

/**
 * Declare a settings UI for this plugin with typed controls: toggles, number
 * spinners, choice dropdowns, text fields, colour pickers, and keybind capture.
 */
interface SettingsSchema {
    /**
     * Each control is stored under its key and shown with its label and default value.
     */
    fun toggle(key: String, label: String, def: Boolean)

    /**
     * Values run from min to max in steps of step.
     */
    fun number(key: String, label: String, def: Int, min: Int, max: Int, step: Int)

    fun choice(key: String, label: String, def: String, options: Array<String>)

    fun text(key: String, label: String, def: String, maxLength: Int)

    fun colour(key: String, label: String, def: Int, alpha: Boolean)

    fun keybind(key: String, label: String, def: Int)
}
