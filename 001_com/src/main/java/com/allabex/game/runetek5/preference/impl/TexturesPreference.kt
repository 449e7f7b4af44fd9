/*
 * Holds an on/off value, 0 or 1, with a default of 1, and its rules depend on which Game is set.
 * For any game other than Game.RUNESCAPE, ensureValid forces the value to 1 and canModify returns
 * 3. For RUNESCAPE, a non-zero candidate returns 2 from canModify when goundBlending's value is
 * not 1.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class TexturesPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // The game rule runs before the range check, so outside RUNESCAPE the stored value always
        // ends at 1.
        if (gamePreferences.game != Game.RUNESCAPE) {
            value = 1
        }

        if (value != 0 && value != 1) {
            value = defaultValue
        }
    }

    public override fun getDefaultValue(): Int = 1

    fun playingRunescape(): Boolean = gamePreferences.game == Game.RUNESCAPE

    public override fun canModify(value: Int): Int {
        // Starts at 3 so that any game other than RUNESCAPE keeps that result without further
        // checks.
        var modifyValue = 3

        if (gamePreferences.game == Game.RUNESCAPE) {
            modifyValue = 1

            // The !! throws only on this path, meaning RUNESCAPE with a non-zero candidate and a
            // null goundBlending. Example: candidate 1 with goundBlending value 0 gives 2, and
            // candidate 0 gives 1.
            if (value != 0 && gamePreferences.goundBlending!!.value != 1) {
                modifyValue = 2
            }
        }
        return modifyValue
    }

    public override fun getValue(): Int = value

    override fun setValue(value: Int) {
        this.value = value
    }

}
