package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.staticelements.StaticElementTypeList
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.HelveticaFont
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

/**
 * Speed-up for the world map: build its heavy content off-thread before the window opens, trim the
 * per-frame warm-up cost, and re-open instantly on the last map shown.
 */
object WorldMapSpeed {
    private val legacySoftwareMap: Boolean = System.getProperty("obnoria.worldmap.software") == "true"
    private val prefetchEnabled: Boolean = System.getProperty("obnoria.worldmap.prefetch") != "false"

    /**
     * Caps one build-stage slice at 40,000,000 ns, i.e. 40 ms of work per call while the map is
     * open in place.
     */
    private val STAGE_BUDGET_NANOS: Long = 40_000_000L
    /**
     * The prefetch waits 5,000,000,000 ns, i.e. 5 s of continuous LOGGED_INGAME state, before
     * choosing a map.
     */
    private val PREFETCH_DELAY_NANOS: Long = 5_000_000_000L
    private const val FONT_COUNT: Int = 8

    // Point sizes of the eight Helvetica fonts the map uses.
    private val FONT_SIZES: IntArray = intArrayOf(11, 12, 14, 17, 19, 22, 26, 30)

    /** Set while the map is open in place; [closeInPlace] clears it. */
    @JvmField
    var openInPlace: Boolean = false

    /** Draw the map directly on the game-canvas GL default (ModernGL only); false = off-screen software. */
    @JvmStatic
    fun drawsInPlace(): Boolean = !legacySoftwareMap && Renderers.activeToolkit is ModernGLToolkit

    /** Time budget for one slice of build-stage work; zero unless the map is open in place. */
    @JvmStatic
    fun stageBudgetNanos(): Long = if (openInPlace) STAGE_BUDGET_NANOS else 0L

    /** The map parked by [keepLoadedMap] or a finished prefetch, for [restore]. */
    private var keptElementId: Int = -1
    private val keptCategories: NodeCollection = NodeCollection()
    private var keptStaticElements: StaticElements? = null
    private var keptFonts: Array<HelveticaFont?>? = null
    private var keptOverview: NativeSprite? = null
    private var keptToolkit: AbstractToolkit? = null

    private enum class Prefetch { IDLE, FETCHING, DECODING, FONTS, DONE }

    private var prefetch: Prefetch = Prefetch.IDLE
    private var ingameSinceNs: Long = 0L
    private var prefetchElement: WorldMapElement? = null
    private var prefetchThread: Thread? = null
    private var prefetchStartNs: Long = 0L

    /** Categories the prefetch thread fills; moved into the parked map once published. */
    private val prefetchCategories: NodeCollection = NodeCollection()

    @Volatile private var prefetchStaticElements: StaticElements? = null
    @Volatile private var prefetchFailure: Throwable? = null
    private val prefetchFonts: Array<HelveticaFont?> = arrayOfNulls(FONT_COUNT)
    private var prefetchFontToolkit: AbstractToolkit? = null

    /** Park the freshly-built map so a [restore] for this element can skip the rebuild. */
    @JvmStatic
    fun keepLoadedMap() {
        val element = WorldMap.staticElement ?: return
        // Only a fully loaded map (100%) is parked; a partial build would restore with gaps.
        if (legacySoftwareMap || ComponentMinimap.mapAssetLoadingPercentage < 100) {
            return
        }
        // Any earlier parked map or prefetch result is dropped first, so only one map is ever
        // parked.
        clearKept()
        // Transfers rather than copies the categories, so the live collection is left empty until
        // restore moves them back.
        WorldMap.worldMapCategories.transferAllTo(keptCategories)
        keptStaticElements = WorldMap.staticElements
        keptFonts = arrayOf(
            Resource.helvetica11Font,
            Resource.helvetica12Font,
            Resource.helvetica14Font,
            Resource.helvetica17Font,
            Resource.helvetica19Font,
            Resource.helvetica22Font,
            Resource.helvetica26Font,
            Resource.helvetica30Font,
        )
        keptOverview = ComponentMinimap.worldMapOverviewSprite
        // Fonts and the overview sprite belong to this toolkit; restore reuses them only if the
        // same toolkit is still active.
        keptToolkit = Renderers.activeToolkit
        keptElementId = element.elementId
        WorldMapTrace.log("kept map element=${element.elementId} categories=${keptCategories.size()}")
    }

    /** True while a map is parked for an instant re-open on the next world map open. */
    @JvmStatic
    fun holdsKeep(): Boolean = keptElementId != -1

    /** True when the parked map is for this element. */
    @JvmStatic
    fun keeps(elementId: Int): Boolean = keptElementId == elementId

    /** Drop everything staged or parked so the next open builds the map normally. */
    @JvmStatic
    fun forget() {
        // Joins a running decode first, so the thread never fills prefetchCategories while the
        // parked map is being cleared.
        awaitPrefetch()
        clearKept()
    }

    /** End of session: drop the parked map, release the generated map art and reset the prefetch. */
    @JvmStatic
    fun endSession() {
        forget()
        WorldMapHd.release()
        SanctumWorldMapArt.release()
        prefetch = Prefetch.IDLE
        ingameSinceNs = 0L
    }

    private fun clearKept() {
        keptElementId = -1
        keptCategories.remove_all()
        keptStaticElements = null
        keptFonts = null
        keptOverview = null
        keptToolkit = null
    }

    /** Re-seat the parked map for [elementId]. Returns the percentage to continue loading at, or -1 on a miss. */
    @JvmStatic
    fun restore(elementId: Int): Int {
        // A finished or running prefetch is published into the parked slots first, so it can
        // satisfy this restore.
        awaitPrefetch()
        // A miss also happens when the colour tables are null, since the parked data is reused on
        // top of them.
        if (keptElementId != elementId || WorldMap.underlayRgbColors == null
            || WorldMap.overlayFloorColors == null) {
            return -1
        }
        // Clears whatever the live map held so the parked categories are not merged into stale
        // ones.
        WorldMap.worldMapCategories.remove_all()
        keptCategories.transferAllTo(WorldMap.worldMapCategories)
        WorldMap.staticElements = keptStaticElements
        val pct: Int
        val fonts = keptFonts
        // Fonts are reused only when all eight exist and were built for the current toolkit;
        // otherwise loading resumes at 70% to rebuild them.
        if (keptToolkit != null && keptToolkit === Renderers.activeToolkit && fonts != null && fonts.all { it != null }) {
            Resource.helvetica11Font = fonts[0]
            Resource.helvetica12Font = fonts[1]
            Resource.helvetica14Font = fonts[2]
            Resource.helvetica17Font = fonts[3]
            Resource.helvetica19Font = fonts[4]
            Resource.helvetica22Font = fonts[5]
            Resource.helvetica26Font = fonts[6]
            Resource.helvetica30Font = fonts[7]
            ComponentMinimap.worldMapOverviewSprite = keptOverview
            pct = 100
        } else {
            pct = 70
        }
        // Ownership of the parked data has moved to WorldMap, so the parked copy is released and a
        // second restore misses.
        clearKept()
        WorldMapTrace.log("restored map element=$elementId continuing at $pct%")
        return pct
    }

    /** Leave an in-place map: clears the flag and resets the world map caches. False if it was not open in place. */
    @JvmStatic
    fun closeInPlace(): Boolean {
        if (!openInPlace) {
            return false
        }
        openInPlace = false
        // Called only when the map really was open in place, so the caches are not reset twice.
        GraphicsCache.resetWorldmapCaches(false)
        return true
    }

    /** Advance the background map prefetch by one step. */
    @JvmStatic
    fun tick() {
        // DONE is final until endSession resets it to IDLE, so at most one prefetch runs per
        // session.
        if (!prefetchEnabled || prefetch == Prefetch.DONE || !drawsInPlace()) {
            return
        }
        if (Client.gameState != GameState.LOGGED_INGAME) {
            // Leaving the game restarts the 5 s delay count from the next in-game tick.
            ingameSinceNs = 0
            return
        }
        val now = System.nanoTime()
        if (ingameSinceNs == 0L) {
            // Zero means "not timed yet"; the first in-game tick starts the count.
            ingameSinceNs = now
        }
        when (prefetch) {
            Prefetch.IDLE -> {
                // Only start with no map parked, or with the Sanctum map (element 1000) parked.
                val keptSanctum = keptElementId == 1000
                // Skips while the delay is running, while a real map build is active, or while a
                // non-Sanctum map is already parked.
                if (now - ingameSinceNs < PREFETCH_DELAY_NANOS
                    || WorldMap.staticElement != null
                    || (keptElementId != -1 && !keptSanctum)) {
                    return
                }
                val mapRegionLoaderTask = Resource.mapRegionLoaderTask
                // Waits for the region to finish loading so the player position maps to the right
                // element.
                if (mapRegionLoaderTask != null && mapRegionLoaderTask.isLoadingRegion) {
                    return
                }
                val element = playerMap() ?: run {
                    // No player or no map under the player ends prefetching for this session.
                    prefetch = Prefetch.DONE
                    return
                }
                // Sanctum maps are never prefetched.
                if (SanctumMapArea.isSanctum(element)) {
                    // State stays IDLE, so the check repeats each tick and may pick a map once the
                    // player leaves the Sanctum area.
                    return
                }
                if (keptSanctum) {
                    // Drop the parked Sanctum map and its art before prefetching another map.
                    clearKept()
                    SanctumWorldMapArt.release()
                }
                prefetchElement = element
                prefetchStartNs = now
                prefetch = Prefetch.FETCHING
            }
            Prefetch.FETCHING -> {
                // A real build may have started meanwhile; never prefetch around it.
                if (WorldMap.staticElement != null) {
                    prefetch = Prefetch.DONE
                    return
                }
                val element = prefetchElement!!
                val resource = WorldMap.MAP_AREA_RESOURCE!!
                // Stays in FETCHING until the tile data file is cached, so the thread never blocks
                // on a download.
                if (!resource.isCached(element.filenamePrefix)) {
                    return
                }
                val staticName = element.filenamePrefix + "_staticelements"
                // The static-elements file is optional; it is waited for only if it exists.
                if (resource.validFile(staticName) && !resource.isCached(staticName)) {
                    return
                }
                startDecode(element)
            }
            Prefetch.DECODING -> {
                val thread = prefetchThread
                if (thread != null && thread.isAlive) {
                    return
                }
                // The thread has finished, so the reference is dropped.
                thread?.let { prefetchThread = null }
                if (prefetchFailure != null) {
                    // Drop the partial result and stop prefetching.
                    System.err.println("[WorldMapSpeed] background map decode failed: " + prefetchFailure)
                    prefetchCategories.remove_all()
                    prefetch = Prefetch.DONE
                    return
                }
                val element = prefetchElement!!
                WorldMapTrace.log("prefetch decoded element=${element.elementId} in ${(System.nanoTime() - prefetchStartNs) / 1_000_000} ms")
                prefetchFonts.fill(null)
                // Records the toolkit the fonts are built for; a toolkit change in FONTS restarts
                // the font builds.
                prefetchFontToolkit = Renderers.activeToolkit
                prefetch = Prefetch.FONTS
            }
            Prefetch.FONTS -> {
                // One font per tick, all built for the same toolkit; restore checks the pairing.
                val toolkit = Renderers.activeToolkit ?: return
                if (toolkit !== prefetchFontToolkit) {
                    // Fonts built for an older toolkit cannot be mixed in, so all eight are built
                    // again.
                    prefetchFonts.fill(null)
                    prefetchFontToolkit = toolkit
                }
                val next = prefetchFonts.indexOfFirst { it == null }
                if (next >= 0) {
                    // Index next matches FONT_SIZES, so slot 0 is size 11 and slot 7 is size 30,
                    // the same order restore assigns them.
                    prefetchFonts[next] = HelveticaFont(toolkit, FONT_SIZES[next], GameShell.gameCanvas!!)
                }
                if (prefetchFonts.all { it != null }) {
                    publishPrefetch(true)
                }
            }
            Prefetch.DONE -> {}
        }
    }

    /** The world map element under the local player. */
    private fun playerMap(): WorldMapElement? {
        val player = PlayerUpdate.MY_PLAYER ?: return null
        val absolute = player.absolutePosition.coords
        val mapRegion = Resource.mapRegion!!
        val base = mapRegion.baseCoordinates
        // Shifting right by 9 divides by 512 to get tile units, which the region base then
        // offsets; for example 5120 becomes 10 plus base.x.
        val x = (absolute.x.toInt() shr 9) + base.x
        val y = (absolute.z.toInt() shr 9) + base.y
        return WorldMap.getMapDef(x, y)
    }

    private fun startDecode(element: WorldMapElement) {
        // Any parked map is dropped because the WorldMap state below is about to be reinitialised
        // for this element.
        clearKept()
        WorldMapDisplay.sizeMap(element)
        WorldMap.initialize()
        // The palette is rolled here; the thread only gets the resulting hue and lightness.
        WorldMapDisplay.randomisePalette(TypeLists.MATERIALS!!)
        prefetchCategories.remove_all()
        prefetchStaticElements = null
        prefetchFailure = null
        // These values are captured on the calling thread and passed in, so the thread never reads
        // the randomisation fields itself.
        val hue = WorldMap.hueRandomisation
        val lightness = WorldMap.lightnessRandomisation
        // Read once here so the thread uses the membership value from when the decode started.
        val member = Client.memberWorld
        val thread = Thread({
            try {
                WorldMap.loadMapTileData(element, hue, lightness, prefetchCategories)
                val resource = WorldMap.MAP_AREA_RESOURCE!!
                val staticName = element.filenamePrefix + "_staticelements"
                val elements = if (resource.validFile(staticName)) {
                    StaticElementTypeList.list(resource, staticName, member)
                } else {
                    // With no static-elements file, an empty list is used so categories can still
                    // be loaded.
                    StaticElements(0)
                }
                WorldMap.loadWorldMapCategories(element, elements, prefetchCategories)
                // Written last, after the categories are filled; the field is volatile, so a
                // reader that sees it also sees the filled categories.
                prefetchStaticElements = elements
            } catch (t: Throwable) {
                // Any throwable is kept for the ticking thread, which drops the partial
                // categories.
                prefetchFailure = t
            }
        }, "worldmap-prefetch")
        // Daemon, so an unfinished decode never keeps the process alive.
        thread.isDaemon = true
        thread.priority = Thread.NORM_PRIORITY - 1
        prefetchThread = thread
        prefetch = Prefetch.DECODING
        thread.start()
        WorldMapTrace.log("prefetch started element=${element.elementId}")
    }

    private fun awaitPrefetch() {
        // Only DECODING and FONTS have results in progress; other states have nothing to wait for
        // or publish.
        if (prefetch != Prefetch.DECODING && prefetch != Prefetch.FONTS) {
            return
        }
        prefetchThread?.let {
            val waitStart = System.nanoTime()
            // Blocks the caller until the decode ends; can take as long as the remaining decode.
            it.join()
            prefetchThread = null
            WorldMapTrace.log("waited ${(System.nanoTime() - waitStart) / 1_000_000} ms for the background map decode")
        }
        if (prefetchFailure != null) {
            prefetchCategories.remove_all()
            prefetch = Prefetch.DONE
            return
        }
        // Partly built or stale-toolkit fonts are discarded, and restore then resumes at 70%
        // instead of 100%.
        val withFonts = prefetch == Prefetch.FONTS && prefetchFonts.all { it != null }
            && prefetchFontToolkit === Renderers.activeToolkit
        publishPrefetch(withFonts)
    }

    private fun publishPrefetch(withFonts: Boolean) {
        // Null only when no prefetch was ever started.
        val element = prefetchElement ?: return
        clearKept()
        keptElementId = element.elementId
        prefetchCategories.transferAllTo(keptCategories)
        keptStaticElements = prefetchStaticElements
        if (withFonts) {
            // Copied because prefetchFonts is cleared on the next line.
            keptFonts = prefetchFonts.copyOf()
            keptToolkit = prefetchFontToolkit
        }
        prefetchFonts.fill(null)
        prefetchFontToolkit = null
        prefetch = Prefetch.DONE
        WorldMapTrace.log("prefetch ready element=${element.elementId} fonts=$withFonts categories=${keptCategories.size()}")
    }
}
