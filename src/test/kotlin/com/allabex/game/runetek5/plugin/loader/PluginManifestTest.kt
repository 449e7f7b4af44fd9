/*
 * Tests PluginManifest.read on jar manifest attributes. The class name is trimmed, and the
 * descriptor gets default versions. A blank icon gives null. Manifests it cannot take throw
 * PluginLoadException: the exception's descriptor is null while there is no usable id or API
 * version, and carries the id "clock" for refusals found after that.
 */
package com.allabex.game.runetek5.plugin.loader

import java.util.jar.Attributes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PluginManifestTest {
    private fun attributes(vararg pairs: Pair<String, String>) = Attributes().apply {
        for ((k, v) in pairs) putValue(k, v)
    }

    /**
     * The spaces around the class name check that it is trimmed.
     */
    private val minimal = arrayOf("Plugin-Class" to " com.example.Clock ", "Plugin-Id" to "clock")

    @Test
    fun `a manifest gives the class, a descriptor with defaults and the icon`() {
        // ".." inside a file name is accepted as an icon path, and a Multi-Release of "false" is
        // allowed.
        val manifest = PluginManifest.read(attributes(*minimal, "Plugin-Icon" to "img/a..b.png", "Multi-Release" to "false"))
        assertEquals("com.example.Clock", manifest.className)
        assertEquals("clock 0 (clock)", manifest.descriptor.toString())
        // With no Plugin-Api-Version given, the API version is 1.
        assertEquals(1, manifest.descriptor.apiVersion)
        assertEquals("img/a..b.png", manifest.iconEntry)
        assertNull(PluginManifest.read(attributes(*minimal, "Plugin-Icon" to " ")).iconEntry)
    }

    @Test
    fun `manifests the loader cannot take are refused, naming the plugin once it is known`() {
        // Refused with no descriptor: a null manifest, a missing or blank class, an id with upper
        // case, and an API version that is not a positive integer.
        val unnamed = listOf(
            null,
            attributes("Plugin-Id" to "clock"),
            attributes("Plugin-Class" to "  ", "Plugin-Id" to "clock"),
            attributes("Plugin-Class" to "A", "Plugin-Id" to "Clock"),
            attributes(*minimal, "Plugin-Api-Version" to "1.0"),
            attributes(*minimal, "Plugin-Api-Version" to "0"),
        )
        for (attrs in unnamed) {
            // The attributes are passed as the failure message, so a failing case names itself;
            // the null one shows as "null".
            assertNull(assertThrows<PluginLoadException> { PluginManifest.read(attrs) }.descriptor, attrs.toString())
        }
        // Refused once the id is read: an unsupported API version, dependencies, Class-Path, any
        // case of a true Multi-Release, and an absolute or backslash ".." icon path.
        val named = listOf(
            attributes(*minimal, "Plugin-Api-Version" to "41"),
            attributes(*minimal, "Plugin-Depends" to "other"),
            attributes(*minimal, "Class-Path" to "lib.jar"),
            attributes(*minimal, "Multi-Release" to "TRUE"),
            attributes(*minimal, "Plugin-Icon" to "/icon.png"),
            attributes(*minimal, "Plugin-Icon" to "img\\..\\x.png"),
        )
        for (attrs in named) {
            assertEquals("clock", assertThrows<PluginLoadException> { PluginManifest.read(attrs) }.descriptor?.id, attrs.toString())
        }
    }
}
