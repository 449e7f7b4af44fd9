/*
 * Drives LootTracker and XpTracker through a FeatureHarness whose client calls are lambdas over
 * this test's own state: the cycle counter, an xp array, and fixed names and prices. Each test
 * posts events in the order the client would make them: a login, then despawns, spawns or stat
 * changes, then ticks. It checks the tracker's records, then stops the tracker, starts it again
 * and logs in once more to see what comes back.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.ItemDefinition
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import com.allabex.game.runetek5.plugin.api.events.StatChanged
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TrackersTest {
    /**
     * One clock for both sides: the harness's "clientCycle" call and each posted ClientTick read
     * this field, so the tracker and its events agree on the cycle.
     */
    private var cycle = 100

    /**
     * Each tick raises the cycle before posting it, so n ticks from 100 end at 100 + n.
     */
    private fun tick(h: FeatureHarness, n: Int) = repeat(n) { h.post(Events.CLIENT_TICK, ClientTick().apply { cycle = ++this@TrackersTest.cycle }) }

    @Test
    fun `a dying npc's drops on its tiles become one kill, summed per source, told in chat and kept for the player`() {
        val names = mapOf(526 to "Bones", 995 to "Coins", 1139 to "Bronze med helm")
        // Each key names a client call the feature makes, and its lambda gets that call's
        // arguments as an array; prices are 1 except 1 000 for item 1139.
        val h = FeatureHarness("loottracker", mapOf("clientCycle" to { _ -> cycle }, "sceneBaseX" to { _ -> 3200 }, "sceneBaseY" to { _ -> 3200 },
            "item" to { a -> fake(ItemDefinition::class.java, mapOf("name" to { _ -> names[a[0]] })) },
            "itemPrice" to { a -> if (a[0] == 1139) 1_000 else 1 }, "localPlayer" to { _ -> fake(Player::class.java, mapOf("name" to { _ -> "Tester" })) }))
        // Turned on so the kill message reaches h.said.
        h.config.setBoolean("npcKillChatMessage", true)
        h.start(LootTracker)
        fun login() = h.post(Events.GAME_STATE_CHANGED, GameStateChanged(GameState.LOGIN_SCREEN, GameState.LOGGED_IN))
        login()
        fun goblin(x: Int) = fake(Npc::class.java, mapOf("name" to { _ -> "Goblin" }, "isDying" to { _ -> true }, "tileX" to { _ -> x }, "tileY" to { _ -> 10 }, "combatLevel" to { _ -> 2 }, "typeId" to { _ -> 101 }))

        // The death comes first and its drops after it, all within the attribution window.
        h.post(Events.NPC_DESPAWNED, goblin(10))
        h.post(Events.ITEM_SPAWNED, GroundItem(526, 1, 10, 10, 0))
        h.post(Events.ITEM_SPAWNED, GroundItem(995, 5, 10, 10, 0))
        // Ownership 2 marks a stack that is not this player's, so it is left out of the kill.
        h.post(Events.ITEM_SPAWNED, GroundItem(995, 7, 10, 10, 0).apply { ownership = 2 })
        // The helm is one tile over, at x 11, off this goblin's tile.
        h.post(Events.ITEM_SPAWNED, GroundItem(1139, 1, 11, 10, 0))
        tick(h, LootAttribution.WINDOW - 1)
        assertEquals(0, LootTracker.sessionRecords.size, "the window is still open")
        tick(h, 1)
        val kill = LootTracker.sessionRecords.single()
        assertEquals(listOf("Goblin", "(lvl-2)", "NPC"), listOf(kill.title, kill.subTitle, kill.type))
        assertEquals(listOf("Bones" to 1, "Coins" to 5), kill.items.map { it.name to it.quantity }, "another's stack and another tile's are not its loot")
        // The value is 1 Bones at 1 plus 5 Coins at 1, which gives 6; the part before '>' is the
        // message's leading tag.
        assertEquals(listOf("You've killed a Goblin for 6 loot."), h.said.map { it.substringAfter('>') })

        // This goblin dies on the helm's tile, but the helm spawned a full window and more
        // earlier.
        h.post(Events.NPC_DESPAWNED, goblin(11))
        h.post(Events.ITEM_SPAWNED, GroundItem(526, 2, 11, 10, 0))
        tick(h, LootAttribution.WINDOW)
        // Both kills share one aggregate entry: 2 kills, Bones 1 + 2 = 3, Coins 5.
        val summed = LootTracker.aggregateRecords.values.single()
        assertEquals(2, summed.kills)
        assertEquals(listOf("Bones" to 3, "Coins" to 5), summed.items.map { it.name to it.quantity }, "the helm fell too long before this death")
        // Stopping and starting again, then logging in, reloads the aggregate for the same player.
        LootTracker.stop()
        h.start(LootTracker)
        login()
        assertEquals(listOf(2, 3, 5), LootTracker.aggregateRecords.values.single().let { listOf(it.kills, it.items[0].quantity, it.items[1].quantity) }, "read back")
        // stack merges entries by id in order of first appearance: the -1 entry drops out, 526
        // sums 1 + 2 = 3, and 1139 sums 0 + 1 = 1.
        assertEquals(listOf(526 to 3, 1139 to 1), LootTracker.stack(listOf(intArrayOf(526, 1), intArrayOf(-1, 4), intArrayOf(1139, 0), intArrayOf(526, 2), intArrayOf(1139, 1))).map { it[0] to it[1] })
    }

    @Test
    fun `xp gains after the login wait are tracked per skill and overall, with rates and the level goal, and kept over a restart`() {
        val xp = IntArray(25) { 1_154 }.also { it[3] = 83_014 }
        // skillXp reads the xp array, so each gain below changes what the tracker reads back.
        val h = FeatureHarness("xptracker", mapOf("gameState" to { _ -> GameState.LOGGED_IN }, "clientCycle" to { _ -> cycle },
            "skillXp" to { a -> xp[a[0] as Int] }, "localPlayer" to { _ -> fake(Player::class.java, mapOf("name" to { _ -> "Tester" })) }))
        h.start(XpTracker)
        fun login() = h.post(Events.GAME_STATE_CHANGED, GameStateChanged(GameState.LOGIN_SCREEN, GameState.LOGGED_IN))
        login()
        // StatChanged's only constructor is not public, so it is opened by reflection.
        val stat = StatChanged::class.java.declaredConstructors.single().apply { isAccessible = true }
        // Raises the skill first, then posts the old and new totals.
        fun gain(skill: Int, amount: Int) { xp[skill] += amount; h.post(Events.STAT_CHANGED, stat.newInstance(skill, xp[skill] - amount, xp[skill], 1) as StatChanged) }
        gain(8, 500)
        assertNull(XpTracker.states[8], "gains before the tracker has read the skills are the login's own values")
        // Sixty ticks pass the login wait, after which the tracker has read the skills.
        tick(h, 60)
        gain(8, 25)
        gain(8, 25)
        gain(0, 100)
        assertEquals(listOf(8, 0), XpTracker.order, "in the order of their first gain")
        val wood = XpTracker.states[8]!!
        assertEquals(listOf(50, 2), listOf(wood.totalXpGained(), wood.actions))
        // Overall sums every skill's gain: 25 + 25 + 100 = 150.
        assertEquals(150, XpTracker.states[XpTracker.OVERALL]!!.totalXpGained())
        XpTracker.tickSkills(h.client, 60_000, System.currentTimeMillis())
        // 50 xp over the 60 000 ms given is 50 × 60 = 3 000 an hour.
        assertEquals(3_000, wood.xpPerHour())
        assertEquals(XpTrackerState.xpForLevel(XpTrackerState.levelForXp(wood.currentXp()) + 1) - wood.currentXp().toInt(), wood.xpRemaining())
        gain(3, -10)
        // Skill 3 goes down by 10 here, and its tracked gain goes back to 0.
        assertEquals(0, XpTracker.states[3]!!.totalXpGained(), "xp that fell starts the skill over")

        XpTracker.stop()
        assertNull(XpTracker.states[8])
        h.start(XpTracker)
        login()
        tick(h, 60)
        // The saved record still holds the 50 xp gained and the 60 000 ms.
        assertEquals(listOf(50L, 60_000L), XpTracker.states[8]!!.save().drop(1).let { listOf(it[1], it[2]) }, "restored for the same player")
        // After the restore the order is 0 then 8, no longer the first-gain order of 8 then 0.
        assertEquals(listOf(0, 8), XpTracker.order, "the trained skills are listed again")
    }
}
