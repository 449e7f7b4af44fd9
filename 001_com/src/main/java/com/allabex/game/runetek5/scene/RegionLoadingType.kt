package com.allabex.game.runetek5.scene

import kotlin.jvm.JvmField

/**
 * Descriptor of how a map should be loaded:
 *   - `constructedMap` -- true for constructed (instance/cutscene) maps,
 *     false for regular region maps.
 *   - `ignoreUpdatezoneSizeLimitations` -- lifts the standard updatezone
 *     size limits.
 */
class RegionLoadingType(
    @JvmField val constructedMap: Boolean,
    @JvmField val ignoreUpdatezoneSizeLimitations: Boolean,
) {

    /**
     * Java-style accessor returning the same field.
     */
    fun ignoreUpdateZoneSizeLimitations(): Boolean = ignoreUpdatezoneSizeLimitations

    fun constructedMap(): Boolean = constructedMap

    /**
     * Several types share identical flags; callers tell them apart by reference, not by flag
     * values.
     */
    companion object {
        /** Login-screen animated map: region map path. */
        @JvmField val ANIMATED_LOGIN_SCREEN = RegionLoadingType(false, false)

        /** Cutscene: constructed map path. */
        @JvmField val CUTSCENE = RegionLoadingType(true, false)

        /** Standard outdoor region map load. */
        @JvmField val STANDARD = RegionLoadingType(false, false)

        /** Constructed (instance) map load. */
        @JvmField val INSTANCE = RegionLoadingType(true, false)

        /** Constructed instance load without entity reset. */
        @JvmField val INSTANCE_NO_ENTITY_RESET = RegionLoadingType(true, false)

        /** Large instance: extended updatezone size limits. */
        @JvmField val INSTANCE_LARGE = RegionLoadingType(true, true)

        /**
         * Large instance without updatezone reload: constructed map path with
         * extended updatezone size limits.
         */
        @JvmField val INSTANCE_LARGE_NO_RELOAD_UPDATEZONES = RegionLoadingType(true, true)

        /** Reload of the current map. */
        @JvmField val RELOAD = RegionLoadingType(false, false)
    }
}
