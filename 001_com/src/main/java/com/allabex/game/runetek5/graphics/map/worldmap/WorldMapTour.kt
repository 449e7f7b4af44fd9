package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import kotlin.jvm.JvmStatic

/**
 * Unattended tour of the world map. Enabled with `-Dworldmap.tour=` followed by
 * `|`-separated stops, each `label:zoomLevel:centreX:centreY:mode` (mode `classic` turns the HD
 * renderer off, anything else turns it on). On each stop it applies the renderer toggle, centres the
 * map on the given game coordinate and zooms, waits [waitNanos] (`-Dworldmap.tourwait=` seconds,
 * default 4) and reports frame times, then advances. After the last stop the JVM exits.
 */
object WorldMapTour {

    private class Stop(val label: String, val zoom: Float, val x: Int, val y: Int, val hd: Boolean)

    /**
     * Parsed once on first use; later changes to the system property are ignored. Malformed stops
     * are dropped silently, so a spec with no valid stop leaves the tour off.
     */
    private val stops: List<Stop> by lazy {
        val spec = System.getProperty("worldmap.tour") ?: return@lazy emptyList()
        spec.split('|').mapNotNull { stop ->
            val p = stop.split(':').map(String::trim)
            if (p.size < 5) return@mapNotNull null
            // Only these five zoom labels are accepted; each maps to a zoom factor equal to label
            // * 8 / 100 rounded down (37 -> 3, 200 -> 16). Any other label drops the stop.
            val zoom = when (p[1]) {
                "37" -> 3f; "50" -> 4f; "75" -> 6f; "100" -> 8f; "200" -> 16f; else -> return@mapNotNull null
            }
            val cx = p[2].toIntOrNull() ?: return@mapNotNull null
            val cy = p[3].toIntOrNull() ?: return@mapNotNull null
            // The renderer flag is true unless the mode is exactly "classic" in any case, so a
            // typo in the mode still selects HD.
            Stop(p[0], zoom, cx, cy, !p[4].equals("classic", ignoreCase = true))
        }
    }
    /**
     * Seconds are fractional: "1.5" gives 1_500_000_000 ns. A missing or unparseable value falls
     * back to 4 seconds.
     */
    private val waitNanos: Long by lazy {
        ((System.getProperty("worldmap.tourwait")?.toDoubleOrNull() ?: 4.0) * 1_000_000_000L).toLong()
    }
    private const val SETTLE_NANOS = 3_000_000_000L // wait after the map loads before the first stop
    private const val STATS_NANOS = 2_000_000_000L // frames are sampled during the last this much of each stop's wait
    private const val CAPTURE_NANOS = 2_500_000_000L // hold after a stop's report before moving on

    private var loadedNs = 0L
    private var index = -1 // -1 = waiting for full load
    private var stopNs = 0L
    private var announced = false // this stop's STOP line emitted
    private var lastFrameNs = 0L
    private val frameMs = ArrayList<Float>()
    private val renderMs = ArrayList<Float>()

    @JvmStatic
    fun onFrame(renderNanos: Long) {
        val all = stops
        // Nothing runs, not even the settle timer, until every map asset has loaded, so the settle
        // wait counts from full load.
        if (all.isEmpty() || ComponentMinimap.mapAssetLoadingPercentage < 100) return
        val now = System.nanoTime()
        if (loadedNs == 0L) {
            loadedNs = now
            System.err.println("[WorldMapTour] map loaded; ${WorldMapHd.decodeStats()}")
        }
        // Samples only the final STATS_NANOS of a stop's wait, after the zoom and pan have
        // settled. If waitNanos is below STATS_NANOS the whole wait is sampled.
        if (index >= 0 && !announced && now - stopNs >= waitNanos - STATS_NANOS) {
            // The first frame after a stop starts has no previous timestamp only at the very first
            // sample of the run; afterwards it measures from the last frame seen.
            if (lastFrameNs != 0L) frameMs.add((now - lastFrameNs) / 1_000_000f)
            renderMs.add(renderNanos / 1_000_000f)
        }
        lastFrameNs = now

        if (index < 0) {
            if (now - loadedNs >= SETTLE_NANOS) start(0, now)
            return
        }
        // After DONE the index equals the stop count, so frames arriving before the JVM exits do
        // nothing.
        if (index >= all.size) return
        val stop = all[index]
        if (!announced && now - stopNs >= waitNanos) {
            announced = true
            System.err.println(
                "[WorldMapTour] STOP ${index + 1}/${all.size} ${stop.label} zoom=${stop.zoom} hd=${WorldMapHd.isActive()} " +
                    "frame ${stats(frameMs)} | renderMap ${stats(renderMs)} | fps=${GameShell.FPS} | ${WorldMapHd.decodeStats()}",
            )
        }
        // The report and the move to the next stop are separate steps, so the view stays still for
        // CAPTURE_NANOS after the STOP line.
        if (announced && now - stopNs >= waitNanos + CAPTURE_NANOS) {
            if (index + 1 < all.size) start(index + 1, now) else {
                index = all.size
                System.err.println("[WorldMapTour] DONE")
                System.exit(0)
            }
        }
    }

    private fun start(next: Int, now: Long) {
        // Clearing the samples here keeps each stop's figures from mixing with the previous
        // stop's.
        index = next; stopNs = now; announced = false
        frameMs.clear(); renderMs.clear()
        val stop = stops[next]
        WorldMapHd.enabled = stop.hd
        WorldMap.requestedMapZoom = stop.zoom
        WorldMap.mapZoom = stop.zoom
        // Centre the map on (x, y): offset the map-square centre so that point is the view centre.
        val anchor = WorldMap.staticElement
        val out = IntArray(3)
        // If there is no anchor or the coordinate does not map, only zoom and renderer change and
        // the previous centre is kept.
        if (anchor != null && anchor.gameToMapCoords(stop.x, stop.y, out)) {
            WorldMapDisplay.setMapCenterX(out[1] - WorldMap.mapSquareAbsX)
            WorldMapDisplay.setMapCenterY(out[2] - WorldMap.mapSquareAbsY)
        }
        System.err.println("[WorldMapTour] GO ${next + 1}/${stops.size} ${stop.label}")
    }

    private fun stats(values: List<Float>): String {
        if (values.isEmpty()) return "n=0"
        val sorted = values.sorted()
        // The p95 index is rounded down: with 10 samples it is index 8, the second-highest value.
        return "n=%d avg=%.2fms p50=%.2f p95=%.2f max=%.1f".format(
            sorted.size, sorted.average(),
            sorted[(sorted.size - 1) / 2], sorted[((sorted.size - 1) * 0.95).toInt()], sorted.last(),
        )
    }
}
