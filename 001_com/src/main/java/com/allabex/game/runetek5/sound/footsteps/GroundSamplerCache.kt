package com.allabex.game.runetek5.sound.footsteps

/** Access-ordered tile cache that keeps the 256 most recently used entries. */
internal class GroundSamplerCache : LinkedHashMap<Long, IntArray>(256, 0.75f, true) {
    /**
     * Access order is set in the constructor, so reads count as use and the least recently read
     * tile goes first.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, IntArray>): Boolean = size > 256
}
