/*
 * Loads the settings once into an in-memory Properties table when the object is first used, and
 * writes that table back to disk after changes. The getters parse stored strings into ints,
 * booleans, rectangles or lists, and fall back to a default or null when a value is missing or
 * malformed. The put method stores values in the same formats. put and clear restart one
 * single-shot 500 ms timer, so a burst of changes causes a single flush, and a shutdown hook
 * flushes on exit.
 */
package com.obnoria.bot.ui

import java.awt.Rectangle
import java.io.File
import java.util.Properties
import javax.swing.Timer

/**
 * Persists UI layout settings to ~/.cheddarcheese/ui.properties.
 */
object UiPreferences {
    val dataDir = File(System.getProperty("user.home"), ".cheddarcheese")
    private val file = File(dataDir, "ui.properties")
    private val props = Properties()
    /**
     * restart() pushes the save back to 500 ms after the latest change.
     */
    private val saveTimer = Timer(500) { flush() }.apply { isRepeats = false }

    init {
        load()
        Runtime.getRuntime().addShutdownHook(Thread { flush() })
    }

    @Synchronized private fun load() {
        try {
            if (file.exists()) file.inputStream().use { props.load(it) }
        } catch (e: Exception) {
            System.err.println("Failed to load UI preferences: ${e.message}")
        }
    }

    @Synchronized fun flush() {
        try {
            dataDir.mkdirs()
            file.outputStream().use { props.store(it, "New School 99 sidebar layout") }
        } catch (e: Exception) {
            System.err.println("Failed to save UI preferences: ${e.message}")
        }
    }

    @Synchronized
    fun getString(key: String, default: String? = null): String? = props.getProperty(key) ?: default

    fun getInt(key: String, default: Int): Int =
        getString(key)?.toIntOrNull() ?: default

    fun getBoolean(key: String, default: Boolean): Boolean =
        getString(key)?.toBooleanStrictOrNull() ?: default

    fun getRectangle(key: String): Rectangle? {
        // Unparsable parts are dropped, so "1,x,2,3" leaves three numbers and returns null.
        val parts = getString(key)?.split(',')?.mapNotNull { it.trim().toIntOrNull() } ?: return null
        if (parts.size != 4) return null
        return Rectangle(parts[0], parts[1], parts[2], parts[3])
    }

    fun getList(key: String): List<String> {
        // The string "a, ,b" gives [a, b].
        return getString(key)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }

    @Synchronized
    fun put(key: String, value: Any?) {
        val newValue = when (value) {
            null -> null
            is Rectangle -> "${value.x},${value.y},${value.width},${value.height}"
            is Collection<*> -> value.joinToString(",")
            else -> value.toString()
        }
        val old = props.getProperty(key)
        if (newValue == null) props.remove(key) else props.setProperty(key, newValue)
        // Saves only on a real change; a null value removes the key.
        if (old != newValue) saveTimer.restart()
    }

    @Synchronized
    fun clear(prefix: String) {
        // Copies the matching keys first, so nothing is removed from the table while it is being
        // iterated.
        val keysToRemove = props.keys.map { it.toString() }.filter { it.startsWith(prefix) }
        keysToRemove.forEach { props.remove(it) }
        if (keysToRemove.isNotEmpty()) saveTimer.restart()
    }

    /** Remove all stored UI preferences and save immediately. */
    @Synchronized
    fun resetAll() {
        props.clear()
        // Writes at once instead of waiting for the timer.
        flush()
    }
}
