package com.allabex.game.runetek5.client.features

import lang.readResource

/**
 * Maximum hitpoints of npcs by type id, read once from [RESOURCE]: one `id hitpoints` pair per
 * line, blank lines and lines starting with `#` skipped.
 */
object NpcHitpoints {
    const val RESOURCE: String = "/opponentinfo/npc_hitpoints.txt"

    /**
     * The file is read on the first lookup only. A missing resource gives an empty table for the
     * rest of the run; it is not read again.
     */
    private val table: HashMap<Int, Int> by lazy { load() }

    /** The maximum hitpoints of npc type [id], or null when it is not in the table. */
    @JvmStatic
    fun hitpoints(id: Int): Int? = table[id]

    private fun load(): HashMap<Int, Int> {
        val map = HashMap<Int, Int>()
        val bytes = readResource(RESOURCE) ?: return map
        for (raw in String(bytes, Charsets.UTF_8).lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            // Whitespace, '=' or ',' all separate fields, so "12 30", "12=30" and "12,30" parse
            // the same. Extra fields are ignored, and a later line for the same id overwrites an
            // earlier one.
            val parts = line.split(Regex("[\\s=,]+"))
            if (parts.size < 2) continue
            val id = parts[0].toIntOrNull() ?: continue
            val hp = parts[1].toIntOrNull() ?: continue
            map[id] = hp
        }
        return map
    }
}
