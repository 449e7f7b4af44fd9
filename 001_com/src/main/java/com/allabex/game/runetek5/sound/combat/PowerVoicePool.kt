package com.allabex.game.runetek5.sound.combat

import kotlin.jvm.JvmField

/**
 * Caps, dedupes and stops the voices of power sounds.
 */
class PowerVoicePool(private val sink: Sink, @JvmField var maxVoices: Int) {
    /** Voices one source may hold per set; the oldest gives way. */
    companion object { const val PER_SOURCE = 2 }

    /** A started line. */
    interface Voice {
        fun playing(): Boolean
        /** Stops the line with a fade. */
        fun fadeOut()

        /** Re-pushes gain and pan to a live line. */
        fun update(volume: Int, pan: Int)
    }

    /** Starts a line for a buffer; null when there is no mixer. */
    fun interface Sink {
        fun start(buffer: Any, rate: Int, volume: Int, pan: Int, loop: Boolean): Voice?
    }

    /**
     * One playing voice and what it was started with.
     */
    class Live(
        @JvmField val voice: Voice,
        @JvmField val set: String,
        @JvmField val rank: Int,
        @JvmField var volume: Int,
        @JvmField val loop: Boolean,
        /** Owner the loop stops with; negative means unowned. */
        @JvmField val loopOwner: Int,
        @JvmField val source: Any?,
        @JvmField val tag: Any?,
        @JvmField val startedMs: Long,
    )

    private val live = ArrayList<Live>()

    fun liveCount(): Int {
        prune()
        return live.size
    }

    /** Snapshot of the live voices. */
    fun voices(): List<Live> {
        prune()
        return live.toList()
    }

    /** Starts a voice. Null means it started; otherwise the reason it was refused. */
    fun start(set: String, buffer: Any, rate: Int, volume: Int, pan: Int, rank: Int,
              loop: Boolean, loopOwner: Int, source: Any?, tag: Any?, now: Long
    ): String? {
        // Finished lines are dropped first, so they never count against the cap or the per-source
        // limit.
        prune()

        // An owner keeps one loop per set; a restart replaces the old one.
        if (loop && loopOwner >= 0) live.filter { it.loop && it.loopOwner == loopOwner && it.set == set }.forEach(::evict)

        if (source != null) {
            val own = live.filter { it.source === source && it.set == set }
            // First is the oldest, because voices are appended in start order.
            if (own.size >= PER_SOURCE) evict(own.first())
        }

        if (live.size >= maxVoices) {
            // The victim is the lowest rank, then the quietest, then the oldest.
            val victim = live.minWithOrNull(compareBy<Live> { it.rank }.thenBy { it.volume }.thenBy { it.startedMs })
                ?: return "voice cap"
            // Only a lower-ranked voice, or a quieter one of equal rank, makes room.
            if (victim.rank > rank || victim.rank == rank && victim.volume >= volume) return "voice cap"
            evict(victim)
        }

        // Slots freed by the evictions above stay free even when there is no mixer and the start
        // fails.
        val line = sink.start(buffer, rate, volume, pan, loop) ?: return "no mixer"
        // Live is added only after the sink gives a line, so a refused start leaves no entry
        // behind.
        live.add(Live(line, set, rank, volume, loop, loopOwner, source, tag, now))
        return null
    }

    /** Stops every loop of [owner]. */
    fun stopLoops(owner: Int): Int = stopWhere { it.loop && it.loopOwner == owner }

    /** Stops [owner]'s loop of [set]. */
    fun stopLoop(owner: Int, set: String): Int =
        stopWhere { it.loop && it.loopOwner == owner && it.set == set }

    /** Stops loops that have played longer than [maxMs]. */
    fun expire(now: Long, maxMs: Long): Int =
        if (live.none { it.loop }) 0 else stopWhere { it.loop && now - it.startedMs > maxMs }

    fun stopAll(): Int = stopWhere { true }

    /**
     * Stops every loop when the region changes, then the loops whose owner is no longer alive.
     */
    fun guard(regionKey: Long, alive: (owner: Int) -> Boolean) {
        if (regionKey != region) {
            // MIN_VALUE marks that no region has been seen, so the first call records the region
            // without stopping anything.
            if (region != Long.MIN_VALUE) stopWhere { it.loop }
            region = regionKey
        }
        // Owners below zero are never passed to alive, so unowned loops survive this check.
        if (live.any { it.loop }) stopWhere { it.loop && it.loopOwner >= 0 && !alive(it.loopOwner) }
    }

    private var region = Long.MIN_VALUE

    /**
     * Re-applies volume and pan from [level] to every live voice; a null level ends the voice.
     */
    fun refresh(level: (Live) -> IntArray?) {
        prune()
        // The loop runs over a copy because evict removes from live while it iterates.
        for (v in live.toList()) {
            val r = level(v)
            if (r == null) evict(v)
            else {
                // r holds volume at index 0 and pan at index 1; the stored volume feeds later cap
                // decisions.
                v.volume = r[0]
                v.voice.update(r[0], r[1])
            }
        }
    }

    private fun stopWhere(test: (Live) -> Boolean): Int {
        prune()
        val hit = live.filter(test)
        hit.forEach(::evict)
        return hit.size
    }

    private fun evict(victim: Live) {
        // The fade runs before removal, so the line is stopped even though the pool has stopped
        // tracking it.
        victim.voice.fadeOut()
        live.remove(victim)
    }

    private fun prune() {
        live.removeAll { !it.voice.playing() }
    }
}
