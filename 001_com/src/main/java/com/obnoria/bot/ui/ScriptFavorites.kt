/*
 * Keeps a persisted set of favorite script names, loaded once from a text file and rewritten in
 * full on each toggle.
 */
package com.obnoria.bot.ui

import java.io.File

object ScriptFavorites {
    private val file: File = File(UiPreferences.dataDir, "script-favorites.txt")
    private val names: MutableSet<String> = LinkedHashSet()

    init {
        try {
            // Blank lines are dropped; a missing file leaves the set empty.
            if (file.exists()) names += file.readLines().filter { it.isNotBlank() }
        } catch (e: Exception) {
            println("Failed to load favorites: ${e.message}")
        }
    }

    fun contains(name: String): Boolean = name in names

    fun toggle(name: String) {
        // Removes the name if present, otherwise adds it.
        if (!names.remove(name)) names.add(name)
        try {
            file.parentFile?.mkdirs()
            file.writeText(names.joinToString("\n"))
        } catch (e: Exception) {
            println("Failed to save favorites: ${e.message}")
        }
    }
}
