package com.allabex.game.runetek5.client.input.camera

import kotlin.math.floor

/**
 * Synthetic look bench source. While a profile is set, a modeled mouse hand moving at a steady rate
 * produces counts that pump() feeds into the look accumulator, and a virtual pointer follows the same hand.
 *
 * Profile format: "yawDegPerSec,pitchDegPerSec,hz,mode,warpLagMs", trailing fields optional, each default
 * applied when one is missing. "camera.synthwarplag=ms" supplies the warp lag when the profile has none.
 *
 * camera.synthinput=<profile> at boot, or set()/begin() here mid-session.
 */
object SyntheticLook {
    /**
     * One synthetic run: what a real mouse would have produced. Raw sources show no warp lag.
     */
    class Spec(val yawDegPerSec: Double, val pitchDegPerSec: Double, val reportHz: Double, val mode: LookSource, val warpLagMs: Double) {
        public override fun toString(): String {
            return "yaw $yawDegPerSec deg/s, pitch $pitchDegPerSec deg/s, $reportHz Hz, ${mode.name.lowercase()}" +
                (if (mode == LookSource.RAW) "" else ", warp lag $warpLagMs ms")
        }

        companion object {
            fun parse(text: String?, lagText: String? = null): Spec? {
                if (text.isNullOrBlank() || text.trim().equals("off", ignoreCase = true)) return null
                val parts = text.split(',').map { it.trim() }
                // Yaw is the only required field. If it cannot be parsed, the whole profile is
                // off.
                val yaw = parts.getOrNull(0)?.toDoubleOrNull() ?: return null
                val pitch = parts.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                // The report rate is clamped to 1..8000 Hz, which also prevents division by zero
                // in hand().
                val hz = (parts.getOrNull(2)?.toDoubleOrNull() ?: 1000.0).coerceIn(1.0, 8000.0)
                val mode = LookSource.parse(parts.getOrNull(3)) ?: LookSource.RAW
                // A lag field in the profile wins over camera.synthwarplag. A negative lag is
                // raised to 0.
                val lag = parts.getOrNull(4)?.toDoubleOrNull() ?: lagText?.toDoubleOrNull() ?: 0.0
                return Spec(yaw, pitch, hz, mode, lag.coerceAtLeast(0.0))
            }
        }
    }

    /**
     * On while non-null. Initialized from the camera.synthinput and camera.synthwarplag system properties.
     */
    @Volatile
    @JvmStatic
    var spec: Spec? = Spec.parse(System.getProperty("camera.synthinput"), System.getProperty("camera.synthwarplag"))
        private set

    @JvmStatic
    val active: Boolean
        get() = spec != null

    /**
     * Busy-wait stalls run before the pulses.
     * camera.synthstall=ms@every-ms, several separated by commas.
     */
    @Volatile
    private var stalls = parseStalls(System.getProperty("camera.synthstall"))

    private class Stall(val ms: Double, val everyMs: Double) {
        var nextAt = 0L
    }

    private fun parseStalls(text: String?): List<Stall> {
        if (text.isNullOrBlank() || text.trim().equals("off", ignoreCase = true)) return emptyList()
        return text.split(',').mapNotNull {
            val ms = it.substringBefore('@').trim().toDoubleOrNull()
            val every = it.substringAfter('@', "").trim().toDoubleOrNull()
            // A stall must be shorter than its period, or it would block continuously. Malformed
            // entries are dropped.
            if (ms == null || every == null || ms <= 0 || every <= ms) null else Stall(ms, every)
        }
    }

    @JvmStatic
    fun set(newSpec: Spec?) {
        // Stopping the run and discarding counts keeps stale deltas from reaching a changed
        // profile. begin() has to be called again to restart.
        spec = newSpec; running = false; accumulator.discard()
        println("[LookBench] synthetic input: ${newSpec ?: "off"}")
    }

    @JvmStatic
    fun setStalls(text: String?) {
        stalls = parseStalls(text)
        println("[LookBench] stalls: ${stalls.joinToString { "${it.ms} ms every ${it.everyMs} ms" }.ifEmpty { "off" }}")
    }

    /** Counts delivered by pump(). */
    @JvmField
    val accumulator = LookAccumulator()

    /** Virtual pointer following the modeled hand: replaced at begin(), silent while off. */
    @JvmField
    var pointer: VirtualPointer = VirtualPointer(clock = { System.nanoTime() }, hand = ::hand, lagNanos = 0L)

    private var running = false

    /** Number of bench runs begun. */
    @JvmStatic
    var runId = 0
        private set
    private var t0 = 0L
    private var deliveredX = 0L
    private var deliveredY = 0L
    private var yaw0 = 0.0
    private var countsPerSecX = 0.0
    private var countsPerSecY = 0.0

    /** Game units per count and reporting rate of the running profile. */
    private var unitsPerCount = 8.0
    private var hz = 1000.0

    /** 'where the mouse hand should be' at the instant, counts from engagement. */
    fun hand(nanos: Long, out: LongArray) {
        if (!running) {
            out[0] = 0L; out[1] = 0L; return
        }
        // Time is floored to whole report ticks, so counts advance in hz-sized steps.
        val t = floor(((nanos - t0) * hz) / 1e9) / hz
        out[0] = floor(countsPerSecX * t).toLong()
        out[1] = floor(countsPerSecY * t).toLong()
    }

    /**
     * Adds the hand's count delta since the last pump to the accumulator.
     */
    @JvmStatic
    fun pump(nanos: Long) {
        if (!running) return
        // Reuses the scratch buffer instead of allocating per call.
        val out = scratch
        hand(nanos, out)
        // The hand position is cumulative since t0, so subtracting what was already delivered
        // sends each count exactly once, even when pump calls are uneven.
        val dx = out[0] - deliveredX
        val dy = out[1] - deliveredY
        if (dx != 0L || dy != 0L) {
            // Deltas are narrowed to Int. That is enough for one pump interval at bench rates.
            accumulator.add(dx.toInt(), dy.toInt())
            // The delivered positions advance only when a delta was sent, so a quiet tick leaves
            // them unchanged.
            deliveredX = out[0]; deliveredY = out[1]
        }
    }

    /** Reused pump buffer. */
    private val scratch = LongArray(2)

    /**
     * The yaw (modulo 16384) the modeled hand has reached at this instant, measured from yaw0.
     * NaN when no run is active.
     */
    @JvmStatic
    fun idealYaw(nanos: Long): Double {
        if (!running) return Double.NaN
        // Yaw falls as X counts grow, scaled by units per count from yaw0. Elapsed time here is
        // not floored to report ticks, so this leads the delivered counts by up to one tick.
        val y = yaw0 - countsPerSecX * ((nanos - t0) / 1e9) * unitsPerCount
        // The second modulo folds a negative remainder back into 0..16384. For example, -100
        // becomes 16284.
        return ((y % 16384.0) + 16384.0) % 16384.0
    }

    /**
     * Runs due stalls. Stalls are deadlines rather than periods: the first call arms them, each blocks
     * for its duration once the deadline passes, and passing it skips late ones instead of banking a debt.
     */
    @JvmStatic
    fun beforePulses() {
        val pending = stalls
        if (pending.isEmpty()) return
        val now = System.nanoTime()
        for (stall in pending) {
            // Zero marks an unarmed stall. The first call only schedules it one period ahead.
            if (stall.nextAt == 0L) {
                stall.nextAt = now + (stall.everyMs * 1e6).toLong()
                continue
            }
            if (now >= stall.nextAt) {
                // The stall busy-waits instead of sleeping, so the block lasts the requested time
                // without scheduler rounding.
                val until = System.nanoTime() + (stall.ms * 1e6).toLong()
                while (System.nanoTime() < until) Thread.onSpinWait()
                stall.nextAt += (stall.everyMs * 1e6).toLong()
                // If the stall overran its next deadline, the schedule restarts from now instead
                // of firing back-to-back.
                if (stall.nextAt < System.nanoTime()) stall.nextAt = System.nanoTime() + (stall.everyMs * 1e6).toLong()
            }
        }
    }

    /**
     * One run from the current anchors: the synthesis clock restarts at t0 and the reference at yaw0, so
     * a profile can be re-engaged mid-session.
     */
    @JvmStatic
    fun begin(units: Double, startX: Int, startY: Int) {
        val currentSpec = spec ?: return
        unitsPerCount = units
        // One count turns units/16384 of a full turn. With 8 units that is about 0.1758 degrees,
        // so 90 deg/s needs 512 counts/s.
        val degPerCount = units * 360.0 / 16384.0
        countsPerSecX = currentSpec.yawDegPerSec / degPerCount
        countsPerSecY = currentSpec.pitchDegPerSec / degPerCount
        hz = currentSpec.reportHz
        // Delivered positions are reset together with t0, because the hand restarts at zero counts
        // from this instant.
        t0 = System.nanoTime(); deliveredX = 0L; deliveredY = 0L; yaw0 = Camera.camAngleY.toDouble()
        accumulator.discard()   // Drop counts left from a previous run.
        // A new pointer is built for each run so it carries this profile's warp lag. Raw profiles
        // parse to 0 unless a lag is given.
        pointer = VirtualPointer(clock = { System.nanoTime() }, hand = ::hand, lagNanos = (currentSpec.warpLagMs * 1e6).toLong())
        pointer.place(startX, startY)
        // running is set last, so hand() and pump() only see a fully anchored run.
        running = true
        runId++
        println("[LookBench] synthetic mouse started: $currentSpec, ${"%.1f".format(countsPerSecX)} counts/s")
    }
}
