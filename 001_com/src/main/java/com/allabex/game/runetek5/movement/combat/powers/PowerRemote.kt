package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.RemoteCombat
import com.allabex.game.runetek5.movement.combat.powers.fx.PowerFx
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque

/**
 * Replays other players' power casts received from player updates, holding each until its
 * travel delay has elapsed. The local player's own casts are routed to [PowerInput].
 */
object PowerRemote {

    /** A decoded cast waiting out its client-side travel. */
    private class Pending(
        val playerIndex: Int,
        val powerId: Int,
        val action: Int,
        val yaw: Int,
        val dueMs: Long
    )

    /**
     * One FIFO per player so that player's casts start in arrival order.
     */
    private val queued = WeakHashMap<PlayerEntity, ArrayDeque<Pending>>()

    private const val TILE = 512
    private const val HALF_TILE = 256
    private const val MILLIS = 1000.0

    /**
     * Handle a decoded cast: draw its visuals, then hold its animation until its travel lands.
     *
     * @param tileX the origin tile's x; the origin is the tile centre plus [dx].
     * @param tileY the origin tile's y; the origin is the tile centre plus [dy].
     * @param ageMs the cast's age at send.
     * @param powerId the cast power's id.
     */
    fun received(playerIndex: Int, action: Int, yaw: Int, target: Int, tileX: Int, tileY: Int, dx: Int, dy: Int, endDx: Int, endDy: Int, ageMs: Int, powerId: Int) {
        // World units: tile 10 with dx 0 gives 10*512+256 = 5376, the tile centre.
        val originX = tileX * TILE + HALF_TILE + dx
        val originY = tileY * TILE + HALF_TILE + dy
        // Power 1's special effect plays for every cast that wasn't refused, before the other gates.
        if (powerId == 1 && action != 0x7ffe) {
            PowerFx.special(playerIndex, PlayerUpdate.players.getOrNull(playerIndex), originX, originY, PlayerUpdate.players.getOrNull(playerIndex)?.plane?.toInt() ?: 0, ageMs)
        }
        // Action 0x7ffe marks a refusal of the local player's cast.
        if (playerIndex == PlayerUpdate.myPlayerIndex) {
            // The local player's own casts are resolved by PowerInput instead of queued here.
            if (action == 0x7ffe) PowerInput.refused(powerId, target)
            else PowerInput.echoed(powerId, action, yaw, originX, originY, originX + endDx, originY + endDy, ageMs)
            return
        }
        // Players not in the update list are dropped after the local check.
        val player = PlayerUpdate.players.getOrNull(playerIndex) ?: return
        val power = PowerTable.get(powerId)
        val now = System.currentTimeMillis()
        if (power != null) {
            val cast = PowerVfx.Cast(playerIndex, power, player.plane.toInt(), originX, originY, yaw,
                originX + endDx, originY + endDy, now - ageMs)
            // An action of 0 blinks unless the shape is MARKS.
            if (action == 0 && power.shape?.kind != "MARKS") PowerVfx.blink(cast) else PowerVfx.cast(cast)
        }
        if (action == 0) return  // visual-only cast, no animation to play
        // Due at send time plus the travel delay: age 100 ms and delay 0.3 s gives now+200.
        val due = now - ageMs + Math.round(RemoteCombat.delaySeconds * MILLIS)
        queued.getOrPut(player) { ArrayDeque() }.addLast(Pending(playerIndex, powerId, action, yaw, due))
    }

    /** Start every held cast whose due time has passed. */
    fun cycle() {
        if (queued.isEmpty()) return
        val now = System.currentTimeMillis()
        val empty = ArrayList<PlayerEntity>()
        for ((player, queue) in queued) {
            // Only the queue's head is checked, relying on due times rising in arrival order.
            while (queue.isNotEmpty() && queue.first().dueMs <= now) {
                val pending = queue.removeFirst()
                // Lateness past due is passed in seconds, so the animation skips ahead to match.
                PowerPlayer.playAction(player, pending.powerId, pending.action, pending.yaw, (now - pending.dueMs) / MILLIS)
                PowerFx.bodyStarted(pending.playerIndex, pending.dueMs)
            }
            if (queue.isEmpty()) empty += player
        }
        // Empty queues are removed after iteration to avoid changing the map mid-loop.
        empty.forEach { queued.remove(it) }
    }

    fun clear() { queued.clear() }
}
