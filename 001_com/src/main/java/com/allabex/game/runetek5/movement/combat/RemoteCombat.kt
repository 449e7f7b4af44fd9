package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.motion.PlayerMotion
import java.util.WeakHashMap

/**
 * Plays other players' relayed attacks and evades (see [FreeCombatNet.received]) on their
 * motion, [delaySeconds] behind the time the server stamped them, so the remote player's clip
 * lines up with the rest of their update stream.
 */
object RemoteCombat {

    /** How far remote actions are shown behind their server time (obnoria.combat.remotedelay). */
    @JvmField
    var delaySeconds: Double = System.getProperty("obnoria.combat.remotedelay")?.toDoubleOrNull() ?: 0.1

    /**
     * dueMs is in FreeCombatNet.clockMs time.
     */
    private class Pending(val kind: Int, val action: Int, val yaw: Int, val dueMs: Long)

    /**
     * Weak keys let a player's queue and hit stop vanish once the entity is no longer referenced
     * elsewhere.
     */
    private val pending = WeakHashMap<PlayerEntity, ArrayDeque<Pending>>()
    private val hitStops = WeakHashMap<PlayerEntity, Double>()
    /**
     * This is filled on first lookup. It stays empty, and is retried, while CombatClips.names is
     * empty.
     */
    private val clipNames = HashMap<Int, String>()

    /** The wall time an action [ageMs] old at [now] is due, shifted by [delay] seconds. */
    @JvmStatic
    fun dueAt(now: Long, ageMs: Int, delay: Double): Long = now - ageMs + Math.round(delay * 1000.0)

    /** Queues a relayed action of [player]; it starts on the player's motion cycle once due. */
    @JvmStatic
    fun receive(player: PlayerEntity, kind: Int, action: Int, yaw: Int, ageMs: Int) {
        /**
         * For example, now 10000, ageMs 40 and delay 0.1 give 10000 - 40 + 100 = 10060.
         */
        val due = dueAt(FreeCombatNet.clockMs(), ageMs, delaySeconds)
        pending.getOrPut(player) { ArrayDeque() }.addLast(Pending(kind, action, yaw, due))
    }

    /** The clip a relayed action id names: the clip whose name hashes to it (see [FreeCombatNet.clipId]). */
    private fun clipFor(action: Int): CombatClip? {
        if (action and FreeCombatNet.SEQUENCE_BIT != 0) {
            // Sequence-driven strikes arrive through the normal sequence update.
            return null
        }
        if (clipNames.isEmpty()) {
            for (name in CombatClips.names) {
                // When two names hash to the same id, the first one in CombatClips.names keeps it.
                clipNames.putIfAbsent(FreeCombatNet.clipId(name), name)
            }
        }
        return clipNames[action]?.let { CombatClips[it] }
    }

    /** Starts due actions and advances the one playing on [player]'s [motion]. */
    @JvmStatic
    fun cycle(player: PlayerEntity, motion: PlayerMotion, dt: Double) {
        val playback = motion.action
        val queue = pending[player]
        if (queue != null) {
            val now = FreeCombatNet.clockMs()
            // Only the head is checked, so actions start in arrival order even when a later one is
            // due sooner.
            while (queue.isNotEmpty() && queue.first().dueMs <= now) {
                val next = queue.removeFirst()
                // Sequence-bit and unknown ids are dropped without playing.
                val clip = clipFor(next.action) ?: continue
                playback.play(clip, loop = false)
                playback.driver = this
                FreeCombatNet.trace("remote ${if (next.kind == FreeCombatNet.KIND_EVADE) "evade" else "attack"} ${clip.name} yaw=${next.yaw}")
            }
            if (queue.isEmpty()) {
                pending.remove(player)
            }
        }
        // The playback is left alone while another driver owns it.
        if (playback.driver !== this) {
            return
        }
        val stop = hitStops[player] ?: 0.0
        // A frame that ends the stop only spends dt on the stop. The clip does not advance by the
        // leftover.
        if (stop > 0.0) {
            // A hit stop freezes the clip where it is.
            hitStops[player] = stop - dt
        } else {
            playback.advance(dt)
        }
        // Releasing the playback makes acting false and lets another driver take it.
        if (!playback.active) {
            playback.driver = null
        }
    }

    /** True while a relayed action plays on [player] and is not winding down. */
    @JvmStatic
    fun acting(player: PlayerEntity): Boolean {
        val playback = player.motion.action
        return playback.driver === this && playback.active && !playback.stopping
    }

    /** Freezes [player]'s relayed action for [seconds]. */
    @JvmStatic
    fun hitStop(player: PlayerEntity, seconds: Double) {
        // Overlapping stops do not add up: the longest remaining one wins.
        hitStops[player] = maxOf(hitStops[player] ?: 0.0, seconds)
    }

    @JvmStatic
    fun clear() {
        // clipNames and any playback this object drives are kept.
        pending.clear()
        hitStops.clear()
    }
}
