/*
 * Saves the client's preferences to a temporary folder and reads them back through
 * PreferenceManager. It checks that the saved bytes round-trip exactly, that a file with a
 * different leading version byte is ignored as a whole, and that a truncated file still gives the
 * fields stored before the cut, with defaults for the rest. The folder is wired into
 * PreferenceManager's static fields before the test and deleted after it, so every run starts with
 * no preferences file.
 */
package com.allabex.game.runetek5.client

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

/** The client's preferences saved to and read back from its preferences file (PreferenceManager). */
class PreferenceManagerTest {
    private val folder = Files.createTempDirectory("prefs").toFile()

    /**
     * PreferenceManager keeps its location in static fields shared by every caller, so they are
     * pointed at the fresh folder before any load or save happens.
     */
    init {
        PreferenceManager.preferenceFile = folder
        PreferenceManager.preferencesParentFile = folder.path
    }

    @AfterTest
    fun clean() {
        folder.deleteRecursively()
    }

    @Test
    fun `preferences saved are read back, a file of another version or cut short gives the defaults for what it lacks`() {
        // No file yet: the defaults, as ClientMain starts with.
        val defaults = PreferenceManager.getGamePreferences()
        val prefs = PreferenceManager.getGamePreferences()
        prefs.setValue(prefs.brightness, 1)
        prefs.setValue(prefs.musicVolume, 17)
        prefs.setValue(prefs.gametipStartStagePreference, 42)
        // savePreferences writes whatever object is installed in preferences, so the edited copy
        // is installed there first.
        PreferenceManager.preferences = prefs
        PreferenceManager.savePreferences()

        val file = File(folder, "preferences.dat")
        val saved = file.readBytes()
        assertEquals(1, saved[0].toInt(), "version byte")
        val loaded = PreferenceManager.getGamePreferences()
        assertEquals(1, loaded.brightness!!.value)
        assertEquals(17, loaded.musicVolume!!.value)
        assertEquals(42, loaded.gametipStartStagePreference!!.value)
        assertContentEquals(saved, loaded.encode().buffer)
        assertNotEquals(defaults.encode().buffer.toList(), saved.toList())

        // Another version: every preference keeps its default.
        file.writeBytes(byteArrayOf(2) + saved.copyOfRange(1, saved.size))
        assertContentEquals(defaults.encode().buffer, PreferenceManager.getGamePreferences().encode().buffer)

        // Cut short before the music volume: what was stored is read, the rest is default.
        val musicAt = saved.size - 4
        assertEquals(17, saved[musicAt].toInt())
        file.delete()
        file.writeBytes(saved.copyOf(musicAt))
        val cut = PreferenceManager.getGamePreferences()
        assertEquals(1, cut.brightness!!.value)
        assertEquals(defaults.musicVolume!!.value, cut.musicVolume!!.value)
        assertEquals(defaults.gametipStartStagePreference!!.value, cut.gametipStartStagePreference!!.value)
    }
}
