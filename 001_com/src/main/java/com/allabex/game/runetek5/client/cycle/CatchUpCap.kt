/*
 * Caps catch-up loops for a while after a slow frame. Each call records its time, and a gap over
 * longFrameNs opens a window of windowNs. Inside that window, non-urgent calls get min(cap,
 * normal).
 */
package com.allabex.game.runetek5.client.cycle

class CatchUpCap(
    private val cap: Int,
    private val longFrameNs: Long = LONG_FRAME_NS,
    private val windowNs: Long = WINDOW_NS
) {
    private var lastLoopNs = 0L
    private var capUntilNs = 0L

    fun limit(nowNs: Long, normal: Int, urgent: Boolean): Int {
        val last = lastLoopNs
        lastLoopNs = nowNs
        if (cap <= 0) return normal
        // A long frame opens a window during which non-urgent loops are capped
        if (last != 0L && nowNs - last > longFrameNs) {
            capUntilNs = nowNs + windowNs
        }
        // With cap 1 and a 40 ms gap at t, a request of 3 returns 1 until t+500 ms.
        return if (urgent || nowNs >= capUntilNs) normal else minOf(cap, normal)
    }

    companion object {
        const val LONG_FRAME_NS = 33_000_000L
        const val WINDOW_NS = 500_000_000L

        @JvmStatic
        fun fromProperty(): CatchUpCap {
            // A missing or non-numeric value gives 1. A negative value becomes 0, which disables
            // capping.
            val cap = System.getProperty("client.catchupcap")?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 1
            return CatchUpCap(cap)
        }
    }
}
