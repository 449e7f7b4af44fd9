/*
 * Keeps a particle detail level from 0 to 2 and pushes every change to
 * ParticleSystemManager.setDetail. Both constructors and setValue forward the value, so the
 * manager is in step from construction onward. The level depends on processorSpecs.maxMemory:
 * below 245 it is forced to 0, the default is 0, and canModify returns 3. At 245 or more the
 * default is 2.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class ParticlePreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences) {
        // Runs after the superclass constructor, so it forwards whatever value the base class
        // stored.
        ParticleSystemManager.setDetail(value)
    }

    constructor(gamePreferences: GamePreferences) : super(gamePreferences) {
        ParticleSystemManager.setDetail(value)
    }

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // The memory clamp runs first, so on a low-memory machine the value ends up 0 whatever was
        // stored.
        if (gamePreferences.processorSpecs.maxMemory < 245) {
            value = 0
        }

        if (value < 0 || value > 2) {
            // Example: a stored 4 with maxMemory 300 is reset to the default 2; with maxMemory 200
            // it has already become 0 here.
            value = defaultValue
        }
    }

    public override fun getDefaultValue(): Int = if (gamePreferences.processorSpecs.maxMemory < 245) 0 else 2

    public override fun getValue(): Int = value

    public override fun canModify(value: Int): Int {
        return if (gamePreferences.processorSpecs.maxMemory < 245) {
            3
        } else {
            1
        }
    }

    override fun setValue(value: Int) {
        this.value = value
        // Forwards this.value after the assignment so the manager sees the same level the
        // preference holds.
        ParticleSystemManager.setDetail(this.value)
    }

    /**
     * Mirrors the 245 threshold used by getDefaultValue, ensureValid and canModify, so the four
     * cannot disagree.
     */
    fun supported(): Boolean = gamePreferences.processorSpecs.maxMemory >= 245

}
