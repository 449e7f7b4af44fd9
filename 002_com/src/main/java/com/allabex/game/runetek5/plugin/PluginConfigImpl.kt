/*
 * Loads one plugin's settings from its file into an ordered map when the object is built. Reads
 * are typed and fall back to the caller's default when a key is missing or its text does not
 * parse. Writes store plain strings. save() writes the whole map back as escaped key=value lines;
 * escape and unescape keep backslashes, line breaks and tabs intact across the save and the next
 * load, along with '=', '#' and spaces in keys.
 */
package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.PluginConfig

import kotlin.jvm.JvmStatic

//Plain key-value settings, one file per plugin id. Changes only reach the file on save().
class PluginConfigImpl(private val id: String) : PluginConfig {
    /**
     * Insertion order is kept, so save() writes keys in file order and then in the order new keys
     * were set; setting an existing key again keeps its position.
     */
    private val values = LinkedHashMap<String, String>()

    init {
        // If there is no config path or readLines gives null, the map simply starts empty.
        PluginPaths.configFile(id)?.let { PluginPaths.readLines(it)?.forEach { row ->
            var line = row
            if (line.endsWith("\r")) line = line.substring(0, line.length - 1)
            val at = separator(line)
            // at == 0 means an empty key and at < 0 means no unescaped '='; both are skipped. A
            // key that starts with '#' is saved as "\#", so it is not mistaken for a comment here.
            if (at <= 0 || line.startsWith("#")) return@forEach
            // The value is everything after the first unescaped '=', so "a=b=c" maps a to "b=c". A
            // repeated key keeps the last line's value.
            values[unescape(line.substring(0, at))] = unescape(line.substring(at + 1))
        } }
    }

    fun size(): Int = values.size
    override fun get(key: String, default: String): String = values[key] ?: default
    /**
     * Non-numeric text and values outside the Int range both give the default.
     */
    override fun getInt(key: String, default: Int): Int = values[key]?.toIntOrNull() ?: default
    override fun getBoolean(key: String, default: Boolean): Boolean {
        val raw = values[key] ?: return default
        // Only true, on, false and off (any case) and exactly "1" or "0" are recognised; something
        // like "yes" returns the default.
        if (raw.equals("true", true) || raw.equals("on", true) || raw == "1") return true
        if (raw.equals("false", true) || raw.equals("off", true) || raw == "0") return false
        return default
    }
    override fun getColour(key: String, default: Int): Int {
        val raw = values[key] ?: return default
        return parseColour(raw) ?: default
    }
    override fun set(key: String, value: String) {
        values[key] = value
    }
    override fun setInt(key: String, value: Int) {
        values[key] = value.toString()
    }
    override fun setBoolean(key: String, value: Boolean) {
        values[key] = if (value) "true" else "false"
    }
    override fun setColour(key: String, argb: Int) {
        values[key] = formatColour(argb)
    }
    override fun keys(): Array<String> = values.keys.toTypedArray()
    override fun remove(key: String) {
        values.remove(key)
    }
    /**
     * Returns false when there is no file path, otherwise whatever writeText reports. The header
     * starts with '#', so loading skips it.
     */
    override fun save(): Boolean {
        val file = PluginPaths.configFile(id) ?: return false
        val out = StringBuilder("# Settings of the plugin ").append(id).append(", written by the client\n")
        // Keys are escaped more strictly than values, so a key's '=', '#' or space cannot end the
        // key or turn the line into a comment.
        for ((k, v) in values) out.append(escape(k, true)).append('=').append(escape(v, false)).append('\n')
        return PluginPaths.writeText(file, out.toString())
    }

    companion object {
        private const val HEX = "0123456789ABCDEF"

        //"#RRGGBB" or "#AARRGGBB" (the leading '#' optional), case-insensitive. Without the
        //alpha byte the colour is opaque.
        @JvmStatic
        fun parseColour(text: String): Int? {
            var hex = text.trim()
            if (hex.startsWith("#")) hex = hex.substring(1)
            // Only 6 or 8 hex digits are accepted once whitespace and an optional '#' are removed.
            if (hex.length != 6 && hex.length != 8) return null
            var value = 0L
            for (c in hex) {
                val digit = HEX.indexOf(c.uppercaseChar())
                if (digit < 0) return null
                // A Long collects the digits, so eight digits fit with no sign trouble before
                // toInt() wraps the value. For example, "#FF0000" gives 0xFF0000, alpha is ORed in
                // to make 0xFFFF0000, and the result is -65536.
                value = (value shl 4) or digit.toLong()
            }
            return if (hex.length == 6) (value or 0xFF000000L).toInt() else value.toInt()
        }

        @JvmStatic
        fun formatColour(argb: Int): String {
            val out = StringBuilder("#")
            // All eight nibbles are written, high first, in upper case: -65536 becomes
            // "#FFFF0000", so output always includes alpha.
            for (shift in 28 downTo 0 step 4) out.append(HEX[argb ushr shift and 0xf])
            return out.toString()
        }

        private fun separator(line: String): Int {
            var i = 0
            while (i < line.length) {
                val c = line[i]
                // A backslash skips the next character, so "\=" is never the separator. Stepping
                // past the end just exits the loop with -1.
                if (c == '\\') {
                    i += 2
                } else if (c == '=') {
                    return i
                } else {
                    i++
                }
            }
            return -1
        }

        private fun escape(text: String, key: Boolean): String {
            val out = StringBuilder(text.length + 8)
            for (i in text.indices) {
                val c = text[i]
                when {
                    c == '\\' -> out.append("\\\\")
                    c == '\n' -> out.append("\\n")
                    c == '\r' -> out.append("\\r")
                    c == '\t' -> out.append("\\t")
                    key && (c == '=' || c == '#' || c == ' ') -> out.append('\\').append(c)
                    !key && c == ' ' && i == 0 -> out.append("\\ ")
                    else -> out.append(c)
                }
            }
            return out.toString()
        }

        private fun unescape(text: String): String {
            if ('\\' !in text) return text
            val out = StringBuilder(text.length)
            var i = 0
            while (i < text.length) {
                val c = text[i]
                // A lone backslash at the end is kept as written. Unknown escapes such as "\=" or
                // "\#" yield the character itself.
                if (c == '\\' && i + 1 != text.length) {
                    when (val n = text[i + 1]) {
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        else -> out.append(n)
                    }
                    i += 2
                } else {
                    out.append(c)
                    i++
                }
            }
            return out.toString()
        }
    }
}
