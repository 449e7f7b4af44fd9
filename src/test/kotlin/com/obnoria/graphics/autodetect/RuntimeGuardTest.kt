package com.obnoria.graphics.autodetect

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class RuntimeGuardTest {
    @Test
    fun `a downgrade is signalled once enough judged buckets were slow`() {
        // Buckets of 10 ns; 2 slow buckets out of the last 3 judged ones trigger.
        val guard = RuntimeGuard(bucketNanos = 10, window = 3, needed = 2, slowMs = 10.0)
        var now = 1L
        // Frames until the bucket closes; the result of the closing frame is returned.
        fun bucket(frames: Int, workMs: Long, shown: Boolean = true): Boolean {
            // Only the frame that closes a bucket can return true; every earlier one must be
            // false.
            repeat(frames - 1) { assertFalse(guard.onFrame(workMs * 1_000_000, now, shown)) }
            // Moving exactly bucketNanos (10) past the bucket's start makes the next frame the
            // closing one.
            now += 10
            return guard.onFrame(workMs * 1_000_000, now, shown).also { now++ }
        }
        assertFalse(bucket(2, 1))               // too few frames while shown: slow
        assertFalse(bucket(2, 1, shown = false)) // too few frames while hidden: not judged
        assertFalse(bucket(150, 1))             // fast median
        // Judged so far: slow, fast, slow. The hidden bucket is not judged, so this is 2 slow of
        // the last 3.
        assertTrue(bucket(150, 20))             // slow median: 2 of 3 slow
        // Reset forgets the judged buckets, so one slow bucket alone does not trigger.
        guard.reset()
        assertFalse(bucket(2, 1))

        // Sorted, the millisecond samples give a 2 ms median and a 4 ms top, and 500 equals 1000 /
        // 2.0 ms.
        val stats = FrameStats.of(longArrayOf(4_000_000, 1_000_000, 3_000_000, 2_000_000, 99), 4)
        assertEquals(2.0, stats.p50Ms)
        assertEquals(4.0, stats.p99Ms)
        assertEquals(500, stats.fps)
    }
}
