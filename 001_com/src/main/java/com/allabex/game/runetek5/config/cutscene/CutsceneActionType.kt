/*
 * Defines the fixed set of cutscene action kinds as singleton constants, each carrying two
 * integers, action and id, plus a values() array that lists them all. The class does not override
 * equals, so constants compare by identity, and a new instance with matching numbers equals none
 * of them. Across the 31 constants, action takes every value from 0 to 30 exactly once, and no two
 * constants share an id.
 */
package com.allabex.game.runetek5.config.cutscene

/**
 * action and id are independent numberings: UNCENTERED_CAMERA_MOVEMENT has action 8 but id 0, so a
 * lookup must match on the same field it was keyed by.
 */
public class CutsceneActionType(@JvmField public val action: Int, @JvmField public val id: Int) {

    public companion object {

        /**
         * ids come in blocks that start at multiples of ten (0-3, 10-17, 20-22, 30-33, 40-43,
         * 50-53, 60-61, 70), with FINISHED alone at 255, the largest unsigned byte value.
         */
        @JvmField
        public val UNCENTERED_CAMERA_MOVEMENT: CutsceneActionType = CutsceneActionType(8, 0)

        @JvmField
        public val DIRECT_CAMERA_MOVEMENT: CutsceneActionType = CutsceneActionType(11, 1)

        @JvmField
        public val UNUSED3: CutsceneActionType = CutsceneActionType(3, 2)

        @JvmField
        public val UNUSED7: CutsceneActionType = CutsceneActionType(7, 3)

        @JvmField
        public val MOVEMENT: CutsceneActionType = CutsceneActionType(4, 10)

        @JvmField
        public val RESET_CUTSCENE_ENTITY: CutsceneActionType = CutsceneActionType(1, 11)

        @JvmField
        public val BASIC_MOVEMENT: CutsceneActionType = CutsceneActionType(9, 12)

        @JvmField
        public val SET_HINT_DETAILS: CutsceneActionType = CutsceneActionType(12, 13)

        @JvmField
        public val ANIMATE_MOVEMENT: CutsceneActionType = CutsceneActionType(26, 14)

        @JvmField
        public val APPLY_HITMARK: CutsceneActionType = CutsceneActionType(2, 15)

        @JvmField
        public val ROTATE_CUTSCENE_ENTITY: CutsceneActionType = CutsceneActionType(29, 16)

        @JvmField
        public val ENTITY_GFX: CutsceneActionType = CutsceneActionType(25, 17)

        @JvmField
        public val REPLACE_OBJECT: CutsceneActionType = CutsceneActionType(20, 20)

        @JvmField
        public val DESTROY_OBJECT: CutsceneActionType = CutsceneActionType(0, 21)

        @JvmField
        public val ANIMATE_OBJECT: CutsceneActionType = CutsceneActionType(13, 22)

        @JvmField
        public val PLAY_SONG: CutsceneActionType = CutsceneActionType(18, 30)

        @JvmField
        public val PLAY_SYNTH: CutsceneActionType = CutsceneActionType(23, 31)

        @JvmField
        public val PLAY_JINGLE: CutsceneActionType = CutsceneActionType(5, 32)

        @JvmField
        public val PLAY_VORBIS: CutsceneActionType = CutsceneActionType(6, 33)

        @JvmField
        public val FADE_SCREEN: CutsceneActionType = CutsceneActionType(30, 40)

        @JvmField
        public val TILE_MESSAGE: CutsceneActionType = CutsceneActionType(17, 41)

        @JvmField
        public val POSITIONED_GFX: CutsceneActionType = CutsceneActionType(14, 42)

        @JvmField
        public val UNUSED_43: CutsceneActionType = CutsceneActionType(21, 43)

        @JvmField
        public val PROJECTILE_HOMING: CutsceneActionType = CutsceneActionType(28, 50)

        @JvmField
        public val PROJECTILE_TO_COORD: CutsceneActionType = CutsceneActionType(24, 51)

        @JvmField
        public val PROJECTILE_FROM_COORD: CutsceneActionType = CutsceneActionType(15, 52)

        @JvmField
        public val PROJECTILE_BETWEEN_COORDS: CutsceneActionType = CutsceneActionType(19, 53)

        @JvmField
        public val SET_VARIABLE: CutsceneActionType = CutsceneActionType(10, 60)

        @JvmField
        public val SET_BIT_VARIABLE: CutsceneActionType = CutsceneActionType(27, 61)

        @JvmField
        public val EXECUTE_SCRIPT: CutsceneActionType = CutsceneActionType(22, 70)

        @JvmField
        public val FINISHED: CutsceneActionType = CutsceneActionType(16, 255)

        /**
         * Builds a fresh array on every call, so a caller may modify it without affecting later
         * calls; the array holds each of the 31 constants once.
         */
        @JvmStatic
        public fun values(): Array<CutsceneActionType> {
            // The order follows neither action nor id (it starts with action 7, then 10, 13, 30),
            // so indexing this array by a number gives an arbitrary constant rather than the one
            // with that number; search by field instead.
            return arrayOf(
                UNUSED7,
                SET_VARIABLE,
                ANIMATE_OBJECT,
                FADE_SCREEN,
                BASIC_MOVEMENT,
                PROJECTILE_HOMING,
                PLAY_SYNTH,
                DESTROY_OBJECT,
                APPLY_HITMARK,
                DIRECT_CAMERA_MOVEMENT,
                UNCENTERED_CAMERA_MOVEMENT,
                RESET_CUTSCENE_ENTITY,
                ROTATE_CUTSCENE_ENTITY,
                POSITIONED_GFX,
                UNUSED3,
                SET_HINT_DETAILS,
                PLAY_VORBIS,
                EXECUTE_SCRIPT,
                PROJECTILE_TO_COORD,
                PLAY_SONG,
                ENTITY_GFX,
                TILE_MESSAGE,
                SET_BIT_VARIABLE,
                MOVEMENT,
                FINISHED,
                PLAY_JINGLE,
                REPLACE_OBJECT,
                PROJECTILE_BETWEEN_COORDS,
                ANIMATE_MOVEMENT,
                UNUSED_43,
                PROJECTILE_FROM_COORD
            )
        }
    }
}
