/*
 * Holds single-bit masks, each a distinct power of two, so several can be OR-ed into one flag word
 * and each tested with a bitwise AND.
 */
package com.allabex.game.runetek5.entity.pathingentity.npc

object UpdateFlag {
    const val ADD_HITSPLAT: Int = 0x1 shl 0

    const val FACE_ENTITY: Int = 0x1 shl 7

    const val CUSTOMIZE: Int = 0x1 shl 8

    const val FORCE_MOVE: Int = 0x1 shl 10

    const val GFX_: Int = 0x1 shl 11

    const val SET_BAS: Int = 0x1 shl 12

    const val ANIMATE: Int = 0x1 shl 15

    const val UPDATE_CB_LVL: Int = 0x1 shl 16

    const val UPDATE_STATS: Int = 0x1 shl 19

    const val SET_VARN: Int = 0x1 shl 21

    /**
     * Bit 24 gives 0x1000000, still well inside a signed Int.
     */
    const val PLAY_GFX: Int = 0x1 shl 24
}
