/*
 * Computes a small upward pixel offset that makes hitsplats on other entities pop. offsetFor turns
 * the start cycle into an age in milliseconds, at 20 ms per client cycle plus the wall-clock time
 * within the current cycle. offset then maps that age through a rise-then-fall curve.
 */
package com.allabex.game.runetek5.entity.pathingentity

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.sound.combat.HitConfirm

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt

object HitsplatPop {
	/**
	 * On unless the property parses strictly as false, so a missing or malformed value leaves it
	 * enabled.
	 */
	@JvmField
	var enabled: Boolean = System.getProperty("obnoria.hitpop")?.toBooleanStrictOrNull() != false

	const val RISE_PX: Int = 8
	const val POP_MS: Double = 120.0
	const val BIG_RISE_PX: Int = 12
	const val BIG_POP_MS: Double = 180.0
	const val RISE_SHARE: Double = 0.35

	private const val CYCLE_MS = 20.0
	private val CRIT_MARKS = 10..13

	private var seenCycle = Int.MIN_VALUE
	private var seenNanos = 0L

	@JvmStatic
	fun offset(ageMs: Double, big: Boolean): Int {
		val dur = if (big) BIG_POP_MS else POP_MS
		if (ageMs < 0.0 || ageMs >= dur) return 0
		val rise = if (big) BIG_RISE_PX else RISE_PX
		val t = ageMs / dur
		// Cubic ease-out up to the peak at 35% of the duration, then a cosine fall to zero: with
		// 120 ms, an age of 21 ms gives t 0.175 and 7 of 8 px.
		val shape = if (t < RISE_SHARE) {
			1.0 - (1.0 - t / RISE_SHARE).pow(3)
		} else {
			0.5 * (1.0 + cos(PI * (t - RISE_SHARE) / (1.0 - RISE_SHARE)))
		}
		return (rise * shape).roundToInt()
	}

	@JvmStatic
	fun offsetFor(entity: PathingEntity, mark: Int, startCycle: Int): Int {
		if (!enabled || mark !in 0..13 || entity === PlayerUpdate.MY_PLAYER) return 0
		val age = (Client.cycles - startCycle) * CYCLE_MS + sinceCycleMs()
		if (age >= BIG_POP_MS) return 0
		return offset(age, mark in CRIT_MARKS || HitConfirm.killPop(entity, startCycle))
	}

	// milliseconds since the current client cycle was first seen, capped at one cycle
	private fun sinceCycleMs(): Double {
		val now = System.nanoTime()
		if (Client.cycles != seenCycle) {
			seenCycle = Client.cycles
			seenNanos = now
		}
		return ((now - seenNanos) / 1_000_000.0).coerceIn(0.0, CYCLE_MS)
	}
}
