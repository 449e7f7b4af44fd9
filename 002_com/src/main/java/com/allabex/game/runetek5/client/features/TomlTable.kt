/*
 * Holds keyed TOML values in insertion order and formats them as an inline table. Typed accessors
 * return null both for a missing key and for a value of another type.
 */
package com.allabex.game.runetek5.client.features

/** A TOML table value; insertion order is kept. */
class TomlTable(@JvmField val entries: LinkedHashMap<String, TomlValue>) : TomlValue() {

    /**
     * An empty table prints "{}"; entries a=1 and b=true print "{ a = 1, b = true }", with keys
     * written through BotNavToml.appendKey.
     */
    override fun format(out: StringBuilder) {
        if (entries.isEmpty()) {
            out.append("{}")
            return
        }
        out.append("{ ")
        var first = true
        for ((key, value) in entries) {
            if (!first) out.append(", ")
            first = false
            BotNavToml.appendKey(out, key)
            out.append(" = ")
            value.format(out)
        }
        out.append(" }")
    }

    override fun copy(): TomlValue = TomlTable(LinkedHashMap<String, TomlValue>().also { d -> for ((k, v) in entries) d[k] = v.copy() })

    fun int(key: String): Long? = (entries[key] as? TomlInt)?.value

    fun string(key: String): String? = (entries[key] as? TomlString)?.value

    fun table(key: String): TomlTable? = entries[key] as? TomlTable

    fun array(key: String): TomlArray? = entries[key] as? TomlArray
}
