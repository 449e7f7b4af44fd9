/*
 * Holds a level whose default is 127. It has no validation and no restriction, and canModify
 * returns 1 for every candidate.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class SoundLevelPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {}

    public override fun canModify(value: Int): Int = 1

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getValue(): Int = value

    /**
     * The constant 127 is used only when the base class asks for a default, because ensureValid
     * never falls back to it.
     */
    public override fun getDefaultValue(): Int = 127

}
