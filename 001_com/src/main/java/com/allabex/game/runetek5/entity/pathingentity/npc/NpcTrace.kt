package com.allabex.game.runetek5.entity.pathingentity.npc

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.enemy.EnemyClient
import com.allabex.game.runetek5.enemy.npc.EnemyNpcAnimation
import com.allabex.game.runetek5.enemy.watcher.EnemyWatcher
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import java.util.Locale

/**
 * Opt-in NPC trace. Logs discrete events (animation receipt and start, tint receipt and start, spot animations, hitsplats)
 * with their wall time, client cycle and the NPC's movement state, and counts the attack tells of the NPC the local
 * player is fighting.
 *
 * Log lines are gated on a system property (`-Ddarkan.npc.trace=true`); event tracking can also be switched on at
 * runtime through [listening].
 */
object NpcTrace {

    /** Whether log lines are printed, read once from the `obnoria.npc.trace` system property. */
    @JvmField
    val enabled: Boolean = System.getProperty("obnoria.npc.trace") == "true"

    /** Whether events are tracked and queued at all: on when [enabled] or while [listening]. */
    var tracing = enabled
        private set

    var listening = false
        set(value) {
            field = value
            // Assigning through the setter keeps tracing true whenever enabled is set, so turning
            // listening off never stops tracing that the system property turned on.
            tracing = enabled || value
        }

    /** Tells on one NPC within this many cycles of the previous one count as the same attack. */
    const val TELL_MERGE_CYCLES = 60

    /** Game units per tile. */
    private const val TILE_UNITS = 512

    /** Face-entity values at or above this name a player (offset by this); below it, an NPC index. */
    private const val PLAYER_TARGET = 32768

    /** Most events kept queued; the oldest is dropped past this. */
    private const val MAX_PENDING = 256

    /** Kinds of queued events. */
    private const val ANIM_START = 0

    private const val TINT_START = 1

    private const val SPLAT = 2

    /**
     * True while either this trace or the enemy hooks need the received events, so callers can
     * skip gathering them when neither does.
     */
    val active: Boolean get() = tracing || EnemyClient.hooksWanted()

    /**
     * One queued event. [due] is the cycle at which it starts and [end] its end cycle (a splat comes due at its end);
     * [id] is the animation id of an ANIM_START; [slot], [type] and [amount] describe a SPLAT.
     */
    private class Pending(
        val kind: Int,
        val entity: PathingEntity,
        val due: Int,
        val id: Int,
        val slot: Int,
        val end: Int,
        val type: Int,
        val amount: Int,
        val delayed: Boolean,
    )

    /** Events waiting for their cycle, oldest first. */
    private val pending = ArrayList<Pending>()

    /** NPC index -> cycle of the last tell seen on it. */
    private val lastTellCycle = HashMap<Int, Int>()

    /** The last NPC found to be the local player's foe, kept while it still exists at its index. */
    private var remembered: NpcEntity? = null

    /**
     * Counts distinct attacks announced by tells; tells on one NPC within TELL_MERGE_CYCLES of
     * each other are counted once.
     */
    var tells = 0
        private set

    /**
     * Counts attack animations on the foe: immediate ones on receipt, delayed ones when their
     * start cycle comes.
     */
    var attacks = 0
        private set

    /**
     * The foe NPC whose tell was last counted; merged tells leave it unchanged.
     */
    var lastTellNpc: NpcEntity? = null
        private set

    /**
     * Monotonic System.nanoTime of the last counted tell; it is for measuring intervals and means
     * nothing as a wall time.
     */
    var lastTellNs = 0L
        private set

    /**
     * "anim" or "tint", whichever signal counted the last tell; empty until one is counted.
     */
    var lastTellKind = ""
        private set

    /**
     * The foe NPC that last started an attack animation.
     */
    var lastAttackNpc: NpcEntity? = null
        private set

    /**
     * Monotonic System.nanoTime of the last attack start.
     */
    var lastAttackNs = 0L
        private set

    @JvmStatic
    fun animation(npc: NpcEntity, sequences: IntArray, delay: Int) {
        if (!tracing) return
        frame()
        // The first sequence that is not -1 is taken as the animation; an empty or all -1 array
        // gives -1, which is still logged.
        val id = sequences.firstOrNull { it != -1 } ?: -1
        val foe = isFoe(npc)
        if (enabled) {
            log(
                animLine(
                    wallMillis(),
                    Client.cycles,
                    npc.playerIndex,
                    typeOf(npc),
                    id,
                    delay,
                    npc.movementStepsLeft,
                    NpcSmoothMotion.tileError(npc),
                    foe,
                    point(me()),
                    point(npc),
                    dashing(npc),
                ),
            )
        }
        // An id of -1 stops the animation and starts nothing, so nothing is queued or counted.
        if (id == -1) return
        // A delayed animation is judged when it starts, since the foe may differ by then; only the
        // delayed path also counts a tell.
        if (delay > 0) {
            queue(Pending(ANIM_START, npc, Client.cycles + delay, id, 0, 0, 0, 0, delayed = true))
        } else if (foe) {
            attackStarted(npc)
        }
    }

    @JvmStatic
    fun tint(npc: NpcEntity) {
        if (!tracing) return
        frame()
        if (enabled) {
            log(
                tintLine(
                    wallMillis(),
                    Client.cycles,
                    npc.playerIndex,
                    typeOf(npc),
                    npc.tintStartCycle,
                    npc.tintEndCycle,
                    npc.hue.toInt(),
                    npc.saturation.toInt(),
                    npc.lightness.toInt(),
                    npc.opacity.toInt() and 0xFF,
                    isFoe(npc),
                ),
            )
        }
        // Queued without any foe check; whether the tint is a tell is decided at its start cycle.
        queue(Pending(TINT_START, npc, npc.tintStartCycle, 0, 0, npc.tintEndCycle, 0, 0, delayed = false))
    }

    /** Logs a spot animation on an NPC as it is received; nothing is queued. */
    @JvmStatic
    fun spotAnim(npc: NpcEntity, spotAnim: Int, packed: Int, slot: Int) {
        // Only logs, so it is skipped unless the property is on, even while listening.
        if (!enabled) return
        frame()
        log(
            spotLine(
                wallMillis(),
                Client.cycles,
                npc.playerIndex,
                typeOf(npc),
                spotAnim,
                slot,
                packed and 0xFFFF,
                packed ushr 16,
                isFoe(npc),
            ),
        )
    }

    /**
     * A hitsplat was received. Feeds the enemy hooks when they are wanted, then logs it and queues it until it is drawn
     * or its end passes.
     */
    @JvmStatic
    fun hit(
        entity: PathingEntity,
        slot: Int,
        type: Int,
        amount: Int,
        soakType: Int,
        soakAmount: Int,
        drawFrom: Int,
        end: Int,
    ) {
        // These follow the hooks' changes so the log and the queued splat match what is drawn.
        var shownFrom = drawFrom
        var shownEnd = end
        if (EnemyClient.hooksWanted()) {
            EnemyClient.install()
            EnemyNpcAnimation.onHit(entity, type, drawFrom)
            EnemyWatcher.onHit(entity, slot, drawFrom)
            // The hooks may have moved the splat; read its end back from the slot and shift the start with it.
            if (slot in 0 until entity.hitsplatCycles.size) {
                shownEnd = entity.hitsplatCycles[slot]
                // The start moves by the same amount as the end: with end 100 read back as 104, a
                // drawFrom of 90 becomes 94.
                shownFrom += shownEnd - end
            }
        }
        // The enemy hooks above run even when tracing is off, so this check must come after them.
        if (!tracing) return
        // Hits on players other than the local one are neither logged nor queued.
        val on = target(entity) ?: return
        frame()
        if (enabled) log(hitLine(wallMillis(), Client.cycles, on, type, amount, soakType, soakAmount, shownFrom))
        // A negative type queues nothing, so no splat event waits on it.
        if (type >= 0) queue(Pending(SPLAT, entity, shownFrom, 0, slot, shownEnd, type, amount, delayed = false))
    }

    /** A hitsplat was drawn: drops its queued event and logs it as seen. */
    @JvmStatic
    fun hitDrawn(entity: PathingEntity, slot: Int, end: Int) {
        // Only the first match is removed; returning straight away keeps the index loop valid
        // after removeAt.
        for (index in 0 until pending.size) {
            val event = pending[index]
            if (event.kind == SPLAT && event.entity === entity && event.slot == slot && event.end == end) {
                pending.removeAt(index)
                if (enabled) {
                    log(
                        splatLine(
                            "splat",
                            wallMillis(),
                            Client.cycles,
                            target(entity) ?: "?",
                            event.type,
                            event.amount,
                            point(me()),
                            point(entity),
                        ),
                    )
                }
                return
            }
        }
    }

    /** A queued splat's end passed without it being drawn. */
    private fun splatStarted(event: Pending) {
        if (!enabled) return
        val on = target(event.entity) ?: "?"
        log(
            splatLine(
                "splat-unseen",
                wallMillis(),
                Client.cycles,
                on,
                event.type,
                event.amount,
                point(me()),
                point(event.entity),
            ),
        )
    }

    /** Handles every queued event whose cycle has come: splats by their end cycle, the rest by their start cycle. */
    @JvmStatic
    fun frame() {
        // This runs at the start of every tracked event, so leaving early keeps the common case
        // cheap.
        if (pending.isEmpty()) return
        val cycle = Client.cycles
        var i = 0
        while (i < pending.size) {
            val p = pending[i]
            // A splat waits until its end so that hitDrawn can remove it first; reaching this
            // point means it was never drawn.
            val ready = if (p.kind == SPLAT) p.end <= cycle else p.due <= cycle
            if (ready) {
                // The index is not advanced after a removal because the next event moves into slot
                // i.
                pending.removeAt(i)
                when (p.kind) {
                    ANIM_START -> animationStarted(p)
                    TINT_START -> tintStarted(p)
                    SPLAT -> splatStarted(p)
                }
            } else {
                i++
            }
        }
    }

    /** A delayed animation reached its start cycle. */
    private fun animationStarted(event: Pending) {
        // Only animation and tint receipts, which take an NpcEntity, queue these kinds, so the
        // cast holds.
        val npc = event.entity as NpcEntity
        val foe = isFoe(npc)
        if (enabled) {
            log(
                animStartLine(
                    wallMillis(),
                    Client.cycles,
                    npc.playerIndex,
                    typeOf(npc),
                    event.id,
                    npc.currentSequence.id,
                    npc.movementStepsLeft,
                    NpcSmoothMotion.tileError(npc),
                    foe,
                    point(me()),
                    point(npc),
                    dashing(npc),
                ),
            )
        }
        if (foe) {
            attackStarted(npc)
            // A delayed animation on the foe counts both as an attack and as a tell; a tint counts
            // only as a tell.
            tellSeen(npc, "anim")
        }
    }

    /** A tint reached its start cycle; on the player's foe it counts as a tell. */
    private fun tintStarted(event: Pending) {
        val npc = event.entity as NpcEntity
        val foe = isFoe(npc)
        if (enabled) {
            log(
                tintStartLine(
                    wallMillis(),
                    Client.cycles,
                    npc.playerIndex,
                    typeOf(npc),
                    event.end,
                    foe,
                    point(me()),
                    point(npc),
                ),
            )
        }
        if (foe) tellSeen(npc, "tint")
    }

    private fun attackStarted(npc: NpcEntity) {
        attacks++
        lastAttackNpc = npc
        lastAttackNs = System.nanoTime()
    }

    /**
     * One attack, however many signals announce it. A tell counts only when the NPC's previous tell, of either kind, is
     * at least TELL_MERGE_CYCLES cycles back.
     */
    private fun tellSeen(npc: NpcEntity, kind: String) {
        // The cycle is recorded even for merged tells, so a steady run of signals each under 60
        // cycles apart counts once. For example, tells at 100, 150 and 200 count once, and one at
        // 261 counts again.
        val lastCycle = lastTellCycle[npc.playerIndex]
        lastTellCycle[npc.playerIndex] = Client.cycles
        // A first tell on an NPC always counts. The map is keyed by index, so an NPC that later
        // takes the same index inherits the last cycle.
        if (lastCycle != null && Client.cycles - lastCycle < TELL_MERGE_CYCLES) return
        tells++
        lastTellNpc = npc
        lastTellNs = System.nanoTime()
        lastTellKind = kind
        if (enabled) {
            log(
                tellLine(
                    wallMillis(),
                    Client.cycles,
                    npc.playerIndex,
                    typeOf(npc),
                    kind,
                    tells,
                    point(me()),
                    point(npc),
                ),
            )
        }
    }

    private fun queue(event: Pending) {
        // When the queue is full the oldest event is dropped without being handled, so its log
        // line and any tell it would give are lost.
        if (pending.size >= MAX_PENDING) pending.removeAt(0)
        pending.add(event)
    }

    /**
     * The NPC the local player is fighting: the NPC the player faces, else the nearest NPC facing the player, else the
     * last one found while it still exists at its index.
     */
    @JvmStatic
    fun foe(): NpcEntity? {
        val me = PlayerUpdate.MY_PLAYER ?: return null
        val face = me.faceEntity
        // Face-entity values below 0 mean the player faces nobody; values of PLAYER_TARGET and
        // above name players, so neither is treated as an NPC.
        if (face in 0 until PLAYER_TARGET) {
            val npc = npcAt(face)
            if (npc != null) {
                remembered = npc
                return npc
            }
        }

        // The player faces no NPC: take the nearest NPC whose face-entity is the player.
        val playerTarget = PlayerUpdate.myPlayerIndex + PLAYER_TARGET
        // Distance is measured on the x/z plane in game units; when two NPCs are equally far, the
        // first one in NPC_ARRAY wins.
        val position = me.absolutePosition.coords
        var sniffed: NpcEntity? = null
        var distance = Double.MAX_VALUE
        for (index in 0 until Client.npcCount) {
            // Empty slots and non-NPC values are skipped, not treated as the end of the list.
            val hit = Client.NPC_ARRAY[index]?.value as? NpcEntity ?: continue
            if (hit.faceEntity != playerTarget) continue
            val coords = hit.absolutePosition.coords
            val gap = Math.hypot((coords.x - position.x).toDouble(), (coords.z - position.z).toDouble())
            if (gap < distance) {
                distance = gap
                sniffed = hit
            }
        }
        if (sniffed != null) {
            remembered = sniffed
            return sniffed
        }
        val last = remembered ?: return null
        // An identity check, so a different NPC now at the same index does not count as the
        // remembered foe.
        if (npcAt(last.playerIndex) !== last) {
            remembered = null
            return null
        }
        return last
    }

    /** True when [npc] is whoever the local player is fighting. */
    private fun isFoe(npc: NpcEntity): Boolean = foe() === npc

    /** The NPC at [index], or null when there is none. */
    private fun npcAt(index: Int): NpcEntity? {
        // A missing entry or a value of another type gives null.
        return (Client.NPC_MAP[index] as? ObjectNode)?.value as? NpcEntity
    }

    /** What a hit landed on: an npc by index, us, or null for anything else. */
    private fun target(entity: PathingEntity): String? {
        return when {
            entity is NpcEntity -> "npc:${entity.playerIndex}"
            entity === PlayerUpdate.MY_PLAYER -> "me"
            else -> null
        }
    }

    /** The NPC's type id, or -1 without definitions. */
    private fun typeOf(npc: NpcEntity): Int = npc.definitions?.type ?: -1

    /** Whether an NPC is in a forced movement. */
    private fun dashing(npc: NpcEntity): Boolean = npc.forceMovementT2Delay >= Client.cycles

    private fun me(): PathingEntity? = PlayerUpdate.MY_PLAYER

    /** An entity's absolute position in game units, or "-" when there is none to report. */
    private fun point(entity: PathingEntity?): String {
        val region = Resource.mapRegion ?: return "-"
        val base = region.baseCoordinates ?: return "-"
        if (entity == null) return "-"
        val coords = entity.absolutePosition.coords
        // Region base tiles are scaled to game units before the local offset is added. For
        // example, a base x of 400 with a local x of 1000 gives 400*512+1000 = 205800.
        return point(base.x * TILE_UNITS + coords.x.toInt(), base.y * TILE_UNITS + coords.z.toInt())
    }

    /** Current wall-clock millis. */
    private fun wallMillis(): Long = System.currentTimeMillis()

    /** Prints one line to stderr. */
    private fun log(line: String) {
        System.err.println(line)
    }

    /** A point as "x,z". */
    internal fun point(x: Int, z: Int): String = "$x,$z"

    /** A value with one decimal. */
    internal fun units(value: Double): String = "%.1f".format(Locale.ROOT, value)

    /**
     * Animation receipt. Shape: "[NpcTrace] anim t=... c=... npc=... id=... seq=... delay=... drawFrom=... steps=... off=...
     * foe=... me=... pos=... dash=...".
     */
    internal fun animLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        seq: Int,
        delay: Int,
        steps: Int,
        off: Double,
        foe: Boolean,
        me: String,
        pos: String,
        dash: Boolean,
    ): String = "[NpcTrace] anim t=$t c=$c npc=$npc id=$id " +
        "seq=$seq delay=$delay drawFrom=${c + delay} " +
        "steps=$steps " +
        "off=${units(off)} " +
        "foe=$foe me=$me " +
        "pos=$pos dash=$dash"

    /**
     * A delayed animation's start, with the sequence the NPC is drawing at that moment. Shape: "[NpcTrace] anim-start
     * t=... c=... npc=... id=... seq=... drawing=... steps=... off=... foe=... me=... pos=... dash=...".
     */
    internal fun animStartLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        seq: Int,
        drawing: Int,
        steps: Int,
        off: Double,
        foe: Boolean,
        me: String,
        pos: String,
        dash: Boolean,
    ): String = "[NpcTrace] anim-start t=$t c=$c npc=$npc id=$id " +
        "seq=$seq drawing=$drawing " +
        "steps=$steps off=${units(off)} " +
        "foe=$foe me=$me pos=$pos dash=$dash"

    /**
     * Shape: "[NpcTrace] tint t=... c=... npc=... id=... start=... end=... hsla=.,.,.,. foe=...".
     */
    internal fun tintLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        start: Int,
        end: Int,
        hue: Int,
        saturation: Int,
        lightness: Int,
        opacity: Int,
        foe: Boolean,
    ): String = "[NpcTrace] tint t=$t c=$c npc=$npc id=$id " +
        "start=$start " +
        "end=$end hsla=$hue,$saturation,$lightness,$opacity foe=$foe"

    /**
     * A tint's start. Shape: "[NpcTrace] tint-start t=... c=... npc=... id=... end=... foe=... me=... pos=...".
     */
    internal fun tintStartLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        end: Int,
        foe: Boolean,
        me: String,
        pos: String,
    ): String = "[NpcTrace] tint-start t=$t c=$c npc=$npc id=$id " +
        "end=$end foe=$foe me=$me pos=$pos"

    /**
     * Shape: "[NpcTrace] spot t=... c=... npc=... id=... gfx=... slot=... delay=... drawFrom=... height=... foe=...".
     */
    internal fun spotLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        spotAnim: Int,
        slot: Int,
        delay: Int,
        height: Int,
        foe: Boolean,
    ): String = "[NpcTrace] spot t=$t c=$c npc=$npc id=$id " +
        "gfx=$spotAnim slot=$slot delay=$delay drawFrom=${c + delay} " +
        "height=$height foe=$foe"

    /**
     * Shape: "[NpcTrace] hit t=... c=... on=<on> type=... amount=... soak=<t>:<a> drawFrom=...".
     */
    internal fun hitLine(
        t: Long,
        c: Int,
        on: String,
        type: Int,
        amount: Int,
        soakType: Int,
        soakAmount: Int,
        drawFrom: Int,
    ): String = "[NpcTrace] hit t=$t c=$c on=$on " +
        "type=$type amount=$amount soak=$soakType:$soakAmount drawFrom=$drawFrom"

    /**
     * A splat that was drawn ("splat") or whose end passed undrawn ("splat-unseen"). Shape: "[NpcTrace] <event> t=... c=...
     * on=... type=... amount=... me=... pos=...".
     */
    internal fun splatLine(
        event: String,
        t: Long,
        c: Int,
        on: String,
        type: Int,
        amount: Int,
        me: String,
        pos: String,
    ): String = "[NpcTrace] $event t=$t c=$c on=$on type=$type amount=$amount" +
        " me=$me pos=$pos"

    /** One attack. Shape: "[NpcTrace] tell t=... c=... npc=... id=... kind=... n=... me=... pos=...". */
    internal fun tellLine(
        t: Long,
        c: Int,
        npc: Int,
        id: Int,
        kind: String,
        count: Int,
        me: String,
        pos: String,
    ): String = "[NpcTrace] tell t=$t c=$c npc=$npc id=$id " +
        "kind=$kind n=$count me=$me pos=$pos"
}
