package com.obnoria.graphics.autodetect

import kotlin.collections.ArrayDeque

/**
 * A sustained-drop guard for mid-session downgrades.
 *
 * Samples the render thread's work time, bucketed by wall-clock windows of
 * [bucketNanos] (10 seconds by default). A bucket in which any frame was not
 * shown and which has too few frames to judge is skipped rather than counted;
 * an explicit [interrupt] voids the current bucket.
 * The last [window] judged buckets are kept, and a downgrade is signalled when
 * at least [needed] of them (by default 15 of 18, i.e. over 3 minutes) were
 * slow, meaning their median work time was above [slowMs].
 */
class RuntimeGuard(
    private val bucketNanos: Long = 10_000_000_000L,
    private val window: Int = 18,
    private val needed: Int = 15,
    /** Median work time (ms per frame) above which a bucket counts as slow. */
    private val slowMs: Double = 1000.0 / 36.0,
) {
    private var bucketStart = 0L
    private val bucket = LongArray(4096)
    private var count = 0
    /** False once any frame in this bucket was reported as not shown. */
    private var shown = true
    private val history = ArrayDeque<Boolean>()

    /**
     * Drops the current bucket's samples: the next bucket starts at [now].
     * The history of already judged buckets is kept.
     */
    fun interrupt(now: Long) {
        bucketStart = now
        count = 0
        shown = true
    }

    /**
     * Records one frame's work. When a bucket ends, it is judged and added to
     * the history; returns true if the history is full and at least [needed]
     * of its buckets were slow. The caller is expected to call [reset] after
     * acting on it.
     *
     * A bucket with at least [MIN_BUCKET_FRAMES] samples is judged by its
     * median work time. A bucket with fewer frames counts as slow if every
     * frame in it was shown, and is skipped otherwise.
     */
    fun onFrame(workNanos: Long, now: Long, windowShown: Boolean = true): Boolean {
        // Zero marks "no bucket started yet", so the first frame after construction or reset opens
        // the bucket at its own timestamp.
        if (bucketStart == 0L) bucketStart = now
        // Samples past 4096 in one bucket are dropped; the median is then taken over the first
        // 4096 frames only.
        if (count < bucket.size) {
            bucket[count++] = workNanos
        }
        shown = shown && windowShown
        if (now - bucketStart < bucketNanos) return false

        // Null means the bucket is not judged and leaves the history untouched.
        val slow: Boolean? = when {
            count >= MIN_BUCKET_FRAMES -> FrameStats.of(bucket, count).p50Ms > slowMs
            // Too few frames while the window stayed shown: the frame rate itself was low.
            shown -> true
            // Too few frames, but the window was hidden for part of the bucket: no judgement.
            else -> null
        }
        slow?.let {
            history.addLast(it)
            // Keeps only the newest window buckets, so with 18 buckets of 10 s the verdict covers
            // the last 3 minutes.
            while (history.size > window) history.removeFirst()
        }
        // The next bucket starts at the closing frame's time, so any overrun past bucketNanos is
        // not carried over.
        bucketStart = now
        count = 0
        shown = true
        // Nothing fires until window buckets are judged; skipped buckets push that point later.
        return history.size >= window && history.count { it } >= needed
    }

    fun reset() {
        // Unlike interrupt, this also clears the judged history, so a fresh full window is needed
        // before the next signal.
        history.clear()
        bucketStart = 0L
        count = 0
        shown = true
    }

    companion object {
        /** Samples a bucket needs to be judged by its median work time. */
        const val MIN_BUCKET_FRAMES = 100
    }
}
