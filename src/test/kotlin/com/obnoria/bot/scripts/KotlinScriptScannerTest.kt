/*
 * Writes a folder of .kts and other files and checks which ones the scanner's catalog lists. Only
 * a/Fisher.kts appears, with its path relative to the root as its id and its header shown as name,
 * version and author.
 */
package com.obnoria.bot.scripts

import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.Test

class KotlinScriptScannerTest {
    @Test
    fun `the catalog lists runnable scripts from their headers and skips the rest`() {
        val root = Files.createTempDirectory("scripts").toFile()
        fun script(path: String, text: String) = File(root, path).apply { parentFile.mkdirs(); writeText(text) }
        try {
            script("lib/Helpers.kts", "@ScriptDescription(\"Helpers\") class Helpers : Script()")
            script(".hidden/Ghost.kts", "@ScriptDescription(\"Ghost\") class Ghost : Script()")
            script("a/Fisher.kts", "@ScriptDescription(\"Fisher\", \"3\", \"Bo\", category = ScriptCategory.SKILLING) class Fisher : Script()")
            script("b/Fisher.kts", "@ScriptDescription(\"Other fisher\") class Fisher : Script()")
            script("Plain.kts", "println(1)")
            script("Hidden.kts", "@ScriptDescription(\"Hidden\", visible = false) class Hidden : Script()")
            script("notes.txt", "@ScriptDescription(\"Text\") class Text : Script()")

            // Left out: the lib folder, the dot folder, the second script declaring class Fisher,
            // the script without a header, the header with visible = false, and the .txt file.
            val catalog = KotlinScriptScanner(root).catalog()

            assertEquals(listOf("a/Fisher.kts"), catalog.map { it.id })
            val fisher = catalog.single()
            assertEquals("Fisher v3 by Bo", fisher.toString())
            assertEquals(ScriptCategory.SKILLING, fisher.category)
            // A catalog entry starts unloaded.
            assertFalse(fisher.loaded)
        } finally {
            root.deleteRecursively()
        }
    }
}
