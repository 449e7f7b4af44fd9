package com.allabex.game.runetek5.rendering

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import java.awt.Canvas
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue

class RenderersTest {
    /** Blank materials: the toolkits are made with a provider, as the client's start has one. */
    private object Blank : MaterialProvider {
        override fun getPixels(materialId: Int, brightness: Float, width: Int, height: Int, readReversed: Boolean) = IntArray(width * height)
        override fun getPixelsArgb(materialId: Int, width: Int, height: Int) = IntArray(width * height)
        override fun getSize() = 0
        override fun getMaterial(materialId: Int): MaterialType = throw NoSuchElementException()
        override fun getPixelsHdr(materialId: Int, width: Int, height: Int) = FloatArray(width * height)
        override fun isCached(materialId: Int) = true
        override fun cycle() = Unit
    }

    @Test
    fun `a toolkit that cannot start falls back to the one running, and to the software toolkit`() {
        GameShell.gameCanvas = Canvas().apply { setSize(64, 48) }
        TypeLists.MATERIALS = Blank
        Resource.mapRegion = MapRegion(false)
        PreferenceManager.preferences = GamePreferences(Game("runescape", "RuneScape", 0))

        // The start makes the software toolkit first (ClientStartup's INITIALIZE_JS5 stage).
        Renderers.prepareForRendering(0, null, true)
        val software = Renderers.activeToolkit
        assertTrue(software is SafeModeToolkit)
        assertEquals(0, PreferenceManager.preferences!!.activeToolkit!!.value)

        // --toolkit opengl / hd, or an unknown id: with no display none can start, and the
        // software toolkit stays in use, recorded as the active one.
        for (id in intArrayOf(1, 6, 2)) {
            Renderers.prepareForRendering(id, null, true)
            assertSame(software, Renderers.activeToolkit, "toolkit $id")
            assertEquals(0, PreferenceManager.preferences!!.activeToolkit!!.value, "toolkit $id")
        }

        // A mode no toolkit has is refused outright (the fallback above caught it).
        assertFailsWith<IllegalArgumentException> { AbstractToolkit.create(4, GameShell.gameCanvas, Blank, null, 0) }
    }
}
