/*
 * Holds a two-state setting as 0 or 1 with a default of 0. ensureValid resets any other value, and
 * canModify returns 1 for every candidate.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class SafeModePreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    public override fun getValue(): Int = value

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun canModify(value: Int): Int = 1

    override fun ensureValid() {
        // A value outside 0 and 1, such as 2, is reset to the default of 0, so the invalid case
        // lands on the value 0.
        if (value != 1 && value != 0) {
            value = defaultValue
        }
    }

    /**
     * Unlike the similar two-state preferences here, the default is 0 rather than 1.
     */
    public override fun getDefaultValue(): Int = 0

}
