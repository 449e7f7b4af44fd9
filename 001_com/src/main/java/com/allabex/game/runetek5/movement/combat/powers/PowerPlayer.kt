package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.combat.ClipPlayback
import com.allabex.game.runetek5.movement.combat.CombatClips
import com.allabex.game.runetek5.movement.combat.WeaponFamily
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import java.util.WeakHashMap

/** Runs a power's animation on a player: attached clip or raw sequence at the body's rate, heading held. */
object PowerPlayer {

    /** The current cast: playback, yaw, duration, clock, power id, and seconds left holding the release. */
    private class Play(
        @JvmField val playback: ClipPlayback,
        @JvmField val yaw: Int,
        @JvmField val seconds: Double,
        @JvmField var elapsed: Double,
        @JvmField val powerId: Int,
        @JvmField var holdLeft: Double = 0.0
    )

    /**
     * Weak keys let a despawned player's cast drop out without an explicit remove.
     */
    private val playing = WeakHashMap<PlayerEntity, Play>()

    /** Input-lock end time in epoch ms; 0 when unlocked. */
    @JvmField
    var lockUntilMs = 0L

    /** The predicted cast's power id; 0 when none. */
    @JvmField
    var predictedPower = 0

    /** The epoch ms the prediction was recorded. */
    @JvmField
    var predictedAtMs = 0L

    /**
     * Seconds of cross-fade into and out of a cast.
     */
    private const val FADE = 0.12
    /**
     * Seconds of blend when a finished cast hands the action slot back.
     */
    private const val HAND_BACK = 0.18
    /** RuneScape cycles are 20 ms — converts a sequence's cycle count to seconds. */
    private const val CYCLE_SECONDS = 0.02
    /**
     * Body rates are clamped to this range; a rate of 5 plays at 2.5.
     */
    private const val MIN_RATE = 0.5
    private const val MAX_RATE = 2.5
    /** A full turn in the 14-bit yaw space. */
    private const val TURN = 0x4000

    /** The high bit of an action marking a raw sequence id. */
    private const val SEQUENCE_BIT = 0x8000

    /**
     * Compares against wall-clock ms, so a lock of 0 is never active.
     */
    fun locked(): Boolean = System.currentTimeMillis() < lockUntilMs

    /** True while [player] is mid-cast as far as its own clock knows. */
    fun acting(player: PlayerEntity): Boolean =
        playing[player]?.let { it.playback.active && !it.playback.stopping } == true

    /**
     * Resolve [power]'s body through [player]'s wielded weapon family.
     *
     * @param player the player whose held weapon resolves the body.
     * @param power the power being queried.
     * @return the family's body, or null when no animation is registered.
     */
    fun bodyFor(player: PlayerEntity, power: PowerTable.Power): PowerTable.Body? {
        // The body depends on the wielded weapon, so the same power can animate differently per
        // weapon family.
        val family = WeaponFamily.familyOf(WeaponFamily.equipment(player.playerAppearance))
        return power.body(PowerTable.powerFamily(family))
    }

    /**
     * Start [body]'s animation on [player], skipping the first [late] seconds.
     *
     * @param player the caster.
     * @param powerId the fired power.
     * @param body the resolved animation — attached clip or raw sequence.
     * @param yaw the fired heading.
     * @param late seconds already elapsed on the sender's clock.
     * @param attackSeq sequence used when the body has none, or -1.
     * @return true when playing.
     */
    fun play(player: PlayerEntity, powerId: Int, body: PowerTable.Body, yaw: Int, late: Double, attackSeq: Int = -1): Boolean {
        val playback = player.motion.action
        // Drop any previous driver first so the old cast's hold cannot steer the new playback.
        if (playback.driver != null) playback.driver = null
        // Cross-fade in only when an action is already visibly playing.
        val showing = playback.active && !playback.stopping && playback.weight > 0.0
        val seconds: Double
        if (body.clip != null) {
            val clip = CombatClips.get(body.clip) ?: return false
            // A positive end trims the clip, capped at its length; 0 or less plays to the clip's
            // end.
            val end = if (body.end > 0) minOf(body.end, clip.seconds) else clip.seconds
            val speed = body.rate.coerceIn(MIN_RATE, MAX_RATE)
            // Duration on the wall clock: a 1.2 s span at rate 2.0 lasts 0.6 s.
            seconds = (end - body.start) / speed
            // A cast that arrives after it would have finished is not started at all.
            if (late >= seconds) return false
            // Optional grip clip played alongside the body clip.
            val grip = body.grip?.let { CombatClips.get(it) }
            // The start offset is scaled by speed, since late is wall time and clip time runs
            // faster: start 0.1, late 0.2, rate 2 gives 0.5, capped at end.
            playback.play(clip, speed, false, false, FADE, minOf(body.start + late * speed, end),
                if (showing) FADE else 0.0, gripTrack = grip)
        } else {
            // A negative or absent sequence falls back to attackSeq; -1 then fails in
            // SequenceFrames.
            val id = body.seq?.takeIf { it >= 0 } ?: attackSeq
            val frames = SequenceFrames.of(id) ?: return false
            val speed = body.rate.coerceIn(MIN_RATE, MAX_RATE)
            // 30 cycles at 20 ms and rate 1.5 gives 0.4 s.
            seconds = frames.cycles * CYCLE_SECONDS / speed
            if (late >= seconds) return false
            playback.playSequence(frames, speed, FADE, if (showing) FADE else 0.0)
        }
        playback.driver = null
        playback.armRule = null
        // Masked to 14 bits so any input heading lands in 0..16383.
        val yaw14 = yaw and 16383
        // Elapsed starts at late so the hand-back happens on the sender's timeline.
        playing[player] = Play(playback, yaw14, seconds, late, powerId)
        player.turn(yaw14)
        return true
    }

    /**
     * Play an action's animation on [player]: the high bit marks a raw sequence id, otherwise
     * the table's body when its clip id matches, else the clip named by the action.
     *
     * @return true when a clip or sequence took.
     */
    fun playAction(player: PlayerEntity, powerId: Int, action: Int, yaw: Int, late: Double): Boolean {
        val power = PowerTable.get(powerId)
        val table = power?.let { bodyFor(player, it) }
        if ((action and SEQUENCE_BIT) != 0) {
            // Strip the marker bit to get the sequence id.
            val seq = action and SEQUENCE_BIT.inv()
            // Use the table's body only when it carries this same sequence.
            return if (table == null || table.seq != seq) {
                // A bare body with no clip, letting play fall through to attackSeq.
                play(player, powerId, PowerTable.Body(null, seq, 0.0, 1.0, 0.0, null), yaw, late, attackSeq = seq)
            } else {
                play(player, powerId, table, yaw, late, attackSeq = seq)
            }
        }
        // Use the table body only when its clip encodes to the same action id; otherwise the
        // action names its own clip.
        if (table?.clip != null && PowerNet.clipId(table.clip) == action) return play(player, powerId, table, yaw, late)
        // Unknown action ids play nothing.
        val clip = PowerNet.bodyName(action) ?: return false
        return play(player, powerId, PowerTable.Body(clip, null, 0.0, 1.0, 0.0, null), yaw, late)
    }

    /**
     * Hold the current cast's release for at least [seconds]; no-op without a play.
     */
    fun hold(player: PlayerEntity, seconds: Double) {
        val play = playing[player] ?: return
        // Overlapping holds keep the longer remaining time rather than stacking.
        play.holdLeft = maxOf(play.holdLeft, seconds)
        // Claiming the driver marks this playback as held by this object until the hold runs out.
        play.playback.driver = this
    }

    fun stopLocal() {
        // Only the local player's cast is stopped; remote casts keep running.
        val me = PlayerUpdate.MY_PLAYER ?: return
        playing.remove(me)?.let { play ->
            release(play.playback)
            if (play.playback.active) play.playback.stop(FADE)
        }
        lockUntilMs = 0
        predictedPower = 0
    }

    /**
     * Advance every running cast, hand the playback back when its time is up, and
     * re-pin each player's body heading.
     *
     * @param seconds frame delta.
     */
    fun cycle(seconds: Double) {
        if (playing.isEmpty()) return
        val done = ArrayList<PlayerEntity>()
        for ((player, play) in playing) {
            val playback = player.motion.action
            // Another system replaced or ended the playback, so drop the cast without stopping it.
            if (playback !== play.playback || !playback.active || playback.stopping) {
                release(play.playback)
                done += player
                continue
            }
            if (play.holdLeft > 0) {
                // Release held: keep the clip at its current time.
                playback.advanceTo(playback.time, seconds)
                play.holdLeft -= seconds
                // Only give the driver back if no one else took it meanwhile.
                if (play.holdLeft <= 0 && playback.driver === this) playback.driver = null
                // Held time doesn't count toward elapsed, so a hold extends the cast.
                player.turn(play.yaw)
                continue
            }
            play.elapsed += seconds
            if (play.elapsed >= play.seconds) {
                playback.stop(HAND_BACK)
                done += player
                continue
            }
            player.turn(play.yaw)
        }
        // Removed after the loop, since removing while iterating the map would fail.
        done.forEach { playing.remove(it) }
    }

    private fun release(playback: ClipPlayback) {
        // Leave drivers set by other systems alone.
        if (playback.driver === this) playback.driver = null
    }

    fun clear() {
        playing.values.forEach { release(it.playback) }
        playing.clear()
        lockUntilMs = 0
        predictedPower = 0
    }
}
