/*
 * Holds a TOML boolean; since it is immutable, copy returns the same instance.
 */
package com.allabex.game.runetek5.client.features

class TomlBool(@JvmField val value: Boolean) : TomlValue() {

    override fun format(out: StringBuilder) {
        out.append(value)
    }

    override fun copy(): TomlValue = this
}
