package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

/** A preference taking any value from 0 to [maximum]; anything else falls back to the default. */
class BasicPreference(gamePreferences: GamePreferences?, private val default: Int, private val maximum: Int) : Preference(gamePreferences) {

    override fun getDefaultValue(): Int = default

    override fun setValue(value: Int) {
        // Stored unchecked; validate fixes an out-of-range value afterwards.
        this.value = value
    }

    /**
     * With a maximum of 255, values 0..255 are allowed (1) and any other value is refused (3).
     */
    override fun canSet(value: Int): Int = if (value in 0..maximum) 1 else 3

    /**
     * This replaces the base validate, so ensureValid is not called.
     */
    override fun validate() {
        if (value < 0 || value > maximum) {
            value = default
        }
    }
}
