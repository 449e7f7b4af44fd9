package com.allabex.game.runetek5.sound.combat

/**
 * Passes a line to [out] only the first time its key is seen.
 */
class OnceLog(private val out: (String) -> Unit) {
    private val seen = HashSet<String>()
    fun once(key: String, line: String): Boolean {
        // Only the set update is locked; out may run concurrently for different keys.
        val first = synchronized(seen) { seen.add(key) }
        if (first) out(line)
        return first
    }
}
