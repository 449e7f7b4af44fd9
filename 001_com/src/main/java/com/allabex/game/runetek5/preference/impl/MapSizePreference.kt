/*
 * Stores a map size as a MapSize id and ties the allowed sizes to
 * gamePreferences.processorSpecs.maxMemory. Below 245, selection is turned off and ensureValid
 * forces MAPSIZE_104_DEFAULT. Below 500, MAPSIZE_168_EXT3 is stepped down to MAPSIZE_136_EXT2.
 * canModify reports 3 for a blocked choice and 1 otherwise, using the same limits.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference
import com.allabex.game.runetek5.scene.MapSize

class MapSizePreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun setValue(value: Int) {
        this.value = value
    }

    public override fun getDefaultValue(): Int = MapSize.MAPSIZE_104_DEFAULT.id

    /**
     * Uses the same 245 threshold as the first branch of canModify and ensureValid, so the three
     * checks agree on when the size is locked.
     */
    fun allowSelection(): Boolean {
        val maxMemory = gamePreferences.processorSpecs.maxMemory
        return maxMemory >= 245
    }

    public override fun canModify(value: Int): Int {
        val maxMemory = gamePreferences.processorSpecs.maxMemory
        return if (maxMemory < 245) {
            3
        } else if (value == MapSize.MAPSIZE_168_EXT3.id && maxMemory < 500) {
            3
        } else {
            1
        }
    }

    public override fun getValue(): Int = value

    override fun ensureValid() {
        val maxMemory = gamePreferences.processorSpecs.maxMemory
        // The memory rules run before the range check, so a clamped id can still be reset if it
        // falls outside the range.
        if (maxMemory < 245) {
            value = MapSize.MAPSIZE_104_DEFAULT.id
        }

        // Example: maxMemory 400 with value MAPSIZE_168_EXT3 becomes MAPSIZE_136_EXT2; at
        // maxMemory 500 or more it is kept.
        if (value == MapSize.MAPSIZE_168_EXT3.id && maxMemory < 500) {
            value = MapSize.MAPSIZE_136_EXT2.id
        }

        // Valid ids form the inclusive range from MAPSIZE_104_DEFAULT.id to MAPSIZE_72_MINI_CS.id,
        // and anything outside it falls back to getDefaultValue.
        if (value < MapSize.MAPSIZE_104_DEFAULT.id || value > MapSize.MAPSIZE_72_MINI_CS.id) {
            value = defaultValue
        }
    }

}
