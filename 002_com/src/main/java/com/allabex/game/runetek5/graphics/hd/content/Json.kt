/*
 * Parses JSON text into a tree of Json nodes, and each node records the line where it starts.
 * parse drives a single-use Parser that holds a cursor (pos) and a running line count. readValue
 * looks at the first character and hands off to readObject, readArray, readString, expectWord or
 * readNumber. readObject and readArray call back into readValue for nested values. Callers run
 * skipWhitespace before each token, because every reader expects pos to sit on a meaningful
 * character. Every failure is thrown as a ParseException tagged with the line the cursor has
 * reached.
 */
package com.allabex.game.runetek5.graphics.hd.content

/**
 * A parsed JSON value that remembers the 1-based source line it started on, so data-file
 * problems can be reported against a line.
 */
sealed class Json(val line: Int) {

    /**
     * Fields stay in source order. If a key repeats, it keeps the value of its last occurrence and
     * the position of its first.
     */
    class Obj(line: Int, val fields: LinkedHashMap<String, Json>) : Json(line) {
        /**
         * A JSON null is stored as a Null node, so a Kotlin null here means only that the key is
         * absent.
         */
        operator fun get(key: String): Json? = fields[key]
    }

    class Arr(line: Int, val items: ArrayList<Json>) : Json(line)

    /**
     * Every number is held as a Double, so 3 and 3.0 parse to the same value.
     */
    class Num(line: Int, val value: Double) : Json(line)

    class Str(line: Int, val value: String) : Json(line)

    class Bool(line: Int, val value: Boolean) : Json(line)

    class Null(line: Int) : Json(line)

    /** Thrown for text that is not valid JSON; [line] is where the problem was found. */
    class ParseException(val line: Int, message: String) : RuntimeException(message)

    companion object {
        /**
         * The whole text must hold exactly one value, with whitespace and comments allowed around
         * it. Empty text fails with "unexpected end of input".
         */
        fun parse(text: String): Json {
            val parser = Parser(text)
            parser.skipWhitespace()
            val value = parser.readValue()
            parser.skipWhitespace()
            if (!parser.atEnd()) throw parser.error("unexpected text after the value")
            return value
        }
    }

    private class Parser(private val text: String) {
        /**
         * Index of the next unread character.
         */
        private var pos = 0
        /**
         * Counts newlines consumed so far, starting at 1. Nothing else advances it, because
         * strings reject raw line breaks.
         */
        private var line = 1

        fun atEnd() = pos >= text.length

        fun error(message: String) = ParseException(line, message)

        /**
         * Stops at the first character that is not whitespace or part of a comment. A lone '/' is
         * left in place, so readValue reports it as an unexpected character.
         */
        fun skipWhitespace() {
            while (pos < text.length) {
                val c = text[pos]
                when {
                    c == '\n' -> { line++; pos++ }
                    c == ' ' || c == '\t' || c == '\r' -> pos++
                    // Comments are tolerated in hand-edited data files.
                    c == '/' && pos + 1 < text.length && text[pos + 1] == '/' -> {
                        // Stops on the newline without consuming it, so the next pass of the loop
                        // counts that line.
                        while (pos < text.length && text[pos] != '\n') pos++
                    }
                    c == '/' && pos + 1 < text.length && text[pos + 1] == '*' -> {
                        pos += 2
                        while (pos < text.length && !(text[pos] == '*' && pos + 1 < text.length && text[pos + 1] == '/')) {
                            // Newlines inside a block comment are still counted, so lines after
                            // the comment are reported correctly.
                            if (text[pos] == '\n') line++
                            pos++
                        }
                        if (pos >= text.length) throw error("unterminated comment")
                        pos += 2
                    }
                    else -> return
                }
            }
        }

        fun readValue(): Json {
            if (atEnd()) throw error("unexpected end of input")
            // Captured before any character is consumed, so a value spanning several lines reports
            // its first line.
            val start = line
            return when (val c = text[pos]) {
                '{' -> readObject()
                '[' -> readArray()
                '"' -> Str(start, readString())
                't' -> { expectWord("true"); Bool(start, true) }
                'f' -> { expectWord("false"); Bool(start, false) }
                'n' -> { expectWord("null"); Null(start) }
                else -> if (c == '-' || c.isDigit()) Num(start, readNumber()) else throw error("unexpected character '$c'")
            }
        }

        private fun expectWord(word: String) {
            if (!text.startsWith(word, pos)) throw error("expected $word")
            pos += word.length
        }

        private fun readObject(): Obj {
            val start = line
            // Steps past the opening brace that readValue has already seen.
            pos++
            val fields = LinkedHashMap<String, Json>()
            skipWhitespace()
            if (!atEnd() && text[pos] == '}') { pos++; return Obj(start, fields) }
            while (true) {
                skipWhitespace()
                if (atEnd() || text[pos] != '"') throw error("expected a field name")
                val key = readString()
                skipWhitespace()
                if (atEnd() || text[pos] != ':') throw error("expected ':' after \"$key\"")
                pos++
                skipWhitespace()
                // Assigning the key again replaces any earlier value for the same key.
                fields[key] = readValue()
                skipWhitespace()
                if (atEnd()) throw error("unterminated object")
                // A comma followed directly by '}' closes the object, so {"a":1,} parses as one
                // field. A comma followed by anything else goes round the loop for the next field.
                when (text[pos]) {
                    ',' -> { pos++; skipWhitespace(); if (!atEnd() && text[pos] == '}') { pos++; return Obj(start, fields) } }
                    '}' -> { pos++; return Obj(start, fields) }
                    else -> throw error("expected ',' or '}'")
                }
            }
        }

        private fun readArray(): Arr {
            val start = line
            pos++
            val items = ArrayList<Json>()
            skipWhitespace()
            if (!atEnd() && text[pos] == ']') { pos++; return Arr(start, items) }
            while (true) {
                skipWhitespace()
                items += readValue()
                skipWhitespace()
                if (atEnd()) throw error("unterminated array")
                // Works the same way as objects: [1,2,] yields two items.
                when (text[pos]) {
                    ',' -> { pos++; skipWhitespace(); if (!atEnd() && text[pos] == ']') { pos++; return Arr(start, items) } }
                    ']' -> { pos++; return Arr(start, items) }
                    else -> throw error("expected ',' or ']'")
                }
            }
        }

        private fun readString(): String {
            // The caller has checked that pos is on the opening quote.
            pos++
            val sb = StringBuilder()
            while (true) {
                if (atEnd()) throw error("unterminated string")
                // pos moves past each character before it is examined, so after the closing quote
                // the cursor already sits beyond it.
                val c = text[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\n' -> throw error("line break in string")
                    '\\' -> {
                        if (atEnd()) throw error("unterminated string")
                        when (val e = text[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'u' -> {
                                if (pos + 4 > text.length) throw error("bad \\u escape")
                                // Exactly four hex digits are taken. Each escape yields one UTF-16
                                // unit, so a surrogate pair arrives as two escapes that combine in
                                // the builder.
                                val code = text.substring(pos, pos + 4).toIntOrNull(16) ?: throw error("bad \\u escape")
                                sb.append(code.toChar())
                                pos += 4
                            }
                            else -> throw error("bad escape '\\$e'")
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun readNumber(): Double {
            val begin = pos
            if (text[pos] == '-') pos++
            while (pos < text.length && (text[pos].isDigit() || text[pos] == '.' || text[pos] == 'e' || text[pos] == 'E' || text[pos] == '+' || text[pos] == '-')) pos++
            return text.substring(begin, pos).toDoubleOrNull() ?: throw error("bad number '${text.substring(begin, pos)}'")
        }
    }
}
