/*
 * Paces frames to targetFps by waiting for a fixed slot, nextFrameAt: it parks the thread until
 * near the slot, then spins for the rest. Before waiting, it spends the spare time on queued
 * IdleJob work, which runs in queue order against a deadline just before the slot. pace wraps each
 * wait between GraphicsAutodetect.onFrameWorked and onFrameStart. System properties turn on the
 * slack and pacing diagnostics, which print to stderr.
 */
package com.allabex.game.runetek5.client.cycle

import com.obnoria.graphics.autodetect.GraphicsAutodetect
import java.awt.GraphicsEnvironment
import java.util.concurrent.locks.LockSupport

object FrameLimiter {
    @Volatile
    @JvmStatic
    var targetFps: Int = (System.getProperty("fps") ?: System.getProperty("client.fps"))?.trim()?.toIntOrNull() ?: DEFAULT_TARGET_FPS

    const val DEFAULT_TARGET_FPS = 300

    /**
     * Parking stops this far short of the slot and spinning covers the rest, since parkNanos does
     * not wake at an exact time.
     */
    private const val PARK_MARGIN_NANOS = 300_000L

    @JvmField
    val FRAME_SLACK: Boolean =
        (System.getProperty("perf.frameslack") ?: "on").trim().lowercase() != "off"

    private const val MAX_IDLE_JOBS = 8
    private val idleJobs = ArrayList<IdleJob>()

    private var idleFailureReported = false

    @JvmStatic
    fun offerIdle(job: IdleJob): Boolean {
        if (!FRAME_SLACK || targetFps <= 0 || idleJobs.size >= MAX_IDLE_JOBS) {
            return false
        }

        idleJobs.add(job)
        if (SLACK_DIAG) {
            diagOffers++
            if (idleJobs.size > diagPeak) diagPeak = idleJobs.size
        }
        return true
    }

    @JvmStatic
    fun cancelIdle(job: IdleJob?) {
        if (job != null && idleJobs.remove(job) && SLACK_DIAG) {
            diagCancelled++
        }
    }

    @JvmStatic
    fun idleJobCount(): Int {
        return idleJobs.size
    }

    /**
     * run works until deadlineNanos and returns true when finished, which removes the job; false
     * keeps it for later frames. A job that reports isStale is dropped at the next prune.
     */
    interface IdleJob {
        fun run(deadlineNanos: Long): Boolean

        fun isStale(): Boolean {
            return false
        }
    }

    /**
     * target is the frame rate, and a rate of zero or below clears the queue. Walking backwards
     * lets removeAt leave unvisited entries in place. A throwing isStale counts as stale.
     */
    private fun pruneIdleJobs(target: Int) {
        if (target <= 0) {
            if (SLACK_DIAG) diagPruned += idleJobs.size
            idleJobs.clear()
            return
        }

        var index = idleJobs.size - 1
        while (index >= 0) {
            val stale = try {
                idleJobs[index].isStale()
            } catch (throwable: Throwable) {
                true
            }

            if (stale) {
                idleJobs.removeAt(index)
                if (SLACK_DIAG) diagPruned++
            }
            index--
        }
    }

    /**
     * Jobs start only if the slot is at least 1.5 ms away, and none starts within 1 ms of it.
     */
    private const val IDLE_MIN_NANOS = 1_500_000L
    private const val IDLE_MARGIN_NANOS = 1_000_000L

    /**
     * Enabled when the property is present and not "false".
     */
    private val SLACK_DIAG: Boolean = System.getProperty("perf.frameslackdiag")
        ?.let { !it.equals("false", ignoreCase = true) }
        ?: false

    private var diagOffers = 0
    private var diagRuns = 0
    private var diagDone = 0
    private var diagCancelled = 0
    private var diagPruned = 0
    private var diagPeak = 0
    private var diagSlotMisses = 0
    private var diagWorstOverrun = 0L
    private var diagLastReport = 0L

    private fun reportSlackDiag() {
        val now = System.nanoTime()
        // Prints at most every 5 s. The counters are cumulative and never reset.
        if (now - diagLastReport < 5_000_000_000L) return
        diagLastReport = now

        System.err.println(
            String.format(
                "[FrameSlack] queued=%d peak=%d offers=%d runs=%d done=%d " +
                    "cancelled=%d pruned=%d worstOverrun=%.2fms slotMisses=%d",
                idleJobs.size,
                diagPeak,
                diagOffers,
                diagRuns,
                diagDone,
                diagCancelled,
                diagPruned,
                diagWorstOverrun / 1_000_000.0,
                diagSlotMisses
            )
        )
    }

    @JvmStatic
    fun slackNanos(): Long {
        // Returns zero when uncapped, before the first paced frame, or once the slot has passed.
        if (targetFps <= 0 || nextFrameAt == 0L) return 0L
        return maxOf(0L, nextFrameAt - System.nanoTime())
    }

    private fun runIdleJobs(slotAt: Long) {
        // With the slot 5 ms away, the deadline is 4 ms away. A job can still run past it, and the
        // diagnostics record that overrun.
        val deadline = slotAt - IDLE_MARGIN_NANOS

        if (slotAt - System.nanoTime() < IDLE_MIN_NANOS) return
        var index = 0

        while (index < idleJobs.size) {
            if (System.nanoTime() >= deadline) return

            val job = idleJobs[index]
            val done = try {
                job.run(deadline)
            } catch (throwable: Throwable) {
                // A job that throws is treated as done, and only the first failure is printed.
                if (!idleFailureReported) {
                    idleFailureReported = true
                    System.err.println("[FrameSlack] idle job failed: $throwable")
                    throwable.printStackTrace()
                }
                true
            }

            if (SLACK_DIAG) {
                diagRuns++
                val end = System.nanoTime()
                if (end - deadline > diagWorstOverrun) diagWorstOverrun = end - deadline
                if (end > slotAt) diagSlotMisses++
                if (done) diagDone++
            }

            // After removeAt, the next job moves into index, so the index advances only when a job
            // is kept.
            if (done) idleJobs.removeAt(index) else index++
        }
    }

    private const val PACE_DIAG_PROPERTY = "render.pacediag"
    private val pacediagEnabled: Boolean = System.getProperty(PACE_DIAG_PROPERTY) != null
    private var pacediagLogged = false
    /**
     * Zero means no schedule is running yet.
     */
    private var nextFrameAt = 0L

    @JvmStatic
    fun pace() {
        // Called once per frame: onFrameWorked goes before the wait and onFrameStart after it.
        GraphicsAutodetect.onFrameWorked()

        paceFrame()

        GraphicsAutodetect.onFrameStart()
    }

    private fun paceFrame() {
        val fps = targetFps

        // The pacing diagnostic line is printed on the first call only, using the rate at that
        // moment.
        if (!pacediagLogged) {
            pacediagLogged = true

            if (pacediagEnabled) {
                val mode = if (fps <= 0) "uncapped" else "paced"
                val frameNanos = if (fps <= 0) 0L else 1_000_000_000L / fps
                val hz = try {
                    GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .defaultScreenDevice.displayMode.refreshRate
                } catch (throwable: Throwable) {
                    0
                }

                System.err.println(
                    "[Pace] mode=$mode target=${if (fps <= 0) 0 else fps}fps frame=${frameNanos}ns display=${hz}Hz"
                )
            }
        }

        // This runs even when uncapped, so switching to uncapped clears the queue.
        if (idleJobs.isNotEmpty()) pruneIdleJobs(fps)
        if (SLACK_DIAG) reportSlackDiag()

        if (fps <= 0) {
            nextFrameAt = 0L
            return
        }

        // At 300 fps, a frame is 3,333,333 ns.
        val frameNanos = 1_000_000_000L / fps
        val now = System.nanoTime()
        // First frame or more than a frame late: restart the schedule from now
        if (nextFrameAt == 0L || now - nextFrameAt > frameNanos) {
            // This frame does not wait and no idle jobs run.
            nextFrameAt = now + frameNanos
            return
        }

        if (idleJobs.isNotEmpty()) runIdleJobs(nextFrameAt)

        // Park until close to the slot, then spin for the remainder
        var remaining = nextFrameAt - System.nanoTime()
        while (remaining > PARK_MARGIN_NANOS) {
            LockSupport.parkNanos(remaining - PARK_MARGIN_NANOS)
            remaining = nextFrameAt - System.nanoTime()
        }
        while (System.nanoTime() < nextFrameAt) {
            Thread.onSpinWait()
        }
        // Stepping from the slot rather than from now keeps a fixed cadence: an arrival 0.2 ms
        // late is absorbed by the next slot.
        nextFrameAt += frameNanos
    }
}
