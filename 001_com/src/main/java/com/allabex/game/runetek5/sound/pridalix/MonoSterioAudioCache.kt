package com.allabex.game.runetek5.sound.pridalix

/**
 * Keeps played PCM blocks for reuse, several per key, so decoding does not allocate a new block
 * for every packet. Blocks unused for the type's lifetime are dropped.
 */
class MonoSterioAudioCache(@JvmField val type: MonoSterioCacheType) {

    private class Entry(@JvmField val data: MonoSterioData, @JvmField val storedAt: Long)

    private val entries = HashMap<Long, ArrayDeque<Entry>>()

    private var size = 0

    @Synchronized
    fun put(key: Long, data: MonoSterioData) {
        val now = System.currentTimeMillis()
        expire(now)
        // Expiry runs first to free room. When the cache is still full, the block is simply not
        // kept.
        if (size >= MAX_BLOCKS) {
            return
        }
        entries.getOrPut(key) { ArrayDeque() }.addLast(Entry(data, now))
        size++
    }

    /** A block stored under [key], left in the cache. */
    @Synchronized
    fun get(key: Long): MonoSterioData? {
        // get and pop take the newest block from the end of the deque, while expiry removes from
        // the front.
        return entries[key]?.lastOrNull()?.data
    }

    /** Takes the block [get] returns out of the cache. */
    @Synchronized
    fun pop(key: Long): MonoSterioData? {
        val queue = entries[key] ?: return null
        val entry = queue.removeLastOrNull() ?: return null
        size--
        if (queue.isEmpty()) {
            entries.remove(key)
        }
        return entry.data
    }

    @Synchronized
    fun clear() {
        entries.clear()
        size = 0
    }

    private fun expire(now: Long) {
        val iterator = entries.values.iterator()
        while (iterator.hasNext()) {
            val queue = iterator.next()
            // Blocks are appended in storing order, so expiry stops at the first one still young
            // enough.
            while (queue.isNotEmpty() && now - queue.first().storedAt > type.lifetimeMillis) {
                queue.removeFirst()
                size--
            }
            if (queue.isEmpty()) {
                iterator.remove()
            }
        }
    }

    companion object {
        const val MAX_BLOCKS = 256
    }
}
