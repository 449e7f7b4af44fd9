package com.allabex.game.runetek5.graphics.modern.util

import java.util.Arrays
import org.lwjgl.opengl.GL33

/**
 * Per-pass GPU timer built on `GL_TIME_ELAPSED` queries, plus whole-frame `GL_TIMESTAMP`
 * stamps. The whole facility is gated behind the `render.gputimers` system property
 * ([ENABLED]). When the property is absent the instance is inert: [initialize] does nothing,
 * and [begin]/[end] and the frame stamps never issue a query.
 *
 * Each pass owns [RING] query objects and rotates through them once per frame ([nextFrame]),
 * so a query whose result is still in flight is never reused. A slot's result is read only
 * when `GL_QUERY_RESULT_AVAILABLE` is non-zero, so reads never block. Elapsed times are
 * accumulated per pass for the averages reported by [summary].
 *
 * The whole-frame stamps use `glQueryCounter` with `GL_TIMESTAMP` at [frameStampStart] and
 * [frameStampEnd], on their own ring of [RING] start/end pairs. A pair is read when its slot
 * comes round again, and the difference is appended to [frameHistoryMs].
 *
 * Queries are allocated once in [initialize] and freed in [destroy]; the per-frame path never
 * creates or deletes GL objects.
 */
public class GpuTimer(
    private val passNames: Array<String>,
) {
    /**
     * Pass indices given to begin and end are positions in passNames.
     */
    private val passCount: Int = passNames.size

    /** [RING] query objects per pass (a small ring so in-flight queries are never reused). */
    private val queries: Array<IntArray> = Array(passCount) { IntArray(RING) }

    /** Whether a query in the pass's slot was issued and its result not yet consumed. */
    private val issued: Array<BooleanArray> = Array(passCount) { BooleanArray(RING) }

    /** Summed GPU time per pass since the last [reset] (nanoseconds) plus counts for the average. */
    private val accumNs: LongArray = LongArray(passCount)
    private val samples: IntArray = IntArray(passCount)

    /** Current ring slot for the per-pass queries. */
    private var slot: Int = 0

    /** Which pass (if any) a [begin] is currently recording into, so [end] can close it. */
    private var openPass: Int = -1
    private var initialized: Boolean = false

    /** Last completed GPU time per pass, milliseconds (diagnostics). */
    public val lastPassMs: DoubleArray = DoubleArray(passCount)

    // ---- Whole-frame timestamp stamps ----
    //
    // Each slot holds a start/end timestamp pair; a pair is only read once its slot comes
    // round again and both results are available.
    private val stampStart: IntArray = IntArray(RING)
    private val stampEnd: IntArray = IntArray(RING)
    private val stampIssued: BooleanArray = BooleanArray(RING)
    private var stampSlot: Int = 0
    private var stampOpen: Boolean = false

    /** Rolling window of the last resolved whole-frame GPU times, milliseconds
     *  (chronological, oldest→newest, shifted rather than resized). [frameHistoryCount]
     *  counts only real resolved samples. */
    public val frameHistoryMs: DoubleArray = DoubleArray(6)
    /**
     * Counts every resolved sample without bound, so it exceeds the window size once the history
     * is full.
     */
    private var frameHistoryCount: Long = 0L

    /** Allocate every query object. Safe when disabled (no-op). */
    public fun initialize() {
        // Repeat calls do not allocate a second set of queries.
        if (initialized || !ENABLED) return
        for (p in 0 until passCount) {
            for (s in 0 until RING) {
                queries[p][s] = GL33.glGenQueries()
            }
        }
        for (s in 0 until RING) {
            stampStart[s] = GL33.glGenQueries()
            stampEnd[s] = GL33.glGenQueries()
        }
        initialized = true
    }

    /**
     * Call once at the top of each frame (after [initialize]). Advances to the next ring slot
     * and collects any finished per-pass results still held in it.
     */
    public fun nextFrame() {
        if (!initialized) return
        // With RING = 4 a slot is revisited every fourth frame, so a query has three frames to
        // resolve before its slot is checked again.
        slot = (slot + 1) % RING
        // Reclaim the previous occupant of the new slot if its result is ready; otherwise it
        // stays issued and [begin] will skip that pass in this slot.
        for (p in 0 until passCount) {
            if (issued[p][slot]) {
                val q = queries[p][slot]
                // Checking availability first keeps the read from blocking; an unready result
                // leaves the slot issued and is tried again four frames later.
                if (GL33.glGetQueryObjecti(q, GL33.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    val ns = GL33.glGetQueryObjectui64(q, GL33.GL_QUERY_RESULT)
                    accumNs[p] += ns
                    // 2_160_000 ns shows as 2.16 ms.
                    lastPassMs[p] = ns / 1_000_000.0
                    samples[p]++
                    issued[p][slot] = false
                }
            }
        }
    }

    /**
     * Write the start-of-frame timestamp. First moves to the next stamp slot and, if that slot
     * holds a pair from an earlier frame whose results are both available, records its duration
     * in [frameHistoryMs]. No-op if a stamp is already open.
     */
    public fun frameStampStart() {
        // A second start before an end is ignored so the open pair's slot is not skipped.
        if (!initialized || stampOpen) return
        stampSlot = (stampSlot + 1) % RING
        if (stampIssued[stampSlot]) {
            val a = stampStart[stampSlot]
            val b = stampEnd[stampSlot]
            if (GL33.glGetQueryObjecti(b, GL33.GL_QUERY_RESULT_AVAILABLE) != 0 &&
                GL33.glGetQueryObjecti(a, GL33.GL_QUERY_RESULT_AVAILABLE) != 0
            ) {
                val endNs = GL33.glGetQueryObjectui64(b, GL33.GL_QUERY_RESULT)
                val startNs = GL33.glGetQueryObjectui64(a, GL33.GL_QUERY_RESULT)
                // glGetQueryObjectui64 returns nanoseconds as a Long; for a later end stamp the
                // difference is positive, e.g. 6_500_000 ns gives 6.5 ms.
                val ms = (endNs - startNs) / 1_000_000.0
                // Shift the history left and append the newest sample.
                System.arraycopy(frameHistoryMs, 1, frameHistoryMs, 0, frameHistoryMs.size - 1)
                frameHistoryMs[frameHistoryMs.size - 1] = ms
                frameHistoryCount++

            }
            // An unready pair is dropped; the slot is overwritten below.
            stampIssued[stampSlot] = false
        }

        // The stamp is written even when the slot's old pair was dropped unread, so a slow GPU
        // loses samples instead of stalling the frame.
        GL33.glQueryCounter(stampStart[stampSlot], GL33.GL_TIMESTAMP)
        stampOpen = true
    }

    /**
     * Write the end-of-frame timestamp into the slot [frameStampStart] opened. No read happens
     * here. No-op unless [frameStampStart] opened a stamp.
     */
    public fun frameStampEnd() {
        if (!initialized || !stampOpen) return
        // [stampSlot] still names the slot [frameStampStart] opened this frame.
        GL33.glQueryCounter(stampEnd[stampSlot], GL33.GL_TIMESTAMP)
        // Marking the pair issued here means only pairs with both stamps written are ever read
        // back.
        stampIssued[stampSlot] = true
        stampOpen = false
    }

    /** Each pass's last sample plus the whole-frame history, e.g.
     *  `gpuLast[setup=0.04 shadow=2.16] gpuFrameHist=[6.5,7.1,...]` */
    public fun lastFrameString(): String {
        if (!initialized) return "gpu=off"
        val sb = StringBuilder("gpuLast[")
        for (p in 0 until passCount) {
            if (p > 0) sb.append(' ')
            sb.append(passNames[p]).append('=').append("%.2f".format(lastPassMs[p]))
        }
        sb.append("] gpuFrameHist=[")
        for (i in frameHistoryMs.indices) {
            if (i > 0) sb.append(',')
            sb.append("%.1f".format(frameHistoryMs[i]))
        }
        sb.append(']')
        return sb.toString()
    }

    /** Open the GPU query for [pass]. Safe to call when disabled. Uses the current slot; if that
     * slot still holds an unread result for this pass, nothing is opened (never call
     * `glBeginQuery` on a pending object). */
    public fun begin(pass: Int) {
        // Only one GL_TIME_ELAPSED query may be active at a time, so a second begin before end is
        // ignored, as is an out-of-range pass.
        if (!initialized || openPass >= 0 || pass >= passCount) return
        // A pass whose slot is still pending gets no sample this frame rather than restarting a
        // query the GPU has not finished.
        if (issued[pass][slot]) return // previous result not yet consumed; don't reissue
        GL33.glBeginQuery(GL33.GL_TIME_ELAPSED, queries[pass][slot])
        openPass = pass
    }

    /** Close the GPU query opened for [pass]. No-op when disabled / not opened. */
    public fun end(pass: Int) {
        // A mismatched or unopened end is ignored, so end without a matching begin never calls
        // glEndQuery.
        if (!initialized || openPass != pass) return
        GL33.glEndQuery(GL33.GL_TIME_ELAPSED)
        // The slot is marked only on end, so nextFrame never reads a query that was begun and not
        // closed.
        issued[pass][slot] = true
        openPass = -1
    }

    /** `gpu[setup=0.04 shadow=2.16 ...]` — each pass's average since the last [reset], in ms. */
    public fun summary(): String {
        if (!initialized) return "gpu[off]"
        val sb = StringBuilder("gpu[")
        for (p in 0 until passCount) {
            if (p > 0) sb.append(' ')
            // Passes with no resolved sample report 0.0 instead of dividing by zero.
            val avgMs = if (samples[p] > 0) (accumNs[p] / 1_000_000.0) / samples[p] else 0.0
            sb.append(passNames[p]).append('=').append("%.2f".format(avgMs))
        }
        sb.append(']')
        return sb.toString()
    }

    /** Drop the accumulated averages; call after an interval report. */
    public fun reset() {
        // Pending queries and lastPassMs are kept; only the averages restart.
        Arrays.fill(accumNs, 0L)
        Arrays.fill(samples, 0)
    }

    /** Delete every query object. Safe to call more than once / when disabled. */
    public fun destroy() {
        // Clearing initialized below makes repeat calls return here and turns every other method
        // back into a no-op.
        if (!initialized) return
        for (p in 0 until passCount) {
            for (s in 0 until RING) {
                GL33.glDeleteQueries(queries[p][s])
            }
        }
        for (s in 0 until RING) {
            GL33.glDeleteQueries(stampStart[s])
            GL33.glDeleteQueries(stampEnd[s])
        }
        initialized = false
    }

    public companion object {
        /** Master runtime gate for GPU timing — OFF unless `-Drender.gputimers` is set. */
        @JvmStatic
        public val ENABLED: Boolean = System.getProperty("render.gputimers") != null

        /** Query-object ring depth, for both the per-pass queries and the frame stamps. */
        private const val RING: Int = 4
    }
}
