/*
 * Holds a two-state setting in the shared Preference value, where 0 and 1 are the only valid
 * values and 1 is the default; canModify returns 1 for every candidate.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class LightDetailPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun setValue(value: Int) {
        this.value = value
    }

    override fun ensureValid() {
        // A stored value outside 0 and 1, such as 5, is replaced by the default of 1, while 0 and
        // 1 are kept as they are.
        if (value != 1 && value != 0) {
            value = defaultValue
        }
    }

    public override fun getDefaultValue(): Int = 1

    /**
     * The candidate is ignored, so the result is 1 for any input, including out-of-range values
     * that ensureValid would later reset.
     */
    public override fun canModify(value: Int): Int = 1

    override fun getValue(): Int = value

}
