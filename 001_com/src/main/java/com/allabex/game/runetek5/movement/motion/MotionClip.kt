/*
 * Holds a clip as one int row per frame, with each row packing AXES values per entry of groups at
 * offset slot * AXES. sample picks the two neighbouring frames around a fractional position. It
 * wraps the position when looping and clamps it otherwise, then writes each group into the pose.
 * Rotation-type groups go through Pose.turn and the rest are interpolated linearly. mean writes
 * per-group averages instead, averaging rotation-type groups circularly through angleMean.
 */
package com.allabex.game.runetek5.movement.motion

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * A parsed motion clip: per-frame values for each of [groups], [AXES] values per group.
 */
class MotionClip(
	@JvmField val groups: IntArray,
	private val values: Array<IntArray>
) {

	val frameCount: Int get() = values.size

	/**
	 * Sample a pose at the given position, interpolated between [floor] and [floor + 1].
	 */
	fun sample(position: Double, looping: Boolean, types: IntArray, pose: Pose) {
		val frame: Double
		val floor: Int
		val floor1: Int
		val count: Int = frameCount
		if (looping) {
			// The double modulo keeps negative positions inside [0, count): position -1.5 with
			// count 4 gives -1.5 + 4 = 2.5.
			frame = ((position % count) + count) % count
			floor = frame.toInt() % count
			// Past the last frame a looping clip blends back into frame 0.
			floor1 = (floor + 1) % count
		} else {
			frame = position.coerceIn(0.0, (count - 1).toDouble())
			floor = frame.toInt()
			// At the last frame both samples are the same row, so the pose holds still.
			floor1 = minOf(floor + 1, count - 1)
		}

		// Fraction between the two rows: frame 2.5 gives floor 2 and t 0.5.
		val t = (frame - floor).toFloat()
		val a = values[floor]
		val b = values[floor1]
		val slots: Int = groups.size
		var s = 0
		while (s < slots) {
			val group: Int = groups[s]
			val o = s * AXES
			val ax: Float = a[o].toFloat()
			val ay: Float = a[o + 1].toFloat()
			val az: Float = a[o + 2].toFloat()
			val bx: Float = b[o].toFloat()
			val by: Float = b[o + 1].toFloat()
			val bz: Float = b[o + 2].toFloat()
			// types is indexed by the group id, not the slot, so it must cover every id in groups.
			if (types[group] == Pose.TYPE_ROTATE) {
				Pose.turn(pose, group, ax, ay, az, bx, by, bz, t)
			} else {
				pose.set(group, ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t)
			}
			s++
		}
	}

	/**
	 * Set the pose to the mean over the clip, angles averaged circularly.
	 */
	fun mean(types: IntArray, pose: Pose) {
		val slots: Int = groups.size
		var s = 0
		while (s < slots) {
			val group: Int = groups[s]
			val o = s * AXES
			val mean = FloatArray(AXES)
			var axis = 0
			while (axis < AXES) {
				if (types[group] == Pose.TYPE_ROTATE) {
					mean[axis] = angleMean(values.size) { values[it][o + axis].toFloat() }
				} else {
					var sum = 0.0
					for (sample in values) sum += sample[o + axis]
					mean[axis] = (sum / values.size).toFloat()
				}
				axis++
			}
			pose.set(group, mean[0], mean[1], mean[2])
			s++
		}
	}

	companion object {
		/**
		 * Circular mean of [count] angles, wrapped to [0, [Pose.TURN]).
		 */
		@JvmStatic
		fun angleMean(count: Int, angle: (Int) -> Float): Float {
			var sinSum = 0.0
			var cosSum = 0.0
			for (s in 0 until count) {
				// Converts TURN units to radians, so 4096 of 16384 becomes π/2.
				val radians = angle(s) * 2 * PI / Pose.TURN.toDouble()
				sinSum += sin(radians)
				cosSum += cos(radians)
			}
			// atan2 returns a value in (-π, π], and wrapping maps it back into [0, TURN).
			return Pose.wrapAngle((atan2(sinSum, cosSum) * Pose.TURN / (2 * PI)).toFloat())
		}

		const val AXES: Int = 3
	}
}
