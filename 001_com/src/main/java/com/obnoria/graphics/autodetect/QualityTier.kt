package com.obnoria.graphics.autodetect

/**
 * The four mutually exclusive product tiers, highest first.
 */
enum class QualityTier(
    val label: String,
    /** The legacy 1..4 ladder level matching this tier. */
    val legacyLevel: Int,
    val summary: String,
) {
    /**
     * Ultra and High share legacy level 4, so mapping back from level 4 yields High, never Ultra.
     */
    ULTRA("Ultra", 4, "Every effect on, frame rate matched to your high-refresh display."),
    HIGH("High", 4, "Every effect on: sun shadows, ambient occlusion, sun rays, grass, canopies and HD water."),
    BALANCED("Balanced", 3, "Near sun shadows, grass and canopies; lighter post effects for a steady 60 fps."),
    PERFORMANCE("Performance", 2, "The world and its textures without the heavy effects, for the smoothest play.");

    /** One step down the quality ladder, or null at the floor. */
    fun lower(): QualityTier? = entries.getOrNull(ordinal + 1)

    /** One step up, or null at the ceiling. */
    fun higher(): QualityTier? = entries.getOrNull(ordinal - 1)

    /** This tier, or [ceiling] if this tier is above it. */
    fun atMost(ceiling: QualityTier): QualityTier =
        if (ordinal < ceiling.ordinal) ceiling else this

    /**
     * Ordinals run highest first, so lower() adds one and higher() subtracts one; reordering
     * entries breaks both and atMost.
     */
    companion object {
        /**
         * Matches the enum name, not the label, ignoring case and surrounding spaces; null or
         * unmatched input gives null.
         */
        @JvmStatic
        fun parse(value: String?): QualityTier? =
            entries.firstOrNull { it.name.equals(value?.trim(), ignoreCase = true) }

        /** Maps a legacy 1..4 level onto a tier; null for any other value. */
        @JvmStatic
        fun fromLegacyLevel(level: Int): QualityTier? = when (level) {
            // Levels 1 and 2 both collapse to Performance, the lowest tier.
            1, 2 -> PERFORMANCE
            3 -> BALANCED
            4 -> HIGH
            else -> null
        }
    }
}
