package com.allabex.game.runetek5.graphics.modern.material

/**
 * Effect types for dynamic/animated materials.
 */
enum class EffectType(val id: Int) {
    NONE(0),
    CUBE_MAP_SPECULAR(1),
    LAPPING_WATER(2),
    STILL_WATER(3),
    RIPPLING_WATER(4),
    WATERFALL(5),
    HIDE_LIGHTS(6),
    REFLECTION_MAP(7),
    REFLECTIVE_RIPPLING_WATER(8),
    HD_WATER(9);

    companion object {
        /**
         * Unknown or out-of-range ids map to NONE instead of throwing.
         */
        private val byId = entries.associateBy { it.id }

        /**
         * Returns the default effect type for invalid values.
         */
        fun fromId(id: Int): EffectType = byId[id] ?: NONE
    }
}
