package com.allabex.game.runetek5.enemy.npc

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.watcher.EnemyWatcher
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.motion.Pose
import com.allabex.game.runetek5.movement.motion.PoseSequence
import com.allabex.game.runetek5.movement.motion.SequenceFrames
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Frame-level attack poses for NPCs: a stretched windup before the impact, a flinch blended over
 * a running swing, and a short hold after a critical hit.
 *
 * A per-entity record is engaged when an animation names an attacking sequence or a critical hit
 * lands. At most 32 NPCs are engaged at once; when the pool is full, records that have gone idle
 * are reclaimed, and if none are, the NPC plays its plain animation.
 */
class EnemyNpcAnimation private constructor() {

    var stamp = 0L
        private set

    /** The last animation array handled; the same array again is ignored. */
    private var acceptedAnimations: IntArray? = null

    /** The current swing; attackSeq == -1 means none. */
    private var attackSeq = -1
    private var attackStart = 0
    /** windup delay plus the impact shift */
    private var attackDelay = 0
    /** Cycles from the start of the swing to its first impact. */
    private var attackImpact = 0
    private var attackLength = 0

    /** The portion of [attackDelay] that came from the watcher's impact shift; 0 when unshifted. */
    private var attackShift = 0

    /** Whether the windup of the current swing is stretched. */
    private var stretched = false
    private var flinchSeq = -1
    private var flinchStart = 0
    private var flinchLength = 0

    /** The cycle the critical-hit hold counts from; NEVER when no hit has been seen. */
    private var holdFrom = NEVER
    /** The sequence the hold applies to: -1 until the first pose during the hold latches it. */
    private var holdSeq = -1

    /** pose workspaces and the emit cache key, so a hot record allocates nothing per frame */
    private val base = Pose()
    private val overlay = Pose()
    private val poseSequence = PoseSequence()
    private var shownStamp = Long.MIN_VALUE

    /**
     * Whether neither the swing (plus its flinch grace) nor the critical-hit hold is still running.
     */
    private fun idle(now: Int): Boolean {
        // The record stays alive for FLINCH_GRACE cycles past the end of the swing so a late
        // flinch can still blend over it; with delay 3, length 20 and start 100, it is swinging
        // through cycle 133.
        val swinging = attackSeq >= 0 && now - attackStart <= attackDelay + attackLength + FLINCH_GRACE
        // The critical-hit hold keeps the record alive for 12 cycles from its start.
        val follow = holdFrom != NEVER && now - holdFrom < 12
        return !swinging && !follow
    }

    /**
     * The swing time to sample: stretched through the windup, otherwise counted from the delayed start.
     */
    private fun swingTime(elapsed: Double): Double =
        if (stretched) NpcPoseTiming.windupTime(elapsed, attackDelay, attackImpact) else elapsed - attackDelay

    /**
     * Picks the pose for the NPC's current sequence: a stretched windup, a flinch blended over the
     * swing, or a critical-hit hold. Null lets the plain sequence play.
     */
    private fun resolve(npc: NpcEntity, now: Int): Sequence? {
        val current = npc.currentSequence
        val seq = current.id
        val elapsed = (now - attackStart) + subCycle()
        // A shifted swing is still drawn when the NPC's current sequence has no type, so the
        // stretch survives a sequence without config.
        val ownSwing = (seq == attackSeq) || (attackShift > 0 && !current.hasType())
        if (attackSeq >= 0 && stretched && ownSwing && drawsSwing(elapsed)) {
            val swing = SequenceFrames.of(attackSeq) ?: return null
            val time = NpcPoseTiming.windupTime(elapsed, attackDelay, attackImpact)
            swing.sampleTime(time.coerceIn(0.0, swing.cycles - 1.0), swing.base.transformationType,
                base)
            return show(swing, base, attackSeq, time, 0f)
        }
        if (attackSeq >= 0 && flinchSeq >= 0 && seq == flinchSeq && !current.hasSpeed()) {
            val remaining = (attackDelay + attackLength - elapsed)
            val time = (now - flinchStart) + subCycle()
            val weight = NpcPoseTiming.flinchWeight(time, flinchLength, remaining)
            if (weight < 1f) {
                val swing = SequenceFrames.of(attackSeq) ?: return null
                val flinch = SequenceFrames.of(flinchSeq) ?: return null
                // Blending is only done when both sequences share one base, since their
                // transformation types must line up.
                if (swing.base !== flinch.base) {return null}
                val types = swing.base.transformationType
                swing.sampleTime(swingTime(elapsed).coerceIn(0.0, swing.cycles - 1.0), types, base)
                flinch.sampleState(current, types, overlay)
                base.overlayToward(overlay, weight, types)
                return show(swing, base, flinchSeq, swingTime(elapsed), weight)
            }
        }
        if (holdFrom != NEVER && current.hasType() && !current.hasSpeed()) {
            val elapsed = (now - holdFrom) + subCycle()
            if (NpcPoseTiming.hitStopping(elapsed)) {
                // The first sequence seen during the hold is latched, so a sequence change
                // mid-hold ends the hold effect for the new one.
                if (holdSeq == -1) {holdSeq = seq}
                if (holdSeq == seq) {
                    val live = SequenceFrames.of(seq) ?: return null
                    val durations = current.type?.durations ?: return null
                    // The live sequence time is pulled back by the hit-stop lag, and clamped at
                    // zero so it never samples before the first frame.
                    val time = NpcPoseTiming.sequenceTime(durations, current.currentFrameId,
                        current.currentFrameDuration) - NpcPoseTiming.hitStopLag(elapsed)
                    live.sampleTime(time.coerceAtLeast(0.0),
                        live.base.transformationType, base)
                    return show(live, base, seq, time, 0f)
                }
            }
        }
        return null
    }

    private fun drawsSwing(elapsed: Double): Boolean =
        NpcPoseTiming.windingUp(elapsed, attackDelay, attackImpact) ||
        (attackShift > 0 && elapsed - attackDelay < attackLength)

    /**
     * Emits the pose only when the sequence, sampled time or blend weight changed since the last
     * emit; the key is kept as [stamp].
     */
    private fun show(
        seq: SequenceFrames,
        pose: Pose,
        id: Int,
        time: Double,
        weight: Float,
    ): com.allabex.game.runetek5.config.sequence.Sequence {
        // The key packs the sequence id above bit 40, the sampled time in 1/64-cycle steps masked
        // to 24 bits in bits 8 to 39, and the blend weight in 1/64 steps in the low 8 bits; time
        // 2.5 at weight 0.5 gives time field 160 and weight field 32.
        val key =
            (id.toLong() shl 40) or
                ((((time * TIME_STEPS).roundToInt().toLong()) and 0xFFFFFFL) shl 8) or
                (weight * WEIGHT_STEPS).roundToInt().toLong()
        // Re-emitting only on a changed key keeps an unchanged pose from rebuilding the shared
        // sequence every render.
        if (key != shownStamp) {
            poseSequence.show(pose.emit(seq.base))
            shownStamp = key
        }
        stamp = key
        return poseSequence
    }

    private fun beginAttack(seq: Int, now: Int, windupCycles: Int, shift: Int, timing: SeqTiming) {
        attackSeq = seq
        attackStart = now
        attackShift = shift
        attackDelay = windupCycles + shift
        // The first impact is clamped into the swing's length so the windup stretch never targets
        // a frame past the end.
        attackImpact = timing.firstImpact.coerceIn(0, timing.lengthCycles)
        attackLength = timing.lengthCycles
        // Stretching needs the windup setting, unless an impact shift is present, which stretches
        // even with windup off.
        stretched = NpcPoseTiming.stretches(attackDelay, attackImpact) &&
            (EnemyClient.windupOn() || shift > 0)
        // A new swing always drops any flinch recorded against the previous one.
        flinchSeq = -1
        if (stretched) {stretchedCount++}
    }

    /** Drops the swing and any flinch on it. */
    private fun clearAttack() {
        attackSeq = -1
        flinchSeq = -1
    }

    companion object {
        /** Marks a cycle that never happened. */
        private const val NEVER = Int.MIN_VALUE

        private const val TILE_UNITS = 512
        private const val TIME_STEPS = 64.0
        private const val WEIGHT_STEPS = 64.0f

        /** How many cycles after its start a swing still takes an impact shift. */
        private const val LATE_CYCLES = 5

        /** How many cycles past the end of a swing its record stays alive. */
        private const val FLINCH_GRACE = 10

        /** Hit splat types that start a hit-stop hold. */
        private val CRITICAL_SPLATS = intArrayOf(10, 11, 12, 24, 25, 26)

        private val engaged = ArrayList<NpcEntity>()
        private var stretchedCount = 0L
        private var flinchCount = 0L
        private var holdCount = 0L

        @JvmStatic
        fun pose(npc: NpcEntity): com.allabex.game.runetek5.config.sequence.Sequence? {
            val record = npc.enemyAnimation ?: return null
            val now = Client.cycles
            if (record.idle(now)) {
                release(npc)
                return null
            }
            // A zero stamp marks that no pose was emitted, so the plain sequence plays.
            return record.resolve(npc, now).also { if (it == null) {record.stamp = 0L} }
        }

        /**
         * Classifies a new animation on the NPC: an attack starts a swing, a short non-attack
         * sequence during a swing becomes a flinch, and anything else ends the swing.
         */
        @JvmStatic
        fun onAnimation(npc: NpcEntity) {
            if (!EnemyClient.windupOn() && !EnemyClient.flinchOn() &&
                !EnemyClient.watcherOn()
            ) {
                return
            }
            val animations = npc.currentAnimations
            var record = npc.enemyAnimation
            // The same array instance means this animation was already handled, so repeated calls
            // are ignored.
            if (record != null && animations === record.acceptedAnimations) {return}
            // The first entry that is not -1 is the sequence; no such entry means no animation.
            val seq = animations?.firstOrNull { it != -1 } ?: -1
            val timing = if (seq >= 0) EnemySeqTiming.of(seq) else null
            val now = Client.cycles

            if (timing != null && timing.attack) {
                // An attack with no free record falls back to the plain animation.
                record = record ?: engage(npc) ?: return
                record.acceptedAnimations = animations
                record.beginAttack(seq, now, npc.currentSequence.speed, EnemyWatcher.impactShift(npc), timing)
                return
            }

            // Non-attack animations never engage a record; they only change an existing swing.
            if (record == null) {return}
            record.acceptedAnimations = animations
            if (seq == -1) {
                record.clearAttack()
                return
            }
            val swinging =
                record.attackSeq >= 0 &&
                (now - record.attackStart) < (record.attackDelay + record.attackLength)
            val length = sequenceLength(seq)
            // Only short untimed sequences of 1 to 40 cycles count as a flinch; anything else ends
            // the swing.
            if (EnemyClient.flinchOn() && swinging && timing == null && length in 1..40) {
                record.flinchSeq = seq
                // The flinch is timed from after the current sequence's speed delay.
                record.flinchStart = now + npc.currentSequence.speed
                record.flinchLength = length
                flinchCount++
            } else {
                record.clearAttack()
            }
        }

        /**
         * Applies an impact shift to an unshifted swing that started at most [LATE_CYCLES] cycles ago.
         */
        @JvmStatic
        fun onFreeAction(npc: NpcEntity) {
            val record = npc.enemyAnimation ?: return
            // A shift is applied once per swing and only within LATE_CYCLES of its start.
            if (record.attackSeq < 0 || record.attackShift > 0 ||
                Client.cycles - record.attackStart > LATE_CYCLES
            ) {
                return
            }
            val timing = EnemySeqTiming.of(record.attackSeq) ?: return
            val shift = EnemyWatcher.impactShift(npc)
            if (shift > 0) {
                // The swing restarts at its original start; passing the current delay as the
                // windup stacks the new shift on top of it.
                record.beginAttack(record.attackSeq, record.attackStart, record.attackDelay, shift, timing)
            }
        }

        /** A critical hit splat on an NPC starts a hit-stop hold from [drawFrom]. */
        @JvmStatic
        fun onHit(entity: PathingEntity, type: Int, drawFrom: Int) {
            when (entity) {
                is NpcEntity -> {
                    if (!EnemyClient.hitStopOn() ||
                        CRITICAL_SPLATS.none { it == type }
                    ) {
                        return
                    }
                    val record = entity.enemyAnimation ?: engage(entity) ?: return
                    // Each new critical hit restarts the hold and clears the latched sequence.
                    record.holdFrom = drawFrom
                    record.holdSeq = -1
                    holdCount++
                }
                else -> Unit
            }
        }

        /** Attaches a record to an NPC in range, reclaiming idle records when the pool is full. */
        private fun engage(npc: NpcEntity): EnemyNpcAnimation? {
            if (!withinRange(npc)) {return null}
            // Reclaiming runs only when the pool is full; NPCs whose record is already gone count
            // as idle and are dropped.
            if (engaged.size >= 32) {
                val now = Client.cycles
                engaged.removeAll { other ->
                    val idle = other.enemyAnimation?.idle(now) ?: true
                    if (idle) {other.enemyAnimation = null}
                    idle
                }
                // The pool is still full of active records, so this NPC gets none.
                if (engaged.size >= 32) {return null}
            }
            return EnemyNpcAnimation().also {
                npc.enemyAnimation = it
                engaged += npc
            }
        }

        private fun release(npc: NpcEntity) {
            npc.enemyAnimation = null
            engaged.remove(npc)
        }

        /** Whether the NPC lies within 16 tiles of the local player on both axes. */
        private fun withinRange(npc: NpcEntity): Boolean {
            val me = PlayerUpdate.MY_PLAYER ?: return false
            val a = me.getAbsolutePosition().coords
            val b = npc.getAbsolutePosition().coords
            // Reach is 16 tiles of 512 units, 8192 units, checked on x and z separately as a
            // square.
            val reach = 16f * TILE_UNITS
            return abs(a.x - b.x) <= reach &&
                abs(a.z - b.z) <= reach
        }

        /**
         * Zero when the sequence or its durations are unknown, which keeps it out of the 1..40
         * flinch range.
         */
        private fun sequenceLength(seq: Int): Int =
            TypeLists.SEQ
                ?.list(seq)
                ?.let { type -> type.durations?.let { NpcPoseTiming.length(it) } }
                ?: 0

        private const val RENDER_STEPS = 4

        /** The render pulse's fraction of a cycle, rounded to quarter steps. */
        private fun subCycle(): Double {
            // Without smooth movement, poses are sampled on whole cycles.
            if (!Client.smoothEntityMovement) {return 0.0}
            val steps = RENDER_STEPS
            val alpha = GameShell.renderPulseAlpha.coerceIn(0f, 1f)
            // Quarter steps limit how often the pose key changes between cycles; an alpha of 0.6
            // gives 0.5.
            return (alpha * steps).roundToInt().toDouble() / steps
        }

        fun status(): List<String> = listOf(
            "enemy poses: engaged=${engaged.size}/32 stretched=$stretchedCount " +
                "flinches=$flinchCount hitstops=$holdCount table=${EnemySeqTiming.size()} sequences",
        )
    }
}
