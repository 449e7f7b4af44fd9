package com.allabex.game.runetek5.sound.combat

/**
 * Recent impacts, by entity key and by map point, so callers can ask
 * whether one landed within a time window. Points are kept in a small ring.
 */
class ImpactLog {
    private val byEntity = HashMap<Int, Long>()
    private val points = LongArray(POINTS * 4)
    private var next = 0
    private var any = false

    fun empty(): Boolean = !any

    fun entity(key: Int, now: Long) {
        any = true
        byEntity[key] = now
        // Once the map grows large, drop entries older than five seconds.
        if (byEntity.size > 256) byEntity.entries.removeIf { now - it.value > 5_000L }
    }

    fun point(x: Int, y: Int, plane: Int, now: Long) {
        any = true
        // Slot index wraps every 16 writes, so the 17th point overwrites the first.
        val at = (next++ % POINTS) * 4
        points[at] = x.toLong(); points[at + 1] = y.toLong()
        points[at + 2] = plane.toLong(); points[at + 3] = now
    }

    fun entityWithin(key: Int, now: Long, withinMs: Int): Boolean {
        val paid = byEntity[key] ?: return false
        // The window is inclusive: an impact exactly withinMs ago still counts.
        return now - paid <= withinMs
    }

    fun pointWithin(x: Int, y: Int, plane: Int, radius: Int, now: Long, withinMs: Int): Boolean {
        for (i in 0 until POINTS) {
            val at = i * 4
            // A zero timestamp marks a slot never written, so an impact recorded at time zero is
            // skipped too.
            if (points[at + 3] == 0L) continue
            if (now - points[at + 3] > withinMs) continue
            if (points[at + 2] != plane.toLong()) continue
            // Distance is Euclidean: a point 3 across and 4 up is within radius 5.
            val dx = (points[at] - x).toDouble(); val dy = (points[at + 1] - y).toDouble()
            if (Math.hypot(dx, dy) <= radius) return true
        }
        return false
    }

    companion object { private const val POINTS = 16 }
}
