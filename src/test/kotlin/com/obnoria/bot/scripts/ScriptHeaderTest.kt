/*
 * Checks that ScriptHeader.parse reads the @ScriptDescription annotation from source text and
 * returns Parsed, Absent or Unreadable.
 */
package com.obnoria.bot.scripts

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class ScriptHeaderTest {
    @Test
    fun `a header of plain literals is read without compiling`() {
        // The annotations in the line comment and inside the string are ignored and "Wood" +
        // "cutter" is joined. The escaped quotes in author stay quotes and the trailing comma is
        // accepted. The class name comes from the declaration after the annotation, not from the
        // "class Other" string.
        val header = ScriptHeader.parse(
            """
            import com.obnoria.bot.scripts.*
            // @ScriptDescription("commented out")
            val note = "@ScriptDescription(\"in a string\")"
            @ScriptDescription(
                "Wood" + "cutter",      // positional: name
                author = "Ann \"A\"",
                category = ScriptCategory.SKILLING,
            )
            class Woodcutter : Script(), ConfigurableScript {
                val x = "class Other"
            }
            Woodcutter()
            """.trimIndent(),
        )
        assertIs<ScriptHeader.Parsed>(header)
        assertEquals("Woodcutter", header.className)
        assertEquals("Woodcutter", header.name)
        assertEquals("Ann \"A\"", header.author)
        // The header gives no version, so the default "1.0" applies; configurable follows from the
        // class implementing ConfigurableScript.
        assertEquals("1.0", header.version)
        assertEquals(ScriptCategory.SKILLING, header.category)
        assertTrue(header.visible)
        assertTrue(header.configurable)

        // The second positional argument is the version.
        val hidden = ScriptHeader.parse("@ScriptDescription(\"Miner\", \"2\", visible = false)\nclass Miner : Script()")
        assertIs<ScriptHeader.Parsed>(hidden)
        assertEquals("2", hidden.version)
        assertFalse(hidden.visible)
        assertFalse(hidden.configurable)
    }

    @Test
    fun `headers that are missing or not plain literals are told apart`() {
        assertIs<ScriptHeader.Absent>(ScriptHeader.parse("/* @ScriptDescription(\"x\") */ class A : Script()"))
        // Each of these is Unreadable: a string template, a constant name, an unknown named
        // argument, a category outside ScriptCategory, an unclosed argument list, and an
        // annotation with no class after it.
        for (source in listOf(
            "@ScriptDescription(\"a \$name\") class A",
            "@ScriptDescription(NAME) class A",
            "@ScriptDescription(\"a\", colour = \"red\") class A",
            "@ScriptDescription(\"a\", category = Category.X) class A",
            "@ScriptDescription(\"a\"",
            "@ScriptDescription(\"a\")",
        )) {
            assertIs<ScriptHeader.Unreadable>(ScriptHeader.parse(source), source)
        }
    }
}
