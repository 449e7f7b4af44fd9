package com.allabex.game.runetek5.client.features

class TomlString(@JvmField val value: String) : TomlValue() {

    /**
     * Writes a basic string, escaping what BotNavToml's reader unescapes: quote, backslash, the
     * newline, return and tab escapes, and \uXXXX for any other control character.
     */
    override fun format(out: StringBuilder) {
        out.append('"')
        for (c in value) {
            when (c) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                else -> if (c < ' ' || c == '\u007f') out.append(String.format("\\u%04x", c.code)) else out.append(c)
            }
        }
        out.append('"')
    }

    /**
     * Immutable, so sharing the same instance counts as a deep copy.
     */
    override fun copy(): TomlValue = this
}
