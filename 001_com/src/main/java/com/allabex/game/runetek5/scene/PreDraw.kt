package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.gameobject.AnimatedGroundDecoration
import com.allabex.game.runetek5.entity.gameobject.AnimatedInteractiveObject
import com.allabex.game.runetek5.entity.gameobject.AnimatedWall
import com.allabex.game.runetek5.entity.gameobject.AnimatedWallDecoration
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.gl.GlShadowMap as ShadowMapperGL
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

object PreDraw {

    /** Default on; -Drender.predraw=off (or false) disables pre-drawing. */
    @JvmField
    val ENABLED = System.getProperty("render.predraw")
        ?.trim()?.lowercase()?.let { it != "off" && it != "false" } ?: true

    /** Game-frame budget in ns (-Drender.predrawms, default 2ms). */
    @JvmField
    val GAME_BUDGET_NS = ((System.getProperty("render.predrawms")?.toDoubleOrNull()
        ?: 2.0) * 1_000_000.0).toLong()

    @JvmField
    val DIAG = System.getProperty("render.predrawdiag") != null
            || System.getProperty("render.swapdiag") != null
            || System.getProperty("render.predictdiag") != null
            || System.getProperty("render.streamdiag") != null

    /** Once this many animated bases have been built, prepareParked stops
     *  (-Drender.predrawbases, default 1000). */
    private val MAX_BASES = System.getProperty("render.predrawbases")?.toIntOrNull() ?: 1000

    /** One-line result of the last prepareParked. */
    @JvmField
    @Volatile
    var lastSummary: String = ""

    // Cross-frame game-side state, reset per region serial.
    private var gameSerial = -1
    private var shadowPlanes = -1
    private var shadowWhy = ""
    private var shadowPlane = 0
    private var shadowsDone = false
    private var shadowNs = 0L
    private var shadowSlices = 0
    private var shadowMaxSliceNs = 0L
    // Every mapper warmed during the current serial.
    private val warmedMappers = ArrayList<ShadowMapperGL>(4)
    private var standbySettled = false

    /** System.nanoTime() of the last gameStep called without noStandby. */
    @JvmField
    var lastGameStepNs = 0L

    /**
     * Prewarms the scene's floor owners, then the bases of its animated objects,
     * tile by tile. [checkpoint] runs after the floor step and after each tile
     * that built a base; [claimed] is polled per column and after each such tile,
     * and a true result stops the walk. The walk also stops once MAX_BASES bases
     * have been built.
     */
    fun prepareParked(
        region: MapRegion,
        toolkit: AbstractToolkit?,
        checkpoint: () -> Unit,
        openLease: () -> Unit,
        claimed: () -> Boolean,
    ) {
        // Only the modern GL toolkit prewarms; other toolkits and a disabled switch leave
        // lastSummary unchanged.
        if (!ENABLED || toolkit !is ModernGLToolkit) return
        val scene = region.scene ?: return
        val t0 = System.nanoTime()
        scene.prewarmFloorOwners()
        val t1 = System.nanoTime()
        checkpoint()
        // The lease opens only after the floor step and its checkpoint, before the per-tile walk.
        openLease()

        // built, cached, none
        val counts = IntArray(3)
        var interrupted = false
        scenes@ for (plane in scene.tiles) {
            for (x in plane.indices) {
                // Polled once per column so a claim is noticed even when a column builds nothing.
                if (claimed()) {
                    interrupted = true
                    break@scenes
                }
                val column = plane[x]
                for (y in column.indices) {
                    val tile = column[y] ?: continue
                    val before = counts[0]
                    prewarm(tile.primaryWall, toolkit, counts)
                    prewarm(tile.secondaryWall, toolkit, counts)
                    prewarm(tile.primaryWallDecoration, toolkit, counts)
                    prewarm(tile.secondaryWallDecoration, toolkit, counts)
                    prewarm(tile.groundDecoration, toolkit, counts)
                    var e = tile.interactives
                    while (e != null) {
                        val o = e.interactiveObject
                        // only on the object's origin tile
                        if (o is AnimatedInteractiveObject
                            && o.startX.toInt() == x && o.startZ.toInt() == y
                        ) {
                            prewarm(o, toolkit, counts)
                        }
                        e = e.child
                    }
                    // Only tiles that built a new base count toward the cap and trigger a
                    // checkpoint; cached or empty results keep walking without a yield.
                    if (counts[0] != before) {
                        if (counts[0] >= MAX_BASES) {
                            // The cap is checked before the checkpoint, so the walk ends on the
                            // tile that reaches MAX_BASES without yielding and is not marked
                            // interrupted.
                            break@scenes     // base cap reached
                        }
                        checkpoint()
                        if (claimed()) {
                            interrupted = true
                            break@scenes
                        }
                    }
                }
            }
        }
        val t2 = System.nanoTime()
        // floorMs covers prewarmFloorOwners; basesMs runs from its end to the end of the walk, so
        // it includes the first checkpoint and the lease.
        lastSummary = "floorMs=%.1f basesMs=%.1f built=%d cached=%d none=%d%s".format(
            (t1 - t0) / 1e6, (t2 - t1) / 1e6, counts[0], counts[1], counts[2],
            if (interrupted) " interrupted=region" else "",
        )
    }

    /** True once the game-side work for [serial] has settled standby and finished the shadows. */
    fun gameReadyFor(serial: Int): Boolean = gameSerial == serial && standbySettled && shadowsDone

    /**
     * Incremental game-side work for the current region: warms at most one
     * plane's shadow texture per call within [budgetNs]. A new [serial] releases
     * the previous serial's overlays and restarts. noStandby settles standby at
     * once and leaves lastGameStepNs untouched.
     */
    @JvmOverloads
    fun gameStep(region: MapRegion, serial: Int, toolkit: ModernGLToolkit,
                 budgetNs: Long, noStandby: Boolean = false) {
        if (!ENABLED) return
        if (!noStandby) lastGameStepNs = System.nanoTime()
        // A new serial hands back the old serial's overlays first, while gameSerial still names
        // the old serial for the diagnostic line.
        if (serial != gameSerial) {
            releaseDropped(toolkit)
            gameSerial = serial
            shadowPlanes = -1
            shadowPlane = 0
            shadowsDone = false
            shadowNs = 0L
            shadowSlices = 0
            shadowMaxSliceNs = 0L
            standbySettled = false
        }
        // A budget of at least half GAME_BUDGET_NS also settles standby; e.g. with the 2ms
        // default, any budgetNs of 1ms or more settles it at once.
        if (noStandby || budgetNs * 2 >= GAME_BUDGET_NS) {
            standbySettled = true
        }
        if (shadowsDone) return
        val scene = region.scene
        val gr = toolkit.groundRendererForShadows()
        // Without a scene or a shadow-capable ground renderer there is nothing to warm, so shadows
        // count as done and gameReadyFor can still turn true.
        if (scene == null || gr == null) {
            shadowsDone = true
            return
        }
        val grounds = scene.surfaceHeightmap
        // The plane mask is computed once per serial; -1 marks it as not yet sampled, and later
        // player plane changes do not alter it.
        if (shadowPlanes < 0) shadowPlanes = sampledPlanes(grounds, toolkit, gr)
        val t0 = System.nanoTime()
        while (shadowPlane < grounds.size) {
            // Bit p of shadowPlanes selects plane p; unselected planes and grounds without a
            // GroundGL mapper are skipped without spending budget.
            val sm = if ((shadowPlanes shr shadowPlane) and 1 != 0)
                (grounds[shadowPlane] as? GroundGL)?.shadowMapper else null
            if (sm == null) {
                shadowPlane++
                continue
            }
            // Time spent on skipped planes counts against the budget, so the single warm call gets
            // whatever is left; when nothing is left this call only records the slice.
            val left = budgetNs - (System.nanoTime() - t0)
            if (left > 0) {
                // Recorded before warming so a partly warmed mapper is still adopted or released
                // when the serial changes.
                if (sm !in warmedMappers) warmedMappers.add(sm)
                // The plane advances only when the prewarm reports completion, so a partly warmed
                // plane is resumed on the next call.
                if (gr.prewarmShadowTexture(sm, left, DIAG)) shadowPlane++
            }
            // At most one prewarm call per gameStep keeps each slice within one plane's work.
            break
        }
        val spent = System.nanoTime() - t0
        shadowNs += spent
        shadowSlices++
        if (spent > shadowMaxSliceNs) shadowMaxSliceNs = spent
        if (shadowPlane >= grounds.size) {
            shadowsDone = true
            if (DIAG) System.err.println("[PreDraw] ground shadows planes=%s (%s) ms=%.1f slices=%d maxSliceMs=%.2f entries=%s"
                .format(planeList(shadowPlanes, grounds.size), shadowWhy, shadowNs / 1e6,
                    shadowSlices, shadowMaxSliceNs / 1e6, gr.shadowEntrySummary()))
        }
    }

    /**
     * The mask of planes whose shadow overlays get pre-warmed; records the
     * reason in shadowWhy. With sampled ground shadows only the player's plane
     * is chosen, otherwise every plane with HD water.
     */
    private fun sampledPlanes(grounds: Array<Ground?>, toolkit: ModernGLToolkit,
                              gr: com.allabex.game.runetek5.graphics.modern.renderer.ModernGroundRenderer): Int {
        if (!gr.groundShadowsOn) {
            shadowWhy = "overlay off"
            return 0
        }
        if (!gr.groundShadowsSampled) {
            var mask = 0
            for (p in grounds.indices) {
                val g = grounds[p] as? GroundGL ?: continue
                if (toolkit.groundHasHdWater(g)) mask = mask or (1 shl p)
            }
            shadowWhy = "sun shadows on: HD water planes"
            return mask
        }
        val plane = PlayerUpdate.MY_PLAYER?.plane?.toInt() ?: 0
        shadowWhy = "no sun map: the player's plane"
        // The player's plane is clamped into the grounds array, so an empty or short array still
        // yields bit 0.
        return 1 shl plane.coerceIn(0, maxOf(0, grounds.size - 1))
    }

    /**
     * Lists set bits below planes, e.g. mask 0b101 with 3 planes gives "[0,2]"; the comma check
     * relies on the opening bracket making length 1.
     */
    private fun planeList(mask: Int, planes: Int): String = buildString {
        append('[')
        for (p in 0 until planes) {
            if (mask shr p and 1 != 0) {
                if (length > 1) append(',')
                append(p)
            }
        }
        append(']')
    }

    /**
     * Drops the game-side state, releasing its overlays, once the loader has
     * moved on to another serial.
     */
    fun gameCheck(toolkit: ModernGLToolkit, loaderSerial: Int) {
        // -1 means no game-side state is held, so nothing is released twice.
        if (gameSerial != -1 && gameSerial != loaderSerial) {
            releaseDropped(toolkit)
            gameSerial = -1
        }
    }

    /**
     * Hands the warmed overlays back to the renderer: mappers still used by the
     * live map's grounds are adopted, the rest released.
     */
    private fun releaseDropped(toolkit: ModernGLToolkit) {
        if (warmedMappers.isEmpty()) return
        val live = Resource.mapRegion?.scene?.surfaceHeightmap
        val gr = toolkit.groundRendererForShadows()
        for (sm in warmedMappers) {
            // Compared by identity: a mapper still owned by the live map's grounds must be
            // adopted, not released, or the live map would lose its overlay.
            val isLive = live != null && live.any { (it as? GroundGL)?.shadowMapper === sm }
            if (isLive) gr?.adoptShadowTexture(sm)
            else gr?.releaseShadowTexture(sm)
        }
        if (DIAG) System.err.println("[PreDraw] released overlays of serial %d: %d planes, entries=%s"
            .format(gameSerial, warmedMappers.size, gr?.shadowEntrySummary() ?: "-"))
        warmedMappers.clear()
    }

    /** Prewarms the base of an animated object and tallies the result into
     *  counts: 1 built, 0 cached, anything else none. Other objects are skipped. */
    private fun prewarm(e: Any?, toolkit: AbstractToolkit, counts: IntArray) {
        val obj = when (e) {
            is AnimatedWall -> e.gameObject
            is AnimatedWallDecoration -> e.wallDecoration
            is AnimatedGroundDecoration -> e.gameObject
            is AnimatedInteractiveObject -> e.activeGameObject
            else -> return
        }
        // Any result other than 0 or 1 is tallied as none.
        when (obj.prewarmBase(toolkit)) {
            0 -> counts[1]++
            1 -> counts[0]++
            else -> counts[2]++
        }
    }
}
