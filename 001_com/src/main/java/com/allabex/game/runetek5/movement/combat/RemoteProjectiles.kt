/*
 * Announced shots from other players are checked, given release and impact times in milliseconds,
 * and queued until the matching local projectile is spawned. At that point retime removes the
 * oldest queued shot with the same player, graphic, tile and plane, and turns its remaining time
 * into client cycles. The queue and its duplicate map are state shared by both paths. Each expect
 * and take first drops entries more than MAX_AGE_MS old, and clear empties both.
 */
package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import kotlin.math.ceil

/**
 * Queues projectile shots announced by other players and retimes the matching
 * local projectiles so they are released and land on the announced schedule.
 */
object RemoteProjectiles {
    private val releases = ReleaseQueue()
    /** Queues a shot announced by another player until its projectile is spawned. */
    fun receive(message: FreeCombatNet.Incoming) {
        if (!FreeCombatNet.supportsProjectileSync() || message.playerIndex == PlayerUpdate.myPlayerIndex) return
        val graphic = message.action
        if (graphic !in 0..<NO_GRAPHIC) return
        val flightCycles = message.target
        // The flight time in milliseconds must lie within 0..MAX_IMPACT_MS; impact is later set to
        // release plus this value.
        if (flightCycles !in 0..MAX_IMPACT_MS) return
        val chargeCycles = message.extra
        // This value becomes the shot's sequence, so it must lie within 0..255.
        if (chargeCycles !in 0..<MAX_QUEUED) return
        val tileX = message.dx
        if (tileX !in 0..<4) return

        val now = FreeCombatNet.clockMs()
        val release = RemoteCombat.dueAt(now, message.ageMs, RemoteCombat.delaySeconds)
        // For example, a release at 1000 ms with a target of 600 gives an impact at 1600 ms, which
        // is stored as the queued due time.
        val impact = release + message.target
        // A false result means a repeat of a shot already seen, so nothing is traced.
        if (releases.expect(message.playerIndex, message.action, message.extra, message.yaw,
                message.tileX, message.tileY, impact, now,
                plane = message.dx, drawAt = release)) {
            FreeCombatNet.trace("remote projectile queued player=${message.playerIndex} graphic=${message.action}"
                    + " seq=${message.extra}"
                    + " release=+${impact - now}ms")
        }
    }

    /** Timing for a remote player's projectile, or null when no queued shot matches it. */
    fun retime(
        source: Int,
        graphic: Int,
        tileX: Int,
        tileY: Int,
        start: Int,
        end: Int,
        plane: Int,
    ): Timing? {
        // Only negative sources stand for players. A source of -5 maps to player 4.
        if (!FreeCombatNet.supportsProjectileSync() || source >= 0) return null
        val player = -source - 1
        if (player == PlayerUpdate.myPlayerIndex) return null
        val timing = releases.take(player, graphic, tileX, tileY, start, end, FreeCombatNet.clockMs(), plane)
            ?: return null
        FreeCombatNet.trace("remote projectile aligned player=$player graphic=$graphic start=$start" +
                "->${timing.start} flight=${timing.end - timing.start}")
        return timing
    }

    fun clear() {
        releases.clear()
    }

    /**
     * Both values are in client cycles counted from now. drawFrom is never later than start.
     */
    class Timing(val start: Int, val end: Int, val drawFrom: Int = start)

    private const val NO_GRAPHIC = 0xffff
    private const val MAX_IMPACT_MS = 2_000
    // Milliseconds per client cycle.
    private const val CYCLE_MS = 20.0
    private const val MAX_AGE_MS = 4_000L
    private const val MAX_QUEUED = 256

    class ReleaseQueue {
        private class Release(
            val key: Key,
            val due: Long,
            val received: Long,
            val drawAt: Long,
        )
        private data class Key(
            val player: Int,
            val graphic: Int,
            val sequence: Int,
            val action: Int,
            val tileX: Int,
            val tileY: Int,
            val plane: Int,
        )

        private val queued = ArrayList<Release>()
        // Ignores a repeat of the same shot; the sequence is part of the identity.
        private val seen = LinkedHashMap<Key, Long>()

        fun expect(
            player: Int,
            graphic: Int,
            sequence: Int,
            action: Int,
            tileX: Int,
            tileY: Int,
            due: Long,
            now: Long,
            plane: Int = 0,
            drawAt: Long = due,
        ): Boolean {
            prune(now)
            val key = Key(player, graphic, sequence, action, tileX, tileY, plane)
            /**
             * A key counts as seen until it is pruned or pushed out, so a repeat within that time
             * is dropped even after its entry has been taken.
             */
            if (seen.containsKey(key)) return false
            seen[key] = now
            queued += Release(key, due, now, drawAt)
            /**
             * Both collections keep only the newest MAX_QUEUED entries. LinkedHashMap keeps
             * insertion order, so first() is the oldest key.
             */
            while (queued.size > MAX_QUEUED) queued.removeAt(0)
            while (seen.size > MAX_QUEUED) seen.remove(seen.keys.first())
            return true
        }

        fun take(
            player: Int,
            graphic: Int,
            tileX: Int,
            tileY: Int,
            start: Int,
            end: Int,
            now: Long,
            plane: Int = 0,
        ): Timing? {
            // An inverted range is rejected without using up a queued shot.
            prune(now); if (end < start) return null
            // Sequence and action are left out of the match, so the oldest shot from the same
            // player, graphic, tile and plane is taken.
            val index = queued.indexOfFirst {
                it.key.player == player && it.key.graphic == graphic &&
                    it.key.tileX == tileX && it.key.tileY == tileY && it.key.plane == plane
            }
            if (index < 0) return null
            val release = queued.removeAt(index)
            // For example, 150 ms left gives 7.5, which rounds up to 8 cycles. A shot that is
            // already due gives 0. The end keeps the caller's flight length.
            val due = ceil((release.due - now).coerceAtLeast(0) / CYCLE_MS).toInt()
            val draw = ceil((release.drawAt - now).coerceAtLeast(0) / CYCLE_MS)
                .toInt().coerceAtMost(due)
            return Timing(due, due + end - start, draw)
        }

        private fun prune(now: Long) {
            // Age is measured from when the shot was received, not from its due time.
            queued.removeAll { now - it.received > MAX_AGE_MS }
            seen.entries.removeAll { now - it.value > MAX_AGE_MS }
        }

        fun clear() {
            queued.clear()
            seen.clear()
        }
    }
}
