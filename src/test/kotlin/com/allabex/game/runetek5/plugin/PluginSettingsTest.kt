/*
 * Tests PluginSettings' on/off list and PluginConfigImpl's per-plugin values, both stored as files
 * under a temporary home set through PluginPaths.homeOverride. Each test starts and ends with
 * PluginSettings.reset, so no state in memory carries between tests. The first test covers
 * persistence across a reset and hand-edited files. The second covers a save and read-back of
 * escaped keys and values and the typed getters' fallbacks.
 */
package com.allabex.game.runetek5.plugin

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PluginSettingsTest {
    private lateinit var home: File

    @BeforeEach
    fun setUp() {
        home = Files.createTempDirectory("home").toFile()
        PluginPaths.homeOverride = home.path
        // Cleared after the home is switched, so the next read uses the temporary directory.
        PluginSettings.reset()
    }

    @AfterEach
    fun tearDown() {
        PluginPaths.homeOverride = null
        PluginSettings.reset()
        home.deleteRecursively()
    }

    @Test
    fun `plugins turned off stay off across a restart, and unlisted ones are on`() {
        assertTrue(PluginSettings.isEnabled("clock"))
        // Each change here is asserted to return true.
        assertTrue(PluginSettings.setEnabled("clock", false))
        assertTrue(PluginSettings.setEnabled("xp-tracker", false))
        assertTrue(PluginSettings.setEnabled("xp-tracker", true))

        // After reset the states come back from plugins.properties: clock stays off and
        // xp-tracker, turned back on, is on.
        PluginSettings.reset()
        assertFalse(PluginSettings.isEnabled("clock"))
        assertTrue(PluginSettings.isEnabled("xp-tracker"))

        // Hand edits: comments, other values and any case of "off".
        File(home, ".634-client/plugins.properties").writeText("# a=off\nfoo = OFF\nbar=on\n=off\n")
        PluginSettings.load()
        // "foo = OFF" counts as off despite the spaces and upper case.
        assertFalse(PluginSettings.isEnabled("foo"))
        assertTrue(PluginSettings.isEnabled("bar"))
        // The "# a=off" line is a comment, so "# a" is unlisted and therefore on.
        assertTrue(PluginSettings.isEnabled("# a"))
    }

    @Test
    fun `a plugin's config is saved and read back with its special characters`() {
        val config = PluginConfigImpl("clock")
        // The key holds "=" and "#", and the value a leading space, a tab, a newline and a
        // backslash; all of them must survive the save.
        config.set("a=b #c", " leading\tand\nnew line\\")
        config.setInt("size", 12)
        config.setBoolean("on", true)
        config.setColour("tint", 0x80FF0000.toInt())
        config.set("flag", "maybe")
        assertTrue(config.save())

        val read = PluginConfigImpl("clock")
        // Keys come back in the order they were set.
        assertEquals(listOf("a=b #c", "size", "on", "tint", "flag"), read.keys().toList())
        assertEquals(" leading\tand\nnew line\\", read.get("a=b #c", ""))
        assertEquals(12, read.getInt("size", 0))
        assertTrue(read.getBoolean("on", false))
        assertTrue(read.getBoolean("flag", true))
        // The colour's alpha of 0x80 survives the round trip.
        assertEquals(0x80FF0000.toInt(), read.getColour("tint", 0))
        assertEquals(7, read.getInt("missing", 7))
        assertEquals(7, read.getInt("flag", 7))

        // A six-digit hex colour gains an opaque alpha of FF.
        assertEquals(0xFF102030.toInt(), PluginConfigImpl.parseColour("#102030"))
        assertEquals(null, PluginConfigImpl.parseColour("#12345"))
        assertEquals(null, PluginConfigImpl.parseColour("#GG0000"))
    }
}
