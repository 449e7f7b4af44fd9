package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.config.sequence.frameset.AnimFrame
import com.allabex.game.runetek5.movement.combat.CombatClip

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.absoluteValue

/**
 * A pose: presence mask, values, and type-driven resolve to an [AnimFrame].
 * Absent groups read as the type's rest when blending: [SCALE_REST] for scale types, 0 otherwise.
 * [TYPE_ROTATE] is angles in [TURN] cyclic, and [emit] quantizes rotations into the 14-bit range.
 */
class Pose {
	@JvmField
	val present = BooleanArray(MAX_GROUPS)
	@JvmField
	val x = FloatArray(MAX_GROUPS)
	@JvmField
	val y = FloatArray(MAX_GROUPS)
	@JvmField
	val z = FloatArray(MAX_GROUPS)

	/**
	 * Drop every group.
	 */
	fun clear() = present.fill(false)

	/**
	 * Copy a single group's values and presence from [other].
	 */
	fun take(other: Pose, group: Int) {
		present[group] = other.present[group]
		x[group] = other.x[group]
		y[group] = other.y[group]
		z[group] = other.z[group]
	}

	/**
	 * Write a single group's values and mark it present.
	 * A group is absent until set, so unset groups are skipped on emit.
	 */
	operator fun set(group: Int, x: Float, y: Float, z: Float) {
		this.present[group] = true
		this.x[group] = x
		this.y[group] = y
		this.z[group] = z
	}

	/**
	 * Copy every group from [other], replacing the pose.
	 */
	fun copyFrom(other: Pose) {
		other.present.copyInto(present)
		other.x.copyInto(x)
		other.y.copyInto(y)
		other.z.copyInto(z)
	}

	/**
	 * Load the pose from [current], blended toward [next] by [t] when [next] is given and [t] is positive.
	 * Groups flagged as held keep the value of [current] through the blend.
	 */
	fun read(current: AnimFrame, next: AnimFrame?, t: Float, types: IntArray) {
		clear()
		readFrame(current)
		// Without a next frame or a positive t, the pose stays exactly the current frame.
		if (next == null || t <= 0f) return
		// The per-thread scratch poses avoid allocating on each read, and they are overwritten on
		// every call on the same thread.
		val from = SCRATCH.get().apply { copyFrom(this@Pose) }
		val to = SCRATCH_NEXT.get().apply { clear(); readFrame(next) }
		// Holding must run before the blend, so that held groups blend from equal values and stay
		// fixed.
		holdUntweened(current, next, from, to)
		// Rotation blending here is per axis and does not go through turn.
		from.blendToward(to, t, types, rotations = false)
		copyFrom(from)
	}

	/**
	 * Load one [frame]'s sparse group values into the pose.
	 */
	private fun readFrame(frame: AnimFrame) {
		val indices = frame.baseIndices ?: return
		for (index in 0 until frame.numTransformations) {
			set(indices[index].toInt(), frame.transformationX!![index].toFloat(), frame.transformationY!![index].toFloat(), frame.transformationZ!![index].toFloat())
		}
	}

	/**
	 * Overwrite un-tweened groups in [to] with their value in [from]: groups flagged [HOLD_CURRENT] on [current],
	 * then groups flagged [HOLD_PREVIOUS] on [next].
	 * Nothing is held when [current] has no tween flags.
	 */
	private fun holdUntweened(current: AnimFrame, next: AnimFrame, from: Pose, to: Pose) {
		val currentFlags = current.tweeningProperties ?: return
		for (index in 0 until current.numTransformations) {
			// The group index is taken from the frame's own base index, not from the loop
			// position.
			if (currentFlags[index].toInt() and HOLD_CURRENT != 0) to.take(from, current.baseIndices!![index].toInt())
		}
		next.tweeningProperties?.let { flags ->
			for (index in 0 until next.numTransformations) {
				if (flags[index].toInt() and HOLD_PREVIOUS != 0) to.take(from, next.baseIndices!![index].toInt())
			}
		}
	}

	/**
	 * Blend toward [other] by [weight], groups absent on a side read as that type's rest, and rotations go through
	 * [turn] when [rotations] is set, otherwise through a per-axis [angleLerp].
	 */
	fun blendToward(other: Pose, weight: Float, types: IntArray, rotations: Boolean = true) {
		if (weight <= 0f) return
		// Full weight replaces everything, including this pose's groups that other lacks.
		if (weight >= 1f) return copyFrom(other)

		for (group in 0 until MAX_GROUPS) {
			val mine = present[group]
			val theirs = other.present[group]
			if (!mine && !theirs) continue
			// Groups beyond the type table are treated as translations.
			val type = if (group < types.size) types[group] else TYPE_TRANSLATE
			val rest = restValue(type)
			val ax = if (mine) x[group] else rest
			val ay = if (mine) y[group] else rest
			val az = if (mine) z[group] else rest
			val bx = if (theirs) other.x[group] else rest
			val by = if (theirs) other.y[group] else rest
			val bz = if (theirs) other.z[group] else rest
			if (type == TYPE_ROTATE) {
				if (rotations) turn(this, group, ax, ay, az, bx, by, bz, weight)
				else set(group, angleLerp(ax, bx, weight), angleLerp(ay, by, weight), angleLerp(az, bz, weight))
			} else set(group, ax + (bx - ax) * weight, ay + (by - ay) * weight, az + (bz - az) * weight)
		}
	}

	/**
	 * Overlay toward [other] by [weight], groups it drives absent here read as that type's rest.
	 * Unlike [blendToward] this leaves groups outside [other] untouched.
	 * Full weight short-circuits as element copies.
	 */
	fun overlayToward(other: Pose, weight: Float, types: IntArray) {
		if (weight <= 0f) return

		for (group in 0 until MAX_GROUPS) {
			if (!other.present[group]) continue
			// At full weight a group is copied exactly, with no rounding from the lerp.
			if (weight >= 1f) {
				take(other, group)
				continue
			}
			val type = if (group < types.size) types[group] else TYPE_TRANSLATE
			if (!present[group]) {
				val rest = restValue(type)
				// An absent group starts from rest, so a partial overlay of scale moves away from
				// 128 and not from 0.
				x[group] = rest; y[group] = rest; z[group] = rest
			}
			if (type == TYPE_ROTATE) turn(this, group, x[group], y[group], z[group], other.x[group], other.y[group], other.z[group], weight)
			else set(group, x[group] + (other.x[group] - x[group]) * weight, y[group] + (other.y[group] - y[group]) * weight, z[group] + (other.z[group] - z[group]) * weight)
		}
	}

	/**
	 * Emit a binary [AnimFrame] over [base]'s groups. A translate, rotate or scale group is labeled with the most
	 * recent origin not yet emitted, other groups get [NO_LABEL].
	 * Rotations quantize into 14-bit cyclic indices, tween flags are left zero.
	 */
	fun emit(base: AnimBase): AnimFrame {
		val types = base.transformationType
		val groups = base.numTransformation
		// The counting pass covers the same groups as the writing loop below, so the arrays are
		// filled exactly.
		val count = (0 until groups).count { present[it] }
		val frame = AnimFrame(EMPTY_FRAME, base)
		val indices = ShortArray(count)
		val xs = ShortArray(count)
		val ys = ShortArray(count)
		val zs = ShortArray(count)
		val labels = ShortArray(count)
		var w = 0
		var lastOrigin = -1
		var lastLabeled = -1
		for (group in 0 until groups) {
			val type = types[group]
			// The origin is recorded even when it is absent, so later transforms can still point
			// to it.
			if (type == TYPE_ORIGIN) lastOrigin = group
			if (!present[group]) continue
			if (type == TYPE_ORIGIN) lastLabeled = group
			var label = NO_LABEL
			if (type == TYPE_TRANSLATE || type == TYPE_ROTATE || type == TYPE_SCALE) {
				// Each origin labels only the first transform after it. A later transform under
				// the same origin keeps NO_LABEL.
				if (lastOrigin > lastLabeled) { label = lastOrigin; lastLabeled = lastOrigin }
			} else if (type == TYPE_ALPHA) frame.modifiesAlpha = true
			else if (type == TYPE_COLOUR) frame.modifiesColor = true
			else if (type >= TYPE_BILLBOARD_FIRST) frame.modifiesBillboard = true
			indices[w] = group.toShort()
			labels[w] = label.toShort()
			if (type == TYPE_ROTATE) {
				// Masking wraps a rotation of 16384 to 0 and -1 to 16383.
				xs[w] = (Math.round(x[group]) and ANGLE_MASK).toShort()
				ys[w] = (Math.round(y[group]) and ANGLE_MASK).toShort()
				zs[w] = (Math.round(z[group]) and ANGLE_MASK).toShort()
			} else {
				// Values outside the short range are truncated by toShort.
				xs[w] = Math.round(x[group]).toShort()
				ys[w] = Math.round(y[group]).toShort()
				zs[w] = Math.round(z[group]).toShort()
			}
			w++
		}
		frame.numTransformations = count
		frame.baseIndices = indices
		frame.transformationX = xs
		frame.transformationY = ys
		frame.transformationZ = zs
		frame.labels = labels
		frame.tweeningProperties = ByteArray(count)
		return frame
	}

	companion object {
		/**
		 * Group ceiling.
		 */
		const val MAX_GROUPS: Int = 256

		const val TYPE_ORIGIN: Int = 0

		const val TYPE_TRANSLATE: Int = 1

		const val TYPE_ROTATE: Int = 2

		const val TYPE_SCALE: Int = 3

		private const val TYPE_ALPHA: Int = 5
		private const val TYPE_COLOUR: Int = 7
		/** First billboard type, every type from here on marks the frame as modifying billboards. */
		private const val TYPE_BILLBOARD_FIRST: Int = 8
		private const val TYPE_BILLBOARD_SCALE: Int = 10
		/** Rest for scale-shaped types: equivalent to multiplying by one. */
		private const val SCALE_REST: Float = 128f

		/** One full turn, 14-bit cyclic. */
		const val TURN: Float = (1 shl 14).toFloat()
		private const val HALF_TURN: Float = TURN / 2
		private const val ANGLE_MASK: Int = TURN.toInt() - 1
		private const val NO_LABEL: Int = -1
		private const val HOLD_CURRENT: Int = 0x2
		private const val HOLD_PREVIOUS: Int = 0x1
		const val SLERP_FROM: Float = TURN / 32

		private val EMPTY_FRAME: ByteArray = ByteArray(4)
		private val SCRATCH: ThreadLocal<Pose> = ThreadLocal.withInitial { Pose() }
		private val SCRATCH_NEXT: ThreadLocal<Pose> = ThreadLocal.withInitial { Pose() }

		/**
		 * Whether [turn] interpolates large turns through [CombatClip.slerpEuler], read from the
		 * obnoria.motion.slerpblend system property, on unless it is false, off or 0.
		 */
		@JvmStatic
		@Volatile
		var slerpBlend: Boolean = System.getProperty("obnoria.motion.slerpblend", "true")
			.lowercase() !in setOf("false", "off", "0")

		/**
		 * Rest value applied when one side of a blend is absent.
		 */
		@JvmStatic
		fun restValue(type: Int): Float = when (type) {
			TYPE_SCALE, TYPE_BILLBOARD_SCALE -> SCALE_REST
			else -> 0f
		}

		/**
		 * Shortest arc from [from] to [to] in cyclic angle space, wrapped to [-HALF_TURN, [HALF_TURN]).
		 */
		@JvmStatic
		fun angleDelta(from: Float, to: Float): Float {
			// The % keeps the sign of its input, so the two corrections bring the result into
			// [-8192, 8192).
			var delta = (to - from) % TURN
			if (delta >= HALF_TURN) delta -= TURN
			else if (delta < -HALF_TURN) delta += TURN
			return delta
		}

		/**
		 * Wrap [angle] into the cyclic range [0, [TURN]).
		 */
		@JvmStatic
		fun wrapAngle(angle: Float): Float {
			val wrapped = angle % TURN
			return if (wrapped < 0f) wrapped + TURN else wrapped
		}

		/**
		 * Lerp the shortest way from [from] to [to], treating them as points on the cyclic angle circle.
		 */
		@JvmStatic
		fun angleLerp(from: Float, to: Float, t: Float): Float = wrapAngle(from + angleDelta(from, to) * t)

		/**
		 * Turn [pose]'s [group] from rotation ([ax], [ay], [az]) to ([bx], [by], [bz]) by [t], each axis along the
		 * shortest arc. When [slerpBlend] is on and any axis moves further than [SLERP_FROM], the rotation is
		 * interpolated through [CombatClip.slerpEuler] instead.
		 */
		@JvmStatic
		fun turn(pose: Pose, group: Int, ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, t: Float) {
			val dx = angleDelta(ax, bx)
			val dy = angleDelta(ay, by)
			val dz = angleDelta(az, bz)
			// Small turns use per-axis lerp, and a move of more than 512 on any axis uses slerp.
			if (slerpBlend && (dx.absoluteValue > SLERP_FROM || dy.absoluteValue > SLERP_FROM || dz.absoluteValue > SLERP_FROM)) {
				val out = ROTATION.get()
				CombatClip.slerpEuler(ax, ay, az, bx, by, bz, t, out)
				pose.set(group, wrapAngle(out[0].toFloat()), wrapAngle(out[1].toFloat()), wrapAngle(out[2].toFloat()))
			} else pose.set(group, wrapAngle(ax + dx * t), wrapAngle(ay + dy * t), wrapAngle(az + dz * t))
		}

		/**
		 * The 12-slot buffer is per thread and is reused by slerpEuler's output.
		 */
		private val ROTATION: ThreadLocal<DoubleArray> = ThreadLocal.withInitial { DoubleArray(12) }
	}
}
