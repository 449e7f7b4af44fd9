package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.movement.combat.CombatClip
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Adds the turn each group makes between a clip's first frame and its
 * current one on top of another pose, blended in and out over a fade.
 *
 * Two voices, so a newly played clip can take over while the last still fades.
 *
 * [kept] names groups the layer leaves untouched.
 */
class AdditiveLayer(
    private val kept: IntArray = IntArray(0),
) {

    private val voices = arrayOf(Voice(), Voice())
    private val sample = Pose()
    private val reference = Pose()

    /** The clip whose first frame [reference] currently holds. */
    private var referenceOf: CombatClip? = null
    private val q = DoubleArray(16)

    val active: Boolean get() = voices.any { it.active }

    /** How much the primary turn is carried this frame. */
    val weight: Double get() = voices[0].weight

    /**
     * Start [clip], the primary voice handing off to a secondary so neither
     * end of the handoff snaps.
     *
     * [weight] is the peak the new voice fades in to, clamped to [0, 1].
     */
    fun play(clip: CombatClip, weight: Double, rate: Double, until: Double, fadeIn: Double, fadeOut: Double) {
        if (voices[0].active) {
            // The old voice keeps its clip, time and weight, then fades from its current weight
            // over at most HANDOFF_SECONDS, or sooner if its own fade-out is shorter.
            voices[1].copyFrom(voices[0])
            voices[1].release(HANDOFF_SECONDS)
        }
        voices[0].apply {
            this.clip = clip
            time = 0.0
            previousTime = 0.0
            this.rate = rate
            this.until = until
            this.fadeIn = fadeIn
            this.fadeOut = fadeOut
            peak = weight.coerceIn(0.0, 1.0)
            elapsed = 0.0
            // NaN marks that no fade-out has begun; Voice.advance tests for it to choose between
            // fading in and fading out.
            fadeStart = Double.NaN
            this.weight = 0.0
            previousWeight = 0.0
        }
    }

    fun advance(seconds: Double) {
        for (voice in voices) voice.advance(seconds)
    }

    /** Drops every voice at once, without fading. */
    fun clear() {
        for (v in voices) v.clip = null
    }

    /**
     * Apply every active voice onto [pose], at [fraction] of the way from the
     * state before the last [advance] to the state after it.
     */
    fun applyAt(pose: Pose, fraction: Double, types: IntArray) {
        // Oldest first.
        for (i in voices.indices.reversed()) {
            val v = voices[i]
            val clip = v.clip ?: continue
            // Clamped so a fraction outside the frame never extrapolates past either stored state.
            val at = fraction.coerceIn(0.0, 1.0)
            val w = v.previousWeight + (v.weight - v.previousWeight) * at
            if (w <= 0.0) continue
            val t = v.previousTime + (v.time - v.previousTime) * at
            sample.clear()
            clip.sample(t, types, sample)
            // The first frame is sampled again only when the clip changes, so a clip replayed on
            // the same voice reuses the cached reference pose.
            if (referenceOf !== clip) {
                reference.clear()
                clip.sample(0.0, types, reference)
                referenceOf = clip
            }

            for (bone in clip.groups) {
                if (!applies(bone, types)) continue
                // A group missing from any of the three poses has nothing to compare or to turn,
                // so it is skipped rather than read as zero.
                if (!sample.present[bone] || !reference.present[bone] || !pose.present[bone]) continue
                turn(pose, bone, sample, reference, w)
            }
        }
    }

    private fun applies(group: Int, types: IntArray): Boolean {
        // Only groups of type 2.
        if (group >= types.size || types[group] != 2) return false
        // Grips, the trailing range and the kept groups are left alone.
        if (group in GRIPS) return false
        if (group in TRAILING) return false
        if (group in kept) return false
        return true
    }

    /**
     * Swing [pose]'s group by the twist [now] carries over [from], scaled by
     * [w]: the difference between two poses of the clip, applied to a
     * different body.
     */
    private fun turn(pose: Pose, group: Int, now: Pose, from: Pose, w: Double) {
        CombatClip.quaternion(now.x[group], now.y[group], now.z[group], q, 0)
        CombatClip.quaternion(from.x[group], from.y[group], from.z[group], q, 4)
        CombatClip.quaternion(pose.x[group], pose.y[group], pose.z[group], q, 8)

        // now x from^conjugate x the current body's own rotation.
        multiply(q, 0, q[4], -q[5], -q[6], -q[7], q, 12)
        // Scaling by w before composing lets a half-faded voice add half the turn instead of
        // blending whole poses.
        scale(q, 12, w)
        multiply(q, 12, q[8], q[9], q[10], q[11], q, 0)

        CombatClip.euler(q[0], q[1], q[2], q[3], pose.x[group], pose.y[group], pose.z[group], q)
        pose.set(group, Pose.wrapAngle(q[0].toFloat()), Pose.wrapAngle(q[1].toFloat()), Pose.wrapAngle(q[2].toFloat()))
    }

    private class Voice {
        var clip: CombatClip? = null
        var time = 0.0
        /** Where the previous frame left it, so one can be drawn between. */
        var previousTime = 0.0
        var rate = 1.0
        var until = 0.0
        var fadeIn = 0.0
        var fadeOut = 0.0
        var peak = 0.0
        var elapsed = 0.0
        var fadeStart = Double.NaN
        var fadeFrom = 0.0
        var weight = 0.0
        /** Where the previous frame left the blend, for the same reason. */
        var previousWeight = 0.0

        val active get() = clip != null

        fun copyFrom(other: Voice) {
            clip = other.clip
            time = other.time
            previousTime = other.previousTime
            rate = other.rate
            until = other.until
            fadeIn = other.fadeIn
            fadeOut = other.fadeOut
            peak = other.peak
            elapsed = other.elapsed
            fadeStart = other.fadeStart
            fadeFrom = other.fadeFrom
            weight = other.weight
            previousWeight = other.previousWeight
        }

        fun release(seconds: Double) {
            if (!active) return
            fadeFrom = weight
            fadeStart = elapsed
            // A release never lengthens a fade-out already set; with none set, the given seconds
            // are used.
            fadeOut = if (fadeOut > 0.0) minOf(fadeOut, seconds) else seconds
        }

        fun advance(seconds: Double) {
            val clip = clip ?: return
            previousTime = time
            previousWeight = weight
            elapsed += seconds
            // Time stops at the clip's end rather than looping, which triggers the release on this
            // same step.
            time = minOf(time + seconds * rate, clip.seconds)

            if (fadeStart.isNaN()) {
                weight = peak * smooth(if (fadeIn > 0.0) elapsed / fadeIn else 1.0)
                // Reaching until or the end starts the fade-out from the weight just computed, so
                // the fade begins without a jump.
                if (time >= until || time >= clip.seconds) release(fadeOut)
            } else {
                val t = if (fadeOut > 0.0) (elapsed - fadeStart) / fadeOut else 1.0
                // Once the fade completes the voice drops its clip, which is what makes it
                // inactive.
                if (t >= 1.0) {
                    this.clip = null
                    weight = 0.0
                } else {
                    weight = fadeFrom * (1.0 - smooth(t))
                }
            }
        }
    }

    companion object {
        const val HANDOFF_SECONDS = 0.12

        /** Grip groups, never turned by the layer. */
        private val GRIPS = intArrayOf(83, 128, 129, 130)

        /** A range of trailing groups, never turned by the layer. */
        private val TRAILING = 175..189

        private fun smooth(t: Double): Double {
            val c = t.coerceIn(0.0, 1.0)
            // Smoothstep, 3c² − 2c³: zero slope at both ends, so weights ease in and out; for
            // example c = 0.5 gives 0.5.
            return c * c * (3 - 2 * c)
        }

        /** Writes the product of [a] at [ai] and (bw, bx, by, bz) into [out] at [at]. */
        fun multiply(a: DoubleArray, ai: Int, bw: Double, bx: Double, by: Double, bz: Double, out: DoubleArray, at: Int) {
            val aw = a[ai]; val ax = a[ai + 1]; val ay = a[ai + 2]; val az = a[ai + 3]
            out[at] = aw * bw - ax * bx - ay * by - az * bz
            out[at + 1] = aw * bx + ax * bw + ay * bz - az * by
            out[at + 2] = aw * by - ax * bz + ay * bw + az * bx
            out[at + 3] = aw * bz + ax * by - ay * bx + az * bw
        }

        /** Scale the rotation in [qs] at [at] to [t] of itself, along the shorter path. */
        fun scale(qs: DoubleArray, at: Int, t: Double) {
            // q and −q are the same rotation; forcing w non-negative keeps theta within [0, π/2]
            // so the scaled turn takes the shorter way round.
            if (qs[at] < 0.0) for (k in 0 until 4) qs[at + k] = -qs[at + k]
            val w = qs[at].coerceIn(-1.0, 1.0)
            val theta = acos(w)
            val s = sin(theta)
            if (s < 1e-9 || t >= 1.0) {
                // With no measurable turn, a partial scale resets to identity; at t ≥ 1 the
                // rotation is left as is.
                if (t < 1.0 && s < 1e-9) { qs[at] = 1.0; qs[at + 1] = 0.0; qs[at + 2] = 0.0; qs[at + 3] = 0.0 }
                return
            }
            val k = sin(maxOf(t, 0.0) * theta) / s
            qs[at] = cos(maxOf(t, 0.0) * theta)
            qs[at + 1] *= k; qs[at + 2] *= k; qs[at + 3] *= k
            // Renormalised so rounding in the sine ratios does not let the quaternion drift from
            // unit length.
            val norm = sqrt(qs[at] * qs[at] + qs[at + 1] * qs[at + 1] + qs[at + 2] * qs[at + 2] + qs[at + 3] * qs[at + 3])
            for (j in 0 until 4) qs[at + j] /= norm
        }
    }
}
