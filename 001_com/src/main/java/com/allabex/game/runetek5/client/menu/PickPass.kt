package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.RenderedEntity
import com.allabex.game.runetek5.entity.SceneGraphEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * Pick-pass governance and instrumentation.
 *
 * System properties:
 *  - `ui.pickpass`   (default `light`): `legacy` turns the light pick path off.
 *  - `ui.pickdiag`   : per-pass timing and resident/built/fallback/memo
 *                    counters to stderr.
 *  - `ui.pickverify` : every 25th pass probes a grid of points in the game
 *                    area with both the light and the legacy path and
 *                    reports mismatches, plus a shadow probe with fallback
 *                    forced whose hits missing from the legacy result are
 *                    counted as false hits.
 */
internal object PickPass {
    /** The light pick path is on unless `ui.pickpass` is `legacy`. */
    @JvmField
    val LIGHT = "legacy" != System.getProperty("ui.pickpass", "light").trim().lowercase()

    /** Build time allowed per pass. */
    const val BUILD_BUDGET_NANOS = 1_000_000L
    /**
     * Any value but "false", case-insensitive, turns diagnostics on; an unset property leaves them
     * off.
     */
    private val DIAG = (System.getProperty("ui.pickdiag")?.let { !it.equals("false", true) }) ?: false
    private val VERIFY = (System.getProperty("ui.pickverify")?.let { !it.equals("false", true) }) ?: false

    /** Set while a verify probe runs through the legacy path. */
    private var legacyProbe = false

    /** Set while the verifier's shadow probe forces fallback. */
    private var fallbackProbe = false
    private var verifying = false
    private var verifyCounter = 0
    private var verifyPoints = 0
    private var verifyHits = 0
    private var verifyMismatches = 0
    private var verifyFallbackPoints = 0
    private var verifyFallbackFalseHits = 0
    private var verifyLastReport = 0L
    private var owner: Thread? = null
    private var buildNanos = 0L

    // Counters reported and reset by end() under ui.pickdiag.
    @JvmField
    var residentPicks = 0

    @JvmField
    var builtPicks = 0

    @JvmField
    var fallbacks = 0

    @JvmField
    var memoHits = 0
    private var passes = 0
    private var worstNanos = 0L
    private var totalNanos = 0L
    private var lastReport = 0L

    /** True while the light path is on, no legacy probe is running and the
     *  current thread owns the pass. */
    @JvmStatic
    fun active() = LIGHT && !legacyProbe && owner === Thread.currentThread()

    /** Whether another pick may be built: never while fallback is forced;
     *  otherwise always while verifying or outside an active pass, and within
     *  an active pass only while the build budget lasts. */
    @JvmStatic
    fun mayBuild(): Boolean = !fallbackProbe && (verifying || !active() || buildNanos < BUILD_BUDGET_NANOS)

    /** True while the verifier's shadow probe forces fallback. */
    @JvmStatic
    fun forcedFallback(): Boolean = fallbackProbe

    /** Charges build time against the pass budget and counts the built pick. */
    @JvmStatic
    fun charge(nanos: Long) {
        // Built time accumulates until begin resets it, so mayBuild refuses further builds in the
        // pass once one millisecond is spent.
        buildNanos += nanos
        builtPicks++
    }

    internal fun begin() {
        // Ownership ties active to the thread running the pass; end clears it so other threads
        // never see an active pass.
        owner = Thread.currentThread()
        buildNanos = 0L
    }

    /** Verifier, run every 25th call: compares light and legacy hits on a
     *  grid of points in the game area and runs the forced-fallback shadow
     *  probe, reporting the totals to stderr at most every five seconds. */
    internal fun verify(toolkit: AbstractToolkit) {
        if (!VERIFY || !LIGHT) return
        verifyCounter++
        if (verifyCounter % 25 != 0) return
        val region = Resource.mapRegion ?: return
        val scene = region.scene ?: return
        val me = PlayerUpdate.MY_PLAYER ?: return
        // Entities are copied so every probe of this run sees the same list.
        val entities = ArrayList(scene.interactiveEntities.entities)
        verifying = true
        try {
            // Eight columns by five rows of interior points; for a 900 wide area the columns fall
            // at 100, 200 up to 800 past viewportX.
            for (gx in 1 until 9) {
                for (gy in 1 until 6) {
                    val x = MiniMenu.viewportX + Camera.gameAreaWidth * gx / 9
                    val y = MiniMenu.viewportY + Camera.gameAreaHeight * gy / 6
                    val light = probe(entities, toolkit, me, x, y, false)
                    val legacy = probe(entities, toolkit, me, x, y, true)
                    verifyPoints++
                    verifyHits += legacy.size
                    // Compared in order, by reference identity.
                    val sameOrder = light.size == legacy.size && light.indices.all { light[it] === legacy[it] }
                    if (!sameOrder) {
                        verifyMismatches++
                        if (verifyMismatches <= 20) {
                            System.err.println(
                                String.format("[PickVerify] mismatch at %d,%d light=%s legacy=%s", x, y, describe(light), describe(legacy)),
                            )
                        }
                    }
                    // Shadow probe with fallback forced: any hit the legacy
                    // probe lacks is a false hit. The fallback counter is
                    // restored so the shadow does not show up in diagnostics.
                    val fallbacksBefore = fallbacks
                    val faint: List<SceneGraphEntity>
                    fallbackProbe = true
                    try {
                        faint = probe(entities, toolkit, me, x, y, false)
                    } finally {
                        fallbackProbe = false
                    }
                    // A point counts as a fallback point only if the shadow probe actually fell
                    // back at least once.
                    if (fallbacks != fallbacksBefore) {
                        verifyFallbackPoints++
                    }
                    fallbacks = fallbacksBefore
                    if (faint.any { hit -> legacy.none { it === hit } }) {
                        verifyFallbackFalseHits++
                        if (verifyFallbackFalseHits <= 20) {
                            System.err.println(
                                String.format(
                                    "[PickVerify] fallback false hit at %d,%d fallback=%s legacy=%s",
                                    x,
                                    y,
                                    describe(faint),
                                    describe(legacy),
                                ),
                            )
                        }
                    }
                }
            }
        } finally {
            // Flags are cleared even on exception so later passes are not stuck on the legacy or
            // fallback path.
            verifying = false
            legacyProbe = false
            fallbackProbe = false
        }
        val now = System.nanoTime()
        if (now - verifyLastReport > 5_000_000_000L) {
            verifyLastReport = now
            System.err.println(
                String.format(
                    "[PickVerify] points=%d hits=%d mismatches=%d fallbackPoints=%d fallbackFalseHits=%d",
                    verifyPoints,
                    verifyHits,
                    verifyMismatches,
                    verifyFallbackPoints,
                    verifyFallbackFalseHits,
                ),
            )
        }
    }

    private fun probe(
        entities: List<RenderedEntity>,
        toolkit: AbstractToolkit,
        me: PlayerEntity,
        x: Int,
        y: Int,
        legacy: Boolean,
    ): List<SceneGraphEntity> {
        // Set per probe so active reports false during a legacy probe and hovered takes the legacy
        // path.
        legacyProbe = legacy
        val hits = ArrayList<SceneGraphEntity>()
        for (reference in entities) {
            val entity = reference.entity ?: continue
            // Hits are kept only on the local player's plane unless an alternate game is being
            // played.
            if ((Client.playingAltGame || entity.plane == me.plane) && reference.hovered(toolkit, x, y)) {
                hits.add(entity)
            }
        }
        legacyProbe = false
        return hits
    }

    private fun describe(hits: List<SceneGraphEntity>) =
        hits.joinToString(",", "[", "]") { e -> e.javaClass.simpleName + if (e is GameObject) ":" + e.id else "" }

    internal fun end(elapsed: Long) {
        owner = null
        // The owner is released even when diagnostics are off, before the early return.
        if (!DIAG) return
        passes++
        totalNanos += elapsed
        if (elapsed > worstNanos) worstNanos = elapsed
        // Any pass above 4 ms is reported at once, together with the share spent building.
        if (elapsed > 4_000_000L) {
            System.err.println(
                String.format("[Pick] slow pass %.2fms builds=%.2fms", elapsed / 1e6, buildNanos / 1e6),
            )
        }
        val now = System.nanoTime()
        // Totals are printed at most every five seconds, then counters reset so each report covers
        // one window.
        if (now - lastReport > 5_000_000_000L) {
            lastReport = now
            System.err.println(
                String.format(
                    "[Pick] light=%b passes=%d mean=%.3fms worst=%.2fms resident=%d built=%d fallback=%d memo=%d",
                    LIGHT,
                    passes,
                    if (passes > 0) totalNanos / 1e6 / passes else 0.0,
                    worstNanos / 1e6,
                    residentPicks,
                    builtPicks,
                    fallbacks,
                    memoHits,
                ),
            )
            passes = 0
            totalNanos = 0L
            worstNanos = 0L
            residentPicks = 0
            builtPicks = 0
            fallbacks = 0
            memoHits = 0
        }
    }
}
