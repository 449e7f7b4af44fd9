/*
 * Forces ground decoration on when the game is not Game.RUNESCAPE, where canModify refuses every
 * change and validate resets the value to 1.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

/** Ground decoration on (1) or off (0). Only the game of id 0 lets it be changed; elsewhere it stays on. */
class GroundDecorationPreference : Preference {

    constructor(gamePreferences: GamePreferences?) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences?) : super(value, gamePreferences)

    fun playingRunescape(): Boolean = gamePreferences.game == Game.RUNESCAPE

    fun visible(): Boolean = playingRunescape()

    override fun getDefaultValue(): Int = 1

    override fun setValue(value: Int) {
        this.value = value
    }

    override fun canModify(value: Int): Int = if (playingRunescape()) 1 else 3

    /**
     * The game check runs first, so outside Game.RUNESCAPE even a stored 0 becomes 1; inside it, a
     * loaded 5 fails the range test and becomes the default 1.
     */
    override fun validate() {
        if (!playingRunescape()) {
            value = 1
        }
        if (value < 0 || value > 1) {
            value = getDefaultValue()
        }
    }
}
