package com.allabex.game.runetek5.enemy

/**
 * Finds new damage hitsplats by comparing each splat slot's cycle with the last feed.
 *
 * The first feed, or one of a different size, only takes a snapshot.
 */
class HitWatch {
    private var seen: IntArray? = null

    /** The largest damage on a splat slot that changed since the last feed, or 0 if none did. */
    fun newDamage(cycles: IntArray, ids: IntArray, texts: IntArray): Int {
        val last = seen
        // A size change means the slots no longer line up with the snapshot, so nothing is
        // reported for that feed.
        if (last == null || last.size != cycles.size) {
            seen = cycles.copyOf()
            return 0
        }
        var damage = 0
        for (slot in cycles.indices) {
            // A slot counts as new whenever its cycle differs, not only when it grows.
            if (cycles[slot] == last[slot]) continue
            // The cycle is recorded even for non-damage splats, so they are not looked at again.
            last[slot] = cycles[slot]
            // Zero damage, or a splat id outside 0..3, is skipped.
            if (ids[slot] in DAMAGE_SPLATS && texts[slot] > 0) {
                damage = maxOf(damage, texts[slot])
            }
        }
        return damage
    }

    /** Drops the snapshot, so the next feed takes a new one. */
    fun forget() {
        seen = null
    }

    companion object {
        /** Hitsplat ids that count as damage. */
        val DAMAGE_SPLATS: IntRange = 0..3
    }
}
