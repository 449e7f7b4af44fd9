package com.allabex.game.runetek5.plugin.api

import kotlin.time.TimeSource

/**
 * A dynamic timer that loops after a given period and has a textColour that changes to red when 10% of the time is remaining.
 */
open class LoopTimer(name: String, periodMillis: Long, reverse: Boolean) : InfoBox(name) {
	@JvmField
	val periodMillis: Long
	@JvmField
	val reverse: Boolean

	/**
	 * A monotonic mark, so wall-clock changes do not move the timer.
	 */
	private var start: TimeSource.Monotonic.ValueTimeMark

	init {
		this.periodMillis = periodMillis
		this.reverse = reverse

		// The start time is set before validation, so timing starts at construction.
		start = TimeSource.Monotonic.markNow()

		if (periodMillis <= 0) {
			throw IllegalArgumentException("negative period!")
		}
	}

	/** Resets the timer. */
	fun reset() {
		start = TimeSource.Monotonic.markNow()
	}

	/** @return the current progress of the timer **/
	fun progressMillis(): Long {
		// Elapsed time wraps every period. With a period of 60000 and 125000 ms elapsed, this
		// gives 5000, or 55000 when reversed.
		var progress = start.elapsedNow().inWholeMilliseconds % periodMillis;
		if (reverse) {
			progress = periodMillis - progress;
		}
		return progress
	}

	override fun text(): String? {
		val seconds = progressMillis() / 1000
		val secondsPart = seconds % 60
		// Formats as m:ss and drops whole hours, so 55000 ms shows "0:55" and 3 725 000 ms shows
		// "2:05".
		return (seconds % 3600 / 60).toString() + ":" + (if (secondsPart < 10) "0" else "") + secondsPart
	}

	override fun textColour(): Int {
		// Both sides use whole seconds. A 60 s period gives a threshold of 6.0, so the text is red
		// while 0 to 5 seconds show.
		return if (progressMillis() / 1000 < (periodMillis / 1000) * .1) 0xFFFF0000.toInt() else 0xFFFFFFFF.toInt()
	}
}
