/*
 * Builds a 64-bit key from a sequence of values, so the same values in the same order give the
 * same key. Call reset before building each key.
 */
package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.config.sequence.Sequence

class PoseKey {
	private var hash = 0L

	fun reset(): PoseKey {
		hash = 2611923443488327891L
		return this
	}

	fun add(v: Int): PoseKey {
		// Mixes in each value as unsigned 32 bits, then multiplies and rotates left by 31 bits.
		hash = (hash xor (v.toLong() and 0xffffffffL)) * -0x61C8864680B583EBL
		hash = (hash shl 31) or (hash ushr 33)
		return this
	}

	fun add(v: Long): PoseKey = add(v.toInt()).add((v ushr 32).toInt())

	fun add(v: Boolean): PoseKey = add(if (v) 1 else 0)

	fun add(s: Sequence?): PoseKey = if (s == null) add(-1) else add(s.type?.id ?: -2)
		.add(s.currentFrameId).add(s.nextFrameId).add(s.currentFrameDuration).add(s.speed)

	fun add(a: IntArray?): PoseKey {
		if (a == null) return add(-1)
		add(a.size)
		for (v in a) add(v)
		return this
	}

	fun add(a: Array<out Sequence?>?): PoseKey {
		if (a == null) return add(-1)
		add(a.size)
		for (s in a) add(s)
		return this
	}

	/**
	 * Zero is mapped to 1, so value never returns 0.
	 */
	fun value(): Long = if (hash == 0L) 1L else hash
}
