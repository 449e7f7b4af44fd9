/*
 * Holds a screen-size limit in the range 0 to 2. Its default is computed from the active toolkit:
 * it is 1 only when that toolkit has verifySettings on and its value is 0, and 0 otherwise.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class MaxScreenSizePreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // Values below 0 or above 2 are replaced by getDefaultValue, which reads activeToolkit and
        // so needs it to be set.
        if (value < 0 || value > 2) {
            value = defaultValue
        }
    }

    public override fun canModify(value: Int): Int = 1

    fun visible(): Boolean = true

    public override fun getValue(): Int = value

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getDefaultValue(): Int {
        // The !! throws if gamePreferences.activeToolkit is still null when the default is
        // requested.
        val activeToolkit = gamePreferences.activeToolkit!!
        // Example: a toolkit with value 0 and verifySettings true gives 1; a toolkit with value 3,
        // or one with verification turned off, gives 0.
        return if (activeToolkit.verifySettings() && nonHardwareMode(activeToolkit.value)) 1 else 0
    }

    companion object {

        @JvmStatic
        fun nonHardwareMode(mode: Int): Boolean = mode == 0

    }

}
