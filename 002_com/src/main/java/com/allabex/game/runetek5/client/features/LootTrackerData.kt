/*
 * Models tracked loot and converts one source's lifetime totals to and from a compact JSON text.
 * Item and Record hold per-source rows, and ConfigLoot keeps kills, first and last timestamps and
 * a flat id/quantity array merged by add. format writes a ConfigLoot as one object. parse hands
 * the text to Reader, a cursor that walks it field by field, skipping whitespace and unknown
 * values, and returns null when a brace, quote, colon, type or name is missing.
 */
package com.allabex.game.runetek5.client.features

object LootTrackerData {
    /** Loot source types. */
    const val NPC = "NPC"
    const val PLAYER = "PLAYER"
    const val EVENT = "EVENT"
    const val PICKPOCKET = "PICKPOCKET"

    class Item(
        @JvmField val id: Int,
        @JvmField val name: String,
        @JvmField var quantity: Int,
        @JvmField val gePrice: Int,
        @JvmField val haPrice: Int,
        @JvmField var ignored: Boolean
    ) {
        /**
         * Widens to Long before multiplying, so a price of 2,000,000 times a quantity of 5,000
         * gives 10,000,000,000 instead of overflowing Int.
         */
        fun totalGe(): Long = gePrice.toLong() * quantity
        fun totalHa(): Long = haPrice.toLong() * quantity
    }

    class Record(
        @JvmField val title: String,
        @JvmField val subTitle: String,
        @JvmField val type: String,
        @JvmField var items: ArrayList<Item>,
        @JvmField var kills: Int
    ) {
        /**
         * Because && binds tighter than ||, a null title matches every record whatever its type;
         * otherwise both title and type must be equal.
         */
        fun matches(title: String?, type: String?): Boolean =
            title == null || this.title == title && this.type == type
    }

    /** One source's lifetime loot. */
    class ConfigLoot(@JvmField val type: String, @JvmField val name: String) {
        @JvmField var kills = 0
        @JvmField var firstSeconds = 0L
        @JvmField var firstNanos = 0
        @JvmField var lastSeconds = 0L
        @JvmField var lastNanos = 0

        /** Flat [itemId, quantity] pairs, already summed. */
        @JvmField var drops = IntArray(0)

        /**
         * Scans even indices for the id and adds to its quantity in place; an unseen id grows the
         * array by two and appends. For example, with [995, 100], add(995, 50) gives [995, 150],
         * then add(526, 1) gives [995, 150, 526, 1].
         */
        fun add(id: Int, qty: Int) {
            for (i in drops.indices step 2) {
                if (drops[i] == id) {
                    val sum = drops[i + 1].toLong() + qty
                    // The sum is done in Long, and any result above Int.MAX_VALUE or below zero is
                    // stored as Int.MAX_VALUE.
                    drops[i + 1] = if (sum > Int.MAX_VALUE || sum < 0) Int.MAX_VALUE else sum.toInt()
                    return
                }
            }
            drops = drops.copyOf(drops.size + 2)
            drops[drops.size - 2] = id
            drops[drops.size - 1] = qty
        }

        /**
         * Each drop takes two slots, so the count is half the array length.
         */
        fun numDrops(): Int = drops.size / 2
    }

    /**
     * For example, key("NPC", "Goblin") gives "drops_NPC_Goblin".
     */
    @JvmStatic fun key(type: String, name: String): String = "drops_${type}_$name"

    /** Writes [loot] as a single JSON object. */
    @JvmStatic
    fun format(loot: ConfigLoot): String {
        val out = StringBuilder()
        out.append("{\"type\":\"").append(loot.type).append("\",\"name\":")
        // Only name goes through quote; type is appended as it stands.
        quote(out, loot.name)
        out.append(",\"kills\":").append(loot.kills)
        out.append(",\"first\":{\"seconds\":").append(loot.firstSeconds)
            .append(",\"nanos\":").append(loot.firstNanos).append('}')
        out.append(",\"last\":{\"seconds\":").append(loot.lastSeconds)
            .append(",\"nanos\":").append(loot.lastNanos).append('}')
        out.append(",\"drops\":[")
        // Writes the flat pair array in order, so parse rebuilds the same id/quantity layout.
        for (i in 0 until loot.drops.size) {
            if (i > 0) out.append(',')
            out.append(loot.drops[i])
        }
        out.append("]}")
        return out.toString()
    }

    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                else -> if (c < ' ') out.append("\\u").append(c.code.toString(16).padStart(4, '0')) else out.append(c)
            }
        }
        out.append('"')
    }

    @JvmStatic
    fun parse(text: String): ConfigLoot? = Reader(text).loot()

    /**
     * at is the single cursor shared by every method, and each method advances it past what it
     * consumes.
     */
    private class Reader(private val text: String) {
        private var at = 0

        fun loot(): ConfigLoot? {
            skip()
            if (!take('{')) return null

            var type: String? = null
            var name: String? = null
            var kills = 0
            val first = LongArray(2)
            val last = LongArray(2)
            var drops = IntArray(0)

            // Each pass reads one "field": value pair, and the comma is optional. Text that ends
            // before the closing brace makes string() find no quote, so loot returns null.
            while (true) {
                skip()
                if (take('}')) break
                take(',')
                skip()
                val field = string() ?: return null
                skip()
                if (!take(':')) return null
                skip()
                when (field) {
                    "type" -> type = string()
                    "name" -> name = string()
                    "kills" -> kills = number()?.toInt() ?: 0
                    "drops" -> drops = numbers() ?: return null
                    "first" -> instant(first)
                    "last" -> instant(last)
                    else -> skipValue()
                }
            }

            val loot = ConfigLoot(type ?: return null, name ?: return null)
            loot.kills = kills
            loot.firstSeconds = first[0]
            // nanos is read as a Long and narrowed to Int here.
            loot.firstNanos = first[1].toInt()
            loot.lastSeconds = last[0]
            loot.lastNanos = last[1].toInt()
            loot.drops = drops
            return loot
        }

        private fun skip() {
            while (at < text.length && text[at].isWhitespace()) at++
        }

        private fun take(c: Char): Boolean {
            if (at < text.length && text[at] == c) {
                at++
                return true
            }
            return false
        }

        fun string(): String? {
            if (!take('"')) return null
            val out = StringBuilder()
            while (at < text.length && text[at] != '"') {
                var c = text[at++]
                if (c == '\\' && at < text.length) {
                    c = text[at++]
                    when (c) {
                        'n' -> c = '\n'
                        't' -> c = '\t'
                        'u' -> {
                            // Takes up to four hex digits, substituting '?' if they don't parse,
                            // and advances four characters either way.
                            c = text.substring(at, minOf(at + 4, text.length)).toIntOrNull(16)?.toChar() ?: '?'
                            at += 4
                        }
                    }
                }
                out.append(c)
            }
            at++
            return out.toString()
        }

        // Consumes digits, signs, dots and exponent letters, then drops everything from the first
        // dot, so "12.7" yields 12 while "1e3" fails toLongOrNull and yields null.
        fun number(): Long? {
            val start = at
            while (at < text.length && (text[at].isDigit() || text[at] == '-' || text[at] == '.'
                    || text[at] == 'e' || text[at] == 'E' || text[at] == '+')) at++
            return text.substring(start, at).substringBefore('.').toLongOrNull()
        }

        // A single non-numeric element makes the whole list null, which loot then turns into a
        // null result.
        private fun numbers(): IntArray? {
            if (!take('[')) return null
            val out = ArrayList<Int>()
            while (true) {
                skip()
                if (take(']')) break
                take(',')
                skip()
                out.add((number() ?: return null).toInt())
            }
            return out.toIntArray()
        }

        // Stores seconds in slot 0 and nanos in slot 1. A value that isn't an object is skipped
        // and leaves both at zero.
        private fun instant(into: LongArray) {
            if (!take('{')) {
                skipValue()
                return
            }
            while (true) {
                skip()
                if (take('}')) return
                take(',')
                skip()
                val field = string() ?: return
                skip()
                take(':')
                skip()
                val value = number() ?: 0L
                when (field) {
                    "seconds" -> into[0] = value
                    "nanos" -> into[1] = value
                }
            }
        }

        /** Skips one value of any type, so unknown fields are ignored. */
        private fun skipValue() {
            // depth counts open brackets. At depth 0 it stops on a comma or closing bracket
            // without consuming it, so the caller's loop still sees that character. Inside
            // strings, a backslash skips the next character.
            var depth = 0
            var inString = false
            while (at < text.length) {
                val c = text[at]
                if (inString) {
                    when (c) {
                        '\\' -> at++
                        '"' -> inString = false
                    }
                } else when (c) {
                    '"' -> inString = true
                    '{', '[' -> depth++
                    '}', ']' -> if (depth == 0) return else depth--
                    ',' -> if (depth == 0) return
                }
                at++
            }
        }
    }
}
