/*
 * Three-state enum whose ordinals run FITS=0, TIGHT=1, NO_ROOM=2.
 */
package com.allabex.game.runetek5.scene

enum class BuildRoom {
    FITS,
    TIGHT,
    NO_ROOM
}
