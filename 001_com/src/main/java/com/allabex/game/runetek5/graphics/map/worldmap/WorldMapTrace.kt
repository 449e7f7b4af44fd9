package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import java.lang.management.ManagementFactory
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Launcher-gated tracing for opening and closing the world map, enabled with
 * `-Ddarkan.maptrace=true` or any `-Ddarkan.maptest` value.
 *
 * - [onOpenTop] starts an `open` phase when the world map interface is opened, or a `close` phase
 *   when something replaces it as the base window.
 * - [onRedraw] marks the phase READY: an open once a map frame has been drawn with all map assets
 *   loaded, a close once the game is back in-game with no map region still loading. An open then
 *   logs a STEADY summary of its map draw times.
 * - [onGameState] logs game state changes that happen while a phase is still pending.
 *
 * All output goes to stderr with a `[MapTrace]` prefix.
 *
 * Two opt-in drivers, both run from [tick] on the client thread:
 *
 * - `-Ddarkan.maptest=N`: clicks the world map open and close buttons N times, printing CAPTURE
 *   markers (`ingame-before`, `map-loading-i`, `map-open-i`, `ingame-after-i`) along the way, then
 *   exits the JVM. A phase that never becomes ready times out after [TIMEOUT_NANOS].
 * - `-Ddarkan.maptest.views=true` (needs `obnoria.maptest`): while each open map is shown, steps
 *   through a centred view, a closer zoom, a pan and back, printing per-view map draw cost.
 */
object WorldMapTrace {

    /** Set by `obnoria.maptrace=true` or any `obnoria.maptest`; guards the trace hooks. */
    @JvmField
    val enabled: Boolean = System.getProperty("obnoria.maptrace") == "true" || System.getProperty("obnoria.maptest") != null
    /**
     * Compared with the base window id to tell an open from a close.
     */
    private const val WORLD_MAP_INTERFACE = 755
    /** Packed `(interface shl 16) or component` id of the world map open button. */
    private const val OPEN_BUTTON = 48890056
    /** Packed `(interface shl 16) or component` id of the world map close button. */
    private const val CLOSE_BUTTON = 49479724
    /** Let the ingame scene settle to idle before the first open. */
    private const val SETTLE_NANOS = 20_000_000_000L
    /** How long an opened or closed view is held after READY before capturing and moving on. */
    private const val VIEW_NANOS = 4_000_000_000L
    /** Gives up on a phase that never becomes ready, so the run cannot hang. */
    private const val TIMEOUT_NANOS = 90_000_000_000L

    // Per-open phase timing ------------------------------------------------------------------
    private var phase: String? = null
    private var phaseIndex = 0
    private var phaseStartNs = 0L
    private var clickNs = 0L
    private var phaseFrames = 0
    private var gcCountAtStart = 0L
    private var gcMillisAtStart = 0L
    /** Set once a map frame has been drawn in the current phase; an open's READY waits on it. */
    private var loadedFrameDrawn = false
    private var readyNs = 0L
    private var baseDrawNs = 0L
    private var mapDrawNs = 0L

    private var mapDrawMaxNs = 0L
    private var mapDrawCount = 0
    // Drivers ----------------------------------------------------------------------------------
    private val cycles = System.getProperty("obnoria.maptest")?.toIntOrNull() ?: 0
    private var cycle = 0
    private var step = 0
    private var stepNs = 0L
    private var steadyLogged = false
    private var loadingCaptured = false

    /** `-Ddarkan.maptest.views=true`: tour each open map's views before closing. */
    private val views = System.getProperty("obnoria.maptest.views") == "true"
    private var viewStep = 0
    private fun ms(ns: Long): String = "%.1f".format(ns / 1_000_000.0)
    /**
     * Summed over all collectors. A negative count or time, meaning undefined, is treated as zero.
     */
    private fun gcTotals(): Pair<Long, Long> {
        var count = 0L
        var millis = 0L
        for (bean in ManagementFactory.getGarbageCollectorMXBeans()) {
            count += bean.collectionCount.coerceAtLeast(0L)
            millis += bean.collectionTime.coerceAtLeast(0L)
        }
        return count to millis
    }

    @JvmStatic
    fun log(message: String) {
        if (!enabled) return
        val since = if (phase != null) " +${ms(System.nanoTime() - phaseStartNs)}ms" else ""
        System.err.println("[MapTrace]$since $message")
    }

    /**
     * Resets every per-phase counter so READY, STEADY and VIEW figures cover only this phase.
     * phaseIndex keeps counting across phases.
     */
    private fun begin(name: String) {
        phase = name
        phaseIndex++
        phaseStartNs = System.nanoTime()
        phaseFrames = 0
        loadedFrameDrawn = false
        readyNs = 0L
        mapDrawNs = 0L
        baseDrawNs = 0L
        mapDrawMaxNs = 0L
        mapDrawCount = 0
        steadyLogged = false
        val (gcCount, gcMillis) = gcTotals()
        gcCountAtStart = gcCount
        gcMillisAtStart = gcMillis
        val runtime = Runtime.getRuntime()
        // Used heap in whole megabytes: the shift right by 20 divides by 1_048_576.
        val heapMb = (runtime.totalMemory() - runtime.freeMemory()) shr 20
        // clickNs stays zero until the first driver click, so a phase opened by hand omits the
        // click delta.
        val sinceClick = if (clickNs != 0L) " sinceClick=${ms(phaseStartNs - clickNs)}ms" else ""
        System.err.println(
            "[MapTrace] BEGIN $name#$phaseIndex toolkit=${PreferenceManager.preferences?.activeToolkit?.value} heapMb=$heapMb$sinceClick",
        )
    }

    private fun finish(what: String) {
        val now = System.nanoTime()
        readyNs = now
        val (gcCount, gcMillis) = gcTotals()
        val runtime = Runtime.getRuntime()
        val heapMb = (runtime.totalMemory() - runtime.freeMemory()) shr 20
        val click = if (clickNs != 0L) " fromClick=${ms(now - clickNs)}ms" else ""
        System.err.println(
            "[MapTrace] READY $what#$phaseIndex total=${ms(now - phaseStartNs)}ms$click " +
                "frames=$phaseFrames gc=${gcCount - gcCountAtStart}/${gcMillis - gcMillisAtStart}ms heapMb=$heapMb",
        )
    }

    @JvmStatic
    fun onOpenTop(interfaceId: Int, type: Int) {
        if (!enabled) return
        // An open takes priority. Any other interface replacing the world map as base window
        // counts as a close, and other opens start no phase.
        when {
            interfaceId == WORLD_MAP_INTERFACE -> begin("open")
            Client.BASE_WINDOW_ID == WORLD_MAP_INTERFACE -> begin("close")
        }
        log("IF_OPENTOP interface=$interfaceId type=$type")
    }

    @JvmStatic
    fun span(label: String, startNs: Long) {
        if (!enabled || phase == null) return
        val now = System.nanoTime()
        System.err.println("[MapTrace] +${ms(now - phaseStartNs)}ms $label took=${ms(now - startNs)}ms")
    }

    @JvmStatic
    fun onBaseDrawn(startNs: Long) {
        // Base draw time is only accumulated once the phase is ready, the same window as the map
        // draw figures it is averaged against.
        if (!enabled || readyNs == 0L) return
        baseDrawNs += System.nanoTime() - startNs
    }

    /** A map frame was drawn: marks the phase's first map frame and, once the phase is ready,
     *  feeds the STEADY and VIEW draw-time figures. */
    @JvmStatic
    fun onMapDrawn(startNs: Long) {
        if (!enabled) return
        val took = System.nanoTime() - startNs
        // Set on any map frame, even before READY, so an open cannot be marked ready before
        // something has actually been drawn.
        loadedFrameDrawn = true
        if (readyNs != 0L) {
            mapDrawNs += took
            mapDrawCount++
            if (took > mapDrawMaxNs) mapDrawMaxNs = took
        }
    }

    @JvmStatic
    fun onRedraw() {
        if (!enabled || phase == null) return
        phaseFrames++
        if (readyNs == 0L) {
            // Open is ready once the map is fully loaded and drawn; close once the game is back
            // in-game with no region load in progress.
            if (phase == "open" && Client.BASE_WINDOW_ID == WORLD_MAP_INTERFACE &&
                ComponentMinimap.mapAssetLoadingPercentage == 100 && loadedFrameDrawn
            ) {
                finish("open")
            } else if (phase == "close" && Client.BASE_WINDOW_ID != WORLD_MAP_INTERFACE &&
                Client.gameState == GameState.LOGGED_INGAME && Resource.mapRegionLoaderTask?.isLoadingRegion() != true
            ) {
                finish("close")
            }
            return
        }
        // One steady-state summary of the open map's draw times, 3.5s after READY.
        if (phase == "open" && !steadyLogged && mapDrawCount > 0 && System.nanoTime() - readyNs >= 3_500_000_000L) {
            steadyLogged = true
            System.err.println(
                "[MapTrace] STEADY open#$phaseIndex mapDraw avg=${ms(mapDrawNs / mapDrawCount)}ms " +
                    "max=${ms(mapDrawMaxNs)}ms base avg=${ms(baseDrawNs / mapDrawCount)}ms frames=$mapDrawCount " +
                    "zoom=${WorldMap.mapZoom}",
            )
        }
    }

    /** Logs a game state change that happens while a phase is still waiting for READY. */
    @JvmStatic
    fun onGameState(from: GameState, to: GameState) {
        // Only transitions during the loading window are of interest; once ready they are ignored.
        if (!enabled || phase == null || readyNs != 0L) return
        log("gameState $from -> $to")
    }

    // Driver ---------------------------------------------------------------------------------
    @JvmStatic
    fun tick(loggedInNs: Long) {
        // Driver runs only with a positive cycle count and after login; a non-numeric maptest
        // value gives zero cycles and turns the driver off.
        if (cycles <= 0 || loggedInNs == 0L) return
        val now = System.nanoTime()
        when (step) {
            0 -> if (now - loggedInNs >= SETTLE_NANOS) {
                System.err.println("[MapTrace] CAPTURE ingame-before")
                nextStep(now)
            }
            1 -> if (now - stepNs >= 1_500_000_000L) {
                clickNs = System.nanoTime()
                loadingCaptured = false
                Interface.ifOptionInteract(1, OPEN_BUTTON, -1, "")
                System.err.println("[MapTrace] CLICK open cycle=${cycle + 1}/$cycles")
                nextStep(now)
            }
            // The branches are checked in order, so once ready the loading capture and timeout no
            // longer apply. The views tour also bypasses the VIEW_NANOS hold.
            2 -> when {
                // Once the open is ready, either tour the views or hold for VIEW_NANOS, capture
                // and move on to the close click.
                phase == "open" && readyNs != 0L && views -> viewTour(now)
                phase == "open" && readyNs != 0L && now - readyNs >= VIEW_NANOS -> {
                    System.err.println("[MapTrace] CAPTURE map-open-${cycle + 1}")
                    nextStep(now)
                }
                // One capture while the map is still loading, 0.7s after the click.
                !loadingCaptured && readyNs == 0L && now - stepNs >= 700_000_000L -> {
                    loadingCaptured = true
                    System.err.println("[MapTrace] CAPTURE map-loading-${cycle + 1}")
                }
                now - stepNs >= TIMEOUT_NANOS -> timeout("open")
            }
            3 -> if (now - stepNs >= 1_500_000_000L) {
                clickNs = System.nanoTime()
                Interface.ifOptionInteract(1, CLOSE_BUTTON, -1, "")
                System.err.println("[MapTrace] CLICK close cycle=${cycle + 1}/$cycles")
                nextStep(now)
            }
            // A close that is never ready leads to the timeout, which jumps to the exit step.
            4 -> if (phase == "close" && readyNs != 0L && now - readyNs >= VIEW_NANOS) {
                System.err.println("[MapTrace] CAPTURE ingame-after-${cycle + 1}")
                cycle++
                if (cycle >= cycles) {
                    System.err.println("[MapTrace] DONE")
                    step = 5
                    // The 2s delay in step 5 gives the last capture time to be taken before exit.
                    stepNs = now // exit follows after a short delay
                } else {
                    step = 1
                    stepNs = now
                }
            } else if (now - stepNs >= TIMEOUT_NANOS) timeout("close")
            5 -> if (now - stepNs >= 2_000_000_000L) System.exit(0)
        }
    }

    /** Steps one open map through a fixed set of views, logging each view's draw cost and a
     *  CAPTURE marker, then moves on to the close click. */
    private fun viewTour(now: Long) {
        val since = now - readyNs
        val n = cycle + 1
        when {
            // Each view's thresholds are measured from READY, not from the previous view, so views
            // are roughly 1.5 to 2 seconds apart.
            viewStep == 0 && since >= 1_000_000_000L -> {
                // Resetting the draw counters here means each VIEW line covers only the view that
                // was just shown.
                stats("default")
                // Fixed centre point so the following captures share a centre.
                centreOn(3222, 3218)
                viewStep++
            }
            viewStep == 1 && since >= 2_500_000_000L -> {
                stats("fixed")
                System.err.println("[MapTrace] CAPTURE map-fixed-$n")
                WorldMap.requestedMapZoom = 8f // zoom 100, same centre
                viewStep++
            }
            viewStep == 2 && since >= 4_500_000_000L -> {
                stats("zoom100")
                System.err.println("[MapTrace] CAPTURE map-zoom100-$n")
                // Only the X centre moves; 120 is in the same units as mapCenterX.
                WorldMapDisplay.setMapCenterX(WorldMapDisplay.mapCenterX + 120) // pan
                viewStep++
            }
            viewStep == 3 && since >= 6_000_000_000L -> {
                stats("pan")
                System.err.println("[MapTrace] CAPTURE map-pan-$n")
                WorldMap.requestedMapZoom = 6f // zoom 75
                centreOn(3222, 3218)
                viewStep++
            }
            viewStep == 4 && since >= 7_500_000_000L -> {
                stats("back")
                System.err.println("[MapTrace] CAPTURE map-open-$n")
                // Reset so the next cycle's open starts the views from the beginning.
                viewStep = 0
                nextStep(now) // close button
            }
        }
    }

    /** Centres the world map on a game tile, as the tour's `:x:y` fields do. */
    private fun centreOn(gameX: Int, gameY: Int) {
        val anchor = WorldMap.staticElement ?: return
        val out = IntArray(3)
        // The return value is ignored, so an unmapped tile centres on whatever the array holds
        // (zeros).
        anchor.gameToMapCoords(gameX, gameY, out)
        WorldMapDisplay.setMapCenterX(out[1] - WorldMap.mapSquareAbsX)
        WorldMapDisplay.setMapCenterY(out[2] - WorldMap.mapSquareAbsY)
    }

    private fun stats(label: String) {
        if (mapDrawCount > 0) {
            System.err.println(
                "[MapTrace] VIEW $label#$phaseIndex mapDraw avg=${ms(mapDrawNs / mapDrawCount)}ms " +
                    "max=${ms(mapDrawMaxNs)}ms base avg=${ms(baseDrawNs / mapDrawCount)}ms " +
                    "frames=$mapDrawCount zoom=${WorldMap.mapZoom}",
            )
        }
        mapDrawNs = 0L
        baseDrawNs = 0L
        mapDrawMaxNs = 0L
        mapDrawCount = 0
    }

    private fun nextStep(now: Long) {
        step++
        stepNs = now
    }

    /**
     * Skips any remaining cycles and goes straight to the delayed exit.
     */
    private fun timeout(what: String) {
        System.err.println(
            "[MapTrace] TIMEOUT $what phase=$phase base=${Client.BASE_WINDOW_ID} state=${Client.gameState} " +
                "pct=${ComponentMinimap.mapAssetLoadingPercentage}",
        )
        step = 5
        stepNs = System.nanoTime()
    }
}
