/*
 * Ground bit flags; HD_LIGHT (7) spans bits 1, 2 and 4, so it overlaps CONTAINS_SHADOW and HIDE.
 */
package com.allabex.game.runetek5.scene.ground

class GroundFunctionMask {

    companion object {

        public const val HD_SHADOWS = 16

        public const val HD_LIGHT = 7

        public const val FULL_HD_WATER = 8

        public const val CONTAINS_SHADOW = 1

        public const val HIDE = 2
    }
}
