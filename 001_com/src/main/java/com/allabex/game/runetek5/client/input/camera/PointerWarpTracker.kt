/*
 * Adds pointer motion into pendingX and pendingY and warps the pointer back to a target once it
 * strays more than 48 px on either axis. Because moveAsync lands later, track() must notice the
 * landing so the jump is not counted as motion. With fixedLanding, the warp counts as landed once
 * the pointer is nearer the target than its last position; otherwise, once it leaves the spot it
 * was warped from. A warp that has not landed is resent every 4 frames and dropped after 90.
 */
package com.allabex.game.runetek5.client.input.camera

import kotlin.math.abs

class PointerWarpTracker(private val fixedLanding: Boolean) {
    var pendingX = 0
    var pendingY = 0

    private var warps = 0
    fun takeWarps(): Int {
        val n = warps
        warps = 0
        return n
    }

    private var lastX = 0
    private var lastY = 0

    private var warpPending = false
    private var warpFromX = 0
    private var warpFromY = 0
    private var warpTargetX = 0
    private var warpTargetY = 0
    private var warpWaitFrames = 0

    private val pointerXY = IntArray(2)

    fun reset() {
        pendingX = 0
        pendingY = 0
        warpPending = false
    }

    fun recentre(io: PointerIO, targetX: Int, targetY: Int) {
        if (!io.read(pointerXY)) return
        warp(io, pointerXY[0], pointerXY[1], targetX, targetY)
        // While a fixed-landing warp is in flight, the current position stays the baseline until
        // track() sees the landing.
        if (fixedLanding && warpPending) {
            lastX = pointerXY[0]
            lastY = pointerXY[1]
        } else {
            lastX = warpTargetX
            lastY = warpTargetY
        }
    }

    fun track(io: PointerIO, targetX: Int, targetY: Int): Boolean {
        if (!io.read(pointerXY)) return true
        val x = pointerXY[0]
        val y = pointerXY[1]

        if (warpPending) {
            if (fixedLanding) {
                // Squared distances are Long; a pointer 10 px from the target and 50 px from the
                // last position counts as landed.
                if (sq(x - warpTargetX) + sq(y - warpTargetY) <= sq(x - lastX) + sq(y - lastY)) {
                    warpPending = false
                    lastX = warpTargetX
                    lastY = warpTargetY
                } else {
                    warpWaitFrames++
                    if (warpWaitFrames >= WARP_GIVE_UP_FRAMES) {
                        warpPending = false
                    } else if (warpWaitFrames % WARP_RETRY_FRAMES == 0) {
                        io.moveAsync(warpTargetX, warpTargetY)
                        warps++
                    }
                }
            } else if (x == warpFromX && y == warpFromY) {
                warpWaitFrames++
                if (warpWaitFrames >= WARP_GIVE_UP_FRAMES) {
                    // Returning false reports the warp as given up; pending motion is not updated
                    // while waiting.
                    return false
                }
                if (warpWaitFrames % WARP_RETRY_FRAMES == 0) {
                    io.moveAsync(warpTargetX, warpTargetY)
                    warps++
                }
                return true
            } else {
                warpPending = false
                lastX = warpTargetX
                lastY = warpTargetY
            }
        }

        pendingX += x - lastX
        pendingY += y - lastY
        lastX = x
        lastY = y

        // Only one warp is in flight at a time.
        if (!warpPending && (abs(x - targetX) > WARP_RADIUS || abs(y - targetY) > WARP_RADIUS)) {
            warp(io, x, y, targetX, targetY)
        }
        return true
    }

    private fun warp(io: PointerIO, fromX: Int, fromY: Int, targetX: Int, targetY: Int) {
        warpTargetX = targetX
        warpTargetY = targetY
        if (fromX == targetX && fromY == targetY) {
            warpPending = false
            return
        }
        io.moveAsync(targetX, targetY)
        warps++
        warpPending = true
        warpFromX = fromX
        warpFromY = fromY
        warpWaitFrames = 0
    }

    private fun sq(v: Int) = v.toLong() * v

    companion object {
        const val WARP_RADIUS = 48
        const val WARP_RETRY_FRAMES = 4
        const val WARP_GIVE_UP_FRAMES = 90
    }
}
