/*
 * Holds an on/off value, 0 or 1, with a default of 1. Whether it can be shown or changed depends
 * on GameState.isGamestate135 applied to the active toolkit's value, and display and canModify run
 * the same test. Both calls throw if activeToolkit is null.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class SkyboxPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // Only 0 and 1 survive, and any other value becomes the default of 1.
        if (value < 0 || value > 1) {
            value = defaultValue
        }
    }

    fun display(): Boolean {
        val activeToolkit = gamePreferences.activeToolkit!!
        // Passes the toolkit's numeric value to GameState.isGamestate135 and returns its result
        // unchanged.
        return GameState.isGamestate135(activeToolkit.value)
    }

    public override fun canModify(value: Int): Int {
        val activeToolkit = gamePreferences.activeToolkit!!
        // The candidate value is not used; the result is 1 when isGamestate135 holds for the
        // toolkit value and 3 otherwise.
        return if (GameState.isGamestate135(activeToolkit.value)) 1 else 3
    }

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getDefaultValue(): Int = 1

    public override fun getValue(): Int = value

}
