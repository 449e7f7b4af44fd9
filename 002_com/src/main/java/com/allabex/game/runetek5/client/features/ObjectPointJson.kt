package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginConfigImpl

/**
 * Serialization for [ObjectIndicators.ObjectPoint] lists.
 * Each point carries its marked object's id, name, scene spot, and the optional visual flags it
 * was saved with, so a saved point comes back as the same highlight. The spot is written as region
 * plus region-local coordinates.
 */
object ObjectPointJson {

    /** The JSON array for [points], in the order given. */
    @JvmStatic
    fun format(points: List<ObjectIndicators.ObjectPoint>): String {
        // The output is always a bracketed array, so an empty list gives "[]" and still parses
        // back to an empty list.
        val out = StringBuilder().append('[')
        for (i in points.indices) {
            if (i > 0) out.append(',')
            val point = points[i]

            out.append("{\"id\":").append(point.id)
            out.append(",\"name\":"); quote(out, point.name)
            out.append(",\"regionId\":").append(point.regionId)
            out.append(",\"regionX\":").append(point.regionX)
            out.append(",\"regionY\":").append(point.regionY)
            out.append(",\"z\":").append(point.z)

            // The visuals are written only when chosen, so an unset one stays absent rather than
            // being saved as "off".
            point.borderColour?.let { out.append(",\"color\":\"").append(PluginConfigImpl.formatColour(it)).append('"') }
            point.fillColour?.let { out.append(",\"fillColor\":\"").append(PluginConfigImpl.formatColour(it)).append('"') }
            point.hull?.let { out.append(",\"hull\":").append(it) }
            point.outline?.let { out.append(",\"outline\":").append(it) }
            point.clickbox?.let { out.append(",\"clickbox\":").append(it) }
            point.tile?.let { out.append(",\"tile\":").append(it) }

            out.append('}')
        }
        return out.append(']').toString()
    }

    /** [text] as a JSON string literal. */
    private fun quote(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                else -> if (c.code < 0x20)
                    out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                else out.append(c)
            }
        }
        out.append('"')
    }

    /**
     * The points in [text], or null if [text] is not an array of point objects or any entry is
     * missing its spot. The visual keys are restored only where they were written.
     */
    @JvmStatic
    fun parse(text: String): ArrayList<ObjectIndicators.ObjectPoint>? = Reader(text).points()

    /** A cursor over a points document. */
    private class Reader(private val text: String) {

        private var at = 0

        /** The [ObjectIndicators.ObjectPoint] objects in the array, or null if it is not one. */
        fun points(): ArrayList<ObjectIndicators.ObjectPoint>? {
            skip()
            if (!take('[')) return null

            val out = ArrayList<ObjectIndicators.ObjectPoint>()
            while (true) {
                skip()
                if (take(']')) return out
                // The comma is optional here, so entries run together without one are still read.
                take(',')
                skip()
                // One unreadable entry rejects the whole array rather than dropping just that
                // entry.
                val point = point() ?: return null
                out.add(point)
            }
        }

        /** The object the cursor is on, with its scene spot and the visuals it was saved with. */
        private fun point(): ObjectIndicators.ObjectPoint? {
            if (!take('{')) return null
            val fields = HashMap<String, String?>()
            while (true) {
                skip()
                if (take('}')) break
                take(',')
                skip()
                val key = string() ?: return null
                skip()
                if (!take(':')) return null
                skip()
                fields[key] = value()
            }

            // Only the spot is required; a missing or non-numeric id falls back to -1, a missing
            // name to an empty string, and a missing plane to 0.
            val id = fields["id"]?.toIntOrNull() ?: -1
            val name = fields["name"] ?: ""
            val regionId = fields["regionId"]?.toIntOrNull() ?: return null
            val regionX = fields["regionX"]?.toIntOrNull() ?: return null
            val regionY = fields["regionY"]?.toIntOrNull() ?: return null
            val z = fields["z"]?.toIntOrNull() ?: 0

            val point = ObjectIndicators.ObjectPoint(id, name, regionId, regionX, regionY, z)
            // Absent visual keys leave the field null, so a point saved without a colour or flag
            // comes back unset rather than off.
            point.borderColour = fields["color"]?.let { PluginConfigImpl.parseColour(it) }
            point.fillColour = fields["fillColor"]?.let { PluginConfigImpl.parseColour(it) }
            // Only the exact text "true" or "false" sets a flag; anything else, such as "1" or
            // "TRUE", leaves it null.
            point.hull = fields["hull"]?.toBooleanStrictOrNull()
            point.outline = fields["outline"]?.toBooleanStrictOrNull()
            point.clickbox = fields["clickbox"]?.toBooleanStrictOrNull()
            point.tile = fields["tile"]?.toBooleanStrictOrNull()
            return point
        }

        private fun skip() {
            while (at < text.length && text[at].isWhitespace()) at++
        }

        private fun take(c: Char): Boolean {
            if (at < text.length && text[at] == c) { at++; return true }
            return false
        }

        private fun string(): String? {
            if (!take('"')) return null
            val out = StringBuilder()
            while (at < text.length && text[at] != '"') {
                var c = text[at++]
                if (c == '\\' && at < text.length) {
                    c = text[at++]
                    when (c) {
                        'n' -> c = '\n'
                        'u' -> {
                            // A truncated escape near the end reads the digits that remain, and
                            // anything that is not hex becomes '?'.
                            c = text.substring(at, minOf(at + 4, text.length))
                                .toIntOrNull(16)?.toChar() ?: '?'
                            at += 4
                        }
                    }
                }
                out.append(c)
            }
            // Steps past the closing quote; on unterminated text the cursor ends one past the end,
            // and the later bounds checks stop the loop.
            at++
            return out.toString()
        }

        /** The raw text of the value starting at the cursor, or null for `null` and nested values. */
        private fun value(): String? {
            if (at < text.length && text[at] == '"') return string()
            val start = at
            var depth = 0
            while (at < text.length) {
                val c = text[at]
                // Depth counting lets a nested object or array be skipped whole, commas inside it
                // included.
                if (depth == 0 && (c == ',' || c == '}' || c == ']')) break
                when (c) {
                    '{', '[' -> depth++
                    '}', ']' -> depth--
                }
                at++
            }
            val raw = text.substring(start, at).trim()
            // Numbers and booleans keep their raw text, and nested values read as null so their
            // keys count as absent.
            return raw.takeIf { it != "null" && !it.startsWith("{") && !it.startsWith("[") }
        }
    }
}
