/*
 * Holds the chosen rendering toolkit as one of the ids in AVAILABLE, along with three flags.
 * isDefault records whether the value came from getDefaultValue or from setValue. verifySettings
 * and isActive are plain flags with accessors, and other preferences read this object through
 * gamePreferences.activeToolkit. The companion holds the toolkit ids and a global renderWithCpu
 * flag.
 */
package com.allabex.game.runetek5.preference.impl

import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.Preference

class ToolkitPreference : Preference {

    // -----------------------------------------------------------------------------------------------------------------
    // Properties
    // -----------------------------------------------------------------------------------------------------------------

    @JvmField
    var isDefault: Boolean = false

    /**
     * Whether settings should be verified, true by default.
     */
    @JvmField
    var verifySettings: Boolean = true

    /** True once the value names the toolkit actually running. */
    @JvmField
    var isActive: Boolean = false

    // -----------------------------------------------------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------------------------------------------------

    constructor(value: Int, gamePreferences: GamePreferences) : super(value, gamePreferences)

    constructor(gamePreferences: GamePreferences) : super(gamePreferences)

    // -----------------------------------------------------------------------------------------------------------------
    // Functions
    // -----------------------------------------------------------------------------------------------------------------

    override fun ensureValid() {
        // Ids outside {0, 1, 3, 6} are replaced by the default. Example: a stored 2 becomes
        // MODERN_OPENGL (3), and reading the default also sets isDefault to true.
        if (value !in AVAILABLE) {
            value = defaultValue
        }
    }

    fun visible(): Boolean {
        return true
    }

    public override fun getDefaultValue(): Int {
        // This getter has a side effect: any read of defaultValue, including the one in
        // ensureValid, marks the value as a default.
        isDefault = true
        return MODERN_OPENGL
    }

    override fun setValue(value: Int) {
        // Clears the default marker before storing, so an explicit choice is never reported as a
        // default, even when it equals MODERN_OPENGL.
        isDefault = false
        this.value = value
    }

    /**
     * An available id returns 2 and any other id returns 3. This check never returns 1.
     */
    public override fun canModify(value: Int): Int = if (value in AVAILABLE) 2 else 3

    public override fun getValue(): Int = value

    fun verifySettings(): Boolean = verifySettings

    fun isActive(): Boolean = isActive

    /**
     * Only sets the flag, and nothing in this class reads isActive apart from its getter.
     */
    fun setActive(active: Boolean) {
        isActive = active
    }

    /**
     * MaxScreenSizePreference reads this flag through verifySettings() when it computes its
     * default.
     */
    fun setVerifySettings(verifySettings: Boolean) {
        this.verifySettings = verifySettings
    }

    companion object {

        /** Set when the client falls back to drawing with the CPU. */
        @JvmField
        var renderWithCpu: Boolean = false

        /**
         * Ids 2, 4 and 5 are not defined, so AVAILABLE has gaps and the valid set is not a range.
         */
        const val SAFE_MODE: Int = 0
        const val LEGACY_OPENGL: Int = 1
        const val MODERN_OPENGL: Int = 3
        const val HD: Int = 6

        /**
         * Used both by ensureValid to reset values and by canModify to choose between 2 and 3.
         */
        @JvmField val AVAILABLE: Set<Int> = setOf(SAFE_MODE, LEGACY_OPENGL, MODERN_OPENGL, HD)

    }

}
