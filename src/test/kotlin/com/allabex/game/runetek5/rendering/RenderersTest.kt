package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.BlankMaterials
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RenderersTest {
    @Test
    fun `a toolkit that cannot start falls back to the one running, and to the software toolkit`() {
        GameShell.gameCanvas = Canvas().apply { setSize(64, 48) }
        TypeLists.MATERIALS = BlankMaterials
        Resource.mapRegion = MapRegion(false)
        PreferenceManager.preferences = GamePreferences(Game.RUNESCAPE)

        // Counted first, so the check at the end measures only this test's change.
        val slotsTaken = AbstractToolkit.ACTIVE_RENDER_UNITS.count { it }
        // --toolkit opengl with no display: GL cannot start, nor can the stored toolkit (the
        // modern GL default), so the software toolkit runs and is stored as the active one.
        Renderers.activeToolkit = null
        Renderers.prepareForRendering(1, null, true)
        val software = Renderers.activeToolkit
        assertTrue(software is SafeModeToolkit)
        // 0 is the software toolkit's id, stored as the active one.
        assertEquals(0, PreferenceManager.preferences!!.activeToolkit!!.value)

        // --toolkit hd, or an unknown id, while the software toolkit runs: it stays in use (the
        // failed HD start is written to the console, ready by then in the client).
        Console.displayedOutput = arrayOfNulls<String>(500).apply { fill("") }
        for (id in intArrayOf(6, 2)) {
            Renderers.prepareForRendering(id, null, true)
            assertSame(software, Renderers.activeToolkit, "toolkit $id")
            assertEquals(0, PreferenceManager.preferences!!.activeToolkit!!.value, "toolkit $id")
        }

        // A mode no toolkit has is refused outright (the fallback above caught it).
        assertFailsWith<IllegalArgumentException> { AbstractToolkit.create(4, GameShell.gameCanvas, BlankMaterials, null, 0) }
        // The failed toolkits gave back their render slots: only the software toolkit took one.
        assertEquals(slotsTaken + 1, AbstractToolkit.ACTIVE_RENDER_UNITS.count { it })
        // Frees the software toolkit's render slot so later tests start with the same count.
        software!!.cleanupAndShutdown()
        Renderers.activeToolkit = null
    }
}
