/*
 * Holds a TOML integer as a Long, with an Int constructor that widens; copy returns the same
 * immutable instance.
 */
package com.allabex.game.runetek5.client.features

class TomlInt(@JvmField val value: Long) : TomlValue() {

    constructor(value: Int) : this(value.toLong())

    override fun format(out: StringBuilder) {
        out.append(value)
    }

    override fun copy(): TomlValue = this
}
