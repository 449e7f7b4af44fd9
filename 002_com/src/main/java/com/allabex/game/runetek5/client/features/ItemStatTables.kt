package com.allabex.game.runetek5.client.features

/**
 * Resolves the item stat tables. The raw data lives in chunked string constants in
 * [ItemStatData] (`;`-separated rows); we parse them lazily into lookup maps on first use.
 */
object ItemStatTables {

    /**
     * Packing puts the slot index in the low 8 bits and the two-handed flag from bit 8 up, so
     * slot() masks with 0xFF and isTwoHanded() shifts right by 8.
     */
    private var equipment: HashMap<Int, Int>? = null   // id -> packed (twohanded<<8 | slotIndex)
    private var weights: HashMap<Int, Int>? = null     // id -> weight in INT grams
    /** id -> array of { kind char code, four integer fields } per effect. */
    private var consumables: HashMap<Int, Array<IntArray>>? = null
    /** id -> { third field of the row }. */
    private var durations: HashMap<Int, IntArray>? = null

    private fun loadEquipment() {
        if (equipment != null) return
        val slots = HashMap<Int, Int>()
        val grams = HashMap<Int, Int>()
        for (chunk in ItemStatData.equipment()) {
            for (row in chunk.split(';')) {
                // Splitting on ';' yields an empty string after a trailing separator; skipping it
                // avoids a failed toInt on f[0].
                if (row.isEmpty()) continue
                // id,slotIndex,twoHanded,weightIntGrams
                val f = row.split(',')
                val id = f[0].toInt()
                val slot = f[1].toInt()
                // A negative slot stores no entry, so slot() returns -1 and isTwoHanded() false
                // for that id.
                if (slot >= 0) slots[id] = slot or (f[2].toInt() shl 8)
                val w = f[3].toInt()
                if (w >= 0) grams[id] = w
            }
        }
        // Both maps are assigned only after every row parses, so a parse failure leaves equipment
        // null and the next call retries.
        equipment = slots; weights = grams
    }

    /** @return the equipment slot index, or -1 if the item isn't known. */
    @JvmStatic
    fun slot(id: Int): Int { loadEquipment(); return equipment!![id]?.let { it and 0xFF } ?: -1 }

    @JvmStatic
    fun isTwoHanded(id: Int): Boolean {
        loadEquipment(); return ((equipment!![id] ?: 0) shr 8) != 0 }

    /** @return carried weight in integer grams, or 0 if unknown. */
    @JvmStatic
    fun grams(id: Int): Int { loadEquipment(); return weights!![id] ?: 0 }

    /**
     * Lazily parses `id=kind,a,b,c,d|kind,a,b,c,d|...` rows: `kind` is stored as its
     * char code, the rest as integers. Returns the effect table, or null if unknown.
     */
    @JvmStatic
    fun consumable(id: Int): Array<IntArray>? {
        if (consumables == null) {
            val t = HashMap<Int, Array<IntArray>>()
            for (chunk in ItemStatData.consumables()) {
                for (entry in chunk.split(';')) {
                    val eq = entry.indexOf('=')
                    // Entries with no key before '=', including empty ones, are skipped; a
                    // malformed effect still throws.
                    if (eq <= 0) continue
                    val key = entry.substring(0, eq).toInt()
                    val effects = entry.substring(eq + 1).split('|').map {
                        val f = it.split(',')
                        intArrayOf(f[0][0].code, f[1].toInt(), f[2].toInt(), f[3].toInt(), f[4].toInt())
                    }
                    t[key] = effects.toTypedArray()
                }
            }
            consumables = t
        }
        return consumables!![id]
    }

    /** Lazily parses three-field `id,_,value` rows -> `{value}`, or null if unknown. */
    @JvmStatic
    fun duration(id: Int): IntArray? {
        if (durations == null) {
            val t = HashMap<Int, IntArray>()
            for (chunk in ItemStatData.durations()) {
                for (entry in chunk.split(';')) {
                    val f = entry.split(',')
                    // Rows without exactly three fields, including empty ones, are ignored; a
                    // repeated id keeps its last row.
                    if (f.size == 3) t[f[0].toInt()] = intArrayOf(f[2].toInt())
                }
            }
            durations = t
        }
        return durations!![id]
    }
}
