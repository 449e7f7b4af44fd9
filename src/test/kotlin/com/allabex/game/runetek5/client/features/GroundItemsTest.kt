/*
 * Checks the ground items feature in two ways. Through the harness, spawn and despawn events build
 * per-tile stacks, `judge` colours and hides them from the configured lists and value tiers, and
 * despawns shrink or drop a stack. Called directly, the second test covers list-rule parsing,
 * wildcard matching and stack-size formatting.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class GroundItemsTest {
    /**
     * 20 is the only untradeable item and 995 the only stackable one.
     */
    private val names = mapOf(995 to "Coins", 536 to "Dragon bones", 526 to "Bones", 1127 to "Rune platebody", 20 to "Quest note")

    private fun item(id: Int) = fake(ItemDefinition::class.java, mapOf(
        "name" to { _ -> names[id] }, "isTradeable" to { _ -> id != 20 }, "isStackable" to { _ -> id == 995 }))

    @Test
    fun `spawned items stack per tile, are coloured by the lists and value tiers, and leave on despawn`() {
        // Only 1127 has a price; a scene base of 3200 puts scene tile (5, 6) at world (3205,
        // 3206), which `itemAt` is queried with.
        val h = FeatureHarness("grounditems", mapOf(
            "item" to { a -> item(a[0] as Int) }, "itemPrice" to { a -> if (a[0] == 1127) 38_000 else 0 },
            "sceneBaseX" to { _ -> 3200 }, "sceneBaseY" to { _ -> 3200 }))
        h.config.set("highlightedItems", "dragon*")
        // The threshold makes this rule depend on the stack size, so it can change as coins are
        // added or removed.
        h.config.set("hiddenItems", "bones, coins < 50")
        h.config.setInt("hideUnderValue", 10)
        h.start(GroundItems)
        // Every spawn lands on scene tile (5, 6) on level 0; the coins arrive as two spawns of 30
        // and everything else as 3.
        for (id in listOf(995, 995, 536, 526, 1127, 20)) h.post(Events.ITEM_SPAWNED, GroundItem(id, if (id == 995) 30 else 3, 5, 6, 0))

        val coins = GroundItems.itemAt(3205, 3206, 0, 995)!!
        assertEquals(60, coins.quantity, "two spawns on one tile are one stack")
        // Six spawns, but the two coin spawns merge, leaving five stacks.
        assertEquals(5, GroundItems.items.size)
        // Colour and hidden are read only after `judge` runs on each item.
        GroundItems.items.forEach(GroundItems::judge)
        val colour = GroundItems.items.associate { it.name to it.colour }
        assertEquals(GroundItems.highlightedColour, colour["Dragon bones"], "a wildcard highlight")
        assertEquals(GroundItems.hiddenColour, colour["Bones"], "an exact hide")
        assertEquals(GroundItems.mediumValueColour, colour["Rune platebody"], "3 x 38,000 passes the 100,000 tier")
        assertFalse(coins.hidden, "'coins < 50' no longer holds for 60")
        assertFalse(GroundItems.isHidden(GroundItems.itemAt(3205, 3206, 0, 20)!!), "untradeables are not hidden by value")

        // Taking 40 from the stack of 60 leaves 20.
        h.post(Events.ITEM_DESPAWNED, GroundItem(995, 40, 5, 6, 0))
        assertEquals(20, coins.quantity)
        assertEquals(-1, coins.spawnCycle, "a partial pick-up loses the timer")
        // Hidden state is re-read only after a fresh `judge`.
        GroundItems.judge(coins)
        assertTrue(coins.hidden, "the rest is under 50 again")
        h.post(Events.ITEM_DESPAWNED, GroundItem(995, 20, 5, 6, 0))
        assertNull(GroundItems.itemAt(3205, 3206, 0, 995))
    }

    @Test
    fun `list rules parse thresholds, prefer exact names and format stack sizes`() {
        // The trailing comma adds no rule, and each name comes back trimmed with its threshold
        // stripped, including "bad".
        val list = GroundItemRules.parseList("rune*, Rune arrow > 100, bad > 1 000,")
        assertEquals(listOf("rune*", "Rune arrow", "bad"), list.map { it.name })
        // The exact name matches regardless of case, and 101 meets "> 100".
        assertEquals(GroundItemRules.EXACT, GroundItemRules.matches(list, "rune arrow", 101))
        // At 100 the threshold fails, so only "rune*" applies.
        assertEquals(GroundItemRules.WILDCARD, GroundItemRules.matches(list, "Rune arrow", 100))
        assertEquals(GroundItemRules.NONE, GroundItemRules.matches(list, "Iron arrow", 500))
        // The pattern needs at least four characters: "ab" plus "ba".
        assertFalse(GroundItemRules.wildcardMatches("ab*ba", "aba"))
        assertTrue(GroundItemRules.wildcardMatches("*a*b*", "xaxxb"))
        // 12,345 shows one decimal as 12.3K, 123,456 shows none as 123K, and 2,147,483,647,000 has
        // a comma-grouped billions part.
        assertEquals(listOf("999", "12.3K", "123K", "10M", "-1.5B", "2,147B"),
            listOf(999L, 12_345L, 123_456L, 10_000_000L, -1_500_000_000L, 2_147_483_647_000L).map(GroundItemRules::quantityToStackSize),
            "the number before B keeps growing")
        assertEquals("1,234,567", GroundItemRules.withCommas(1_234_567))
    }
}
