package com.allabex.game.runetek5.movement.combat.powers.fx

import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.entity.SceneGraphNode
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.modern.vfx.VfxRibbons

import java.util.HashMap
import java.util.WeakHashMap

/**
 * Decorator lifecycle for spot animations. Each scan observes the decorated spot
 * anims on players, npcs, tiles and projectiles and keeps one live [PowerFx]
 * decorator per source; sources not seen in a scan are ended and dropped once
 * [REFRESH_MS] has passed.
 *
 * `on` is the key namespace: entity decorators key by player/npc index, and
 * tile/projectile decorators by a synthetic per-object key.
 */
object VfxDecorators {
    /** Decorator spot-anim id range. */
    @JvmField
    val IDS = 3256..3299

    /** True if [spotanim] lies in the decorator id range. */
    fun owns(spotanim: Int): Boolean = spotanim in IDS

    /** Named-power moments (spawn/expire-shaped). */
    @JvmField
    val MOMENT_IDS = 3300..3302

    /** Grace period before an ended, unseen decorator is dropped. */
    const val REFRESH_MS = 2600L

    /** True if [spotanim] is a decorator or moment id. */
    fun decorated(spotanim: Int): Boolean = spotanim in IDS || spotanim in MOMENT_IDS

    /** World units per tile, and the key offset separating players from npcs. */
    private const val TILE = 1 shl 9
    /**
     * Player keys sit at 32768 plus the slot index, while npc keys are the raw npc index, so the
     * two stay apart only while npc indices stay below 32768; player slot 3 keys as 32771.
     */
    private const val PLAYER_KEY = 1 shl 15
    /**
     * Npc owners count down from -10000 (npc index 5 gives -10005), kept apart from the tile and
     * projectile owners below only while npc indices stay below 10000.
     */
    private const val NPC_OWNER = -10000
    private const val TILE_OWNER = -20000
    private const val PROJECTILE_OWNER = -20001

    enum class On { ENTITY, TILE, PROJECTILE }

    /** One tracked decorator: its source key, gfx id, live effect and last-seen state. */
    class Deco(
        @JvmField val key: Long,
        @JvmField val id: Int,
        @JvmField val on: On,
        @JvmField var live: PowerFx.Live?,
        @JvmField var lastSeenMs: Long,
        @JvmField var seen: Int,
    ) {
        @JvmField
        var ended: Boolean = false
    }

    /**
     * Keyed by the packed value from key(), so one source carrying two decorated ids holds two
     * entries.
     */
    private val decos = HashMap<Long, Deco>()
    private var generation = 0
    // identity -> synthetic key for tile/projectile instances (weak: entries
    // fade with the objects). Cleared once it grows past MAX_OBJECT_KEYS.
    private val projectileKeys = WeakHashMap<Any, Long>()
    private var nextObjectKey = 1L
    private const val MAX_OBJECT_KEYS = 4096

    /** Get (or mint) the synthetic key for one tile/projectile instance. */
    private fun objectKey(source: Any): Long =
        projectileKeys.getOrPut(source) { nextObjectKey++ }

    @JvmField
    var spawned = 0
    @JvmField
    var refreshed = 0

    /** Scan player/npc/tile/projectile spot anims and drive their decorators. */
    fun cycle() {
        if (!PowerFx.enabled) return
        val table = PowerFx.spec.decorators
        // With no decorator table nothing can be refreshed, so entries are dropped outright
        // without calling endDecorator on their live effects.
        if (table.isEmpty()) {
            if (decos.isNotEmpty()) decos.clear()
            return
        }
        val now = PowerFx.clock()
        // Bumped before scanning so that any entry not observed in this cycle has a stale seen
        // value when sweep runs.
        generation++
        scanEntities(table, now)
        scanTiles(table, now)
        scanProjectiles(table, now)
        // Must run after all three scans; running it earlier would end decorators that are still
        // in view.
        sweep(now)
    }

    /** Refreshes a known decorator or spawns a new one; returns true only when one was spawned. */
    @Suppress("LongParameterList", "ReturnCount")
    internal fun observe(
        key: Long, id: Int, on: On, now: Long, entity: PathingEntity?,
        anchor: VfxRibbons.Anchor?, worldX: Int, worldY: Int, plane: Int,
        owner: Int, layers: List<VfxLayer>?,
    ): Boolean {
        val k = key(on, key, id)
        val d = decos[k]
        // An ended entry past the grace period but not yet swept falls through and is replaced by
        // a fresh spawn under the same key.
        if (d != null && (!d.ended || now - d.lastSeenMs <= REFRESH_MS)) {
            if (d.ended) {
                // Same source in view again within the grace period: resume, no respawn.
                refreshed++
                d.ended = false
            }
            d.seen = generation
            d.lastSeenMs = now
            // Re-assert the live decorator every observed cycle.
            d.live?.let { PowerFx.keepDecorator(it, now) }
            return false
        }
        // Without layers a known source can still be refreshed above, but nothing new is spawned.
        if (layers == null) return false
        val live = PowerFx.decorate(owner, layers, entity, anchor, worldX, worldY, plane, now)
        decos[k] = Deco(k, id, on, live, now, generation)
        spawned++
        return true
    }

    /** Ends decorators not refreshed this scan and drops them once [REFRESH_MS] has passed. */
    internal fun sweep(now: Long) {
        val it = decos.values.iterator()
        while (it.hasNext()) {
            val d = it.next()
            if (d.seen != generation) {
                if (!d.ended) {
                    d.ended = true
                    d.live?.let { PowerFx.endDecorator(it, now) }
                }
                // An entry is ended on the first unseen sweep but kept until more than 2600 ms
                // after it was last seen; at exactly 2600 ms it survives.
                if (now - d.lastSeenMs > REFRESH_MS) it.remove()
            }
        }
    }

    /** Advances the scan generation so every decorator counts as unseen until observed again. */
    internal fun nextGeneration() { generation++ }

    /** Count of live decorators for diagnostics. */
    internal fun liveCount(): Int = decos.values.count { !it.ended }
    /** Clears all decorators and object keys. */
    fun clear() { decos.clear(); projectileKeys.clear() }
    /** Diagnostic: live and known decorators, plus spawn and refresh counters. */
    fun status(): String = "decorators: live=${liveCount()} known=${decos.size} " +
        "spawned=$spawned refreshed=$refreshed"

    /** Observes the decorated spot anims of every player and npc. */
    private fun scanEntities(table: Map<Int, List<VfxLayer>>, now: Long) {
        val players = PlayerUpdate.players
        for (ix in players.indices) {
            val e = players[ix] ?: continue
            // The player slot index is both the key offset and the owner value.
            slots(e, (PLAYER_KEY + ix).toLong(), ix, table, now)
        }
        for (i in 0 until Client.npcCount) {
            val e = (Client.NPC_ARRAY[i]?.value as? NpcEntity) ?: continue
            slots(e, e.playerIndex.toLong(), NPC_OWNER - e.playerIndex, table, now)
        }
    }

    /** Selects decorated ids from one entity's spot-animation slot list and observes each source. */
    private fun slots(
        entity: PathingEntity, key: Long,
        owner: Int, table: Map<Int, List<VfxLayer>>, now: Long,
    ) {
        for (slot in entity.spotAnimations) {
            val id = slot.spotAnimationId
            if (!decorated(id)) continue
            val layers = table[id] ?: continue
            // Stops scanning this entity's remaining slots when the map region is unknown.
            val (wx, wy) = world(entity) ?: continue
            observe(key, id, On.ENTITY, now, entity, null, wx, wy, entity.plane.toInt(), owner, layers)
        }
    }

    /** Observes decorated tile-anchored spot animations, keyed per object instance. */
    private fun scanTiles(table: Map<Int, List<VfxLayer>>, now: Long) {
        for (obj in Client.ACTIVE_GFX) {
            val spot = (obj as? PositionedGfx ?: continue).objectGfx
            val id = spot.gfxId
            if (!decorated(id)) continue
            val layers = table[id] ?: continue
            // Minted before the region check, so an instance can take a key even when world()
            // returns null.
            val key = objectKey(spot)
            val (wx, wy) = world(spot) ?: continue
            observe(key, id, On.TILE, now, null, nodeAnchor(spot),
                wx, wy, spot.plane.toInt(), TILE_OWNER, layers)
        }
    }

    /** Observes pending projectile-anchored spot animations and resets object keys when the map grows too large. */
    private fun scanProjectiles(table: Map<Int, List<VfxLayer>>, now: Long) {
        // Iterating through first/next uses the list's shared cursor, so nothing else may walk
        // PROJECTILES during this loop.
        var e = Client.PROJECTILES.first as ProjectileSpawnRequest?
        while (e != null) {
            val proj = e.projectile
            val id = proj.gfxId
            if (decorated(id)) {
                val layers = table[id]
                if (layers != null) {
                    val w = world(proj)
                    if (w != null) observe(objectKey(proj), id, On.PROJECTILE, now, null,
                        nodeAnchor(proj), w.first, w.second, proj.plane.toInt(), PROJECTILE_OWNER, layers)
                }
            }
            e = Client.PROJECTILES.next() as ProjectileSpawnRequest?
        }
        // Bound the identity map; a reset only re-keys the affected instances.
        if (projectileKeys.size > MAX_OBJECT_KEYS) projectileKeys.clear()
    }

    /** Adapter closure satisfying [VfxRibbons.Anchor] by sampling [node] coordinates into a transient output triple. */
    private fun nodeAnchor(node: SceneGraphNode): VfxRibbons.Anchor = VfxRibbons.Anchor { out ->
        val c = node.absolutePosition.coords
        // Samples the node's position on each call, so the anchor follows a moving projectile;
        // returning true reports that a position was written.
        out[0] = c.x; out[1] = c.y; out[2] = c.z; true
    }

    /** Spot/projectile worldpoint: region base * 512 + stored coord. */
    private fun world(node: SceneGraphNode): Pair<Int, Int>? {
        val base = Resource.mapRegion?.baseCoordinates ?: return null
        val c = node.absolutePosition.coords
        // Scene z is used as world y; with base x 50 and a stored x of 100, world x is 50*512+100
        // = 25700.
        return Pair(base.x * TILE + c.x.toInt(), base.y * TILE + c.z.toInt())
    }

    /** Decorator map key packing: on-kind in the top bits, source key in the middle, and gfx id in low bits. */
    private fun key(on: On, key: Long, id: Int): Long =
        (on.ordinal.toLong() shl 60) or ((key and 0xFFFFFFFFFFL) shl 16) or (id and 0xFFFF).toLong()
}
