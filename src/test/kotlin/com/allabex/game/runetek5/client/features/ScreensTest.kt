/*
 * Checks three screens against the code they drive. The HD options screen's private rows are read
 * reflectively, and each offered choice is set and read back through `HdSettings`. The plugin
 * manager is checked against a real `PluginRuntime` for listing, searching and enabled state. The
 * 634HD fallback notice must reach chat once, and only on the game screen.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.plugin.BuiltinPlugins
import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.Renderers
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ScreensTest {
    @Test
    fun `every choice the HD options screen offers is one the HD settings take and read back, and presets are known again`() {
        // Tabs, each an array of rows that carry a `name` and an array of `choices`.
        val rows = HdOptionsScreen::class.java.getDeclaredField("ROWS").apply { isAccessible = true }.get(HdOptionsScreen) as Array<*>
        val offered = ArrayList<String>()
        for (tab in rows) for (row in tab as Array<*>) {
            val field = { name: String -> row!!.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(row) }
            val name = field("name") as String
            for (choice in field("choices") as Array<*>) {
                // `set` returns null on success and a message otherwise.
                assertNull(HdSettings.set(name, choice as String), "$name = $choice")
                assertEquals(choice, HdSettings.valueOf(name), name)
                // Adds a name once per choice; the distinct count below gives the number of
                // settings.
                offered.add(name)
            }
        }
        // 33 distinct setting names across all tabs.
        assertEquals(33, offered.distinct().size, "all four tabs")
        for (preset in HdSettings.PRESETS) {
            // After each preset is applied, it is recognised again as the current preset.
            assertNull(HdSettings.applyPreset(preset))
            assertEquals(preset, HdSettings.currentPreset())
        }
        // An unknown preset name is refused with a message naming the valid presets.
        assertEquals("presets are off, low, medium, high and ultra", HdSettings.applyPreset("max"))
        HdSettings.set("fxaa", "off")
        // The loop leaves ultra applied, and one changed setting then matches no preset.
        assertNull(HdSettings.currentPreset(), "ultra and one change is no preset")
        assertEquals("takes on or off", HdSettings.set("all", "maybe"))
    }

    @Test
    fun `the plugin manager lists every plugin the runtime registered, searches them and shows which are on`() {
        System.setProperty("client.test", "unit") // no price or hiscore fetches, no settings file
        try {
            // A fresh home directory is set before the runtime starts.
            PluginPaths.homeOverride = Files.createTempDirectory("plugins").toString()
            PluginRuntime.start()
            // Registrations are indexed from 0 up to `count`.
            val all = (0 until PluginRuntime.count).map { PluginRuntime.registrations[it]!! }
            assertEquals(BuiltinPlugins.all().size, all.size)
            PluginManagerScreen.search("")
            val listed = PluginManagerScreen.listedIds()
            assertEquals(all.map { it.descriptor.id }.toSet(), listed.toSet())
            val names = listed.map { id -> all.first { it.descriptor.id == id }.descriptor.name }
            // The list is ordered by display name, ignoring case.
            assertEquals(names.sortedWith(String.CASE_INSENSITIVE_ORDER), names, "name order")

            // The query is trimmed and matched regardless of case.
            PluginManagerScreen.search("  GROUND ")
            assertEquals(listOf("grounditems", "groundtiles"), PluginManagerScreen.listedIds().sorted())
            assertTrue(PluginManagerScreen.listedEnabled("grounditems"))
            val failed = all.filter { it.state == 3 }
            assertEquals(listOf(), failed.map { "${it.descriptor.id}: ${it.error}" }, "every built-in starts headless")
            val ground = PluginRuntime.find("grounditems")!!
            // A built-in plugin cannot be disabled this way; the call returns a reason instead.
            assertEquals("Ground Items is built in; its own setting turns it off", PluginRuntime.setPluginEnabled(ground, false))
            // Turning off the plugin's own enabled setting is what the list then reflects.
            ground.context!!.config().setBoolean("enabled", false)
            assertFalse(PluginManagerScreen.listedEnabled("grounditems"))
            // Changing enabled state leaves the current search filter in place.
            assertEquals(listOf(), PluginManagerScreen.listedIds().filter { "ground" !in it }, "the search stays")
            PluginManagerScreen.search("")
        } finally {
            // The runtime is stopped and the property cleared even when an assertion fails.
            PluginRuntime.stop()
            System.clearProperty("client.test")
        }
    }

    @Test
    fun `a 634HD toolkit that cannot start is told to the player once, on the game screen`() {
        // Gives the renderer a fresh preference set for the RuneScape game before it is asked to
        // prepare.
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)
        // Headless, toolkit 6 cannot be made (nor the stored one it falls back to, with no canvas).
        runCatching { Renderers.prepareForRendering(6, null, false) }
        val told = { ChatBox.CHAT_LINES.count { it?.message?.startsWith("634HD could not start, so the game is using") == true } }
        // Ticks before the game screen tell nothing.
        HdFallback.tick()
        assertEquals(0, told(), "not before the game screen")
        ClientState.mainLogicStep = MainLogicStep.STEP_GAME_SCREEN
        HdFallback.tick()
        // Two ticks on the game screen still give only one notice.
        HdFallback.tick()
        assertEquals(1, told())
    }
}
