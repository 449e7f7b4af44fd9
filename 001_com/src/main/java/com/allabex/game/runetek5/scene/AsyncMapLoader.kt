/*
 * Builds map regions on a dedicated loader thread so another thread can swap in a finished scene.
 * When prediction is on, it also builds a guessed next region ahead of time. Requests enter
 * through load, which either queues them for the loop in run or, under the safe-mode toolkit,
 * loads them in place. Threads coordinate through state, guarded by stateLock: the loader sets
 * BUILDING, publishes pendingRegion, sets READY, and then blocks until another thread moves state
 * on. While idle, the loader may park a guessed scene in the same region and reuse it if the next
 * real request matches exactly; repeated out-of-memory builds are handed over through
 * SYNC_FALLBACK.
 */
package com.allabex.game.runetek5.scene

import com.obnoria.crash.CrashHandler
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

import java.util.ArrayDeque
import java.util.Arrays
import java.util.LinkedList

/**
 * Meant to run as the single loader thread; run never returns, and it records that thread in the
 * companion so checkpoint calls from build code can find this loader.
 */
class AsyncMapLoader : Runnable {
    /**
     * The only region the loader builds into. Real builds and speculative guesses both reuse it,
     * so at most one built or parked scene exists here at a time.
     */
    @JvmField
    var region: MapRegion = MapRegion(true)

    /**
     * Transitions in this class happen under stateLock, while fast paths read it unlocked. The
     * loader waits on stateLock for other threads to move it out of READY, READY_WARMING,
     * FINALIZING or SYNC_FALLBACK.
     */
    @Volatile
    @JvmField
    var state: State = State.IDLE
    /**
     * Created as a java.lang.Object so it can be cast for wait and notifyAll.
     */
    @JvmField
    val stateLock: Any = Object()

    /**
     * Set to the built region just before state becomes READY, and cleared to null when a build
     * throws.
     */
    @Volatile
    @JvmField
    var pendingRegion: MapRegion? = null

    /**
     * FIFO of pending requests, also used as the monitor the loader waits on in nextRequest.
     * requestTimes holds each request's enqueue time in the same order.
     */
    @JvmField
    val regionLoadRequests: LinkedList<RegionLoadRequest> = LinkedList()
    private val requestTimes: ArrayDeque<Long> = ArrayDeque()
    /**
     * Latest scene frame peeked from an incoming request; a synchronous load clears it.
     */
    @JvmField
    var requestedFrame: RegionLoadRequest.SceneFrame? = null
    /**
     * Raised when a build throws or the sync handoff times out; takeBuildFailure reports it once
     * and clears it.
     */
    @Volatile
    private var buildFailed: Boolean = false
    /**
     * Request waiting for another thread to load in place; it is only non-null while state is
     * SYNC_FALLBACK.
     */
    private var syncFallbackRequest: RegionLoadRequest? = null

    @Volatile
    @JvmField
    var syncFallbacks: Int = 0
    /**
     * Set per build from MemoryGovernor.ensureBuildRoom; when false the build skips
     * WorldStreamer.onRegionBuilt. The out-of-memory retry step also turns it off.
     */
    private var prebuildModels: Boolean = true
    private val predictor: RegionPredictor = RegionPredictor()
    /**
     * The guess currently being built; requestMapUpdate compares an arriving request against it to
     * decide whether to cancel.
     */
    @Volatile
    private var inFlight: Speculation? = null
    /**
     * Polled at cancellation points; once set, the running guess throws SpeculationCancelled at
     * its next check.
     */
    @Volatile
    private var cancelSpeculation: Boolean = false
    /**
     * Set by invalidateSpeculation. It cancels a running guess and turns a parked guess into a
     * miss, and it is cleared when the next real build starts or is swapped in.
     */
    @Volatile
    private var speculationInvalid: Boolean = false
    @Volatile
    private var parked: Speculation? = null
    /**
     * True only inside buildSpeculative, so onCheckpoint and onCancellationPoint throw only for
     * guesses, never for real builds.
     */
    private var speculatingNow: Boolean = false
    /**
     * Reused for every guess; buildSpeculative gives it a fresh byte array sized for the target's
     * keys.
     */
    private val specBuffer: Packet.Bit = Packet.Bit(1)
    /**
     * Start time of the last guess; a new guess or a retarget waits RETARGET_NS (2 s) after it.
     */
    private var lastSpecStartNs: Long = 0L
    /**
     * Guards predrawAllowed and parkedSerial, so a withParked block and the start of a region
     * mutation never overlap.
     */
    private val predrawLock: Any = Any()

    @Volatile
    private var predrawAllowed: Boolean = false

    /**
     * Set when a real request claims the loader mid-guess; it is passed to PreDraw.prepareParked
     * as its stop condition so predrawing ends early.
     */
    @Volatile
    private var claimedWhileSpeculating: Boolean = false

    /**
     * Incremented on every region mutation so code holding a predraw lease can tell that the
     * region it drew from has changed.
     */
    @Volatile
    @JvmField
    var parkedSerial: Int = 0
    /**
     * End of the last swap; a fresh guess waits SETTLE_NS (1 s) after it.
     */
    private var lastSwapEndNs: Long = 0L
    private var lastSaveCheckNs: Long = 0L
    /**
     * Per-phase timestamps indexed by the PHASE_ constants; zero means the phase was not reached.
     */
    private val phaseNs: LongArray = LongArray(8)
    private var buildStartNs: Long = 0L
    /**
     * Counters printed as n=hits/late/misses/plain in each map-load log line.
     */
    private var hits: Int = 0
    private var lateHits: Int = 0
    private var misses: Int = 0
    private var plain: Int = 0
    private var specStarted: Int = 0
    private var specCancelled: Int = 0
    private var specFailed: Int = 0
    private var specNoKeys: Int = 0
    private var specHeapSkips: Int = 0
    /**
     * Last target logged as skipped, so the same skip is counted and printed only once in a row.
     */
    private var lastNoKeysTarget: RegionPredictor.Target? = null
    private var lastLateTarget: RegionPredictor.Target? = null
    /**
     * True from dropRegionContents until the next beginPhases. During that time heapRefusal counts
     * the loader region's scene estimate as memory about to be freed.
     */
    private var loaderHoldsDropped: Boolean = false
    /**
     * Moving average of standard build time in milliseconds; it sets how early a guess must start.
     */
    private var buildEmaMs: Double = INITIAL_BUILD_MS
    private var warmingNow: Boolean = false

    /**
     * Timing handed over together with pendingRegion. All four values are written under stateLock
     * just before state becomes READY.
     */
    @Volatile
    @JvmField
    var readyRequestNs: Long = 0L

    @Volatile
    @JvmField
    var readyNs: Long = 0L

    @Volatile
    @JvmField
    var readyLoaderWarmNs: Long = 0L

    @Volatile
    @JvmField
    var readyKind: String = ""

    var mapRegion: MapRegion
        get() = region
        set(mapRegion) {
            region = mapRegion
        }

    /** [isLoadingRegion] read as a property. */
    val isLoadingRegion: Boolean
        /**
         * Named loadingRegion for Java so it does not clash with the isLoadingRegion() method.
         */
        @JvmName("loadingRegion") get() = isLoadingRegion()

    /**
     * Also used as a stop condition while warming, so a newly queued request cuts the warm-up
     * short.
     */
    fun hasQueuedRequest(): Boolean {
        synchronized(regionLoadRequests) { return !regionLoadRequests.isEmpty() }
    }

    /**
     * Any toolkit that is not SafeModeToolkit, including a null activeToolkit, goes to the loader
     * thread. Safe mode loads on the caller's thread instead.
     */
    fun load(request: RegionLoadRequest) {
        if (Renderers.activeToolkit !is SafeModeToolkit) {
            requestMapUpdate(request)
            return
        }
        loadSynchronously(request)
    }

    /**
     * Works on Resource.mapRegion, not the loader's region. For a non-reload it keeps the old base
     * so the player scene can be shifted by the delta; for example, a base moving from 3200,3200
     * to 3208,3192 shifts by 8,-8.
     */
    private fun loadSynchronously(request: RegionLoadRequest) {
        requestedFrame = null
        if (request.loadingType == RegionLoadingType.RELOAD) {
            Resource.mapRegion!!.reload()
            ComponentMinimap.reset()
        } else {
            val base = Resource.mapRegion!!.baseCoordinates
            Resource.mapRegion!!.initialize(request)
            PlayerUpdate.shiftScene(Resource.mapRegion!!.baseCoordinates.x - base.x, Resource.mapRegion!!.baseCoordinates.y - base.y)
        }
    }

    /**
     * Called by another thread to take over a request the loader gave up on. The unlocked check is
     * a cheap exit; it is repeated under the lock because the loader's handoff deadline may have
     * reset state in between. notifyAll wakes the loader waiting in handToSyncLoad.
     */
    fun runSyncFallback(): Boolean {
        if (state != State.SYNC_FALLBACK) return false
        val request: RegionLoadRequest? = synchronized(stateLock) {
            if (state != State.SYNC_FALLBACK) return false
            val r: RegionLoadRequest? = syncFallbackRequest
            syncFallbackRequest = null
            state = State.IDLE
            (stateLock as Object).notifyAll()
            r
        }
        if (request == null) return false
        syncFallbacks++
        System.err.println("[MapLoad] kind=sync-fallback type=" + typeName(request.loadingType) + ": the async build ran out of memory twice; loading in place")
        // Before loading in place, the live scene goes to the retention hook and stale retained
        // scenes are released. A failure here is only logged, so the load still runs.
        try {
            val b = Resource.mapRegion
            if (b != null) {
                val s = b.getScene()
                if (s != null) {
                    val rh = Scene.retainedHook
                    if (rh != null) rh.sceneReset(s)
                }
            }
            SceneRetention.releaseStale("sync fallback", false)
        } catch (e: RuntimeException) {
            System.err.println("[MapLoad] sync fallback: releasing the live scene failed: $e")
        }
        loadSynchronously(request)
        return true
    }


    /**
     * Counts the parked guess only after a garbage collection has happened since it was parked,
     * using its target size; for example, size 104 gives 104*104*11237 = 121,539,392 bytes.
     */
    fun reclaimableBytes(): Long {
        val spec = parked
        if (spec == null) return 0L else if (HeapGauge.collections() > spec.gcCountParked) return Companion.sceneEstimateBytes(spec.target.size)
        return 0L
    }

    /**
     * Runs on the caller's thread. IDLE or PARKED_SPECULATIVE becomes BUILDING at once so no new
     * guess can start. A running guess is also claimed, and it is cancelled unless it matches the
     * request's parsed shape. Other states are left for the loader loop. The request is queued
     * afterwards and notify wakes the loader in nextRequest.
     */
    private fun requestMapUpdate(regionLoadRequest: RegionLoadRequest) {
        val now = System.nanoTime()
        val sceneFrame = regionLoadRequest.peekSceneFrame()
        if (sceneFrame != null) requestedFrame = sceneFrame
        val shape = if (PREDICT) observe(regionLoadRequest) else null
        synchronized(stateLock) {
            when (state) {
                State.IDLE, State.PARKED_SPECULATIVE -> state = State.BUILDING
                State.SPECULATING -> {
                    state = State.BUILDING
                    claimedWhileSpeculating = true
                    val f = inFlight
                    if (f == null || shape == null || !f.matches(shape)) cancelSpeculation = true
                }

                else -> {}
            }
        }
        synchronized(regionLoadRequests) {
            regionLoadRequests.add(regionLoadRequest)
            requestTimes.add(now)
            (regionLoadRequests as Object).notify()
        }
    }

    /**
     * Parses the request's shape and, when the live region is a standard one of the same scene
     * size, feeds the predictor. Positions are in 8-tile units: size 104 gives radius 6, so base x
     * 3200 becomes 400 + 6 = 406. Player body coordinates are divided by 512 per tile. Any
     * RuntimeException yields null, so prediction cannot break a load.
     */
    private fun observe(request: RegionLoadRequest): RegionKeyStore.Shape? {
        try {
            val shape = RegionKeyStore.observe(request)
            if (shape == null) return null
            val live = Resource.mapRegion
            val player = PlayerUpdate.MY_PLAYER
            if (live != null && player != null && live.loadingType == RegionLoadingType.STANDARD && live.sceneSizeX == shape.size) {
                val base = live.getBaseCoordinates()
                val radius = shape.size shr 4
                val body = player.basePosition.coords
                predictor.observe(shape.size, (base.x shr 3) + radius, (base.y shr 3) + radius, shape.centreX, shape.centreY, base.x + KeyboardMovement.originX(player), base.y + KeyboardMovement.originY(player), base.x + Math.floor(body.x / 512.0).toInt(), base.y + Math.floor(body.z / 512.0).toInt(), KeyboardMovement.drives(player))
            }
            return shape
        } catch (e: RuntimeException) {
            return null
        }
    }

    /**
     * The guess states do not count as loading, so the client keeps running normally while a guess
     * is built or parked.
     */
    fun isLoadingRegion(): Boolean {
        val s = state
        return s != State.IDLE && s != State.SPECULATING && s != State.PARKED_SPECULATIVE
    }

    fun isBusy(): Boolean {
        return state != State.IDLE
    }

    /**
     * Runs block with the loader region and its current serial while predrawing is allowed or
     * warming is under way. The check is repeated under predrawLock because a mutation can revoke
     * it in between; a mutation that starts meanwhile waits for block to finish.
     */
    fun withParked(block: (MapRegion, Int) -> Unit): Boolean {
        if (!predrawAllowed && state != State.READY_WARMING) return false
        synchronized(predrawLock) {
            if (!predrawAllowed && state != State.READY_WARMING) return false
            block(region, parkedSerial)
            return true
        }
    }

    /**
     * Has an effect only while a guess is being built or the loader is warming.
     */
    internal fun openPredrawLease() {
        synchronized(predrawLock) {
            if (speculatingNow || warmingNow) predrawAllowed = true
        }
    }

    /**
     * The unlocked read is a fast path for the common case where no lease is open.
     */
    private fun revokePredraw() {
        if (!predrawAllowed) return
        synchronized(predrawLock) { predrawAllowed = false }
    }

    /**
     * Called before every change to the loader region, so open leases end and the serial moves on.
     */
    private fun regionMutating() {
        synchronized(predrawLock) {
            predrawAllowed = false
            parkedSerial++
        }
    }

    fun invalidateSpeculation() {
        speculationInvalid = true
        if (inFlight != null) cancelSpeculation = true
    }

    fun initializeRegion(loctypelist: ObjectTypeList) {
        region.setLoctypelist(loctypelist)
    }

    /**
     * Registers a memory-pressure callback that frees the parked guess only when it is invoked on
     * the loader thread, reporting the freed estimate. A failed key-memo preload is ignored.
     */
    override fun run() {
        loaderThread = Thread.currentThread()
        MemoryGovernor.register("parked-guess", false) { _ -> if (isLoaderThread() && dropParkedForPressure()) Companion.sceneEstimateBytes(region.sceneSizeX) else 0L }
        if (PREDICT) {
            try {
                RegionKeyStore.preload()
            } catch (t: Throwable) {
                if (DIAG) System.err.println("[Predict] key memo preload failed: $t")
            }
        }
        while (true) {
            val next = nextRequest()
            // With prediction on, nextRequest returns null every POLL_MS, and the idle time is
            // spent on predicting and parking guesses.
            if (next == null) {
                try {
                    idleTick()
                } catch (t: Throwable) {
                    if (DIAG) System.err.println("[Predict] idle tick failed: $t")
                }
                continue
            }
            val (request, requestNs) = next
            // Any open predraw lease ends before the region is touched for a real request.
            revokePredraw()
            var allocating = false
            try {
                // Also covers requests taken while state was still IDLE or parked.
                synchronized(stateLock) { state = State.BUILDING }
                val shape = if (PREDICT) RegionKeyStore.parse(request) else null
                val spec = parked
                parked = null
                val pickedNs = System.nanoTime()
                var kind = ""
                var why = ""
                var buildMs = 0.0
                // A parked guess is reused only when the full shape, including keys, matches, no
                // invalidation arrived, and the toolkit is unchanged. In that case only the keys
                // are copied onto the already built region.
                if (spec != null && shape != null && spec.matches(shape) && !speculationInvalid && spec.toolkit === Renderers.activeToolkit) {
                    kind = if (spec.lateRequest) "late" else "hit"
                    if (spec.lateRequest) lateHits++ else hits++
                    region.xteas = shape.keys
                } else {
                    if (spec != null) {
                        kind = "miss"
                        misses++
                        why = if (shape == null) "notstandard" else if (speculationInvalid) "invalidated" else if (spec.toolkit !== Renderers.activeToolkit) "toolkit" else if (shape.centreX != spec.target.centreX || shape.centreY != spec.target.centreY) ("centre(" + shape.centreX + "," + shape.centreY + " vs " + spec.target.centreX + "," + spec.target.centreY + ")") else if (shape.sizeId != spec.target.sizeId) "size" else "keys"
                        discardParked(spec, "miss")
                    } else {
                        kind = "real"
                        plain++
                    }
                    // A fresh build is counted as loader work for the governor. allocating makes
                    // sure the finally block ends that work section if anything throws.
                    speculationInvalid = false
                    MemoryGovernor.loaderWorkBegin()
                    allocating = true
                    val t0 = System.nanoTime()
                    // false means the request was already handed to the sync fallback, so the loop
                    // moves on. The finally block still ends the loader-work section.
                    if (!buildWithRecovery(request, if (shape != null) shape.size else MemoryGovernor.sceneTiles())) {
                        continue
                    }
                    buildMs = (System.nanoTime() - t0) / 1e6
                    // Only standard builds feed the moving average; reloads and other types are
                    // left out.
                    if (request.loadingType == RegionLoadingType.STANDARD) noteBuildMs(buildMs)
                }
                // Only fresh builds are warmed; a reused guess was already predrawn while it was
                // parked.
                val warmNs = if (kind == "real" || kind == "miss") warmBeforeReady(request, requestNs) else 0L
                if (allocating) {
                    allocating = false
                    MemoryGovernor.loaderWorkEnd()
                }
                val builtBase = region.getBaseCoordinates()
                val readyNs = System.nanoTime()
                // Publishes the result and blocks the loader until another thread moves state past
                // READY, READY_WARMING and FINALIZING. Nothing else is built meanwhile.
                synchronized(stateLock) {
                    pendingRegion = region
                    readyRequestNs = requestNs
                    this.readyNs = readyNs
                    readyLoaderWarmNs = warmNs
                    readyKind = kind
                    state = State.READY
                    while (state == State.READY || state == State.READY_WARMING || state == State.FINALIZING) (stateLock as Object).wait()
                }
                val idleNs = System.nanoTime()
                lastSwapEndNs = idleNs
                speculationInvalid = false
                logMapLoad(kind, why, request, builtBase.x, builtBase.y, requestNs, pickedNs, readyNs, idleNs, buildMs, spec, warmNs)
            } catch (t: Throwable) {
                // Only a build still in progress has partial contents to drop; the failure then
                // clears pendingRegion and returns to IDLE.
                if (state == State.BUILDING) releaseFailedBuild()
                CrashHandler.noteError("async map build failed", t)
                synchronized(stateLock) {
                    pendingRegion = null
                    buildFailed = true
                    state = State.IDLE
                }
            } finally {
                if (allocating) MemoryGovernor.loaderWorkEnd()
            }
        }
    }

    /**
     * Rewinds the request buffer to its starting position on each out-of-memory attempt so a retry
     * reads the same bytes. If OomRecovery.run does not report BUILT, memory is recovered once
     * more and the request goes to the synchronous load.
     */
    private fun buildWithRecovery(request: RegionLoadRequest, tiles: Int): Boolean {
        val buffer = request.buffer
        val start = buffer?.currentPosition ?: 0
        prebuildModels = MemoryGovernor.ensureBuildRoom(tiles) != BuildRoom.NO_ROOM
        val outcome = OomRecovery.run({ build(request) },
            { oom ->
                releaseFailedBuild()
                val b = request.buffer
                if (b != null) b.currentPosition = start
                CrashHandler.noteError("map build ran out of memory (recovering)", oom)
            },
            {
                MemoryGovernor.recoverFromOutOfMemory("map build")
                prebuildModels = false
            })
        if (outcome === OomRecovery.Outcome.BUILT) return true
        MemoryGovernor.recoverFromOutOfMemory("map build, before the synchronous load")
        handToSyncLoad(request)
        return false
    }

    /**
     * Waits up to SYNC_HANDOFF_NS (10 s), checking every POLL_MS, for runSyncFallback to take the
     * request. If nobody does, the request is dropped and reported as a build failure.
     */
    private fun handToSyncLoad(request: RegionLoadRequest) {
        val deadline = System.nanoTime() + SYNC_HANDOFF_NS
        synchronized(stateLock) {
            syncFallbackRequest = request
            state = State.SYNC_FALLBACK
            while (state == State.SYNC_FALLBACK && System.nanoTime() < deadline) (stateLock as Object).wait(POLL_MS)
            if (state == State.SYNC_FALLBACK) {
                syncFallbackRequest = null
                buildFailed = true
                state = State.IDLE
            }
        }
    }

    private fun releaseFailedBuild() {
        try {
            dropRegionContents()
        } catch (ignored: Throwable) {
        }
    }

    /**
     * Returns false when nothing is parked or the loader is no longer in PARKED_SPECULATIVE.
     */
    private fun dropParkedForPressure(): Boolean {
        val spec = parked
        if (spec == null) return false
        return discardParkedIdle(spec, "memory")
    }

    /**
     * With prediction on, it waits at most POLL_MS and returns null so idleTick can run. Otherwise
     * it blocks until a request arrives. A missing enqueue time falls back to now.
     */
    private fun nextRequest(): Pair<RegionLoadRequest, Long>? {
        synchronized(regionLoadRequests) {
            if (regionLoadRequests.isEmpty()) {
                try {
                    if (PREDICT) (regionLoadRequests as Object).wait(POLL_MS)
                    else while (regionLoadRequests.isEmpty()) (regionLoadRequests as Object).wait()
                } catch (ignored: InterruptedException) {
                }
                if (regionLoadRequests.isEmpty()) return null
            }
            val request = regionLoadRequests.pollFirst()!!
            val at = requestTimes.pollFirst()
            return request to (at ?: System.nanoTime())
        }
    }

    /**
     * Makes up to BUILD_ATTEMPTS (3) tries: attempt 1 fails and becomes 2, attempt 2 becomes 3,
     * and a failure on attempt 3 is rethrown. Each retry rewinds the buffer. Ambient sounds
     * created during the build are deferred into the region's own collection, and the thread-local
     * is cleared on every exit.
     */
    private fun build(request: RegionLoadRequest) {
        regionMutating()
        val buffer = request.buffer
        val requestStart = buffer?.currentPosition ?: 0
        var attempt = 1
        while (true) {
            region.pendingAmbientSounds = NodeCollection()
            AmbientSound.DEFERRED_LOC_SOUNDS.set(region.pendingAmbientSounds)
            try {
                beginPhases()
                if (request.loadingType == RegionLoadingType.RELOAD) {
                    region.reload()
                } else {
                    region.initialize(request)
                }
                stamp(PHASE_INIT)
                // Polls every 10 ms until loadRegion reports that the region's data is available.
                while (!region.loadRegion()) Thread.sleep(10L)
                stamp(PHASE_LOADED)
                MapBuildFaults.maybeFail("loaded")
                if (prebuildModels) WorldStreamer.onRegionBuilt(region)
                stamp(PHASE_STREAMED)
                break
            } catch (e: Exception) {
                if (attempt++ == Companion.BUILD_ATTEMPTS) throw e
                e.printStackTrace()
                val b = request.buffer
                if (b != null) b.currentPosition = requestStart
            } finally {
                AmbientSound.DEFERRED_LOC_SOUNDS.set(null)
            }
        }
    }

    /**
     * Predraws the freshly built region before READY, but only for standard requests on
     * ModernGLToolkit, and only if the request is not already older than MAX_WAIT_NS. It stops at
     * the loader budget or when a new request is queued. Returns the time spent, or 0 when
     * skipped.
     */
    private fun warmBeforeReady(request: RegionLoadRequest, requestNs: Long): Long {
        if (!SwapStager.ENABLED || SwapStager.LOADER_BUDGET_NS <= 0L) return 0L
        if (request.loadingType != RegionLoadingType.STANDARD) return 0L
        if (Renderers.activeToolkit !is ModernGLToolkit) return 0L
        val start = System.nanoTime()
        if (start - requestNs > SwapStager.MAX_WAIT_NS) return 0L
        val stopAt = start + SwapStager.LOADER_BUDGET_NS
        warmingNow = true
        try {
            PreDraw.prepareParked(region, Renderers.activeToolkit, { }, AsyncMapLoaderWarmBeforeReady2(this), { System.nanoTime() >= stopAt || hasQueuedRequest() })
        } catch (e: RuntimeException) {
            if (DIAG) System.err.println("[SwapStage] loader warm failed: $e")
        } catch (oom: OutOfMemoryError) {
            warmingNow = false
            revokePredraw()
            MemoryGovernor.recoverFromOutOfMemory("swap warm-up")
        } finally {
            warmingNow = false
            revokePredraw()
        }
        return System.nanoTime() - start
    }

    /**
     * Reports a failure once and clears it, so each failure is seen by one caller.
     */
    fun takeBuildFailure(): Boolean {
        if (!buildFailed) return false
        buildFailed = false
        return true
    }

    /**
     * Absorbs keys from the live region while in game and saves the key store at most every
     * SAVE_CHECK_NS (5 s). It then manages the parked guess or may start a new one.
     */
    private fun idleTick() {
        val now = System.nanoTime()
        val live = Resource.mapRegion
        if (live != null && Client.gameState === GameState.LOGGED_INGAME) RegionKeyStore.absorbLive(live)
        if (now - lastSaveCheckNs > SAVE_CHECK_NS) {
            lastSaveCheckNs = now
            RegionKeyStore.maybeSave(now)
        }
        // Safe mode never guesses; any parked guess is dropped.
        if (Renderers.activeToolkit is SafeModeToolkit) {
            val spec = parked
            if (spec != null) discardParkedIdle(spec, "safemode")
            return
        }
        MemoryGovernor.loaderTick()
        // no guessing while the client is loading a region
        if (GameState.isLoadingRegion(Client.gameState)) return
        // diagnostic: records the parked scene's live heap once, after the next collection
        sampleParkedHeap()
        val prediction = predictor.poll(now)
        val spec = parked
        // A parked guess is kept only while the loader stays parked. It is dropped on
        // invalidation, logout, toolkit change or after PARK_LIMIT_NS (20 s). A prediction that
        // names the same target refreshes confirmedNs.
        if (spec != null) {
            if (state != State.PARKED_SPECULATIVE) return
            if (speculationInvalid) {
                discardParkedIdle(spec, "invalidated")
            } else if (Client.gameState !== GameState.LOGGED_INGAME) discardParkedIdle(spec, "logout") else if (spec.toolkit !== Renderers.activeToolkit) discardParkedIdle(spec, "toolkit") else if (now - spec.builtNs > PARK_LIMIT_NS) discardParkedIdle(spec, "expired") else if (prediction != null && prediction.target == spec.target) spec.confirmedNs = now
            else if (prediction != null) {
                // Retargeting needs the throttle to have passed, enough lead time, known keys and
                // heap room. The heap check counts the current guess's scene as already freed,
                // since it will be dropped first.
                if (now - lastSpecStartNs < RETARGET_NS || prediction.etaMs < minLeadMs() || RegionKeyStore.keysFor(prediction.target.regionIds()) == null || heapRefusal(prediction.target.size, Companion.sceneEstimateBytes(spec.target.size)) != null) return
                if (discardParkedIdle(spec, "retarget")) speculate(prediction, now)
            } else {
                // a still player keeps the parked guess; otherwise it is dropped after LOST_NS without confirmation
                if (predictor.lastReason == "still") spec.confirmedNs = now
                else if (now - spec.confirmedNs > LOST_NS) discardParkedIdle(spec, "lost")
            }
            return
        }
        if (prediction == null) return
        // A fresh guess waits 2 s after the last guess start and 1 s after the last swap.
        if (now - lastSpecStartNs < RETARGET_NS) return
        if (now - lastSwapEndNs < SETTLE_NS) return
        if (prediction.etaMs < minLeadMs()) {
            if (DIAG && prediction.target != lastLateTarget) System.err.println("[Predict] skip target=" + prediction.target.baseX + "," + prediction.target.baseY + " eta=" + prediction.etaMs + "ms < lead " + minLeadMs() + "ms")
            lastLateTarget = prediction.target
            return
        }
        speculate(prediction, now)
    }

    /**
     * Lead is 1.3 times the average build time, with a minimum of 1500 ms. The initial 1100 ms
     * gives 1430, so the floor 1500 applies; a 2000 ms average gives 2600.
     */
    private fun minLeadMs(): Int {
        return Math.max(MIN_LEAD_FLOOR_MS, (buildEmaMs * LEAD_FACTOR).toInt())
    }

    /**
     * Moving average with weight 0.3: from 1100, a 2000 ms build moves it to 1100 + 900*0.3 =
     * 1370.
     */
    private fun noteBuildMs(ms: Double) {
        if (ms <= 0.0) return
        buildEmaMs += (ms - buildEmaMs) * BUILD_EMA_ALPHA
    }

    /**
     * Returns false when a request has already claimed the loader, leaving the built region for
     * that request. Contents are dropped outside the lock, and state returns to IDLE only if the
     * guess is still parked.
     */
    private fun discardParkedIdle(spec: Speculation, why: String): Boolean {
        synchronized(stateLock) {
            if (state != State.PARKED_SPECULATIVE) return false
            if (parked === spec) parked = null
        }
        dropRegionContents()
        synchronized(stateLock) { if (state == State.PARKED_SPECULATIVE) state = State.IDLE }
        if (DIAG) System.err.println("[Predict] discard target=" + spec.target.baseX + "," + spec.target.baseY + " why=" + why + " age=" + (System.nanoTime() - spec.builtNs) / 1000000 + "ms")
        return true
    }

    /**
     * Returns null when a guess may be built, otherwise the reason as text. freeing is memory the
     * caller is about to release, added to headroom and subtracted from the heap basis. The basis
     * is the live heap after the last collection, or the used heap when that is unknown.
     */
    private fun heapRefusal(size: Int, freeing: Long = 0L): String? {
        if (MemoryGovernor.elevated()) return "memory pressure " + MemoryGovernor.level + " (live estimate " + (MemoryGovernor.lastLiveBytes shr 20) + " MB)"
        val rt = Runtime.getRuntime()
        val max = rt.maxMemory()
        val used = rt.totalMemory() - rt.freeMemory()
        val freed = freeing + (if (loaderHoldsDropped) Companion.sceneEstimateBytes(region.sceneSizeX) else 0L)
        val headroom = max - used + freed
        if (headroom < Companion.MIN_HEAP_HEADROOM) return "heap headroom " + (headroom shr 20) + " MB"
        val live = HeapGauge.liveAfterGc()
        val basis = (if (live > 0L) live else used) - freed
        val scene = Companion.sceneEstimateBytes(size)
        val soft = HeapGauge.softMax(max)
        val ceiling = Companion.guessCeiling(max, soft, size)
        if (basis + scene > ceiling) {
            // Names which of the two limits in guessCeiling set the ceiling.
            val bound = if (ceiling < soft + Companion.SOFT_MAX_SLACK) "Xmx " + (max shr 20) + " MB - build" else "soft max " + (soft shr 20) + " MB + 400"
            return "heap " + (if (live > 0L) "live" else "used") + " " + (basis shr 20) + " MB + scene " + (scene shr 20) + " MB > ceiling " + (ceiling shr 20) + " MB (" + bound + ")"
        }
        return null
    }

    /**
     * Samples at most once per guess, and only on the diagnostic path once a collection has run
     * since parking.
     */
    private fun sampleParkedHeap() {
        val spec = parked
        if (spec == null) return
        if (!DIAG || spec.liveParkedBytes >= 0L || spec.liveStartBytes <= 0L) return
        if (HeapGauge.collections() <= spec.gcCountParked) return
        val live = HeapGauge.liveAfterGc()
        if (live <= 0L) return
        spec.liveParkedBytes = live
        System.err.println("[Predict] parked-heap target=" + spec.target.baseX + "," + spec.target.baseY + " live=" + (live shr 20) + "MB start=" + (spec.liveStartBytes shr 20) + "MB retained=" + ((live - spec.liveStartBytes) shr 20) + "MB alloc=" + (spec.allocBytes shr 20) + "MB")
    }

    /**
     * Gives up without state changes when keys are unknown, the loader region has a different
     * scene size, or the heap check refuses. Otherwise it claims the loader, builds, and either
     * parks the result or drops it.
     */
    private fun speculate(prediction: RegionPredictor.Prediction, now: Long) {
        val target = prediction.target
        val ids = target.regionIds()
        val keys = RegionKeyStore.keysFor(ids)
        if (keys == null) {
            if (target != lastNoKeysTarget) {
                lastNoKeysTarget = target
                specNoKeys++
                if (DIAG) System.err.println("[Predict] skip target=" + target.baseX + "," + target.baseY + " keys unknown (memo " + RegionKeyStore.size() + ")")
            }
            return
        }
        // the loader region must already have the target's scene size
        if (region.sceneSizeX != target.size) {
            if (DIAG && target != lastNoKeysTarget) System.err.println("[Predict] skip target=" + target.baseX + "," + target.baseY + " loader region size " + region.sceneSizeX)
            lastNoKeysTarget = target
            return
        }
        val refusal = heapRefusal(target.size)
        if (refusal != null) {
            specHeapSkips++
            if (DIAG) System.err.println("[Predict] skip target=" + target.baseX + "," + target.baseY + " " + refusal)
            return
        }
        val spec = Speculation(target, ids, keys, Renderers.activeToolkit, now, prediction.etaMs, prediction.source)
        if (DIAG) spec.liveStartBytes = HeapGauge.liveAfterGc() // live baseline, only on the diagnostic path
        val allocStart = HeapGauge.threadAllocated()
        // Claimed only if the loader is still IDLE and no request is queued, so a request that
        // arrived meanwhile takes priority over the guess.
        synchronized(stateLock) {
            if (state != State.IDLE) return
            synchronized(regionLoadRequests) { if (!regionLoadRequests.isEmpty()) return }
            cancelSpeculation = false
            speculationInvalid = false
            claimedWhileSpeculating = false
            inFlight = spec
            state = State.SPECULATING
        }
        lastSpecStartNs = now
        specStarted++
        if (DIAG) System.err.println("[Predict] start target=" + target.baseX + "," + target.baseY + " eta=" + prediction.etaMs + "ms src=" + prediction.source + " rule=" + predictor.rule)
        var ok = false
        var reason = ""
        var outOfMemory: OutOfMemoryError? = null
        // the guessed build counts as loader work for the memory governor
        MemoryGovernor.loaderWorkBegin()
        try {
            buildSpeculative(spec)
            // A build that returns normally still counts as cancelled if a flag was raised after
            // its last checkpoint.
            ok = !cancelSpeculation && !speculationInvalid
            if (!ok) reason = "cancelled"
        } catch (c: SpeculationCancelled) {
            reason = "cancelled@" + c.phase
        } catch (t: Throwable) {
            reason = "failed " + t.javaClass.getSimpleName()
            if (t is OutOfMemoryError) outOfMemory = t
            if (DIAG) t.printStackTrace()
        } finally {
            MemoryGovernor.loaderWorkEnd()
        }
        val doneNs = System.nanoTime()
        spec.builtNs = doneNs
        spec.confirmedNs = doneNs
        spec.buildMs = (doneNs - now) / 1e6
        spec.phases = phaseSummary()
        val allocEnd = HeapGauge.threadAllocated()
        // A negative start means the allocation counter is unavailable, so 0 is recorded.
        spec.allocBytes = if (allocStart < 0L || allocEnd < allocStart) 0L else allocEnd - allocStart
        spec.gcCountParked = HeapGauge.collections()
        if (ok) noteBuildMs(spec.buildMs)
        // If a real request claimed the loader during the build, state is already BUILDING. A
        // successful guess is still parked and marked lateRequest, and state is left for the
        // loader loop to handle.
        synchronized(stateLock) {
            inFlight = null
            if (ok) {
                parked = spec
                spec.lateRequest = state == State.BUILDING
            }
            if (state == State.SPECULATING) {
                state = if (ok) State.PARKED_SPECULATIVE else State.IDLE
                // Predraw leases open only when the guess becomes parked.
                if (ok) synchronized(predrawLock) { predrawAllowed = true }
            }
        }
        if (!ok) {
            if (reason.startsWith("cancelled")) specCancelled++ else specFailed++
            dropRegionContents()
        }
        // an out-of-memory guess is recovered from like a live build
        if (outOfMemory != null) {
            CrashHandler.noteError("map guess ran out of memory (recovering)", outOfMemory)
            MemoryGovernor.recoverFromOutOfMemory("guess")
        }
        if (DIAG) {
            val rt2 = Runtime.getRuntime()
            System.err.println("[Predict] " + (if (ok) "parked" else ("dropped (" + reason + ")")) + " target=" + target.baseX + "," + target.baseY + String.format(" build=%.1fms %s heapUsed=%dMB alloc=%dMB lead=%dms", spec.buildMs, spec.phases, (rt2.totalMemory() - rt2.freeMemory()) shr 20, spec.allocBytes shr 20, minLeadMs()))
        }
    }

    /**
     * Builds the target as a synthetic standard request in a buffer sized for 6 header bytes and
     * 16 bytes per key array, then follows the same initialize and load steps as a real build with
     * cancellation checks between them.
     */
    @Throws(InterruptedException::class)
    private fun buildSpeculative(spec: Speculation) {
        val buffer: Packet.Bit = specBuffer
        buffer.buffer = ByteArray(6 + spec.keys.size * 16)
        buffer.currentPosition = 0
        buffer.writeByte(spec.target.sizeId)
        buffer.writeShort(spec.target.centreX)
        buffer.writeShort(spec.target.centreY)
        buffer.writeByte(1)
        for (k in spec.keys) for (v in k) buffer.writeInt(v)
        buffer.currentPosition = 0
        val request = RegionLoadRequest(RegionLoadingType.STANDARD, buffer)
        regionMutating()
        speculatingNow = true
        region.pendingAmbientSounds = NodeCollection()
        AmbientSound.DEFERRED_LOC_SOUNDS.set(region.pendingAmbientSounds)
        try {
            beginPhases()
            region.initialize(request)
            stamp(PHASE_INIT)
            val waitStart = System.nanoTime()
            // A guess whose data does not arrive within SPEC_DOWNLOAD_LIMIT_NS (4 s) is cancelled.
            while (!region.loadRegion()) {
                checkCancelled("download")
                if (System.nanoTime() - waitStart > SPEC_DOWNLOAD_LIMIT_NS) throw SpeculationCancelled("download-timeout")
                Thread.sleep(10L)
            }
            stamp(PHASE_LOADED)
            checkCancelled("loaded")
            WorldStreamer.onRegionBuilt(region)
            stamp(PHASE_STREAMED)
            // Predraws the parked scene with the guess's toolkit, checking for cancellation and
            // stopping early once a real request has claimed the loader.
            PreDraw.prepareParked(region, spec.toolkit, { checkCancelled("predraw") }, AsyncMapLoaderBuildSpeculative2(this), { claimedWhileSpeculating })
            stamp(PHASE_PREDRAW)
        } finally {
            speculatingNow = false
            AmbientSound.DEFERRED_LOC_SOUNDS.set(null)
        }
    }

    /**
     * Logging out also cancels a guess.
     */
    private fun checkCancelled(phase: String) {
        if (cancelSpeculation || speculationInvalid || Client.gameState !== GameState.LOGGED_INGAME) throw SpeculationCancelled(phase)
    }

    /**
     * Used by the loader loop on a miss, when state is already BUILDING, so only the contents are
     * dropped.
     */
    private fun discardParked(spec: Speculation, why: String) {
        if (parked === spec) parked = null
        synchronized(stateLock) { if (state == State.PARKED_SPECULATIVE) state = State.IDLE }
        dropRegionContents()
        if (DIAG) System.err.println("[Predict] discard target=" + spec.target.baseX + "," + spec.target.baseY + " why=" + why + " age=" + (System.nanoTime() - spec.builtNs) / 1000000 + "ms")
    }

    /**
     * Revokes leases first, then clears the region and resets the object type list's cached data.
     * A clear failure is only logged; the grass build is discarded in either case.
     */
    private fun dropRegionContents() {
        regionMutating()
        try {
            region.clear()
            region.pendingAmbientSounds = null
            region.getLoctypeList().resetAll(GraphicsCache.getModelPreferenceMask())
            loaderHoldsDropped = true
        } catch (e: RuntimeException) {
            if (DIAG) System.err.println("[Predict] clear failed: $e")
        }
        val grass = (Renderers.activeToolkit as? ModernGLToolkit)?.grass
        grass?.discardLoaderBuild()
    }

    private fun beginPhases() {
        loaderHoldsDropped = false
        buildStartNs = System.nanoTime()
        Arrays.fill(phaseNs, 0L)
    }

    /**
     * Out-of-range phase numbers are ignored.
     */
    private fun stamp(phase: Int) {
        if (phase in 0..<PHASE_COUNT) phaseNs[phase] = System.nanoTime()
    }

    /**
     * Throws only during a guess, naming the phase by PHASE_NAMES when the index is known.
     */
    internal fun onCheckpoint(phase: Int) {
        stamp(phase)
        if (speculatingNow && (cancelSpeculation || speculationInvalid)) throw SpeculationCancelled(if (phase in PHASE_NAMES.indices) PHASE_NAMES[phase] else phase.toString())
    }

    internal fun onCancellationPoint(where: String) {
        if (speculatingNow && (cancelSpeculation || speculationInvalid)) throw SpeculationCancelled(where)
    }

    /**
     * Each reached phase is shown as milliseconds since the previous reached one, in index order.
     * For example, with init at 20 ms and ground at 320 ms after the start, the result is
     * "phases=init:20,ground:300".
     */
    private fun phaseSummary(): String {
        val sb = StringBuilder("phases=")
        var prev = buildStartNs
        var first = true
        var i = 0
        while (i < PHASE_COUNT) {
            val t = phaseNs[i]
            if (t != 0L) {
                if (!first) sb.append(',')
                first = false
                sb.append(PHASE_NAMES[i]).append(':').append(String.format("%.0f", (t - prev) / 1e6))
                prev = t
            }
            i++
        }
        return sb.toString()
    }

    /**
     * total is request to idle, wait is request to READY, and fin is READY to idle. lead is how
     * long before the request the guess was finished.
     */
    private fun logMapLoad(kind: String, why: String, request: RegionLoadRequest, baseX: Int, baseY: Int, requestNs: Long, pickedNs: Long, readyNs: Long, idleNs: Long, buildMs: Double, spec: Speculation?, warmNs: Long) {
        val sb = StringBuilder(160)
        sb.append("[MapLoad] kind=").append(kind)
        if (why.isNotEmpty()) sb.append(" why=").append(why)
        sb.append(" type=").append(typeName(request.loadingType))
        sb.append(" base=").append(baseX).append(',').append(baseY)
        sb.append(String.format(" total=%.1fms wait=%.1f fin=%.1f build=%.1f", (idleNs - requestNs) / 1e6, (readyNs - requestNs) / 1e6, (idleNs - readyNs) / 1e6, buildMs))
        if (warmNs > 0L) sb.append(String.format(" lwarm=%.1f", warmNs / 1e6))
        if (spec != null && (kind == "hit" || kind == "late")) sb.append(String.format(" spec=%.0f lead=%.0f", spec.buildMs, (requestNs - spec.builtNs) / 1e6))
        sb.append(" n=").append(hits).append('/').append(lateHits).append('/').append(misses).append('/').append(plain)
        if (DIAG) {
            sb.append(String.format(" queue=%.1f", (pickedNs - requestNs) / 1e6))
            if (kind != "hit" && kind != "late") sb.append(' ').append(phaseSummary())
            sb.append(" specs=").append(specStarted).append(" cancelled=").append(specCancelled).append(" failed=").append(specFailed).append(" nokeys=").append(specNoKeys).append(" heapskips=").append(specHeapSkips).append(" rule=").append(predictor.rule).append(" memo=").append(RegionKeyStore.size()).append(" lead=").append(minLeadMs())
        }
        System.err.println(sb)
    }

    private fun typeName(type: RegionLoadingType?): String {
        // Constructed-map types other than STANDARD and RELOAD are printed as instance.
        return if (type == RegionLoadingType.STANDARD) "std" else if (type == RegionLoadingType.RELOAD) "reload" else if (type == null) "?" else if (type.constructedMap()) "instance" else "other"
    }

    /**
     * A guessed region together with the keys and toolkit it was built with. It also holds timing
     * and heap figures for logging and for the parking limits.
     */
    private class Speculation(@JvmField val target: RegionPredictor.Target, @JvmField val regionIds: IntArray, @JvmField val keys: Array<IntArray>, @JvmField val toolkit: AbstractToolkit?, @JvmField val startedNs: Long, @JvmField val etaMs: Int, @JvmField val source: String) {
        @JvmField
        var builtNs: Long = 0L
        @JvmField
        var buildMs: Double = 0.0
        @JvmField
        var lateRequest: Boolean = false
        @JvmField
        var confirmedNs: Long = 0L
        @JvmField
        var phases: String = ""
        @JvmField
        var liveStartBytes: Long = -1L
        @JvmField
        var liveParkedBytes: Long = -1L
        @JvmField
        var allocBytes: Long = 0L
        @JvmField
        var gcCountParked: Long = 0L

        /**
         * Everything must agree, including the region id list and the keys, before a parked scene
         * counts as the requested one.
         */
        fun matches(shape: RegionKeyStore.Shape): Boolean {
            return shape.sizeId == target.sizeId && shape.centreX == target.centreX && shape.centreY == target.centreY && shape.regionIds.contentEquals(regionIds) && RegionKeyStore.sameKeys(regionIds, keys, shape.keys)
        }
    }

    /**
     * Built without suppression or a stack trace, so throwing it at every cancellation point costs
     * little.
     */
    class SpeculationCancelled(@JvmField val phase: String) : RuntimeException(phase, null, false, false)

    enum class State {
        IDLE,
        BUILDING,
        READY,
        READY_WARMING,
        FINALIZING,
        SPECULATING,
        PARKED_SPECULATIVE,
        SYNC_FALLBACK
    }

    companion object {
        private const val BUILD_ATTEMPTS = 3
        /**
         * Prediction is on when the property is absent or equals spec, on or true, ignoring case.
         */
        @JvmField val PREDICT = System.getProperty("render.predict")?.lowercase().let { it == null || it == "spec" || it == "on" || it == "true" }
        @JvmField val DIAG = System.getProperty("render.predictdiag") != null || System.getProperty("render.streamdiag") != null
        private const val POLL_MS = 100L
        private const val RETARGET_NS = 2_000_000_000L
        private const val SETTLE_NS = 1_000_000_000L
        private const val LOST_NS = 3_000_000_000L
        private const val PARK_LIMIT_NS = 20_000_000_000L
        private const val SPEC_DOWNLOAD_LIMIT_NS = 4_000_000_000L
        private const val SAVE_CHECK_NS = 5_000_000_000L
        private const val SYNC_HANDOFF_NS = 10_000_000_000L
        /**
         * 400 MB of heap headroom, also used as the allowance above the soft maximum.
         */
        private const val MIN_HEAP_HEADROOM = 400L shl 20
        private const val SOFT_MAX_SLACK = MIN_HEAP_HEADROOM
        /**
         * Bytes per tile squared of scene size for a finished scene, and, on the next constant,
         * for the allocations made during a build.
         */
        private const val SCENE_BYTES_PER_TILE = 11_237L
        private const val BUILD_ALLOC_BYTES_PER_TILE = 25_283L

        @JvmStatic
        internal fun sceneEstimateBytes(size: Int): Long {
            return size.toLong() * size.toLong() * SCENE_BYTES_PER_TILE
        }

        @JvmStatic
        internal fun buildAllocBytes(size: Int): Long {
            return size.toLong() * size.toLong() * BUILD_ALLOC_BYTES_PER_TILE
        }

        /**
         * For size 104 with a 4096 MB maximum heap, the build overhead is 273,460,928 -
         * 121,539,392 bytes, about 145 MB. The second bound is then about 4096 - 400 - 145 = 3551
         * MB, and the ceiling is the smaller of that and the soft maximum plus 400 MB.
         */
        @JvmStatic
        internal fun guessCeiling(maxHeap: Long, softMax: Long, size: Int): Long {
            return Math.min(softMax + SOFT_MAX_SLACK, maxHeap - MIN_HEAP_HEADROOM - (buildAllocBytes(size) - sceneEstimateBytes(size)))
        }

        private const val MIN_LEAD_FLOOR_MS = 1500
        private const val LEAD_FACTOR = 1.3
        private const val INITIAL_BUILD_MS = 1100.0
        private const val BUILD_EMA_ALPHA = 0.3
        const val PHASE_INIT: Int = 0
        const val PHASE_ATMOS: Int = 1
        const val PHASE_GRASS_START: Int = 2
        const val PHASE_GRASS_READY: Int = 3
        const val PHASE_SNAPSHOT: Int = 4
        const val PHASE_LOADED: Int = 5
        const val PHASE_STREAMED: Int = 6
        const val PHASE_PREDRAW: Int = 7
        private const val PHASE_COUNT = 8
        private val PHASE_NAMES = arrayOf("init", "masks", "floor", "locs", "snap", "ground", "stream", "predraw")

        @Volatile
        private var loaderThread: Thread? = null

        @JvmStatic
        fun isLoaderThread(): Boolean = Thread.currentThread() === loaderThread

        /**
         * Called from build code; it does nothing on any thread other than the loader and forwards
         * to the loader task held in Resource.
         */
        @JvmStatic
        fun checkpoint(phase: Int) {
            if (Thread.currentThread() !== loaderThread) return
            val l = Resource.mapRegionLoaderTask
            l?.onCheckpoint(phase)
        }

        @JvmStatic
        fun cancellationPoint(where: String) {
            if (Thread.currentThread() !== loaderThread) return
            val l = Resource.mapRegionLoaderTask
            l?.onCancellationPoint(where)
        }
    }
}
