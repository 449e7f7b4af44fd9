package com.obnoria.graphics.autodetect

/**
 * The game settings each quality tier applies, plus plugin switches and
 * values written by key.
 */
data class TierSettings(
    val textures: Int = 1,
    val groundDecoration: Int = 1,
    val water: Int,
    val particles: Int,
    val lightDetail: Int = 1,
    val flicker: Int = 1,
    val idleAnimations: Int = 1,
    val sceneryShadows: Int,
    val characterShadows: Int = 1,
    val fog: Int = 1,
    val roofs: Int = 2,
    val skyboxes: Int = 1,
    /** Plugin booleans, written by plugin key. */
    val switches: Map<String, Boolean> = emptyMap(),
    /** Plugin numbers, written by plugin key. */
    val values: Map<String, Float> = emptyMap(),
) {
    /**
     * Initializers run in declaration order, so HIGH, BALANCED and PERFORMANCE must stay above
     * touchedSwitches and touchedValues. Those sets call of() while the companion is still being
     * built.
     */
    companion object {
        /** Shared by Ultra and High. */
        private val HIGH = TierSettings(water = 2, particles = 2, sceneryShadows = 2)

        /**
         * Each switch or value added to any tier is picked up automatically by the touched key
         * sets below.
         */
        private val BALANCED = TierSettings(
            water = 2,
            particles = 1,
            sceneryShadows = 2,
            switches = mapOf(
                "ssao" to false,
                "sunrays" to false,
                "leafshadows" to false,
            ),
            values = mapOf(
                "shadowfar" to 24f,
                "grassdensity" to 0.4f,
                "grassrange" to 28f,
            ),
        )

        private val PERFORMANCE = TierSettings(
            water = 0,
            particles = 1,
            flicker = 0,
            sceneryShadows = 1,
            switches = mapOf(
                "shadows" to false,
                "ssao" to false,
                "sunrays" to false,
                "grass" to false,
                "canopy" to false,
                "leaves" to false,
                "leafshadows" to false,
            ),
        )

        /**
         * Ultra and High return the same instance, so they differ only in the ceiling and fps cap
         * chosen in TierPicker.
         */
        @JvmStatic fun of(tier: QualityTier): TierSettings = when (tier) {
            QualityTier.ULTRA, QualityTier.HIGH -> HIGH
            QualityTier.BALANCED -> BALANCED
            QualityTier.PERFORMANCE -> PERFORMANCE
        }

        /** Every plugin switch key that any tier writes. */
        @JvmStatic val touchedSwitches: Set<String> = QualityTier.entries.flatMap { of(it).switches.keys }.toSet()

        /** Every plugin value key that any tier writes. */
        @JvmStatic val touchedValues: Set<String> = QualityTier.entries.flatMap { of(it).values.keys }.toSet()
    }
}
