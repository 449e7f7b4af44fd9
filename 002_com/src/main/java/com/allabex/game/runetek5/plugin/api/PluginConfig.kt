/*
 * Declares reads by string key that take a fallback value, plus writes, removal, key listing and
 * save; implementations supply the storage.
 */
package com.allabex.game.runetek5.plugin.api

/** Typed key/value access to this plugin's settings. */
interface PluginConfig {
    fun get(key: String, def: String): String

    fun getInt(key: String, defaultValue: Int): Int

    fun getBoolean(key: String, defaultValue: Boolean): Boolean

    fun set(key: String, value: String)

    fun setInt(key: String, value: Int)

    fun setBoolean(key: String, value: Boolean)

    fun getColour(key: String, defaultValue: Int): Int

    fun setColour(key: String, argb: Int)

    fun remove(key: String)

    fun keys(): Array<String>

    fun save(): Boolean
}
