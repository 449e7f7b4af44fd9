/*
 * Turns ground-tile markers into a compact JSON array and back. format writes each marker as one
 * object with its four position fields, a "color" string from formatColour and, only when present,
 * an escaped "label". parse hands the text to Reader, whose single cursor `at` is advanced by
 * every read method, and gets back a list of field maps. marker then checks and converts each map.
 * A syntax error anywhere rejects the whole document, while a well-formed object with bad or
 * missing fields only drops that one marker.
 */
package com.allabex.game.runetek5.client.features

/**
 * A small JSON reader and writer for the ground-tile markers. The markers file
 * is a flat JSON array of flat objects, so that is all this has to handle.
 *
 * Label strings are escaped when written.
 */
public object GroundTileJson {

    /**
     * Upper-case digits in value order, so a character's index here is its nibble value;
     * parseColour upper-cases its input before looking it up.
     */
    private const val HEX: String = "0123456789ABCDEF"

    @JvmStatic
    public fun format(markers: List<GroundTiles.Marker>): String {
        val out = StringBuilder("[")
        for (i in markers.indices) {
            val marker = markers[i]
            // Commas go only between objects, so an empty list gives "[]".
            if (i > 0) {
                out.append(',')
            }
            out.append("{\"regionId\":").append(marker.regionId)
            out.append(",\"regionX\":").append(marker.regionX)
            out.append(",\"regionY\":").append(marker.regionY)
            out.append(",\"z\":").append(marker.z)
            out.append(",\"color\":\"").append(formatColour(marker.colour)).append('"')

            val label = marker.label
            // A null label is left out entirely; parse turns a missing or empty label back into
            // null.
            if (label != null) {
                out.append(",\"label\":\"")
                appendEscaped(out, label)
                out.append('"')
            }

            out.append('}')
        }
        return out.append(']').toString()
    }

    /**
     * `#` then the argb colour as eight hex digits.
     */
    @JvmStatic
    public fun formatColour(argb: Int): String = buildString {
        append('#')
        // Reads nibbles from the top down, so 0xFF00FF00 gives "#FF00FF00".
        for (shift in 28 downTo 0 step 4) {
            append(HEX[(argb ushr shift) and 0xf])
        }
    }

    /**
     * Accepts `#AARRGGBB` or `#RRGGBB` (taken as opaque), with or without the `#`;
     * anything else gives null.
     */
    @JvmStatic
    public fun parseColour(text: String): Int? {
        val hex = if (text.startsWith("#")) text.substring(1) else text
        // Any other length, including an empty string or a lone "#", is rejected.
        if (hex.length != 6 && hex.length != 8) {
            return null
        }
        var value = 0L
        for (c in hex) {
            val digit = HEX.indexOf(c.uppercaseChar())
            if (digit < 0) {
                return null
            }
            // The value accumulates in a Long, so an eight-digit value above 0x7FFFFFFF does not
            // overflow early; the final toInt wraps it to a negative Int.
            value = (value shl 4) or digit.toLong()
        }
        if (hex.length == 6) {
            // Six digits get full alpha, so "#00FF00" becomes 0xFF00FF00.
            value = value or 0xff000000L
        }
        return value.toInt()
    }

    private fun appendEscaped(out: StringBuilder, text: String) {
        for (i in text.indices) {
            when (val c = text[i]) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                else -> if (c.code < 0x20) {
                    out.append("\\u00").append(HEX[(c.code shr 4) and 0xf]).append(HEX[c.code and 0xf])
                } else {
                    out.append(c)
                }
            }
        }
    }

    /* Entries that are not valid markers are skipped; a malformed document gives null. */
    @JvmStatic
    public fun parse(text: String): ArrayList<GroundTiles.Marker>? {
        // A syntax error anywhere makes Reader return null, so the whole file is rejected rather
        // than partly read.
        val list = Reader(text).array() ?: return null
        val markers = ArrayList<GroundTiles.Marker>()
        for (fields in list) {
            marker(fields)?.let(markers::add)
        }
        return markers
    }

    private fun marker(fields: HashMap<String, Any?>): GroundTiles.Marker? {
        val regionId = int(fields["regionId"]) ?: return null
        val regionX = int(fields["regionX"]) ?: return null
        val regionY = int(fields["regionY"]) ?: return null
        val z = int(fields["z"]) ?: return null
        // Offsets must lie within a 64 by 64 region and z within 0 to 3; a marker failing any
        // check is dropped.
        if (regionId < 0 || regionX !in 0..63 || regionY !in 0..63 || z !in 0..3) {
            return null
        }

        val colourText = fields["color"] as? String
        // A missing, non-string or unparsable colour falls back to
        // GroundTiles.colourNamed("Yellow") instead of dropping the marker.
        val colour = colourText?.let(::parseColour) ?: GroundTiles.colourNamed("Yellow")

        return GroundTiles.Marker(
            regionId = regionId,
            regionX = regionX,
            regionY = regionY,
            z = z,
            colour = colour,
            label = (fields["label"] as? String)?.ifEmpty { null }
        )
    }

    private fun int(value: Any?): Int? {
        // Reader stores every integer as a Long, so strings, booleans, nulls and absent keys give
        // null here, as do values outside the Int range.
        val l = value as? Long ?: return null
        if (l < Int.MIN_VALUE || l > Int.MAX_VALUE) {
            return null
        }
        return l.toInt()
    }

    /* Reads arrays, objects, strings, integers and the three literal words. */
    private class Reader(private val text: String) {
        private var at: Int = 0

        private fun skipSpace() {
            // Every character up to and including the space, control characters too, counts as
            // whitespace.
            while (at < text.length && text[at] <= ' ') {
                at++
            }
        }

        private fun take(c: Char): Boolean {
            skipSpace()
            if (at < text.length && text[at] == c) {
                at++
                return true
            }
            return false
        }

        fun array(): ArrayList<HashMap<String, Any?>>? {
            if (!take('[')) {
                return null
            }

            val objects = ArrayList<HashMap<String, Any?>>()
            if (take(']')) {
                return objects
            }

            do {
                // A trailing comma fails here, because obj then finds no opening brace.
                objects += obj() ?: return null
            } while (take(','))

            return if (take(']')) objects else null
        }

        private fun obj(): HashMap<String, Any?>? {
            if (!take('{')) {
                return null
            }

            val fields = HashMap<String, Any?>()
            if (take('}')) {
                return fields
            }

            do {
                val key = string() ?: return null
                if (!take(':')) {
                    return null
                }
                // A repeated key overwrites the earlier value, so the last one wins.
                if (!value(fields, key)) {
                    return null
                }
            } while (take(','))

            return if (take('}')) fields else null
        }

        /**
         * Strings, integers and the literal words; floating point is treated as a
         * failure rather than a number.
         */
        private fun value(fields: HashMap<String, Any?>, key: String): Boolean {
            skipSpace()
            if (at >= text.length) {
                return false
            }
            when (val c = text[at]) {
                '"' -> {
                    fields[key] = string() ?: return false
                    return true
                }

                '-', in '0'..'9' -> {
                    fields[key] = number() ?: return false
                    return true
                }
            }

            // Words are matched by prefix at the cursor; true and false become Booleans, and null
            // stores a null value.
            for (word in LITERALS) {
                if (text.startsWith(word, at)) {
                    at += word.length
                    fields[key] = when (word) {
                        "true" -> true
                        "false" -> false
                        else -> null
                    }
                    return true
                }
            }
            return false
        }

        private fun number(): Long? {
            val start = at
            if (text[at] == '-') {
                at++
            }
            while (at < text.length && text[at] in '0'..'9') {
                at++
            }
            // A fraction or exponent fails the number instead of stopping before it, so 1.5
            // rejects the whole document.
            if (at < text.length && (text[at] == '.' || text[at] == 'e' || text[at] == 'E')) {
                return null
            }
            // A lone minus sign or a value too large for a Long gives null; leading zeros are
            // accepted, so 007 reads as 7.
            return text.substring(start, at).toLongOrNull()
        }

        private fun string(): String? {
            if (!take('"')) {
                return null
            }

            val out = StringBuilder()
            while (at < text.length) {
                when (val c = text[at++]) {
                    '"' -> return out.toString()
                    '\\' -> if (!escape(out)) {
                        return null
                    }

                    else -> out.append(c)
                }
            }
            return null
        }

        private fun escape(out: StringBuilder): Boolean {
            if (at >= text.length) {
                return false
            }
            when (val c = text[at++]) {
                '"', '\\', '/' -> out.append(c)
                'b' -> out.append('\b')
                'f' -> out.append('\u000C')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')

                'u' -> {
                    if (at + 4 > text.length) {
                        return false
                    }
                    val code = text.substring(at, at + 4).toIntOrNull(16) ?: return false
                    out.append(code.toChar())
                    at += 4
                }

                else -> return false
            }
            return true
        }

        companion object {
            private val LITERALS = arrayOf("true", "false", "null")
        }
    }
}
