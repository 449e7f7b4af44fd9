package com.allabex.game.runetek5.enemy.decal

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.EnemyNet
import com.allabex.game.runetek5.enemy.NpcFreeAction
import com.allabex.game.runetek5.enemy.watcher.EnemyWatcher
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcTrace
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons
import kotlin.math.max

// Floor telegraphs for enemy attacks: zone decals from NPC actions,
// power marks on players, and ground effects (glyphs, shocks,
// scorches, pools). Every list is capped and expires by time.
object EnemyDecals {
    class Live(
        val shape: DecalShape,
        // client plane at receipt
        val plane: Int,
        val startMs: Long,
        val impactsMs: LongArray,
        // npc and move this decal belongs to; relock and cancel
        // match on them
        val npcIndex: Int = -1,
        val moveId: Int = -1,
        // fade-in start and length
        val shownMs: Long = startMs,
        val fadeMs: Double = 180.0,
        // outline >= 0 marks a god decal
        val outline: Int = -1,
        val fill: Int = -1,
        // player a power mark belongs to; cancelPower matches on it
        val playerIndex: Int = -1,
        val lasting: Boolean = false,
    ) {
        val god: Boolean get() = outline >= 0
        val endMs: Long get() = impactsMs.last()
        /**
         * A non-lasting god decal stays GOD_FLASH_MS past its last impact, so its final flash can
         * finish before the decal is removed.
         */
        val goneMs: Long get() = if (god && !lasting) endMs + EnemyDecals.GOD_FLASH_MS else endMs

        // decaying flash after the latest passed impact of a
        // non-lasting god decal
        fun flash(nowMs: Long): Double {
            if (!god || lasting) return 0.0
            // The flash follows the most recent impact that has already passed, so each beat of a
            // multi-impact decal restarts it. Before the first impact the flash is 0.
            val impact = impactsMs.lastOrNull { it <= nowMs } ?: return 0.0
            val age = nowMs - impact
            if (age >= EnemyDecals.GOD_FLASH_MS) return 0.0
            val t = 1.0 - age.toDouble() / EnemyDecals.GOD_FLASH_MS
            // The flash decays quadratically. For example, 130 ms after an impact t is 0.5, giving
            // 0.25.
            return t * t
        }

        // cached sight mask and whether it has been looked up
        internal var sight: DecalSight.Mask? = null
        internal var sightFound: Boolean = false

        // smoothstep fade-in from shownMs over fadeMs
        fun fade(nowMs: Long): Double =
            EnemyDecals.smooth(((nowMs - shownMs) / fadeMs).coerceIn(0.0, 1.0))

        // 0 when fresh, 1 when about to resolve
        fun urgency(nowMs: Long): Double {
            // With no impact still ahead, urgency holds at 1. Otherwise it starts to rise within
            // URGENT_MS of the next impact. For example, 225 ms before the beat the raw value is
            // 0.5, which smooths to 0.5.
            val next = impactsMs.firstOrNull { nowMs < it } ?: return 1.0
            return EnemyDecals.smooth(
                (1.0 - (next - nowMs) / EnemyDecals.URGENT_MS).coerceIn(0.0, 1.0),
            )
        }

        val big: Boolean get() = (shape.flags and 1) != 0

        // fraction from the last resolved beat (or start) to
        // the next impact
        fun progress(nowMs: Long): Double {
            var from = startMs
            for (i in impactsMs.indices) {
                if (nowMs < impactsMs[i]) {
                    // max(1, ...) guards against dividing by zero when two beats share a
                    // timestamp. For example, from 1000 to an impact at 1400, at 1100 the progress
                    // is 0.25.
                    return ((nowMs - from).toDouble() / max(1L, impactsMs[i] - from)).coerceIn(0.0, 1.0)
                }
                from = impactsMs[i]
            }
            return 1.0
        }
    }

    // relocks of one npc and move arriving within RELOCK_BATCH_MS
    // share this batch and re-show the same replaced decals
    class RelockBatch(
        val npcIndex: Int,
        val moveId: Int,
        val atMs: Long,
        val replaced: List<Live>,
    )

    // ---- ground effects: glyphs, shocks, scorches, pools ----
    class Ground(
        val kind: Int,
        val owner: Int,
        val x: Int,
        val y: Int,
        val plane: Int,
        val startMs: Long,
        val endMs: Long,
        val rgb: Int,
        val radius: Int = 0,
        val toRadius: Int = 0,
        val width: Int = 0,
        val spin: Float = 0f,
        val pulseHz: Float = 0f,
        val peak: Float = 1f,
        // GLYPH: index into SIGILS
        val sigil: Int = 0,
        // SCORCH: the shape to stain
        val shape: DecalShape? = null,
        val growMs: Int = 0,
        val pulse: Boolean = false,
    ) {
        // the shape's bounds when it has any, else a square around
        // x,y out to the larger radius plus width
        fun bounds(): DoubleArray {
            shape?.bounds()?.let { return it }
            val r = (max(radius, toRadius) + width).toDouble()
            return doubleArrayOf(x - r, y - r, x + r, y + r)
        }
    }

    // ---- tuning ----
    private const val TILE_UNITS = 512
    private const val CYCLE_MS = 20
    // console default landing delay
    private const val DEFAULT_IMPACT_MS = 1200
    const val FADE_IN_MS = 180.0
    const val URGENT_MS = 450.0      // urgency ramps up this close to the beat
    const val RELOCK_FADE_MS = 120.0 // fast fade for a relocked decal
    const val GOD_FLASH_MS = 260L    // flash length after impact
    private const val RELOCK_BATCH_MS = 100L

    // ---- state ----
    private val live = ArrayList<Live>()
    private val power = ArrayList<Live>()
    private val ground = ArrayList<Ground>()
    private val relocks = ArrayList<RelockBatch>()
    const val POWER_CAP = 24
    // ground effect kinds
    const val GLYPH = 0
    const val SHOCK = 1
    const val SCORCH = 2
    const val POOL = 3

    val SIGILS: List<String> = listOf("saradomin", "zamorak", "armadyl", "guthix")

    // counters for status()
    private var received = 0L
    private var fabricated = 0L
    private var relocked = 0L
    private var cancelled = 0L

    private fun smooth(t: Double): Double = t * t * (3 - 2 * t)

    // keeps at most 32 live decals, dropping the oldest
    internal fun add(decal: Live) {
        while (live.size >= 32) live.removeAt(0)
        live.add(decal)
    }

    // shows an NPC action's telegraph
    fun onAction(action: NpcFreeAction) {
        if (!EnemyClient.decalsOn()) return
        // The empty check must come before Live is built, because endMs calls impactsMs.last() and
        // would throw on an empty array.
        if (action.impactMs.isEmpty()) {
            // an empty impact list cancels that npc's decals
            cancel(action.npcIndex)
            return
        }
        received++
        // impacts shift by the watcher's tick offset for this npc
        val node = npc(action.npcIndex)
        // The plane comes from the npc if it is loaded, else from the local player, else plane 0.
        val plane = node?.plane?.toInt() ?: PlayerUpdate.MY_PLAYER?.plane?.toInt() ?: 0
        // The watcher's shift is in client cycles and is converted at 20 ms per cycle. For
        // example, a shift of 3 moves every impact 60 ms later. An npc that isn't loaded gets no
        // shift.
        val shiftMs = (node?.let { EnemyWatcher.impactShift(it) } ?: 0) * CYCLE_MS
        add(
            Live(
                DecalShape.of(action), plane, action.receivedAtMs,
                LongArray(action.impactMs.size) { action.receivedAtMs + shiftMs + action.impactMs[it] },
                action.npcIndex, action.moveId,
            ),
        )
    }

    // Re-shows the decals of the same npc and move in place with a
    // short fade instead of stacking a second decal. Relocks within
    // RELOCK_BATCH_MS reuse one batch. False when nothing showing
    // matches. Works on the given lists so it runs without client
    // globals.
    internal fun relock(decals: MutableList<Live>, action: NpcFreeAction, batches: MutableList<RelockBatch> = ArrayList()): Boolean {
        if (action.npcIndex < 0) return false
        val now = action.receivedAtMs
        // Batches older than RELOCK_BATCH_MS are dropped, and so are batches stamped later than
        // this action, so an action that arrives out of order never joins a newer batch.
        batches.removeAll { now - it.atMs > RELOCK_BATCH_MS || now < it.atMs }
        var batch = batches.firstOrNull { it.npcIndex == action.npcIndex && it.moveId == action.moveId }
        if (batch == null) {
            // Only the first relock of a batch removes the decals. Later relocks in the same batch
            // keep adding a fresh decal built from the saved replacements, so a second relock
            // within 100 ms can leave two decals showing for one move.
            val replaced = decals.filter { it.npcIndex == action.npcIndex && it.moveId == action.moveId }
            if (replaced.isEmpty()) return false
            decals.removeAll(replaced)
            batch = RelockBatch(action.npcIndex, action.moveId, now, replaced)
            batches.add(batch)
        }
        // prefer a replaced decal of the same shape, else the one
        // ending last
        val like = batch.replaced.firstOrNull { it.shape.shape == action.shape }
            ?: batch.replaced.maxBy { it.endMs }
        decals.add(
            Live(
                DecalShape.of(action), like.plane, like.startMs, like.impactsMs,
                like.npcIndex, like.moveId,
                shownMs = now, fadeMs = RELOCK_FADE_MS,
            ),
        )
        return true
    }

    fun relock(action: NpcFreeAction) {
        if (!EnemyClient.decalsOn()) return
        if (relock(live, action, relocks)) relocked++
    }

    // drops every live decal of this npc
    fun cancel(npcIndex: Int) {
        // A negative index never matches, so the -1 used by console decals without a foe cancels
        // nothing.
        if (live.removeAll { it.npcIndex == npcIndex && npcIndex >= 0 }) cancelled++
    }

    // power marks have their own cap so they never evict zone
    // telegraphs
    fun addPower(decal: Live) {
        EnemyNet.markEngaged()
        if (EnemyClient.decalsOn()) addPowerDecal(decal)
    }

    internal fun addPowerDecal(decal: Live) {
        while (power.size >= POWER_CAP) power.removeAt(0)
        power.add(decal)
    }

    // keeps at most 24 ground effects, dropping the oldest
    internal fun addGround(decal: Ground) {
        while (ground.size >= 24) ground.removeAt(0)
        ground.add(decal)
    }

    // a power decal is in one of the two lists
    fun remove(decal: Live) {
        // Each list is tried in turn, so a decal is removed from whichever list holds it.
        if (!live.remove(decal)) power.remove(decal)
    }

    // drops this player's god decals, power marks and ground effects
    fun cancelPower(playerIndex: Int) {
        // Only god decals in the live list are dropped. Zone telegraphs with the same playerIndex
        // are kept.
        live.removeAll { it.god && it.playerIndex == playerIndex }
        power.removeAll { it.playerIndex == playerIndex }
        ground.removeAll { it.owner == playerIndex }
    }

    fun addGlyph(
        owner: Int,
        sigil: String,
        x: Int,
        y: Int,
        plane: Int,
        radius: Int,
        startMs: Long,
        endMs: Long,
        rgb: Int,
        spinDegPerSec: Float = 0f,
        pulseHz: Float = 0f,
        alpha: Float = 1f,
    ): Boolean = groundEffect(
        Ground(
            GLYPH, owner, x, y, plane, startMs, endMs, rgb,
            radius = radius,
            spin = spinDegPerSec,
            pulseHz = pulseHz,
            peak = alpha,
            sigil = SIGILS.indexOf(sigil.lowercase()).coerceAtLeast(0),
        ),
    )

    fun addShock(
        owner: Int,
        x: Int,
        y: Int,
        plane: Int,
        fromRadius: Int,
        toRadius: Int,
        startMs: Long,
        ms: Int,
        rgb: Int,
        width: Int,
    ): Boolean = groundEffect(
        Ground(
            SHOCK, owner, x, y, plane,
            startMs, startMs + ms.coerceAtLeast(1), rgb,
            radius = fromRadius,
            toRadius = toRadius,
            width = width,
        ),
    )

    fun addScorch(
        owner: Int,
        shape: DecalShape,
        plane: Int,
        startMs: Long,
        endMs: Long,
        rgb: Int,
        growMs: Int = 0,
        pulse: Boolean = true,
    ): Boolean = groundEffect(
        Ground(
            SCORCH, owner, shape.aimX, shape.aimY, plane,
            startMs, endMs, rgb,
            shape = shape,
            growMs = growMs,
            pulse = pulse,
        ),
    )

    fun addPool(owner: Int, x: Int, y: Int, plane: Int, radius: Int, startMs: Long, ms: Int, rgb: Int, peak: Float = 1f): Boolean =
        groundEffect(
            Ground(
                POOL, owner, x, y, plane,
                startMs, startMs + ms.coerceAtLeast(1), rgb,
                radius = radius,
                peak = peak,
            ),
        )

    // stores only while the ribbon renderer is live and the effect
    // has a duration
    private fun groundEffect(decal: Ground): Boolean {
        if (!VfxRibbons.rendererLive() || decal.endMs <= decal.startMs) return false
        // The engaged mark is set even when decals are off, but not when the renderer is down or
        // the effect has no duration.
        EnemyNet.markEngaged()
        if (!EnemyClient.decalsOn()) return false
        addGround(decal)
        return true
    }

    fun current(nowMs: Long): List<Live> {
        if (!EnemyClient.decalsOn()) {
            // Turning decals off empties the list when it is next read, so nothing stale reappears
            // if they are turned back on.
            live.clear()
            return live
        }
        // Expiry only happens when the list is read. Between reads, expired entries still count
        // toward the cap and hasWork.
        live.removeAll { nowMs >= it.goneMs }
        return live
    }

    fun currentPower(nowMs: Long): List<Live> {
        if (!EnemyClient.decalsOn()) {
            power.clear()
            return power
        }
        power.removeAll { nowMs >= it.goneMs }
        return power
    }

    fun currentGround(nowMs: Long): List<Ground> {
        if (!EnemyClient.decalsOn()) {
            ground.clear()
            return ground
        }
        ground.removeAll { nowMs >= it.endMs }
        return ground
    }

    // anything to draw, or a renderer warmup due
    fun hasWork(): Boolean =
        with(EnemyClient) {
            (decalsOn() && (live.isNotEmpty() || power.isNotEmpty() || ground.isNotEmpty())) ||
                EnemyDecalRenderer.warmupDue()
        }

    fun clear() {
        live.clear()
        power.clear()
        ground.clear()
        relocks.clear()
    }

    fun status(): List<String> = listOf(
        "enemy decals: live=${live.size}/32 power=${power.size}/$POWER_CAP ground=${ground.size}/24 " +
            "received=$received relocked=$relocked cancelled=$cancelled fabricated=$fabricated " +
            "renderer=${EnemyDecalRenderer.state()}",
    )

    // ---- console: enemy decal ----
    private val SHAPES = linkedMapOf(
        "arc" to 0,
        "circle" to 1,
        "ring" to 2,
        "line" to 3,
        "cone" to 4,
        "capsule" to 5,
        "tiles" to 6,
    )
    // each further shape of a run lands this much later
    private const val STAGGER_MS = 400
    private const val EAST_TILES = 3
    private const val USAGE =
        "Usage: enemy decal <arc|circle|ring|line|cone|capsule|tiles|all> " +
            "[size] [ms] [heavy|undodge|-] [east] | enemy decal clear"

    fun console(words: List<String>): List<String> {
        val kind = words.firstOrNull()?.lowercase() ?: return listOf(USAGE)
        if (kind == "clear") {
            clear()
            return listOf("Decals cleared")
        }
        val me = PlayerUpdate.MY_PLAYER ?: return listOf("Not logged in")
        val base = Resource.mapRegion?.baseCoordinates ?: return listOf("No map loaded")
        val size = words.getOrNull(1)?.toIntOrNull()
        val ms = words.getOrNull(2)?.toIntOrNull() ?: DEFAULT_IMPACT_MS
        val flags = when (words.getOrNull(3)?.lowercase()) {
            "heavy", "big" -> 1
            "undodge", "undodgeable" -> 32
            else -> 0
        }
        // World units are the region base in tiles times 512 plus the local coordinate. The local
        // z axis serves as map y.
        val meX = base.x * TILE_UNITS + me.absolutePosition.coords.x.toInt()
        val meY = base.y * TILE_UNITS + me.absolutePosition.coords.z.toInt()
        val foe = NpcTrace.foe()
        val foeSize = foe?.size ?: 1
        // no foe: originate three tiles east, or two tiles off
        // along y
        val east = words.getOrNull(4).equals("east", ignoreCase = true)
        val (originX, originY) = foe?.absolutePosition?.coords?.let {
            base.x * TILE_UNITS + it.x.toInt() to base.y * TILE_UNITS + it.z.toInt()
        } ?: (if (east) meX + EAST_TILES * TILE_UNITS to meY else meX to meY + 2 * TILE_UNITS)
        EnemyNet.markEngaged()
        // The engaged mark is set before the decals-on check, so a rejected console call still
        // marks engagement.
        if (!EnemyClient.decalsOn()) return listOf("Decals are off: ${EnemyClient.status()}")
        val kinds = if (kind == "all") SHAPES.keys.toList() else listOf(kind)
        // Unknown kinds are rejected only after engagement has been marked.
        if (kinds.any { it !in SHAPES }) return listOf(USAGE)
        return kinds.mapIndexed { i, name ->
            val delay = ms + i * STAGGER_MS
            EnemyNet.action(
                fabricate(
                    SHAPES.getValue(name), originX, originY, foeSize,
                    meX, meY, size, delay, foe?.playerIndex ?: -1, flags,
                ),
            )
            fabricated++
            "Decal $name from $originX,$originY size $foeSize toward " +
                "$meX,$meY landing in $delay ms"
        }
    }

    // builds an action locally for the console; tiles carries
    // packed dx/dy tile codes
    internal fun fabricate(
        shape: Int,
        originX: Int,
        originY: Int,
        size: Int,
        aimX: Int,
        aimY: Int,
        extent: Int?,
        delayMs: Int,
        npcIndex: Int,
        flags: Int = 0,
    ): NpcFreeAction {
        val yaw = DecalShape.yawToward(originX, originY, aimX, aimY)
        val params = when (shape) {
            0 -> intArrayOf(extent ?: 768, 120)      // 1.5-tile reach, 120-degree fan
            1 -> intArrayOf(extent ?: 640, 1, 0)
            2 -> intArrayOf(256, extent ?: 1280)     // 0.5 tiles out to 2.5 tiles
            3 -> intArrayOf(extent ?: 2560, 384, 0)  // 5-tile length, 0.75-tile width
            4 -> intArrayOf(extent ?: 2048, 60)      // 4-tile reach, 60-degree fan
            5 -> intArrayOf(extent ?: 2048, 192)
            else -> ringTiles(size, (extent ?: 2048) / TILE_UNITS)
        }
        return NpcFreeAction(
            npcIndex, -1, intArrayOf(delayMs), yaw,
            originX - size * 256, originY - size * 256, size, aimX, aimY,
            shape, params, flags, System.currentTimeMillis(),
        )
    }

    // edge tiles of a square ring `tiles` out from the footprint,
    // every other tile, packed as dx shl 8 or dy
    private fun ringTiles(size: Int, tiles: Int): IntArray {
        val tileCodes = ArrayList<Int>()
        // The ring spans from -tiles to size-1+tiles on each axis. For example, size 1 with 2
        // tiles gives a 5x5 border.
        for (x in -tiles..size - 1 + tiles) {
            for (y in -tiles..size - 1 + tiles) {
                val onEdge = x == -tiles || x == size - 1 + tiles ||
                    y == -tiles || y == size - 1 + tiles
                // (x + y) % 2 keeps every other tile. Negative even sums give 0 and so are kept
                // too. dy is masked to 8 bits and dx is shifted above it.
                if (onEdge && (x + y) % 2 == 0) tileCodes.add((x shl 8) or (y and 0xff))
            }
        }
        return tileCodes.toIntArray()
    }

    private fun npc(index: Int): NpcEntity? =
        if (index < 0) null else (Client.NPC_MAP.get(index) as? ObjectNode)?.value as? NpcEntity

    internal fun footY(npcIndex: Int): Float? =
        npc(npcIndex)?.absolutePosition?.coords?.y
}
