package com.allabex.game.runetek5.plugin.api

import kotlin.time.TimeSource

/**
 * A live `mm:ss` countdown to [durationMillis] from now, that turns red with
 * less than a tenth remaining. [render] stays `true` while it runs and
 * [cull] turns `true` once it reaches zero.
 */
open class Timer(name: String, @JvmField val durationMillis: Long) : InfoBox(name) {
    /**
     * Captured when the timer is built, so the countdown runs from construction.
     */
    private val start: TimeSource.Monotonic.ValueTimeMark = TimeSource.Monotonic.markNow()

    fun remainingMillis(): Long {
        val remaining = durationMillis - start.elapsedNow().inWholeMilliseconds
        // Clamped at zero, so the text shows 0:00 once the timer has run out.
        return if (remaining < 0L) 0L else remaining
    }

    override fun text(): String? {
        // 125000 ms remaining shows as "2:05"; minutes are not padded and can grow past 59.
        val seconds = remainingMillis() / 1000L
        val s = seconds % 60L
        return "${seconds / 60L}:${if (s < 10L) "0" else ""}$s"
    }

    override fun textColour(): Int {
        // For a 60 s timer, the text turns red below 6 s; -1 keeps the normal colour.
        return if (remainingMillis() < durationMillis / 10L) RED_BRIGHTER else -1
    }

    override fun render(): Boolean = remainingMillis() > 0L

    override fun cull(): Boolean = remainingMillis() <= 0L

    companion object {
        const val RED_BRIGHTER: Int = -0x10000
    }
}
