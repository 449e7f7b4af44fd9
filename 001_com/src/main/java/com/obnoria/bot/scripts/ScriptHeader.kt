/*
 * Lists a .kts script from its source without compiling it: findAnnotation scans past comments and
 * string literals to the annotation, Arguments reads its parenthesised list into label and value
 * pairs, and parse maps each pair onto a ScriptDescription parameter, then takes the first class
 * declared after it. A value that is not a string literal, true, false or a ScriptCategory
 * constant, or an unknown or surplus argument, makes the whole header Unreadable with a message.
 */
package com.obnoria.bot.scripts

/**
 * A script's [ScriptDescription] read from its source text, so the bot can list a `.kts` script
 * without compiling it. Only plain literals are understood: string literals without templates,
 * `true`/`false` and `ScriptCategory` constants.
 */
sealed class ScriptHeader {
    /** The source has no `@ScriptDescription`. */
    object Absent : ScriptHeader()

    /** There is an annotation but it cannot be read statically; [reason] says why. */
    class Unreadable(val reason: String) : ScriptHeader()

    /**
     * The annotation's values with ScriptDescription's defaults filled in, plus the name of the
     * following class and whether ConfigurableScript appears between that name and its opening
     * brace.
     */
    class Parsed(
        val className: String,
        val name: String,
        val version: String,
        val author: String,
        val description: String,
        val category: ScriptCategory,
        val visible: Boolean,
        val configurable: Boolean,
    ) : ScriptHeader()

    companion object {
        private const val ANNOTATION = "@ScriptDescription"
        /**
         * Parameter order of ScriptDescription: an unlabelled argument takes the name at its
         * position, so ("Miner", "2.0") sets name and version.
         */
        private val PARAMETERS = listOf("name", "version", "author", "description", "category", "visible")
        /**
         * The \b stops words such as subclass from matching, while data class still matches.
         */
        private val CLASS_DECLARATION = Regex("""\bclass\s+([A-Za-z_][A-Za-z0-9_]*)""")

        fun parse(source: String): ScriptHeader {
            val start = findAnnotation(source) ?: return Absent
            var i = start + ANNOTATION.length
            // Spaces before the parenthesis are allowed; with no parenthesis nothing is read and
            // the missing name later gives Unreadable.
            while (i < source.length && source[i].isWhitespace()) i++
            val values = HashMap<String, Any>()
            if (i < source.length && source[i] == '(') {
                val arguments = try {
                    Arguments(source, i + 1).readAll()
                } catch (e: IllegalArgumentException) {
                    return Unreadable(e.message ?: "unreadable argument")
                }
                // Moves past the closing parenthesis so the class search starts after the
                // annotation, not inside a string argument.
                i = arguments.second
                arguments.first.forEachIndexed { index, (label, value) ->
                    val key = label ?: PARAMETERS.getOrNull(index) ?: return Unreadable("too many arguments")
                    // A label that is not a parameter, such as title = "x", makes the header
                    // unreadable.
                    if (key !in PARAMETERS) return Unreadable("unknown argument $key")
                    values[key] = value
                }
            }
            val declaration = CLASS_DECLARATION.find(source, i) ?: return Unreadable("no class follows the annotation")
            val body = source.indexOf('{', declaration.range.last).let { if (it < 0) source.length else it }
            // For class Miner : Script(), ConfigurableScript {, this is the text between Miner and
            // the brace, so configurable comes out true.
            val supertypes = source.substring(declaration.range.last + 1, body)

            // name has no default, so a header without a string name is unreadable; the other
            // parameters fall back to the annotation's defaults.
            val name = values["name"] as? String ?: return Unreadable("name must be a string literal")
            return Parsed(
                className = declaration.groupValues[1],
                name = name,
                version = values["version"] as? String ?: "1.0",
                author = values["author"] as? String ?: "",
                description = values["description"] as? String ?: "",
                category = when (val category = values["category"] ?: ScriptCategory.OTHER) {
                    is ScriptCategory -> category
                    else -> return Unreadable("category must be a ScriptCategory constant")
                },
                visible = when (val visible = values["visible"] ?: true) {
                    is Boolean -> visible
                    else -> return Unreadable("visible must be true or false")
                },
                configurable = Regex("""\bConfigurableScript\b""").containsMatchIn(supertypes),
            )
        }

        /** The index of the annotation outside comments and strings, or null. */
        private fun findAnnotation(source: String): Int? {
            // Comments and string literals are jumped over whole, so an annotation written inside
            // them is not found.
            var i = 0
            while (i < source.length) {
                when {
                    source.startsWith("//", i) -> i = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                    source.startsWith("/*", i) -> i = source.indexOf("*/", i + 2).let { if (it < 0) source.length else it + 2 }
                    source[i] == '"' -> i = skipString(source, i)
                    // The next character must not be a letter or digit, so a longer name that
                    // starts with the annotation's name is passed over.
                    source.startsWith(ANNOTATION, i) &&
                        (i + ANNOTATION.length == source.length || !source[i + ANNOTATION.length].isLetterOrDigit()) -> return i
                    else -> i++
                }
            }
            return null
        }

        private fun skipString(source: String, start: Int): Int {
            if (source.startsWith("\"\"\"", start)) {
                val end = source.indexOf("\"\"\"", start + 3)
                return if (end < 0) source.length else end + 3
            }
            var i = start + 1
            while (i < source.length && source[i] != '"') {
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (source[i] == '\\') i++
                i++
            }
            return i + 1
        }
    }

    /** Reads `label = value` or `value` arguments up to the closing parenthesis. */
    private class Arguments(private val source: String, private var i: Int) {
        /**
         * Returns the arguments in order, each with its label or null, and the index just after
         * the closing parenthesis.
         */
        fun readAll(): Pair<List<Pair<String?, Any>>, Int> {
            val out = ArrayList<Pair<String?, Any>>()
            skipSpace()
            if (peek() == ')') return out to i + 1
            while (true) {
                skipSpace()
                var label: String? = null
                val mark = i
                val word = identifier()
                skipSpace()
                // A word followed by a single = is a label; otherwise i goes back to mark and the
                // word is reread as the value, e.g. true or ScriptCategory.COMBAT.
                if (word != null && peek() == '=' && source.getOrNull(i + 1) != '=') {
                    label = word
                    i++
                    skipSpace()
                } else {
                    i = mark
                }
                out.add(label to value())
                skipSpace()
                when (peek()) {
                    ',' -> {
                        i++
                        skipSpace()
                        // A trailing comma before the parenthesis is accepted.
                        if (peek() == ')') return out to i + 1
                    }
                    ')' -> return out to i + 1
                    else -> throw IllegalArgumentException("unexpected '${peek() ?: "end of file"}' in the annotation")
                }
            }
        }

        private fun value(): Any {
            if (source.startsWith("\"\"\"", i)) throw IllegalArgumentException("raw strings are not read")
            if (peek() == '"') return string()
            val start = i
            val word = qualifiedName() ?: throw IllegalArgumentException("a value is not a literal")
            return when {
                word == "true" -> true
                word == "false" -> false
                else -> {
                    // COMBAT, ScriptCategory.COMBAT and
                    // com.obnoria.bot.scripts.ScriptCategory.COMBAT all reduce to COMBAT; any
                    // other word, including a bare number such as 1.0, throws.
                    val constant = word.removePrefix("com.obnoria.bot.scripts.").removePrefix("ScriptCategory.")
                    ScriptCategory.entries.firstOrNull { it.name == constant }
                        ?: throw IllegalArgumentException("'${source.substring(start, i)}' is not a literal")
                }
            }
        }

        private fun string(): String {
            val out = StringBuilder()
            i++
            while (true) {
                // An unescaped $ is rejected as a template, while an escaped \$ reaches the last
                // escape case and is kept as a plain dollar.
                val c = peek() ?: throw IllegalArgumentException("unterminated string")
                i++
                when (c) {
                    '"' -> break
                    '$' -> throw IllegalArgumentException("string templates are not read")
                    '\\' -> {
                        val e = peek() ?: throw IllegalArgumentException("unterminated string")
                        i++
                        when (e) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'u' -> {
                                val hex = source.substring(i, minOf(i + 4, source.length))
                                out.append(hex.toIntOrNull(16)?.toChar() ?: throw IllegalArgumentException("bad escape"))
                                i += 4
                            }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
            skipSpace()
            // "a" + "b" joins literals.
            if (peek() == '+') {
                i++
                skipSpace()
                if (peek() != '"') throw IllegalArgumentException("only string literals can be joined")
                // "Mining " + "bot" reads as "Mining bot"; the right side is read by a recursive
                // call, so longer chains join too.
                return out.toString() + string()
            }
            return out.toString()
        }

        private fun identifier(): String? {
            val start = i
            while (i < source.length && (source[i].isLetterOrDigit() || source[i] == '_')) i++
            return if (i > start) source.substring(start, i) else null
        }

        private fun qualifiedName(): String? {
            val first = identifier() ?: return null
            val out = StringBuilder(first)
            while (peek() == '.') {
                i++
                out.append('.').append(identifier() ?: return null)
            }
            return out.toString()
        }

        private fun peek(): Char? = source.getOrNull(i)

        private fun skipSpace() {
            // Comments are skipped as well as whitespace, so arguments may be spread over lines
            // with comments between them.
            while (true) {
                when {
                    i < source.length && source[i].isWhitespace() -> i++
                    source.startsWith("//", i) -> i = source.indexOf('\n', i).let { if (it < 0) source.length else it }
                    source.startsWith("/*", i) -> i = source.indexOf("*/", i + 2).let { if (it < 0) source.length else it + 2 }
                    else -> return
                }
            }
        }
    }
}
