package com.allabex.game.runetek5.graphics.modern.core

import java.nio.ByteBuffer
import java.nio.IntBuffer

import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL31

/**
 * Staged buffer uploads. Instead of a direct `glBufferSubData` into the target buffer, data is first written into
 * one shared staging buffer (bound at `GL_COPY_READ_BUFFER`) and then copied into the target (bound at
 * `GL_COPY_WRITE_BUFFER`) with `glCopyBufferSubData`. Enabled unless `-Drender.stagedupload=false`; uploads larger
 * than [MAX_STAGED] always go direct.
 */
object BufferStaging {
    /**
     * Zero means no staging buffer exists yet; ensureStaging creates one lazily on first staged
     * upload.
     */
    private var stagingId = 0
    private var capacity = 0L
    private var cursor = 0L
    /**
     * Size last passed to glBufferData; differs from capacity after growth, which forces a
     * reallocation.
     */
    private var allocated = 0L

    /**
     * Optional staging size cap (MiB), `-Drender.stagingcap`, clamped to [0, 64]. `0` = unbounded. When set,
     * uploads larger than the cap are split into cap-sized chunks and the staging buffer is kept at or below it.
     */
    private val chunkCap: Long = run {
        val raw = System.getProperty("render.stagingcap")?.toLongOrNull() ?: 0L
        // Megabytes to bytes: e.g. 8 becomes 8 shl 20 = 8388608; values above 64 clamp to 64,
        // negatives to 0.
        raw.coerceIn(0L, MAX_STAGED shr 20) shl 20
    }

    @JvmStatic
    var stagedCopies = 0L

    @JvmStatic
    var directUploads = 0L

    private var enabled: Boolean = run {
        val raw = System.getProperty("render.stagedupload")
        raw == null || !raw.equals("false", ignoreCase = true)
    }

    private fun ensureStaging(bytes: Long) {
        if (stagingId == 0) stagingId = GL15.glGenBuffers()
        GL15.glBindBuffer(GL31.GL_COPY_READ_BUFFER, stagingId)
        if (capacity < bytes) {
            // Doubling leaves room for later uploads before the next reallocation; e.g. a 3 MiB
            // request gets 6 MiB, a 1 KiB request gets the 4 MiB floor.
            capacity = maxOf(bytes * 2, 4L * 1024 * 1024)
            // With a cap set, keep the staging buffer at or below it (but never smaller than this upload).
            if (chunkCap > 0) capacity = minOf(capacity, maxOf(chunkCap, bytes))
        }

        // Allocate fresh storage when the size changed or the upload doesn't fit the remaining space.
        if (allocated != capacity || cursor + bytes > capacity) {
            // Respecifying storage instead of rewinding in place lets earlier copies still reading
            // the old storage finish without a stall; the cursor restarts at zero.
            GL15.glBufferData(GL31.GL_COPY_READ_BUFFER, capacity, GL15.GL_STREAM_DRAW)
            allocated = capacity
            cursor = 0L
        }
    }

    /** Upload [buf] (ByteBuffer, consumed) into buffer [targetId] at byte [targetOffset]. */
    @JvmStatic
    fun upload(targetId: Int, targetTarget: Int, targetOffset: Long, buf: ByteBuffer) {
        val bytes = buf.remaining().toLong()
        if (bytes == 0L) return
        val maxStaged = MAX_STAGED
        if (!enabled || bytes > maxStaged) {
            directUploads++
            GL15.glBindBuffer(targetTarget, targetId)
            GL15.glBufferSubData(targetTarget, targetOffset, buf)
            return
        }
        val cap = chunkCap
        // Only a positive cap smaller than this upload triggers chunking; each chunk is no larger
        // than the cap, so the recursive call always stages it directly.
        if (cap in 1..<bytes) {
            // Cap hit for this upload: copy it in chunkCap-sized pieces through the staged path, each through a
            // per-chunk duplicate view.
            val view = buf.duplicate()
            val start = buf.position()
            val end = buf.limit()
            var p = start
            while (p < end) {
                val n = minOf(cap, (end - p).toLong()).toInt()
                view.limit(p + n)
                view.position(p)
                // The target offset advances by the same byte count as the view, keeping each
                // chunk aligned with its source bytes.
                upload(targetId, targetTarget, targetOffset + (p - start), view)
                p += n
            }
            return
        }
        ensureStaging(bytes)
        // The cursor only moves forward within one allocation, so copies issued earlier in the
        // frame never see their staging bytes overwritten.
        GL15.glBufferSubData(GL31.GL_COPY_READ_BUFFER, cursor, buf) // client→staging (monotonic offset)
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, targetId)
        GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, cursor, targetOffset, bytes) // staging→target
        cursor += bytes
        stagedCopies++
    }

    /** Upload [buf] (IntBuffer, consumed) into buffer [targetId] at byte [targetOffset]. */
    @JvmStatic
    fun upload(targetId: Int, targetTarget: Int, targetOffset: Long, buf: IntBuffer) {
        // Bytes are four per int, so the direct and staged size checks compare byte counts.
        val bytes = buf.remaining().toLong() * 4
        if (bytes == 0L) return
        val maxStaged = MAX_STAGED
        if (!enabled || bytes > maxStaged) {
            directUploads++
            GL15.glBindBuffer(targetTarget, targetId)
            GL15.glBufferSubData(targetTarget, targetOffset, buf)
            return
        }
        val cap = chunkCap
        if (cap in 1..<bytes) {
            // Cap hit: chunk the int upload (chunkCap bytes → int-element slices).
            val view = buf.duplicate()
            val start = buf.position()
            val end = buf.limit()
            // Integer division drops a remainder: a cap of 1048578 bytes yields 262144 ints per
            // chunk.
            val capInts = (cap / 4).toInt()
            var p = start
            while (p < end) {
                val n = minOf(capInts, end - p)
                view.limit(p + n)
                view.position(p)
                upload(targetId, targetTarget, targetOffset + (p - start).toLong() * 4, view)
                p += n
            }
            return
        }
        ensureStaging(bytes)
        GL15.glBufferSubData(GL31.GL_COPY_READ_BUFFER, cursor, buf) // client→staging
        GL15.glBindBuffer(GL31.GL_COPY_WRITE_BUFFER, targetId)
        GL31.glCopyBufferSubData(GL31.GL_COPY_READ_BUFFER, GL31.GL_COPY_WRITE_BUFFER, cursor, targetOffset, bytes)
        cursor += bytes
        stagedCopies++
    }

    /** Release the shared staging GL buffer. */
    @JvmStatic
    fun destroy() {
        if (stagingId != 0) GL15.glDeleteBuffers(stagingId)
        stagingId = 0
        capacity = 0
        allocated = 0
        cursor = 0
    }

    private const val MAX_STAGED = 64L * 1024 * 1024
}
