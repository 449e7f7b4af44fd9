/*
 * Keeps script settings between runs: items finds the script's ConfigItem fields by reflection and
 * pairs each with its field name, save writes each non-null value as text under that name, and
 * applyTo reads the file back and converts each text to the type of the item's current value.
 * Values are matched by field name, so a renamed field starts from its declared value. Both public
 * methods are synchronized on this object, so a save and a load never interleave.
 */
package com.obnoria.bot.scripts

import java.io.File
import java.util.Properties

/**
 * Saves the values of a script's [ConfigItem] fields, one properties file per script class under
 * `~/.cheddarcheese/script-config`, and puts them back into new instances.
 */
object ScriptConfigStore {
    private val directory = File(System.getProperty("user.home"), ".cheddarcheese/script-config")

    private fun fileFor(script: Any) = File(directory, script.javaClass.name + ".properties")

    /**
     * Only fields declared on the script's own class are seen, not inherited ones; isAccessible is
     * set so private fields can be read.
     */
    private fun items(script: Any): List<Pair<String, ConfigItem<Any?>>> =
        script.javaClass.declaredFields
            .filter { ConfigItem::class.java.isAssignableFrom(it.type) }
            .mapNotNull { field ->
                field.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                (field.get(script) as? ConfigItem<Any?>)?.let { field.name to it }
            }

    /** Writes the current values of [script]'s settings. */
    @Synchronized
    fun save(script: Any) {
        val props = Properties()
        for ((field, item) in items(script)) {
            val value = item.value ?: continue
            // Enums are stored by constant name so applyTo can match them by name; other values
            // use toString, e.g. 42 or true.
            props.setProperty(field, if (value is Enum<*>) value.name else value.toString())
        }
        try {
            directory.mkdirs()
            fileFor(script).outputStream().use { props.store(it, script.javaClass.name) }
        } catch (e: Exception) {
            System.err.println("Failed to save settings of ${script.javaClass.name}: ${e.message}")
        }
    }

    /** Loads saved values into [script]'s settings; a value that no longer fits is left as declared. */
    @Synchronized
    fun applyTo(script: Any) {
        val file = fileFor(script)
        if (!file.isFile) return
        val props = Properties()
        try {
            file.inputStream().use { props.load(it) }
        } catch (e: Exception) {
            System.err.println("Failed to load settings of ${script.javaClass.name}: ${e.message}")
            return
        }
        for ((field, item) in items(script)) {
            val text = props.getProperty(field) ?: continue
            // The current value's type picks the parser; text that fails to parse, an Int outside
            // an IntConfigItem's range, a String not among an OptionsConfigItem's options, or any
            // other value type gives null and is skipped.
            val parsed: Any? = when (val current = item.value) {
                is Boolean -> text.toBooleanStrictOrNull()
                is Int -> text.toIntOrNull()?.let { value ->
                    if (item is IntConfigItem && value !in item.min..item.max) null else value
                }
                is Enum<*> -> current.declaringJavaClass.enumConstants.firstOrNull { it.name == text }
                is String -> if (item is OptionsConfigItem && text !in item.options) null else text
                else -> null
            }
            if (parsed != null) item.value = parsed
        }
    }
}
