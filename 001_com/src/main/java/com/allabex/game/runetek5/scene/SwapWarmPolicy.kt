package com.allabex.game.runetek5.scene

import kotlin.jvm.JvmStatic

/**
 * Pure decision logic for the region-handoff warm. Numeric returns are nanoseconds, `null` is
 * "no skip" / "keep waiting", and a non-null reason names which predicate ended or skipped the warm.
 */
object SwapWarmPolicy {
    // Swap reasons that end the warm early.
    const val WHY_LOGOUT = "logout"
    const val WHY_TOOLKIT = "toolkit"
    const val WHY_REGION = "region"

    // Swap reasons for a finished queue or the passed deadline.
    const val WHY_DONE = "done"
    const val WHY_DEADLINE = "deadline"

    @JvmStatic
    fun skipReason(
        enabled: Boolean,
        deadlineMs: Int,
        waitNs: Long,
        maxWaitNs: Long,
        ingame: Boolean,
        liveScene: Boolean,
        modern: Boolean,
        builtScene: Boolean,
        reload: Boolean,
    ): String? =
        when {
            // The checks run in order and only the first failing one is reported, so a non-GL
            // toolkit reads "toolkit" even when the player is also out of game.
            !enabled -> "off"
            deadlineMs <= 0 -> "deadline0"
            !modern -> "toolkit"
            !ingame -> "notingame"
            !liveScene -> "noscene"
            !builtScene -> "empty"
            reload -> "reload"
            // Waits longer than maxWaitNs skip the warm, since the player has already been held
            // up.
            waitNs > maxWaitNs -> "longwait"
            else -> null
        }

    @JvmStatic
    fun deadlineNs(
        readyNs: Long,
        deadlineMs: Int,
        loaderWarmNs: Long,
    ): Long = readyNs + maxOf(0L, deadlineMs * 1_000_000L - maxOf(0L, loaderWarmNs))

    @JvmStatic
    fun swapReason(
        nowNs: Long,
        deadlineNs: Long,
        queueDone: Boolean,
        ingame: Boolean,
        modern: Boolean,
        regionQueued: Boolean,
    ): String? =
        when {
            // Abort reasons are checked before queueDone, so logging out or a new region request
            // wins over a finished queue.
            !ingame -> WHY_LOGOUT
            !modern -> WHY_TOOLKIT
            regionQueued -> WHY_REGION
            queueDone -> WHY_DONE
            nowNs >= deadlineNs -> WHY_DEADLINE
            else -> null
        }

    /** Player plane first (clamped to the valid range), then the remaining planes in ascending order.
     *  The result is an ordering, never a subset. */
    @JvmStatic
    fun planeOrder(
        planes: Int,
        playerPlane: Int,
    ): IntArray {
        if (planes <= 0) return IntArray(0)
        // The player's plane is clamped into range, so with 4 planes and plane 7 the order is
        // 3,0,1,2 and every plane appears once.
        val first = playerPlane.coerceIn(0, planes - 1)
        val order = IntArray(planes)
        order[0] = first
        var writeIndex = 1
        for (plane in 0 until planes) {
            if (plane != first) order[writeIndex++] = plane
        }
        return order
    }
}
