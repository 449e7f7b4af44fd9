package com.allabex.game.runetek5.movement.combat.powers.fx

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.PlayerReactionShake
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import com.allabex.game.runetek5.graphics.modern.postprocess.EmberField
import com.allabex.game.runetek5.graphics.modern.vfx.GameplayLights
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons
import com.allabex.game.runetek5.movement.combat.powers.PowerTable
import com.allabex.game.runetek5.movement.combat.powers.PowerVfx
import com.allabex.game.runetek5.scene.MapRegion
import java.io.File

/**
 * Layered effects player for the [VfxSpec] of the powers: each layer is timed to the cast, a hit
 * or the end, and played at its anchor as a ribbon, a light, embers or a shake. Decal, sound and
 * the high-fidelity kinds have no player here and are skipped. No effect file ships with the
 * client: `vfx load <file>` reads one, and until then the spec is empty.
 */
object PowerFx {
    /** Plays layers at all; off by `-Dobnoria.godpowers.vfx=false` as [PowerVfx]. */
    @JvmField
    var enabled: Boolean = PowerVfx.enabled

    /** Full ember density; detail (non-key) layers play only when set. */
    @JvmField
    var high: Boolean = true

    @JvmField
    var spec: VfxSpec = VfxSpec.EMPTY

    /** The special that power 1's casts carry (the only special the server sends). */
    private const val SPECIAL = 1
    /**
     * One tile is 512 world units. Fixed points become scene-local by subtracting the region base
     * times this.
     */
    private const val TILE = 512

    /** One layer waiting for its start time at a fixed point or on an entity. */
    private class Shot(
        val owner: Int, val layer: VfxLayer, var atMs: Long, val entity: PathingEntity?,
        val worldX: Int, val worldY: Int, val plane: Int, val anchor: VfxRibbons.Anchor?,
    )

    /** A decorator's live effect: its layers re-play every [VfxLayer.durMs] while it is kept. */
    class Live(
        @JvmField val owner: Int, @JvmField val layers: List<VfxLayer>, @JvmField val entity: PathingEntity?,
        @JvmField val anchor: VfxRibbons.Anchor?, @JvmField val worldX: Int, @JvmField val worldY: Int,
        @JvmField val plane: Int, @JvmField var startMs: Long,
    )

    private val shots = ArrayList<Shot>()

    fun clock(): Long = System.currentTimeMillis()

    /** Queues the power's layers of an executed cast: cast layers at the cast, hit layers at the hits. */
    fun cast(cast: PowerVfx.Cast) {
        val layers = spec.powers[cast.power.id] ?: return
        val entity = PlayerUpdate.players.getOrNull(cast.playerIndex)
        val body = PowerVfx.bodyImpacts(cast)
        /**
         * Server hit times are the cast time plus each listed offset. A power with no listed hits
         * uses the body's impacts instead.
         */
        val server = cast.power.hitsMs.map { cast.castMs + it }.toLongArray().takeIf { it.isNotEmpty() } ?: body
        for (layer in layers) {
            val placed = layer.anchor == "aim" || layer.anchor == "impact"
            val x = if (placed) cast.aimX else cast.originX
            val y = if (placed) cast.aimY else cast.originY
            val onEntity = if (layer.anchor == "caster" || layer.anchor == "hand" || layer.anchor == "entity") entity else null
            // Body-clock layers follow the body's impacts; the others follow the server's hits.
            for (t in times(layer, cast.castMs, if (layer.bodyClock) body else server)) {
                shots += Shot(cast.playerIndex, layer, t + layer.offsetMs, onEntity, x, y, cast.plane, null)
            }
        }
    }

    /** Plays the special's layers for a cast sent [ageMs] ago by [player] at the origin. */
    fun special(playerIndex: Int, player: PathingEntity?, originX: Int, originY: Int, plane: Int, ageMs: Int) {
        // Unlike cast, nothing is queued while effects are off.
        if (!enabled) return
        // The start is backdated by the send age, so layers already past their time play on the
        // next cycle.
        val start = clock() - ageMs
        for (layer in spec.specials[SPECIAL] ?: return) {
            val onEntity = if (layer.anchor == "caster" || layer.anchor == "hand" || layer.anchor == "entity") player else null
            shots += Shot(playerIndex, layer, start + layer.offsetMs, onEntity, originX, originY, plane, null)
        }
    }

    /** A remote body started at [dueMs]: its pending body-clock layers follow the real start. */
    fun bodyStarted(playerIndex: Int, dueMs: Long) {
        val now = clock()
        if (dueMs >= now) return
        // Only shots still in the future move, earlier by the body's lateness. For example, dueMs
        // 1000, now 1050 and a shot at 1200 moves the shot to 1150.
        for (s in shots) if (s.owner == playerIndex && s.layer.bodyClock && s.atMs > now) s.atMs -= now - dueMs
    }

    /**
     * Absolute start times of [layer]: the cast for "cast", hit N, every hit, or the last hit
     * ("end"); a hit past the listed ones plays nothing.
     */
    private fun times(layer: VfxLayer, castMs: Long, hits: LongArray): List<Long> = when (layer.hit) {
        // For example, with hits at 100, 300 and 500: hit 2 plays at 300, every hit plays at all
        // three, the last hit plays at 500, and hit 4 plays nothing.
        VfxLayer.NO_HIT -> listOf(castMs)
        VfxLayer.EVERY_HIT -> hits.toList()
        VfxLayer.LAST_HIT -> listOfNotNull(hits.lastOrNull())
        else -> listOfNotNull(hits.getOrNull(layer.hit - 1))
    }

    /**
     * Server hit offsets moved onto the body's contact: with a tip track for the body's clip, the
     * first hit lands at its contact instant (clip time from the body's start at its rate) and the
     * rest keep their spacing; otherwise the server offsets stand.
     */
    fun contactHits(body: PowerTable.Body?, server: LongArray): LongArray {
        val tip = body?.clip?.let { PowerTips.forClip(it) } ?: return server
        // For example, contactMs 600, start 0.2 and rate 1.0 give (0.6 - 0.2) / 1.0 * 1000 = 400
        // ms. The rate is clamped to 0.5 to 2.5.
        val contact = Math.round((tip.contactMs / 1000.0 - body.start) / body.rate.coerceIn(0.5, 2.5) * 1000.0)
        if (contact < 0 || server.isEmpty()) return server
        // For example, server hits [250, 450] with contact 400 become [400, 600].
        return LongArray(server.size) { server[it] - server[0] + contact }
    }

    fun cancel(playerIndex: Int) {
        // Lights and embers already started are not stopped here.
        shots.removeAll { it.owner == playerIndex }
        VfxRibbons.cancel(playerIndex)
    }

    fun clear() {
        shots.clear()
        VfxDecorators.clear()
    }

    /** Plays every due layer. */
    fun cycle() {
        if (shots.isEmpty()) return
        val now = clock()
        // Due shots are removed even while effects are off, so they do not pile up and burst out
        // when effects come back on.
        val due = shots.filter { it.atMs <= now }
        shots.removeAll(due)
        if (enabled) for (s in due) play(s, now)
    }

    /** Starts a decorator's layers that play at its spawn. */
    fun decorate(
        owner: Int, layers: List<VfxLayer>, entity: PathingEntity?, anchor: VfxRibbons.Anchor?,
        worldX: Int, worldY: Int, plane: Int, now: Long,
    ): Live {
        val live = Live(owner, layers, entity, anchor, worldX, worldY, plane, now)
        moment(live, VfxLayer.NO_HIT, now)
        return live
    }

    /** A kept decorator re-plays its spawn layers once a whole layer duration has passed. */
    fun keepDecorator(live: Live, now: Long) {
        // The span is the latest end among the spawn layers. With no spawn layers the decorator
        // never re-plays.
        val span = live.layers.filter { it.hit == VfxLayer.NO_HIT }.maxOfOrNull { it.offsetMs + it.durMs } ?: return
        if (now - live.startMs < span) return
        // This restarts from now, not from startMs + span, so a late frame is not caught up.
        live.startMs = now
        moment(live, VfxLayer.NO_HIT, now)
    }

    /** An ended decorator plays its "end" layers. */
    fun endDecorator(live: Live, now: Long) = moment(live, VfxLayer.LAST_HIT, now)

    private fun moment(live: Live, hit: Int, now: Long) {
        for (layer in live.layers) if (layer.hit == hit) {
            shots += Shot(live.owner, layer, now + layer.offsetMs, live.entity, live.worldX, live.worldY, live.plane, live.anchor)
        }
    }

    private fun play(s: Shot, now: Long) {
        val layer = s.layer
        // Detail layers are dropped at play time, after being taken off the queue.
        if (!high && !layer.key) return
        // Without a loaded region, the already-removed shot is lost.
        val base = (Resource.mapRegion ?: return).baseCoordinates ?: return
        val entity = s.entity
        val sx: Float; val sz: Float
        if (entity != null) {
            val c = entity.absolutePosition.coords
            sx = c.x; sz = c.z
        } else {
            // World units become scene-local by subtracting the region base in tiles times 512.
            sx = (s.worldX - base.x * TILE).toFloat(); sz = (s.worldY - base.y * TILE).toFloat()
        }
        val ground = MapRegion.tileheightForAbsolutePosition(sx.toInt(), sz.toInt(), s.plane).toFloat()
        val lift = layer.num("height", 0f)
        when {
            layer.ribbon -> {
                // An entity ribbon's head follows the entity every frame. A fixed ribbon's head
                // stays on the ground point.
                val head = s.anchor ?: if (entity != null) VfxRibbons.Anchor { out ->
                    val c = entity.absolutePosition.coords
                    out[0] = c.x; out[1] = c.y; out[2] = c.z; true
                } else VfxRibbons.Anchor { out -> out[0] = sx; out[1] = ground; out[2] = sz; true }
                // Height is passed negated, matching the ground - lift used by lights and embers.
                VfxRibbons.streak(s.owner, head, layer.durMs, layer.int("persistMs", layer.durMs),
                    layer.num("width", 8f) * layer.size, layer.core, layer.edge, -lift, layer.flag("additive", true))
            }
            layer.kind == "light" -> GameplayLights.flash(sx, ground - lift, sz, layer.core,
                layer.num("radius", 2f) * layer.size, layer.durMs, layer.flag("flicker"), s.owner)
            layer.kind == "embers" -> {
                val r = layer.num("spread", 200f) * layer.size
                val start = EmberField.now.toFloat()
                // Embers spawn in a box of ±spread around the point, from ground - lift - spread
                // up to ground - lift.
                val emitter = EmberEmitter(sx - r, ground - lift - r, sz - r, sx + r, ground - lift, sz + r,
                    false, layer.num("rate", 40f) * if (high) 1f else .5f, layer.num("life", 1f), start,
                    start + layer.durMs / 1000f, rise = layer.num("rise", 120f), size = layer.size, colour = layer.core)
                // The emitter is kept for the layer's duration plus one particle life, so the last
                // embers can finish.
                PowerVfx.addEmitter(emitter, s.owner, now + layer.durMs + (layer.num("life", 1f) * 1000).toLong(), 10)
            }
            // Shakes play only for the local player's own layers.
            layer.kind == "shake" -> if (s.owner == PlayerUpdate.myPlayerIndex) PlayerReactionShake.kick(layer.num("strength", 0.2f).toDouble())
        }
    }

    /** Registers the core `vfx` commands: load an effect file, report the spec and decorators. */
    fun console() {
        VfxConsole.register("load") { args ->
            val file = File(args.joinToString(" "))
            if (!file.isFile) return@register "no file '$file'"
            spec = VfxSpec.parse(file.readBytes())
            "loaded ${spec.layerCount} layers" + spec.problems.joinToString("") { "\n  $it" }
        }
        VfxConsole.register("status") {
            "fx: enabled=$enabled high=$high layers=${spec.layerCount} pending=${shots.size}; ${VfxDecorators.status()}"
        }
        VfxConsole.register("on") { enabled = true; "fx on" }
        // Turning effects off also drops everything pending.
        VfxConsole.register("off") { enabled = false; shots.clear(); "fx off" }
    }
}
