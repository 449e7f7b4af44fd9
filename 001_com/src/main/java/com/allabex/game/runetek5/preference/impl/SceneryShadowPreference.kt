/*
 * Holds a level from 0 to 2, default 2, that depends on the textures preference. When textures has
 * value 0, ensureValid forces this to 0 and canModify returns 3. gamePreferences.textures must be
 * set before any of these calls, because each one dereferences it with !!.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class SceneryShadowPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    fun enabled(): Boolean {
        // Throws if textures has not been assigned yet, and the same holds for canModify and
        // ensureValid.
        val textures = gamePreferences.textures!!
        return textures.value != 0
    }

    /**
     * Example: textures value 0 gives 3 for every candidate; textures value 1 gives 1.
     */
    public override fun canModify(value: Int): Int = if (gamePreferences.textures!!.value == 0) 3 else 1

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getValue(): Int = value

    public override fun getDefaultValue(): Int = 2

    override fun ensureValid() {
        val textures = gamePreferences.textures!!
        // The textures rule runs before the range check, so with textures off the stored level
        // always ends at 0.
        if (textures.value == 0) {
            value = 0
        }
        // Example: with textures on, a stored 3 is reset to the default 2.
        if (value < 0 || value > 2) {
            value = defaultValue
        }
    }

}
