package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.events.GroundItem
import kotlin.math.abs

/**
 * Groups one NPC/player death and the ground-item stacks that landed within
 * [WINDOW] client cycles of it into a single [Kill].
 */
class LootAttribution(private val listener: Listener) {
    fun interface Listener {
        /** @param kill A death and its spawned loot, both within the window. */
        fun loot(kill: Kill)
    }

    /** A death and the [Stack]s that spawned within the window of it. */
    class Kill(
        @JvmField val type: Int,
        @JvmField val name: String,
        @JvmField val combatLevel: Int,
        @JvmField val npcId: Int,
        @JvmField val items: ArrayList<Stack>
    )

    /** One obj-spawn: what appeared, where, and how many. */
    class Stack(
        @JvmField val itemId: Int,
        @JvmField val quantity: Int,
        @JvmField val worldX: Int,
        @JvmField val worldY: Int,
        @JvmField val level: Int
    )

    private class Death(
        @JvmField val type: Int,
        @JvmField val name: String,
        @JvmField val combatLevel: Int,
        @JvmField val npcId: Int,
        @JvmField val tiles: LongArray,
        @JvmField val cycle: Int
    )

    private class Spawn(@JvmField val stack: Stack, @JvmField val cycle: Int, @JvmField var claimed: Boolean)

    private val deaths = ArrayList<Death>()
    private val spawns = ArrayList<Spawn>()
    private val claimedTiles = HashMap<Long, Int>()

    /** The last item that left the ground: its cycle, id, amount and tile. A spawn
     * of the same item on the same tile in the same cycle is counted only for the
     * amount beyond what was removed. */
    private var removedCycle = -1
    private var removedItem = -1
    private var removedAmount = 0
    private var removedTile = -1L

    fun npcDespawned(client: ClientApi, npc: Npc) {
        val name = npc.name() ?: return
        // Dying NPCs count, and so do NPCs on the name list even when they are not dying; any
        // other despawn is ignored.
        if (!npc.isDying() && !diesAlive(name)) return

        val size = maxOf(1, npc.sizeInTiles())
        // A size-n NPC covers an n-by-n square of tiles starting at its tile; a size of 0 is
        // treated as 1, so there is always at least one tile key.
        val tiles = LongArray(size * size)
        val baseX = client.sceneBaseX() + npc.tileX()
        val baseY = client.sceneBaseY() + npc.tileY()
        var n = 0
        for (dx in 0 until size) {
            for (dy in 0 until size) {
                tiles[n++] = tileKey(baseX + dx, baseY + dy, npc.level())
            }
        }

        deaths += Death(NPC, name, npc.combatLevel(), npc.typeId(), tiles, client.clientCycle())
    }

    fun playerDespawned(client: ClientApi, player: Player) {
        // The local player's own death is never recorded as a kill.
        if (player.isLocalPlayer() || !player.isDying()) return

        val name = player.name() ?: return
        val tile = tileKey(
            client.sceneBaseX() + player.tileX(),
            client.sceneBaseY() + player.tileY(),
            player.level()
        )
        deaths += Death(PLAYER, name, player.combatLevel(), -1, longArrayOf(tile), client.clientCycle())
    }

    fun itemSpawned(client: ClientApi, item: GroundItem) {
        // Stacks with ownership 2 are never attributed.
        if (item.ownership == 2) return

        val worldX = client.sceneBaseX() + item.sceneX
        val worldY = client.sceneBaseY() + item.sceneY
        var amount = item.amount
        val now = client.clientCycle()
        // The match is only against the single most recent removal. A second removal in the same
        // cycle overwrites the first.
        if (removedCycle == now && removedItem == item.itemId &&
            removedTile == tileKey(worldX, worldY, item.level)
        ) {
            // Old stack left, new stack arrived, same cycle, same tile: this is a
            // restock, so log only the difference.
            amount -= removedAmount
            // Resetting the cycle means the removed amount is subtracted from one spawn only. If
            // the new stack is not larger, the amount is zero or less and nothing is logged.
            removedCycle = -1
        }
        if (amount > 0) {
            spawns += Spawn(Stack(item.itemId, amount, worldX, worldY, item.level), now, false)
        }
    }

    fun itemDespawned(client: ClientApi, item: GroundItem) {
        removedCycle = client.clientCycle()
        removedItem = item.itemId
        removedAmount = item.amount
        removedTile = tileKey(client.sceneBaseX() + item.sceneX, client.sceneBaseY() + item.sceneY, item.level)
    }

    /** Settles deaths past the window and expires old spawns and tile claims. */
    fun cycle(now: Int) {
        var i = 0
        while (i < deaths.size) {
            val death = deaths[i]
            // A death waits a full WINDOW cycles before it is settled, so spawns that arrive up to
            // WINDOW-1 cycles after it can still be attributed. Removal happens in place, so i is
            // not advanced.
            if (now - death.cycle < WINDOW) {
                i++
                continue
            }
            deaths.removeAt(i)
            settle(death)
        }

        // Spawns and claims are kept for twice the window. A spawn up to WINDOW cycles before a
        // death is still present when that death settles WINDOW cycles after it.
        spawns.removeAll { now - it.cycle > WINDOW * 2 }
        claimedTiles.entries.removeAll { now - it.value > WINDOW * 2 }
    }

    /** Drops everything still in flight. */
    fun clear() {
        deaths.clear()
        spawns.clear()
        claimedTiles.clear()
    }

    private fun settle(death: Death) {
        var items: ArrayList<Stack>? = null
        for (tile in death.tiles) {
            val claimedAt = claimedTiles[tile]
            // Claims are compared by death cycle. Two deaths on the same tile less than WINDOW
            // cycles apart get the loot only for the one settled first.
            if (claimedAt != null && abs(claimedAt - death.cycle) < WINDOW) {
                // Another death owns this tile's loot.
                continue
            }
            claimedTiles[tile] = death.cycle

            for (spawn in spawns) {
                // Each spawn goes to at most one death. A spawn before the death within the window
                // also counts.
                if (spawn.claimed || abs(spawn.cycle - death.cycle) >= WINDOW) continue
                if (tileKey(spawn.stack.worldX, spawn.stack.worldY, spawn.stack.level) != tile) continue

                spawn.claimed = true
                if (items == null) items = ArrayList()
                items.add(spawn.stack)
            }
        }

        // A death with no attributed loot is never reported to the listener.
        if (items != null) {
            listener.loot(Kill(death.type, death.name, death.combatLevel, death.npcId, items))
        }
    }

    companion object {
        /** Client cycles between a death and the spawns attributed to it. */
        const val WINDOW = 15
        const val NPC = 0
        const val PLAYER = 1

        fun tileKey(worldX: Int, worldY: Int, level: Int): Long {
            // Packs level, x and y into a single key.
            return level.toLong() shl 32 or (worldX.toLong() shl 16) or worldY.toLong()
        }

        /** NPCs whose despawn counts as a death even when they are not dying. Matched by name. */
        private val DIES_ALIVE = arrayOf(
            "gargoyle", "rockslug", "lizard", "desert lizard", "small lizard",
            "zygomite", "mutated zygomite"
        )

        fun diesAlive(name: String): Boolean {
            // Matching ignores case but needs the whole name, so "Gargoyle" matches and "Gargoyle
            // boss" does not.
            val name = name.lowercase()
            return DIES_ALIVE.any { name == it }
        }
    }
}
