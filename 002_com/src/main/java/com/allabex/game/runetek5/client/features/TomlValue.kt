package com.allabex.game.runetek5.client.features

/**
 * The TOML data model: arrays, booleans, integers, strings and tables.
 */
sealed class TomlValue {
    abstract fun format(out: StringBuilder)

    /**
     * Convenience wrapper that collects the streaming form into a String.
     */
    fun format(): String = StringBuilder().also(::format).toString()

    /** Deep copy. */
    abstract fun copy(): TomlValue
}
