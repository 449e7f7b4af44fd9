package com.allabex.game.runetek5.movement.combat.powers

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.PlayerReactionShake
import com.allabex.game.runetek5.enemy.decal.DecalShape
import com.allabex.game.runetek5.enemy.decal.EnemyDecals
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberField
import com.allabex.game.runetek5.graphics.modern.vfx.GameplayLights
import com.allabex.game.runetek5.movement.combat.RemoteCombat
import com.allabex.game.runetek5.movement.combat.powers.PowerTable.Embers
import com.allabex.game.runetek5.movement.combat.powers.PowerTable.Light
import com.allabex.game.runetek5.movement.combat.powers.PowerTable.Power
import com.allabex.game.runetek5.movement.combat.powers.fx.PowerFx
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.sound.combat.PowerAudio
import java.util.IdentityHashMap
import kotlin.jvm.JvmField
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Visual side of god powers: ground-decal telegraphs for each damage shape,
 * an optional dynamic light and optional embers, plus the local player's
 * impact holds and shakes when a power's shape covers an attackable NPC.
 */
object PowerVfx {

    /** Field-wide emitter budget. */
    private const val MAX_EMITTERS = 64

    /** Per cast: at most this many emitter spots and start times. */
    private const val EMITTERS_PER_CAST = 4

    private const val LIGHTS_PER_CAST = 2

    /** Whether [emitter] was placed in the ember field by this object. */
    fun owns(emitter: EmberEmitter): Boolean = owned.containsKey(emitter)
    private val emitters = ArrayList<Emitter>()
    private val owned = IdentityHashMap<EmberEmitter, Boolean>()
    private var clockNanos = 0L

    /** Turns power effects on or off (`-Ddarkan.godpowers.vfx`, or [enabled] at runtime). */
    @JvmField
    var enabled: Boolean = java.lang.Boolean.parseBoolean(System.getProperty("obnoria.godpowers.vfx", "true"))

    /** Turns the local player's impact holds and shakes on or off (`-Ddarkan.godpowers.feel`). */
    @JvmField
    var feel: Boolean = java.lang.Boolean.parseBoolean(System.getProperty("obnoria.godpowers.feel", "true"))

    /** World units per tile. */
    private const val TILE = 512

    /** Full turn in yaw units. */
    private const val TURN = 16384

    /** Shortest telegraph when a power lists no hit times. */
    private const val MIN_DECAL_MS = 300

    /** Power id whose blink also spawns a burst of hit embers. */
    private const val UNBOUND = 205
    private const val EMBER_DRAG = 1.4f

    private val feels = ArrayList<Feel>()

    // -- cycle intake ---------------------------------------------------------

    /** Draws telegraph decals, the light, the embers and queues impact feel for an executed cast. */
    fun cast(cast: Cast) {
        if (!enabled) return
        PowerFx.cast(cast)
        val power = cast.power
        val colours = PowerTable.colours(power)
        // Impacts are absolute times; with no listed hits a single impact is placed at the lead
        // time, but never sooner than MIN_DECAL_MS after the cast.
        val impacts = power.hitsMs.takeIf { it.isNotEmpty() }?.map { cast.castMs + it }?.toLongArray()
            ?: longArrayOf(cast.castMs + maxOf(power.leadMs, MIN_DECAL_MS))
        for (shape in shapes(cast)) {
            EnemyDecals.addPower(
                EnemyDecals.Live(
                    shape, cast.plane, cast.castMs, impacts,
                    fill = colours[0], outline = colours[1], playerIndex = cast.playerIndex,
                ),
            )
        }
        // impacts is never empty, so last and first are safe.
        val lastImpact = impacts.last()
        // Lingering ground decals after the last hit.
        if (power.groundMs > 0) {
            for (shape in shapes(cast)) {
                EnemyDecals.addPower(
                    EnemyDecals.Live(
                        shape, cast.plane, lastImpact, longArrayOf(lastImpact + power.groundMs),
                        fill = colours[0], outline = colours[1], playerIndex = cast.playerIndex, lasting = true,
                    ),
                )
            }
        }
        // A circle around the caster from the first hit.
        if (power.ringMs > 0) {
            val ring = DecalShape(
                1, cast.originX, cast.originY, 1,
                cast.yaw, cast.originX, cast.originY, intArrayOf((power.shape?.radius ?: 6) * TILE), 0,
            )
            EnemyDecals.addPower(
                EnemyDecals.Live(
                    ring, cast.plane, impacts.first(), longArrayOf(impacts.first() + power.ringMs),
                    fill = colours[0], outline = colours[1], playerIndex = cast.playerIndex, lasting = true,
                ),
            )
        }
        // Body impacts may differ from the decal impacts: remote casts are delayed and hits are
        // mapped to body contact.
        val body = bodyImpacts(cast)
        val lightBase = power.light
        // The light uses the first body impact; bodyImpacts always returns at least one time.
        if (lightBase != null) light(cast, lightBase, body.first())
        val embersSpec = power.embers
        if (embersSpec != null) embers(cast, embersSpec, body)
        // Impact feel is only for the local player's own casts that list hits; casts with no hits
        // get no hold or shake.
        if (feel && cast.playerIndex == PlayerUpdate.myPlayerIndex && power.hitsMs.isNotEmpty()) {
            feels += Feel(shapes(cast), impacts, 0)
        }
    }

    /** Flashes the power's light at the cast time; power [UNBOUND] also gets a burst of hit embers. */
    fun blink(cast: Cast) {
        if (!enabled) return
        val lightBase = cast.power.light
        if (lightBase != null) light(cast, lightBase, cast.castMs)
        // Only power UNBOUND, and only when it has embers, gets the extra hit burst on blink.
        if (cast.power.embers != null && cast.power.id == UNBOUND) {
            embers(cast, Embers(400.0, .5, "hit", 2), longArrayOf(cast.castMs))
        }
    }

    /** Removes everything a player's casts put up. */
    fun cancel(playerIndex: Int) {
        PowerFx.cancel(playerIndex)
        // Feel is only ever queued for the local player, so only that player's cancel clears it.
        if (playerIndex == PlayerUpdate.myPlayerIndex) feels.clear()
        EnemyDecals.cancelPower(playerIndex)
        // Filtered into a copy first, because remove changes emitters while it runs.
        emitters.filter { it.caster == playerIndex }.forEach(::remove)
        GameplayLights.cancel(playerIndex)
    }

    /** Per cycle: advances the ember clock, retires expired emitters and plays due impacts. */
    fun cycle() {
        PowerFx.cycle(); PowerAudio.cycle()
        val now = System.currentTimeMillis()
        val nanos = System.nanoTime()

        // Advance the field clock ourselves only while every emitter in the
        // field is ours; restart it once we have none left.
        if (emitters.isNotEmpty()) {
            // The field clock is moved forward only when every emitter in the field is ours, so
            // another owner of the field keeps control of it; a zero clockNanos marks the first
            // cycle, which only records the time.
            if (clockNanos != 0L && EmberField.emitters.all(::owns)) {
                // Nanosecond delta in seconds: 16,000,000 ns between cycles adds 0.016 to
                // EmberField.now.
                EmberField.now += (nanos - clockNanos) / 1_000_000_000.0
            }
            clockNanos = nanos
        } else clockNanos = 0L

        emitters.filter { now >= it.untilMs }.forEach(::remove)
        if (feels.isNotEmpty()) impacts(now)
    }

    private fun impacts(now: Long) {
        val me = PlayerUpdate.MY_PLAYER
        val done = ArrayList<Feel>()
        for (f in feels) {
            // Plays every impact whose time has passed, so several can fire in one cycle after a
            // stall.
            while (f.next < f.impactsMs.size && now >= f.impactsMs[f.next]) {
                val last = f.next == f.impactsMs.lastIndex
                // Hold and shake happen only if a shape covers an attackable NPC at that moment;
                // the impact is used up either way.
                if (me != null && touchesBody(f.shapes)) {
                    // Short hold per impact; the last one holds longer and shakes.
                    PowerPlayer.hold(me, if (last) HEAVY_HOLD_SECONDS else HOLD_SECONDS)
                    if (last) PlayerReactionShake.kick(KICK)
                }
                f.next++
            }
            if (f.next >= f.impactsMs.size) done += f
        }
        feels.removeAll(done)
    }

    /** Whether any attackable NPC's centre or edge points fall inside one of [shapes]. */
    private fun touchesBody(shapes: List<DecalShape>): Boolean {
        if (shapes.isEmpty()) return false
        // Without a loaded region, nothing counts as touched.
        val base = (Resource.mapRegion ?: return false).baseCoordinates ?: return false
        for (index in 0 until Client.npcCount) {
            val npc = Client.NPC_ARRAY[index]?.value as? NpcEntity ?: continue
            // Only NPCs with an action equal to ATTACK, ignoring case, count; NPCs with no
            // definitions or actions are skipped.
            if (npc.definitions?.actions?.any { it.equals(ATTACK, ignoreCase = true) } != true) continue
            val point = npc.absolutePosition.coords
            val x = (base.x * TILE + point.x.toInt()).toDouble()
            val y = (base.y * TILE + point.z.toInt()).toDouble()
            // Half the NPC's footprint minus BODY_INSET: a size-2 NPC gives 512 - 40 = 472 units
            // from its centre.
            val r = (npc.size * HALF_TILE - BODY_INSET).toDouble()
            // Centre plus four points just inside the NPC's edges.
            if (shapes.any {
                    it.contains(x, y) || it.contains(x + r, y) || it.contains(x - r, y) ||
                        it.contains(x, y + r) || it.contains(x, y - r)
                }
            ) return true
        }
        return false
    }

    // -- maintenance ----------------------------------------------------------

    fun clear() {
        PowerFx.clear()
        feels.clear()
        // Iterates a copy, because remove changes emitters.
        emitters.toList().forEach(::remove)
        GameplayLights.clear()
    }

    /**
     * The 64 shown is MAX_EMITTERS.
     */
    fun status(): String =
        "power vfx: emitters=${emitters.size} lights=${GameplayLights.count()} field=${EmberField.emitters.size}/64"

    // -- geometry -------------------------------------------------------------

    /** Ground decal shapes for the cast's power, in world units. */
    internal fun shapes(cast: Cast): List<DecalShape> {
        val shape = cast.power.shape ?: return emptyList()
        val yaw = cast.yaw
        return when (shape.kind) {
            "CONE" -> listOf(
                DecalShape(
                    4, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY, intArrayOf(shape.length * TILE, shape.deg), 0,
                ),
            )

            "ARC" -> listOf(
                DecalShape(
                    0, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY, intArrayOf(shape.reach * TILE, shape.deg), 0,
                ),
            )

            "RING" -> listOf(
                DecalShape(
                    2, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY, intArrayOf(0, shape.radius * TILE), 0,
                ),
            )

            "BOX" -> listOf(
                box(cast, yaw, shape.length, shape.width),
            )

            "CAPSULE" -> listOf(
                DecalShape(
                    5, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY,
                    intArrayOf(shape.length * TILE, shape.radius.coerceAtLeast(1) * HALF_TILE), 0,
                ),
            )

            "CIRCLE" -> listOf(
                DecalShape(
                    1, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY, intArrayOf(shape.radius * TILE + HALF_TILE), 0,
                ),
            )

            "FAN" -> (0 until (shape.count.coerceAtLeast(1))).map { i ->
                val offset = (i - (shape.count.coerceAtLeast(1) - 1) / 2.0) * shape.spread * TURN / 360.0
                // Fan boxes spread evenly around the cast yaw: count 3 with a spread of 30 degrees
                // gives offsets of -1365.33, 0 and 1365.33 yaw units. floorMod keeps the result in
                // 0 until TURN.
                box(cast, Math.floorMod(yaw + offset.roundToInt(), TURN), shape.length, shape.width)
            }

            "WALL" -> listOf(wall(cast, shape.width))

            "MARKS" -> if (cast.aimX == cast.originX && cast.aimY == cast.originY) emptyList() else
                listOf(DecalShape(
                    1, cast.originX, cast.originY, 1,
                    yaw, cast.aimX, cast.aimY,
                    intArrayOf(shape.radius.coerceAtLeast(1) * TILE), 0,
                ))

            else -> emptyList()
        }
    }

    private fun box(cast: Cast, yaw: Int, length: Int, width: Int) = DecalShape(
        3, cast.originX, cast.originY, 1,
        yaw, cast.aimX, cast.aimY, intArrayOf(length * TILE, width.coerceAtLeast(1) * TILE, 0), 0,
    )

    /** A wall across the cast direction, centred on the aim point. */
    private fun wall(cast: Cast, tiles: Int): DecalShape {
        // A quarter turn (4096 units) turns the wall across the cast direction.
        val yaw = Math.floorMod(cast.yaw + TURN / 4, TURN)
        // Yaw units to radians; the added PI matches the direction used by impactPoint and
        // wallBoxes.
        val a = yaw * 2 * Math.PI / TURN + Math.PI
        val reach = tiles * HALF_TILE
        // The origin is half the wall's length back from the aim point: 5 tiles gives 1280 units.
        val ox = cast.aimX - (sin(a) * reach).roundToInt()
        val oy = cast.aimY - (cos(a) * reach).roundToInt()
        return DecalShape(3, ox, oy, 1, yaw, cast.aimX, cast.aimY,
            intArrayOf((tiles * TILE - HALF_TILE).coerceAtLeast(TILE), TILE, 0), 0)
    }

    // -- the impact timeline --------------------------------------------------

    /**
     * Absolute times at which the power's hits land on the caster's body.
     * Casts by other players are shifted by [RemoteCombat.delaySeconds].
     */
    internal fun bodyImpacts(cast: Cast): LongArray {
        val power = cast.power; val mine = cast.playerIndex == PlayerUpdate.myPlayerIndex
        // Remote casts are shifted by the remote combat delay, rounded to whole milliseconds.
        val bodyT0 = cast.castMs + (if (mine) 0L else Math.round(RemoteCombat.delaySeconds * 1000.0))
        val server = power.hitsMs.map { it.toLong() }.toLongArray()
        // With no server hits, there is one impact at the lead time, at least MIN_DECAL_MS.
        if (server.isEmpty()) return longArrayOf(bodyT0 + power.leadMs.coerceAtLeast(MIN_DECAL_MS))
        val body = PlayerUpdate.players.getOrNull(cast.playerIndex)
            ?.let { PowerPlayer.bodyFor(it, power) }
        return PowerFx.contactHits(body, server).map { bodyT0 + it }.toLongArray()
    }

    // -- dynamic lights -------------------------------------------------------

    /** The light comes up this long before its time. */
    private const val LIGHT_LEAD_MS = 60L
    private fun light(cast: Cast, light: Light, atMs: Long) {
        val base = (Resource.mapRegion ?: return).baseCoordinates ?: return
        // Placed shapes light their aim point, the rest the caster.
        val anchored = setOf("CIRCLE", "WALL", "MARKS")
        // CIRCLE, WALL and MARKS are the placed shapes.
        val anchor = if (cast.power.shape?.kind in anchored) cast.aimX to cast.aimY else cast.originX to cast.originY
        // World units to coordinates relative to the region base.
        val sx = (anchor.first - base.x * TILE).toFloat()
        val sz = (anchor.second - base.y * TILE).toFloat()
        val ground = MapRegion.tileheightForAbsolutePosition(sx.toInt(), sz.toInt(), cast.plane)
        val now = System.currentTimeMillis()
        val start = atMs - LIGHT_LEAD_MS
        // The light ends at atMs + light.ms. If it is already lit, only the remainder runs; if
        // that is nothing, no light is shown.
        val ms = (atMs + light.ms - maxOf(now, start)).toInt()
        if (ms <= 0) return
        GameplayLights.flash(
            sx, ground - LIGHT_HEIGHT, sz, light.rgb, light.radiusTiles.toFloat(), ms, light.flicker, cast.playerIndex,
            delayMs = (start - now).toInt().coerceAtLeast(0),
        )
    }

    // -- embers ---------------------------------------------------------------

    private fun embers(cast: Cast, embers: Embers, impactsMs: LongArray) {
        val base = (Resource.mapRegion ?: return).baseCoordinates ?: return
        val now = System.currentTimeMillis()
        val spots = when (embers.per) {
            "aura" -> listOf(cast.originX to cast.originY)
            "wall" -> wallBoxes(cast)
            "projectile" -> listOf(((cast.originX + cast.aimX) / 2) to ((cast.originY + cast.aimY) / 2))
            else -> listOf(impactPoint(cast))
        }.take(EMITTERS_PER_CAST)
        // "hit" embers start once per impact, the rest only at the first one.
        val whens = if (embers.per == "hit") impactsMs.toList() else listOf(impactsMs.first())
        // At most EMITTERS_PER_CAST spots times EMITTERS_PER_CAST start times, so up to 16
        // emitters per cast before the budget applies.
        for ((tx, tz) in spots) for (t in whens.take(EMITTERS_PER_CAST)) {
            val sx = (tx - base.x * TILE).toFloat()
            val sz = (tz - base.y * TILE).toFloat()
            val y = MapRegion.tileheightForAbsolutePosition(sx.toInt(), sz.toInt(), cast.plane).toFloat()
            // Converts the wall-clock impact time to field time: an impact 500 ms away starts the
            // emitter at EmberField.now + 0.5.
            val start = (EmberField.now + (t - now) / 1000.0).toFloat()
            val until = start + embers.seconds.toFloat()
            val spread = if (embers.per == "wall") TILE / 2f else EMBER_SPREAD
            val emitter = EmberEmitter(
                sx - spread, y - EMBER_TOP, sz - spread,
                sx + spread, y - EMBER_LOW, sz + spread,
                false, embers.rate.toFloat() * if (PowerFx.high) 1f else .5f, EMBER_LIFE,
                start, until,
                drag = EMBER_DRAG, rise = EMBER_RISE, size = EMBER_SIZE, effect = EMBER_EFFECT,
                colour = emberColour(cast.power),
            )
            // Removal waits for the emission window plus one particle life, so the last particles
            // fade out before the emitter leaves the field.
            add(Emitter(emitter, cast.playerIndex, t + ((embers.seconds + EMBER_LIFE) * 1000).toLong()), 10)
        }
    }

    /** Where hit embers go: the aim point for placed shapes, otherwise 60% of the reach ahead of the caster. */
    private fun impactPoint(cast: Cast): Pair<Int, Int> {
        val shape = cast.power.shape ?: return cast.aimX to cast.aimY
        if (shape.kind in setOf("CIRCLE", "WALL", "MARKS")) return cast.aimX to cast.aimY
        val a = cast.yaw * 2 * Math.PI / TURN + Math.PI
        // 60% of the reach, at least one tile: reach 5 gives 1536 units.
        val reach = (shape.reach.coerceAtLeast(1) * TILE * .6).roundToInt()
        return (cast.originX + (sin(a) * reach).roundToInt()) to
            (cast.originY + (cos(a) * reach).roundToInt())
    }

    /** Up to [EMITTERS_PER_CAST] points spread evenly along the wall. */
    private fun wallBoxes(cast: Cast): List<Pair<Int, Int>> {
        val shape = cast.power.shape
        val tiles = shape?.width ?: 5
        val a = Math.floorMod(cast.yaw + TURN / 4, TURN) * 2 * Math.PI / TURN + Math.PI
        // One point per tile for short walls, capped at EMITTERS_PER_CAST.
        val n = minOf(EMITTERS_PER_CAST, tiles)
        return (0 until n).map { i ->
            val offset = (((i + .5) / n) - 0.5) * tiles * TILE
            (cast.aimX + (sin(a) * offset).roundToInt()) to (cast.aimY + (cos(a) * offset).roundToInt())
        }
    }

    /** Ember tint per god, else the power's outline colour, or -1 when it has none. */
    private fun emberColour(power: Power): Int = when (power.god) {
        "SARADOMIN" -> 0xFFD27A
        "ARMADYL" -> 0x3FC8C0
        "ZAMORAK" -> 0xFF7A2E
        "GUTHIX" -> 0x6FBF5A
        else -> if (power.outline >= 0) power.outline else -1
    }

    // -- budget ---------------------------------------------------------------

    internal fun addEmitter(emitter: EmberEmitter, caster: Int, untilMs: Long, perCaster: Int) =
        add(Emitter(emitter, caster, untilMs), perCaster)

    /**
     * Admits [emitter] after retiring this caster's oldest emitters beyond [perCaster]
     * and, while the field is full, our oldest ones. Returns false if the field stays full.
     */
    private fun add(emitter: Emitter, perCaster: Int): Boolean {
        // Keeps at most perCaster - 1 of this caster's emitters before adding, so the caster ends
        // with perCaster; with perCaster 10 and 12 live, the 3 oldest go. A perCaster of 0 or less
        // drops nothing.
        emitters.filter { it.caster == emitter.caster }.dropLast(perCaster - 1).forEach(::remove)
        // Only emitters placed here are evicted, oldest first; emitters from other sources are
        // never touched, so the field can stay full and the add fails.
        while (EmberField.emitters.size >= MAX_EMITTERS && emitters.isNotEmpty()) remove(emitters.first())
        if (EmberField.emitters.size >= MAX_EMITTERS) return false
        emitters += emitter
        // The identity map makes owns match this exact emitter instance, not an equal one.
        owned[emitter.emitter] = true
        EmberField.emitters += emitter.emitter
        return true
    }

    /** Emitters currently live, optionally for one caster. */
    internal fun emitterCount(caster: Int = Int.MIN_VALUE) =
        if (caster == Int.MIN_VALUE) emitters.size else emitters.count { it.caster == caster }

    private fun remove(emitter: Emitter) {
        emitters.remove(emitter)
        owned.remove(emitter.emitter)
        EmberField.emitters.remove(emitter.emitter)
    }

    // -- carriers -------------------------------------------------------------

    /** One executed power cast: caster, power, plane, origin, yaw, aim point and cast time. */
    class Cast(
        @JvmField val playerIndex: Int,
        @JvmField val power: Power,
        @JvmField val plane: Int,
        @JvmField val originX: Int,
        @JvmField val originY: Int,
        @JvmField val yaw: Int,
        @JvmField val aimX: Int,
        @JvmField val aimY: Int,
        @JvmField val castMs: Long,
    )

    /** An ember emitter tagged with its caster and the time it is removed. */
    private class Emitter(val emitter: EmberEmitter, val caster: Int, val untilMs: Long)

    /** A local cast awaiting its impact instants; [next] is the next one to play. */
    private class Feel(val shapes: List<DecalShape>, val impactsMs: LongArray, var next: Int)

    private const val HALF_TILE = TILE / 2

    private const val LIGHT_HEIGHT = 300

    private const val EMBER_SPREAD = 200f

    private const val EMBER_TOP = 420f

    private const val EMBER_LOW = 30f

    private const val EMBER_LIFE = 1.1f

    private const val EMBER_RISE = 120f

    private const val EMBER_SIZE = 1.2f

    private const val EMBER_EFFECT = 0

    private const val HOLD_SECONDS = 0.06
    private const val HEAVY_HOLD_SECONDS = 0.09
    private const val KICK = 0.2
    private const val BODY_INSET = 40

    private const val ATTACK = "Attack"
}
