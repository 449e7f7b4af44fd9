package com.allabex.game.runetek5.enemy.watcher

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.NpcFreeAction
import com.allabex.game.runetek5.enemy.npc.EnemyNpcAnimation
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.FineStepMover
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.entity.pathingentity.player.UrgencyProbe
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max

/**
 * Combat urgency source for [FineStepMover]: players faced by a nearby NPC or being hit are held urgent in an
 * [UrgencyTable], and swings of free-acting NPCs at a watched player, plus that player's hitsplats, are shifted
 * by [shiftCycles].
 */
object EnemyWatcher :
    UrgencyProbe {
    /**
     * Cycles added to a watched swing's impact and to its target's hitsplats. Defaults to
     * [FineStepMover.URGENT_ARRIVAL_CYCLES] + 1; the `obnoria.enemy.watcherShift` system property overrides it
     * (0 turns shifting off).
     */
    @JvmField
    var shiftCycles = Integer.getInteger("obnoria.enemy.watcherShift", FineStepMover.URGENT_ARRIVAL_CYCLES.toInt() + 1)

    /**
     * Position units per tile. near() reaches 16 tiles, which is 8192 units on each axis.
     */
    private const val TILE_UNITS = 512

    /**
     * Both axes must be within half a unit for a player to count as standing on the probed spot.
     */
    private const val SAME_SPOT = 0.5

    private const val MAX_PLAYERS = 2048

    // How long a player stays a keyboard foe after last being found urgent.
    private const val FINE_MEMORY_CYCLES = 500

    // How long an NPC counts as free-acting after a free action.
    private const val FREE_MEMORY_CYCLES = 1500
    /**
     * Bound for NPC indices used with freeNpcUntil. Out-of-range indices never count as
     * free-acting.
     */
    private const val MAX_NPCS = 32_768

    // A far-past cycle for entries never set; half of Int.MIN_VALUE so cycle differences cannot overflow.
    private const val NEVER = Int.MIN_VALUE / 2

    private val table = UrgencyTable(MAX_PLAYERS)

    // Last cycle each player index was found urgent on a followed spot.
    private val fineSeen = IntArray(MAX_PLAYERS) { NEVER }

    // Cycle until which each NPC index counts as free-acting.
    private val freeNpcUntil = IntArray(MAX_NPCS) { NEVER }

    /** Cycle until which each player index's incoming hitsplats are shifted by [shiftCycles]. */
    private val splatShiftUntil = IntArray(MAX_PLAYERS) { NEVER }

    /**
     * Starts at a value no cycle equals, so the first probe always scans.
     */
    private var scannedCycle = Int.MIN_VALUE

    private var urgentCycles = 0L

    private var calmCycles = 0L

    private var shiftedSwings = 0L

    private var shiftedSplats = 0L

    fun install() {
        FineStepMover.urgencyProbe = this
    }

    /** True when an urgent player other than us stands at ([x], [z]); that player is then marked as seen. */
    override fun urgentAt(
        x: Double,
        z: Double,
    ): Boolean {
        if (!EnemyClient.watcherOn()) return false
        scan()
        val now = Client.cycles
        val players = PlayerUpdate.players
        val me = PlayerUpdate.MY_PLAYER
        var hit = -1
        // Only the first matching slot, in mark order, is taken. Later urgent players on the same
        // spot are not marked as seen.
        table.forEachUrgent(now) { slot ->
            if (hit < 0) {
                val pe = players.getOrNull(slot) ?: return@forEachUrgent
                if (pe === me) return@forEachUrgent
                val port = pe.absolutePosition.coords
                if (abs(port.x - x) <= SAME_SPOT && abs(port.z - z) <= SAME_SPOT) hit = slot
            }
        }
        if (hit >= 0) {
            fineSeen[hit] = now
            urgentCycles++
            return true
        }
        calmCycles++
        return false
    }

    /** Marks the action's NPC as free-acting for [FREE_MEMORY_CYCLES] and passes the NPC on to its animation. */
    fun onAction(action: NpcFreeAction) {
        if (!EnemyClient.watcherOn()) return
        if (action.npcIndex !in 0 until MAX_NPCS) return
        // Overwritten, not extended, so every free action restarts the full window from now.
        freeNpcUntil[action.npcIndex] = Client.cycles + FREE_MEMORY_CYCLES
        val npc = (Client.NPC_MAP.get(action.npcIndex) as? ObjectNode)?.value as? NpcEntity ?: return
        EnemyNpcAnimation.onFreeAction(npc)
    }

    /**
     * Cycles to shift this NPC's swing impact by: nonzero only while the NPC is free-acting and faces a keyboard
     * foe, whose hitsplats are then shifted as well.
     */
    @JvmStatic
    fun impactShift(npc: NpcEntity): Int {
        if (!EnemyClient.watcherOn() || shiftCycles <= 0) return 0
        val now = Client.cycles
        // npc.playerIndex is the index this NPC's free-action window was stored under.
        if (npc.playerIndex !in 0 until MAX_NPCS || freeNpcUntil[npc.playerIndex] < now) return 0
        val picked = UrgencyTable.facedPlayer(npc.faceEntity)
        // Only players recently found urgent on a followed spot get shifted swings, so that a
        // shift is never applied to a player the mover is not tracking.
        if (!keyboardFoe(picked)) return 0
        table.faced(picked, now)
        // The splat-shift window matches the urgency hold, so hits from this swing arriving within
        // HOLD_CYCLES are shifted too.
        splatShiftUntil[picked] = now + UrgencyTable.HOLD_CYCLES
        shiftedSwings++
        return shiftCycles
    }

    /**
     * A hitsplat landed on [entity] in [slot], drawn from cycle [drawFrom]: holds that player urgent, shifting the
     * splat by [shiftCycles] first when it belongs to a watched swing.
     */
    @JvmStatic
    fun onHit(
        entity: PathingEntity,
        slot: Int,
        drawFrom: Int,
    ) {
        if (entity !is PlayerEntity || entity === PlayerUpdate.MY_PLAYER) return
        if (!EnemyClient.watcherOn()) return
        val p = entity.playerIndex
        val now = Client.cycles
        // Every condition must hold for a shift. The slot check guards the write into
        // hitsplatCycles below.
        val moment = if (shiftCycles > 0 && p in 0 until MAX_PLAYERS && splatShiftUntil[p] >= now && keyboardFoe(p) &&
            slot in 0 until entity.hitsplatCycles.size
        ) {
            // Shifts the stored splat cycle in place. This happens before table.hit, so the hold
            // is measured from the shifted moment.
            entity.hitsplatCycles[slot] += shiftCycles
            shiftedSplats++
            drawFrom + shiftCycles
        } else {
            drawFrom
        }
        // A hit is recorded whether or not it was shifted, so any hit keeps the player urgent.
        table.hit(p, now, moment)
    }

    private fun keyboardFoe(player: Int): Boolean {
        if (player !in 0 until MAX_PLAYERS) return false
        val own = PlayerUpdate.players.getOrNull(player) ?: return false
        // fineSeen starts at NEVER = Int.MIN_VALUE / 2, so for an unseen player this difference is
        // huge but does not overflow, and the check is false.
        return own !== PlayerUpdate.MY_PLAYER &&
            Client.cycles - fineSeen[player] <= FINE_MEMORY_CYCLES
    }

    /** Once per cycle: every player faced by an NPC within [near] range is marked faced. */
    private fun scan() {
        val now = Client.cycles
        // Runs only once per client cycle, however many probes come in during that cycle.
        if (scannedCycle == now) return
        scannedCycle = now
        val players = PlayerUpdate.players
        for (i in 0 until Client.npcCount) {
            val npc = (Client.NPC_ARRAY[i]?.value as? NpcEntity) ?: continue
            val player = UrgencyTable.facedPlayer(npc.faceEntity)
            // An NPC not facing a player gets -1 and is skipped.
            if (player !in 0 until players.size) continue
            val pe = players[player] ?: continue
            if (near(npc, pe)) table.faced(player, now)
        }
    }

    private fun near(
        npc: com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity,
        player: PlayerEntity,
    ): Boolean {
        val npcPort = npc.absolutePosition.coords
        val playerPort = player.absolutePosition.coords
        val reach = 16F * TILE_UNITS
        return abs(npcPort.x - playerPort.x) <= reach && abs(npcPort.z - playerPort.z) <= reach
    }

    fun status(): List<String> {
        // max(1, ...) avoids dividing by zero before any probe has run.
        val total = max(1L, urgentCycles + calmCycles)
        return listOf(
            "enemy watcher: buffer ${FineStepMover.URGENT_ARRIVAL_CYCLES.toInt()} cycles when fighting " +
                "(${urgentCycles * 100 / total}% of follows), shift $shiftCycles cycles: " +
                "swings=$shiftedSwings splats=$shiftedSplats",
        )
    }
}
