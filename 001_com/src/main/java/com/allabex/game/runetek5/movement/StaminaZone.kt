package com.allabex.game.runetek5.movement

/**
 * StaminaZone - how an area treats the stamina pool, identified by its flag value.
 */
public enum class StaminaZone(public val flag: Int) {
    /**
     * Flag values are matched exactly by of(), so they must stay distinct.
     */
    NORMAL(0),

    SANCTUM_REST(1),

    /** The pool floors at [StaminaRules.onboardingFloorShare] */
    ONBOARDING_FLOOR(2);

    /**
     * An unrecognised flag reads as NORMAL rather than failing.
     */
    public companion object {
        /** The zone with the given flag; an unknown value reads as NORMAL. */
        public fun of(flag: Int): StaminaZone =
            entries.firstOrNull { it.flag == flag } ?: NORMAL
    }
}
