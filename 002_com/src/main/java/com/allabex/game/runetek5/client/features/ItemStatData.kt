package com.allabex.game.runetek5.client.features

import lang.readResource

/**
 * The raw item stat rows [ItemStatTables] parses, read from the class path: each non-empty line
 * of a file is one `;`-separated chunk of rows. A missing file gives no rows.
 */
object ItemStatData {
    /**
     * Each path is read from the class path; a missing resource gives an empty array rather than
     * an error.
     */
    const val EQUIPMENT_RESOURCE: String = "/itemstats/equipment.txt"
    const val CONSUMABLES_RESOURCE: String = "/itemstats/consumables.txt"
    const val DURATIONS_RESOURCE: String = "/itemstats/durations.txt"

    /** `id,slotIndex,twoHanded,weightIntGrams` rows. */
    @JvmStatic
    fun equipment(): Array<String> = chunks(EQUIPMENT_RESOURCE)

    /** `id=kind,stat,a,b,c|...` rows. */
    @JvmStatic
    fun consumables(): Array<String> = chunks(CONSUMABLES_RESOURCE)

    /** `id,_,ticks` rows. */
    @JvmStatic
    fun durations(): Array<String> = chunks(DURATIONS_RESOURCE)

    /**
     * Lines are trimmed and blank ones dropped, so a file of only whitespace gives no rows, the
     * same as a missing file. lineSequence splits on \n, \r\n and \r alike.
     */
    private fun chunks(path: String): Array<String> {
        val bytes = readResource(path) ?: return emptyArray()
        return String(bytes, Charsets.UTF_8).lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList().toTypedArray()
    }
}
