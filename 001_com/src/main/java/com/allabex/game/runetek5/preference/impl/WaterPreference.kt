/*
 * Holds a water level using LOW (0), HIGH (2) and ULTRA (3), with a default of 1, and converts
 * between that level and a menu level from 0 to 2. ULTRA counts as ULTRA only when the active
 * toolkit is MODERN_OPENGL; otherwise it is treated as HIGH. canModify returns 3 for ULTRA without
 * that toolkit, and 2 for a non-zero level when goundBlending's value is not 1.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class WaterPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {}

    public override fun getDefaultValue(): Int = 1

    public override fun getValue(): Int = value

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun canModify(value: Int): Int {
        // The toolkit check comes first, so ULTRA without a modern renderer returns 3 before
        // goundBlending is read.
        if (value == ULTRA && !modernRenderer()) {
            return 3
        }

        // The !! throws when the candidate is non-zero and goundBlending is null. Example:
        // candidate 2 with goundBlending value 0 gives 2, and candidate 0 gives 1.
        return if (value != 0 && gamePreferences.goundBlending!!.value != 1) 2 else 1
    }

    fun display(): Boolean = true

    /**
     * Any value of 2 or more counts, so an ULTRA value under another toolkit still gives high
     * detail.
     */
    fun highDetail(): Boolean = value >= HIGH

    fun waterShaders(): Boolean = value == ULTRA && modernRenderer()

    /**
     * Map game setting to menu setting.
     */
    fun menuLevel(): Int = when {
        // Example: value 3 with MODERN_OPENGL gives MENU_ULTRA (2); value 3 with another toolkit
        // gives MENU_HIGH (1); the default 1 gives MENU_LOW (0).
        waterShaders() -> MENU_ULTRA
        highDetail() -> MENU_HIGH
        else -> MENU_LOW
    }

    /**
     * The safe call makes a null activeToolkit count as not modern instead of throwing.
     */
    private fun modernRenderer(): Boolean = gamePreferences.activeToolkit?.value == ToolkitPreference.MODERN_OPENGL

    companion object {

        const val LOW: Int = 0
        const val HIGH: Int = 2
        const val ULTRA: Int = 3

        /**
         * Menu levels.
         */
        const val MENU_LOW: Int = 0
        const val MENU_HIGH: Int = 1
        const val MENU_ULTRA: Int = 2

        /**
         * Convert menu level to game level.
         */
        fun fromMenuLevel(level: Int): Int = when (level) {
            // Any menu level other than 1 or 2, including out-of-range input, maps to LOW (0).
            MENU_HIGH -> HIGH
            MENU_ULTRA -> ULTRA
            else -> LOW
        }

    }

}
