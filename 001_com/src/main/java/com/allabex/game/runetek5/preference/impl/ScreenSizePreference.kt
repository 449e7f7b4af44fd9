/*
 * Holds a screen size from 1 to 3. The default depends on the processor: it is 3 when
 * processorSpecs.isArm is true and 2 otherwise. canModify returns 1 for every candidate.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class ScreenSizePreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // The valid range starts at 1, so 0 and negative values are reset. Example: 0 becomes 2 on
        // a non-ARM machine and 3 on an ARM machine.
        if (value < 1 || value > 3) {
            value = defaultValue
        }
    }

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getValue(): Int = value

    public override fun getDefaultValue(): Int {
        // The default is read from processorSpecs each time, so ensureValid picks it up from the
        // same check.
        return if (gamePreferences.processorSpecs.isArm) {
            3
        } else {
            2
        }
    }

    public override fun canModify(value: Int): Int = 1

}
