/*
 * Reads perf.typecaches once; only "legacy", trimmed and case-insensitive, turns LARGE off, and
 * size returns the matching argument.
 */
package com.allabex.game.runetek5.cache.node.lru

object TypeCacheMode {
    @JvmField
    val LARGE: Boolean

    const val CLEAN_BUDGET = 32

    init {
        val property = System.getProperty("perf.typecaches", "large")
        val s = property.trim().lowercase()
        LARGE = s != "legacy"
    }

    @JvmStatic
    fun size(legacy: Int, large: Int): Int = if (LARGE) large else legacy
}
