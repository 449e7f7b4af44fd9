package com.allabex.game.runetek5.movement.combat

/**
 * Pending launch tokens keyed by graphic id. Each token expires after a bounded age and the queue
 * is capped; a graphic claims the oldest pending token with the same id.
 */
internal class ProjectileEchoes {
    data class Echo(
        val token: Int,
        val graphic: Int,
        val expires: Long,
        var launched: Boolean = false,
        var held: Boolean = false,
    )

    private val pending = ArrayDeque<Echo>()
    private var token = 0

    fun expect(graphic: Int, now: Long): Int {
        expire(now)
        // At the cap the oldest token is evicted before adding, so the queue never exceeds
        // MAX_PENDING; an evicted token's later launched, held or cancel calls find nothing.
        if (pending.size == MAX_PENDING) pending.removeFirst()
        // Tokens start at 1 and increase by one per expect call.
        val id = ++token
        pending.addLast(Echo(id, graphic, now + MAX_AGE_MS))
        return id
    }

    /** Claims the oldest unexpired echo for this graphic, or null if there is none. */
    fun consume(graphic: Int, now: Long): Echo? {
        expire(now)
        // Removes only the first match, so two shots of the same graphic are claimed in the order
        // they were expected.
        val echo = pending.firstOrNull { it.graphic == graphic } ?: return null
        pending.remove(echo)
        return echo
    }

    fun launched(token: Int) {
        pending.firstOrNull { it.token == token }?.launched = true
    }

    fun held(token: Int) {
        pending.firstOrNull { it.token == token }?.held = true
    }

    fun cancel(token: Int) {
        pending.removeAll { it.token == token }
    }

    private fun expire(now: Long) {
        while (true) {
            val oldest = pending.firstOrNull() ?: return
            // Entries are appended in token order with the same age, so expiry times rise front to
            // back and the scan can stop at the first live one.
            if (oldest.expires >= now) return
            pending.removeFirst()
        }
    }

    fun clear() = pending.clear()

    private companion object {
        const val MAX_PENDING = 32
        const val MAX_AGE_MS = 2_500L
    }
}
