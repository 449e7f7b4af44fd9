package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import com.allabex.game.runetek5.toolkit.opengl.TexturePregenerator
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max

object WorldStreamer {

    private enum class Phase { OFF, PREFETCH, MODELS, ALL }

    /**
     * An unset property gives MODELS, and so does any unrecognised value. Only the explicit off
     * words or an empty string turn streaming OFF.
     */
    private val phase: Phase = parsePhase(System.getProperty("render.worldstream"))
    private val diag: Boolean = java.lang.System.getProperty("render.streamdiag") != null

    /**
     * Time budget for prebuilding geometry when a new region is built.
     * 0 disables the prebuild.
     */
    private val prebuildBudgetNs: Long
    private val prebuildMaxModels: Int
    /** Fraction (0..1) of the budget used when the new region lies within one
     * map square of the live one; a farther jump spends the full
     * [prebuildBudgetNs]. render.worldstream.overlapscale=0..1. */
    private val overlapScale: Double
    private val pumpBudgetNs: Long

    private val modelsEnabled: Boolean
    private val prefetchEnabled: Boolean
    /**
     * Build strategy (render.worldstream.prebuild). DIRECTED is the default;
     * ATTACH and RASTER select the toolkit's other prebuild paths.
     */
    private enum class PrebuildMode { DIRECTED, ATTACH, RASTER }
    private val prebuildMode: PrebuildMode
    /** Optional prebuild byte cap override (render.worldstream.prebuiltmb, 8..1024 MiB). */
    private val capOverrideBytes: Long?

    /** Generation stamp, advanced for every directed prebuild. */
    private var buildGeneration: Int = 0
    /** Generation of the latest directed prebuild attempt. */
    @kotlin.jvm.Volatile
    private var lastBuiltGeneration: Int = 0
    /** Scene-swap expiry: the clock started at the swap and the generation
     * being watched. 0L = not watching. */
    private var swapAtNs: Long = 0L
    private var swapGeneration: Int = 0

    private var frames: Int = 0
    private var lastScene: WeakReference<Scene>? = null
    private var lastPlayerX: Int = Int.MIN_VALUE
    private var lastPlayerZ: Int = Int.MIN_VALUE
    private var lastPrefetchX: Int = Int.MIN_VALUE
    private var lastPrefetchY: Int = Int.MIN_VALUE
    private var prefetchedSquares: Long = 0L
    private var preparedTotal: Long = 0L
    private var lastPrepared: Int = 0
    private var lastToolkit: WeakReference<ModernGLToolkit>? = null

    /** Frames between prefetch checks. */
    private const val PREFETCH_INTERVAL_FRAMES = 20
    private const val DIAG_INTERVAL_FRAMES = 300
    /** Frames between prebuild snapshot publishes. */
    private const val SNAPSHOT_INTERVAL_FRAMES = 60
    /** Tiles per map square. */
    private const val MAP_SQUARE_TILES = 64

    /** 48 MiB cap for a running (walking) prebuild... */
    private const val RUNNING_CAP_BYTES = 48L shl 20
    /** ...and a bigger cap for a teleport or far jump. */
    private const val TELEPORT_CAP_BYTES = 160L shl 20
    /** Scene-swap leftover expiry: 10 s after a swap, the sets built before it are expired. */
    private const val LEFTOVER_EXPIRY_NS = 10_000_000_000L

    init {
        val ms = java.lang.System.getProperty("render.worldstream.prebuildms")?.toDoubleOrNull() ?: 120.0
        val parsedScale = java.lang.System.getProperty("render.worldstream.overlapscale")?.toDoubleOrNull() ?: 0.2
        overlapScale = parsedScale.coerceIn(0.0, 1.0)
        // A negative or unparsable-to-positive value clamps to 0, which disables the prebuild in
        // onRegionBuilt. For example, 120 ms becomes 120,000,000 ns.
        prebuildBudgetNs = (ms * 1_000_000.0).toLong().coerceAtLeast(0L)
        prebuildMaxModels =
            java.lang.System.getProperty("render.worldstream.prebuildmax")?.toIntOrNull()?.coerceIn(0, 100000) ?: 8192
        val pumpMs = java.lang.System.getProperty("render.worldstream.pumpms")?.toDoubleOrNull() ?: 1.5
        pumpBudgetNs = (pumpMs * 1_000_000.0).toLong().coerceAtLeast(0L)

        modelsEnabled = phase == Phase.MODELS || phase == Phase.ALL
        prefetchEnabled = phase == Phase.PREFETCH || phase == Phase.ALL
        prebuildMode = when (java.lang.System.getProperty("render.worldstream.prebuild")?.trim()?.lowercase()) {
            "attach" -> PrebuildMode.ATTACH
            // `legacy` and `r3` are aliases for the raster prebuild.
            "raster", "legacy", "r3" -> PrebuildMode.RASTER
            else -> PrebuildMode.DIRECTED
        }
        // Replaces whichever default cap (running or teleport) would apply.
        capOverrideBytes = java.lang.System.getProperty("render.worldstream.prebuiltmb")?.toLongOrNull()
            ?.coerceIn(8, 1024)?.let { it shl 20 }

        if (phase == Phase.OFF) {
            if (diag) java.lang.System.err.println("[Stream] phase=OFF (enable with -Drender.worldstream=models|prefetch|all)")
        } else {
            java.lang.System.err.println(
                "[Stream] phase=$phase prebuild=$prebuildMode prebuildMs=${prebuildBudgetNs / 1_000_000} " +
                    "maxModels=$prebuildMaxModels pumpMs=${pumpBudgetNs / 1_000_000} " +
                    "texprewarm=${java.lang.System.getProperty("render.texprewarm") ?: "region"} diag=$diag"
            )
        }
    }

    /** Hook: a new region has been built; [region.scene] holds its tiles. */
    @JvmStatic
    fun onRegionBuilt(region: MapRegion) {
        if (!modelsEnabled || prebuildBudgetNs <= 0L) return
        val scene = region.scene ?: return
        val toolkit = Renderers.activeToolkit as? ModernGLToolkit ?: return
        // Compared by identity, so this is true on the first region and after the active toolkit
        // has been replaced.
        val coldToolkit = lastToolkit?.get() !== toolkit
        lastToolkit = WeakReference(toolkit)
        toolkit.setPrebuildRaster(prebuildMode == PrebuildMode.RASTER)
        // Non-raster modes go through the directed prebuild.
        if (prebuildMode != PrebuildMode.RASTER) {
            // A toolkit that is new and has no warm model cache is always planned as a teleport:
            // full budget and teleport cap.
            onRegionBuiltDirected(region, scene, toolkit, forceTeleport = coldToolkit && !toolkit.hasWarmModelCache())
            return
        }
        // A cold toolkit gets the full budget; otherwise the budget depends on
        // how far the new region lies from the live one.
        val budget = if (coldToolkit) prebuildBudgetNs else effectiveBudgetNs(region)
        if (budget <= 0L) return
        try {
            lastPrepared = toolkit.prebuildSceneGeometry(scene, budget, prebuildMaxModels)
            preparedTotal += lastPrepared
        } catch (t: Throwable) {
            if (diag) java.lang.System.err.println("[Stream] prebuild failed: ${t.message}")
            // Discard any partially prebuilt geometry.
            toolkit.dropPrebuiltGeometry()
        }
    }

    /**
     * DIRECTED/ATTACH strategy: derive the prebuild plan from the new scene's
     * shape and hand it to the toolkit.
     */
    private fun onRegionBuiltDirected(region: MapRegion, scene: Scene, toolkit: ModernGLToolkit,
                                      forceTeleport: Boolean) {
        // The generation advances even when no plan is made.
        buildGeneration++
        val generation = buildGeneration
        try {
            val plan = planFor(region, scene, forceTeleport, generation) ?: return
            lastPrepared = toolkit.prebuildSceneDirected(scene, plan)
            preparedTotal += lastPrepared
        } catch (t: Throwable) {
            if (diag) java.lang.System.err.println("[Stream] directed prebuild failed: $t")
        } finally {
            // Recorded whether or not this prebuild built anything.
            lastBuiltGeneration = generation
        }
    }

    private fun planFor(region: MapRegion, scene: Scene, forceTeleport: Boolean,
                        generation: Int): ModernGLToolkit.PrebuildPlan? {
        val tiles = scene.tiles
        // The sizes come from tiles[0], so every level is assumed to share the dimensions of the
        // first.
        if (tiles.isEmpty() || tiles[0].isEmpty()) return null
        val sizeX = tiles[0].size
        val sizeY = tiles[0][0].size
        var iminX = 0
        var imaxX = 0
        var iminY = 0
        var imaxY = 0
        var running = false
        // Only a crossing from a different live region, both STANDARD, can be
        // a running (walking) handoff.
        val live = Resource.mapRegion
        if (!forceTeleport && live != null && live !== region
            && live.loadingType == RegionLoadingType.STANDARD
            && region.loadingType == RegionLoadingType.STANDARD
        ) {
            val lb = live.baseCoordinates
            val ob = region.baseCoordinates
            // The live region's footprint in the new scene's coordinates.
            val minX = lb.x - ob.x
            val minY = lb.y - ob.y
            val maxX = minX + live.sceneSizeX
            val maxY = minY + live.sceneSizeY
            iminX = innerLow(minX)
            iminY = innerLow(minY)
            imaxX = innerHigh(maxX, sizeX)
            imaxY = innerHigh(maxY, sizeY)
            // An empty or inverted inner box means no usable overlap. The bounds reset to 0 and
            // running stays false, so the full budget and teleport cap apply.
            if (imaxX <= iminX || imaxY <= iminY) {
                iminX = 0; iminY = 0; imaxX = 0; imaxY = 0
            } else {
                // 64 is one map square in tiles. In the example above, max(64, 0) = 64 still
                // counts as running.
                running = max(abs(minX), abs(minY)) <= 64
            }
        }
        // With the defaults, 120 ms × 0.2 gives a 24 ms running budget. An overlapScale of 0 makes
        // the running budget 0, and no plan is made.
        val budgetNs = if (running) (prebuildBudgetNs * overlapScale).toLong() else prebuildBudgetNs
        if (budgetNs <= 0L) return null
        // An explicit `render.worldstream.prebuiltmb` override replaces
        // whichever default cap applies.
        val cap = capOverrideBytes ?: if (running) RUNNING_CAP_BYTES else TELEPORT_CAP_BYTES
        return ModernGLToolkit.PrebuildPlan(
            generation, budgetNs, cap, prebuildMaxModels, prebuildMode == PrebuildMode.ATTACH,
            running, iminX, iminY, imaxX, imaxY, sizeX / 2, sizeY / 2,
            TexturePregenerator.regionPrewarm,
        )
    }

    /** Inner edges of the live footprint: pulled in by 8 tiles unless they
     * meet the scene edge exactly, clamped to an 8-tile margin otherwise. */
    private fun innerLow(footprintStart: Int): Int =
        if (footprintStart == 0) 0 else if (footprintStart > 0) footprintStart + 8 else 8

    private fun innerHigh(footprintEnd: Int, size: Int): Int =
        if (footprintEnd == size) size else if (footprintEnd < size) footprintEnd - 8 else size - 8

    /**
     * Raster-mode budget: a region within one map square of the live one gets
     * the [overlapScale] share, a farther jump the full budget.
     */
    private fun effectiveBudgetNs(region: MapRegion): Long {
        if (prebuildBudgetNs <= 0L) return 0L
        val previous = Resource.mapRegion ?: return prebuildBudgetNs
        val a = previous.baseCoordinates
        val b = region.baseCoordinates
        val shiftTiles = max(abs(b.x - a.x), abs(b.y - a.y))
        // The shift is measured between base coordinates only, not between the footprints, and the
        // same 64-tile threshold applies as in planFor.
        return if (shiftTiles <= 64) (prebuildBudgetNs * overlapScale).toLong() else prebuildBudgetNs
    }

    /** Hook: called once per frame with the active scene. */
    @JvmStatic
    fun frame(scene: Scene) {
        if (phase == Phase.OFF) {
            // Even with streaming OFF, the model cache is still resized to each new scene's tile
            // dimensions.
            if (lastScene?.get() !== scene) {
                lastScene = WeakReference(scene)
                sizeCache(scene, Renderers.activeToolkit as? ModernGLToolkit)
            }
            return
        }
        try {
            frames++
            val toolkit = Renderers.activeToolkit as? ModernGLToolkit
            if (lastScene?.get() !== scene) {
                lastScene = WeakReference(scene)
                // Resetting the markers makes the first prefetch check after a swap see zero
                // movement. It also lets any square be queued again.
                lastPlayerX = Int.MIN_VALUE
                lastPlayerZ = Int.MIN_VALUE
                lastPrefetchX = Int.MIN_VALUE
                lastPrefetchY = Int.MIN_VALUE
                sizeCache(scene, toolkit)
                // Start the leftover-expiry clock for the generation built before this swap.
                if (prebuildMode != PrebuildMode.RASTER) {
                    swapAtNs = java.lang.System.nanoTime()
                    // Captures the latest directed generation at swap time. A second swap within
                    // 10 s restarts the clock and replaces the watched generation.
                    swapGeneration = lastBuiltGeneration
                }
            }
            if (modelsEnabled && toolkit != null) {
                toolkit.pumpPrebuiltGeometry(pumpBudgetNs)
                if (prebuildMode != PrebuildMode.RASTER) {
                    if (frames % SNAPSHOT_INTERVAL_FRAMES == 0) {
                        toolkit.publishPrebuildSnapshot()
                        TexturePregenerator.bloomHint = toolkit.bloomEnabled()
                    }
                    // Expire the sets left over from before the scene swap.
                    if (swapAtNs != 0L && java.lang.System.nanoTime() - swapAtNs >= LEFTOVER_EXPIRY_NS) {
                        swapAtNs = 0L
                        toolkit.expirePrebuilt(swapGeneration)
                    }
                }
            }
            // frames starts counting from 1, so the first prefetch check happens on frame 20 and
            // the first snapshot on frame 60.
            if (prefetchEnabled && frames % PREFETCH_INTERVAL_FRAMES == 0) prefetchAhead()
            if (diag && frames % DIAG_INTERVAL_FRAMES == 0) {
                val s = toolkit?.prebuiltStatistics() ?: "toolkit=none"
                java.lang.System.err.println(
                    "[Stream] phase=$phase mode=$prebuildMode prepared=$preparedTotal last=$lastPrepared " +
                        "prefetched=$prefetchedSquares frames=$frames $s"
                )
            }
        } catch (t: Throwable) {
            // Any failure in the per-frame work is swallowed. It is logged only when diagnostics
            // are on, so the frame carries on.
            if (diag) java.lang.System.err.println("[Stream] frame failed: ${t.message}")
        }
    }

    private fun sizeCache(scene: Scene, toolkit: ModernGLToolkit?) {
        if (toolkit == null) return
        val tiles = scene.tiles
        if (tiles.isEmpty() || tiles[0].isEmpty()) return
        toolkit.sizeModelCacheForScene(tiles[0].size, tiles[0][0].size)
    }

    /**
     * Predictive cross-square prefetch: when the player moves, asks the MAPS
     * store to prefetch the map archives of the squares just beyond the scene
     * edge in the direction of movement.
     */
    private fun prefetchAhead() {
        val maps = Resource.MAPS ?: return
        val region = Resource.mapRegion ?: return
        val me = PlayerUpdate.MY_PLAYER ?: return
        val abs = me.absolutePosition
        val px = abs.coords.x.toInt()
        val pz = abs.coords.z.toInt()
        // The first sample after a reset yields a zero delta, so no prefetch happens until a
        // second sample shows movement.
        val dx = if (lastPlayerX == Int.MIN_VALUE) 0 else px - lastPlayerX
        val dz = if (lastPlayerZ == Int.MIN_VALUE) 0 else pz - lastPlayerZ
        lastPlayerX = px
        lastPlayerZ = pz
        if (dx == 0 && dz == 0) return

        val base = region.baseCoordinates
        val sx = base.x
        val sy = base.y
        // sceneSizeX is used for both axes, so the scene is treated as square here.
        val sz = region.sceneSizeX
        // floorDiv keeps the square indices correct for negative coordinates. Example: sx 3200 and
        // sz 104 give squares 50..51, since 3303 / 64 = 51.
        val firstSx = Math.floorDiv(sx, MAP_SQUARE_TILES)
        val lastSx = Math.floorDiv(sx + sz - 1, MAP_SQUARE_TILES)
        val firstSy = Math.floorDiv(sy, MAP_SQUARE_TILES)
        val lastSy = Math.floorDiv(sy + sz - 1, MAP_SQUARE_TILES)

        // Prefetch by axis, not by corner: every square along the edge the
        // player is moving towards is queued.
        if (dx != 0) {
            // The square just past the far edge (lastSx + 1) or the near edge (firstSx - 1),
            // depending on the sign of dx.
            val nearSx = if (dx > 0) lastSx + 1 else firstSx - 1
            var sqy = firstSy
            while (sqy <= lastSy) {
                prefetchSquare(region, maps, nearSx, sqy)
                sqy++
            }
        }
        // Diagonal movement queues both the x edge and the y edge.
        if (dz != 0) {
            val nearSy = if (dz > 0) lastSy + 1 else firstSy - 1
            var sqx = firstSx
            while (sqx <= lastSx) {
                prefetchSquare(region, maps, sqx, nearSy)
                sqx++
            }
        }
    }

    private fun prefetchSquare(region: MapRegion, maps: Js5ResourceProvider, sx: Int, sy: Int) {
        // Only a repeat of the immediately previous square is skipped. Squares visited in an edge
        // loop alternate, so deduplication mainly stops the same single square from being
        // requested on every check.
        if (sx == lastPrefetchX && sy == lastPrefetchY) return
        lastPrefetchX = sx
        lastPrefetchY = sy
        // Each square has two archives, selected by the first flag. Both are tried independently.
        prefetchIfKnown(maps, region.getArchiveName(true, false, sx, sy))
        prefetchIfKnown(maps, region.getArchiveName(false, false, sx, sy))
    }

    private fun prefetchIfKnown(maps: Js5ResourceProvider, archiveName: String) {
        // Only archives the MAPS store knows by this name are prefetched.
        if (maps.getArchiveId(archiveName) < 0) return
        maps.prefetch(archiveName)
        prefetchedSquares++
    }

    private fun parsePhase(value: String?): Phase {
        val raw = value?.trim()?.lowercase() ?: return Phase.MODELS
        return when (raw) {
            "1", "on", "true", "yes", "models" -> Phase.MODELS
            "0", "off", "false", "no", "" -> Phase.OFF
            "prefetch" -> Phase.PREFETCH
            "all" -> Phase.ALL
            else -> Phase.MODELS
        }
    }
}
