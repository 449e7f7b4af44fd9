package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.config.sequence.SeqType
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.config.sequence.Sequence
import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.config.sequence.frameset.AnimFrame
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Time-indexed view over one sequence's own keyframes.
 */
class SequenceFrames private constructor(private val type: SeqType, private val frames: Array<AnimFrame>) {
    /**
     * of() returns null before construction when durations are missing, so this non-null assertion
     * holds for instances it builds.
     */
    private val durations: IntArray = type.durations!!
    private val starts: IntArray = IntArray(frames.size)
    private val total: Int
    private val zero: Double

    /** Phase at which each leg is furthest ahead of the other: left, right. */
    val splits: DoubleArray by lazy {
        doubleArrayOf(phaseOf(furthestAhead(LEFT_HIP, RIGHT_HIP)), phaseOf(furthestAhead(RIGHT_HIP, LEFT_HIP)))
    }

    init {
        var t = 0
        for (i in frames.indices) {
            starts[i] = t
            // A zero or negative duration still takes one cycle, so starts stay strictly
            // increasing and total is at least the frame count.
            t += max(1, durations[i])
        }
        total = t
        // Phase 0 is the frame where the left hip swings furthest forward; needs starts filled
        // first, so it follows the loop.
        zero = starts[furthestForward(LEFT_HIP)].toDouble()
    }

    val base: AnimBase get() = frames[0].base
    val cycles: Int get() = total

    /**
     * Double modulo keeps the sign of its left side, so adding 1 and taking the modulo again maps
     * the phase into 0 until 1, e.g. -0.25 becomes 0.75.
     */
    private fun phaseOf(index: Int): Double = (((starts[index] - zero) / total) % 1.0 + 1.0) % 1.0

    /** The frame where this leg is swung furthest forward. */
    private fun furthestForward(thigh: Int): Int {
        // With no frame posing the thigh, index 0 is returned.
        var best = Float.MAX_VALUE
        var at = 0
        for (i in frames.indices) {
            val x = frames[i].signedX(thigh) ?: continue
            if (x < best) { best = x; at = i }
        }
        return at
    }

    /** The frame where [lead] is furthest ahead of [other] in the direction of travel. */
    private fun furthestAhead(lead: Int, other: Int): Int {
        var best = Float.MAX_VALUE
        var at = 0
        for (i in frames.indices) {
            val a = frames[i].signedX(lead) ?: continue
            // A frame missing the other leg treats its angle as 0, so only the lead leg's angle
            // decides.
            val b = frames[i].signedX(other) ?: 0f
            if (a - b < best) { best = a - b; at = i }
        }
        return at
    }

    /** X angle, or null when this frame does not pose the group directly. */
    private fun AnimFrame.signedX(group: Int): Float? {
        val indices = baseIndices ?: return null
        for (i in 0 until numTransformations) {
            if (indices[i].toInt() == group) return Pose.angleDelta(0f, transformationX!![i].toFloat())
        }
        return null
    }

    /**
     * The pose at [time] game cycles, wrapped onto the cycle and interpolated
     * between the surrounding keyframes.
     */
    fun sampleTime(time: Double, types: IntArray, pose: Pose) {
        // Wraps negative times too, e.g. total 20 and time -5 gives 15.
        val t = ((time % total) + total) % total
        var index = frames.size - 1
        // Finds the last keyframe starting at or before t; beyond the last start, it interpolates
        // from the last frame back toward frame 0.
        for (i in 1 until frames.size) if (starts[i] > t) { index = i - 1; break }
        val next = (index + 1) % frames.size
        // The final frame ends at total, so its span is measured to the cycle end, not back to
        // starts[0].
        val end = if (next == 0) total else starts[next]
        val fraction = ((t - starts[index]) / (end - starts[index])).toFloat()
        pose.read(frames[index], frames[next], fraction, types)
    }

    /** The pose at [phase] (0..1 across one gait cycle). */
    fun samplePhase(phase: Double, types: IntArray, pose: Pose) = sampleTime(zero + phase * total, types, pose)

    /**
     * The pose at an engine frame state; blends toward the next frame only when
     * the sequence is tweened or tweening is forced.
     */
    fun sampleState(frameId: Int, nextFrameId: Int, frameDuration: Int, types: IntArray, pose: Pose) {
        val id = frameId.coerceIn(0, frames.size - 1)
        // The next id is not clamped; an out-of-range id disables blending instead of being
        // coerced.
        val nextId = nextFrameId
        // A stepping sequence shows its keyframe rigidly.
        val next = if ((type.tweened || SeqTypeList.forceTween) && nextId in frames.indices) frames[nextId] else null
        // The fraction is clamped to 0..1 so an overrunning frame duration never extrapolates past
        // the next keyframe.
        pose.read(frames[id], next, (frameDuration.toFloat() / max(1, durations[id])).coerceIn(0f, 1f), types)
    }

    /** Samples the current frame state of [sequence]. */
    fun sampleState(sequence: Sequence, types: IntArray, pose: Pose) =
        sampleState(sequence.currentFrameId, sequence.nextFrameId, sequence.currentFrameDuration, types, pose)

    /** Cached result of [means]. */
    private var meanPose: Pose? = null

    /**
     * The sequence's mean pose over its keyframes. Rotation groups (type 2) are
     * averaged per axis as circular means, so they blend the short way around
     * the circle; other groups are averaged arithmetically. The result is cached.
     */
    fun means(types: IntArray): Pose {
        // The cache ignores types, so later calls return the first result even with a different
        // types array.
        meanPose?.let { return it }
        val pose = Pose()
        val tmp = Pose()
        val count = IntArray(256)
        val sumX = DoubleArray(256)
        val sumY = DoubleArray(256)
        val sumZ = DoubleArray(256)

        val sines = Array(AXES) { DoubleArray(256) }
        val cosines = Array(AXES) { DoubleArray(256) }
        val comps = FloatArray(AXES)
        for (frame in frames) {
            tmp.read(frame, null, 0f, types)
            for (byte in 0 until 256) {
                if (!tmp.present[byte]) continue
                count[byte]++
                if (types[byte] == 2) {
                    comps[0] = tmp.x[byte]; comps[1] = tmp.y[byte]; comps[2] = tmp.z[byte]
                    for (i in 0 until AXES) {
                        // Angles use 16384 units per full turn, e.g. 4096 maps to a quarter turn.
                        val a = comps[i] * 2 * Math.PI / 16384.0
                        sines[i][byte] += sin(a); cosines[i][byte] += cos(a)
                    }
                } else {
                    sumX[byte] += tmp.x[byte]; sumY[byte] += tmp.y[byte]; sumZ[byte] += tmp.z[byte]
                }
            }
        }
        for (byte in 0 until 256) {
            val n = count[byte]
            // Groups absent from every frame stay unset in the result.
            if (n == 0) continue
            if (types[byte] == 2) {
                for (i in 0 until AXES) {
                    // atan2 of summed sines and cosines is the circular mean, e.g. 16000 and 400
                    // average near 0 rather than 8200.
                    comps[i] = Pose.wrapAngle(
                        (atan2(sines[i][byte], cosines[i][byte]) * 16384.0 / (2 * Math.PI)).toFloat()
                    )
                }
                pose.set(byte, comps[0], comps[1], comps[2])
            } else {
                pose.set(byte, (sumX[byte] / n).toFloat(), (sumY[byte] / n).toFloat(), (sumZ[byte] / n).toFloat())
            }
        }
        meanPose = pose
        return pose
    }

    companion object {
        private const val LEFT_HIP = 164
        private const val RIGHT_HIP = 173
        private const val AXES = 3

        private const val FRAMESET_SHIFT = 16
        private const val FILE_MASK = 0xFFFF

        private val cache = HashMap<Int, SequenceFrames>()

        @JvmStatic
        fun of(sequenceId: Int): SequenceFrames? {
            if (sequenceId < 0) return null
            // Only successful loads are cached, so a missing type or frameset is looked up again
            // on each call.
            cache[sequenceId]?.let { return it }
            val list = SeqTypeList.seqTypeList ?: return null
            val type = list.list(sequenceId)
            val ids = type.frames ?: return null
            if (ids.isEmpty() || type.durations == null) return null
            val frames = Array(ids.size) {
                // The frameset id lives in the high word, the frame index in the low word.
                val frameset = list.listFrameset(ids[it].ushr(FRAMESET_SHIFT)) ?: return null
                frameset.frames?.getOrNull(ids[it] and FILE_MASK) ?: return null
            }
            val loaded = SequenceFrames(type, frames)
            cache[sequenceId] = loaded
            return loaded
        }
    }
}
