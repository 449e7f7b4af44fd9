package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.Resource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Watches the heap from periodic pulses, classifies it into a [MemoryLevel]
 * through [HeapPolicy], sheds caches through registered [Trimmer]s and tells
 * scene builds whether they fit.
 *
 * Detection samples the live bytes the collector left after a completed
 * cycle. Readings whose cycle overlapped loader work are skipped; clean
 * readings feed a floor estimator that the level is classified from.
 * After an OutOfMemoryError, CRITICAL is held until enough clean readings
 * come in well below the critical line.
 *
 * Disable trimming with -Dmem.governor=off (or false); the governor then
 * only observes: estimates, level-change lines on stdout and a five-minute
 * stats line. The explicit collection after a build or out-of-memory trim
 * is disabled with -Dmem.explicitgc=off (or false).
 *
 * Threading: game-thread entries run only inside [runTrims] called for the
 * game side — [requestTrim] posts a request and [pulse] drains it. Loader-thread
 * entries run from [loaderTick] and [makeRoom] and are responsible for their
 * own synchronization.
 */
object MemoryGovernor {

    /** -Dmem.governor=off|false disables trimming. */
    @JvmField val ENABLED: Boolean = run {
        val v = System.getProperty("mem.governor")?.lowercase()
        v != "off" && v != "false"
    }

    /** -Dmem.explicitgc=off|false disables the explicit collection after a trim. */
    private val EXPLICIT_GC: Boolean = run {
        val v = System.getProperty("mem.explicitgc")?.lowercase()
        v != "off" && v != "false"
    }

    /** Pulses between heap samples. */
    private const val SAMPLE_PULSES = 25

    /** Minimum time between re-trims at the same level: CRITICAL / ELEVATED. */
    const val CRITICAL_RETRIM_NS = 10_000_000_000L
    const val ELEVATED_RETRIM_NS = 30_000_000_000L

    /** Minimum rise of the live estimate between ELEVATED re-trims. */
    const val ELEVATED_RETRIM_RISE = 64L shl 20

    /** Readings well below the critical line needed to release the CRITICAL
     *  hold after an OutOfMemoryError. */
    const val OOM_HOLD_READINGS = 2

    /** How long a build waits for the game-thread trim. */
    private const val TRIM_WAIT_MS = 400L

    /** Interval between stats lines. */
    private const val STATS_NS = 300_000_000_000L

    /** Registered trimmers. Copy-on-write so trims can iterate while another
     *  thread registers a replacement. */
    private val entries = CopyOnWriteArrayList<Entry>()

    /** Current memory level. */
    @JvmStatic @Volatile var level = MemoryLevel.NORMAL
        private set

    /** Newest live estimate; -1 before the first usable sample. */
    @JvmStatic @Volatile var lastLiveBytes: Long = -1L
        private set

    /** Newest reading skipped because loader work overlapped its collector
     *  cycle; -1 before the first. */
    @JvmStatic @Volatile var lastDirtyBytes: Long = -1L
        private set

    /** Estimator over clean readings. */
    private val floor = LiveFloor()
    /** Loader work windows, by collector cycle. */
    private val windows = LoaderWindows()

    /** Cycle of the forced collection in [makeRoom] whose reading was
     *  already fed to the floor. */
    @Volatile private var forcedCleanCycle = -1L
    /** Post-out-of-memory CRITICAL hold: readings left before it releases. */
    private val criticalHold = AtomicInteger(0)

    /** Highest requested game-thread trim level + 1, drained by [pulse].
     *  Concurrent requests coalesce to the maximum. */
    private val pendingLevel = AtomicInteger(0)
    private val requestSeq = AtomicLong()

    /** Highest request sequence a drain has completed. */
    @Volatile private var doneSeq = 0L
    /** Reason of the latest game-thread trim request. */
    @Volatile private var pendingWhy = ""

    private var pulses = 0
    private var lastCycle = -1L
    /** Re-trim cadence state (see [evaluate]). */
    private var lastTrimNs = 0L
    private var lastTrimLevel = MemoryLevel.NORMAL
    private var lastTrimLive = 0L
    private var lastStatsNs = 0L
    /** Whether installing the default trimmers has been attempted. */
    private var defaultsInstalled = false

    /** Counters for the stats line and tests. */
    @JvmStatic val trimRuns = AtomicInteger()
    @JvmStatic val levelChanges = AtomicInteger()
    @JvmStatic val cleanReadings = AtomicInteger()
    @JvmStatic val dirtyReadings = AtomicInteger()
    @JvmStatic val tightBuilds = AtomicInteger()
    @JvmStatic val buildRoomChecks = AtomicInteger()
    @JvmStatic val outOfMemoryRecoveries = AtomicInteger()

    /** Highest requested loader-thread trim level + 1, drained by [loaderTick].
     *  Concurrent requests coalesce to the maximum. */
    private val loaderPending = AtomicInteger(0)

    /** Register a cache-shedding step. The name is its identity: registering
     *  the same name again replaces the earlier entry. gameThread selects
     *  which side [runTrims] executes it on. */
    @JvmStatic
    fun register(name: String, gameThread: Boolean, trimmer: Trimmer) {
        entries.removeIf { it.name == name }
        entries.add(Entry(name, gameThread, trimmer))
    }

    /** Whether an entry with this name is currently registered. */
    @JvmStatic
    fun isRegistered(name: String): Boolean = entries.any { it.name == name }

    /** Byte budget for a cache at the current level: all of [base] in NORMAL,
     *  half in ELEVATED and [criticalShare] of it in CRITICAL. */
    @JvmStatic
    fun budget(base: Long, criticalShare: Double = 0.0): Long = when (level) {
        MemoryLevel.NORMAL -> base
        MemoryLevel.ELEVATED -> base / 2
        MemoryLevel.CRITICAL -> (base * criticalShare).toLong()
    }

    /** Whether the level is ELEVATED or higher. */
    @JvmStatic fun elevated(): Boolean = level >= MemoryLevel.ELEVATED
    @JvmStatic fun critical(): Boolean = level == MemoryLevel.CRITICAL

    /** Current floor live estimate without requesting another sample. */
    @JvmStatic
    fun liveEstimate(): Long = floor.floor(System.nanoTime())

    /** Newest clean reading. */
    @JvmStatic fun buildEstimate(): Long = floor.newest()

    /** Post-out-of-memory CRITICAL hold. This is a hysteresis state, not a claim
     *  that the current resident reading is independently severe. */
    @JvmStatic fun criticalHeld(): Boolean = criticalHold.get() > 0

    /** Mark loader work, so collector cycles that overlap it give no clean reading. */
    @JvmStatic
    fun loaderWorkBegin() {
        windows.begin(HeapGauge.cycles())
    }

    @JvmStatic
    fun loaderWorkEnd() {
        windows.end(HeapGauge.cycles())
    }

    // ---- loader tick ------------------------------------------------

    /** Periodic tick: installs the default trimmers once, drains a pending
     *  game-thread trim request, and every [SAMPLE_PULSES] pulses samples the
     *  heap after a new collector cycle, trimming when a level is due. */
    @JvmStatic
    fun pulse() {
        if (!defaultsInstalled) {
            defaultsInstalled = true
            try {
                MemoryTrimmers.installDefaults()
            } catch (t: Throwable) {
                System.err.println("[MemGov] default trimmers not installed: $t")
            }
        }
        val asked = pendingLevel.getAndSet(0)
        if (asked > 0) {
            // The sequence is read after the getAndSet, so a request posted between the two reads
            // can be marked done before its level runs; a request posted after this read keeps its
            // higher sequence and waits for the next drain.
            val seq = requestSeq.get()
            runTrims(MemoryLevel.entries[asked - 1], gameThread = true, why = pendingWhy)
            doneSeq = seq
        }
        pulses++
        if (pulses % SAMPLE_PULSES != 0) return

        val now = System.nanoTime()
        maybePrintStats(now)
        val cycle = HeapGauge.cycles()
        if (cycle < 0 || cycle == lastCycle) return
        val raw = HeapGauge.liveAfterGc()
        // If the cycle count moved while reading, the live bytes may belong to a newer cycle than
        // the one recorded, so the sample is dropped and retried on a later sampling pulse.
        if (HeapGauge.cycles() != cycle) return   // a cycle landed mid-read
        lastCycle = cycle
        // Bytes the map loader could give back are subtracted below so a loader holding
        // reclaimable data does not push the level up on its own.
        val mapLoaderFloor = Resource.mapRegionLoaderTask?.reclaimableBytes() ?: 0L
        val trim = sample(
            cycle, raw, mapLoaderFloor, now,
            Runtime.getRuntime().maxMemory(), sceneTiles(),
            HeapGauge.concurrentCollector,
        ) ?: return
        runTrims(trim, gameThread = true, why = "level")
        requestLoaderTrims(trim)
    }

    /** Pulse core on raw inputs, for tests. A reading whose cycle overlapped
     *  loader work is skipped. A clean reading, less the bytes the map loader
     *  could reclaim (but keeping at least half of it), feeds the floor.
     *  Returns the level to trim at, or null. */
    @JvmStatic
    internal fun sample(
        cycle: Long, raw: Long, reclaimable: Long, now: Long,
        max: Long, tiles: Int, concurrent: Boolean = true,
    ): MemoryLevel? {
        if (raw <= 0) return null
        // The cycle forced in makeRoom was already offered to the floor there; skipping the offer
        // here keeps one collection from counting twice, while the level is still evaluated.
        if (cycle != forcedCleanCycle) {
            if (windows.overlaps(cycle)) {
                dirtyReadings.incrementAndGet()
                lastDirtyBytes = raw
                // A dirty reading is only recorded for the stats line; feeding it would let
                // transient loader allocations raise the estimate.
                return null   // observer effect: never log, trim or feed
            }
            cleanReadings.incrementAndGet()
            // At least half of the raw reading is kept. Example: raw 600 MB with 500 MB
            // reclaimable gives max(100, 300) = 300 MB.
            val value = if (reclaimable > 0L)
                maxOf(raw - reclaimable, raw / 2) else raw
            floor.offer(value, now)
            holdCriticalFromReading(value, max, tiles, concurrent)
        }
        return evaluate(floor.floor(now), max, tiles, now, concurrent)
    }

    /** Counts the CRITICAL hold down on readings well below the critical line
     *  and re-arms it on any other reading. */
    private fun holdCriticalFromReading(
        value: Long, max: Long, tiles: Int, concurrent: Boolean,
    ) {
        val releaseFloor = HeapPolicy.criticalLive(max, tiles, concurrent)
        // The margin is 128 MB, so with a critical line at 900 MB only readings under 772 MB count
        // the hold down.
        val releaseFloorMargin = 128L shl 20
        criticalHold.updateAndGet { remaining ->
            when {
                // The hold never goes negative, and once released it is not re-armed by readings;
                // only holdCriticalAfterOutOfMemory sets it again.
                remaining <= 0 -> 0
                value < releaseFloor - releaseFloorMargin -> remaining - 1
                else -> OOM_HOLD_READINGS
            }
        }
    }

    private fun levelFor(
        live: Long,
        max: Long,
        tiles: Int,
        previous: MemoryLevel,
        concurrent: Boolean,
    ): MemoryLevel = when {
        // The hold overrides the policy, so an estimate that looks NORMAL still reports CRITICAL
        // until the hold releases.
        criticalHold.get() > 0 -> MemoryLevel.CRITICAL
        else -> HeapPolicy.level(live, max, tiles, previous, concurrent)
    }

    /** Pure state update: sets the level from a live estimate (one stdout line
     *  per change) and decides whether to trim. Returns the level to trim at,
     *  or null. */
    @JvmStatic
    internal fun evaluate(
        live: Long,
        max: Long,
        tiles: Int,
        now: Long,
        concurrent: Boolean = true,
    ): MemoryLevel? {
        if (live <= 0) return null
        lastLiveBytes = live
        val prev = level
        val l = levelFor(live, max, tiles, prev, concurrent)
        level = l
        if (l != prev) {
            val n = levelChanges.incrementAndGet()
            println(
                "[MemGov] level $prev -> $l (change #$n): live estimate ${live shr 20} " +
                    "MB of ${max shr 20} MB (build envelope " +
                    "${HeapPolicy.buildEnvelope(max, tiles, concurrent) shr 20} MB at $tiles tiles)"
            )
        }
        if (l == MemoryLevel.NORMAL) {
            // Returning to NORMAL forgets the last trim level, so the next rise to ELEVATED or
            // CRITICAL counts as a rise and trims at once.
            lastTrimLevel = MemoryLevel.NORMAL
            return null
        }
        // A rise trims at once. At the same or a lower level a re-trim waits:
        // CRITICAL for CRITICAL_RETRIM_NS, ELEVATED for ELEVATED_RETRIM_NS and
        // at least ELEVATED_RETRIM_RISE more live bytes since the last trim.
        val atOrBelowLast = l <= prev && l <= lastTrimLevel
        val due = if (!atOrBelowLast) true else when (l) {
            MemoryLevel.CRITICAL -> now - lastTrimNs >= CRITICAL_RETRIM_NS
            MemoryLevel.ELEVATED ->
                now - lastTrimNs >= ELEVATED_RETRIM_NS &&
                    live - lastTrimLive >= ELEVATED_RETRIM_RISE
            MemoryLevel.NORMAL -> false
        }
        if (!due) return null
        lastTrimNs = now
        lastTrimLevel = l
        lastTrimLive = live
        return l
    }

    // ---- trimming ---------------------------------------------------

    /** Ask the GAME thread to run its trimmers at least at [trimLevel]. Any
     *  thread; the caller learns of completion by passing the returned sequence
     *  to [trimDone]. Concurrent requests merge. */
    @JvmStatic
    fun requestTrim(trimLevel: MemoryLevel, why: String): Long {
        // The reason is a single slot; when requests merge, the drain logs only the latest reason
        // with the highest level.
        pendingWhy = why
        // The level is stored as ordinal + 1 so that 0 can mean no request pending.
        pendingLevel.accumulateAndGet(trimLevel.ordinal + 1) { a, b -> maxOf(a, b) }
        // The sequence is bumped after the level is posted, so a drain that reads this sequence
        // also sees the level.
        return requestSeq.incrementAndGet()
    }

    @JvmStatic
    fun trimDone(seq: Long): Boolean = doneSeq >= seq

    /** Run the registered trimmers of one side, in registration order. Does
     *  nothing when disabled or at NORMAL. Returns bytes freed (sum of positive
     *  reports; a trimmer that cannot measure reports -1 and is logged as "?"). */
    @JvmStatic
    fun runTrims(trimLevel: MemoryLevel, gameThread: Boolean, why: String): Long {
        if (!ENABLED || trimLevel == MemoryLevel.NORMAL) return 0L
        var freed = 0L
        val parts = StringBuilder()
        for (e in entries) {
            if (e.gameThread != gameThread) continue
            val freedBytes = try {
                e.trimmer.trim(trimLevel)
            } catch (t: Throwable) {
                // An OutOfMemoryError is not logged, since building the log line could itself fail
                // while the heap is exhausted.
                if (t is OutOfMemoryError) {
                    // Trimming is best effort: skip this trimmer and keep going.
                    -1L
                } else {
                    // One broken trimmer must not stop the others; it stays
                    // registered, so the failure is logged on every attempt.
                    System.err.println(
                        "[MemGov] trim ${e.name} failed: $t",
                    )
                    -1L
                }
            }
            if (freedBytes > 0) freed += freedBytes
            // Trimmers reporting 0 are left out of the log line; unmeasured ones show as "?".
            if (freedBytes != 0L) {
                if (parts.isNotEmpty()) parts.append(' ')
                parts.append(e.name).append('=')
                    .append(if (freedBytes < 0) "?" else "${freedBytes shr 20}MB")
            }
        }
        // The run is counted even when no trimmer on this side freed anything.
        trimRuns.incrementAndGet()
        if (parts.isNotEmpty()) {
            println(
                "[MemGov] trim $trimLevel (${"game".let { if (gameThread) it else "loader" }}, $why): $parts"
            )
        }
        return freed
    }

    /** Post a trim for the loader-thread entries, run by [loaderTick]. */
    private fun requestLoaderTrims(level: MemoryLevel) {
        loaderPending.accumulateAndGet(level.ordinal + 1) { a, b -> maxOf(a, b) }
    }

    /** Loader-thread hook: runs the loader-thread entries at a pending level. */
    @JvmStatic
    fun loaderTick() {
        val asked = loaderPending.getAndSet(0)
        if (asked > 0) runTrims(MemoryLevel.entries[asked - 1], gameThread = false, why = "level")
    }

    // ---- build-time gate (loader thread) ----------------------------

    /** Before a scene build, check whether it fits. If not, trim at CRITICAL,
     *  wait for the game thread and check again. While CRITICAL is held after
     *  an OutOfMemoryError the verdict is NO_ROOM. */
    @JvmStatic
    fun ensureBuildRoom(sceneTiles: Int): BuildRoom = ensureBuildRoom(
        sceneTiles,
        Runtime.getRuntime().maxMemory(),
        HeapGauge.concurrentCollector,
    )

    @JvmStatic
    internal fun ensureBuildRoom(
        sceneTiles: Int,
        max: Long,
        concurrent: Boolean,
    ): BuildRoom {
        val newest = buildEstimate()
        val held = criticalHeld()
        if (!held) {
            // With no clean reading yet there is nothing to judge, so the build is let through
            // without trimming.
            if (newest <= 0L) return BuildRoom.FITS
            when (buildRoomVerdict(newest, max, sceneTiles, concurrent)) {
                BuildRoom.FITS -> return BuildRoom.FITS
                BuildRoom.TIGHT -> {
                    tightBuilds.incrementAndGet()
                    return BuildRoom.TIGHT
                }
                // NO_ROOM falls through to the trim below; FITS and TIGHT return without trimming.
                BuildRoom.NO_ROOM -> {}
            }
        }
        buildRoomChecks.incrementAndGet()

        val buildFloor = HeapPolicy.criticalLive(max, sceneTiles, concurrent)
        // This runs on the loader thread and blocks for up to TRIM_WAIT_MS while the game thread
        // drains its request.
        val after = makeRoom(MemoryLevel.CRITICAL, "build", TRIM_WAIT_MS)
        // The trim may have moved the heap across a level boundary.
        val trimmed = liveEstimate()
        // The level is refreshed from the floor here because no pulse sample may come soon, and
        // budget() reads the level.
        if (trimmed > 0L) {
            lastLiveBytes = trimmed
            level = levelFor(
                trimmed, max, sceneTiles, level, concurrent,
            )
        }
        // While held, the verdict stays NO_ROOM even if the trim freed enough, matching the hold's
        // hysteresis.
        val verdict = if (held) BuildRoom.NO_ROOM else buildRoomVerdict(after, max, sceneTiles, concurrent)
        val explicitGc =
            if (EXPLICIT_GC && concurrent) " and collected" else ""
        val criticalNote = if (held) {
            "CRITICAL held after an OutOfMemoryError " +
                "(newest clean reading ${newest.mbOrUnknown()} MB)"
        } else {
            "newest clean reading ${newest shr 20} MB > ${buildFloor shr 20} MB " +
                "(a build could reach -Xmx ${max shr 20} MB)"
        }
        println(
            "[MemGov] build room: $criticalNote; trimmed " +
                "(CRITICAL)$explicitGc: ${after.mbOrUnknown()} MB, $verdict",
        )
        return verdict
    }

    /** Megabytes, or "?" when unknown. */
    private fun Long.mbOrUnknown(): String = if (this > 0) "${this shr 20}" else "?"

    /** FITS within the build envelope, TIGHT up to the critical line,
     *  NO_ROOM above it or when the live bytes are unknown. */
    @JvmStatic
    internal fun buildRoomVerdict(
        live: Long,
        max: Long,
        sceneTiles: Int,
        concurrent: Boolean = true,
    ): BuildRoom = when {
        // An unknown or zero reading is treated as not fitting rather than fitting.
        live <= 0L -> BuildRoom.NO_ROOM
        HeapPolicy.buildFits(live, max, sceneTiles, concurrent) -> BuildRoom.FITS
        live <= HeapPolicy.criticalLive(max, sceneTiles, concurrent) ->
            BuildRoom.TIGHT
        else -> BuildRoom.NO_ROOM
    }

    // ---- out-of-memory hook -----------------------------------------

    /** Recover after an OutOfMemoryError in [where]: hold CRITICAL, trim on
     *  both sides and restart the estimate from the resulting reading. */
    @JvmStatic
    fun recoverFromOutOfMemory(where: String) {
        outOfMemoryRecoveries.incrementAndGet()
        // The hold is set before trimming so trimmers and budget() already see CRITICAL during
        // makeRoom.
        holdCriticalAfterOutOfMemory(System.nanoTime())
        // Out-of-memory recovery waits up to 800 ms for the game thread, twice the build wait.
        val after = makeRoom(MemoryLevel.CRITICAL, "out of memory: $where", 800)
        // When makeRoom offered a forced reading the floor is no longer empty and this only
        // updates lastLiveBytes.
        restartEstimate(after, System.nanoTime())
        println(
            "[MemGov] recovered from OutOfMemoryError in $where: " +
                "live ${after.mbOrUnknown()} MB of ${Runtime.getRuntime().maxMemory() shr 20} MB",
        )
    }

    @JvmStatic
    internal fun holdCriticalAfterOutOfMemory(now: Long) {
        // Force CRITICAL for the next readings and drop the old estimate.
        criticalHold.set(OOM_HOLD_READINGS)
        val previous = level
        level = MemoryLevel.CRITICAL
        if (previous != MemoryLevel.CRITICAL) {
            val n = levelChanges.incrementAndGet()
            println(
                "[MemGov] level $previous -> CRITICAL (change #$n): held after an OutOfMemoryError",
            )
        }
        // Recording a CRITICAL trim now makes the next CRITICAL evaluation wait CRITICAL_RETRIM_NS
        // instead of trimming again immediately.
        lastTrimLevel = MemoryLevel.CRITICAL
        lastTrimNs = now
        // Pre-failure readings are dropped so they cannot hold the estimate low against the new
        // state.
        floor.clear()
    }

    /** Re-anchor the estimate at [after] when the floor is empty. */
    @JvmStatic
    internal fun restartEstimate(after: Long, now: Long) {
        if (after <= 0L) return
        lastLiveBytes = after
        if (floor.size() == 0) floor.offer(after, now)
    }

    /** Trim at [level] on both sides: runs the loader-thread entries here and
     *  waits up to [timeoutMs] for the game thread to drain its request. With
     *  explicit collection on a concurrent collector, collects and returns that
     *  reading; otherwise returns the current live or used bytes. */
    private fun makeRoom(
        level: MemoryLevel,
        why: String,
        timeoutMs: Long,
    ): Long {
        val seq = requestTrim(level, why)
        // Loader-side entries run here on the calling thread; the game side runs only when pulse
        // drains the request.
        runTrims(level, false, why)
        // Example: a 400 ms timeout sets the deadline 400,000,000 ns ahead.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        // Bounded wait for the game-thread drain.
        while (!trimDone(seq) && System.nanoTime() < deadline) {
            try {
                Thread.sleep(5)
            } catch (ie: InterruptedException) {
                // The interrupt flag is restored and the wait ends early; the trim result is still
                // collected below.
                Thread.currentThread().interrupt()
                break
            }
        }
        if (EXPLICIT_GC && HeapGauge.concurrentCollector) {
            System.gc()
            val cycle = HeapGauge.cycles()
            val reading = HeapGauge.liveAfterGc()
            if (cycle >= 0 && reading > 0) {
                // Marks this cycle so the next pulse sample does not offer the same reading again.
                forcedCleanCycle = cycle
                cleanReadings.incrementAndGet()
                floor.offer(reading, System.nanoTime())
                return reading
            }
        }
        return liveOrUsed()
    }

    /** Live bytes after the last collection, or the used heap when unknown. */
    private fun liveOrUsed(): Long {
        val live = HeapGauge.liveAfterGc()
        if (live > 0L) return live
        val rt = Runtime.getRuntime()
        // Used heap includes garbage, so this fallback can overstate live bytes.
        return rt.totalMemory() - rt.freeMemory()
    }

    // ---- host hints -------------------------------------------------

    /** Current scene size for [ensureBuildRoom]; 216 when no map is loaded. */
    @JvmStatic
    fun sceneTiles(): Int = Resource.mapRegion?.sceneSizeX?.takeIf { it > 0 } ?: 216

    // ---- observation ------------------------------------------------

    @JvmStatic
    fun statsLine(): String {
        val max = Runtime.getRuntime().maxMemory()
        val env = HeapPolicy.buildEnvelope(max, sceneTiles(), HeapGauge.concurrentCollector)
        return "[MemGov] stats: level $level${if (criticalHeld()) " (held after an OOM)" else ""}, " +
            "live estimate ${lastLiveBytes.mbOrUnknown()} MB of ${max shr 20} MB, " +
            "newest clean ${floor.newest().mbOrUnknown()} MB " +
            "(build envelope ${env shr 20} MB), " +
            "readings clean=${cleanReadings.get()} skipped=${dirtyReadings.get()} " +
            "(last skipped ${lastDirtyBytes shr 20} MB), " +
            "level changes=${levelChanges.get()}, trims=${trimRuns.get()}, " +
            "builds tight=${tightBuilds.get()} no-room=${buildRoomChecks.get()}, " +
            "oom recoveries=${outOfMemoryRecoveries.get()}"
    }

    /** Print the stats line every [STATS_NS]; the first call only starts the clock. */
    private fun maybePrintStats(now: Long) {
        // Zero means the clock has not started; the first stats line comes five minutes after the
        // first sample.
        if (lastStatsNs == 0L) { lastStatsNs = now; return }
        if (now - lastStatsNs < STATS_NS) return
        lastStatsNs = now
        println(statsLine())
    }

    // ---- tests ------------------------------------------------------

    /** Record a synthetic loader work window; a negative end leaves it open. */
    @JvmStatic
    internal fun loaderWorkForTest(begin: Long, end: Long = -1) {
        windows.begin(begin)
        if (end >= 0) windows.end(end)
    }

    /** Return to the freshly-loaded singleton state. Test only. */
    @JvmStatic
    internal fun resetForTest() {
        entries.clear()
        level = MemoryLevel.NORMAL
        lastLiveBytes = -1L
        lastDirtyBytes = -1L
        floor.clear()
        windows.clear()
        forcedCleanCycle = -1L
        criticalHold.set(0)
        pendingLevel.set(0)
        loaderPending.set(0)
        requestSeq.set(0L)
        doneSeq = 0L
        pulses = 0
        lastCycle = -1L
        lastTrimNs = 0L
        lastTrimLevel = MemoryLevel.NORMAL
        lastTrimLive = 0L
        lastStatsNs = 0L
        // Mark the defaults as installed so pulse() never installs the real
        // trimmers during a test.
        defaultsInstalled = true
        trimRuns.set(0)
        levelChanges.set(0)
        cleanReadings.set(0)
        dirtyReadings.set(0)
        tightBuilds.set(0)
        buildRoomChecks.set(0)
        outOfMemoryRecoveries.set(0)
    }

    /** Emulate the game pump tick for observing request/completion flow in tests. */
    @JvmStatic
    internal fun drainGameTrimsForTest() {
        val asked = pendingLevel.getAndSet(0)
        if (asked > 0) {
            val seq = requestSeq.get()
            runTrims(MemoryLevel.entries[asked - 1], gameThread = true, why = pendingWhy)
            doneSeq = seq
        }
    }

    fun interface Trimmer {
        /** Shed as much as this level allows; return bytes freed, or -1
         *  if not measured. */
        fun trim(level: MemoryLevel): Long
    }

    private class Entry(
        @JvmField val name: String,
        @JvmField val gameThread: Boolean,
        @JvmField val trimmer: Trimmer,
    )
}
