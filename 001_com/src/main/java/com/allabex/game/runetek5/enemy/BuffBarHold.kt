package com.allabex.game.runetek5.enemy

/**
 * Reads the player's buff bar for a stun or a bind that holds the player:
 * each slot has [VARBITS_PER_SLOT] varbits, from slot 0, starting with the
 * slot's sprite and then a flag telling whether the buff holds.
 */
object BuffBarHold {
    const val SLOTS: Int = 28

    /** The first buff-bar slot's sprite varbit. */
    const val ICON_VARBIT_FIRST: Int = 11719

    /** The varbit after each slot's sprite. */
    const val SPRITE_VARBIT_FIRST: Int = 11720

    const val VARBITS_PER_SLOT: Int = 3

    /** `bound` and `stunned`. */
    const val BOUND_SPRITE: Int = 12460

    const val STUNNED_SPRITE: Int = 12459

    /** [varbit] reads a varbit by its id. */
    fun held(varbit: (Int) -> Int): Boolean {
        for (slot in 0 until SLOTS) {
            // Slot 2's sprite is varbit 11719 + 2 * 3 = 11725, and its hold flag is 11726.
            val sprite = varbit(ICON_VARBIT_FIRST + slot * VARBITS_PER_SLOT)
            // The first empty sprite ends the scan, so a hold sitting after a gap in the bar is
            // never seen.
            if (sprite == 0) return false // the bar is packed
            if (
                (sprite == BOUND_SPRITE || sprite == STUNNED_SPRITE) &&
                    varbit(SPRITE_VARBIT_FIRST + slot * VARBITS_PER_SLOT) == 1
            ) {
                return true
            }
        }
        return false
    }
}
