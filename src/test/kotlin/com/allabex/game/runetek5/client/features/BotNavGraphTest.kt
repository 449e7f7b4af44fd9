/*
 * Exercises the bot navigation graph. Text files of edges and areas are parsed into BotNavFile
 * objects and merged into a BotNavGraph keyed by packed tiles. The graph is then edited in place
 * with undo and redo, and malformed files are refused with TomlException. The last test runs the
 * BotNavEditor feature through FeatureHarness: it loads over client ticks, turns two tile menu
 * clicks into an edge, saves a working copy on a later tick, exports on a console command and,
 * after a restart, loads the working copy back.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginPaths
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BotNavGraphTest {
    /**
     * The first edge's endpoints differ only in x, by 5. The second edge carries an explicit cost
     * and note, and it ends on level 1.
     */
    private val edges = "# castle paths\nedges = [\n" +
        "    { from = { x = 3200, y = 3200 }, to = { x = 3205, y = 3200 } }, # yard\n" +
        "    { from = { x = 3205, y = 3200 }, to = { x = 3205, y = 3210, level = 1 }, cost = 4, note = \"stairs\" }\n" +
        "]\n"
    /**
     * The well's bounds lie inside the yard's, so areaAt's choice between nested areas can be
     * checked.
     */
    private val areas = "[yard]\nx = [3198, 3210, 3210, 3198]\ny = [3195, 3195, 3206, 3206]\n\n" +
        "[well]\nx = [3200, 3202]\ny = [3199, 3201]\n"

    /**
     * Worked example: tile(3205, 3210, 1) = 3205 or (3210 shl 14) or (1 shl 28) = 321031301. x and
     * y each get 14 bits below the level.
     */
    private fun tile(x: Int, y: Int, level: Int = 0) = x or (y shl 14) or (level shl 28) // the packing the graph keys nodes by

    @Test
    fun `a bundle loads into files whose edits render back in place and undo to the original text`() {
        val graph = BotNavGraph()
        // In a bundle, each file follows a header line made of three hashes and the path.
        // splitBundle yields path and text pairs, and replace installs each pair as a file.
        val bundle = "### lumbridge.nav-edges.toml\n$edges### lumbridge.areas.toml\n$areas"
        for ((path, text) in BotNavGraph.splitBundle(bundle)) graph.replace(BotNavFile(path, text))
        val file = graph.file("lumbridge.nav-edges.toml")!!
        assertEquals(edges, file.render(), "an untouched file renders as read")
        assertEquals(setOf(tile(3200, 3200), tile(3205, 3200), tile(3205, 3210, 1)), graph.nodes().keys)
        // The walk from x 3200 to x 3205 weighs 5. The stairs edge uses its cost of 4 instead of
        // its distance.
        assertEquals(listOf(5, 4), graph.edges().map { it.state.weight() }.toList(), "a walk weighs its distance")
        assertEquals("well", graph.areaAt(3201, 3200, 0)!!.state.name, "the smaller of two nested areas")
        assertEquals("yard", graph.areaAt(3209, 3205, 0)!!.state.name)

        // Moving the node rewrites every edge that touches it and keeps the rest of each line as
        // it was. The rendered last entry also gains a trailing comma.
        graph.moveNode(tile(3205, 3200), tile(3206, 3201))
        assertEquals("# castle paths\nedges = [\n" +
            "    { from = { x = 3200, y = 3200 }, to = { x = 3206, y = 3201 } }, # yard\n" +
            "    { from = { x = 3206, y = 3201 }, to = { x = 3205, y = 3210, level = 1 }, cost = 4, note = \"stairs\" },\n" +
            "]\n", file.render())
        // with copies the first edge's state, including its trailing comment, so the appended line
        // ends in # yard.
        graph.addEdge(file, file.edges[0].state.with(from = tile(3200, 3200), to = tile(3190, 3200)))
        assertTrue(file.render().endsWith("    { from = { x = 3200, y = 3200 }, to = { x = 3190, y = 3200 } }, # yard\n]\n"))
        assertEquals(listOf(file), graph.changedFiles())

        // Each undo returns true while there is an edit to reverse. The two undos reverse the
        // added edge and then the move.
        assertTrue(graph.undo() && graph.undo())
        assertEquals(edges, file.render(), "both edits undone: the text as read")
        assertTrue(graph.redo())
        assertEquals(2, graph.nodes()[tile(3206, 3201)]!!.size, "the move redone")
        // Removing the node drops both edges through it. With no edge left, every node goes too.
        graph.removeNode(tile(3206, 3201))
        assertEquals(setOf<Int>(), graph.nodes().keys)
    }

    @Test
    fun `malformed navigation files are refused with their position`() {
        // Three cases are refused: an edge without to, a key repeated within one table, and stray
        // text after the edges array.
        val noTo = assertFailsWith<TomlException> { BotNavFile("a.nav-edges.toml", "edges = [\n  { from = { x = 1, y = 2 } },\n]\n") }
        assertEquals("an edge needs to = { x, y }", noTo.message)
        val twice = assertFailsWith<TomlException> { BotNavFile("a.areas.toml", "[a]\nx = [1]\nx = [2]\n") }
        assertTrue(twice.message!!.startsWith("x twice in [a]"), twice.message)
        assertFailsWith<TomlException> { BotNavFile("a.nav-edges.toml", "edges = [\n]\nmore\n") }
    }

    @Test
    fun `the editor loads its bundle, builds an edge from the shift menu, keeps a working copy and exports it`() {
        val entries = LinkedHashMap<String, Int>()
        var clipboard = ""
        // The fake client API reports logged in and one key code as held. It records submenu
        // entries by label with their id, where the harness's actions list is indexed by that id
        // minus one. It also captures the clipboard text.
        val h = FeatureHarness("botnav", mapOf("gameState" to { _ -> GameState.LOGGED_IN }, "isKeyHeld" to { a -> a[0] == 81 },
            "addSubmenu" to { _ -> 1 }, "addSubmenuEntry" to { a -> entries[a[1] as String] = a[2] as Int; null },
            "setClipboard" to { a -> clipboard = a[0] as String; true }))
        h.config.setBoolean("enabled", true)
        h.start(BotNavEditor)
        // The bundled data is reported only after two ticks have passed.
        repeat(2) { h.post(Events.CLIENT_TICK, ClientTick()) }
        assertEquals("Bot nav: 0 files, 0 edges, 0 areas.", h.said.last(), "the bundled (empty) data")
        // click posts a tile menu event at scene (x, 5), records the labels offered, and then
        // clicks the one named, through its id.
        fun click(x: Int, label: String): Set<String> {
            entries.clear()
            h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { target = MenuTarget.TILE; sceneX = x; sceneY = 5 })
            val keys = entries.keys.toSet()
            h.actions[entries.getValue(label) - 1].clicked(MenuTarget.TILE, x, 5, 0)
            return keys
        }
        assertTrue("Add node" in click(3205, "Start edge here"))
        // Once an edge has been started, the menu offers only ways to finish it or cancel. The
        // action edge built here gets cost 4.
        assertEquals(setOf("Finish walk edge here", "Finish action edge here", "Cancel"), click(3209, "Finish action edge here"))
        val edge = BotNavEditor.graph!!.edges().single()
        assertEquals(listOf(tile(3205, 5), tile(3209, 5), 4), listOf(edge.state.from, edge.state.to, edge.state.cost))
        assertEquals(BotNavEditor.DEFAULT_EDGES_FILE, edge.file.path)

        // The working copy under PluginPaths.root() is written on the next tick.
        h.post(Events.CLIENT_TICK, ClientTick())
        val work = File(PluginPaths.root(), "bot-nav/work/" + BotNavEditor.DEFAULT_EDGES_FILE)
        assertEquals(edge.file.render(), work.readText(), "the working copy is kept as the graph changes")
        h.said.clear()
        h.commands.getValue("botnav").run("botnav", arrayOf("export"))
        assertTrue(clipboard.startsWith("# bot/editor.nav-edges.toml\n    { from = { x = 3205, y = 5 }, to = { x = 3209, y = 5 }, cost = 4, actions = ["))
        assertTrue(File(PluginPaths.root(), "bot-nav/export/" + BotNavEditor.DEFAULT_EDGES_FILE).isFile, h.said.toString())

        // Stopping and starting the feature reloads it, and this time the working copy supplies
        // one file with one edge.
        BotNavEditor.stop()
        h.start(BotNavEditor)
        repeat(2) { h.post(Events.CLIENT_TICK, ClientTick()) }
        assertEquals("Bot nav: 1 files, 1 edges, 0 areas, 1 from the working copy.", h.said.last())
    }
}
