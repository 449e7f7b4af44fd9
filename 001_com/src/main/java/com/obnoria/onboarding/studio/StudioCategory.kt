package com.obnoria.onboarding.studio

/**
 * The five part categories. [component] is the creator subinterface the cycle
 * buttons live on and [varc] is its backing variable. Beards are only offered
 * to male characters.
 */
enum class StudioCategory(val component: Int, val varc: Int, val label: String, val title: String, val maleOnly: Boolean = false) {
    HAIR(117, 1, "Hair", "Hairstyle"),
    BEARD(121, 2, "Beard", "Facial hair", maleOnly = true),
    TORSO(118, 3, "Torso", "Torso"),
    LEGS(119, 6, "Legs", "Legs"),
    BOOTS(120, 7, "Boots", "Footwear");

    companion object {
        /**
         * Returns null for a variable no category is backed by, so callers must supply their own
         * default.
         */
        fun forVarc(varc: Int): StudioCategory? = entries.firstOrNull { it.varc == varc }
        /**
         * Only a female character loses entries; a male character gets all five in declaration
         * order.
         */
        fun available(female: Boolean): List<StudioCategory> = entries.filterNot { female && it.maleOnly }
    }
}
