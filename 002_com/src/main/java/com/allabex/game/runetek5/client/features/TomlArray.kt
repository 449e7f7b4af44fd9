/*
 * Holds an ordered list of TOML values and formats them inline, e.g. "[1, true]".
 */
package com.allabex.game.runetek5.client.features

/** A TOML array value. */
class TomlArray(@JvmField val items: ArrayList<TomlValue>) : TomlValue() {

    override fun format(out: StringBuilder) {
        out.append('[')
        for (i in items.indices) {
            if (i > 0) out.append(", ")
            items[i].format(out)
        }
        out.append(']')
    }

    /**
     * Each element is copied in turn, so nested arrays and tables become new objects.
     */
    override fun copy(): TomlValue = TomlArray(ArrayList<TomlValue>(items.size).also { d -> for (e in items) d.add(e.copy()) })
}
