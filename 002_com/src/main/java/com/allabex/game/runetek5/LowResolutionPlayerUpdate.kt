package com.allabex.game.runetek5

/**
 * Represents the type of a low resolution update for a player.
 */
public class LowResolutionPlayerUpdate private constructor() {

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    public companion object {
        /** A transition update */
        const val TRANSITION: Int = 0

        /** A level (z level) update */
        const val CHANGE_LEVEL: Int = 1
    }
}
