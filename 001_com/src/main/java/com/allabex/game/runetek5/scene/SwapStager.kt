package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.opengl.GroundMaterialGL
import kotlin.jvm.JvmField

/**
 * Warms a newly built region while the old one is still live: terrain colour VBOs, terrain VBOs,
 * ground/walk-material textures, the predraw step and zone geometry are driven forward in budgeted
 * slices per frame, and the swap happens once the queue is done or the deadline passes.
 *
 * A parked region is warmed across frames and its progress kept while the same serial stays parked.
 * When the target changes or is no longer parked, the staged terrain VBOs that the live scene does not
 * use are released. Opt out with -Drender.swapwarm=off.
 */
object SwapStager {
    /** Master switch; on by default, -Drender.swapwarm=off (or false / 0) opts out. */
    @JvmField
    val ENABLED: Boolean =
        when (System.getProperty("render.swapwarm")?.trim()?.lowercase(java.util.Locale.ROOT)) {
            null -> true
            "off", "false", "0" -> false
            else -> true
        }

    /**
     * Warm deadline in ms after the region became ready, -Drender.swapwarmms=250. 0 skips the warm.
     * Clamped 0..2000.
     */
    @JvmField
    val DEADLINE_MS: Int = System.getProperty("render.swapwarmms")?.toIntOrNull()?.coerceIn(0, 2000) ?: 250

    /**
     * Per-frame wall budget for the forward warm, in nanos. -Drender.swapwarmbudgetms=2.5. Clamped
     * 0..10000 ms.
     */
    @JvmField
    val BUDGET_NS: Long =
        msProperty("render.swapwarmbudgetms", 2.5)

    /**
     * Per-frame budget spent warming a parked region while no forward warm is running.
     * -Drender.swapwarm.parkedms=1. 0 disables. Clamped 0..10000 ms.
     */
    @JvmField
    val PARKED_BUDGET_NS: Long =
        msProperty("render.swapwarm.parkedms", 1.0)

    /**
     * Loader warm budget, in nanos. -Drender.swapwarm.loaderms=100. Clamped 0..10000 ms.
     */
    @JvmField
    val LOADER_BUDGET_NS: Long =
        msProperty("render.swapwarm.loaderms", 100.0)

    /**
     * Longest wait in nanos between the region request and readiness for which a warm is still
     * attempted; longer waits skip the warm. -Drender.swapwarm.maxwaitms=1500. Clamped 0..10000 ms.
     */
    @JvmField
    val MAX_WAIT_NS: Long =
        msProperty("render.swapwarm.maxwaitms", 1500.0)

    /**
     * Stage the parked region's zone geometry from leftover warm budget. -Drender.swapwarm.zonestage=off
     * (or false) disables it.
     */
    @JvmField
    val ZONE_STAGE: Boolean =
        when (System.getProperty("render.swapwarm.zonestage")?.trim()?.lowercase(java.util.Locale.ROOT)) {
            "off", "false" -> false
            else -> true
        }

    /** Byte budget handed to each terrain VBO staging call. */
    const val SLICE_BYTES = 2 * 1024 * 1024

    /** Cap on material textures queued for the prewarm. */
    private const val MAX_TEXTURES = 64

    /** How long after warm-begin the game-side predraw may stay silent before the warm runs it inline. */
    private const val PREDRAW_FALLBACK_NS = 150_000_000L

    /** Diagnostic logging of released terrain VBOs; set by -Drender.swapdiag or -Drender.predictdiag. */
    private val DIAG: Boolean =
        System.getProperty("render.swapdiag") != null || System.getProperty("render.predictdiag") != null

    // ---------- per-warm state ----------
    private var target: MapRegion? = null
    private var targetSerial = -1

    /** Grounds queued for staging, with the colour and terrain cursors. */
    private var grounds: Array<GroundGL> = emptyArray()
    private var colourIndex = 0
    private var terrainIndex = 0

    /** Material ids queued for the texture prewarm. */
    private var textures: IntArray = IntArray(0)
    private var textureIndex = 0

    // ---------- counters for the current target ----------
    private var stagedTerrain = 0
    private var texUploaded = 0
    private var texResident = 0
    private var texLeft = 0

    // ---------- swap accounting ----------
    private var warming = false
    private var skipReason = ""
    private var why = ""
    private var predrawSelf = false
    private var beginNs = 0L
    private var readyNs = 0L
    private var requestNs = 0L
    private var deadlineNs = 0L
    private var loaderWarmNs = 0L
    private var kind = ""
    private var frames = 0
    private var spentNs = 0L
    private var maxSliceNs = 0L

    /** ms property -> clamped ns; shared by every per-frame budget. */
    private fun msProperty(name: String, defaultMs: Double): Long {
        val ms = System.getProperty(name)?.toDoubleOrNull() ?: defaultMs
        return (ms.coerceIn(0.0, 10_000.0) * 1_000_000.0).toLong()
    }

    /**
     * Decides whether to warm the loader's ready region, sets the warm up and records why not otherwise.
     *
     * @return true if a warm should be driven; false => swap without warming.
     */
    @JvmStatic
    fun begin(loader: AsyncMapLoader): Boolean {
        val pending = loader.pendingRegion
        val modern = Renderers.activeToolkit as? ModernGLToolkit
        why = ""

        // The policy returns null for "no skip", so the empty string stands for "warm allowed"
        // here and in the later checks.
        skipReason =
            SwapWarmPolicy.skipReason(
                enabled = ENABLED,
                deadlineMs = DEADLINE_MS,
                waitNs = loader.readyNs - loader.readyRequestNs,
                maxWaitNs = MAX_WAIT_NS,
                ingame = Client.gameState == GameState.LOGGED_INGAME,
                liveScene = Resource.mapRegion?.scene != null,
                modern = modern != null,
                builtScene = pending?.scene != null,
                reload = pending?.loadingType == RegionLoadingType.RELOAD,
            ) ?: ""

        kind = loader.readyKind
        readyNs = loader.readyNs
        requestNs = loader.readyRequestNs
        loaderWarmNs = loader.readyLoaderWarmNs

        if (skipReason.isEmpty() && pending != null && modern != null) {
            val serial = loader.parkedSerial
            // Progress is kept only while both the same region object and the same parked serial
            // stay targeted; either change releases the old staging and restarts the cursors at
            // zero.
            if (target !== pending || targetSerial != serial) {
                release(modern)
                setUp(pending, serial, modern)
                // Parked counters restart with a new target so the swap log's parkedFrames and
                // parkedMs describe only this region.
                parkedFrames = 0
                parkedSpentNs = 0
            }
            warming = true
            predrawSelf = false
            beginNs = System.nanoTime()
            // The loader's own warm time is taken out of the deadline budget; for example readyNs
            // + (250 ms - 100 ms) gives 150 ms of forward warm, and a loader warm over 250 ms
            // gives a deadline equal to readyNs.
            deadlineNs =
                SwapWarmPolicy.deadlineNs(
                    readyNs = readyNs,
                    deadlineMs = DEADLINE_MS,
                    loaderWarmNs = loaderWarmNs,
                )
            frames = 0
            spentNs = 0
            maxSliceNs = 0
            return true
        }

        // Without this flag readyToSwap reports true at once and onSwapped logs the skip reason
        // instead of the warm counters.
        warming = false
        return false
    }

    /**
     * Polled while warming: true = swap now. Records the reason and the swap start time.
     */
    @JvmStatic
    fun readyToSwap(loader: AsyncMapLoader): Boolean {
        // When no warm was begun the swap is never held back.
        if (!warming) return true
        val reason =
            SwapWarmPolicy.swapReason(
                nowNs = System.nanoTime(),
                deadlineNs = deadlineNs,
                queueDone = queueDone(loader),
                ingame = Client.gameState == GameState.LOGGED_INGAME,
                modern = Renderers.activeToolkit is ModernGLToolkit,
                regionQueued = loader.hasQueuedRequest(),
            ) ?: return false
        why = reason
        // Taken when the swap is decided, not when it completes, so the logged warm= time spans
        // only readiness to decision.
        swapStartNs = System.nanoTime()
        return true
    }

    /**
     * Called once the new region is swapped in. Logs the warm line and clears the warm state.
     */
    @JvmStatic
    fun onSwapped() {
        val now = System.nanoTime()
        val sb = StringBuilder(220)
        sb.append("[SwapStage] kind=").append(kind)
        if (!warming) {
            sb.append(" skipped=").append(skipReason.ifEmpty { "-" })
        } else {
            sb.append(" why=").append(why)
            sb.append(" frames=").append(frames)
            sb.append(String.format(" ms=%.1f maxSlice=%.2f", spentNs / 1e6, maxSliceNs / 1e6))
            sb.append(" colour=").append(colourIndex).append('/').append(grounds.size)
            sb.append(" terrain=").append(stagedTerrain).append('/').append(grounds.size)
            sb.append(" predraw=")
            sb.append(
                when {
                    !PreDraw.ENABLED -> "off"
                    // gameReadyFor is checked against targetSerial here, while queueDone checks
                    // the loader's parkedSerial.
                    !PreDraw.gameReadyFor(targetSerial) -> "no"
                    predrawSelf -> "self"
                    else -> "yes"
                },
            )
            sb.append(" tex=").append(texUploaded).append('+').append(texResident)
            sb.append("res/").append(textures.size)
            if (texLeft > 0) sb.append(" texLeft=").append(texLeft)
            sb.append(" deadline=").append(if (why == SwapWarmPolicy.WHY_DEADLINE) "hit" else "no")
            sb.append(String.format(" warm=%.1f", (swapStartNs - readyNs) / 1e6))
        }
        if (parkedFrames > 0) {
            sb.append(" parkedFrames=").append(parkedFrames)
            sb.append(String.format(" parkedMs=%.1f", parkedSpentNs / 1e6))
        }
        if (loaderWarmNs > 0L) {
            sb.append(String.format(" lwarm=%.1f", loaderWarmNs / 1e6))
        }
        // Request -> ready -> swap timings.
        if (requestNs != 0L) {
            sb.append(String.format(" wait=%.1f region2swap=%.1f", (readyNs - requestNs) / 1e6, (now - requestNs) / 1e6))
            sb.append(String.format(" frozen=%.1f added=%.1f", (now - requestNs) / 1e6, (now - readyNs) / 1e6))
        }
        System.err.println(sb)

        // forget() does not release VBOs: the staged grounds now belong to the live scene.
        forget()
        warming = false
        skipReason = ""
    }

    /** Marks the whole queue as done and switches the predraw to the inline self-warm. */
    @JvmStatic
    fun fail() {
        // Setting every cursor to its queue length makes queueDone true once the predraw is ready,
        // so the swap can happen without waiting for the deadline.
        colourIndex = grounds.size
        terrainIndex = grounds.size
        textureIndex = textures.size
        // Forcing predrawSelf makes the next stepWarming run the predraw inline instead of waiting
        // for the fallback delay.
        predrawSelf = true
    }

    /**
     * Called once per frame. While the loader is warming, drives the forward warm under [BUDGET_NS];
     * otherwise stages a parked region under [PARKED_BUDGET_NS]. Drops the staged state once its target
     * is no longer parked.
     */
    @JvmStatic
    fun frame(toolkit: ModernGLToolkit) {
        if (!ENABLED) return
        val loader = Resource.mapRegionLoaderTask ?: return
        // Forward warm while the loader holds the ready region.
        if (warming && loader.state == AsyncMapLoader.State.READY_WARMING) {
            val startNs = System.nanoTime()
            // The absolute deadline passed down is this frame's slice end (for example now + 2.5
            // ms), not the overall swap deadline.
            stepWarming(toolkit, loader, startNs + BUDGET_NS)
            val dtNs = System.nanoTime() - startNs
            frames++
            spentNs += dtNs
            if (dtNs > maxSliceNs) maxSliceNs = dtNs
            return
        }
        // Parked warm: stage the region the loader holds parked, unless it is READY or FINALIZING.
        if (PARKED_BUDGET_NS > 0 &&
            loader.state != AsyncMapLoader.State.READY &&
            loader.state != AsyncMapLoader.State.FINALIZING
        ) {
            var stagedParked = false
            loader.withParked { region, serial ->
                stagedParked = true
                if (target !== region || targetSerial != serial) {
                    release(toolkit)
                    setUp(region, serial, toolkit)
                    parkedFrames = 0
                    parkedSpentNs = 0
                }
                val startNs = System.nanoTime()
                stepQueue(toolkit, startNs + PARKED_BUDGET_NS)
                parkedFrames++
                parkedSpentNs += System.nanoTime() - startNs
            }
            // A parked target was staged this frame, so the release check below must not drop it.
            if (stagedParked) return
        }
        // Nothing parked to warm: drop the state of a target that is gone or no longer parked.
        if (target != null && !warming &&
            (loader.parkedSerial != targetSerial || loader.state == AsyncMapLoader.State.IDLE) &&
            loader.state != AsyncMapLoader.State.READY &&
            loader.state != AsyncMapLoader.State.FINALIZING
        ) {
            release(toolkit)
        }
    }

    /** Forward warm: queue, then predraw self-warm, then zone stage from leftover budget. */
    private fun stepWarming(toolkit: ModernGLToolkit, loader: AsyncMapLoader, deadlineNs: Long) {
        stepQueue(toolkit, deadlineNs)

        // If the game-side predraw has not run since the warm began, run it inline from leftover budget.
        if (PreDraw.ENABLED && !PreDraw.gameReadyFor(targetSerial)) {
            val now = System.nanoTime()
            // The inline predraw starts once 150 ms have passed since begin with no game-side
            // predraw step after begin; it then stays on for the rest of this warm.
            if (predrawSelf ||
                (now - beginNs > PREDRAW_FALLBACK_NS &&
                    PreDraw.lastGameStepNs < beginNs)
            ) {
                predrawSelf = true
                val leftover = deadlineNs - now
                // Under 0.2 ms of leftover budget the step is skipped, so a slice is not started
                // that cannot make progress.
                if (leftover > 200_000L) {
                    loader.withParked { region, serial ->
                        PreDraw.gameStep(region, serial, toolkit, leftover, true)
                    }
                }
            }
        }
        // Zone geometry from whatever budget is left.
        if (ZONE_STAGE) {
            val leftover = deadlineNs - System.nanoTime()
            if (leftover > 200_000L) {
                loader.withParked { region: MapRegion, _: Int ->
                    region.scene?.let { scene -> toolkit.zoneStageStep(scene, leftover) }
                }
            }
        }
    }

    private var parkedFrames = 0
    private var parkedSpentNs = 0L
    private var swapStartNs = 0L

    /**
     * Stage the queue in order: colour VBOs, terrain VBOs, then material textures. Returns when the
     * queue is exhausted, a stage call is not finished, or the budget is spent; the cursors resume there.
     */
    private fun stepQueue(toolkit: ModernGLToolkit, deadlineNs: Long) {
        while (colourIndex < grounds.size) {
            // A colour stage that returns false keeps the cursor at this ground, so the next frame
            // resumes the same one.
            if (!grounds[colourIndex].stageColourVbos(deadlineNs)) return // not finished, resume next frame
            colourIndex++
            if (System.nanoTime() >= deadlineNs) return
        }
        while (terrainIndex < grounds.size) {
            // Each call is given at most SLICE_BYTES (2 MiB) plus the deadline; false means the
            // ground is only partly uploaded and is retried later.
            if (toolkit.stageGroundVbo(grounds[terrainIndex], deadlineNs, SLICE_BYTES)) {
                stagedTerrain++
                terrainIndex++
            } else {
                return
            }
            if (System.nanoTime() >= deadlineNs) return
        }
        while (textureIndex < textures.size) {
            // The cursor advances before the result is read, so a texture counted in texLeft is
            // not retried; 0 means it was already resident, 1 means it was uploaded now.
            when (toolkit.prewarmTexture(textures[textureIndex++])) {
                0 -> texResident++
                1 -> texUploaded++
                else -> texLeft++
            }
            // The deadline is checked after each item, so one item may run past the budget.
            if (System.nanoTime() >= deadlineNs) return
        }
    }

    /** The queue is drained and, when predraw is enabled, the game predraw is ready for the parked serial. */
    private fun queueDone(loader: AsyncMapLoader): Boolean {
        if (colourIndex >= grounds.size && terrainIndex >= grounds.size && textureIndex >= textures.size) {
            // An empty queue still waits on the predraw when it is enabled, unless the policy's
            // deadline ends the warm.
            return !PreDraw.ENABLED || PreDraw.gameReadyFor(loader.parkedSerial)
        }
        return false
    }

    /** Binds the warm to [region], deriving its ground set and texture queue. */
    private fun setUp(region: MapRegion, serial: Int, toolkit: ModernGLToolkit) {
        target = region
        targetSerial = serial
        colourIndex = 0
        terrainIndex = 0
        stagedTerrain = 0
        textureIndex = 0
        texUploaded = 0
        texResident = 0
        texLeft = 0

        val scene = region.scene
        val list = ArrayList<GroundGL>(8)
        if (scene != null) {
            // The player's plane is staged first, then the other surface planes, then underwater.
            val me = PlayerUpdate.MY_PLAYER
            // With no local player, plane 0 goes first; planeOrder clamps an out-of-range plane.
            val playerPlane = me?.plane?.toInt() ?: 0
            val surface = scene.surfaceHeightmap
            for (p in SwapWarmPolicy.planeOrder(planes = surface.size, playerPlane = playerPlane)) {
                (surface[p] as? GroundGL)?.let(list::add)
            }
            scene.underwaterHeightmap?.forEach { (it as? GroundGL)?.let(list::add) }
        }
        grounds = list.toTypedArray()

        // Material ids of every ground, then the toolkit's last walk materials, in insertion order.
        val ids = LinkedHashSet<Int>()
        for (gl in grounds) {
            // Negative material ids are left out as not loadable.
            gl.goundMaterialNodes?.forEach { (it as? GroundMaterialGL)?.materialId?.takeIf { id -> id >= 0 }?.let(ids::add) }
        }
        toolkit.lastWalkMaterials.forEach { if (it >= 0) ids += it }
        val arr = ids.take(MAX_TEXTURES).toIntArray()
        textures = arr
    }

    /** Releases the terrain VBOs of staged grounds the live scene does not use, then forgets the warm. */
    private fun release(toolkit: ModernGLToolkit) {
        val staged = grounds
        if (staged.isNotEmpty()) {
            // Grounds still part of the live scene keep their VBOs.
            val current = Resource.mapRegion?.scene
            val live = HashSet<Ground>()
            // Identity with the live scene's grounds protects VBOs that are shared between the old
            // and the new region.
            current?.surfaceHeightmap?.forEach { if (it != null) live += it }
            current?.underwaterHeightmap?.forEach { if (it != null) live += it }
            var released = 0
            for (gl in staged) {
                // A modernVboId of 0 means no terrain VBO was staged, so there is nothing to
                // release.
                if (gl !in live && gl.modernVboId != 0) {
                    toolkit.releaseGroundVbo(gl)
                    released++
                }
            }
            if (DIAG && released > 0) {
                System.err.println("[SwapStage] released serial=$targetSerial terrainVbos=$released")
            }
        }
        forget()
    }

    /**
     * Counters such as stagedTerrain and the tex totals are left as they are; setUp resets them
     * for the next target.
     */
    private fun forget() {
        target = null
        targetSerial = -1
        grounds = emptyArray()
        textures = IntArray(0)
        colourIndex = 0
        terrainIndex = 0
        textureIndex = 0
        parkedFrames = 0
        parkedSpentNs = 0
    }
}
