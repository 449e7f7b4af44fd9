package com.allabex.game.runetek5.client.features

import kotlin.math.max
import kotlin.math.min

/**
 * The data of one area: its name and table, with the corner arrays parsed once.
 */
class BotNavAreaState(
    /** The area's key in the map file. */
    @JvmField val name: String,
    /** The table itself, kept whole so keys not modelled here are written back. */
    @JvmField val table: TomlTable,
) {
    /** Corner coordinates, parsed on first use. */
    private val xsCache: IntArray by lazy { ints("x") }
    private val ysCache: IntArray by lazy { ints("y") }

    fun xs(): IntArray = xsCache

    fun ys(): IntArray = ysCache

    /**
     * A missing level key reads as -1, which contains treats as matching every plane.
     */
    fun level(): Int = (table.int("level") ?: -1L).toInt()

    /** Two corners, given as `x = [x1, x2]` and `y = [y1, y2]`. */
    fun isRectangle(): Boolean = xs().size == 2 && ys().size == 2

    /** The area's `tags` strings; non-string items are skipped. */
    fun tags(): List<String> {
        val array = table.array("tags") ?: return emptyList()
        // Order of the tag strings is kept as in the file.
        return array.items.mapNotNull { (it as? TomlString)?.value }
    }

    /** The integers of an array key; a missing key gives an empty array, non-integers read as 0. */
    private fun ints(key: String): IntArray {
        val array = table.array(key) ?: return intArrayOf()
        // A non-integer item still takes a slot, so x and y keep matching lengths for contains.
        return IntArray(array.items.size) { (array.items[it] as? TomlInt)?.value?.toInt() ?: 0 }
    }

    /**
     * A negative area level matches every plane. Two corners form an inclusive rectangle; more
     * form a polygon, tested at the tile's centre.
     */
    fun contains(x: Int, y: Int, level: Int): Boolean {
        val scoped = level()
        if (scoped >= 0 && scoped != level) return false
        val ax = xs()
        val ay = ys()
        // Mismatched or fewer than two corners never match anything.
        if (ax.size != ay.size || ax.size < 2) return false
        if (ax.size == 2) {
            // Bounds are ordered first, so corners may be given in either order; edges are
            // inclusive.
            return x in min(ax[0], ax[1])..max(ax[0], ax[1]) &&
                y in min(ay[0], ay[1])..max(ay[0], ay[1])
        }
        var inside = false
        var j = ax.size - 1
        // Testing the tile centre keeps a point from landing exactly on an integer vertex or edge.
        val px = x + 0.5
        val py = y + 0.5
        for (i in ax.indices) {
            // Ray casting toward positive x: each edge straddling the centre's y and crossing to
            // its right flips inside. The strict comparison skips horizontal edges, so the
            // division below never divides by zero.
            if ((ay[i] > py) != (ay[j] > py)) {
                val crossX = ax[i] + (py - ay[i]).toDouble() * (ax[j] - ax[i]) / (ay[j] - ay[i])
                if (px < crossX) inside = !inside
            }
            j = i
        }
        return inside
    }

    /** A copy with new corners; every other key of the table is kept. */
    fun withPoints(xs: IntArray, ys: IntArray): BotNavAreaState {
        // Copied so the original state's table is not changed.
        val edited = LinkedHashMap(table.entries)
        edited["x"] = TomlArray(ArrayList(xs.map { TomlInt(it.toLong()) }))
        edited["y"] = TomlArray(ArrayList(ys.map { TomlInt(it.toLong()) }))
        // The new x and y keys would otherwise sit where the old ones did or at the end; reorder
        // puts them first.
        return BotNavAreaState(name, reorder(edited))
    }

    /** The area as a TOML table block, keys in the table's order. */
    fun text(): String {
        val out = StringBuilder().append('[')
        BotNavToml.appendKey(out, name)
        out.append("]\n")
        for ((key, value) in table.entries) {
            BotNavToml.appendKey(out, key)
            out.append(" = ")
            value.format(out)
            out.append('\n')
        }
        return out.toString()
    }

    companion object {
        /** Puts x, y and level first, then the remaining keys in their order. */
        @JvmStatic
        fun reorder(entries: Map<String, TomlValue>): TomlTable {
            val reordered = LinkedHashMap<String, TomlValue>()
            for (key in arrayOf("x", "y", "level")) {
                entries[key]?.let { reordered[key] = it }
            }
            for ((key, value) in entries) {
                // Keys already placed are skipped so x, y and level are not written twice.
                if (key !in reordered) reordered[key] = value
            }
            return TomlTable(reordered)
        }
    }
}
