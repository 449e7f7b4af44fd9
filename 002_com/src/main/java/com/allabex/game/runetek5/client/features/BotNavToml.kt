package com.allabex.game.runetek5.client.features

import kotlin.math.min

/**
 * A small toml reader that keeps where each edge and each table sits in the text, so one can be cut out
 * or added without rewriting the rest.
 */
object BotNavToml {

    /**
     * An edge's table and where it sits in the text.
     *
     * @property regionStart where the edge starts, its line's start when only indentation comes before it
     * @property comment the `# note` after the edge, null when there is none
     * @property comma whether a comma followed the edge
     */
    class EdgeSource(
        @JvmField val table: TomlTable,
        @JvmField val regionStart: Int,
        @JvmField val regionEnd: Int,
        @JvmField val comment: String?,
        @JvmField val comma: Boolean,
    )

    /**
     * The edges array, entry by entry.
     *
     * @property insertAt where the closing bracket's region starts, the place for a new edge
     */
    class EdgesFile(@JvmField val edges: ArrayList<EdgeSource>, @JvmField val insertAt: Int)

    /**
     * A [name] table and its span, from the header's first character to just past the line break
     * after its last entry.
     */
    class AreaSource(
        @JvmField val name: String,
        @JvmField val table: TomlTable,
        @JvmField val regionStart: Int,
        @JvmField val regionEnd: Int,
    )

    /** Appends a key, bare when it can be, quoted when it cannot. */
    @JvmStatic
    fun appendKey(out: StringBuilder, key: String) {
        /**
         * These are the same characters Reader.key reads as a bare key, so a key written here
         * reads back the same. An empty key is quoted because a bare key cannot be empty.
         */
        val bare = key.isNotEmpty() && key.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_' || it == '-' }
        if (bare) {
            out.append(key)
        } else {
            TomlString(key).format(out)
        }
    }

    /**
     * Parses text holding exactly one toml value.
     *
     * @throws TomlException when the text is not one value
     */
    @JvmStatic
    fun parseValue(text: String): TomlValue {
        // Leading blanks are not skipped, so the value must start at offset 0. Trailing blanks and
        // comments are allowed.
        val reader = Reader(text, 0)
        val value = reader.value()
        reader.skipBlank()
        if (reader.at < text.length) {
            throw reader.fail("unexpected text after the value")
        }
        return value
    }

    /**
     * Splits an `edges = [...]` array into its inline tables, each with its span in the text and any
     * `# note` after it.
     *
     * @throws TomlException when the array is not there
     */
    @JvmStatic
    fun parseEdges(text: String): EdgesFile {
        val reader = Reader(text, 0)
        reader.skipBlank()
        reader.require(reader.key() == "edges", "expected edges = [")
        reader.skipSpaces()
        reader.expect('=')
        reader.skipBlank()
        reader.expect('[')
        val edges = ArrayList<EdgeSource>()
        while (true) {
            reader.skipBlank()
            if (reader.peek() == ']') {
                val close = reader.at
                reader.at += 1
                reader.skipBlank()
                reader.require(reader.at >= text.length, "unexpected text after the edges")
                // When the bracket sits on its own indented line, insertAt is that line's start,
                // so new text lands on a line before the bracket.
                return EdgesFile(edges, regionStartOf(text, close))
            }
            val start = reader.at
            val table = reader.edge()
            val end = reader.at
            reader.skipSpaces()
            val comma = reader.peek() == ','
            if (comma) reader.at += 1
            reader.skipSpaces()
            var comment: String? = null
            // Without a trailing line break or comma, the region stops right after the closing
            // brace. Text later on the same line stays outside every region.
            var forgedEnd = end
            // Only a comment on the edge's own line belongs to it. A comment on its own line is
            // skipped at the loop's top and lies between regions, so removing an edge leaves it.
            if (reader.peek() == '#') {
                val lineEnd = lineEnd(text, reader.at)
                // lineEnd stops before '\r', so a CRLF break never ends up in the comment.
                comment = text.substring(reader.at + 1, lineEnd).trim()
                reader.at = lineEnd
            }
            // An edge ending its line takes the line break with it; one followed by more on the line
            // ends after its comma.
            if (reader.at >= text.length || text[reader.at] == '\n' || text[reader.at] == '\r') {
                reader.at = afterNewline(text, reader.at)
                forgedEnd = reader.at
            } else if (comma) {
                forgedEnd = reader.at
            }
            // Because the region runs from the line start through the line break, cutting it
            // removes a whole line without leaving a blank one.
            edges.add(EdgeSource(table, regionStartOf(text, start), forgedEnd, comment, comma))
        }
    }

    /**
     * Every `[name]` table in the text, in file order, each with the span of lines it occupies.
     *
     * @throws TomlException when a table's line is not in the form the writer emits
     */
    @JvmStatic
    fun parseAreas(text: String): ArrayList<AreaSource> {
        val reader = Reader(text, 0)
        val areas = ArrayList<AreaSource>()
        while (true) {
            reader.skipBlank()
            if (reader.at >= text.length) break
            val start = reader.at
            // skipBlank has already passed any indentation, so an indented header fails here.
            reader.require(start == lineStart(text, start), "a table header must start its line")
            reader.expect('[')
            reader.skipSpaces()
            val name = reader.key()
            reader.skipSpaces()
            reader.expect(']')
            reader.endOfLine()
            val entries = LinkedHashMap<String, TomlValue>()
            // The end only moves past complete entry lines. Blank and comment lines after the last
            // entry fall between areas, not inside one.
            var end = reader.at
            while (true) {
                reader.skipBlank()
                if (reader.at >= text.length) break
                // A '[' at a line's start ends this table because the next header begins there.
                if (reader.peek() == '[') break
                val key = reader.key()
                reader.skipSpaces()
                reader.expect('=')
                reader.skipSpaces()
                reader.require(key !in entries, "$key twice in [$name]")
                entries[key] = reader.value()
                reader.endOfLine()
                end = reader.at
            }
            areas.add(AreaSource(name, TomlTable(entries), start, end))
        }
        return areas
    }

    /** The index of the first character past a line end, or [at] when a line does not end. */
    private fun afterNewline(text: String, at: Int): Int {
        var next = at
        // This handles "\r\n", "\n" and a lone "\r".
        if (next < text.length && text[next] == '\r') next += 1
        if (next < text.length && text[next] == '\n') next += 1
        return next
    }

    /** The index of a line's first character. */
    private fun lineStart(text: String, at: Int): Int {
        var start = at
        while (start > 0 && text[start - 1] != '\n') start -= 1
        return start
    }

    /** The index of the line break ending a line, or the text's end. */
    private fun lineEnd(text: String, at: Int): Int {
        var end = at
        while (end < text.length && text[end] != '\n' && text[end] != '\r') end += 1
        return end
    }

    /** The start of [at]'s line when only indentation comes before it, else [at]. */
    private fun regionStartOf(text: String, at: Int): Int {
        val start = lineStart(text, at)
        for (i in start until at) {
            if (text[i] != ' ' && text[i] != '\t') return at
        }
        return start
    }

    /** A plain "line 3 column 7" read of an offset, for a parse failure to point at. */
    @JvmStatic
    fun position(text: String, at: Int): String {
        var line = 1
        var column = 1
        // Offsets past the end are clamped. A '\r' counts as a column, not a line.
        for (i in 0 until min(at, text.length)) {
            if (text[i] == '\n') {
                line += 1
                column = 1
            } else {
                column += 1
            }
        }
        return "line $line column $column"
    }

    /** A cursor over the text, carrying the offset so a failure can say where it stood. */
    private class Reader(val text: String, var at: Int) {
        fun peek(): Char = if (at < text.length) text[at] else '\u0000'

        fun expect(c: Char) {
            if (peek() != c) throw fail("expected '$c'")
            at += 1
        }

        fun require(ok: Boolean, message: String) {
            if (!ok) throw fail(message)
        }

        /**
         * Any non-table value, including an array, is rejected here as an edge.
         */
        fun edge(): TomlTable = value() as? TomlTable ?: throw fail("an edge must be a table")

        fun skipSpaces() {
            while (at < text.length && (text[at] == ' ' || text[at] == '\t')) at += 1
        }

        fun skipBlank() {
            while (at < text.length) {
                when (text[at]) {
                    ' ', '\t', '\r', '\n' -> at += 1
                    '#' -> at = lineEnd(text, at)
                    else -> return
                }
            }
        }

        fun endOfLine() {
            skipSpaces()
            if (peek() == '#') at = lineEnd(text, at)
            // Anything but spaces or a comment after a value on its line is an error.
            require(at >= text.length || text[at] == '\n' || text[at] == '\r', "expected the end of the line")
            at = afterNewline(text, at)
        }

        /** A key: a quoted one as [string] reads it, or a bare run of letters, digits, '_' and '-'. */
        fun key(): String {
            if (peek() == '"') return string()
            val begin = at
            while (at < text.length && (text[at] in 'a'..'z' || text[at] in 'A'..'Z' || text[at] in '0'..'9' || text[at] == '_' || text[at] == '-')) at += 1
            if (at == begin) throw fail("expected a key")
            return text.substring(begin, at)
        }

        fun value(): TomlValue = when {
            peek() == '"' -> TomlString(string())
            peek() == '{' -> table()
            peek() == '[' -> array()
            // A sign must be followed by digits. A lone "-" reaches toLongOrNull as "-" and fails
            // as a bad number.
            peek() == '-' || peek() == '+' || peek() in '0'..'9' -> number()
            text.startsWith("true", at) -> { at += 4; TomlBool(true) }
            text.startsWith("false", at) -> { at += 5; TomlBool(false) }
            else -> throw fail("expected a value")
        }

        private fun number(): TomlValue {
            val begin = at
            if (peek() == '-' || peek() == '+') at += 1
            while (at < text.length && (text[at] in '0'..'9' || text[at] == '_')) at += 1
            // Underscores are dropped wherever they appear, so "1_000" reads as 1000. Values
            // beyond the Long range fail as a bad number.
            var digits = text.substring(begin, at).replace("_", "")
            if (digits.startsWith("+")) digits = digits.substring(1)
            val n = digits.toLongOrNull() ?: throw fail("bad number")
            return TomlInt(n)
        }

        private fun table(): TomlTable {
            expect('{')
            val entries = LinkedHashMap<String, TomlValue>()
            // Unlike standard TOML inline tables, line breaks and comments are allowed between
            // entries here.
            skipBlank()
            if (peek() == '}') { at += 1; return TomlTable(entries) }
            while (true) {
                skipBlank()
                val key = key()
                skipBlank()
                expect('=')
                skipBlank()
                require(key !in entries, "$key twice in a table")
                entries[key] = value()
                skipBlank()
                when (peek()) {
                    ',' -> { at += 1; skipBlank(); if (peek() == '}') { at += 1; return TomlTable(entries) } }
                    '}' -> { at += 1; return TomlTable(entries) }
                    else -> throw fail("expected ',' or '}'")
                }
            }
        }

        private fun array(): TomlArray {
            expect('[')
            val items = ArrayList<TomlValue>()
            while (true) {
                skipBlank()
                // An empty array and a trailing comma are both accepted.
                if (peek() == ']') { at += 1; return TomlArray(items) }
                items.add(value())
                skipBlank()
                when (peek()) {
                    ',' -> at += 1
                    ']' -> { at += 1; return TomlArray(items) }
                    else -> throw fail("expected ',' or ']'")
                }
            }
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (at < text.length) {
                when (val c = text[at++]) {
                    '"' -> return out.toString()
                    '\\' -> escape(out)
                    '\n' -> throw fail("a string runs past the end of its line")
                    else -> out.append(c)
                }
            }
            throw fail("a string is not closed")
        }

        private fun escape(out: StringBuilder) {
            require(at < text.length, "bad escape")
            when (val c = text[at++]) {
                '"', '\\' -> out.append(c)
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                'u' -> {
                    val code = if (at + 4 <= text.length) text.substring(at, at + 4).toIntOrNull(16) else null
                    require(code != null, "bad escape")
                    out.append(code!!.toChar())
                    at += 4
                }
                else -> throw fail("bad escape \\$c")
            }
        }

        /**
         * The position is wherever the cursor stopped. expect fails before advancing, so it points
         * at the unexpected character.
         */
        fun fail(message: String): TomlException = TomlException("$message at ${position(text, at)}")
    }
}
