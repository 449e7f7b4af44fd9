/*
 * Checks two indicator features through the harness. For NPCs, it covers name-pattern
 * highlighting, recolouring menu entries when a menu is built, tagging by index, and learning
 * respawn times from a spawn after a nearby despawn. For objects, it covers the mark and unmark
 * menu entries, and that a mark is written to the config and read back through a new config
 * object.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginConfigImpl
import com.allabex.game.runetek5.plugin.api.LocDefinition
import com.allabex.game.runetek5.plugin.api.LocVisitor
import com.allabex.game.runetek5.plugin.api.MenuEntry
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class IndicatorsTest {
    /**
     * The client cycle the harness client reports; raising it stands for time passing.
     */
    private var cycle = 1000

    private fun npc(index: Int, name: String, x: Int) = fake(Npc::class.java, mapOf("index" to { _ -> index }, "name" to { _ -> name }, "serverTileX" to { _ -> x }))

    @Test
    fun `npcs are highlighted by name pattern, their menu entries recoloured, and their respawn learned`() {
        val npcs = mapOf(1 to npc(1, "Goblin", 10), 2 to npc(2, "Cow calf", 12), 3 to npc(3, "Man", 14))
        val retargeted = ArrayList<String>()
        // Entries as (click type, entity uid), where the uid is also the npc index that the target
        // text is built from.
        val entries = listOf(9 to 1, 2011 to 3, 1002 to 2)
        // The local player stands at x 11, one tile from the goblin at x 10.
        val h = FeatureHarness("npcindicators", mapOf("npcByIndex" to { a -> npcs[a[0]] }, "clientCycle" to { _ -> cycle },
            "localPlayer" to { _ -> fake(Player::class.java, mapOf("serverTileX" to { _ -> 11 })) },
            "menuEntryCount" to { _ -> entries.size },
            "menuEntry" to { a -> entries[a[0] as Int].let { (type, uid) -> fake(MenuEntry::class.java, mapOf("clickType" to { _ -> type }, "entityUid" to { _ -> uid.toLong() }, "target" to { _ -> "${npcs[uid]!!.name()}<col=ffff00> (level-2)" })) } },
            "retargetMenuEntry" to { a -> retargeted.add("${a[0]} ${a[1]}") }))
        // The patterns are lower case, yet "Goblin" and "Cow calf" match below, so matching
        // ignores case.
        h.config.set("names", "goblin, cow*")
        h.config.set("menuStyle", "Name")
        h.start(NpcIndicators)
        assertEquals(listOf(true, true, false), (1..3).map { NpcIndicators.highlighted(npcs[it]!!) })
        h.post(Events.MENU_BUILT, MenuBuilt())
        // Only entry 0 is retargeted, and its text is recoloured around the name.
        assertEquals(listOf("0 <col=00ffff>Goblin<col=ffff00> (level-2)"), retargeted, "a highlighted npc's entry, not the man's nor a non-npc entry")

        NpcIndicators.tag(3)
        assertTrue(NpcIndicators.highlighted(npcs[3]!!), "a tag by index")
        h.post(Events.NPC_SPAWNED, npcs[1]!!)
        h.post(Events.NPC_DESPAWNED, npcs[1]!!)
        // A goblin that spawns and then despawns next to the player counts as one pending respawn.
        assertEquals(1, NpcIndicators.pendingRespawns(), "a goblin that vanished next to the player died")
        cycle += 600
        // After 600 cycles a goblin appears at the same x under a new index, which clears the
        // pending entry and learns one respawn.
        h.post(Events.NPC_SPAWNED, npc(7, "Goblin", 10))
        assertEquals(listOf(0, 1), listOf(NpcIndicators.pendingRespawns(), NpcIndicators.learnedRespawns()))
    }

    @Test
    fun `a shift-clicked object is offered a mark, and the mark is saved per region and read back`() {
        val labels = ArrayList<String>()
        val booth = fake(LocDefinition::class.java, mapOf("name" to { _ -> "Bank booth" }, "sizeX" to { _ -> 1 }, "sizeY" to { _ -> 1 }))
        // Only key code 81 reads as held, and loc 2213 is visited only at scene tile (22, 18).
        val h = FeatureHarness("objectindicators", mapOf("isKeyHeld" to { a -> a[0] == 81 }, "sceneBaseX" to { _ -> 3200 }, "sceneBaseY" to { _ -> 3200 },
            "locsAt" to { a -> if (a[0] == 22 && a[1] == 18) (a[3] as LocVisitor).visit(2213, 10, 0, 10); null },
            "resolveLoc" to { a -> a[0] }, "locType" to { a -> if (a[0] == 2213) booth else null },
            "localPlayer" to { _ -> fake(Player::class.java, mapOf()) }, "addMenuEntry" to { a -> labels.add(a[0] as String) }))
        h.start(ObjectIndicators)
        h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { target = MenuTarget.LOC; sceneX = 22; sceneY = 18; id = 2213 })
        assertEquals(listOf("Mark object <col=00ffff>Bank booth"), labels)
        // Runs the first registered action, which marks the object.
        h.actions[0].clicked(MenuTarget.LOC, 22, 18, 2213)

        // Scene (22, 18) plus the base of 3200 gives world (3222, 3218).
        val region = ObjectIndicators.regionOf(3222, 3218)
        // A new config for the same id reads from the harness's temporary home, so this shows the
        // mark was saved.
        ObjectIndicators.readSettings(PluginConfigImpl("objectindicators"))
        val saved = ObjectIndicators.points[region]!!.single()
        assertEquals(listOf(2213, 22, 18, 0), listOf(saved.id, saved.regionX, saved.regionY, saved.z))
        assertEquals(listOf(3222, 3218), listOf(saved.worldX(), saved.worldY()))
        labels.clear()
        h.post(Events.MENU_ENTRY_ADDED, MenuEntryAdded().apply { target = MenuTarget.LOC; sceneX = 22; sceneY = 18; id = 2213 })
        assertEquals("Unmark object <col=00ffff>Bank booth", labels.last())
        // The same action now unmarks the object.
        h.actions[0].clicked(MenuTarget.LOC, 22, 18, 2213)
        ObjectIndicators.readSettings(PluginConfigImpl("objectindicators"))
        // Once its last mark is gone, the region's entry is removed.
        assertEquals(null, ObjectIndicators.points[region])
    }
}
