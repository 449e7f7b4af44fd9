package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.rendering.Renderers
import java.io.File
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets

/**
 * Optional per-frame camera-loop trace: cursor input, the ideal yaw, pulses,
 * warps, retained-pixel capture deltas, frame time and the raw camera
 * base/absolute positions. Off unless camera.trace is set or open() is called.
 *
 * The hot path never touches IO: record calls stage a few fields, the row is
 * formatted once per frame and handed to a daemon writer thread that owns the
 * file. Columns carry fixed precision per type: times .1 (microseconds),
 * angles .3, inputs .3, capture deltas raw.
 */
object CameraTrace {
    private const val HEADER =
        "frame,seg,tStart,tSample,tPresent,pulses,cap,src,inX,inY,yaw,pitch,ideal," +
        "reach,dist,warps,syncUs,capPri,capEvict,capAll,frameMs,run," +
        "baseX,baseY,camX,camY,camZ"

    @Volatile private var sink: Sink? = null

    // The camera.trace property is probed once, on the first loopStart().
    private var initialChecked = false
    private var hookAdded = false

    private class Sink(val file: File) {
        val queue = LinkedBlockingQueue<String>()

        @Volatile var open = true

        val thread: Thread = Thread({ drain() }, "obnoria-cameratrace").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
            start()
        }

        private fun drain() {
            val out = runCatching {
                file.parentFile?.mkdirs()
                file.writer(Charsets.UTF_8).buffered(65536)
            }.getOrElse {
                // On failure the thread exits, but sink stays set, so rows keep queueing with no
                // reader.
                println("[LookBench] trace: cannot write $file: $it")
                return
            }
            out.use { writer ->
                writer.write(HEADER)
                writer.newLine()
                val batch = ArrayList<String>(512)
                // Keeps draining after close() until the queue is empty, so rows queued before
                // close still reach the file.
                while (open || queue.isNotEmpty()) {
                    // The timed poll lets the loop recheck open every 200 ms, so close() ends the
                    // thread without an interrupt.
                    val first = queue.poll(200, TimeUnit.MILLISECONDS) ?: continue
                    batch.add(first)
                    // Rows that piled up are written in one batch with a single flush, keeping
                    // flush cost per batch, not per row.
                    queue.drainTo(batch)
                    for (line in batch) {
                        writer.write(line)
                        writer.newLine()
                    }
                    batch.clear()
                    writer.flush()
                }
            }
        }
    }

    // Pending fields, folded into the next presented() row.
    @JvmField @Volatile var segment = "-" // seg column
    private var origin = 0L
    private var frame = 0L
    private var tStart = 0L
    private var prevStart = 0L // tStart of the last row, for frame time
    private var tSample = 0L
    private var inX = 0.0
    private var inY = 0.0
    private var ideal = Double.NaN // latest ideal yaw in the frame
    private var applied = false // at least one sample was recorded this frame
    private var warps = 0 // warps added this frame
    private var syncNs = 0L // sync time this frame, summed
    private var source = "-"

    // Last retained-capture counter reads, for per-frame deltas; < 0 until the
    // first read. A counter that went down reports its new value as the delta.
    private var capAll = -1L
    private var capPri = -1L
    private var capEvict = -1L

    @JvmStatic
    val enabled get() = sink != null

    /** Start tracing into 'path', replacing any open trace. Returns a status message. */
    @JvmStatic
    @Synchronized
    fun open(path: String): String {
        close()
        val file = File(path)
        sink = Sink(file)
        // Row times are microseconds since this instant, so each trace starts near zero.
        origin = System.nanoTime()
        frame = 0
        prevStart = 0
        // Only capAll is reset; the delta branch tests capAll alone, so the first row after open
        // reports zero deltas.
        capAll = -1
        if (!hookAdded) {
            hookAdded = true
            // Registered once per process; later open() calls reuse it, and close() does nothing
            // when no sink is open.
            Runtime.getRuntime().addShutdownHook(Thread({ close() }, "obnoria-cameratrace-exit"))
        }
        return "camera trace -> ${file.absolutePath}"
    }

    /** Stop the writer thread, waiting up to two seconds for it. Safe to call repeatedly. */
    @JvmStatic
    @Synchronized
    fun close() {
        val s = sink ?: return
        // Cleared before the join so record calls see tracing as off at once and stop staging
        // fields.
        sink = null
        s.open = false
        try {
            // A writer still busy after two seconds keeps running as a daemon and may lose its
            // tail at exit.
            s.thread.join(2000)
        } catch (e: InterruptedException) {
        }
    }

    /** Marks the frame start; the first call opens a trace if camera.trace is set. */
    @JvmStatic
    fun loopStart() {
        if (!initialChecked) {
            initialChecked = true
            // A blank property counts as unset, so no trace opens.
            System.getProperty("camera.trace")?.ifBlank { null }
                ?.let { println("[LookBench] ${open(it)}") }
        }
        // Timing is skipped when off, so a later open() may show a stale tStart on its first row.
        if (sink == null) return
        tStart = System.nanoTime()
    }

    /**
     * Records one synthetic look sample. Inputs accumulate until the next
     * presented() row; the ideal yaw, sample time and source keep the latest.
     */
    @JvmStatic
    fun sample(units: Double, unitsY: Double, idealYaw: Double, nanos: Long, src: LookSource) {
        if (sink == null) return
        tSample = nanos
        inX += units
        inY += unitsY
        ideal = idealYaw
        applied = true
        source = src.name.lowercase()
    }

    @JvmStatic
    fun addWarps(n: Int) { warps += n }

    @JvmStatic
    fun addSyncNanos(ns: Long) { syncNs += ns }

    /** The frame presented --- formats and queues the row, clears pending fields. */
    @JvmStatic
    fun presented(pulses: Int) {
        val s = sink ?: return
        val nowNs = System.nanoTime()
        val captures = retainedCaptureCounts(Renderers.activeToolkit)
        var dAll = 0L
        var dPri = 0L
        var dEvict = 0L
        if (captures != null) {
            val all = captures[0]
            val pri = captures[1]
            val evict = captures[2]
            if (capAll >= 0) {
                // Example: prev 90, now 30 means the counter was reset, so the delta is 30 rather
                // than -60.
                fun diff(now: Long, prev: Long) =
                    if (now >= prev) now - prev else now // counter was reset
                dAll = diff(all, capAll)
                dPri = diff(pri, capPri)
                dEvict = diff(evict, capEvict)
            }
            capAll = all
            capPri = pri
            capEvict = evict
        }
        val line = "%d,%s,%.1f,%s,%.1f,%d,%d,%s,%.3f,%.3f,%.3f,%.3f,%s,%.1f,%.1f,%d,%.1f,%d,%d,%d,%.3f,%d,%d,%d,%d,%d,%d".format(
            Locale.ROOT,
            frame++, segment, us(tStart),
            if (applied) "%.1f".format(Locale.ROOT, us(tSample)) else "", us(nowNs),
            pulses, if (applied) 1 else 0, source, inX, inY,
            Camera.camAngleY.toDouble(), Camera.camAngleX.toDouble(),
            if (ideal.isNaN()) "" else "%.3f".format(Locale.ROOT, ideal),
            ThirdPersonCamera.lastReach, ThirdPersonCamera.currentDistance(),
            warps, syncNs / 1_000.0, dPri, dEvict, dAll,
            // frame time; 0 on the first row
            if (prevStart == 0L) 0.0 else (tStart - prevStart) / 1e6, SyntheticLook.runId,
            Camera.cameraBaseX, Camera.cameraBaseY, Camera.cameraPositionAbsoluteX, Camera.cameraPositionAbsoluteY,
            Camera.cameraPositionAbsoluteZ,
        )
        // Taken after formatting so frameMs is this frame's start minus the previous row's start.
        prevStart = tStart
        s.queue.add(line)
        // Cleared only after queueing, so all samples since the last row go into exactly one row.
        inX = 0.0
        inY = 0.0
        ideal = Double.NaN
        applied = false
        warps = 0
        syncNs = 0
    }

    private fun us(nanos: Long) = (nanos - origin) / 1_000.0
}
