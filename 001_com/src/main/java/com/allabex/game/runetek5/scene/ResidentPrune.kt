package com.allabex.game.runetek5.scene

/**
 * Residency pruning helpers: which resident entries are no longer backed by
 * anything in a keep set.
 */
object ResidentPrune {
    /**
     * The residents not contained in [keep], in iteration order; an empty list
     * when none are stale.
     */
    @JvmStatic
    fun <K> stale(resident: Collection<K>, keep: Set<Any?>): List<K> {
        // The list is allocated only on the first stale key, so the common case of nothing stale
        // allocates nothing.
        var stale: MutableList<K>? = null
        for (key in resident) {
            if (key !in keep) {
                if (stale == null) stale = ArrayList()
                stale.add(key)
            }
        }
        return stale ?: emptyList()
    }
}
