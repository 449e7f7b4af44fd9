package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

/** How roofs are removed, 0 to 2 (2: all of them); anything else falls back to the default 1. */
class RoofPreference : Preference {

    constructor(gamePreferences: GamePreferences?) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences?) : super(value, gamePreferences)

    override fun getDefaultValue(): Int = 1

    override fun setValue(value: Int) {
        this.value = value
    }

    /**
     * Any value may be set; validate later resets one outside 0..2 to 1.
     */
    override fun canSet(value: Int): Int = 1

    override fun validate() {
        if (value < 0 || value > 2) {
            value = getDefaultValue()
        }
    }
}
