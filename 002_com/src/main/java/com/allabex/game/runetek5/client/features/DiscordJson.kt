/*
 * Writes Discord RPC handshake and SET_ACTIVITY frames as JSON by hand, and reads JSON replies
 * back with a small recursive-descent parser. The builders append fixed fragments and send each
 * caller-supplied string through one escaper. The parser's Reader walks the text with a single
 * cursor and records any error in a flag that parse checks before returning a value. The string,
 * obj and long_ helpers then pull typed fields out of the parsed maps, giving null when the shape
 * doesn't match.
 */
package com.allabex.game.runetek5.client.features

/**
 * Builds and parses the Discord RPC wire format.
 */
object DiscordJson {
    /** The only large image key ever sent. */
    const val LARGE_IMAGE_KEY = "default"

    /** Handshake frame: {"v":1,"client_id":"<id>"}. */
    @JvmStatic
    fun handshake(applicationId: String): String = buildString {
        append("{\"v\":1,\"client_id\":\"")
        appendEscaped(this, applicationId)
        append("\"}")
    }

    /** SET_ACTIVITY frame; null clears presence. */
    @JvmStatic
    fun setActivity(pid: Long, nonce: String, activity: DiscordActivity?): String = buildString {
        append("{\"cmd\":\"SET_ACTIVITY\",\"args\":{\"pid\":")
        append(pid)
        if (activity != null) {
            append(",\"activity\":{")
            // Empty state and details are left out rather than sent as empty strings. Each emitted
            // field ends with a comma because the assets object always follows, so no trailing
            // comma is left behind.
            if (activity.state.isNotEmpty()) {
                appendString("state", activity.state)
                append(',')
            }
            if (activity.details.isNotEmpty()) {
                appendString("details", activity.details)
                append(',')
            }
            // A start of zero or less leaves out the timestamps object entirely.
            if (activity.startTimestamp > 0) {
                append("\"timestamps\":{\"start\":").append(activity.startTimestamp).append("},")
            }
            append("\"assets\":{")
            appendString("large_image", LARGE_IMAGE_KEY)
            append(',')
            appendString("large_text", activity.largeImageText)
            val small = activity.smallImageKey
            // The comma goes before small_image because large_text is always written just ahead of
            // it; a null or empty key adds nothing.
            if (small != null && small.isNotEmpty()) {
                append(',')
                appendString("small_image", small)
            }
            append("},\"instance\":false}")
        }
        // With a null activity, args holds only pid, which is the form the doc comment describes
        // as clearing presence.
        append("},\"nonce\":\"")
        appendEscaped(this, nonce)
        append("\"}")
    }

    private fun StringBuilder.appendString(key: String, value: String) {
        append('"').append(key).append("\":\"")
        appendEscaped(this, value)
        append('"')
    }

    private fun appendEscaped(out: StringBuilder, value: String) {
        for (c in value) {
            when {
                c == '"' -> out.append("\\\"")
                c == '\\' -> out.append("\\\\")
                c.code < 0x20 -> out.append("\\u00").append(HEX[c.code shr 4 and 0xF])
                    .append(HEX[c.code and 0xF])
                else -> out.append(c)
            }
        }
    }

    private const val HEX = "0123456789ABCDEF"

    /**
     * Parses a JSON document into Map<String, Any?>, List<Any?>, String, Long, Double,
     * Boolean or null. Returns null on any malformation.
     */
    @JvmStatic
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        // Content left after the first value, as in "1 2", makes the whole result null even though
        // the first value parsed.
        return if (!reader.failed && reader.atEnd()) value else null
    }

    @JvmStatic
    fun string(value: Any?, key: String): String? = (value as? Map<*, *>)?.get(key) as? String

    @JvmStatic
    fun obj(value: Any?, key: String): Map<*, *>? = (value as? Map<*, *>)?.get(key) as? Map<*, *>

    /**
     * Doubles are truncated by toLong, so 3.9 gives 3; a missing key, a non-map value or a
     * non-numeric field gives null.
     */
    @JvmStatic
    fun long_(value: Any?, key: String): Long? = when (val v = (value as? Map<*, *>)?.get(key)) {
        is Long -> v
        is Double -> v.toLong()
        else -> null
    }

    // Strict little parser.
    private class Reader(private val text: String) {
        /**
         * The flag is sticky: once set, the object and array loops stop, and parse throws away
         * whatever was built.
         */
        var failed = false
        private var at = 0

        fun atEnd(): Boolean {
            skipSpace()
            return at >= text.length
        }

        private fun skipSpace() {
            // Every character at or below a space counts as whitespace, including control
            // characters.
            while (at < text.length && text[at] <= ' ') at++
        }

        private fun take(c: Char): Boolean {
            skipSpace()
            if (at < text.length && text[at] == c) {
                at++
                return true
            }
            return false
        }

        private fun fail(): Any? {
            failed = true
            return null
        }

        fun value(): Any? {
            skipSpace()
            if (at >= text.length) return fail()
            // Any first character not matched here goes to number(), which fails if no number
            // characters follow.
            return when (text[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                else -> number()
            }
        }

        /**
         * Only the prefix is checked, so "trueX" consumes "true" and the caller then fails on the
         * X.
         */
        private fun literal(word: String, value: Any?): Any? =
            if (text.startsWith(word, at)) { at += word.length; value } else fail()

        private fun obj(): Any? {
            val map = HashMap<String, Any?>()
            at++
            if (take('}')) return map
            while (!failed) {
                skipSpace()
                if (at >= text.length || text[at] != '"') return fail()
                // Keys must be quoted strings. If a key repeats, the later value overwrites the
                // earlier one in the map.
                val key = string() ?: return fail()
                if (!take(':')) return fail()
                map[key] = value()
                // A null return from value() can be a real JSON null, so only the failed flag
                // marks an error.
                if (failed) return null
                if (take('}')) return map
                if (!take(',')) return fail()
            }
            return null
        }

        private fun array(): Any? {
            val list = ArrayList<Any?>()
            at++
            if (take(']')) return list
            while (!failed) {
                list.add(value())
                if (failed) return null
                if (take(']')) return list
                if (!take(',')) return fail()
            }
            return null
        }

        private fun number(): Any? {
            val start = at
            // The scan takes any run of digits, signs, dots and exponent letters and leaves
            // validation to the conversions. "12" becomes the Long 12, "1.5e3" becomes the Double
            // 1500.0, and "1-2" fails. Integers too large for a Long fall through to Double.
            while (at < text.length && (text[at] in '0'..'9' || text[at] == '-'
                    || text[at] == '+' || text[at] == '.' || text[at] == 'e' || text[at] == 'E')
            ) at++
            val raw = text.substring(start, at)
            if (raw.isEmpty()) return fail()
            raw.toLongOrNull()?.let { return it }
            return raw.toDoubleOrNull() ?: fail()
        }

        private fun string(): String? {
            at++
            val out = StringBuilder()
            // Reaching the end of the text without a closing quote fails. Raw control characters
            // inside a string are kept as they are.
            while (at < text.length) {
                val c = text[at++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> if (!escape(out)) {
                        failed = true
                        return null
                    }
                    else -> out.append(c)
                }
            }
            failed = true
            return null
        }

        private fun escape(out: StringBuilder): Boolean {
            if (at >= text.length) return false
            when (val c = text[at++]) {
                '"', '\\', '/' -> out.append(c)
                'b' -> out.append('\b')
                'f' -> out.append('\u000C')
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'u' -> {
                    if (at + 4 > text.length) return false
                    val code = text.substring(at, at + 4).toIntOrNull(16) ?: return false
                    at += 4
                    out.append(code.toChar())
                }
                else -> return false
            }
            return true
        }
    }
}
