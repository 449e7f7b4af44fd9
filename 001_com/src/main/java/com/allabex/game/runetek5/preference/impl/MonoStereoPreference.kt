/*
 * Holds a two-state setting as 0 or 1, with a default of 1; it accepts every candidate through
 * canModify and stores values without side effects.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class MonoStereoPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    public override fun getValue(): Int = value

    override fun ensureValid() {
        // Any value other than 0 or 1, for example -1, is replaced by the default of 1.
        if (value != 1 && value != 0) {
            value = defaultValue
        }
    }

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getDefaultValue(): Int = 1

    /**
     * The check does not depend on the candidate, so 1 is returned for every input.
     */
    public override fun canModify(value: Int): Int = 1

}
