package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.movement.combat.FreeCombatNet
import com.allabex.game.runetek5.movement.combat.StrikeEvent
import com.allabex.game.runetek5.movement.combat.StrikeFeedback
import java.util.WeakHashMap

/**
 * Confirms your own hits the moment they land instead of when the hitsplat arrives: a melee
 * contact plays the thud on the victim at once (so the hitsplat's thud is skipped), and every hit
 * shows a marker at the crosshair, coloured for crits and kills. Results the server holds back
 * (ranged and magic) are confirmed at their landing time through [Schedule].
 */
object HitConfirm : StrikeFeedback.Listener {

    /**
     * Read from system properties once, when the object first loads. toBooleanStrictOrNull accepts
     * only "true" or "false", so any other value falls back to the default.
     */
    object Config {
        @JvmField
        var enabled: Boolean = System.getProperty("obnoria.hitconfirm")?.toBooleanStrictOrNull() ?: true

        @JvmField
        var markers: Boolean = System.getProperty("obnoria.hitconfirm.markers")?.toBooleanStrictOrNull() ?: true

        /** How long a played contact thud stands in for the hitsplat's thud. */
        @JvmField
        var thudWindowMs: Long = System.getProperty("obnoria.hitconfirm.thudms")?.toLongOrNull() ?: 1200L

        /** Sound set played on a kill confirm; none when unset. */
        @JvmField
        var killCue: String? = System.getProperty("obnoria.hitconfirm.killcue")
    }

    enum class Kind { HIT, CRIT, KILL }

    /** A marker shown from [startMs] for [durationMs]. */
    class Marker(@JvmField val kind: Kind, @JvmField val startMs: Long, @JvmField val durationMs: Long) {
        /** 0 at the start, 1 at the end; negative before it is due. */
        fun progress(nowMs: Long): Double {
            // Negative before the start, so a range check for 0..1 treats a marker that is not yet
            // due as not running.
            if (nowMs < startMs) {
                return -1.0
            }
            // durationMs must be above 0; the marker constants are 220 to 450.
            return (nowMs - startMs).toDouble() / durationMs
        }
    }

    /** Held results waiting for their landing time. */
    class Schedule {
        class Item(@JvmField val event: StrikeEvent, @JvmField val dueMs: Long)

        private val items = ArrayList<Item>()

        @Synchronized
        fun add(item: Item) {
            items.add(item)
            /**
             * due() takes only a leading run of items, so the list must stay ordered earliest due
             * first after every add.
             */
            items.sortWith(HitConfirmScheduleDueInlinedSortedByClosure())
        }

        @Synchronized
        fun cancel(seq: Int) {
            // Removes every held item with this seq, so a refusal cancels all of its pending
            // confirms.
            items.removeAll { it.event.seq == seq }
        }

        /** Takes out the items due by [nowMs], earliest first. */
        @Synchronized
        fun due(nowMs: Long): List<Item> {
            var count = 0
            while (count < items.size && items[count].dueMs <= nowMs) {
                count++
            }
            if (count == 0) {
                return emptyList()
            }
            // subList is a view of the list, so it is copied before clearing; otherwise the
            // returned list would be emptied too.
            val taken = ArrayList(items.subList(0, count))
            items.subList(0, count).clear()
            return taken
        }

        @Synchronized
        fun size(): Int = items.size
    }

    /** The combat clock, in milliseconds. */
    @JvmField
    val clock: () -> Long = { FreeCombatNet.clockMs() }

    private val schedule = Schedule()

    @Volatile
    private var current: Marker? = null

    /** Contact thuds played, by victim, with the time they played. */
    private val thuds = WeakHashMap<PathingEntity, Long>()

    /** Kills confirmed, by victim, with the client cycle they were confirmed on. */
    private val kills = WeakHashMap<PathingEntity, Int>()

    private var registered = false
    /**
     * These counters only feed the status line.
     */
    private var confirms = 0
    private var thudsPlayed = 0

    @JvmStatic
    fun register() {
        if (registered) {
            return
        }
        registered = true
        StrikeFeedback.register(this)
    }

    override fun contact(e: StrikeEvent) {
        if (!Config.enabled) {
            return
        }
        val victim = npc(e.npc)
        // Only melee plays the thud at contact. Ranged and magic results are held and confirmed
        // later.
        if (victim != null && !e.ranged && !e.magic) {
            CombatSfx.contactThud(victim)
            // The map is weak-keyed so despawned NPCs drop out. It is touched from several
            // callers, hence the lock.
            synchronized(thuds) { thuds[victim] = clock() }
            thudsPlayed++
        }
        confirm(e, clock())
    }

    override fun held(e: StrikeEvent, dueMs: Long) {
        if (!Config.enabled) {
            return
        }
        schedule.add(Schedule.Item(e, dueMs))
    }

    override fun refused(seq: Int) {
        schedule.cancel(seq)
    }

    override fun verdict(e: StrikeEvent) {
        if (!Config.enabled) {
            return
        }
        if (e.kill) {
            val victim = npc(e.npc)
            if (victim != null) {
                // The cycle is stored so killPop can match the kill hitsplat within KILL_CYCLES.
                synchronized(kills) { kills[victim] = Client.cycles }
            }
            show(Kind.KILL, clock())
            Config.killCue?.let { CombatSfx.playConfirm(it, 0.0, 0.0) }
        } else if (e.crit) {
            show(Kind.CRIT, clock())
        }
    }

    /** Once a cycle: confirms the held results that are now due. */
    @JvmStatic
    fun pump() {
        val now = clock()
        for (item in schedule.due(now)) {
            // The marker starts at the landing time rather than now, so a late pump shows less of
            // the marker.
            confirm(item.event, item.dueMs)
        }
        // Thuds older than the window no longer stand in for a hitsplat.
        synchronized(thuds) {
            thuds.values.removeAll { now - it > Config.thudWindowMs }
        }
    }

    private fun confirm(e: StrikeEvent, atMs: Long) {
        confirms++
        show(if (e.kill) Kind.KILL else if (e.crit) Kind.CRIT else Kind.HIT, atMs)
    }

    private fun show(kind: Kind, atMs: Long) {
        if (!Config.markers) {
            return
        }
        val duration = when (kind) {
            Kind.KILL -> KILL_MARKER_MS
            Kind.CRIT -> CRIT_MARKER_MS
            Kind.HIT -> HIT_MARKER_MS
        }
        val shown = current
        // A kill marker is not replaced by a lesser one while it runs.
        if (shown != null && shown.kind == Kind.KILL && kind != Kind.KILL && shown.progress(atMs) in 0.0..1.0) {
            return
        }
        current = Marker(kind, atMs, duration)
    }

    /** The marker to draw now, or null when none is running. */
    @JvmStatic
    fun marker(): Marker? {
        val shown = current ?: return null
        // A finished marker is cleared when it is read, not when it ends.
        if (shown.progress(clock()) > 1.0) {
            current = null
            return null
        }
        return shown
    }

    /** Whether the hitsplat's thud on [victim] is covered by a contact thud already played. */
    @JvmStatic
    fun skipsThud(victim: PathingEntity): Boolean {
        synchronized(thuds) {
            val at = thuds[victim] ?: return false
            if (clock() - at > Config.thudWindowMs) {
                thuds.remove(victim)
                return false
            }
            // One contact thud covers one hitsplat.
            thuds.remove(victim)
            return true
        }
    }

    /** Whether the hitsplat started on [startCycle] on [entity] is the one that killed it. */
    @JvmStatic
    fun killPop(entity: PathingEntity, startCycle: Int): Boolean {
        synchronized(kills) {
            val at = kills[entity] ?: return false
            // The hitsplat may start before or after the verdict. With KILL_CYCLES 50, a verdict
            // on cycle 1000 matches hitsplats started on cycles 950..1050.
            return kotlin.math.abs(at - startCycle) <= KILL_CYCLES
        }
    }

    @JvmStatic
    fun console(arguments: String): String {
        val tokens = arguments.split(Regex("\\s+")).filter { it.isNotEmpty() }
        return when (tokens.getOrNull(0)?.lowercase()) {
            "on" -> {
                Config.enabled = true
                "hit confirm on"
            }
            "off" -> {
                Config.enabled = false
                // Clearing the marker makes "off" take effect on the next draw.
                current = null
                "hit confirm off"
            }
            "markers" -> {
                // Any argument but "off", including none, turns markers on.
                Config.markers = tokens.getOrNull(1)?.lowercase() != "off"
                "hit markers ${if (Config.markers) "on" else "off"}"
            }
            null, "status" -> "hit confirm ${if (Config.enabled) "on" else "off"}, markers ${if (Config.markers) "on" else "off"}, " +
                "$confirms confirms, $thudsPlayed contact thuds, ${schedule.size()} held, line ${if (ConfirmLine.ready()) "ready" else "off"}"
            else -> "combatsfx confirm [status | on | off | markers on|off]"
        }
    }

    private fun npc(index: Int): NpcEntity? {
        // NPC_MAP may be null. A missing index or a node that is not an NpcEntity gives null, and
        // the thud and kill record are then skipped.
        val node = Client.NPC_MAP?.get(index) as? ObjectNode
        return node?.value as? NpcEntity
    }

    private const val HIT_MARKER_MS = 220L
    private const val CRIT_MARKER_MS = 300L
    private const val KILL_MARKER_MS = 450L

    /** Cycles between a kill verdict and its hitsplat that still count as the same hit. */
    private const val KILL_CYCLES = 50
}
